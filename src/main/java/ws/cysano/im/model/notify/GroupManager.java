/*
 * Keeps the app's shared group state in AppDataManager in step with the network and the local
 * circle tables, and builds the group control messages sent through Jucore. Incoming subtype 31
 * messages register unknown groups, using a placeholder contact plus a download request, and
 * saveGroupContact, addToFriendList and removeGroup maintain the shared groupIds and group-contact
 * maps. Recommendation records pass from updateGroupRecommendations (stored, then sent as subtype
 * 46) to syncGroupFromRecommend (member saved, subtype 49 and signals sent, record deleted). Every
 * sender fills a type 17 DtMessage whose meta is a JSON array plus a trailing NUL byte, and the
 * later methods only forward to these.
 */
package ws.cysano.im.model.notify;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.GroupRecommendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendRecord;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * All members are static and work on the AppDataManager instance returned by peekInstance, so they
 * assume that instance already exists.
 */
public class GroupManager {
	public static String TAG = "GroupManager";

	/**
	 * A circle with exactly this name is always treated as mixed by isCircleMixed.
	 */
	public static String MIX_CIRCLE_NAME = "mix";

	/**
	 * For example, an id equal to 2L << 42 gives a group type of 2 and returns true, while an id
	 * below 1L << 42 gives type 0 and returns false.
	 */
	public static boolean isSpecialType(long circleID) {
		// the group type is kept in bits 42-45 of the id
		long groupType = (circleID >> 42) & 0xF;
		if (groupType == 2 || groupType == 7 || groupType == 8
				|| groupType == 9)
			return true;
		return false;
	}

	/**
	 * Name must not be null, since equals runs before the try block.
	 */
	public static boolean isCircleMixed(String name) {
		boolean mixed = true;
		if (!name.equals(MIX_CIRCLE_NAME)) {
			try {
				// Non-numeric names such as "friends" are not mixed. A digit string too long for a
				// long makes Long.valueOf throw, and the catch turns that into false.
				if (StringUtil.isDigitsOnly(name)) {
					Logger.debug(TAG, "circle.name:" + name);
					long circleTime = Long.valueOf(name);
					// a numeric name counts as mixed only if it is a plausible past timestamp
					if (circleTime > 1325350860000L && circleTime < System.currentTimeMillis()) {
						mixed = true;
					} else {
						mixed = false;
					}
				} else {
					mixed = false;
				}
			} catch (Exception e) {
				Logger.debug(TAG, "isCircleMixed error" + name);
				e.printStackTrace();
				mixed = false;
			}
		}

		return mixed;
	}

	/**
	 * When incomingMsg is not null, grpMsg must not be null either, because its toGroupID is read
	 * before anything else is checked.
	 */
	public static void handleGroupMessage(Context context,
			IncomingMessage incomingMsg, IncomingGroupMessage grpMsg) {
		if(incomingMsg == null) {
			return;
		}
		int msgSubType = 0;
		DtMessage msg = incomingMsg.msg;
		msgSubType = msg.msgSubType;
		long tGroupID;

		tGroupID = grpMsg.toGroupID;
		// Messages of any other subtype are ignored.
		if (msgSubType == 31) {
			// only for groups that are not yet in the local group list.
			if (!AppDataManager.peekInstance().groupIds.containsKey(tGroupID)) {
				// if the local groups(circle) is not exists this group, need to
				// download.
				if (AppDataManager.peekInstance().getFriendIndex().findById(tGroupID) == null) {
					// The circle exists only in the database, so it is just registered in groupIds
					// and no download is needed.
					if (CircleDao.hasCircle(tGroupID, context)) {
						AppDataManager.peekInstance().groupIds.put(tGroupID,
								tGroupID);
					} else {
						Logger.debug(TAG,
								"local groups(all) not exists this  group, need to  download,id: "
										+ tGroupID);
						// if local groupContacts have no this group,need to
						// request group.
						if (!AppDataManager.peekInstance().getGroupContacts()
								.containsKey(tGroupID)) {
							// The placeholder contact has publicUserId 0 and an empty name, so
							// addToFriendList skips it. Because saveGroupContact also puts the id
							// into groupIds, later subtype 31 messages for the same group stop at
							// the first check and no second download is requested.
							saveGroupContact(tGroupID, 0, "");
							// The current user id is passed as the requestType argument, and
							// downloadGroup stores it against the new cookie and tag.
							downloadGroup(
									tGroupID,
									AppDataManager.peekInstance()
											.getCurrentUserId());
						}
					}
				} else {
					// local groups(all) exists this group.
					AppDataManager.peekInstance().groupIds.put(tGroupID,
							tGroupID);
				}
			}
		}
	}

	/**
	 * Does nothing for a group that has no contact entry yet. Otherwise it overwrites the contact
	 * and then tries to add the group to the friend list.
	 */
	public static void updateGroupContact(long tGroupID, long userID,
			String userDisplayName, Context context) {
		// 有circle记录,才更新groupcontact
		if (AppDataManager.peekInstance().getGroupContacts()
				.containsKey(tGroupID)) {
			saveGroupContact(tGroupID, userID, userDisplayName);
			// This runs after saveGroupContact so that addToFriendList sees the new public id and
			// display name.
			addToFriendList(tGroupID);
		}
	}

	/**
	 * The contact and the groupIds entry are dropped together, and unknown ids are ignored.
	 */
	public static void removeGroup(long tGroupID) {
		if (AppDataManager.peekInstance().getGroupContacts()
				.containsKey(tGroupID)) {
			AppDataManager.peekInstance().removeGroupContact(tGroupID);
			AppDataManager.peekInstance().groupIds.remove(tGroupID);
		}
	}

	/**
	 * if userDisplayName is empty(null or""),then use the old name.
	 * */
	public static void saveGroupContact(long tGroupID, long userID,
			String userDisplayName) {
		// Reuses the existing contact object, so only the display name can keep an older value.
		// The two id fields are always overwritten.
		GroupContact groupContact = AppDataManager.peekInstance()
				.getGroupContacts().get(tGroupID);
		if (groupContact != null) {
			if (!StringUtil.isEmpty(userDisplayName))
				groupContact.displayName = userDisplayName;
		} else {
			groupContact = new GroupContact();
			groupContact.displayName = userDisplayName;
		}
		// userID holds the group id and publicUserId holds the userID argument, which
		// handleGroupMessage passes as 0 for a placeholder.
		groupContact.userID = tGroupID;
		groupContact.publicUserId = userID;
		AppDataManager.peekInstance().putGroupContact(tGroupID, groupContact);
		AppDataManager.peekInstance().groupIds.put(tGroupID, tGroupID);
	}

	/**
	 * Sends the request only for a known contact that has a non-empty name and positive group and
	 * public ids. Any other case returns silently.
	 */
	public static void addToFriendList(long circleId) {
		if(circleId <= 0)
			return;
		GroupContact gc = AppDataManager.peekInstance().getGroupContact(
				circleId);
		if (gc == null)
			return;
		if (StringUtil.isEmpty(gc.displayName))
			return;
		if (gc.userID > 0 && gc.publicUserId > 0) {
			Vector<UserItem> vector = new Vector<UserItem>();
			UserItem ui = new UserItem();
			ui.displayName = gc.displayName;
			ui.userId = gc.userID;
			ui.publicUserID = gc.publicUserId;
			vector.add(ui);
			// A fresh cookie and tag pair is recorded in the shared count map before the request
			// is sent.
			long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
			int cmdTag = CmdCookieAndTag.getIncCmdTag();
			AppDataManager manager = AppDataManager.peekInstance();
			Map<Long, Integer> countMap = manager.getCountMap();
			countMap.put(cmdCookie, cmdTag);
			manager.setCountMap(countMap);
			Jucore.getInstance().getClientInstance()
					.AddToFriendList(0, 0, vector);
		}
	}

	/**
	 * Acts only on an array of exactly one id: for example {5} removes group 5 if it has a
	 * contact, while {} or {5, 6} return false. A null array throws.
	 */
	public static boolean removeGroupIfExists(long[] groupIds) {
		boolean removed = false;
		if (groupIds.length != 1)
			return removed;
		long groupId = groupIds[0];
		if (AppDataManager.peekInstance().getGroupContacts()
				.containsKey(groupId)) {
			GroupManager.removeGroup(groupId);
			removed = true;
		}
		return removed;
	}

	/**
	 * Sends nothing for a group id below 1 or a null recipient list. An empty recipient list is
	 * still passed on, with a count of 0.
	 */
	public static void sendMemberUpdate(long groupId, long[] toIds,
			long[] addIds, long[] removeIds) {
		if (groupId < 1)
			return;
		if (toIds == null)
			return;
		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 41;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		// meta: [groupId, [added ids], [removed ids]]
		JSONArray ja = new JSONArray();
		try {
			ja.put(0, groupId);
			// Null lists are replaced by empty arrays, so slots 1 and 2 are always JSON arrays.
			if(addIds == null) {
				addIds = new long[0];
			}
			JSONArray jaAdd = new JSONArray();
			for (long userId : addIds) {
				jaAdd.put(userId);
			}
			ja.put(1,jaAdd);
			
			if(removeIds == null) {
				removeIds = new long[0];
			}
			JSONArray jaRemove = new JSONArray();
			for (long userId : removeIds) {
				jaRemove.put(userId);
			}
			ja.put(2,jaRemove);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The trailing NUL character is part of the bytes, so msgMetaLen counts it: "[5]" becomes
		// 4 bytes. getBytes uses the platform default charset.
		dtMsg.pUTF8_Meta = (ja.toString() + "\0").getBytes();

		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(toIds, toIds.length, dtMsg, 768);
	}

	/**
	 * Sends subtype 45 to the whole group, with meta holding only the group id, for example [5].
	 */
	public static void sendSubType45(long groupId) {
		AppDataManager.peekInstance().getFriendIndex();
		long userId = AppDataManager.peekInstance().getOrCreateUserSettings().userId;
		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 45;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();

		JSONArray ja = new JSONArray();
		try {
			ja.put(0, groupId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dtMsg.pUTF8_Meta = (ja.toString() + "\0").getBytes();

		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance()
				.getMessageInstance()
				.SendMsgToGroup(groupId, 0, dtMsg, 768);
	}

	/**
	 * Same layout as sendSubType45 but with subtype 39. Meta holds only the group id.
	 */
	public static void sendSubType39(long groupId) {
		AppDataManager.peekInstance().getFriendIndex();
		long userId = AppDataManager.peekInstance().getOrCreateUserSettings().userId;
		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 39;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();

		JSONArray ja = new JSONArray();
		try {
			ja.put(0, groupId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dtMsg.pUTF8_Meta = (ja.toString() + "\0").getBytes();

		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance()
				.getMessageInstance()
				.SendMsgToGroup(groupId, 0, dtMsg, 768);
	}

	/**
	 * Each call takes a new cookie and tag from CmdCookieAndTag and records them in the shared
	 * count map.
	 */
	public static void downloadGroup(long circleId, int requestType) {
		long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
		int cmdTag = CmdCookieAndTag.getIncCmdTag();
		AppDataManager manager = AppDataManager.peekInstance();
		Map<Long, Integer> countMap = manager.getCountMap();
		countMap.put(cmdCookie, cmdTag);
		manager.setCountMap(countMap);
		// requestType is stored under the decimal strings of cookie and tag joined together, for
		// example cookie 12 and tag 3 give the key "123", so it can be looked up again from that
		// pair.
		Map stringIntMap = manager.getStringIntMap();
		stringIntMap.put("" + cmdCookie + cmdTag,
				Integer.valueOf(requestType).intValue());
		manager.setStringIntMap(stringIntMap);
		Jucore.getInstance().getClientInstance()
				.DownloadGroup(cmdCookie, cmdTag, circleId);
		Logger.info("DownloadGroup", "incCmdTag=" + cmdTag + "    circleId="
				+ circleId);
	}

	/**
	 * Only the cookie comes from the counter. The tag is the fixed value 991, and it is recorded
	 * in the count map like any other tag.
	 */
	public static void downloadGroupHeadImg(long circleId, int requestType) {
		long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
		int cmdTag = 991;
		AppDataManager manager = AppDataManager.peekInstance();
		Map<Long, Integer> countMap = manager.getCountMap();
		countMap.put(cmdCookie, cmdTag);
		manager.setCountMap(countMap);

		Jucore.getInstance()
				.getClientInstance()
				.DownloadHeadImg(cmdCookie, cmdTag, circleId);
		Logger.info("DownloadGroupHeadImg", "incCmdTag=" + cmdTag + "    circleId="
				+ circleId);
	}

	/**
	 * Does nothing unless a stored recommendation exists for this group and recommended user.
	 */
	public static void syncGroupFromRecommend(long groupId,
			long recommendedId, Context context) {
		CircleMessage recommend = GroupRecommendDao.getGroupRecommend(groupId,
				recommendedId, context);
		
		if (recommend != null) {
			GroupProfile groupProfile = CircleMemberDao
					.findByCIdAndData1(groupId, recommendedId, context);
			// A new member row is inserted. For an existing member only the public id and name are
			// written back through updateData2.
			if (groupProfile == null) { // New member
				groupProfile = new GroupProfile();
				groupProfile.kexinId = recommend.recommendedPublicId;
				groupProfile.userId = recommend.recommendedId;
				groupProfile.ownerId = recommend.authorityId;
				groupProfile.name = recommend.name;
				CircleMemberDao.addMember(groupId, groupProfile.kexinId,
						groupProfile.userId, groupProfile.name, context);
			} else {
				groupProfile.kexinId = recommend.recommendedPublicId;
				groupProfile.userId = recommend.recommendedId;
				groupProfile.ownerId = recommend.authorityId;
				groupProfile.name = recommend.name;
				CircleMemberDao.updateData2(groupId, groupProfile.kexinId,
						groupProfile.name, context);
			}
			long userId = AppDataManager.peekInstance().getCurrentUserId();
			sendSubType49(groupId, recommend);
			// The member list is read after the insert or update, so the newly added member also
			// receives signal 21.
			long[] userIdArray = CircleMemberDao.getData1Array(groupId, context);
			for (long id : userIdArray) {
				ChatActionSender.sendSignalType21(id);
			}
			BroadcastActions.sendBroadcast(BroadcastActions.actionCircleRecommendDone,
					context);
			// The recommendation is deleted only after the broadcast. If any earlier step throws,
			// the record stays in the database.
			GroupRecommendDao.deleteRecommended(groupId,
					recommendedId, context);
		}
	}

	/**
	 * Update group recommendations, update or add them in database and send them
	 * 
	 */

	public static void updateGroupRecommendations(List<Long> array,
			long groupId, long recommenderId, Context context) {
		CircleMessage recommend = null;
		for (int i = 0; i < array.size(); i++) {
			long id = array.get(i);
			Friend friend = AppDataManager.peekInstance().getFriends().findByUserId(id);
			Circle circle = AppDataManager.peekInstance().getFriendIndex()
					.findById(recommenderId);
			UserProfile myProfile = AppDataManager.peekInstance()
					.getOrCreateUserSettings();
			// An id that is not a friend, or any call where the circle or profile is missing, is
			// not stored.
			if (friend != null && circle != null && myProfile != null) {
				recommend = GroupRecommendDao.getGroupRecommend(recommenderId, id,
						context);
				if (recommend != null) {
					recommend.groupId = recommenderId;
					recommend.recommendedId = id;
					recommend.recommendedPublicId = friend.kID;
					// groupOwnerId comes from the circle's memberCount field, which
					// saveGroupAuthority fills with the authority id.
					recommend.groupOwnerId = circle.memberCount;
					recommend.recommenderId = myProfile.userId;
					recommend.recommenderPublicId = myProfile.kexinId;
					recommend.recommendTime = DateUtil.getCurrentDateTime();
					recommend.authorityId = AppDataManager.peekInstance().getCurrentUserId();
					// Updating an existing record resets its status to DEFAULT_STATUS and its time
					// to now, so a repeated recommendation looks new.
					recommend.status = CircleMessage.DEFAULT_STATUS;
					GroupRecommendDao.updateGroupRecommend(recommend, context);
				} else {
					recommend = new CircleMessage();
					recommend.groupId = recommenderId;
					recommend.recommendedId = id;
					recommend.recommendedPublicId = friend.kID;
					recommend.groupOwnerId = circle.memberCount;
					recommend.recommenderId = myProfile.userId;
					recommend.recommenderPublicId = myProfile.kexinId;
					recommend.recommendTime = DateUtil.getCurrentDateTime();
					recommend.authorityId = AppDataManager.peekInstance().getCurrentUserId();
					recommend.status = CircleMessage.DEFAULT_STATUS;
					GroupRecommendDao.insertGroupRecommend(recommend, context);
				}
			}
			// recommend is declared outside the loop, so this sends whatever record was last
			// stored, including one from an earlier iteration.
			if (recommend != null)
				sendSubType46(circle.memberCount, recommend);
		}
	}

	/**
	 * Tells the group that the current user is involved, using meta [groupId, own userId], for
	 * example [5,42].
	 */
	public static void sendSubType44(long groupId) {
		long myId = AppDataManager.peekInstance().getOrCreateUserSettings().userId;
		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 44;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		JSONArray ja = new JSONArray();
		try {
			ja.put(0, groupId);
			ja.put(1, myId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dtMsg.pUTF8_Meta = (ja.toString() + "\0").getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance()
				.getMessageInstance()
				.SendMsgToGroup(groupId, 0, dtMsg, 768);
	}

	/**
	 * Sends to a single user, with 769 as the last argument instead of the 768 used by most
	 * senders here.
	 */
	public static void sendSubType46(long userId, CircleMessage recommend) {
		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 46;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		JSONArray ja = new JSONArray();
		try {
			ja.put(0, recommend.groupId);
			ja.put(1, recommend.recommendedId);
			ja.put(2, recommend.recommendedPublicId);
			ja.put(3, recommend.recommenderPublicId);
			// Slot 4 holds the recommended friend's Base64 public key, and it is left out when no
			// key is known, giving a four-element array.
			CryptoKeyManager cm = new CryptoKeyManager();
			String pubKeystr = cm.getFriendPubKeyBase64(recommend.recommendedId);
			if (pubKeystr != null)
				ja.put(4, pubKeystr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dtMsg.pUTF8_Meta = (ja.toString() + "\0").getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance()
				.getMessageInstance()
				.SendMsgToUser(userId, dtMsg, 769);
	}

	/**
	 * Meta is [groupId, recommendedId, status], sent to one user.
	 */
	public static void sendSubType47(long userId, CircleMessage recommend) {
		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 47;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		JSONArray ja = new JSONArray();

		try {
			ja.put(0, recommend.groupId);
			ja.put(1, recommend.recommendedId);
			ja.put(2, recommend.status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dtMsg.pUTF8_Meta = (ja.toString() + "\0").getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance()
				.getMessageInstance()
				.SendMsgToUser(userId, dtMsg, 768);
	}

	/**
	 * Meta is [groupId, recommendedId], sent to one user.
	 */
	public static void sendSubType48(long userId, CircleMessage recommend) {
		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 48;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		JSONArray ja = new JSONArray();

		try {
			ja.put(0, recommend.groupId);
			ja.put(1, recommend.recommendedId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dtMsg.pUTF8_Meta = (ja.toString() + "\0").getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance()
				.getMessageInstance()
				.SendMsgToUser(userId, dtMsg, 768);
	}

	/**
	 * Meta is [groupId, recommendedId, recommender public id, recommender id, recommended public
	 * id], sent to the whole group with 769.
	 */
	public static void sendSubType49(long groupId, CircleMessage recommend) {

		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 49;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		JSONArray ja = new JSONArray();
		try {
			ja.put(0, recommend.groupId);
			ja.put(1, recommend.recommendedId);
			ja.put(2, recommend.recommenderPublicId);
			ja.put(3, recommend.recommenderId);
			ja.put(4, recommend.recommendedPublicId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dtMsg.pUTF8_Meta = (ja.toString() + "\0").getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance()
				.getMessageInstance()
				.SendMsgToGroup(groupId, 0, dtMsg, 769);
	}

	/**
	 * Deletes the member row and then the recommendation, and returns false in every case.
	 */
	public static boolean removeGroupData(Context context, long recommenderId,
			long groupId) {
		boolean assigned = false;
		CircleMemberDao.deleteMember(recommenderId, groupId, context);
		GroupRecommendDao
				.deleteRecommended(recommenderId, groupId, context);
		return assigned;
	}

	/**
	 * Sends the current user's ids, the record's detail text and this device's Base64 public key
	 * to record.userId, with meta group id first.
	 */
	public static void sendSubType100(FriendRecord record, Context context) {
		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 100;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		CryptoKeyManager manager = new CryptoKeyManager();
		String pubKeystr = manager.getPublicKeyBase64();
		UserProfile myProfile = AppDataManager.peekInstance()
				.getOrCreateUserSettings();
		JSONArray ja = new JSONArray();
		try {
			ja.put(0, record.groupId);
			ja.put(1, myProfile.userId);
			ja.put(2, myProfile.kexinId);
			ja.put(3, record.detail);
			ja.put(4, pubKeystr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dtMsg.pUTF8_Meta = (ja.toString() + "\0").getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance()
				.getMessageInstance()
				.SendMsgToUser(record.userId, dtMsg, 768);
	}

	/**
	 * Deletes a single friend, with cookie and tag both passed as 0.
	 */
	public static void deleteFriends(long userId) {
		Jucore.getInstance()
				.getClientInstance()
				.DeleteFriends(0, 0, new long[] { userId }, 1);
	}
	

	// Names the callers use for the operations above.

	public static boolean hasInvalidIds(long[] groupIds) {
		return removeGroupIfExists(groupIds);
	}

	public static void joinRecommended(long groupId, long recommendedId, Context context) {
		syncGroupFromRecommend(groupId, recommendedId, context);
	}

	public static void addRecommendedMember(long groupId, long recommendedId, Context context) {
		syncGroupFromRecommend(groupId, recommendedId, context);
	}

	/**
	 * The groupId argument is forwarded, but updateGroupRecommendations does not read it.
	 */
	public static void addMembers(List<Long> userIds, long groupId, long recommenderId, Context context) {
		updateGroupRecommendations(userIds, groupId, recommenderId, context);
	}

	/**
	 * Records on the stored circle which local account (authority id) a downloaded group belongs to.
	 */
	public static void saveGroupAuthority(long groupId, long authorityId) {
		// Reads the context from AppDataManager instead of taking one as a parameter, and does
		// nothing if the circle is not stored.
		Context context = AppDataManager.peekInstance().getContext();
		Circle circle = CircleDao.getCircle(groupId, context);
		if (circle != null) {
			// The authority id is kept in memberCount, which updateGroupRecommendations later
			// reads as the owner and message target.
			circle.memberCount = authorityId;
			CircleDao.updateCircle(circle, context);
		}
	}

	public static void saveGroupInfo(long groupId, long publicId, String name, Context context) {
		updateGroupContact(groupId, publicId, name, context);
	}

	public static void deleteGroup(long groupId) {
		removeGroup(groupId);
	}

	public static void removeGroupRecord(long groupId) {
		removeGroup(groupId);
	}

	public static void deleteCircle(long circleId) {
		removeGroup(circleId);
	}

	public static void removeCircle(long circleId) {
		removeGroup(circleId);
	}

	public static void refreshCircle(long circleId, int requestType) {
		downloadGroup(circleId, requestType);
	}

	public static void refreshCircleHeadImg(long circleId, int requestType) {
		downloadGroupHeadImg(circleId, requestType);
	}

	public static void notifyMembersAdded(long groupId, long[] toIds, long[] addIds, long[] removeIds) {
		sendMemberUpdate(groupId, toIds, addIds, removeIds);
	}

	public static void notifyMemberTransfer(long groupId, long[] toIds, long[] addIds, long[] removeIds) {
		sendMemberUpdate(groupId, toIds, addIds, removeIds);
	}

	public static void updateGroupMembers(long groupId, long[] toIds, long[] addIds, long[] removeIds) {
		sendMemberUpdate(groupId, toIds, addIds, removeIds);
	}

	public static void updateMembers(long groupId, long[] toIds, long[] addIds, long[] removeIds) {
		sendMemberUpdate(groupId, toIds, addIds, removeIds);
	}

	public static void notifyCircleNameChanged(long groupId) {
		sendSubType45(groupId);
	}

	public static void notifyCircleHeadChanged(long groupId) {
		sendSubType39(groupId);
	}

	public static void quitGroup(long groupId) {
		sendSubType44(groupId);
	}

	public static void postRecommend(long userId, CircleMessage recommend) {
		sendSubType46(userId, recommend);
	}

	public static void notifyRecommendState(long userId, CircleMessage recommend) {
		sendSubType47(userId, recommend);
	}

	public static void postRecommendAccepted(long userId, CircleMessage recommend) {
		sendSubType48(userId, recommend);
	}

	public static void handleMemberExit(Context context, long recommenderId, long groupId) {
		removeGroupData(context, recommenderId, groupId);
	}

	public static void updateCircle(long groupId, long userId, String displayName) {
		saveGroupContact(groupId, userId, displayName);
	}

	public static void clearGroup(long groupId) {
		removeGroup(groupId);
	}

	/**
	 * The circle's page was opened: its recommendations count as read.
	 */
	public static void markCircleViewed(long circleId, int userId) {
		GroupRecommendDao.flagGroupRecommends(circleId, AppDataManager.peekInstance().getContext());
	}
}
