package ws.cysano.im.ui.chat.meta_model;

import ws.cysano.im.model.push.PushManager;

/**
 * The push key of this device as it goes into message metas and the client config: the push
 * provider code and the provider's token, joined by "_" (for example "1_APA91..."). The token part
 * is empty while the provider has not handed one out yet.
 */
public class PushIdUtil {

    public static String buildPushKey() {
        return PushManager.pushProvider + "_" + PushManager.getPushToken();
    }
}
