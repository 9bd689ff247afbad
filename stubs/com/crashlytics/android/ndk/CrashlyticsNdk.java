/*
 * Stand-in for com.crashlytics.android.ndk.CrashlyticsNdk (Crashlytics NDK kit, not served by
 * Maven Central): a kit that Fabric.with accepts; native crashes are not collected.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android.crashlytics-ndk";
    }
}
