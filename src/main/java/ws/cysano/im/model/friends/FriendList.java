/*
 * Holds one user's friends in memory, with two indexes: kID to Friend and userId to kID. add goes
 * through addIfAbsent, so the list keeps at most one Friend per kID. The indexes are filled
 * separately by indexFriend, addToCache and updateFriend. loadFriends replaces the indexes but
 * does not clear the list before FriendDao fills it. deleteFriend also removes the database row,
 * while removeById changes memory only.
 */
package ws.cysano.im.model.friends;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;

public class FriendList extends ArrayList<Friend> {
	private HashMap<Long, Friend> friendsById = new HashMap<Long, Friend>();
	// using userID to index friend's kID
	private HashMap<Long, Long> kidByUserId = new HashMap<Long, Long>();
	private HashMap<Long, Long> sortIndex = new HashMap<Long, Long>();

	@Override
	public boolean add(Friend object) {
		// Every add, including one made by code that fills this list, deduplicates by kID. It
		// returns true even when a duplicate is skipped.
		return addIfAbsent(object);
	}

	public boolean loadFriends(Context context, int uid) {
		friendsById = new HashMap<Long, Friend>();
		kidByUserId = new HashMap<Long, Long>();
		sortIndex = new HashMap<Long, Long>();
		FriendDao.loadFriendsByAuthority(this, context, uid);
		return true;
	}

	public void indexFriend(Friend friend) {
		// A second friend with the same userId replaces the earlier userId-to-kID mapping.
		this.kidByUserId.put(friend.userId, friend.kID);
		this.friendsById.put(friend.kID, friend);
	}

	public void addToCache(Friend friend) {
		FileLogger.log("FriendList before addFriendToCache， this: %d", size());
		// The index is updated even when addIfAbsent skipped a duplicate. The map then points to
		// the new object while the list still holds the old one.
		this.addIfAbsent(friend);
		indexFriend(friend);
		FileLogger.log("FriendList after addFriendToCache， this: %d", size());
	}
	
	public boolean saveFriend(Friend friend, Context context) {
        if (friend == null) {
            return false;
        }
        int authorityId = AppDataManager.peekInstance().getCurrentUserId();
        if (friend.authorityId != authorityId) {
        	friend.authorityId = authorityId;
        }
        // Marks the friend as new and pins it to the current account before writeDb. writeDb, for
        // example FriendProfile's override, decides whether the cache changes.
        friend.isNew = 1;
        friend.writeDb(context);
        return true;
	}
	
	public boolean removeAllFriends(Context context) {
		while (this.size() > 0) {
			// Each pass deletes index 0. The loop ends only because deleteFriend removes that
			// element from the list.
			deleteFriend(this.get(0), context);
		}
		return true;
	}
	
	/**
	 * Changes memory only, with no database call, and returns true even when the id is unknown.
	 */
	public boolean removeById(long id) {
		Friend friend = getFriendById(id);
		if (friend != null) {
			friendsById.remove(friend.kID);
			kidByUserId.remove(friend.userId);
			this.remove(friend);
        }
		return true;
	}

	public boolean deleteFriend(Friend mFriend, Context context) {
		mFriend.deleteDb(context);
		// The remove result is logged as the text "true" or "false".
		FileLogger.log("friendList delFriend remove: %s", this.remove(mFriend) + "");
		friendsById.remove(mFriend.kID);
		kidByUserId.remove(mFriend.userId);
		return true;
	}

	/**
	 * Refreshes the sort key, updates the database and, for a friend of the current
	 * user, adds the friend to this list and its indexes.
	 * */
	public boolean updateFriend(Friend friend, Context context) {
		if (friend == null) {
			return false;
		} else {
			// replace the sort key
			if (!StringUtil.isEmpty(friend.getName())) {
				friend.sortKey = StringConvertUtil.getConvertedText(friend.getName());
			}
			// update the database
			friend.updateDb(context);

            // check the number of the friend, may be update the number
			friend.getPhoneNumberAndAuthorityId();

			// 如果在自己账户下，那么及时更新当前的聊天列表
			int authorityId = AppDataManager.peekInstance().getCurrentUserId();
			// Friends of another account are updated in the database but are not added to this
			// list or its indexes.
			if (authorityId == friend.authorityId) { 
				this.addIfAbsent(friend);
				friendsById.put(friend.kID, friend);
				kidByUserId.put(friend.userId, friend.kID);
			}
			return true;
		}
	}

	public Friend getFriendById(Long kType) {
		return friendsById.get(kType);
	}

	public Friend findByUserId(long uid) {
		if (this.size() > 0 && kidByUserId != null && kidByUserId.size() > 0) {
			// Two-step lookup: userId gives the kID, and the kID gives the Friend. It returns null
			// while the list or the userId index is empty.
			Long kType = kidByUserId.get(uid);
			if(kType != null) {
				if (kidByUserId.values().contains(kType)) {
					return friendsById.get(kType);
				}
			}
		}
		return null;
	}

	public void sortFriends() {
		Collections.sort(this);
	}

	/***
	 * add new friend to friends lists, avoid duplicate <br>
	 * KID will be Unique<br>
	 * compare by KID !!
	 */
	public synchronized boolean addIfAbsent(Friend friend) {
		// This is a linear scan by kID, so n additions cost on the order of n² comparisons. Only
		// this method is synchronized; the index maps are not.
		Iterator it = this.iterator();
		while (it.hasNext()) {
			Friend f = (Friend) it.next();
			if (f.kID == friend.kID) {
				return true;
			}
		}
		return super.add(friend);
	}

}
