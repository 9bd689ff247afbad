/*
 * Hides and reveals the app's launcher entry and stores the secret launch key used to reopen the
 * app. hideApp disables the launcher activity component and asks the launcher to drop its
 * shortcut, and showApp re-enables the component. The key is saved encrypted under the
 * "appLaunchKey" setting with an "encrypt1V" prefix. getLaunchKey reverses this, and falls back to
 * a plain preference of the same name when the setting is empty.
 */
package ws.cysano.im.model.hide_app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class HideAppUtil {

    public static boolean enabled = false;

    public void hideApp(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cName = new ComponentName(context.getPackageName(), "ws.cysano.im.ui.login_registe.LauncherActivity");
        // A disabled component leaves the launcher's app list, and DONT_KILL_APP keeps the running
        // process alive.
        pm.setComponentEnabledSetting(cName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        removeShortcut(context);

        Logger.info("HideAppUtil", "HideApp!");
    }


    public void showApp(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cName = new ComponentName(context.getPackageName(), "ws.cysano.im.ui.login_registe.LauncherActivity");
        // Only the component is re-enabled. The shortcut removed by hideApp is not re-added here.
        pm.setComponentEnabledSetting(cName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Logger.info("HideAppUtil", "ShowApp!");
    }

    public boolean clearLaunchKey(Context context) {
        // Clearing goes through the same encrypted save path and overwrites the setting. It does
        // not delete it.
        return saveLaunchKey("", context);
    }


    /**
     * A null key stores nothing and returns false. Any other key is encrypted, prefixed and saved,
     * and the method returns true.
     */
    public static boolean saveLaunchKey(String appLaunchKey, Context context) {
        boolean result = false;
        if (appLaunchKey == null) {
            result = false;
        } else {
            LocalCrypto localCrypto = new LocalCrypto();
            SettingDao.saveSetting("appLaunchKey", "encrypt1V" + localCrypto.encryptText(appLaunchKey), context);
            result = true;
        }
        return result;
    }

    public static String getLaunchKey(Context context) {
        String key = SettingDao.getSetting("appLaunchKey", context);
        // An empty setting means no encrypted key was saved, so the plain preference is read
        // instead.
        if (StringUtil.isEmpty(key)) {
            key = PreferenceKeys.getString2("appLaunchKey", context);
        } else {
            // replace removes every occurrence of the prefix, not only the leading one, before the
            // rest is decrypted.
            String encryptedKey = key.replace("encrypt1V", "");
            LocalCrypto localCrypto = new LocalCrypto();
            key = localCrypto.decryptText(encryptedKey);
        }
        return key;
    }

    public static boolean isHideAppEnabled() {
        return AppDataManager.peekInstance().getAppSettings().hideMode;
    }

    public static void removeShortcut(Context context) {
        // Broadcasts the launcher's uninstall-shortcut action. The name and target intent identify
        // the shortcut, so both must match how it was created.
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        ComponentName comp = new ComponentName(context.getPackageName(), "ws.cysano.im.ui.login_registe.LauncherActivity");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
        context.sendBroadcast(shortcut);
    }
}
