/*
 * Runs the first screen of a super-password reset. The user enters an email, which is compared
 * with the locally bound email, verified with the server through CheckActivaterUser, and then used
 * to request secret questions before moving to the next screen. Server callbacks reach
 * ActivityHandler as Messages through a client-instance callback registered in onResume. The
 * secret-question result comes back as a broadcast to gpsHintReceiver, which is registered in
 * onResume and unregistered in onPause. When the app is disconnected, connectToServer pings on a
 * worker thread and connects, and the connected indication then starts the email check because
 * connectPending was set.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class ReSetSuperPasswordFirstActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in initViews. Shown while a request is in flight and dismissed by every result path,
     * by handleConnectionError and in onDestroy.
     */
    private LoadingDialog loadingDialog = null;
    private TextView nextStepTextView;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText confirmEditText;
    private TextView titleTextView;
    private TextView forgotEmailTextView;
    private TextView alertTitleTextView;
    private TextView alertEmailTextView;

    private Jucore jucore;
    private IClientInstance clientInstance;
    private UserProfile userAccount;
    private AppDataManager appState = null;
    private boolean pending = false;
    /**
     * Filled from the userID that message 27 returns after a successful email check.
     */
    private long userId;
    /**
     * The email last sent to the server. sendEmailCheck and sendLowerCaseEmailCheck overwrite it,
     * so after a lowercase retry it holds the lowercased form, and that form is hashed in
     * requestSecretQuestions and saved on success.
     */
    private String email;
    /**
     * Bound email read from SettingDao when Next is tapped; an empty value lets any valid email
     * through.
     */
    private String savedEmail;
    private String fromSource;

    /**
     * Counts connection errors for the whole life of the activity and is only ever incremented.
     * From the third error on, the retry dialog is replaced by the final error dialog.
     */
    private int failureCount = 0;
    /**
     * Gates both the retryRunnable post on a successful connect indication and the work done for
     * message 5.
     */
    private boolean retryEnabled = false;
    /**
     * Set by the Next button before connectToServer, so that a later successful connected
     * indication (message 100000) runs sendEmailCheck.
     */
    private boolean connectPending = false;

    /**
     * Passed as the package argument of both CheckActivaterUser calls.
     */
    private final String appPackage = "com.kexing.im";

    /** check which step */
    private int checkStep = 0;
    /**
     * Receives the server callback messages registered in onResume and also runs the Runnables
     * that connectToServer posts. It is built in a field initializer on the UI thread, so both
     * kinds of work end up on that thread.
     */
    Handler handler = new ActivityHandler(this);;
    /**
     * Turns a post into message 5, so the retry goes through the same handleMessage checks as
     * every other event.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run () {
            Message msg = handler.obtainMessage();
            msg.what = 5;
            handler.sendMessage(msg);
        }
    };

    /**
     * Holds the activity only through a SoftReference and drops any message once that reference is
     * cleared or the activity is finishing. This keeps callbacks arriving after close from
     * touching views.
     */
    private static class ActivityHandler extends Handler {
        private SoftReference<ReSetSuperPasswordFirstActivity> activityRef;

        public ActivityHandler(ReSetSuperPasswordFirstActivity activity) {
            this.activityRef = new SoftReference<ReSetSuperPasswordFirstActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReSetSuperPasswordFirstActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            MessageDialog dialog;
            switch (msg.what) {
                // connection failed
                case 19:
                    activity.handleConnectionError();
                    AnalyticsReporter.sendEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                    break;

                // client connected indication
                case 100000: {
                    Bundle bundle = msg.getData();
                    ClientConnectedIndication connectIndication = (ClientConnectedIndication) bundle.getSerializable("connect");
                    // A result of 0 means the connection is up; any other value only shows the
                    // timeout dialog and leaves failureCount and loadingDialog untouched.
                    int result = connectIndication.result;
                    if (result == 0) {
                        if (activity.retryEnabled) {
                            activity.handler.postDelayed(activity.retryRunnable, 0L);
                        }
                        if (activity.connectPending) {
                            activity.sendEmailCheck();
                        }
                    } else {
                        AnalyticsReporter.sendEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                        MessageDialog dialog1 = new MessageDialog(activity);
                        dialog1.setTitle(R.string.timeout_title);
                        dialog1.setMessage(R.string.timeout_content);
                        dialog1.setSinglePositiveButton(R.string.ok, null);
                        dialog1.show();
                    }
                    break;
                }

                // network error indication
                case 100002:
                    // Only error codes -1, -2 and -99 are treated as connection failures; every
                    // other code falls through with no effect.
                    int errorCode = msg.getData().getInt("errorCode");
                    if (errorCode == -1
                            || errorCode == -2
                            || errorCode == -99) {
                        activity.handleConnectionError();
                        AnalyticsReporter.sendEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                    }

                    break;

                // result of the activated user check
                case 27:

                    // A non-zero arg1 means the email check failed. At checkStep 1 the same
                    // address is retried in lowercase; at step 2 the user gets the "not your
                    // email" dialog.
                    if (msg.arg1 != 0) {
                        if (1 == activity.checkStep) {
                            activity.sendLowerCaseEmailCheck();
                        } else {
                            if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                                activity.loadingDialog.dismiss();
                            }
                            activity.showMessageDialog(0);
                        }
                        return;
                    }
                    long userID = msg.getData().getLong("userID");
                    activity.userId = userID;
                    // Compares the server's user ID with the locally stored one. A stored id of 0
                    // accepts any returned ID, while a stored 42 against a returned 57 rejects the
                    // email.
                    long myId = activity.appState.getOrCreateUserSettings().userId;
                    if (myId != userID && myId != 0) {
                        if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                            activity.loadingDialog.dismiss();
                        }
                        activity.showMessageDialog(0);
                    } else {
                        // Stored before requestSecretQuestions, which falls back to
                        // appState.userId when the client reports a user ID of 0.
                        activity.appState.userId = userID;
                        activity.appState.email = activity.email;
                        activity.requestSecretQuestions();
                    }

                    break;

                // retry request posted by retryRunnable
                case 5:
                    if (activity.retryEnabled) {
                        activity.appState.email = activity.email;
                        activity.requestSecretQuestions();
                    }

                    break;
                // request timed out
                case 16:
                    // Handles a request timeout by closing the spinner, showing the timeout dialog
                    // and reporting an analytics event; failureCount is not changed here.
                    if (!activity.isFinishing()) {
                        if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                            activity.loadingDialog.dismiss();
                        }

                        dialog = new MessageDialog(activity);
                        dialog.setTitle(R.string.timeout_title);
                        dialog.setMessage(R.string.timeout_content);
                        dialog.setSinglePositiveButton(R.string.ok, null);
                        dialog.show();

                        AnalyticsReporter.sendEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.reset_super_password_first_step);

        // initViews must come first, because initTexts sets text on views that initViews looks up.
        initViews();
        initTexts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so the receiver is only active while this
        // screen is in the foreground.
        registerGpsReceiver();

        // Both callback types route server events into the same handler; which one is used depends
        // only on AppPackageUtil.isVaultApp.
        if (AppPackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback receiveMessageCallback = new MyVaultClientInstCallback(this);
            receiveMessageCallback.registHandler(handler);
            jucore.registInstCallback(receiveMessageCallback);
        } else {
            MyClientInstCallback receiveMessageCallback = new MyClientInstCallback(this);
            receiveMessageCallback.registHandler(handler);
            jucore.registInstCallback(receiveMessageCallback);
        }

        clientInstance = jucore.getClientInstance();
    }

    /**
     * Hashes the decimal string of each index from 0 to 19 with MD5 twice and returns the first
     * index whose double hash equals the argument. For example, i = 3 is tested as MD5(MD5("3")).
     * When nothing matches it returns 0, so a miss cannot be told apart from index 0.
     */
    protected int findQuestionIndex(String string) {
        int findIndex = 0;
        for (int i = 0; i < 20; i++) {
            String str = clientInstance.MD5Digest(i + "");
            String strMd5 = clientInstance.MD5Digest(str);
            if (strMd5.equals(string)) {
                findIndex = i;
                break;
            }
        }

        return findIndex;
    }

    private void initViews() {
        nextStepTextView = (TextView) findViewById(R.id.reset_super_password_first_step_next_step);
        emailEditText = (EditText) findViewById(R.id.reset_super_password_email_first_step_edittext);
        KeyboardUtil.hideKeyboard(this, passwordEditText);
        KeyboardUtil.hideKeyboard(this, confirmEditText);

        titleTextView = (TextView) findViewById(R.id.reset_super_password_first_step_title_textview);

        nextStepTextView.setOnClickListener(this);

        Intent intent = getIntent();

        // Launch extra "from" is kept in fromSource.
        fromSource = intent.getStringExtra("from");

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        forgotEmailTextView = (TextView) findViewById(R.id.reset_superpwd_forgot_email_textview);

        forgotEmailTextView.setOnClickListener(this);
        forgotEmailTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        alertTitleTextView = (TextView) findViewById(R.id.reset_super_password_first_step_alert_title_tv);
        alertEmailTextView = (TextView) findViewById(R.id.reset_super_password_first_step_alert_title_tv_email);

    }

    private void registerGpsReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET.SECURE_QUESTION_GPS_HINT");
        registerReceiver(gpsHintReceiver, filter);
    }

    private void initTexts() {
        appState = AppDataManager.getInstance(this);
        userAccount = appState.getOrCreateUserSettings();

        // Two flags choose the title. isResetFlow picks the 5104 strings over the 5283 strings,
        // and an active super password or the setup flow picks the "rewrite" variant of either.
        if (appState.isResetFlow) {

            if (SuperPassword.isSuperPasswordActive() || appState.isSetupFlow) {
                titleTextView.setText(getResources().getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
            } else {
                titleTextView.setText(getResources().getString(R.string.Key_5104_master_password_login_box_warning_2_link));
            }

        } else {
            if (SuperPassword.isSuperPasswordActive() || appState.isSetupFlow) {
                titleTextView.setText(getString(R.string.rewrite_Key_5283_forget_master_password));
            } else {
                titleTextView.setText(getString(R.string.Key_5283_forget_master_password));
            }
        }

        Intent intent = getIntent();
        intent.getLongExtra("kexinId", 0);
        intent.getLongExtra("userID", 0);

        // Assigned here in onCreate, so it is already set when onResume registers callbacks on it.
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        // With an active super password or in the setup flow, the email hint line and the
        // forgot-email link are hidden and the alert title asks for the master email.
        if (SuperPassword.isSuperPasswordActive() || appState.isSetupFlow) {
            alertEmailTextView.setVisibility(View.GONE);
            alertTitleTextView.setText(getString(R.string.rewrite_Key_5296_enter_master_email));
            forgotEmailTextView.setVisibility(View.GONE);
        } else {
            alertTitleTextView.setText(getString(R.string.Key_5188_forget_master_password_note));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.reset_super_password_first_step_back_btn:
            this.finish();
            break;

        case R.id.reset_super_password_first_step_next_step: {
            // Ignores taps that follow too quickly, so two email checks are not sent at once.
            if (DoubleClickGuard.isFastDoubleClick())
                break;

            email = emailEditText.getText().toString().trim();

            if (isValidEmail(email)) {
                savedEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, ReSetSuperPasswordFirstActivity.this);
                if (!StringUtil.isEmpty(savedEmail) && !email.equals(savedEmail)
                        && !email.toLowerCase().equals(savedEmail.toLowerCase())) {
                    showMessageDialog(0);
                } else {
                    // Only connectState 0 counts as disconnected. States 3 (ping in progress), 1
                    // and 4 send the check directly.
                    if (isDisconnected()) {
                        Logger.debug("SetAccountPasswordActivity", "connectToServer");
                        Log.e("hohe", "1");
                        connectPending = true;
                        // 12000 is the ping timeout. The loading dialog is not shown on this path;
                        // the check starts from the connected indication.
                        connectToServer(12000);
                    } else {

                        loadingDialog.show();
                        sendEmailCheck();
                    }

                }
            } else {
                ToastUtil.show(this, R.string.my_account_login_email_tip);
                AnalyticsReporter.sendEvent(this, "bind email", "忘记密码_输入的邮箱无效", null, 0);
            }

            break;
        }

        case R.id.reset_superpwd_forgot_email_textview: {
            showMessageDialog(10);
            break;
        }

        }
    }

    /**
     * Builds a dialog for ids 0, 4, 5, 6 and 10 and does nothing once the activity is finishing.
     * Any other id builds a dialog that is never shown. Only dialog 5 has a button action, which
     * retries the connection; dialog 6's buttons have no listeners.
     */
    private void showMessageDialog(int id) {
        if (isFinishing()) {
            return;
        }
        MessageDialog dialog = new MessageDialog(this);
        switch (id) {
        case 0:
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.Key_5251_not_your_email);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
            break;
        case 4:
            dialog.setTitle(R.string.my_account_login_connection_out);
            dialog.setMessage(R.string.my_account_login_connection_check);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
            break;
        case 5:
            dialog.setTitle(R.string.net_error_title2);
            dialog.setMessage(R.string.net_error2);
            dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryConnect();
                }
            });
            dialog.show();
            break;
        case 6:
            dialog.setTitle(R.string.net_error_title2);
            dialog.setMessage(R.string.net_error3);
            dialog.setNegativeButton(R.string.ok, null);
            dialog.setPositiveButton(R.string.report, null);
            dialog.show();
            break;

        case 10: {
            dialog.setTitle(R.string.Key_5298_what_email);
            dialog.setMessage(R.string.Key_5297_that_email);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
            break;
        }

        default:
            break;
        }
    }

    /**
     * Sends the MD5 of the email as last verified, together with the client's user ID or, if that
     * is 0, the one stored from message 27. The answer arrives later as the
     * SECURE_QUESTION_GPS_HINT broadcast.
     */
    private void requestSecretQuestions() {
        loadingDialog.show();
        String emailmd5 = clientInstance.MD5Digest(email);
        long userId = clientInstance.GetUserID();
        if (userId == 0) {
            userId = appState.userId;
        }
        Logger.debug("getGpsHintAndQuestionByEmail", "emailMd5:" + emailmd5 + " userId:" + userId);

        clientInstance.getSecretQuestions(0, 11, emailmd5, userId);
    }

    private BroadcastReceiver gpsHintReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string must match the one used in registerGpsReceiver. The spinner is
            // dismissed for every matching broadcast, whatever errCode it carries.
            if ("ws.cysano.im.model.constant.GET.SECURE_QUESTION_GPS_HINT".equals(intent.getAction())) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // A missing errCode reads as -1 and lands in the default case, so only the spinner
                // is dismissed.
                int result = intent.getIntExtra("errCode", -1);
                switch (result) {
                case 0:

                    // The question arrives double-hashed, so it is mapped back to an index by
                    // findQuestionIndex. The verified email is persisted under linkEmailFlag only
                    // on this success path.
                    String md5 = intent.getStringExtra("extra_question");
                    int questionIndex = findQuestionIndex(md5);
                    appState.questionIndex = questionIndex;
                    SettingDao.saveSetting(PreferenceKeys.linkEmailFlag, email, ReSetSuperPasswordFirstActivity.this);

                    // An enabled super password or the setup flow goes straight to the second
                    // reset screen. Otherwise the GPS hint is decoded and the user is sent to the
                    // geo-fence chooser. Both screens use request code 2, which onActivityResult
                    // handles.
                    if (SuperPassword.isSuperPasswordEnabled() || appState.isSetupFlow) {
                        
                        Intent intent1 = new Intent(ReSetSuperPasswordFirstActivity.this, ReSetSuperPasswordSecondActivity.class );
                        startActivityForResult(intent1, 2);
                        AnalyticsReporter.sendEvent(ReSetSuperPasswordFirstActivity.this, "bind email", "忘记密码_验证安全问题成功", null, 0);

                    } else {
                        String encodeAnswer = intent.getStringExtra("extra_gps_hint");

                        // The hint is URL-safe Base64 without line wraps and is decrypted with
                        // KexinApp.encodedKeyData. new String uses the platform default charset,
                        // which is UTF-8 on Android.
                        byte[] bytesEncode = Base64.decode(encodeAnswer, Base64.URL_SAFE | Base64.NO_WRAP);

                        AesCipher cryptoS = new AesCipher();
                        byte[] answer = cryptoS.decrypt(bytesEncode, KexinApp.encodedKeyData);
                        String gpsHint = new String(answer);

                        appState.gpsHint = gpsHint;
                        Intent intent1 = new Intent(ReSetSuperPasswordFirstActivity.this,
                                SuperPasswordSetupGeoFenceChooseActivity.class);
                        intent1.putExtra("from", "resetpwd");
                        intent1.putExtra("gpshint", gpsHint);
                        intent1.putExtra("questionIndex", questionIndex);
                        startActivityForResult(intent1, 2);

                    }

                    break;
                // email is not bound to this account
                case 80854: {
                    showMessageDialog(0);
                    AnalyticsReporter.sendEvent(ReSetSuperPasswordFirstActivity.this, "bind email", "忘记密码_这个邮箱没有与帐号绑定", null, 0);
                    break;
                }

                // GPS question not found
                case 80857: {
                    ToastUtil.show(ReSetSuperPasswordFirstActivity.this, "GPS question not Found");
                    AnalyticsReporter.sendEvent(ReSetSuperPasswordFirstActivity.this, "bind email", "忘记密码_安全问题等信息不存在", null, 0);
                    break;
                }

                default:
                    break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the window goes away, since a dialog still showing on a
        // destroyed activity causes a leaked-window error.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 2:
            // A RESULT_OK from either follow-up screen is passed on to this screen's caller and
            // closes it, so the reset chain unwinds. Any other result leaves this screen open for
            // another try.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }

        default:
            break;
        }
    }

    private boolean isValidEmail(String email) {
        String regExp = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    private void connectToServer(final int timeout) {
        // State becomes 3 before the ping, then 1 on success or 0 on -1 and -2. Any other ping
        // error leaves it at 3, so isDisconnected stays false.
        AppDataManager.getInstance().connectState = 3;

        final IClientInstance instance = clientInstance;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ping blocks for up to the timeout on this worker thread. Its result is posted to
                // handler, so Connect and the dialogs run on the UI thread. The outcome of Connect
                // arrives later as message 100000.
                final PingRespond pingRespond = instance.Ping(timeout);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pingRespond.errorCode == 0) {
                            AppDataManager.getInstance().connectState = 1;
                            instance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
                        } else if (pingRespond.errorCode == -1
                                || pingRespond.errorCode == -2) {
                            AppDataManager.getInstance().connectState = 0;
                            handleConnectionError();
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Errors one and two show the retry dialog (5). From the third on, connectState is set to 4
     * and the final error dialog (6) is shown. Nothing happens if the activity is finishing.
     */
    private void handleConnectionError() {
        if (!this.isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            failureCount++;
            if (failureCount > 2) {
                AppDataManager.getInstance().connectState = 4;
                showMessageDialog(6);
            } else {
                showMessageDialog(5);
            }
        }
    }

    private boolean isDisconnected() {
        return appState.connectState == 0;
    }

    @Override
    protected void onPause() {
        // After these unregistrations, server callbacks and the question broadcast are no longer
        // delivered to this screen until onResume registers them again.
        super.onPause();
        jucore.unRegistInstCallback();
        unregisterReceiver(gpsHintReceiver);
    }

    /**
     * Uses a shorter 10000 timeout than the first attempt. connectPending keeps its earlier value,
     * so a successful reconnect runs the email check only if Next had set it.
     */
    private void retryConnect() {
        loadingDialog.show();
        connectToServer(10000);
    }

    /**
     * Re-reads and trims the field instead of using the email field value, and checkStep 1 tells
     * message 27 that a lowercase retry is still possible. The country code must be a numeric
     * phone code, because Integer.parseInt throws on anything else.
     */
    private void sendEmailCheck() {
        checkStep = 1;
        String mDeviceID = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
        String emailS = emailEditText.getText().toString().trim();
        appState.email = emailS;
        email = emailS;
        Logger.debug("checkEmailUser", "emailS" + emailS);
        Integer countryCode = Integer.parseInt(PhoneUtil.getLocalCountry(this).phoneCode);
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1, countryCode, mDeviceID,
                appPackage, emailS);
        AnalyticsReporter.sendEvent(this, "bind email", "忘记密码_下一步验证邮箱接口", null, 0);

    }

    /**
     * Same request as sendEmailCheck but with the address lowercased and checkStep set to 2, so
     * another failure ends the flow. No analytics event is sent from this step.
     */
    private void sendLowerCaseEmailCheck() {
        checkStep = 2;
        String mDeviceID = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
        String emailS = emailEditText.getText().toString().trim().toLowerCase();
        appState.email = emailS;
        email = emailS;
        Logger.debug("checkEmailUser", "check 2 emailS" + emailS);
        Integer countryCode = Integer.parseInt(PhoneUtil.getLocalCountry(this).phoneCode);
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1, countryCode, mDeviceID,
                appPackage, emailS);
    }
}
