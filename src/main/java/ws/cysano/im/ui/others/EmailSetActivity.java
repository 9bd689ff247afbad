/*
 * Lets the user view or change the account email and passes a valid address to a confirmation
 * screen. initData loads the profile through AppDataManager: an email on file is shown in the
 * field, and with none the field is made editable and the button shows the save label. The button
 * acts in two steps: when the field is not enabled a press enables it for editing, and when
 * enabled a press validates the address and starts the vault or standard confirm screen for a
 * result. A RESULT_OK from that screen closes this one.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.others.vault.VaultEmailSetConfirmActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class EmailSetActivity extends BaseActivity implements View.OnClickListener {

    private AppDataManager account;
    private UserProfile profile;

    private Button backButton;
    private Button sendButton;
    private EditText emailEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification_email_set);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initData() {
        account = AppDataManager.getInstance(this);
        // The profile is read once here. Its email only seeds the field and is not written back by
        // this screen.
        profile = account.getOrCreateUserSettings();

        if (!StringUtil.isEmpty(profile.email)) {
            emailEditText.setText(profile.email);
        } else {
            sendButton.setText(R.string.myprofileedit_activity_save_confim);
            emailEditText.setEnabled(true);
            emailEditText.setTextColor(getResources().getColor(R.color.black));
        }
    }

    private void initViews() {
        //sendButton
        sendButton = (Button) findViewById(R.id.email_set_button);
        sendButton.setOnClickListener(this);
        //backButton
        backButton = (Button) findViewById(R.id.email_set_back_btn);
        backButton.setOnClickListener(this);
        emailEditText = (EditText) findViewById(R.id.email_set_show_email);
    }


    private boolean isValidEmail(String email) {
        Pattern p = Pattern.compile("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
        Matcher m = p.matcher(email);
        return m.matches();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the Activity hides the keyboard from the focused view. The event is
        // then passed on unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_set_back_btn:
                KeyboardUtil.hideKeyboard(this);
                this.finish();
                break;
            case R.id.email_set_button:
                // The enabled state of the field acts as the mode flag: enabled means submit, not
                // enabled means switch to editing.
                if (emailEditText.isEnabled()) {
                    String email = emailEditText.getText().toString();

                    if (isValidEmail(email)) {
                        Intent intent = new Intent();
                        // AppPackageUtil decides which confirm screen handles the address.
                        if (AppPackageUtil.isVaultApp(this)) {
                            intent.setClass(EmailSetActivity.this, VaultEmailSetConfirmActivity.class);
                        } else {
                            intent.setClass(EmailSetActivity.this, EmailSetConfirmActivity.class);
                        }
                        intent.putExtra("email", email);
                        // Request code 1 is the one onActivityResult checks before closing.
                        startActivityForResult(intent, 1);
                    } else {
                        KeyboardUtil.hideKeyboard(this);
                        ToastUtil.show(EmailSetActivity.this, R.string.security_settings_email_set_fail);
                    }
                } else {
                    // modify email
                    String email = emailEditText.getText().toString();
                    // Switches to edit mode: the label changes, the field becomes editable, and
                    // the cursor moves to the end of the current text.
                    sendButton.setText(R.string.myprofileedit_activity_save_confim);
                    emailEditText.setEnabled(true);
                    emailEditText.setTextColor(getResources().getColor(R.color.black));
                    // set cursor to the end of editText
                    emailEditText.setSelection(email.length());
                }

                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Only a confirmed change closes this screen. Any other result leaves it open for
                // another try.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            default:
                break;
        }
    }

}
