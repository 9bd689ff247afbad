/*
 * Holds Parse credentials and the push token, with a preference flag telling whether the token has
 * been registered with the server.
 */
package ws.cysano.im.model.push;

import android.content.Context;

import ws.cysano.im.database3.PreferenceKeys;

public class ParsePushManager {
    public static String appId     = "YOUR_PARSE_APP_ID";
    public static String clientKey = "YOUR_PARSE_CLIENT_KEY";
    public static String parseToken = null;
    
    
    public static void setRegisteredOnServer(Context context, boolean flag) {
        String value = flag ? "true" : "false";
        PreferenceKeys.putString2("parseTokenRegOnServer", value, context);
    }
    
    public static boolean isRegisteredOnServer(Context context) {
        String value = PreferenceKeys.getString2("parseTokenRegOnServer", context);
        // Only the exact string "true" counts as registered.
        if (value.equals("true")) {
            return true;
        }
        
        return false;
    }
    
    
    public static void setToken(Context context, String token) {
        // The token is kept both in memory and in preferences under "parseToken", so it outlives
        // the process.
        parseToken = token;
        PreferenceKeys.putString2("parseToken", parseToken, context);
    }
    
}
