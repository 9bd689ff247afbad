/*
 * Applies the same auto-lock scheme as BaseFragmentActivity, but all timer state is static. One
 * handler and one timeout serve every instance, and the lock screen opens from currentActivity,
 * the most recently created instance. SENSOR_START arms the timer through restartLockTimer, and
 * touch and key events re-post it. When the message fires, the handler either opens
 * LockoutActivity or sets isBackLocked for onResume. onStop sets ScreenLockouter.suppressLock,
 * which onResume turns into a background lock when the settings ask for it.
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
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

public class BaseGoogleMapActivity extends FragmentActivity {
    private static String logTag = "BaseGoogleMapActivity";
    private static long lockTimeoutMillis = 0;
    /**
     * Overwritten by each onCreate; the static handler uses it both as the context for the
     * foreground check and to start LockoutActivity.
     */
    private static Activity currentActivity = null;
    /**
     * Tracks window focus; onWindowFocusChanged writes it.
     */
    private boolean unfocused = false;
    private KexinApp app;

    /**
     * Only SENSOR_START is handled here. Unlike BaseFragmentActivity, this receiver has no reset
     * action, so only input events re-arm the timer.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(logTag, intent.toString());
            if (action.equals("android.intent.action.SENSOR_START")) {
                restartLockTimer();
            }
        }
    };
    /**
     * Static, so a message posted by any instance is handled here and acts through
     * currentActivity.
     */
    static Handler lockHandler = new Handler() {
        @Override
        public void handleMessage(Message mssg) {
            switch (mssg.what) {
                case 3:
                    Logger.debug("BaseActivity", "get WHAT_LOCK_TIME event");
                    AppDataManager appManager = AppDataManager.peekInstance();
                    if (appManager == null) {
                        return;
                    }

                    // Skips locking during an unlock or registration. Unlike the handler in
                    // BaseFragmentActivity, it has no isLocked or resumed check.
                    if (appManager.unLockInActivity) {
                        return;
                    }
                    if (appManager.inRegistering) {
                        return;
                    }

                    // lockReason is recorded before the branch, so the deferred path and the
                    // immediate path both report a system timeout.
                    AppDataManager.peekInstance().lockReason = "systemTimeout";

                    // A true result defers the lock: isBackLocked makes the next onResume open
                    // LockoutActivity.
                    if (AppStateUtil.isAppRunningForeground(currentActivity, logTag)) {

                        FileLogger.log("Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");
                        AppDataManager.peekInstance().isBackLocked = true;
                        break;
                    }
                    FileLogger.log("Time is over, it's time to enter lock screen\n");
                    ScreenLockouter.suppressLock = false;
                    AppDataManager.peekInstance().isBackLocked = false;
                    Intent lockIntent = new Intent(currentActivity, LockoutActivity.class);
                    currentActivity.startActivity(lockIntent);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * The logged value is the timeout from before this call. For example, autoLockTime 2 becomes 2
     * × 60 × 1000 = 120000 ms; values of 0 or less leave any queued message as it is.
     */
    public void restartLockTimer() {
        Logger.debug(logTag, "setlock=====" + lockTimeoutMillis);
        SecuritySettings securitySettings = AppDataManager.peekInstance().getAppSettings();
        if (securitySettings != null && securitySettings.autoLockTime > 0) {
            lockTimeoutMillis = securitySettings.autoLockTime * 60 * 1000;
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
            Logger.debug("TAG", "send WHAT_LOCK_TIME event");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDataManager appData = AppDataManager.peekInstance();
        SecuritySettings security = appData.getAppSettings();

        // The pending-call launch matches BaseFragmentActivity, but here "notification" is sent as
        // true.
        if (appData.getNetworkSettings().callPending) {
            Intent launchReceiveCallActivityIntent = new Intent(this, ReceiveCallActivity.class);
            launchReceiveCallActivityIntent.putExtra("friend", AppDataManager.peekInstance().callFriend);
            launchReceiveCallActivityIntent.putExtra("notification", true);

            launchReceiveCallActivityIntent.putExtra("callLog", AppDataManager.peekInstance().callLog);
            launchReceiveCallActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(launchReceiveCallActivityIntent);
        }

        // suppressLock comes from onStop, so this background lock applies only after returning
        // from background with autoLockInBackground enabled.
        if (ScreenLockouter.suppressLock) {
            if (!appData.unLockInActivity && !appData.isLocked) {
                if (security.autoLockInBackground && !appData.inRegistering) {
                    FileLogger.log(
                            "app is back from backgroud, according to setting, it need to lock screen\n");

                    appData.lockReason = "enterBackground";
                    ScreenLockouter.suppressLock = false;

                    Intent lockIntent = new Intent(this, LockoutActivity.class);
                    startActivity(lockIntent);
                }
            }
        }

        // isBackLocked was set by the handler when it deferred a timeout lock.
        if (AppDataManager.peekInstance().isBackLocked && !appData.inRegistering) {
            FileLogger.log("Time is over, and app is back from backgroud, it's time to lock screen\n");

            appData.lockReason = "systemTimeout";
            ScreenLockouter.suppressLock = false;

            Intent lockIntent = new Intent(this, LockoutActivity.class);
            startActivity(lockIntent);
        }

        // Both flags are cleared only after the checks above; clearing them first would skip both
        // locks. No resumed flag is kept here.
        AppDataManager.peekInstance().isBackLocked = false;
        ScreenLockouter.suppressLock = false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "Base Google map activity create");
        app = (KexinApp) getApplication();
        String tmpName = getLocalClassName();
        // Until startup completes, only the welcome activity is allowed to stay open.
        if (!KexinApp.isStartupDone
                && !tmpName.contains("WelcomeActivity")) {
            Logger.info("finished cause no initialization!", tmpName);
            finish();
        }

        // Every new instance takes over as the one the static handler launches from.
        currentActivity = this;

        IntentFilter filter = new IntentFilter("android.intent.action.SENSOR_START");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }

        ActivityStack.getInstance().add(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().remove(this);
        Logger.debug(logTag, "Base Google map activity destroy");
        // Unconditional because onCreate registers the receiver on every path.
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The tag is only passed on to AppStateUtil; a true result sets suppressLock so that
        // onResume can apply the background lock.
        if (AppStateUtil.isAppRunningForeground(this, "MainActivity") == true) {
            ScreenLockouter.suppressLock = true;
        }
    }

    //reset time.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //reset lock time.
        if (lockTimeoutMillis > 0) {
            // Each touch removes the queued message and posts it again, so the lock fires one full
            // timeout after the last input.
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
            Logger.debug("TAG", "send WHAT_LOCK_TIME event");
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //reset lock time.
        if (lockTimeoutMillis > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeoutMillis);
            Logger.debug("TAG", "send WHAT_LOCK_TIME event");
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Records the focus state before passing the change to the superclass.
        unfocused = !hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }
}
