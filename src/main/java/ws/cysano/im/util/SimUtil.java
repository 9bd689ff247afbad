/*
 * Returns the SIM's ISO country code from TelephonyManager. A null context gives an empty string,
 * and an absent SIM gives null.
 */
package ws.cysano.im.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimUtil {
    public static String getSimCountryCode(Context context) {
        if (context == null) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String result = null;
        int simState = tm.getSimState();
        switch (simState) {
            // Only an absent SIM short-circuits; every other state still queries the country code.
            case TelephonyManager.SIM_STATE_ABSENT:
                result = null;
                break;
            default:
                result = tm.getSimCountryIso();
                break;
        }
        return result;
    }
}
