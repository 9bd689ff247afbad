/*
 * Posts chat message notifications through the NotificationManager taken from GenericService. A
 * lazily created singleton keeps the first caller's context, a per-alias message counter, a map
 * from notification key to an internal counter, and one shared Notification.Builder and Intent
 * that the two private helpers fill in before showNotification posts the result. showNotification
 * drops messages for any user but the current one, then uses notifySecretaryMessage while the app
 * is in the foreground and notifyGroupMessage when it is in the background and
 * AppStateUtil.isStateActive() is false; a helper returning false suppresses the notification.
 * Because the builder is a field, a helper call and the notify that follows must not interleave
 * with another showNotification.
 */
package ws.cysano.im.model.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.push.PushMessageFormatter;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.chat.date.RingtoneHelper;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * a push notification manager
 */
public class PushNotifier {
    /**
     * Created once by getInstance; the context given on that first call is kept for the process
     * and later contexts are ignored.
     */
    private static PushNotifier instance;
    /**
     * Raised by one in notifyGroupMessage for each background attempt per alias, before settings
     * are checked, so suppressed messages are counted too.
     */
    private Map<String, Integer> sessionCounts;
    /**
     * Maps a notification key to a counter value; the id actually posted is the key itself, not
     * this value.
     */
    private Map<String, Integer> notificationIds;

    public NotificationManager notificationManager;

    /**
     * Pre-incremented before use, so the first key gets 3.
     */
    private int notificationCounter = 2;
    private String logTag = "GroupNotificationManager";
    private Notification.Builder builder;
    private Context context;
    private Intent intent;

    private PushNotifier(Context context) {
        this.context = context;
        sessionCounts = new HashMap<String, Integer>(2);
        notificationIds = new HashMap<String, Integer>(2);
        // Copied once at construction; if GenericService's field is null at that moment this stays
        // null and cancel and notify are skipped.
        notificationManager = GenericService.notificationManager;
    }

    public static synchronized PushNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new PushNotifier(context);
        }
        return instance;
    }

    public void cancelNotification(long userid) {
        // The id is the absolute value of the low 32 bits of the user id, so 5 and 4294967301
        // (2^32 + 5) both cancel notification 5; showNotification derives ids the same way, which
        // lets this method clear them.
        String notificationId = Math.abs((int) userid) + "";
        if (notificationManager != null) {
            notificationManager.cancel(Integer.parseInt(notificationId));
        }
    }

    public void showNotification(String groupAction, int userId, String userCurrentUserJid, String userName,
                                 String from_username_alias, int msgType, String msg, String userId2,
                                 IncomingMessage message) {
        try {
            // A null data manager throws here and the catch below swallows it, so nothing is
            // shown.
            if (AppDataManager.peekInstance().getCurrentUserId() != userId) {
                return;
            }
            // When this is true and the app is not in the foreground, neither branch runs and
            // nothing is posted.
            boolean off = AppStateUtil.isStateActive();
            boolean isApplicationForeground = AppStateUtil.isAppRunningForeground(
                    context, logTag);
            RingtoneHelper rh = new RingtoneHelper();
            // app in foreground
            if (isApplicationForeground) {
                // userId2 must be a decimal long; anything else throws NumberFormatException,
                // which is caught and nothing is posted.
                String id = Math.abs((int) Long.parseLong(userId2)) + "";

                // Arguments shift against the helper's parameter names: userName lands in
                // from_username_alias, from_username_alias in groupAction and msg in id, so the
                // ticker uses the caller's alias when it is non-empty and the user name otherwise.
                boolean notificationed = notifySecretaryMessage(userCurrentUserJid,
                        userName, from_username_alias,
                        msgType,
                        msg, userId2, rh, message);
                if (!notificationed) {
                    Logger.debug(logTag, "abort showNotification, off personal notification");
                    return;
                }

                if (notificationIds.containsKey(id)) {
                    int notificationId = notificationIds.get(id);
                } else {
                    // A key seen for the first time gets the next counter value: 3, then 4, and so
                    // on.
                    notificationCounter++;
                    notificationIds.put(id, notificationCounter);
                }

                if (notificationManager != null) {
                    // Canceling first removes any earlier notification with this id, so the new
                    // one is posted afresh instead of updating it in place.
                    notificationManager.cancel(Integer.parseInt(id));

                    // Posts the builder that notifySecretaryMessage just filled, so this must
                    // follow that call.
                    notificationManager.notify(Integer.parseInt(id),
                            builder.getNotification()
                    );
                }
                // app in background
            } else if (!off) {
                String id = Math.abs((int) Long.parseLong(userId2)) + "";

                boolean notificationed = notifyGroupMessage(
                        userCurrentUserJid, userName, from_username_alias,
                        msgType,
                        msg, userId2, rh, message);

                if (!notificationed) {
                    Logger.debug(logTag, "abort showNotification, off personal notification");
                    return;
                }

                if (notificationIds.containsKey(id)) {
                    int notificationId = notificationIds.get(id);
                } else {
                    notificationCounter++;
                    notificationIds.put(id, notificationCounter);
                }
                if (notificationManager != null) {
                    Logger.debug(logTag, "groupAction : " + groupAction);
                    notificationManager.cancel(Integer.parseInt(id));
                    notificationManager
                            .notify(Integer.parseInt(id), builder.getNotification());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the message, checks the chat's notification setting, builds the text and builder, and
     * attaches a tap intent; sound is the system default, added only when the chat has a non-zero
     * messageSoundId.
     */
    private boolean notifyGroupMessage(String userCurrentUserJid,
                                       String from_username_alias, String groupAction, int msgType,
                                       String id, String userId2, RingtoneHelper rh,
                                       IncomingMessage message) {
        try {
            int count = 0;
            // The first message for an alias stores 1, the next 2.
            if (sessionCounts.containsKey(from_username_alias))
                count = sessionCounts.get(from_username_alias);
            count++;
            sessionCounts.put(from_username_alias, count);

            NotificationSettings notificationSettings = new NotificationSettings();
            // Only message types 1, 2 and 3 consult the per-chat setting; other types always go on
            // to build a notification.
            if (msgType == 1 || msgType == 2
                    || msgType == 3) {
                boolean needDo = notificationSettings.needNotification(userId2,
                        4);
                if (!needDo) {
                    return false;
                }
            }

            String tickerText;

            // groupAction is preferred for the name in the ticker, falling back to
            // from_username_alias.
            if (!StringUtil.isEmpty(groupAction)) {
                tickerText = context.getResources().getString(R.string.kexin_pushmsg_secretary, groupAction);
            } else {
                tickerText = context.getResources().getString(R.string.kexin_pushmsg_secretary, from_username_alias);
            }
            if (StringUtil.isEmpty(tickerText)) {
                return false;
            }
            String contentText = PushMessageFormatter.formatMessageText(context, tickerText);
            boolean hideMode = SecuritySettings.isHideMode(context);
            createBuilder(contentText, hideMode);

            // Only this background path adds the fromNotification extra.
            intent = new Intent(context, EmptyActivity.class);
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every notification here uses request code 0 with FLAG_UPDATE_CURRENT, so they share
            // one PendingIntent and the newest extras replace those of earlier notifications.
            PendingIntent resultIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);


            // default sound
            int defaultV = Notification.DEFAULT_SOUND;

            // sound only when the chat's sound setting is on
            boolean needDo = false;
            ChatSettings chatSettings = null;
            if (
                    msgType == 1 || msgType == 2
                            || msgType == 3
                    ) {
                notificationSettings
                        .needNotification(userId2, 4);
                chatSettings = notificationSettings.getNotificationConfig(userId2,
                        4);
                needDo = chatSettings != null && chatSettings.messageSoundId != 0;
            }
            // messages flagged 16 stay silent
            if (needDo && 16L != message.msgFlag) {
                // The flag must equal 16 exactly for silence, so a value of 17 still plays the
                // default sound; msgFlag is only read when needDo is true.
                builder.setDefaults(defaultV);
            }

            applyContent(contentText, hideMode, resultIntent);

            // Auto-cancel removes the notification when the user taps it.
            builder.setAutoCancel(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * submit notification
     */
    private boolean notifySecretaryMessage(String userCurrentUserJid,
                                           String from_username_alias, String groupAction, int msgType,
                                           String id, String userId2, RingtoneHelper rh,
                                           IncomingMessage message) {
        // Same gating and text as notifyGroupMessage, but it keeps no per-alias count, adds no
        // fromNotification extra, and sets the chat's own sound URI instead of the system default.
        try {
            boolean needDo = false;
            ChatSettings chatSettings = null;
            NotificationSettings notificationSettings = new NotificationSettings();
            if (msgType == 1 || msgType == 2
                    || msgType == 3) {
                needDo = notificationSettings.needNotification(userId2,
                        4);
                if (!needDo) {
                    return false;
                }
            }
            String tickerText;

            if (!StringUtil.isEmpty(groupAction)) {
                tickerText = context.getResources().getString(R.string.kexin_pushmsg_secretary, groupAction);
            } else {
                tickerText = context.getResources().getString(R.string.kexin_pushmsg_secretary, from_username_alias);
            }
            if (StringUtil.isEmpty(tickerText)) {
                return false;
            }
            String contentText = PushMessageFormatter.formatMessageText(context, tickerText);
            boolean hideMode = SecuritySettings.isHideMode(context);
            createBuilder(contentText, hideMode);

            intent = new Intent(context, EmptyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);


            // sound only when the chat's sound setting is on
            needDo = false;
            if (msgType == 1 || msgType == 2
                    || msgType == 3) {
                notificationSettings
                        .needNotification(userId2, 4);
                chatSettings = notificationSettings.getNotificationConfig(userId2,
                        4);
                needDo = chatSettings != null && chatSettings.messageSoundId != 0;
            }
            // messages flagged 16 stay silent
            if (needDo && 16L != message.msgFlag) {
                // The chat settings are fetched again and the sound is resolved from their
                // messageSoundId through PushMessageFormatter.getSoundUri.
                chatSettings = notificationSettings.getNotificationConfig(userId2,
                        4);
                if (msgType == 1 || msgType == 2
                        || msgType == 3) {
                    if (chatSettings != null && chatSettings.messageSoundId != 0)
                        builder.setSound(PushMessageFormatter.getSoundUri(context, chatSettings.messageSoundId));
                } else {
                    if (chatSettings != null && chatSettings.defaultSoundId != 0)
                        builder.setSound(
                                PushMessageFormatter.getSoundUri(context, chatSettings.defaultSoundId));
                }
            }

            applyContent(contentText, hideMode, resultIntent);

            builder.setAutoCancel(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the shared builder on every call; hide mode swaps the message icon for a blank one,
     * and the timestamp is the current time.
     */
    private void createBuilder(String contentText, boolean hideMode) {
        if (hideMode) {
            builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.welcome_blank_icon32)
                    .setTicker(contentText).setWhen(System.currentTimeMillis());
        } else {
            builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.msg_notification_icon)
                    .setTicker(contentText).setWhen(System.currentTimeMillis());
        }
    }

    /**
     * Hide mode posts without a title, while normal mode uses the R.string.cysano string as the
     * title.
     */
    private void applyContent(String contentText, boolean hideMode,
                              PendingIntent resultIntent) {
        if (hideMode) {
            builder.setContentTitle(null).setContentText(contentText).setContentIntent(resultIntent);
        } else {
            builder.setContentTitle(context.getString(R.string.cysano))
                    .setContentText(contentText)
                    .setContentIntent(resultIntent);
        }
    }
}
