/*
 * Persists one consent flag, defaulting to false, in a private SharedPreferences file opened
 * through KexinApp.getInstance() when the class loads. Writes use apply(), so they reach disk
 * asynchronously.
 */
package ws.cysano.im.model.consent;

import android.content.Context;
import android.content.SharedPreferences;

import ws.cysano.im.ui.KexinApp;

public class ConsentPrefs {

    private static final SharedPreferences prefs = KexinApp.getInstance().getApplicationContext().getSharedPreferences("local_info_for_request_consent", Context.MODE_PRIVATE);

    public static boolean isRequestConsent() {
        return prefs.getBoolean("isRequestConsent", false);
    }

    public static void setRequestConsent(boolean requestConsent) {
        prefs.edit().putBoolean("isRequestConsent", requestConsent).apply();
    }
}
