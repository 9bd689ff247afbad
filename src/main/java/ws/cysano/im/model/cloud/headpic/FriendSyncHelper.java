/*
 * Moves circle data between the circle database, a cloud backup table and database files given by
 * path. reset clears the cloud circle, temp circle and member lists. exportData writes circles
 * with hidden flag 0 as circles plus members, and circles with flag 1 through the temp-circle
 * insert. migrateFriends copies circles, members and temp entries from one path to another.
 * getFriendExtraById reads one circle's memberCount.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.util.ArrayList;

import ws.cysano.im.backup.CircleCloudTable;
import ws.cysano.im.database2.CircleTable;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.notify.GroupProfile;

public class FriendSyncHelper {

    public static void reset() {
        CircleCloudTable.deleteCircleList();
        CircleCloudTable.deleteTempCircleList();
        CircleCloudTable.deleteCircleMemberList();
    }

    public static void exportData(Context cx) {
        // Only hidden values 0 and 1 are fetched, so circles with any other value are not
        // exported.
        ArrayList<Circle> circleList = CircleDao.getCirclesByHidden(cx, 0);
        ArrayList<Circle> testCircleLst = CircleDao.getCirclesByHidden(cx, 1);

        // The circle list is inserted first; then each circle's members are fetched by circleId
        // and stored together with that circle.
        CircleCloudTable.insertCircleList(circleList);
        for (Circle c : circleList) {
            ArrayList<GroupProfile> memberList = CircleMemberDao.getMembersByCId(c.circleId, cx);
            CircleCloudTable.insertCircleMemberList(c, memberList);
        }
        for (Circle c : testCircleLst) {
            ArrayList<GroupProfile> testmemberList = CircleMemberDao.getMembersByCId(c.circleId, cx);
            CircleCloudTable.insertTempCircleList(c, testmemberList);
        }
    }

    public static void migrateFriends(String fromPath, String toPath) {
        ArrayList<Circle> circList = CircleTable.loadFriendCircles(fromPath);
        ArrayList<GroupProfile> mflist = CircleTable.loadCircleMembers(fromPath);
        ArrayList<GroupProfile> tlist = CircleTable.loadTempCircles(fromPath);

        CircleTable.saveFriendCircles(circList, toPath);
        CircleTable.saveCircleMembers(mflist, toPath);
        // Temp circle entries are saved with the same call as the members, into the same target
        // path.
        CircleTable.saveCircleMembers(tlist, toPath);
    }


    /**
     * Scans the circles in order and returns the memberCount of the first circle whose circleId
     * equals friendId. A null list or no match returns 0, the same value as a circle with no
     * members.
     */
    public static long getFriendExtraById(long friendId, String dbPath) {
        ArrayList<Circle> circList = CircleTable.loadFriendCircles(dbPath);
        if (circList != null) {
            for (Circle c : circList) {
                if (c.circleId == friendId) {
                    return c.memberCount;
                }
            }
        }
        return 0;
    }
}
