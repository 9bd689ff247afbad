/*
 * Holds the session's circles in memory and keeps them in step with CircleDao, CircleMemberDao and
 * the group notifiers. The list is indexed by rowId in friendsById, while findById scans by
 * circleId, so each lookup takes a different id. updateOrAddFriend merges a server group into the
 * database and adds it to memory only when the current user is the creator. Every boolean method
 * here returns a fixed value, except detachFriend, which returns false for null.
 */
package ws.cysano.im.model.friends;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.GroupRecommendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.notify.ChatActionSender;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.ui.chat.adapter.CircleHandler;

/**
 * Keeps the circle list of the current session in memory, indexed by row id, and provides
 * the methods to update and delete circles.
 */

public class FriendListCache extends ArrayList<Circle> {
    Context context;
    /**
     * Keyed by rowId, the local database row id, not by circleId. getById and findById therefore
     * take different ids.
     */
    private HashMap<Long, Circle> friendsById = new HashMap<Long, Circle>();

    public FriendListCache(Context context) {
        this.context = context;
    }

    /**
     * Loads the circles from the database into this list and indexes them.
     */
    public boolean indexAll(FriendList friendList) {
        // Each loaded circle is indexed by rowId. The FriendList argument is not read.
        CircleDao.loadCircles(this, context);
        for (Circle friend : this) {
            putIndex(friend);
        }
        return true;
    }

    public Circle getById(long circleId) {
        return friendsById.get(circleId);
    }

    /**
     * Finds the circle with the given circle id in this list.
     */
    public Circle findById(long circleId) {
        Circle friend;
        for (Iterator<Circle> iterator = this.iterator(); iterator.hasNext(); ) {
            friend = iterator.next();
            if (friend.circleId == circleId) {
                return friend;
            }
        }
        return null;
    }

    /**
     * If a circle with the given id is stored, updates it in the database and, when the creator
     * is the current user, in this list; otherwise inserts it into the database and this list.
     */

    public boolean updateOrAddFriend(String circleName, long circleId, long updateTime, long authorityId, int creator, Vector<GroupContact> mContacts) {
        int uid = AppDataManager.peekInstance().getCurrentUserId();

        Circle friend = CircleDao.getCircle(circleId, context);
        if (friend != null) {
            friend.circleName = circleName;
            friend.circleId = circleId;
            // memberCount receives authorityId and sortType receives creator. deleteFriend and
            // hasIncomingRequest later compare memberCount with the current user id.
            friend.memberCount = authorityId;
            friend.sortType = creator;
            friend.updateTime = updateTime;
            CircleDao.updateCircle(friend, context);
            if (uid == creator) {
                // For the creator, a circle already in memory is updated in place and stays a
                // separate object from the database copy. Otherwise the database copy itself is
                // added and indexed.
                Circle cached = this.findById(circleId);
                if (cached == null) {
                    friend.circleName = circleName;
                    friend.circleId = circleId;
                    friend.memberCount = authorityId;
                    friend.sortType = creator;
                    friend.updateTime = updateTime;
                    this.add(friend);
                    putIndex(friend);
                } else {
                    cached.circleName = circleName;
                    cached.circleId = circleId;
                    cached.memberCount = authorityId;
                    cached.sortType = creator;
                    cached.updateTime = updateTime;
                }
            }
            // Members are synced whether or not the circle is kept in memory.
            friend.updateMembers(friend, mContacts, creator, context);
        } else {
            long userId = AppDataManager.peekInstance().getCurrentUser().userId;
            int ct = 0;
            // Type code 1 marks a circle owned by someone else. For example, authorityId 42 with
            // current userId 7 gives 1, while 0 or 7 gives 0. hasIncomingRequest looks for code 1.
            if (authorityId != 0 && authorityId != userId) {
                ct = 1;
            }
            // The insert supplies the rowId. updateCircle then writes circleId, owner, creator and
            // time, which insertCircle does not take.
            long friendRowId = CircleDao.insertCircle(circleName, ct, context);
            Circle result = new Circle(friendRowId, circleName);
            result.circleName = circleName;
            result.circleId = circleId;
            result.memberCount = authorityId;
            result.circleTypeCode = ct;
            result.sortType = creator;
            result.updateTime = updateTime;
            CircleDao.updateCircle(result, context);
            // Circles created by someone else go only to the database, so getById and findById
            // will not find them.
            if (uid == creator) {
                this.add(result);
                putIndex(result);
            }
            result.addMembers(result, mContacts, creator, context);
        }
        return true;
    }

    public long addCircle(String circleName) {
        // Inserted with type code 0 and no circleId set; the returned rowId is the key for
        // getById.
        long rowId = CircleDao.insertCircle(circleName, 0, context);
        Circle circle = new Circle(rowId, circleName);
        this.add(circle);
        putIndex(circle);
        return rowId;
    }

    public boolean putIndex(Circle circle) {
        friendsById.put(circle.rowId, circle);
        return true;
    }

    public void addMembers(Circle friend, List<Long> members) {
        long[] data1Array = toLongArray(members);
        // toLongArray returns null for a null or empty list, so nothing is notified or written.
        if (data1Array != null && data1Array.length > 0) {
            final CircleHandler mCircleHandler = new CircleHandler(context);
            mCircleHandler.notifyCircleChanged(data1Array, friend.circleId);
            // The circle change is announced before the member rows are written.
            notifyMembers(friend, members);
        }
    }

    public void notifyMembers(Circle friend, List<Long> members) {
        if (members != null && members.size() > 0) {
            Friend tmpFriend;
            FriendList friends = AppDataManager.peekInstance().getFriends();
            for (Long member : members) {
                // Members are user ids. An id with no matching friend is skipped without a member
                // row.
                tmpFriend = friends.findByUserId(member);
                if (tmpFriend == null)
                    continue;
                CircleMemberDao.addMember(friend.circleId, tmpFriend.kID, tmpFriend.userId, tmpFriend.getName(), context);
            }
        }
    }

    public boolean deleteFriend(Circle friend) {
        long userId = AppDataManager.peekInstance().getCurrentUser().userId;
        // With memberCount 0 no network step runs and only local data is removed. The owner
        // deletes the circle for all members. Anyone else quits the group and sends signal 30 to
        // each member id.
        if (friend.memberCount != 0) {
            if (friend.memberCount == userId) {
                long[] deleteWho = CircleMemberDao.getData1Array(friend.circleId, context);
                CircleHandler circleHandler = new CircleHandler(context);
                circleHandler.deleteCircle(deleteWho, friend.circleId);
            } else {
                GroupManager.quitGroup(friend.circleId);
                long[] deleteWho = CircleMemberDao.getData1Array(friend.circleId, context);
                CircleHandler circleHandler = new CircleHandler(context);
                circleHandler.removeCircleLocally(friend.circleId);
                if (deleteWho != null) {
                    for (long id : deleteWho) {
                        ChatActionSender.sendSignalType30(id);
                    }
                }
            }
        }
        // Albums, the circle row and the memory entries are removed in every case, and the method
        // still returns false.
        AlbumDataDao.deleteChatAlbum(friend.circleId, context);
        AlbumDataDao.deleteCallAlbum(friend.circleId, context);
        CircleDao.deleteCircle(friend, context);
        this.remove(friend);
        this.friendsById.remove(friend.rowId);
        return false;
    }

    public boolean removeById(long circleId) {
        Circle friend = this.findById(circleId);
        if (friend != null) {
            this.remove(friend);
            this.friendsById.remove(friend.rowId);
        }

        // Lookup is by circleId. The database row is deleted only if it exists, but the local
        // removal and clearGroup always run.
        Circle mChatData = CircleDao.getCircle(circleId, context);
        if (mChatData != null) {
            CircleDao.deleteCircleById(circleId, context);
        }
        CircleHandler circleHandler = new CircleHandler(context);
        circleHandler.removeCircleLocally(circleId);
        GroupManager.clearGroup(circleId);
        return false;
    }

    public boolean clearAll(int uid) {
        // Memory is cleared only when the database delete reports success. Member rows are deleted
        // for the circles held in memory at that moment.
        if (CircleDao.deleteCirclesByAuthority(uid, context)) {
            List<Long> delWho = new ArrayList<Long>();

            for (Circle f : this) {
                delWho.add(f.circleId);
            }
            CircleMemberDao.deleteMembers(delWho, context);

            this.clear();
            this.friendsById.clear();
        }
        return false;
    }

    public void transferMessages(final long fromWho, long toWho) {
        long[] transferWho = {toWho};
        // fromWho is used as a circle id. Its members are read before toWho's member row is
        // deleted, so the transfer notice still includes toWho.
        long[] members = CircleMemberDao.getData1Array(fromWho, context);
        if (transferWho != null && transferWho.length > 0) {
            final CircleHandler mCircleHandler = new CircleHandler(context);
            GroupManager.notifyMemberTransfer(fromWho, members, transferWho, null);
            // After the notice, toWho is added through the circle handler. Its member row and the
            // recommendations fromWho made for it are then removed.
            mCircleHandler.addFriendToCircle(fromWho, toWho);
        }
        CircleMemberDao.deleteMember(fromWho, toWho, context);
        GroupRecommendDao.deleteRecommendedByRecommender(fromWho, toWho, context);
    }

    private long[] toLongArray(List<Long> list) {
        FriendList friends = AppDataManager.peekInstance().getFriends();
        long[] roomNums = null;
        if (list != null && list.size() > 0) {
            roomNums = new long[list.size()];
            for (int i = 0; i < list.size(); i++) {
                // Unboxing throws NullPointerException if the list holds a null element.
                roomNums[i] = list.get(i);
            }
        }
        return roomNums;
    }

    /**
     * Saves the given circle; returns false when it is null.
     */
    public boolean detachFriend(Circle friend) {
        if (friend == null) {
            return false;
        }
        friend.save(context);
        return true;
    }

    /**
     * Checks whether a circle created by another user still has type code 1.
     */
    public boolean hasIncomingRequest() {
        // Compares memberCount as the owner id with the current user's id. Circles with
        // memberCount 0 never count.
        long userId = AppDataManager.peekInstance().getCurrentUser().userId;
        for (Circle f : this) {
            if (f.memberCount != 0 &&
                    f.memberCount != userId &&
                    f.circleTypeCode == 1) {
                return true;
            }
        }
        return false;
    }
}
