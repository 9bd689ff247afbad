/*
 * Backs up and migrates the friend list. reset empties the cloud friend table. exportData fills a
 * FriendList with confirmed friends from the local database and inserts it into that table.
 * migrateProfile loads friends from one database path and saves them to another.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import ws.cysano.im.backup.FriendCloudTable;
import ws.cysano.im.database2.FriendTable;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.friends.FriendList;

public class ProfileSyncHelper {

    public static void reset() {
        FriendCloudTable.deleteFriendList();
    }

    public static void exportData(Context context) {
        FriendList friendList = new FriendList();
        FriendDao.loadConfirmedFriends(friendList, context);
        FriendCloudTable.insertFriendList(friendList);
    }

    public static void migrateProfile(String fromPath, String toPath) {
        FriendTable.saveFriends(FriendTable.loadFriends(fromPath), toPath);
    }
}
