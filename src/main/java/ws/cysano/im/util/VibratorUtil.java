/*
 * Drives the system Vibrator. vibrate(Context) checks the vibrate setting in NotificationSettings,
 * while the no-argument methods take their context from AppDataManager.peekInstance and do nothing
 * when the manager or its context is null.
 */
package ws.cysano.im.util;

import android.content.Context;
import android.os.Vibrator;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.gesture.NotificationSettings;

public class VibratorUtil {
    public static void vibrate(Context c) {
        NotificationSettings notificationSettings = new NotificationSettings();
        if (notificationSettings.isVibrateEnabled()) {
            Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            // Cancelling first restarts a fresh one-second vibration instead of layering it on one
            // already running.
            vibrator.cancel();
            vibrator.vibrate(1000);
        }
    }

    public static void vibrate() {
        AppDataManager manager = AppDataManager.peekInstance();
        if (manager != null) {
            Context c = manager.getContext();
            if (c != null) {
                vibrate(c);
            }
        }
    }

    public static void vibratePattern() {
        AppDataManager manager = AppDataManager.peekInstance();
        if (manager != null) {
            Context c = manager.getContext();
            if (c != null) {
                Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
                // Android reads the pattern as alternating wait and vibrate durations, starting
                // with a wait. Fifty-six one-second entries therefore give 28 one-second pulses
                // over about 56 seconds, and -1 plays the pattern once. This path skips the
                // vibrate setting.
                int len = 56;
                long pattern[] = new long[len];
                for (int i = 0; i < len; i++) {
                    pattern[i] = 1000;
                }
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    public static void cancelVibrate() {
        AppDataManager manager = AppDataManager.peekInstance();
        if (manager != null) {
            Context c = manager.getContext();
            if (c != null) {
                Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.cancel();
                }
            }
        }
    }
}
