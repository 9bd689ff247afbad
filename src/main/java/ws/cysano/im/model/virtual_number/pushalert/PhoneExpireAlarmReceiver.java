/*
 * Handles the expiry-reminder broadcasts set by PhoneExpireAlarmScheduler. onReceive reads the
 * reminder day and time points from the intent and chooses the window in which that reminder may
 * fire. notifyIfDue checks the window and the stored last-reminder time, then posts a notification
 * through showNotification. Under local login it instead hands off to the secretary notifier when
 * the background flag is set. Writing the reminder time to the database when notifying is what
 * lets the window check reject a second delivery.
 */
package ws.cysano.im.model.virtual_number.pushalert;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.database3.VirtualNumberDao;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.chat.secretary.SecretaryStartActivity;
import ws.cysano.im.ui.chat.virtualnumber.state.CallPlanUsage;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * 接收号码过期前 3 2 1 天的系统闹钟
 */
public class PhoneExpireAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PhoneExpireAlarmScheduler.expireAction.equals(action)) {
            String phoneNumber = intent.getStringExtra("phoneNumber");
            int id = intent.getIntExtra("id", -1);
            // Missing extras read as -1, and a remainDays outside 1 to 3 matches no branch, so
            // such a broadcast is ignored.
            int remain = intent.getIntExtra("remainDays", -1);
            long p1 = intent.getLongExtra("pre1TimePoint", -1);
            long p2 = intent.getLongExtra("pre2TimePoint", -1);
            long p3 = intent.getLongExtra("pre3TimePoint", -1);
            long expire = intent.getLongExtra("expireTime", -1);

            long curTime = System.currentTimeMillis();
            Logger.log("PhoneExpireAlarmReceiver",
                    "curTime = " + curTime + " phoneNumber = " + phoneNumber + " remain = " + remain + " id = " + id
                            + " p1 = " + p1 + " p2 = " + p2 + " p3 = " + p3 + " expireTime = " + expire);
            if (3 == remain) {
                // Each reminder is valid from its own time point up to the next one: the 3-day
                // reminder covers [p3, p2) and the 2-day reminder covers [p2, p1).
                notifyIfDue(curTime, p3, p2, remain, phoneNumber, id, context);
            } else if (2 == remain) {
                notifyIfDue(curTime, p2, p1, remain, phoneNumber, id, context);
            } else if (1 == remain) {
                // 1 日的闹钟给到号码的实际截至时间
                notifyIfDue(curTime, p1, expire, remain, phoneNumber, id, context);
            }
        }
    }

    /**
     * Example: expiry T and a 2-day alarm delivered at T-2d+10min, so curTime lies in [T-2d,
     * T-1d). If getEndTime returns T-2.5d, it is below T-2d and a reminder goes out. A delivery
     * after the window closes, or an id with no record, sends nothing.
     */
    public void notifyIfDue(long curTime, long timetoalarm, long deadline, int remain, String phoneNumber, int id,
            Context context) {
        if (curTime >= timetoalarm && curTime < deadline) {
            CallPlanUsage calluse = VirtualNumberDao.findById(id);
            if (calluse != null) {
                // 上次提醒的时间早于本次提醒的时间点才提醒
                long pushPreviousAlarmTime = calluse.getEndTime(); // 上次提醒时间
                // 需要避免多次提醒情况发生。
                if (pushPreviousAlarmTime < timetoalarm) {
                    // The record is looked up by the id extra, but the update below is keyed by
                    // phoneNumber, which is the formatted display number the scheduler put in the
                    // intent.
                    if (!AppDataManager.peekInstance().localLogin) {
                        Logger.log("PhoneExpireAlarmReceiver", "sys alarm ! phoneNumber = " + phoneNumber);
                        // 设定保存这个电话号码已经提醒过了，避免重复提醒
                        VirtualNumberDao.updateColumn("data1", "" + curTime, phoneNumber);
                        // 提示电话号码到期
                        showNotification(context, remain, phoneNumber, id);
                    } else {
                        // Local Login 状态下，如果在后台则小秘书提醒，否则不做提醒
                        if (ScreenLockouter.suppressLock) {
                            Logger.log("PhoneExpireAlarmReceiver",
                                    "local login,in background , call secretary. phonenumber = " + phoneNumber);
                            SecretaryNotifier.checkVirtualNumberAlarms(context);
                        } else {
                            Logger.log("PhoneExpireAlarmReceiver",
                                    "local login, not send notification.call secretary. phonenumber = " + phoneNumber
                                            + " remainDays = " + remain);
                        }
                    }

                } else {
                    Logger.log("PhoneExpireAlarmReceiver",
                            "phonenumber : " + phoneNumber + " have alarmed . preAlarmTime:" + pushPreviousAlarmTime
                                    + " >= firstime : " + timetoalarm);
                }
            }

        } else {
            Logger.log("PhoneExpireAlarmReceiver",
                    "phonenumber : " + phoneNumber + " " + remain + " not send. currentTime =" + curTime);
        }
    }

    @SuppressLint("NewApi")
    public void showNotification(Context context, int remainDay, String phoneNumber, int code) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        Intent intent = new Intent(context, SecretaryStartActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder share one PendingIntent
        // that simply opens SecretaryStartActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Resources res = context.getResources();
        String msg = res.getString(R.string.secretary_msg11_virtual_number_calling_plan_last_days,
                phoneNumber, remainDay);
        String title = context.getString(R.string.cysano);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // 设置通知标题显示的图标
        builder.setSmallIcon(R.drawable.msg_notification_icon);
        // 设置通知的内容
        builder.setTicker(context.getString(R.string.kexin_pushmsg_secretary, title));

        // The timestamp is set to the epoch, not the post time.
        builder.setWhen(0);

        builder.setAutoCancel(true);

        builder.setContentTitle(title);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(msg));
        builder.setContentIntent(contentIntent);

        // 使用系统提供的默认声音
        builder.setSound(RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // 设置内容
        builder.setContentText(msg);

        Notification notification = builder.build();

        // This matches the alarm request-code formula: id 7 with 2 days left gives 72. Each day's
        // reminder for one id has its own slot, and a repeat replaces it.
        int notificationId = 10 * code + remainDay;
        mNotificationManager.notify(notificationId, notification);
    }
}
