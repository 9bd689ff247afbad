/*
 * Holds one message row for the target database, filled either from a ChatMessageRecord by
 * copyFromRemote or from a cursor over MSG_field columns. Fields are filled by position, not by
 * name: status holds the source's message type, timestamp its fileObjectId, latitude its time
 * parsed as a number and sequence its lockTime.
 */
package ws.cysano.im.model.block.table;

import android.database.Cursor;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.convert.ChatMessageRecord;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.util.StringUtil;

public class MsgRecord {
	/**
	 * Starts as the source chat group id and is replaced by the group's cloud id in migrate.
	 */
	public long localId = 0;
	public long groupRef = 0;
	public long ownerId = 0;
	public long peerId = 0;
	public long timestamp = 0;
	public long remoteMsgId;
	public long serverMsgId;
	/**
	 * Boxed so it can stay null when the source time is not a number.
	 */
	public Double latitude;
	public String text = "";
	public String content;
	public int flag;
	public int chatType = 0;
	/**
	 * Message type code; -1 until a source fills it.
	 */
	public int status = -1;
	public int contactType = 0;
	public int subType = 0;
	public int retryCount = 0;
	public int stateFlag = -1;
	public int version = 0;
	public int groupId = 0;
	public int switchFlag = 0;
	public int sourceType = 0;
	public int msgKind;
	public int priority = 0;
	public int msgSubtype = 0;
	public int readState = 0;
	public int sendState = 0;
	public int direction;
	public boolean isCall;
	public boolean isDeleted = false;
	public boolean isRead;
	public boolean pinned = false;
	public boolean hasMedia;
	public boolean hasThumb;
	public boolean fileReady;
	public String extraInfo;
	public String mediaPath;
	public String fileUrl;
	public String senderName;
	public String extraData;
	public int sequence;
	public int attachCount = 0;
	public int offset = 0;
	public TransferRecord transfer;

	public void copyFromRemote(ChatMessageRecord item) {
		localId = item.chatGroupId;
		contactType = item.isSelf;
		// The user's own messages take both ids from the current profile, and a null profile
		// leaves them unchanged. Other messages parse the ids from text, and a value that is not a
		// number keeps the previous value, 0 on a new record.
		if (contactType == 0) {
			UserProfile profile = AppDataManager.peekInstance().getOrCreateUserSettings();
			if (null != profile) {
				ownerId = profile.kexinId;
				peerId = profile.userId;
			}
		} else {
			try {
				ownerId = Long.parseLong(item.kexinId);
			} catch (Exception e) {

			}
			try {
				peerId = Long.parseLong(item.userId);
			} catch (Exception e) {

			}
		}

		remoteMsgId = item.jucoreMsgId;
		timestamp = item.fileObjectId;
		status = item.messageType;
		content = item.message;
		sendState = item.readedCount;
		subType = item.msgStatus;
		priority = item.deleteCount;
		stateFlag = item.lockLevel;
		// Unparsable time leaves latitude null, and an unparsable lockTime leaves sequence
		// unchanged.
		try {
			latitude = Double.parseDouble(item.time);
		} catch (Exception e2) {

		}
		extraData = item.lockBeginOrDeleteTime;
		mediaPath = item.senderReceivedReceiverReadTime;
		serverMsgId = item.id;
		msgKind = item.msgSubStatus;
		direction = item.giftType;
		try {
			sequence = Integer.parseInt(item.lockTime);
		} catch (Exception e) {

		}
		// Every record copied from a remote row counts as having media; isCall is set only for
		// subtype 19.
		hasMedia = true;
		sourceType = item.cloudBlock;
		isCall = (msgKind == 19);
	}

	public void readFromCursor(Cursor c) {
		localId = c.getLong(c.getColumnIndex("MSG_field1"));
		groupRef = c.getLong(c.getColumnIndex("MSG_field7"));
		ownerId = c.getLong(c.getColumnIndex("MSG_field6"));
		contactType = c.getInt(c.getColumnIndex("MSG_field12"));
		peerId = c.getLong(c.getColumnIndex("MSG_field4"));
		remoteMsgId = c.getLong(c.getColumnIndex("MSG_field2"));
		timestamp = c.getLong(c.getColumnIndex("MSG_field3"));
		status = c.getInt(c.getColumnIndex("MSG_field10"));
		chatType = c.getInt(c.getColumnIndex("MSG_field9"));
		content = c.getString(c.getColumnIndex("MSG_field11"));
		sendState = c.getInt(c.getColumnIndex("MSG_field13"));
		subType = c.getInt(c.getColumnIndex("MSG_field14"));
		priority = c.getInt(c.getColumnIndex("MSG_field21"));
		stateFlag = c.getInt(c.getColumnIndex("MSG_field17"));
		version = c.getInt(c.getColumnIndex("MSG_field20"));
		latitude = c.getDouble(c.getColumnIndex("MSG_field15"));
		extraData = c.getString(c.getColumnIndex("MSG_field27"));
		msgSubtype = c.getInt(c.getColumnIndex("MSG_field8"));
		mediaPath = c.getString(c.getColumnIndex("MSG_field28"));
		retryCount = c.getInt(c.getColumnIndex("MSG_field22"));
		serverMsgId = c.getLong(c.getColumnIndex("MSG_field16"));
		readState = c.getInt(c.getColumnIndex("MSG_field18"));
		extraInfo = c.getString(c.getColumnIndex("MSG_field29"));
		msgKind = c.getInt(c.getColumnIndex("MSG_field24"));
		direction = c.getInt(c.getColumnIndex("MSG_field26"));
		senderName = c.getString(c.getColumnIndex("MSG_field5"));

		// flag and text are read only for rows whose localId is Long.MAX_VALUE; other rows keep
		// the values the object already held.
		if (Long.MAX_VALUE == localId) {
			flag = c.getInt(c.getColumnIndex("MSG_field25"));
			text = c.getString(c.getColumnIndex("MSG_field30"));
		}

		String str32 = c.getString(c.getColumnIndex("MSG_field32"));

		// hasMedia and hasThumb are only ever set to true here, so a reused object keeps a true
		// from an earlier row.
		if (!StringUtil.isEmpty(str32)) {
			hasMedia = true;
		}

		String str33 = c.getString(c.getColumnIndex("MSG_field33"));
		if (!StringUtil.isEmpty(str33)) {
			hasThumb = true;
		}

		// A sequence text that is not a number leaves sequence as it was.
		String strSequence = c.getString(c.getColumnIndex("MSG_field35"));
		if (!StringUtil.isEmpty(strSequence)) {
			try {
				sequence = Integer.parseInt(strSequence);
			} catch (Exception e) {

			}
		}

		sourceType = c.getInt(c.getColumnIndex("MSG_field39"));
		attachCount = c.getInt(c.getColumnIndex("MSG_field40"));
		offset = c.getInt(c.getColumnIndex("MSG_field38"));
	}
}
