/*
 * Screen where the user enters a new super password twice, either to go on to the
 * security-question step or, on the forgotten-password path, to rebuild the reset request and send
 * it at once. A click validates both fields. When the page extra is "forgetpwd", it derives digest
 * tokens and re-wraps the cookie key under the new password. It then caches and stores the
 * resulting secure cookie, and sends the request by one of two client calls. A broadcast receiver,
 * registered in onResume and unregistered in onPause, waits for the reset and space-URL results
 * and then opens the confirm-email screen. If the reset generated fresh keys, it first uploads a
 * keys file to cloud storage.
 */
package ws.cysano.im.ui.my_account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.crypto2.AesKeyManager;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.ResetSuperPasswordCache;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * The page mode comes from the "from" extra and decides both the title and which branch a click
 * takes: "modifypwd", "forgetpwd" or anything else, null included.
 */
public class SetSuperPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText passwordEdit;
    private EditText confirmEdit;
    private TextView nextStepView;
    private String fromPage;
    private TextView titleView;
    /**
     * Both values are trimmed copies of the two fields, taken on each click of the next-step view.
     */
    private String superPassword;
    private String confirmPassword;
    private LoadingDialog loadingDialog = null;
    private UserProfile userSettings;
    private KexinApp app8;
    private AppDataManager userAccount = null;
    private Country sessionInfo;
    private boolean hasRegistered = false;
    private Jucore jucore;
    private IClientInstance clientInstance;
    /**
     * Only codeBlocked is matched in showBlockedMessage, which the receiver calls with it when the
     * reset result code is 80865.
     */
    private final int codeBlocked = 4;
    private final int codeSuccess = 5;
    /**
     * The cookie key encrypted under a key derived from the question-and-answer source string.
     * encryptCookies or encryptCookiesAndSaveKeys sets it, and resetSuperPassword appends it to
     * the secure cookie.
     */
    private String qaCookie;
    /**
     * The cookie key encrypted under a key derived from the new password. It is set by the same
     * two methods and appended to the secure cookie by both reset methods.
     */
    private String passwordCookie;
    /**
     * Copied from the application on each resume. Reset requests send them as strings, and
     * encryptCookies folds them into the cookie key source.
     */
    private double longitude;
    private double latitude;
    /**
     * Becomes true only after encryptCookiesAndSaveKeys has written a new keys file. A successful
     * reset then goes through handleSpaceUrl to upload it, instead of straight to the
     * confirm-email screen.
     */
    private boolean resetDone = false;
    private Handler handler = new Handler();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_super_password);
        initViews();
    }

    /**
     * initData runs here rather than in onCreate so that registration of the receiver pairs with
     * the unregister call in onPause on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    /**
     * Looks up the views and picks the title from the page mode. When the super password is active
     * or the account is registered, the "rewrite" variant of each string is used.
     */
    private void initViews() {
        userAccount = AppDataManager.getInstance(this);
        passwordEdit = (EditText) findViewById(R.id.set_super_password_edittext);
        confirmEdit = (EditText) findViewById(R.id.set_super_password_confirm_edit);
        nextStepView = (TextView) findViewById(R.id.set_super_password_next_step);
        titleView = (TextView) findViewById(R.id.set_super_password_title_textview);
        nextStepView.setOnClickListener(this);
        fromPage = getIntent().getStringExtra("from");
        // Modify mode keys the title only on whether the super password is active. The other two
        // modes also check registration.
        if ("modifypwd".equals(fromPage)) {
            if (SuperPassword.isSuperPasswordActive()) {
                titleView.setText(getString(R.string.rewrite_Key_5238_change_master_password));
            } else {
                titleView.setText(getString(R.string.Key_5238_change_master_password));
            }
        } else if ("forgetpwd".equals(fromPage)) {
            // Only the forgotten-password mode relabels the next-step view as submit.
            if (!SuperPassword.isSuperPasswordActive() && !userAccount.isRegistered) {
                titleView.setText(getString(R.string.Key_5104_master_password_login_box_warning_2_link));
            } else {
                titleView.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
            }
            nextStepView.setText(getString(R.string.Key_5218_submit));
        } else {
            if (!SuperPassword.isSuperPasswordActive() && !userAccount.isRegistered) {
                titleView.setText(getString(R.string.Key_5155_set_master_password_1_title));
            } else {
                titleView.setText(getString(R.string.rewrite_Key_5155_set_master_password_1_title));
            }
        }

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
    }

    /**
     * Runs on every resume. It refreshes location, client handles and the country info that
     * buildEmailJson parses, and registers the receiver again.
     */
    private void initData() {
        userSettings = userAccount.getOrCreateUserSettings();
        this.app8 = (KexinApp) getApplication();
        this.latitude = app8.latitude;
        this.longitude = app8.longitude;
        registerResetReceivers();
        // A pending reset overrides the title set in initViews, so the title then depends only on
        // whether the super password is active.
        if (userAccount.isPendingReset) {
            if (SuperPassword.isSuperPasswordActive()) {
                titleView.setText(getResources().getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
            } else {
                titleView.setText(getResources().getString(R.string.Key_5104_master_password_login_box_warning_2_link));
            }
        }
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        loadingDialog = new LoadingDialog(this);
        getIntent().getLongExtra("kexinId", 0L);//接收上个界面传过来的消息
        getIntent().getLongExtra("userID", 0L);//接收上个界面传过来的消息
        hasRegistered = getIntent().getBooleanExtra("hasRegist", false);
        sessionInfo = PhoneUtil.getLocalCountry(SetSuperPasswordActivity.this);
    }

    /**
     * Listens for both the reset result and the space-URL result on one receiver. onPause
     * unregisters it, so results that arrive while paused are not seen.
     */
    private void registerResetReceivers() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.SET_SPACEURL");
        intentFilter.addAction("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
        // On API 33 and later the receiver is registered as not exported. Earlier versions instead
        // require senders to hold the permission named in BroadcastActions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.resetReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.resetReceiver, intentFilter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Returns true only when CryptoIdentifier resolves the password to a profile whose displayName
     * equals "decoy". A null profile gives false.
     */
    private boolean isDecoyPassword(String passwd) {
        ProfileDetail detail = new CryptoIdentifier().resolveEntity(passwd);
        if (detail != null) {
            if ("decoy".equals(detail.displayName)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    private void showInvalidPasswordDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(R.string.Key_5250_Invalid_password);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_account_password_back_Tv:
                finish();
                break;
            case R.id.set_super_password_next_step:
                // Drops a repeat tap that DoubleClickGuard reports as too fast, so one request is
                // not sent twice.
                if (DoubleClickGuard.isFastDoubleClick()) {
                    return;
                }
                superPassword = passwordEdit.getText().toString().trim();
                confirmPassword = confirmEdit.getText().toString().trim();
                // checkPasswords shows its own warning dialog on failure, so nothing more happens
                // here when it returns false.
                if (checkPasswords(superPassword, confirmPassword)) {
                    if ("forgetpwd".equals(fromPage)) {
                        // The new password is saved in memory and in settings before sending. The
                        // reset methods read it back as userAccount.newSuperPassword.
                        AppDataManager.peekInstance().newSuperPassword = superPassword;
                        SettingDao.saveSetting("forgetnewSuperPassword", superPassword, SetSuperPasswordActivity.this);
                        loadingDialog.show();
                        // If the super password is not enabled and the account is not registered,
                        // the reset goes through ResetSuperPassword. Otherwise it goes through the
                        // REST call in resetSuperPasswordRewrite, unless the password resolves to
                        // a decoy profile.
                        if (!SuperPassword.isSuperPasswordEnabled() && !userAccount.isRegistered) {
                            resetSuperPassword();
                        } else {
                            if (isDecoyPassword(confirmPassword)) {
                                showInvalidPasswordDialog();
                            } else {
                                resetSuperPasswordRewrite();
                            }
                        }
                    } else {
                        // Outside the forgotten-password path nothing is sent yet. The password
                        // waits in a static field for the security-question screen, whose
                        // RESULT_OK comes back through request code 1.
                        AppDataManager.superPassword = superPassword;
                        Intent intent = new Intent(this, SuperPasswordSecurityQuestionActivity.class);
                        if ("modifypwd".equals(fromPage)) {
                            intent.putExtra("from", "modifypwd");
                        }
                        startActivityForResult(intent, 1);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only codeBlocked produces a toast. Any other code does nothing.
     */
    protected void showBlockedMessage(int code) {
        switch (code) {
            case codeBlocked:
                ToastUtil.show(this, "supperpassword change blocked");
                break;

            default:
                break;
        }
    }

    /**
     * Builds and sends a reset command from the new password. The password token is three nested
     * MD5 digests, URL-encoded, and the secure-cookie digest is two. The cookie key is re-wrapped
     * according to cryptoVersion before the secure cookie string is assembled. The command is
     * cached and stored before the client call, so the stored copy exists before the result
     * broadcast arrives.
     */
    private void resetSuperPassword() {
        ResetSuperPasswordCmd resetSuperPasswordCmd = new ResetSuperPasswordCmd();
        String strPasswordToken = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(userAccount.newSuperPassword)));
        String strSecureCookie = clientInstance.MD5Digest(clientInstance.MD5Digest(userAccount.newSuperPassword));
        resetSuperPasswordCmd.deviceId = clientInstance.GetDeviceID(null, 0);
        resetSuperPasswordCmd.userId = this.userAccount.userId;
        resetSuperPasswordCmd.noCode = "0";
        try {
            // If URL encoding throws, secureQAs, json and passwordToken stay unset on the command,
            // and the method still goes on to send it.
            String tempJSONString = this.buildEmailJson();
            String encodeJSONString = URLEncoder.encode(tempJSONString, "utf-8");//email json 编码
            String qaStringTemp = this.buildSecureQAs();
            String encodeQAString = URLEncoder.encode(qaStringTemp, "utf-8");//设定安全问题，编码
            strPasswordToken = URLEncoder.encode(strPasswordToken, "utf-8");
            resetSuperPasswordCmd.secureQAs = encodeQAString;
            resetSuperPasswordCmd.json = encodeJSONString;
            resetSuperPasswordCmd.passwordToken = strPasswordToken;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        resetSuperPasswordCmd.clientIp = jucore.getSystemContext().getLocalIpAddress();
        // The old-password token is a single MD5 digest of the current account password, unlike
        // the nested digests of the new password.
        resetSuperPasswordCmd.oldPasswordToken = this.clientInstance.MD5Digest(userAccount.password);
        //update cookie
        resetSuperPasswordCmd.latitude = String.valueOf(latitude);
        resetSuperPasswordCmd.longitude = String.valueOf(longitude);
        resetSuperPasswordCmd.radius = 1;

        // The GPS hint is the account's gpsHintSeed, AES-encrypted with the application key data
        // and Base64-encoded in URL-safe form without line wraps.
        byte[] encodedGpsHint = new AesCipher().encrypt(userAccount.gpsHintSeed.getBytes(), KexinApp.encodedKeyData);
        resetSuperPasswordCmd.gpsHint = Base64.encodeToString(encodedGpsHint, Base64.URL_SAFE | Base64.NO_WRAP);

        // In version2 the existing cookie key is re-wrapped. In version1, three cookie parts mean
        // fresh keys plus a keys file, and six parts mean the old key is first decrypted with the
        // current password and then re-wrapped. Any other case leaves the cookie fields as an
        // earlier call left them, null at first, which string concatenation writes as the text
        // null.
        if ("version2".equals(userAccount.cryptoVersion)) {
            LocalKeyManager keyManager = new LocalKeyManager();
            encryptCookies(this.userAccount, resetSuperPasswordCmd, keyManager);
        } else if ("version1".equals(userAccount.cryptoVersion)) {
            LocalKeyManager keyManager = new LocalKeyManager();
            String[] keyStrings = userAccount.cookieParts;// read sp to keyStrings[]
            if (keyStrings != null && userAccount.cookieParts.length == 3) {
                this.encryptCookiesAndSaveKeys(this.userAccount, resetSuperPasswordCmd, keyManager);
            } else if (keyStrings != null && keyStrings.length == 6) {
                this.decryptCookies(userAccount, keyStrings, keyManager);
                this.encryptCookies(userAccount, resetSuperPasswordCmd, keyManager);
            }
        }

        // encrypt cookie;
        try {
            byte[] encryptedCookie = new AesCipher().encrypt(strSecureCookie.getBytes(), KexinApp.encodedKeyData);
            // Dot-joined cookie string. For example, encrypted digest "E", seed "s", password
            // cookie "P" and QA cookie "Q" give "version2.200.E.algver1.s.P.Q". Because
            // encryptCookiesAndSaveKeys may just have replaced cookieSeed, the new seed is the one
            // embedded.
            resetSuperPasswordCmd.secureCookie =
                    "version2.200." + Base64.encodeToString(encryptedCookie, Base64.URL_SAFE | Base64.NO_WRAP) + ".algver1." + userAccount.cookieSeed + "."
                            + passwordCookie + "." + qaCookie;
            Logger.log("SetAccountPasswordActivity", "forget superpassword reset new secureCookie");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ;
        long coreDebugVersion = clientInstance.GetClientCoreVersion();
        Logger.log(
                "reSetupSuperPassword",
                "deviceId=" + resetSuperPasswordCmd.deviceId + ", userId=" + resetSuperPasswordCmd.userId + ", json="
                        + resetSuperPasswordCmd.json + ", gpsHint=" + resetSuperPasswordCmd.gpsHint);
        userAccount.secureCookie = resetSuperPasswordCmd.secureCookie;

        // The cache holds the command fields plus the account password and the plain double-digest
        // secure cookie, saved under the key "reSetSuperPasswordCmd".
        ResetSuperPasswordCache cache =
                new ResetSuperPasswordCache(resetSuperPasswordCmd.userId, resetSuperPasswordCmd.json,
                        resetSuperPasswordCmd.oldPasswordToken, resetSuperPasswordCmd.gpsHint, resetSuperPasswordCmd.secureCookie,
                        resetSuperPasswordCmd.passwordToken, resetSuperPasswordCmd.secureQAs, resetSuperPasswordCmd.latitude,
                        resetSuperPasswordCmd.longitude, userAccount.password, strSecureCookie);
        SecureStorageHelper.saveObject(this, "reSetSuperPasswordCmd", cache);

        SecureStorageHelper.saveSecureString(SetSuperPasswordActivity.this, resetSuperPasswordCmd.secureCookie);

        // The outcome comes back asynchronously as the RESET_SUPERPASSWORD broadcast handled by
        // resetReceiver.
        clientInstance.ResetSuperPassword(0L, 9, resetSuperPasswordCmd, resetSuperPasswordCmd.userId);
    }

    /**
     * Builds the same tokens and cookie re-wrap as resetSuperPassword, with some differences. It
     * sets no radius or GPS hint, and its secure cookie uses the "version2.100." prefix and ends
     * after the password cookie, with no QA cookie. It is sent as a query string through
     * CommonRestCall named "forgetPassword".
     */
    private void resetSuperPasswordRewrite() {
        ResetSuperPasswordCmd resetSuperPasswordCmd = new ResetSuperPasswordCmd();
        String strPasswordToken = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(userAccount.newSuperPassword)));
        String strSecureCookie = clientInstance.MD5Digest(clientInstance.MD5Digest(userAccount.newSuperPassword));
        resetSuperPasswordCmd.deviceId = clientInstance.GetDeviceID(null, 0);
        resetSuperPasswordCmd.userId = this.userAccount.userId;
        resetSuperPasswordCmd.noCode = "0";
        try {
            String tempJSONString = this.buildEmailJson();
            String encodeJSONString = URLEncoder.encode(tempJSONString, "utf-8");//email json 编码
            String qaStringTemp = this.buildSecureQAs();
            String encodeQAString = URLEncoder.encode(qaStringTemp, "utf-8");//设定安全问题，编码
            strPasswordToken = URLEncoder.encode(strPasswordToken, "utf-8");
            resetSuperPasswordCmd.secureQAs = encodeQAString;
            resetSuperPasswordCmd.json = encodeJSONString;
            resetSuperPasswordCmd.passwordToken = strPasswordToken;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        resetSuperPasswordCmd.clientIp = jucore.getSystemContext().getLocalIpAddress();
        resetSuperPasswordCmd.oldPasswordToken = this.clientInstance.MD5Digest(userAccount.password);
        resetSuperPasswordCmd.latitude = String.valueOf(latitude);
        resetSuperPasswordCmd.longitude = String.valueOf(longitude);
        //update cookie
        if ("version2".equals(userAccount.cryptoVersion)) {
            // Latitude and longitude were set on the command just above, which encryptCookies
            // needs for its key source string.
            LocalKeyManager keyManager = new LocalKeyManager();
            encryptCookies(this.userAccount, resetSuperPasswordCmd, keyManager);
        } else if ("version1".equals(userAccount.cryptoVersion)) {
            LocalKeyManager keyManager = new LocalKeyManager();
            String[] keyStrings = userAccount.cookieParts;// read sp to keyStrings[]
            if (keyStrings != null && userAccount.cookieParts.length == 3) {
                this.encryptCookiesAndSaveKeys(this.userAccount, resetSuperPasswordCmd, keyManager);
            } else if (keyStrings != null && keyStrings.length == 6) {
                this.decryptCookies(userAccount, keyStrings, keyManager);
                this.encryptCookies(userAccount, resetSuperPasswordCmd, keyManager);
            }
        }

        // encrypt cookie;
        try {
            byte[] encryptedCookie = new AesCipher().encrypt(strSecureCookie.getBytes(), KexinApp.encodedKeyData);
            // For example, encrypted digest "E", seed "s" and password cookie "P" give
            // "version2.100.E.algver1.s.P".
            resetSuperPasswordCmd.secureCookie =
                    "version2.100." + Base64.encodeToString(encryptedCookie, Base64.URL_SAFE | Base64.NO_WRAP) + ".algver1." + userAccount.cookieSeed + "."
                            + passwordCookie;
            Logger.log("SetAccountPasswordActivity", "forget resetSupperPasswordRewrite reset new secureCookie");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ;
        long coreDebugVersion = clientInstance.GetClientCoreVersion();
        Logger.log(
                "reSetupSuperPassword",
                "resetSupperPasswordRewrite deviceId=" + resetSuperPasswordCmd.deviceId + ", userId=" + resetSuperPasswordCmd.userId
                        + ", json=" + resetSuperPasswordCmd.json + ", gpsHint=" + resetSuperPasswordCmd.gpsHint);
        userAccount.secureCookie = resetSuperPasswordCmd.secureCookie;

        ResetSuperPasswordCache cache =
                new ResetSuperPasswordCache(resetSuperPasswordCmd.userId, resetSuperPasswordCmd.json,
                        resetSuperPasswordCmd.oldPasswordToken, resetSuperPasswordCmd.gpsHint, resetSuperPasswordCmd.secureCookie,
                        resetSuperPasswordCmd.passwordToken, resetSuperPasswordCmd.secureQAs, resetSuperPasswordCmd.latitude,
                        resetSuperPasswordCmd.longitude, userAccount.password, strSecureCookie);
        SecureStorageHelper.saveObject(this, "reSetSuperPasswordCmd", cache);

        SecureStorageHelper.saveSecureString(SetSuperPasswordActivity.this, resetSuperPasswordCmd.secureCookie);

        String params = this.buildRestParams(resetSuperPasswordCmd);
        // buildRestParams joins the fields prepared above. json, secureQAs and passwordToken are
        // already URL-encoded, and the secure cookie uses URL-safe Base64.
        clientInstance.CommonRestCall(0L, 31, params, "forgetPassword", resetSuperPasswordCmd.userId);

    }

    /**
     * Both actions first hide the loading dialog. A missing errCode reads as -1, which matches no
     * case, so the screen simply stays open.
     */
    private BroadcastReceiver resetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            if ("ws.cysano.im.model.constant.RESET_SUPERPASSWORD".equals(actionString)) {//设定安全问题的通知
                int errCode = intent.getIntExtra("errCode", -1);
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                switch (errCode) {
                    case 0:// 设定安全问题成功
                        // resetDone is true only when version1 keys were regenerated. Those keys
                        // must reach cloud storage through handleSpaceUrl before the flow moves
                        // on.
                        if (resetDone) {
                            handleSpaceUrl(context);
                        } else {
                            Intent toastIntent = new Intent();
                            toastIntent.setClass(SetSuperPasswordActivity.this, ModifySuperPasswordConfirmEmailActivity.class);
                            // Opens the confirm-email screen with request code 2, marks this
                            // screen RESULT_OK and finishes it.
                            startActivityForResult(toastIntent, 2);
                            SetSuperPasswordActivity.this.setResult(Activity.RESULT_OK);
                            finish();
                        }
                        break;
                    case 80865:
                        showBlockedMessage(codeBlocked);
                        break;
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(actionString)) {//同步SpaceUrl的通知

                // A zero result leads to the same confirm-email step as a successful reset without
                // new keys.
                int errCode = intent.getIntExtra("errCode", -1);
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                switch (errCode) {
                    case 0: {

                        Intent toastIntent = new Intent();
                        toastIntent.setClass(SetSuperPasswordActivity.this, ModifySuperPasswordConfirmEmailActivity.class);
                        startActivityForResult(toastIntent, 2);
                        SetSuperPasswordActivity.this.setResult(Activity.RESULT_OK);
                        finish();
                    }
                        break;
                }
            }

        }

    };

    /**
     * Returns true only when both trimmed values are non-empty enough to pass the length rule and
     * are equal. The empty warning shows only when both fields are empty. A single empty field
     * falls through to the length and match checks.
     */
    private boolean checkPasswords(final String password, String confirmPassword) {
        boolean flag = false;
        if (StringUtil.isEmpty(password) && StringUtil.isEmpty(confirmPassword)) {
            final MessageDialog warningDlg = new MessageDialog(this);
            warningDlg.setTitle(R.string.warning);
            warningDlg.setMessage(R.string.please_enter_the_new_password);
            warningDlg.setPositiveButton(R.string.ok, null);
            warningDlg.show();

        }
        else if (!StringUtil.isValidLength(password)) {
            // A length failure clears both fields. Pressing OK refocuses the password field and,
            // after a 100 ms timer, shows the keyboard on it.
            final MessageDialog warningDlg = new MessageDialog(this);
            warningDlg.setTitle(R.string.Key_5156_set_master_password_1_warning_1_title);
            warningDlg.setMessage(R.string.Key_5157_set_master_password_1_warning_1_content);
            warningDlg.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    passwordEdit.requestFocus();
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            KeyboardUtil.showKeyboard(passwordEdit, SetSuperPasswordActivity.this);
                        }
                    }, 100);
                }
            });
            warningDlg.show();
            confirmEdit.setText("");
            passwordEdit.setText("");
        } else if (!password.equals(confirmPassword)) {
            // A mismatch keeps the password field. Only the confirm field is cleared and refocused
            // when OK is pressed.
            final MessageDialog warningDlg = new MessageDialog(this);
            warningDlg.setTitle(R.string.warning);
            warningDlg.setMessage(R.string.password_not_match);
            warningDlg.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    confirmEdit.setText("");
                    confirmEdit.requestFocus();
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            KeyboardUtil.showKeyboard(confirmEdit, SetSuperPasswordActivity.this);
                        }
                    }, 100);
                }
            });
            warningDlg.show();
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Returns a JSON string with the email in plain, encrypted and MD5 forms, plus language,
     * country code and client core version. An exception inside the try block yields null.
     */
    private String buildEmailJson() {
        String language = this.getResources().getConfiguration().locale.getCountry();
        // The parse runs before the try block, so a non-numeric phoneCode throws a
        // NumberFormatException out of this method.
        int countryCode = Integer.parseInt(sessionInfo.phoneCode);
        long coreVersion = clientInstance.GetClientCoreVersion();
        String emailString = this.userAccount.email;
        String enEmailString = clientInstance.Encrypt(emailString);
        Logger.log("resetsuperpassword---email", enEmailString);
        String md5EmailString = clientInstance.MD5Digest(emailString);
        int languageCode = 0;
        // Country "CN" in any letter case gives 1. Every other locale country gives 0.
        if (language.equalsIgnoreCase("CN")) {
            languageCode = 1;
        }
        String JsonString = null;

        try {
            org.json.JSONObject obj = new org.json.JSONObject();
            URLEncoder.encode(enEmailString, "utf-8");
            obj.put("Email", emailString);
            obj.put("EmailEncrypt", enEmailString);
            obj.put("EmailMd5", md5EmailString);
            obj.put("Language", languageCode);// language 1 代表中文 0 代表英文。
            obj.put("CountryCode", countryCode);
            obj.put("ClientVersion", coreVersion);
            Log.i("JsonString :", obj.toString());
            JsonString = obj.toString();
        }
        catch (Exception e) {
        }
        return JsonString;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the security-question screen and request 2 is the confirm-email screen. A
        // RESULT_OK from either is passed up and closes this screen.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private String buildRestParams(ResetSuperPasswordCmd cmd) {

        // Values are joined into a query string that starts with "&" and ends with apiVersion=1.
        // No encoding is applied here.
        String params =
                "&deviceId=" + cmd.deviceId + "&userId=" + cmd.userId + "&noCode=" + cmd.noCode + "&json=" + cmd.json + "&clientIp="
                        + cmd.clientIp + "&oldPasswordToken=" + cmd.oldPasswordToken + "&secureCookie=" + cmd.secureCookie
                        + "&passwordToken=" + cmd.passwordToken + "&secureQAs=" + cmd.secureQAs + "&apiVersion=1";
        return params;
    }

    /**
     * Returns a one-element JSON array, shaped like [{"q":...,"a":...}], holding double MD5
     * digests of the stored security question and answer, or null if building it throws.
     */
    private String buildSecureQAs() {
        String ret = null;
        KexinApp appKexinApp = (KexinApp) getApplication();
        try {
            JSONObject object = new JSONObject();
            String q = this.clientInstance.MD5Digest(this.clientInstance.MD5Digest(this.userAccount.securityQuestion));
            String a = this.clientInstance.MD5Digest(this.clientInstance.MD5Digest(this.userAccount.securityAnswer));
            object.put("q", q);
            object.put("a", a);

            List<JSONObject> list = new ArrayList<JSONObject>();
            list.add(object);
            JSONArray array = new JSONArray();
            array.addAll(list);
            ret = array.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        // Hides a dialog that is still showing so its window does not outlive the activity.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerResetReceivers in onResume. Each resume registers once and each pause
        // unregisters once.
        this.unregisterReceiver(this.resetReceiver);
    }

    /**
     * Finds or creates the cloud space URL, saves it, and uploads the keys file written by
     * encryptCookiesAndSaveKeys on a background thread. After a successful upload it reports the
     * URL through setSpaceUrl. The caller only reaches here with resetDone true, so an empty URL
     * goes straight to the confirm-email screen.
     */
    private void handleSpaceUrl(Context context) {
        // A URL already saved in settings is reused. Otherwise a root URL is created from the
        // account email.
        String url = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, getApplicationContext());
        if (StringUtil.isEmpty(url)) {
            Jucore jucore = Jucore.getInstance();
            url = jucore.getS3StorageInstance().CreateStorageSpaceRootUrl(userAccount.email);
        }

        if (!StringUtil.isEmpty(url)) {
            SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, url, context);
            // The secure key is three nested MD5 digests of the new password, URL-encoded below,
            // the same form as the reset password token.
            String strSecureKey =
                    clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(userAccount.newSuperPassword)));
            String emailMD5 = clientInstance.MD5Digest(userAccount.email);
            try {
                final String urlUTF8 = URLEncoder.encode(strSecureKey, "utf-8");
                // The upload runs off the UI thread. The loading dialog was already dismissed by
                // the receiver, so no progress is shown.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AesKeyManager keyManager = new AesKeyManager();
                        keyManager.generateAes256Key();

                        // Reads back the value saved just above, so the thread uploads to the same
                        // URL the outer method found.
                        String url = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, getApplicationContext());

                        // upload the keys file, trying at most three times
                        boolean completed = false;
                        int counter = 0;
                        // The post-increment allows exactly three tries. counter is checked at 0,
                        // 1 and 2, and the fourth check of 3 < 3 ends the loop.
                        while (counter++ < 3) {
                            S3CloudUploadResult s3Result =
                                    Jucore.getInstance().getS3StorageInstance()
                                            .UploadSmallFileToCloud(StoragePaths.cloudDir + "keys.txt", "keys.txt", null, null, null, "text/plain",
                                                    userAccount.email, url);
                            // The loop stops at the first completed upload. Otherwise completed
                            // stays false after three failures.
                            if (s3Result.completed) {
                                completed = s3Result.completed;
                                break;
                            }
                        }

                        // A failed upload records the "uploadCloud" flag in settings and skips
                        // setSpaceUrl, so no further step runs from here.
                        if (!completed) {
                            SettingDao.saveSetting("uploadCloud", true, getApplicationContext());
                        } else {
                            // Sends the email digest, encoded secure key and URL to the client.
                            Jucore jucore = Jucore.getInstance();
                            jucore.getClientInstance().setSpaceUrl(0L, 14, emailMD5, urlUTF8, url, 0L);
                        }

                    }
                }).start();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            // resetDone is always true on this path, so the toast branch is not reached from the
            // receiver.
            if (resetDone) {
                Intent toastIntent = new Intent();
                toastIntent.setClass(SetSuperPasswordActivity.this, ModifySuperPasswordConfirmEmailActivity.class);
                startActivityForResult(toastIntent, 2);
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                ToastUtil.show(getApplicationContext(), "获取 spaceUrl失败");
            }

        }
    }

    /**
     * Recovers the existing cookie key with the current account password. It must run before
     * encryptCookies, which reads the cookieSeed and cookieKey set here.
     */
    private void decryptCookies(AppDataManager account, String[] keyStrings, LocalKeyManager keyManager) {
        // The seed is taken from the six-part array and also stored on the account.
        String seed = account.cookieSeed = keyStrings[ActivityHolder.keyIndex];
        // The derived key takes the password, the seed followed by waitingPing as bytes, saltA and
        // a length of 256.
        byte[] key1 = keyManager.deriveKey(account.password, (seed + account.waitingPing).getBytes(), account.saltA, 256);
        byte[] encrypted = Base64.decode(keyStrings[ActivityHolder.dataIndex], Base64.URL_SAFE | Base64.NO_WRAP);
        account.cookieKey = new AesCipher().decrypt(encrypted, key1);
    }

    /**
     * Wraps account.cookieKey twice. One key is derived from the double MD5 of the new password,
     * giving passwordCookie. The other comes from the email, location and question-and-answer
     * source, giving qaCookie. Both keys use the current cookieSeed.
     */
    private void encryptCookies(AppDataManager account, ResetSuperPasswordCmd cmd, LocalKeyManager keyManager) {
        // The password input equals the strSecureCookie digest computed in the reset methods, so
        // the same digest feeds both the cookie and this key.
        byte[] key1 =
                keyManager.deriveKey(clientInstance.MD5Digest(clientInstance.MD5Digest(account.newSuperPassword)),
                        (account.cookieSeed + account.waitingPing).getBytes(), account.saltA, 256);
        // encrypt the cookieKey with the key1
        byte[] encryptedb = new AesCipher().encrypt(account.cookieKey, key1);
        passwordCookie = Base64.encodeToString(encryptedb, Base64.URL_SAFE | Base64.NO_WRAP);

        account.cookieKeySource =
                account.email + "_" + cmd.latitude + "_" + cmd.longitude + "_" + account.securityQuestion + "_" + account.securityAnswer;
        // Differs from key1 in its salts: the seed is followed by saltB, and qaKeySalt is used.
        byte[] key2 = keyManager.deriveKey(account.cookieKeySource, (account.cookieSeed + account.saltB).getBytes(),
                account.qaKeySalt, 256);
        encryptedb = new AesCipher().encrypt(account.cookieKey, key2);
        qaCookie = Base64.encodeToString(encryptedb, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Generates a fresh 128-bit cookie key and a new 16-character seed. It wraps that key under
     * the password and question-and-answer keys, then encrypts a further 256-bit key and writes it
     * to keys.txt. It ends by setting resetDone, which sends a successful reset through
     * handleSpaceUrl.
     */
    private void encryptCookiesAndSaveKeys(AppDataManager account, ResetSuperPasswordCmd cmd, LocalKeyManager keyManager) {
        AesKeyManager keyManager2 = new AesKeyManager();
        byte[] key1 = keyManager2.generateAes128Key();
        // Replacing the seed here means the secure cookie built afterwards embeds this new seed.
        account.cookieSeed = StringUtil.randomString(16);
        byte[] key22 =
                keyManager.deriveKey(clientInstance.MD5Digest(clientInstance.MD5Digest(account.newSuperPassword)),
                        (account.cookieSeed + account.waitingPing).getBytes(), account.saltA, 256);

        byte[] encryptedb = new AesCipher().encrypt(key1, key22);
        passwordCookie = Base64.encodeToString(encryptedb, Base64.URL_SAFE | Base64.NO_WRAP);

        // Unlike encryptCookies, this uses the account's own latitude and longitude, and the MD5
        // digest of the joined string is the key source.
        String originalKey = account.email + "_" + account.latitude + "_" + account.longitude + "_" + account.securityQuestion + "_"
                + account.securityAnswer;
        account.cookieKeySource = clientInstance.MD5Digest(originalKey);
        byte[] key3 =
                keyManager.deriveKey(account.cookieKeySource, (account.cookieSeed + account.saltB).getBytes(), account.qaKeySalt, 256);
        encryptedb = new AesCipher().encrypt(key1, key3);
        qaCookie = Base64.encodeToString(encryptedb, Base64.URL_SAFE | Base64.NO_WRAP);

        // The keys file holds this 256-bit key encrypted without an IV. Its wrapping key is
        // derived from the Base64 text of the new cookie key, with the seed followed by saltC and
        // keysFileKeySalt.
        byte[] key4 = keyManager2.generateAes256Key();
        String keystring = Base64.encodeToString(key1, Base64.NO_WRAP);
        byte[] gpsKey =
                keyManager.deriveKey(keystring, (account.cookieSeed + account.saltC).getBytes(), account.keysFileKeySalt, 256);
        byte[] gpsHintBytes = new AesCipher().encryptNoIv(key4, gpsKey);
        String encryptedKeys = Base64.encodeToString(gpsHintBytes, Base64.NO_WRAP);

        // The file goes to the cloud directory that handleSpaceUrl uploads from. A write failure
        // is only printed, and resetDone is still set.
        KeyFileWriter keyWriter = new KeyFileWriter();
        try {
            keyWriter.writeFile(StoragePaths.cloudDir, "keys.txt", encryptedKeys);
        } catch (IOException e) {
            e.printStackTrace();
        }

        resetDone = true;
    }
}
