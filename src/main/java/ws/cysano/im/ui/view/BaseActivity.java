/*
 * Serves as the common parent of the app's screens: each instance joins ActivityStack in onCreate
 * and leaves it in onDestroy. The static lock timer, built from lockHandler, lockTimeoutMillis and
 * message code 3, drives auto-locking for all of them. resetLockTimer derives the timeout from the
 * auto-lock setting, and each touch-down, key event or matching broadcast reposts message 3, so
 * the countdown restarts from the last input. When message 3 fires, the handler either opens the
 * lock screen over the top activity or sets isBackLocked, which the next onResume turns into a
 * lock screen. onStop records a move to the background in shared flags that onResume later reads,
 * and messages 20 and 4 lead to exitApp, which tears down the session and kills the process.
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
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.crashlytics.android.Crashlytics;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.ActivityHistory;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.singleton.SingletonHelper;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.applockmanager.AppLockManager;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.applockmanager.RootPackageUtil;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.cmn.rss2.RssLauncher;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.privatenumber.PrivateReceiveCallActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

/**
 * Base class for all(?) Activities that the app has. controls app
 * initialization, enforcement of security and keep track of all activities for
 * back tracking.
 * 
 */
public class BaseActivity extends Activity {
	private static String logTag = "BaseActivity";
	private KexinApp app;
	/**
	 * Timeout in milliseconds shared by all screens; 0 means auto-lock is off, and every rearm
	 * path checks that it is above 0 before reposting message 3.
	 */
	private static long lockTimeoutMillis = 0;
	/**
	 * Set in onResume and cleared in onPause unless the keyguard is showing; the lock handler
	 * opens the lock screen directly only while it is true.
	 */
	public static boolean resumed = false;
	protected static boolean lockFlag = false;
	private boolean active = false;
	/**
	 * One receiver per screen, registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver lockScreenReceiver = new LockScreenReceiver();

	/**
	 * Created when the class loads, so it runs on that thread's looper; message 3 is the lock
	 * timeout, 4 exits the app, and 20 resumes dispatching and then queues 4.
	 */
	public static Handler lockHandler = new LockTimerHandler();

	/**
	 * Instance wrapper so code holding a screen can restart the timer from the current settings.
	 */
	public void refreshLockTimer() {
		resetLockTimer();
	}

	public static void resetLockTimer() {
		SecuritySettings security = AppDataManager.peekInstance().getAppSettings();
		// A missing settings object or an auto-lock time of 0 or less turns the timer off and
		// drops any pending lock message.
		if (security == null || security.autoLockTime <= 0) {
			Logger.log(logTag, "setLockScreen, reset time never");
			lockTimeoutMillis = 0;
			lockHandler.removeMessages(3);
			return;
		}
		
		Logger.log(logTag, "setLockScreen, reset time " + security.autoLockTime);
		// autoLockTime is taken as minutes: for example, 5 gives 5*60*1000 = 300000 ms. Removing
		// first keeps only one lock message pending.
		lockTimeoutMillis = security.autoLockTime*60*1000;
		lockHandler.removeMessages(3);
		lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
	}
	
	/**
	 * Restarts the countdown with the stored timeout without rereading settings, and does nothing
	 * while auto-lock is off.
	 */
	public static void rearmLockTimer() 
	{
		if(lockTimeoutMillis > 0)
		{
			lockHandler.removeMessages(3);
			lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log("#### UI SWITCH #### onResume ", getLocalClassName() + "," + getPackageName());
		active = true;

		// Reaching any screen other than sign-in clears the pending sign-in flag that onStop sets.
		if (!getLocalClassName().endsWith("SignInActivity")) {
			AppDataManager.signInPending = false;
		}

		AppDataManager kexinData = AppDataManager.peekInstance();
		SecuritySettings security = kexinData.getAppSettings();
		// A call in progress takes priority over locking: state 1 reopens the ordinary
		// incoming-call screen, state 2 the private-number one, and neither lock check below runs.
		if (kexinData.getNetworkSettings().callState != 0) {
			if (1 == kexinData.getNetworkSettings().callState) {
				Intent intent = new Intent(this, ReceiveCallActivity.class);
				Friend callFriend = kexinData.callFriend;
				// Without a stored caller, the call screen is not started at all.
				if (callFriend == null) {
					Logger.log(logTag, "KexinData.getInstance().callFriend is null");
				} else {
					callFriend.printInfo();
					intent.putExtra("friend", (callFriend));
					intent.putExtra("notification",kexinData.callNotification);
					intent.putExtra("callLog", kexinData.callLog);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
				}
			} else if (2 == kexinData.getNetworkSettings().callState) {
				Intent intent = new Intent(this, PrivateReceiveCallActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.putExtra("launchState", kexinData.launchState);
				startActivity(intent);
			}
		} else {
			Logger.log("baselock",
					getLocalClassName()
					+ " Lockouter.isInBackground:" + ScreenLockouter.suppressLock
					+ ",kexinData.unLockInActivity:" + kexinData.unLockInActivity
					+ ",kexinData.isLocked:" + kexinData.isLocked
					+ ",security.autoLockInBackground:" + security.autoLockInBackground
					+ ",kexinData.inRegisting:" + kexinData.inRegistering
					+ ",KexinData.getInstance().isBackLocked:"
					+ AppDataManager.peekInstance().isBackLocked);

			// suppressLock is set by onStop when lockInBackground is on, so this locks a return
			// from the background unless the user is unlocking, is already locked or registering,
			// or has background lock turned off.
			if (ScreenLockouter.suppressLock && !kexinData.unLockInActivity
					&& !kexinData.isLocked && security.autoLockInBackground
					&& !kexinData.inRegistering) {
				Logger.log(logTag, "it's time to lock screen, background lock");
				kexinData.lockReason = "enterBackground";
				ScreenLockouter.suppressLock = false;
				// The cmn app variant shows the RSS list instead of LockoutActivity, here and in
				// the other lock paths.
				if(AppPackageUtil.isCmnApp(BaseActivity.this))
				{
					RssLauncher.openRssList(this);
				} else {
					startActivity(new Intent(this, LockoutActivity.class));
				}
			}
			// isBackLocked is set by the lock handler when the timeout expired while its
			// foreground check returned true, and it is applied here on return.
			if (AppDataManager.peekInstance().isBackLocked && !kexinData.inRegistering) {
				Logger.log(logTag, "it's time to lock screen from back lock");
				kexinData.lockReason = "systemTimeout";
				ScreenLockouter.suppressLock = false;

				if(AppPackageUtil.isCmnApp(BaseActivity.this))
				{
					RssLauncher.openRssList(this);
				} else {
					startActivity(new Intent(this, LockoutActivity.class));
				}
			}
		}
		// These resets run on every resume, including after the lock screen was started, so a
		// single resume consumes the pending lock flags.
		resumed = true;
		AppDataManager.peekInstance().isBackLocked = false;
		AppDataManager.peekInstance().inForeground = true;

		ScreenLockouter.suppressLock = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("#### UI SWITCH #### onCreate", getLocalClassName() + "," + getPackageName());
		app = (KexinApp) getApplication();

		// Finish when the app has not been initialized, except for the welcome screen
		String currentActivityName = this.getLocalClassName();
		// finish() does not end this method, so the receiver registration and stack entry below
		// still happen and onDestroy can undo them.
		if (!KexinApp.isStartupDone && !currentActivityName.contains("WelcomeActivity")) {
			Logger.log("finished cause no initialization!", currentActivityName);
			finish();
		}

		AppDataManager kexinData = AppDataManager.peekInstance();
		// A screen opened from a notification closes itself while the app is locked.
		if (this.getIntent().getBooleanExtra("fromNotification", false)
				&& kexinData.isLocked) {
			finish();
		}
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction("android.intent.action.SENSOR_START");
		screenFilter.addAction("android.intent.action.RESET_SCREEN_LOCK_TIMER");

		IntentFilter friendFilter = new IntentFilter("action_friend_get_prize_msg");
		this.registerReceiver(lockScreenReceiver, friendFilter);
		// API 33 and later take a flag that makes the receiver non-exported; older versions
		// restrict senders with a permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(lockScreenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(lockScreenReceiver, screenFilter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
		ActivityStack.getInstance().add(this);
	}


	/**
	 * True between onResume and onPause, while the screen is in front.
	 */
	protected boolean isActive() {
		return active;
	}

	/**
	 * Returns false until the application object has been stored in onCreate; after that it
	 * returns the app-wide startup flag.
	 */
	protected boolean isAppInitialized() {
		boolean isInitialized = false;

		if (app != null) {
			isInitialized = KexinApp.isStartupDone;
		}

		return isInitialized;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logger.log("#### UI SWITCH #### onPause", getLocalClassName() + "," + getPackageName());
		active = false;

		KeyguardManager mKeyguardManager = (KeyguardManager) this
				.getSystemService(Context.KEYGUARD_SERVICE);

		// While the keyguard is up, resumed stays true, so a timeout during the device lock still
		// opens the app's lock screen directly.
		if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
			Logger.log(logTag, "keyguard now");
		} else {
			resumed = false;
		}
	}

	@Override
	protected void onDestroy() {
		Logger.log("#### UI SWITCH #### onDestroy", getLocalClassName() + "," + getPackageName());
		// Unregistering here matches the registration in onCreate, which runs even when the screen
		// finished early.
		ActivityStack.getInstance().remove(this);
		unregisterReceiver(lockScreenReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.log("#### UI SWITCH #### onStop", getLocalClassName() + "," + getPackageName());
		AnalyticsReporter.trackActivityStop(this);

		// directLogin is cleared each time any screen stops.
		PreferenceKeys.putBoolean2("directLogin", false, this);
		
		// Background work runs only when this check returns true; the next onResume reads the
		// signInPending and suppressLock values set here.
		if (AppStateUtil.isAppRunningForeground(this, logTag)) {
			if (AppDataManager.peekInstance().secretaryAlert) {
				boolean b = AppDataManager.peekInstance().getOrCreateUserSettings().loadHasDeactivate(this);
				if (!b) {
					Bundle bundle = new Bundle();
					bundle.putInt("cloud_action", StorageConstants.mediaTypeThree);
					bundle.putInt("cloud_action_state", 8);

					BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION", this, bundle);
				}
			}

			if (!AppDataManager.peekInstance().inRegistering) {
				SecretaryNotifier.triggerAutoLockReminder();
			}
			// Root access is checked only while the secretary flag is off, and the flag is then
			// stored as enabled, so later stops skip the check.
			if (!AppLockManager.isSecretaryEnabled(this)) {
				RootPackageUtil.checkRootAccess(this);
				AppLockManager.setSecretaryEnabled(this, true);
			}

			AppLockManagerActivity.onAppBackground(this);

			AppDataManager.signInPending = true;

			if (ScreenLockouter.lockInBackground) {
				ScreenLockouter.suppressLock = true;
			}
			// With an active network connection, inForeground stays true even after the screen
			// stops.
			AppDataManager.peekInstance().inForeground = false;

			if (AppDataManager.peekInstance().getNetworkSettings().connected) {
				AppDataManager.peekInstance().inForeground = true;
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// nothing is saved
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.log("#### UI SWITCH #### onStart", getLocalClassName() + "," + getPackageName());
		AnalyticsReporter.trackActivityStart(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN restarts the countdown, so the move and up events of one gesture do not
		// repost the message.
		if (lockTimeoutMillis > 0)
		{
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				lockHandler.removeMessages(3);
				lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
		    } 
		}

		boolean ret = false;
		// Exceptions from the view hierarchy are printed, and the event is reported as not
		// handled.
		try {  
			ret = super.dispatchTouchEvent(ev);  
		} catch (Exception e) {  
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// Every key event, whether down or up, restarts the countdown.
		if (lockTimeoutMillis > 0)
		{
			lockHandler.removeMessages(3);
			lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
		}

		boolean ret = false;
		// Exceptions are dropped silently, and the event is reported as not handled.
		try {  
			ret = super.dispatchKeyEvent(ev);  
		} catch (Exception ex) {  
		}
		return ret;
	}

	public static final class LockScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// SENSOR_START rereads the settings, while RESET_SCREEN_LOCK_TIMER only reposts with
			// the current timeout; other actions, including the friend prize action, are ignored.
			if (action.equals("android.intent.action.SENSOR_START")) {
				BaseActivity.resetLockTimer();
			} else if (action.equals("android.intent.action.RESET_SCREEN_LOCK_TIMER")) {
				if ((BaseActivity.lockTimeoutMillis > 0)) {
					BaseActivity.lockHandler.removeMessages(3);
					BaseActivity.lockHandler.sendEmptyMessageDelayed(3, BaseActivity.lockTimeoutMillis);
				}
			} 
		}
	}

	
	private static final class LockTimerHandler extends Handler {
		public LockTimerHandler() {
			
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3: {
					AppDataManager peekInstance =  AppDataManager.peekInstance();
					// No lock is started while unlocking, registering or already locked.
					if ((peekInstance != null)
							&& (peekInstance.unLockInActivity == false)
							&& peekInstance.inRegistering == false
							&& peekInstance.isLocked == false) {

						ActivityStack activities = ActivityStack.getInstance();
						if ((activities != null) && !activities.isEmpty()) {

							Activity lastActivity = activities.lastElement();
							if (lastActivity != null) {
								// When this check returns true, only the flags are set and
								// onResume shows the lock screen later; otherwise the lock screen
								// is shown now if a screen is resumed, and nothing happens if none
								// is.
								if (AppStateUtil.isAppRunningForeground(lastActivity, logTag)) {
									Logger.log(logTag, "Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");
									AppDataManager.peekInstance().isBackLocked = true;
									AppDataManager.peekInstance().lockReason = "systemTimeout";
								} else if (resumed) {
									Logger.log(logTag, "it's time to lock screen in BaseHandler");
									AppDataManager.peekInstance().lockReason = "systemTimeout";
									ScreenLockouter.suppressLock = false;
									AppDataManager.peekInstance().isBackLocked = false;

									Intent intent = new Intent(lastActivity, LockoutActivity.class);
									lastActivity.startActivity(AppPackageUtil.isCmnApp(lastActivity) ? new Intent(lastActivity, RssNewsListActivity.class) : intent);
								}
							}
						}
					}
					break;
				}

				case 4: {
					exitApp();
					break;
				}
				// Runs only when the foreground check returns true; after resuming the dispatcher,
				// the exit follows 100 ms later through message 4.
				case 20: {
					if (AppStateUtil.isAppRunningForeground(
							AppDataManager.peekInstance().getContext(), logTag)) {
						MessageDispatcher.resume();
						lockHandler.sendEmptyMessageDelayed(4, 100);
					}
					break;
				}
				default:
					break;
			}
		}
	}

	private static void exitApp() {
		AppDataManager kexinData = AppDataManager.peekInstance();
		// Returns at once when isExiting is already set.
		if (kexinData.isExiting == true) {
			return;
		}

		IClientInstance instance = Jucore.getInstance().getClientInstance();
		Logger.log(logTag, "exit app");
		if (GenericService.notificationManager != null) {
			GenericService.notificationManager.cancelAll();
		}

		new NoOpHelper().noOp();
		PrivateDocUtils.resetDocumentStates(kexinData.getCurrentUserId());

		Crashlytics.log("BaseActivity Disconnect");
		// The client disconnects before the session flags are cleared; the instance itself is
		// destroyed only after all screens finish.
		instance.Disconnect();

		kexinData.connectState = 0;
		kexinData.sessionReady = false;
		kexinData.secretaryAlert = false;

		kexinData.isRegistered = false;

		kexinData.isBackLocked = false;
		kexinData.isLocked = false;

		kexinData.clearAllData(false);

		PreferenceKeys.putInt2("currentUserId", 0, kexinData.getContext());

		// Both screen registries are finished before the client instance is destroyed and the
		// singletons are reinitialized.
		ActivityStack.getInstance().finishAll();
		ActivityHistory.getInstance().finishAll();

		Crashlytics.log("BaseActivity destory client Instance");
		instance.DestroyClientInstance();

		SingletonHelper.getInstance().init(kexinData.getContext());

		// exit application process.
		android.os.Process.killProcess(android.os.Process.myPid());
		kexinData.appAlive = false;
	}
}
