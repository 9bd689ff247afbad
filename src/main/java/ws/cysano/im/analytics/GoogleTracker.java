/*
 * Holds a single Google Analytics Tracker and sends event and screen-view hits through it. Calls
 * to sendEvent or sendScreen made before initTracker are dropped without error.
 */
package ws.cysano.im.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleTracker {

    private static Tracker tracker;

    public static void initTracker(Context applicationContext, boolean debugMode, int analyticsId, String appVersion) {
        // Only the first call configures the tracker, and later calls are ignored even if their
        // arguments differ. With dry run on, hits are built but not sent to Analytics.
        if (tracker == null) {
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(applicationContext);
            googleAnalytics.setDryRun(debugMode);
            tracker = googleAnalytics.newTracker(analyticsId);
            tracker.setAppVersion(appVersion);
            tracker.enableAdvertisingIdCollection(true);
        }
    }

    public static void sendEvent(String category, String action, String label, long value) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action) || tracker == null) {
            return;
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label)
                .setValue(value).build());
    }

    public static void sendScreen(String screen) {
        if (tracker == null) {
            return;
        }

        // The screen name stays on the tracker and also applies to later hits until it is changed.
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
