/*
 * Receives "ACTION_SECRETARY" broadcasts that carry an int "type" code, stores a matching notice,
 * asks any open notice list to refresh, and may post a system notification. Each type reads its
 * own extras (phone number, days, gift and friend names, or name parameters) and saves the notice
 * either through SecretaryNotifier or by a direct SecretaryDao insert. After storing, a ringtone
 * plays if the notice switch is on. A notification is built only for types that qualify and only
 * while ScreenLockouter.suppressLock is true; it opens SecretaryStartActivity and uses the type as
 * its id.
 */
package ws.cysano.im.ui.chat.secretary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ws.cysano.im.database3.SecretaryDao;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.push.PushMessageFormatter;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.date.RingtoneHelper;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SecretaryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is handled unless AppLaunchUtil.isGaActive is true and AppPackageUtil.isVaultApp
        // is false.
        if (!AppLaunchUtil.isGaActive(context)) return;
        if (AppPackageUtil.isVaultApp(context)) return;
        if (intent.getAction().equals("ACTION_SECRETARY")) {
            Logger.debug("slm", "SecretaryReceiver 000");
            int type = 0;
            String phoneNumber = "";
            String nameParams = "";
            String giftName = "";
            String friendName = "";
            String days = "";
            type = intent.getIntExtra("type", 0);
            // A missing type extra defaults to 0, which is ignored.
            if (type == 0) {
                return;
            }

            Logger.debug("slm", "SecretaryReceiver type=" + type);

            // Notices built through SecretaryNotifier report -1 when nothing was stored, and the
            // refresh broadcast is then skipped; the direct SecretaryDao inserts below always
            // broadcast.
            if (105 == type || 106 == type) {
                phoneNumber = intent.getStringExtra("phoneNumber");
                days = intent.getStringExtra("lastDays");
                long id = SecretaryNotifier.sendVirtualNumberNotice(context, type, phoneNumber,
                        days);
                if (-1 != id) {
                    BroadcastActions.sendBroadcast("action_update_secretary", context);
                }
            } else if (109 == type) {
                phoneNumber = intent.getStringExtra("phoneNumber");
                // Type 109 stores fixed text, with the phone number as the last argument.
                SecretaryDao.insertSecretary(
                        context,
                        context.getResources().getString(
                                R.string.secretary_call_plan_phone_no_remain),
                        3, 0, 109, phoneNumber);
                BroadcastActions.sendBroadcast("action_update_secretary", context);
            } else if (111 == type || 112 == type) {
                phoneNumber = intent.getStringExtra("phoneNumber");
                if (111 == type) {
                    SecretaryDao
                            .insertSecretary(
                                    context,
                                    context.getResources().getString(
                                            R.string.secretary_msg_not_open_voice_mail_and_in_contacts),
                                    3, 0, type,
                                    phoneNumber);
                } else {
                    SecretaryDao
                            .insertSecretary(
                                    context,
                                    context.getResources().getString(
                                            R.string.secretary_msg_not_open_voice_mail_and_not_in_contacts),
                                    3, 0, type,
                                    phoneNumber);
                }
                BroadcastActions.sendBroadcast("action_update_secretary", context);
            } else if (113 == type) {
                phoneNumber = intent.getStringExtra("phoneNumber");
                // The stored text shows the number in display format, while the notification below
                // inserts the raw number.
                String formatedNumber = PhoneNumberUtils.formatDisplay(phoneNumber);
                SecretaryDao.insertSecretary(context, context.getResources().getString(
                        R.string.secretary_virtual_phone_out_date, formatedNumber),
                        3, 0, type, phoneNumber);
                BroadcastActions.sendBroadcast("action_update_secretary", context);

            } else if (120 == type || 119 == type) {
                giftName = intent.getStringExtra("giftName");
                friendName = intent.getStringExtra("friendName");
                long id = SecretaryNotifier.sendGiftNotice(context, type, giftName, friendName);
                if (-1 != id) {
                    BroadcastActions.sendBroadcast("action_update_secretary", context);
                }
            } else if (123 == type || 130 == type) {
                nameParams = intent.getStringExtra("nameParams");
                long id = SecretaryNotifier.sendNumberFailedNotice(context, type, nameParams);
                if (-1 != id) {
                    BroadcastActions.sendBroadcast("action_update_secretary", context);
                }

            } else {

                long id = SecretaryNotifier.sendSecretaryMessage(context, type);
                if (-1 != id) {
                    BroadcastActions.sendBroadcast("action_update_secretary", context);
                }
            }

            // The ringtone plays for every handled type while the switch is on, even for types
            // that never post a notification.
            if (SecretaryNotifier.isSecretarySwitchOn(context)) { // play the
                // Default
                // Ringtone
                RingtoneHelper helper = new RingtoneHelper();
                try {
                    helper.playDefaultRingtone(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // These types are stored only and never produce a system notification.
            if (type != 104 && type != 1 && type != 2 && type != 3 && type != 4 && type != 6
                    && type != 7 && type != 8 && type != 102) {

                boolean isNotification = false;
                // These types notify whenever the lock flag allows, regardless of the notice
                // switch.
                if (type == 5 || type == 101 || 120 == type || 119 == type || 121 == type
                        || 122 == type || 123 == type || 124 == type || 126 == type
                        || 125 == type || 127 == type || 128 == type || 129 == type) {
                    isNotification = true;
                }

                // These types notify only while the notice switch is on. A type in neither list,
                // such as 130, stays false and is stored without a notification.
                if (type == 103 || type == 105 || type == 106 || type == 109 || type == 110
                        || 111 == type || 112 == type || 113 == type || 114 == type
                        || 115 == type || 117 == type) {
                    isNotification = SecretaryNotifier.isSecretarySwitchOn(context);
                }

                // This result is only logged; the decision below uses ScreenLockouter.suppressLock
                // instead.
                boolean isBackground = AppStateUtil.isAppRunningForeground(context, "slm");
                Logger.debug("slm", "isInBackground " + (isBackground ? 1 : 0) + " isNotification = "
                        + isNotification + " Lockouter.isInBackground = "
                        + ScreenLockouter.suppressLock);

                // 需要通知并且在后台才弹出通知栏
                if (isNotification && ScreenLockouter.suppressLock) {
                    Logger.debug("slm", "SecretaryReceiver 222");
                    String content = "";

                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification.Builder builder = new Notification.Builder(context);
                    // In hide mode the icon is blank, the ticker is a generic text and the content
                    // title is left null.
                    boolean hideMode = SecuritySettings.isHideMode(context);
                    String notificationTitle = context.getString(R.string.cysano);
                    if (hideMode) {
                        builder.setSmallIcon(R.drawable.welcome_blank_icon32);
                        builder.setTicker(context
                                .getString(R.string.kexin_pushmsg_message_receivemsg));
                    } else {
                        builder.setSmallIcon(R.drawable.msg_notification_icon);
                        builder.setTicker(context.getString(R.string.kexin_pushmsg_secretary,
                                notificationTitle));

                    }

                    builder.setWhen(System.currentTimeMillis());
                    // Green light, 1000 ms on and 500 ms off, which takes effect because
                    // FLAG_SHOW_LIGHTS is set below.
                    builder.setLights(0xff00ff00, 1000, 500);

                    Intent it = new Intent(context, SecretaryStartActivity.class);
                    it.putExtra("type", type);
                    Log.e("slm", "receive type=" + type);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes every notice share one
                    // PendingIntent, so the latest type extra replaces earlier ones.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, it,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // Types with parameters format their own text, and all others fall back to the
                    // stored text for the type from SecretaryNotifier.getSecretaryMessage.
                    if (105 == type) {
                        content = context.getResources().getString(
                                R.string.secretary_msg11_virtual_number_trial_last_7_days,
                                phoneNumber, days);
                    } else if (106 == type) {
                        content = context.getResources().getString(
                                R.string.secretary_msg11_virtual_number_calling_plan_last_days,
                                phoneNumber, days);
                    } else if (113 == type) {
                        content = context.getResources().getString(
                                R.string.secretary_virtual_phone_out_date, phoneNumber);
                    } else if (117 == type) {
                        content = context.getResources().getString(
                                R.string.secretary_msg13_applock_root_push);
                    } else if (115 == type) {
                        content = context.getResources().getString(
                                R.string.secretary_msg13_applock_unroot_push);
                    } else if (120 == type || 119 == type) {
                        if (120 == type) {
                            content = context.getResources().getString(
                                    R.string.secretary_send_gift_failed, giftName, friendName);
                        } else {
                            content = context.getResources().getString(
                                    R.string.secretary_send_gift_success, giftName, friendName);
                        }
                    } else if (123 == type) {
                        content = context.getResources().getString(R.string.Key_5514_number_failed,
                                nameParams);
                    } else {
                        content = SecretaryNotifier.getSecretaryMessage(context, type);
                    }

                    // Empty text posts nothing; otherwise the text passes through
                    // PushMessageFormatter first.
                    if (!StringUtil.isEmpty(content)) {
                        content = PushMessageFormatter.format(context, content);

                        builder.setContentTitle(hideMode ? null : notificationTitle)
                                .setContentText(content).setContentIntent(pendingIntent);
                        Notification notification = builder.getNotification();
                        // Assigning flags replaces any flags set by the builder, leaving lights on
                        // and removal when tapped.
                        notification.flags = Notification.FLAG_SHOW_LIGHTS
                                | Notification.FLAG_AUTO_CANCEL;
                        // Because the type is the id, a newer notice of the same type replaces the
                        // one shown: two 105 notices for different numbers leave only the second.
                        nm.notify(type, notification);
                    }
                }

            }
        }
    }
}
