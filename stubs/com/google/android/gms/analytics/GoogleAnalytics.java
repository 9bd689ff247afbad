/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play services Analytics,
 * not served by Maven Central): hands out Trackers; no hit is ever sent off the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private boolean dryRun;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * configResId names the tracker's XML configuration (res/xml); it is kept, not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
