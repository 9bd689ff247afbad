/*
 * Sets up to three wall-clock alarms per virtual number, at 3, 2 and 1 days before expiry. Each
 * alarm broadcasts expireAction, which PhoneExpireAlarmReceiver checks for. scheduleAlarms joins
 * the stored plan records with the given phone items by number and skips time points that the
 * record's getEndTime has already reached. scheduleAlarm builds and registers each broadcast.
 */
package ws.cysano.im.model.virtual_number.pushalert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.database3.VirtualNumberDao;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.virtualnumber.state.CallPlanUsage;
import ws.cysano.im.util.Logger;

/**
 * 给到期的号码设定系统闹钟 ,每个到期的提醒设定一个，每个提醒设置三个具体的时刻（ 3天 2天 1天）
 */
public class PhoneExpireAlarmScheduler {

    /**
     * The receiver ignores broadcasts with any other action.
     */
    public static String expireAction = "ACTION_PHONE_EXPIRE_PUSH_ALARM";

    public void scheduleAlarms(Collection<PrivatePhoneItemOfMine> pns) {
        ArrayList<CallPlanUsage> calleds = VirtualNumberDao.listAll();
        long curTime = System.currentTimeMillis();
        for (CallPlanUsage callPlan : calleds) {
            long deadline =callPlan.getEndTime();
            String phoneNumber = callPlan.getPhone();
            int calledLimit = callPlan.getUsedCount();
            int calledTimeLimit = callPlan.getTotalCount();
            PrivatePhoneItemOfMine suitable = null;
            for (PrivatePhoneItemOfMine pn : pns) {
                // The first item with an equal number wins, and plans with no matching item get no
                // alarms.
                if(phoneNumber.equals(pn.phoneNumber)){
                    suitable = pn;
                    break;
                }
            }
            if (suitable != null) {
                long expireTime = (long) suitable.expireTime;

                // A day is 86,400,000 ms, and the 1L keeps the arithmetic in long.
                long p1 = expireTime - 1L * 24 * 60 * 60 * 1000; // 1天前的时间点
                long p2 = expireTime - 2L * 24 * 60 * 60 * 1000; // 2天前的时间点
                long p3 = expireTime - 3L * 24 * 60 * 60 * 1000; // 3天前的时间点
                String displayNumber = PhoneNumberUtils.formatDisplay(phoneNumber);
                // getEndTime is used as the last reminder time. If it falls between p3 and p2,
                // only the 2- and 1-day alarms are set; at or after p1, none are.
                if(deadline < p3){
                    // The first argument, taken from getTotalCount, becomes the id extra and the
                    // request-code base.
                    scheduleAlarm(calledTimeLimit,3,p1,p2,p3,displayNumber,expireTime);
                    scheduleAlarm(calledTimeLimit,2,p1,p2,p3,displayNumber,expireTime);
                    scheduleAlarm(calledTimeLimit,1,p1,p2,p3,displayNumber,expireTime);
                }else if(deadline >= p3 && deadline < p2){
                    scheduleAlarm(calledTimeLimit,2,p1,p2,p3,displayNumber,expireTime);
                    scheduleAlarm(calledTimeLimit,1,p1,p2,p3,displayNumber,expireTime);
                }else if(deadline >= p2 && deadline < p1){
                    scheduleAlarm(calledTimeLimit,1,p1,p2,p3,displayNumber,expireTime);
                }else{
                    Logger.log("PhoneNumberExpireAlarm", "phoneNumber = " + displayNumber
                            + " no set system alarm!!! p1 = " + p1 + " pushPreviousAlarmTime = " + deadline);
                }
            }
        }
    }

    /**
     * 给 电话号码前 1天2天3天 发送的预告
     * 
     * @param p1
     * @param p2
     * @param p3
     * @param phoneNumber
     */
    private void scheduleAlarm(int id, int sendWhich, long p1, long p2, long p3, String phoneNumber,long expire) {
        Intent intent = new Intent(expireAction);
        intent.putExtra("phoneNumber", phoneNumber);
        // 3 表示过期前三天的提醒
        // 2 表示过期前两天的提醒
        // 1 表示过期前一天的提醒
        intent.putExtra("remainDays", sendWhich);
        intent.putExtra("id", id);
        intent.putExtra("pre1TimePoint", p1); // 一天前
        intent.putExtra("pre2TimePoint", p2); // 2天前
        intent.putExtra("pre3TimePoint", p3); // 3天前
        intent.putExtra("expireTime", expire);
        Context context = AppDataManager.peekInstance().getContext();
        // Request code 10 * id + sendWhich gives 53 for id 5 at 3 days. With FLAG_UPDATE_CURRENT,
        // rescheduling the same reminder updates its extras, and set() with an equal PendingIntent
        // replaces the earlier alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 10 * id + sendWhich, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long sendTime = 0; // 发送的通知时间
        if (3 == sendWhich) {
            sendTime = p3;
        } else if (2 == sendWhich) {
            sendTime = p2;
        } else if (1 == sendWhich) {
            sendTime = p1;
        }
        // RTC fires at wall-clock time without waking the device, and set() may deliver late; the
        // receiver drops deliveries outside the window.
        am.set(AlarmManager.RTC, sendTime, pIntent);
        Logger.log("PhoneNumberExpireAlarm", "phoneNumber = " + phoneNumber + " sendWhich = " + sendWhich
                + " triggerTime = " + sendTime);
    }
}
