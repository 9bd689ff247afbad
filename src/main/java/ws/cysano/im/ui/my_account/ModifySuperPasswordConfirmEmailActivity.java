/*
 * Runs the screen that asks the user to confirm the email linked to their account while the master
 * password is being reset, and shows that address from settings. The confirm button and the
 * give-up dialog either ask the server directly whether the email is confirmed, or first run
 * pingAndConnect and set a pending flag that messageHandler acts on once the connection indication
 * arrives. The server's answers come back as broadcasts to resultReceiver. A confirmed email leads
 * to onEmailConfirmed, which stores the master password again and opens the success screen. A
 * failed check after giving up requests cancellation, and a successful cancel logs out, restarts
 * or returns to the caller. The receiver and the client callback are registered in onResume and
 * removed in onPause, so results are handled only while the screen is in the foreground.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.account.AccountTimer;
import ws.cysano.im.model.account.CommandQueryTimer;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.ResetSuperPasswordCache;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * 邮箱验证提示
 */
public class ModifySuperPasswordConfirmEmailActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Shows the email address that initData reads from the linkEmailFlag setting.
     */
    private TextView confirmEmailText;
    private TextView titleText;
    private TextView bottomText;
    private Button giveUpButton;
    private Button confirmEmailButton;
    private String email;
    private boolean emailFlag = false;
    private LoadingDialog progressDialog = null;
    private String pinCode;
    private AppDataManager userConfig;
    private Jucore jucore;
    private Country profileManager;
    private IClientInstance clientInstance;
    private AccountTimer passwordModel;
    /**
     * Set once the user confirms giving up, so that a failed email check leads to
     * cancelSetupSuperPassword instead of an error dialog.
     */
    private boolean cancelPending;
    /**
     * Set by the confirm button when a reconnect is needed; messageHandler clears it and runs
     * checkEmailConfirmed after a successful connection.
     */
    private boolean checkEmailPending = false;
    /**
     * The give-up counterpart of checkEmailPending; after a successful connection it is turned
     * into cancelPending before the check runs.
     */
    private boolean resetEmailPending = false;
    /**
     * Set when the confirm button runs the check directly, so a failed result shows dialog 5 once
     * and is then cleared.
     */
    private boolean sendEmailPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.modify_superpassword_account_confirm_email);

        // Views are looked up first because initData writes text into them.
        findViews();

        initData();
    }

    private void findViews() {
        confirmEmailText = (TextView) this
                .findViewById(R.id.account_confirm_email_tv);
        giveUpButton = (Button) this
                .findViewById(R.id.account_give_up_confirm_email_btn);
        confirmEmailButton = (Button) this
                .findViewById(R.id.account_confirm_email_btn);
        titleText = (TextView) this.findViewById(R.id.account_confirm_email_title);
        bottomText = (TextView) this.findViewById(R.id.account_confirm_email_bottom);

    }

    private void initData() {
        userConfig = AppDataManager.peekInstance();
        progressDialog = new LoadingDialog(this);
        email = SettingDao.getSetting(PreferenceKeys.linkEmailFlag, this);
        confirmEmailText.setText(email);
        pinCode = this.getIntent().getStringExtra("PinCode");
        profileManager = PhoneUtil.getLocalCountry(this);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        // When a reconnect is needed, the connection indication with no pending flag starts
        // CommandQueryTimer, so the timer runs once connected on either branch.
        if (userConfig.needsReconnect()) {
            pingAndConnect();
        } else {
            CommandQueryTimer.getInstance().start();
        }
        // The plain string keys are used only when no master password is active and auto-login is
        // off; every other case uses the "rewrite_" variants.
        if (!SuperPassword.isSuperPasswordActive() && !userConfig.autoLogin) {
        	titleText.setText(this.getResources().getString(R.string.Key_5104_master_password_login_box_warning_2_link));
        	bottomText.setText(this.getString(R.string.Key_5199_reset_master_email_note_2));
			giveUpButton.setText(this.getString(R.string.Key_5200_reset_master_email_button));
			
		} else {
			titleText.setText(this.getResources().getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
			bottomText.setText(this.getString(R.string.rewrite_Key_5199_reset_master_email_note_2));
			giveUpButton.setText(this.getString(R.string.rewrite_Key_5200_reset_master_email_button));
		}
        // Marks a master-password reset as in progress; onEmailConfirmed and a successful cancel
        // set it back to false.
        SettingDao.saveSetting(PreferenceKeys.reSettingSuperPasswordFlag, true, this);

    }

    private void registerResultReceiver() {
        // Both actions handled by resultReceiver are listened for through a single filter.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        filter.addAction("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");
        // On API 33 and later the receiver is registered as not exported; on earlier versions
        // senders must hold the app's dynamic-receiver permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(resultReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Online, dialog 6 asks for confirmation before giving up; offline, only the
            // connection message (dialog 2) is shown.
            case R.id.account_give_up_confirm_email_btn:// 放弃
            {
                if (FileUtil
                        .isNetworkAvailable(ModifySuperPasswordConfirmEmailActivity.this)) {
                    showErrorDialog(6);
                } else {
                    showErrorDialog(2);
                }
                break;
            }
            case R.id.account_confirm_email_btn:// 点击确定
            {
                if (FileUtil
                        .isNetworkAvailable(ModifySuperPasswordConfirmEmailActivity.this)) {
                    // With a reconnect needed, the check is deferred to messageHandler; otherwise
                    // sendEmailPending makes a failed check show dialog 5.
                    if (userConfig.needsReconnect()) {
                        progressDialog.show();
                        checkEmailPending = true;
                        pingAndConnect();
                    } else {
                        sendEmailPending = true;
                        checkEmailConfirmed();
                    }

                } else {
                    showErrorDialog(2);
                }
                break;
            }
            // A RESULT_OK from EmailReceiveActivity is passed on by onActivityResult, which also
            // finishes this screen.
            case R.id.account_confirm_email_not_receive_relativelayout: {
                Intent intent = new Intent();
                intent.putExtra("from", "ModifySuperPasswordConfirmEmailActivity");
                intent.setClass(ModifySuperPasswordConfirmEmailActivity.this,
                        EmailReceiveActivity.class);
                ModifySuperPasswordConfirmEmailActivity.this.startActivityForResult(intent,
                        0);
                break;
            }
        }
    }

    /**
     * The progress dialog stays up until the GET.CONFIRMED_EMAIL broadcast dismisses it. The user
     * id comes from the reset command cached under "reSetSuperPasswordCmd" when present, else from
     * the current AppDataManager user id; 0 and 12 are passed as is.
     */
    private void checkEmailConfirmed() {
        progressDialog.show();
        String deviceId = clientInstance.GetDeviceID(null, 0);
        ResetSuperPasswordCache cmd = (ResetSuperPasswordCache) SecureStorageHelper
                .loadObject(ModifySuperPasswordConfirmEmailActivity.this,
                        "reSetSuperPasswordCmd");
        long userId = cmd != null ? cmd.userId : AppDataManager.peekInstance().userId;
        clientInstance.checkEmailConfirmed(0, 12, deviceId, userId);
    }

    /**
     * Fallback used by onEmailConfirmed when no protected key exists, the login is not released
     * and the password was changed. It stores the double-MD5 master password encrypted with the
     * local key for the current user id.
     */
    protected void saveProtectedSuperPassword() {
        ResetSuperPasswordCache cmd = (ResetSuperPasswordCache) SecureStorageHelper
                .loadObject(ModifySuperPasswordConfirmEmailActivity.this,
                        "reSetSuperPasswordCmd");
        Base64AesCodec aesCodecHelper = new Base64AesCodec();
        byte[] localKey = new LocalKeyManager().getKeyBytes(AppDataManager.peekInstance()
                .getCurrentUserId());
        String doubleMd5Superpassword;
        // With no cached command, the value is MD5Digest applied twice to the in-memory
        // superPassword; otherwise the cached doubleMd5Password is used unchanged.
        if (cmd == null) {
            String originalPassword = userConfig.superPassword;
            String md5Superpassword = clientInstance.MD5Digest(originalPassword);
            doubleMd5Superpassword = clientInstance.MD5Digest(md5Superpassword);
        } else {
            doubleMd5Superpassword = cmd.doubleMd5Password;
        }
        String acccountKey = aesCodecHelper.encryptToBase64(doubleMd5Superpassword,
                localKey);
        ProfileDetail profile = AppDataManager.peekInstance().getCurrentAccount();
        // The encrypted value is saved only when a current account exists, keyed by its groupId;
        // the log line is written either way.
        if (profile != null) {
            AccountStore.saveEncryptedSuperPassword(profile.groupId,
                    ModifySuperPasswordConfirmEmailActivity.this, acccountKey);
        }
        Logger.log("protected", "has protected");
    }

    /**
     * Each errorType selects one dialog; any other value hits default and no dialog is shown.
     */
    private void showErrorDialog(int errorType) {
        MessageDialog confirmDialog = new MessageDialog(this);
        switch (errorType) {
            case 1:
                confirmDialog.setTitle(R.string.info);
                confirmDialog.setMessage(R.string.my_account_login_duplicate_email);
                confirmDialog.setSinglePositiveButton(R.string.ok, null);
                confirmDialog.show();
                break;
            case 2:
                confirmDialog
                        .setTitle(R.string.my_account_login_connection_out);
                confirmDialog.setMessage(R.string.my_account_login_connection_check);
                confirmDialog.setSinglePositiveButton(R.string.ok, null);
                confirmDialog.show();
                break;
            case 3:
                confirmDialog
                        .setTitle(R.string.my_account_email_confirm_not_receive_title);
                String content = this
                        .getString(R.string.my_account_email_confirm_not_receive_content1)
                        + "\n"
                        + this.getString(R.string.my_account_email_confirm_not_receive_content2);
                confirmDialog.alignMessageLeft();
                confirmDialog.setMessage(content);
                confirmDialog.setPositiveButton(R.string.setup_continue,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The continue button of this dialog only shows the progress
                                // dialog and issues no request.
                                progressDialog.show();
                            }
                        });
                confirmDialog.setNegativeButton(R.string.cancel, null);
                confirmDialog.show();
                break;
            case 4:
                confirmDialog.setTitleText(
                        this.getString(R.string.Key_5166_tips));
                confirmDialog.setMessage(this
                        .getString(R.string.Key_5138_set_email_confirm_warning_1));
                confirmDialog.setPositiveButton(R.string.more_activity_rate_ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling needs an active connection; without one, the
                                // connection message (dialog 2) is shown instead.
                                if (AppDataManager.peekInstance().connected) {
                                    progressDialog.show();
                                    cancelSetupSuperPassword();
                                } else {
                                    showErrorDialog(2);
                                }
                            }
                        });
                confirmDialog.setNegativeButton(R.string.cancel, null);
                confirmDialog.show();
                break;
            case 5:
                confirmDialog
                        .setTitleText(this.getString(R.string.Key_5130_set_email_confirm_title));
                confirmDialog
                        .setMessage(this.getString(R.string.Key_5139_set_email_confirm_warning_content));
                confirmDialog.setSinglePositiveButton(R.string.more_activity_rate_ok, null);
                confirmDialog.show();
                break;
            case 6:
                confirmDialog.setTitleText(this
                        .getString(R.string.Key_5200_reset_master_email_button));
                confirmDialog.setMessage(this
                        .getString(R.string.Key_5138_set_email_confirm_warning_1));
                confirmDialog.setPositiveButton(R.string.more_activity_rate_ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Giving up first checks the email: cancellation is requested only
                                // when the server reports a non-zero errCode, while a confirmed
                                // email goes on to onEmailConfirmed instead.
                                if (userConfig.needsReconnect()) {
                                    resetEmailPending = true;
                                    progressDialog.show();
                                    pingAndConnect();
                                } else {
                                    progressDialog.show();
                                    cancelPending = true;
                                    checkEmailConfirmed();

                                }
                            }
                        });
                confirmDialog.setNegativeButton(R.string.cancel, null);
                confirmDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Uses CopyDeviceID, unlike the GetDeviceID call in checkEmailConfirmed, with the same
     * cached-or-current user id fallback. The answer arrives as the CANCEL.SET_SUPER_PASSWORD
     * broadcast.
     */
    private void cancelSetupSuperPassword() {
        String deviceId = clientInstance.CopyDeviceID();
        ResetSuperPasswordCache cmd = (ResetSuperPasswordCache) SecureStorageHelper
                .loadObject(ModifySuperPasswordConfirmEmailActivity.this,
                        "reSetSuperPasswordCmd");
        long userId = cmd != null ? cmd.userId : AppDataManager.peekInstance().userId;
        clientInstance.CancelSetupSuperPassword(0, 5, deviceId, userId);
    }

    /**
     * 处理服务器连接结果
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 100000 carries a ClientConnectedIndication under the "connect" key.
                case 100000: {
                    ClientConnectedIndication indication = (ClientConnectedIndication) msg.getData()
                            .getSerializable("connect");
                    // Dismissed before branching because both outcomes end the wait for the
                    // connection.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // checkEmailPending is tested before resetEmailPending. With neither set, the
                    // timer is started, as in initData. On a non-zero result the flags stay set,
                    // so the next successful indication still runs the deferred check.
                    if (indication.result == 0) {
                        if (checkEmailPending) {
                            checkEmailPending = false;
                            checkEmailConfirmed();
                        } else if (resetEmailPending) {
                            resetEmailPending = false;
                            cancelPending = true;
                            checkEmailConfirmed();
                        } else {
                            CommandQueryTimer.getInstance().start();
                        }
                    } else {
                        MessageDialog timeoutDialog = new MessageDialog(
                                ModifySuperPasswordConfirmEmailActivity.this);
                        timeoutDialog.setTitle(R.string.timeout_title);
                        timeoutDialog.setMessage(R.string.timeout_content);
                        timeoutDialog.setSinglePositiveButton(R.string.ok, null);
                        timeoutDialog.show();
                    }
                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * 接收邮箱验证消息返回值
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A missing extra reads as -1 and is treated like any non-zero code: the progress
                // dialog is dismissed and nothing else happens.
                int result = intent.getIntExtra("errCode", -1);
                switch (result) {
                    // On success there are three exits. Auto-login finishes every activity and
                    // restarts at WelcomeActivity with autoLogin cleared. Account recovery returns
                    // RESULT_OK to the caller and clears inRecoverAccount. Every other case is a
                    // full logout.
                    case 0:
                        SettingDao.saveSetting(PreferenceKeys.reSettingSuperPasswordFlag, false, ModifySuperPasswordConfirmEmailActivity.this);
                        if (userConfig.autoLogin) {// 自动登录
                            ActivityStack.getInstance().finishAll();
                            userConfig.autoLogin = false;
                            Intent signIn = new Intent(
                                    ModifySuperPasswordConfirmEmailActivity.this,
                                    WelcomeActivity.class);
                            startActivity(signIn);
                            finish();
                        } else if (userConfig.inRecoverAccount) {
                            ModifySuperPasswordConfirmEmailActivity.this.setResult(RESULT_OK);
                            // 清空恢复账号过程
                            userConfig.inRecoverAccount = false;
                            finish();
                        } else {
                            logoutToSignIn();
                        }
                        break;
                    default:
                        break;
                }
            } else if ("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errorCode = intent.getIntExtra("errCode", -1);
                // Only after onEmailConfirmed has run is the file cache cleared.
                if (errorCode == 0) {
                    onEmailConfirmed(context);
                    // 清除缓存
                    FileUtil.clearCache(ModifySuperPasswordConfirmEmailActivity.this);
                } else {
                    // When neither flag is set, a failed check only dismisses the progress dialog.
                    if (cancelPending) {
                        cancelSetupSuperPassword();
                    } else if (sendEmailPending) {
                        sendEmailPending = false;
                        showErrorDialog(5);
                    }
                }
            }
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // A new callback wrapping messageHandler is registered on each resume; onPause unregisters
        // it together with the receiver, so the two calls must stay paired.
        passwordModel = AccountTimer.getInstance();
        registerResultReceiver();
        MyClientInstCallback callback = new MyClientInstCallback(this);
        callback.registHandler(messageHandler);
        jucore.registInstCallback(callback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer is started again only from initData or from a successful connection indication
        // that has no pending work.
        CommandQueryTimer.getInstance().stop();
        jucore.unRegistInstCallback();
        this.unregisterReceiver(resultReceiver);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from being left attached to a destroyed
        // activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Called after a successful cancel in the normal flow and when no main key can be obtained. It
     * disconnects the client and clears the connection and login flags. It then stores 0 as
     * currentUserId, finishes every activity and opens SignInActivity.
     */
    private void logoutToSignIn() {
        Logger.log("appStatus", "logout");
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }
        PrivateDocUtils.resetDocumentStates(userConfig.getCurrentUserId());
        new NoOpHelper().noOp();
        jucore = Jucore.getInstance();
        Crashlytics.log("ModifySuperPasswordConfirmEmailActivity Disconnect");
        jucore.getClientInstance().Disconnect();
        userConfig.connectState = 0;
        userConfig.connected = false;
        userConfig.isLoggedIn = false;
        userConfig.accountActive = false;
        userConfig.superPasswordUnlocked = false;
        userConfig.setLoginState(false);
        PreferenceKeys.putInt2("currentUserId", 0, this);
        ActivityStack.getInstance().finishAll();
        startActivity(new Intent(this, SignInActivity.class));
    }

    /**
     * Both child screens are started with request code 0, and requestCode is not checked, so any
     * RESULT_OK is passed on and this screen finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            // 修改安全密码
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The back key is swallowed, so the screen can only be left through its buttons and dialogs;
     * other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ping和连接服务器
     */
    private void pingAndConnect() {
        // connectState is set to 3 before the ping and to 1 once a ping succeeds and Connect is
        // issued; the values are passed as is.
        AppDataManager.peekInstance().connectState = 3;
        PingRespond pingRespond = clientInstance
                .Ping(12000);
        // Only error codes -1 and -2 show the connection dialog; a null response or any other code
        // shows nothing. The outcome of Connect arrives later in messageHandler.
        if (pingRespond != null) {
            if (pingRespond.errorCode == 0) {
                AppDataManager.peekInstance().connectState = 1;
                clientInstance
                        .Connect(pingRespond.bestServerPing,
                                pingRespond.nPort);
            } else if (pingRespond.errorCode == -1
                    || pingRespond.errorCode == -2) {
                showErrorDialog(2);
            }
        }
    }

    /**
     * Clears the reset flag first, then stores the master password again and opens
     * SetSuperPasswordSuccessActivity.
     */
    public void onEmailConfirmed(Context context) {
        SettingDao.saveSetting(PreferenceKeys.reSettingSuperPasswordFlag, false, context);
        Intent intent = new Intent();
        // The "from"="modifypwd" extra is added only in the normal modify flow, that is, neither
        // auto-login nor account recovery.
        if (userConfig.autoLogin || userConfig.inRecoverAccount) {

        } else {
            intent.putExtra("from", "modifypwd");
        }
        // An empty in-memory master password is filled from the "forgetnewSuperPassword" setting
        // before it is hashed.
        if (StringUtil.isEmpty(userConfig.superPassword)) {
            String superPwd = SettingDao.getSetting("forgetnewSuperPassword", this);
            userConfig.superPassword = superPwd;
        }
        Base64AesCodec aesCodecHelper = new Base64AesCodec();
        String protectedkey = AccountStore.getProtectedPassword(this);
        // This branch runs when a protected key exists, the login is released or the password is
        // unchanged. The main key comes from decryptFromBase64 with the protected key, using
        // cmd.oldSuperPassword when a cached command exists and encryptedMainKey otherwise.
        if (!StringUtil.isEmpty(protectedkey)
                || userConfig.loginReleased || !userConfig.superPasswordChanged) {
            ResetSuperPasswordCache cmd = (ResetSuperPasswordCache) SecureStorageHelper
                    .loadObject(ModifySuperPasswordConfirmEmailActivity.this,
                            "reSetSuperPasswordCmd");
            byte[] mainKey;
            String doubleMd5Superpassword;
            if (cmd == null) {
                mainKey = aesCodecHelper.decryptFromBase64(userConfig.encryptedMainKey, protectedkey);
                String md5Superpassword = clientInstance.MD5Digest(userConfig.superPassword);
                doubleMd5Superpassword = clientInstance.MD5Digest(md5Superpassword);
            } else {
                mainKey = aesCodecHelper.decryptFromBase64(cmd.oldSuperPassword, protectedkey);
                doubleMd5Superpassword = cmd.doubleMd5Password;
            }
            // A null main key is tolerated only under auto-login. Otherwise an analytics event is
            // sent, the user is logged out and the method returns before reaching the success
            // screen.
            if (mainKey != null || userConfig.autoLogin) {
                if (SuperPassword.isSuperPasswordEnabled()) {
                    SuperPassword.saveSuperPassword(ModifySuperPasswordConfirmEmailActivity.this, userConfig.superPassword, mainKey);
                }
                // The double-MD5 password is stored encrypted under the main key, not under the
                // local key used by saveProtectedSuperPassword.
                String acccountKey = aesCodecHelper.encryptToBase64(doubleMd5Superpassword, mainKey);
                AccountStore.saveEncryptedSuperPassword(ModifySuperPasswordConfirmEmailActivity.this, acccountKey);
            } else {
                AnalyticsReporter.sendEvent(this, "error", "Mainkey_Null_Error", "ModifySuperPasswordConfirmEmail", 0L);
                Logger.log("ModifySuperPasswordConfirmEmailActivity", "mainkey null . inRecoverAccount = "
                        + userConfig.inRecoverAccount);
                logoutToSignIn();
                return;
            }
        } else {
            saveProtectedSuperPassword();
        }

        intent.setClass(ModifySuperPasswordConfirmEmailActivity.this,
                SetSuperPasswordSuccessActivity.class);
        startActivityForResult(intent, 0);

        // RESULT_OK is set now, so that when this screen finishes after the success screen
        // returns, its caller receives OK.
        setResult(RESULT_OK);
    }
}
