package ws.cysano.im.model.friends;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.FriendDetailDao;
import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.HeadImageRecord;
import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * A friend of a local account, as stored in the friend table by FriendDao. kID is the friend's
 * public id and the key of the row; userId is the id messages and calls are sent to. The name,
 * number and sort key columns are encrypted with authorityId, the local account that owns the
 * friend. Friends sort by sortKey.
 */
public class Friend implements Serializable, Comparable<Friend> {

	/** photo table type of a friend's head image */
	private static final int PHOTO_TYPE_FRIEND = 1;

	public int id;
	public long kID;
	public long userId;
	public String number;
	public String nickName;
	public String reserveName;
	public String sortKey;
	public int phoId;
	public long contactsId;
	public int authorityId;
	public int profileVersionCode;
	public int osType;
	// 1 until the friend has been seen once (column data1)
	public int isNew;
	public boolean isHidden;
	public boolean isInviteFriend;
	public String additionalMsg;
	public String adressCountry;

	// alert settings
	public String msgAlert;
	public int msgChoice;
	public int msgOn;
	public int msgRingOn;
	public String incomeCall;
	public int incomeChoice;
	public int incomeCallOn;
	public String incomeRing;
	public String missedCall;
	public int missedChoice;
	public int sendReadAlert;
	public String readpush5minssendtime;

	// in-memory counters
	public int unConCall;
	public int unReadMsg;

	// set for entries of the call history list
	public transient HistoryBean historyBean;

	public Friend() {
	}

	public Friend(long kID, long userId, String number, int osType) {
		this.kID = kID;
		this.userId = userId;
		this.number = number;
		this.osType = osType;
	}

	public Friend(Cursor cursor) {
		readFromCursor(cursor);
	}

	/**
	 * Fills the friend from a row of the friend table. authorityId is read first, because the
	 * text columns are decrypted with it.
	 */
	public void readFromCursor(Cursor cursor) {
		this.authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
		this.kID = cursor.getLong(cursor.getColumnIndex("kId"));
		this.userId = cursor.getLong(cursor.getColumnIndex("userId"));
		this.phoId = cursor.getInt(cursor.getColumnIndex("photo_id"));
		this.contactsId = cursor.getLong(cursor.getColumnIndex("contactId"));
		this.profileVersionCode = cursor.getInt(cursor.getColumnIndex("profileVersionCode"));
		this.osType = cursor.getInt(cursor.getColumnIndex("ostype"));

		LocalCrypto localCrypto = new LocalCrypto();
		this.number = decrypt(localCrypto, cursor.getString(cursor.getColumnIndex("mobile")));
		this.nickName = decrypt(localCrypto, cursor.getString(cursor.getColumnIndex("nickname")));
		this.reserveName = decrypt(localCrypto, cursor.getString(cursor.getColumnIndex("reserveName")));
		this.sortKey = decrypt(localCrypto, cursor.getString(cursor.getColumnIndex("sort_key")));

		this.msgAlert = cursor.getString(cursor.getColumnIndex("msgalerts"));
		this.incomeCall = cursor.getString(cursor.getColumnIndex("incomecall"));
		this.missedCall = cursor.getString(cursor.getColumnIndex("missedcall"));
		this.incomeRing = cursor.getString(cursor.getColumnIndex("incomering"));

		// the generic dataN columns, in the mapping FriendDao writes
		this.isNew = cursor.getInt(cursor.getColumnIndex("data1"));
		this.msgOn = cursor.getInt(cursor.getColumnIndex("data3"));
		this.msgRingOn = cursor.getInt(cursor.getColumnIndex("data4"));
		this.incomeCallOn = cursor.getInt(cursor.getColumnIndex("data5"));
		this.msgChoice = cursor.getInt(cursor.getColumnIndex("data6"));
		this.incomeChoice = cursor.getInt(cursor.getColumnIndex("data7"));
		this.missedChoice = cursor.getInt(cursor.getColumnIndex("data8"));
		int index = cursor.getColumnIndex("data9");
		if (index >= 0) {
			this.sendReadAlert = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("data10");
		if (index >= 0) {
			this.readpush5minssendtime = cursor.getString(index);
		}
	}

	private String decrypt(LocalCrypto localCrypto, String value) {
		if (StringUtil.isEmpty(value)) {
			return value;
		}
		return localCrypto.decryptText(value, this.authorityId);
	}

	/**
	 * The remark name wins, then the nick name, then the number. A friend with none of them is
	 * shown by its kID.
	 */
	public String getName() {
		if (!StringUtil.isEmpty(reserveName)) {
			return reserveName;
		}
		if (!StringUtil.isEmpty(nickName)) {
			return nickName;
		}
		if (!StringUtil.isEmpty(number)) {
			return number;
		}
		return String.valueOf(kID);
	}

	/**
	 * Inserts the friend; the row stays unconfirmed until updateDb.
	 */
	public boolean writeDb(Context context) {
		return FriendDao.insertFriend(this, context);
	}

	/**
	 * Writes names, sort key and version and marks the row confirmed.
	 */
	public boolean updateDb(Context context) {
		return FriendDao.updateFriend(this, context);
	}

	public boolean deleteDb(Context context) {
		FriendDetailDao.deleteFriendDetail(this.kID, context);
		return FriendDao.deleteFriend(this, context);
	}

	/**
	 * Re-reads authorityId and number from the friend table.
	 */
	public void getPhoneNumberAndAuthorityId() {
		FriendDao.refreshFriendNumber(this, AppDataManager.peekInstance().getContext());
	}

	/**
	 * Stores a new head image in the photo table, replacing the old one, and points photo_id at
	 * it.
	 */
	public void setPhoto(byte[] data, Context context) {
		if (data == null || context == null) {
			return;
		}
		if (this.phoId > 0) {
			PhotoTableOperation.deletePhoto(this.phoId, context);
			this.phoId = 0;
		}
		int result = PhotoTableOperation.savePhoto(
				new HeadImageRecord(PHOTO_TYPE_FRIEND, this.kID, data, this.authorityId), context);
		if (result > 0) {
			this.phoId = result;
		}
		FriendDao.updatePhotoId(this, context);
	}

	public byte[] getPhoto(Context context) {
		if (this.phoId <= 0) {
			return null;
		}
		return PhotoTableOperation.getPhotoDataById(this.phoId, context);
	}

	public void deletePhoto(Context context) {
		if (this.phoId > 0) {
			PhotoTableOperation.deletePhoto(this.phoId, context);
		}
		this.phoId = 0;
		FriendDao.updatePhotoId(this, context);
	}

	/**
	 * The notification settings of this friend. A choice of 0 turns the custom text off, so the
	 * default text is used.
	 */
	public ChatSettings getNotification() {
		ChatSettings settings = new ChatSettings();
		settings.notificationText = (msgChoice == 0) ? null : msgAlert;
		settings.callText = (incomeChoice == 0) ? null : incomeCall;
		settings.missedCallText = (missedChoice == 0) ? null : missedCall;
		if (!StringUtil.isEmpty(incomeRing)) {
			settings.ringtone = incomeRing;
			settings.soundMode = incomeRing;
		}
		settings.soundId = msgRingOn;
		settings.messageSoundId = msgRingOn;
		settings.ringEnabled = msgRingOn;
		return settings;
	}

	/**
	 * The first friend of the list with this userId, or null.
	 */
	public static Friend getMatchedFriendByUserId(List<Friend> friends, long userId) {
		if (friends == null) {
			return null;
		}
		for (Friend friend : friends) {
			if (friend != null && friend.userId == userId) {
				return friend;
			}
		}
		return null;
	}

	public void printInfo() {
		Logger.debug("Friend", "kID = " + kID + " userId = " + userId + " authorityId = "
				+ authorityId + " osType = " + osType + " phoId = " + phoId
				+ " profileVersionCode = " + profileVersionCode);
	}

	@Override
	public int compareTo(Friend another) {
		String key = (sortKey != null) ? sortKey : "";
		String anotherKey = (another.sortKey != null) ? another.sortKey : "";
		return key.compareToIgnoreCase(anotherKey);
	}
}
