/*
 * Decides whether an incoming chat should vibrate. The chat type picks a category code for
 * NotificationSettings.needNotification, and a positive answer hands off to VibratorUtil.vibrate,
 * which applies the global vibrate switch.
 */
package ws.cysano.im.util;

import android.content.Context;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.gesture.NotificationSettings;

public class ChatVibrateHelper {
    public static void vibrateForType(Context context, String userOrGroupId, int chatType) {
        NotificationSettings notificationSettings = new NotificationSettings();
        // other chat types vibrate by default
        boolean needVibrate = true;
        // Type 0 uses code 2, types 1 to 3 use code 4 and type 10 uses code 7. Any other type
        // skips the per-chat check and vibrates.
        if (chatType == 0) {
            needVibrate = notificationSettings.needNotification(userOrGroupId, 2);
        } else if (1 == chatType
                || 2 == chatType
                || 3 == chatType
        ) {
            needVibrate = notificationSettings.needNotification(userOrGroupId, 4);
        } else if (10 == chatType) {
            needVibrate = notificationSettings.needNotification(userOrGroupId, 7);
        }

        if (needVibrate) {
            VibratorUtil.vibrate(context);
        }
    }

    public static void vibrateForMessage(Context context, ChatGroupMessage message,
                                         ChatGroup chatGroup, int chatType) {
        // Picks the id the settings are keyed by: the chatter name for type 0, the group id for
        // types 1 and 3, and the group owner for type 10. Type 2 and any other type never vibrate
        // through this path.
        if (chatType == 0) {
            vibrateForType(context, message.chatterName, chatType);
        } else if (1 == chatType
                || 3 == chatType) {
            vibrateForType(context, chatGroup.groupId, chatType);
        } else if (10 == chatType) {
            vibrateForType(context, chatGroup.groupOwnerId, chatType);
        }
    }
}
