package ws.cysano.im.util;

import android.content.Context;
import android.content.Intent;

import ws.cysano.im.service.BroadcastActions;

/**
 * Tells the app's screens that the user's own profile changed.
 */
public class ProfileSync {

    /** Sends the profile update broadcast within this app, as the profile editor does. */
    public static void syncProfile(Context context) {
        Intent intent = new Intent(BroadcastActions.actionUpdateProfileInfo);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
