package ws.cysano.im.model.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.ui.chat.date.SmileyManager;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Texts and sounds of the app's notifications, and the notifications for messages that arrive
 * through a push provider (GCM, Parse) while the app is not connected.
 * <p>
 * Chat text keeps emoji as their codes, a backslash and five characters such as "\ue415"; the
 * format methods turn each known code into its character so that a notification shows the emoji.
 * <p>
 * Sound positions follow the message ring list: 0 is off, 1 the system default, 2 to 29 the
 * app's own sounds.
 */
public class PushMessageFormatter {
    private static final String TAG = "PushMessageFormatter";

    /**
     * Incoming-call pushes (types 6 and 252) are posted under this id, so the call screen and the
     * call handlers can remove them.
     */
    public static final int CALL_NOTIFICATION_ID = 200;

    /**
     * A message arriving within this time after a push notification for the same chat adds no
     * second notification.
     */
    private static final long SUPPRESS_WINDOW = 60 * 1000L;

    private static final int[] MESSAGE_SOUNDS = new int[]{
            R.raw.msg_ice, R.raw.msg_glass, R.raw.msg_flash, R.raw.msg_insect, R.raw.msg_machine,
            R.raw.msg_aurora, R.raw.msg_rapid, R.raw.msg_coin, R.raw.msg_tension, R.raw.msg_snare,
            R.raw.msg_begin, R.raw.msg_clever, R.raw.msg_vibration, R.raw.msg_magic,
            R.raw.msg_birdsing, R.raw.msg_bubble, R.raw.msg_warning, R.raw.msg_pluck,
            R.raw.msg_whistle, R.raw.msg_knock, R.raw.msg_harp, R.raw.msg_drop, R.raw.msg_drop2,
            R.raw.msg_witchcraft, R.raw.msg_witchcraft2, R.raw.msg_pleasure, R.raw.msg_correct,
            R.raw.msg_snooker};

    private static final Map<String, Long> pushedChats = new HashMap<String, Long>();

    private static Context appContext;

    /**
     * Shows the notification for one push. The text is the push content when there is one,
     * otherwise the text built for its type; a tap goes to PushNotiClickReceiver with the type,
     * the sender id and the meta data.
     */
    public static void handleMessage(Context context, String msgType, String kexinId, String metaData,
                                     String lk, String content, String template) {
        Logger.info(TAG, "push msgType = " + msgType + ", kexinId = " + kexinId + ", lk = " + lk
                + ", template = " + template);
        String text;
        if (!StringUtil.isEmpty(content)) {
            text = format(context, content);
        } else {
            text = formatMessage(context, msgType, kexinId);
        }
        if (StringUtil.isEmpty(text)) {
            Logger.info(TAG, "no text for push, msgType = " + msgType);
            return;
        }

        boolean isCall = "6".equals(msgType) || "252".equals(msgType);
        int notificationId;
        if (isCall) {
            notificationId = CALL_NOTIFICATION_ID;
        } else if (!StringUtil.isEmpty(kexinId) && StringUtil.isDigitsOnly(kexinId)) {
            notificationId = Math.abs((int) Long.parseLong(kexinId));
        } else {
            notificationId = Math.abs(msgType.hashCode());
        }

        Intent clickIntent = new Intent(context, PushNotiClickReceiver.class);
        clickIntent.putExtra("msgType", msgType);
        clickIntent.putExtra("kexinId", kexinId);
        clickIntent.putExtra("meta", metaData);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean hideMode = SecuritySettings.isHideMode(context);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(hideMode ? R.drawable.welcome_blank_icon32 : R.drawable.welcome_icon32)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(hideMode ? null : context.getString(R.string.cysano))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(notificationId, builder.getNotification());
        }
        if (!StringUtil.isEmpty(kexinId)) {
            synchronized (pushedChats) {
                pushedChats.put(kexinId, System.currentTimeMillis());
            }
        }
    }

    /**
     * With a push type as first argument ("6" call, "7" missed call, "252" private number call,
     * any other type a message) builds that type's text for the sender id; null when the sender
     * is not a friend. Any other first argument is a finished text, which is formatted; the last
     * argument then only names it in the log.
     */
    public static String formatMessage(Context context, String typeOrText, String idOrKey) {
        if (typeOrText == null) {
            return null;
        }
        if (!StringUtil.isDigitsOnly(typeOrText)) {
            Logger.debug(TAG, "format text " + idOrKey);
            return format(context, typeOrText);
        }
        if ("252".equals(typeOrText)) {
            return context.getString(R.string.Key_6207_cysano_private_call);
        }
        String name = findFriendName(idOrKey);
        if (name == null) {
            return null;
        }
        if ("6".equals(typeOrText)) {
            return context.getString(R.string.is_calling_you, name);
        } else if ("7".equals(typeOrText)) {
            return context.getString(R.string.notification_misscall_content);
        }
        return context.getString(R.string.kexin_pushmsg_offline_receive_msg, name);
    }

    private static String findFriendName(String id) {
        if (StringUtil.isEmpty(id) || !StringUtil.isDigitsOnly(id)) {
            return null;
        }
        AppDataManager appData = AppDataManager.peekInstance();
        if (appData == null) {
            return null;
        }
        FriendList friends = appData.getFriends();
        if (friends == null) {
            return null;
        }
        Friend friend = friends.findByUserId(Long.parseLong(id));
        return friend == null ? null : friend.getName();
    }

    /**
     * Replaces each known emoji code in text by its character.
     */
    public static String format(Context context, String text) {
        if (text == null || text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 5 < text.length()) {
                String code = text.substring(i + 1, i + 6);
                if (isFaceCode(code)) {
                    sb.append((char) Integer.parseInt(code.substring(1), 16));
                    i += 6;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static boolean isFaceCode(String code) {
        for (String face : SmileyManager.faceCodesPlain) {
            if (face.equals(code)) {
                return true;
            }
        }
        return false;
    }

    public static String formatMessageText(Context context, String text) {
        return format(context, text);
    }

    public static String formatNotificationText(Context context, String text) {
        return format(context, text);
    }

    public static String getTickerText(Context context, String text) {
        return format(context, text);
    }

    /**
     * Uri of a message sound by its position in the ring list; null for 0 (off) and for unknown
     * positions.
     */
    public static Uri getSoundUri(Context context, int position) {
        if (position == 1) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        int index = position - 2;
        if (index < 0 || index >= MESSAGE_SOUNDS.length) {
            return null;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + MESSAGE_SOUNDS[index]);
    }

    public static Uri getRingtoneUri(Context context, int position) {
        return getSoundUri(context, position);
    }

    /**
     * Uri of a call ring by its name, e.g. "call_ring"; "default" is the system ringtone, and
     * null is returned for "off" or a name that is not one of the app's sounds.
     */
    public static Uri getSoundUri(Context context, String ringName) {
        if (StringUtil.isEmpty(ringName) || "off".equals(ringName)) {
            return null;
        }
        if ("default".equals(ringName)) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        int resId = context.getResources().getIdentifier(ringName, "raw", context.getPackageName());
        if (resId == 0) {
            return null;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    public static void cancelNotification(Context context, int notificationId) {
        Context target = context != null ? context : appContext;
        if (target == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) target
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    /**
     * True when a push notification for this chat was shown within SUPPRESS_WINDOW; the record is
     * used up, so only the first message after the push is held back.
     */
    public static boolean shouldSuppress(String messageType, String chatterId) {
        if (chatterId == null) {
            return false;
        }
        Long pushedAt;
        synchronized (pushedChats) {
            pushedAt = pushedChats.remove(chatterId);
        }
        boolean suppress = pushedAt != null
                && System.currentTimeMillis() - pushedAt < SUPPRESS_WINDOW;
        if (suppress) {
            Logger.debug(TAG, "already notified by push, type = " + messageType + ", chat = " + chatterId);
        }
        return suppress;
    }

    /**
     * Keeps the application context of a screen that handles pushed calls, for later cancels.
     */
    public static void register(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Called by the incoming-call screen once it shows: the push notification posted under
     * notificationId is no longer needed.
     */
    public static void setPollInterval(Context context, int notificationId) {
        cancelNotification(context, notificationId);
    }
}
