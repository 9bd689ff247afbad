/*
 * Starts CMCoreService with the extra startReason set to "startOnBootCompleted" when one of three
 * system broadcasts arrives: boot completed, user present or connectivity change. The checks run
 * in this order, and any one of them ends the call: AppLaunchUtil.isGaActive must pass, the action
 * must be non-null, and RequestConsentManager must report consent pending.
 */
package ws.cysano.im.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ws.cysano.im.model.consent.RequestConsentManager;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.Logger;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppLaunchUtil.isGaActive(context)) {
            return;
        }
        String action = intent.getAction();
        Logger.debug("BootCompleteReceiver", "action : " + action);
        if (action == null) {
            return;
        }
        if (!RequestConsentManager.getInstance().isConsentPending()) {
            Logger.debug("BootCompleteReceiver", "ConsentGranted no,not start service");
            return;
        }

        if ((action.equals("android.intent.action.BOOT_COMPLETED"))
                || (action.equals("android.intent.action.USER_PRESENT"))
                || (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))) {

            Intent serviceIntent = new Intent(context, CMCoreService.class);
            serviceIntent.putExtra("startReason", "startOnBootCompleted");
            // Any exception from startService is caught and dropped, so if the start is refused
            // the broadcast is still treated as handled and no service runs.
            try {
                context.startService(serviceIntent);
            } catch (Exception e) {
            }
        }
    }
}
