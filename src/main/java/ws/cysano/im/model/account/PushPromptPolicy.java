package ws.cysano.im.model.account;

import android.content.Context;

import ws.cysano.im.model.push.PushManager;

/**
 * Decides whether the screen after login should prompt about push notifications.
 */
public class PushPromptPolicy {

    /**
     * True while the push token of this device is not yet registered with the server.
     */
    public static boolean shouldShowPrompt(Context context) {
        return !PushManager.isPushRegistered(context);
    }
}
