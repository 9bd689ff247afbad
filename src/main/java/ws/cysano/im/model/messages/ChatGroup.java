/*
 * Represents one chat-group row read from an Android database cursor, mapping the generic columns
 * data1–data6 to named fields. The cursor constructor and createChatGroupForCloud read the same
 * columns and decrypt data3 with LocalCrypto, keyed by the row's authorityId. The cloud variant
 * also reads data8 into iosIdCloud. isCanSendVirtualNumberFreeMsg delegates to VnSendRecord, which
 * rewrites vnSendTimeAndCount on this object and in column data5.
 */
package ws.cysano.im.model.messages;

import android.database.Cursor;

import java.io.Serializable;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.DateUtil;

public class ChatGroup implements Serializable {
	public int id;
	public int serverId;
	public int groupType;
	public String groupName;
	public String groupId;
	public String groupOwnerId;
	public int authorityId;
	public int lastLockLevel;
	public int lastLockTime;
	public int synchronizedDelete;
	public int sendOriginalPhoto;
	public String unsendMsg;
	public String backgroudPhoto;
	public String vnSendTimeAndCount;
	public int unreadMsgCount;
	public int isReadAlertReceivedShow;
	public int iosIdCloud;
	public ChatGroup() {
	}

	/**
	 * The cursor must be positioned on a row that contains every column named here. iosIdCloud is
	 * not read by this constructor and stays 0.
	 */
	public ChatGroup(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("id"));
		serverId = cursor.getInt(cursor.getColumnIndex("serverId"));
		groupType = cursor.getInt(cursor.getColumnIndex("groupType"));
		groupName = cursor.getString(cursor.getColumnIndex("groupName"));
		authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
		groupId = cursor.getString(cursor.getColumnIndex("groupId"));
		groupOwnerId = cursor.getString(cursor.getColumnIndex("groupOwnerId"));
		lastLockLevel = cursor.getInt(cursor.getColumnIndex("lastLockLevel"));
		lastLockTime = cursor.getInt(cursor.getColumnIndex("lastLockTime"));
		synchronizedDelete = cursor.getInt(cursor.getColumnIndex("data1"));
		sendOriginalPhoto = cursor.getInt(cursor.getColumnIndex("data2"));
		String encryptedStr = cursor.getString(cursor.getColumnIndex("data3"));
		// local crypto text;
		LocalCrypto crypto = new LocalCrypto();
		// authorityId is assigned above and used as the decryption key here. Reading data3 before
		// authorityId would decrypt with 0.
		String decryptedStr = crypto.decryptText(encryptedStr, authorityId);
		unsendMsg = decryptedStr;
		backgroudPhoto = cursor
				.getString(cursor.getColumnIndex("data4"));
		vnSendTimeAndCount = cursor.getString(cursor.getColumnIndex("data5"));
		isReadAlertReceivedShow = cursor.getInt(cursor.getColumnIndex("data6"));
	}

	public void createChatGroupForCloud(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("id"));
		serverId = cursor.getInt(cursor.getColumnIndex("serverId"));
		groupType = cursor.getInt(cursor.getColumnIndex("groupType"));
		groupName = cursor.getString(cursor.getColumnIndex("groupName"));
		authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
		groupId = cursor.getString(cursor.getColumnIndex("groupId"));
		groupOwnerId = cursor.getString(cursor.getColumnIndex("groupOwnerId"));
		lastLockLevel = cursor.getInt(cursor.getColumnIndex("lastLockLevel"));
		lastLockTime = cursor.getInt(cursor.getColumnIndex("lastLockTime"));
		synchronizedDelete = cursor.getInt(cursor.getColumnIndex("data1"));
		sendOriginalPhoto = cursor.getInt(cursor.getColumnIndex("data2"));
		String encryptedStr = cursor.getString(cursor.getColumnIndex("data3"));
		// local crypto text;
		LocalCrypto crypto = new LocalCrypto();
		String decryptedStr = crypto.decryptText(encryptedStr, authorityId);
		unsendMsg = decryptedStr;
		backgroudPhoto = cursor
				.getString(cursor.getColumnIndex("data4"));
		vnSendTimeAndCount = cursor.getString(cursor.getColumnIndex("data5"));
		isReadAlertReceivedShow = cursor.getInt(cursor.getColumnIndex("data6"));
		// A SQL NULL in data8 becomes -1, keeping it distinct from a stored 0.
		if (cursor.isNull(cursor.getColumnIndex("data8"))){
			iosIdCloud = -1;
		} else {
			iosIdCloud = cursor.getInt(cursor.getColumnIndex("data8"));
		}
	}

	/**
	 * Builds a group without a cursor, so the lock, photo, unsent-message and send-record fields
	 * keep their defaults.
	 */
	public ChatGroup(int id, int groupType, String groupId, String groupOwnerId,
			int authorityId) {
		super();
		this.id = id;
		this.groupId = groupId;
		this.groupOwnerId = groupOwnerId;
		this.groupType = groupType;
		this.authorityId = authorityId;
	}

	@Override
	public String toString() {
		return "ChatGroup id = " + id + " groupType=" + groupType
				+ " authorityId=" + authorityId + " groupId=" + groupId
				+ " groupOwnerId=" + groupOwnerId + " lastLockLevel="
				+ lastLockLevel + " lastLockTime=" + lastLockTime
				+ " synchronizedDelete=" + synchronizedDelete
				+ " sendOriginalPhoto=" + sendOriginalPhoto
				+ " backgroudPhoto= " + backgroudPhoto;
	}

	/**
	 * Each true result counts as one send. With no stored record, today's count is set to 1 and
	 * the method returns true. After that, VnSendRecord raises the count to 2 and returns true,
	 * and the next call that day returns false. That allows two free messages per group per day.
	 */
	public boolean isCanSendVirtualNumberFreeMsg() {
		VnSendRecord record = new VnSendRecord();
		if (StringUtil.isEmpty(vnSendTimeAndCount)) {
			record.save(1, DateUtil.getCurrentDate(), this);
			return true;
		} else {
			return record.checkFreeQuota(vnSendTimeAndCount, this);
		}
	}
}
