package ws.cysano.im.model.paths;

import android.content.Context;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;

/**
 * Chooses the service keys of the installed variant (cysano, cmn, sentry, vault). The push
 * configuration (GcmConfig, BaiduPushManager) picks its sender id and api key from
 * AppDataManager.appPackageName when it loads, so the name must be known before anything
 * registers for push: KexinApp calls selectKeys first in onCreate.
 */
public class ApiKeys {

    public static void selectKeys(Context context) {
        AppDataManager.appPackageName = context.getPackageName();
        Logger.d("ApiKeys", "keys of package " + AppDataManager.appPackageName);
    }
}
