/*
 * Runs periodic background work driven by a repeating alarm. startGlobalAlarm schedules broadcasts
 * to this receiver, and each onReceive records the current time in preferences. When a logged-in
 * AppDataManager exists, it also resumes message dispatch, retries unfinished purchases, and sends
 * and applies every pending message deletion. The static alarmIntent links the two static methods:
 * startGlobalAlarm stores the PendingIntent, and cancelGlobalAlarm cancels whatever was stored by
 * the most recent start.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.purchase.billing.PurchaseManager;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.Logger;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Written by startGlobalAlarm and read by cancelGlobalAlarm, so that AlarmManager.cancel
     * receives the same PendingIntent that was scheduled.
     */
    public static PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {

        // When AppLaunchUtil.isGaActive returns false, the tick does nothing at all, not even the
        // timestamp write below.
        if (AppLaunchUtil.isGaActive(context)) {
            // Stores epoch milliseconds as a decimal string, refreshed on every active tick.
            PreferenceKeys.putString2("cysano_app_normal_running_time_mark", new Date().getTime() + "", context);
            // peekInstance can return null, which the next check handles by skipping all session
            // work.
            AppDataManager appDataManager = AppDataManager.peekInstance();

            if (appDataManager != null && appDataManager.isLoggedIn == true) {
                MessageDispatcher.resumeIfPaused();
                PurchaseManager.finishPendingPurchase(context);
                PurchaseManager.checkUnfinishedAndroidPay(context);
                // delete msg
                HashMap<Long, List<Long>> msgMap = ChatGroupMessageTableOperation.getNeededDeleteMsg(context);
                Iterator iter = msgMap.keySet().iterator();
                while (iter.hasNext()) {
                    Long key = (Long) iter.next();
                    List<Long> msgs = msgMap.get(key);
                    // For each pending message, in this order: send the delete, set isDelete to 10
                    // on the row for that kexinId, remove album rows tied to the message, and
                    // broadcast two UI refreshes. The broadcasts happen per message, so n pending
                    // messages produce 2n broadcasts.
                    for (Long msgId : msgs) {
                        Logger.log("AlarmReceiver", "msgId = " + msgId);
                        MsgSendUtil.sendDeleteMsg(key, msgId);
                        Logger.log("After 5 min delete in AlarmReceiver", "kexinId = " + key + " msgId = " + msgId);
                        ChatGroupMessageTableOperation.updateIsDeleteByKexinId(context, msgId, 10, key);
                        Logger.log("AlarmReceiver", "delete msgId = " + msgId);
                        AlbumDataDao.deleteAlbumsByMsgId(msgId, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateFriendsUnreadMsg, context);
                    }
                }
            }

        }
    }

    public static void startGlobalAlarm(Context context) {
        Logger.log("AlarmReceiver", "startGlobelAlarm");
        Intent alarmIntent2 = new Intent(context, AlarmReceiver.class);
        alarmIntent2.setAction("repeating");
        // The broadcast targets this class with action "repeating", request code 0 and no flags.
        alarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent2, 0);
        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device. With this setup
        // the first tick is now + 5000 ms, and later ticks follow every 120000 ms (2 * 60 * 1000).
        long firstTime = SystemClock.elapsedRealtime();
        firstTime += 1000 * 5;// 5秒后第一次执行
        AlarmManager am = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        // 每隔2分钟启动一次
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, 2 * 60 * 1000, alarmIntent);
    }

    public static void cancelGlobalAlarm() {
        Logger.log("AlarmReceiver", "cancelGlobelAlarm");
        // The context comes from AppDataManager.peekInstance(), so an instance must exist when
        // this is called.
        Context context = AppDataManager.peekInstance().getContext();
        AlarmManager am = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        am.cancel(alarmIntent);
    }

}
