/*
 * Copies call history between two database files given by path. migrateContacts loads VoIP call
 * logs and history friends from the source and saves each list to the target with one call per
 * list. migrateHistory loads call history and virtual number history, then inserts them into the
 * target one record at a time.
 */
package ws.cysano.im.model.cloud.headpic;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database2.CallHistoryDao;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.privatenumber.bean.HistoryBean;

public class ContactSyncHelper {

    public static void migrateContacts(String fromPath, String toPath) {
        List<CallRecord> callRecords = CallHistoryDao.loadVoipCallLogs(fromPath);
        ArrayList<Friend> virtualList = CallHistoryDao.loadHistoryFriends(fromPath);
        CallHistoryDao.saveCallHistory(callRecords, toPath);
        CallHistoryDao.saveVirtualNumberHistory(virtualList, toPath);
    }

    public static void migrateHistory(String fromPath, String toPath) {
        // Unlike the other loads, this one receives both the source and target paths.
        List<CallRecord> all = CallHistoryDao.loadCallHistory(fromPath, toPath);
        List<HistoryBean> blockHistory = CallHistoryDao.loadVirtualNumberHistory(fromPath);
        for (CallRecord callRecord : all) {
            CallHistoryDao.insertCallLog(callRecord, toPath);
        }
        for (HistoryBean hisBean : blockHistory) {
            CallHistoryDao.insertHistoryBean(hisBean, toPath);
        }
    }
}
