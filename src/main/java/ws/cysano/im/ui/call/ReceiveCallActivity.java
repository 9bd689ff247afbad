/*
 * Runs the incoming-call screen for the friend passed in the launching intent. It rings, then lets
 * the user answer or decline, either directly or after typing a lock password on a dial pad or
 * keyboard, and then drives the connected call until it ends. A one-second heartbeat timer does
 * the timing: before connection it counts ring seconds and declines at the 31st tick; after
 * connection it posts the elapsed time, sends round-trip probes and samples packet loss.
 * Signalling results (session join, stream create, stream join, connectivity) arrive through one
 * BroadcastReceiver and are forwarded to the CallMsgManage singleton or to local callbacks such as
 * onStreamCreated. Timer threads report mostly by posting numbered messages to a main-thread
 * Handler whose cases update the views. The exit paths end in closeScreen, which unregisters
 * handler key 110 and finishes the activity.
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
import android.os.PowerManager;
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
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.push.PushMessageFormatter;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.adapter.DialPadAdapter;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.login_registe.ResizeLayout;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ReceiveCallActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Latest statistics for streamId, refreshed by fetchNetworkStats on each quality sample;
     * computePacketLossLevel reads its p2p and cloud loss rates.
     */
    public JuNetworkStatistics networkStats;
    /**
     * Set true in bindViews and again by onRoundTripOk whenever a round-trip reply arrives.
     */
    public boolean roundTripOk;
    public AnimationDrawable dialAnimation;
    public boolean fromNotification;
    public ImageView messageUnreadIcon;
    /**
     * Loss bucket 0 to 4 from computePacketLossLevel; postQualityMessage overrides it to 3 while
     * badNetworkCount is above zero.
     */
    public Integer packetLossLevel;
    /**
     * Gates postQualityMessage; autoEndCall and hangUpByRemote clear it, so no quality icon update
     * is posted once either of them has ended the call.
     */
    public boolean qualityReportEnabled;
    /**
     * Stream id from the createStream broadcast, stored before onStreamCreated runs so the
     * statistics query has the right stream.
     */
    public long streamId;
    public Timer closeSpeakerTimer;
    /**
     * Created in onCreate, registered in onResume and unregistered in onStop, so the proximity
     * sensor listens only while the screen is in the foreground.
     */
    public ProximitySensorListener proximityListener;
    public Context context;
    /**
     * Overlay shown while something is near the proximity sensor; callControlPanel is hidden at
     * the same time and the two swap back when it moves away.
     */
    public RelativeLayout controlHeiLayout;
    public RelativeLayout callControlPanel;

    private RelativeLayout declineButtonLayout;
    private RelativeLayout answerButtonLayout;
    private DialPadAdapter dialPadAdapter;
    private GridView dialPadGrid;
    private RelativeLayout controlPanel;
    private RelativeLayout dialPanel;
    private BroadcastReceiver callReceiver;
    private Button switchButton;
    private TextView kexinIdText;
    private TextView lockNameText;
    private TextView lockStatusText;
    private RelativeLayout receivePanel;
    private RelativeLayout topInclude;
    private TextView nameText;
    private TextView stateText;
    private TextView timeText;
    private TextView tipText;
    private ImageView phoneIcon;
    private CallDuration elapsed;
    /**
     * Read once in setupCallState from AppStateUtil.isStateActive; when true the screen opens on
     * the password dial panel instead of the answer panel, and only a matching password answers.
     */
    private boolean strongPassword;
    private Friend friend;
    private EditText passwordEdit;
    private ImageView speakerButton;
    private ImageView muteButton;
    private ImageView holdButton;
    private ImageView messageButton;
    /**
     * Speaker, mute and hold toggles; handleClick keeps mute and hold from being on together by
     * turning one off when the other is switched on.
     */
    private boolean speakerOn;
    private boolean muted;
    private boolean onHold;
    private RelativeLayout endCallButton;
    private AppDataManager appState;
    private CallAudioPlayer ringtonePlayer;
    /**
     * Becomes true once, on the first onStreamCreated; decides whether a heartbeat tick counts
     * ring time or call time, and which branch the end-of-call paths take.
     */
    private boolean callConnected;
    /**
     * Call record taken from the notification intent or created as a missed call in
     * setupCallState; stays null otherwise, and every user checks for that first.
     */
    private CallRecord callLog;

    /**
     * Moment the stream was first created; elapsedSeconds is measured from it on the wall clock
     * rather than by counting ticks.
     */
    public Date connectTime;
    public Date currentTime;
    /**
     * One-second heartbeat driving onHeartbeat; each end path cancels it so no further ring or
     * call ticks are processed.
     */
    public Timer heartbeatTimer;
    public long elapsedSeconds;
    public long ringSeconds;
    /**
     * Round-trip failures since the last successful reply; onRoundTripOk resets it to 0, the first
     * failure shows the bad-network tip and the second ends the call.
     */
    public int badNetworkCount;
    public boolean callFailed;
    public boolean answered;
    /**
     * Set when ringing reaches 31 seconds, so decline keeps the missed-call record instead of
     * deleting it.
     */
    public boolean timedOut;
    public boolean calleeBusy;
    /**
     * Set when a system call starts during a connected call and hold was applied for it, so the
     * system-call-end message knows to release that hold.
     */
    public boolean heldBySystem;
    /**
     * Checked by onDisconnect before it starts the reconnect window; bindViews sets it true.
     */
    public boolean reconnectAllowed;
    /**
     * True while the invitation still awaits this side's reply; decline sends Refuse only while it
     * is set and answer joins the session only while it is set, and each end path clears it.
     */
    public boolean inviteActive;
    /**
     * Guards the missed-call bookkeeping in decline so it runs at most once; the other end paths
     * clear it first so they skip that bookkeeping.
     */
    public boolean missedCallPending;
    /**
     * Cleared by onDisconnect and set again by onReconnect; answer does nothing while it is false.
     */
    public boolean linkUp;
    /**
     * Set by onDisconnect; onReconnect only restores the labels and cancels the timeout when it is
     * set, and onStreamCreated uses it to resend the reconnect signal for an already connected
     * call.
     */
    public boolean reconnecting;
    public Timer reconnectTimer;
    public Timer popDelayTimer;
    public Timer roundTripTimer;
    public boolean hasUnreadMessage;
    public CallMsgManage callMsgManager;
    public CallPlusManager callSession;

    /**
     * Spacing, in elapsed seconds, between network quality samples; with 3 they run when
     * elapsedSeconds is 0, 3, 6, 9 and so on.
     */
    public int qualityIntervalSeconds = 3;

    private AudioManager audioManager = null;
    private Vibrator vibrator = null;

    /**
     * Last formatted duration from the heartbeat; the end paths prefix "00:" when it has five
     * characters or fewer, so "02:15" becomes "00:02:15" before it is recorded.
     */
    private String elapsedText = "00:00:00";

    public int callMode = 1;
    public int originalSmallLayout = 56;
    public float originalFontSize = 21.2F;

    /**
     * Seconds scheduleFinish waits before finishCall after an automatic, remote or failed-join
     * end.
     */
    public long popDelaySeconds = 3L;
    /**
     * Delay of the reconnect timer, in seconds.
     */
    public long reconnectPeriodSeconds = 10L;
    /**
     * Elapsed-second spacing of round-trip probes: with 15 a probe goes out at 15, 30, 45 seconds
     * and so on, besides the extra one at second 1.
     */
    public int roundTripIntervalSeconds = 15;
    public int maxRetries = 10;
    public float defaultScale = 10.0F;

    public final int messageCode = 11;
    /**
     * Acquired at the end of setupCallState and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Builds the screen, wires the shared call singletons, starts ringing and the heartbeat, and
     * closes at once when the intent carries no friend.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.call);
        // Stores this instance in ActivityHolder's static fields for code outside this class.
        ActivityHolder.activity = this;
        ActivityHolder.receiveCallActivity = this;

        context = this;
        callSession = CallPlusManager.getInstance();
        callMsgManager = CallMsgManage.getInstance();
        // Registers this activity for the call manager's callbacks; the end paths clear it again
        // with setDelegateToNil.
        callMsgManager.setDelegate(this);
        appState = AppDataManager.getInstance(this);
        appState.callScreenVisible = true;
        appState.callActive = true;
        appState.getNetworkSettings().mode = 0;
        // Registers the UI handler under key 110; closeScreen unregisters the same key.
        HandlerManager.register(110, handler);

        // create properties
        bindViews();
        // Must run after bindViews because it writes to the bound views and reads passwordEdit and
        // dialPadGrid.
        setupCallState();

        // start music&ringing
        if (friend != null) {
            ringtonePlayer = CallAudioPlayer.getInstance();
            ringtonePlayer.playCallRingtone(context, friend.kID);
        }

        // Labels
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stamps the call manager with the current local time in yyyy-MM-dd HH:mm:ss form.
        CallPlusManager.getInstance().label = sdf.format(new Date());

        registerCallReceiver();

        CallPlusManager.getInstance().setupPendingIntent("receivecall");

        // audio
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // decline and answer use these to stop vibration when the ringer is in vibrate mode.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        AppDataManager.peekInstance().chatReady = false;
        // Created here so that onResume, which always follows onCreate, finds it non-null; its
        // constructor reads context, which is assigned above.
        proximityListener = new ProximitySensorListener();
        // With no friend in the intent there is nothing to ring for, so the call notification
        // is cancelled and the screen closes right away.
        if (friend == null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(PushMessageFormatter.CALL_NOTIFICATION_ID);
            hideKeyboard(passwordEdit);
            closeScreen();
        }
    }

    /**
     * Marks the shared headset state and starts listening to the proximity sensor each time the
     * screen comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        VoiceState.sharedHeadset = true;
        proximityListener.enable();

    }

    /**
     * Stops proximity updates when the screen is no longer visible; onResume registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        proximityListener.disable();

    }

    /**
     * Looks up every view, attaches click and text listeners, restarts the ringing animation and
     * resets the call flags to their starting values for a new incoming call.
     */
    private void bindViews() {
        dialPadGrid = (GridView) findViewById(R.id.dial_add_grid);
        // The adapter's key listeners below edit passwordEdit directly, and each edit runs
        // passwordWatcher.
        dialPadAdapter = new DialPadAdapter(this, keyClickListener, keyLongClickListener);
        dialPadGrid.setAdapter(dialPadAdapter);
        switchButton = (Button) findViewById(R.id.switch_btn);
        declineButtonLayout = (RelativeLayout) findViewById(R.id.boottom_decline_relativelayout);
        declineButtonLayout.setOnClickListener(this);
        answerButtonLayout = (RelativeLayout) findViewById(R.id.boottom_answer_relativelayout);
        answerButtonLayout.setOnClickListener(this);
        controlPanel = (RelativeLayout) findViewById(R.id.control_panel_relativelayout);
        dialPanel = (RelativeLayout) findViewById(R.id.call_dial_relativelayout);
        receivePanel = (RelativeLayout) findViewById(R.id.call_receivephone_relativelayout);

        topInclude = (RelativeLayout) findViewById(R.id.call_top_include);
        // including
        nameText = (TextView) topInclude.findViewById(R.id.call_name_textview);
        stateText = (TextView) topInclude.findViewById(R.id.call_state_textview);
        timeText = (TextView) topInclude.findViewById(R.id.call_time_textview);
        tipText = (TextView) topInclude.findViewById(R.id.call_tip_textview);
        kexinIdText = (TextView) topInclude.findViewById(R.id.call_kexin_id_textview);
        phoneIcon = (ImageView) topInclude.findViewById(R.id.call_phone_imageview);

        ((RelativeLayout) findViewById(R.id.incall_decline_relativelayout)).setOnClickListener(this);
        lockNameText = (TextView) findViewById(R.id.call_lock_name_textview);
        lockStatusText = (TextView) findViewById(R.id.call_lock_status_textview);
        passwordEdit = (EditText) findViewById(R.id.call_dial_password_edit);
        // Every change to the field, typed or set by the dial pad, runs verifyPassword on the
        // whole text.
        passwordEdit.addTextChangedListener(passwordWatcher);

        speakerButton = (ImageView) findViewById(R.id.call_speaker_imageview);
        speakerButton.setOnClickListener(this);

        muteButton = (ImageView) findViewById(R.id.call_mute_imageview);
        muteButton.setOnClickListener(this);

        holdButton = (ImageView) findViewById(R.id.call_hold_imageview);
        holdButton.setOnClickListener(this);

        messageButton = (ImageView) findViewById(R.id.call_message_imageview);
        messageButton.setOnClickListener(this);

        endCallButton = (RelativeLayout) findViewById(R.id.control_panel_end_btn);
        endCallButton.setOnClickListener(this);

        messageUnreadIcon = (ImageView) findViewById(R.id.call_message_unRead_imageview);

        controlHeiLayout = (RelativeLayout) findViewById(R.id.control_hei_relativelayout);
        callControlPanel = (RelativeLayout) findViewById(R.id.control_call_relativelayout);

        // The phone icon's background must be an AnimationDrawable for this cast; stopping before
        // starting restarts the animation from its first frame.
        dialAnimation = (AnimationDrawable) phoneIcon.getBackground();
        dialAnimation.stop();
        dialAnimation.start();

        // Starting state of an unanswered invitation: not connected, invitation active, missed
        // call still to be booked, link assumed up and quality reports enabled.
        callConnected = false;
        inviteActive = true;
        missedCallPending = true;
        answered = false;
        timedOut = false;
        calleeBusy = false;
        heldBySystem = false;
        reconnectAllowed = true;
        roundTripOk = true;
        qualityReportEnabled = true;
        badNetworkCount = 0;
        linkUp = true;

        ResizeLayout rootLayout = (ResizeLayout) findViewById(R.id.receive_call_rl);
        rootLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {

            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // 112 shows the switch button, 111 hides it
                int what = h < oldh ? 112 : 111;
                // A shrinking height, for example from 1920 to 1100 pixels, is taken as the soft
                // keyboard opening; the message goes through the handler so the change runs on the
                // main thread.
                handler.sendEmptyMessage(what);
            }
        });

    }

    /**
     * One receiver handles all signalling and state broadcasts for this screen; it is unregistered
     * in onDestroy.
     */
    public void registerCallReceiver() {
        callReceiver = new BroadcastReceiver() {
            // Dispatches on the intent action; extras carry Serializable response objects under
            // per-action keys, and a missing bundle makes the branch return without effect.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Friend updates and friend deletion are matched here and deliberately produce no
                // action on this screen.
                if (BroadcastActions.actionUpdateFriendsData.equals(intent.getAction()) || BroadcastActions.actionCallFrienddeleted.equals(intent.getAction())) {

                } else if (BroadcastActions.actionCallReceiveJoinsession.equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        return;
                    } else {
                        SessionResponse sr = (SessionResponse) bundle.getSerializable("joinSession");
                        // Hands the join result to the call manager, which takes it from here.
                        callMsgManager.OnSessionJoin(sr.sessionId, sr.reason);
                    }
                } else if (BroadcastActions.actionCreateStream.equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        return;
                    } else {
                        StreamResponse sr = (StreamResponse) bundle.getSerializable("createStream");
                        // Kept in the field for the statistics query and in CallMsgManage's static
                        // field before the local callback runs.
                        streamId = sr.streamID;
                        Logger.log("kexinVoip", "********接听方收到createStream的回调********" + streamId);
                        CallMsgManage.self_streamID = sr.streamID;
                        onStreamCreated(sr.streamID, sr.result);

                    }
                } else if (BroadcastActions.actionCallJoinStream.equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        return;
                    } else {
                        StreamResponse sr = (StreamResponse) bundle.getSerializable("streamJoin");
                        Logger.log("kexinVoip", "******joinstream的结果*****" + sr.streamID + ":::::::::" + sr.result);
                        callMsgManager.OnStreamJoin(sr.streamID, sr.result);
                    }
                } else if (BroadcastActions.actionConnectStateNoreach.equals(intent.getAction())) {
                    // Loss of connectivity starts the reconnect window; regaining it cancels that
                    // window.
                    onDisconnect();
                } else if (BroadcastActions.actionConnectStateReachable.equals(intent.getAction())) {
                    onReconnect();
                } else if (BroadcastActions.actionUpdateBottomCount.equals(intent.getAction())) {
                    // update the message state
                    if (friend != null) {
                        // Reloads the friend from the shared friend list so unReadMsg is current;
                        // the icon is only ever shown here, and opening the chat hides it.
                        friend = AppDataManager.peekInstance().getFriends().getFriendById(friend.kID);
                        if (friend != null && friend.unReadMsg > 0) {
                            messageUnreadIcon.setVisibility(View.VISIBLE);
                        }
                    }

                }

            }
        };
        // The same receiver is registered once per filter; one unregisterReceiver call in
        // onDestroy removes all of these registrations. actionConnectState is accepted but matches
        // no branch, so it is ignored.
        IntentFilter messageCountFilter = new IntentFilter(BroadcastActions.actionUpdateBottomCount);
        IntentFilter connectStateFilter = new IntentFilter(BroadcastActions.actionConnectState);
        connectStateFilter.addAction(BroadcastActions.actionConnectStateNoreach);
        connectStateFilter.addAction(BroadcastActions.actionConnectStateReachable);
        IntentFilter joinsessionFilter = new IntentFilter(BroadcastActions.actionCallReceiveJoinsession);
        IntentFilter createStreamFilter = new IntentFilter(BroadcastActions.actionCreateStream);
        IntentFilter joinStreamFilter = new IntentFilter(BroadcastActions.actionCallJoinStream);
        registerReceiver(callReceiver, connectStateFilter);
        registerReceiver(callReceiver, joinsessionFilter);
        registerReceiver(callReceiver, createStreamFilter);
        registerReceiver(callReceiver, joinStreamFilter);
        registerReceiver(callReceiver, messageCountFilter);

    }

    /**
     * Reads the intent, books a missed call if needed, starts the heartbeat, picks the lock or
     * answer layout and wakes the screen.
     */
    private void setupCallState() {
        this.strongPassword = AppStateUtil.isStateActive();
        Intent intent = getIntent();
        // The friend may be null; onCreate then closes the screen right after this method returns.
        friend = (Friend) intent.getSerializableExtra("friend");
        fromNotification = intent.getBooleanExtra("notification", false);
        // A launch from the notification removes that notification and reuses the call record
        // carried in the intent.
        if (fromNotification) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(PushMessageFormatter.CALL_NOTIFICATION_ID);
            callLog = (CallRecord) intent.getSerializableExtra("callLog");
        }

        // Must run before connected is set to true below, because it reads the flag as it was
        // before this screen opened; the record is saved at once as missed.
        if (!fromNotification && !appState.getNetworkSettings().connected) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            if (friend != null) {
                callLog = new CallRecord(friend.kID, 1, "missed", date, 1, friend.authorityId);
                callLog.save(this);
            }

        }
        appState.getNetworkSettings().pendingCall = false;
        appState.getNetworkSettings().connected = true;
        elapsedSeconds = 0;
        ringSeconds = 0;
        heartbeatTimer = new Timer("voipHeartbeatTimer");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onHeartbeat();
            }
        };

        // First tick runs immediately, then once a second on the timer thread.
        heartbeatTimer.schedule(task, 0, 1000);
        // Lock layout: only the dial panel and password field are shown, and the caller's name
        // goes to the lock label instead of the top bar.
        if (strongPassword) {
            if (friend != null) {
                lockNameText.setText(friend.getName());
            }
            // The saved StrongPassword setting chooses text-password entry through the system
            // keyboard, shown after one second on a timer thread, with the dial pad hidden;
            // otherwise the dial pad stays and the switch button is hidden.
            if (SettingDao.getBooleanSetting("StrongPassword", this)) {
                passwordEdit.requestFocus();
                passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                dialPadGrid.setVisibility(View.GONE);
                new Timer().schedule(new TimerTask() {

                    @Override
                    public void run() {
                        showKeyboard(passwordEdit);
                    }
                }, 1000);
            } else {
                switchButton.setVisibility(View.GONE);
                KeyboardUtil.showKeyboard(passwordEdit, this);
            }
            topInclude.setVisibility(View.GONE);
            stateText.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            tipText.setVisibility(View.GONE);
            controlPanel.setVisibility(View.GONE);
            dialPanel.setVisibility(View.VISIBLE);
            receivePanel.setVisibility(View.GONE);
        } else {
            // Normal layout: caller name, id and the private-call label above the answer and
            // decline buttons.
            if (friend != null) {
                nameText.setText(friend.getName());
                kexinIdText.setText("ID: " + friend.kID + "");
                stateText.setText(getResources().getString(R.string.Key_6207_cysano_private_call));
            }
            stateText.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.GONE);
            tipText.setVisibility(View.GONE);
            controlPanel.setVisibility(View.GONE);
            dialPanel.setVisibility(View.GONE);
            receivePanel.setVisibility(View.VISIBLE);

        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired and keeps it
        // on until onDestroy releases the lock.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass()
                .getCanonicalName());
        wakeLock.acquire();
    }

    /**
     * SHOW_FORCED keeps the keyboard open even without the user asking for it.
     */
    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hides the keyboard only when the input method manager reports being active; the window token
     * comes from the given field.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Runs on the heartbeat timer thread once a second: in call it reports elapsed time, schedules
     * probes and samples quality; while ringing it counts up to the 31-second timeout.
     */
    private void onHeartbeat() {
        Message message = handler.obtainMessage();
        message.what = 10;
        if (callConnected) {
            currentTime = new Date();
            // Whole seconds since connectTime, truncated: 65900 ms between the two dates gives 65.
            elapsedSeconds = (currentTime.getTime() - connectTime.getTime()) / 1000;
            String elaTime = CallPlusManager.formatDuration(elapsedSeconds);
            // Posted as message 10 with arg1 5 and the text in the bundle's "time" key; the
            // handler writes it to timeText.
            message.arg1 = 5;
            Bundle b = new Bundle();
            b.putString("time", elaTime);
            message.setData(b);
            handler.sendMessage(message);
            // At every 15th elapsed second a probe is sent and a 10-second failure timer armed; a
            // reply reaching onRoundTripOk first cancels it, otherwise onRoundTripFailed runs.
            if (0 != elapsedSeconds && 0 == elapsedSeconds % roundTripIntervalSeconds) {
                if (appState.qualityEnabled && friend != null) {

                    callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_SendRoundTrip);
                    // Any earlier failure timer is cancelled first, so at most one is pending and
                    // a newer probe restarts the window.
                    if (roundTripTimer != null) {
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
                    roundTripTimer.schedule(task, 10 * 1000);
                }
            }
            // A first probe at second 1 uses a shorter 3-second failure window than the periodic
            // ones.
            if (1 == elapsedSeconds) {
                if (appState.qualityEnabled && friend != null) {
                    Logger.log("kexinVoip", "第一秒的时候启动一次隔三秒后检测");
                    callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_SendRoundTrip);
                    if (roundTripTimer != null) {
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
                    roundTripTimer.schedule(task, 3000);
                }
            }
            if (0 == elapsedSeconds % qualityIntervalSeconds) {
                updateNetworkQuality();
            }
        } else {
            // Ticks start at delay 0, so the first tick gives 1 and the 31st tick arrives about 30
            // seconds after the screen opened, ending the ringing as a timeout.
            ringSeconds++;
            Logger.log("kexinVoip", "***changeTimeLabelText电话接通前计时***");
            if (31 == ringSeconds) {
                Logger.log("kexinVoip", "Callee timeOut(31s),one missed call.");
                // timedOut is set before decline so decline keeps the missed-call record, and
                // inviteActive is cleared so decline does not send Refuse.
                timedOut = true;
                inviteActive = false;
                decline();
            }
        }
    }

    /**
     * Ends an unanswered call: stops the ringtone, cancels the heartbeat, books or drops the
     * missed call, refuses the invitation once and closes the screen.
     */
    public void decline() {
        Logger.log("kexinVoip", "****callee view Decline:ReceiveCallActivity****");
        // Services and player are fetched again here because this also runs from the heartbeat
        // timer thread when ringing times out.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ringtonePlayer = CallAudioPlayer.getInstance();
        // the vibrator only needs cancelling in vibrate mode
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            ringtonePlayer.stopRingtone();
            vibrator.cancel();
        } else {
            ringtonePlayer.stopRingtone();
        }
        // Cancelled and nulled so a late tick cannot reach the timeout branch again.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        // Runs once: a user decline (not a timeout) marks callLog as missed and passes it to its
        // delete method; a timeout keeps the saved record.
        if (missedCallPending) {
            missedCallPending = false;
            if (!timedOut) {
                if (callLog != null) {
                    callLog.durationText = "missed";
                    callLog.missedFlag = 1;
                    callLog.delete(this);
                }
            }
        }
        // inviteActive guards the Refuse signal so it is sent at most once, and not at all after a
        // timeout.
        if (inviteActive) {
            inviteActive = false;
            callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);
        }

        // Detaches from the call manager and resets network settings before closing, then tells
        // other screens through the end-call broadcast.
        callMsgManager.setDelegateToNil();
        AppDataManager.peekInstance().getNetworkSettings().reset();
        BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, this);
        hideKeyboard(passwordEdit);
        closeScreen();
    }

    /**
     * Answers only while the link is up: marks this friend's missed calls read, stops ringing and
     * joins the call session if the invitation is still active.
     */
    public void answer() {

        Logger.log("kexinVoip", "**** callee view Answer:ReceiveCallActivity ****");
        if (linkUp) {
            if (friend != null && friend.unConCall > 0) {
                // Only when the friend has unread missed calls.
                CallLogDb.markMissedCallsReadByKId(this, friend.kID);
            }
            answered = true;
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                ringtonePlayer.stopRingtone();
                vibrator.cancel();
            } else {
                ringtonePlayer.stopRingtone();
            }
            if (inviteActive) {
                callMsgManager.setDelegate(this);
                // The join result comes back later through the joinSession broadcast.
                callMsgManager.joinCallSession();
            }
            try {
                // Pauses the calling thread for one second before enabling the end button.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            enableEndButton();
        }
    }

    /**
     * On loss of connectivity the link is marked down, so answer() does nothing, and the reconnect
     * timer starts. It runs once after reconnectPeriodSeconds (10 s) and then calls
     * onDisconnectTimeout. onReconnect cancels it.
     */
    public void onDisconnect() {
        // Runs when the connectivity-lost broadcast arrives.
        Logger.log("kexinVoip", "**** callee view Disconnect:ReceiveCallActivity ****");

        if (reconnectAllowed) {
            reconnecting = true;
            linkUp = false;
            // An earlier window is cancelled first, so a second loss restarts the 10 seconds:
            // losses at 0 s and 4 s time out at 14 s.
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
            reconnectTimer = new Timer("disConnStart");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    onDisconnectTimeout();
                }
            };
            reconnectTimer.schedule(task, reconnectPeriodSeconds * 1000);
        }
    }

    /**
     * Restores the status labels and cancels the pending timeout; a connected call also asks the
     * call manager to reconnect to the server.
     */
    public void onReconnect() {
        linkUp = true;
        if (reconnecting) {
            // While the far side is on another call the busy text stays visible; otherwise the
            // timer label returns.
            if (calleeBusy) {
                stateText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
            } else {
                stateText.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
            }
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
            if (callConnected) {
                callMsgManager.calleeReConnectToServer();
            }
        }
    }

    /**
     * Runs on the reconnect timer thread when connectivity did not return within the window; ends
     * the call either way.
     */
    public void onDisconnectTimeout() {
        missedCallPending = false;
        // Stops ringing and restores the audio state, whether or not the call was ever answered.
        ringtonePlayer.stopRingtone();
        ringtonePlayer.restoreAudioState();
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            elapsed = null;

        }
        // A connected call saves its record, stores the last duration text and leaves the session;
        // an unanswered one only detaches and closes.
        if (callConnected) {
            saveCallRecord();
            recordCallStatus(elapsedText, 0);
            callMsgManager.stopPlaying();
            callMsgManager.stopRecording();
            callMsgManager.leaveSession();
            callMsgManager.setDelegateToNil();
        }
        callMsgManager.setDelegateToNil();
        appState.getNetworkSettings().reset();
        BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, this);
        hideKeyboard(passwordEdit);
        closeScreen();
    }

    /**
     * Receives the session-join result: 0 continues by subscribing to the stream, any other code
     * ends the call after popDelaySeconds.
     */
    public void onJoinSessionResult(int errorCode) {
        if (errorCode == 0) {
            Logger.log("kexinVoip", "***接听方JoinCallSessionLosed当reasion为零时调用subscribeStream***");
            callMsgManager.subscribeStream();
        } else {
            Logger.log("kexinVoip", "***接听方JoinCallSession失败，通话结束界面退出***");
            // The invitation and missed-call flags are cleared so no later path sends Refuse or
            // books a missed call.
            inviteActive = false;
            missedCallPending = false;
            callMsgManager.setDelegateToNil();
            scheduleFinish(popDelaySeconds);
        }
    }

    public void enableEndButton() {
        endCallButton.setEnabled(true);
    }

    /**
     * Shows the busy text in place of the timer; onCalleeFree reverts it, and the quality messages
     * keep showing the busy text while the flag is set.
     */
    public void onCalleeBusy() {
        calleeBusy = true;
        stateText.setText(R.string.the_callee_is_on_another_call);
        stateText.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.GONE);

    }

    /**
     * Only acts when busy had been set, so a repeated free notice changes nothing.
     */
    public void onCalleeFree() {
        if (calleeBusy) {
            calleeBusy = false;
            stateText.setVisibility(View.GONE);
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A round-trip reply: cancels the pending failure timer and resets the failure count, so later
     * quality samples stop forcing the poor level.
     */
    public void onRoundTripOk() {
        Logger.log("kexinVoip", "4343 CheckRoundTrip");
        if (calleeBusy || roundTripOk) {
        }
        roundTripOk = true;
        if (roundTripTimer != null) {
            roundTripTimer.cancel();
            roundTripTimer = null;
        }
        badNetworkCount = 0;
    }

    /**
     * Runs on the failure timer's thread when a probe had no reply in time.
     */
    public void onRoundTripFailed() {
        Logger.log("kexinVoip", "*** caller view CheckRoundTripFailed ***");
        // Only the first failure in a row posts the bad-network tip; for example probes at 15 s
        // and 30 s without reply give count 1 at 25 s and count 2 at 40 s, which ends the call.
        if (0 == badNetworkCount) {
            Message message = handler.obtainMessage();
            message.what = 10;
            message.arg1 = 9;
            handler.sendMessage(message);
        }
        badNetworkCount++;

        if (2 == badNetworkCount) {
            Logger.log("kexinVoip", "******拨打方全程回值超时***接听方挂断电话*********");
            autoEndCall();
        }
    }

    /**
     * Ends a connected call after repeated round-trip failures: shows the disconnected text, stops
     * audio, leaves the session and closes after popDelaySeconds.
     */
    public void autoEndCall() {

        Logger.log("kexinVoip", "**** callee view autoCallEnd:ReceiveCallActivity****");
        // Cleared first so a quality sample cannot overwrite the disconnected text posted next.
        qualityReportEnabled = false;
        Message message = handler.obtainMessage();
        message.what = 10;
        message.arg1 = 7;
        handler.sendMessage(message);
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        if (!answered) {
        }
        inviteActive = false;
        missedCallPending = false;
        callFailed = false;
        if (callConnected) {
        }
        AppDataManager.peekInstance().getNetworkSettings().reset();
        callMsgManager.stopPlaying();
        callMsgManager.stopRecording();
        callMsgManager.leaveSession();
        callMsgManager.setDelegateToNil();
        scheduleFinish(popDelaySeconds);
    }

    /**
     * Closes the screen after delay seconds on a new timer thread; finishCall cancels this timer
     * too, which is allowed from inside its own task.
     */
    public void scheduleFinish(long delay) {
        popDelayTimer = new Timer("popDelayTimeer");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                finishCall();
            }
        };
        popDelayTimer.schedule(task, delay * 1000);
    }

    /**
     * Cancels every call timer still running so none fires after the screen is gone, then
     * broadcasts the end of the call and closes.
     */
    private void finishCall() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        if (roundTripTimer != null) {
            roundTripTimer.cancel();
            roundTripTimer = null;
        }
        if (popDelayTimer != null) {
            popDelayTimer.cancel();
            popDelayTimer = null;
        }
        BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, this);
        hideKeyboard(passwordEdit);
        closeScreen();

    }

    /**
     * Back moves the whole task to the background instead of finishing, so the call and its timers
     * keep running.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Writes the final duration text and clears missedFlag on callLog, then passes it to its
     * delete method; does nothing without a record, and the success argument is not read here.
     */
    public void recordCallStatus(String duration, int success) {
        if (callLog != null) {
            callLog.durationText = duration;
            callLog.missedFlag = 0;
            callLog.delete(this);
        }
    }

    /**
     * Home only logs and falls into the default handling; the volume keys adjust the music stream
     * on CallAudioPlayer's audio manager and are consumed, since isConsumed stays true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                Logger.log("kexinVoip", "******点击过home键*******");
                // falls through to the default handling
            default:
                isConsumed = super.onKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                CallAudioPlayer.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                CallAudioPlayer.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
        }
        return isConsumed;
    }

    private void closeScreen() {
        // free resources
        HandlerManager.unregister(110);
        // Unregistered before finish so no message under key 110 reaches a finishing activity.
        finish();
    }

    /**
     * Releases what onCreate and onResume took: stops the ringtone, clears the shared call flags,
     * unregisters the receiver and releases the wake lock.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (ringtonePlayer != null) {
            ringtonePlayer.stopRingtone();
        }

        VoiceState.sharedHeadset = false;
        appState.callScreenVisible = false;
        appState.callActive = false;
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void onClick(View v) {
        // Also reached with a null view from the handler, for system call start and end.
        handleClick(v.getId(), v);
    }

    /**
     * Dispatches by view id; the handler passes a null view for decline and hold.
     */
    private void handleClick(int id, View v) {
        switch (id) {
        case R.id.control_panel_end_btn:
            // Pads a minutes:seconds duration such as "02:15" to "00:02:15" before it is saved.
            if (elapsedText.length() <= 5) {
                elapsedText = "00:" + elapsedText;
            }
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
            }

            // Saves the record and duration before signalling the end and leaving the session,
            // then detaches and closes.
            saveCallRecord();
            recordCallStatus(elapsedText, 0);
            callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Endcall);
            AppDataManager.peekInstance().getNetworkSettings().reset();
            callMsgManager.stopPlaying();
            callMsgManager.stopRecording();
            callMsgManager.leaveSession();
            callMsgManager.setDelegateToNil();
            BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, this);
            hideKeyboard(passwordEdit);
            closeScreen();
            break;
        case R.id.call_mute_imageview:
            // Muting releases hold, with the matching unHold signal to the friend, so the two
            // states never overlap.
            if (!muted) {
                muteButton.setBackgroundResource(R.drawable.icon_mute);
                callMsgManager.mutePlay();
                muted = true;
                if (onHold) {
                    holdButton.setBackgroundResource(R.drawable.icon_hold);
                    callMsgManager.unHoldStream(false);
                    callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_unHold);
                    onHold = false;

                }
            } else {
                muteButton.setBackgroundResource(R.drawable.icon_mute_gray);
                callMsgManager.unMutePlay();
                muted = false;
            }
            break;
        case R.id.call_speaker_imageview:
            // Toggles the audio route between 0 and 2 and swaps the speaker icon to match.
            if (!speakerOn) {
                ringtonePlayer.configureAudioRoute(0);
                speakerOn = true;
                speakerButton.setBackgroundResource(R.drawable.icon_sound);
            } else {
                ringtonePlayer.configureAudioRoute(2);
                speakerOn = false;
                speakerButton.setBackgroundResource(R.drawable.icon_sound_press);
            }
            break;
        case R.id.call_hold_imageview:
            // Holding stops the local stream and tells the friend, and also unmutes playback.
            if (!onHold) {
                holdButton.setBackgroundResource(R.drawable.icon_hold_press);
                callMsgManager.holdStream(false);
                callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Hold);
                if (muted) {
                    muteButton.setBackgroundResource(R.drawable.icon_mute_gray);
                    callMsgManager.unMutePlay();
                    muted = false;
                }
                onHold = true;
            } else {
                holdButton.setBackgroundResource(R.drawable.icon_hold);
                callMsgManager.unHoldStream(false);
                callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_unHold);
                onHold = false;
            }
            break;
        case R.id.call_message_imageview:
            // Opens the chat with this friend; loop carries the elapsed seconds of a connected
            // call, and the unread marker is cleared as the chat opens.
            if (friend != null) {
                Intent intent = new Intent(this, ChatListViewActivity.class);
                intent.putExtra("groupType", 0);
                intent.putExtra("groupId", "" + friend.userId);
                intent.putExtra("from", false);
                if (!callConnected) {
                    intent.putExtra("loop", -1); // means that the call is not connected
                } else {
                    intent.putExtra("loop", elapsedSeconds);
                }
                intent.putExtra("fromPhoneActivity", "fromPhoneActivity");
                messageUnreadIcon.setVisibility(View.GONE);
                hasUnreadMessage = false;
                startActivity(intent);
            }
            break;

        case R.id.incall_decline_relativelayout:
            declineIncomingCall();
            break;
        // Hides the switch button and the keyboard, then after 200 ms on the UI thread saves
        // StrongPassword as false and shows the dial pad; the setting chooses the entry method on
        // the next call.
        case R.id.switch_btn:
            if (v != null) {
                switchButton.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                new Timer().schedule(new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                SettingDao.saveSetting("StrongPassword", false, ReceiveCallActivity.this);
                                dialPadGrid.setVisibility(View.VISIBLE);

                            }
                        });

                    }
                }, 200);
                switchButton.setVisibility(View.GONE);
                KeyboardUtil.showKeyboard(passwordEdit, this);
            }
            break;
        case R.id.boottom_decline_relativelayout:
            decline();
            break;
        case R.id.boottom_answer_relativelayout:
            // The answer button greys itself out and stops taking clicks so a second tap cannot
            // answer twice, then the in-call control panel replaces the other panels.
            if (v != null) {
                v.setBackgroundResource(R.drawable.phone_green_button_dis);
                v.setClickable(false);
                controlPanel.setVisibility(View.VISIBLE);
                dialPanel.setVisibility(View.GONE);
                receivePanel.setVisibility(View.GONE);
                answer();
            }
            break;
        default:
            break;
        }
    }

    /**
     * First call connects: sends Confirm, switches audio route, starts recording and playback and
     * records connectTime, which flips the heartbeat into call timing. Later calls while
     * reconnecting resend the reconnect signal and restart recording.
     */
    public void onStreamCreated(long streamId2, int result) {

        Logger.log("kexinVoip", "*****OnStreamCreate被叫方创建的streamID*******" + streamId2);
        if (!callConnected) {
            // The node id is stored in CallMsgManage's static field before the confirm signal is
            // sent.
            CallMsgManage.self_NodeID = Jucore.getInstance().getSessionInstance().GetSelfNodeID();
            callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Confirm);
            if (ringtonePlayer != null) {
                ringtonePlayer.stopRingtone();
            }
            ringtonePlayer.configureAudioRoute(2);
            Logger.log("kexinVoip", "********接听方开启录音和播放*********");

            // call is answered, stop the ringing animation
            dialAnimation.stop();
            // A static phone icon replaces the ringing animation once the call connects.
            phoneIcon.setBackgroundResource(R.drawable.v_phone1);
            callMsgManager.startRecording();
            callMsgManager.startPlaying();
            connectTime = new Date();
            callConnected = true;

            closeSpeakerTimer = new Timer("closeSpeakerTimer");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (CallAudioPlayer.audioManager != null && CallAudioPlayer.audioManager.isSpeakerphoneOn()) {
                        ReceiveCallActivity.this.ringtonePlayer.configureAudioRoute(2);
                    }
                }
            };
            // The timer label replaces the status text now that elapsed time is being posted.
            stateText.setVisibility(View.GONE);
            timeText.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
        } else {
            if (reconnecting) {
                callMsgManager.sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_EeConn);
                callMsgManager.startRecording();

            }
        }
    }

    /**
     * The far side hung up: disables an unanswered answer button, clears the call flags, shows
     * Call Ended through message 7, stops audio and closes after popDelaySeconds.
     */
    public void hangUpByRemote() {
        Logger.log("kexinVoip", "***接听方收到挂断电话命令的处理***");
        if (!answered) {
            answerButtonLayout.setClickable(false);
            answerButtonLayout.setEnabled(false);
        }
        inviteActive = false;
        missedCallPending = false;
        callFailed = false;
        qualityReportEnabled = false;
        Message message = handler.obtainMessage();
        // Message 7 also saves the call record when the call was connected.
        message.what = 7;
        handler.sendMessage(message);
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        callMsgManager.stopPlaying();
        callMsgManager.stopRecording();
        callMsgManager.leaveSession();
        callMsgManager.setDelegateToNil();
        AppDataManager.peekInstance().getNetworkSettings().reset();
        BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, this);
        scheduleFinish(popDelaySeconds);

    }

    /**
     * Passes the elapsed seconds, narrowed to int, to the group session; any exception is printed
     * and swallowed so the teardown after it still runs.
     */
    public void saveCallRecord() {
        try {
            AppDataManager.peekInstance().getGroupSession().endCallRecord(this, (int) elapsedSeconds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One quality sample; the order matters, since each step reads what the previous one stored.
     */
    public void updateNetworkQuality() {
        fetchNetworkStats();
        computePacketLossLevel();
        postQualityMessage();
    }

    public void fetchNetworkStats() {
        // The false argument is passed through unchanged to the statistics call.
        networkStats = Jucore.getInstance().getSessionInstance().GetNetworkStatistics(streamId, false);
    }

    /**
     * Buckets the average loss rate by thresholds 52, 103, 154 and 205: a rate of 120 gives level
     * 2 and a rate of 250 gives level 4. The p2p rate is used unless it is -1, in which case the
     * cloud rate is used.
     */
    public void computePacketLossLevel() {
        if (-1 != networkStats.p2p_avergagePacketLossRate) {
            if (52 > networkStats.p2p_avergagePacketLossRate) {
                packetLossLevel = 0;
            } else if (103 > networkStats.p2p_avergagePacketLossRate) {
                packetLossLevel = 1;
            } else if (154 > networkStats.p2p_avergagePacketLossRate) {
                packetLossLevel = 2;
            } else if (205 > networkStats.p2p_avergagePacketLossRate) {
                packetLossLevel = 3;
            } else {
                packetLossLevel = 4;
            }
        } else {
            Logger.log("kexinVoip", "cloud_avergagePacketLossRate =" + networkStats.cloud_avergagePacketLossRate);
            if (52 > networkStats.cloud_avergagePacketLossRate) {
                packetLossLevel = 0;
            } else if (103 > networkStats.cloud_avergagePacketLossRate) {
                packetLossLevel = 1;
            } else if (154 > networkStats.cloud_avergagePacketLossRate) {
                packetLossLevel = 2;
            } else if (205 > networkStats.cloud_avergagePacketLossRate) {
                packetLossLevel = 3;
            } else {
                packetLossLevel = 4;
            }
        }
    }

    public void postQualityMessage() {
        // Runs only when quality display is enabled globally and this call still reports; any
        // failed round trip since the last reply forces the poor level.
        if (AppDataManager.peekInstance().qualityEnabled && qualityReportEnabled) {
            if (badNetworkCount > 0) {
                packetLossLevel = 3;
            }
            Message message = handler.obtainMessage();
            message.what = 11;
            // Levels 0 and 1 map to arg1 1, level 2 to arg1 2, levels 3 and 4 to arg1 3; for
            // example level 1 with one pending failure becomes 3 and shows the bad icon.
            switch (packetLossLevel) {
                case 0:
                case 1:
                    message.arg1 = 1;
                    handler.sendMessage(message);
                    break;
                case 2:
                    message.arg1 = 2;
                    handler.sendMessage(message);
                    break;
                case 3:
                case 4:
                    message.arg1 = 3;
                    handler.sendMessage(message);
                    break;
                default:
                    message.arg1 = 5;
                    handler.sendMessage(message);
                    break;
            }
        }

    }

    /**
     * Created on the thread that builds the activity, so messages posted from timer threads are
     * handled on the main thread where views may change.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what selects the action; codes 10 and 11 carry a sub-code in arg1.
            switch (msg.what) {
                case 1:
                    advanceTime(elapsed);
                    stateText.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.GONE);
                    stateText.setText(elapsed.toString());
                    break;
                case 3:
                    // Shows the no-answer toast, announces the end of the call and closes.
                    Toast.makeText(ReceiveCallActivity.this, R.string.no_answer, Toast.LENGTH_SHORT).show();
                    BroadcastActions.sendBroadcast(BroadcastActions.actionChatEndCall, ReceiveCallActivity.this);
                    hideKeyboard(passwordEdit);
                    closeScreen();
                    break;
                case 4: {
                    Bundle bd = msg.getData();
                    elapsedText = bd.getString("time");
                    stateText.setVisibility(View.VISIBLE);
                    timeText.setVisibility(View.GONE);
                    stateText.setText(elapsedText.toString());
                    break;
                }
                case 7:
                    // call ended
                    if (!callConnected) {
                        // Unanswered call: stops ringing and vibration and shows Call Ended on
                        // both the normal and the lock layout.
                        ringtonePlayer = CallAudioPlayer.getInstance();
                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                            ringtonePlayer.stopRingtone();
                            vibrator.cancel();
                        } else {
                            ringtonePlayer.stopRingtone();
                        }
                        stateText.setVisibility(View.VISIBLE);
                        timeText.setVisibility(View.GONE);
                        tipText.setVisibility(View.GONE);
                        stateText.setText(R.string.Call_Ended);
                        lockStatusText.setText(R.string.Call_Ended);
                    } else {
                        stateText.setVisibility(View.VISIBLE);
                        timeText.setVisibility(View.GONE);
                        tipText.setVisibility(View.GONE);
                        stateText.setText(R.string.Call_Ended);
                        // Answered call: pads the duration and saves the record and duration text,
                        // as the end button does.
                        if (elapsedText.length() <= 5) {
                            elapsedText = "00:" + elapsedText;
                        }
                        saveCallRecord();
                        recordCallStatus(elapsedText, 0);
                    }
                    break;
                case 10:
                    switch (msg.arg1) {
                        case 5: {
                            Bundle bd = msg.getData();
                            elapsedText = bd.getString("time");
                            timeText.setText(elapsedText);
                            break;
                        }
                        case 6:
                            stateText.setVisibility(View.VISIBLE);
                            timeText.setVisibility(View.GONE);
                            stateText.setText(R.string.the_callee_is_on_another_call);
                            break;
                        case 7:
                            // The message button is disabled only for a connected call; the
                            // disconnected text is formatted with the friend's name.
                            if (callConnected && messageButton.isEnabled()) {
                                messageButton.setEnabled(false);
                            }
                            stateText.setVisibility(View.VISIBLE);
                            timeText.setVisibility(View.GONE);
                            String disconnectedTip = getString(R.string.disconnected, friend.getName());
                            stateText.setText(disconnectedTip);
                            break;
                        case 9:
                            tipText.setText(R.string.bad_network_condition);
                            stateText.setVisibility(View.GONE);
                            timeText.setVisibility(View.GONE);
                            tipText.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    // network quality indicator
                    switch (msg.arg1) {
                        // Good quality: when there is no failure and no busy state, the status
                        // text gives way to the timer; otherwise that text stays.
                        case 1:
                            phoneIcon.setBackgroundResource(R.drawable.v_phone1);
                            if (badNetworkCount > 0) {
                                stateText.setText(R.string.bad_network_condition);
                                lockStatusText.setText(R.string.bad_network_condition);
                            } else if (calleeBusy) {
                                stateText.setText(R.string.the_callee_is_on_another_call);
                                lockStatusText.setText(R.string.the_callee_is_on_another_call);
                            } else {
                                stateText.setVisibility(View.GONE);
                                lockStatusText.setText("");
                                tipText.setVisibility(View.GONE);
                                timeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 2:
                            phoneIcon.setBackgroundResource(R.drawable.v_phone_qualitynormal);
                            if (badNetworkCount > 0) {
                                stateText.setText(R.string.bad_network_condition);
                                lockStatusText.setText(R.string.bad_network_condition);
                            } else if (calleeBusy) {
                                stateText.setText(R.string.the_callee_is_on_another_call);
                                lockStatusText.setText(R.string.the_callee_is_on_another_call);
                            } else {
                                stateText.setVisibility(View.GONE);
                                lockStatusText.setText("");
                                tipText.setVisibility(View.GONE);
                                timeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 3:
                            // Poor quality replaces the timer with the poor-network text unless
                            // the busy text is showing.
                            phoneIcon.setBackgroundResource(R.drawable.v_phone_qualitybad);
                            if (!calleeBusy) {
                                stateText.setVisibility(View.VISIBLE);
                                tipText.setVisibility(View.GONE);
                                timeText.setVisibility(View.GONE);
                                stateText.setText(R.string.poor_network_condition);
                                lockStatusText.setText(R.string.poor_network_condition);
                            }
                            break;
                        case 5:
                            phoneIcon.setBackgroundResource(R.drawable.v_phone1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    // A system call before connection declines; during a connected call it applies
                    // hold and marks it as system-held.
                    Logger.log("kexinVoip", "OnSystemCallStart");
                    if (!callConnected) {
                        handleClick(R.id.boottom_decline_relativelayout, null);
                    } else {
                        heldBySystem = true;
                        handleClick(R.id.call_hold_imageview, null);
                    }

                    break;
                case 16:
                    // Releases hold only if it was applied for a system call, through the same
                    // toggle.
                    Logger.log("kexinVoip", "OnSystemCallEnd");
                    if (heldBySystem) {
                        handleClick(R.id.call_hold_imageview, null);
                    }

                    break;
                case 18:
                    // Posted by switchToDialPad: the keyboard entry mode shows the switch button
                    // and hides the dial pad.
                    switchButton.setVisibility(View.VISIBLE);
                    dialPadGrid.setVisibility(View.GONE);
                    break;
                case 111:
                    if (switchButton != null) {
                        switchButton.setVisibility(View.GONE);
                    }
                    break;
                case 112:
                    if (switchButton != null) {
                        switchButton.setVisibility(View.VISIBLE);
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Mutable hours, minutes and seconds of a call duration for message 1.
     */
    class CallDuration {
        public int hours;
        public int minutes;
        public int seconds;

        /**
         * Pads each part to two digits: 1 h 5 min 9 s gives "01:05:09"; hours of 100 or more print
         * with three digits.
         */
        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            String s = (seconds < 10) ? "0" + seconds : seconds + "";
            String m = (minutes < 10) ? "0" + minutes : minutes + "";
            String h = (hours < 10) ? "0" + hours : hours + "";
            stringBuilder.append(h + ":").append(m + ":").append(s);
            return stringBuilder.toString();
        }

    }

    /**
     * Adds one second with carry: 00:59:59 becomes 01:00:00, because the minute carry is checked
     * after the second carry.
     */
    private void advanceTime(CallDuration callDuration) {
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
     * Moves to keyboard entry: hides the dial pad, hides then reshows the keyboard after 100 ms,
     * posts message 18 another 100 ms later and saves StrongPassword as true for the next call.
     */
    private void switchToDialPad() {
        dialPadGrid.setVisibility(View.GONE);
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                KeyboardUtil.showKeyboard(passwordEdit, ReceiveCallActivity.this);
                handler.sendEmptyMessageDelayed(18, 100);

            }
        }, 100);

        switchButton.setVisibility(View.VISIBLE);
        KeyboardUtil.hideKeyboard(this, passwordEdit);
        SettingDao.saveSetting("StrongPassword", true, this);
    }

    /**
     * Refuses from the in-call decline button: stops ringing and the heartbeat, sends Refuse
     * without checking inviteActive, resets network settings and closes.
     */
    private void declineIncomingCall() {
        ringtonePlayer.stopRingtone();
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        CallMsgManage.getInstance().sendCallSignal(friend.userId, CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);
        AppDataManager.peekInstance().getNetworkSettings().reset();
        hideKeyboard(passwordEdit);
        closeScreen();
    }

    /**
     * Runs on every edit; texts shorter than 4 characters are ignored, so typing "12" does nothing
     * and "1234" is checked against the hashed account name.
     */
    private void verifyPassword(String password) {
        if (StringUtil.isEmpty(password)) {
            return;
        }
        if (password.length() < 4) {
            return;
        }
        CryptoIdentifier ci = new CryptoIdentifier();
        // A non-null match unlocks: shows the call details and controls, answers, and broadcasts
        // that the lock screen should close.
        if (ci.matchHashedName(password, appState.getCurrentAccount().name) != null) {
            hideKeyboard(passwordEdit);
            topInclude.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.VISIBLE);
            dialPanel.setVisibility(View.GONE);
            receivePanel.setVisibility(View.GONE);
            answer();
            BroadcastActions.sendBroadcast(BroadcastActions.actionCloseLockouter, ReceiveCallActivity.this);
            nameText.setText(friend.getName());
            kexinIdText.setText("ID: " + friend.kID + "");
        }

    }

    /**
     * Only afterTextChanged acts, reading the whole field so programmatic setText from the dial
     * pad is verified too.
     */
    TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            verifyPassword(passwordEdit.getText().toString());

        }
    };
    /**
     * Dial pad keys carry their meaning in the view tag: "switch" changes entry mode, "delete"
     * drops the last character, any other tag is appended.
     */
    private View.OnClickListener keyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String content = (String) v.getTag();
            StringBuffer passwordBuffer = new StringBuffer();
            // The text is trimmed before editing; for example "123" with delete becomes "12", and
            // pressing 4 after that gives "124".
            String passwordString = passwordEdit.getText().toString().trim();
            passwordBuffer.append(passwordString);
            if (content.equals("switch")) {
                switchToDialPad();
            } else if (content.equals("delete")) {
                if (passwordString.length() > 0) {
                    passwordString = passwordBuffer.substring(0, passwordBuffer.length() - 1);
                    passwordBuffer.setLength(0);
                    passwordBuffer.append(passwordString);
                    // setText triggers passwordWatcher, and the cursor is moved to the end so the
                    // next key appends.
                    passwordEdit.setText(passwordBuffer.toString());
                    passwordEdit.setSelection(passwordBuffer.toString().length());
                }

            } else {
                passwordBuffer.append(content);
                passwordEdit.setText(passwordBuffer.toString());
                passwordEdit.setSelection(passwordBuffer.toString().length());
            }

        }
    };

    /**
     * A long press on delete clears the field; returning false leaves the event unconsumed, so the
     * release can still deliver the normal click, which then does nothing on the empty field.
     */
    private View.OnLongClickListener keyLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String content = (String) v.getTag();
            if (content.equals("delete")) {
                passwordEdit.setText("");
            }
            return false;

        }
    };

    /**
     * Blanks the call screen while something is near the proximity sensor and restores it when it
     * moves away.
     */
    class ProximitySensorListener implements SensorEventListener {
        private Sensor sensor;
        private float maxRange;
        /**
         * Reads the outer activity's context when constructed, so the listener must be created
         * after context is assigned in onCreate.
         */
        private SensorManager sensorManager = (SensorManager) ReceiveCallActivity.this.context.getSystemService(Context.SENSOR_SERVICE);

        /**
         * Registers only when no sensor is held yet, so repeated onResume calls do not register
         * twice; devices without a proximity sensor are skipped.
         */
        void enable() {
            if (sensorManager != null && sensor == null && (sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)) != null) {
                maxRange = sensor.getMaximumRange();
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        /**
         * Clearing the sensor lets the next enable register again.
         */
        void disable() {
            if (sensorManager != null && sensor != null) {
                sensorManager.unregisterListener(this);
                sensor = null;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Readings below the sensor's maximum range count as near; sensors that only report 0 or
         * their maximum still switch correctly.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.values != null && event.values.length > 0) {
                    // something near the sensor: show the dark overlay in full screen
                    if (event.values[0] < maxRange) {
                        ReceiveCallActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        ReceiveCallActivity.this.controlHeiLayout.setVisibility(View.VISIBLE);
                        ReceiveCallActivity.this.callControlPanel.setVisibility(View.GONE);
                    } else {
                        ReceiveCallActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        ReceiveCallActivity.this.controlHeiLayout.setVisibility(View.GONE);
                        ReceiveCallActivity.this.callControlPanel.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
