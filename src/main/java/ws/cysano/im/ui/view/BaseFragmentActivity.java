/*
 * Implements the app's auto-lock for activities built on this class. restartLockTimer, run on the
 * SENSOR_START broadcast, posts a delayed handler message, and every touch, key event or
 * RESET_SCREEN_LOCK_TIMER broadcast re-posts it. When the message fires, the handler either opens
 * LockoutActivity at once or sets AppDataManager.isBackLocked so that the next onResume does it.
 * onStop and onResume pass state to each other through ScreenLockouter.suppressLock,
 * AppDataManager.inBackground and isBackLocked. Each instance that passes the startup check in
 * onCreate also joins ActivityStack until onDestroy.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.ref.SoftReference;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

public class BaseFragmentActivity extends FragmentActivity {
	private static String logTag = "BaseFragmentActivity";

	/**
	 * Set only when onCreate has registered screenReceiver, so onDestroy uses it to know whether
	 * unregistering is needed.
	 */
	private Activity activity = null;
	/**
	 * True from onResume until an onPause outside keyguard mode; the timeout message only opens
	 * the lock screen while this is true.
	 */
	private boolean resumed = false;

	// system's lock time
	private static long lockTimeoutMillis = 0;

	private KexinApp app;

	/**
	 * One handler per instance, but lockTimeoutMillis is static, so every instance re-arms with
	 * the timeout last computed by any of them.
	 */
	private Handler handler = new ActivityHandler(this);

	/**
	 * Holds the activity through a SoftReference so queued delayed messages do not keep it
	 * reachable; a cleared reference means nothing is launched.
	 */
	private static final class ActivityHandler extends Handler {
		private SoftReference<BaseFragmentActivity> activityRef;

		public ActivityHandler(BaseFragmentActivity activity) {
			activityRef = new SoftReference<BaseFragmentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only message code 3, the code the lock timer posts and removes, does anything.
			switch (msg.what) {
				case 3:
					AppDataManager appManager = AppDataManager.peekInstance();
					if (appManager == null) {
						return;
					}
					// No lock starts while an unlock is under way, during registration, or when
					// the app is already locked.
					if (appManager.unLockInActivity) {
						return;
					}
					if (appManager.inRegistering) {
						return;
					}
					if (appManager.isLocked) {
						return;
					}

					//Check if app is running on background.
					if (AppStateUtil.isAppRunningForeground(KexinApp.getInstance().getApplicationContext(), logTag)) {

						Logger.info(logTag,
								"Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");

						// When AppStateUtil.isAppRunningForeground reports true, the lock is
						// deferred: isBackLocked makes the next onResume open LockoutActivity.
						AppDataManager.peekInstance().isBackLocked = true;
						AppDataManager.peekInstance().lockReason = "systemTimeout";
						break;
					}

					BaseFragmentActivity activity = activityRef.get();
					if (activity == null || activity.isFinishing()) {
						break;
					}
					if (activity.resumed) {
						Logger.info(logTag, "it's time to lock screen in baseHandler");
						AppDataManager.peekInstance().lockReason = "systemTimeout";
						// Clearing these flags stops onResume from launching a second lock screen
						// for the same timeout.
						ScreenLockouter.suppressLock = false;
						AppDataManager.peekInstance().isBackLocked = false;
						Intent lockIntent = new Intent(activity, LockoutActivity.class);
						activity.startActivity(lockIntent);
					}
					break;
				default:
					break;
			}
		}
	}

	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.intent.action.SENSOR_START")) {
				restartLockTimer();
			} else if (action.equals("android.intent.action.RESET_SCREEN_LOCK_TIMER")) {
				// This action only re-arms the timer once restartLockTimer has set a timeout; with
				// lockTimeoutMillis still 0 it does nothing.
				if (lockTimeoutMillis > 0) {
					handler.removeMessages(3);
					handler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
				}
			}
		}
	};

	private String cachedClassName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info("#### UI SWITCH #### onCreate", getLocalClassName());
		app = (KexinApp) getApplication();
		String tmpName = getLocalClassName();
		// Before startup is done, any activity other than the welcome and first-guide screens
		// finishes and skips registration, leaving activity null.
		if (!KexinApp.isStartupDone && !tmpName.contains("WelcomeActivity") && !tmpName.contains("FirstGuideActivity")) {
			Logger.info("finished cause no initialization!", tmpName);
			finish();
		} else {
			AppDataManager appData = AppDataManager.peekInstance();
			Intent intent = getIntent();
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
			if (fromNotification && appData.isLocked) {
				finish();
			}

			activity = this;

			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.SENSOR_START");
			filter.addAction("android.intent.action.RESET_SCREEN_LOCK_TIMER");
			// Android 13 and later take the RECEIVER_NOT_EXPORTED flag; older versions limit
			// senders with a permission string instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(screenReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
			}

			ActivityStack.getInstance().add(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("#### UI SWITCH #### onResume ", getLocalClassName());

		// The result is written only to the static AppDataManager.inBackground flag, which onStop
		// sets back to true.
		if (!getCachedClassName().endsWith("SignInActivity") || !getCachedClassName().endsWith("MainActivity")) {
			AppDataManager.inBackground = false;
		}

		AppDataManager appData = AppDataManager.peekInstance();
		SecuritySettings security = appData.getAppSettings();

		// A pending incoming call brings ReceiveCallActivity to the front before any lock checks
		// run.
		if (appData.getNetworkSettings().callPending) {
			Intent launchReceiveCallActivityIntent = new Intent(this, ReceiveCallActivity.class);
			Friend inFriend = AppDataManager.peekInstance().callFriend;
			if (inFriend == null) {
				Logger.info(logTag, "KexinData.getInstance().callFriend is null");
			} else {
				inFriend.printInfo();
			}

			launchReceiveCallActivityIntent.putExtra("friend", inFriend);
			launchReceiveCallActivityIntent.putExtra("notification", false);
			launchReceiveCallActivityIntent.putExtra("callLog", AppDataManager.peekInstance().callLog);
			launchReceiveCallActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(launchReceiveCallActivityIntent);
		}

		// suppressLock is set in onStop, so this branch only runs after the app went to
		// background, and only if auto-lock in background is enabled.
		if (ScreenLockouter.suppressLock) {
			if (!appData.unLockInActivity && !appData.isLocked) {
				if (security.autoLockInBackground && !appData.inRegistering) {
					Logger.info(logTag, "it's time to lock screen, background lock");
					appData.lockReason = "enterBackground";
					ScreenLockouter.suppressLock = false;

					Intent lockIntent = new Intent(this, LockoutActivity.class);
					startActivity(lockIntent);
				}
			}
		}

		// isBackLocked is set by the timeout handler when it deferred the lock.
		if (AppDataManager.peekInstance().isBackLocked && !appData.inRegistering) {
			Logger.info(logTag, "it's time to lock screen from back lock");

			appData.lockReason = "systemTimeout";
			ScreenLockouter.suppressLock = false;

			Intent lockIntent = new Intent(this, LockoutActivity.class);
			startActivity(lockIntent);
		}

		// These resets come after both checks; clearing the flags earlier would skip both locks.
		resumed = true;
		AppDataManager.peekInstance().isBackLocked = false;
		appData.inForeground = true;
		ScreenLockouter.suppressLock = false;
	}

	/**
	 * Caches getLocalClassName so the two suffix checks in onResume read the value only once.
	 */
	private String getCachedClassName() {
		if (cachedClassName == null) {
			cachedClassName = getLocalClassName();
		}
		return cachedClassName;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.info("#### UI SWITCH #### onPause", getLocalClassName());
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
		// While the keyguard is showing, resumed stays true, so a timeout that fires then still
		// launches the lock screen.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			Logger.info(logTag, "keyguard now");
		} else {
			resumed = false;
		}
	}

	@Override
	protected void onDestroy() {
		Logger.info("#### UI SWITCH #### onDestroy", getLocalClassName());
		ActivityStack.getInstance().remove(this);
		// The receiver is only registered when onCreate got past its startup check, and
		// unregistering one that is not registered throws.
		if (activity != null) {
			unregisterReceiver(screenReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.info("#### UI SWITCH #### onStop", getLocalClassName());
		AnalyticsReporter.trackActivityStop(this);
		// When this reports true the app is treated as going to background: the background flag is
		// set and a later onResume may lock.
		if (AppStateUtil.isAppRunningForeground(this, logTag)) {
			SecretaryNotifier.triggerAutoLockReminder();

			AppDataManager.inBackground = true;

			if (ScreenLockouter.lockInBackground) {
				ScreenLockouter.suppressLock = true;
			}
			AppDataManager.peekInstance().inForeground = false;
			// With keepAlive on, inForeground goes back to true right after it was cleared.
			if (AppDataManager.peekInstance().getNetworkSettings().keepAlive) {
				AppDataManager.peekInstance().inForeground = true;
			}
		}
	}

	/**
	 * The timeout is autoLockTime minutes in milliseconds; for example, 5 gives 5 × 60 × 1000 =
	 * 300000. A value of 0 or less leaves any pending timer as it is.
	 */
	public void restartLockTimer() {
		SecuritySettings securitySettings = AppDataManager.peekInstance().getAppSettings();
		if (securitySettings != null && securitySettings.autoLockTime > 0) {
			lockTimeoutMillis = securitySettings.autoLockTime * 60 * 1000;
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//workground for bug19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		Logger.info("onSaveInstanceState", getLocalClassName());
		// The extra key goes in before super, so outState always holds at least that one entry.
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.info("#### UI SWITCH #### onStart", getLocalClassName());
		AnalyticsReporter.trackActivityStart(this);

	}

	//reset time.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		//reset lock time.
		if (lockTimeoutMillis > 0) {
			// Every touch pushes the timeout back a full period by removing the pending message
			// and posting it again.
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
		}
		boolean ret = false;
		// An IllegalArgumentException thrown while dispatching is printed and the touch is
		// reported as not handled.
		try {
			ret = super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		//reset lock time.
		if (lockTimeoutMillis > 0) {
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
		}
		// Any exception thrown while dispatching is swallowed and the key is reported as not
		// handled.
		try {
			return super.dispatchKeyEvent(event);
		} catch (Exception e) {
			return false;
		}
	}
}
