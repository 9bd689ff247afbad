/*
 * Lets the user reactivate a deactivated profile by typing its identifier on an on-screen number
 * keypad. The reactivate button checks the identifier against the current user. A match shows a
 * loading dialog and leads to registration: if the connection state is idle, a worker thread pings
 * and connects first, and the handler starts registration once the connection succeeds; otherwise
 * registration is sent at once. The handler then receives the callbacks that onResume registers.
 * The register response's code is sent back as activation. A successful activation stores the new
 * ids, pushes the profile, wipes local circle, friend and private data, logs in and opens
 * MainActivity. From the fourth mismatched entry on, the dialog blocks input for a wait that
 * doubles with each miss.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Map;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.FriendControlMsgDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.InviteFriendDao;
import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.database3.MyProfileTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.push.PushManager;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.adapter.NumberGridAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.SharedStringHolder;
import ws.cysano.privatecall.R;

/**
 * 重新激活账号
 */
public class ReActivateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shown when a matching identifier is submitted and during retry waits; it is dismissed on
     * failure, on activation success and when a wait ends.
     */
    private LoadingDialog pd;//loading框

    private Button back;//返回
    private Button reactivate;
    private EditText inputEditText;

    private RelativeLayout reactiveLayout;//重激活界面布局

    private AppDataManager userSettings;//本地数据管理类
    private UserProfile myProfile;//用户

    private Context context;
    private Jucore jucore;
    /**
     * Fetched once in initData and used for ping, connect, login and profile update; registration
     * and activation fetch the client from jucore again.
     */
    private IClientInstance iClientInstance;

    private InputMethodManager manager;//输入法管理类

    /**
     * 处理服务器回调消息
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Logger.info("ReactiveActivity", "WHAT_OnRegisterResponse received");
                    // The code returned with the register response goes straight into activation;
                    // the user never types it.
                    int activeCode = msg.getData().getInt("returnedActiveCode");
                    sendActiveCodeToVerify(activeCode);
                    break;
                }
                case 2: {
                    Logger.info("ReactiveActivity", "WHAT_OnActivationResponse received");
                    Bundle data = msg.getData();
                    // With a non-zero errorCode the profile keeps its old ids; the loading dialog
                    // goes and the failure is shown.
                    if (data.getInt("errorCode") == 0) {
                        long userId = data.getLong("userID");
                        long kexinId = data.getLong("publicUserID");
                        // The previous id is kept so updateProfileForUser gets it alongside the
                        // profile, which by then carries the new ids.
                        long oldUserId = myProfile.userId;
                        Logger.info("ReactiveActivity", "new kexinId=" + kexinId);
                        myProfile.kexinId = kexinId;
                        myProfile.userId = userId;
                        myProfile.isVisible = true;
                        myProfile.setHasDeactivate(false, context);
                        myProfile.setDeactivateUserId(0L, context);
                        MyProfileTable.updateProfileForUser(myProfile, ReActivateActivity.this, oldUserId);
                        UserProfileInfo profileInfo = myProfile.toUserProfileInfo();
                        long cookie = CmdCookieAndTag.getIncCmdCookie();
                        int tag = CmdCookieAndTag.getIncCmdTag();
                        // 记录更新资料请求的cookie和tag
                        Map<Long, Integer> cmdMap = userSettings.getPendingProfileCmds();
                        cmdMap.put(cookie, tag);
                        userSettings.setPendingProfileCmds(cmdMap);
                        iClientInstance.UpdateMyProfile(cookie, tag, profileInfo);
                        // Local data is cleared before goToMain, so MainActivity never opens on
                        // stale circles, friends or private numbers.
                        cleanupAfterLogin(context);
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        goToMain();
                    } else {
                        showFailure();
                    }
                    break;
                }
                case 3:
                    // 等待期间显示不可取消的loading框
                    if (pd != null) {
                        pd.show();
                        pd.setCancelable(false);
                    }
                    // Sleeps one second per unit of waitTime on its own thread, e.g. waitTime 12
                    // keeps the dialog up about 12 seconds, then closes it.
                    new Thread() {
                        @Override
                        public void run() {
                            for (int i = 0; i < waitTime; i++) {
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    }.start();
                    break;
                case 19: // the connection timed out or the server could not be reached
                case 100000: {
                    // For what 19 the short-circuit test below never dereferences indication, so a
                    // message without a "connect" extra still reaches showFailure.
                    ClientConnectedIndication indication = (ClientConnectedIndication) msg.getData().getSerializable("connect");
                    // A zero result means the connection started by pingServer is up, so
                    // registration can go on; a failed one closes the loading dialog.
                    if (msg.what == 100000 && indication.result == 0) {
                        getTrailKexinNumberActiveCode();
                        break;
                    }
                    showFailure();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Closes the loading dialog and shows the failure: a failed connection or activation.
     */
    private void showFailure() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        MessageDialog dialog = new MessageDialog(ReActivateActivity.this);
        dialog.setTitle(R.string.timeout_title);
        dialog.setMessage(R.string.timeout_content);
        dialog.setSinglePositiveButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * Raised on each mismatch for the life of this activity; nothing shown here resets it, so the
     * waits keep growing.
     */
    private int errorTime = 0;//密码输入错误次数

    /**
     * In seconds; written by scheduleRetryWait, capped at 600, and read by handler case 3.
     */
    private long waitTime = 0;//重试等待时长

    private String inputUserName;//输入的账号

    /**
     * Set true when a matching identifier is submitted and false on a mismatch.
     */
    private boolean isReactivating = false;//是否正在重激活

    private NumberGridView keypadGrid;
    private NumberGridAdapter keypadAdapter;

    /**
     * 启动参数 activate
     */
    private boolean isActivate = false;

    /**
     * Taken from the "myUserId" extra; getLong gives 0 when the extra is absent.
     */
    private long myUserId = 0l;//启动参数 myUserId

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //去标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reactivate);

        initViews();
        initData();

    }

    private void initViews() {
        reactiveLayout = (RelativeLayout) findViewById(R.id.reactivate_top_relativelayout);

        reactivate = (Button) findViewById(R.id.reactive_btn);
        reactivate.setOnClickListener(this);

        back = (Button) findViewById(R.id.reactivate_back_btn);
        back.setOnClickListener(this);

        inputEditText = (EditText) findViewById(R.id.reactive_password_editview);
        inputEditText.setLongClickable(false);
        KeyboardUtil.disableSoftInput(this, inputEditText);

        keypadGrid = (NumberGridView) findViewById(R.id.reactive_number_gridview);
    }

    private void initData() {
        userSettings = AppDataManager.getInstance(this);//本地数据管理类
        // Stays true while this screen exists and is cleared in onDestroy.
        userSettings.reActivateRunning = true;

        jucore = Jucore.getInstance();
        iClientInstance = jucore.getClientInstance();

        // This profile object is changed in place when activation succeeds, then written back
        // through MyProfileTable.
        myProfile = userSettings.getUserSettings();

        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Input comes only from the number grid, since initViews also disables the soft input for
        // this field.
        manager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);// 隐藏键盘

        pd = new LoadingDialog(this);//创建Loading框
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                isActivate = bundle.getBoolean("activate", false);
                bundle.getLong("beDeactivateUserId");
                myUserId = bundle.getLong("myUserId");
            }
        }

        // Handler case 2 uses this field for the deactivate flags and cleanupAfterLogin.
        context = this;//赋值，使用context上下文

        // Each key carries a tag string: "down", "delete", or the text to insert.
        keypadAdapter = new NumberGridAdapter(this, clickListener, longClickListener);
        keypadGrid.setAdapter(keypadAdapter);

    }

    @Override
    protected void onDestroy() {
        userSettings.reActivateRunning = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new callback is registered on every resume, picked by app variant, so register,
        // activation and connect results keep reaching this handler.
        if (AppPackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback myClientInstCallback = new MyVaultClientInstCallback(this);
            myClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myClientInstCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(this);
            myClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myClientInstCallback);
        }
    }

    /**
     * 验证输入的账号是否是要重激活的用户
     */
    private boolean verifyUsername(String username) {
        // True only when CryptoIdentifier resolves the text to a detail whose groupId equals the
        // current user id; an unresolved name gives false.
        boolean flag = false;
        CryptoIdentifier cryptoIdentifier = new CryptoIdentifier();

        ProfileDetail profileDetail = cryptoIdentifier.resolveEntity(username);
        if (profileDetail != null) {
            Logger.debug("ReactiveActivity", "------reactive---------find user from db---------------");
            if (userSettings.getCurrentUserId() == profileDetail.groupId) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 注册激活码，调用注册接口得到激活码
     */
    private void getTrailKexinNumberActiveCode() {
        // Registration carries this device's public key from CryptoKeyManager.
        CryptoKeyManager keyManager = new CryptoKeyManager();
        String a = keyManager.getPublicKeyBase64();

        //获得国家信息
        Country country = PhoneUtil.getLocalCountry(this);
        IClientInstance client = jucore.getClientInstance();
        RegisterCmd registerCmd = new RegisterCmd();
        // phoneCode must be a plain decimal string, or parseInt throws NumberFormatException.
        registerCmd.countryCode = Integer.parseInt(country.phoneCode);
        registerCmd.areaCode = 0;

        registerCmd.deviceOSVer = Build.VERSION.SDK;
        registerCmd.deviceName = Build.DISPLAY;
        if (FileUtil.isPad(this)) {
            // Results in e.g. "Pad_" or "Phone_" followed by Build.MODEL.
            registerCmd.deviceModel = "Pad_" + Build.MODEL;
        } else {
            registerCmd.deviceModel = "Phone_" + Build.MODEL;
        }
        String channelId = SharedStringHolder.value;
        if (channelId == null) {
        }
        registerCmd.osType = 2;

        registerCmd.wholephoneNum = null;//手机号码
        registerCmd.reaskActiveCode = 0;
        registerCmd.enum_activecode_through = 0;

        registerCmd.enum_activecode_language = 0;//语言环境

        registerCmd.publicKey = a;//公钥
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        int tag = CmdCookieAndTag.getIncCmdTag();
        // The handler's case 1, logged as the register response, carries the returned active code
        // onward.
        client.RegisterDevice(cookie, tag, registerCmd);
    }

    /**
     * 提交激活码，激活该账号，完成激活程序
     */
    private void sendActiveCodeToVerify(int activeCode) {
        ActivationCmd activationCmd = new ActivationCmd();
        activationCmd.confirmCode = activeCode;
        activationCmd.enum_pushProvider = PushManager.pushProvider;
        // The active code is sent with the current push provider and token; the result comes back
        // as handler case 2.
        activationCmd.pushMsgToken = PushManager.getPushToken();

        if (!StringUtil.isEmpty(activationCmd.pushMsgToken)) {
            // 标记已有push token
            AppDataManager.hasPushMsgToken = true;
        }

        long cookie = CmdCookieAndTag.getIncCmdCookie();
        int tag = CmdCookieAndTag.getIncCmdTag();
        jucore.getClientInstance().ActivationDevice(cookie, tag, activationCmd);
    }


    /**
     * 从当前激活页面跳转至Main页面
     */
    private void goToMain() {
        //清除界面
        ActivityStack activityStack = ActivityStack.getInstance();
        // The screens held by ActivityStack are finished before MainActivity starts, so back does
        // not return to them.
        activityStack.finishAll();

        Intent toNextIntent = new Intent();
        LoginCmd loginCmd = new LoginCmd();
        loginCmd.enum_PRESENCE = 2;
        loginCmd.presenceMessage = "";
        // Sent with cookie 0 and tag 0, not numbers from CmdCookieAndTag; presence 2 with an empty
        // message.
        iClientInstance.Login(0, 0, loginCmd);

        toNextIntent.setClass(this, MainActivity.class);

        AnalyticsReporter.sendEvent(this, "Login", "Login", null, 0);

        Logger.info("ReactiveActivity", "startNextActivity()");
        startActivity(toNextIntent);
    }

    /**
     * 查看当前网络状态，判断连接是否空闲（空闲即没有进行连接）
     *
     * @return true 未连接，需要先ping并连接服务器；
     * false 连接中或者已经连接，可直接发送注册请求
     */
    private boolean isIdle() {
        // connectState 0 means idle; pingServer sets 3 while pinging and 1 after a successful
        // ping.
        return userSettings.connectState == 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reactivate_back_btn:
                finish();
                break;
            case R.id.reactive_btn:
                // A press that DoubleClickGuard reports within 3000 ms of the last one is dropped,
                // so repeated taps send one request.
                if (DoubleClickGuard.isFastClickWithin(3000)) {
                    return;
                }

                Logger.info("ReactiveActivity", "reactive_btn pressed");

                inputUserName = inputEditText.getText().toString().trim();
                if (StringUtil.isEmpty(inputUserName)) {
                    // Blank or whitespace-only input does nothing and is not counted as a
                    // mismatch.
                    return;
                }
                //先验证输入的用户是否存在
                if (!verifyUsername(inputUserName)) {
                    //用户不存在，调用错误密码的提示，和原密码错误的情况一致
                    onPasswordWrong();
                } else {
                    //验证用户存在
                    //提交激活码
                    isReactivating = true;
                    pd.show();

                    // The connection state is checked here, so an idle client is pinged and
                    // connected before the register request goes out.
                    boolean tmp = isIdle();

                    if (tmp) {//网络状态不是连接中或者已经连接
                        new Thread() {
                            @Override
                            public void run() {
                                // Ping blocks for up to 12 s, so it runs off the UI thread; the
                                // connect outcome later arrives as handler case 100000 or 19.
                                pingServer();
                            }
                        }.start();
                    } else {
                        // Already connecting or connected: registration is sent now without a new
                        // ping.
                        getTrailKexinNumberActiveCode();
                    }
                }
                break;
        }
    }

    /**
     * 当用户名或密码错误时执行该方法
     */
    private void onPasswordWrong() {
        // Clears the field and counts the miss; an unknown identifier is shown as a wrong
        // password.
        isReactivating = false;

        inputEditText.setText("");

        errorTime++;
        // 错误次数四次以上才进入暂停提交
        if (errorTime <= 3) {
            MessageDialog dialog = new MessageDialog(ReActivateActivity.this);
            dialog.setTitle(R.string.signin_activity_warning);
            dialog.setMessage(R.string.signin_activity_warning_text);
            dialog.setSinglePositiveButton(R.string.signin_activity_warning_retry, null);
            dialog.show();
        } else { // 连续错误四次以上，则必须等待一段时间才能提交
            scheduleRetryWait();
        }
    }

    /**
     * 开启等待提交机制
     */
    private void scheduleRetryWait() {
        // 得到等待时间，每多错一次翻倍，最多600
        double rawWaittime = 6.0 * Math.pow(2.0, errorTime - 4);
        waitTime = (long) rawWaittime;

        if (600L <= waitTime) {
            waitTime = 600L;
        }

        Bundle b = new Bundle();
        b.putLong("waitTime", waitTime);

        // 发送消息等待
        handler.sendEmptyMessage(3);
        showWaitWarning(0, b);

    }

    /**
     * Only type 0 does anything: the wait in seconds is formatted into the warning, and the dialog
     * cannot be cancelled.
     */
    protected void showWaitWarning(int type, Bundle b) {
        switch (type) {
            case 0:
                long rawWaitTime = b.getLong("waitTime");

                StringBuffer buffer = new StringBuffer();
                buffer.append(getResources().getString(R.string.signin_activity_warning_text_please, rawWaitTime));

                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.signin_activity_warning);
                dialog.setMessage(buffer.toString());
                dialog.setSinglePositiveButton(R.string.more_activity_rate_ok, null);
                dialog.show();
                dialog.setCancelable(false);
                break;
        }
    }


    /**
     * errorCode 0 sets state 1 and connects to the reported best server and port. errorCode -1
     * resets the state to 0 and shows error type 2. With -2, a usable network gets one shorter
     * retry; otherwise the state is reset and error type 0 is shown. Any other errorCode changes
     * nothing further.
     */
    private void pingServer() {
        int timeO = 12000;
        AppDataManager appData = AppDataManager.peekInstance();
        appData.connectState = 3;

        PingRespond pR = iClientInstance.Ping(timeO);
        if (pR.errorCode == 0) { // ping成功
            userSettings.connectState = 1;
            iClientInstance.Connect(pR.bestServerPing, pR.nPort);
        } else if (pR.errorCode == -1) {
            AppDataManager appData2 = AppDataManager.peekInstance();
            appData2.connectState = 0;
            // The dialog is posted to the handler because this runs on the worker thread, and
            // dialogs are built on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showNetError(2);
                }
            });
            pd.dismiss();
        } else if (pR.errorCode == -2) {
            // 网络可用时再用较短超时重试一次
            if (FileUtil.isNetworkAvailable(this)) {
                pingServerFallback();
            } else {
                AppDataManager appData2 = AppDataManager.peekInstance();
                appData2.connectState = 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNetError(0);
                    }
                });
                pd.dismiss();
            }
        }
    }

    /**
     * 再次ping服务器并连接
     */
    private void pingServerFallback() {
        // Unlike pingServer, a -2 here ends the attempt with error type 1, and connectState is set
        // to 1 after Connect rather than before.
        int timeO = 10000;// 10s超时

        AppDataManager appData = AppDataManager.peekInstance();
        appData.connectState = 3;

        PingRespond pR = iClientInstance.Ping(timeO);
        if (pR.errorCode == 0) { // ping成功
            iClientInstance.Connect(pR.bestServerPing, pR.nPort);
            AppDataManager appData2 = AppDataManager.peekInstance();
            appData2.connectState = 1;

        } else if (pR.errorCode == -1) {
            AppDataManager appData2 = AppDataManager.peekInstance();
            appData2.connectState = 0;
            pd.dismiss();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showNetError(2);
                }
            });
        } else if (pR.errorCode == -2) {
            AppDataManager appData2 = AppDataManager.peekInstance();
            appData2.connectState = 0;
            pd.dismiss();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showNetError(1);
                }
            });
        }

    }

    /**
     * Type 0 is used when no network is available, type 1 when the fallback ping returns -2, and
     * type 2 when either ping returns -1; type 2 adds a report button with no listener.
     */
    protected void showNetError(int type) {
        switch (type) {
            case 0:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.net_error_title);
                dialog.setMessage(R.string.net_error);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;
            case 1:
                MessageDialog dialog2 = new MessageDialog(this);
                dialog2.setTitle(R.string.net_error_title2);
                dialog2.setMessage(R.string.net_error2);
                dialog2.setSinglePositiveButton(R.string.ok, null);
                dialog2.show();
                break;
            case 2:
                MessageDialog dialog3 = new MessageDialog(this);
                dialog3.setTitle(R.string.net_error_title2);
                dialog3.setMessage(R.string.net_error3);
                dialog3.setPositiveButton(R.string.ok, null);
                dialog3.setNegativeButton(R.string.report, null);
                dialog3.show();
                break;
        }

    }

    /**
     * 清除私密历史及私密号码相关数据
     */
    private void clearModules() {
        // Called only from cleanupAfterLogin, after the friend and circle tables are emptied.
        PrivateHistoryTable.deleteAllHistory();
        PrivateNumberTableOperation.deleteAllPhoneNumbers();

        PrivateNumberTableOperation.deleteAllTrialCalls();
        PrivateNumberTableOperation.deleteAllTradeNos();
    }

    /**
     * 清除圈子、好友、邀请信息、控制信息及私密号码相关数据
     *
     * @param context
     */
    private void cleanupAfterLogin(Context context) {

        // Each DAO delete runs, then clearModules, then the reset flag is cleared.
        CircleDao.deleteAllCircles(context);
        CircleMemberDao.deleteAll(context);
        FriendDao.deleteAllFriends(context);
        InviteFriendDao.clearInviteFriends(context);
        FriendControlMsgDao.deleteAllControlMsgs(context);
        MatchedFriendDao.deleteAll(context);
        clearModules();

        userSettings.setNeedsReset(false);
        // Persists the cleared reset flag along with the other stored settings.
        userSettings.saveSettings();
    }

    /**
     * 数字键盘监听类
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String value = (String) v.getTag();
            StringBuffer sb = new StringBuffer();
            String rightText = "";
            EditText password = inputEditText;
            // Inserts or deletes at the cursor. With "123", cursor 1 and key "5", the result is
            // "1523" with cursor 2; delete at cursor 1 gives "23" with cursor 0.
            int position = password.getSelectionEnd();
            int length = password.getText().length();

            String passwordStr = password.getText().toString();
            String leftText = passwordStr.substring(0, position);
            if (length > position) {
                rightText = password.getText().toString().substring(position, length);
            }
            sb.append(leftText);
            if (value.equals("down")) {
                // 收起键盘键不修改内容
            } else if (value.equals("delete")) {
                if (leftText.length() > 0) {
                    String ss = sb.substring(0, sb.length() - 1);
                    sb.setLength(0);
                    sb.append(ss);
                    if (position > 0) {
                        position--;
                    }
                    sb.append(rightText);
                    password.setText(sb.toString());
                }
            } else {
                // A key is inserted only while the text is shorter than FileUtil.getMaxLength; at
                // the limit it is ignored.
                if (FileUtil.getMaxLength(password) > (leftText.length() + rightText.length())) {
                    sb.append(value).append(rightText);
                    position++;
                    password.setText(sb.toString());
                }
            }
            // Runs for every key, including "down", so the cursor moves back to the computed
            // position after setText.
            password.setSelection(position);
        }
    };

    /**
     * 删除按钮的长按监听
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String value = (String) v.getTag();
            if (value.equals("delete")) { // 长按del键清空填写的密码
                inputEditText.setText("");
            }
            // Returning false leaves the long press unconsumed, so the click may still arrive; on
            // the empty field, delete then changes nothing.
            return false;
        }
    };

}
