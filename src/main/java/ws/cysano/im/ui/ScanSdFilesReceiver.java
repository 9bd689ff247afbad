package ws.cysano.im.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ws.cysano.im.util.Logger;

/**
 * Receives the media scanner's broadcasts while a photo or video screen scans the SD card, and logs
 * which scan started or finished on which path.
 */
public class ScanSdFilesReceiver extends BroadcastReceiver {

    private static final String TAG = "ScanSdFilesReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, intent.getAction() + " " + intent.getData());
    }
}
