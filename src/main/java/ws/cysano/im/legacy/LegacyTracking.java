/*
 * Deprecated tracking entry points whose start and stop methods do nothing.
 */
package ws.cysano.im.legacy;

import android.content.Context;

@Deprecated
public class LegacyTracking {

    public static void startTracking(Context context) {
    }

    public static void stopTracking(Context context) {
    }
}
