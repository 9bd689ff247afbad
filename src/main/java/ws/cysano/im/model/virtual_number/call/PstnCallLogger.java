/*
 * Saves the current PSTN call, held in the shared AppDataManager, into the private call history
 * and tells the app by broadcast. onCallHistoryChanged skips one round when broadcastSuppressed is
 * set and clears the flag. Otherwise it passes the call to saveCallHistory and then broadcasts a
 * history-update action limited to the app's own package. saveCallHistory maps the call's mode and
 * code to a history state and builds a HistoryBean. It inserts the bean only when the call's
 * createdTime differs from the last one stored, and sends a group message for state 0.
 */
package ws.cysano.im.model.virtual_number.call;

import android.content.Intent;

import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.protocol.records.SessionRecord;
import ws.cysano.im.model.virtual_number.dispatch.GroupMessageSender;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class PstnCallLogger
{
    /**
     * Static flag shared by all instances: setting it true makes the next onCallHistoryChanged do
     * nothing, and that call resets it to false.
     */
    public static boolean broadcastSuppressed = false;

    public void onCallHistoryChanged()
    {
        if (broadcastSuppressed)
        {
            broadcastSuppressed = false;
        }
        else
        {
            SessionRecord pstnCall = AppDataManager.peekInstance().pstnCall;
            if (pstnCall != null)
            {
                saveCallHistory(pstnCall);
                Intent it = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
                it.setPackage(AppDataManager.peekInstance().getContext().getPackageName());
                AppDataManager.peekInstance().getContext().sendBroadcast(it);
            }
        }
    }

    public void saveCallHistory(SessionRecord pstnCall)
    {
        // Code 1 sends the package-details broadcast before the user lookup, so it goes out even
        // when the lookup below aborts.
        if (pstnCall.code == 1)
        {
            Intent it = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
            it.setPackage(AppDataManager.peekInstance().getContext().getPackageName());
            AppDataManager.peekInstance().getContext().sendBroadcast(it);
        }
        // The history row belongs to the user whose private number matches the call's hostName.
        // Without a match nothing is saved and no group message is sent.
        String userId = PrivateNumberTableOperation.findUserIdByPhoneNumber(pstnCall.hostName);
        if (StringUtil.isEmpty(userId))
        {
            Logger.log("PSTNCallLog", "abort -- uiserId empty");
            return;
        }

        // Mode 1 with code 1 gives 3, and mode 1 with any other code keeps 2. Mode 2 gives 0, 1 or
        // 4 for codes 0, 1 and 2, and -1 otherwise. Any other mode gives -1. Only states 3 and 1
        // fire the "pstncall" event.
        int historyType = 2;
        if (pstnCall.mode == 1)
        {
            if (pstnCall.code == 1)
            {
                historyType = 3;

                AppEventTracker.trackAppsFlyerEvent("pstncall");
            }
        }
        else if (pstnCall.mode == 2)
        {
            if (pstnCall.code == 0)
            {
                historyType = 0;
            }
            else if (pstnCall.code == 1)
            {
                historyType = 1;
                AppEventTracker.trackAppsFlyerEvent("pstncall");
            }
            else if (pstnCall.code == 2)
            {
                historyType = 4;
            }
            else
            {
                historyType = -1;
            }
        }
        else
        {
            historyType = -1;
        }

        HistoryBean history = new HistoryBean();
        history.areaCode = pstnCall.protocol;
        history.dialNumber = pstnCall.hostName;
        history.countryCode = pstnCall.flags;
        history.rawNumber = pstnCall.token;
        history.state = historyType;
        // callTime holds the time elapsed since createdTime, and duration holds createdTime
        // itself. For example, createdTime 1000 read at 61000 gives callTime 60000 and duration
        // 1000.
        history.callTime = System.currentTimeMillis() - pstnCall.createdTime;
        history.duration = pstnCall.createdTime;

        // the same call is only written once
        if (pstnCall.createdTime != AppDataManager.peekInstance().lastCallStartTime)
        {
            // Storing this start time blocks a second insert when the same call is saved again.
            // Only the latest start time is kept, so an older call arriving again would be
            // inserted.
            AppDataManager.peekInstance().lastCallStartTime = pstnCall.createdTime;
            Logger.log("PSTNCallLog", "insert call log,userId:" + userId + ", type:" + historyType + ", countryCode:" + history.countryCode + ", startTime:"
                + history.duration);

            PrivateHistoryTable.insertHistory(userId, history);
        }

        if (historyType == 0)
        {
            // Runs for state 0 (mode 2, code 0) whether or not the row was inserted above.
            GroupMessageSender.sendGroupMessage(history.rawNumber, history.dialNumber, userId);
        }
    }
}
