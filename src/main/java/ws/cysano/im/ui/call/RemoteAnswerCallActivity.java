/*
 * Runs the callee side of an incoming voice call. It rings, shows a password or keypad unlock
 * screen or the answer controls, and after answering joins the call session and carries the call
 * until hang-up, timeout or lost connection. A single BroadcastReceiver passes session-join,
 * stream-create and stream-join results, reachability changes and unread-message updates into
 * CallMsgManage or into this activity. A one-second heartbeat timer counts ring time, declining as
 * missed at 31 s. Once a stream exists it counts talk time and drives round-trip probes and
 * network-quality checks. Timer threads report most display changes as numbered messages to
 * uiHandler, and the end paths finish through finishCall, some only after hangupDelaySeconds.
 */
package ws.cysano.im.ui.call;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.adapter.DialPadAdapter;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.login_registe.ResizeLayout;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Every view registered with setOnClickListener(this) arrives in onClick and is dispatched by view
 * id in onControlClick.
 */
public class RemoteAnswerCallActivity extends BaseActivity implements View.OnClickListener {

    private GridView dialGrid;
    private DialPadAdapter dialPadAdapter;

    private AudioManager audioManager = null;
    private Vibrator vibrator = null;
    private RelativeLayout endCallLayout;
    /**
     * Toggle states for the in-call buttons; the mute and hold branches of onControlClick clear
     * each other, so a click never leaves both muted and held set.
     */
    private boolean speakerOn;
    private boolean muted;
    private boolean held;

    /**
     * callStarted becomes true only in onStreamCreated, and it switches updateCallTime from
     * counting ring seconds to measuring talk time; callEnded is only ever set to false here.
     */
    private boolean callStarted;
    private boolean callEnded;

    private ImageView speakerImage;
    private ImageView muteImage;
    private ImageView holdImage;
    private ImageView messageImage;

    private TextView stateText;
    private TextView timeText;
    private TextView tipText;
    private TextView nameText;
    private RelativeLayout declineLayout;
    private RelativeLayout answerLayout;
    private RelativeLayout controlPanelLayout;

    /**
     * Refreshed every second by uiHandler (what 10, arg1 5) from the formatted call duration, and
     * written into the call record when the call ends.
     */
    private String elapsedTimeText = "00:00:00";

    private TextView lockNameText;
    private TextView lockStatusText;
    private EditText passwordEdit;

    private RelativeLayout dialLayout;
    private RelativeLayout receivePhoneLayout;
    private RelativeLayout topLayout;

    private CallAudioPlayer audioRouteManager;

    private AppDataManager appState;
    private long peerKexinId;
    /**
     * answerTimer polls for auto-answer after a password unlock, and endBtnEnableTimer re-enables
     * the end button every two seconds after answering; onDestroy cancels both.
     */
    private Timer answerTimer, endBtnEnableTimer;
    private CallDuration callDuration;
    private ImageView phoneImage;

    public AnimationDrawable ringAnimation;
    private Friend friend;
    public int callState = 1;

    public CallMsgManage callMsgManager;

    public Date startTime;
    public Date endTime;
    /**
     * Talk seconds, computed from startTime on each heartbeat tick, and ring seconds, counted up
     * by one per tick until the call starts.
     */
    public long callDurationSeconds;
    public long calleeWaitSeconds;
    public Timer heartbeatTimer;
    public Timer roundTripTimer, disconnectTimer, popDelayTimer;
    private Button switchButton;
    /**
     * Stays true until a decline, the 31 s timeout, a failed session join or an automatic end
     * clears it; while true, answerCall may join the session and declineCall may send a Refuse
     * signal.
     */
    public boolean notAnswered;
    /**
     * Guards the call record so the decline and disconnect paths update it at most once.
     */
    public boolean recordPending;
    public boolean connected;
    public boolean disconnected;
    public boolean answered;
    public boolean missedCall;
    public boolean calleeBusy;
    public boolean systemCallHold;
    public boolean reconnectAllowed;
    /**
     * Counts consecutive round-trip probes with no reply; checkRoundTrip resets it to 0, and
     * reaching 2 in onRoundTripFailed ends the call.
     */
    public int roundTripFailCount;
    public boolean roundTripDone;
    public boolean sessionAlive;
    public ImageView messageUnReadImage;

    /**
     * Delay before the delayed finish in scheduleDelayedPop, the grace period before a lost peer
     * ends the call, and the spacing of the periodic round-trip probes.
     */
    public long hangupDelaySeconds = 3;
    public long disconnectIntervalSeconds = 10;
    public int roundTripIntervalSeconds = 15;

    public boolean messageRead;
    public int packetLossBase = 56;
    public float scaleFactor = 21.2f;
    public int reserveSeconds = 10;
    public float threshold = 10.0f;
    /**
     * Talk-time spacing of network-quality updates: updateCallTime calls updateNetworkStats
     * whenever the elapsed seconds are a multiple of this value.
     */
    public int heartbeatPeriod = 3;
    /**
     * Must be true for sendQualityMessage to post anything; as a boolean field it starts out
     * false.
     */
    public boolean networkStatsEnabled;
    public JuNetworkStatistics networkStatistics;
    /**
     * Quality bucket 0 (best) to 4 (worst) set by computeQualityLevel from the packet-loss rate.
     */
    public Integer networkQualityLevel;

    public ProximitySensorHelper proximitySensorHelper;
    public RelativeLayout nearControlLayout;
    public RelativeLayout callControlLayout;
    public Context appContext;

    public CallPlusManager callHelper;
    private IClientInstance clientInstance;
    private BroadcastReceiver callReceiver;

    public Timer closeSpeakerTimer;

    /**
     * Stream id taken from the createStream broadcast; fetchNetworkStats passes it when asking the
     * session for statistics.
     */
    public long streamId;

    /**
     * The "what" code for quality messages; being a final field with a constant initialiser, it
     * can serve as a case label in uiHandler.
     */
    public final int messageCode = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.call);
        // Publishes this instance through both ActivityHolder slots.
        ActivityHolder.receiveCallActivity = this;
        ActivityHolder.callActivity = this;
        appContext = this;
        callHelper = CallPlusManager.getInstance();
        callMsgManager = CallMsgManage.getInstance();
        // CallMsgManage reports to this activity until one of the end paths calls
        // setDelegateToNil.
        callMsgManager.setDelegate(this);
        appState = AppDataManager.peekInstance();
        // Both flags go back to false in onDestroy.
        appState.callActivityVisible = true;
        appState.callActivityRunning = true;
        appState.getCallStatus().callFrom = 0;
        // uiHandler is registered under key 110; finishCall unregisters that key.
        HandlerManager.register(110, uiHandler);
        // initViews must run before initCallData, which writes text and visibility on the views it
        // looks up; initCallData also sets peerKexinId, which the ringtone call below needs.
        initViews();
        initCallData();
        audioRouteManager = CallAudioPlayer.getInstance();
        audioRouteManager.playCallRingtone(this,peerKexinId);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stores the moment the incoming-call screen opened, formatted as date and time, in the
        // shared CallPlusManager.
        CallPlusManager.getInstance().label = sDateFormat.format(new Date());
        registerCallReceiver();
        CallPlusManager.getInstance().setupPendingIntent("receivecall");
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted.
        nManager.cancelAll();
        CallPlusManager.getInstance().setupPendingIntent("receivecall");
        getString(R.string.call_notification_title);
        // The audio and vibrator services are fetched after the heartbeat has started, but the
        // ring-time branch of updateCallTime only uses them at the 31 s timeout.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Resets the pending-push-call flag on the shared AppDataManager.
        AppDataManager.peekInstance().pendingPushCall = false;
        clientInstance = Jucore.getInstance().getClientInstance();
        Jucore.getInstance().registSessionCallback(new SessionCallback());
        // The instance callback is given uiHandler, so it can post to the same handler as the rest
        // of this activity.
        MyClientInstCallback instCallback = new MyClientInstCallback(this);
        instCallback.registHandler(uiHandler);
        Jucore.getInstance().registInstCallback(instCallback);
        // Only built here; onResume registers the listener and onStop removes it.
        proximitySensorHelper = new ProximitySensorHelper();
    }

    @Override
    protected void onResume() {
        // Set true while the activity is resumed; onDestroy sets it back to false.
        VoiceState.sharedHeadset = true;
        super.onResume();
        proximitySensorHelper.register();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering in onStop rather than onPause keeps proximity handling alive while the
        // activity is only partly covered.
        proximitySensorHelper.unregister();
    }

    private void initViews() {
        dialGrid = (GridView) findViewById(R.id.dial_add_grid);
        // The adapter receives the keypad listeners, so each pad key reaches keypadClickListener
        // and keypadLongClickListener through its tag.
        dialPadAdapter = new DialPadAdapter(RemoteAnswerCallActivity.this, keypadClickListener, keypadLongClickListener);
        dialGrid.setAdapter(dialPadAdapter);
        switchButton = (Button) findViewById(R.id.switch_btn);

        RelativeLayout cancelLayout = (RelativeLayout) findViewById(R.id.incall_decline_relativelayout);
        // The in-call decline control maps to declineIncomingCall in onControlClick.
        cancelLayout.setOnClickListener(this);
        declineLayout = (RelativeLayout) findViewById(R.id.boottom_decline_relativelayout);
        declineLayout.setOnClickListener(this);
        answerLayout = (RelativeLayout) findViewById(R.id.boottom_answer_relativelayout);
        answerLayout.setOnClickListener(this);
        controlPanelLayout = (RelativeLayout) findViewById(R.id.control_panel_relativelayout);

        dialLayout = (RelativeLayout) findViewById(R.id.call_dial_relativelayout);
        receivePhoneLayout = (RelativeLayout) findViewById(R.id.call_receivephone_relativelayout);
        topLayout = (RelativeLayout) findViewById(R.id.call_top_include);
        nameText = (TextView) topLayout.findViewById(R.id.call_name_textview);
        stateText = (TextView) topLayout.findViewById(R.id.call_state_textview);
        timeText = (TextView) topLayout.findViewById(R.id.call_time_textview);
        tipText = (TextView) topLayout.findViewById(R.id.call_tip_textview);
        phoneImage = (ImageView) topLayout.findViewById(R.id.call_phone_imageview);

        lockNameText = (TextView) findViewById(R.id.call_lock_name_textview);
        lockStatusText = (TextView) findViewById(R.id.call_lock_status_textview);

        passwordEdit = (EditText) findViewById(R.id.call_dial_password_edit);
        passwordEdit.addTextChangedListener(passwordWatcher);

        speakerImage = (ImageView) findViewById(R.id.call_speaker_imageview);
        speakerImage.setOnClickListener(this);
        muteImage = (ImageView) findViewById(R.id.call_mute_imageview);
        muteImage.setOnClickListener(this);
        holdImage = (ImageView) findViewById(R.id.call_hold_imageview);
        holdImage.setOnClickListener(this);
        messageImage = (ImageView) findViewById(R.id.call_message_imageview);
        messageImage.setOnClickListener(this);
        endCallLayout = (RelativeLayout) findViewById(R.id.control_panel_end_btn);
        endCallLayout.setOnClickListener(this);
        messageUnReadImage = (ImageView) findViewById(R.id.call_message_unRead_imageview);

        nearControlLayout = (RelativeLayout) findViewById(R.id.control_hei_relativelayout);
        callControlLayout = (RelativeLayout) findViewById(R.id.control_call_relativelayout);

        // Stopping before starting makes the ring animation restart from its first frame;
        // onStreamCreated stops it when the call connects.
        ringAnimation = (AnimationDrawable) phoneImage.getBackground();
        ringAnimation.stop();
        ringAnimation.start();
        // Initial call flags; connected starts true, so answerCall can proceed before any
        // reachability broadcast has arrived.
        callStarted = false;
        callEnded = false;
        notAnswered = true;
        recordPending = true;
        answered = false;
        missedCall = false;
        calleeBusy = false;
        systemCallHold = false;
        reconnectAllowed = true;
        roundTripFailCount = 0;
        connected = true;

        ResizeLayout mainLayout = (ResizeLayout) findViewById(R.id.receive_call_rl);
        // Heights are compared in pixels: a shorter layout, as when the soft keyboard opens,
        // reveals the switch button.
        mainLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {

            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // 112 shows the switch button (layout shrank), 111 hides it
                int change = h < oldh ? 112 : 111;
                uiHandler.sendEmptyMessage(change);
            }
        });
    }

    public void registerCallReceiver() {
        // One receiver serves all the filters below, and onReceive dispatches on the intent
        // action.
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents for friend-data updates and friend deletion skip every branch below.
                if (!BroadcastActions.actionUpdateFriendsData.equals(intent.getAction())
                        && !BroadcastActions.actionCallFrienddeleted.equals(intent.getAction()))
                    if (BroadcastActions.actionCallReceiveJoinsession.equals(intent.getAction())) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            // The join-session result arrives as a serialized SessionResponse
                            // under the key "joinSession" and is handed to CallMsgManage with its
                            // session id and reason.
                            SessionResponse sessionResponse = (SessionResponse) bundle.getSerializable("joinSession");
                            callMsgManager.OnSessionJoin(
                                sessionResponse.sessionId, sessionResponse.reason);
                        }
                    }
                    else if (BroadcastActions.actionCreateStream.equals(intent.getAction())) {
                        Logger.info("RemoteAnswerCallActivity", "********接听方收到createStream的回调********");
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            StreamResponse sr = (StreamResponse) bundle.getSerializable("createStream");
                            // The stream id is kept both here, for fetchNetworkStats, and in the
                            // static CallMsgManage.self_streamID before onStreamCreated runs.
                            streamId = sr.streamID;
                            CallMsgManage.self_streamID = sr.streamID;
                            onStreamCreated(sr.streamID, sr.result);
                        }
                    }
                    else if (BroadcastActions.actionCallJoinStream.equals(intent.getAction())) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            StreamResponse sr = (StreamResponse) bundle.getSerializable("streamJoin");
                            Logger.info("RemoteAnswerCallActivity",
                                "******joinstream的结果*****" + sr.streamID + ":::::::::" + sr.result);
                            // The stream-join result goes to CallMsgManage rather than to this
                            // activity.
                            callMsgManager.OnStreamJoin(sr.streamID, sr.result);
                        }
                    }
                    else if (BroadcastActions.actionConnectStateNoreach.equals(intent.getAction()))
                        onPeerDisconnected();
                    else if (BroadcastActions.actionConnectStateReachable.equals(intent.getAction()))
                        onPeerReconnected();
                    else if (BroadcastActions.actionUpdateBottomCount.equals(intent.getAction())) {
                        // Refreshes the friend from the in-memory friend list by its kID and shows
                        // the unread dot when unread messages exist; opening the chat from the
                        // message button hides the dot again.
                        if (null != friend) {
                            friend = AppDataManager.peekInstance().getFriends().getFriendById(Long.valueOf(friend.kID));
                            if (null != friend && friend.unReadMsg > 0)
                                messageUnReadImage.setVisibility(View.VISIBLE);

                        }
                    }
                    else if (BroadcastActions.actionCallHangupNotify.equals(intent.getAction())) {
                    }
                    else if (BroadcastActions.actionMissVoipPushCall.equals(intent.getAction()))
                        declineIncomingCall();
            }
        };

        IntentFilter updateBottomCount = new IntentFilter(BroadcastActions.actionUpdateBottomCount);
        IntentFilter action_reachable = new IntentFilter(BroadcastActions.actionConnectState);
        action_reachable.addAction(BroadcastActions.actionConnectStateNoreach);
        action_reachable.addAction(BroadcastActions.actionConnectStateReachable);
        IntentFilter joinSession = new IntentFilter(BroadcastActions.actionCallReceiveJoinsession);

        IntentFilter createStreamFilter = new IntentFilter(BroadcastActions.actionCreateStream);
        IntentFilter subscribeStream = new IntentFilter(BroadcastActions.actionCallJoinStream);
        IntentFilter callHangup = new IntentFilter(BroadcastActions.actionCallHangupNotify);
        IntentFilter missVoipCall = new IntentFilter(BroadcastActions.actionMissVoipPushCall);

        // The same receiver is registered once per filter; the single unregisterReceiver in
        // onDestroy removes all of these registrations.
        registerReceiver(callReceiver, action_reachable);
        registerReceiver(callReceiver, joinSession);

        registerReceiver(callReceiver, createStreamFilter);
        registerReceiver(callReceiver, subscribeStream);
        registerReceiver(callReceiver, updateBottomCount);
        registerReceiver(callReceiver, callHangup);
        registerReceiver(callReceiver, missVoipCall);

    }

    private void initCallData() {
        // The launching intent must carry "kexinId" as decimal text; Long.parseLong throws on a
        // null or non-numeric value.
        peerKexinId = Long.parseLong(getIntent().getStringExtra("kexinId"));

        int authorityId = FriendDao.getAuthorityIdByKId(peerKexinId, this);

        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String callTimeStr = sDateFormat.format(new java.util.Date());
        // Reuses the id of the latest call-log entry for this peer as the record's callId.
        long callId = CallLogDb.getLatestCallId(getApplicationContext(), peerKexinId);

        // The record starts out as missed; declineCall rewrites it as "Declined", and the end
        // paths rewrite it with the elapsed time and missed flag 0.
        callRecord = new CallRecord(peerKexinId, 1, "missed", callTimeStr, 1, authorityId);
        callRecord.callId = callId;
        // Marks this side as callee in the shared call status; the end paths call reset() on it.
        appState.getCallStatus().isCaller = false;
        appState.getCallStatus().isCallee = true;
        callDurationSeconds = 0;
        calleeWaitSeconds = 0;
        // The heartbeat runs on its own Timer thread, first at once and then every 1000 ms, until
        // an end path cancels it.
        heartbeatTimer = new Timer("voipHeartbeatTimer");

        TimerTask heartbeatTask = new TimerTask() {
            @Override
            public void run() {
                updateCallTime();
            }
        };
        heartbeatTimer.schedule(heartbeatTask, 0, 1000);

        // Only the numeric ID is shown at this point, in both the normal and the lock view,
        // because no Friend has been resolved yet.
        nameText.setText("ID: " + peerKexinId);
        lockNameText.setText("ID: " + peerKexinId);

        // With the StrongPassword setting on, entry is typed on the soft keyboard into a masked
        // field, and the dial grid is hidden.
        if (SettingDao.getBooleanSetting("StrongPassword", this)) {
            passwordEdit.requestFocus();
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            dialGrid.setVisibility(View.GONE);
            // Requests the soft keyboard one second later, from a separate Timer thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showKeyboard(passwordEdit);
                }
            }, 1000);
        }
        else {
            // Without a strong password the soft keyboard is suppressed, so entry comes only from
            // the dial grid, and the switch button stays hidden.
            KeyboardUtil.disableSoftInput(RemoteAnswerCallActivity.this, passwordEdit);
            switchButton.setVisibility(View.GONE);
        }

        // Starting layout: the unlock dial is shown, while the top bar, the control panel and the
        // answer area are hidden.
        topLayout.setVisibility(View.GONE);
        stateText.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);
        controlPanelLayout.setVisibility(View.GONE);

        dialLayout.setVisibility(View.VISIBLE);
        receivePhoneLayout.setVisibility(View.GONE);
    }

    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even though the user did not open it.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow is called only while the input method is active.
        if (imm.isActive())
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Runs once per heartbeat tick on the timer thread. Before the stream exists it counts ring
     * seconds; afterwards it derives talk time, posts it to uiHandler, schedules round-trip probes
     * and triggers quality checks.
     */
    private void updateCallTime() {
        Message message = uiHandler.obtainMessage();
        message.what = 10;

        if (callStarted) {
            endTime = new java.util.Date();
            // Integer division truncates, so 15,999 ms since startTime gives 15 seconds, which is
            // also a probe second.
            callDurationSeconds = (endTime.getTime() - startTime.getTime()) / 1000;
            String timeText = CallPlusManager.formatDuration(callDurationSeconds);
            // The formatted time goes to uiHandler as what 10, arg1 5, and the handler writes it
            // into timeText and elapsedTimeText.
            message.arg1 = 5;
            Bundle data = new Bundle();
            data.putString("time", timeText);
            message.setData(data);
            uiHandler.sendMessage(message);

            // Periodic round-trip probe; a missing reply within 10s counts as a failure
            if (0 != callDurationSeconds && 0 == callDurationSeconds % roundTripIntervalSeconds) {
                if (appState.connected) {
                    callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_SendRoundTrip);
                    // Any pending probe deadline is cancelled, so at most one round-trip timer is
                    // waiting for a reply at a time.
                    if (null != roundTripTimer) {
                        roundTripTimer.cancel();
                        roundTripTimer = null;
                    }
                    roundTripTimer = new Timer("roundTripTimer");
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            onRoundTripFailed();
                        }
                    };
                    roundTripTimer.schedule(task, 1000 * 10);
                }
            }

            // The first probe goes out at second 1 with a shorter three-second deadline;
            // checkRoundTrip cancels the deadline when it is called in time.
            if (1 == callDurationSeconds) {
                if (appState.connected) {
                    Logger.info("RemoteAnswerCallActivity", "第一秒的时候启动一次隔三秒后检测");
                    callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_SendRoundTrip);
                    if (null != roundTripTimer) {
                        roundTripTimer.cancel();
                        roundTripTimer = null;
                    }
                    roundTripTimer = new Timer("roundTripTimer");
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            onRoundTripFailed();
                        }
                    };
                    roundTripTimer.schedule(task, 1000 * 3);
                }
            }

            // With a period of 3 this runs at seconds 0, 3, 6 and so on, since 0 % 3 is 0.
            if (0 == callDurationSeconds % heartbeatPeriod) {
                updateNetworkStats();
            }
        }
        else {
            // Ring seconds grow by one per tick: on the 31st tick the call is treated as missed.
            calleeWaitSeconds += 1;
            if (31 == calleeWaitSeconds) {
                Logger.info("RemoteAnswerCallActivity", "Callee timeOut(31s),one missed call.");
                // missedCall is set and notAnswered cleared first, so declineCall leaves the
                // record as missed and sends no Refuse signal.
                missedCall = true;
                notAnswered = false;
                declineCall();
            }
        }
    }

    /**
     * Stops ringing and the heartbeat, marks the record as declined unless the call was missed,
     * sends Refuse once if a friend is known, detaches from CallMsgManage, resets shared state and
     * finishes.
     */
    public void declineCall() {
        Logger.info("RemoteAnswerCallActivity", "****callee view Decline****");

        // A ringer mode that is neither normal nor silent means vibrate mode, so the vibrator is
        // cancelled along with the ringtone.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL &&
            audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            audioRouteManager.stopRingtone();
            vibrator.cancel();
        }
        else
            audioRouteManager.stopRingtone();


        // Cancelling the heartbeat stops further calls to updateCallTime, including a second
        // timeout.
        if (null != heartbeatTimer) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        // Runs once per call; on a missed call the record keeps its initial missed values.
        if (recordPending) {
            recordPending = false;
            if (!missedCall) {
                callRecord.durationText = "Declined";
                callRecord.missedFlag = 0;
                callRecord.delete(this);
            }
        }

        // friend is only set in onStreamCreated, checkPassword or the unread-count refresh; while
        // it is still null, no Refuse signal is sent.
        if (notAnswered) {
            notAnswered = false;
            if (friend != null)
                callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);
        }
        callMsgManager.setDelegateToNil();

        AppDataManager.peekInstance().getCallStatus().reset();
        // Broadcasts the end of the call to the rest of the app before finishing.
        BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, this);
        hideKeyboard(passwordEdit);
        finishCall();
    }

    /**
     * Reached from the answer button and from the auto-answer timer that checkPassword starts. It
     * does nothing unless connected is true.
     */
    public void answerCall() {
        Logger.info("RemoteAnswerCallActivity", "**** callee view Answer:ReceiveCallActivity ****");

        // If a call command was stored for later, it is replayed through onCallMessageFrom first,
        // and the stored parameters are cleared so the replay happens only once.
        if (CallMsgManage.mNeedRemedy) {
            CallMsgManage.getInstance().onCallMessageFrom(CallMsgManage.mCallAESKeyCmd, this,
                CallMsgManage.mParamJucoreServiceCB);
            CallMsgManage.clearCallRemedyParams();
        }

        if (connected) {
            answered = true;

            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                audioRouteManager.stopRingtone();
                vibrator.cancel();
            }
            else
                audioRouteManager.stopRingtone();

            // The session is joined only while notAnswered is still true; the result comes back
            // through the join-session broadcast.
            if (notAnswered)
                callMsgManager.joinCallSession();

            // Re-enables the end button every two seconds on the UI thread; only onDestroy cancels
            // this timer.
            endBtnEnableTimer = new Timer("endBtnEnableTimer");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableEndButton();
                        }
                    });
                }
            };
            endBtnEnableTimer.schedule(task, 0, 2000);
        }
    }

    /**
     * Starts a grace period instead of ending at once. Each new disconnect notice cancels and
     * restarts the timer, so with a 10 s interval the call ends 10 s after the last notice unless
     * onPeerReconnected runs first.
     */
    public void onPeerDisconnected() {
        Logger.info("RemoteAnswerCallActivity", "**** callee view Disconnect");

        if (reconnectAllowed) {
            disconnected = true;
            connected = false;

            if (disconnectTimer != null) {
                disconnectTimer.cancel();
                disconnectTimer = null;
            }

            disconnectTimer = new Timer("disConnStart");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    onDisconnectTimeout();
                }
            };
            disconnectTimer.schedule(task, disconnectIntervalSeconds * 1000);
        }
    }

    /**
     * connected is restored in every case, but labels, the timer and the server reconnect are only
     * handled after a recorded disconnect. For example, a drop at t followed by recovery at t+4 s
     * cancels the pending timeout.
     */
    public void onPeerReconnected() {
        connected = true;

        if (disconnected) {
            // The status label comes back as the busy text while the peer is busy, otherwise the
            // running time is shown.
            if (calleeBusy) {
                stateText.setVisibility(View.VISIBLE);
                lockStatusText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
            }
            else {
                stateText.setVisibility(View.GONE);
                lockStatusText.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
            }
            if (null != disconnectTimer) {
                disconnectTimer.cancel();
                disconnectTimer = null;
            }

            // Asks CallMsgManage to reconnect only when talk time had begun; during ringing there
            // is no stream to restore.
            if (callStarted)
                callMsgManager.calleeReConnectToServer();
        }

    }

    /**
     * Ends the call after the disconnect grace period ran out. If the stream had started, it
     * records the usage seconds and saves the record with the last elapsed text and missed flag 0
     * before stopping audio and leaving the session.
     */
    public void onDisconnectTimeout() {
        recordPending = false;
        audioRouteManager.stopRingtone();
        audioRouteManager.stopAudioService();

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            callDuration = null;
        }
        if (callStarted) {
            recordCallDuration();
            saveCallRecord(elapsedTimeText, 0);
            callMsgManager.stopPlaying();
            callMsgManager.stopRecording();
            callMsgManager.leaveSession();
            callMsgManager.setDelegateToNil();
        }
        callMsgManager.setDelegateToNil();
        appState.getCallStatus().reset();
        BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, this);
        hideKeyboard(passwordEdit);
        finishCall();
    }

    public void onJoinSessionResult(int result) {
        // A result code of 0 moves on to subscribing to the stream; any other code clears the
        // pending flags, detaches and finishes after hangupDelaySeconds.
        if (result == 0) {
            Logger.info("RemoteAnswerCallActivity", "***接听方JoinCallSessionLosed当reasion为零时调用subscribeStream***");
            callMsgManager.subscribeStream();
        }
        else {
            notAnswered = false;
            recordPending = false;
            callMsgManager.setDelegateToNil();
            scheduleDelayedPop(hangupDelaySeconds);
        }
    }

    /**
     * Called repeatedly by endBtnEnableTimer on the UI thread.
     */
    public void enableEndButton() {
        endCallLayout.setEnabled(true);
    }

    /**
     * The busy text goes into both the normal and the lock-screen status labels, replacing the
     * running time.
     */
    public void showCalleeBusy() {
        calleeBusy = true;
        stateText.setText(R.string.the_callee_is_on_another_call);
        stateText.setVisibility(View.VISIBLE);
        lockStatusText.setText(R.string.the_callee_is_on_another_call);
        lockStatusText.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.GONE);
    }

    public void hideCalleeBusy() {
        // Changes the labels only if the busy state was shown, which avoids hiding a status text
        // that showCalleeBusy did not set.
        if (calleeBusy) {
            calleeBusy = false;
            stateText.setVisibility(View.GONE);
            lockStatusText.setVisibility(View.GONE);
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when a round-trip reply arrives: it cancels the pending deadline and sets the failure
     * count back to 0, so isolated misses never add up to an automatic end.
     */
    public void checkRoundTrip() {
        Logger.info("RemoteAnswerCallActivity", "4343 CheckRoundTrip");
        if (calleeBusy || roundTripDone) {
        }
        roundTripDone = true;
        if (null != roundTripTimer) {
            roundTripTimer.cancel();
            roundTripTimer = null;
        }
        roundTripFailCount = 0;
    }

    /**
     * Runs on the round-trip timer thread. The first miss posts the bad-network tip (what 10, arg1
     * 9), and a second miss without a checkRoundTrip in between ends the call: for example, misses
     * at seconds 4 and 25 end it.
     */
    public void onRoundTripFailed() {
        Logger.info("RemoteAnswerCallActivity", "*** caller view CheckRoundTripFailed ***");
        if (0 == roundTripFailCount) {
            Message message = uiHandler.obtainMessage();
            message.what = 10;
            message.arg1 = 9;
            uiHandler.sendMessage(message);
        }
        roundTripFailCount++;
        if (2 == roundTripFailCount) {
            Logger.info("RemoteAnswerCallActivity", "******拨打方全程回值超时***接听方挂断电话*********");
            autoEndCall();
        }
    }

    /**
     * Shows the disconnected label, stops the heartbeat, clears the call flags, resets shared
     * state, stops audio, leaves the session and finishes after hangupDelaySeconds.
     */
    public void autoEndCall() {
        Logger.info("RemoteAnswerCallActivity", "**** callee view autoCallEnd:ReceiveCallActivity****");
        Message message = uiHandler.obtainMessage();
        message.what = 10;
        message.arg1 = 7;
        uiHandler.sendMessage(message);

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        if (!answered) {
        }
        notAnswered = false;
        recordPending = false;
        sessionAlive = false;

        if (callStarted) {
        }
        AppDataManager.peekInstance().getCallStatus().reset();
        callMsgManager.stopPlaying();
        callMsgManager.stopRecording();
        callMsgManager.leaveSession();
        callMsgManager.setDelegateToNil();
        scheduleDelayedPop(hangupDelaySeconds);
    }

    /**
     * Finishes through cleanupTimers after a delay; with the default of 3 s, the task runs 3000 ms
     * later on the pop-delay timer thread.
     */
    public void scheduleDelayedPop(long delaySeconds) {
        popDelayTimer = new Timer("popDelayTimeer");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                    cleanupTimers();
            }
        };
        popDelayTimer.schedule(task, delaySeconds * 1000);
    }

    /**
     * Cancels every call timer that is still set, including the pop-delay timer that is running
     * this task, then hides the keyboard and finishes.
     */
    private void cleanupTimers() {
        if (null != heartbeatTimer) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (null != disconnectTimer) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
        if (null != roundTripTimer) {
            roundTripTimer.cancel();
            roundTripTimer = null;
        }
        if (null != popDelayTimer) {
            popDelayTimer.cancel();
            popDelayTimer = null;
        }
        hideKeyboard(passwordEdit);
        finishCall();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the call keeps
        // running.
        moveTaskToBack(true);
    }

    /**
     * Built in initCallData and then rewritten in place by the decline and end paths.
     */
    private CallRecord callRecord;

    /**
     * Writes the duration text and the missed flag into the record and passes it to
     * CallRecord.delete with this activity as context.
     */
    public void saveCallRecord(String callDuration, int missedFlag) {
        callRecord.durationText = callDuration;
        callRecord.missedFlag = missedFlag;
        callRecord.delete(this);
    }

    private void finishCall() {
        // Unregistering key 110 comes before returnToMain and finish().
        HandlerManager.unregister(110);
        returnToMain();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Restores the audio state changed by CallAudioPlayer, clears the visibility flags and
        // releases the receiver and the remaining timers.
        super.onDestroy();
        if (null != audioRouteManager)
            audioRouteManager.restoreAudioState();

        VoiceState.sharedHeadset = false;

        appState.callActivityVisible = false;
        appState.callActivityRunning = false;

        // Removes every filter registered for callReceiver in registerCallReceiver.
        unregisterReceiver(callReceiver);

        if (null != endBtnEnableTimer)
            endBtnEnableTimer.cancel();
        if (null != answerTimer)
            answerTimer.cancel();

        hideKeyboard(passwordEdit);
    }

    @Override
    public void onClick(View v) {
        onControlClick(v.getId(), v);
    }

    /**
     * Called from onClick with the clicked view, and from uiHandler for system-call events with a
     * null view; only the switch-button branch reads the view.
     */
    private void onControlClick(int id, View view) {
        switch (id) {

        case R.id.control_panel_end_btn:
            // A time string of five characters or fewer gets an hours field, so 12:34 is saved as
            // 00:12:34.
            if (elapsedTimeText.length() <= 5)
                elapsedTimeText = "00:" + elapsedTimeText;

            if (heartbeatTimer != null)
                heartbeatTimer.cancel();

            recordCallDuration();
            saveCallRecord(elapsedTimeText, 0);
            // Tells the peer the call has ended before the local audio is stopped and the session
            // is left.
            callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Endcall);

            AppDataManager.peekInstance().getCallStatus().reset();
            callMsgManager.stopPlaying();
            callMsgManager.stopRecording();
            callMsgManager.leaveSession();
            callMsgManager.setDelegateToNil();
            BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, RemoteAnswerCallActivity.this);
            hideKeyboard(passwordEdit);
            finishCall();
            break;

        case R.id.call_mute_imageview:
            // Muting while on hold first lifts the hold, including the unHold signal to the peer,
            // so that the two states do not overlap.
            if (!muted) {
                muteImage.setBackgroundResource(R.drawable.icon_mute);
                callMsgManager.mutePlay();
                muted = true;
                if (held) {
                    holdImage.setBackgroundResource(R.drawable.icon_hold);
                    callMsgManager.unHoldStream(false);
                    callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_unHold);
                    held = false;
                }
            }
            else {
                muteImage.setBackgroundResource(R.drawable.icon_mute_gray);
                callMsgManager.unMutePlay();
                muted = false;
            }
            break;

        case R.id.call_speaker_imageview:
            // Speaker on uses route 0 and speaker off uses route 2, the same route the
            // closeSpeakerTimer in onStreamCreated selects.
            if (!speakerOn) {
                audioRouteManager.configureAudioRoute(0);
                speakerOn = true;
                speakerImage.setBackgroundResource(R.drawable.icon_sound_press);
            }
            else {
                audioRouteManager.configureAudioRoute(2);
                speakerOn = false;
                speakerImage.setBackgroundResource(R.drawable.icon_sound);
            }
            break;

        case R.id.call_hold_imageview:
            // Holding pauses the stream, signals the peer and clears any mute; releasing it
            // reverses the stream and signals unHold.
            if (!held) {
                holdImage.setBackgroundResource(R.drawable.icon_hold_press);
                callMsgManager.holdStream(false);
                callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Hold);
                if (muted) {
                    muteImage.setBackgroundResource(R.drawable.icon_mute_gray);
                    callMsgManager.unMutePlay();
                    muted = false;
                }
                held = true;
            }
            else {
                holdImage.setBackgroundResource(R.drawable.icon_hold);
                callMsgManager.unHoldStream(false);
                callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_unHold);
                held = false;
            }
            break;

        case R.id.call_message_imageview:
            // Opens the chat with this friend; "loop" carries -1 before talk time starts and the
            // elapsed talk seconds afterwards.
            Intent intent = new Intent(RemoteAnswerCallActivity.this, ChatListViewActivity.class);
            intent.putExtra("groupType", 0);
            intent.putExtra("groupId", "" + friend.userId);
            intent.putExtra("from", false);
            if (!callStarted)
                intent.putExtra("loop", -1);

            else
                intent.putExtra("loop", callDurationSeconds);
            intent.putExtra("fromPhoneActivity", "fromPhoneActivity");
            messageUnReadImage.setVisibility(View.GONE);
            messageRead = false;
            startActivity(intent);
            break;

        case R.id.incall_decline_relativelayout:
            declineIncomingCall();
            break;

        case R.id.switch_btn:
            // Returns to the dial grid: it hides the keyboard now, and 200 ms later it turns the
            // StrongPassword setting off and shows the grid on the UI thread.
            if (view != null) {
                switchButton.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SettingDao.saveSetting("StrongPassword", false, RemoteAnswerCallActivity.this);
                                dialGrid.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                };
                timer.schedule(timerTask, 200);
                switchButton.setVisibility(View.GONE);
                KeyboardUtil.disableSoftInput(RemoteAnswerCallActivity.this, passwordEdit);
            }
            break;

        case R.id.boottom_answer_relativelayout:
            // Switches from the unlock dial to the in-call panel before answering.
            controlPanelLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);

            dialLayout.setVisibility(View.GONE);
            receivePhoneLayout.setVisibility(View.GONE);

            answerCall();
            break;

        default:
            break;
        }
    }

    /**
     * The Handler is created while the activity is being constructed, so it is bound to the main
     * thread's Looper and its cases can update views.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case 1:
                tickDuration(callDuration);
                stateText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                stateText.setText(callDuration.toString());
                lockStatusText.setVisibility(View.VISIBLE);
                lockStatusText.setText(callDuration.toString());
                break;

            // Finishes the call screen without touching audio or the session.
            case 3:
                BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, RemoteAnswerCallActivity.this);
                hideKeyboard(passwordEdit);
                finishCall();
                break;

            // Shows a time string passed in the bundle under "time" as the status text, in place
            // of the running timer.
            case 4: {
                Bundle data = msg.getData();
                elapsedTimeText = data.getString("time");
                stateText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                stateText.setText(elapsedTimeText.toString());
                lockStatusText.setVisibility(View.VISIBLE);
                lockStatusText.setText(elapsedTimeText.toString());
                break;
            }

            // Marks the call as ended in both status labels. Before talk time it also stops the
            // ringing; after talk time it pads the time, records the usage seconds and saves the
            // record.
            case 7:

                if (!callStarted) {

                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                        && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                        audioRouteManager.stopRingtone();
                        vibrator.cancel();
                    }
                    else
                        audioRouteManager.stopRingtone();

                    stateText.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.GONE);
                    tipText.setVisibility(View.GONE);
                    stateText.setText(R.string.Call_Ended);
                    lockStatusText.setVisibility(View.VISIBLE);
                    lockStatusText.setText(R.string.Call_Ended);
                    break;
                }

                stateText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
                stateText.setText(R.string.Call_Ended);
                lockStatusText.setVisibility(View.VISIBLE);
                lockStatusText.setText(R.string.Call_Ended);

                if (elapsedTimeText.length() <= 5)
                    elapsedTimeText = "00:" + elapsedTimeText;

                recordCallDuration();
                saveCallRecord(elapsedTimeText, 0);
                break;

            // Subcodes in arg1: 5 updates the timer text, 6 shows the busy text, 7 shows the
            // disconnected text and 9 shows the bad-network tip.
            case 10: {

                switch (msg.arg1) {
                case 5: {
                    Bundle data = msg.getData();
                    elapsedTimeText = data.getString("time");
                    timeText.setText(elapsedTimeText);
                    break;
                }

                case 6:
                    stateText.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.GONE);
                    stateText.setText(R.string.the_callee_is_on_another_call);
                    lockStatusText.setVisibility(View.VISIBLE);
                    lockStatusText.setText(R.string.the_callee_is_on_another_call);
                    break;

                // The disconnected text is built from the friend's name, so friend must be set by
                // this point.
                case 7:

                    if (callStarted && messageImage.isEnabled()) {
                        messageImage.setEnabled(false);
                    }
                    stateText.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.GONE);
                    stateText.setText(getString(R.string.disconnected, friend.getName()));
                    lockStatusText.setVisibility(View.VISIBLE);
                    lockStatusText.setText(getString(R.string.disconnected, friend.getName()));
                    break;

                // The tip text replaces the state, time and lock-status labels, which are all
                // hidden.
                case 9:
                    tipText.setText(R.string.bad_network_condition);
                    stateText.setVisibility(View.GONE);
                    timeText.setVisibility(View.GONE);
                    tipText.setVisibility(View.VISIBLE);
                    lockStatusText.setVisibility(View.GONE);
                    break;

                default:
                    break;
                }
                break;
            }

            // A system phone call arriving before talk time starts is routed through
            // onControlClick with the bottom-decline id. During a call the hold is toggled, and
            // systemCallHold is set so that the end of the system call can toggle it back.
            case 15:
                Logger.info("RemoteAnswerCallActivity", "OnSystemCallStart");
                if (!callStarted) {
                    onControlClick(R.id.boottom_decline_relativelayout, null);
                }
                else {
                    systemCallHold = true;
                    onControlClick(R.id.call_hold_imageview, null);
                }
                break;

            case 16:
                Logger.info("RemoteAnswerCallActivity", "OnSystemCallEnd");
                if (systemCallHold)
                    onControlClick(R.id.call_hold_imageview, null);
                break;

            // Posted by switchKeypad 100 ms after it requests the keyboard.
            case 18:
                switchButton.setVisibility(View.VISIBLE);
                dialGrid.setVisibility(View.GONE);
                break;

            // Quality updates from sendQualityMessage: arg1 1 is good, 2 normal and 3 bad, and 5
            // only restores the default phone icon.
            case messageCode:
                switch (msg.arg1) {
                case 1:

                    phoneImage.setBackgroundResource(R.drawable.v_phone1);
                    // A pending round-trip failure takes precedence over the quality level and
                    // shows the bad-network text.
                    if (roundTripFailCount > 0) {
                        stateText.setText(R.string.bad_network_condition);
                        lockStatusText.setText(R.string.bad_network_condition);
                    }
                    else {
                        if (calleeBusy) {
                            stateText.setText(R.string.the_callee_is_on_another_call);
                            lockStatusText.setText(R.string.the_callee_is_on_another_call);
                        }
                        else {
                            stateText.setVisibility(View.GONE);
                            lockStatusText.setVisibility(View.GONE);
                            tipText.setVisibility(View.GONE);
                            timeText.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case 2:

                    phoneImage.setBackgroundResource(R.drawable.v_phone_qualitynormal);
                    if (roundTripFailCount > 0) {
                        stateText.setText(R.string.bad_network_condition);
                        lockStatusText.setText(R.string.bad_network_condition);
                    }
                    else {
                        if (calleeBusy) {
                            stateText.setText(R.string.the_callee_is_on_another_call);
                            lockStatusText.setText(R.string.the_callee_is_on_another_call);
                        }
                        else {
                            stateText.setVisibility(View.GONE);
                            lockStatusText.setVisibility(View.GONE);
                            tipText.setVisibility(View.GONE);
                            timeText.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case 3:
                    phoneImage.setBackgroundResource(R.drawable.v_phone_qualitybad);
                    // During a busy state the busy text is kept, and only the bad-quality icon
                    // changes.
                    if (!calleeBusy) {
                        stateText.setVisibility(View.VISIBLE);
                        tipText.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                        stateText.setText(R.string.poor_network_condition);
                        lockStatusText.setVisibility(View.VISIBLE);
                        lockStatusText.setText(R.string.poor_network_condition);
                    }
                    break;

                case 5:
                    phoneImage.setBackgroundResource(R.drawable.v_phone1);
                    break;

                default:
                    break;
                }
                break;

            case 111:
                if (switchButton != null)
                    switchButton.setVisibility(View.GONE);
                break;

            case 112:
                if (switchButton != null)
                    switchButton.setVisibility(View.VISIBLE);
                break;

            default:
                break;
            }
        }
    };

    /**
     * On the first stream this confirms the call to the peer, starts recording and playback,
     * records startTime and switches the screen to talk time. A later stream while disconnected is
     * treated as a reconnect.
     */
    public void onStreamCreated(long streamID, int result) {
        Logger.info("RemoteAnswerCallActivity", "*****OnStreamCreate被叫方创建的streamID*******" + streamID);
        if (!callStarted) {
            // The node id of this side is stored in CallMsgManage before the Confirm signal is
            // sent.
            CallMsgManage.self_NodeID = Jucore.getInstance().getSessionInstance().GetSelfNodeID();
            if (null == friend) {
                // friend may still be null when the call was answered without a password unlock,
                // so it is loaded from the database by the peer's kexin id.
                friend = FriendDao.getFriendByKId(peerKexinId, this);
            }
            callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Confirm);
            Logger.info("RemoteAnswerCallActivity", "********接听方开启录音和播放*********");
            ringAnimation.stop();
            phoneImage.setBackgroundResource(R.drawable.v_phone1);
            callMsgManager.startRecording();
            callMsgManager.startPlaying();
            // startTime has to be set before callStarted, because the heartbeat computes the
            // duration from startTime as soon as callStarted is true.
            startTime = new java.util.Date();
            callStarted = true;
            BroadcastActions.sendBroadcast(BroadcastActions.actionSigninEndCall, RemoteAnswerCallActivity.this);
            // Switch the audio route away from the speaker shortly after the call starts
            closeSpeakerTimer = new Timer("closeSpeakerTimer");
            TimerTask cspeakerTast = new TimerTask() {
                @Override
                public void run() {
                    // The task is scheduled once for 500 ms, and it switches to route 2 only when
                    // the shared static AudioManager already exists.
                    if (CallAudioPlayer.audioManager != null) {
                        audioRouteManager.configureAudioRoute(2);
                        closeSpeakerTimer.cancel();
                        closeSpeakerTimer = null;
                    }
                }
            };
            closeSpeakerTimer.schedule(cspeakerTast, 500);
            stateText.setVisibility(View.GONE);
            lockStatusText.setVisibility(View.GONE);
            timeText.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
        }
        else if (disconnected) {
            // On a reconnect the peer is told with EeConn, and recording is started again.
            callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_EeConn);
            callMsgManager.startRecording();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bool = true;
        switch (keyCode) {
        // The home key falls through into default, so it is logged and then passed to the
        // superclass.
        case KeyEvent.KEYCODE_HOME:
            Logger.info("RemoteAnswerCallActivity", "******点击过home键*******");

        default:
            bool = super.onKeyDown(keyCode, event);
            break;

        // The volume keys adjust STREAM_MUSIC through the shared CallAudioPlayer AudioManager, and
        // returning true keeps the system from handling the key as well.
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            CallAudioPlayer.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 5);
            break;

        case KeyEvent.KEYCODE_VOLUME_UP:
            CallAudioPlayer.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 5);
            break;

        }
        return bool;
    }

    /**
     * Handles the peer ending the call: it stops the heartbeat, posts what 7 so the ended state is
     * shown and the record is saved, tears down audio and the session, resets shared state and
     * finishes after hangupDelaySeconds.
     */
    public void onHoldCommand() {
        Logger.info("RemoteAnswerCallActivity", "***接听方收到挂断电话命令的处理***");
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        Message message = uiHandler.obtainMessage();
        message.what = 7;
        uiHandler.sendMessage(message);

        callMsgManager.stopPlaying();
        callMsgManager.stopRecording();
        callMsgManager.leaveSession();
        callMsgManager.setDelegateToNil();

        AppDataManager.peekInstance().getCallStatus().reset();
        BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, RemoteAnswerCallActivity.this);
        scheduleDelayedPop(hangupDelaySeconds);
    }

    /**
     * Carries seconds into minutes and minutes into hours, so 0:59:59 plus one tick gives 1:00:00.
     */
    private void tickDuration(CallDuration callDuration) {
        callDuration.seconds++;
        if (callDuration.seconds >= 60) {
            callDuration.seconds = 0;
            callDuration.minutes++;
        }
        if (callDuration.minutes >= 60) {
            callDuration.minutes = 0;
            callDuration.hours++;
        }
    }

    /**
     * Hours, minutes and seconds of a duration, which toString prints as HH:MM:SS.
     */
    class CallDuration {
        public int hours;
        public int minutes;
        public int seconds;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            String secondStr = "";
            String minuteStr = "";
            String hourStr = "";
            // Each field below 10 gets a leading zero, so 1 h 5 min 9 s prints as 01:05:09; hours
            // of 100 or more print with three digits.
            if (seconds < 10) {
                secondStr = "0" + seconds;
            }
            else {
                secondStr = "" + seconds;
            }
            if (minutes < 10) {
                minuteStr = "0" + minutes;
            }
            else {
                minuteStr = "" + minutes;
            }
            if (hours < 10) {
                hourStr = "0" + hours;
            }
            else {
                hourStr = "" + hours;
            }
            sb.append(hourStr + ":").append(minuteStr + ":").append(secondStr);
            return sb.toString();
        }

    }

    /**
     * Switches from the dial grid to typed entry: after 100 ms the keyboard is requested, then
     * what 18 follows 100 ms later, and StrongPassword is saved as true so that initCallData opens
     * in this mode next time.
     */
    private void switchKeypad() {
        dialGrid.setVisibility(View.GONE);
        Timer timer = new Timer();
        TimerTask tast = new TimerTask() {
            @Override
            public void run() {
                KeyboardUtil.showKeyboard(passwordEdit, RemoteAnswerCallActivity.this);
                uiHandler.sendEmptyMessageDelayed(18, 100);
            }
        };
        timer.schedule(tast, 100);
        switchButton.setVisibility(View.VISIBLE);

        KeyboardUtil.enableSoftInput(this, passwordEdit);
        SettingDao.saveSetting("StrongPassword", true, this);
    }

    /**
     * Stops ringing and the heartbeat and refuses the call. Before talk time the friend is looked
     * up in the database, Refuse is sent only while the app is connected, and the reset and finish
     * only happen when that lookup finds a friend.
     */
    private void declineIncomingCall() {
        audioRouteManager.stopRingtone();

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        hideKeyboard(passwordEdit);
        if (!callStarted) {
            Friend callFriend = FriendDao.getFriendByKId(peerKexinId, this);
            if (callFriend != null) {
                if (AppDataManager.peekInstance().connected)
                    CallMsgManage.getInstance().sendCallSignal(callFriend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);

                AppDataManager.peekInstance().getCallStatus().reset();
                finishCall();
            }
        }
        else {
            CallMsgManage.getInstance().sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);
            AppDataManager.peekInstance().getCallStatus().reset();
            finishCall();
        }
    }

    /**
     * Every change to the password field, including those made by the keypad through setText, runs
     * checkPassword on the full text.
     */
    TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String password = passwordEdit.getText().toString();
            checkPassword(password);
        }
    };

    /**
     * Keys carry their meaning in the view tag: "switch" goes to typed entry, "delete" drops the
     * last character, and any other tag is appended. For example, "12" plus "3" gives "123", and
     * delete on "123" gives "12".
     */
    private View.OnClickListener keypadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String str = (String) v.getTag();
            StringBuffer sb = new StringBuffer();
            // The text is trimmed first, so leading or trailing spaces never reach the append or
            // delete steps.
            String temp = passwordEdit.getText().toString().trim();
            sb.append(temp);

            if (str.equals("switch")) {
                switchKeypad();
            }
            else if (str.equals("delete")) {
                if (temp.length() > 0) {
                    String newS = sb.substring(0, sb.length() - 1);
                    sb.setLength(0);
                    sb.append(newS);
                    passwordEdit.setText(sb.toString());
                    passwordEdit.setSelection(sb.toString().length());
                }
            }
            else {
                sb.append(str);
                passwordEdit.setText(sb.toString());
                passwordEdit.setSelection(sb.toString().length());
            }
        }
    };

    /**
     * A long press on delete clears the field. Returning false leaves the event unconsumed, so the
     * click that follows sees an empty field and deletes nothing.
     */
    private View.OnLongClickListener keypadLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String str = (String) v.getTag();

            if (str.equals("delete")) {
                passwordEdit.setText("");
            }
            return false;
        }
    };

    /**
     * Tries to unlock with the entered password. Below four characters, without a matching
     * profile, or without a confirmed friend for the caller in that profile, it returns quietly;
     * on success it loads keys, logs in, starts background connect and data loading, and arms
     * auto-answer.
     */
    private void checkPassword(String password) {
        Logger.debug("RemoteAnswerCallActivity", "checkoutPassword :");
        appState.callActivityVisible = true;
        // Input such as "123" stops here, and only the fourth character starts the profile lookup.
        if (StringUtil.isEmpty(password) || password.length() < 4)
            return;
        CryptoIdentifier cryp = new CryptoIdentifier();
        ProfileDetail profile = cryp.resolveEntity(password);
        if (profile == null)
            return;
        // The caller must be a confirmed friend inside the profile the password resolves to;
        // otherwise the input is ignored.
        Friend confirmedFriend = FriendDao.getConfirmedFriend(RemoteAnswerCallActivity.this, profile.groupId,
            peerKexinId);
        if (null == confirmedFriend) {
            return;
        }
        else {
            LocalKeyManager keyManager = new LocalKeyManager();

            // Continues only if the password checks out against the salt stored in the profile.
            if (keyManager.verifyAndLoadSalt(password, profile.thumbnail)) {
                keyManager.reloadKeys(profile.groupId);
                // Makes the unlocked profile the current user, and loggedInFromCall makes
                // returnToMain open the main screen when the call ends.
                PreferenceKeys.putInt2("currentUserId", profile.groupId, appContext);
                appState.loggedInFromCall = true;
                hideKeyboard(passwordEdit);
                audioRouteManager.stopRingtone();
                CryptoKeyManager keyHelper = new CryptoKeyManager();
                keyHelper.initRsaKeyStore(RemoteAnswerCallActivity.this);
                keyHelper.initAesKeys(RemoteAnswerCallActivity.this);
                // After the friend list is reloaded, the caller is looked up again; when it is
                // found it becomes friend, and the lock screen is asked to close.
                AppDataManager.peekInstance().reloadFriends();
                Friend findFriend = AppDataManager.peekInstance().getFriends().getFriendById(Long.valueOf(peerKexinId));
                if (findFriend != null) {
                    friend = findFriend;
                    BroadcastActions.sendBroadcast(BroadcastActions.actionCloseLockouter, RemoteAnswerCallActivity.this);

                }

                // The ping runs on its own thread, and Ping is given 12000 as its argument.
                if (appState.autoConnectEnabled && needsPing())
                    new Thread() {
                        public void run() {
                            pingServer();
                        }
                    }.start();

                // User data loads on a separate thread, and exceptions there are printed rather
                // than passed on.
                new Thread() {
                    public void run() {
                        try {
                            appState.loadUserData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }.start();
                answerTimer = new Timer("answerTimer");
                // Answer automatically once the server connection and call keys are ready
                TimerTask answerTask = new TimerTask() {

                    @Override
                    public void run() {
                        // Answers only once the app is connected, the peer's AES key is set and a
                        // positive call session id exists: polling starts after 500 ms and repeats
                        // every 100 ms until then.
                        if (AppDataManager.peekInstance().connected && CallMsgManage.otherAES128Key != null
                            && CallMsgManage.call_sessionID > 0) {
                            answerCall();
                            appState.callActivityVisible = true;
                            answerTimer.cancel();
                        }
                    }
                };

                answerTimer.schedule(answerTask, 500, 100);

                // Saves the auto-login flag together with the password through FileUtil.
                FileUtil.saveAutoLogin(true, password, RemoteAnswerCallActivity.this);

                // Swaps the unlock dial for the in-call panel, as the answer button does.
                controlPanelLayout.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                dialLayout.setVisibility(View.GONE);
                receivePhoneLayout.setVisibility(View.GONE);
            }
        }
    }

    private void returnToMain() {

        // Only a session unlocked from this screen opens the lockout activity and then
        // MainActivity; otherwise the activity just finishes.
        if (appState.loggedInFromCall) {
            AppPackageUtil.startLockoutActivity(RemoteAnswerCallActivity.this);
            Intent intent = new Intent();
            intent.setClass(RemoteAnswerCallActivity.this, MainActivity.class);
            startActivity(intent);

        }
    }

    public void recordCallDuration() {
        // Adds the talk seconds to the usage total, narrowed from long to int.
        AppDataManager.peekInstance().getCallUsage().addDuration(this, (int) callDurationSeconds);
    }

    /**
     * Runs on the heartbeat thread: it fetches statistics for streamId, turns them into a quality
     * level, then posts that level to uiHandler.
     */
    public void updateNetworkStats() {
        fetchNetworkStats();
        computeQualityLevel();
        sendQualityMessage();
    }

    public void fetchNetworkStats() {
        networkStatistics = Jucore.getInstance().getSessionInstance().GetNetworkStatistics(streamId, false);
    }

    /**
     * Uses the peer-to-peer packet-loss rate unless it is -1, in which case the cloud rate is
     * used. The bands are below 52, 103, 154 and 205, and anything higher is level 4: a p2p rate
     * of 120 gives level 2.
     */
    public void computeQualityLevel() {
        if (-1 != networkStatistics.p2p_avergagePacketLossRate) {
            if (52 > networkStatistics.p2p_avergagePacketLossRate) {
                networkQualityLevel = 0;
            }
            else if (103 > networkStatistics.p2p_avergagePacketLossRate) {
                networkQualityLevel = 1;
            }
            else if (154 > networkStatistics.p2p_avergagePacketLossRate) {
                networkQualityLevel = 2;
            }
            else if (205 > networkStatistics.p2p_avergagePacketLossRate) {
                networkQualityLevel = 3;
            }
            else
                networkQualityLevel = 4;
        }
        else {
            Logger.info("RemoteAnswerCallActivity", "cloud_avergagePacketLossRate =" + networkStatistics.cloud_avergagePacketLossRate);
            if (52 > networkStatistics.cloud_avergagePacketLossRate) {
                networkQualityLevel = 0;
            }
            else if (103 > networkStatistics.cloud_avergagePacketLossRate) {
                networkQualityLevel = 1;
            }
            else if (154 > networkStatistics.cloud_avergagePacketLossRate) {
                networkQualityLevel = 2;
            }
            else if (205 > networkStatistics.cloud_avergagePacketLossRate) {
                networkQualityLevel = 3;
            }
            else
                networkQualityLevel = 4;
        }
    }

    public void sendQualityMessage() {
        // Posts nothing unless the app is connected and networkStatsEnabled is true. Any pending
        // round-trip failure forces level 3, so the bad-quality display shows regardless of the
        // measured loss.
        if (AppDataManager.peekInstance().connected && networkStatsEnabled) {
            if (roundTripFailCount > 0)
                networkQualityLevel = 3;
            Message message = uiHandler.obtainMessage();
            message.what = messageCode;
            // Levels 0 and 1 map to arg1 1, level 2 to arg1 2, levels 3 and 4 to arg1 3, and any
            // other value to arg1 5.
            switch (networkQualityLevel) {
            case 0:
                message.arg1 = 1;
                uiHandler.sendMessage(message);
                break;

            case 1:
                message.arg1 = 1;
                uiHandler.sendMessage(message);
                break;

            case 2:
                message.arg1 = 2;
                uiHandler.sendMessage(message);
                break;

            case 3:
                message.arg1 = 3;
                uiHandler.sendMessage(message);
                break;

            case 4:
                message.arg1 = 3;
                uiHandler.sendMessage(message);
                break;

            default:
                message.arg1 = 5;
                uiHandler.sendMessage(message);
                break;
            }

        }
    }

    private boolean needsPing() {
        // A ping is needed only while disconnected with connectState 0.
        return !appState.connected && appState.connectState == 0;
    }

    private void pingServer() {
        // connectState is 3 while the ping runs. Error code 0 sets it to 1 and connects to the
        // best server and port returned; -1 sets it back to 0; -2 sets it to 0 only when no
        // network is available, otherwise it stays at 3.
        appState.connectState = 3;
        PingRespond pingRsp = clientInstance.Ping(12000);

        if (pingRsp.errorCode == 0) {
            appState.connectState = 1;
            clientInstance.Connect(pingRsp.bestServerPing, pingRsp.nPort);
        }
        else if (pingRsp.errorCode == -1)
            appState.connectState = 0;
        else if (pingRsp.errorCode == -2) {
            boolean inNetwork = FileUtil.isNetworkAvailable(this);
            if (!inNetwork)
                appState.connectState = 0;
        }
    }

    /**
     * Blanks the call controls while something is near the proximity sensor and brings them back
     * when it moves away.
     */
    class ProximitySensorHelper implements SensorEventListener {
        private SensorManager sensorManager;
        private Sensor sensor;
        private float maxRange;

        ProximitySensorHelper() {
            sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        }

        void register() {
            // Registering twice is harmless because a stored sensor skips the lookup, and
            // unregister clears the stored sensor so a later register runs again.
            if ((null != sensorManager) && (null == sensor)) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (null != sensor) {
                    maxRange = sensor.getMaximumRange();
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                }
            }
        }

        void unregister() {
            if ((null != sensorManager) && (null != sensor)) {
                sensorManager.unregisterListener(this);
                sensor = null;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if ((null != event.values) && (0 < event.values.length)) {
                    // Readings below the sensor's maximum range count as near: with a maximum of
                    // 5.0, a reading of 0 goes fullscreen with the near layout, while exactly 5.0
                    // counts as far.
                    if (event.values[0] < maxRange) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        nearControlLayout.setVisibility(View.VISIBLE);
                        callControlLayout.setVisibility(View.GONE);
                    }
                    else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        nearControlLayout.setVisibility(View.GONE);
                        callControlLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
