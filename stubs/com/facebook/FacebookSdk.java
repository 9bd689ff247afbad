/*
 * Stand-in for com.facebook.FacebookSdk (Facebook Android SDK). Why not the served
 * com.facebook.android:facebook-core AAR: it needs androidx and bolts AARs that this
 * support-library build does not carry. sdkInitialize only records the application context and
 * the initialized state; nothing is sent.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean initialized;
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (initialized) {
            return;
        }
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        initialized = true;
    }
}
