/*
 * Alerts the user to a new chat message. If the chat for this group is open, it only plays the
 * default ringtone; otherwise it posts a system notification with sound and vibration.
 * buildNotification fills the builder field from getNotificationText, which draws on getSenderName
 * and maskName, and notify posts the result under the group owner id. The notification manager is
 * kept in a static field so cancelNotification can remove it later; the field stays null until
 * notify first posts.
 */
package ws.cysano.im.ui.chat.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.push.PushMessageFormatter;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.date.ChatTitleResolver;
import ws.cysano.im.ui.chat.date.RingtoneHelper;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.VibratorUtil;
import ws.cysano.privatecall.R;

public class ChatNotifier {

    public AppDataManager session;

    /**
     * Assigned only when getNotificationText returns non-empty text.
     */
    public Notification.Builder builder;
    public static NotificationManager notificationManager;
    public Intent intent;
    /**
     * Display name from the latest notify call; getSenderName uses it when the contact has no
     * custom name.
     */
    public String displayName;

    public void notify(Context context, long groupId, long groupOwnerId, String displayName) {
        this.displayName = displayName;

        session = AppDataManager.peekInstance();
        if (null == session) {
            return;
        }
        // The open-chat key is the last seven digits of the group id, e.g. 1234567890 gives
        // "4567890"; shorter ids are used whole.
        String targetIdentifier = "" + groupId;
        String key = "";
        if (targetIdentifier.length() > 7) {
            key = targetIdentifier.substring(targetIdentifier.length() - 7);
        } else {
            key = targetIdentifier;
        }
        // Whether the key is in CMCoreService.activeClients decides between playing only the
        // ringtone and posting a notification.
        boolean dialogOpen = CMCoreService.activeClients.contains(key);
        NotificationSettings settings = new NotificationSettings();
        // Nothing happens at all when the settings decline notification for code 6.
        boolean needSound = settings.needNotification("", 6);

        boolean isRing = needSound;
        if (needSound) {
            if (dialogOpen) {
                if (isRing) {
                    RingtoneHelper rhh = new RingtoneHelper();
                    try {
                        rhh.playDefaultRingtone(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                }

                buildNotification(context, groupId, groupOwnerId);
                builder.setDefaults(Notification.DEFAULT_SOUND);
                // The id is the owner id cast to int, so a later cancel must use the same
                // truncated value.
                notificationManager.notify((int) groupOwnerId, builder.getNotification());
                VibratorUtil.vibrate(context);
            }
        }
    }

    public void buildNotification(Context context, long groupId, long groupOwnerId) {

        String text = getNotificationText(context, groupId, groupOwnerId);
        if (!StringUtil.isEmpty(text)) {
            String msg = PushMessageFormatter.format(context, text);

            // Hide mode uses a blank icon and, further down, a null title, keeping only the
            // formatted text.
            boolean isHideMode = SecuritySettings.isHideMode(context);
            if (isHideMode) {
                builder = new Notification.Builder(context).
                        setSmallIcon(R.drawable.welcome_blank_icon32).
                        setTicker(msg).
                        setWhen(System.currentTimeMillis());
            } else {
                builder = new Notification.Builder(context).
                        setSmallIcon(R.drawable.msg_notification_icon).
                        setTicker(msg).
                        setWhen(System.currentTimeMillis());
            }

            PendingIntent contentIntent;
            // When logged in, a tap opens the chat list screen for this group with group type 9.
            // When logged out, a tap sends a click broadcast carrying the group id as kexinId.
            if (session.isLoggedIn) {
                intent = new Intent(context, ChatListViewActivity.class);
                intent.putExtra("from", false);
                intent.putExtra("groupType", 9);
                intent.putExtra("groupId", "" + groupId);
                intent.putExtra("groupOwnerId", groupOwnerId);
                intent.putExtra("fromNotification", true);
                // CLEAR_TOP closes screens above an existing ChatListViewActivity in the task
                // instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // With request code 0 and FLAG_UPDATE_CURRENT, each new intent's extras replace
                // those of the pending intent already held.
                contentIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                intent = new Intent("ws.cysano.im.push.notification.CLICK");
                intent.putExtra("msgType", "sms");
                intent.putExtra("kexinId", "" + groupId);
                intent.putExtra("meta", "");
                contentIntent = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (isHideMode) {
                builder.setContentTitle(null)
                        .setContentText(msg)
                        .setContentIntent(contentIntent);
            } else {
                builder.setContentTitle(context.getText(R.string.cysano))
                        .setContentText(msg)
                        .setContentIntent(contentIntent);
            }
            builder.setAutoCancel(true);
        }
    }

    public String getNotificationText(Context context, long groupId, long groupOwnerId) {

        PhoneNumbers.stripCountryCode("" + groupId);
        String sendName = getSenderName(groupOwnerId, groupId);
        boolean applicationForeground = AppStateUtil.isAppRunningForeground(context,
                "SmsNotification");
        boolean screenIsLocked = AppStateUtil.isStateActive();
        String text = "";
        // An empty sender name selects the no-name string; otherwise the name is formatted into
        // the message.
        if (applicationForeground || screenIsLocked) {
            text = "".equals(sendName) ? context.getString(R.string.chat_normal_sms_default_notification_no_name)
                    : context.getString(R.string.chat_normal_sms_default_notification, sendName);
        } else {
            text = "".equals(sendName) ? context.getString(R.string.chat_normal_sms_default_notification_no_name)
                    : context.getString(R.string.chat_normal_sms_default_notification, sendName);
        }
        return text;
    }

    /**
     * Returns empty when no contact is found for the owner id. A custom name is cut to 8
     * characters; without one, the masked display name is used.
     */
    public String getSenderName(long groupOwnerId, long groupId) {
        String name = "", customName = "";

        Contact contact = HiddenContactDao2.getContactById(groupOwnerId, null);
        if (contact != null) {
            customName = contact.customName;

            if (!StringUtil.isEmpty(customName)) {
                name = ChatTitleResolver.truncate(customName, 8);
            } else {
                name = maskName(displayName);
            }
        }
        return name;
    }

    /**
     * Names of 5 or more characters have the four characters around the center replaced by
     * asterisks. For "abcdefg" (length 7, center 3), "a" and "fg" are kept to give "a****fg".
     * Shorter names pass through unchanged.
     */
    public String maskName(String userName) {
        String maskName = userName;
        int length = userName.length();
        if (length >= 5) {
            int center = length / 2;
            int begin = center - 2;
            maskName = maskName.substring(0, begin) + "****" + maskName.substring(center + 2);
        }
        return maskName;
    }

    /**
     * Does nothing until notify has created the static manager.
     */
    public static void cancelNotification(int notifyId) {
        if (null != notificationManager) {
            notificationManager.cancel(notifyId);
        }
    }
}
