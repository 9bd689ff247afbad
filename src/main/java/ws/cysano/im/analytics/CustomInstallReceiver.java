/*
 * Receives a broadcast with a referrer extra, logs it and stores it under the installRefer
 * preference, which InstallReferReporter reads; each broadcast overwrites the previous value.
 */
package ws.cysano.im.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.util.Logger;

public class CustomInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String refer = intent.getStringExtra("referrer");
        Logger.debug("CustomInstallReceiver", intent.getAction() + " value = " + refer);
        Log.i("CustomInstallReceiver", intent.getAction() + " value = " + refer);
        PreferenceKeys.putString2("installRefer", refer, context);
    }

}
