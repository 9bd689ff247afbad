/*
 * Turns the 200 ping records collected by CMNetworkQulityMonitor into a grade from 1 to 5.
 * evaluate reads the shared static pingRecords array and fills three figures: round-trip time,
 * arrival jitter and loss rate. getQualityLevel then compares these against fixed thresholds, so
 * evaluate must run first. showPoorNetworkTips is a separate helper that shows a dialog for low
 * grades.
 */
package ws.cysano.im.ui.call.network.qulity;

import android.content.Context;

import java.util.Arrays;

import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class NetworkQualityStats {
    /**
     * -1 means not computed; averageRtt and averageJitter keep -1 when no answered records or no
     * jitter pairs are found.
     */
    public int averageRtt = -1;
    public int averageJitter = -1;
    public float packetLossRate = -1;
    
    enum QualityLevel
    {
        NetworkQuailtyStatus_Invalid(0),
        NetworkQuailtyStatus_1(1),
        NetworkQuailtyStatus_2(2),
        NetworkQuailtyStatus_3(3),
        NetworkQuailtyStatus_4(4),
        NetworkQuailtyStatus_5(5);
        
        private int level;
        private QualityLevel(int level)
        {
            this.level = level;
        }
    }
    public void evaluate()
    {
        int jitterCount = 0;
        int[] jitters = new int[200];
        int[] rtts = new int[200];
        // Index of the latest answered record before i; it stays -1 until one is seen, so the
        // first answered record yields no jitter value.
        int startIndex = -1;
        int rttCount = 0;
        int rttSum = 0;
        int sum = 0;
        for (int i=0; i<200; i++)
        {
            PingRecord pingRecord = CMNetworkQulityMonitor.pingRecords[i];
            if(pingRecord == null) continue;
            
            // Jitter is taken before startIndex moves to i, so record i is compared with the
            // previous answered one. Example: previous answered at index 3 arriving at tick 1000,
            // record 5 arriving at 1100 gives |1100 - 1000 - 2*40| = 20.
            if (startIndex >= 0) {
                if (pingRecord.startTick>0 && pingRecord.responseArrivalTick>0 && CMNetworkQulityMonitor.pingRecords[startIndex]!=null){
                    // deviation of the arrival interval from the 40 ms send interval
                    jitters[jitterCount] = Math.abs(CMNetworkQulityMonitor.pingRecords[i].responseArrivalTick - CMNetworkQulityMonitor.pingRecords[startIndex].responseArrivalTick - (i - startIndex) * 40);
                    sum += jitters[jitterCount];
                    jitterCount ++;
                }
            }
            // A record counts as answered only when both ticks are positive; null or unanswered
            // records count as lost below.
            if(pingRecord.startTick > 0 && pingRecord.responseArrivalTick > 0)
            {
                startIndex = i;
                rttCount++;
                rtts[i] = pingRecord.responseArrivalTick - pingRecord.startTick;
                rttSum += rtts[i];
            }
        }
        
        if(rttCount > 0)
        {
            averageRtt = rttSum / rttCount;
        }
        
        if (jitterCount > 0) {
            Arrays.sort(jitters, 0, jitterCount);
            // average of the first eighth of the sorted values
            int jitterSteps = jitterCount / 8;
            if (jitterSteps > 0) {
                int jitterSum = 0;
                for (int i=0; i<jitterSteps; i++){
                    jitterSum += jitters[i];
                }
                averageJitter = jitterSum / jitterSteps; 
            }
            else averageJitter = sum / jitterCount;
        }
        
        // Example: 180 answered records give (200 - 180) / 200 = 0.1.
        packetLossRate = ((float) (200 - rttCount)) / 200;
        
        Logger.log("CountNetworkQuilty", "_averageRTT = " + averageRtt + " _averagejitter = " + averageJitter + " _packLossRate = " + packetLossRate); 
    }
    
    
    public static void sortArray(int[] array) {
       Arrays.sort(array);
    }
    
    public int getQualityLevel() {
        int netQuality = QualityLevel.NetworkQuailtyStatus_3.level;
        // Invalid applies only while all three still hold -1, that is before evaluate runs,
        // because evaluate always sets packetLossRate between 0 and 1.
        if(averageJitter < 0 && packetLossRate<0 && averageRtt < 0)
        {
            netQuality = QualityLevel.NetworkQuailtyStatus_Invalid.level;
        }
        else
        {
            // Grades are tried best first, and all three limits must hold; loss is compared per
            // thousand. Example: jitter 100, loss 0.05 (50) and RTT 250 miss grade 5 on jitter but
            // meet grade 4. An averageJitter left at -1 passes every jitter limit.
            if(averageJitter <= 80 && packetLossRate * 1000 <= 50 && averageRtt <= 300)
            {
                netQuality = QualityLevel.NetworkQuailtyStatus_5.level;
            }
            else if(averageJitter <= 150 && packetLossRate * 1000 <= 80 && averageRtt <= 400)
            {
                netQuality = QualityLevel.NetworkQuailtyStatus_4.level;
            }
            else if(averageJitter <= 200 && packetLossRate * 1000 <= 120 && averageRtt <= 500)
            {
                netQuality = QualityLevel.NetworkQuailtyStatus_3.level;
            }
            else if(averageJitter <= 550 && packetLossRate * 1000 < 200 && averageRtt < 800)
            {
                netQuality = QualityLevel.NetworkQuailtyStatus_2.level;
            }
            else
            {
                netQuality = QualityLevel.NetworkQuailtyStatus_1.level;
            }
        }
        return netQuality;
    }
    
    public static void showPoorNetworkTips(Context context, int netQuality){
    	// Shows the tip for grades 2 and 1, and also for 0 (Invalid).
    	if(netQuality <= 2){
 		   MessageDialog messageDialog = new MessageDialog(context);
 		   messageDialog.setTitle(R.string.Key_5000_call_poor_network_tips_title);
 		   messageDialog.setMessage(R.string.Key_5001_call_poor_network_tips_content);
 		   messageDialog.setSinglePositiveButton(R.string.ok,null);
 		   messageDialog.show();
 	   }
    }
}
