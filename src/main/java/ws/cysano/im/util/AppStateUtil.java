/*
 * Static helpers that report the app's current state. They cover the active and locked flags on
 * the shared AppDataManager instance, which activity is on top of the task stack, this process's
 * importance, and the keyguard and screen power state. They also look up friends and strangers by
 * user id. The class holds no state of its own: each call reads either
 * AppDataManager.peekInstance() or an Android system service at that moment, so every answer is a
 * snapshot. getTopActivityClassName feeds isRssPageOnTop and isLockPageOnTop, which compare its
 * result with fixed activity class names. getLanguage2 also drives PhoneUtil's country fallback.
 */
package ws.cysano.im.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;
import java.util.Locale;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.service.ScreenLockouter;

/**
 * use to define application status.
 */
public class AppStateUtil {
    /**
     * Log tag shared by the debug output of this class.
     */
    private static String tag = "StateUtil";

    /**
     * The flags are checked in a fixed priority order, and the first one set decides. forceActive
     * beats everything, then activeBlocked or activeSuspended give false, then activeRequested
     * gives true. Example: forceActive false, activeBlocked true and activeRequested true returns
     * false, because the block is tested first. With no flag set, the result is true only when
     * autoLockInBackground is on and ScreenLockouter.suppressLock is set.
     */
    public static boolean isStateActive() {

        AppDataManager r = AppDataManager.peekInstance();
        SecuritySettings settings = r.getAppSettings();

        if (r.forceActive) return true;
        if (r.activeBlocked) return false;
        if (r.activeSuspended) return false;
        if (r.activeRequested) return true;
        if (settings.autoLockInBackground && ScreenLockouter.suppressLock) return true;
        return false;
    }

    /**
     * True when the top activity of the first running task is one of the four RSS screens, matched
     * by fully qualified class name. An empty name, returned when no tasks can be read, gives
     * false.
     */
    public static boolean isRssPageOnTop(Context context) {
        String topClassName = getTopActivityClassName(context);
        if ("ws.cysano.im.ui.cmn.RssNewsListActivity".equals(topClassName) || "ws.cysano.im.ui.cmn.RssAddSourceActivity".equals(topClassName)
                || "ws.cysano.im.ui.cmn.RssEditSourceActivity".equals(topClassName) || "ws.cysano.im.ui.cmn.RssNewsDetailActivity".equals(topClassName)) {
            Logger.debug(tag, "topClassName is:" + topClassName);
            return true;
        }
        return false;
    }

    /**
     * Same four-name test as isRssPageOnTop, applied to a class name the caller already has, so no
     * task query is made. A null name gives false because equals is called on the literals.
     */
    public static boolean isRssPageClass(String className) {
        if ("ws.cysano.im.ui.cmn.RssNewsListActivity".equals(className) || "ws.cysano.im.ui.cmn.RssAddSourceActivity".equals(className)
                || "ws.cysano.im.ui.cmn.RssEditSourceActivity".equals(className) || "ws.cysano.im.ui.cmn.RssNewsDetailActivity".equals(className)) {
            Logger.debug(tag, "topClassName is:" + className);
            return true;
        }
        return false;
    }

    /**
     * True when the top activity is the lockout screen or the sign-in screen.
     */
    public static boolean isLockPageOnTop(Context context) {
        String topClassName = getTopActivityClassName(context);
        if ("ws.cysano.im.ui.others.LockoutActivity".equals(topClassName) || "ws.cysano.im.ui.login_registe.SignInActivity".equals(topClassName)) {
            Logger.debug(tag, "topClassName is:" + topClassName);
            return true;
        }
        return false;
    }

    /**
     * Same two-name test as isLockPageOnTop, on a given class name instead of a task query.
     */
    public static boolean isLockPageClass(String className) {
        if ("ws.cysano.im.ui.others.LockoutActivity".equals(className) || "ws.cysano.im.ui.login_registe.SignInActivity".equals(className)) {
            Logger.debug(tag, "topClassName is:" + className);
            return true;
        }
        return false;
    }

    /**
     * Returns the class name of the top activity in the first task, or an empty string when no
     * task list can be read.
     */
    public static String getTopActivityClassName(Context context) {
        List<RunningTaskInfo> tasks = null;
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every task, but only the first entry is read below.
            tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        } catch (SecurityException e) {

        }

        // A SecurityException above leaves tasks null, so it ends here with the empty string, as
        // does an empty list.
        if (tasks == null || tasks.size() <= 0) return "";

        // getRunningTasks orders tasks with the most recent first.
        return tasks.get(0).topActivity.getClassName();
    }

    /**
     * Returns true when this app's process has a non-foreground importance;
     * a foreground process gives false.
     */
    public static boolean isAppRunningForeground(Context pContext, String packageName) {
        // ret starts false, so a null process list, or no process named after the package, returns
        // false.
        boolean ret = false;
        ActivityManager am = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> apps = am.getRunningAppProcesses();
        if (apps == null) {
            Logger.debug(tag, "get runningApps error!");
            return ret;
        }
        String curPackageName = pContext.getPackageName();
        // Every process whose name equals the package name is checked. With several matches, the
        // last one that sets ret decides, and VISIBLE or EMPTY keep the value from an earlier
        // match.
        for (RunningAppProcessInfo appProcess : apps) {
            if (appProcess.processName.equals(curPackageName)) {
                Logger.debug(tag, "processName " + appProcess.processName + ", " + appProcess.uid + ", state :" + appProcess.importance);
                switch (appProcess.importance) {
                    case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                        ret = false;
                        break;
                    case 130: // perceptible (pre-O value)
                        ret = true;
                        break;
                    case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                    case RunningAppProcessInfo.IMPORTANCE_EMPTY:
                        // keep the previous result
                        break;
                    case RunningAppProcessInfo.IMPORTANCE_SERVICE:
                    case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                        ret = true;
                        break;
                    // Any importance not listed above also gives true.
                    default:
                        ret = true;
                        break;
                }
            }
        }
        return ret;
    }

    /**
     * Asks only for the single most recent task and compares the package of its top activity with
     * this app's package. A null manager or an empty list gives false.
     */
    public static boolean isTopActivityInOwnPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<RunningTaskInfo> list = am.getRunningTasks(1);
        String pkg = context.getPackageName();
        return list != null && list.size() > 0 && pkg.equals(list.get(0).topActivity.getPackageName());
    }

    public static int getFriendAuthorityState(Friend myFriend) {
        AppDataManager r = AppDataManager.peekInstance();
        // The current user id is read even when myFriend is null.
        int iCurrentId = r.getCurrentUserId();

        // -1 for a null friend, 0 when authorityId is zero, 1 when authorityId equals the current
        // user id, otherwise 2.
        int authorityState = -1;
        if (myFriend != null) {
            if (myFriend.authorityId == 0) {// not authority
                authorityState = 0;
            } else if (myFriend.authorityId == iCurrentId) {// had authority
                authorityState = 1;
            } else if (myFriend.authorityId != iCurrentId) {// authority other
                authorityState = 2;
            }
        }
        return authorityState;
    }

    /**
     * find a friend by user id
     *
     * @return null if not
     */
    public static Friend findFriendById(long uid) {

        // Friends are searched before strangers, so a uid found in both lists returns the friend
        // entry. A null or empty list is skipped rather than searched.
        AppDataManager r = AppDataManager.peekInstance();
        FriendList friends = r.getFriends();
        FriendList strangers = r.getStrangers();

        Friend f;
        if (friends != null && friends.size() > 0) {
            f = friends.findByUserId(uid);
            if (f != null) return f;
        }
        if (strangers != null && strangers.size() > 0) {
            f = strangers.findByUserId(uid);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Logs the SDK string, SDK_INT, codename and release under one fixed tag, then returns SDK_INT
     * so a caller can branch on it.
     */
    public static int logDeviceVersion() {
        Logger.debug("KexinData", "VERSION.SDK--------:" + Build.VERSION.SDK);
        Logger.debug("KexinData", "VERSION.SDK_INT-------:" + Build.VERSION.SDK_INT);

        Logger.debug("KexinData", "VERSION.CODENAME--------:" + Build.VERSION.CODENAME);
        Logger.debug("KexinData", "VERSION.RELEASE--------:" + Build.VERSION.RELEASE);

        return Build.VERSION.SDK_INT;
    }

    /**
     * ISO639-1
     *
     * @return like 'zh' 'en'
     */
    public static String getLanguage2() {
        // The default locale is read on each call, so a locale change shows on the next call.
        Locale loc = Locale.getDefault();
        return loc.getLanguage();
    }

    public static boolean isEmulator() {
        // Only these two exact model strings match; the comparison is case-sensitive.
        return Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
    }

    public static boolean isKeyguardLocked(Context ctx) {
        KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /** The app's lock screen holds the app. */
    public static boolean isLocked() {
        // This is the app's own flag on AppDataManager, separate from the system keyguard that
        // isKeyguardLocked reads.
        return AppDataManager.peekInstance().isLocked;
    }

    public static boolean isScreenOff(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as screen on. Otherwise the screen is off exactly when the
        // device is not interactive.
        return pm != null && !pm.isInteractive();
    }

    /** Without the running core service there is no contacts watcher to start and stop. */
    public static boolean shouldSkipServiceSync() {
        // Reads a static field of GenericService, so the answer changes whenever that field is set
        // or cleared.
        return GenericService.contactsManager == null;
    }
}
