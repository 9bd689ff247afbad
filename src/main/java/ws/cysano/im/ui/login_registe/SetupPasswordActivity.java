/*
 * Collects a display name and a login password typed twice, then runs the server handshake that
 * registers or re-activates this device. That handshake runs in order: ping and connect, register
 * the device, activate it with the returned code, set the super password, save the first local
 * user, log in, build per-user storage, and open the main screen. Client results arrive as Message
 * codes on handler while the activity is resumed, and the super-password result arrives as a
 * broadcast. Fields such as password, pendingBundle, waitingPing and activationSent carry state
 * between these asynchronous steps. The "activity" intent extra picks the path: WelcomeActivity or
 * SetupActivity go through registerDevice and activateDevice, while ActivateActivity goes straight
 * to the super password and saving the user.
 */
package ws.cysano.im.ui.login_registe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.crypto2.LargeFileCrypto;
import ws.cysano.im.model.geo.GeoPoint;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.push.PushManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.security.SuperPasswordSetup;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.singleton.SingletonHelper;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.adapter.NumberGridAdapter;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.market.MarketUtil;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.NumberGridView;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.SharedStringHolder;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * User can set up login password in this Activity.
 * <p/>
 * It is launched from WelcomeActivity, SetupActivity or ActivateActivity.
 */
public class SetupPasswordActivity extends BaseActivity {



    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private EditText nameEdit;


    /**
     * Written by validatePasswords once both entries pass, and stored under loginPasswordTypeKey
     * by saveFirstUser.
     */
    private String passwordType; // "digit" or "mix"
    private Button continueButton;
    private Button backButton;
    private Country userInfo;


    /**
     * Name of the launching screen, taken from the "activity" extra; every branch of the flow
     * compares against it.
     */
    private String activityName;
    /**
     * 加载进度
     */
    private LoadingDialog loadingDialog = null;

    private ProfileDetail currentUser = null;

    private NumberGridView numberGrid;
    private NumberGridAdapter numberPadAdapter;

    /**
     * Shared app state: connectState decides whether a ping is needed, and the saved passwords and
     * activated flag are written here.
     */
    private AppDataManager kexinData = null;
    private Jucore jucore = null;
    private IClientInstance client = null;

    /**
     * Per-user settings object that receives the server ids, region, nickname and visibility
     * before it is saved.
     */
    private UserProfile userSession = null;
    /**
     * Set just before ActivationDevice is sent, so activation results that arrive before this
     * screen asked for one are ignored by message 2.
     */
    private boolean activationSent = false;




    private LinearLayout recoverTipLayout;
    private TextView setupTipText;
    private TextView recoverDoneText;


    /**
     * Counts failed connect attempts on this screen; the third failure switches from the retry
     * dialog to the final error dialog.
     */
    private int connectFailCount = 0;
    /**
     * Read only in startNextActivity to decide whether MainActivity is launched during a market
     * period.
     */
    private boolean alreadyStarted = false;


    /**
     * Created on the main thread as the activity is built, so posting to it moves background ping
     * failures and the init-finished signal onto the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bundle bundle = msg.getData();
                    // Message 1 carries the code the server returned to RegisterDevice; it is
                    // passed on as the confirmCode of the activation request.
                    int returnedActiveCode = bundle.getInt("returnedActiveCode");
                    AnalyticsReporter.sendEvent(
                            SetupPasswordActivity.this,
                            "Register",
                            "Register_SetupPassword_Register_Device_Success",
                            String.valueOf(returnedActiveCode),0);
                    activateDevice(returnedActiveCode);
                    break;
                case 2:
                    // activate accounts
                    if (!activationSent) {
                        // Drops activation results when this screen has not sent its own
                        // ActivationDevice yet.
                        return;
                    }
                    Bundle data = msg.getData();
                    // 获取activation服务器返回的错误码
                    int errorCode = data.getInt("errorCode");

                    if (0 == errorCode) // 0表示激活成功
                    {
                        AnalyticsReporter.sendEvent(
                                SetupPasswordActivity.this,
                                "Register",
                                "Register_SetupPassword_ActivationDevice_Success",
                                null,0);
                        // Kept until the super-password broadcast arrives, because that receiver
                        // needs the userID and publicUserID from this bundle to finish the
                        // registration path.
                        pendingBundle = data;
                        setupSuperPassword();
                    } else {
                        AnalyticsReporter.sendEvent(
                                SetupPasswordActivity.this,
                                "Register",
                                "Register_SetupPassword_ActivationDevice_Fail",
                                String.valueOf(errorCode),0);
                        handleActivationError(errorCode);
                    }

                    break;

                case 100000:
                    Bundle b = msg.getData();
                    ClientConnectedIndication c = (ClientConnectedIndication) b.getSerializable("connect");
                    // Connection results count only when the ping was started from this screen
                    // (waitingPing); then the flow resumes at the step the path needs.
                    if (c.result == 0) // 连接成功，则继续登陆或注册用户
                    {

                        AnalyticsReporter.sendEvent(
                                SetupPasswordActivity.this,
                                "Register",
                                "Register_SetupPassword_Connect_Success",
                                null,0);

                        if (waitingPing) {
                            if (activityName != null
                                    && activityName.equals("ActivateActivity")) {
                                setupSuperPassword();
                            } else {
                                registerDevice();
                            }
                        }
                    }
                    break;

                case 100002:
                    Bundle b2 = msg.getData();
                    int result = b2.getInt("errorCode");

                    if (loadingDialog != null && loadingDialog.isShowing()) {

                        loadingDialog.dismiss();

                    }

                    // Only error codes -1, -2 and -99 count as a failed connect; other codes just
                    // close the loading dialog.
                    if (result == -1 || result == -2 || result == -99) {

                        AnalyticsReporter.sendEvent(
                                SetupPasswordActivity.this,
                                "Register",
                                "Register_SetupPassword_Ping_Fail",
                                String.valueOf(result),0);
                        handleConnectFailure();
                    }

                    break;

                case 5:
                    // If the activity is already closing, no next screen is launched and no event
                    // is reported.
                    if (isFinishing()) {
                        return;
                    } else {
                        if (loadingDialog != null && loadingDialog.isShowing()) {

                            loadingDialog.dismiss();


                        }
                    }

                    AnalyticsReporter.sendEvent(
                            SetupPasswordActivity.this,
                            "Register",
                            "Register_SetupPassword_Register_Finish",
                            null,0);

                    // Message 5 is sent by initAppDataInBackground once kexinData.init has
                    // finished; the main screen is opened and this one closed.
                    startNextActivity();
                    finish();
                    break;

                case 16:
                    if (loadingDialog != null && loadingDialog.isShowing()) {

                        loadingDialog.dismiss();

                    }
                    AnalyticsReporter.sendEvent(
                            SetupPasswordActivity.this,
                            "Register",
                            "Register_SetupPassword_Activation_TimeOut",
                            null,0);

                    // An activation timeout ends the flow with the timeout dialog; the user has to
                    // press continue again to retry.
                    showMessageDialog(10);
                    break;


                case 19:
                    AnalyticsReporter.sendEvent(
                            SetupPasswordActivity.this,
                            "Register",
                            "Register_SetupPassword_Connect_TimeOut",
                            null,0);
                    // A connect timeout is handled like a failed ping and counts toward
                    // connectFailCount.
                    handleConnectFailure();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays registered for the whole
     * life of the screen.
     */
    private void registerSuperPasswordReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                "ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE");
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(superPasswordReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(superPasswordReceiver, intentFilter);
        }
    }

    private void setupSuperPassword() {
        // Sends the typed login password as the super password; the outcome comes back later as
        // the SET_SUPERPASSWORD_REWRITE broadcast handled by superPasswordReceiver.
        SuperPasswordSetup.setupSuperPassword(client, jucore, password, this);
        AnalyticsReporter.sendEvent(
                SetupPasswordActivity.this,
                "bind email",
                "注册设置超级密码接口请求",
                null,0);
        AnalyticsReporter.sendEvent(
                SetupPasswordActivity.this,
                "Register",
                "Register_SetupPassword_SetSuperPassword",
                null,0);

    }

    /**
     * 接收超级密码发送回来的消息
     */
    private BroadcastReceiver superPasswordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE"
                    .equals(intent.getAction())) {
                //errorCode
                int errorCode = intent.getIntExtra("errCode", -1);
                switch (errorCode) {
                    case 0:
                    // 0 and 80860 both count as success: the super-password flags are saved, then
                    // the flow continues. ActivateActivity goes straight to saving the user; the
                    // register path first applies the ids kept in pendingBundle.
                    case 80860: {
                        SettingDao.saveSetting(
                                PreferenceKeys.hasSuperPasswordKey,
                                true,
                                AppDataManager.peekInstance().getContext());
                        SuperPassword.setSuperPasswordEnabled(true);
                        SuperPassword.setLoginPasswordAsSuperPassword(true);
                        if (activityName != null
                                && activityName.equals("ActivateActivity")) {
                            saveUserAndLogin(password, confirmPassword);
                        } else {
                            handleActivationData(pendingBundle);
                        }
                        AnalyticsReporter.sendEvent(
                                SetupPasswordActivity.this,
                                "bind email",
                                "注册成功",
                                null,0);

                        AnalyticsReporter.sendEvent(
                                SetupPasswordActivity.this,
                                "Register",
                                "Register_SetupPassword_SetSuperPassword_Success",
                                null,0);

                        break;
                    }

                    // For 80862 only the ActivateActivity path carries on to save the user and log
                    // in; on the register path nothing further happens here.
                    case 80862:
                        if (activityName != null
                                && activityName.equals("ActivateActivity")) {
                            saveUserAndLogin(password, confirmPassword);
                        }
                        break;
                    default:
                        // Any other code ends the flow with the timeout dialog after hiding the
                        // loading dialog.
                        Logger.debug("SetupPasswordActivity", "errorCode = " + errorCode);
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        showMessageDialog(10);
                        AnalyticsReporter.sendEvent(
                                SetupPasswordActivity.this,
                                "bind email",
                                "注册时设置超级密码接口返回失败",
                                null,0);
                        AnalyticsReporter.sendEvent(
                                SetupPasswordActivity.this,
                                "Register",
                                "Register_SetupPassword_SetSuperPassword_Fail",
                                String.valueOf(errorCode),0);
                        break;
                }

            }
        }
    };

    /**
     * Handle number input
     */
    private android.view.View.OnClickListener numberClickListener = new View.OnClickListener() {

        //将点击事件处理，变成focus.text的部分处理
        @Override
        public void onClick(View v) {
            // Each key of the number pad carries its label as its tag: a digit, "delete" or
            // "down".
            String number = (String) v.getTag();
            StringBuffer tempbuffer = new StringBuffer();
            String followBuffer = "";
            String tempStr = "";
            View focus = getCurrentFocus();

            // Keys only edit the two password fields; with focus anywhere else the tap is logged
            // and ignored.
            if (focus != passwordEdit && focus != confirmPasswordEdit) {
                Logger.warn("SetupPasswordActivity", "number Click onClick wrong");
            } else {

                // The text is split at the cursor into tempStr (before) and followBuffer (after).
                // For example, "1234" with the cursor at 2 gives "12" and "34".
                int cursor = ((EditText) focus).getSelectionEnd();
                tempStr = ((EditText) focus).getText().toString().substring(0, cursor);
                int followCursor = ((EditText) focus).getText().length();

                if (followCursor > cursor) {
                    followBuffer = ((EditText) focus).getText().toString().substring(cursor, followCursor);

                }

                tempbuffer.append(tempStr);
                // "down" rewrites nothing; only setSelection below runs, with the cursor
                // unchanged.
                if (number.equals("down")) {
                    // only the cursor is restored
                } else if ("delete".equals(number)) {
                    // Removes the character just left of the cursor. With "1234" and the cursor at
                    // 2, the text becomes "134" and the cursor moves to 1. At position 0 nothing
                    // changes.
                    if (tempStr.length() > 0) {
                        tempStr = tempbuffer.substring(0, tempbuffer.length() - 1);
                        tempbuffer.setLength(0);
                        tempbuffer.append(tempStr);
                        cursor = cursor > 0 ? cursor - 1 : cursor;
                        tempbuffer.append(followBuffer);
                        ((EditText) focus).setText(tempbuffer.toString());
                    }
                } else {
                    // Inserts only while the current length is below the field's maximum. With
                    // "1234" and the cursor at 2, pressing 5 gives "12534" and the cursor moves to
                    // 3.
                    if (FileUtil.getMaxLength(((EditText) focus)) > (tempStr.length() + followBuffer.length())) {
                        tempbuffer.append(number).append(followBuffer);

                        cursor = cursor + 1;
                        ((EditText) focus).setText(tempbuffer.toString());
                    }
                }
                ((EditText) focus).setSelection(cursor);
            }
        }
    };


    private View.OnLongClickListener numberLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            String number = (String) v.getTag();
            View focus = getCurrentFocus();

            // A long press on "delete" clears the whole focused field. The cast assumes the focus
            // is an EditText, and returning false leaves the event unconsumed.
            if (number.equals("delete")) {
                ((EditText) focus).setText("");
            }
            return false;
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.password_back_btn:
                    AnalyticsReporter.sendEvent(
                            SetupPasswordActivity.this,
                            "Register",
                            "Register_SetupPassword_Back",
                            null,0);
                    KeyboardUtil.hideKeyboard(SetupPasswordActivity.this);

                    // Back just closes this screen; no registration state is sent to the server.
                    SetupPasswordActivity.this.finish();
                    break;

                case R.id.password_recover_account_done_textview:
                // The recover-done text (ActivateActivity path) and the continue button start the
                // same checks; taps within 2000 ms of the last one are ignored.
                case R.id.password_continue_btn:
                    if (DoubleClickGuard.isFastClickWithin(2000)) {
                        break;
                    }

                    password = passwordEdit.getText().toString();
                    confirmPassword = confirmPasswordEdit.getText().toString();
                    // The name is trimmed, so a name made only of spaces counts as empty and shows
                    // dialog 11.
                    userName = nameEdit.getText().toString().trim();

                    if (StringUtil.isEmpty(userName)) {

                        AnalyticsReporter.sendEvent(
                                SetupPasswordActivity.this,
                                "Register",
                                "Register_SetupPassword_NameEmptyError",
                                null,0);
                        showMessageDialog(11);
                        break;
                    }

                    /**
                     * 检查输入的密码是否符合规则:
                     * 1. 两次输入是否一致;
                     * 2. 密码是否有效;
                     */
                    if (!validatePasswords(password, confirmPassword)) {
                        AnalyticsReporter.sendEvent(
                                SetupPasswordActivity.this,
                                "Register",
                                "Register_SetupPassword_InputPasswordError",
                                null,0);

                        // validatePasswords has already shown its own toast or dialog, so only the
                        // analytics event is sent here.
                        break;
                    }

                    // Dialog 2 shows the password back to the user; its OK button starts
                    // startActivationFlow.
                    showMessageDialog(2);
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

        // Read before initViews, which calls equals on it, so the "activity" extra must be
        // present.
        activityName = getIntent().getStringExtra("activity");
        Logger.debug("lastActivityName", "lastActivityName========" + activityName);
        setContentView(R.layout.setup_login_password);

        // initViews must run before initData, because initData attaches the adapter to the grid
        // that initViews looks up.
        initViews();
        initData();
        registerSuperPasswordReceiver();


    }

    /**
     * Runs on the main thread, either from a handler message or posted by a ping thread. Failures
     * 1 and 2 show dialog 5 with a retry; from the third on, connectState becomes 4 and dialog 6
     * is shown.
     */
    private void handleConnectFailure() {
        if (!this.isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            connectFailCount++;
            if (connectFailCount > 2) {
                AppDataManager.peekInstance().connectState = 4;
                showMessageDialog(6);

            } else {
                showMessageDialog(5);

            }
        }

    }

    /**
     * Runs on a worker thread because Ping blocks. connectState is 3 while pinging, 1 once Connect
     * is issued to the best server and port, and 0 after errors -1 or -2. Any other error code
     * leaves it at 3 and posts nothing.
     */
    private void connectWithPing12s() {
        AppDataManager.peekInstance().connectState = 3;
        PingRespond pingRespond2 = client.Ping(12000);
        if (pingRespond2.errorCode == 0) {
            AnalyticsReporter.sendEvent(
                    SetupPasswordActivity.this,
                    "Register",
                    "Register_SetupPassword_Ping_Success",
                    null,0);

            AppDataManager.peekInstance().connectState = 1;
            // Connect only starts the connection; its result arrives later as handler message
            // 100000.
            client.Connect(pingRespond2.bestServerPing, pingRespond2.nPort);
        } else if (pingRespond2.errorCode == -1
                || pingRespond2.errorCode == -2) {

            AnalyticsReporter.sendEvent(
                    SetupPasswordActivity.this,
                    "Register",
                    "Register_SetupPassword_Ping_Fail",
                    String.valueOf(pingRespond2.errorCode),0);

            AppDataManager.peekInstance().connectState = 0;
            // The failure dialog is posted to handler so it is built on the UI thread, not on the
            // ping thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleConnectFailure();
                }
            });
        }
    }

    /**
     * Retry used by the OK button of dialog 5: the same steps as connectWithPing12s with a 10000
     * timeout and no analytics events.
     */
    private void connectWithPing10s() {
        AppDataManager.peekInstance().connectState = 3;
        PingRespond pingRespond = client.Ping(10000);
        if (pingRespond.errorCode == 0) {
            AppDataManager.peekInstance().connectState = 1;
            client.Connect(pingRespond.bestServerPing,
                    pingRespond.nPort);
        } else if (pingRespond.errorCode == -1
                || pingRespond.errorCode == -2) {
            AppDataManager.peekInstance().connectState = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleConnectFailure();
                }
            });
        }

    }

    /**
     * State 0 is what a failed ping writes, so the flow pings first. Any other state sends the
     * next request at once on the existing connection.
     */
    private boolean isConnectionIdle() {
        return kexinData.connectState == 0;
    }

    /**
     * Activation result bundle that waits here until the super password has been set; read by
     * superPasswordReceiver.
     */
    private Bundle pendingBundle;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }



    private void initViews() {
        passwordEdit = (EditText) findViewById(R.id.password_edittext);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        // Both password fields mask their text; setting the default typeface first keeps the
        // masked text from taking another font.
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        confirmPasswordEdit = (EditText) findViewById(R.id.password_confirm_edit);
        confirmPasswordEdit.setTypeface(Typeface.DEFAULT);
        confirmPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
        nameEdit = (EditText) findViewById(R.id.password_name_edittext);

        // Long-press is turned off on both password fields, so their text cannot be selected from
        // a long press.
        passwordEdit.setLongClickable(false);
        confirmPasswordEdit.setLongClickable(false);


        continueButton = (Button) findViewById(R.id.password_continue_btn);
        continueButton.setOnClickListener(buttonClickListener);
        backButton = (Button) findViewById(R.id.password_back_btn);
        backButton.setOnClickListener(buttonClickListener);
        loadingDialog = new LoadingDialog(this);

        // A device being re-activated (ActivateActivity) cannot step back from this screen.
        if (activityName.equals("ActivateActivity")) {
            backButton.setVisibility(View.GONE);
        }

        numberGrid = (NumberGridView) findViewById(R.id.password_number_gridview);
        // The custom number pad is hidden, so the fields are edited through their own input.
        numberGrid.setVisibility(View.GONE);

        recoverDoneText = (TextView) findViewById(R.id.password_recover_account_done_textview);
        recoverDoneText.setOnClickListener(buttonClickListener);


        recoverTipLayout = (LinearLayout) findViewById(R.id.password_recover_account_tip_relativelayout);
        setupTipText = (TextView) findViewById(R.id.setup_login_tip_textview);

        // For re-activation, the recover tip and the recover-done text replace the continue button
        // and setup tip. Both controls use the same click path.
        if ("ActivateActivity".equals(activityName)) {
            recoverDoneText.setVisibility(View.VISIBLE);
            recoverTipLayout.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
            setupTipText.setVisibility(View.GONE);
        }


    }

    private void initData() {
        // Reads the extra again with the same value that onCreate stored.
        activityName = getIntent().getStringExtra("activity");  // activation type

        jucore = Jucore.getInstance();
        client = jucore.getClientInstance();

        kexinData = AppDataManager.getInstance(this);
        userSession = kexinData.getOrCreateUserSettings();
        // inRegistering stays true for the life of this screen and is cleared in onDestroy.
        kexinData.inRegistering = true;

        numberPadAdapter = new NumberGridAdapter(this, numberClickListener, numberLongClickListener);
        numberGrid.setAdapter(numberPadAdapter);

        // userInfo must be loaded here, because registerDevice, handleActivationData and
        // saveUserAndLogin all read its phoneCode, domainName or region.
        loadUserInfo();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new callback is registered on every resume and removed in onPause, so client events
        // reach handler only while this screen is in front.
        MyClientInstCallback callback = new MyClientInstCallback(this);
        callback.registHandler(handler);
        jucore.registInstCallback(callback);

    }

    @Override
    protected void onDestroy() {
        kexinData.inRegistering = false;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();

        // Pairs with registerSuperPasswordReceiver in onCreate.
        unregisterReceiver(superPasswordReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
    }

    /**
     * Start activation process
     */
    private void startActivationFlow() {
        // New users (WelcomeActivity, SetupActivity) register the device; ActivateActivity
        // re-activates an existing account. Any other name does nothing here.
        if (activityName != null && activityName.equals("WelcomeActivity")
                || (activityName != null && activityName.equals("SetupActivity"))) {

            if (FileUtil.isNetworkAvailable(this)) // check for network availability
            {
                if (isConnectionIdle()) {
                    // Tells message 100000 to continue with registerDevice once the connection
                    // started by this ping comes up.
                    waitingPing = true;
                    AnalyticsReporter.sendEvent(
                            SetupPasswordActivity.this,
                            "Register",
                            "Register_SetupPassword_Ping",
                            null,0);
                    new Thread() {
                        @Override
                        public void run() {
                            connectWithPing12s();
                        }
                    }.start();

                } else {
                    // A connection is already up, so registration is sent directly and no ping is
                    // done.
                    registerDevice();
                    AnalyticsReporter.sendEvent(
                            SetupPasswordActivity.this,
                            "bind email",
                            "输入账号密码完成后，点击继续按钮事件",
                            null,0);
                }
            } else {
                if (loadingDialog != null
                        && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                AnalyticsReporter.sendEvent(
                        SetupPasswordActivity.this,
                        "Register",
                        "Register_SetupPassword_Network_Poor",
                        null,0);

                FileUtil.showNetworkError(this);
            }
        } else if (activityName != null
                && activityName.equals("ActivateActivity")) // registered user activates this device
        {
            AnalyticsReporter.trackOnce(SetupPasswordActivity.this,
                    "activation_phoneno_ga",
                    "Activation",
                    "input_user_info_&phoneno_activated",
                    null);

            if (FileUtil.isNetworkAvailable(this)) {
                if (isConnectionIdle()) {
                    // Here message 100000 will continue with setupSuperPassword instead of
                    // registerDevice.
                    waitingPing = true;
                    new Thread() {
                        @Override
                        public void run() {
                            connectWithPing12s();
                        }
                    }.start();
                } else {
                    setupSuperPassword();
                }
            } else {
                if (loadingDialog != null
                        && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                FileUtil.showNetworkError(this);
            }
        }
    }

    // Step 1. Register device
    private void registerDevice() {
        // Loads or creates a 2048-bit RSA key pair. Its public key, Base64-encoded, goes out with
        // RegisterDevice.
        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
        // A 2048-bit RSA key pair must exist before the public key is read and sent with
        // RegisterDevice.
        cryptoKeyManager.ensureRsaKeyPair(2048, this);
        String publicKeyExponents = cryptoKeyManager.getPublicKeyBase64();
        IClientInstance client = jucore.getClientInstance();
        RegisterCmd registerCmd = new RegisterCmd();
        // phoneCode must be a plain number; Integer.parseInt throws on anything else.
        registerCmd.countryCode = Integer.parseInt(userInfo.phoneCode);

        registerCmd.areaCode = 0;
        registerCmd.deviceOSVer = Build.VERSION.SDK;
        registerCmd.deviceName = Build.DISPLAY;

        AnalyticsReporter.trackOnce(SetupPasswordActivity.this,
                "activation_deviceid_ga",
                "Activation",
                "input_user_info_&deviceid_activating",
                null);

        // The model name gets a "Pad_" or "Phone_" prefix depending on FileUtil.isPad.
        if (FileUtil.isPad(SetupPasswordActivity.this)) {
            registerCmd.deviceModel = "Pad_" + Build.MODEL;
        } else {
            registerCmd.deviceModel = "Phone_" + Build.MODEL;
        }

        if (SharedStringHolder.value == null) {
        }
        registerCmd.osType = 2;
        registerCmd.wholephoneNum = null;
        registerCmd.reaskActiveCode = 0;
        registerCmd.enum_activecode_through = 0;
        registerCmd.enum_activecode_language = 0;
        registerCmd.publicKey = publicKeyExponents;


        // Each command takes the next cookie and tag from CmdCookieAndTag. The server's answer
        // arrives as handler message 1 with returnedActiveCode.
        client.RegisterDevice(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), registerCmd);
        AnalyticsReporter.sendEvent(
                SetupPasswordActivity.this,
                "Register",
                "Register_SetupPassword_Register_Device",
                null,0);
    }

    /**
     * Set only when a ping was started from this screen; message 100000 acts on a connection only
     * while it is true.
     */
    private boolean waitingPing;

    // Step 2. Activate device, we need activation code
    private void activateDevice(int returnedActiveCode) {
        ActivationCmd obj = new ActivationCmd();
        obj.confirmCode = returnedActiveCode;
        obj.enum_pushProvider = PushManager.pushProvider;
        obj.pushMsgToken = PushManager.getPushToken();

        // Set before the request is sent, so the reply (message 2) cannot arrive while the guard
        // is still false.
        activationSent = true;
        if (!StringUtil.isEmpty(obj.pushMsgToken)) {
            // Records that a non-empty push token went out with the activation request.
            AppDataManager.pushTokenSynced = true;


        }
        client.ActivationDevice(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), obj);

        AnalyticsReporter.sendEvent(
                SetupPasswordActivity.this,
                "Register",
                "Register_SetupPassword_ActivationDevice",
                null,0);

    }

    public void handleActivationData(Bundle b) {
        long userId = b.getLong("userID");
        long kexinId = b.getLong("publicUserID");

        // If either id is zero or negative, nothing is saved and the flow does not reach the login
        // step.
        if (userId <= 0 || kexinId <= 0) {
        } else {
            userSession.kexinId = kexinId;
            userSession.userId = userId;
            // The Jucore client gets the server user id as well, so later commands run as this
            // user.
            jucore.myUserId = userSession.userId;
            // domainName and phoneCode are written both to PreferenceKeys and to SettingDao.
            PreferenceKeys.putString2("domainName",
                    "" + userInfo.domainName, this);
            PreferenceKeys.putString2("phoneCode",
                    "" + userInfo.phoneCode, this);
            SettingDao.saveSetting("domainName", "" + userInfo.domainName, this);
            SettingDao.saveSetting("phoneCode", "" + userInfo.phoneCode, this);
            saveUserAndLogin(password, confirmPassword);

        }
    }

    /**
     * Only hides the loading dialog and logs; errorCode is not shown, and the user stays on this
     * screen to try again.
     */
    public void handleActivationError(int errorCode) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        Logger.debug("SetupPasswordActivity", "doActivateFailed");
    }


    /**
     * Captured when continue is tapped and read again later by the receiver and
     * handleActivationData, after the asynchronous steps finish.
     */
    private String password;
    private String confirmPassword;
    private String userName;
    MessageDialog dialog;

    /**
     * The last step of both paths. The local account must be saved first, because every later step
     * reads getCurrentUserId for its storage and settings.
     */
    private void saveUserAndLogin(String validLoginPassword,
                                  String confirmLoginPassword) {
        // Save the user's region
        userSession.setRegion(userInfo);

        // save user and login password
        if (saveFirstUser(validLoginPassword, confirmLoginPassword)) {
            // save usage report
            saveUsageStats();

            //Create default albums.
            createDefaultAlbums(AppDataManager.peekInstance().getCurrentUserId());
            //Create Direction for document
            createDocumentDirs(AppDataManager.peekInstance().getCurrentUserId());

            // The record directory is cleared and rebuilt for this user (see createDataDirs).
            createDataDirs(AppDataManager.peekInstance().getCurrentUserId());
            ChatPersonalSetDao.insertDefaultSet(this, AppDataManager.peekInstance().getCurrentUserId());
            MarketUtil.resetMarketTimes(this);

            PreferenceKeys.putBoolean2("directLogin", false, this);

            PreferenceKeys.putBoolean2("enterValut", false, this);
            PreferenceKeys.putInt2("audioNumber", 0, this);
            PreferenceKeys.putString2("RegistTime", DateUtil.formatDate(new Date(System.currentTimeMillis())), this);
            PreferenceKeys.putBoolean2("showTip", false, this);


            // Lock-screen images are cleared before the defaults are inserted, so defaults are not
            // duplicated.
            LockScreenTable.clearLockScreenImages(SetupPasswordActivity.this);
            LockScreenTable.insertDefaultLockScreenImages(SetupPasswordActivity.this);
            LargeFileCrypto.createAppDir();

            // Login on server during the process of registration.
            LoginCmd loginCmd = new LoginCmd();
            loginCmd.enum_PRESENCE = 2;
            loginCmd.presenceMessage = "";
            userSession.isVisible = true;
            // Logs in with presence 2 and cookie and tag 0; the request uses the user id set
            // during activation.
            client.Login(0, 0, loginCmd);

            AnalyticsReporter.sendEvent(
                    SetupPasswordActivity.this,
                    "Login",
                    "Login",
                    null,0);


            AnalyticsReporter.sendEvent(
                    SetupPasswordActivity.this,
                    "Register",
                    "Register_SetupPassword_Login",
                    null,0);


            if (!StringUtil.isEmpty(userSession.mobile)) {

                PreferenceKeys.putInt2("uploadContactsUserId",
                        kexinData.getCurrentUserId(), this);

            }

            // Finishes on a worker thread; its message 5 is what opens the main screen.
            initAppDataInBackground();
            // Protect login password with super password
            SuperPassword.protectMainPassword(validLoginPassword, client);

            FileUtil.clearCache(this);
        } else {

            AnalyticsReporter.sendEvent(
                    SetupPasswordActivity.this,
                    "Register",
                    "Register_SetupPassword_SaveFirstUser_Fail",
                    null,0);

            // On failure only a log line is written; the loading dialog stays open and no next
            // screen is started.
            Logger.info("SetupPasswordActivity", "saveUser fail");
        }

    }

    private void initAppDataInBackground() {
        new Thread() {
            public void run() {
                // kexinData.init runs on a worker thread. Message 5 is sent only after it returns,
                // so startNextActivity never starts before the data is ready.
                kexinData.init();
                handler.sendEmptyMessage(5);
            }
        }.start();
    }

    /**
     * Load the local country information.
     */
    private void loadUserInfo() {

        // Country comes from PhoneUtil.getLocalCountry and supplies phoneCode, domainName and the
        // region.
        userInfo = PhoneUtil.getLocalCountry(this);

    }

    /**
     * Show dialog according to the passed errorCode
     */
    protected void showMessageDialog(int errorCode) {
        // Any dialog still on screen is closed first, so at most one message dialog is shown at a
        // time. Nothing new is shown while the activity is finishing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (!this.isFinishing()) {
            dialog = new MessageDialog(this);
            switch (errorCode) {
                case 2:
                    // The confirm dialog shows the trimmed password text so the user can check it
                    // before registering.
                    String passwordText = passwordEdit.getText().toString().trim();
                    dialog.setTitle(R.string.setup_password_confirm_title);
                    dialog.setMessage(getString(
                            R.string.setup_password_confirm_message, passwordText));
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.setPositiveButton(R.string.ok,
                            new android.view.View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Taps on the positive button within 2000 ms of the last one
                                    // are ignored, so the flow cannot start twice.
                                    if (DoubleClickGuard.isFastDoubleClickOnButton(2000, R.id.kexin_dialog_positive_button)) {
                                        return;
                                    }
                                    Logger.debug("SetupPasswordActivity", "onClick()");
                                    loadingDialog.show();
                                    // The loading dialog cannot be cancelled. Later branches of
                                    // the flow close it on failure, timeout or finish.
                                    loadingDialog.setCancelable(false);

                                    AnalyticsReporter.sendEvent(
                                            SetupPasswordActivity.this,
                                            "Register",
                                            "Register_SetupPassword_Confirm",
                                            null, 0);


                                    startActivationFlow();
                                }
                            }
                    );
                    dialog.show();
                    break;


                case 4:
                    dialog.setTitle(R.string.net_error_title);
                    dialog.setMessage(R.string.net_error);
                    dialog.setSinglePositiveButton(R.string.ok,
                            null);
                    dialog.show();
                    break;
                case 5:
                    dialog.setTitle(R.string.net_error_title2);
                    dialog.setMessage(R.string.net_error2);
                    dialog.setSinglePositiveButton(R.string.ok,
                            new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The retry ping blocks, so it runs on its own thread; its
                                    // failure comes back through handler.post.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            connectWithPing10s();
                                        }
                                    }.start();
                                }
                            }
                    );
                    dialog.show();
                    break;

                case 6:
                    dialog.setTitle(R.string.net_error_title2);
                    dialog.setMessage(R.string.net_error3);
                    dialog.setNegativeButton(R.string.ok, null);
                    // Shown after three or more connect failures; both buttons only close the
                    // dialog.
                    dialog.setPositiveButton(R.string.report, null);
                    dialog.show();
                    break;

                case 7:
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.password_acitivity_password_error_tip);
                    dialog.setSinglePositiveButton(R.string.ok,
                            null);
                    dialog.show();
                    break;

                case 8:
                    dialog.setTitle(R.string.info);
                    dialog.setMessage(R.string.password_lenght_error_content1);

                    dialog.setSinglePositiveButton(R.string.ok,
                            null);
                    dialog.show();
                    break;

                case 9:
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.password_not_match);
                    dialog.setSinglePositiveButton(R.string.ok,
                            null);
                    dialog.show();

                    break;

                case 10:
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    dialog.setSinglePositiveButton(R.string.ok,
                            null);
                    dialog.show();
                    break;

                case 11:
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.password_name_error);
                    dialog.setSinglePositiveButton(R.string.ok,
                            null);
                    dialog.show();

                    break;


                default:
                    break;
            }
        }

    }

    private void startNextActivity() {

        // Triggers the first-use reminders and the one-time activation events before the main
        // screen opens.
        SecretaryNotifier.triggerFirstUseReminders(this);

        AnalyticsReporter.trackFirstRun(this, "Active");
        AnalyticsReporter.trackOnce(SetupPasswordActivity.this,
                "AllMarkets_Activate_ga",
                "Activation",
                "success_acivate_start_main_activity",
                null);

        KeyboardUtil.hideKeyboard(this);
        // Set register result
        kexinData.activated = true;
        AppDataManager.newUserFlag = true;
        GuideManager.markPrivateNumberGuideShown();
        Logger.debug("SetupPasswordActivity", "startNextActivity()");
        // MainActivity is launched unless a market period is active and alreadyStarted is true.
        if (!MarketUtil.isMarketPeriod() || !this.alreadyStarted) {

            SingletonHelper.getInstance().trackEvent(this, "Activation");
            // 注册成功
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("newCustomer", true);
            startActivity(intent);

        }
        // Every activity on the stack is finished, including the welcome or setup screens that led
        // here.
        ActivityStack.getInstance().finishAll();

        // 全局初始化联系人缓存
        PinyinHelper.loadPinyinIndex(getApplicationContext());

    }

    /**
     * 保存首次注册的第一个用户
     *
     * @param validLoginPassword   the login password to store
     * @param confirmLoginPassword the confirmed login password
     */
    private boolean saveFirstUser(String validLoginPassword, String confirmLoginPassword) {
        boolean result = true;
        ProfileDetail user;

        // Save salted hashed login password
        LocalKeyManager localKeyManager = new LocalKeyManager();
        // A new owner key is generated. The login password is stored in two forms: encrypted with
        // salt in thumbnail, and as a double hash in name.
        localKeyManager.generateOwnerKey();
        byte[] saltedOwnerKey = localKeyManager.encryptSaltedPassword(validLoginPassword);
        CryptoIdentifier ci = new CryptoIdentifier();
        String loginIdentifier = ci.computeDoubleHash(validLoginPassword);
        user = new ProfileDetail();
        user.sortOrder = 1;
        // flags holds the server's public id narrowed to int; sortOrder 1 and displayName "main"
        // mark this account as the main one.
        user.flags = (int) userSession.kexinId;
        user.name = loginIdentifier;
        user.thumbnail = saltedOwnerKey;
        user.displayName = "main";
        result = AccountStore.saveAccount(user, this);
        Logger.info("SetupPasswordActivity", "result=======" + result);
        if (result) {

            // groupId is read back after saveAccount; a value of 0 is treated as a failed save, so
            // nothing else is written.
            if (user.groupId != 0) {
                Logger.debug("SetupPasswordActivity", "user.id=======" + user.groupId);
                // currentUserId is written here, and the later steps in saveUserAndLogin rely on
                // it.
                PreferenceKeys.putInt2(
                        "currentUserId", user.groupId, this);
                PreferenceKeys.putString2(PreferenceKeys.loginPasswordTypeKey, passwordType, this);
                localKeyManager.addFirstUserKey(user.groupId);

                userSession.nickName = userName;

                userSession.saveIfAbsent(this);
                kexinData.mainPassword = validLoginPassword;
                kexinData.savedPassword = validLoginPassword;
                // The cloud password is MD5 applied twice to the login password, computed by the
                // client instance.
                kexinData.cloudPassword = Jucore.getInstance().getClientInstance()
                        .MD5Digest(Jucore.getInstance().getClientInstance().MD5Digest(validLoginPassword));

                CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
                // RSA keys are set up again under the new user, after its owner key has been
                // added.
                cryptoKeyManager.initRsaKeys(this);

            } else {
                result = false;
            }

        }
        return result;
    }

    public void createDefaultAlbums(int userId) {

        // create default album for camera capture
        Album model = new Album();
        model.albumName = "Default Album";
        model.albumType = 1;
        model.authorityId = userId;
        model.defaultFlag = 1;
        AlbumDao.insertAlbum(model, this);
        LargeFileCrypto.resetDir();

        // create default album for video capture
        Album videoModel = new Album();
        videoModel.albumName = "Default Video Album";
        videoModel.albumType = 4;
        videoModel.authorityId = userId;
        videoModel.defaultFlag = 1;
        AlbumDao.insertAlbum(videoModel, this);
        LargeFileCrypto.resetSecondaryDir();
    }

    public void createDataDirs(int userId) {

        String path = StoragePaths.recordDir;
        File dataFolder = new File(path);
        // An existing record directory is emptied, not kept, so nothing from an earlier install is
        // left. A missing one is created.
        if (dataFolder.exists()) {
            FileUtil.clearDirectory(new File(path));
        } else {
            dataFolder.mkdirs();
        }
        // Adds a per-user temp folder; for user 7 this is recordDir/7/temp.
        if (!new File(path + "/" + String.valueOf(userId) + "/temp").exists()) {
            new File(path + "/" + String.valueOf(userId) + "/temp").mkdirs();
        }

    }

    public void createDocumentDirs(int userId) {
        String path = StoragePaths.docDir;
        File dataFolder = new File(path);
        // The document root is emptied first; then "My Document" and "temp" are created under the
        // user id, for example docDir/7/My Document.
        if (dataFolder.exists()) {
            FileUtil.clearDirectory(new File(path));
        }
        File f = new File(path + "/" + String.valueOf(userId) + "/My Document");
        f.mkdirs();
        File docF2 = new File(path + "/" + String.valueOf(userId) + "/temp");
        if (!docF2.exists()) {
            docF2.mkdirs();
        }
    }

    private boolean validatePasswords(String validPassword,
                                      String confirmPassword) {
        boolean result = false;
        // A toast is shown only when both fields are empty. If just one is empty, the check below
        // reports a mismatch with dialog 9.
        if (StringUtil.isEmpty(validPassword)
                && StringUtil.isEmpty(confirmPassword)) {
            // password and confirm password should not be null
            Toast.makeText(SetupPasswordActivity.this,
                    R.string.password_acitivity_password_notnull,
                    Toast.LENGTH_SHORT).show();
            result = false;
        } else {
            if (!validPassword.equals(confirmPassword)) {
                // password and confirm password should be same
                showMessageDialog(9);
                result = false;
            } else {
                /* Check the user password for invalid value. */
                if (!StringUtil.isLengthInRange(validPassword)
                        || !StringUtil.isLengthInRange(confirmPassword)) {
                    showMessageDialog(7);
                    result = false;
                } else {
                    // Only digits gives "digit" and anything else "mix": "1234" becomes digit,
                    // "ab12" becomes mix.
                    if (PrivateNumberUtils.isDigitsOnly(validPassword)) {
                        passwordType = "digit";
                    } else {
                        passwordType = "mix";
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    private void saveUsageStats() {
        Logger.debug("SetupPasswordActivity",
                "kexinData.getUserInfo().isNULL"
                        + (kexinData.getCurrentUser() == null));
        // Skipped when no current user is set, so no login record is written.
        if (kexinData.getCurrentUser() != null) {

            UsageStats usageStats = new UsageStats();
            // The record is filled with zero counters, the current date-time, the main account's
            // sortOrder and the current user id.
            usageStats.deviceId = DateUtil.getCurrentDateTime();
            usageStats.messageSendNum = 0;
            usageStats.photoSendNum = 0;
            usageStats.phoneCallTime = 0.0;
            usageStats.accountName = "";
            usageStats.callCount = kexinData.getCurrentAccount().sortOrder;
            usageStats.smsCount = kexinData.getCurrentUserId();
            usageStats.location = new GeoPoint("(0.0,0.0)");
            // The row id returned by saveSuccessLogin is kept as userId on the same object, and
            // kexinData gets that object.
            long usageStatsId = SuccessLoginTable.saveSuccessLogin(usageStats, this);
            usageStats.userId = usageStatsId;
            kexinData.setLoginStats(usageStats);
        }
    }
}
