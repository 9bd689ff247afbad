/*
 * Value object for a friend control message, filled either from an incoming message plus account
 * data or from a database row, and saved or deleted through FriendControlMsgDao. id stays 0 unless
 * it is read from a row. The first constructor leaves timestamp at 0, and nothing here sets label.
 */
package ws.cysano.im.model.friends;

import android.content.Context;
import android.database.Cursor;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.FriendControlMsgDao;

public class FriendMessage {
	public int id;
	public int msgType;
	public int msgSubType;
	public int authorityId;
	public long userId;
	public byte[] metaData;
	public long timestamp;
	public int isReceive;
	public String label;

	public FriendMessage(IncomingMessage msg, int authorityId, long userId,
			int isReceive) {
		this.msgType = msg.msg.enumMsgType;
		this.msgSubType = msg.msg.msgSubType;
		this.metaData = msg.msg.pUTF8_Meta;
		this.authorityId = authorityId;
		this.userId = userId;
		this.isReceive = isReceive;
	}

	public FriendMessage(IncomingMessage msg, int authorityId, long userId,
			int isReceive, long timeStamp) {
		this.msgType = msg.msg.enumMsgType;
		this.msgSubType = msg.msg.msgSubType;
		this.metaData = msg.msg.pUTF8_Meta;
		this.authorityId = authorityId;
		this.userId = userId;
		this.isReceive = isReceive;
		this.timestamp = timeStamp;
	}

	/**
	 * The cursor must hold every column named below. getColumnIndex returns -1 for a missing
	 * column, and the getter then fails. timestamp and label are not read.
	 */
	public FriendMessage(Cursor cursor) {
		this.id = cursor.getInt(cursor.getColumnIndex("id"));
		this.msgType = cursor.getInt(cursor.getColumnIndex("msgType"));
		this.msgSubType = cursor.getInt(cursor.getColumnIndex("msgSubType"));
		// The column is spelled "mateData" in the table and is stored into metaData.
		this.metaData = cursor.getBlob(cursor.getColumnIndex("mateData"));
		this.authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
		this.userId = cursor.getLong(cursor.getColumnIndex("userId"));
		this.isReceive = cursor.getInt(cursor.getColumnIndex("isReceive"));
	}

	public FriendMessage() {

	}

	public void saveToDb(Context context) {
		FriendControlMsgDao.saveControlMsg(this, context);
	}

	public void deleteFromDb(Context context) {
		FriendControlMsgDao.deleteControlMsg(this, context);
	}
}
