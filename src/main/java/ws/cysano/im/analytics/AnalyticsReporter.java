/*
 * Sends activity screen views and analytics events through GoogleTracker, and uses boolean flags
 * in PreferenceKeys so that one-time events go out only once. trackOnce and trackFirstRun read a
 * flag and send only if it is unset and the app is not debuggable, then set the flag in both
 * cases. A debuggable build therefore still uses up each one-time event without sending it.
 */
package ws.cysano.im.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.util.FileUtil;

public class AnalyticsReporter{
	public static boolean debugMode = true; 

	public static void trackActivityStart(Activity context) {
		try {
			// Exceptions are swallowed, so a tracking failure does not reach the calling activity.
			GoogleTracker.sendScreen(context.getLocalClassName());
		} catch (Exception e) {
		}
	}

	public static void trackActivityStop(Activity context) {
	}

	public static void sendEvent(Context context, String category, String action, String label, long value){
		// The label may be null. GoogleTracker also drops an empty category or action, and any
		// call made before initTracker.
		if(category!=null&&context!=null&&action!=null){
			GoogleTracker.sendEvent(category,action, label, value);

		}

	}

	public static void trackOnce(Context context, String key, String category, String action, String label){
		if(category==null || context==null || action==null || key==null){
			return;
		}
		boolean hasDownload = PreferenceKeys.getBooleanDefaultFalse(key, context);
		if(!hasDownload){
			if(!isDebuggable(context)){
				GoogleTracker.sendEvent(category,action, label, 0);
			}
			PreferenceKeys.putBoolean2(key, true, context);
		}

	}
	public static void trackFirstRun(Context context, String action){
		if(action==null || context==null  ){
			return;
		}
		// A download counts only if neither a download nor an install was reported before.
		boolean reported=false;
		if(action.equals("Download")){
			boolean hasDownload = PreferenceKeys.getBooleanDefaultFalse(action+"_ga", context);
			boolean hasInstalled = PreferenceKeys.getBooleanDefaultFalse("Install_ga", context);
			boolean hasInstalledN = PreferenceKeys.getBooleanDefaultFalse("AllMarkets_Install", context);
			reported=!hasDownload&&!hasInstalled&&!hasInstalledN;
		}else{
			reported=!PreferenceKeys.getBooleanDefaultFalse(action+"_ga", context);
		}
		// Example: once Install_ga is set, a later Download finds hasInstalled true and sends
		// nothing. A report goes out twice, once under Total and once under the channel returned
		// by FileUtil.getChannel.
		if(reported){
			if(!isDebuggable(context)){
				String market = FileUtil.getChannel(context);
				GoogleTracker.sendEvent("AllMarkets","Total", action, 0);
				GoogleTracker.sendEvent("AllMarkets",market, action, 0);
			}
			PreferenceKeys.putBoolean2(action+"_ga", true, context);
		}

	}
	private static boolean isDebuggable(Context context){
		boolean  debuggable = false;
		try{
			ApplicationInfo appinfo = context.getApplicationInfo();
			// If reading the flags throws, the result stays false and events are sent.
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}catch(Exception e){
		}
		return debuggable;
	}


}
