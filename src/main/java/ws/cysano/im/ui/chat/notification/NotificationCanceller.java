/*
 * Removes posted notifications by working out the id each was posted under, from a group type, a
 * group id or a friend record. Each method fetches the session singleton and the
 * NotificationManager again into its fields before use.
 */
package ws.cysano.im.ui.chat.notification;

import android.app.NotificationManager;
import android.content.Context;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;

public class NotificationCanceller {
    private AppDataManager session;
    private NotificationManager notificationManager;

    public void cancelNotification(Context context, int groupType, long kid, long servicePackId) {
        session = AppDataManager.peekInstance();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Group type 9 cancels by the service pack id directly. Type 0 cancels by the kID of the
        // friend found by that id. Any other type cancels by the group id.
        if (9 == groupType)
        {
            notificationManager.cancel((int) servicePackId);
            return;
        }

        if (0 == groupType) {
            Friend friend = session.getFriends().getFriendById(kid);
            if (friend != null) {
                long friendKid = friend.kID;
                notificationManager.cancel((int) friendKid);
            }
        } else {
            // The id is cast to int and then made non-negative, e.g. a cast result of -5 becomes
            // 5.
            int notifyId = (int) kid;
            notifyId = Math.abs(notifyId);
            notificationManager.cancel(notifyId);
        }
    }

    public void cancelNotificationById(Context context, long groupId) {
        session = AppDataManager.peekInstance();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int notifyId = (int) groupId;
        notifyId = Math.abs(notifyId);
        notificationManager.cancel(notifyId);
    }

    public void cancelFriendNotification(Context context, long userId) {
        session = AppDataManager.peekInstance();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Friend friend = session.getFriends().findByUserId(userId);
        if (friend != null) {
            long kid = friend.kID;
            notificationManager.cancel((int) kid);
        }
    }

    /**
     * For type 0 the parsed groupId is treated as a user id and mapped to that friend's kID; other
     * groups cancel by the parsed group id. A non-numeric groupId throws NumberFormatException.
     */
    public void cancelGroupNotification(Context context, ChatGroup chatGroup) {
        if (chatGroup.groupType == 0) {
            long groupId = Long.parseLong(chatGroup.groupId);
            cancelFriendNotification(context, groupId);
        } else {
            cancelNotificationById(context, Long.parseLong(chatGroup.groupId));
        }
    }
}
