/*
 * Records one-time event flags in settings under keys of AppsFlyer_ plus the event name, and does
 * nothing when no AppDataManager instance exists yet.
 */
package ws.cysano.im.analytics2;

import android.content.Context;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.StringUtil;

public class AppEventTracker {

    public static void checkInputs(String first, String second, String third) {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (StringUtil.isEmpty(first) || StringUtil.isEmpty(second)
                || StringUtil.isEmpty(third) || appDataManager == null) {
            return;
        }
    }

    public static void trackAppsFlyerEvent(String at) {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        // An empty event name or a missing AppDataManager ends the call with no setting written.
        if (StringUtil.isEmpty(at) || appDataManager == null) {
            return;
        }

        Context context = appDataManager.getContext();
        // these events are never recorded; others are recorded once
        if (("signup".equals(at)) || ("login".equals(at))
                || ("trial_phonenumber".equals(at))
                || ("freetopay_phonenumber".equals(at))
                || ("invite".equals(at))
                || SettingDao.getBooleanSetting("AppsFlyer_" + at, context)) {
            return;
        }
        // Saving true makes the check above return early on later calls for this event, so for
        // example "purchase" is stored once as AppsFlyer_purchase.
        SettingDao.saveSetting("AppsFlyer_" + at, true, context);
    }
}
