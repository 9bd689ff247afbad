/*
 * Keeps the JPush registration ID and a preference flag telling whether it has been registered
 * with the server, plus a helper that returns the app's version name.
 */
package ws.cysano.im.model.push;

import android.content.Context;
import android.content.pm.PackageManager;

import ws.cysano.im.database3.PreferenceKeys;

public class JPushManager {
	
	public static String registrationId = null;
	
	
	public static void setRegisteredOnServer(Context context, boolean flag) {
		String value = String.valueOf(flag);
		PreferenceKeys.putString2("jpushTokenRegOnServer", value, context);
	}
	
	public static boolean isRegisteredOnServer(Context context) {
		String value = PreferenceKeys.getString2("jpushTokenRegOnServer", context);
		// Only the string "true", as written by String.valueOf(true), counts as registered.
		if (value.equals("true")) {
			return true;
		}
		
		return false;
	}

	public static String getVersionName(Context context) {
		// This value is returned if the package lookup fails.
		String versionName = "Unknown";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
}
