package ws.cysano.im.ui.login_registe;

import android.content.Context;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.database3.MyProfileTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.messages.PendingMessage;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * The work that follows a server login: the messages queued while offline go out, the friend
 * list is downloaded again when the server holds a newer version than the one stored with the
 * profile, and a downloaded list is merged into the local friends.
 */
public class LoginDataSync {
	private static final String TAG = "LoginDataSync";

	/** List type of updateFriendListVersion for the friend list. */
	private static final int FRIEND_LIST = 0;

	/** The server's friend list version from the last login, stored once that list is merged. */
	private static int serverFriendVersion = -1;

	/**
	 * Sends the queued messages to their users (PendingMessage.requestId), with the control flags
	 * the queue gave them. Entries without a message are dropped; messages the core does not take
	 * stay queued for the next login.
	 */
	public static void syncPending(Context context) {
		AppDataManager data = AppDataManager.peekInstance();
		ArrayList<PendingMessage> pending = new ArrayList<PendingMessage>(data.pendingMessages);
		data.pendingMessages.clear();
		for (PendingMessage message : pending) {
			if (message.dtMessage == null) {
				Logger.log(TAG, "pending entry without message for " + message.requestId);
				continue;
			}
			boolean sent = Jucore.getInstance().getMessageInstance()
					.SendMsgToUser(message.requestId, message.dtMessage, message.retryCount);
			Logger.log(TAG, "pending message to " + message.requestId + " sent:" + sent);
			if (!sent) {
				data.pendingMessages.add(message);
			}
		}
	}

	/**
	 * Asks for the friend list when the login reports a friend list version other than the stored
	 * one.
	 */
	public static void onLogin(LoginResponse loginResponse, Context context) {
		if (loginResponse == null) {
			return;
		}
		UserProfile profile = AppDataManager.peekInstance().getOrCreateUserSettings();
		Logger.log(TAG, "friend list version local:" + profile.revision + " server:" + loginResponse.friendVersionCode);
		if (loginResponse.friendVersionCode != profile.revision) {
			serverFriendVersion = loginResponse.friendVersionCode;
			Jucore.getInstance().getClientInstance().DownloadFriendList(0, 0, true);
		}
	}

	/**
	 * Merges the server's friends into the current user's list: known friends (by user id) get
	 * the server's name and profile version, new ones are added, and each friend's public key is
	 * kept for the message crypto. The version the login reported is then stored.
	 */
	public static void onFriendListDownloaded(DownloadFriendListResponse response, Context context) {
		if (response == null || response.frends == null) {
			return;
		}
		FriendList friends = AppDataManager.peekInstance().getFriends();
		CryptoKeyManager keyManager = new CryptoKeyManager();
		for (ws.cysano.im.JucoreAdp.Types.DataStructs.Friend serverFriend : response.frends) {
			Friend friend = friends.findByUserId(serverFriend.userId);
			if (friend == null) {
				friend = new Friend(serverFriend.publicUserID, serverFriend.userId, null, serverFriend.type);
				friend.nickName = serverFriend.displayName;
				friend.profileVersionCode = serverFriend.profileVersionCode;
				friends.saveFriend(friend, context);
				friends.addToCache(friend);
			} else {
				if (!StringUtil.isEmpty(serverFriend.displayName)) {
					friend.nickName = serverFriend.displayName;
				}
				friend.profileVersionCode = serverFriend.profileVersionCode;
				friends.updateFriend(friend, context);
			}
			if (!StringUtil.isEmpty(serverFriend.publicKey)) {
				keyManager.saveFriendPubKey(serverFriend.userId, serverFriend.publicKey, context);
			}
		}
		if (serverFriendVersion >= 0) {
			updateFriendListVersion(FRIEND_LIST, serverFriendVersion, false, context);
			serverFriendVersion = -1;
		}
		BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateFriendsData, context);
	}

	/**
	 * Stores a new version of a list (0: the friend list) with the profile, and asks for the
	 * list itself when download is set.
	 */
	public static void updateFriendListVersion(int listType, int versionCode, boolean download, Context context) {
		if (listType != FRIEND_LIST) {
			return;
		}
		UserProfile profile = AppDataManager.peekInstance().getOrCreateUserSettings();
		profile.revision = versionCode;
		MyProfileTable.updateProfile(profile, context);
		if (download) {
			Jucore.getInstance().getClientInstance().DownloadFriendList(0, 0, true);
		}
	}
}
