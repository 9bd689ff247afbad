/*
 * Shows the invitees as "name<phone>" and fills in the invite text with the code passed from
 * SelectPhoneActivity. The intent supplies parallel "phones" and "names" arrays and the code. Send
 * works only when PhoneUtil.simSelectionEnabled is set: it appends the numbers to a stored JSON
 * array setting, then sends the message to all of them. Otherwise a failure toast is shown, and
 * the screen closes either way.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SendSmsActivity extends BaseActivity implements View.OnClickListener {
    private String[] phones;
    private String[] names;
    private String deviceId;
    private EditText phonesEditText;
    private EditText contentEditText;
    private Button sendButton;
    private TextView cancelTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.send_sms);
        initViews();
        loadInviteText();
    }

    private void initViews() {
        phonesEditText = (EditText) findViewById(R.id.send_message_phones_value_edittext);
        contentEditText = (EditText) findViewById(R.id.send_message_bottom_content_edittext);
        sendButton = (Button) findViewById(R.id.send_message_send_btn);
        sendButton.setOnClickListener(this);
        cancelTextView = (TextView) findViewById(R.id.send_message_cancel_btn);
        cancelTextView.setOnClickListener(this);
    }

    private void loadInviteText() {
        Intent intent = getIntent();
        if (null != intent) {
            phones = intent.getStringArrayExtra("phones");
            names = intent.getStringArrayExtra("names");
            deviceId = intent.getStringExtra("deviceID");
            // The invite text has the code filled in; it is cleared when "from" is
            // "messagechooseactivity", so that caller starts with an empty message.
            String message = String.format(getResources().getString(R.string.invite_message_content), deviceId);
            contentEditText.setText(message);
            String fromClass = intent.getStringExtra("from");
            boolean isMessagechooseactivity = false;
            if (!StringUtil.isEmpty(fromClass) && fromClass.equals("messagechooseactivity")) {
                isMessagechooseactivity = true;
            }
            if (isMessagechooseactivity) {
                contentEditText.setText("");
            }
        }
        StringBuffer sb = new StringBuffer();
        // Requires phones to be present and names to have at least as many entries; names
        // ["Ann","Bo"] and phones ["1","2"] give "Ann<1>,Bo<2>", with no comma after the last
        // entry.
        for (int i = 0; i < phones.length; i++) {
            if (i < phones.length - 1) {
                sb.append(names[i] + "<" + phones[i] + ">" + ",");
            } else {
                sb.append(names[i] + "<" + phones[i] + ">");
            }
        }
        phonesEditText.setText(sb.toString());
        // Puts the cursor at the end of the recipient text.
        phonesEditText.setSelection(sb.length());
    }

    @Override
    public void onClick(View v) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.send_message_send_btn:
                if (PhoneUtil.simSelectionEnabled) {
                    List<String> recipientsList = new ArrayList<String>();
                    for (int i = 0; i < phones.length; i++) {
                        recipientsList.add(phones[i]);
                    }
                    // Numbers are recorded before sending, so they stay stored even if sending
                    // does not go through.
                    saveInvitedPhones(recipientsList);
                    String messageValue = contentEditText.getText().toString();
                    PhoneUtil.sendMessageToNumbers(recipientsList, messageValue, this);
                    // RESULT_OK is set only on this path; the failure toast path finishes without
                    // setting a result.
                    setResult(Activity.RESULT_OK);

                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.sms_send_fail, Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case R.id.send_message_cancel_btn:
                finish();
                break;

            default:
                break;
        }

    }

    /**
     * Save phone numbers.
     */
    private void saveInvitedPhones(List<String> recipients) {
        // Reads the stored JSON array, or starts an empty one when nothing is stored. It appends
        // the digits-only form of each recipient without removing duplicates and writes the array
        // back. A parse or save error is logged, and the stored value is left unchanged.
        String[] recipientsArray = new String[recipients.size()];
        recipients.toArray(recipientsArray);
        String json = SettingDao.getSetting(GuideKeys.recordContactsPhoneNumberJsonArray, this);
        try {
            JSONArray array;
            if (StringUtil.isEmpty(json)) {
                array = new JSONArray();
            } else {
                array = new JSONArray(json);
            }
            for (String recipient : recipientsArray) {
                array.put(PhoneNumberUtils.digitsOnly(recipient));
            }
            SettingDao.saveSetting(GuideKeys.recordContactsPhoneNumberJsonArray, array.toString(), this);
        } catch (Exception e) {
            Logger.error("SendSmsActivity", "exception = " + e.getMessage());
        }
    }
}
