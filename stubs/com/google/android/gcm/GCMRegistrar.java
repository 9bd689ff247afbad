/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (the old GCM client library, not served by
 * Maven Central). register() makes the registration id here (a random UUID, no server involved),
 * keeps it in the SharedPreferences file "com.google.android.gcm" (key "regId"), and delivers it
 * the way GCM does: a com.google.android.c2dm.intent.REGISTRATION intent with extra
 * "registration_id" started on the app's GCMBaseIntentService subclass (the service declared in
 * the manifest), whose onRegistered then runs.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String registrationId = "stand-in:" + UUID.randomUUID().toString();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        deliver(context, intent);
    }

    /**
     * Stores the id and returns the one stored before.
     */
    static String storeRegistrationId(Context context, String registrationId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String old = prefs.getString(PROPERTY_REG_ID, "");
        prefs.edit().putString(PROPERTY_REG_ID, registrationId).apply();
        return old;
    }

    private static void deliver(Context context, Intent intent) {
        ComponentName service = findIntentService(context);
        if (service == null) {
            Log.e(TAG, "no GCMBaseIntentService declared in the manifest; registration dropped");
            return;
        }
        intent.setComponent(service);
        context.startService(intent);
    }

    private static ComponentName findIntentService(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);
            if (info.services == null) {
                return null;
            }
            for (ServiceInfo service : info.services) {
                try {
                    Class<?> type = Class.forName(service.name, false, context.getClassLoader());
                    if (GCMBaseIntentService.class.isAssignableFrom(type)) {
                        return new ComponentName(context.getPackageName(), service.name);
                    }
                } catch (ClassNotFoundException e) {
                    // not one of ours
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "own package not found", e);
        }
        return null;
    }
}
