/*
 * Stand-in for com.baidu.location.LocationClient (Baidu location SDK, not served by Maven
 * Central). The device's position comes from a setting, read at each fix:
 *   - system properties "baidu.location.latitude" and "baidu.location.longitude" (decimal
 *     degrees), else
 *   - SharedPreferences file "baidu_location" of the app, string keys "latitude" and "longitude".
 * The numbers are reported as they are, in the coordinate type of the option (e.g. bd09ll). With
 * neither set there is no fix and no listener is called. Fixes are posted to the main thread:
 * one after start() and after each requestLocation(), and one every scan span while started when
 * the option's scan span is 1000 ms or more.
 */
package com.baidu.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    public static final String PROPERTY_LATITUDE = "baidu.location.latitude";
    public static final String PROPERTY_LONGITUDE = "baidu.location.longitude";
    public static final String PREFERENCES = "baidu_location";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable fixRunnable = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            deliverFix();
            if (option.scanSpan >= 1000) {
                mainHandler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        mainHandler.post(fixRunnable);
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(fixRunnable);
    }

    /**
     * Returns 0 when a fix was requested, 1 when the client is not started.
     */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    deliverFix();
                }
            }
        });
        return 0;
    }

    private void deliverFix() {
        BDLocation location = readConfiguredLocation();
        if (location == null) {
            return;
        }
        List<BDLocationListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<BDLocationListener>(listeners);
        }
        for (BDLocationListener listener : copy) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation readConfiguredLocation() {
        String lat = System.getProperty(PROPERTY_LATITUDE);
        String lng = System.getProperty(PROPERTY_LONGITUDE);
        if (lat == null || lng == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            lat = prefs.getString("latitude", null);
            lng = prefs.getString("longitude", null);
        }
        if (lat == null || lng == null) {
            return null;
        }
        try {
            return new BDLocation(Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim()),
                    option.coorType, System.currentTimeMillis());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
