package ws.cysano.im.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.ActivityHistory;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;

public class AppPackageUtil {
    /**
     * Shared mutable state: every buildKeyTag call overwrites this value.
     */
    private static String keyTagPrefix = "cysaNo_keyTag_";

    public static boolean isCmnApp(Context context) {
        if ("ws.cysano.cmn".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean isVaultApp(Context context) {
        return "ws.cysano.vault".equals(context.getPackageName());
    }

    public static boolean isSentryApp(Context context) {
        if ("ws.cysano.sentry".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Type 3 gives "comcovermecmn_keyTag_3" in the ws.cysano.cmn package and "cysaNo_keyTag_3"
     * elsewhere.
     */
    public static String buildKeyTag(int type, Context context) {
        if ("ws.cysano.cmn".equals(context.getPackageName())) {
            keyTagPrefix =
                    "comcovermecmn_keyTag_" + type;
        } else {
            keyTagPrefix = "cysaNo" + "_keyTag_" + type;
        }
        return keyTagPrefix;
    }

    public static boolean isKexinApp(Context context) {
        if ("im.kexin007.com".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean isVersionAbove(Context context) {
        if (isCmnApp(context)) {
            return true;
        }

        // Needs peekInstance and its current user to be non-null, or this throws
        // NullPointerException.
        if (AppDataManager.peekInstance().getCurrentAccount().groupId > 3916538L) {
            return true;
        }
        return false;
    }

    public static boolean isFeatureDisabled(Context context) {
        // Uses getInstance(context), unlike the peekInstance calls elsewhere in this class.
        return !AppDataManager.getInstance(context).getAppSettings().featureEnabled;
    }

    public static boolean shouldDisableCallLaunch(Context context) {
        // Data already migrated to an installed CMN: this app must not be launched by calls
        if (isMainFamilyApp(context) && isCmnInstalled(context)) {
            String migrateTime = SettingDao.getSetting(PreferenceKeys.dataMigrateTimeKey, context);
            // A null or empty migration time means no migration was recorded.
            if (null != migrateTime && !"".equals(migrateTime)) {
                Logger.log("isNeedDisableCallLaunchApp",
                        "I am cysano, and the phone has install CMN,data also migrate to CMN,so isNeedDisableCallLaunchApp");
                return true;
            }
        }

        // From here on, the conditions are the same as in isVersionAbove.
        if (isCmnApp(context)) {
            return true;
        }

        if (AppDataManager.peekInstance().getCurrentAccount().groupId > 3916538L) {
            return true;
        }
        return false;
    }

    public static void clearCmnCache(Context context) {
        if (isCmnApp(context)) {
            // CMN only: finishes every activity tracked by ActivityHistory.
            ActivityHistory.getInstance().finishAll();
        }
    }

    public static void startLockoutActivity(Context context) {
        // CMN only: finishes LockoutActivity through ActivityStack. Nothing is started here.
        if (isCmnApp(context)) {
            ActivityStack.getInstance().finishActivity(
                    "ws.cysano.im.ui.others.LockoutActivity");
        }
    }

    public static boolean isMainFamilyApp(Context context) {
        return "ws.cysano.im".equals(context.getPackageName())
                || "ws.cysano.safebox".equals(context.getPackageName())
                || "ws.cysano.privatecall".equals(context.getPackageName());
    }

    /**
     * True when exactly one side is installed: CMN without any main app, or a main app without
     * CMN. False when both or neither are installed.
     */
    public static boolean isCmn_AND_only_one_main_app_is_installed(Context context) {
        return isCmnInstalled(context) && !isAnyMainAppInstalled(context) ||
                isAnyMainAppInstalled(context) && !isCmnInstalled(context);
    }

    public static boolean isOnlyCmnInstalled(Context context) {
        return (isCmnInstalled(context)) && (!isAnyMainAppInstalled(context));
    }

    /**
     * 获取当前运行的进程名
     */
    public static String getCurrentProcessName(Context context) {
        // Returns null if the process list is null or contains no entry with this pid.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList =
                mActivityManager.getRunningAppProcesses();
        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : processInfoList) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return null;
    }

    public static boolean canStartAppLock(Context context) {
        return checkAppLockAllowed(context);
    }

    /**
     * Blocked only for a non-CMN app when CMN is installed and data has been migrated.
     */
    public static boolean checkAppLockAllowed(Context context) {
        if (!isCmnApp(context)
                && AppPackageUtil.isCmnInstalled(context)
                && isMigratedToCmn(context)) {
            Logger.log("AppInstalledUtil", "AppLock can not start");
            return false;
        }

        return true;
    }

    public static boolean isMigratedToCmn(Context context) {
        String migrateTime = SettingDao.getSetting(PreferenceKeys.dataMigrateTimeKey, context);
        if (null != migrateTime && !"".equals(migrateTime)) {
            return true;
        }
        return false;
    }

    public static String getMainAppPackage(Context context) {
        // Priority is im, then privatecall, then safebox. If none of them is installed, the result
        // is still "ws.cysano.im".
        String packageName = "ws.cysano.im";

        if (isPackageInstalled(context, "ws.cysano.im")) {
            packageName = "ws.cysano.im";
        } else if (isPackageInstalled(context, "ws.cysano.privatecall")) {
            packageName = "ws.cysano.privatecall";
        } else if (isPackageInstalled(context, "ws.cysano.safebox")) {
            packageName = "ws.cysano.safebox";
        }

        return packageName;
    }

    /**
     * Counts the three main packages, so the result ranges from 0 to 3.
     */
    private static int countInstalledSuites(Context context) {
        int counter = 0;

        if (isPackageInstalled(context, "ws.cysano.im")) {
            counter += 1;
        }
        if (isPackageInstalled(context, "ws.cysano.privatecall")) {
            counter += 1;
        }
        if (isPackageInstalled(context, "ws.cysano.safebox")) {
            counter += 1;
        }

        return counter;
    }

    public static boolean hasMultipleSuites(Context context) {
        return countInstalledSuites(context) > 1;
    }

    public static boolean isPackageInstalled(Context context, String target_package) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, and that is
            // reported as false.
            packageInfo = context.getPackageManager().getPackageInfo(target_package, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null;
    }

    public static boolean isCmnInstalled(Context context) {
        return isPackageInstalled(context, "ws.cysano.cmn");
    }

    public static boolean isAnyMainAppInstalled(Context context) {
        return isPackageInstalled(context, "ws.cysano.im")
                || isPackageInstalled(context, "ws.cysano.safebox")
                || isPackageInstalled(context, "ws.cysano.privatecall");
    }

    public static boolean isPrivateCallApp(Context context) {
        if ("ws.cysano.privatecall".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * The vault app stays offline unless a screen needs the server (HeartbeatManager drops the
     * idle connection), so pushes and calls are handled for an offline app.
     */
    public static boolean isOfflineMode(Context context) {
        return isVaultApp(context);
    }

    /** The vault app updates itself from the update server rather than from a market. */
    public static boolean isSelfUpdateBuild(Context context) {
        return isVaultApp(context);
    }

    /** The CMN app is the one the other apps migrate their data into. */
    public static boolean isMigrationBuild(Context context) {
        return isCmnApp(context);
    }

    /** The vault app has no secretary chat. */
    public static boolean isSecretaryDisabled(Context context) {
        return isVaultApp(context);
    }

    /** The tips about hiding and online pushes belong to the main apps. */
    public static boolean isReminderEnabled(Context context) {
        return isMainFamilyApp(context);
    }

    public static boolean isOnlyOneSuite(Context context) {
        return !hasMultipleSuites(context);
    }

    /**
     * Premium page sets of AdvancedVerSetActivity: the CMN app shows four pages (lock screen,
     * the two premium pages and stickers).
     */
    public static boolean isFourPageVersion(Context context) {
        return isCmnApp(context);
    }

    /** The vault app shows the reduced set (see AdvancedFragmentFactory). */
    public static boolean isReducedVersion(Context context) {
        return isVaultApp(context);
    }

    /** A vault next to a main app leaves the disguise page to that app: three pages. */
    public static boolean isThreePageVersion(Context context) {
        return isVaultApp(context) && isAnyMainAppInstalled(context);
    }

    /** The sentry app shows every page but the disguise one. */
    public static boolean isSixPageVersion(Context context) {
        return isSentryApp(context);
    }

    /** The vault app is the basic package; editing a received photo needs the advanced version. */
    public static boolean isBasicPackage(Context context) {
        return isVaultApp(context);
    }

    /** Without chat (vault app) a password entry cannot be shared. */
    public static boolean isShareDisabled(Context context) {
        return isVaultApp(context);
    }

    /** The vault app keeps no super password, so a new pattern is not saved as one there. */
    public static boolean checkPackage(Context context) {
        return isVaultApp(context);
    }
}
