/*
 * Looks up per-conversation notification settings, choosing the lookup key and category from the
 * conversation type: type 0 uses the chatter name with category 2, types 1 to 3 the group name
 * with category 4, and type 10 the virtual number with category 7. Each call builds a fresh
 * NotificationSettings, so nothing is kept between calls.
 */
package ws.cysano.im.model.messages.notification;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.util.Logger;

public class NotificationHelper {

	/**
	 * Returns true when needNotification says no. A type outside 0, 1 to 3 and 10 is never
	 * suppressed. For type 0, msg must be non-null because its chatterName is read.
	 */
	public static boolean isNotificationSuppressed(ChatGroupMessage msg,
			int type, String groupName, String virtualNumber) {
		NotificationSettings mNotificationSettings = new NotificationSettings();
		if (type == 0) {
			return !mNotificationSettings.needNotification(
					msg.chatterName, 2);
		} else if (1 == type || 2 == type || 3 == type) {
			return !mNotificationSettings.needNotification(
					groupName, 4);
		} else if (10 == type) {
			return !mNotificationSettings.needNotification(
					virtualNumber, 7);
		} else {
			return false;
		}
	}

	/**
	 * Logs which key is being looked up, then returns the matching config. It returns null for any
	 * type other than 0, 1 to 3 or 10, so callers must handle a missing config.
	 */
	public static ChatSettings getNotificationInfo(String authorityIdStr, String groudName, int type, String virtualNumber) {
		NotificationSettings mNotificationSettings = new NotificationSettings();
		ChatSettings settings = null;
		if (type == 0) {
			Logger.log("Notification", "kexinId:" + authorityIdStr
					+ ", type: notification_friend_msg");
			settings = mNotificationSettings.getNotificationConfig(
					authorityIdStr, 2);
		} else if (1 == type || 2 == type || 3 == type) {
			 Logger.log("Notification", "groupId:"+groudName+ ", type: notification_circle_msg");
			settings = mNotificationSettings.getNotificationConfig(
					groudName, 4);
		} else if (10 == type) {
			 Logger.log("Notification", "groupOwnerId:"+virtualNumber+ ", type: notification_private_number_msg");
			settings = mNotificationSettings.getNotificationConfig(
					virtualNumber, 7);
		}
		
		return settings;
	}

}
