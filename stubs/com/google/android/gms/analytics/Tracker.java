/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Play services Analytics, not
 * served by Maven Central): keeps the fields set on it and merges them into each hit; send()
 * records nothing outside, the hit is dropped.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final int configResId;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    private void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&ate", enabled ? "1" : "0");
    }

    /**
     * The tracker's fields are merged under the hit's own; the result goes nowhere.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        // dropped: the stand-in has no collection endpoint, dry run or not
    }
}
