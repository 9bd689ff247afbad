/*
 * Base activity that locks the app after a period without input and reopens the call or lock
 * screen on resume. Each touch or key event, and each SENSOR_START broadcast through
 * resetLockTimer, re-arms a delayed message 3 on one static handler. When that message fires, the
 * handler either sets pendingTimeoutLock or starts LockoutActivity at once. onStop may set
 * ScreenLockouter.suppressLock; onResume reads both flags, starts LockoutActivity when their
 * conditions hold, then clears them.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

/**
 * Base activity for map screens; runs the auto-lock timer and shows the lock screen when needed.
 */
public class BaseMapActivity extends Activity {
	private static String logTag = "BaseMapActivity";
	/**
	 * Shared by all instances and 0 until resetLockTimer finds a positive auto-lock time; the
	 * input handlers re-arm the timer only while it is above 0.
	 */
	private static long lockTimeoutMillis = 0;
	/**
	 * Last instance created; the handler uses it for the foreground check and as the context that
	 * starts LockoutActivity.
	 */
	private static Activity foregroundActivity = null;
	
	/**
	 * Static, so one pending timeout serves every instance; message 3 is the only one handled.
	 */
	static Handler lockHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3: // lock timeout
				Logger.log(logTag, "get WHAT_LOCK_TIME event");
				AppDataManager mAppDataManager = AppDataManager.peekInstance();
				// Without a data manager the timeout is dropped.
				if (mAppDataManager == null) {
					break;
				}
				
				if (mAppDataManager.isLocked == false && mAppDataManager.skipLock == false) {
					AppDataManager.peekInstance().lockReason = "systemTimeout";
					//if app is hide, we later lock the screen
					if (AppStateUtil.isAppRunningForeground(foregroundActivity, logTag)) {
						FileLogger.log("Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");
						AppDataManager.peekInstance().pendingTimeoutLock = true;
					} else {	//enter lock screen immediately
						FileLogger.log("Time is over, it's time to enter lock screen\n");
						// Clearing both flags keeps the next onResume from opening the lock screen
						// again for this timeout.
						ScreenLockouter.suppressLock = false;
						AppDataManager.peekInstance().pendingTimeoutLock = false;
						Intent lockIntent = new Intent(foregroundActivity, LockoutActivity.class);
				    	foregroundActivity.startActivity(lockIntent);
					}
				}
				break;
			}
		}
	};
	
	private boolean windowUnfocused = false;

	private BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.intent.action.SENSOR_START")) {
				resetLockTimer();
			}
		}
	};
	
	public void resetLockTimer() {
		Logger.log(logTag, "setlock=====" + BaseMapActivity.lockTimeoutMillis);
		SecuritySettings securitySettings = AppDataManager.peekInstance().getAppSettings();
		// For example, an autoLockTime of 5 gives 5 * 60 * 1000 = 300000 ms. With null settings or
		// a time of 0 or less nothing is scheduled and the old lockTimeoutMillis stays.
		if (securitySettings != null && securitySettings.autoLockTime > 0) {
			// change the unit from minute to mille-second
			lockTimeoutMillis = securitySettings.autoLockTime * 60 * 1000;
			// Removing the queued message first keeps only one timeout pending; otherwise each
			// reset would add another.
			lockHandler.removeMessages(3);
			lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
			Logger.log("TAG", "send WHAT_LOCK_TIME event");
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		AppDataManager mAppDataManager = AppDataManager.peekInstance();
		SecuritySettings mSecuritySettings = mAppDataManager.getAppSettings();
		if (mAppDataManager.getNetworkSettings().hasIncomingCall) {
			Intent intent = new Intent(this, ReceiveCallActivity.class);
			intent.putExtra("friend", AppDataManager.peekInstance().callFriend);
			intent.putExtra("notification", true);
			intent.putExtra("callLog", AppDataManager.peekInstance().callLog);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
		}
		// Locks after a return from background only when onStop set suppressLock, the app is not
		// already locked, neither skip flag is set and the setting asks for it.
		if (ScreenLockouter.suppressLock && !mAppDataManager.isLocked
				&& !mAppDataManager.skipBackgroundLock
				&& mSecuritySettings.autoLockInBackground
				&& !mAppDataManager.skipLock) {
			FileLogger.log("app is back from backgroud, according to setting, it need to lock screen\n");
			mAppDataManager.lockReason = "enterBackground";
			ScreenLockouter.suppressLock = false;
			Intent lockIntent = new Intent(this, LockoutActivity.class);
			startActivity(lockIntent);
		}
		if (AppDataManager.peekInstance().pendingTimeoutLock && !mAppDataManager.skipLock) {
			FileLogger.log("Time is over, and app is back from backgroud, it's time to lock screen\n");
			mAppDataManager.lockReason = "systemTimeout";
			ScreenLockouter.suppressLock = false;
			Intent lockIntent = new Intent(this, LockoutActivity.class);
			startActivity(lockIntent);
		}
		// Both flags are cleared on every resume, so each affects only the first resume after it
		// was set.
		AppDataManager.peekInstance().pendingTimeoutLock = false;
		ScreenLockouter.suppressLock = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(logTag, "Base baidu map activity create");
		foregroundActivity = this;

		IntentFilter intentFilterSensor = new IntentFilter("android.intent.action.SENSOR_START");
		// From API 33 a dynamic receiver must state whether it is exported; older versions
		// restrict senders by permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(sensorReceiver, intentFilterSensor, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(sensorReceiver, intentFilterSensor, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}

		ActivityStack.getInstance().add(this);
	}
	
	@Override
	protected void onDestroy()
	{
		ActivityStack.getInstance().remove(this);
		Logger.log(logTag, "Base baidu map activity destroy");
		unregisterReceiver(sensorReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// suppressLock is set only when isAppRunningForeground returns true; onResume reads it
		// later.
		if (AppStateUtil.isAppRunningForeground(this, "MainActivity")) {
			ScreenLockouter.suppressLock = true;
		}
	}
	
	/**
	 * Each touch restarts the countdown with the last computed timeout, without rereading
	 * settings.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (lockTimeoutMillis > 0)
		{
			lockHandler.removeMessages(3);
			lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
			Logger.log("TAG", "send WHAT_LOCK_TIME event");
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (lockTimeoutMillis > 0)
		{
			lockHandler.removeMessages(3);
			lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
			Logger.log("TAG", "send WHAT_LOCK_TIME event");
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		windowUnfocused = !hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}
}
