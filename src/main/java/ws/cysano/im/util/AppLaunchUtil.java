/*
 * Launches a companion app from the vault app and reports whether GA is active. AppPackageUtil
 * identifies the running package and tells which packages are installed. Outside the vault app the
 * answer comes from a stored boolean preference that markGaActive sets.
 */
package ws.cysano.im.util;

import android.content.Context;
import android.content.Intent;

import ws.cysano.im.database3.PreferenceKeys;

public class AppLaunchUtil {
    private static String mainPackageName = "ws.cysano.im";
    private static String safeboxPackageName = "ws.cysano.safebox";
    private static String privateCallPackageName = "ws.cysano.privatecall";

    /**
     * Can we really launch the given package?
     */
    public static boolean canLaunchPackage(Context c, String packageName) {
        return true;
    }

    /**
     * Resolves the package's launch intent and starts it. Any exception is swallowed, so callers
     * get no signal that the launch failed.
     */
    private static void launchPackage(Context c, String packageName) {
        try {
            Intent intent = c.getPackageManager().getLaunchIntentForPackage(packageName);
            c.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Only the vault app launches anything, trying im, then privatecall, then safebox. True means
     * a launch was attempted, not that it succeeded.
     */
    public static boolean launchAnyApp(Context c) {
        // We only launch apps from vault
        if (AppPackageUtil.isVaultApp(c)) {
            if (AppPackageUtil.isPackageInstalled(c, mainPackageName)) {
                launchPackage(c, mainPackageName);
                return true;
            } else if (AppPackageUtil.isPackageInstalled(c, privateCallPackageName)) {
                launchPackage(c, privateCallPackageName);
                return true;
            } else if (AppPackageUtil.isPackageInstalled(c, safeboxPackageName)) {
                launchPackage(c, safeboxPackageName);
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Outside the vault app this reads the flag written by markGaActive, which is false when
     * unset. Inside the vault app, GA counts as active exactly when none of the three main apps is
     * installed.
     */
    public static boolean isGaActive(Context c) {
        if (AppPackageUtil.isVaultApp(c)) {
            return !AppPackageUtil.isAnyMainAppInstalled(c);
        } else {
            return PreferenceKeys.getBooleanDefaultFalse("Active_ga", c);
        }
    }

    /**
     * Mark GA as active
     */
    public static void markGaActive(Context c) {
        PreferenceKeys.putBoolean2("Active_ga", true, c);
    }
}
