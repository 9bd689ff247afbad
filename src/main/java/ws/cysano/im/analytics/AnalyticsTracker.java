/*
 * Forwards events to AnalyticsReporter with a shared prefix on the action, and drops them while
 * AppDataManager has no instance.
 */
package ws.cysano.im.analytics;

import ws.cysano.im.model.AppDataManager;

public class AnalyticsTracker {

	public static String prefix = "";

	/**
	 * setPrefix("Chat") stores "Chat->", so action Send is sent as Chat->Send for every caller.
	 */
	public static void setPrefix(String s) {
		StringBuffer sb = new StringBuffer(s);
		sb.append("->");
		prefix = sb.toString();
	}
	
	public static void trackEvent(String category, String action, String label, long value) {
		AppDataManager appDataManager = AppDataManager.peekInstance();
		if (null != appDataManager) {
			AnalyticsReporter.sendEvent(appDataManager.getContext(), category,prefix+ action, label,
					value);
		}
	}
}
