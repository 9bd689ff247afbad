/*
 * Runs a screen where a user claims or reactivates an account with an email and password. After
 * validation and a confirmation dialog, it connects to the server if needed and checks the account
 * by email, first as typed and then lowercased. It then asks whether a super password exists,
 * activates the password, and either logs in directly or verifies the email account and branches
 * on a cloud key download. Replies arrive on the main thread through handler message codes from a
 * client callback, camera helper and download threads, and through resultReceiver broadcasts. Both
 * registrations are made in onResume and undone in onPause, and fields such as loginStep,
 * loginResult and loginExtras carry state from one step to the next.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivatePaswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.FriendControlMsgDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.InviteFriendDao;
import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.push.PushManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.AccountCleaner;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.LocationHelper;
import ws.cysano.im.ui.cloud.CloudFirstRestoreOperationActivity;
import ws.cysano.im.ui.login_registe.CloudKeyDownloadThread;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.CameraCallbackHolder;
import ws.cysano.im.util.CameraHelper;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Handles clicks for the help icon, the next button and the forgot-password link, and owns the
 * whole multi-step login flow through the handler and resultReceiver defined below.
 */
public class FirstLoginActivity extends BaseActivity implements OnClickListener {
    private static String TAG = "FirstLoginActivity";
    private Button nextButton;
    private EditText emailInput;// email
    private EditText passwordInput;// password
    private Jucore jucore;
    private IClientInstance clientInstance;
    private long userId;
    private String email;

    private boolean connectingFlag;
    private AppDataManager userSession;
    private LoadingDialog progressDialog;
    /**
     * Fixed package string sent with every account check in checkActivateUser and
     * checkActivateUserLowerCase; it is a constant, not read from the running app's context.
     */
    private final String packageName = "com.kexing.im";
    /**
     * Counts connection failures in onConnectFailed, where a count above two switches from the
     * retry dialog to the final error dialog; it is only ever incremented here.
     */
    private int failureCount = 0;
    /**
     * Read from the "ReActive" intent extra; it chooses between direct login and email
     * verification in onActivationSuccess and sendLoginEmail, and picks the hint and label texts
     * in initData.
     */
    private boolean reActiveFlag = false;
    /**
     * Local country from PhoneUtil; its phoneCode is parsed as an int for each account check and
     * activation command, and the object is passed on to later screens.
     */
    private Country countryCode;

    /* camera */
    private CameraCallbackHolder cameraCallbacks;
    private SurfaceView cameraPreview;
    /**
     * Becomes true only when message 65312 attaches the preview and setCameraParameters succeeds;
     * surfaceDestroyed releases the camera only while it is true.
     */
    private boolean cameraReady = false;
    /**
     * Starts true and is overwritten by the super-password existence broadcast; it decides whether
     * activatePassword double-hashes the password and whether a failed activation clears the
     * stored super-password flag.
     */
    private boolean superPasswordExists = true;
    /**
     * Path delivered by message 2 and encoded to Base64 in sendLoginEmail.
     */
    private String photoPath;
    /**
     * Recomputed from the external storage state in initData and again in takePhoto, so a card
     * removed after creation is seen at capture time.
     */
    private boolean sdCardMounted = false;

    /* save profile */
    private UserProfile accountInfo;
    /**
     * Reply bundle of a successful message 27, kept so that resultReceiver can later hand it to
     * activatePassword for the display name and userID.
     */
    private Bundle loginResult;
    /**
     * Reply bundle of a successful message 28; later steps read userID, kexinId and hasRegist from
     * it, and startSetAccountPassword does nothing while it is null.
     */
    private Bundle loginExtras;
    private boolean needResetSuperPassword;

    private int loginStep = 0;
    private TextView forgotPasswordView;
    private ImageView helpImageView;
    private TextView frontTextView;

    public LocationHelper locationTracker;

    /**
     * Dispatches numeric message codes on the main thread, since it is created with the activity.
     * The client callback registered in onResume, the camera helper, CloudDownloadThread and
     * CloudKeyDownloadThread are all given this handler, and each case moves the flow one step on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // On a successful connection it continues only when connectingFlag was set by
                // dialog 4. The flag is cleared first, so a later reconnect does not start a
                // second account check.
                case 100000:
                    Bundle data = msg.getData();
                    ClientConnectedIndication result = (ClientConnectedIndication) data
                            .getSerializable("connect");
                    if (result.result == 0) {
                        if (connectingFlag) {
                            connectingFlag = false;
                            checkActivateUser();
                        } else if (needResetSuperPassword) {
                            needResetSuperPassword = false;
                            Intent intent = new Intent(FirstLoginActivity.this,
                                    ReSetSuperPasswordFirstActivity.class);
                            startActivity(intent);
                        }
                    }
                    break;
                // Hides the loading dialog and stores the path from msg.obj before sendLoginEmail
                // reads it through photoPath.
                case 2:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    photoPath = (String) msg.obj;
                    sendLoginEmail();
                    break;
                // arg1 of zero means success; the bundle is kept in loginResult and the user id
                // goes into the session before checkSecurePassword asks about the super password.
                case 27:
                    if (msg.arg1 == 0) {
                        loginResult = msg.getData();
                        userId = loginResult.getLong("userID");
                        userSession.userId = userId;
                        AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                                "register_email_login_validate_email_success", null, 0l);
                        checkSecurePassword(userId);
                    } else {
                        // A failure on the first attempt is retried once with the lowercased
                        // email. A failure with loginStep 2 records analytics and shows dialog 5,
                        // so at most two checks are made per confirmation.
                        if (1 == loginStep) {
                            checkActivateUserLowerCase();
                        } else {
                            AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                                    "register_email_login_validate_email_fail", msg.arg1 + "", 0l);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            showMessageDialog(5);
                        }
                    }
                    break;
                case 28:
                    // On success it saves the MD5 of the trimmed password, the bound-email flags
                    // and the email, then hands over to onActivationSuccess, which needs
                    // loginExtras set here first.
                    if (msg.arg1 == 0) {
                        userSession.pendingFlag = true;
                        String pwd = Jucore.getInstance().getCrypto()
                                .MD5String(passwordInput.getText().toString().trim());
                        SettingDao.saveSetting(PreferenceKeys.queryBindedEmailKey, true, FirstLoginActivity.this);
                        SettingDao.saveSetting(PreferenceKeys.passwordAtMd5Key, pwd, FirstLoginActivity.this);
                        // The saved email keeps the same case form the account check accepted, so
                        // it matches what checkSecurePassword and onActivationSuccess hash.
                        if (1 == loginStep) {
                            email = emailInput.getText().toString().trim();
                        } else {
                            email = emailInput.getText().toString().trim().toLowerCase();
                        }
                        SettingDao.saveSetting(PreferenceKeys.bindedEmailKey, email, FirstLoginActivity.this);
                        SettingDao.saveSetting(PreferenceKeys.needOnlineKey, false, FirstLoginActivity.this);
                        loginExtras = msg.getData();
                        AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                                "register_email_login_set_password_success", null, 0l);
                        onActivationSuccess();
                    } else {
                        AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                                "register_email_login_set_password_fail", msg.arg1 + "", 0l);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // activatePassword stored the super-password flag as true when one
                        // existed, so a failed activation sets it back to false.
                        if (superPasswordExists) {
                            SettingDao.saveSetting(PreferenceKeys.settingSuperPasswordFlag, false, FirstLoginActivity.this);
                        }
                        Bundle bundle = msg.getData();
                        // remainNum comes from the reply bundle and is 0 when the key is absent,
                        // which showPasswordFailDialog treats as the lockout case.
                        int remainNum = bundle.getInt("remainNum");
                        showPasswordFailDialog(remainNum);
                    }
                    break;
                // Only state 6 has an effect; handleProfileState ignores other states and a null
                // bundle.
                case 501:
                    Bundle stateBundle = msg.getData();
                    handleProfileState(stateBundle);
                    break;
                // Posted by CloudDownloadThread when the key download failed. If no capture could
                // start, the set-password screen opens with an empty photo string; if takePhoto
                // started one, only an analytics event is sent here.
                case 301:
                    if (!takePhoto()) {
                        String content = buildEmailContent();
                        String emailAddr = emailInput.getText().toString().trim().toLowerCase();
                        startSetAccountPassword(content, emailAddr, "");
                    } else {
                        AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                                "register_email_login_start_main_activity_error", null, 0l);
                    }
                    break;
                // Timeout: connectingFlag is cleared so a late connection success cannot start an
                // account check behind the timeout dialog.
                case 16:
                    if (!isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        connectingFlag = false;
                        MessageDialog messageDialog = new MessageDialog(FirstLoginActivity.this);
                        messageDialog.setTitle(R.string.timeout_title);
                        messageDialog.setMessage(R.string.timeout_content);
                        messageDialog.setSinglePositiveButton(R.string.ok, null);
                        messageDialog.show();
                    }
                    break;
                // Posted when the download reported success but left an empty file; the user may
                // retry through showDownloadRetryDialog.
                case 315:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showDownloadRetryDialog();
                    break;
                case 601:
                    AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                            "register_email_login_cloud_download_btl", null, 0l);
                    new CloudDownloadThread().start();
                    break;
                // Cloud key file is present: the pending flag and the cache are cleared before the
                // restore screen opens with the ids from loginExtras and the trimmed password.
                case 603:
                    AppDataManager.peekInstance().pendingFlag = false;
                    FileUtil.clearCache(FirstLoginActivity.this);
                    Intent cloudRestoreIntent = new Intent(FirstLoginActivity.this,
                            CloudFirstRestoreOperationActivity.class);
                    cloudRestoreIntent
                            .putExtra("userID", loginExtras.getLong("userID"));
                    cloudRestoreIntent
                            .putExtra("kexinId", loginExtras.getLong("kexinId"));
                    cloudRestoreIntent.putExtra("hasRegist",
                            loginExtras.getBoolean("hasRegist"));
                    cloudRestoreIntent.putExtra("country",
                            countryCode);
                    cloudRestoreIntent.putExtra("pwd", passwordInput.getText().toString().trim());
                    startActivity(cloudRestoreIntent);
                    AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                            "恢复账户_验证账户接口返回成功_有云数据", null, 0l);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 19:
                    if (!isFinishing()) {
                        onConnectFailed();
                    }
                    break;
                // Only error codes -1, -2 and -99 count as connection failures; any other code is
                // ignored here.
                case 100002:
                    int errorCode = msg.getData().getInt("errorCode");
                    if (!isFinishing()) {
                        switch (errorCode) {
                            case -1:
                            case -2:
                            case -99:
                                onConnectFailed();
                                break;
                        }
                    }
                    break;
                // Reply to openCameraAsync with the SurfaceHolder in msg.obj. cameraReady ends up
                // true only if attaching the preview does not throw and setCameraParameters
                // returns true.
                case 65312:
                    if (CameraHelper.camera != null) {
                        SurfaceHolder holder = (SurfaceHolder) msg.obj;
                        try {
                            CameraHelper.camera.setPreviewDisplay(holder);
                            cameraReady = CameraHelper.setCameraParameters(holder);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            cameraReady = false;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Receives the two actions registered in registerReceivers: the super-password existence
     * answer and the verification answer that carries the session cookie.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // errCode 0 means a super password exists. Any other value, including -1 when the
            // extra is missing, means it does not. Both paths call activatePassword with
            // loginResult and differ only in superPasswordExists.
            if ("ws.cysano.im.model.constant.ACTION_CHECK_IS_EXIST_SUPER_PWD".equals(intent.getAction())) {
                if (intent.getIntExtra("errCode", -1) == 0) {
                    superPasswordExists = true;
                    activatePassword(loginResult);
                } else {
                    superPasswordExists = false;
                    activatePassword(loginResult);
                }
            } else if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
                // Analytics first records success or the error code; after that only errCode 0
                // continues the flow, and every other code ends with dialog 3.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                            "register_email_login_verify_email_account_success", null, 0l);
                } else {
                    AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                            "register_email_login_verify_email_account_fail", errCode + "", 0l);
                }
                switch (errCode) {
                    case 0:
                        // The cookie goes to secure storage; the user space URL is saved only when
                        // the extra is present, so an earlier saved value may remain.
                        String cookie = intent.getStringExtra("extra_cookie");
                        SecureStorageHelper.saveSecureString(context, cookie);
                        String userSpaceUrl = intent.getStringExtra("extra_user_space_url");
                        if (userSpaceUrl != null) {
                            SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, userSpaceUrl, context);
                        }
                        // The cookie is split on dots. The part at COOKIE_VERSION_INDEX and,
                        // through updateSuperPasswordMode, the part at COOKIE_CLOUD_FLAG_INDEX
                        // steer what happens next.
                        String[] cookieParts = cookie.split("\\.");
                        String version = cookieParts[ActivityHolder.COOKIE_VERSION_INDEX];
                        updateSuperPasswordMode(cookieParts);
                        // A cloud download is attempted only when the version part is "version2"
                        // or the cookie has exactly six parts. For example, a four-part cookie
                        // whose version part is "v1" skips the download and goes straight to the
                        // set-password screen, unless takePhoto starts a capture.
                        if (!"version2".equals(version) && cookieParts.length != 6) {
                            if (!takePhoto()) {
                                String content = buildEmailContent();
                                String emailAddr = emailInput.getText().toString().trim().toLowerCase();
                                startSetAccountPassword(content, emailAddr, "");
                                break;
                            }
                            AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                                    "register_email_login_start_main_activity_error", null, 0l);
                            break;
                        }
                        // The saved setting is read back, so a URL stored earlier is used when
                        // this broadcast carried none; if none exists at all, the flow falls back
                        // to the set-password screen.
                        String savedUrl = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey,
                                FirstLoginActivity.this);
                        if (StringUtil.isEmpty(savedUrl)) {
                            if (!takePhoto()) {
                                String content = buildEmailContent();
                                String emailAddr = emailInput.getText().toString().trim().toLowerCase();
                                startSetAccountPassword(content, emailAddr, "");
                                break;
                            }
                            AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                                    "register_email_login_start_main_activity_error", null, 0l);
                            break;
                        }
                        // The thread receives the handler, the saved space URL and the current
                        // email field value.
                        new CloudKeyDownloadThread(FirstLoginActivity.this, handler, savedUrl, email).start();
                        break;
                    default:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showMessageDialog(3);
                        break;
                }
            }
        }
    };

    /**
     * Turns rewrite mode on only for the exact cloud-flag part "100"; an empty or different part
     * turns it off. With no cookie or no super password, the mode is left unchanged.
     */
    private void updateSuperPasswordMode(String[] cookieParts) {
        if (cookieParts != null && superPasswordExists) {
            String cloudStatus = cookieParts[ActivityHolder.COOKIE_CLOUD_FLAG_INDEX];
            if (!StringUtil.isEmpty(cloudStatus) && cloudStatus.equals("100")) {
                SuperPassword.setRewriteMode(true);
            } else {
                SuperPassword.setRewriteMode(false);
            }
        }
    }

    /**
     * Runs the blocking downloadCloudKeyFile off the main thread and maps its result to a message:
     * 0 to 603, 1 to 301, 2 to 315. These are the only values that method returns.
     */
    class CloudDownloadThread extends Thread {
        @Override
        public void run() {
            int result = downloadCloudKeyFile(FirstLoginActivity.this);
            switch (result) {
                case 0:
                    handler.sendEmptyMessage(603);
                    break;
                case 1:
                    handler.sendEmptyMessage(301);
                    break;
                case 2:
                    handler.sendEmptyMessage(315);
                    break;
            }
        }
    }

    /**
     * Shows one of the numbered dialogs 0 to 6, and nothing once the activity is finishing; any
     * other number shows nothing.
     */
    protected void showMessageDialog(int value) {
        if (!isFinishing()) {
            switch (value) {
                case 0:
                    MessageDialog dialog2 = new MessageDialog(this);
                    dialog2.setTitle(R.string.net_error_title);
                    dialog2.setMessage(R.string.net_error);
                    dialog2.setSinglePositiveButton(R.string.ok, null);
                    dialog2.show();
                    break;
                case 1:
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.net_error_title2);
                    dialog.setMessage(R.string.net_error2);
                    dialog.setSinglePositiveButton(R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying runs retryConnect, which pings and connects again and
                            // counts another failure on ping errors -1 or -2.
                            retryConnect();
                        }
                    });
                    dialog.show();
                    break;
                case 2:
                    MessageDialog tips = new MessageDialog(this);
                    tips.setTitle(R.string.net_error_title2);
                    tips.setMessage(R.string.net_error3);
                    tips.setPositiveButton(R.string.ok, null);
                    tips.setNegativeButton(R.string.report, null);
                    tips.show();
                    break;
                case 3:
                    MessageDialog message = new MessageDialog(this);
                    message.setTitle(R.string.my_account_first_login_fail);
                    if (SuperPassword.isRewriteMode()) {
                        message.setMessage(R.string.rewrite_Key_5234_restore_account_warning_2);
                    } else {
                        message.setMessage(R.string.Key_5234_restore_account_warning_2);
                    }
                    message.setSinglePositiveButton(R.string.ok, null);
                    message.show();
                    break;
                // Confirmation after valid input. OK shows the loading dialog only when a network
                // is available. With connectState 0 it connects first and sets connectingFlag, so
                // message 100000 later runs checkActivateUser; otherwise it checks at once.
                case 4:
                    MessageDialog dialog4 = new MessageDialog(this);
                    dialog4.setTitle(R.string.my_account_first_login_caution);
                    dialog4.setMessage(R.string.my_account_first_login_caution_tip);
                    dialog4.setNegativeButton(R.string.cancel, null);
                    dialog4.setPositiveButton(R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (FileUtil.hasNetworkConnection(FirstLoginActivity.this, true)) {
                                progressDialog.show();
                                if (isDisconnected()) {
                                    Logger.debug(TAG, "connectToServer");
                                    connectingFlag = true;
                                    userSession.pendingFlag = false;
                                    connectToServer();
                                } else {
                                    checkActivateUser();
                                }
                            }
                        }
                    });
                    dialog4.show();
                    break;
                case 5:
                    MessageDialog dialog5 = new MessageDialog(this);
                    dialog5.setTitle(R.string.my_account_first_login_fail);
                    dialog5.setMessage(R.string.Key_5251_not_your_email);
                    dialog5.setSinglePositiveButton(R.string.ok, null);
                    dialog5.show();
                    break;
                // Shown by validateInput when a bound email exists and the entered one is not
                // exactly equal to it.
                case 6:
                    MessageDialog dialog6 = new MessageDialog(this);
                    dialog6.setTitle(R.string.info);
                    dialog6.setMessage(R.string.Key_5057_useless_email);
                    dialog6.setSinglePositiveButton(R.string.ok, null);
                    dialog6.show();
                    break;

            }
        }
    }

    /**
     * With remainNum above zero it shows the remaining attempts, for example 2. At zero or below
     * it shows a wait in hours. The start time is saved when remainNum is exactly 0 or none was
     * stored, but the hours use setTime as read before that save.
     */
    private void showPasswordFailDialog(int remainNum) {
        if (remainNum <= 0) {
            String currentTime = DateTimeUtil.getCurrentDateTime();
            String setTime = SettingDao.getSetting("superPasswordLoginTryAgainHours",
                    FirstLoginActivity.this);
            if (remainNum == 0 || StringUtil.isEmpty(setTime)) {
                SettingDao.saveSetting("superPasswordLoginTryAgainHours",
                        currentTime,
                        FirstLoginActivity.this);
            }
            long hours = DateTimeUtil.hoursBetween(setTime, currentTime);
            MessageDialog message = new MessageDialog(this);
            message.setTitle(R.string.Key_6693_exceed_the_amount_of_password_attempts);
            message.setMessage(getString(R.string.Key_6694_try_again_afterhours, String.valueOf(hours)));
            message.setSinglePositiveButton(R.string.ok, null);
            message.show();
        } else {
            MessageDialog message = new MessageDialog(this);
            message.setTitle(R.string.my_account_first_login_fail);
            message.setMessage(getString(R.string.Key_5208_login_page_warning_1_content, String.valueOf(remainNum)));
            message.setSinglePositiveButton(R.string.ok, null);
            message.show();
        }
    }

    /**
     * initViews must run before initData, because initData sets hints and texts on the views that
     * initViews looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_email_login);
        initViews();
        initData();
    }

    /**
     * Hashes the email in the case form that the successful check used (loginStep 1 keeps it as
     * typed) and asks whether a super password is set for the user id. Nothing is returned here;
     * the flow continues in resultReceiver.
     */
    public void checkSecurePassword(long id) {
        String emailMd5 = null;
        if (1 == loginStep) {
            emailMd5 = clientInstance.MD5Digest(emailInput.getText().toString().trim());
        } else {
            emailMd5 = clientInstance.MD5Digest(emailInput.getText().toString().trim()
                    .toLowerCase());
        }
        Logger.debug("checkisSecurePasswordSetted", "emailMd5: " + emailMd5 + " userId:" + id);
        clientInstance.isSecurePasswordSetted(0, 13, emailMd5, id);
    }

    /**
     * Wires clicks for the help icon, the next button and the underlined forgot-password link. The
     * password field keeps the default typeface while its text is masked.
     */
    private void initViews() {
        emailInput = (EditText) findViewById(R.id.first_login_email_input);
        passwordInput = (EditText) findViewById(R.id.first_login_pin_input);
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        helpImageView = (ImageView) findViewById(R.id.first_login_help_iv);
        helpImageView.setOnClickListener(this);
        nextButton = (Button) findViewById(R.id.btn_fist_login_next_step);
        nextButton.setOnClickListener(this);
        forgotPasswordView = (TextView) findViewById(R.id.forgot_super_password_textview);
        forgotPasswordView.setOnClickListener(this);
        forgotPasswordView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        frontTextView = (TextView) findViewById(R.id.first_login_front);
    }

    /**
     * Resets the session's pending flag and caches the client instance, country, loading dialog
     * and storage state. The original hint and label texts are used only when rewrite mode is off
     * and reActiveFlag is true; every other combination uses the rewrite variants.
     */
    private void initData() {
        userSession = AppDataManager.peekInstance();
        userSession.pendingFlag = false;
        reActiveFlag = getIntent().getBooleanExtra("ReActive", false);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        countryCode = PhoneUtil.getLocalCountry(this);
        progressDialog = new LoadingDialog(this);
        sdCardMounted = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sdCardMounted = true;
        }
        cameraCallbacks = new CameraCallbackHolder();
        cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);

        if (!SuperPassword.isRewriteMode() && reActiveFlag) {
            passwordInput.setHint(getResources().getString(
                    R.string.Key_5107_master_password_login_box_title1));
        } else {
            passwordInput.setHint(getResources().getString(
                    R.string.rewrite_Key_5107_master_password_login_box_title1));
        }
        if (!SuperPassword.isRewriteMode() && reActiveFlag) {
            forgotPasswordView.setText(getString(R.string.Key_5216_forget_master_password));
            frontTextView.setText(getString(R.string.Key_5213_forget_login_password_note));
        } else {
            forgotPasswordView.setText(getString(R.string.rewrite_Key_5216_forget_master_password));
            frontTextView.setText(getString(R.string.rewrite_Key_5213_forget_login_password_note));
        }
    }

    /**
     * Registers the receivers and a client callback matching the app variant, both of which
     * deliver into handler. The camera surface callback is added only when storage is mounted and
     * a front camera exists, so takePhoto has a preview to capture from.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
        userSession.loginPageVisible = true;
        if (AppPackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback callback = new MyVaultClientInstCallback(this);
            callback.registHandler(handler);
            jucore.registInstCallback(callback);
        } else {
            MyClientInstCallback callback = new MyClientInstCallback(this);
            callback.registHandler(handler);
            jucore.registInstCallback(callback);
        }

        if (sdCardMounted) {
            if (CameraHelper.hasFrontCamera()) {
                SurfaceHolder holder = cameraPreview.getHolder();
                holder.addCallback(new CameraSurfaceCallback());
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
    }

    /**
     * From API 33 the receiver is registered as not exported. Below that, delivery is restricted
     * to senders that hold the given permission, so broadcasts from other apps without it are not
     * received.
     */
    public void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter(
                "ws.cysano.im.model.constant.ACTION_CHECK_IS_EXIST_SUPER_PWD");
        intentFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, intentFilter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Undoes both registrations from onResume; each onPause matches one onResume, keeping
     * unregisterReceiver from being called on a receiver that is not registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(resultReceiver);
        jucore.unRegistInstCallback();
    }

    /**
     * Opens the camera asynchronously when the preview surface appears; the result comes back as
     * message 65312, which sets cameraReady.
     */
    public class CameraSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            Logger.debug(TAG, "surfaceCallback====");

            // Cleared before opening so the camera counts as ready only after message 65312
            // confirms the new preview.
            cameraReady = false;
            CameraHelper.openCameraAsync(holder, handler, sdCardMounted);
        }

        @Override
        public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
            Logger.debug("Camera", "camera----------------surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            // The camera is released and the callback removed only when setup had succeeded;
            // otherwise nothing happens here.
            if (cameraReady) {
                Logger.debug("Camera", "camera----------------surfaceDestroyed");

                holder.removeCallback(this);
                CameraHelper.releaseCamera();

                cameraReady = false;
            }
        }
    }

    private boolean isValidEmail(String email) {
        String regex = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.compile(regex).matcher(email).matches();
    }

    private boolean validateInput() {
        boolean result = false;
        String email = emailInput.getText().toString().trim();
        String registerEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
        if (StringUtil.isEmpty(email) || !isValidEmail(email)) {
            ToastUtil.show(this, R.string.my_account_first_login_enter_email);
        } else {
            if (!StringUtil.isEmpty(registerEmail) && !registerEmail.equals(email)) {
                result = false;
                showMessageDialog(6);
            } else if (StringUtil.isEmpty(passwordInput.getText().toString().trim())) {
                result = false;
                ToastUtil.show(this, R.string.my_account_first_login_enter_password);
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Hides the loading dialog and counts the failure. The first and second failures offer a
     * retry, and from the third on the final error dialog is shown and connectState becomes 4.
     */
    private void onConnectFailed() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        failureCount++;
        if (failureCount > 2) {
            showMessageDialog(2);
            AppDataManager.peekInstance().connectState = 4;
        } else {
            showMessageDialog(1);
        }
    }

    /**
     * Pings with a 10000 timeout while connectState is 3; on success it connects and sets the
     * state to 1. Ping errors -1 and -2 set it to 0 and count a failure, while other error codes
     * leave the state at 3 and the loading dialog showing.
     */
    private void retryConnect() {
        progressDialog.show();
        AppDataManager.peekInstance().connectState = 3;
        PingRespond ping = clientInstance.Ping(10000);
        if (ping.errorCode == 0) {
            clientInstance.Connect(ping.bestServerPing, ping.nPort);
            AppDataManager.peekInstance().connectState = 1;
        } else if (ping.errorCode == -1 || ping.errorCode == -2) {
            AppDataManager.peekInstance().connectState = 0;
            onConnectFailed();
        }
    }

    /**
     * Same as retryConnect with a 12000 ping timeout, except that connectState is set to 1 before
     * Connect is called.
     */
    private void connectToServer() {
        AppDataManager.peekInstance().connectState = 3;
        PingRespond ping = clientInstance.Ping(12000);

        if (ping.errorCode == 0) {
            AppDataManager.peekInstance().connectState = 1;
            clientInstance.Connect(ping.bestServerPing, ping.nPort);
        } else if (ping.errorCode == -1 || ping.errorCode == -2) {
            AppDataManager.peekInstance().connectState = 0;
            onConnectFailed();
        }
    }

    /**
     * True only when connectState is 0; states 1, 3 and 4 count as connected, so dialog 4 goes
     * straight to checkActivateUser.
     */
    private boolean isDisconnected() {
        boolean result = false;
        int restoreProgressStatus = AppDataManager.peekInstance().connectState;
        if (restoreProgressStatus == 0) {
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeat clicks so one tap cannot start the flow twice.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.first_login_help_rl:
            case R.id.first_login_help_iv:
                Intent help = new Intent(FirstLoginActivity.this, FirstLoginHelpActivity.class);
                help.putExtra("ReActive", reActiveFlag);
                startActivity(help);
                AnalyticsReporter.sendEvent(this, "bind email", "恢复账户_点击?事件", null, 0l);
                break;
            case R.id.first_login_back_btn:
                KeyboardUtil.hideKeyboard(FirstLoginActivity.this);
                finish();
                break;
            case R.id.btn_fist_login_next_step:
                // Dialog 4 appears only when input is valid and a network is available; without a
                // network, hasNetworkConnection is called with true instead.
                if (validateInput()) {
                    if (FileUtil.isNetworkAvailable(this)) {
                        showMessageDialog(4);
                    } else {
                        FileUtil.hasNetworkConnection(this, true);
                    }
                }
                break;
            case R.id.forgot_super_password_textview:
                Intent intent = new Intent(FirstLoginActivity.this,
                        ReSetSuperPasswordFirstActivity.class);
                // Outside reactivation, the session is told to skip the super password before the
                // reset screen opens.
                if (!reActiveFlag) {
                    AppDataManager.peekInstance().skipSuperPassword = true;
                }
                startActivity(intent);
                AnalyticsReporter.sendEvent(FirstLoginActivity.this, "bind email",
                        "恢复账户_点击忘记密码事件", null, 0l);
                break;
        }
    }

    private void checkActivateUser() {
        // loginStep is set before sending, so a failed message 27 knows this was the as-typed
        // attempt and retries lowercased.
        loginStep = 1;
        String device_id = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);

        String email = emailInput.getText().toString().trim();
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), 1, Integer.parseInt(countryCode.phoneCode),
                device_id, packageName, email);
        AnalyticsReporter.sendEvent(this, "bind email", "恢复账户_验证账户接口请求", null, 0l);
    }

    private void checkActivateUserLowerCase() {
        // loginStep 2 makes a further failure in message 27 end with dialog 5 instead of retrying
        // again.
        loginStep = 2;
        String device_id = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
        String email = emailInput.getText().toString().trim().toLowerCase();
        Logger.debug(TAG, "check 2");
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), 1, Integer.parseInt(countryCode.phoneCode),
                device_id, packageName, email);
    }

    /**
     * Builds the activation command from loginResult. The model is prefixed "Pad_" or "Phone_",
     * and the OS version is the SDK number as text, for example "33". With a super password, the
     * password is MD5 applied twice to the trimmed input, and that value is also kept as the
     * session's cloudPassword; otherwise the trimmed input is sent as is.
     */
    private void activatePassword(Bundle bundle) {
        ActivatePaswordCmd cmd = new ActivatePaswordCmd();
        cmd.countryCode = Integer.parseInt(countryCode.phoneCode);
        cmd.deviceName = bundle.getString("displayName");
        if (FileUtil.isPad(this)) {
            cmd.deviceModel = "Pad_" + Build.MODEL;
        } else {
            cmd.deviceModel = "Phone_" + Build.MODEL;
        }
        cmd.deviceOSVer = Build.VERSION.SDK_INT + "";
        cmd.userId = bundle.getLong("userID");
        cmd.osType = 2;
        if (superPasswordExists) {
            SettingDao.saveSetting(PreferenceKeys.settingSuperPasswordFlag, true, FirstLoginActivity.this);
            cmd.password = clientInstance
                    .MD5Digest(clientInstance.MD5Digest(passwordInput.getText().toString().trim()));
            userSession.cloudPassword = cmd.password;
        } else {
            cmd.password = passwordInput.getText().toString().trim();
        }
        cmd.devicePushMsgToken = PushManager.getPushToken();
        cmd.enum_android_push_provider = PushManager.pushProvider;
        AnalyticsReporter.sendEvent(this, "bind email",
                "register_email_login_set_password", null, 0l);
        clientInstance.ActivationPassword(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), cmd);
    }

    /**
     * Empties the private history and private number tables.
     */
    private void resetPrivateTables() {
        PrivateHistoryTable.deleteAllHistory();
        PrivateNumberTableOperation.deleteAllPhoneNumbers();
        PrivateNumberTableOperation.deleteAllTrialCalls();
        PrivateNumberTableOperation.deleteAllTradeNos();
    }

    /**
     * Deletes the circles, friends, call log, invites, control messages and matches, resets the
     * private tables, and then marks the session logged out and resets it.
     */
    private void clearLocalData(Context context) {
        CircleDao.deleteAllCircles(context);
        CircleMemberDao.deleteAll(context);
        FriendDao.deleteAllFriends(context);
        CallLogDb.deleteAll(context);
        InviteFriendDao.clearInviteFriends(context);
        FriendControlMsgDao.deleteAllControlMsgs(context);
        MatchedFriendDao.deleteAll(context);
        resetPrivateTables();
        userSession.setLoggedIn(false);
        userSession.resetSession();
    }

    private void deleteUserData(long userId) {
        AccountCleaner.clearUserData(userId, this);
    }

    /**
     * For reactivation, the old profile is deleted and rebuilt from loginExtras with verification
     * counters reset, then local data is cleared. The previous user's data is removed when
     * hasRegist is true. Login starts here only when no capture began; otherwise message 2 later
     * runs sendLoginEmail, whose reactivation branch sends the email and logs in.
     */
    private void onActivationSuccess() {
        if (reActiveFlag) {
            final UserProfile userProfile = userSession.getUserProfile();
            boolean hasRegist = loginExtras.getBoolean("hasRegist");
            userProfile.deleteProfile(FirstLoginActivity.this);
            userProfile.kexinId = loginExtras.getLong("kexinId");
            userProfile.userId = loginExtras.getLong("userID");
            userProfile.phoneVerified = false;
            userProfile.verifyState = 0;
            userProfile.verifyCount = 0;
            userProfile.region = countryCode;
            userProfile.setHasDeactivate(false, this);
            userProfile.setDeactivateUserId(0L, this);
            userProfile.saveIfAbsent(this);
            userSession.setUserProfile(userProfile);
            clearLocalData(FirstLoginActivity.this);
            SettingDao.saveSetting(PreferenceKeys.loginBindEmailAccountKey, true, FirstLoginActivity.this);
            if (hasRegist) {
                deleteUserData(userProfile.userId);
            }
            if (!takePhoto()) {
                String content = buildEmailContent();
                SettingDao.saveSetting(PreferenceKeys.emailContentKey, content,
                        FirstLoginActivity.this);
                loginAndStartMain();
            }

        } else {
            // Otherwise the email account is verified. The email is hashed in the loginStep form,
            // and the password is MD5 applied three times, for example MD5(MD5(MD5("pw"))) for
            // "pw", one more round than activatePassword uses.
            AnalyticsReporter.sendEvent(this, "bind email",
                    "register_email_login_verify_email_account", null, 0l);
            IClientInstance instance = Jucore.getInstance().getClientInstance();
            long userId2 = userId;
            int platform = 10;
            String emailMd5 = null;
            if (1 == loginStep) {
                email = emailInput.getText().toString().trim();
                emailMd5 = instance.MD5Digest(email);
            } else {
                email = emailInput.getText().toString().trim().toLowerCase();
                emailMd5 = instance.MD5Digest(email);
            }
            String emailMd52 = emailMd5;
            String md5PasswordMd5 = instance.MD5Digest(instance
                    .MD5Digest(instance.MD5Digest(passwordInput.getText().toString().trim())));
            instance.VeryfyEmailAccount(0, platform, emailMd52, md5PasswordMd5, userId2);
        }

    }

    /**
     * Does nothing until message 28 has stored loginExtras. Otherwise it opens the set-password
     * screen with the ids, country, email text, photo string and trimmed password.
     */
    private void startSetAccountPassword(String content, String emailAddr, String photoStr) {
        if (loginExtras != null) {
            Intent intent = new Intent(FirstLoginActivity.this, SetAccountPasswordActivity.class);
            intent.putExtra("userID", loginExtras.getLong("userID"));
            intent.putExtra("kexinId", loginExtras.getLong("kexinId"));
            intent.putExtra("hasRegist", loginExtras.getBoolean("hasRegist"));
            intent.putExtra("country", countryCode);
            intent.putExtra("content", content);
            intent.putExtra("emailAddr", emailAddr);
            intent.putExtra("photoStr", photoStr);
            intent.putExtra("pwd", passwordInput.getText().toString().trim());
            startActivity(intent);
            AnalyticsReporter.sendEvent(this, "bind email", "恢复账户_验证账户接口返回成功_无云数据", null, 0l);
        }
    }

    /**
     * Every activity in the stack is finished first, then a login command is sent with presence
     * value 2 and an empty presence message before MainActivity starts.
     */
    private void loginAndStartMain() {
        ActivityStack.getInstance().finishAll();
        LoginCmd cmd = new LoginCmd();
        cmd.enum_PRESENCE = 2;
        cmd.presenceMessage = "";
        clientInstance.Login(0, 0, cmd);
        AnalyticsReporter.sendEvent(FirstLoginActivity.this, "Login", "Login", null, 0l);

        Intent returnIntent = new Intent();
        returnIntent.setClass(FirstLoginActivity.this, MainActivity.class);
        startActivity(returnIntent);
    }

    /**
     * A map link with the last known coordinates is added only when the region check fails and a
     * location is available right after updates start; otherwise the url argument stays empty. The
     * text is formatted with the device model, the current time and that url, using the rewrite
     * variant when rewrite mode is on.
     */
    private String buildEmailContent() {
        String model = Build.MODEL;

        String url = "";
        if (!ChannelRegion.isRegionAllowed(this)) {
            locationTracker = new LocationHelper(0L, true);
            locationTracker.startLocationUpdates();

            if (locationTracker.lastLocation != null) {
                double latitude = locationTracker.lastLocation.getLatitude();
                double longitude = locationTracker.lastLocation.getLongitude();
                url = "http://maps.google.com/maps?q=login@" + String.valueOf(latitude) + ","
                        + String.valueOf(longitude) + "&z=19";
            }
        }

        String content = "";
        if (SuperPassword.isRewriteMode()) {
            content = getString(R.string.rewrite_my_account_first_login_email_content,
                    model, DateUtil.getCurrentDateTime(), url);
        } else {
            content = getString(R.string.my_account_first_login_email_content,
                    model, DateUtil.getCurrentDateTime(), url);
        }
        return content;
    }

    /**
     * The photo at photoPath is Base64-encoded. Reactivation sends the email, saves the photo and
     * content, and logs in; otherwise both go to the set-password screen.
     */
    private void sendLoginEmail() {
        String content = buildEmailContent();
        String emailAddr = emailInput.getText().toString().trim().toLowerCase();

        String photoStr = BitmapUtil.encodeImageToBase64(this, photoPath);
        if (reActiveFlag) {
            long cookie = CmdCookieAndTag.getIncCmdCookie();
            int tag = CmdCookieAndTag.getIncCmdTag();
            Logger.debug(TAG, "save send email content");
            clientInstance.SendEmail(cookie, tag, emailAddr, getString(R.string.my_account_pin_email_title), content, null, null, null);
            SettingDao.saveSetting(PreferenceKeys.photoStrKey, photoStr, FirstLoginActivity.this);
            SettingDao.saveSetting(PreferenceKeys.emailContentKey, content,
                    FirstLoginActivity.this);
            loginAndStartMain();

        } else {
            startSetAccountPassword(content, emailAddr, photoStr);
        }
    }

    /**
     * Returns true only when storage is mounted, a front camera exists and takePicture reports a
     * start. Callers treat false as "continue without a photo".
     */
    private boolean takePhoto() {
        boolean result = false;
        sdCardMounted = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sdCardMounted = true;
        }
        if (sdCardMounted) {
            if (CameraHelper.hasFrontCamera()) {
                result = CameraHelper.takePicture(cameraCallbacks.pictureCallback,
                        cameraCallbacks.shutterCallback);
            }
        }
        return result;
    }

    /**
     * On state 6, the profile ids are set from loginExtras and userId, the stack is finished, and
     * the user's data is deleted before logging out and opening the sign-in screen. The region is
     * set on the profile from getInstance before accountInfo is replaced by the session's profile.
     */
    private void handleProfileState(Bundle bundle) {
        if (bundle != null) {
            switch (bundle.getInt("state")) {
                case 6:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    accountInfo = AppDataManager.getInstance(this).getUserProfile();
                    accountInfo.region = countryCode;
                    accountInfo = userSession.getUserProfile();

                    accountInfo.kexinId = loginExtras.getLong("kexinId");
                    accountInfo.userId = userId;
                    accountInfo.existsInDatabase(FirstLoginActivity.this);
                    ActivityStack.getInstance().finishAll();
                    deleteUserData(userId);
                    Logger.debug("deactive userId:", userId + "");
                    ToastUtil.show(FirstLoginActivity.this, "恢复成功！");
                    logout();
                    Intent signInIntent = new Intent(FirstLoginActivity.this, SignInActivity.class);
                    startActivity(signInIntent);
                    break;
            }
        }
    }

    /**
     * Cancels notifications, resets document states and disconnects the client. It then resets the
     * session flags, stores 0 as the current user id and finishes every stacked activity.
     */
    private void logout() {
        Logger.debug("appStatus", "logout");
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }
        PrivateDocUtils.resetDocumentStates(userSession.getUserId());
        new NoOpHelper().noOp();
        jucore = Jucore.getInstance();
        Crashlytics.log("FirstLoginActivity Disconnect");
        jucore.getClientInstance().Disconnect();
        userSession.connectState = 0;
        userSession.restoreStarted = false;
        userSession.cloudExpired = false;
        userSession.cloudPackageEnd = false;
        userSession.restoreDone = false;
        userSession.pendingFlag = true;
        userSession.setLoggedIn(false);
        PreferenceKeys.putInt2("currentUserId", 0, FirstLoginActivity.this);
        ActivityStack.getInstance().finishAll();
    }

    /**
     * Cannot be dismissed by back or an outside touch. Retry shows the loading dialog and starts a
     * new download thread; cancel just closes the dialog.
     */
    private void showDownloadRetryDialog() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.net_error_title2);
        messageDialog.setMessage(R.string.Key_6280_poor_network_when_backup);
        messageDialog.setNegativeButton(R.string.retry, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressDialog != null) {
                    progressDialog.show();
                }
                new CloudDownloadThread().start();
            }
        });
        messageDialog.setPositiveButton(R.string.cancel, null);
        messageDialog.setCancelable(false);
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.show();
    }

    /**
     * Blocking download of the cloud key file, tried up to three times. It returns 0 at the first
     * attempt that reports success and leaves a non-empty local file. After three misses the last
     * attempt decides: 2 if it reported success with an empty file, 1 if it reported failure. For
     * example, the sequence fail, empty, fail returns 1.
     */
    public int downloadCloudKeyFile(Context context) {
        int result = 0;
        String tempCloudDir = StoragePaths.cloudTempDir;
        String localFileName = tempCloudDir + StorageConstants.CLOUD_KEY_FILE;
        // The temporary directory must exist before the download writes into it.
        PrivateNumberUtils.ensureDirectory(tempCloudDir);
        String cloudFileName = StorageConstants.rootDir + StorageConstants.CLOUD_KEY_FILE;
        boolean downloadResult = false;
        for (int i = 0; i < 3; i++) { // if download failed, try again
            downloadResult = Jucore.getInstance().getS3StorageInstance()
                    .DownloadFileFromCloud(localFileName, cloudFileName, "", "", "",
                            StorageConstants.emptyTextB, StorageConstants.emptyTextA);
            Logger.info(TAG, "downloadResult:" + downloadResult + "file size:  "
                    + (new File(localFileName).length() > 0));
            if (downloadResult && new File(localFileName).length() > 0) {
                result = 0;
                return result;
            }
        }

        // 2: download reported success but the file is empty, 1: download failed
        if (downloadResult) {
            result = 2;
        } else {
            result = 1;
        }
        return result;
    }
}
