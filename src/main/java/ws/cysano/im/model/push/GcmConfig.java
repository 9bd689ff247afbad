/*
 * Holds the GCM sender ID and registration ID. The static block picks the sender ID by package
 * name once, when the class first loads, so appPackageName must be set before then.
 */
package ws.cysano.im.model.push;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;

public final class GcmConfig {
    public static String senderId = "YOUR_GCM_SENDER_ID";
	public static String regId = "";
	
	static {
		if ("ws.cysano.cmn".equals(AppDataManager.appPackageName)) {
			senderId = "YOUR_CMN_GCM_SENDER_ID";
			Logger.info("GCMCommonUtilities", "GCMIntentService SENDER_ID:" + senderId);
		} else if ("ws.cysano.sentry".equals(AppDataManager.appPackageName)) {
			senderId = "YOUR_SENTRY_GCM_SENDER_ID";
			Logger.info("GCMCommonUtilities", "GCMIntentService sentry SENDER_ID:" + senderId);
		}
	}
}
