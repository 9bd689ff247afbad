package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.call.AddPrivateNumberGuideActivity;
import ws.cysano.im.ui.contacts.private_number.AddNumberToContact;
import ws.cysano.im.ui.contacts.private_number.DialChooseContactActivity;
import ws.cysano.im.ui.privatenumber.adapter.DialPadAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Dial pad for calling out from one of the user's private numbers. Extras: "localPhoneNumber",
 * the private number to call from; "count", how many numbers the user has (more than one lets
 * the user switch); "activityType" "AddPrivateNumberGuideActivity" when the user has no private
 * number yet, in which case the call button leads to the add-number guide instead.
 */
public class PrivateDialActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PrivateDialActivity";
    private static final int KEY_COUNT = 12;
    private static final int REQUEST_CHOOSE_CONTACT = 1;
    private static final int REQUEST_CHOOSE_LOCAL_NUMBER = 2;

    private EditText numberEdit;
    private TextView localNumberText;
    private DialPadAdapter dialPadAdapter;

    private String localPhoneNumber;
    private boolean guideMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_dial);

        localPhoneNumber = getIntent().getStringExtra("localPhoneNumber");
        guideMode = "AddPrivateNumberGuideActivity".equals(getIntent().getStringExtra("activityType"));

        initViews();
        showLocalNumber();
    }

    private void initViews() {
        ImageView backView = (ImageView) findViewById(R.id.iv_back);
        backView.setOnClickListener(this);
        numberEdit = (EditText) findViewById(R.id.edt_dial_number);
        localNumberText = (TextView) findViewById(R.id.tv_dial_local_number);
        localNumberText.setOnClickListener(this);
        ImageView deleteView = (ImageView) findViewById(R.id.iv_dial_delete);
        deleteView.setOnClickListener(this);
        deleteView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberEdit.setText("");
                return true;
            }
        });
        ImageView contactsView = (ImageView) findViewById(R.id.iv_dial_contacts);
        contactsView.setOnClickListener(this);
        ImageView addContactView = (ImageView) findViewById(R.id.iv_dial_add_contact);
        addContactView.setOnClickListener(this);
        Button callButton = (Button) findViewById(R.id.btn_dial_call);
        callButton.setOnClickListener(this);

        GridView dialPad = (GridView) findViewById(R.id.gv_dial_pad);
        dialPadAdapter = new DialPadAdapter(this, KEY_COUNT);
        dialPad.setAdapter(dialPadAdapter);
        dialPad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                appendDigit(dialPadAdapter.getKey(position).digit);
            }
        });
        // A long press on 0 gives the "+" of an international number.
        dialPad.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DialPadAdapter.DialKey key = dialPadAdapter.getKey(position);
                if ("0".equals(key.digit)) {
                    appendDigit(key.letters);
                    return true;
                }
                return false;
            }
        });
    }

    private void showLocalNumber() {
        PhoneBean phoneBean = getLocalPhoneBean();
        if (phoneBean != null) {
            localNumberText.setText(phoneBean.formatLocalNumber());
        } else {
            localNumberText.setText(StringUtil.isEmpty(localPhoneNumber) ? "" : localPhoneNumber);
        }
    }

    private PhoneBean getLocalPhoneBean() {
        if (StringUtil.isEmpty(localPhoneNumber)) {
            return null;
        }
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        return PrivateNumberTableOperation.getFirstPhoneBean(userId, localPhoneNumber);
    }

    private void appendDigit(String digit) {
        if (StringUtil.isEmpty(digit)) {
            return;
        }
        numberEdit.append(digit);
    }

    private void deleteDigit() {
        Editable text = numberEdit.getText();
        if (text.length() > 0) {
            text.delete(text.length() - 1, text.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_dial_delete:
                deleteDigit();
                break;
            case R.id.btn_dial_call:
                call();
                break;
            case R.id.iv_dial_contacts:
                chooseContact();
                break;
            case R.id.iv_dial_add_contact:
                addToContact();
                break;
            case R.id.tv_dial_local_number:
                chooseLocalNumber();
                break;
            default:
                break;
        }
    }

    private void call() {
        if (guideMode) {
            startActivity(new Intent(this, AddPrivateNumberGuideActivity.class));
            return;
        }
        String number = numberEdit.getText().toString().trim();
        if (StringUtil.isEmpty(number)) {
            return;
        }
        PhoneBean phoneBean = getLocalPhoneBean();
        if (phoneBean == null) {
            Logger.info(TAG, "no private number to call from: " + localPhoneNumber);
            return;
        }
        PhoneUtil.callPhoneBean(phoneBean, this, number);
    }

    private void chooseContact() {
        Intent intent = new Intent(this, DialChooseContactActivity.class);
        PhoneBean phoneBean = getLocalPhoneBean();
        if (phoneBean != null) {
            intent.putExtra("country_code", String.valueOf(phoneBean.countryCode));
        }
        startActivityForResult(intent, REQUEST_CHOOSE_CONTACT);
    }

    private void addToContact() {
        String number = numberEdit.getText().toString().trim();
        if (StringUtil.isEmpty(number)) {
            return;
        }
        Intent intent = new Intent(this, AddNumberToContact.class);
        intent.putExtra("number", number);
        startActivity(intent);
    }

    /**
     * Only a user with more than one private number has another to switch to.
     */
    private void chooseLocalNumber() {
        if (guideMode || getIntent().getIntExtra("count", 0) <= 1) {
            return;
        }
        Intent intent = new Intent(this, PrivateSendPhoneNumberActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, REQUEST_CHOOSE_LOCAL_NUMBER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CHOOSE_CONTACT) {
            String phoneNumber = data.getStringExtra("phoneNumber");
            if (!StringUtil.isEmpty(phoneNumber)) {
                numberEdit.setText(phoneNumber);
                numberEdit.setSelection(numberEdit.getText().length());
            }
        } else if (requestCode == REQUEST_CHOOSE_LOCAL_NUMBER) {
            String phoneNumber = data.getStringExtra("phone_number");
            if (!StringUtil.isEmpty(phoneNumber)) {
                localPhoneNumber = phoneNumber;
                showLocalNumber();
            }
        }
    }
}
