/*
 * Collects an email address to link to the account and sends a link request with a new pin code.
 * The confirm button checks the address, makes the pin and calls LinkEmailAccount. The reply comes
 * to messageHandler through a client callback that is registered in onResume and removed in
 * onPause. On a zero result the handler saves the pin's MD5, the address and the query flag,
 * starts SuperPasswordQueryTimer and opens ConfirmEmailActivity. AccountTimer shares the same
 * handler to drive a countdown that hides the confirm button while time remains.
 */
package ws.cysano.im.ui.my_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.account.AccountTimer;
import ws.cysano.im.model.account.TokenGenerator;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.account.SuperPasswordQueryTimer;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class SetupAccountActivity extends BaseActivity implements OnClickListener {
    private EditText emailEditText;
    private RelativeLayout timeLayout;
    private TextView countdownTextView;
    private Button confirmButton;
    private AccountTimer verifyManager;

    /**
     * Set on each confirm tap and read when the reply arrives; a second tap before the reply
     * replaces it, so the saved digest matches the last request sent.
     */
    private String pinCode;
    private LoadingDialog loadingDialog = null;
    private Jucore jucore;
    private IClientInstance clientInstance;
    private Country accountProfile;

    /**
     * The handler is given to AccountTimer and to the client callback registered in onResume; 60
     * shows arg1 as the remaining count, 50 restores the confirm button, 29 handles the link
     * result in arg1 and 30 closes the screen.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 60:
                    int remaining = msg.arg1;
                    // For example, an arg1 of 42 makes the countdown label read "42".
                    countdownTextView.setText(String.valueOf(remaining));
                    break;
                case 50:
                    confirmButton.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.GONE);
                    break;
                case 29:
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    // Only 0 counts as success: 60108 shows the same email tip as invalid input,
                    // 80301 the duplicate-email dialog and -2 the connection dialog, while any
                    // other code only dismisses the loading dialog.
                    if (msg.arg1 == 0) {
                        // Only the MD5 digest of the pin is saved in settings; the plain pin goes
                        // to ConfirmEmailActivity as the "PinCode" extra.
                        String passwordMD5 = Jucore.getInstance().getCrypto().MD5String(pinCode);
                        SettingDao.saveSetting(PreferenceKeys.passwordAtMd5Key, passwordMD5, SetupAccountActivity.this);
                        SettingDao.saveSetting(PreferenceKeys.linkEmailFlag, emailEditText.getText().toString().trim(), SetupAccountActivity.this);
                        SettingDao.saveSetting(PreferenceKeys.queryBindedEmailKey, true, SetupAccountActivity.this);//保持该值为true
                        SuperPasswordQueryTimer.getInstance().start();//返回码是正确的，开启定时器
                        Intent intent = new Intent();
                        intent.putExtra("PinCode", pinCode);
                        intent.setClass(SetupAccountActivity.this, ConfirmEmailActivity.class);
                        // Request code 5 is handled in onActivityResult.
                        startActivityForResult(intent, 5);
                    } else if (msg.arg1 == 60108) {
                        ToastUtil.show(SetupAccountActivity.this, R.string.my_account_login_email_tip);
                    } else if (msg.arg1 == 80301) {
                        showErrorDialog(1);
                    } else if (msg.arg1 == -2) { // recieve time out
                        showErrorDialog(2);
                    }
                    break;
                case 30:
                    // Closes the screen without setting a result.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.set_login_account);
        findViews();
        initServices();
    }

    private void findViews() {
        emailEditText = (EditText) findViewById(R.id.set_login_account_email);
        timeLayout = (RelativeLayout) findViewById(R.id.set_login_account_time_rl);
        confirmButton = (Button) findViewById(R.id.set_login_account_confirm_btn);
        countdownTextView = (TextView) findViewById(R.id.set_login_accout_time_tv);
    }

    private void initServices() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        loadingDialog = new LoadingDialog(this);
        accountProfile = PhoneUtil.getLocalCountry(this);
        // Written as true every time this screen is created.
        SettingDao.saveSetting(PreferenceKeys.clickInAccountViewFlag, true, this);
    }

    private void showErrorDialog(int i) {
        // A finishing activity gets no dialog; the call returns without showing one.
        if (isFinishing()) {
            return;
        }
        MessageDialog dialog = new MessageDialog(this);
        switch (i) {
            case 1:
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.my_account_login_duplicate_email);
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
                break;
            case 2:
                dialog.setTitle(R.string.my_account_login_connection_out);
                dialog.setMessage(R.string.my_account_login_connection_check);
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
                break;
            // Codes other than 1 and 2 show nothing.
            default:
                break;
        }
    }

    private boolean isValidEmail(String email) {
        boolean isValid = true;
        Pattern pattern = Pattern
                .compile("^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
        Matcher matcher = pattern.matcher(email);
        isValid = matcher.matches();
        return isValid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        verifyManager = AccountTimer.getInstance();
        verifyManager.setHandler(messageHandler);
        // The count comes from AccountTimer.getInstance() rather than from this activity, so a
        // countdown started earlier is shown again on return.
        int remaining = verifyManager.getRemaining();
        if (remaining > 0) {
            confirmButton.setVisibility(View.GONE);
            timeLayout.setVisibility(View.VISIBLE);
            countdownTextView.setText(String.valueOf(remaining));
        } else {
            confirmButton.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.GONE);
        }

        // The vault build registers MyVaultClientInstCallback and other builds register
        // MyClientInstCallback; both get messageHandler, so link results reach this screen only
        // between onResume and onPause.
        if (AppPackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(this);
            clientInstCallback.registHandler(messageHandler);
            jucore.registInstCallback(clientInstCallback);
        } else {
            MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
            clientInstCallback.registHandler(messageHandler);
            jucore.registInstCallback(clientInstCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing both in onPause stops timer ticks and client replies from reaching the handler
        // while the screen is hidden; a reply that arrives then is not handled here.
        verifyManager.setHandler(null);
        jucore.unRegistInstCallback();
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed before super.onDestroy, so it is not left showing over a
        // destroyed activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_login_account_back_btn:
                KeyboardUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.set_login_account_confirm_btn:
                if (isValidEmail(emailEditText.getText().toString().trim())) {
                    // While restoreInProgress is set, no request is sent and the connection dialog
                    // (case 2) is shown instead.
                    if (!AppDataManager.peekInstance().restoreInProgress) {
                        loadingDialog.show();
                        // A new pin is made for every request.
                        pinCode = new TokenGenerator().generate();
                        sendLinkEmailRequest();
                    } else {
                        showErrorDialog(2);
                    }
                } else {
                    ToastUtil.show(this, R.string.my_account_login_email_tip);
                }
                break;

            default:
                break;
        }
    }

    private void sendLinkEmailRequest() {
        //字母转小写
        String account = emailEditText.getText().toString().trim().toLowerCase();
        //获取是否是国内，1为国内，0为国际
        String country = getResources().getConfiguration().locale.getCountry();
        // For example, a device country of "cn" or "CN" sends 1, and "US" sends 0.
        int isRegisterCN = country.equalsIgnoreCase("CN") ? 1 : 0;

        // Each call takes a new cookie and tag from CmdCookieAndTag; the local country's phoneCode
        // must be numeric, or Integer.parseInt throws NumberFormatException before the request is
        // sent.
        clientInstance.LinkEmailAccount(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), account,
                pinCode, Integer.parseInt(accountProfile.phoneCode), isRegisterCN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5:
                // On RESULT_OK this screen closes too; any other result clears the email field so
                // a new address can be typed.
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                } else {
                    emailEditText.setText("");
                }
                break;

            default:
                break;
        }
    }
}
