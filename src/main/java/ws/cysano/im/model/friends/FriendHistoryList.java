/*
 * Builds Friend entries from the current user's private-number history: up to 10 recent rows and,
 * on request, up to 10 call-history rows. Each raw number is resolved to a name and an id, first
 * through the hidden-contact table and then through PrivateNumberUtils. All-digit numbers also
 * pick up an unread count from group messages as callStatus. Recent entries go into this list and
 * the kID map; call-history entries go only into friendsSorted and are not indexed.
 */
package ws.cysano.im.model.friends;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.util.PrivateNumberUtils;

public class FriendHistoryList extends ArrayList<Friend> {
	
	/**
	 * Filled only when the constructor is given true. It holds the call-history entries, cleared
	 * and rebuilt on each load.
	 */
	public ArrayList<Friend> friendsSorted = new ArrayList<Friend>();
	/**
	 * Keyed by the synthetic kID of recent entries only, so call-history entries are never found
	 * through it.
	 */
	private HashMap<Long, Friend> friendsById = new HashMap<Long, Friend>();
	
	public FriendHistoryList(boolean getHistory) {
		loadRecentFriends(AppDataManager.peekInstance().getContext());
        if(getHistory) {
            loadHistoryFriends(AppDataManager.peekInstance().getContext());
        }
	}

	private void loadHistoryFriends(Context context) {
		friendsSorted.clear();
        int aationuid = AppDataManager.peekInstance().getCurrentUserId();
        List<HistoryBean> historyBeans = PrivateHistoryTable.getCallHistory(String.valueOf(aationuid), 10);
		int len = historyBeans.size();
		HashMap<Long, Integer> countMap = ChatGroupMessageTableOperation
				.getUnreadCountByGroupId(context);
		for (int i = 0; i < len; i++) {
			HistoryBean historyBean = historyBeans.get(i);
			Friend aation = new Friend();
			// The kID is synthetic and counts down. With len 3 the rows get 3, 2 and 1. The recent
			// loop uses the same scheme, so a history entry and a recent entry can share a kID.
			aation.kID = len - i;
			Contact contact = HiddenContactDao2.getContactByPhoneNumber(
					historyBean.rawNumber, context);
			// When neither lookup finds the number, displayName and lastUsed keep the values read
			// from history.
			if (contact == null) {
				HistoryBean historyBean2 = PrivateNumberUtils.loadContactByNumber(
						context, historyBean.rawNumber);
				if (historyBean2 != null) {
					// selected marks an entry that was resolved through the PrivateNumberUtils
					// fallback rather than through the hidden contacts.
					historyBean.selected = true;
					historyBean.displayName = historyBean2.displayName;
					historyBean.lastUsed = historyBean2.lastUsed;
				}
			} else {
				historyBean.displayName = contact.displayName;
				historyBean.lastUsed = contact.contactId;
			}
			// The digit check lets parseLong run, and the number serves as a group id key into
			// countMap.
			if (PrivateNumberUtils.isDigitsOnly(historyBean.rawNumber)) {
				if (countMap.containsKey(Long.parseLong(historyBean.rawNumber))) {
					historyBean.callStatus = countMap.get(Long.parseLong(historyBean.rawNumber));
				}
			}
			// The int cast keeps only the low 32 bits of lastUsed, which holds either a contactId
			// or the fallback's lastUsed.
			aation.authorityId = (int) historyBean.lastUsed;
			aation.nickName = historyBean.displayName;
			// Unlike FriendList.updateFriend, the sort key here is the raw display name, not a
			// converted form.
			aation.sortKey = aation.nickName;
			aation.historyBean = historyBean;
			friendsSorted.add(aation);
		}	
	}

	private void loadRecentFriends(Context context) {
		int userId = AppDataManager.peekInstance().getCurrentUserId();
        List<HistoryBean> historyBeans = PrivateHistoryTable.getRecentHistory(String.valueOf(userId), 10);
		int len = historyBeans.size();
		HashMap<Long, Integer> countMap = ChatGroupMessageTableOperation
				.getUnreadCountByGroupId(context);
		for (int i = 0; i < len; i++) {
			HistoryBean historyBean = historyBeans.get(i);
			Friend friend = new Friend();
			friend.kID = len - i;
			Contact contact = HiddenContactDao2.getContactByPhoneNumber(
					historyBean.rawNumber, context);
			if (contact == null) {
				HistoryBean loadContactByNumber = PrivateNumberUtils
						.loadContactByNumber(context, historyBean.rawNumber);
				if (loadContactByNumber != null) {
					historyBean.selected = true;
					historyBean.displayName = loadContactByNumber.displayName;
					historyBean.lastUsed = loadContactByNumber.lastUsed;
				}
			} else {
				historyBean.displayName = contact.displayName;
				historyBean.lastUsed = contact.contactId;
			}
			if (PrivateNumberUtils.isDigitsOnly(historyBean.rawNumber)) {
				if (countMap.containsKey(Long.parseLong(historyBean.rawNumber))) {
					historyBean.callStatus = countMap.get(Long
							.parseLong(historyBean.rawNumber));
				}
			}
			friend.authorityId = (int) historyBean.lastUsed;
			friend.nickName = historyBean.displayName;
			friend.sortKey = friend.nickName;
			friend.historyBean = historyBean;
			// addFriend appends the entry and maps it by kID. Within one load the countdown kIDs
			// do not repeat.
			addFriend(friend, context);
		}
	}

	/**
	 * Returns false only for null. The context parameter is not read.
	 */
	public boolean addFriend(Friend friend, Context context) {
		if (friend == null) {
			return false;
		} else {
			this.add(friend);
			this.friendsById.put(friend.kID, friend);
		}
		return true;
	}

	/**
	 * Removes the first equal element and the map entry for its kID. It returns true whether or
	 * not anything was present.
	 */
	public boolean removeFriend(Friend friend, Context context) {
		this.remove(friend); // delete from ArrayList
		this.friendsById.remove(friend.kID); // delete from HashMap
		return true;
	}
	public Friend getFriendById(long kType) {
		
		return this.friendsById.get(kType);
	}
}
