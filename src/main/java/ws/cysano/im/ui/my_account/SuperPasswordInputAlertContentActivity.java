/*
 * Collects a new super password and, when launched with the "modifypwd" source, sends a
 * change-super-password command to the server; from any other source it stores the password on
 * AppDataManager, opens SetupEmailActivity and passes its result back. In the modify flow, a click
 * does one of three things: it pings and connects first, with messageHandler calling
 * changeSuperPassword on a successful connect indication; it calls changeSuperPassword directly
 * when a secure cookie is stored; or it requests the space URL, whose GET_SPACEURL broadcast then
 * calls it. changeSuperPassword derives the cookie keys and sends the command. The
 * MODIFY_SUPERPASSWORD broadcast then sets up cloud storage if generateCookieKeys wrote keys.txt,
 * or saves and finishes otherwise. The callback and receiver exist only between onResume and
 * onPause, so results arriving while paused are not handled here.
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
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.crypto2.AesKeyManager;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.CryptoPara;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Input super password
 */
public class SuperPasswordInputAlertContentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Source of the new password; read on each click of the next button.
     */
    EditText passwordInput;
    private TextView nextButton;

    /**
     * Whole hours left before another attempt is allowed, rounded up from the broadcast value;
     * showAlertDialog type 3 reads it, so it must be set first.
     */
    private int leftHours;
    /**
     * Remaining attempts reported with error 80853; chooses between dialog types 4 and 5.
     */
    private int leftTimes;

    /**
     * Created only when fromSource is "modifypwd"; each place that shows it unguarded is reached
     * only from that flow.
     */
    private LoadingDialog progressDialog;
    /**
     * Written to connectState when a retry ping fails, before the failure dialog logic runs.
     */
    private final int initialState = 0;
    /**
     * Connection failures in this activity instance; the first two offer a retry, the third and
     * later show the final error dialog.
     */
    private int failCount = 0;

    /**
     * Type codes for showAlertDialog; types 0, 7 and 8 are passed as plain literals instead.
     */
    private final int DIALOG_TYPE_PASSWORD_WARNING = 4;
    private final int DIALOG_TYPE_PASSWORD_INPUT_WARNING = 5;
    private final int DIALOG_TYPE_PASSWORD_VERIFY_FAIL = 2;
    private final int DIALOG_TYPE_PASSWORD_VERIFY_TIMES_FAIL = 3;

    private Jucore jucore;
    /**
     * Set only by generateCookieKeys; on a successful change it routes to setupSpaceStorage
     * instead of saveAndFinish.
     */
    private boolean keysSaved = false;

    private String userEmail;
    private AppDataManager userSettings;
    private IClientInstance clientInstance;
    /**
     * Set when a click starts ping-and-connect; the handler acts on a connect indication only
     * while it is true.
     */
    private boolean waitingForConnect;

    /**
     * Wrapped copies of the cookie AES key, filled by buildCookieKeys or generateCookieKeys and
     * appended to the new secure cookie in changeSuperPassword.
     */
    String encryptedKey;
    String encryptedSalt;

    /**
     * The "from" intent extra; "modifypwd" selects the server change flow, anything else
     * (including null) the email setup flow.
     */
    private String fromSource;
    /**
     * Stored or server-issued secure cookie; its dot-separated parts decide how
     * changeSuperPassword rebuilds the keys.
     */
    private String secureCookie;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the SetupEmailActivity launch from onClick; on success its result and
        // data are relayed to this activity's caller.
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any view or field is set up, so later callbacks rely on the base class
        // keeping this path from going further.
        if (!super.isAppInitialized()) {
            return;
        }
        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_super_password_input_location_alert_layout);
        bindViews();
        initData();
    }

    /**
     * Bind views to layout controls.
     */
    private void bindViews() {
        passwordInput = (EditText) findViewById(R.id.geo_fence_input_location_tip_content);
        nextButton = (TextView) findViewById(R.id.next_textview);
        nextButton.setOnClickListener(this);
    }

    /**
     * Initialize data.
     */
    private void initData() {
        // Only the modify flow needs the progress dialog, so it is created only there.
        fromSource = getIntent().getStringExtra("from");
        if ("modifypwd".equals(fromSource)) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(true);
        }
        KexinApp mApp = (KexinApp) getApplication();
        userSettings = AppDataManager.peekInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        // Bound email, used for the space URL request, the command's email hash and the key
        // derivation strings.
        userEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, SuperPasswordInputAlertContentActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause; the two calls must stay paired
        // or unregisterReceiver throws.
        registerResultReceiver();
        // Both callback variants post to messageHandler, so connect indications reach the same
        // handler in either app flavour.
        if (AppPackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback clientInst = new MyVaultClientInstCallback(this);
            clientInst.registHandler(messageHandler);
            jucore.registInstCallback(clientInst);
        } else {
            MyClientInstCallback clientInst = new MyClientInstCallback(this);
            clientInst.registHandler(messageHandler);
            jucore.registInstCallback(clientInst);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the callback, the receiver and any queued message 1, and hides the progress
        // dialog, so no result is acted on while paused.
        jucore.unRegistInstCallback();
        unregisterReceiver(resultReceiver);
        cancelPendingWork();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_button:
            KeyboardUtil.hideKeyboard(SuperPasswordInputAlertContentActivity.this);
            finish();
            break;
        case R.id.next_textview:
            // Without network the click does nothing and shows no message.
            if (FileUtil.isNetworkAvailable(this)) {
                String passwordStr = passwordInput.getText().toString();
                // An empty password only shows the type 0 warning.
                if (StringUtil.isEmpty(passwordStr)) {
                    showAlertDialog(0);
                    return;
                }
                if ("modifypwd".equals(fromSource)) {
                    AppDataManager settings = AppDataManager.peekInstance();
                    // The new password is kept on the shared AppDataManager; changeSuperPassword
                    // later reads it from there to build gpsHint.
                    settings.newPassword = passwordStr;
                    String emailStr = userEmail;
                    secureCookie = SecureStorageHelper.loadSecureString(this);
                    // When a cloud check is needed, the change waits for the connect indication
                    // handled in messageHandler.
                    if (AppDataManager.peekInstance().isCloudCheckNeeded()) {
                        progressDialog.show();
                        waitingForConnect = true;
                        pingAndConnect();
                    } else {
                        progressDialog.show();
                        // A stored cookie lets the change go straight out; otherwise the space URL
                        // request returns a cookie through the GET_SPACEURL broadcast, which then
                        // calls changeSuperPassword.
                        if (secureCookie != null) {
                            changeSuperPassword();
                        } else {
                            String emailmd5 = clientInstance.MD5Digest(emailStr);
                            String passwordmd5 = clientInstance.MD5Digest(settings.savedPassword);
                            clientInstance.getSpaceUrl(0L, 15, emailmd5, passwordmd5, 0L);
                        }
                    }
                } else {
                    // The non-modify flow keeps the password for SetupEmailActivity and waits for
                    // request code 1 in onActivityResult.
                    AppDataManager.peekInstance().newPassword = passwordStr;
                    Intent intent = new Intent(this, SetupEmailActivity.class);
                    startActivityForResult(intent, 1);

                }
            }
            break;
        default:
            break;
        }
    }

    /***
     * show dialog
     */
    protected void showAlertDialog(int type) {
        // Maps a type code to a dialog: 0 empty input, 2 a toast only, 3 lockout with leftHours, 4
        // and 5 password warnings (4's title depends on whether a super password is active), 7 a
        // retryable network error, 8 the final network error.
        MessageDialog dialog = null;
        switch (type) {
        case 0:
            dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.Key_5168_security_fences_warning_1);
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show();
            break;

        case DIALOG_TYPE_PASSWORD_VERIFY_FAIL:
            ToastUtil.show(this, "password verify fail");
            break;

        case DIALOG_TYPE_PASSWORD_VERIFY_TIMES_FAIL:
            dialog = new MessageDialog(this);
            dialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
            dialog.setMessage(
                    getString(R.string.Key_5106_master_password_login_box_warning_3_content, "" + leftHours));
            dialog.setPositiveButton(R.string.cancel, null);
            dialog.show();
            break;

        case DIALOG_TYPE_PASSWORD_WARNING:
            dialog = new MessageDialog(this);
            if (SuperPassword.isSuperPasswordActive()) {
                dialog.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
            } else {
                dialog.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
            }
            dialog.setMessage(R.string.Key_5174_login_password_box_warning);
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show();
            break;

        case DIALOG_TYPE_PASSWORD_INPUT_WARNING:
            dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.Key_5174_login_password_box_warning);
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show();
            break;

        case 7:
            // show connect fail dialog
            dialog = new MessageDialog(this);
            dialog.setTitle(R.string.net_error_title2);
            dialog.setMessage(R.string.net_error2);
            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Pressing OK on the type 7 dialog runs another ping and connect.
                    retryConnect();
                }
            });

            dialog.show();
            break;
        case 8:
            // show connect fail dialog
            dialog = new MessageDialog(this);
            dialog.setTitle(R.string.net_error_title2);
            dialog.setMessage(R.string.net_error3);
            dialog.setPositiveButton(R.string.ok, null);
            dialog.setNegativeButton(R.string.report, null);
            dialog.show();
            break;
        default:
            break;
        }
    }

    /**
     * Pings with a 12000 timeout, then connects to the best server it reports; connectState is 3
     * while pinging and 1 once a connect is issued. Error codes -1 and -2 go to the failure path;
     * any other nonzero code leaves state 3 and the progress dialog showing.
     */
    private void pingAndConnect() {
        AppDataManager.peekInstance().connectState = 3;
        PingRespond pingResult = clientInstance.Ping(12000);
        if (pingResult.errorCode == 0) {
            AppDataManager.peekInstance().connectState = 1;
            clientInstance.Connect(pingResult.bestServerPing, pingResult.nPort);
        } else if (pingResult.errorCode == -1 || pingResult.errorCode == -2) {
            handleConnectFailure();
        }
    }

    /**
     * Ignored once the activity is finishing. Example: failCount goes 1 and 2 with dialog 7, then
     * 3 sets connectState to 4 and shows dialog 8.
     */
    private void handleConnectFailure() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ++failCount;
            if (failCount > 2) {
                AppDataManager.peekInstance().connectState = 4;
                showAlertDialog(8);
            } else {
                showAlertDialog(7);
            }
        }
    }

    /**
     * Same as pingAndConnect but with a 10000 timeout, reshowing the progress dialog and setting
     * state 1 after Connect. On -1 or -2 the state is reset to initialState before the failure
     * handler may set it to 4.
     */
    private void retryConnect() {
        progressDialog.show();
        AppDataManager.peekInstance().connectState = 3;
        PingRespond pingResult = clientInstance.Ping(10000);
        if (pingResult.errorCode == 0) {
            clientInstance.Connect(pingResult.bestServerPing, pingResult.nPort);
            AppDataManager.peekInstance().connectState = 1;
        } else if (pingResult.errorCode == -1 || pingResult.errorCode == -2) {
            AppDataManager.peekInstance().connectState = initialState;
            handleConnectFailure();
        }
    }

    /**
     * Receives messages posted by the registered client instance callback: what 1 cancels pending
     * work, 100000 carries a connect indication.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                cancelPendingWork();
                break;
            case 100000:
                // connect indication from the client instance callback
                Bundle conBundle = msg.getData();

                ClientConnectedIndication conInd = (ClientConnectedIndication) conBundle.getSerializable("connect");

                // Only a result of 0 during a click-started wait continues to the password change;
                // any other result leaves the progress dialog up.
                if (conInd.result == 0) {
                    if (waitingForConnect) {
                        changeSuperPassword();
                    }
                }

                break;
            default:
                break;
            }
        }
    };

    /**
     * Listens for three result actions. On API 33 and later the receiver is marked not exported;
     * earlier versions instead require the app's dynamic receiver permission from senders.
     */
    private void registerResultReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                "ws.cysano.im.model.constant.SET_SPACEURL");
        intentFilter.addAction("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_SPACEURL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, intentFilter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Result of ChangeSuperPassword; a missing errCode defaults to -1 and falls to the
            // ignored default case.
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD".equals(intent.getAction())) {
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                case 0:
                    // Persists the cookie that changeSuperPassword stored in AppDataManager.
                    SecureStorageHelper.saveSecureString(SuperPasswordInputAlertContentActivity.this,
                            AppDataManager.peekInstance().secureCookie);
                    if (keysSaved) {
                        setupSpaceStorage(context);
                    } else {
                        // finish() does not stop this method, so the keys upload thread still
                        // starts with currentUserToken, the triple MD5 of sessionSeed set in
                        // changeSuperPassword.
                        saveAndFinish();
                        userEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey,
                                SuperPasswordInputAlertContentActivity.this);
                        new KeysUploadThread(SuperPasswordInputAlertContentActivity.this,
                                AppDataManager.peekInstance().currentUserToken, userEmail).start();
                    }
                    break;
                case 80853:
                    leftTimes = intent.getIntExtra("extra_left_time", -1);
                    // Three or more remaining attempts show type 4, fewer show type 5; the toast
                    // of type 2 always follows.
                    if (leftTimes >= 3) {
                        showAlertDialog(DIALOG_TYPE_PASSWORD_WARNING);
                    } else if (leftTimes >= 1) {
                        showAlertDialog(DIALOG_TYPE_PASSWORD_INPUT_WARNING);
                    } else {
                        showAlertDialog(DIALOG_TYPE_PASSWORD_INPUT_WARNING);
                    }
                    showAlertDialog(DIALOG_TYPE_PASSWORD_VERIFY_FAIL);
                    break;
                case 80865:
                    int leftTime = intent.getIntExtra("extra_left_hour", -1);
                    // The extra is divided by 3600 and rounded up: 5400 gives 1.5, so 2 hours. The
                    // default -1 gives ceil(-0.0003), cast to 0.
                    leftHours = (int) Math.ceil(leftTime / 3600.0);
                    showAlertDialog(DIALOG_TYPE_PASSWORD_VERIFY_TIMES_FAIL);
                    break;
                default:
                    break;
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                case 0:
                    saveAndFinish();
                    break;
                default:
                    break;
                }
                // secure cookie and space url from the server
            } else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                case 0:
                    secureCookie = intent.getStringExtra("extra_user_secure_cookie");
                    String spaceURL = intent.getStringExtra("extra_user_space_url");
                    // A missing URL leaves any stored one in place; the cookie is saved
                    // regardless.
                    if (spaceURL != null) {
                        SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, spaceURL, context);
                    }
                    SecureStorageHelper.saveSecureString(SuperPasswordInputAlertContentActivity.this, secureCookie);
                    changeSuperPassword();
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Removes queued message 1 and hides the progress dialog; called from onPause and by message 1
     * itself.
     */
    private void cancelPendingWork() {
        if (messageHandler != null) {
            if (messageHandler.hasMessages(1)) {
                messageHandler.removeMessages(1);
            }
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Assembles the change command. The triple MD5 of sessionSeed becomes passwordToken and
     * currentUserToken, and the double MD5 is encrypted into the new secure cookie. The old
     * password token is MD5 of savedPassword.
     */
    private void changeSuperPassword() {
        KexinApp mApp = (KexinApp) getApplication();
        AppDataManager settings = AppDataManager.peekInstance();
        ChangeSuperPasswordCmd changeSuperPasswordCmd = new ChangeSuperPasswordCmd();
        String passwordStr = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest
                (AppDataManager.sessionSeed)));
        String passwordStr2 = clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.sessionSeed));
        changeSuperPasswordCmd.deviceId = clientInstance.GetDeviceID(null, 0);
        changeSuperPasswordCmd.userId = clientInstance.GetUserID();
        changeSuperPasswordCmd.token = clientInstance.GetLoginToken();
        changeSuperPasswordCmd.emailMd5 = clientInstance.MD5Digest(userEmail);
        changeSuperPasswordCmd.oldPasswordToken = clientInstance.MD5Digest(settings.savedPassword);
        // The cast truncates toward zero: 31.9 becomes "31" and -122.7 becomes "-122";
        // buildCookieKeys and generateCookieKeys mix these strings into emailKey.
        changeSuperPasswordCmd.latitude = String.valueOf((long) mApp.latitude);
        changeSuperPasswordCmd.longitude = String.valueOf((long) mApp.longitude);
        changeSuperPasswordCmd.radius = 1;

        AesCipher encryptor = new AesCipher();
        // The new password travels AES-encrypted with KexinApp.encodedKeyData as URL-safe,
        // unwrapped Base64.
        byte[] encryptResult = encryptor.encrypt(settings.newPassword.getBytes(), KexinApp.encodedKeyData);
        String encryptData = Base64.encodeToString(encryptResult, Base64.NO_WRAP | Base64.URL_SAFE);
        changeSuperPasswordCmd.gpsHint = encryptData;
        AppDataManager.peekInstance().currentUserToken = passwordStr;
        if (secureCookie != null) {
            // secureCookie has value, need to check local first
            String[] paras = secureCookie.split("\\.");
            String version = paras[CryptoPara.versionIndex];
            String value = paras[CryptoPara.keyIndex];

            LocalKeyManager local = new LocalKeyManager();
            if ("version2".equals(version)) {
                restoreKeyFromCookie(settings, paras, local);
                buildCookieKeys(settings, changeSuperPasswordCmd, local);
            } else if ("version1".equals(version)) {
                if (paras.length == 3) {
                    generateCookieKeys(settings, changeSuperPasswordCmd, local);
                } else if (paras.length == 6) {
                    restoreKeyFromCookie(settings, paras, local);
                    buildCookieKeys(settings, changeSuperPasswordCmd, local);
                }
            }
        }
        try {
            String secureData = Base64.encodeToString(new AesCipher().encrypt(passwordStr2.getBytes(),
                    KexinApp.encodedKeyData), Base64.NO_WRAP | Base64.URL_SAFE);
            // The new cookie has seven dot-separated parts starting with "version2", so a later
            // read of it takes the version2 branch.
            changeSuperPasswordCmd.secureCookie = "version2.200." + secureData
                + ".algver1." + settings.cookieSalt + "." + encryptedKey + "."
                + encryptedSalt;
            Logger.debug("SuperPasswordInputAlertContentActivity",
                    "change superpassword new secureCookie created");
            // The success branch of the MODIFY_SUPERPASSWORD receiver persists this value. If
            // encryption throws, it stays unchanged while the command is still sent.
            settings.secureCookie = changeSuperPasswordCmd.secureCookie;
        } catch (Exception e) {
            e.printStackTrace();
        }

        changeSuperPasswordCmd.passwordToken = passwordStr;
        // The command is sent without waiting; its outcome arrives as the MODIFY_SUPERPASSWORD
        // broadcast.
        changeSuperPasswordCmd.secureQAs = buildSecureQuestions();
        clientInstance.ChangeSuperPassword(0L,
                7, changeSuperPasswordCmd, 0L);
    }

    /**
     * Takes the salt from the cookie and derives a key by PBKDF2 from the double MD5 of keySeed
     * with salt plus saltSuffixA over keyIterations. It uses that key to decrypt the cookie's
     * cipher part into settings.aesKey.
     */
    private void restoreKeyFromCookie(AppDataManager settings,
            String[] paras, LocalKeyManager local) {
        settings.cookieSalt = paras[CryptoPara.saltIndex];
        byte[] derivedData = local.pbkdf2Bytes(
                clientInstance.MD5Digest(clientInstance.MD5Digest(settings.keySeed)),
                (settings.cookieSalt + settings.saltSuffixA).getBytes(),
                settings.keyIterations, 256);
        byte[] privateKey = Base64.decode(paras[CryptoPara.cipherIndex], Base64.NO_WRAP | Base64.URL_SAFE);
        AesCipher cipher = new AesCipher();
        settings.aesKey = cipher.decrypt(privateKey, derivedData);
        // A failed decryption gives null, and a fresh 128-bit key replaces it, so buildCookieKeys
        // always has a key to wrap.
        if (settings.aesKey == null) {
            // fall back to a fresh key
            settings.aesKey = new AesKeyManager().generateAes128Key();
        }
    }

    /**
     * Wraps settings.aesKey twice with the existing cookieSalt. The first wrap uses a key from the
     * double MD5 of sessionSeed with suffix A. The second uses a key from the MD5 of the
     * email-location-question string with suffix B and keyIterationsB.
     */
    private void buildCookieKeys(AppDataManager settings,
            ChangeSuperPasswordCmd changeSuperPasswordCmd, LocalKeyManager local) {
        byte[] derivedData;
        AesCipher cipher;
        byte[] derivedDataB;
        // use secure cookie salt to derive its key, and generate new key
        derivedData = local
                .pbkdf2Bytes(
                        clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.sessionSeed)),
                        // md5(session key)
                        (settings.cookieSalt + settings.saltSuffixA)
                                .getBytes(),
                        settings.keyIterations, 256);

        cipher = new AesCipher();
        encryptedKey = Base64.encodeToString(
                cipher.encrypt(settings.aesKey, derivedData), Base64.NO_WRAP | Base64.URL_SAFE);

        // Underscore-joined, e.g. "<email>_31_-122_<question>_<answer>"; changing any part changes
        // the second derived key.
        String emailKey = userEmail + "_"
                + changeSuperPasswordCmd.latitude + "_"
                + changeSuperPasswordCmd.longitude + "_"
                + settings.securityQuestion + "_" + settings.securityAnswer;
        settings.emailKeyHash = clientInstance.MD5Digest(emailKey);
        derivedDataB = local
                .pbkdf2Bytes(settings.emailKeyHash,
                        (settings.cookieSalt + settings.saltSuffixB).getBytes(),
                        settings.keyIterationsB, 256);
        cipher = new AesCipher();
        encryptedSalt = Base64.encodeToString(
                cipher.encrypt(settings.aesKey, derivedDataB),
                Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Makes a new 128-bit AES key and a random 16-character salt that becomes cookieSalt, then
     * wraps the key the same two ways as buildCookieKeys. It also writes keys.txt for
     * setupSpaceStorage to upload.
     */
    private void generateCookieKeys(AppDataManager settings,
            ChangeSuperPasswordCmd changeSuperPasswordCmd, LocalKeyManager local) {
        AesKeyManager keys = new AesKeyManager();
        byte[] aesKey = keys.generateAes128Key();
        // use a new random salt to derive the cookie keys
        String salt = StringUtil.randomString(16);
        settings.cookieSalt = salt;

        byte[] derivedData;
        AesCipher cipher;
        byte[] derivedDataB;
        derivedData = local
                .pbkdf2Bytes(
                        clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.sessionSeed)),
                        // md5(session key)
                        (salt + settings.saltSuffixA)
                                .getBytes(),
                        settings.keyIterations, 256);

        cipher = new AesCipher();
        encryptedKey = Base64.encodeToString(
                cipher.encrypt(aesKey, derivedData), Base64.NO_WRAP | Base64.URL_SAFE);

        // use email, gps and secret questions to get derived key for b64 salt
        // encryption
        String emailKey = userEmail + "_"
                + changeSuperPasswordCmd.latitude + "_"
                + changeSuperPasswordCmd.longitude + "_"
                + settings.securityQuestion + "_" + settings.securityAnswer;
        settings.emailKeyHash = clientInstance.MD5Digest(emailKey);

        derivedDataB = local
                .pbkdf2Bytes(settings.emailKeyHash,
                        (salt + settings.saltSuffixB).getBytes(),
                        settings.keyIterationsB, 256);
        cipher = new AesCipher();
        encryptedSalt = Base64.encodeToString(
                cipher.encrypt(aesKey, derivedDataB),
                Base64.NO_WRAP | Base64.URL_SAFE);

        // Store keys.txt
        byte[] userAesKey = keys.generateAes256Key();
        String saltB64 = Base64.encodeToString(
                aesKey, Base64.NO_WRAP);
        byte[] passwordKey = local.pbkdf2Bytes(
                saltB64,
                (salt + settings.saltSuffixC).getBytes(),
                settings.keyIterationsC, 256);
        String encryptedUserAesKey = Base64.encodeToString(
                new AesCipher().encryptNoIv(userAesKey,
                        passwordKey), Base64.NO_WRAP);
        KeyFileWriter keyWriter = new KeyFileWriter();
        try {
            keyWriter.writeFile(StoragePaths.cloudDir,
                    "keys.txt", encryptedUserAesKey);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set even when writing the file threw, so the success path still tries to upload
        // keys.txt.
        keysSaved = true;
    }

    /**
     * Build secure questions.
     *
     * @return JSON array string of the hashed question and answer, or null on failure
     */
    private String buildSecureQuestions() {
        AppDataManager settings = AppDataManager.peekInstance();
        String secureQuestions = null;
        // only one secure question is sent
        String question = settings.securityQuestion;
        String answer = settings.securityAnswer;
        try {
            JSONObject json = new JSONObject();
            String questionStr = clientInstance.MD5Digest(clientInstance.MD5Digest(question));
            json.put("q", questionStr);
            String answerStr = clientInstance.MD5Digest(clientInstance.MD5Digest(answer));
            json.put("a", answerStr);
            List<JSONObject> list = new ArrayList<JSONObject>();
            list.add(json);
            JSONArray array = new JSONArray();
            array.addAll(list);
            secureQuestions = array.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return secureQuestions;
    }

    /**
     * Uses the protected password as the salt to decrypt savedPassword from Base64 into key bytes.
     * It then stores the double MD5 of sessionSeed, encrypted with those bytes, as the encrypted
     * super password, before optionally opening the success page and closing with RESULT_OK.
     */
    private void saveAndFinish() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String salt = AccountStore.getProtectedPassword(SuperPasswordInputAlertContentActivity.this);
        Base64AesCodec codec = new Base64AesCodec();
        byte[] keys = codec.decryptFromBase64(
                AppDataManager.peekInstance().savedPassword, salt);
        String keyOne = clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.sessionSeed));
        AccountStore.saveEncryptedSuperPassword(
                SuperPasswordInputAlertContentActivity.this,
                codec.encryptToBase64(keyOne, keys));
        if (AppDataManager.peekInstance().showSuccessPage) {
            Intent intent = new Intent(SuperPasswordInputAlertContentActivity.this,
                    SetSuperPasswordSuccessActivity.class);
            startActivity(intent);
        }
        setResult(RESULT_OK);
        FileUtil.finishPasswordSetup(this);
        finish();
    }

    /**
     * Setup space storage.
     *
     * @param context context used to read and store the space url
     */
    private void setupSpaceStorage(final Context context) {
        String spaceURL = SettingDao.getSetting(
                StorageConstants.cloudSpaceUrlKey,
                context);
        if (StringUtil.isEmpty(spaceURL)) {
            spaceURL = Jucore.getInstance().getS3StorageInstance()
                    .CreateStorageSpaceRootUrl(userEmail);
        }
        if (!StringUtil.isEmpty(spaceURL)) {
            SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, spaceURL, context);
            // Same triple MD5 of sessionSeed as the command's passwordToken, URL-encoded as UTF-8
            // before it is sent.
            String emailPwHash = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest
                    (AppDataManager.sessionSeed)));
            String emailMd5 = clientInstance.MD5Digest(userEmail);
            try {
                String urlencodekey = URLEncoder.encode(emailPwHash, "utf-8");
                Jucore.getInstance().getClientInstance()
                        .setSpaceUrl(0L,
                                14,
                                emailMd5, urlencodekey, spaceURL, 0L);
                // upload keys.txt in the background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AesKeyManager keys = new AesKeyManager();
                        keys.generateAes256Key();

                        String spaceURLInside = SettingDao.getSetting(
                                StorageConstants.cloudSpaceUrlKey, SuperPasswordInputAlertContentActivity.this);
                        int retryCount = 3;
                        while (retryCount > 0
                                && !Jucore.getInstance()
                                .getS3StorageInstance()
                                .UploadSmallFileToCloud(
                                        StoragePaths.cloudDir
                                                + "keys.txt",
                                        "keys.txt", null, null, null,
                                        "text/plain", userEmail,
                                        spaceURLInside).completed) {
                            retryCount--;
                        }
                        SettingDao.saveSetting("uploadCloud", true, SuperPasswordInputAlertContentActivity.this);
                    }
                }).start();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // With no URL the activity stays open after the toast; the receiver has already
            // dismissed the progress dialog.
            ToastUtil.show(this, "获取 spaceUrl失败");
        }
    }
}
