/*
 * Holds one file-transfer row for the target database, built from a MsgRecord by copyFromMsgRecord
 * or read from Transfer_field columns by readFromCursor. migrate overwrites transferId, the paths,
 * the sizes and extra after the copy.
 */
package ws.cysano.im.model.block.table;

import android.database.Cursor;

public class TransferRecord {
	public long transferId;
	public long remoteId;
	public long peerId;
	public long msgId;
	public long fileSize;
	public long totalBytes;
	public long doneBytes;
	public long lastUpdate;
	public long chatId;
	public boolean enabled;
	public int direction;
	public int transferType;
	public int msgType;
	public int authority;
	public int tag;
	public int state;
	public int errorCode;
	public int retryTimes;
	public double progress;
	public String localPath;
	public String cloudPath;
	public String thumbKey;
	public String extra;

	/**
	 * Fields come by position: chatId takes the message timestamp, state the message type, msgType
	 * the chat type and authority the version.
	 */
	public void copyFromMsgRecord(MsgRecord record) {
		transferId = record.localId;
		remoteId = record.groupRef;
		peerId = record.peerId;
		chatId = record.timestamp;
		// Only contactType 1 gives direction 1; every other value gives 0.
		direction = (record.contactType == 1) ? 1 : 0;
		// copyFromRemote does not set MsgRecord.groupId, so migrated transfers get 0 here.
		transferType = record.groupId;
		msgType = record.chatType;
		state = record.status;
		msgId = record.remoteMsgId;
		// Copied records are always enabled; readFromCursor never reads this field.
		enabled = true;
		authority = record.version;
		// latitude is a Double. copyFromRemote leaves it null when the time text did not parse,
		// and progress then stays at 0.
		progress = (record.latitude != null) ? record.latitude : 0;
	}

	/**
	 * thumbKey and enabled are not read here and keep whatever the object held.
	 */
	public void readFromCursor(Cursor c) {
		localPath = null;
		cloudPath = null;
		transferId = c.getLong(c.getColumnIndex("Transfer_field1"));
		remoteId = c.getLong(c.getColumnIndex("Transfer_field2"));
		peerId = c.getLong(c.getColumnIndex("Transfer_field4"));
		totalBytes = c.getLong(c.getColumnIndex("Transfer_field11"));
		doneBytes = c.getLong(c.getColumnIndex("Transfer_field13"));
		direction = c.getInt(c.getColumnIndex("Transfer_field14"));
		transferType = c.getInt(c.getColumnIndex("Transfer_field3"));
		msgType = c.getInt(c.getColumnIndex("Transfer_field7"));
		state = c.getInt(c.getColumnIndex("Transfer_field8"));
		localPath = c.getString(c.getColumnIndex("Transfer_field9"));
		cloudPath = c.getString(c.getColumnIndex("Transfer_field10"));
		fileSize = c.getInt(c.getColumnIndex("Transfer_field12"));
		chatId = c.getLong(c.getColumnIndex("Transfer_field5"));
		msgId = c.getLong(c.getColumnIndex("Transfer_field6"));
		lastUpdate = c.getLong(c.getColumnIndex("Transfer_field15"));
		authority = c.getInt(c.getColumnIndex("Transfer_field17"));
		progress = c.getDouble(c.getColumnIndex("Transfer_field18"));
		errorCode = c.getInt(c.getColumnIndex("Transfer_field19"));
		tag = c.getInt(c.getColumnIndex("Transfer_field20"));
		retryTimes = c.getInt(c.getColumnIndex("Transfer_field21"));
		extra = c.getString(c.getColumnIndex("Transfer_field26"));
	}
}
