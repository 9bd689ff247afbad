/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics kit, not served by Maven
 * Central): log lines, exceptions and the user id are accepted and dropped; no crash report
 * leaves the device.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    public static void log(String msg) {
        // dropped
    }

    public static void logException(Throwable throwable) {
        // dropped
    }

    public static void setUserIdentifier(String identifier) {
        // dropped
    }
}
