/*
 * Locks or shuts down the app in response to screen-off and shake events. registerReceivers hooks
 * a ScreenReceiver for screen on/off and a SensorReceiver for the package's SENSOR_START
 * broadcast; the SensorReceiver registers the ShakeListener, whose onShake calls back into this
 * class. Lock paths branch on AppPackageUtil.isCmnApp: that variant switches between the RSS page
 * and the lock page, while the other starts LockoutActivity. The receivers share the timer,
 * timerTask, timerStarted and lastLockTime fields with this class. exitApp, reached directly or
 * through the posted ExitRunnable, tears down the session and kills the process.
 */
package ws.cysano.im.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;

import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.ActivityHistory;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.shake.ShakeCallback;
import ws.cysano.im.model.shake.ShakeListener;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.cmn.rss2.RssLauncher;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

public class ScreenLockouter implements ShakeCallback {
    static String TAG = "Lockouter";
    private Context context;
    private Intent intent = null;
	/**
	 * When true, ScreenReceiver skips the screen-off lock, but it still starts the exit timer.
	 */
	public static boolean suppressLock = false;
	/**
	 * When false, neither screen-off path opens a lock page, and lockForShakeSensor broadcasts
	 * SENSOR_START instead of locking.
	 */
	public static boolean lockInBackground = true;
	ShakeListener shakeListener;
	boolean timerStarted = false;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * This is read once, when the class is initialised. If BaseActivity.lockHandler was null at
	 * that moment, postExit does nothing.
	 */
	private static Handler handler = BaseActivity.lockHandler;
	Runnable exitRunnable = new ExitRunnable(this);
	/**
	 * Called from ScreenOffTask on the Timer's thread; posting moves exitApp onto the Handler's
	 * looper thread.
	 */
	final void postExit() {
		if (null != handler) {
			handler.post(exitRunnable);
		}
	}
    /**
     * Both receivers keep a back-reference to this object so they can reach its timer fields and
     * lock methods.
     */
    private LockoutReceiver sensorReceiver = new SensorReceiver(this);
	private LockoutReceiver screenReceiver = new ScreenReceiver(this);

	/**
	 * Stamped by shake locks and by SensorReceiver. onShake ignores any shake that comes less than
	 * 2 seconds after it.
	 */
	Date lastLockTime;
    Timer timer;
    TimerTask timerTask;
    
	public ScreenLockouter(Context context) {
		this.context = context;
		shakeListener = new ShakeListener(context, this);
	}
	
	public void registerReceivers() {
		Logger.info(TAG, "registerReceiver mScreenReceiver.hasRegist:" + screenReceiver.hasRegistered + ",mSensorStartReceiver.hasRegist:" + sensorReceiver.hasRegistered);
		// The hasRegistered flags make repeated calls harmless. The one ScreenReceiver is
		// registered twice, once per filter, and a single unregisterReceiver call later removes
		// both registrations.
		if (!screenReceiver.hasRegistered) {
			IntentFilter screenonIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			context.registerReceiver(screenReceiver, screenOffFilter);
			context.registerReceiver(screenReceiver, screenonIntentFilter);
			screenReceiver.hasRegistered = true;
		}
		if (!sensorReceiver.hasRegistered) {
			Logger.info(TAG, "registerReceiver SENSOR_START");
			IntentFilter sensorStartIntentFilter = new  IntentFilter("android.intent.action.SENSOR_START");
			context.registerReceiver(sensorReceiver, sensorStartIntentFilter);
			sensorReceiver.hasRegistered = true;
		}
	}

	public void unregisterReceivers() {
		Logger.info(TAG, "unRegisterReceiver mScreenReceiver.hasRegist:" + screenReceiver.hasRegistered + ",mSensorStartReceiver.hasRegist:" + sensorReceiver.hasRegistered);
		if (screenReceiver.hasRegistered) {
			context.unregisterReceiver(screenReceiver);
			screenReceiver.hasRegistered = false;
		}
		if (sensorReceiver.hasRegistered) {
			context.unregisterReceiver(sensorReceiver);
			sensorReceiver.hasRegistered = false;
		}
		
		// The shake listener is unregistered even when neither receiver was registered.
		shakeListener.unregister();
		Logger.info("ShakeListener", "Lockouter shakeListener.stop() in unRegisterReceiver");
	}
	
	final void lockOnScreenOff() {
		if (AppPackageUtil.isCmnApp(context)) {
			startCmnScreenOffLockout();
		} else {
			startCysanoScreenOffLockout();
		}
	}
	
	private void startCmnScreenOffLockout() {
		AppDataManager appDataManager = AppDataManager.peekInstance();
		boolean unLockInActivity = appDataManager.unLockInActivity;
		Logger.info(TAG, "startLockoutActivityForCmnScreenOff with unLockInActivity:" + unLockInActivity + ",needLockinBG:" + lockInBackground + ",localLogin:" + appDataManager.localLogin);
		String classNamePrefix = getTopActivityClassName();
		// No lock starts if an unlock is in progress in an activity, if background locking is off,
		// or if the top activity is already an RSS page or a lock page.
		if (!unLockInActivity && lockInBackground && !(AppStateUtil.isRssPageClass(classNamePrefix)) && !(AppStateUtil.isLockPageClass(classNamePrefix))) {
			intent = new Intent(context, RssNewsListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppDataManager.peekInstance().lockReason = "screen off";
			context.startActivity(intent);
		}
	}
	
	private void startCysanoScreenOffLockout() {
		AppDataManager appDataManager = AppDataManager.peekInstance();
		boolean unLockInActivity = appDataManager.unLockInActivity;
		Logger.info(TAG, "startLockoutActivityForCysanoScreenOff with unLockInActivity:" + unLockInActivity + ",needLockinBG:" + lockInBackground + ",localLogin:" + appDataManager.localLogin);
		if (!unLockInActivity && lockInBackground) { // 锁屏界面在前台时候 不能激活锁屏界面
			intent = new Intent(context, LockoutActivity.class); // 程序退到后台后启动锁屏界面
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Here a startActivity failure is logged and swallowed; the Cmn screen-off path has no
			// such guard.
			try {
				AppDataManager.peekInstance().lockReason = "screen off";
				context.startActivity(intent);
			} catch (Exception e) {
				Logger.info(TAG, "lock screen exception: " + e.toString());
			}
		}
	}
	
	private void handleShake(String classNamePrefix) {
		// The Cmn app always takes lockForShakeCmn. Otherwise the ignoreShake setting can skip
		// locking entirely, though onShake still unregisters the listener afterwards.
		if (AppPackageUtil.isCmnApp(context)) {
			lockForShakeCmn(classNamePrefix);
		} else if (!AppDataManager.peekInstance().ignoreShake) {
			lockForShakeSensor(classNamePrefix);
		}
	}
	
	/**
	 * Chooses by top activity. From an RSS page it opens the lock page, or sign-in when there is
	 * no local login, and finishes the history. From a lock page it finishes that page and opens
	 * RSS. Anywhere else it exits when shakeToClose is set, and otherwise opens RSS unless
	 * blocked.
	 */
	private void lockForShakeCmn(String classNamePrefix) {
		AppDataManager appDataManager = AppDataManager.peekInstance();
		boolean unLockInActivity = appDataManager.unLockInActivity;
		Logger.info(TAG, "startLockoutActivityForCmnShake with unLockInActivity:" + unLockInActivity + ",needLockinBG:" + lockInBackground
				+ ",localLogin:" + appDataManager.localLogin + ",className:" + classNamePrefix);

		if (AppStateUtil.isRssPageClass(classNamePrefix)) {
			Logger.info(TAG, "I am in cmn model " + classNamePrefix + ", and I want switch to kexin model");
			intent = new Intent(context, LockoutActivity.class); // 程序退到后台后启动锁屏界面
			if (!appDataManager.localLogin) {
				intent = new Intent(context, SignInActivity.class);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppDataManager.peekInstance().lockReason = "shake";
			context.startActivity(intent);

			// Every branch except the exit one stamps lastLockTime, which arms the 2-second
			// debounce in onShake.
			ActivityHistory.getInstance().finishAll();
			lastLockTime = new Date();
		} else
		if (AppStateUtil.isLockPageClass(classNamePrefix)) {
			ActivityStack.getInstance().finishActivity(classNamePrefix);
			// getRssIntent can return null; then nothing starts, but lastLockTime is still stamped
			// below.
			Intent it = RssLauncher.getRssIntent(context);
			if (it != null) {
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppDataManager.peekInstance().lockReason = "start cmn";
				context.startActivity(it);
			}
			lastLockTime = new Date();
		} else if (AppDataManager.peekInstance().getAppSettings().shakeToClose){
			exitApp();
		}else {
			// 锁屏界面在前台时候 不能激活锁屏界面
			if ((appDataManager.localLogin && unLockInActivity) || !lockInBackground) {
				// do nothing
			} else {
				Intent it = RssLauncher.getRssIntent(context);
				if (it != null) {
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Logger.info(TAG, "it's time to lock screen for shake");
					AppDataManager.peekInstance().lockReason = "start cmn";
					context.startActivity(it);
				}
			}
			lastLockTime = new Date();
		}
	}
	
	private void lockForShakeSensor(String classNamePrefix) {
		if (AppDataManager.peekInstance().unLockInActivity || !lockInBackground) {
			// When locking is not allowed, this broadcast stays inside the package. On delivery,
			// SensorReceiver can register the shake listener again after onShake has unregistered
			// it.
			Intent intent = new Intent("android.intent.action.SENSOR_START");
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} else {
			intent = new Intent(context, LockoutActivity.class); // 程序退到后台后启动锁屏界面
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				Logger.info(TAG, "it's time to lock screen for shake");
				AppDataManager.peekInstance().lockReason = "shake";
				context.startActivity(intent);
			} catch (Exception e) {
				Logger.info(TAG, "lock screen exception: " + e.toString());
			}
		}
	}
	
	final void exitApp() {
		// When shakeExitDisabled is set, the method returns before anything is torn down.
		if(AppDataManager.peekInstance().shakeExitDisabled) {
			return;
		}

		Logger.info(TAG, "---------------------exit---------------");
		// This is the download package's MessageDispatcher, not the one in this package.
		MessageDispatcher.resume();
		try {
			// Exceptions from cancelling notifications are ignored, so the rest of the exit still
			// runs.
			if (null != GenericService.notificationManager) {
				GenericService.notificationManager.cancelAll();
			}
		} catch (Exception e) {

		}
		new NoOpHelper().noOp();
		Crashlytics.log("Lockouter disconnect");
		IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
		clientInstance.Disconnect();
		
		AppDataManager appDataManager = AppDataManager.peekInstance();
		// The current user is read here, before clearAllData(false) and the currentUserId reset to
		// 0 below.
		PrivateDocUtils.cleanUp(appDataManager.getCurrentUser());
		appDataManager.connectState = 0;
		appDataManager.isDecoyModoForAppOnForground = false;
		appDataManager.localLogin = false;
		appDataManager.connected = false;
		appDataManager.syncStarted = false;
		appDataManager.dataLoaded = false;
		appDataManager.clearAllData(false);
		PreferenceKeys.putInt2("currentUserId", 0, context);
		ActivityStack.getInstance().finishAll();
		ActivityHistory.getInstance().finishAll();
		// The client instance is destroyed only after Disconnect and the activity finishes, and
		// just before the process is killed.
		clientInstance.DestroyClientInstance();
		Process.killProcess(Process.myPid());
		appDataManager.appStarted = false;
	}
	
	/**
	 * Returns the top activity class of the first task from getRunningTasks, or "" when that call
	 * throws SecurityException or returns no tasks. Callers can therefore compare the result with
	 * equals without a null check.
	 */
	private String getTopActivityClassName() {
		List<ActivityManager.RunningTaskInfo> list = null;
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			list = manager.getRunningTasks(4);
		} catch (SecurityException e) {

		}

		String classNamePrefix = "";
		if (list != null && !list.isEmpty()) {
			classNamePrefix = list.get(0).topActivity.getClassName();
		}
		return classNamePrefix;
	}
	
	@Override
	public void onShake() {
		// Nothing happens while AppStateUtil reports the app in the foreground.
		if (AppStateUtil.isAppRunningForeground(context, "Lockout_OnShake")) {
			return;
		}

		String classNamePrefix = getTopActivityClassName();
		
		if (classNamePrefix.equals("ws.cysano.im.ui.applockmanager.AppLockPwdActivity")) {
			return;
		}

		// In the non-Cmn app with shakeToClose set, a shake exits at once, unless the top activity
		// is LockoutActivity or SignInActivity. This exit is not debounced.
		if (!AppPackageUtil.isCmnApp(context)) {
			if (AppDataManager.peekInstance().getAppSettings().shakeToClose) {
				if (!classNamePrefix.equals("ws.cysano.im.ui.others.LockoutActivity")
						&& !classNamePrefix.equals("ws.cysano.im.ui.login_registe.SignInActivity")) {
					exitApp();
					return;
				}
			}
		}
		
		FileLogger.log("Handset is shaked, prepare to enter lock screen\n");
		Date now = new Date();
		if (null != lastLockTime) {
			// Integer division truncates the elapsed time. For example, 1999 ms gives 1999/1000 =
			// 1, which is below 2, so the shake is ignored; 2000 ms gives 2 and proceeds.
			long secondsBetweenLastAndNow = (now.getTime() - lastLockTime.getTime()) / 1000;
			if (secondsBetweenLastAndNow < 2) {
				Logger.info("appStatus", "Time isn't enough " + secondsBetweenLastAndNow + ", it's not time to lock screen for shake");
				return;
			}
		}
		
		handleShake(classNamePrefix);
		
		// In the non-Cmn app the listener is stopped after every shake that passes the checks,
		// even if handleShake did nothing. The next SENSOR_START registers it again.
		if (shakeListener.active && !AppPackageUtil.isCmnApp(context)) {
			shakeListener.unregister();
			Logger.info("ShakeListener", "Lockouter shakeListener.stop() ");
		}
	}
}
