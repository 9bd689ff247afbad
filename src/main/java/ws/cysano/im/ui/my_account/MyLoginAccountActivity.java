/*
 * Shows the email bound to the account and lets the user reset the app password, rebind the email
 * or unbind it. Each of these actions only runs while AppDataManager reports a connection. Clicks
 * go to onClick, which either opens a confirmation dialog through showResultDialog or sends a
 * request through the client instance. The reply arrives later on handler: msg.what says which
 * request answered and msg.arg1 gives its result. The callback that feeds handler is registered in
 * onResume and removed in onPause, and newPassword and deletePrevious carry state from each
 * request to the handling of its reply.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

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
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class MyLoginAccountActivity extends BaseActivity implements OnClickListener {

    /**
     * Bound email read from settings in initData and used by both SendEmail and UnregisterEmail;
     * if none is saved, the view keeps its layout text.
     */
    private String accountEmail;
    private TextView emailView;

    private IClientInstance clientInstance;
    private Jucore jucore;
    /**
     * Set by changeAppPassword and read again by sendPinEmail when a what 31 reply succeeds, so it
     * must live from the request until the reply.
     */
    private String newPassword;
    /**
     * Set by the confirmation dialog just before unregistering: true for id 3 (rebind) and false
     * for id 5 (delete). The what 32 branch reads it to decide whether SetupAccountActivity opens.
     */
    private boolean deletePrevious = false;
    /**
     * Created in initData and shown before each server request; handler dismisses it when the
     * reply arrives.
     */
    private LoadingDialog progressDialog = null;

    /**
     * 重置成功等后续操作
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 31 answers the password reset and what 32 answers the unbinding. For both, arg1
            // 0 means success, 60320 shows dialog 4, and any other value shows the generic failure
            // dialog 1.
            switch (msg.what) {
                case 31:// 重置邮箱修改密码
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (msg.arg1 == 0) {
                        // The email goes out before the next screen opens. sendPinEmail also saves
                        // the MD5 of newPassword, so the next reset sends it as the current hash.
                        sendPinEmail();
                        gotoCheckSuccess();
                    } else if (msg.arg1 == 60320) {
                        showResultDialog(4);
                    } else {
                        showResultDialog(1);
                    }
                    break;
                case 32:// 解除邮箱绑定
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (msg.arg1 == 0) {
                        // On success the account timer stops and the saved email is cleared, so
                        // the next initData shows no email.
                        AccountTimer.getInstance().stop();
                        SettingDao.saveSetting(PreferenceKeys.bindedEmailKey, "", MyLoginAccountActivity.this);
                        // A rebind (deletePrevious true) opens SetupAccountActivity before
                        // closing; a plain delete only closes.
                        if (deletePrevious) {
                            gotoSetupAccount();
                            finish();
                        } else {
                            finish();
                        }
                    } else if (msg.arg1 == 60320) {
                        showResultDialog(4);
                    } else {
                        showResultDialog(1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds one dialog per id: 1 generic failure, 2 connection check, 3 confirm rebind, 4 the
     * dialog for result 60320, 5 confirm delete. Any other id creates a dialog that is never
     * shown. Nothing is built while the activity is finishing, so no dialog is attached to a
     * closing window.
     */
    private void showResultDialog(int id) {
        if (!isFinishing()) {
            MessageDialog messageDialog = new MessageDialog(MyLoginAccountActivity.this);
            switch (id) {
                // 失败
                case 1:
                    messageDialog.setTitle(R.string.error);
                    messageDialog.setMessage(R.string.my_account_show_operate_fail);
                    messageDialog.setSinglePositiveButton(R.string.ok, null);
                    messageDialog.show();
                    break;
                case 2:
                    messageDialog.setTitle(R.string.my_account_login_connection_out);
                    messageDialog.setMessage(R.string.my_account_login_connection_check);
                    messageDialog.setSinglePositiveButton(R.string.ok, null);
                    messageDialog.show();
                    break;
                case 3:
                    messageDialog.setTitle(R.string.info);
                    messageDialog.setMessage(R.string.my_account_delete_previous);
                    messageDialog.setPositiveButton(R.string.yes, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is set before the request goes out, so it is already in
                            // place when the what 32 reply reads it.
                            progressDialog.show();
                            deletePrevious = true;
                            unregisterEmail();
                        }
                    });
                    messageDialog.setNegativeButton(R.string.no, null);
                    messageDialog.show();
                    break;
                case 4:
                    messageDialog.setTitle(R.string.info);
                    messageDialog.setMessage(R.string.my_account_show_protect);
                    messageDialog.setSinglePositiveButton(R.string.ok, null);
                    messageDialog.show();
                    break;
                case 5:
                    messageDialog.setTitle(R.string.my_account_show_delete_account);
                    messageDialog.setMessage(R.string.my_account_show_delete_check);
                    messageDialog.setPositiveButton(R.string.yes, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            progressDialog.show();
                            deletePrevious = false;
                            unregisterEmail();
                        }
                    });
                    messageDialog.setNegativeButton(R.string.no, null);
                    messageDialog.show();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // bindViews must run before initData, because initData writes the email into emailView.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_account_show);
        bindViews();
        initData();
    }

    /**
     * 初始化UI，绑定View
     */
    private void bindViews() {
        emailView = (TextView) findViewById(R.id.my_login_account_email);
    }

    /**
     * 数据初始化
     */
    private void initData() {
        accountEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
        if (!StringUtil.isEmpty(accountEmail)) {
            emailView.setText(accountEmail);
        }
        progressDialog = new LoadingDialog(this);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new callback is built on every resume and given handler, so replies reach
        // handleMessage; vault builds use their own callback type.
        if (AppPackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(this);
            clientInstCallback.registHandler(handler);
            jucore.registInstCallback(clientInstCallback);
        } else {
            MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
            clientInstCallback.registHandler(handler);
            jucore.registInstCallback(clientInstCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callback here means replies that arrive while the screen is paused never
        // reach this handler.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_login_account_back_btn:
                finish();
                break;
            case R.id.my_login_account_change_btn:
                // Every action that needs the server is gated on the connected flag; without a
                // connection, dialog 2 is shown instead.
                if (AppDataManager.peekInstance().connected) {
                    showResultDialog(3);
                } else {
                    showResultDialog(2);
                }
                break;
            case R.id.my_login_account_resend:
                if (AppDataManager.peekInstance().connected) {
                    progressDialog.show();
                    changeAppPassword();
                } else {
                    showResultDialog(2);
                }

                break;
            case R.id.my_login_account_delete:
                if (AppDataManager.peekInstance().connected) {
                    showResultDialog(5);
                } else {
                    showResultDialog(2);
                }
                break;
        }
    }

    // 重置手机密码
    private void changeAppPassword() {
        // Generates a fresh password and sends it along with the stored MD5 of the current one,
        // the user ID, the local country's phone code parsed as an int and the device ID. The
        // reply comes back to handler as what 31.
        TokenGenerator tokenGenerator = new TokenGenerator();
        newPassword = tokenGenerator.generate();
        String passwordMD5 = SettingDao.getSetting(PreferenceKeys.passwordAtMd5Key, MyLoginAccountActivity.this);
        long userID = AppDataManager.peekInstance().getCurrentUser().userId;
        String deviceID = clientInstance.GetDeviceID("", 0);
        Country country = PhoneUtil.getLocalCountry(this);
        clientInstance.ChangeAppPassword(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), passwordMD5, newPassword,
                userID, Integer.parseInt(country.phoneCode), deviceID, "com.example.im");
    }

    // 发送PIN码
    private void sendPinEmail() {
        // Cookie and tag come from counters that are incremented on each call, so every request
        // gets its own pair.
        long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
        int cmdTag = CmdCookieAndTag.getIncCmdTag();
        // The PIN email body embeds newPassword through the format string.
        String emailContent = getString(R.string.my_account_pin_email_content, newPassword);
        String passwordMD5 = Jucore.getInstance().getCrypto().MD5String(newPassword);
        // The new hash is saved at once, without waiting for any reply to SendEmail.
        SettingDao.saveSetting(PreferenceKeys.passwordAtMd5Key, passwordMD5, MyLoginAccountActivity.this);
        clientInstance.SendEmail(cmdCookie, cmdTag, accountEmail, getString(R.string.my_account_pin_email_title), emailContent, null, null,
                null);
    }

    private void gotoCheckSuccess() {
        Intent intent = new Intent();
        intent.setClass(this, CheckSuccessActivity.class);
        startActivity(intent);
    }

    /**
     * 解除绑定
     */
    private void unregisterEmail() {
        // The reply arrives as what 32, where deletePrevious decides what happens next.
        clientInstance.UnregisterEmail(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), accountEmail);
    }

    /**
     * 重新绑定邮箱
     */
    private void gotoSetupAccount() {
        Intent intent = new Intent();
        intent.setClass(this, SetupAccountActivity.class);
        startActivity(intent);
    }

}
