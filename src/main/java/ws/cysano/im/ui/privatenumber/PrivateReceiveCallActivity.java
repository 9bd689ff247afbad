/*
 * Shows an incoming private-number call and, in the "locked" and "pushCall" launch states, asks
 * for a password typed on the soft keyboard or on an in-app number grid. onCreate reads the launch
 * state, builds the views, loads the pending call from the shared AppDataManager, registers
 * broadcast receivers and gives its Handler to PstnMessageHandler so call-state messages reach
 * this screen. Each edit of the password runs verifyPassword, which on a match opens
 * PrivateCallActivity through startPrivateCall. Hang-up, decline and missed-call paths go through
 * endCall, which resets the shared call flags. onDestroy releases the wake lock and receiver and,
 * unless the call was handed on, passes it to VirtualNumberHelper.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallNoFeeAlertUtil;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.push.PushMessageFormatter;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.model.virtual_number.call.PstnCallLogger;
import ws.cysano.im.model.virtual_number.call.PstnCallSender;
import ws.cysano.im.model.virtual_number.call.PstnMessageHandler;
import ws.cysano.im.model.virtual_number.protocol.records.SessionRecord;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.adapter.NumberGridAdapter;
import ws.cysano.im.ui.call.CallAudioPlayer;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;
import ws.cysano.im.ui.call.network.qulity.NetworkQualityStats;
import ws.cysano.im.ui.login_registe.ResizeLayout;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class PrivateReceiveCallActivity extends BaseActivity implements
	OnClickListener {

    private RelativeLayout keypadLayout;
    // 密码输入部分
    private RelativeLayout passwordLayout;
    private LinearLayout normalLayout;
    private ImageView signalImage;
    private RelativeLayout declineLayout;
    /**
     * Overwritten in onCreate from the intent; only "locked" and "pushCall" change the layout and
     * what verifyPassword does, and any other value behaves like "none".
     */
    private String launchState = "none";
    private EditText passwordEdit;
    private Button switchButton;
    private NumberGridView numberGrid;
    private NumberGridAdapter keypadAdapter;
    private TextView nameText;
    private TextView calleeText;
    /**
     * Pending call read from AppDataManager.pstnCall; when it is null, initCallEnvironment stops
     * early and startPrivateCall does nothing.
     */
    private SessionRecord pstnCallEnv;
    private IClientInstance clientInstance;
    private AppDataManager userModel;
    /**
     * Set by startPrivateCall so that onDestroy does not also pass the same call to
     * VirtualNumberHelper.
     */
    private boolean jumpedToPrivateCall = false;
    /**
     * Stays null when no call is pending, because initCallEnvironment returns before acquiring it;
     * onDestroy checks for that.
     */
    private WakeLock wakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.view_private_receive_call);
	launchState = getIntent().getStringExtra("launchState");
	if (launchState == null) {
	    launchState = "none";
	}
	// "locked" is kept only while AppStateUtil reports the app active; otherwise it drops to
	// "none", so the normal layout shows instead of the password section.
	if (launchState.equals("locked")) {
		if (AppStateUtil.isStateActive()) {
			launchState = "locked";
		} else {
			launchState = "none";
		}
	}
	// initViews must run first: initCallEnvironment fills numberGrid, nameText and calleeText,
	// which only exist after their findViewById calls.
	initViews();
	initCallEnvironment();
	registerReceivers();
	PushMessageFormatter.register(this);
	PushMessageFormatter.setPollInterval(this, 200);
	CallAudioPlayer.getInstance().playContactRingtone(this);
	// Switched back to false by endCall and by the call-state message with arg1 3.
	AppDataManager.peekInstance().getNetworkSettings().networkEnabled = true;
    }

    private void initViews() {
	keypadLayout = (RelativeLayout) findViewById(R.id.number_keypad);
	passwordLayout = (RelativeLayout) this.findViewById(R.id.ll_password);
	normalLayout = (LinearLayout) this.findViewById(R.id.ll_normal);
	signalImage = (ImageView) this.findViewById(R.id.iv_signal);
	declineLayout = (RelativeLayout) this
		.findViewById(R.id.incall_decline_relativelayout);
	// The password section, signal icon and decline button appear only in the two password states;
	// every other state gets the normal layout.
	if (launchState.equals("locked") || launchState.equals("pushCall")) {
	    passwordLayout.setVisibility(View.VISIBLE);
	    normalLayout.setVisibility(View.GONE);
	    signalImage.setVisibility(View.VISIBLE);
	    declineLayout.setVisibility(View.VISIBLE);
	} else {
	    passwordLayout.setVisibility(View.GONE);
	    normalLayout.setVisibility(View.VISIBLE);
	    signalImage.setVisibility(View.GONE);
	    declineLayout.setVisibility(View.GONE);
	}

	switchButton = (Button) findViewById(R.id.switch_btn);
	passwordEdit = (EditText) findViewById(R.id.edt_password);
	passwordEdit.setTypeface(Typeface.SANS_SERIF);
	passwordEdit.addTextChangedListener(textWatcher);
	// The saved "StrongPassword" choice decides the input method: true hides the number grid and
	// shows the switch button, with the keyboard requested 1000 ms later on the Timer's own
	// thread; false shows the keyboard at once.
	if (SettingDao.getBooleanSetting("StrongPassword", this)) {
	    switchButton.setVisibility(View.VISIBLE);
	    keypadLayout.setVisibility(View.GONE);
	    Timer timer = new Timer();
	    timer.schedule(new TimerTask() {
		@Override
		public void run() {
		    showSoftKeyboard(passwordEdit);
		}
	    }, 1000);
	} else {
	    switchButton.setVisibility(View.GONE);
	    KeyboardUtil.showKeyboard(passwordEdit, this);
	}

	numberGrid = (NumberGridView) findViewById(R.id.receivecall_gridview);
	nameText = (TextView) findViewById(R.id.tv_name);
	calleeText = (TextView) findViewById(R.id.tv_callee);
	ResizeLayout rl = (ResizeLayout) findViewById(R.id.rl_receive_private_call);
	rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
	    @Override
	    public void OnResize(int w, int h, int oldw, int oldh) {
		// 高度降低时是弹出软键盘 高度升高时软键盘消失
		int what;
		// The message goes through handler so the switch button changes visibility on the thread
		// that owns the views: 112 shows it and 111 hides it.
		if (h < oldh) {
		    what = 112;
		} else {
		    what = 111;
		}
		handler.sendEmptyMessage(what);
	    }
	});
    }

    TextWatcher textWatcher = new TextWatcher() {
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
		int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	}

	@Override
	public void afterTextChanged(android.text.Editable s) {
	    // Runs on every change, including changes made by the number grid, so the password is
	    // checked after each digit.
	    String psw = passwordEdit.getText().toString();
	    verifyPassword(psw);
	}
    };

    private void showSoftKeyboard(EditText edtPsw) {
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.showSoftInput(edtPsw, InputMethodManager.SHOW_FORCED);
    }

    private void hideSoftKeyboard(EditText edtPsw) {
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	boolean isOpen = imm.isActive();
	if (isOpen) {
	    imm.hideSoftInputFromWindow(edtPsw.getWindowToken(), 0);
	}
    }

    /**
     * Switches from the number grid to the keyboard and saves that choice as "StrongPassword"
     * true. The keyboard is hidden at once, shown again 100 ms later, and message 18 follows 100
     * ms after that to show the switch button and hide the grid.
     */
    private void showPasswordInput() {
	keypadLayout.setVisibility(View.GONE);
	Timer mTimer = new Timer();
	mTimer.schedule(new TimerTask() {
	    @Override
	    public void run() {
		KeyboardUtil.showKeyboard(passwordEdit,
			PrivateReceiveCallActivity.this);
		handler.sendEmptyMessageDelayed(18, 100);
	    }
	}, 100);
	switchButton.setVisibility(View.VISIBLE);
	KeyboardUtil.hideKeyboard(this, passwordEdit);
	SettingDao.saveSetting("StrongPassword", true, this);
    }

    /**
     * Created on the main thread, so it applies UI changes posted from resize callbacks and Timer
     * threads. It handles 111/112 from resizing, 18 from showPasswordInput and 21010, which
     * PstnMessageHandler forwards.
     */
    private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    if (msg.what == 111)
		if (switchButton != null)
		    switchButton.setVisibility(View.GONE);
	    if (msg.what == 112)
		if (switchButton != null)
		    switchButton.setVisibility(View.VISIBLE);
	    if (msg.what == 18) {
		switchButton.setVisibility(View.VISIBLE);
		keypadLayout.setVisibility(View.GONE);
	    }
	    // call state messages forwarded through PstnMessageHandler
	    if (msg.what == 21010) {
		Logger.d("PrivateReceiveCallActivity", "message received, value - " + msg.arg1);
		// For arg1 3 it restores audio, clears the call flags, shows the no-fee alert and closes.
		// Elapsed seconds use integer division, so 90,500 ms since createdTime gives 90.
		switch (msg.arg1) {
		case 3:
		    CallAudioPlayer.getInstance().restoreAudioState();
		    AppDataManager.peekInstance().getNetworkSettings().networkEnabled = false;
			AppDataManager.peekInstance().inPrivateCall = false;
		    hideSoftKeyboard((EditText) findViewById(R.id.edt_password));
		    if (pstnCallEnv != null) {
		    	CallNoFeeAlertUtil.showNoFeeAlert(pstnCallEnv.hostName, (System.currentTimeMillis() - pstnCallEnv.createdTime)/1000, PrivateReceiveCallActivity.this);
		    }
		    finish();
		    break;
		default:
		    break;
		}
	    }
	}
    };

    /**
     * Left empty so Back cannot close the screen; the call can only leave through answer, hang-up,
     * decline or the messages and broadcasts.
     */
    @Override
    public void onBackPressed() {
	
    }

	private void initCallEnvironment() {
    	userModel = AppDataManager.peekInstance();
    	userModel.getNetworkSettings().networkState = 0;
    	
    	pstnCallEnv = userModel.pstnCall;
    	// With no pending call there is no keypad adapter, no names and no wake lock, but onCreate
    	// still registers the receivers.
    	if (pstnCallEnv == null) {
    		Logger.d("PrivateReceiveCallActivity", "pstnCallEnv is null:" + (pstnCallEnv == null));
    		return;
    	}
	
    	// endCall sets this back to true after it logs the call history.
    	PstnCallLogger.broadcastSuppressed = false;
    	CMNetworkQulityMonitor.startNetworkQualityAlarm(this);
	
    	clientInstance = Jucore.getInstance().getClientInstance();
    	AppDataManager.peekInstance().inPrivateCall = true;
	
    	keypadAdapter = new NumberGridAdapter(this, keyClickListener,
    			keyLongClickListener);
    	numberGrid.setAdapter(keypadAdapter);
    	
    	// Shows the saved contact name for the caller's number, or, when none is found, the number
    	// formatted with its flags. The second line formats hostName with protocol.
    	String contactName = PrivateNumberUtils.getContactNameByNumber(this,
    			pstnCallEnv.token);
    	if (contactName == null) {
    		contactName = PrivateNumberUtils.formatPhoneNumber(pstnCallEnv.token,
    				pstnCallEnv.flags);
    	}
    	nameText.setText(contactName);
    	calleeText.setText(getString(R.string.private_text_receive_to)
    			+ PrivateNumberUtils.formatPhoneNumber(pstnCallEnv.hostName,
    			pstnCallEnv.protocol));
    	// WAKE_LOCK
    	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on for the incoming call;
    	// onDestroy releases it.
    	wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
			| PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getCanonicalName());
    	wakeLock.acquire();
	}

    private void registerReceivers() {
	// A static hook shared with PstnMessageHandler; endCall sets it to null so that later
	// call-state messages no longer reach this screen.
	PstnMessageHandler.handler = handler;

	IntentFilter intentFilter = new IntentFilter(BroadcastActions.actionPrivateCallSignal);
	IntentFilter intentFilter2 = new IntentFilter(BroadcastActions.actionMissPstnPushCall);
	// One receiver serves both actions, so onDestroy unregisters it with a single call.
	registerReceiver(receiver, intentFilter);
	registerReceiver(receiver, intentFilter2);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if (BroadcastActions.actionPrivateCallSignal.equals(action)) {

		Bundle bundle = intent.getExtras();
		// Quality 3 gives the three-bar icon, 4 or more the four-bar icon, and anything else (for
		// example 0, 2 or a negative value) the empty icon. The background is cleared first so
		// only the image shows.
		int qulity = bundle.getInt("NetworkQulity");

		signalImage.setBackgroundResource(0);
		if (3 == qulity) {
		    signalImage.setImageResource(R.drawable.icon_call_signal_3);
		} else {
		    if (qulity >= 4) {
			signalImage
				.setImageResource(R.drawable.icon_call_signal_4);
		    } else {
			signalImage
				.setImageResource(R.drawable.icon_call_signal_0);
		    }
		}

		NetworkQualityStats.showPoorNetworkTips(context, qulity);
	    } else if (BroadcastActions.actionMissPstnPushCall.equals(action)) {
		// A missed push call ends the call without sending a refusal, so the call code becomes 0.
		endCall(false);
		finish();
	    }
	}
    };

    /**
     * Rebuilds the text around the cursor. With "12|34" and key "5", pre is "12" and post is "34",
     * which gives "12534" with the cursor at 3. "delete" removes the character before the cursor
     * ("12|34" becomes "1|34"), and a digit is inserted only while the text before the cursor is
     * shorter than the field's maximum length.
     */
    private OnClickListener keyClickListener = new OnClickListener() {
	public void onClick(View view) {
	    String value = (String) view.getTag();
	    String postStr = "";
	    StringBuffer text = new StringBuffer();
	    int selection = passwordEdit.getSelectionEnd();
	    int editTextLength = passwordEdit.getText().length();

	    String preStr = passwordEdit.getText().toString()
		    .substring(0, selection);
	    if (editTextLength > selection) {
		postStr = passwordEdit.getText().toString()
			.substring(selection, editTextLength);

	    }
	    text.append(preStr);
	    if (value.equals("down")) {
		// The "down" key leaves the text as it is and hands input over to the soft keyboard.
		showPasswordInput();
	    } else if (value.equals("delete")) {
		if (preStr.length() > 0) {
		    String s = text.substring(0, text.length() - 1);
		    text.setLength(0);
		    text.append(s);
		    if (selection > 0) {
			selection--;
		    }
		    text.append(postStr);
		    passwordEdit.setText(text.toString());
		}
	    } else {
		int length = FileUtil.getMaxLength(passwordEdit);
		if (length > preStr.length()) {
		    text.append(value).append(postStr);
		    selection++;
		    passwordEdit.setText(text.toString());
		}
	    }
	    // Runs for every key; the cursor ends one place after an insert, one place before it after
	    // a delete, and unchanged otherwise.
	    passwordEdit.setSelection(selection);
	}
    };

    private OnLongClickListener keyLongClickListener = new OnLongClickListener() {
	@Override
	public boolean onLongClick(View view) {
	    String value = (String) view.getTag();
	    if (value == null)
		return false;
	    // A long press on "delete" clears the whole field, and the text watcher then sees an empty
	    // password.
	    if (value.equals("delete")) {
		passwordEdit.setText("");
	    }
	    return false;
	}
    };

    @Override
    protected void onDestroy() {
	CallAudioPlayer.getInstance().stopRingtone();
	if (wakeLock != null) {
	    wakeLock.release();
	}

	// Caught because unregistering a receiver that is not registered throws
	// IllegalArgumentException.
	try {
	    unregisterReceiver(receiver);
	} catch (IllegalArgumentException e) {
	    e.printStackTrace();
	}
	try {
	    // Any failure while passing the call on, including a null pstnCallEnv, is caught and
	    // printed so super.onDestroy still runs.
	    if (jumpedToPrivateCall == false) {
		new VirtualNumberHelper().handleIncomingCall(pstnCallEnv.token,
			pstnCallEnv.hostName, this);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	super.onDestroy();
	hideSoftKeyboard((EditText) findViewById(R.id.edt_password));
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	// The answer button opens the call without checking the password.
	case R.id.btn_answer:
	    startPrivateCall();
	    break;
	case R.id.btn_hangup:
	case R.id.btn_hangup2:
	    // Hang-up sends a refusal (code 2), tells listeners through a broadcast and shows the
	    // no-fee alert with the elapsed seconds.
	    endCall(true);
	    BroadcastActions.sendBroadcast(BroadcastActions.actionVirtualNumberReceiveCallHangup, PrivateReceiveCallActivity.this);
	    if (pstnCallEnv != null) {
	    	CallNoFeeAlertUtil.showNoFeeAlert(pstnCallEnv.hostName, (System.currentTimeMillis() - pstnCallEnv.createdTime)/1000, PrivateReceiveCallActivity.this);
	    }
	    finish();
	    break;
	case R.id.incall_decline_relativelayout:
	    // The decline button ends the call without a refusal (code 0).
	    endCall(false);
	    finish();
	    break;
	case R.id.switch_btn:
	    // Hides the keyboard and, 200 ms later on the UI thread, saves "StrongPassword" as false
	    // and shows the number grid, so the next launch starts on the grid.
	    switchButton.setVisibility(View.GONE);
	    InputMethodManager imm = (InputMethodManager) v.getContext()
		    .getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (imm.isActive()) {
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	    }
	    Timer mTimer = new Timer();
	    mTimer.schedule(new TimerTask() {
		@Override
		public void run() {
		    runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    SettingDao.saveSetting("StrongPassword", false,
				    PrivateReceiveCallActivity.this);
			    keypadLayout.setVisibility(View.VISIBLE);
			}
		    });
		}
	    }, 200);

	    switchButton.setVisibility(View.GONE);
	    KeyboardUtil.showKeyboard(passwordEdit, this);
	    break;
	default:
	    break;
	}
    }

    /**
     * Stops the call: when notify is true a refusal is sent and the call code is 2, otherwise the
     * code is 0. Then it sets the shared call state to 99999, clears the network and in-call
     * flags, logs the history before suppressing further broadcasts, disconnects a push session
     * and detaches the handler.
     */
    private void endCall(boolean notify) {
	if (notify) {
	    new PstnCallSender().refuseCurrentCall();
	}
	PstnCallSender.callState = 99999;
	AppDataManager.peekInstance().getNetworkSettings().networkEnabled = false;
	CallAudioPlayer.getInstance().restoreAudioState();
	AppDataManager.peekInstance().inPrivateCall = false;
	// Read again from AppDataManager so the code is written on whatever call is current now.
	pstnCallEnv = AppDataManager.peekInstance().pstnCall;
	if (pstnCallEnv != null) {
	    if (notify) {
		pstnCallEnv.code = 2;
	    } else {
		pstnCallEnv.code = 0;
	    }
	}

	new PstnCallLogger().onCallHistoryChanged();
	PstnCallLogger.broadcastSuppressed = true;
	disconnectPushCall();
	PstnMessageHandler.handler = null;
	hideSoftKeyboard((EditText) findViewById(R.id.edt_password));
    }

    private void startPrivateCall() {
	if (pstnCallEnv == null) {
	    return;
	}
	// Passes token as phoneNumber, flags as targetCountryCode, protocol as localCountryCode and
	// hostName as localNumber, with receive set to true and the same launch state.
	Intent intent = new Intent(this, PrivateCallActivity.class);
	intent.putExtra("phoneNumber", pstnCallEnv.token);
	intent.putExtra("targetCountryCode", String.valueOf(pstnCallEnv.flags));
	intent.putExtra("localCountryCode",	String.valueOf(pstnCallEnv.protocol));
	intent.putExtra("localNumber", pstnCallEnv.hostName);
	intent.putExtra("receive", true);
	intent.putExtra("launchState", launchState);
	startActivity(intent);
	// Must be set before finish so that onDestroy skips handleIncomingCall.
	jumpedToPrivateCall = true;
	hideSoftKeyboard((EditText) findViewById(R.id.edt_password));
	finish();
    }

    private void verifyPassword(String psw) {
	if (userModel == null) {
	    userModel = AppDataManager.peekInstance();
	}
	// Set on every edit, even when the password is too short to check.
	userModel.inPrivateCall = true;
		
	// Nothing is checked below four characters; for example "123" returns here and "1234" goes on
	// to resolveEntity.
	if (StringUtil.isEmpty(psw) || psw.length() < 4) {
	    return;
	}
	ProfileDetail user = new CryptoIdentifier().resolveEntity(psw);
	// In "locked" state any resolved user answers the call. In "pushCall" the salt must also match
	// before keys and the user are loaded. Other states never answer from here.
	if (launchState.equals("locked")) {
	    if (user != null) {
		hideSoftKeyboard((EditText) findViewById(R.id.edt_password));
		startPrivateCall();
		BroadcastActions.sendBroadcast(BroadcastActions.actionSigninEndCall, PrivateReceiveCallActivity.this);
	    }
	}
	else if (launchState.equals("pushCall")) {
	    userModel = AppDataManager.peekInstance();
	    LocalKeyManager mLocalKeyManager = new LocalKeyManager();
	    if (user != null && mLocalKeyManager.verifyAndLoadSalt(psw, user.thumbnail)) {
		mLocalKeyManager.reloadKeys(user.groupId);
		PreferenceKeys.putInt2("currentUserId", user.groupId, this);
		userModel.pushLoggedIn = true;
		hideSoftKeyboard((EditText) findViewById(R.id.edt_password));

		CryptoKeyManager cryptoManager = new CryptoKeyManager();
		cryptoManager.initRsaKeyStore(this);
		cryptoManager.initAesKeys(this);
		AppDataManager.peekInstance().reloadFriends();
		userModel = AppDataManager.peekInstance();

		if (userModel.connectRequired && shouldCheckServer()) {
		    // Runs on its own thread because connectToServer blocks on a Ping with a 12000
		    // timeout.
		    new Thread() {
			public void run() {
			    connectToServer();
			}
		    }.start();
		}
		FileUtil.saveAutoLogin(true, psw, this);
		// userModel.init runs in the background, so startPrivateCall below does not wait for it;
		// its exceptions are only printed.
		new Thread() {
		    public void run() {
		    	try {
		    		userModel.init();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    };
		}.start();
		
		startPrivateCall();
	    }
	}
    }

    private boolean shouldCheckServer() {
	userModel = AppDataManager.peekInstance();

	// True only when no connection is in progress and connectState is 0.
	if (!userModel.connecting && userModel.connectState == 0) {
	    return true;
	} else {
	    return false;
	}
    }

    private void connectToServer() {
	userModel = AppDataManager.peekInstance();
	clientInstance = Jucore.getInstance().getClientInstance();

	// Set to 3 before the blocking ping. Error 0 sets 1 and connects to the best server and port,
	// -1 sets 0, and -2 sets 0 only when the network is down. Any other result leaves it at 3.
	userModel.connectState = 3;
	PingRespond respond = clientInstance.Ping(12000);
	if (respond.errorCode == 0) {
	    userModel.connectState = 1;
	    clientInstance.Connect(respond.bestServerPing, respond.nPort);
	} else if (respond.errorCode == -1) {
	    userModel.connectState = 0;
	} else if (respond.errorCode == -2) {
	    if (!FileUtil.isNetworkAvailable(this)) {
		userModel.connectState = 0;
	    }
	}
    }

    public void disconnectPushCall() {
	// Only a push-launched session is torn down: the client disconnects, the push and connection
	// flags are reset and the data is cleared.
	if (launchState.equals("pushCall")) {
	    userModel = AppDataManager.peekInstance();
	    Crashlytics.log("PrivateReceiveCallActivity Disconnect");
	    clientInstance = Jucore.getInstance().getClientInstance();
	    clientInstance.Disconnect();
	    userModel.connectState = 0;
	    userModel.connecting = false;
	    userModel.pushCallPending = false;
	    userModel.pushSessionActive = false;
	    userModel.pushSessionReady = false;
	    userModel.clearAllData(false);
	}
    }
}
