/*
 * Sends purchase events through AnalyticsReporter with a static prefix added to the action.
 */
package ws.cysano.im.analytics;

import android.content.Context;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.StringUtil;

public class BuyTracker {
	public static String prefix="";
	public static void setPrefix(String s){
		StringBuffer sb=new StringBuffer(s);
		sb.append("->");
		prefix=sb.toString();
	}
	
	public static void clearPrefix(){
		prefix="";
	}
	
	public static void trackBuyEvent(String category, String action, String label, long value) {
		AppDataManager appDataManager = AppDataManager.peekInstance();
		if (null != appDataManager) {
			Context context=appDataManager.getContext();
			// The prefix lasts until clearPrefix is called. A call with no prefix set gets
			// pfBuy_from_other->, and later calls keep it too.
			if(StringUtil.isEmpty(prefix)){
				setPrefix("pfBuy_from_other");
			}
			AnalyticsReporter.sendEvent(context, category, prefix+action, label,
					value);
		}
	}
}
