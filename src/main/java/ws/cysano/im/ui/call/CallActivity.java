package ws.cysano.im.ui.call;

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
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.adapter.NumberGridAdapter;
import ws.cysano.im.ui.call.CallMsgManage.enum_CallInvite;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class CallActivity extends BaseActivity implements View.OnClickListener {
	private NumberGridAdapter dialAdapter;
	private GridView dialGrid;
	private RelativeLayout controlPanel, callDialLayout, receivePhoneLayout,
			topLayout;
	private TextView nameText, stateText, timeText, tipText, kexinIdText;
	private ImageView lockIcon;
	private ImageView phoneIcon;
	private RelativeLayout endButton;
	/**
	 * These mirror the three toggle buttons; onControlClick keeps mute and hold from being on
	 * together.
	 */
	private boolean speakerOn, muted, held;
	private long sessionId;
	private Friend friend;
	public String displayName;
	private long friendId;
	private long streamId;
	private BroadcastReceiver callReceiver;
	private AppDataManager appSession;
	private CallRecord callRecord;
	public Date currentTime, callStartTime;
	/**
	 * Number of one-second ringing ticks before onTimerTick gives up on an unanswered call; with
	 * the heartbeat at 1000 ms, the 56th tick without a connection ends it.
	 */
	public int timeoutSeconds = 56;
	/**
	 * Call-state flags shared with the receiver, timers and CallMsgManage callbacks; onCreate sets
	 * all of them together, but only for a fresh call.
	 */
	public boolean callActive, callerActive, calleeBusy, audioInterrupted,
			autoAnswered, awaitingStream, inviteNotSent, finishOnTimeout,
			autoAnswerPending, streamCreated;
	private boolean connected;
	/**
	 * Delays in seconds: the busy tone plays 21 s before closing, the screen closes 3 s after an
	 * end, and a lost connection waits 20 s before cleanupCall.
	 */
	public long busyDelaySeconds = 21, endDelaySeconds = 3,
			disconnectIntervalSeconds = 20;
	public Timer heartbeatTimer, roundTripTimer, disconnectTimer;
	/**
	 * roundTripInterval is the period in connected seconds between round-trip probes (15, 30, 45
	 * ...); reaching 2 roundTripFailures ends the call; ringStep cycles 1 to 3 to pick the ringing
	 * text.
	 */
	public int roundTripInterval = 15, retryInterval = 10, roundTripFailures,
			ringStep = 1;
	public float sensorThreshold = 10f;
	/**
	 * Built at field initialisation so it exists before onCreate registers it with HandlerManager
	 * under id 100.
	 */
	private Handler uiHandler = new CallHandler(this);
	/**
	 * callDuration is whole seconds since callStartTime, updated each tick once connected;
	 * ringSeconds counts ticks before connection.
	 */
	public long callDuration, ringSeconds;
	public boolean reconnecting, sendQualityEnabled;
	private ISessionCallback sessionCallback;
	public Jucore jucore;
	public AnimationDrawable phoneAnimation;
	public Timer closeSpeakerTimer;
	private CallAudioPlayer ringtonePlayer;
	/**
	 * Seconds between network-quality reports while connected; 3 gives reports at seconds 0, 3, 6
	 * and so on.
	 */
	public int streamCheckInterval = 3;
	public boolean roundTripIdle;
	public Integer qualityLevel;
	public JuNetworkStatistics networkStats;
	public ImageView unreadIcon;
	public MediaPlayer busyPlayer;
	public Timer popTimer;

	public Context context;
	public RelativeLayout nearLayout, farLayout;
	public ProximitySensorListener proximityListener;

	private int callCount = 0;

	/**
	 * Last time text posted by the heartbeat. It starts as "00:00:00" so a call ended before the
	 * first tick still has a duration string. A text of five characters or fewer, such as "03:25",
	 * is padded to "00:03:25" before saving.
	 */
	private String elapsedText = "00:00:00";

	public ImageView holdButton, speakerButton, muteButton, messageButton;
	public CallPlusManager callManager;
	public CallMsgManage callMsgManage;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// requestWindowFeature has to come before setContentView; Android rejects it once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call);
		// Static holders let other components reach this screen; onDestroy clears both.
		ActivityHolder.callActivity = this;
		ActivityHolder.callContext = this;

		context = this;
		appSession = AppDataManager.getInstance(this);
		callManager = CallPlusManager.getInstance();
		callMsgManage = CallMsgManage.getInstance();
		Intent intent = getIntent();
		friend = (Friend) intent.getSerializableExtra("friend");
		// friendKId falls back to 0 when absent; later lookups use it only when friend is null and
		// the id is non-zero.
		friendId = intent.getLongExtra("friendKId", 0);

		displayName = intent.getStringExtra("name");

		jucore = Jucore.getInstance();
		sessionCallback = jucore.getSessionCallback();
		jucore.registSessionCallback(sessionCallback);
		initViews();

		appSession.callViewShowing = true;
		appSession.callViewActive = true;
		// Only a fresh call creates the record and sets the flags. If inCall is already set,
		// callRecord stays null and the flags keep their field defaults, so saveCallRecord later
		// does nothing.
		if (!appSession.getNetworkSettings().inCall) {
			SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			callManager.label = ft.format(new Date());
			// The record starts as unanswered with zero duration; saveCallRecord fills in the
			// duration text and missed flag.
			CallRecord call = new CallRecord(
					friend.kID,
					2,
					"Unanswered", callManager.label, 0, friend.authorityId);
			callRecord = call;
			Logger.debug("kexinVoip", "初始化一条电话记录  " + callRecord);
			callRecord.save(this);

			connected = false;
			callActive = true;
			callerActive = true;
			finishOnTimeout = true;
			calleeBusy = audioInterrupted = streamCreated = autoAnswered = awaitingStream = autoAnswerPending = false;
			inviteNotSent = roundTripIdle = sendQualityEnabled = true;
			roundTripFailures = 0;
			callDuration = ringSeconds = 0;
			// Opening a call to this friend marks their missed calls as read.
			if (friend != null && friend.unConCall > 0) {
				CallLogDb.markMissedCallsReadByKId(this, (friend.kID));
			}
		}

		ringtonePlayer = CallAudioPlayer.getInstance();
		ringtonePlayer.playRingtone(this, R.raw.phone_calling_tone);
		AppDataManager.peekInstance().getNetworkSettings().peerUserId = friend.userId;
		nameText.setText(displayName);
		
		kexinIdText.setText("ID: "+ friendId +"");

		// Registered under id 100 so other code can post to this screen; finishActivity
		// unregisters the same id.
		HandlerManager.register(100, uiHandler);
		registerCallReceiver();
		appSession.getNetworkSettings().incomingCall = false;
		
		// With inCall set, a later onCreate skips the fresh-call setup; each end path calls
		// NetworkSettings.reset.
		appSession.getNetworkSettings().inCall = true;
		// The session request runs after a two-second sleep off the main thread, so the screen
		// appears first; an interrupt during the sleep skips session creation altogether.
		new Thread() {
			public void run() {
				try {
					sleep(2000);
					setDelegateAndCreateSession();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}.start();

		// The heartbeat fires immediately (delay 0) and then every 1000 ms on the Timer's own
		// thread, which is why onTimerTick posts to uiHandler instead of touching views.
		heartbeatTimer = new Timer("voipHeartbeatTimer");
		TimerTask tt = new TimerTask() {
			public void run() {
				onTimerTick();
			}
		};
		heartbeatTimer.schedule(tt, 0, 1000);
		callManager.type = "call";
		CallPlusManager.callType = "call";
		callManager.setupPendingIntent("call");
		getString(R.string.call_notification_title);

		// The phone icon's background has to be an AnimationDrawable from the layout; stopping
		// first makes start restart it from the first frame.
		phoneAnimation = (AnimationDrawable) phoneIcon.getBackground();

		phoneAnimation.stop();
		phoneAnimation.start();
		AppDataManager.peekInstance().callStarted = true;

		// Created here but registered only in onResume and removed in onStop, so the sensor is
		// read only while the screen is visible.
		proximityListener = new ProximitySensorListener();
	}

	/**
	 * Swaps the near layout and the call controls from proximity readings, using the sensor's
	 * maximum range as the border between near and far.
	 */
	class ProximitySensorListener implements SensorEventListener {

		private SensorManager sensorManager;

		private Sensor sensor;

		private float maxRange;

		public ProximitySensorListener() {
			sensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);
		}

		/**
		 * The sensor == null check keeps repeated onResume calls from registering twice; on a
		 * device without a proximity sensor sensor stays null and nothing is registered.
		 */
		void registerListener() {
			if (sensorManager != null && sensor == null) {

				sensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_PROXIMITY);

				if (sensor != null) {
					maxRange = sensor.getMaximumRange();
					sensorManager.registerListener(this, sensor,
							SensorManager.SENSOR_DELAY_UI);
				}
			}
		}

		void unregisterListener() {
			if (sensorManager != null && sensor != null) {
				sensorManager.unregisterListener(this);
				// Clearing sensor lets the next registerListener look it up and register again.
				sensor = null;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				if (event.values != null && event.values.length > 0) {
					// Any reading below the maximum range counts as near; with a maximum of 5.0, a
					// reading of 0.0 is near and 5.0 is far.
					if (event.values[0] < maxRange) {
						// Phone is near the ear: go fullscreen and cover the controls
						getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						nearLayout.setVisibility(View.VISIBLE);
						farLayout.setVisibility(View.GONE);
					} else {
						// Phone moved away: show the call controls again
						getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						nearLayout.setVisibility(View.GONE);
						farLayout.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		proximityListener.unregisterListener();
	}

	/**
	 * Mute and hold start unclickable; they are enabled only when audio starts in onStreamJoined
	 * or setupStreamAndSession.
	 */
	public void initViews() {
		dialGrid = (GridView) findViewById(R.id.dial_add_grid);
		dialAdapter = new NumberGridAdapter(this);
		dialGrid.setAdapter(dialAdapter);
		controlPanel = (RelativeLayout) findViewById(R.id.control_panel_relativelayout);
		callDialLayout = (RelativeLayout) findViewById(R.id.call_dial_relativelayout);
		receivePhoneLayout = (RelativeLayout) findViewById(R.id.call_receivephone_relativelayout);
		topLayout = (RelativeLayout) findViewById(R.id.call_top_include);
		nameText = (TextView) topLayout.findViewById(R.id.call_name_textview);
		stateText = (TextView) topLayout.findViewById(R.id.call_state_textview);
		timeText = (TextView) topLayout.findViewById(R.id.call_time_textview);
		tipText = (TextView) topLayout.findViewById(R.id.call_tip_textview);
		lockIcon = (ImageView) topLayout.findViewById(R.id.call_lock_imageview);
		phoneIcon = (ImageView) topLayout
				.findViewById(R.id.call_phone_imageview);
		endButton = (RelativeLayout) findViewById(R.id.control_panel_end_btn);

		endButton.setOnClickListener(this);
		messageButton = (ImageView) findViewById(R.id.call_message_imageview);
		messageButton.setOnClickListener(this);

		holdButton = (ImageView) findViewById(R.id.call_hold_imageview);
		holdButton.setOnClickListener(this);
		holdButton.setClickable(false);
		holdButton.setBackgroundResource(R.drawable.icon_hold);

		speakerButton = (ImageView) findViewById(R.id.call_speaker_imageview);
		speakerButton.setOnClickListener(this);

		muteButton = (ImageView) findViewById(R.id.call_mute_imageview);
		muteButton.setOnClickListener(this);
		muteButton.setClickable(false);
		muteButton.setBackgroundResource(R.drawable.icon_mute_gray);

		unreadIcon = (ImageView) findViewById(R.id.call_message_unRead_imageview);
		
		nearLayout = (RelativeLayout)findViewById(R.id.control_hei_relativelayout);
		farLayout = (RelativeLayout)findViewById(R.id.control_call_relativelayout);
		
		kexinIdText = (TextView)topLayout.findViewById(R.id.call_kexin_id_textview);
	}

	public void registerCallReceiver() {
		// One receiver serves every call broadcast; the branch is chosen by comparing the action
		// with each constant in turn.
		callReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (BroadcastActions.actionUpdateFriendsData.equals(intent
						.getAction())) {
				} else if (BroadcastActions.actionConnectStateNoreach
						.equals(intent.getAction())) {
					onPeerDisconnected();
				} else if (BroadcastActions.actionConnectStateReachable
						.equals(intent.getAction())) {
					onPeerReconnected();
				} else if (BroadcastActions.actionCreateSession.equals(intent
						.getAction())) {

					Bundle mBundle = intent.getExtras();
					if (mBundle != null) {
						SessionResponse s = (SessionResponse) mBundle
								.getSerializable("createSession");
						// Reason 0 means success. A zero or negative sessionId is only logged, and
						// the handshake stops there.
						if (s.reason == 0) {
							// createSession成功
							sessionId = s.sessionId;
							if (sessionId > 0) {
								Logger.debug("kexinVoip", "******createSession Success******"
										+ sessionId);
								callMsgManage.call_sessionID = sessionId;

								createStream();
							} else {
								Logger.debug("kexinVoip", "获取sessionId有误：" + sessionId);
							}
						} else {
							// createSession失败
							Logger.debug("kexinVoip",
									"******createSession Failed error code******"
											+ s.reason);
							// On a non-zero reason a new session is requested directly from the
							// session instance with id 0.
							jucore.getSessionInstance().CreateSession(0, null);
						}
					}
				} else if (BroadcastActions.actionCallReceiveJoinsession
						.equals(intent.getAction())) {

					Bundle mBundle = intent.getExtras();
					if (null != mBundle) {
						SessionResponse s = (SessionResponse) mBundle
								.getSerializable("joinSession");
						// Join results go straight to CallMsgManage together with their reason.
						callMsgManage.OnSessionJoin(s.sessionId, s.reason);
					}
				} else if (BroadcastActions.actionCreateStream.equals(intent
						.getAction())) {
					Bundle mBundle = intent.getExtras();
					if (mBundle != null) {
						StreamResponse s = (StreamResponse) mBundle
								.getSerializable("createStream");
						// streamId is kept for network statistics and handed to CallMsgManage in
						// setupStreamAndSession; a value of 0 or less is ignored.
						streamId = s.streamID;
						Logger.debug("kexinVoip", "********拨打方收到createStream的回调********"
								+ streamId);
						if (streamId > 0) {
							setupStreamAndSession();
						}
					}

				} else if (BroadcastActions.actionCallJoinStream.equals(intent
						.getAction())) {
					// 当呼叫方加入被呼叫方Stream时会回调这个函数 然后打开对方有你自己的Stream
					Bundle mBundle = intent.getExtras();
					if (mBundle != null) {
						// Only the presence of extras is checked; their content is not read.
						onStreamJoined();
					}

				} else if (BroadcastActions.actionUpdateFriendsData
						.equals(intent.getAction())) {
					switch (intent.getIntExtra("operate", 0)) {
					case 10000:
						Bundle bundle = intent.getExtras();
						bundle.getBoolean("isDelete");
						bundle.getLong("kId");
						break;
					default:
						break;
					}
				} else if (BroadcastActions.actionUpdateBottomCount
						.equals(intent.getAction())) {
					// Refreshes friend from the friend list on each bottom-count update and shows
					// the unread dot when messages are waiting; this branch only shows the dot,
					// while onResume and the message button hide it.
					if (friend != null) {
						friend = AppDataManager.peekInstance().getFriends()
								.getFriendById(friend.kID);
						if (friend != null && friend.unReadMsg > 0) {
							unreadIcon.setVisibility(View.VISIBLE);
						}
					}
				} else if ("android.intent.action.HEADSET_PLUG".equals(intent
						.getAction())) {
					// State 1 means a headset was plugged in. The speaker is then switched off
					// with route 2, the same route the speaker button uses for off. State 0
					// changes nothing.
					if (intent.hasExtra("state")) {
						if (intent.getIntExtra("state", 0) == 0) {
						} else if (intent.getIntExtra("state", 0) == 1) {
							if (speakerOn) {
								ringtonePlayer
										.configureAudioRoute(2);
								speakerOn = false;
								speakerButton
										.setBackgroundResource(R.drawable.icon_sound_press);
							}
						}
					}
				}
			}
		};
		// Each filter registers the same receiver; the single unregisterReceiver in onDestroy
		// removes all of these registrations.
		IntentFilter bottomCountFilter = new IntentFilter(
				BroadcastActions.actionUpdateBottomCount);
		IntentFilter ufdFilter = new IntentFilter(
				BroadcastActions.actionUpdateFriendsData);
		IntentFilter ufdFilter1 = new IntentFilter(
				BroadcastActions.actionConnectState);
		ufdFilter1.addAction(BroadcastActions.actionConnectStateNoreach);
		ufdFilter1.addAction(BroadcastActions.actionConnectStateReachable);
		IntentFilter inviteFilter = new IntentFilter(
				BroadcastActions.actionCallReceiveJoinsession);
		IntentFilter sessionFilter = new IntentFilter(
				BroadcastActions.actionCreateSession);
		IntentFilter streamFilter = new IntentFilter(
				BroadcastActions.actionCreateStream);
		IntentFilter callJionstream = new IntentFilter(
				BroadcastActions.actionCallJoinStream);
		IntentFilter actionUpdateFriendsData = new IntentFilter(
				BroadcastActions.actionUpdateFriendsData);
		IntentFilter headsetPlugFilter = new IntentFilter(
				"android.intent.action.HEADSET_PLUG");
		registerAppReceiver(actionUpdateFriendsData);
		registerAppReceiver(inviteFilter);
		registerAppReceiver(callJionstream);

		registerAppReceiver(sessionFilter);
		registerAppReceiver(streamFilter);
		registerAppReceiver(ufdFilter);
		registerAppReceiver(ufdFilter1);
		registerAppReceiver(bottomCountFilter);
		// Headset plug is a system broadcast, so it is registered without the not-exported flag.
		this.registerReceiver(callReceiver, headsetPlugFilter);

	}

	private void registerAppReceiver(IntentFilter filter) {
		// From API 33 the RECEIVER_NOT_EXPORTED flag keeps other apps from delivering these
		// app-internal actions; earlier versions have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(callReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(callReceiver, filter);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:

			Logger.debug("kexinVoip", "******点击过home键*******");
			flag = super.onKeyDown(keyCode, event);
			break;
		// Volume keys are consumed here and change the music stream with the volume UI shown;
		// returning true stops the system from handling them again.
		case KeyEvent.KEYCODE_VOLUME_UP:
			CallAudioPlayer.audioManager.adjustStreamVolume(
					AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			CallAudioPlayer.audioManager.adjustStreamVolume(
					AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * Handles a lost connection: stops sending audio, shows the disconnected tip and arms a timer
	 * that calls cleanupCall after 20 s unless onPeerReconnected cancels it first.
	 */
	public void onPeerDisconnected() {
		Logger.debug("kexinVoip", "*** caller view Disconnect begin ***");
		callMsgManage.stopRecording();
		stateText.setVisibility(View.GONE);
		timeText.setVisibility(View.GONE);
		tipText.setVisibility(View.VISIBLE);
		tipText.setText(R.string.cysano_disConnected);
		reconnecting = true;
		// Cancelling an earlier timer makes a second disconnect restart the 20 s wait instead of
		// stacking two timers.
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
			disconnectTimer = null;
		}

		disconnectTimer = new Timer("disConnStart");
		TimerTask tt = new TimerTask() {
			public void run() {
				cleanupCall();
			}
		};
		// The period is also 20 s, but cleanupCall ends in finishSelf, which cancels
		// disconnectTimer, so in practice it fires once.
		disconnectTimer.schedule(tt, disconnectIntervalSeconds * 1000,
				disconnectIntervalSeconds * 1000);
	}

	/**
	 * Restores the labels for the current phase (time while connected, state while ringing) unless
	 * the busy tip is showing. It also cancels the pending cleanup and reconnects audio only if a
	 * stream had been created.
	 */
	public void onPeerReconnected() {
		if (!calleeBusy) {
			if (connected) {
				stateText.setVisibility(View.GONE);
				timeText.setVisibility(View.VISIBLE);
				tipText.setVisibility(View.GONE);
			} else {
				stateText.setVisibility(View.VISIBLE);
				timeText.setVisibility(View.GONE);
				tipText.setVisibility(View.GONE);
			}
		}
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
			disconnectTimer = null;
		}
		if (streamCreated) {

			// The auto-answered side reconnects as callee. Otherwise the caller stops recording,
			// reconnects and requests the session again with the existing sessionId; the stream
			// result then reaches setupStreamAndSession with reconnecting set.
			if (autoAnswered) {
				callMsgManage.calleeReConnectToServer();
			} else {
				callMsgManage.stopRecording();
				callMsgManage.callerReConnectToServer();
				callMsgManage.sessionCreate(sessionId);
			}
		}

	}

	/**
	 * Runs when the disconnect timer expires. It stops audio and the session, clears the delegate,
	 * resets network settings, stops the ringtone, and records the duration only if audio had
	 * started.
	 */
	public void cleanupCall() {
		callMsgManage.stopPlaying();
		callMsgManage.stopRecording();
		callMsgManage.leaveSession();
		callMsgManage.setDelegateToNil();
		appSession.getNetworkSettings().reset();
		callerActive = false;

		ringtonePlayer.stopRingtone();
		ringtonePlayer.stopAudioService();
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		if (connected) {
			reportCallDuration();
			// Pads short texts: "03:25" becomes "00:03:25", while "01:03:25" is left unchanged.
			if (elapsedText.length() <= 5) {
				elapsedText = "00:" + elapsedText;
			}

			saveCallRecord(elapsedText, 0);
		}
		finishSelf();

	}

	/**
	 * Runs once per second on the heartbeat thread, and each view change goes through uiHandler
	 * with what 10. arg1 5 carries the time text, 1 to 3 the ringing text, and 4 the no-answer
	 * end.
	 */
	private void onTimerTick() {

		Message msg = uiHandler.obtainMessage();
		msg.what = 10;
		if (connected) {
			currentTime = new Date();
			// Whole seconds since audio started: 15,400 ms elapsed gives 15. The formatted text
			// goes to the handler, which stores it in elapsedText.
			callDuration = (currentTime.getTime() - callStartTime.getTime()) / 1000;
			String text = CallPlusManager.formatDuration(callDuration);

			msg.arg1 = 5;
			Bundle bundle = new Bundle();
			bundle.putString("time", text);
			msg.setData(bundle);
			uiHandler.sendMessage(msg);

			if (0 == callDuration) {
				reserved();
			}
			// Probes the peer every 15 connected seconds (15, 30, 45 ...), skipping second 0. The
			// 10 s timer calls onRoundTripFailed unless onRoundTripCheck cancels it when the reply
			// arrives.
			if (0 != callDuration && 0 == (callDuration % roundTripInterval)) {
				Logger.info("kexinVoip", "SENDROUNDTRIP_int==56");
				if (AppDataManager.peekInstance().connected == true) {
					Logger.info("kexinVoip", "SENDROUNDTRIP_int==56, isOnline");

					callMsgManage.sendCallSignal(friend.userId,
							enum_CallInvite.CallInvite_Type_SendRoundTrip);
					// Any earlier probe timer is cancelled before arming a new one; because the
					// interval (15 s) is longer than the wait (10 s), the earlier one has normally
					// fired already.
					if (roundTripTimer != null) {
						roundTripTimer.cancel();
						roundTripTimer = null;
					}
					roundTripTimer = new Timer("roundTripTimer");
					TimerTask tt = new TimerTask() {
						public void run() {
							onRoundTripFailed();
						}
					};
					roundTripTimer.schedule(tt, 10000);
				} else {
					Logger.info("kexinVoip", "SENDROUNDTRIP_int==56, isNotOnline");
					if (roundTripTimer != null) {
						roundTripTimer.cancel();
						roundTripTimer = null;
					}
				}
			}
			// Because 0 % 3 is 0, the first report happens at second 0 and then every 3 seconds.
			if (0 == callDuration % streamCheckInterval) {
				reportNetworkQuality();
			}
		} else {

			ringSeconds += 1;
			Logger.debug("kexinVoip", "***changeTimeLabelText电话接通前计时***");

			// No answer after 56 ticks: stops the heartbeat, leaves the session, stops the
			// ringtone and tells the peer the call ended.
			if (timeoutSeconds <= ringSeconds) {
				Logger.debug("kexinVoip", "***接通前超时处理 Caller timeOut for 56s.***");
				if (heartbeatTimer != null) {
					heartbeatTimer.cancel();
					heartbeatTimer = null;
				}
				// 无答复，自动结束
				callActive = false;
				callMsgManage.stopRecording();
				callMsgManage.leaveSession();
				callMsgManage.setDelegateToNil();

				AppDataManager.peekInstance().getNetworkSettings().reset();

				// In vibrate mode (neither normal nor silent) both the ringtone and the audio
				// service stop; in normal and silent mode only the ringtone stops. The same branch
				// repeats in setupStreamAndSession, onStreamJoined and the handler.
				if (CallAudioPlayer.audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
					if (CallAudioPlayer.audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
						ringtonePlayer.stopRingtone();
						ringtonePlayer.stopAudioService();
					} else {
						ringtonePlayer.stopRingtone();
					}
				} else {
					ringtonePlayer.stopRingtone();
				}
				sendEndCallSignals();

				callActive = false;
				// arg1 4 makes the handler show the no-answer tip, broadcast the chat end and
				// finish.
				msg.arg1 = 4;
				uiHandler.sendMessage(msg);
				// finishOnTimeout is cleared when the user opened the chat from this screen. In
				// that case the chat is told the call ended and finishSelf is scheduled after
				// endDelaySeconds instead of being called directly.
				if (finishOnTimeout) {
					finishSelf();
				} else {
					BroadcastActions.sendBroadcast(
							BroadcastActions.actionChatEndCall, this);
					scheduleFinish(endDelaySeconds);
					Message msg1 = Message.obtain();
					msg1.arg1 = 11;
					uiHandler.sendMessage(msg1);

				}

			} else {

				// ringStep 1, 2, 3 maps straight to arg1 1, 2, 3, the three ringing texts, and
				// wraps to 1 after the third, so the text cycles every second.
				switch (ringStep) {
				case 1:
					msg.arg1 = 1;
					break;
				case 2:
					msg.arg1 = 2;
					break;
				case 3:
					msg.arg1 = 3;
					break;
				}
				// onCallEndedByPeer clears tickEnabled, so the ringing text stops changing once
				// the peer has ended.
				if (tickEnabled) {
					uiHandler.sendMessage(msg);
				}
				ringStep += 1;
				if (ringStep == 4) {
					ringStep = 1;

					if (inviteNotSent && streamCreated) {

						if (!autoAnswered) {
						}
					}
				}
			}
		}
	}

	/**
	 * Sends the invite and the AES key signal at most once; onCallRefused also clears
	 * inviteNotSent, which stops this from sending.
	 */
	public void sendInviteIfNeeded() {
		if (inviteNotSent) {
			inviteNotSent = false;
			callMsgManage.sendCallSignal(friend.userId,
					enum_CallInvite.CallInvite_Type_Invite);
			callMsgManage.sendCallSignal(friend.userId,
					enum_CallInvite.CallInvite_Type_AESKEY);
		}
	}

	/**
	 * Each report reads this stream's statistics, maps packet loss to a level from 0 to 4, and
	 * posts the result to the handler.
	 */
	public void reportNetworkQuality() {
		fetchNetworkStatistics();
		computeQualityLevel();
		sendQualityMessage();
	}

	public void fetchNetworkStatistics() {
		// Passes streamId, which stays 0 until the create-stream broadcast arrives.
		networkStats = jucore.getSessionInstance().GetNetworkStatistics(
				streamId, false);
	}

	/**
	 * Uses the peer-to-peer loss rate unless it is -1, otherwise the cloud rate. The bands are
	 * about 51 wide: below 52 is level 0, 52 to 102 level 1, 103 to 153 level 2, 154 to 204 level
	 * 3, and 205 and up level 4. A peer-to-peer rate of 120 gives level 2.
	 */
	public void computeQualityLevel() {
		if (-1 != networkStats.p2p_avergagePacketLossRate) {
			if (52 > networkStats.p2p_avergagePacketLossRate) {
				qualityLevel = 0;
			} else if (103 > networkStats.p2p_avergagePacketLossRate) {
				qualityLevel = 1;
			} else if (154 > networkStats.p2p_avergagePacketLossRate) {
				qualityLevel = 2;
			} else if (205 > networkStats.p2p_avergagePacketLossRate) {
				qualityLevel = 3;
			} else {
				qualityLevel = 4;
			}
		} else {
			if (52 > networkStats.cloud_avergagePacketLossRate) {
				qualityLevel = 0;
			} else if (103 > networkStats.cloud_avergagePacketLossRate) {
				qualityLevel = 1;
			} else if (154 > networkStats.cloud_avergagePacketLossRate) {
				qualityLevel = 2;
			} else if (205 > networkStats.cloud_avergagePacketLossRate) {
				qualityLevel = 3;
			} else {
				qualityLevel = 4;
			}
		}
	}

	/**
	 * Runs only while online and until autoEndCall or onCallEndedByPeer clears sendQualityEnabled.
	 * Any outstanding round-trip failure forces level 3, so the poor-network state shows even with
	 * low packet loss.
	 */
	public void sendQualityMessage() {
		if ((true == AppDataManager.peekInstance().connected) && sendQualityEnabled) {
			if (roundTripFailures > 0) {
				qualityLevel = 3;
			}
			Message msg = uiHandler.obtainMessage();
			msg.what = 12;
			// Levels 0 and 1 map to handler arg1 1 (good icon), 2 to arg1 2 (normal icon), and 3
			// and 4 to arg1 3 (poor-network text); any other value maps to arg1 5.
			switch (qualityLevel) {
			case 0:
			case 1:
				msg.arg1 = 1;
				uiHandler.sendMessage(msg);
				break;
			case 2:
				msg.arg1 = 2;
				uiHandler.sendMessage(msg);
				break;
			case 3:
			case 4:
				msg.arg1 = 3;
				uiHandler.sendMessage(msg);
				break;
			default:
				msg.arg1 = 5;
				uiHandler.sendMessage(msg);
				break;
			}

		}
	}

	/**
	 * Called from the ringing timeout in onTimerTick. If friend cannot be found by friendId, the
	 * call is hung up instead. Otherwise Endcall is sent unless both auto-answer flags are set,
	 * and PushEndCall is added only when audio never started.
	 */
	public void sendEndCallSignals() {
		if (friend == null && friendId != 0) {
			friend = AppDataManager.peekInstance().getFriends().getFriendById(friendId);
		}
		if (friend == null) {
			Logger.error("kexinVoip", "OnStreamCreate, friend is null, abort!");
			hangUp();
		} else {
			if (!autoAnswered || !autoAnswerPending) {

				callMsgManage.sendCallSignal(friend.userId,
						enum_CallInvite.CallInvite_Type_Endcall);
			}
			if (!connected) {
				callMsgManage.sendCallSignal(friend.userId,
						enum_CallInvite.CallInvite_Type_PushEndCall);
			}
		}

	}

	/**
	 * A silent refusal only stops the invite from being sent again; the screen keeps ringing until
	 * the timeout or a hang-up.
	 */
	public void onCallRefused() {
		inviteNotSent = false;
		Logger.debug("kexinVoip", "right --------CallActivity -> BeRefuseSilent---------");
	}

	/**
	 * Both busy handlers act only on a change of state, so repeated busy or idle notices leave the
	 * views alone.
	 */
	public void onCalleeBusy() {
		if (!calleeBusy) {
			calleeBusy = true;
			tipText.setText(R.string.the_callee_is_on_another_call);
			stateText.setVisibility(View.GONE);
			timeText.setVisibility(View.GONE);
			tipText.setVisibility(View.VISIBLE);
		}
	}

	public void onCalleeIdle() {
		if (calleeBusy) {
			calleeBusy = false;
			stateText.setVisibility(View.GONE);
			timeText.setVisibility(View.VISIBLE);
			tipText.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles an arriving round-trip reply by clearing the pending timeout and the failure count,
	 * so one good reply undoes an earlier miss. When the callee is busy, it posts what 10, arg1 5
	 * without a bundle, which sets elapsedText to null; hangUp and the handler's end branch check
	 * for that.
	 */
	public void onRoundTripCheck() {
		Logger.debug("kexinVoip", "CheckRoundTrip");
		if (calleeBusy) {
			Message msg = uiHandler.obtainMessage();
			msg.what = 10;
			msg.arg1 = 5;
			uiHandler.sendMessage(msg);
		} else if (!roundTripIdle) {

		}

		roundTripIdle = true;

		if (roundTripTimer != null) {
			roundTripTimer.cancel();
			roundTripTimer = null;
		}
		roundTripFailures = 0;
	}

	/**
	 * Called by the 10 s probe timer. The first miss shows the bad-network tip, and a second miss
	 * in a row ends the call: no reply to the probes at 15 s and 30 s triggers autoEndCall at
	 * about 40 s.
	 */
	public void onRoundTripFailed() {
		Logger.debug("kexinVoip", "*** caller view CheckRoundTripFailed ***");
		roundTripIdle = true;
		if (roundTripFailures == 0) {
			Message msg = uiHandler.obtainMessage();
			msg.what = 10;
			msg.arg1 = 9;
			uiHandler.sendMessage(msg);
		}

		roundTripFailures++;
		if (2 == roundTripFailures) {
			Logger.debug("kexinVoip", "******接听方全程回值超时***拨打方挂断电话*********");
			autoEndCall();
		}
	}

	/**
	 * Ends the call locally after missed round trips. It shows the disconnected tip (arg1 7),
	 * records the duration if connected, and tears down the session. It then posts arg1 8 after
	 * endDelaySeconds, so finishSelf runs 3 s later on the main thread.
	 */
	public void autoEndCall() {
		Logger.debug("kexinVoip", "*** caller view autoCallEnd:ConsoleCallViewController ***");
		sendQualityEnabled = false;
		callActive = false;
		callerActive = false;
		Message msg = uiHandler.obtainMessage();
		msg.what = 10;
		msg.arg1 = 7;
		uiHandler.sendMessage(msg);
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
		}
		if (connected) {
			reportCallDuration();

			saveCallRecord(elapsedText, 0);
		}
		AppDataManager.peekInstance().getNetworkSettings().reset();
		callMsgManage.stopPlaying();
		callMsgManage.stopRecording();
		callMsgManage.leaveSession();
		callMsgManage.setDelegateToNil();
		uiHandler.obtainMessage();
		Message msg1 = uiHandler.obtainMessage();
		msg1.what = 10;
		msg1.arg1 = 8;
		uiHandler.sendMessageDelayed(msg1, endDelaySeconds * 1000);
	}

	private void reserved() {

	}

	/**
	 * Runs on the background thread started in onCreate; the delegate is set before the session
	 * request goes out.
	 */
	public void setDelegateAndCreateSession() {

		callMsgManage.setDelegate(this);
		// The receiver's actionCreateSession branch handles the result of this request.
		callMsgManage.sessionCreate(0);
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public void createStream() {
		Logger.debug("kexinVoip", "******createStream beging ******");
		callMsgManage.createStream();
	}

	/**
	 * Reached from the create-stream broadcast. The first time, it sends the invite and key
	 * signals. Later calls come from reconnects, which resume audio or ask the peer to reconnect,
	 * or from the auto-answered side, which starts audio and confirms the call.
	 */
	public void setupStreamAndSession() {
		callMsgManage.self_streamID = streamId;
		callMsgManage.getSelfNodeID();
		if (friend == null && friendId != 0) {
			friend = AppDataManager.peekInstance().getFriends().getFriendById(friendId);
		}
		if (friend == null) {
			Logger.error("kexinVoip", "OnStreamCreate, friend is null, abort!");
			hangUp();
		} else {
			// streamCreated separates the first stream, which starts ringing the peer, from
			// streams created again after a reconnect or auto-answer.
			if (!streamCreated) {
				streamCreated = true;
				Logger.debug("kexinVoip", "---------------------createStream Success---------------"
						+ streamId);
				callMsgManage.sendCallSignal(friend.userId,
						enum_CallInvite.CallInvite_Type_Invite);
				callMsgManage.sendCallSignal(friend.userId,
						enum_CallInvite.CallInvite_Type_AESKEY);
			} else {
				// After a reconnect mid-call, the stream is resubscribed, ErConn is sent and
				// recording restarts, since onPeerDisconnected had stopped it; before an answer,
				// only RErConn is sent.
				if (reconnecting) {
					if (connected) {
						Logger.debug("kexinVoip", "***拨打方通话中断线重连成功后调用subscribeStream***");
						callMsgManage.subscribeStream();
						callMsgManage
								.sendCallSignal(friend.userId,
										enum_CallInvite.CallInvite_Type_ErConn);
						callMsgManage.startRecording();
					} else {
						callMsgManage
								.sendCallSignal(friend.userId,
										enum_CallInvite.CallInvite_Type_RErConn);
					}
				} else {
					// On the auto-answered side the stream is created after onStreamJoined, so
					// audio starts here instead, as in onStreamJoined, plus a Confirm signal.
					if (autoAnswered) {
						// 接听方接话后连接拨打方结束后，其录音和播放将开始
						if (CallAudioPlayer.audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
							if (CallAudioPlayer.audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
								ringtonePlayer.stopRingtone();
								ringtonePlayer.stopAudioService();
							} else {
								ringtonePlayer.stopRingtone();
							}
						} else {
							ringtonePlayer.stopRingtone();
						}
						Vibrator myVibrator = (Vibrator) ActivityHolder.callContext
								.getSystemService(Context.VIBRATOR_SERVICE);
						myVibrator.vibrate(200);
						phoneAnimation.stop();
						phoneIcon
								.setBackgroundResource(R.drawable.v_phone1);

						Logger.debug("kexinVoip", "********接听方开启录音和播放*********");
						callMsgManage.startRecording();
						callMsgManage.startPlaying();
						// callStartTime is set together with connected, so the next tick measures
						// duration from this moment.
						callStartTime = new Date();
						connected = true;
						// 500 ms after audio starts, the route is applied again from speakerOn: 3
						// when on, 2 when off, the same routes the speaker button uses.
						closeSpeakerTimer = new Timer("closeSpeakerTimer");
						TimerTask closeSpeakerTt = new TimerTask() {
							@Override
							public void run() {
								if (speakerOn) {
									ringtonePlayer
											.configureAudioRoute(3);
								} else {
									ringtonePlayer
											.configureAudioRoute(2);

								}
							}

						};
						closeSpeakerTimer.schedule(closeSpeakerTt, 500);
						muteButton.setClickable(true);
						holdButton.setClickable(true);
						muteButton
								.setBackgroundResource(R.drawable.icon_mute_gray);
						holdButton.setBackgroundResource(R.drawable.icon_hold);

						stateText.setVisibility(View.GONE);
						timeText.setVisibility(View.VISIBLE);
						tipText.setVisibility(View.GONE);

						callMsgManage.sendCallSignal(friend.userId,
								enum_CallInvite.CallInvite_Type_Confirm);

						// Tells the chat screen a call is running; loop carries callDuration,
						// which is still 0 here because duration is only measured once connected.
						Bundle b = new Bundle();
						b.putInt("groupType", 0);
						b.putString("groupId", friend.userId + "");
						b.putBoolean("from", false);
						b.putLong("loop", callDuration);
						b.putString("fromPhoneActivity", "fromPhoneActivity");
						BroadcastActions.sendBroadcast(
								BroadcastActions.actionChatStartCalling, this,
								b);
					}
				}
			}
		}
	}

	/**
	 * Set when the peer answers automatically; awaitingStream makes the next onStreamJoined create
	 * a stream instead of starting audio.
	 */
	public void onAutoAnswer(long sessionId) {
		Logger.debug("kexinVoip", "AutoAnswerTheCall After Send CallInvite.");
		this.sessionId = sessionId;
		autoAnswered = true;
		awaitingStream = true;
	}

	/**
	 * When autoAnswered is also set, this flag suppresses the Endcall signal in
	 * sendEndCallSignals.
	 */
	public void onAutoAnswerPrepare() {
		Logger.debug("kexinVoip", "AutoAnswerTheCall Before Send CallInvite.");
		autoAnswerPending = true;
	}

	/**
	 * Back moves the task to the background instead of finishing, so the call and its timers keep
	 * running.
	 */
	@Override
	public void onBackPressed() {
		this.moveTaskToBack(true);
	}

	@Override
	protected void onResume() {
		VoiceState.sharedHeadset = true;
		super.onResume();

		if (AppDataManager.peekInstance().getFriends() != null) {

			proximityListener.registerListener();
			// Looks up friend.kID, or friendId when friend is no longer set. If the friend is gone
			// from the list, the screen closes without signalling the peer.
			friend = AppDataManager.peekInstance().getFriends().getFriendById(friend != null ? friend.kID : friendId);
			if (friend == null) {
				finishSelf();
			} else {
				if (friend != null && friend.unReadMsg > 0) {

					unreadIcon.setVisibility(View.VISIBLE);

				} else {
					unreadIcon.setVisibility(View.GONE);

				}
			}
		}
	}

	/**
	 * Adds the call seconds to the group session; a failure is only printed, so the end path
	 * carries on.
	 */
	public void reportCallDuration() {
		try {
			AppDataManager.peekInstance().getGroupSession().addCallDuration(this,
					(int) callDuration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * DoubleClickGuard drops taps that come too soon after the previous one, so a double tap
	 * cannot toggle twice or hang up twice.
	 */
	@Override
	public void onClick(View view) {
		if (!DoubleClickGuard.isFastDoubleClick()) {
			int id = view.getId();
			onControlClick(id);
		}
	}

	/**
	 * The audio-interrupt handlers also call this directly to toggle hold, without going through
	 * the click guard.
	 */
	private void onControlClick(int id) {
		switch (id) {
		case R.id.control_panel_end_btn:
			Logger.debug("kexinVoip", "******EndCall******");
			hangUp();
			break;

		case R.id.call_mute_imageview:
			// Muting while on hold lifts the hold first and tells the peer, so mute and hold are
			// never on together.
			if (!muted) {
				muteButton.setBackgroundResource(R.drawable.icon_mute);
				callMsgManage.mutePlay();
				muted = true;
				if (held) {
					holdButton.setBackgroundResource(R.drawable.icon_hold);

					callMsgManage.unHoldStream(false);
					callMsgManage.sendCallSignal(friend.userId,
							enum_CallInvite.CallInvite_Type_unHold);

					held = false;
				}
			} else {
				muteButton.setBackgroundResource(R.drawable.icon_mute_gray);
				callMsgManage.unMutePlay();
				muted = false;
			}

			break;
		case R.id.call_speaker_imageview:
			// Route 3 turns the speaker on and route 2 turns it off, the same pairing used
			// elsewhere on this screen.
			if (!speakerOn) {

				ringtonePlayer.configureAudioRoute(3);
				speakerOn = true;
				speakerButton.setBackgroundResource(R.drawable.icon_sound);

			} else {
				ringtonePlayer.configureAudioRoute(2);
				speakerOn = false;
				speakerButton.setBackgroundResource(R.drawable.icon_sound_press);
			}
			break;
		case R.id.call_hold_imageview:
			// Holding while muted clears mute first; hold and unhold both change the local stream
			// and send a signal to the peer.
			if (!held) {
				holdButton.setBackgroundResource(R.drawable.icon_hold_press);
				callMsgManage.holdStream(false);
				callMsgManage.sendCallSignal(friend.userId,
						enum_CallInvite.CallInvite_Type_Hold);
				if (muted) {
					muteButton.setBackgroundResource(R.drawable.icon_mute_gray);
					callMsgManage.unMutePlay();
					muted = false;
				}
				held = true;
			} else {
				holdButton.setBackgroundResource(R.drawable.icon_hold);
				callMsgManage.unHoldStream(false);
				callMsgManage.sendCallSignal(friend.userId,
						enum_CallInvite.CallInvite_Type_unHold);
				held = false;
			}

			break;
		// Opens the chat with this friend; loop is -1 before the call connects and the call
		// seconds after. Clearing finishOnTimeout makes an unanswered timeout notify the chat
		// instead of calling finishSelf directly.
		case R.id.call_message_imageview:
			Intent intent = new Intent(this,
					ChatListViewActivity.class);
			intent.putExtra("groupType", 0);
			intent.putExtra("groupId", friend.userId + "");
			intent.putExtra("from", false);
			if (!connected) {
				intent.putExtra("loop", -1);
			} else {
				intent.putExtra("loop", callDuration);
			}
			intent.putExtra("fromPhoneActivity", "fromPhoneActivity");

			unreadIcon.setVisibility(View.GONE);

			finishOnTimeout = false;
			startActivity(intent);

			break;
		}
	}

	/**
	 * Handles a user hang-up, and also runs when the friend cannot be found. It shows the ended
	 * state, stops the heartbeat and ringtone, records the duration if audio ran, then tears down
	 * the session and finishes.
	 */
	private void hangUp() {

		Logger.debug("kexinVoip", "*** caller view returnPage:ConsoleCallViewController.mm ***");

		stateText.setVisibility(View.VISIBLE);
		timeText.setVisibility(View.GONE);
		tipText.setVisibility(View.GONE);
		stateText.setText(R.string.caller_ended);
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		ringtonePlayer.stopRingtone();
		ringtonePlayer.stopAudioService();

		if (callerActive) {
			callerActive = true;

			if (connected) {
				reportCallDuration();
				// elapsedText can be null after the busy round-trip message or the handler's end
				// branch, so it is reset before padding.
				if (elapsedText == null) {
					elapsedText = "00:00:00";
				}
				if (elapsedText.length() <= 5) {
					elapsedText = "00:" + elapsedText;
				}
				saveCallRecord(elapsedText, 0);
			}
		}
		BroadcastActions.sendBroadcast(BroadcastActions.actionChatResetState,
				this);
		// The peer is told only if a stream exists and the call was still active; PushEndCall is
		// added when the peer never answered.
		if (callActive && streamCreated) {
			callMsgManage.sendCallSignal(friend.userId,
					enum_CallInvite.CallInvite_Type_Endcall);
			if (!connected) {
				callMsgManage.sendCallSignal(friend.userId,
						enum_CallInvite.CallInvite_Type_PushEndCall);
			}

		}
		callMsgManage.stopPlaying();
		callMsgManage.stopRecording();
		callMsgManage.leaveSession();
		callMsgManage.setDelegateToNil();
		AppDataManager.peekInstance().getNetworkSettings().reset();

		finishSelf();
	}

	/**
	 * Common exit for the end paths: cancels the heartbeat, disconnect, round-trip and pop timers,
	 * and stops and releases the busy tone. Each field is nulled, so a second call skips them.
	 */
	public void finishSelf() {

		Logger.debug("kexinVoip", "*** selfPopViewController ***");
		AppDataManager.peekInstance().getNetworkSettings().reset();
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
			disconnectTimer = null;
		}

		if (roundTripTimer != null) {
			roundTripTimer.cancel();
			roundTripTimer = null;
		}
		if (popTimer != null) {
			popTimer.cancel();
			popTimer = null;
		}

		if (busyPlayer != null) {
			busyPlayer.stop();
			busyPlayer.release();
			busyPlayer = null;
		}
		finishActivity();
	}

	/**
	 * Handles the peer ending the call: stops the ringing text and quality reports, and posts what
	 * 7 so the handler shows the ended state and saves the duration. It then tears down the
	 * session and closes after endDelaySeconds.
	 */
	public void onCallEndedByPeer() {
		tickEnabled = false;
		sendQualityEnabled = false;
		callActive = false;
		callerActive = false;

		reportCallDuration();
		Message message = uiHandler.obtainMessage();
		message.what = 7;
		uiHandler.sendMessage(message);
		callMsgManage.stopPlaying();
		callMsgManage.stopRecording();
		callMsgManage.leaveSession();
		callMsgManage.setDelegateToNil();
		AppDataManager.peekInstance().getNetworkSettings().reset();

		BroadcastActions
				.sendBroadcast(BroadcastActions.actionChatEndCall, this);
		scheduleFinish(endDelaySeconds);
	}

	/**
	 * Runs when the peer has joined our stream. On the auto-answered path it first creates this
	 * side's stream; otherwise the caller's audio starts here with the ringtone off, recording and
	 * playback on, a vibration, and connected set.
	 */
	public void onStreamJoined() {
		Logger.debug("kexinVoip",
				"OnStreamJoin呼叫方加入被呼叫方Stream的回调，然后打开对方的Stream和自己的Stream");
		if (awaitingStream) {
			awaitingStream = false;
			createStream();
		} else {
			if (CallAudioPlayer.audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				if (CallAudioPlayer.audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					ringtonePlayer.stopRingtone();
					ringtonePlayer.stopAudioService();
				} else {
					ringtonePlayer.stopRingtone();
				}
			} else {
				ringtonePlayer.stopRingtone();
			}

			Logger.debug("kexinVoip", "********拨打方开启录音和播放*********");
			callMsgManage.startRecording();
			callMsgManage.startPlaying();
			// The connected state and the in-call view changes happen only while callContext is
			// set; onDestroy clears it.
			if (ActivityHolder.callContext != null) {
				Vibrator myVibrator = (Vibrator) ActivityHolder.callContext
						.getSystemService(Context.VIBRATOR_SERVICE);
				myVibrator.vibrate(300);

				phoneAnimation.stop();
				phoneIcon
						.setBackgroundResource(R.drawable.v_phone1);
				callStartTime = new Date();
				connected = true;
				closeSpeakerTimer = new Timer("closeSpeakerTimer");
				TimerTask closeSpeakerTt = new TimerTask() {
					@Override
					public void run() {
						if (speakerOn) {
							ringtonePlayer
									.configureAudioRoute(3);
						} else {
							ringtonePlayer
									.configureAudioRoute(2);

						}
					}

				};
				closeSpeakerTimer.schedule(closeSpeakerTt, 500);
				muteButton.setClickable(true);
				holdButton.setClickable(true);
				muteButton.setBackgroundResource(R.drawable.icon_mute_gray);
				holdButton.setBackgroundResource(R.drawable.icon_hold);

				stateText.setVisibility(View.GONE);
				timeText.setVisibility(View.VISIBLE);
				tipText.setVisibility(View.GONE);

				// Without a friend the chat broadcast is skipped, but the call stays connected.
				if (friend == null) {
					return;
				} else {
					Bundle b = new Bundle();
					b.putInt("groupType", 0);
					b.putString("groupId", friend.userId + "");
					b.putBoolean("from", false);
					b.putLong("loop", callDuration);
					b.putString("fromPhoneActivity", "fromPhoneActivity");
					BroadcastActions.sendBroadcast(
							BroadcastActions.actionChatStartCalling, this, b);
				}

			}
		}

	}

	/**
	 * Handles a busy callee: loops the busy tone, tears down the session, tells the chat the call
	 * ended, and closes after busyDelaySeconds (21 s). finishSelf stops and releases the player.
	 */
	public void showBusy() {
		ringtonePlayer.stopRingtone();
		callerActive = false;
		callActive = false;
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		stateText.setText(R.string.busy);

		busyPlayer = MediaPlayer.create(this, R.raw.ct_busy);
		busyPlayer.setLooping(true);
		busyPlayer.seekTo(0);
		busyPlayer.start();

		callMsgManage.stopPlaying();
		callMsgManage.stopRecording();
		callMsgManage.leaveSession();
		callMsgManage.setDelegateToNil();

		BroadcastActions
				.sendBroadcast(BroadcastActions.actionChatEndCall, this);
		scheduleFinish(busyDelaySeconds);
	}

	/**
	 * Each call creates a new popTimer; finishSelf cancels whichever one is current.
	 */
	public void scheduleFinish(long delaySeconds) {
		popTimer = new Timer("popDelayTimeer");
		TimerTask tTimerTask = new TimerTask() {
			public void run() {
				finishSelf();
			}
		};
		popTimer.schedule(tTimerTask, 1000 * delaySeconds);
	}

	/**
	 * An interruption before connection hangs up. During a call it toggles hold through the same
	 * code path as the hold button, and onAudioInterruptFinish toggles it back.
	 */
	public void onAudioInterruptStart() {
		Logger.debug("kexinVoip", "OnAudioInterruptStart");
		if (!connected) {
			hangUp();
		} else {
			audioInterrupted = true;
			onControlClick(R.id.call_hold_imageview);
		}
	}

	public void onAudioInterruptFinish() {
		Logger.debug("kexinVoip", "OnAudioInterruptFinish");
		if (audioInterrupted) {
			onControlClick(R.id.call_hold_imageview);
		}
	}

	/**
	 * Writes the duration text and missed flag onto the record created in onCreate; when the
	 * screen started without a fresh call, callRecord is null and nothing happens.
	 */
	public void saveCallRecord(String descriptionFromCallLib, int missedFlag) {
		if (callRecord != null) {
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			callRecord.durationText = descriptionFromCallLib;
			callRecord.missedFlag = missedFlag;


			callRecord.delete(this);

		}

	}

	/**
	 * Applies view updates on the main thread for messages posted from timer threads. The activity
	 * is held by a SoftReference, and messages are dropped once it is gone or finishing. what 10
	 * carries heartbeat and end states in arg1, what 12 quality levels, what 7 the peer-ended
	 * state, and 15 and 16 audio interruptions.
	 */
	private static class CallHandler extends Handler {
		private SoftReference<CallActivity> activityRef;

		public CallHandler(CallActivity activity) {
			activityRef = new SoftReference<CallActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CallActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 10001:
				Message m = new Message();
				m.what = 1;
				sendMessageDelayed(m, 1000*9);
				break;
			case 7:

				// Before connection only the ringtone stops. After connection the duration text is
				// padded, saved once, and then set to null, so a later what 7 does not save it
				// again.
				if (!activity.connected) {
					if (CallAudioPlayer.audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
						if (CallAudioPlayer.audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
							activity.ringtonePlayer.stopRingtone();
							activity.ringtonePlayer.stopAudioService();
						} else {
							activity.ringtonePlayer.stopRingtone();
						}
					} else {
						activity.ringtonePlayer.stopRingtone();
					}
					activity.stateText.setVisibility(View.VISIBLE);
					activity.timeText.setVisibility(View.GONE);
					activity.tipText.setVisibility(View.GONE);
					activity.stateText.setText(R.string.Call_Ended);

				} else {
					activity.stateText.setVisibility(View.VISIBLE);
					activity.timeText.setVisibility(View.GONE);
					activity.tipText.setVisibility(View.GONE);
					activity.stateText.setText(R.string.Call_Ended);

					if (activity.elapsedText != null) {
						if (activity.elapsedText.length() <= 5) {
							activity.elapsedText = "00:"
									+ activity.elapsedText;
						}
						activity.saveCallRecord(activity.elapsedText, 0);
						activity.elapsedText = null;
					}
				}
				break;
			case 10:
				switch (msg.arg1) {
				case 1:
					activity.stateText.setText(R.string.calling1);
					break;
				case 2:
					activity.stateText.setText(R.string.calling2);
					break;
				case 3:
					activity.stateText.setText(R.string.calling3);
					break;
				case 4:
					// Resets the ringing counters before showing the no-answer tip and finishing.
					activity.ringSeconds = 0;
					activity.ringStep = 0;
					activity.stateText.setVisibility(View.GONE);
					activity.timeText.setVisibility(View.GONE);
					activity.tipText.setVisibility(View.VISIBLE);
					activity.tipText.setText(R.string.no_answer);
					BroadcastActions.sendBroadcast(
							BroadcastActions.actionChatEndCall, activity);
					Logger.info("kexinVoip",
							"CallActivity.this.finish()");

					activity.finishActivity();
					break;
				case 5:
					// Stores the text formatted on the timer thread as elapsedText, the value
					// later saved with the call record.
					activity.elapsedText = msg.getData().getString("time");
					activity.timeText.setText(activity.elapsedText);
					break;
				case 7:
					activity.stateText.setVisibility(View.GONE);
					activity.timeText.setVisibility(View.GONE);
					activity.tipText.setVisibility(View.VISIBLE);
					// Uses the friend's name in the disconnected message, so friend has to be
					// non-null when arg1 7 arrives.
					activity.tipText.setText(activity.getString(
							R.string.disconnected, activity.friend.getName()));
					break;
				case 8:
					activity.finishSelf();
					break;
				case 9:
					activity.tipText.setText(R.string.bad_network_condition);
					activity.stateText.setVisibility(View.GONE);
					activity.timeText.setVisibility(View.GONE);
					activity.tipText.setVisibility(View.VISIBLE);
					break;
				case 11:
					activity.messageButton.setEnabled(false);
					break;
				default:
					break;
				}
				break;
			case 12:
				// arg1 1 and 2 set the good or normal icon and show the timer, unless a round-trip
				// failure or a busy callee takes priority. arg1 3 shows the poor-network text
				// unless the callee is busy, and arg1 5 only resets the icon.
				switch (msg.arg1) {
				case 1:
					activity.phoneIcon
							.setBackgroundResource(R.drawable.v_phone1);

					if (activity.roundTripFailures > 0) {
						activity.stateText
								.setText(R.string.bad_network_condition);
					} else {
						if (activity.calleeBusy) {
							activity.stateText
									.setText(R.string.the_callee_is_on_another_call);
						} else {
							activity.stateText.setVisibility(View.GONE);
							activity.tipText.setVisibility(View.GONE);
							activity.timeText.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 2:
					activity.phoneIcon
							.setBackgroundResource(R.drawable.v_phone_qualitynormal);

					if (activity.roundTripFailures > 0) {
						activity.stateText
								.setText(R.string.bad_network_condition);
					} else {
						if (activity.calleeBusy) {
							activity.stateText
									.setText(R.string.the_callee_is_on_another_call);
						} else {
							activity.stateText.setVisibility(View.GONE);
							activity.tipText.setVisibility(View.GONE);
							activity.timeText.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 3:
					Logger.debug("kexinVoip", "网络环境差");
					activity.phoneIcon
							.setBackgroundResource(R.drawable.v_phone_qualitybad);
					if (!activity.calleeBusy) {
						activity.stateText.setVisibility(View.VISIBLE);
						activity.tipText.setVisibility(View.GONE);
						activity.timeText.setVisibility(View.GONE);
						activity.stateText
								.setText(R.string.poor_network_condition);

					}

					break;
				case 5:
					activity.phoneIcon
							.setBackgroundResource(R.drawable.v_phone1);
					break;
				default:
					break;
				}
				break;
			case 16:
				activity.onAudioInterruptFinish();
				break;
			case 15:
				activity.onAudioInterruptStart();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * onTimerTick reads this to gate the ringing text; onCallEndedByPeer clears it.
	 */
	private boolean tickEnabled = true;

	/**
	 * Undoes onCreate and onResume: restores the audio state, clears the call-view flags,
	 * unregisters the receiver and the session callback, clears the static holders, and detaches
	 * CallMsgManage.
	 */
	@Override
	protected void onDestroy() {
		if (ringtonePlayer != null) {
			ringtonePlayer.restoreAudioState();
		}
		VoiceState.sharedHeadset = false;
		appSession.callViewShowing = false;
		appSession.callViewActive = false;
		unregisterReceiver(callReceiver);
		jucore.unRegistSessionCallback();
		ActivityHolder.callContext = null;
		ActivityHolder.callActivity = null;
		callMsgManage.mParamContext = null;
		callMsgManage.removeDelegate();
		super.onDestroy();
	}

	/**
	 * Unregisters handler id 100 before finishing, so HandlerManager no longer routes messages to
	 * this screen.
	 */
	private void finishActivity() {
		HandlerManager.unregister(100);
		finish();
	}

}
