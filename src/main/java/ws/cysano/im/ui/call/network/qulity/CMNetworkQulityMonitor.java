/*
 * Drives a short burst of network-quality probing for calls. startNetworkQualityAlarm starts a
 * timer that fires a pending broadcast back at this receiver every 40 ms. Each onReceive sends one
 * UDP ping and advances the shared count. When the count reaches 200, a one-shot task three
 * seconds later has NetworkQualityStats grade the shared pingRecords array and broadcasts the
 * grade. It then calls cancelNetworkQualityAlarm, which stops the timer and resets the count and
 * records for the next run.
 */
package ws.cysano.im.ui.call.network.qulity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.Logger;


/**
 * Receives the repeating 40 ms tick. Each tick sends one UDP ping, and the 200th tick schedules
 * the quality evaluation. All state is static and shared with NetworkQualityStats.
 */
public class CMNetworkQulityMonitor extends BroadcastReceiver{
    /**
     * Number of pings sent since the last reset; it is also passed as the second argument of each
     * ping request.
     */
    public static int pingCount = 0;
    /**
     * Fixed at 200 slots, which NetworkQualityStats reads by index; an empty slot counts there as
     * a lost ping.
     */
    public static PingRecord[] pingRecords = new PingRecord[200];
    public static PendingIntent pendingIntent;
    /**
     * Guards start so repeated calls never create a second timer, and guards cancel so it acts
     * only once per run.
     */
    public static boolean alarmStarted = false;
    private static Timer alarmTimer;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Ticks that arrive while this check fails send nothing and do not advance pingCount.
        if(AppLaunchUtil.isGaActive(context) == false)
        {
            return;
        }
        Jucore jucore = Jucore.getInstance();
        jucore.getVirtualNumberInst().SendUDPPingRequest("", pingCount, 80);
        pingCount ++;
        // True only when pingCount is exactly 200. Ticks keep arriving during the three-second
        // wait and push the count past 200, so the upper bound keeps a second evaluation from
        // being scheduled.
        if(pingCount >= 200 && pingCount < 201)
        {
            Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                public void run() {
                    NetworkQualityStats stats = new NetworkQualityStats();
                    stats.evaluate();
                    int currentNetworkQuailtyStatus = stats.getQualityLevel();
                    Logger.log("CMNetworkQulityMonitor", "currentNetworkQuailtyStatus = " + currentNetworkQuailtyStatus);
                    Bundle bundle = new Bundle();
                    bundle.putInt("NetworkQulity", currentNetworkQuailtyStatus);
                    BroadcastActions.sendBroadcast(BroadcastActions.actionPrivateCallSignal,context, bundle);
                    // Runs on the Timer thread. Resetting here sets pingCount to 0 and replaces
                    // pingRecords, so the next start measures into a fresh array.
                    cancelNetworkQualityAlarm();
                }
            }, 3000);
        }
    }
    public static void startNetworkQualityAlarm(Context context)
    {
        if(alarmStarted == false)
        {
            alarmStarted = true;
            Logger.log("CMNetworkQulityMonitor", "startNetworkQulityAlarm");
            Intent intent = new Intent(context, CMNetworkQulityMonitor.class);
            intent.setAction("repeating");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);           
  
            
            // The first tick fires immediately, then every 40 ms. The jitter calculation in
            // NetworkQualityStats assumes this 40 ms spacing. The timer does not wake a
            // sleeping device.
            alarmTimer = new Timer();
            alarmTimer.scheduleAtFixedRate(new TimerTask()
            {
                public void run() {
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        Logger.log("CMNetworkQulityMonitor", "tick not sent: " + e);
                    }
                }
            }, 0, 40);
            
        }
    }
    public static void cancelNetworkQualityAlarm(){
        if(alarmStarted == true)
        {
            Logger.log("CMNetworkQulityMonitor","cancelCMNetworkQulityMonitorAlarm");  
            // There is no context parameter, so the service is looked up through AppDataManager.
            // This removes any AlarmManager entry for the pending intent, while the repeating
            // ticks themselves come from alarmTimer, which is stopped below.
            AlarmManager alarm=(AlarmManager)AppDataManager.peekInstance().getContext().getSystemService(Context.ALARM_SERVICE);  
            alarm.cancel(pendingIntent);  
            if (alarmTimer != null) {
                alarmTimer.cancel();
                alarmTimer = null;
            }
            pingCount = 0;
            pingRecords = new PingRecord[200];
            alarmStarted = false;
        }
    }
    
}
