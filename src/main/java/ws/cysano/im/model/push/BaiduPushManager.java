/*
 * Holds Baidu push credentials and a preference flag telling whether the push token has been
 * registered with the server. configureApiKey swaps in the key pair for the running app variant
 * and must run before the keys are used.
 */
package ws.cysano.im.model.push;

import android.content.Context;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.Logger;

public class BaiduPushManager {

	/**
	 * Shared current token; it starts empty.
	 */
	public static String token = "";
	
	private static String apiKey = "YOUR_BAIDU_API_KEY";
	private static String secretKey = "YOUR_BAIDU_SECRET_KEY";
	
	private static String sentryApiKey = "YOUR_SENTRY_BAIDU_API_KEY";
	private static String sentrySecretKey = "YOUR_SENTRY_BAIDU_SECRET_KEY";
	

	public static void setRegisteredOnServer(Context context, boolean flag) {
		String value = flag ? "true" : "false";
		PreferenceKeys.putString2("baiduTokenRegOnServer", value, context);
	}

	public static boolean isRegisteredOnServer(Context context) {
		String value = PreferenceKeys.getString2("baiduTokenRegOnServer", context);
		// Only the exact string "true" counts as registered.
		if (value.equals("true")) {
			return true;
		}

		return false;
	}
	
	public static void configureApiKey(Context context) {
		// Apps that match neither check keep the default key pair from the field initializers.
		if (AppPackageUtil.isCmnApp(context)) {
			apiKey = "YOUR_CMN_BAIDU_API_KEY";
			secretKey = "YOUR_CMN_BAIDU_SECRET_KEY";
		} else if (AppPackageUtil.isSentryApp(context)) {
			apiKey = sentryApiKey;
			secretKey = sentrySecretKey;
		}
		
		Logger.info("BaiduUtil", "registPushTokenOnBaiduServer with apiKey:" + apiKey);
	}
}
