/*
 * Drives the screen where the user enters the numeric activation code sent to a phone number,
 * either for a new registration or, when the intent's linkPhone extra equals "linkPhone", for
 * binding a number to the current account. A code arrives either through a broadcast that fills it
 * in and submits it at once, or through the on-screen number keypad and the continue button; both
 * paths end in submitActivationCode, which sends an activation command through the client instance
 * and shows a wait dialog. The handler is handed to the instance callback registered in onResume,
 * and its what 2 case either passes a successful result to handleActivationData and then
 * navigateAfterActivation, or shows an error dialog. A self-rescheduling message 3 drives the
 * countdown that sets codeExpired, which decides whether resending is offered and which dialog
 * texts appear. The receiver and the callback are registered in onResume and removed in onPause,
 * so they are only active while the screen is in front.
 */
package ws.cysano.im.ui.login_registe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.push.PushManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.AccountCleaner;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.adapter.NumberGridAdapter;
import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.NumberGridView;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.SharedStringHolder;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Screen state lives in these fields, and the single Handler below processes countdown ticks,
 * delayed prompts and client-instance results on the UI thread.
 */
public class ActivateActivity extends BaseActivity implements OnClickListener {
    private static String TAG = "ActivateActivity";
    private TextView explainTextView;
    private EditText codeEditText;
    private Button continueButton;
    private Button backButton;
    private RelativeLayout questionLayout;
    private TextView newCodeTextView;
    private TextView timeTextView;
    private ProgressBar progressBar;
    private AppDataManager appState = null;

    /** 尝试发送验证码次数 */
    private int sendCount;
    /** 倒计时计数器 */
    private int countdown = 0;
    /**
     * Becomes true once the countdown runs past zero, or at once when the stored registration
     * count is already 2 or more; it enables the resend link and switches dialogs 3 and 5 to their
     * variants 4 and 6.
     */
    private boolean codeExpired;
    /** 数字键盘 */
    private NumberGridView numberGridView;
    /** 键盘适配器 */
    private NumberGridAdapter keypadAdapter;
    /** 提示Dialog */
    private MessageDialog dialog;
    /**
     * Built in initData from "+", the country phone code, a space and the formatted number, and
     * inserted into the explanation text and several dialog messages.
     */
    private String displayNumber;
    private String phoneNum;
    private UserProfile userData;
    /**
     * Only read in the linkPhone path, where it is passed unchanged to
     * ActivatePrimaryPhoneNumberWithDevice.
     */
    private String wholePhoneNumber;
    /**
     * Set to -1 when the binding intent lacks it; requestActivationCode turns negative values into
     * 0, while submitActivationCode passes the stored value.
     */
    private int areaCode;
    private Jucore jucore;
    private IClientInstanceBase clientInstance;
    /**
     * Read from the intent extra whose key is linkPhone; every branch compares it with the literal
     * "linkPhone", and null means plain registration.
     */
    private String action;
    /**
     * Counts every non-empty code submitted with the continue button, right or wrong; codes filled
     * in from the broadcast are not counted.
     */
    private int wrongCodeCount = 0;
    /**
     * Set when a code arrives by broadcast or when the delayed prompt (message 4) fires; while it
     * is false, onStop schedules that prompt.
     */
    private boolean codeReceived;
    /**
     * Set by requestActivationCode and tested in the handler's what 1 case.
     */
    private boolean requesting = false;
    private LoadingDialog waitDialog;

    /** 号码序号，用于统计各号码的注册次数 */
    private int numIndex;

    private Country country; // 准备要注册的国家
    /**
     * Holds a successful activation result while dialog 16 asks the user to confirm re-activating
     * an already registered number; the dialog's one button hands it to handleActivationData.
     */
    private Bundle pendingBundle;

    /**
     * Called from each onResume and paired with safeUnregister in onPause, so one registration is
     * active at a time.
     */
    public void registerCodeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_ACTIVE_CODE);
        registerReceiver(codeReceiver, intentFilter);
    }

    /**
     * Increments the stored counter for number index 0, 1 or 2; any other index leaves every
     * counter unchanged. Example: index 1 with Number2Regist at 1 stores 2, so the next opening of
     * this screen skips the countdown.
     */
    private void saveRegistCount(int numIndex2) {
        if (numIndex2 == 0) {
            PreferenceKeys.putInt2("Number1Regist", PreferenceKeys.getInt2("Number1Regist", this) + 1, this);
        } else if (numIndex2 == 1) {
            PreferenceKeys.putInt2("Number2Regist", PreferenceKeys.getInt2("Number2Regist", this) + 1, this);
        } else if (numIndex2 == 2) {
            PreferenceKeys.putInt2("Number3Regist", PreferenceKeys.getInt2("Number3Regist", this) + 1, this);
        }
    }

    /**
     * Applies a successful activation: reports the number in the background, marks push
     * registration, stores search blocking and country settings, updates the profile, then
     * navigates. Missing longs read as 0 and a missing boolean as false, so a bundle without IDs
     * skips the profile update.
     */
    public void handleActivationData(Bundle data) {
        long userID = data.getLong("userID");
        long publicUserID = data.getLong("publicUserID");
        boolean hasRegist = data.getBoolean("hasRegist");

        notifyServer();
        // hasPushToken is set by submitActivationCode when a non-empty token went out with the
        // activation command.
        if (AppDataManager.hasPushToken) {
            PushManager.setPushRegistered(this, true);
        }

        // 国家码为1时屏蔽"搜索我"，其他国家不屏蔽
        if (country.phoneCode.equals("1")) {
            // The flag is saved locally and also sent through the client instance with cookie and
            // tag 0.
            PreferenceKeys.putBoolean2("BlockSearchMe", true, this);
            Jucore.getInstance().getClientInstance().BlockSearchMe(0, 0, true);
        } else {
            PreferenceKeys.putBoolean2("BlockSearchMe", false, this);
            Jucore.getInstance().getClientInstance().BlockSearchMe(0, 0, false);
        }

        // Both the preference store and the settings table receive the domain and phone code;
        // concatenating with an empty string writes the text null if a field is null.
        PreferenceKeys.putString2("domainName", country.domainName + "", this);
        PreferenceKeys.putString2("phoneCode", country.phoneCode + "", this);
        SettingDao.saveSetting("domainName", country.domainName + "", this);
        SettingDao.saveSetting("phoneCode", country.phoneCode + "", this);

        // Binding a number keeps the existing user IDs; only the mobile field changes before
        // navigation.
        if (action != null && action.equals("linkPhone")) {
            userData.mobile = phoneNum;
            navigateAfterActivation();
            return;
        }

        // Both IDs must be positive for the profile and Jucore.myUserId to change; otherwise
        // navigation still happens with the old profile.
        if (userID > 0 && publicUserID > 0) {
            userData.mobile = phoneNum;
            userData.kexinId = publicUserID;
            userData.userId = userID;
            Jucore.myUserId = userData.userId;
            // For a number registered before, the current user's local friend data is cleared
            // first, then switch-account messages go out for the new user ID.
            if (hasRegist) {
                resetUserState();
                notifyUserId(userData.userId);
            }
        }

        navigateAfterActivation();
    }

    /**
     * The engine error code is not inspected; only codeExpired chooses between the
     * first-registration text (5) and the re-registration text (6).
     */
    public void handleActivationError(int engineErrorCode) {
        if (!codeExpired) {
            showMyDialog(5);
        } else {
            showMyDialog(6);
        }
    }

    /**
     * Runs once per message 3. While not expired it shows the value, decrements it and posts the
     * next message 3 one second later; expiry is set on the tick that takes 0 to -1, so the
     * following tick swaps the timer for the resend link and posts nothing, ending the chain.
     * Example: from 15 the screen shows 15 down to 0 and the link appears after about 16 seconds.
     */
    public void updateCountdown() {
        if (codeExpired) {
            String code = getString(R.string.activate_get_newcode);
            // Underlined blue text marks the resend link; onClick acts on it only while
            // codeExpired is true.
            newCodeTextView.setText(Html.fromHtml("<u>" + code + "</u>"));
            newCodeTextView.setTextColor(Color.BLUE);
            newCodeTextView.setVisibility(View.VISIBLE);
            timeTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            newCodeTextView.setVisibility(View.GONE);
            timeTextView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            timeTextView.setText(countdown + "");
            countdown--; // 计数器减一
            // Posted before the expiry check so the expired branch gets one more tick to switch
            // the UI.
            handler.sendEmptyMessageDelayed(3, 1000L);
            if (countdown == -1) {
                codeExpired = true;
            }
        }
    }

    /**
     * 重置用户状态
     */
    private void resetUserState() {
        // Nothing is cleared when no user is current. Friends are removed through the friend list,
        // then the friend index is cleared for the current user ID, which still refers to the
        // account before notifyUserId runs.
        if (appState.getCurrentUser() != null) {

            FriendList friendList = appState.getFriends();
            if (friendList != null) {
                friendList.removeAllFriends(this);
            }

            int userId = appState.getCurrentUserId();
            appState.getFriendIndex().clearAll(userId);
        }
    }

    /**
     * Forwards the new user ID to AccountCleaner; handleActivationData calls it right after
     * resetUserState.
     */
    private void notifyUserId(long userID2) {
        AccountCleaner.sendSwitchAccountMessages(userID2, this);
    }

    /**
     * 注册成功后导航到下一个页面
     */
    private void navigateAfterActivation() {
        // 判断数据库中是否已有账号
        int accountCount = AccountStore.getUserCount(this);
        // Each branch either fills this intent or returns after showing a dialog; the intent
        // started at the end carries the extra activity set to TAG.
        Intent intent = new Intent();

        // Binding path: the profile is made visible and checked against the database, activation
        // is no longer pending, and MainActivity is opened on the friends tab with the account
        // screen requested.
        if (action != null && action.equals("linkPhone")) {
            userData.isVisible = true;
            userData.existsInDatabase(this);
            appState.activationPending = false;
            // The contact-upload owner is recorded only when the profile now holds a mobile
            // number.
            if (!StringUtil.isEmpty(userData.mobile)) {
                PreferenceKeys.putInt2("uploadContactsUserId", appState.getCurrentUserId(), this);
            }

            intent.setClass(this, MainActivity.class);
            // finishAll on ActivityStack runs before startActivity below, so MainActivity is
            // started after the stacked activities were told to finish.
            ActivityStack.getInstance().finishAll();
            intent.putExtra("toFriends", true);
            intent.putExtra("enterMyAccountActivity", true);
        } else {
            // With an account in the local store the user logs in directly with presence 2 and an
            // empty presence message; with none, the vault app goes to its password setup and the
            // other app first shows restore dialog 20.
            if (accountCount > 0) { // 如果数据库非空
                LoginCmd loginCmd = new LoginCmd();
                loginCmd.enum_PRESENCE = 2;
                loginCmd.presenceMessage = "";

                clientInstance.Login(0, 0, loginCmd);
                appState.activationPending = false;
                intent.setClass(this, MainActivity.class);
                AnalyticsReporter.sendEvent(this, "Login", "Login", null, 0L);
            } else {
                if (!AppPackageUtil.isVaultApp(this)) { // 不是保险箱的话，显示备份恢复的提示框
                    showMyDialog(20);
                    // Returning here leaves navigation to dialog 20's button, which opens
                    // SetupPasswordActivity.
                    return;
                }

                intent.setClass(this, VaultSetupPasswordActivity.class);
            }
        }
        intent.putExtra("activity", TAG);
        startActivity(intent);
    }

    /**
     * 验证码广播接收者
     */
    private BroadcastReceiver codeReceiver = new BroadcastReceiver() {
        // Accepts only the activation-code action with extras; a non-null code is shown in the
        // field and submitted at once, bypassing the keypad, the continue button and the
        // wrongCodeCount limit.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BroadcastActions.ACTION_ACTIVE_CODE) && intent.getExtras() != null) {
                String code = intent.getExtras().getString("code");
                Logger.info(TAG, "received ActiveCode " + code);
                if (code != null) {
                    AnalyticsReporter.trackOnce(ActivateActivity.this, "Auto_Start_Activate_ga", "Activation", "auto_start_activate", null);
                    codeEditText.setText(code);
                    // Marks the code as received so onStop no longer schedules the delayed prompt.
                    codeReceived = true;
                    submitActivationCode(code);
                }
            }

        }
    };

    /**
     * 跳过设置密码页面
     */
    private void skipToSetupPassword() {
        // Reached from the OK button of dialogs 7, 11 and 13; the next screen depends only on
        // whether the vault app is running, and the extra activity is SetupActivity rather than
        // TAG.
        AnalyticsReporter.trackOnce(this, "skip2_ga", "Activation", "skip_activite_code", null);
        Intent intent = new Intent();
        intent.putExtra("activity", "SetupActivity");

        if (AppPackageUtil.isVaultApp(this)) {
            intent.setClass(this, VaultSetupPasswordActivity.class);
        } else {
            intent.setClass(this, SetupPasswordActivity.class);
        }

        startActivity(intent);
    }

    /**
     * The window feature must be requested before setContentView; views are bound in initViews
     * before initData reads the intent and writes into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activate);
        AnalyticsReporter.trackOnce(this, "Waiting_Access_Code_ga", "Activation", "waiting_access_code", null);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerCodeReceiver();
        // Removing message 4 first means returning within 15 seconds of onStop cancels the delayed
        // prompt.
        handler.removeMessages(4);
        // A new callback wrapping this handler is registered on every resume, matching the
        // unregister in onPause.
        if (AppPackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback vaultClientInstCallback = new MyVaultClientInstCallback(this);
            vaultClientInstCallback.registHandler(handler);
            jucore.registInstCallback(vaultClientInstCallback);
        } else {
            MyClientInstCallback androidClientInstCallback = new MyClientInstCallback(this);
            androidClientInstCallback.registHandler(handler);
            jucore.registInstCallback(androidClientInstCallback);
        }
    }

    /**
     * Only logs the key code; all handling is left to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug("activate", "onkeydown------keyCode=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Logger.debug("activate", "KEYCODE_HOME=====");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 安全地取消广播的接收
     */
    private void safeUnregister(BroadcastReceiver receiver) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets onPause finish even if the registration did not happen.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // receiver未注册时会抛出此异常
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        safeUnregister(codeReceiver);
        // After this, client-instance results stop reaching this handler until the next onResume.
        jucore.unRegistInstCallback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the app-state check passes and no code has arrived, message 4 is posted to show
        // dialog 10 after 15 seconds; onResume or onDestroy removes it.
        if (AppStateUtil.isAppRunningForeground(this, "ActivateActivity")) {
            Logger.debug("activate", "KEYCODE_HOME=====");
            if (!codeReceived) {
                handler.sendEmptyMessageDelayed(4, 15000L);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Cleared here because initData sets it for plain registration.
        appState.activatePageOpen = false;
        // While the countdown runs a message 3 is pending and would keep calling updateCountdown
        // on this destroyed screen, so it is removed.
        if (!codeExpired) {
            handler.removeMessages(3);
        }

        handler.removeMessages(4);
        super.onDestroy();
    }

    private void initViews() {
        explainTextView = (TextView) findViewById(R.id.activate_explain_textview);
        codeEditText = (EditText) findViewById(R.id.activate_code_editview);
        // Long press is turned off and the soft keyboard is suppressed through KeyboardUtil; input
        // comes from the number grid set up in initData.
        codeEditText.setLongClickable(false);
        KeyboardUtil.disableSoftInput(this, codeEditText);

        continueButton = (Button) findViewById(R.id.activate_continue_btn);
        continueButton.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.activate_back_btn);
        backButton.setOnClickListener(this);

        questionLayout = (RelativeLayout) findViewById(R.id.activate_question_imageview);
        questionLayout.setOnClickListener(this);

        newCodeTextView = (TextView) findViewById(R.id.activate_newcode_textview);
        newCodeTextView.setOnClickListener(this);

        timeTextView = (TextView) findViewById(R.id.activate_time_textview);
        progressBar = (ProgressBar) findViewById(R.id.activate_progressBar);
        // The same LoadingDialog serves code submission and resending; handler messages 1, 2 and
        // 16 dismiss it.
        waitDialog = new LoadingDialog(this);
        numberGridView = (NumberGridView) findViewById(R.id.activate_number_gridview);
    }

    private void initData() {
        jucore = Jucore.getInstance();
        appState = AppDataManager.getInstance(this);
        userData = appState.getUserProfile();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        Intent intent = getIntent();
        if (intent != null) {
            // The country extra must be present: its phoneCode is dereferenced right away to build
            // displayNumber.
            country = (Country) intent.getSerializableExtra("country");
            phoneNum = intent.getStringExtra("phoneNum");
            String formatNum = intent.getStringExtra("formatNum");
            displayNumber = "+" + country.phoneCode + " " + formatNum;
            explainTextView.setText(getString(R.string.activate_explain2, displayNumber));

            // NumIndex defaults to 0, the first number's registration counter.
            action = intent.getStringExtra("linkPhone");
            numIndex = intent.getIntExtra("NumIndex", 0);
        }

        if (action != null && action.equals("linkPhone")) { // 绑定号码
            wholePhoneNumber = intent.getStringExtra("wholePhoneNumber");
            // -1 marks a missing area code.
            areaCode = intent.getIntExtra("areaCode", -1);
            continueButton.setVisibility(View.VISIBLE);
        } else {
            continueButton.setVisibility(View.VISIBLE);
            // Only the registration path marks the page open; onDestroy clears it.
            appState.activatePageOpen = true;
        }

        // 注册次数小于2时开始15秒倒计时；否则直接显示获取新激活码
        int registCount = getRegistCount(numIndex);
        // Example: a stored count of 0 or 1 starts a 15-second countdown; at 2 or more the resend
        // link is shown at once and sendCount starts at 1.
        if (registCount < 2) {
            codeExpired = false;
            countdown = 15;
            // Sent without delay so the first value appears immediately; updateCountdown schedules
            // the rest.
            handler.sendEmptyMessage(3);

        } else {
            codeExpired = true;
            sendCount = 1;
            String newCode;
            // Both branches load the same string.
            if (action != null && action.equals("linkPhone")) {
                newCode = getString(R.string.activate_get_newcode); // 绑定号码获取新激活码
            } else {
                newCode = getString(R.string.activate_get_newcode);
            }
            timeTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            newCodeTextView.setText(Html.fromHtml("<u>" + newCode + "</u>"));
            newCodeTextView.setTextColor(Color.BLUE);
            newCodeTextView.setVisibility(View.VISIBLE);

        }

        // The adapter routes key taps to keyClickListener and long presses to
        // keyLongClickListener.
        keypadAdapter = new NumberGridAdapter(this, keyClickListener, keyLongClickListener);
        numberGridView.setAdapter(keypadAdapter);
    }

    /**
     * 获取注册次数
     *
     * @return int 注册次数
     */
    private int getRegistCount(int index) {
        // Reads the counter that saveRegistCount increments for the same index; indexes outside 0
        // to 2 give 0, which starts the countdown.
        int number = 0;
        if (index == 0) {
            number = PreferenceKeys.getInt2("Number1Regist", this);
        } else if (index == 1) {
            number = PreferenceKeys.getInt2("Number2Regist", this);
        } else if (index == 2) {
            number = PreferenceKeys.getInt2("Number3Regist", this);
        }
        return number;

    }

    @Override
    public void onClick(View v) {
        // Any click within 1000 ms of the previous one, as judged by DoubleClickGuard, is dropped
        // for all four buttons.
        if (DoubleClickGuard.isFastClickWithin(1000L)) {
            return;
        }
        switch (v.getId()) {
            case R.id.activate_back_btn:
                finish();
                break;

            case R.id.activate_question_imageview:
                showMyDialog(2);
                break;

            // The link opens resend dialog 9 only once the countdown has expired.
            case R.id.activate_newcode_textview: // 请求激活按钮
                if (codeExpired) {
                    showMyDialog(9);
                }
                break;

            case R.id.activate_continue_btn: // "继续"按钮
                String code = codeEditText.getText().toString().trim();
                // Example: the first five non-empty submissions each go to the server; the sixth
                // and later only show dialog 12, since wrongCodeCount is never reset in this
                // class.
                if (isCodeValid(code)) {
                    wrongCodeCount++;
                    if (wrongCodeCount <= 5) {
                        AnalyticsReporter.trackOnce(this, "Manual_Start_Activate_ga", "Activation", "manual_start_activate", null);
                        submitActivationCode(code); // 提交注册
                    } else {
                        showMyDialog(12);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检测注册码
     */
    private boolean isCodeValid(String code) {
        // Only emptiness is checked; the number format is left to the parse in
        // submitActivationCode. An empty code shows dialog 17 when binding, otherwise 4 after
        // expiry or 3 before it.
        boolean isValid = true;
        if (StringUtil.isEmpty(code)) { // 如果注册码为空
            if (action != null && action.equals("linkPhone")) { // 如果是绑定
                showMyDialog(17);
            } else {
                if (codeExpired) {
                    showMyDialog(4);
                } else {
                    showMyDialog(3);
                }
            }
            isValid = false;
        }
        return isValid;
    }

    /**
     * Any visible dialog is dismissed first, so at most one dialog from this method is on screen,
     * and nothing new is built once the activity is finishing. An id without a case leaves a new
     * dialog that is never shown.
     */
    protected void showMyDialog(int id) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (isFinishing()) {
            return;
        }
        dialog = new MessageDialog(this);
        switch (id) {
            // Cases 3 to 6 differ only in title and message texts; their negative button finishes
            // this activity.
            case 3: // 没有激活码（首次注册）
                dialog.setTitle(R.string.activate_no_code_tip);
                dialog.setMessage(getString(R.string.activate_no_code_content, displayNumber));
                dialog.setNegativeButton(R.string.setup_wrong_number, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
                break;

            case 4: // 没有激活码（重新注册）
                dialog.setTitle(R.string.activate_no_code_tip);
                dialog.setMessage(getString(R.string.activate_no_code_content1, displayNumber));
                dialog.setNegativeButton(R.string.setup_wrong_number, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
                break;

            case 5: // 激活码错误（首次注册）
                dialog.setTitle(R.string.activate_wrong_code_tip);
                dialog.setMessage(getString(R.string.activate_wrong_code_content, displayNumber));
                dialog.setNegativeButton(R.string.setup_wrong_number, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
                break;

            case 6: // 激活码错误（重新注册）
                dialog.setTitle(R.string.activate_wrong_code_tip);
                dialog.setMessage(getString(R.string.activate_wrong_code_content1, displayNumber));
                dialog.setNegativeButton(R.string.setup_wrong_number, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
                break;

            // Cases 7, 11 and 13 confirm skipping the code and call skipToSetupPassword on OK.
            case 7: // 跳过（重新注册）
                dialog.setTitle(R.string.activate_no_code_tap_tip);
                dialog.setMessage(R.string.activate_no_code_tap_content1);
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.setPositiveButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        skipToSetupPassword();
                    }
                });
                dialog.show();
                break;

            case 11: // 跳过（首次注册）
                dialog.setTitle(R.string.activate_no_code_tap_tip);
                dialog.setMessage(R.string.activate_no_code_tap_content2);
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.setPositiveButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        skipToSetupPassword();
                    }
                });
                dialog.show();
                break;

            case 12: // 输入激活码次数过多
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.activate_wrong_code_content2);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;

            case 17: // 未输入激活码
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.activate_no_code_warn);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;

            case 2: // "点击?"提示
                String content1 = getString(R.string.activate_tip_one);
                dialog.setTitle(R.string.info);
                dialog.setMessage(content1);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.alignMessageLeft();
                dialog.show();
                break;

            case 9: // 重发激活码提示
                dialog.setTitle(R.string.activate_resend_code_tip);
                dialog.setMessage(getString(R.string.activate_resend_code_content, displayNumber));
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.setPositiveButton(R.string.activation_continue, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Without a network the request is not sent and the countdown is not
                        // restarted.
                        boolean isNetworkAvailable = FileUtil.isNetworkAvailable(ActivateActivity.this);
                        if (isNetworkAvailable) {
                            waitDialog.setMessage(getString(R.string.activate_resending_code));
                            waitDialog.show();
                            // A resend restarts a 60-second countdown by clearing codeExpired and
                            // posting message 3; sendCount is never negative here, since it starts
                            // at 0 or 1 and only grows.
                            if (sendCount >= 0 && handler != null) {
                                countdown = 60;
                                handler.sendEmptyMessage(3);
                                codeExpired = false;
                            }
                            // Sent after the countdown restart; the wait dialog stays until a
                            // handler message dismisses it.
                            requestActivationCode();
                        } else {
                            FileUtil.showNetworkError(ActivateActivity.this);
                        }
                    }
                });
                dialog.show();
                break;

            case 10: // 收到激活码后提示
                dialog.setTitle(R.string.activate_received_code_title);
                dialog.setMessage(R.string.activate_received_code_message);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;
            case 13: // 注册失败 是否跳过
                dialog.setTitle(R.string.activate_skip_code_title);
                dialog.setMessage(getString(R.string.activate_skip_code_message));
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.setPositiveButton(R.string.ok, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        skipToSetupPassword();
                    }
                });
                dialog.show();
                break;

            case 14: // 超时提示
                dialog.setTitle(R.string.timeout_title);
                dialog.setMessage(R.string.timeout_content);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;

            case 15: // 已被注册
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.activation_be_regist_message);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;

            case 16: // 重新激活绑定或者 注册只用本号码
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.reactivate_warn_message);
                // Cancellation is turned off, leaving continue as the dialog's one button.
                dialog.setCancelable(false);
                dialog.setSinglePositiveButton(R.string.activation_continue, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleActivationData(pendingBundle);
                    }
                });
                dialog.show();
                break;

            case 20: // 备份恢复提示
                dialog.setTitle(R.string.Key_6569_phone_restore);
                dialog.setMessage(R.string.Key_6570_incomplete_restored);
                // Cancellation is turned off, so the user can leave only through the button that
                // opens SetupPasswordActivity.
                dialog.setCancelable(false);
                dialog.setSinglePositiveButton(R.string.pwd_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivateActivity.this, SetupPasswordActivity.class);
                        intent.putExtra("activity", TAG);
                        startActivity(intent);
                    }
                });

                dialog.show();
                break;

            default:
                break;
        }

    }

    /**
     * Sends a GET with the phone number as a query parameter on a new thread, keeping the network
     * call off the UI thread; nothing is done with the response, and a null phoneNum skips the
     * request.
     */
    private void notifyServer() {
        new Thread() {
            @Override
            public void run() {
                InputStream inputstream = null;
                HttpURLConnection conn = null;
                if (phoneNum != null) {
                    String urlstr = "https://server.example/rc/r/qp?phoneno=" + phoneNum;
                    try {
                        URL url = new URL(urlstr);
                        conn = (HttpURLConnection) url.openConnection();
                        // Only a 3-second read timeout is set.
                        conn.setReadTimeout(3000);
                        conn.setRequestMethod("GET");
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 请求成功的话
                            inputstream = conn.getInputStream();
                            // The body is read into a buffer sized by available() and then
                            // dropped.
                            inputstream.read(new byte[inputstream.available()]);
                        }
                    } catch (Throwable t) {
                        // Any Throwable is logged and ignored; the finally block closes the stream
                        // and disconnects either way.
                        Logger.error(TAG, "accessServer error");
                    } finally {
                        if (inputstream != null) {
                            try {
                                inputstream.close();
                            } catch (IOException e) {
                            }
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }
        }.start();
    }

    public TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(5);
        }
    };

    /**
     * Created during activity construction on the main thread, so every case runs on the UI
     * thread. This class posts what 3 and 4 itself; the same handler is handed to the instance
     * callback in onResume.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 2: { // 激活响应
                    Bundle data = msg.getData();
                    int errorCode = data.getInt("errorCode");
                    waitDialog.dismiss();
                    // errorCode 0 means success; hasRegist true defers handling to confirmation
                    // dialog 16.
                    if (errorCode == 0) { // 激活成功
                        if (data.getBoolean("hasRegist", false)) { // 已注册过，提醒是否继续重新激活
                            pendingBundle = data;
                            showMyDialog(16);
                        } else {
                            handleActivationData(data);
                        }
                    } else {

                        // Error code 60211 shows dialog 15 instead of the wrong-code dialogs from
                        // handleActivationError.
                        if (60211 == errorCode) {
                            AnalyticsReporter.trackOnce(ActivateActivity.this, "Fail_Activate_ga", "Activation", "fail_activate", null);
                            showMyDialog(15);
                            break;
                        }

                        AnalyticsReporter.trackOnce(ActivateActivity.this, "Fail_Activate_ga", "Activation", "fail_activate", null);
                        Logger.info(TAG, "WHAT_OnActivationResponse failed errorCode" + errorCode);
                        handleActivationError(errorCode); //激活失败
                        break;
                    }

                    break;
                }
                case 3: { // 更新倒计时
                    updateCountdown();
                    break;
                }
                // Dismisses the wait dialog and increments the registration counter for numIndex,
                // which decides whether the next visit starts with a countdown.
                case 1: {
                    if (waitDialog != null) {
                        waitDialog.setMessage(null);
                        if (waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                    }

                    saveRegistCount(numIndex);
                    if (!requesting) {
                    }
                    break;
                }
                case 4: // 提示用户当前获取激活码提示
                    // After this fires once codeReceived stays true, so later onStop calls do not
                    // schedule it again.
                    codeReceived = true;
                    showMyDialog(10);
                    Logger.debug(TAG, "showMyDialog===== DIALOG_RECEIVE_CODE");
                    break;
                // Closes the wait dialog and shows timeout dialog 14.
                case 16:
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    showMyDialog(14);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fills a PhoneNumber with the parsed country code cast to short, area code 0 and the local
     * length cast to byte, then asks Jucore's parser for the full number. An empty result falls
     * back to plain concatenation: cc 1 and number 5550100 give 15550100. A non-numeric cc throws
     * NumberFormatException.
     */
    private String buildWholeNumber(String phoneNumber, String cc) {
        String wholeNumber;
        PhoneNumber obj = new PhoneNumber();
        obj.countryCode = (short) Integer.parseInt(cc);
        obj.areacode = 0;
        obj.localNumLen = (byte) phoneNumber.length();
        obj.wholePhoneNum = phoneNumber;

        wholeNumber = jucore.getPhoneNumberParser().BuildWholeNumber(phoneNumber, obj, 1);
        if (wholeNumber.length() == 0) {
            wholeNumber = cc + phoneNumber;
        }
        return wholeNumber;
    }

    /**
     * Asks the server to send a new code. The binding path uses only the number, country code and
     * area code from the built RegisterCmd; registration sends the whole command with device
     * details and the Base64 public key. Each call takes a fresh cookie and tag and increments
     * sendCount.
     */
    private void requestActivationCode() {
        AnalyticsReporter.trackOnce(this, "code2_ga", "Activation", "second_time_to_get_activate_code", null);

        CryptoKeyManager cm = new CryptoKeyManager();
        String publicKeyString = cm.getPublicKeyBase64();

        requesting = true;

        IClientInstance clientInstance2 = jucore.getClientInstance();
        RegisterCmd cmd = new RegisterCmd();
        cmd.countryCode = Integer.parseInt(country.phoneCode);
        // A missing area code (-1) becomes 0.
        cmd.areaCode = areaCode >= 0 ? areaCode : 0;
        cmd.deviceOSVer = Build.VERSION.SDK;
        cmd.deviceName = Build.DISPLAY;

        boolean isTablet = FileUtil.isPad(this);

        // The device model is prefixed with Pad_ or Phone_ according to FileUtil.isPad.
        if (isTablet) {
            cmd.deviceModel = "Pad_" + Build.MODEL;
        } else {
            cmd.deviceModel = "Phone_" + Build.MODEL;
        }
        if (SharedStringHolder.value == null) {
        }
        cmd.osType = 2;
        cmd.wholephoneNum = buildWholeNumber(phoneNum, country.phoneCode);
        cmd.reaskActiveCode = 1;
        cmd.enum_activecode_through = 1;
        cmd.enum_activecode_language = 0;
        cmd.publicKey = publicKeyString;

        if (action != null && action.equals("linkPhone")) {
            clientInstance2.RegisterPrimaryPhoneNumberWithDevice(CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag(), cmd.wholephoneNum, cmd.countryCode, cmd.areaCode, 1); // 重发激活码

        } else {
            clientInstance2.Register(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), cmd);

        }

        sendCount++;
    }

    /**
     * 提交激活码
     */
    private void submitActivationCode(String code) {
        // Builds the activation command from the code and the current push provider and token,
        // shows the wait dialog and sends it with a fresh cookie and tag; handler case 2 handles
        // the result.
        ActivationCmd activationCmd = new ActivationCmd();

        try {
            // A code that is not an int is only logged, and confirmCode keeps whatever value it
            // had while the command is still sent; leading zeros are lost in the parse, so 0123
            // goes out as 123.
            activationCmd.confirmCode = Integer.parseInt(code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activationCmd.enum_pushProvider = PushManager.pushProvider;
        activationCmd.pushMsgToken = PushManager.getPushToken();
        if (!StringUtil.isEmpty(activationCmd.pushMsgToken)) {
            // Recorded so handleActivationData can mark push registration after success.
            AppDataManager.hasPushToken = true;
        }

        // 提交启动服务进度条
        waitDialog.show();
        if (action != null && action.equals("linkPhone")) {
            // Binding sends the parsed code with the number from the intent; registration sends
            // the full command.
            clientInstance.ActivatePrimaryPhoneNumberWithDevice(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(),
                    activationCmd.confirmCode, wholePhoneNumber, Integer.parseInt(country.phoneCode), areaCode);
        } else {
            clientInstance.Activation(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), activationCmd);
        }
    }

    /**
     * Edits the code field at the cursor instead of appending, keeping the text after it. Example:
     * text 1234, cursor at 2 and key 5 give 12 + 5 + 34 = 12534 with the cursor at 3; delete at
     * the same spot gives 134 with the cursor at 1.
     */
    private OnClickListener keyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // 得到点击的键盘编码
            String key = (String) v.getTag();
            StringBuffer sb = new StringBuffer();
            String content2 = "";
            // 得到激活码的长度
            int length = codeEditText.getText().length();
            // Only the selection end is used, so a selected range is not replaced; the text is
            // split at that point.
            int position = codeEditText.getSelectionEnd();
            String content1 = codeEditText.getText().toString().substring(0, position);

            if (length > position) {
                content2 = codeEditText.getText().toString().substring(position, length);
            }
            // 将输入文字之前的内容加入缓存区
            sb.append(content1);
            // down changes no text; the cursor is just set again below.
            if (key.equals("down")) { // "down"键不修改内容

            } else if (key.equals("delete")) { // 当点击"删除键"时
                // Delete with the cursor at the start of the field does nothing.
                if (content1.length() > 0) {
                    // 删除文字输入点之前的字符
                    String reduce1 = sb.substring(0, sb.length() - 1);
                    sb.setLength(0);
                    sb.append(reduce1);
                    position = position > 0 ? position - 1 : position;
                    // 拼接后续内容
                    sb.append(content2);
                    // 显示新的号码到号码输入框
                    codeEditText.setText(sb.toString());
                }

            } else { // 点击数字或者"+"
                // A key is inserted only while the combined length is below the maximum FileUtil
                // reports for the field.
                if (FileUtil.getMaxLength(codeEditText) > content1
                        .length() + content2.length()) { // 未超过最大长度时才能插入数据
                    // 添加选择的键值
                    sb.append(key);
                    // 追加后续内容
                    sb.append(content2);
                    // 文字输入点向后移一位
                    position = position + 1;
                    // 显示新的号码到号码输入框
                    codeEditText.setText(sb.toString());
                }
            }

            // 控制输入文字光标的位置
            if (position <= codeEditText.getText().length() && position >= 0) {
                // setText moves the cursor, so the computed position is restored here; the range
                // check keeps setSelection from throwing IndexOutOfBoundsException.
                codeEditText.setSelection(position);
            }

        }
    };

    /**
     * A long press on delete clears the whole field. Returning false leaves the long press
     * unconsumed, so the view's normal click also runs on release and finds nothing before the
     * cursor to delete.
     */
    private OnLongClickListener keyLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            String key = (String) view.getTag();
            if (key.equals("delete")) {
                codeEditText.setText("");
            }
            return false;
        }
    };
}
