package ws.cysano.im.ui.friends;

import android.content.Context;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.util.Logger;

/**
 * Adds a friend without asking the user: for an auto-invite match, or for a user who writes
 * while no friend row exists yet.
 */
public class AutoAddFriendActivity {
	private static final String TAG = "AutoAddFriend";

	/**
	 * Saves the friend under the current user, adds it to the friend list and tells the friend
	 * screens to refresh. Nothing is sent to the server.
	 */
	public static void addFriendLocally(Friend friend, Context context) {
		if (friend == null || context == null) {
			return;
		}
		FriendList friends = AppDataManager.peekInstance().getFriends();
		if (friends.getFriendById(friend.kID) != null) {
			return;
		}
		friends.saveFriend(friend, context);
		friends.addToCache(friend);
		Logger.info(TAG, "friend added locally, kID " + friend.kID);
		BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateFriendsData, context);
	}

	/**
	 * Adds the friend locally and to the friend list on the server.
	 */
	public static void addFriend(Friend friend, Context context) {
		if (friend == null || context == null) {
			return;
		}
		addFriendLocally(friend, context);
		Vector<UserItem> userItems = new Vector<UserItem>();
		UserItem item = new UserItem();
		item.displayName = friend.getName();
		item.userId = friend.userId;
		item.publicUserID = friend.kID;
		userItems.add(item);
		Jucore.getInstance().getClientInstance().AddToFriendList(0, 0, userItems);
	}
}
