/*
 * Runs the screen for one phone call placed from, or answered on, a private number. onCreate reads
 * the numbers from the launching intent and places or answers the call through PstnCallSender,
 * after setupCall has prepared audio routing, the DTMF tone generator and the proximity listener.
 * Call progress arrives as messages on CallEventHandler, which PstnMessageHandler is given, and
 * network quality arrives by broadcast. Once the call is established, a one-second timer posts the
 * elapsed time back to that same handler. The hang-up click, handler code 8 and the two-second
 * delayed tasks after end, failure or the infest toast all run handleCallExit, broadcast the end
 * action and finish. onDestroy then cancels the timers, restores audio and clears the shared call
 * flags on AppDataManager.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallNoFeeAlertUtil;
import ws.cysano.im.model.virtual_number.call.CallSessionController;
import ws.cysano.im.model.virtual_number.call.PstnCallLogger;
import ws.cysano.im.model.virtual_number.call.PstnCallSender;
import ws.cysano.im.model.virtual_number.call.PstnMessageHandler;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.call.CallAudioPlayer;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;
import ws.cysano.im.ui.call.network.qulity.NetworkQualityStats;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.privatenumber.adapter.DialPadAdapter2;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class PrivateCallActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String launchState = "none";
    private String phoneNumber, localNumber;
    /**
     * incoming comes from the "receive" extra. It decides whether onCreate places or answers the
     * call, and whether onDestroy passes the numbers to VirtualNumberHelper.
     */
    private boolean incoming, muted = false, speakerOn = false;
    private Button muteButton, speakerButton, keyboardButton, messageButton;
    private TextView nameView, fromNameView, callingStatusView;
    private ImageView signalView;
    private ProximityListener proximityListener;
    private RelativeLayout blackScreenLayout, callScreenLayout, privateCallLayout, keyboardLayout, endCallLayout, hideKeyboardLayout;
    private GridView dialpadGrid;
    private DialPadAdapter2 dialpadAdapter;
    private CallAudioPlayer audioRouter;
    /**
     * Each show* method replaces popDelayTimer with a new timer. The hang-up click and onDestroy
     * cancel it so a pending two-second exit task cannot finish the screen again. heartbeatTimer
     * ticks every second from onCallEstablished until the call ends or the screen is destroyed.
     */
    private Timer popDelayTimer, heartbeatTimer;
    /**
     * Stays null until onCallEstablished runs. saveCallPlanUsage uses the null to skip billing for
     * calls that never connected.
     */
    private Date callStartTime;
    /**
     * Set on each heartbeat tick by whole-second division, so it can trail real time by up to a
     * second. It stays 0 when the call never connects.
     */
    private long callDurationSeconds;
    /**
     * Collects every keypad press for the whole call. It is shown in nameView while the keypad is
     * open.
     */
    private String dialedDigits = "";
    private String displayName = "";

    /**
     * Message code that sendElapsedTime posts and CallEventHandler checks. It must stay different
     * from the 21010 call-signal code.
     */
    public final int timeUpdateWhat = 10;

    private ToneGenerator toneGenerator;
    private boolean dtmfToneEnabled;
    /**
     * Guards toneGenerator between its creation in setupCall and startTone in playTone.
     */
    private Object toneLock = new Object();

    /**
     * Created only on the incoming path while the app is offline; onDestroy cancels it if it is
     * still polling.
     */
    Timer answerTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById needs it. initViews in
        // turn must run before setupCall, which attaches the adapter to dialpadGrid.
        setContentView(R.layout.view_private_call);
        initViews();
        setupCall();
        // The handler is handed to PstnMessageHandler here, before the call is placed or answered
        // further down.
        registerCallReceiver();

        // The launch state defaults to "none" when the extra is absent, so only an explicit
        // "pushCall" takes the MainActivity path in handleCallExit.
        launchState = getIntent().getStringExtra("launchState");
        if (launchState == null) {
            launchState = "none";
        }
        incoming = getIntent().getBooleanExtra("receive", false);

        String remoteCountryCode = getIntent().getStringExtra("targetCountryCode");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        localNumber = getIntent().getStringExtra("localNumber");
        String localCountryCode = getIntent().getStringExtra("localCountryCode");

        displayName = PrivateNumberUtils.getContactNameByNumber(this, phoneNumber);
        // When no contact matches, the number is formatted with the remote country code.
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric
        // targetCountryCode, so the caller must supply a numeric code; the same applies to
        // localCountryCode below.
        if (displayName == null) {
            displayName = PrivateNumberUtils.formatPhoneNumber(phoneNumber, Integer.parseInt(remoteCountryCode));
        }
        nameView.setText(displayName);

        // The user id as a string is the key for both the history table and the plan table.
        String currentUserId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        if (!incoming) {
            fromNameView.setText(getResources().getString(R.string.notification_from) + ": "
                    + PrivateNumberUtils.formatPhoneNumber(localNumber, Integer.parseInt(localCountryCode)));
            // When checkPhoneStatus returns true, the status shows failure and onCreate returns
            // early. No call is placed, no ringtone starts and callFlag at the end is not set.
            if (PrivateNumberUtils.checkPhoneStatus(this, PrivateNumberTableOperation.getFirstPhoneBean(currentUserId, localNumber))) {
                callingStatusView.setText(R.string.private_call_failed);
                return;
            }
            callingStatusView.setText(R.string.private_text_calling);
            // History rows for this user and remote number are passed to markHistoryDeleted only
            // when at least one exists.
            if (PrivateHistoryTable.countCallHistory(currentUserId, phoneNumber) > 0) {
                PrivateHistoryTable.markHistoryDeleted(currentUserId, phoneNumber);
            }
            int buildType = Jucore.getInstance().getClientInstance().GetBuildType();
            // A build type of 1 selects "DN1"; any other value selects "PN1". The string is passed
            // as the last argument of placeCall.
            String brand = buildType == 1 ? "DN1" : "PN1";

            PstnCallSender sender = new PstnCallSender();
            sender.placeCall(phoneNumber, remoteCountryCode, localNumber, localCountryCode, brand);
            // The outgoing calling tone keeps playing until stopped; onDestroy calls stopRingtone.
            audioRouter.playRingtone(this, R.raw.phone_calling_tone);
        } else {
            fromNameView.setText(getResources().getString(R.string.notification_to) + ": "
                    + PrivateNumberUtils.formatPhoneNumber(localNumber, Integer.parseInt(localCountryCode)));

            if (PrivateHistoryTable.countCallHistory(currentUserId, phoneNumber) > 0) {
                PrivateHistoryTable.markHistoryDeleted(currentUserId, phoneNumber);
            }
            // An incoming call starts with no status text; the elapsed-time ticks fill it once the
            // call is established.
            callingStatusView.setText(null);
            if (AppDataManager.peekInstance().connected) {
                PstnCallSender sender = new PstnCallSender();
                sender.answerCall();
            } else {
                // if user not online, we will delay answer call
                Logger.info("PrivateCallActivity", "answerCall delayed cause not online");

                answerTimer = new Timer("answerTimer");
                // Runs on the timer's own thread, first after 100 ms and then every 100 ms. Once
                // connected, it answers and cancels its own timer, so answerCall runs once per
                // screen.
                TimerTask answerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (AppDataManager.peekInstance().connected) {
                            PstnCallSender sender = new PstnCallSender();
                            sender.answerCall();
                            answerTimer.cancel();
                        }
                    }
                };
                answerTimer.schedule(answerTask, 100L, 100L);

            }
        }

        // Set only after either branch finishes; onDestroy clears it.
        AppDataManager.peekInstance().getNetworkSettings().callFlag = true;
    }

    private void initViews() {
        blackScreenLayout = (RelativeLayout) findViewById(R.id.black_screen);
        callScreenLayout = (RelativeLayout) findViewById(R.id.call_screen);

        privateCallLayout = (RelativeLayout) findViewById(R.id.private_call_relativelayout);
        signalView = (ImageView) findViewById(R.id.iv_signal);
        muteButton = (Button) findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(this);
        muteButton.setEnabled(false); // btn default can not e click
        speakerButton = (Button) findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(this);
        keyboardButton = (Button) findViewById(R.id.btn_keyborad);
        messageButton = (Button) findViewById(R.id.btn_message);
        messageButton.setOnClickListener(this);
        callingStatusView = (TextView) findViewById(R.id.tv_calling);
        nameView = (TextView) findViewById(R.id.tv_name);

        keyboardLayout = (RelativeLayout) findViewById(R.id.private_call_keyboard_relativelayout);
        endCallLayout = (RelativeLayout) findViewById(R.id.dialpad_end_btn);
        endCallLayout.setOnClickListener(this);
        hideKeyboardLayout = (RelativeLayout) findViewById(R.id.dialpad_hide_btn);
        hideKeyboardLayout.setOnClickListener(this);
        dialpadGrid = (GridView) findViewById(R.id.dialpad_keyboard);

        fromNameView = (TextView) findViewById(R.id.tv_from_name);
    }

    /**
     * Marks the call as in progress and visible on the shared AppDataManager, and resets
     * broadcastSuppressed for the new call; the hang-up path sets it back to true.
     */
    private void setupCall() {
        AppDataManager.peekInstance().callInProgress = true;
        AppDataManager.peekInstance().callScreenVisible = true;
        PstnCallLogger.broadcastSuppressed = false;
        proximityListener = new ProximityListener();

        CMNetworkQulityMonitor.startNetworkQualityAlarm(this);

        audioRouter = CallAudioPlayer.getInstance();
        // The state is saved before the route changes so restoreAudioState in onDestroy can put
        // the earlier setup back. Route 2 is the same route the speaker toggle returns to when the
        // speaker is turned off.
        audioRouter.saveAudioState();
        audioRouter.configureAudioRoute(2);

        // Twelve keys match the positions 0 to 11 that onItemClick and playKeyTone handle.
        dialpadAdapter = new DialPadAdapter2(this, 12);
        dialpadGrid.setAdapter(dialpadAdapter);
        dialpadGrid.setOnItemClickListener(this);

        // Follows the system DTMF-tone setting; when the setting is absent, the default 1 means
        // tones are enabled.
        dtmfToneEnabled = Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        synchronized (toneLock) {
            // The ToneGenerator constructor can throw RuntimeException. toneGenerator is then left
            // null, and playTone logs a warning and plays nothing. A volume of 80 is on
            // ToneGenerator's 0 to 100 scale.
            if (toneGenerator == null) {
                try {
                    // set tone stream type
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (RuntimeException e) {
                    Logger.error("PrivateCallActivity", "Exception caught while creating local tone generator: " + e);
                    toneGenerator = null;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The proximity sensor is listened to only while the screen is in the foreground. register
        // does nothing when a sensor is already held.
        proximityListener.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        proximityListener.unregister();
    }

    private void registerCallReceiver() {
        // A static field, so the handler of the most recently created call screen receives the
        // call messages.
        PstnMessageHandler.handler = handler;
        IntentFilter signalFilter = new IntentFilter(BroadcastActions.actionPrivateCallSignal);
        registerReceiver(signalReceiver, signalFilter);
    }

    /**
     * Receives the network-quality broadcast on the main thread, where it may touch signalView.
     * The background is cleared before the image is set. A quality of 3 shows signal_3, 4 or more
     * shows signal_4, and anything lower, such as 2 or a missing extra read as 0, shows signal_0.
     */
    BroadcastReceiver signalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.actionPrivateCallSignal.equals(action)) {
                Logger.info("PrivateCallActivity", "get call signal");
                Bundle extras = intent.getExtras();
                int network = extras.getInt("NetworkQulity");
                signalView.setBackgroundResource(0);
                if (3 == network) {
                    signalView.setImageResource(R.drawable.icon_call_signal_3);
                } else if (network >= 4) {
                    signalView.setImageResource(R.drawable.icon_call_signal_4);
                } else {// 0,1,2 or other
                    signalView.setImageResource(R.drawable.icon_call_signal_0);
                }
                NetworkQualityStats.showPoorNetworkTips(context, network);
            }
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mute:
                // A new CallSessionController is built on each click and given the new mute state.
                // The icon then follows that state.
                muted = muted ? false : true;
                CallSessionController callSessionController = new CallSessionController();
                callSessionController.setStreamStopped(muted);
                if (muted) {
                    muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_mute, 0, 0);
                } else {
                    muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_mute_gray, 0, 0);
                }
                break;
            case R.id.btn_speaker:
                speakerOn = speakerOn ? false : true;
                // Speaker on switches to route 0. Speaker off returns to route 2, the route set in
                // setupCall.
                if (speakerOn) {
                    audioRouter.configureAudioRoute(0);
                    speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_sound, 0, 0);
                } else {
                    audioRouter.configureAudioRoute(2);
                    speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_sound_press, 0, 0);
                }
                break;
            case R.id.btn_keyborad:
                final ViewTreeObserver observer = dialpadGrid.getViewTreeObserver();
                // The listener removes itself on its first call, so the spacing is computed once
                // per click after the grid has a height. Twelve keys give 4 rows and 3 gaps, so
                // spacing = (height − 4 × row dimension) / 3. For example, a height of 900 px and
                // a row of 201 px give (900 − 804) / 3 = 32 px. The cast truncates fractions.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        dialpadGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        int totalHeight = (int) ((1f * dialpadGrid.getHeight() - getResources().getDimension(R.dimen.space_dial_67) * (dialpadAdapter.getCount() / 3)) / (dialpadAdapter
                                .getCount() / 3 - 1));
                        dialpadGrid.setVerticalSpacing(totalHeight);
                    }
                });
                privateCallLayout.setVisibility(View.GONE);
                signalView.setVisibility(View.VISIBLE);
                keyboardLayout.setVisibility(View.VISIBLE);
                // Reopening the keypad brings back the digits already typed instead of the name.
                if (dialedDigits.length() > 0) {
                    nameView.setText(dialedDigits);
                }
                break;
            case R.id.btn_message:
                Intent intent = new Intent(this, ChatListViewActivity.class);
                intent.putExtra("groupType", 10);
                intent.putExtra("groupId", getIntent().getStringExtra("phoneNumber"));
                // Long.parseLong requires localNumber to hold only digits; otherwise it throws
                // NumberFormatException.
                intent.putExtra("myVirtualNumber", Long.parseLong(localNumber));
                intent.putExtra("from", false);
                intent.putExtra("fromPhoneActivity", "fromVirtualNumberActivity");
                startActivity(intent);
                break;
            case R.id.btn_hangup:
            case R.id.dialpad_end_btn:
                // Cancelling here stops a delayed exit task from also running handleCallExit and
                // finish.
                if (popDelayTimer != null) {
                    popDelayTimer.cancel();
                }
                PstnCallSender sender = new PstnCallSender();
                // The steps run in order: the call is ended, history is refreshed and
                // broadcastSuppressed is set. Plan usage is saved before handleCallExit so the
                // duration used for the alert matches what was billed.
                sender.endCall(true, true);

                PstnCallLogger logger = new PstnCallLogger();
                logger.onCallHistoryChanged();
                PstnCallLogger.broadcastSuppressed = true;
                saveCallPlanUsage();
                handleCallExit();
                BroadcastActions.sendBroadcast(BroadcastActions.actionVirtualNumberChatEndCall, this);
                finish();
                break;
            case R.id.dialpad_hide_btn:
                privateCallLayout.setVisibility(View.VISIBLE);
                signalView.setVisibility(View.VISIBLE);
                keyboardLayout.setVisibility(View.GONE);
                nameView.setText(displayName);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        playKeyTone(position);
        // The adapter's key text is added to the digits on screen. The tone notice sent below
        // depends only on the position.
        dialedDigits += dialpadAdapter.getKey(position).digit;
        nameView.setText(dialedDigits);
        // Positions 0 to 8 send "1" to "9" (for example, position 4 sends "5"), 9 sends "*", 10
        // sends "0" and 11 sends "#". Any other position adds its digit but sends no notice.
        if (position <= 8) {
            PstnCallSender sender = new PstnCallSender();
            sender.sendCallNotice(String.valueOf(position + 1));
        } else if (position == 9) {
            PstnCallSender sender = new PstnCallSender();
            sender.sendCallNotice("*");
        } else if (position == 10) {
            PstnCallSender sender = new PstnCallSender();
            sender.sendCallNotice("0");
        } else if (position == 11) {
            PstnCallSender sender = new PstnCallSender();
            sender.sendCallNotice("#");
        }
    }

    /**
     * Charges whole minutes by adding one to the floored minute count. For example, 59 s gives 1
     * minute, 60 s gives 2 and 125 s gives 3. The plan is written back only when one exists for
     * this user and local number.
     */
    private void saveCallPlanUsage() {
        if (callStartTime == null) {
            return;
        }
        String curUserId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        Callplan callplan = PrivateNumberTableOperation.findCallplanByUserAndPhone(curUserId, localNumber);
        if (callplan != null) {
            long minutes = callDurationSeconds / 60 + 1;
            callplan.usedMinutesOut += minutes;
            PrivateNumberTableOperation.insertCallPlan(curUserId, callplan);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each timer is cancelled so no tick or exit task runs after the screen is gone.
        if (answerTimer != null) {
            answerTimer.cancel();
        }
        if (popDelayTimer != null) {
            popDelayTimer.cancel();
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // The exception is swallowed so the rest of the teardown still runs.
        try {
            unregisterReceiver(signalReceiver);
        } catch (IllegalArgumentException e) {
        }
        // The ringtone is stopped before the audio state saved in setupCall is restored.
        audioRouter.stopRingtone();
        audioRouter.restoreAudioState();

        PstnCallSender.callState = 99999; // reset callState
        // The shared flags are cleared to mirror what setupCall and onCreate set.
        AppDataManager.peekInstance().getNetworkSettings().callFlag = false;
        AppDataManager.peekInstance().callInProgress = false;
        AppDataManager.peekInstance().callScreenVisible = false;

        // For an incoming call, the numbers are handed to VirtualNumberHelper only after teardown.
        if (incoming) {
            VirtualNumberHelper v = new VirtualNumberHelper();
            v.handleIncomingCall(phoneNumber, localNumber, this);
        }
    }

    /**
     * Built when the activity object is constructed, before onCreate runs, so registerCallReceiver
     * always has a handler to publish.
     */
    private Handler handler = new CallEventHandler(this);

    private static class CallEventHandler extends Handler {
        // soft reference so the handler does not keep the activity alive
        private SoftReference<PrivateCallActivity> activityRef;

        public CallEventHandler(PrivateCallActivity activity) {
            activityRef = new SoftReference<PrivateCallActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Drops the message once the soft reference has been cleared.
            PrivateCallActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Call signals arrive with what 21010 and a code in arg1. Codes 2, 3, 5, 6 and 8 are
            // acted on, and any other code is ignored.
            if (msg.what == 21010) {
                Logger.info("PrivateCallActivity", "message received, value - " + msg.arg1);
                switch (msg.arg1) {
                    case 2:
                        activity.onCallEstablished();
                        break;
                    case 3:
                        activity.showCallEnded();
                        break;
                    case 5:
                        activity.showInfestedCall();
                        break;
                    case 6:
                        activity.showCallFailed();
                        break;
                    case 8:
                        // Follows the hang-up click, except that it neither sets
                        // broadcastSuppressed nor calls saveCallPlanUsage.
                        PstnCallSender sender = new PstnCallSender();
                        sender.endCall(true, true);
                        PstnCallLogger logger = new PstnCallLogger();
                        logger.onCallHistoryChanged();
                        activity.handleCallExit();
                        BroadcastActions.sendBroadcast(BroadcastActions.actionVirtualNumberChatEndCall, activity);
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
            // Elapsed-time ticks from sendElapsedTime land here and update the status text on the
            // handler's thread.
            if (msg.what == activity.timeUpdateWhat) {
                Bundle data = msg.getData();
                activity.callingStatusView.setText(data.getString("time"));
            }

        }
    }

    /**
     * Stopping the heartbeat first fixes callDurationSeconds at its last tick. After 2000 ms, the
     * timer thread saves usage, runs handleCallExit, broadcasts and finishes. The task cancels its
     * own timer.
     */
    private void showCallEnded() {
        Logger.info("PrivateCallActivity", "***pstn call end***");
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        callingStatusView.setText(R.string.private_call_end);
        popDelayTimer = new Timer("popDelayTimeer");
        TimerTask popTask = new TimerTask() {
            @Override
            public void run() {
                popDelayTimer.cancel();
                saveCallPlanUsage();
                handleCallExit();
                BroadcastActions.sendBroadcast(BroadcastActions.actionVirtualNumberChatEndCall, PrivateCallActivity.this);
                finish();
            }
        };
        popDelayTimer.schedule(popTask, 2000L);
    }

    /**
     * Shows the failure text and then takes the same two-second exit as showCallEnded, without
     * saving plan usage.
     */
    private void showCallFailed() {
        callingStatusView.setText(R.string.private_call_failed);
        popDelayTimer = new Timer("popDelayTimeer");
        TimerTask popTask = new TimerTask() {
            @Override
            public void run() {
                popDelayTimer.cancel();
                handleCallExit();
                BroadcastActions.sendBroadcast(BroadcastActions.actionVirtualNumberChatEndCall, PrivateCallActivity.this);
                finish();
            }
        };
        popDelayTimer.schedule(popTask, 2000L);
    }

    /**
     * Shows the toast and then takes the same two-second exit as showCallFailed.
     */
    private void showInfestedCall() {
        ToastUtil.show(this, R.string.private_toast_call_infest);
        popDelayTimer = new Timer("popDelayTimeer");
        TimerTask popTask = new TimerTask() {
            @Override
            public void run() {
                popDelayTimer.cancel();
                handleCallExit();
                BroadcastActions.sendBroadcast(BroadcastActions.actionVirtualNumberChatEndCall, PrivateCallActivity.this);
                finish();
            }
        };
        popDelayTimer.schedule(popTask, 2000L);
    }

    /**
     * Runs on the heartbeat timer thread, so the text is posted to the handler instead of set
     * directly. For example, 61,500 ms becomes 61 s through integer division.
     */
    private void sendElapsedTime() {
        Message msg = handler.obtainMessage();
        msg.what = timeUpdateWhat;
        long duraMilliSeconds = new Date().getTime() - callStartTime.getTime();
        callDurationSeconds = duraMilliSeconds / 1000l;
        String time = CallPlusManager.formatDuration(callDurationSeconds); // with hour
        Bundle data = new Bundle();
        data.putString("time", time);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Enables the mute button with its gray icon now that there is a stream to stop. It then
     * starts a heartbeat with no initial delay, so the first elapsed time appears at once.
     */
    private void onCallEstablished() {
        Logger.info("PrivateCallActivity", "***pstn call established***");
        callStartTime = new Date();
        muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_mute_gray, 0, 0);
        muteButton.setEnabled(true);
        heartbeatTimer = new Timer("pstnHeartbeatTimer");
        TimerTask heartbeatTask = new TimerTask() {
            @Override
            public void run() {
                sendElapsedTime();
            }
        };
        heartbeatTimer.schedule(heartbeatTask, 0L, 1000L);
    }

    /**
     * A "pushCall" launch clears the package cache and opens MainActivity. Any other launch shows
     * the no-fee alert, but only when localNumber is not empty, and passes the duration, which is
     * 0 for a call that never connected.
     */
    public void handleCallExit() {
        if (launchState != null && launchState.equals("pushCall")) {
            AppPackageUtil.clearCmnCache(this);
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        } else {
            if (!StringUtil.isEmpty(localNumber)) {
                CallNoFeeAlertUtil.showNoFeeAlert(localNumber, callDurationSeconds, this);
            }
        }
    }

    /**
     * Positions 0 to 8 play ToneGenerator values 1 to 9, and position 10 plays 0, matching the
     * digits sent in onItemClick. Out-of-range positions fall to value 1.
     */
    private void playKeyTone(int position) {
        switch (position) {
            case 0:
                playTone(1);
                break;
            case 1:
                playTone(2);
                break;
            case 2:
                playTone(3);
                break;
            case 3:
                playTone(4);
                break;
            case 4:
                playTone(5);
                break;
            case 5:
                playTone(6);
                break;
            case 6:
                playTone(7);
                break;
            case 7:
                playTone(8);
                break;
            case 8:
                playTone(9);
                break;
            case 9:
                playTone(1);
                break;
            case 10:
                playTone(0);
                break;
            case 11:
                playTone(2);
                break;
            default:
                playTone(1);
                break;
        }
    }

    // handler finish when click back button, not really return to last activity
    @Override
    public void onBackPressed() {
        // The task is moved to the back instead of finishing, so the call keeps running.
        this.moveTaskToBack(true);
    }

    /**
     * Plays nothing when system DTMF tones are off or the ringer is silent or on vibrate.
     */
    private void playTone(int tone) {
        if (!dtmfToneEnabled)
            return;

        //play tone
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }
        // Writes the current music volume back with no flags, so no volume panel is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);

        synchronized (toneLock) {

            if (toneGenerator == null) {
                Logger.warn("PrivateCallActivity", "playTone: mToneGenerator == null, tone: " + tone);
                return;
            }

            // Each key press plays a 150 ms tone under the same lock used when the generator is
            // created.
            toneGenerator.startTone(tone, 150);
        }
    }

    /**
     * Created in setupCall as an inner class, so it uses the activity's system services and
     * layouts. register looks up the sensor lazily and records its maximum range. unregister drops
     * the sensor reference so the next onResume registers again.
     */
    class ProximityListener implements SensorEventListener {
        private SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        private Sensor proximitySensor;
        private float maxRange;

        void register() {
            if (sensorManager == null) {
                return;
            }
            if (proximitySensor == null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (proximitySensor == null) {
                    return;
                } else {
                    maxRange = proximitySensor.getMaximumRange();
                    // use SENSOR_DELAY_UI
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
                }
            }
        }

        void unregister() {
            if (sensorManager == null) {
                return;
            }
            if (proximitySensor != null) {
                sensorManager.unregisterListener(this);
                proximitySensor = null;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if ((event.values != null) && (event.values.length > 0)) {
                    if (event.values[0] < maxRange) { // which means in the front of the screan
                        // A reading below the maximum range counts as near. For example, with a
                        // range of 5.0, a reading of 0.0 shows the black layout in fullscreen, and
                        // a reading of 5.0 restores the call screen and the status bar.
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        blackScreenLayout.setVisibility(View.VISIBLE);
                        callScreenLayout.setVisibility(View.GONE);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        blackScreenLayout.setVisibility(View.GONE);
                        callScreenLayout.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {
                // Any failure while switching layouts is printed and otherwise ignored.
                e.printStackTrace();
            }
        }
    }
}
