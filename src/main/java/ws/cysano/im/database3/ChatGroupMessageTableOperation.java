/*
 * Stores and reads the rows of the chatgroupmessage table, often joined to chatgroup, through
 * static methods that each open the writable database from DatabaseSchema, run one statement and
 * pass the database and any cursor to DatabaseSchema.closeCursor. Writes encrypt message and
 * subMessage with LocalCrypto under a key id (authorityId or pwdId), and values of any messageType
 * other than 0 first go through PathUtil.toExternalPath. Most reads show only rows with
 * aeskeyDecryptFailed = 0 and data1 = 0, so countMessages and the paging loaders must keep the
 * same filter for their offsets to agree. Rows from insertMessageBase64 carry data1 = -1 until
 * updateMessageAndSubMessage clears it, and most updates set block_modify = 1 so getNeedUploadMsg
 * returns the row until resetBlockModify or resetBlockModifyByIds clears the flag.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageItem;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.block.sync.MessageBlockSync;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.block.convert.MessageBlock;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PathUtil;

/**
 * Holds no state of its own: every method is static, calls a DatabaseSchema.getInstance overload
 * before reading DatabaseSchema.helper, and returns plain values, lists or maps built from a
 * cursor, so no call depends on an earlier call to this class beyond what the table rows hold.
 */
public class ChatGroupMessageTableOperation {
	
	/**
	 * 插入消息
	 * @return id
	 */
	public static long insertMessage(ChatGroupMessage chatGruopMessage, Context context, int authorityId, int isEncrypt) {
		// Returns the new row's _id, 0 when the message or its text is null, or -1 when
		// SQLiteDatabase.insert fails; the id is also written back into chatGruopMessage.id so the
		// caller's object can later be updated or deleted by _id.
		long id = 0;
		if(chatGruopMessage == null || chatGruopMessage.message == null) {
			return id;
		}
		Logger.debug("Trace Msg", "save to DB " + chatGruopMessage.toString() + " . authorityId = " + authorityId);
		String message;
		String subMessage;
		LocalCrypto localCrypto = new LocalCrypto();
		// Chooses how message and subPath are stored: for messageType 0 with isEncrypt neither 0
		// nor 9 and aeskeyDecryptFlag equal to -1 both are saved unchanged; every other
		// messageType 0 case encrypts them with authorityId; any other messageType maps both
		// through PathUtil.toExternalPath and then encrypts.
		if (chatGruopMessage.messageType == 0) {
			if (isEncrypt != 0 && 9 != isEncrypt) {
				// aeskeyDecryptFlag 为 -1 时原样保存
				if(chatGruopMessage.aeskeyDecryptFlag == -1) {
					// Rows saved unchanged here get aeskeyDecryptFailed = -1 from the flag written
					// below, which is the value getGroupMessages selects on and
					// updateMessageContent later replaces along with the content.
					message = chatGruopMessage.message;
					subMessage = chatGruopMessage.subPath;
				} else {
					message = localCrypto.encryptText(
							chatGruopMessage.message, authorityId);
					subMessage = localCrypto.encryptText(
							chatGruopMessage.subPath, authorityId);
				}
			} else {
				message = localCrypto.encryptText(
						chatGruopMessage.message, authorityId);
				subMessage = localCrypto.encryptText(
						chatGruopMessage.subPath, authorityId);
			}

		} else {
			// For any messageType other than 0 the isEncrypt and aeskeyDecryptFlag checks do not
			// apply; both values are always converted and encrypted.
			message = localCrypto.encryptText(
					PathUtil.toExternalPath(chatGruopMessage.message),
					authorityId);
			subMessage = localCrypto.encryptText(
					PathUtil.toExternalPath(chatGruopMessage.subPath),
					authorityId);
		}

		// Keys must match the table's column names exactly as written, for example messgeType and
		// albumlevel, which every query in this class uses in the same form.
		ContentValues chatGroupMessageValues = new ContentValues();
		chatGroupMessageValues.put("chatGroupId", chatGruopMessage.chatGroupId);
		chatGroupMessageValues.put("jucoreMsgId", chatGruopMessage.jucoreMsgId);
		chatGroupMessageValues.put("message", message);
		chatGroupMessageValues.put("messgeType", chatGruopMessage.messageType);
		chatGroupMessageValues.put("kexinId", chatGruopMessage.kexinId);
		chatGroupMessageValues.put("isSelf", chatGruopMessage.isSelf);
		chatGroupMessageValues.put("chatterName", chatGruopMessage.chatterName);
		chatGroupMessageValues.put("time", chatGruopMessage.time);
		chatGroupMessageValues.put("isReadedFlag", chatGruopMessage.isReadedFlag);
		chatGroupMessageValues.put("lockLevel", chatGruopMessage.lockLevel);
		chatGroupMessageValues.put("messageHigh", chatGruopMessage.messageHigh);
		chatGroupMessageValues.put("subMessage", subMessage);
		chatGroupMessageValues.put("faceIndex", chatGruopMessage.faceIndex);
		chatGroupMessageValues.put("albumlevel", chatGruopMessage.albumLevel);
		chatGroupMessageValues.put("lockTime", chatGruopMessage.lockTime);
		chatGroupMessageValues.put("readedCount", chatGruopMessage.readedCount);
		chatGroupMessageValues.put("deleteCount",chatGruopMessage.deleteCount);
		chatGroupMessageValues.put("fileObjectId", chatGruopMessage.fileObjectId);
		// aeskeyDecryptFlag goes into the aeskeyDecryptFailed column; the list, count and unread
		// queries show only rows where it is 0.
		chatGroupMessageValues.put("aeskeyDecryptFailed", chatGruopMessage.aeskeyDecryptFlag);
		// data1 = 0 makes the row visible to the paging, count and unread queries;
		// insertMessageBase64 writes -1 here instead.
		chatGroupMessageValues.put("data1", 0);
		// data3, data5, data6 and data7 hold fileTimeDuration, requestSaveFlag, fileDescribeInfo
		// and giftType; the joined readers near the end select data5 back as requestSaveFlag and
		// data3 as filetimeduration.
		chatGroupMessageValues.put("data3", chatGruopMessage.fileTimeDuration);
		chatGroupMessageValues.put("data5", chatGruopMessage.requestSaveFlag);
		// New rows start with isDeleteFromRemote = -2, which passes the != 10 and != 11 tests of
		// the search queries and the != 10 test of getNeededDeleteMsg.
		chatGroupMessageValues.put("isDeleteFromRemote", -2);
		chatGroupMessageValues.put("data6", chatGruopMessage.fileDescribeInfo);
		chatGroupMessageValues.put("data7", chatGruopMessage.giftType);

		// Called before DatabaseSchema.helper is read, the order every method in this class keeps.
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, and that value is stored in
		// chatGruopMessage.id as well, so a failed insert leaves the object with id -1.
		id = db.insert("chatgroupmessage", null, chatGroupMessageValues);
		chatGruopMessage.id = id;
		DatabaseSchema.closeCursor(db, null);
		
		// Passes the group id, 0 and "data7" to ChatGroupDao.updateIntField; querySavedMessages
		// lists only groups whose cg.data7 is 0. This call runs even when the insert failed.
		ChatGroupDao.updateIntField(context, chatGruopMessage.chatGroupId, 0, "data7");

		if (-1 == id) {
			Logger.debug("Trace Msg", "save to DB failed jucoreMsgId = " + chatGruopMessage.jucoreMsgId);
		}
		return id;
	}
	
	/**
	 * 插入消息
	 * @return id
	 */
	public static long insertMessageSimple(ChatGroupMessage chatGroupMessage, Context context, int authorityId ) {
		// Returns 0 for a null message or context, otherwise the new _id (-1 on failure). Unlike
		// insertMessage it always encrypts, never stores text unchanged, does not test
		// message.message for null, and writes neither isDeleteFromRemote nor data6.
		long id = 0;
		if(chatGroupMessage == null || context == null) {
			return id;
		}
		
		String message;
		String subMessage;
		LocalCrypto localCrypto = new LocalCrypto();
		// message is first encrypted as it stands; for any messageType other than 0 that result is
		// replaced by the encryption of its PathUtil.toExternalPath form, matching what
		// insertMessage stores for the same type.
		message = localCrypto.encryptText(
				chatGroupMessage.message, authorityId);
		if (chatGroupMessage.messageType != 0) {
			message = localCrypto.encryptText(
					PathUtil.toExternalPath(chatGroupMessage.message),
					authorityId);
		}
		subMessage = localCrypto.encryptText(
				chatGroupMessage.subPath, authorityId);
		// temp carries the same choice for subPath: plain encryption for type 0, external-path
		// encryption otherwise.
		String temp = subMessage;
		if (chatGroupMessage.messageType != 0) {
			temp =  localCrypto.encryptText(
					PathUtil.toExternalPath(chatGroupMessage.subPath),
					authorityId);
		} 
		subMessage = temp;
		ContentValues chatGroupMessageValues = new ContentValues();
		chatGroupMessageValues.put("chatGroupId", chatGroupMessage.chatGroupId);
		chatGroupMessageValues.put("jucoreMsgId", chatGroupMessage.jucoreMsgId);
		chatGroupMessageValues.put("message", message);
		chatGroupMessageValues.put("messgeType", chatGroupMessage.messageType);
		chatGroupMessageValues.put("kexinId", chatGroupMessage.kexinId);
		chatGroupMessageValues.put("isSelf", chatGroupMessage.isSelf);
		chatGroupMessageValues.put("chatterName", chatGroupMessage.chatterName);
		chatGroupMessageValues.put("time", chatGroupMessage.time);
		chatGroupMessageValues.put("isReadedFlag", chatGroupMessage.isReadedFlag);
		chatGroupMessageValues.put("lockLevel", chatGroupMessage.lockLevel);
		chatGroupMessageValues.put("messageHigh", chatGroupMessage.messageHigh);
		chatGroupMessageValues.put("subMessage", subMessage);
		chatGroupMessageValues.put("faceIndex", chatGroupMessage.faceIndex);
		chatGroupMessageValues.put("albumlevel", chatGroupMessage.albumLevel);
		chatGroupMessageValues.put("lockTime", chatGroupMessage.lockTime);
		chatGroupMessageValues.put("readedCount", chatGroupMessage.readedCount);
		chatGroupMessageValues.put("deleteCount",chatGroupMessage.deleteCount);
		chatGroupMessageValues.put("fileObjectId", chatGroupMessage.fileObjectId);
		chatGroupMessageValues.put("aeskeyDecryptFailed", chatGroupMessage.aeskeyDecryptFlag);
		chatGroupMessageValues.put("data1", 0);
		chatGroupMessageValues.put("data3", chatGroupMessage.fileTimeDuration);
		chatGroupMessageValues.put("data5", chatGroupMessage.requestSaveFlag);
		chatGroupMessageValues.put("data7", chatGroupMessage.giftType);

		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		id = db.insert("chatgroupmessage", null, chatGroupMessageValues);
		chatGroupMessage.id = id;
		DatabaseSchema.closeCursor(db, null);
		
		// As in insertMessage, the group's data7 is handed to ChatGroupDao.updateIntField with 0
		// after every attempt.
		ChatGroupDao.updateIntField(context, chatGroupMessage.chatGroupId, 0, "data7");
		
		return id;
	}
	
	
	/**
	 * 更新message
	 * @param chatGroupMessage
	 * @param context
	 * @param authorityId
	 * @param updateMes 被更新的消息
	 */
	public static void updateMessage(ChatGroupMessage chatGroupMessage, Context context, int authorityId, ChatGroupMessage updateMes){
		// Rewrites the row whose _id is updateMes.id with the content of chatGroupMessage;
		// chatGroupMessage.id is not used, so updateMes must not be null. time, isReadedFlag,
		// readedCount, deleteCount and jucoreMsgId are not in the values and keep what is stored.
		if(chatGroupMessage == null || context == null) {
			return;
		}
		
		// MessageBlockSync.resetBlockStatus receives the new message before the row is touched;
		// the update below does not set block_modify itself.
		MessageBlockSync.resetBlockStatus(chatGroupMessage);

		String message;
		String subMessage;
		LocalCrypto localCrypto = new LocalCrypto();
		message = localCrypto.encryptText(
				chatGroupMessage.message, authorityId);
		if (chatGroupMessage.messageType != 0) {
			message = localCrypto.encryptText(
					PathUtil.toExternalPath(chatGroupMessage.message),
					authorityId);
		}
		subMessage = localCrypto.encryptText(
				chatGroupMessage.subPath, authorityId);
		String temp = subMessage;
		if (chatGroupMessage.messageType != 0) {
			temp =  localCrypto.encryptText(
					PathUtil.toExternalPath(chatGroupMessage.subPath),
					authorityId);
		} 
		subMessage = temp;

		ContentValues chatGroupMessageValues = new ContentValues();
		chatGroupMessageValues.put("chatGroupId", chatGroupMessage.chatGroupId);
		chatGroupMessageValues.put("message", message);
		chatGroupMessageValues.put("messgeType", chatGroupMessage.messageType);
		chatGroupMessageValues.put("kexinId", chatGroupMessage.kexinId);
		chatGroupMessageValues.put("isSelf", chatGroupMessage.isSelf);
		chatGroupMessageValues.put("chatterName", chatGroupMessage.chatterName);
		chatGroupMessageValues.put("lockLevel", chatGroupMessage.lockLevel);
		chatGroupMessageValues.put("messageHigh", chatGroupMessage.messageHigh);
		chatGroupMessageValues.put("subMessage", subMessage);
		chatGroupMessageValues.put("faceIndex", chatGroupMessage.faceIndex);
		chatGroupMessageValues.put("albumlevel", chatGroupMessage.albumLevel);
		chatGroupMessageValues.put("lockTime", chatGroupMessage.lockTime);
		chatGroupMessageValues.put("fileObjectId", chatGroupMessage.fileObjectId);
		chatGroupMessageValues.put("aeskeyDecryptFailed", chatGroupMessage.aeskeyDecryptFlag);
		chatGroupMessageValues.put("data1", 0);
		chatGroupMessageValues.put("data3", chatGroupMessage.fileTimeDuration);
		chatGroupMessageValues.put("data5", chatGroupMessage.requestSaveFlag);
		chatGroupMessageValues.put("data7", chatGroupMessage.giftType);
		// lockBeginTime rule: any lockLevel other than 1 clears it; lockLevel 1 where updateMes
		// had another level stamps the current Unix seconds; lockLevel 1 on both leaves the stored
		// value alone. Example: updateMes.lockLevel 0 and new level 1 sets now, 1 and 1 writes
		// nothing to that column.
		if(1 != chatGroupMessage.lockLevel){
			chatGroupMessageValues.putNull("lockBeginTime");
		} else if(chatGroupMessage.lockLevel != updateMes.lockLevel){
			chatGroupMessageValues.put("lockBeginTime", DateTimeUtil.currentUnixSeconds());
		}
		// fileProgress, data2, data4, data6 and data8 are cleared on every call, so values held
		// for the old content do not carry over.
		chatGroupMessageValues.putNull("fileProgress");
		chatGroupMessageValues.putNull("data2");
		chatGroupMessageValues.putNull("data4");
		chatGroupMessageValues.putNull("data6");
		chatGroupMessageValues.putNull("data8");

		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" = ?");
		// The id is bound as a parameter; an id that matches no row makes the update change
		// nothing, without an error.
		db.update("chatgroupmessage", chatGroupMessageValues, whereClause.toString(), new String[] { "" + updateMes.id });
		DatabaseSchema.closeCursor(db, null);

	}
	
	/**
	 * 更新消息 用于接收端,不覆盖readFlag
	 * @param chatGroupMessage
	 * @param context
	 * @param authorityId
	 */
	public static void updateMessageForReceiver(ChatGroupMessage chatGroupMessage, Context context, int authorityId, int isEncrypt){
		// Uses the same storage rule as insertMessage for message and subPath but updates the
		// existing row chosen by chatGroupMessage.id. time and isReadedFlag keep their stored
		// values, while fileProgress, senderReceivedTime, senderReceivedReceiverReadTime, data2
		// and data4 are cleared.
		if(chatGroupMessage ==null || chatGroupMessage.message == null) {
			return;
		}
		
		// Block status is reset before encryption and the write, in the same order as
		// updateMessage.
		MessageBlockSync.resetBlockStatus(chatGroupMessage);
		
		String message;
		String subMessage;
		Logger.debug("Trace Msg", "save to DB updateChatGroupMessageForReceiver " + chatGroupMessage.toString() + " . authorityId = " + authorityId);
		LocalCrypto localCrypto = new LocalCrypto();
		if(chatGroupMessage.messageType == 0) {
			// isEncrypt neither 0 nor 9 with aeskeyDecryptFlag -1 keeps both values unchanged,
			// exactly as insertMessage does, so rows written by either method are found by
			// getGroupMessages.
			if(isEncrypt != 0 && 9 != isEncrypt) {
				// aeskeyDecryptFlag 为 -1 时原样保存
				if(chatGroupMessage.aeskeyDecryptFlag == -1) {
					message = chatGroupMessage.message;
					subMessage = chatGroupMessage.subPath;
				} else {
					message = localCrypto.encryptText(chatGroupMessage.message, authorityId);
					subMessage = localCrypto.encryptText(chatGroupMessage.subPath, authorityId);
				}
			} else {
				message = localCrypto.encryptText(chatGroupMessage.message, authorityId);
				subMessage = localCrypto.encryptText(chatGroupMessage.subPath, authorityId);
			}
			
		} else {
			message = localCrypto.encryptText(PathUtil.toExternalPath(chatGroupMessage.message), authorityId);
			subMessage = localCrypto.encryptText(PathUtil.toExternalPath(chatGroupMessage.subPath), authorityId);
		}
		
		ContentValues chatGroupMessageValues = new ContentValues();
		chatGroupMessageValues.put("chatGroupId", chatGroupMessage.chatGroupId);
		chatGroupMessageValues.put("jucoreMsgId", chatGroupMessage.jucoreMsgId);
		chatGroupMessageValues.put("message", message);
		chatGroupMessageValues.put("messgeType", chatGroupMessage.messageType);
		chatGroupMessageValues.put("kexinId", chatGroupMessage.kexinId);
		chatGroupMessageValues.put("isSelf", chatGroupMessage.isSelf);
		chatGroupMessageValues.put("chatterName", chatGroupMessage.chatterName);
		chatGroupMessageValues.put("lockLevel", chatGroupMessage.lockLevel);
		chatGroupMessageValues.put("messageHigh", chatGroupMessage.messageHigh);
		chatGroupMessageValues.put("subMessage", subMessage);
		chatGroupMessageValues.put("faceIndex", chatGroupMessage.faceIndex);
		chatGroupMessageValues.put("albumlevel", chatGroupMessage.albumLevel);
		chatGroupMessageValues.put("lockTime", chatGroupMessage.lockTime);
		chatGroupMessageValues.put("readedCount", chatGroupMessage.readedCount);
		chatGroupMessageValues.put("deleteCount",chatGroupMessage.deleteCount);
		chatGroupMessageValues.put("fileObjectId", chatGroupMessage.fileObjectId);
		chatGroupMessageValues.put("aeskeyDecryptFailed", chatGroupMessage.aeskeyDecryptFlag);
		chatGroupMessageValues.put("data1", 0);
		chatGroupMessageValues.put("data3", chatGroupMessage.fileTimeDuration);
		chatGroupMessageValues.put("data5", chatGroupMessage.requestSaveFlag);
		// data6 is filled from fileDescribeInfo here, whereas updateMessage clears data6.
		chatGroupMessageValues.put("data6", chatGroupMessage.fileDescribeInfo);
		chatGroupMessageValues.put("data7", chatGroupMessage.giftType);
		chatGroupMessageValues.putNull("fileProgress");
		chatGroupMessageValues.putNull("senderReceivedTime");
		chatGroupMessageValues.putNull("senderReceivedReceiverReadTime");
		chatGroupMessageValues.putNull("data2");
		chatGroupMessageValues.putNull("data4");
		
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" = ?");
		db.update("chatgroupmessage", chatGroupMessageValues, whereClause.toString(), new String[] { "" + chatGroupMessage.id });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 插入以 Base64 保存的加密消息，data1 标记为 -1
	 * @return
	 */
	public static long insertMessageBase64(ChatGroupMessage chatGruopMessage, Context context) {
		// Inserts a row whose message and subMessage both hold the Base64 text of
		// LocalCrypto.encrypt output and marks it with data1 = -1. Such rows are skipped by every
		// list, count and unread query, are returned by getPendingDataMessages, and become visible
		// once updateMessageAndSubMessage writes data1 = 0. Returns 0 for missing input or when
		// encryption yields null.
		if(context == null || chatGruopMessage == null) {
			return 0;
		}
		
		LocalCrypto localCrypto = new LocalCrypto();
		byte[] bytes;
		// encrypt takes bytes and no key id, unlike encryptText; getBytes uses the platform
		// default charset. message.message is dereferenced with no null test, so it must be set.
		bytes = localCrypto.encrypt(chatGruopMessage.message.getBytes());
		
		// For any messageType other than 0 the first result is replaced by the encryption of the
		// external-path form.
		if (chatGruopMessage.messageType != 0) {
			bytes = localCrypto.encrypt(PathUtil.toExternalPath(
					chatGruopMessage.message).getBytes());
		}
		
		if(null == bytes) {
			return 0;
		}
		
		// Add base64 encode
		String stringForDB = Base64.encodeToString(bytes, Base64.NO_WRAP);

		// Base64.NO_WRAP keeps the encoded text on one line with no trailing newline; the same
		// string is written to both message and subMessage.
		ContentValues chatGroupMessageValues = new ContentValues();
		chatGroupMessageValues.put("chatGroupId",
				chatGruopMessage.chatGroupId);
		chatGroupMessageValues.put("jucoreMsgId",
				chatGruopMessage.jucoreMsgId);
		chatGroupMessageValues.put("message", stringForDB);
		chatGroupMessageValues.put("messgeType",
				chatGruopMessage.messageType);
		chatGroupMessageValues.put("kexinId",
				chatGruopMessage.kexinId);
		chatGroupMessageValues.put("isSelf",
				chatGruopMessage.isSelf);
		chatGroupMessageValues.put("chatterName",
				chatGruopMessage.chatterName);
		chatGroupMessageValues.put("time",
				chatGruopMessage.time);
		chatGroupMessageValues.put("isReadedFlag",
				chatGruopMessage.isReadedFlag);
		chatGroupMessageValues.put("lockLevel",
				chatGruopMessage.lockLevel);
		chatGroupMessageValues.put("messageHigh",
				chatGruopMessage.messageHigh);
		chatGroupMessageValues.put("subMessage",
				stringForDB);
		chatGroupMessageValues.put("faceIndex",
				chatGruopMessage.faceIndex);
		chatGroupMessageValues.put("albumlevel",
				chatGruopMessage.albumLevel);
		chatGroupMessageValues.put("lockTime",
				chatGruopMessage.lockTime);
		chatGroupMessageValues.put("readedCount",
				chatGruopMessage.readedCount);
		chatGroupMessageValues.put("deleteCount",
				chatGruopMessage.deleteCount);
		chatGroupMessageValues.put("fileObjectId",
				chatGruopMessage.fileObjectId);
		chatGroupMessageValues.put("aeskeyDecryptFailed",
				chatGruopMessage.aeskeyDecryptFlag);
		// data1 = -1 hides the row from countMessages and the loaders until
		// updateMessageAndSubMessage resets it; data3, data5, data6, data7 and isDeleteFromRemote
		// are not written by this method.
		chatGroupMessageValues.put("data1", -1);
																							
		long id = 0;
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		// Unlike the other inserts, the new id is not stored back into chatGruopMessage.id.
		id = db.insert("chatgroupmessage", null, chatGroupMessageValues);
		DatabaseSchema.closeCursor(db, null);
		
		ChatGroupDao.updateIntField(context, chatGruopMessage.chatGroupId, 0, "data7");

		return id;
	}
	
	/**
	 * 判断是否还有更多数据
	 * @param chatGroupId 群Id
	 * @param showMsgCount 已经显示的数据数目
	 * @return true 有更多数据
	 */
	public static boolean hasMoreMessages(int chatGroupId,int showMsgCount,Context context) {
		// Compares the visible row count from countMessages with showMsgCount: 25 stored rows with
		// 20 shown gives true, 20 shown of 20 gives false. A null context gives false.
		if(context == null) {
			return false;
		}
		int totalMsg = countMessages(context, chatGroupId);
		if(totalMsg > showMsgCount) {
			return true;
		}else {
			return false;
		}
    }
    
    /**
     * 在聊天窗口读取最近 dayCount 条消息
     * @return boolean
     */
	public static boolean loadMessageList(List<ChatGroupMessage> indexList,
			int chatGroupId, int dayCount, Context context, int groupId, boolean isTestMode) {
		// Appends to indexList the last dayCount visible messages of the group in ascending _id
		// order. Returns false only for a null context or list; a failing query is logged and
		// still returns true.
		if (context == null || indexList == null)
			return false;

		int display = 0;
		Cursor cursor = null;
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		// 先查询一共有多少数据
		int countMax = ChatGroupMessageTableOperation
				.countMessages(context, chatGroupId);
		// countMin is the LIMIT offset: with 35 visible rows and dayCount 20 it is 15, so the
		// query skips 15 rows and asks for up to 35, which returns rows 16 to 35. When dayCount
		// exceeds the total the offset is clamped to 0 and all rows come back.
		int countMin = countMax - dayCount;// count类型
		if (countMin < 0)
			countMin = 0;
		Logger.debug("initChatGroupMessageList", "max = " + countMax + " min = "
				+ countMin + " count=" + countMax + " dayInterval="
				+ dayCount + " chatGroupId=" + chatGroupId + " authorityId="
				+ groupId);
		// The filter must stay the same as in countMessages (chatGroupId, aeskeyDecryptFailed = 0,
		// data1 = 0); otherwise the offset computed from that count would point at other rows.
		String query = "select * from chatgroupmessage where chatGroupId = " + chatGroupId
				+ " and aeskeyDecryptFailed = 0 and data1 = 0 order by _id asc limit " + countMin + "," + countMax;
		try {
			cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ChatGroupMessage message = new ChatGroupMessage(cursor, groupId);
				indexList.add(message);
				// Only the first ten rows are logged, and only in test mode.
				if (display < 10 && isTestMode)
					Logger.debug("initChatGroupMessageList", message.toString());
				display++;
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation","initChatGroupMessageList exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return true;
	}
	
	/**
	 * Appends every visible message of the group whose time is at or after searchTime, oldest
	 * first; searchTime is bound as a parameter. Returns false only for a null context or list,
	 * true even when nothing matches.
	 */
	public static boolean loadMsgBySearchTimeFirst(List<ChatGroupMessage> indexList, int chatGroupId,
			String searchTime, Context context, int groupId) {
		if (context == null || indexList == null)
			return false;

		Cursor cursor = null;
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		String query = "select * from chatgroupmessage where chatGroupId = " + chatGroupId
				+ " and aeskeyDecryptFailed = 0 and data1 = 0 and time >= ? order by time asc ";
		try {
			cursor = db.rawQuery(query, new String[] { String.valueOf(searchTime) });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ChatGroupMessage message = new ChatGroupMessage(cursor, groupId);
				indexList.add(message);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation", "loadMsgBySearchTimePointAtFirstTime exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return true;
	}

	/**
	 * 按时间顺序读取最近 dayCount 条消息
	 * @param indexList
	 * @param chatGroupId
	 * @param dayCount
	 * @param context
	 * @param groupId
	 * @return
	 */
	public static boolean loadMsgBySearchTimePoint(List<ChatGroupMessage> indexList, int chatGroupId,
			int dayCount, Context context, int groupId) {
		// Takes the same window as loadMessageList, the last dayCount visible rows, but orders and
		// offsets by time instead of _id.
		if (context == null || indexList == null)
			return false;

		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		// 先查询一共有多少数据
		int countMax = ChatGroupMessageTableOperation.countMessages(context, chatGroupId);
		// A negative countMin is clamped to 0 inside the query text rather than in the variable
		// itself.
		int countMin = countMax - dayCount;// count类型
		String query = "select * from chatgroupmessage where chatGroupId = " + chatGroupId
				+ " and aeskeyDecryptFailed = 0 and data1 = 0 order by time asc limit " + (countMin < 0 ? 0 : countMin)
				+ "," + countMax;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ChatGroupMessage message = new ChatGroupMessage(cursor, groupId);
				indexList.add(message);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation", "loadMsgBySearchTimePoint exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return true;
	}

	/**
	 * Returns the unread rows (isReadedFlag = -2) of the group given by groupId whose _id is below
	 * the _id of msgList's first element. A null context or a null or empty msgList gives an empty
	 * list without a query.
	 */
	public static ArrayList<ChatGroupMessage> getUnreadMessages(int groupId, ChatGroupMessageList msgList, Context context, int chatGroupId) {
		Cursor cursor = null;
		ArrayList<ChatGroupMessage> unreadMessages = new ArrayList<ChatGroupMessage>();
		if (context != null && msgList != null && !msgList.isEmpty()) {
			ChatGroupMessage message = msgList.get(0);
			SQLiteDatabase db = null;
			DatabaseSchema.getInstance(context);
			db = DatabaseSchema.helper.getWritableDatabase();
			// groupId selects the rows, while chatGroupId is the value the ChatGroupMessage
			// constructor receives for each row.
			String query = "select * from chatgroupmessage where chatGroupId = " + groupId
						+ " and isReadedFlag = -2 and aeskeyDecryptFailed = 0 and data1 = 0 and  _id < " + message.id;
			try {
				cursor = db.rawQuery(query, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ChatGroupMessage msg = new ChatGroupMessage(cursor,chatGroupId);
					unreadMessages.add(msg);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				Logger.error("ChatGroupMessageTableOperation", "unreadMsgCountInLoadMore exception:" + e.getMessage());
			} finally {
				DatabaseSchema.closeCursor(db, cursor);
			}
		}

		return unreadMessages;
	}

	
	/**
	 *加载该群组下的所有未读消息
	 * @param groupId
	 * @param msgList
	 */
	public static void loadUnreadMessages(int groupId, ChatGroupMessageList msgList, Context context, int chatGroupId) {
		// Adds every visible unread row of groupId to msgList, with no _id bound and no order
		// clause, so the rows come in whatever order SQLite returns them.
		Cursor cursor = null;
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		String query = "select * from chatgroupmessage where chatGroupId = " + groupId
					+ " and isReadedFlag = -2 and aeskeyDecryptFailed = 0 and data1 = 0";

		try {
			cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ChatGroupMessage chatGroupMessage = new ChatGroupMessage(cursor, chatGroupId);
				msgList.add(chatGroupMessage);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation", "unreadMsgLoad exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
	}

	/**
	 * 通过messageId来确定该message所在的消息page默认为10条/页
	 * @param messageId
	 * @return
	 */
	public static boolean loadMessagesAroundPage(List<ChatGroupMessage> indexList,
			int chatGroupId, Long messageId, Context context, int groupId) {
		// Loads the ten-row page that holds messageId together with every later visible row, so
		// the result always runs through to the newest message.
		Cursor cursor = null;
		if (context == null || indexList == null)
			return false;
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		// 先查询一共有多少数据
		int count = ChatGroupMessageTableOperation.countMessages(context,
				chatGroupId);
		// 由_id的个数来推导出这个id在第几页
		int sum = countMessagesFrom(context, messageId, chatGroupId);
		// 由这个id是第几个数据判断出是在哪一页。默认为10条/页
		int pageIndex = sum / 10;// 获得Id所在的页数
		int min = 0;// limit类型
		// sum is the target's position counted from the newest row. With 47 rows, sum 23 gives
		// pageIndex 2 and a remainder, so min = 47 - 30 = 17 and rows 18 to 47 load; sum 20
		// divides evenly, min = 27 and rows 28 to 47 load, the target being row 28. Below ten, the
		// last ten rows load.
		if (pageIndex == 0) {
			min = count - 10;
		} else if (sum % 10 != 0) {
			min = count - ((pageIndex + 1) * 10);
		} else {
			min = count - (pageIndex * 10);
		}
		// A window wider than the table, such as sum 23 of 25 rows, gives a negative offset that
		// becomes 0, loading every row.
		if (min < 0)
			min = 0;
		// The LIMIT count is the full total; only the offset trims the start of the list.
		String query = "select * from chatgroupmessage where chatGroupId = " + chatGroupId
				+ " and aeskeyDecryptFailed = 0 and data1 = 0 order by _id asc limit " + min + ","
				+ count;
		// This read has no try block, so a failing query reaches the caller.
		cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatGroupMessage message = new ChatGroupMessage(cursor, groupId);
			indexList.add(message);
			Logger.debug("initChatGroupMessageList", message.toString());
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
		return true;
	}

	/**
	 * 消息count
	 * @param chatGroupId
	 * @return 
	 */
	public static int countMessages(Context context, int chatGroupId) {
		// Counts the group's rows the loaders can show (aeskeyDecryptFailed = 0 and data1 = 0);
		// hasMoreMessages and the paging methods derive their offsets from this number. Returns 0
		// for an empty group or a logged query error.
		Cursor cursor = null;
		int count = 0;
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();

		String query = "select count(_id) as messagesum from chatgroupmessage where chatGroupId = " + chatGroupId
				+ " and aeskeyDecryptFailed = 0 and data1 = 0";

		try {
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndex("messagesum"));
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation", "getShowMsg exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return count;
	}

	/**
	 * 当前_id及之后的所有消息
	 * @param messageId
	 * @param chatGroupId
	 * @return
	 */
	public static int countMessagesFrom(Context context, long messageId,
			int chatGroupId) {
		// Counts the group's visible rows with _id at or above messageId, the target's 1-based
		// position from the newest row; a messageId above every stored id gives 0. The order
		// clause has no effect on a count.
		int count = 0;
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		String query = "select count(_id) as messagesum from chatgroupmessage where chatGroupId = "
				+ chatGroupId + " and aeskeyDecryptFailed = 0 and data1 = 0 and _id >= " + messageId
				+ " order by _id asc";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("messagesum"));
		}
		DatabaseSchema.closeCursor(db, cursor);
		return count;
	}
	
	/**
	 * 通过fileObject来加载指定消息
	 * @param objectId
	 * @return ChatGroupMessage
	 */
	public static ChatGroupMessage findByFileObjectId(Context context, long objectId, int correctAuthorityId) {
		// Returns the first row with this fileObjectId whose data5 and lockLevel are both 0, or
		// null. No order is given, so with several such rows the one returned is whichever SQLite
		// yields first.
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("fileObjectId")
		.append("  = ? and ")
		.append("data5")
		.append(" = ? and ")
		.append("lockLevel")
		.append(" = ? ");
		Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(),
				new String[] { objectId + "", 0 + "", 0 + "" },
				null, null, null);
		ChatGroupMessage message = null;
		cursor.moveToFirst();
		if(!cursor.isAfterLast()) {
			message = new ChatGroupMessage(cursor, correctAuthorityId);
		}
		DatabaseSchema.closeCursor(db, cursor);
		return message;
	}
	
	/**
	 * Returns a row that shares objectId and has lockLevel 0 but a jucoreMsgId other than myMsgId,
	 * or null when only myMsgId references that file object.
	 */
	public static ChatGroupMessage findOtherMessageByFileObjectId(Context context, long objectId, long myMsgId, int correctAuthorityId) {
        DatabaseSchema.getInstance(context);
        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("fileObjectId").append("  = ? and ").append("jucoreMsgId").append(" != ? and ")
        .append("lockLevel")
        .append(" = ? ");
        Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(),
                new String[] { objectId + "", myMsgId + "", 0 + "" },
                null, null, null);
        ChatGroupMessage message = null;
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            message = new ChatGroupMessage(cursor, correctAuthorityId);
        }
        DatabaseSchema.closeCursor(db, cursor);
        return message;
    }
	
	/**
	 * 返回_Id大于等于某一数的所有群消息
	 * @param id_
	 * @param indexList
	 */
	public static void loadMessagesFromId(List<ChatGroupMessage> indexList,
			long id_, int authorityId) {
		// Appends all visible rows of every group with _id at or above id_, in _id order; no
		// chatGroupId filter is applied. getInstance receives null as its context here.
		DatabaseSchema.getInstance(null);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from chatgroupmessage where _id >= " + id_
				+ " and aeskeyDecryptFailed = 0 and data1 = 0 order by _id asc  ", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatGroupMessage message = new ChatGroupMessage(cursor, authorityId);
			indexList.add(message);

			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
	}
	
	/**
	 * load kexinId groupMessage
	 * @param chatGroupMessages groupMessages, to be filled 
	 * @param context
	 * @param kexinId 
	 */
	public static void loadGroupMessagesByAuthority(List<ChatGroupMessage> chatGroupMessages, Context context, int kexinId) {
		// Fills the list with visible messages of groups whose authorityId equals kexinId and
		// groupType is 2, newest first. The left join acts as an inner join, since the WHERE tests
		// on cg columns reject rows with no matching group.
		if (context == null || chatGroupMessages == null) {
			return;
		}
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		String query = "select cgm.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where cg.authorityId ="
					+ kexinId
					+ " and cg.groupType = 2 and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 order by cgm._id desc";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatGroupMessage msg = new ChatGroupMessage(cursor, kexinId);
			chatGroupMessages.add(msg);
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
	}
	
	/**
	 * An authorityId of 0 or a null context returns an empty list at once, before the database is
	 * opened.
	 */
	public static List<ChatGroupMessage> queryMsgForSendDeliverConfirm(int authorityId, Context context) {
		List<ChatGroupMessage> chatGroupMessages = new ArrayList<ChatGroupMessage>();
		if (context == null || authorityId == 0) {
			Logger.debug("queryMsgForSendDeliverConfirm", "authorityId = " + authorityId);
			return chatGroupMessages;
		}
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		// Selects received rows (isSelf = 0) in groupType 0 whose receiverReceivedFlag is 1 or 2,
		// newest first, and logs each one.
		String query = "select cgm.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where cg.authorityId ="
					+ authorityId
					+ " and cg.groupType = 0 and cgm.isSelf = 0 and  cgm.receiverReceivedFlag in ( 2 , 1 ) and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 order by cgm._id desc";

		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatGroupMessage msg = new ChatGroupMessage(cursor, authorityId);
			chatGroupMessages.add(msg);
			Logger.debug("queryMsgForSendDeliverConfirm", msg.toString());
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
		
		return chatGroupMessages;
	}
	
	/**
	 * Divides by 1000 and returns Java's double-to-string form: 1500 gives "1.5", 2000 gives
	 * "2.0".
	 */
	public static String formatDuration(double value) {
		return "" + value / 1000.0;
	}
	/**
	 * 得到需要删除的消息：以 kexinId 为 key，jucoreMsgId 列表为值，
	 * 条件为有上锁时间、上锁时间已到且消息为对方发来（isSelf = 0）
	 */
	public static HashMap<Long, List<Long>> getNeededDeleteMsg(Context context) {
		// Builds a map from sender kexinId to the jucoreMsgIds of received lockLevel 1 messages
		// whose lock time has elapsed: SQL narrows the rows, then lockBeginTime and lockTime are
		// compared in Java. AppDataManager.peekInstance must already return an instance, as it is
		// dereferenced here.
		int authorityId = AppDataManager.peekInstance().getCurrentUserId();
		// now is the current time passed through DateUtil.formatTimestampAsDouble and divided by
		// 1000 in formatDuration; the string is bound to the lockBeginTime <= ? test.
		String now = formatDuration(DateUtil.formatTimestampAsDouble(new Date().getTime(), ActivityHolder.timeFormat));
		HashMap<Long, List<Long>> hashMap = new HashMap<Long, List<Long>>();
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("select cgm.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ")
		.append("cg.authorityId").append(" = ? and ")
		.append("lockLevel")
		.append("  = ? and ")
		.append("isSelf")
		.append("  = ? and ")
		.append("lockBeginTime")
		.append(" is not null and ")
		.append("lockBeginTime")
		.append(" <= ? and ")
		.append("receiverReceivedFlag")
		.append(" = ? and ")
		.append("isDeleteFromRemote")
		.append(" != ? ");
	
		Cursor cursor = null;
		try {
			// Bind order follows the clause: authorityId, lockLevel 1, isSelf 0, lockBeginTime
			// bound, receiverReceivedFlag 0, isDeleteFromRemote not 10.
			cursor = db.rawQuery(whereClause.toString(), new String[] {authorityId + "",
					"1", "0", now, "0", "10" });
			if (cursor.moveToFirst()) {
				do {
					String kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
					Long msgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
					// Long.parseLong throws for a non-numeric kexinId; that lands in the outer
					// catch, ends the scan, and the map built so far is returned.
					long keyId = Long.parseLong(kexinId);
					String lockBeginTime = cursor.getString(cursor.getColumnIndex("lockBeginTime"));
					String lockTime = cursor.getString(cursor.getColumnIndex("lockTime"));
					String nowTime = null;
					try {
						// A lockBeginTime that cannot be formatted skips only this row, since
						// continue in a do-while still runs the moveToNext condition.
						nowTime = DateTimeUtil.formatUnixTimeFull(lockBeginTime);
					} catch (Exception e) {
						continue;
					}
					// A result of 0 or more from DateTimeUtil.minutesDiffAdjusted means the lock
					// has run its course and the row is kept; negative results are left out.
					int min = DateTimeUtil.minutesDiffAdjusted(nowTime, lockTime);
                     if (min >= 0) {
                     	// Rows from one sender share one list; two expired messages a and b from
                     	// kexinId 7 end as {7=[a, b]}.
                     	if (hashMap.containsKey(keyId)) {
    						hashMap.get(keyId).add(msgId);
    					} else {
    						List<Long> sonList = new ArrayList<Long>();
    						sonList.add(msgId);
    						hashMap.put(keyId, sonList);
    					}
                     }
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("ChatGroupMessageTableOperation", "getNeededDeleteMsg exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		
		return hashMap;
	}
	
	/**
	 * 删除单条记录
	 * @param jucoreMsgId 消息id
	 * @param kexinId 仅在 isSelf 为 0 时作为删除条件
	 * @param isSelf 消息属于自己发的还是别人发的
	 * @param context
	 * @return 删除成功
	 */
	public static boolean deleteMessage(long jucoreMsgId, String kexinId, int isSelf, Context context, ChatGroupMessage message) {
		// A jucoreMsgId of 0 returns false without touching the database; otherwise true is
		// returned whether or not a row matched.
		if (0 != jucoreMsgId) {
			
			FileLogger.logStackTrace();
			Logger.debug("delete msg deleteMessage", "jucoreMsgId = " + jucoreMsgId + " self = " + isSelf + " kexinId = " + kexinId);
			// MessageBlockSync.resetMessageStatus receives the message object before the delete
			// runs.
			MessageBlockSync.resetMessageStatus(message);
			DatabaseSchema.getInstance(context);
			SQLiteDatabase db = null;
			db = DatabaseSchema.helper.getWritableDatabase();
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("jucoreMsgId").append("  = ? and ").append("isSelf").append(" = ? ");
			String[] whereArgs;
			// For received rows (isSelf 0) kexinId is added to the match so only that sender's row
			// with this jucoreMsgId goes; own rows match on jucoreMsgId and isSelf alone.
			if(isSelf == 0) {
			    whereClause.append(" and ").append("kexinId").append(" = ? ");
			    whereArgs = new String[] { jucoreMsgId + "", isSelf + "", kexinId };
			} else {
			    whereArgs = new String[] { jucoreMsgId + "", isSelf + ""};
			}
			db.delete("chatgroupmessage", whereClause.toString(), whereArgs);

			DatabaseSchema.closeCursor(db, null);// 关闭数据库操作
			return true;
		}
		return false;
	}
	
	/**
	 * 依据fileobjectId删除消息
	 * @param fileObjectId
	 * @return
	 */
	public static int deleteMessageByFileObjectId(long fileObjectId) {
		// Logs the stack trace even for fileObjectId 0, which then returns 0 without deleting;
		// otherwise every row with that fileObjectId is removed whatever data5 holds, and the row
		// count is returned.
		FileLogger.logStackTrace();
		Logger.debug("delete msg deleteMessageByFileObjectId", "objectId = " + fileObjectId);
		if (0 != fileObjectId) {
			int deleteCount = 0;
			// resetMessageStatusByMsgId is given the fileObjectId before the delete.
			MessageBlockSync.resetMessageStatusByMsgId(fileObjectId);
			DatabaseSchema.getInstance(null);
			SQLiteDatabase db = null;
			db = DatabaseSchema.helper.getWritableDatabase();
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("fileObjectId").append("  = ?");
			deleteCount = db.delete("chatgroupmessage", whereClause.toString(), new String[] { fileObjectId + "" });
			DatabaseSchema.closeCursor(db, null);
			
			return deleteCount;
		}
		return 0;
	}
	
	/**
	 * 依据fileobjectId删除 data5 为 3 的消息
	 * @param fileObjectId
	 * @return
	 */
	public static int deleteFileSaveRecord(long fileObjectId) {
		// Deletes only the rows of this fileObjectId whose data5 is 3 and returns how many went;
		// rows with other data5 values stay. A fileObjectId of 0 returns 0 without a query.
		FileLogger.logStackTrace();
		Logger.debug("delete msg deleteMessageByFileObjectIdAndReceiverMiddleMsg", "objectId = " + fileObjectId);
		if (0 != fileObjectId) {
		    int deleteCount = 0;
			MessageBlockSync.resetMessageStatusByMsgId(fileObjectId);
			DatabaseSchema.getInstance(null);
			SQLiteDatabase db = null;
			db = DatabaseSchema.helper.getWritableDatabase();
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("fileObjectId").append("  = ? and ").append("data5")
			.append(" = ? ");
			deleteCount = db.delete("chatgroupmessage", whereClause.toString(), new String[] { fileObjectId + "", "3" });
			DatabaseSchema.closeCursor(db, null);
			return deleteCount;
		}
		return 0;
	}
	
	/**
	 * 按 fileObjectId 批量删除 data5 为 3 的消息
	 * @param list
	 */
	public static int saveFileRecords(ArrayList<ChatGroupMessage> list) {
		// Deletes, in one statement, every data5 = 3 row whose fileObjectId appears in list, and
		// returns the number removed.
		FileLogger.logStackTrace();
		Logger.debug("batchDeleteMessageByFileObjectIdAndReceiverMiddleMsg", "list = " + list.size());
		int deleteCount = 0;
		DatabaseSchema.getInstance(null);
		SQLiteDatabase db = null;
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("data5").append(" = ? and ")
			.append("fileObjectId")
			.append("  in ( ");
			// fileObjectIds are written into the SQL as numbers and the IN list is closed after
			// the last element, so [5, 9] gives "data5 = ? and fileObjectId in ( 5 , 9 )". The
			// list must hold at least one element for the clause to be complete.
			for(int i=0; i<list.size(); i++) {
				whereClause.append(list.get(i).fileObjectId);
				if(i == list.size() - 1) {
					whereClause.append(" )");
				} else {
					whereClause.append(" , ");
				}
			}
			deleteCount = db.delete("chatgroupmessage", whereClause.toString(), 
				new String[] { "3" });
		DatabaseSchema.closeCursor(db, null);
		return deleteCount;
	}
	
	
	/**
	 * Deletes the rows of this fileObjectId whose data5 is -1, 1 or 2 and returns the count; rows
	 * with data5 3 are left for deleteFileSaveRecord. A fileObjectId of 0 returns 0.
	 */
	public static int deleteMessageByObjectIdAndSenderMiddleMsg(long fileObjectId) {
		if(0 != fileObjectId) {
			int deleteCount = 0;
			Logger.debug("delete msg deleteMessageByObjectIdAndSenderMiddleMsg", "objectId = " + fileObjectId);
			MessageBlockSync.resetMessageStatusByMsgId(fileObjectId);
			DatabaseSchema.getInstance(null);
			SQLiteDatabase db = null;
			db = DatabaseSchema.helper.getWritableDatabase();
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("fileObjectId").append("  = ? and ( ")
			.append("data5").append(" = ? or ")
			.append("data5").append(" = ? or ")
			.append("data5").append(" = ? ) ");
			
			deleteCount = db.delete("chatgroupmessage", whereClause.toString(), 
					new String[] { fileObjectId + "", "-1", "1", "2" });
			DatabaseSchema.closeCursor(db, null);
			return deleteCount;
		}
		
		return 0;
	}
	
	/**
	 * 将消息的 isDeleteFromRemote 置为 11，图片消息同时删除对应相册记录
	 * @param context
	 * @param message
	 */
	public static void processReadMessage(ChatGroupMessage message, Context context) {
		// Marks one row by _id with isDeleteFromRemote = 11 through updateFieldById, which also
		// sets block_modify; messageType 2 first has its album entries removed by jucoreMsgId. The
		// row stays until deleteAllRecalledMessage removes rows with 11, and the searches already
		// skip received rows holding 11.
		if (message == null || context == null) {
			return ;
		}
		
		FileLogger.logStackTrace();
		Logger.debug("updateMessageRecallStatusAndDeleteReceivedPhoto", "jucoreMsgId = " + message.jucoreMsgId);
		if(message.messageType == 2) {
			AlbumDataDao.deleteAlbumsByMsgId(message.jucoreMsgId, context);
		}
		updateFieldById(context, message.id, 11L, "isDeleteFromRemote");
	}
	
	/**
     * 删除单条记录
     * @param message
     * @param context
     * @return 删除成功
     */
	public static boolean deleteMessageAndDeleteReceivedPhoto(ChatGroupMessage message, Context context) {
        // Removes album entries for messageType 2, then hands the message's own jucoreMsgId,
        // kexinId and isSelf to deleteMessage, so false comes back only for null input or a
        // jucoreMsgId of 0.
        if (message == null || context == null) {
            return false;
        }
        
        FileLogger.logStackTrace();
        Logger.debug("delete msg deleteMessageAndDeleteReceivedPhoto", "jucoreMsgId = " + message.jucoreMsgId);
        if(message.messageType == 2) {
			AlbumDataDao.deleteAlbumsByMsgId(message.jucoreMsgId, context);
		}
        return deleteMessage(message.jucoreMsgId, message.kexinId, message.isSelf, context, message);
    }
	
	/**
	 * 删除单条记录(根据id)
	 * @param message
	 * @param context
	 * @return 删除成功
	 */
	public static boolean deleteMessageAndDeleteReceivedPhotoById(ChatGroupMessage message, Context context) {
		// Deletes by _id rather than by jucoreMsgId and returns true whenever both arguments are
		// non-null.
		if (message == null || context == null) {
			return false;
		}
		
		FileLogger.logStackTrace();
		Logger.debug("delete msg deleteMessageAndDeleteReceivedPhotoById", "jucoreMsgId = " + message.jucoreMsgId);
		// Album entries of a type 2 message are removed when it was received with lockLevel 0 or
		// 3, or when it is the user's own; received ones at other lock levels keep their album
		// entries.
		if((message.lockLevel == 0 || 3 == message.lockLevel) 
			&& message.isSelf == 0 && message.messageType == 2) {
			AlbumDataDao.deleteAlbumsByMsgId(message.jucoreMsgId, context);
		}
		if(message.isSelf == 1 && message.messageType == 2) {
			AlbumDataDao.deleteAlbumsByMsgId(message.jucoreMsgId, context);
		}
		MessageBlockSync.resetMessageStatus(message);
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = null;
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("_id").append("  = ?");
		db.delete("chatgroupmessage", whereClause.toString(), new String[] { message.id + "" });
		DatabaseSchema.closeCursor(db, null);
		return true;
	}
	
	/**
	 * 删除该群下 isReadedFlag 为 5 的消息
	 * @param chatGroupTable_id 
	 * @param context
	 * @return 删除成功
	 */
	public static boolean deleteMessageInCancelStatus(int chatGroupTable_id, Context context) {
		// Removes every row of the group with isReadedFlag 5; false comes back only for group id 0
		// or a null context.
		if (chatGroupTable_id == 0 || context == null) {
			return false;
		}
		
		FileLogger.logStackTrace();
		Logger.debug("delete msg deleteMessageInCancelStatus", "chatGroupId = " + chatGroupTable_id);
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = null;
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("chatGroupId").append("  = ? and ").append("isReadedFlag")
		.append("  = ? ");
		db.delete("chatgroupmessage", whereClause.toString(), new String[] { chatGroupTable_id + "", "5" });
		DatabaseSchema.closeCursor(db, null);
		return true;
	}
	
	/**
	 * 按 kexinId 和 jucoreMsgId 列表删除消息
	 * @param msgList
	 * @param context
	 */
	public static void processUnreadMessageIds(ArrayList<String> msgList ,String kexinId, Context context) {
		// Deletes one sender's rows whose jucoreMsgId is in msgList, with every value bound:
		// bindArgs[0] is kexinId and bindArgs[i + 1] the i-th id, in placeholder order. Three ids
		// give "kexinId = ? and jucoreMsgId in ( ? ,? ,? )". A null or empty list returns before
		// the database is opened.
		if (msgList == null || msgList.size() == 0) {
			return;
		}
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		String[] bindArgs = new String[msgList.size() + 1];
		bindArgs[0] = kexinId;
		sql.append("delete from chatgroupmessage where ")
		.append("kexinId").append(" = ?")
		.append(" and jucoreMsgId in ( ");
		for(int i=0; i<msgList.size(); i++) {
			sql.append("?");
			bindArgs[i + 1] = msgList.get(i);
			if(i == msgList.size() - 1) {
				sql.append(" )");
			} else {
				sql.append(" ,");
			}
		}
		Logger.debug("deleteMessageInMsgIdArray++++++++++++++++++++++", sql.toString());
		db.execSQL(sql.toString(), bindArgs);
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 将 jucoreMsgId 列表中消息的 isDeleteFromRemote 置为 11
	 * @param msgList
	 * @param kexinId
	 * @param context
	 */
	public static void processReadMessageIds(ArrayList<String> msgList ,String kexinId, Context context) {
		// Same placeholder layout as processUnreadMessageIds but sets isDeleteFromRemote to 11
		// instead of deleting; unlike the single-row path through updateFieldById it does not set
		// block_modify.
		if (msgList == null || msgList.size() == 0) {
			return;
		}
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		String[] bindArgs = new String[msgList.size() + 1];
		bindArgs[0] = kexinId;
		sql.append("update chatgroupmessage set isDeleteFromRemote = 11")
		.append("  where ")
		.append("kexinId").append(" = ?")
		.append(" and jucoreMsgId in ( ");
		for(int i=0; i<msgList.size(); i++) {
			sql.append("?");
			bindArgs[i + 1] = msgList.get(i);
			if(i == msgList.size() - 1) {
				sql.append(" )");
			} else {
				sql.append(" ,");
			}
		}
		Logger.debug("updateMessageRecallStatusInMsgIdArray++++++++++++++++++++++", sql.toString());
		db.execSQL(sql.toString(), bindArgs);
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 按 kexinId 删除指定列的值在列表中的消息
	 * @param msgList
	 * @param columnName 用于匹配 msgList 的列名
	 * @param kexinId
	 * @param context
	 */
	public static void cancelMessagesByColumn(ArrayList<String> msgList ,String columnName, long kexinId, Context context) {
		// Deletes kexinId's rows whose columnName value is in msgList. kexinId and columnName are
		// written into the SQL text and only the list values are bound, so columnName must be a
		// column of chatgroupmessage; msgList is not checked and must be non-null and non-empty
		// for the IN list to close.
		FileLogger.logStackTrace();
		DatabaseSchema.getInstance(context);
        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("delete from chatgroupmessage where ")
        .append("kexinId").append(" = " + kexinId)
        .append(" and  " + columnName + " in ( ");
        String[] bindArgs = new String[msgList.size()];
        for(int i=0; i<msgList.size(); i++) {
        	Logger.debug("delete msg deleteMessageInIdArray", columnName + " = " + msgList.get(i));
            sql.append("?");
            bindArgs[i] = msgList.get(i);
            if(i == msgList.size() - 1) {
                sql.append(" )");
            } else {
                sql.append(" ,");
            }
        }
        db.execSQL(sql.toString(), bindArgs);
        DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 删除群组中的单条消息
	 * @param messageId 消息数据的主键id
	 * @param context
	 * @return 删除结果
	 */
	public static boolean deleteMessageById(long messageId, Context context) {
		// Resets block status by _id before the delete; deleteMessageNotForCloud performs the same
		// delete without that step.
		if (0 == messageId || context == null) {
			return false;
		}
		FileLogger.logStackTrace();
		Logger.debug("delete msg delMessage", "id = " + messageId);
		MessageBlockSync.resetMessageStatusById(messageId);
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = null;
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("_id").append("  = ?");
		db.delete("chatgroupmessage", whereClause.toString(), new String[] { messageId + "" });
		DatabaseSchema.closeCursor(db, null);
		return true;
	}
	
	/**
	 * Deletes by _id without calling MessageBlockSync.resetMessageStatusById; returns false for id
	 * 0 or a null context.
	 */
	public static boolean deleteMessageNotForCloud(long messageId, Context context) {
		if (0 == messageId || context == null) {
			return false;
		}
		FileLogger.logStackTrace();
		Logger.debug("delete msg delMessage delMessageNotForCloud", "id = " + messageId);
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = null;
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("_id").append("  = ?");
		db.delete("chatgroupmessage", whereClause.toString(), new String[] { messageId + "" });
		DatabaseSchema.closeCursor(db, null);
		return true;
	}
	
	/**
	 * 删除群Id下的所有消息
	 * @param chatGroupId 群id
	 * @param context
	 * @return 是否成功
	 */
	public static boolean deleteAllMessage(int chatGroupId, Context context) {
		// Removes every row of the group, visible or not, and returns true even when there were
		// none.
		if (chatGroupId == 0 || context == null) {
			return false;
		}
		FileLogger.logStackTrace();
		Logger.debug("delete msg delAllMessage", "groupId = " + chatGroupId);
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = null;
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("chatGroupId").append("  = ?");
		db.delete("chatgroupmessage", whereClause.toString(), new String[] { chatGroupId + "" });
		DatabaseSchema.closeCursor(db, null);
		return true;
	}
	
	/**
	 * 删除群Id下指定类型（messgeType）的消息
	 * @param chatGroupId 群id
	 * @param messageType 消息类型
	 * @param context
	 * @return false for a missing group id or context, or when the delete fails
	 */
	public static boolean deleteMessages(int chatGroupId, int messageType, Context context) {
		// The only delete here that catches errors: an exception is logged and false returned, and
		// closeCursor still runs in the finally block.
		if (chatGroupId == 0 || context == null) {
			return false;
		}
		FileLogger.logStackTrace();
		Logger.debug("delete msg deleteMessages", "groupId = " + chatGroupId + " type = " + messageType);
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		boolean result = true;
		try {
			db.delete("chatgroupmessage", "chatGroupId = ? and messgeType = ?",
					new String[] { chatGroupId + "", messageType + "" });
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation", "deleteMessages: " + e.getMessage());
			result = false;
		} finally {
			DatabaseSchema.closeCursor(db, null);
		}
		return result;
	}

	/**
	 * 将群下未读（isReadedFlag = -2）的消息置为已读（-1）
	 * @param chatGroupId 群id
	 */
	public static void clearUnread(int chatGroupId) {
		// Ids of 0 or less return at once without opening the database.
		if (chatGroupId <= 0) {
			return;
		}
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("isReadedFlag", -1);
		// block_modify = 1 queues the changed rows for getNeedUploadMsg until resetBlockModify or
		// resetBlockModifyByIds clears it; most single-field updates below set the same flag.
		cv.put("block_modify", 1);
		// Only rows at -2 change to -1; rows with any other read flag are left alone.
		db.update("chatgroupmessage", cv, "chatGroupId = ? and isReadedFlag = ?",
				new String[] { chatGroupId + "", "-2" });
		DatabaseSchema.closeCursor(db, null);
	}

	/**
	 * 删除群下 isDeleteFromRemote = 10 的消息
	 * @param chatGroupTable_id
	 */
	public static void deleteAllSoftDeleteMessage(int chatGroupTable_id) {
		// Removes the group's rows whose isDeleteFromRemote is 10 and logs how many went; ids of 0
		// or less only write a log line.
		if (chatGroupTable_id <= 0) {
			Logger.debug("delete All Soft DeleteMessage",
					"params error!");
			return;
		}
		Logger.debug("delete All Soft DeleteMessage",
				"chatGroupTable  Id = " + chatGroupTable_id);
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("chatGroupId")
				.append("  = ? and ")
				.append("isDeleteFromRemote")
				.append(" = ? ");
		int counts = db.delete("chatgroupmessage",
				whereClause.toString(),
				new String[] { chatGroupTable_id + "",
						"10" });
		DatabaseSchema.closeCursor(db, null);
		Logger.debug("delete All Soft DeleteMessage", "delete rows = " + counts);
	}
	
	/**
	 * 删除撤回消息（isDeleteFromRemote =11）
	 * @param chatGroupTable_id
	 */
	public static void deleteAllRecalledMessage(int chatGroupTable_id) {
		// Same as the method above for isDeleteFromRemote 11, the value processReadMessage and
		// processReadMessageIds write.
		if (chatGroupTable_id <= 0) {
			Logger.debug("deleteAllRecalledDeleteMessagee", "params error!");
			return;
		}
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("chatGroupId")
				.append("  = ? and ")
				.append("isDeleteFromRemote")
				.append(" = ? ");
		int counts = db.delete("chatgroupmessage",
				whereClause.toString(),
				new String[] { chatGroupTable_id + "",
						"11" });
		DatabaseSchema.closeCursor(db, null);
		Logger.debug("deleteAllRecalledDeleteMessage", "delete rows = " + counts
				+ " chatGroupTable  Id = " + chatGroupTable_id);
	}
	
	/**
	 * 删除该 kexinId 的 isSelf = 0 的所有消息
	 * @param kexinId
	 * @param context
	 * @return
	 */
	public static boolean deleteMsgByKexinIdAndNoSelf(long kexinId, Context context) {
		// Removes every received row (isSelf 0) from this kexinId across all groups; the user's
		// own rows are kept.
		if (0 == kexinId || context == null) {
			return false;
		}
		FileLogger.logStackTrace();
		Logger.debug("delete msg deleteMsgByKexinIdAndNoSelf", "kexinId = " + kexinId);
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = null;
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("kexinId").append("  = ? and ").append("isSelf")
		.append("  = ? ");
		db.delete("chatgroupmessage", whereClause.toString(), new String[] { kexinId + "", 0 + "" });
		DatabaseSchema.closeCursor(db, null);
		return true;
	}
	
	/**
	 * 获得各群未读消息数
	 * @param context
	 * @return
	 */
	public static HashMap<Integer, Integer> getUnreadCounts(Context context) {
		// Maps each chatGroupId of the current user's groups to its number of visible rows with
		// isReadedFlag -2. Groups without unread rows are absent from the map rather than mapped
		// to 0, and a null AppDataManager gives an empty map.
		HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		AppDataManager appDataManager = AppDataManager.getInstance(context);
		if (appDataManager != null) {
			int kexinId = appDataManager.getCurrentUserId();
			DatabaseSchema.getInstance(context);
			db = DatabaseSchema.helper.getWritableDatabase();
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("isReadedFlag")
			.append(" = ? ");

			// group by chatGroupId yields one row per group, with messagesum as its count; the
			// left join acts as an inner join because cg.authorityId is tested in WHERE.
			String rawSql = "select cgm._id,count(cgm._id) as messagesum,cgm.time,cgm.message,cgm.chatGroupId,cgm.kexinId,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where cg.authorityId ="
					+ kexinId
					+ " and cgm.isReadedFlag = -2 and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 group by cgm.chatGroupId order by cgm._id desc";
			cursor = db.rawQuery(rawSql, null);
			if(cursor.moveToFirst()){
				do {
					int groupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
					int count  = cursor.getInt(cursor.getColumnIndex("messagesum"));
					hashMap.put(groupId, count);
				}while(cursor.moveToNext());
			}
			DatabaseSchema.closeCursor(db, cursor);
		}
		return hashMap;
	}
	
	/**
	 * Runs the same grouped unread query as getUnreadCounts and returns true at the first group
	 * whose count is above 0. Each grouped row exists only when it has at least one unread row, so
	 * the result is true whenever any visible unread row exists for the current user. Exceptions
	 * are logged and give false.
	 */
	public static boolean hasUnreadMessage() {
		boolean isUnread = false;
	    
	    final AppDataManager appDataManager = AppDataManager.peekInstance();
	    if(appDataManager != null) {
	        try {
	            int kexinId = appDataManager.getCurrentUserId();
	            DatabaseSchema.getInstance();
	            SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
	            final Cursor cursor = db.rawQuery("select cgm._id,count(cgm._id) as messagesum ,cgm.chatGroupId,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where cg.authorityId ="
	                    + kexinId
	                    + " and cgm.isReadedFlag = -2 and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 group by cgm.chatGroupId order by cgm._id desc",
	                    null);
	            if (cursor.moveToFirst()) {
	                do {
	                    final int unreadCount  = cursor.getInt(cursor.getColumnIndex("messagesum"));
	                    if(unreadCount > 0) {
	                        // 找到一个组有未读消息，即返回true，否则遍历所有组
	                        isUnread = true;
	                        break;
	                    }
	                } while (cursor.moveToNext());
	            }
	            DatabaseSchema.closeCursor(db, cursor);
	        } catch (Exception e) {
	            Logger.debug("ChatGroupMessageTableOperation", "getUnreadMsg exception:" + e.toString());
	        }
	    }
		return isUnread;
	}
	
	/**
	 * 获得消息列表数据
	 * @return 所有群消息列表
	 */
	public static List<ChatGroupMessageItem> queryLatestMessages(Context context) {
		// Returns one ChatGroupMessageItem per group of the current user that has at least one
		// visible message, built from the grouped cgm columns and all chatgroup columns; a null
		// AppDataManager gives an empty list.
		SQLiteDatabase db = null;
		Cursor cursor = null;

		AppDataManager appDataManager = AppDataManager.getInstance(context);
		List<ChatGroupMessageItem> allShareItems = new ArrayList<ChatGroupMessageItem>();
		if (appDataManager == null) {
			Logger.debug("getMessageFromJoinTable", "KexinData is null");
		} else {
			int kexinId = appDataManager.getCurrentUserId();
			DatabaseSchema.getInstance(context);
			db = DatabaseSchema.helper.getWritableDatabase();
			StringBuilder whereClause = new StringBuilder();
			// group by chatGroupId with no aggregate leaves SQLite to take the cgm columns from
			// one row of each group; the groups are then ordered by that row's _id, newest first.
			whereClause
					.append("select cgm._id,cgm.messgeType,cgm.chatterName,cgm.faceIndex,cgm.time,cgm.message,cgm.chatGroupId,cgm.isself,cgm.kexinId,cgm.submessage,cgm.locklevel,cgm.isDeleteFromRemote,cgm.isReadedFlag,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where cg.authorityId ="
							+ kexinId
							+ " and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 group by cgm.chatGroupId order by cgm._id desc");
			cursor = db.rawQuery(whereClause.toString(), null);
			if (cursor.moveToFirst()) {
				do {
					ChatGroupMessageItem item = new ChatGroupMessageItem(cursor,
							kexinId, true);
					allShareItems.add(item);
				}while(cursor.moveToNext());
			}
			DatabaseSchema.closeCursor(db, cursor);
		}
		return allShareItems;
	}
	
	/**
	 * 获得没有聊天消息的群记录
	 * @return
	 */
	public static List<ChatGroupMessageItem> querySavedMessages(Context context) {
		// Lists the current user's groups that have no message rows at all (cgm.chatGroupId is
		// null after the left join) and whose data7 is 0, so every cgm column in these items is
		// null.
		SQLiteDatabase db = null;
		Cursor cursor = null;

		AppDataManager appDataManager = AppDataManager.getInstance(context);
		List<ChatGroupMessageItem> allShareItems = new ArrayList<ChatGroupMessageItem>();
		if (appDataManager == null) {
			Logger.debug("getMessageNoSoftDeleteFromChatGroupTable", "KexinData is null");
		} else {
			int kexinId = appDataManager.getCurrentUserId();
			DatabaseSchema.getInstance(context);
			db = DatabaseSchema.helper.getWritableDatabase();
			
			StringBuilder whereClause = new StringBuilder();
			whereClause
			.append("select cgm._id,cgm.messgeType,cgm.chatterName,cgm.faceIndex,cgm.time,cgm.message,cgm.chatGroupId,cgm.isself,cgm.kexinId,cgm.submessage,cgm.locklevel,cgm.isDeleteFromRemote,cgm.isReadedFlag,cg.* from chatgroup cg left join chatgroupmessage cgm on cgm.chatGroupId=cg.id where cg.authorityId ="
					+ kexinId
					+ " and  cg.data7 = 0 and (cgm.chatGroupId is null)  group by cg.id ");

			cursor = db.rawQuery(whereClause.toString(), null);
			if (cursor.moveToFirst()) {
				do {
					ChatGroupMessageItem item = new ChatGroupMessageItem(cursor,
							kexinId, true);
					allShareItems.add(item);
				} while (cursor.moveToNext());
			}
			DatabaseSchema.closeCursor(db, cursor);
		}
		return allShareItems;
	}

	/**
	 * 获得当前用户可以查找的数据
	 * @param key
	 * @return List<ChatGroupMessageItem> 匹配关键字的行
	 */
	public static List<ChatGroupMessageItem> searchMessage(Context context, String key) {

		// Scans the current user's visible messages of types 0, 100 and 9 and keeps those whose
		// ChatGroupMessageItem.matchesKeyword accepts key. Received rows with isDeleteFromRemote
		// 10 or 11 are left out, while own rows are kept whatever that column holds. Matching runs
		// in Java on each row read, not in SQL.
		int authorityId = AppDataManager.getInstance(context).getCurrentUserId();
		SQLiteDatabase db = null;
		Cursor cursor = null;

		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();

		String sql = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.time,cgm.isself,cgm.message,cgm.chatGroupId,cgm.faceIndex,cgm.kexinId,cgm.submessage,cgm.locklevel,cgm.isDeleteFromRemote,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id  where ( cgm.messgeType = 0 or cgm.messgeType = 100 or cgm.messgeType = 9 )  and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 and cg.authorityId = "
				+ authorityId
				+ " and ( (cgm.isDeleteFromRemote != 10 and cgm.isDeleteFromRemote != 11 and isself = 0 ) or isself = 1 ) order by cgm._id desc";
		List<ChatGroupMessageItem> items = new ArrayList<ChatGroupMessageItem>();
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				do {
					ChatGroupMessageItem item = new ChatGroupMessageItem(cursor, authorityId);
					if(item.matchesKeyword(key)) {
			              items.add(item);
			        }
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation", "getMessageForSearch exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		
		return items;
	}
	
	/**
	 * 获得某个群可以查找的数据
	 * @param chatGroupId
	 * @return List<ChatGroupMessageItem> 某个群可以用于搜索的行
	 */
	public static List<ChatGroupMessageItem> searchMessageInGroup(Context context, String key, int chatGroupId) {

		// Same filters and keyword test as searchMessage, limited to one chatGroupId instead of
		// the user's authorityId; the authorityId is still read and given to each item.
		int authorityId = AppDataManager.getInstance(context)
				.getCurrentUserId();
		SQLiteDatabase db = null;
		Cursor cursor = null;

		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();

		String sql = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.time,cgm.isself,cgm.message,cgm.chatGroupId,cgm.faceIndex,cgm.kexinId,cgm.submessage,cgm.locklevel,cgm.isDeleteFromRemote,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id  where ( cgm.messgeType = 0 or cgm.messgeType = 100 or cgm.messgeType = 9 ) and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 and ( (cgm.isDeleteFromRemote != 10 and cgm.isDeleteFromRemote != 11 and isself = 0 ) or isself = 1 ) and cgm.chatGroupId = "
				+ chatGroupId + " order by cgm._id desc";
		List<ChatGroupMessageItem> items = new ArrayList<ChatGroupMessageItem>();
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				do {
				    ChatGroupMessageItem item = new ChatGroupMessageItem(cursor, authorityId);
				    if(item.matchesKeyword(key)) {
				        items.add(item);
				    }
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation", "getMessageForSearch exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		
		return items;
	}
	
	/**
	 * Narrows the in-group search to messageType 0; it has no try block, so a query error reaches
	 * the caller.
	 */
	public static List<ChatGroupMessageItem> searchTextMessageInGroup(Context context, String key, int chatGroupId) {
		
        int authorityId = AppDataManager.getInstance(context).getCurrentUserId();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        DatabaseSchema.getInstance(context);
        db = DatabaseSchema.helper.getWritableDatabase();

        String sql = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.time,cgm.isself,cgm.message,cgm.chatGroupId,cgm.faceIndex,cgm.kexinId,cgm.submessage,cgm.locklevel,cgm.isDeleteFromRemote,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id  where cgm.messgeType = 0 and cgm.chatGroupId = "
                + chatGroupId
                + "  and cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 and ( (cgm.isDeleteFromRemote != 10 and cgm.isDeleteFromRemote != 11 and isself = 0 ) or isself = 1 ) order by cgm._id desc";
        List<ChatGroupMessageItem> items = new ArrayList<ChatGroupMessageItem>();
        cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                ChatGroupMessageItem item = new ChatGroupMessageItem(cursor, authorityId);
                if(item.matchesKeyword(key)) {
                    items.add(item);
                }
            } while (cursor.moveToNext());
        }
        DatabaseSchema.closeCursor(db, cursor);
        
        return items;
    }
	
	/**
	 * 根据groupId,groupOwerId,authorityId和groupType查询 aeskeyDecryptFailed 为 -1 的消息
	 * @param groupId
	 * @param groupOwerId
	 * @param authorityId
	 * @return
	 */
	public static List<ChatGroupMessage> getGroupMessages(long groupId,
			long groupOwerId, int authorityId, int groupType) {
		// Returns rows of the chatgroup matching authorityId, groupId, groupOwnerId and groupType
		// whose aeskeyDecryptFailed is -1, which includes text rows insertMessage and
		// updateMessageForReceiver stored unchanged. Each is built with the ChatGroupMessage
		// constructor that takes true; updateMessageContent is the method that rewrites their
		// content and flag.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();
		DatabaseSchema.getInstance();
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("select cgm.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ")
		.append("cg.authorityId").append(" = ? and ")
		.append("cg.groupId").append("  = ? and ")
		.append("cg.groupOwnerId").append( "  = ? and ")
		.append("cg.groupType").append( "  = ? and ")
		.append("cgm.aeskeyDecryptFailed").append("  = ? ");
		cursor = db.rawQuery(whereClause.toString(), new String[] { authorityId + "", groupId + "", groupOwerId + "" , groupType + "", "-1"});
		if (cursor.moveToFirst()) {
			do {
				ChatGroupMessage chatGroupMessage = new ChatGroupMessage(
						cursor, authorityId, true);
				list.add(chatGroupMessage);
			} while (cursor.moveToNext());
		}
		DatabaseSchema.closeCursor(db, cursor);
		return list;
	}
	
	/**
	 * Rewrites message, subMessage, faceIndex and aeskeyDecryptFailed of the row with message.id,
	 * encrypting with authorityId; it does not set block_modify.
	 */
	public static void updateMessageContent(ChatGroupMessage message,
			int authorityId) {
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		String content;
		String subPath;
		LocalCrypto localCrypto = new LocalCrypto();
		// Both fields are encrypted as they stand first and re-encrypted from their external-path
		// form for types other than 0; only the last result is written.
		content = localCrypto.encryptText(message.message, authorityId);
		subPath = localCrypto.encryptText(message.subPath, authorityId);
		if (message.messageType != 0) {
			content = localCrypto.encryptText(
					PathUtil.toExternalPath(message.message), authorityId);
			subPath = localCrypto.encryptText(
					PathUtil.toExternalPath(message.subPath), authorityId);
		}

		ContentValues cv = new ContentValues();
		cv.put("message", content);
		cv.put("subMessage", subPath);
		cv.put("faceIndex", message.faceIndex);
		cv.put("aeskeyDecryptFailed",
				message.aeskeyDecryptFlag);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { message.id + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 获取各群的未读消息数（以 groupId 为 key）
	 * @return
	 */
	public static HashMap<Long, Integer> getUnreadCountByGroupId(Context context) {
		// Maps chatgroup.groupId, not the table id, to the number of rows with isReadedFlag -2 and
		// aeskeyDecryptFailed 0. data1 is not tested, so data1 = -1 rows count too, unlike
		// getUnreadCounts. When two chatgroup rows share a groupId, the later row's count replaces
		// the earlier one in the map.
		AppDataManager appData = AppDataManager.getInstance(context);
		HashMap<Long, Integer> hashMap = new HashMap<Long, Integer>();
		if (appData == null) {
			return hashMap;
		}
		int authorityId = appData.getCurrentUserId();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();

		String rawSql = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.time,cgm.message,count(cgm._id) messagesum,cgm.chatGroupId,cg.groupId,cg.groupName,cg.groupType,cg.id from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where cgm.isReadedFlag=?  and cgm.aeskeyDecryptFailed=? and cg.authorityId = ? group by cgm.chatGroupId order by cgm._id desc";
		String[] selectionArgs = new String[] { "-2", "0", authorityId + "" };
		cursor = db.rawQuery(rawSql, selectionArgs);
		if (cursor.moveToFirst()) {
			do {
				long groupId = cursor.getLong(cursor.getColumnIndex("groupId"));
				int sum = cursor.getInt(cursor.getColumnIndex("messagesum"));
				hashMap.put(groupId, sum);
			} while (cursor.moveToNext());
		}
		DatabaseSchema.closeCursor(db, cursor);
		return hashMap;
	}
	
	/**
	 * 获取指定 groupId 下有未读消息的群
	 * @return
	 */
	public static HashMap<Integer, ChatGroup> getUnreadChatGroups(String groupId) {
		// For one groupId, bound as a string, builds a ChatGroup per chatgroup row that has unread
		// rows, filling only id, groupId, groupOwnerId, unreadMsgCount and groupType, keyed by the
		// chatgroup id. Like getUnreadCountByGroupId it does not test data1.
		AppDataManager appData = AppDataManager.peekInstance();
		HashMap<Integer, ChatGroup> hashMap = new HashMap<Integer, ChatGroup>();
		if (appData == null) {
			return hashMap;
		}
		int authorityId = appData.getCurrentUserId();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		DatabaseSchema.getInstance();
		db = DatabaseSchema.helper.getWritableDatabase();

		String rawSql = "select cgm._id,cgm.messgeType,cgm.chatterName,cgm.time,cgm.message,count(cgm._id) messagesum,cgm.chatGroupId,cg.groupId,cg.groupName,cg.groupType,cg.id,cg.groupOwnerId from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where cgm.isReadedFlag=?  and cgm.aeskeyDecryptFailed=? and cg.authorityId = ? and cg.groupId = ? group by cgm.chatGroupId order by cgm._id desc";
		String[] selectionArgs = new String[] { "-2", "0", authorityId + "", groupId };
		cursor = db.rawQuery(rawSql, selectionArgs);
		if (cursor.moveToFirst()) {
			do {
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				String chatGroupGroupId = cursor.getString(cursor.getColumnIndex("groupId"));
				int sum = cursor.getInt(cursor.getColumnIndex("messagesum"));
				String ownerId = cursor.getString(cursor.getColumnIndex("groupOwnerId"));
				int groupType = cursor.getInt(cursor.getColumnIndex("groupType"));
				if (sum > 0) {
					ChatGroup chatGroupDb = new ChatGroup();
					chatGroupDb.id = id;
					chatGroupDb.groupId = chatGroupGroupId;
					chatGroupDb.groupOwnerId = ownerId;
					chatGroupDb.unreadMsgCount = sum;
					chatGroupDb.groupType = groupType;
					hashMap.put(id, chatGroupDb);
				}
			} while (cursor.moveToNext());
		}
		DatabaseSchema.closeCursor(db, cursor);
		return hashMap;
	}
	
	
	/**
	 * 将该 jucoreMsgId 下 isReadedFlag 为 10 的消息更新为 readFlag
	 * @param context
	 * @param msgId
	 * @param readFlag
	 */
	public static void markMessagesReadedByMsgId(Context context, long msgId,
			int readFlag) {
		// Moves rows of this jucoreMsgId from isReadedFlag 10 to readFlag and queues them for
		// upload; both own and received rows with that id are matched, and only those currently at
		// 10 change.
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("isReadedFlag", readFlag);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId")
				.append(" = ? and ")
				.append("isReadedFlag")
				.append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { msgId + "", "10" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 更新消息的已读状态
	 * @param context
	 * @param jucoreMsgId
	 * @param readFlag
	 */
	public static void updateReadStatus(Context context,long jucoreMsgId, int readFlag, ChatGroupMessage message) {
		// Sets isReadedFlag on rows matching jucoreMsgId and the message's isSelf, adding the
		// message's kexinId for received messages. jucoreMsgId comes from the argument, while
		// isSelf and kexinId come from message; a null message does nothing.
		if (null != message) {
			SQLiteDatabase db = null;
			DatabaseSchema.getInstance(context);
			db = DatabaseSchema.helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("isReadedFlag", readFlag);
			cv.put("block_modify", 1);
			StringBuffer whereClause = new StringBuffer();
			String[] args;
			whereClause.append("jucoreMsgId").append(" = ? ");
			if(message.isSelf == 0) {
				whereClause.append(" and ").append("kexinId").append(" = ? ");
				whereClause.append(" and ").append("isSelf").append(" = ? ");
				args = new String[] { jucoreMsgId + "", message.kexinId, message.isSelf + ""};
			} else {
				whereClause.append(" and ").append("isSelf").append(" = ? ");
				args = new String[] { jucoreMsgId + "", message.isSelf + ""};
			}
			db.update("chatgroupmessage", cv, whereClause.toString(), args);
			DatabaseSchema.closeCursor(db, null);
		}
	}
	
	/**
	 * Writes subMsg as given, with no LocalCrypto step, to the row with _id msgId and queues it
	 * for upload. The context comes from AppDataManager.peekInstance, which must already exist.
	 */
	public static void updateSubMessage(long msgId, String subMsg) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(AppDataManager.peekInstance().getContext());
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("subMessage", subMsg);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { msgId + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 
	 * @param msgId
	 * @param data Text
	 * @param dataLocation db location
	 */
	public static void updateTextFieldById(Context context, long msgId, String data, String dataLocation) {
		// Puts a string into the column named by dataLocation on one row by _id; the name is used
		// as a ContentValues key, so it must be an existing column.
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(dataLocation, data);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { msgId + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Long-valued counterpart of updateTextFieldById; processReadMessage uses it to write
	 * isDeleteFromRemote.
	 */
	public static void updateFieldById(Context context, long msgId, long data, String dataLocation) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(dataLocation, data);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { msgId + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Encrypts data with pwdId before writing it into dataLocation on the row with _id msgId.
	 */
	public static void updateEncryptedFieldById(Context context,
			long msgId, String data, String dataLocation, int pwdId) {
		String encryptedData = new LocalCrypto().encryptText(data, pwdId);
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(dataLocation, encryptedData);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { msgId + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Same encrypted write, matched by jucoreMsgId on the user's own rows (isSelf 1) instead of by
	 * _id.
	 */
	public static void updateEncryptedFieldBySelf(Context context,
			long jucoreMsgId, String data, String dataLocation, int pwdId) {
		String encryptedData = new LocalCrypto().encryptText(data, pwdId);
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(dataLocation, encryptedData);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId").append(" = ? and ")
				.append("isSelf").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { jucoreMsgId + "", 1 + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Plain-text write to dataLocation on own rows with this jucoreMsgId.
	 */
	public static void updateColumnByJucoreMsgId(Context context, long jucoreMsgId,
			String data, String dataLocation) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(dataLocation, data);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId").append(" = ?  and ")
		.append("isSelf").append(" = ? ");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { jucoreMsgId + "", 1 + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Plain-text write matched by jucoreMsgId and kexinId, so it reaches that sender's rows
	 * whether sent or received.
	 */
	public static void updateFieldByMsgIdAndKexinId(Context context, long jucoreMsgId,
			String data, String dataLocation, long kexinId) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(dataLocation, data);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId").append(" = ? and ")
		.append("kexinId").append(" = ?  ");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { jucoreMsgId + "", kexinId + ""});
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Finds one received messageType 6 row from kexinId with messageHigh 0 and data7 equal to
	 * type, writes data into dataLocation, and broadcasts ACTION_UNREAD_READED with the row's _id.
	 * Without a match nothing is written or sent.
	 */
	public static void updateGiftMessage(Context context, int data, String dataLocation,
			long kexinId, int type) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		String query = "select _id from chatgroupmessage where messageHigh = 0 and kexinId = " + kexinId
				+ " and messgeType = 6 and isSelf = 0 and data7 = " + type;
		Logger.debug("ChatGroupMessageTableOperation", "query = " +  query);
		// Only the first row SQLite returns is used; no order clause is given, so with several
		// matches the choice is not fixed.
		Cursor cursor = db.rawQuery(query, null);
		long msgId = 0;
		if(cursor.moveToFirst()){
			 // msgId stays 0 when no row matches, which the next check treats as no match.
			 msgId = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		if(msgId > 0){
			ContentValues cv = new ContentValues();
			cv.put(dataLocation, data);
			cv.put("block_modify", 1);
			StringBuffer whereClause = new StringBuffer();
			whereClause.append("_id").append(" = ?  ");
			db.update("chatgroupmessage", cv,
					whereClause.toString(), new String[] { msgId + "" });
			
			Bundle bundle = new Bundle();
			bundle.putLong("id", (msgId));
			// The broadcast uses the context from AppDataManager.peekInstance, not the context
			// argument.
			BroadcastActions.sendBroadcast(BroadcastActions.ACTION_UNREAD_READED, AppDataManager.peekInstance()
					.getContext(), bundle);
		}
		DatabaseSchema.closeCursor(db, cursor);
	}
	
	/**
	 * Own rows with this jucoreMsgId move from isReadedFlag 10 to readFlag.
	 */
	public static void updateReadStatusSelf(Context context, long jucoreMsgId, int readFlag) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("isReadedFlag", readFlag);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId").append(" = ?  and ")
		.append("isReadedFlag").append(" = ? and ")
		.append("isSelf").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { jucoreMsgId + "", "10", 1 + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Own rows with this jucoreMsgId move from isReadedFlag 12 to readFlag.
	 */
	public static void updateReadStatus12(Context context, long jucoreMsgId, int readFlag) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("isReadedFlag", readFlag);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId").append(" = ? and ")
		.append("isReadedFlag").append(" = ? and ")
		.append("isSelf").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { jucoreMsgId + "", "12", 1 + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Own rows move from isReadedFlag 12 or 0 to readFlag; the parentheses keep the or inside the
	 * jucoreMsgId and isSelf tests.
	 */
	public static void updateReadStatusOrZero(Context context, long jucoreMsgId, int readFlag) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("isReadedFlag", readFlag);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId").append(" = ? and ( ")
		.append("isReadedFlag").append(" = ? or ")
		.append("isReadedFlag").append(" = ? ) and ")
		.append("isSelf").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { jucoreMsgId + "", "12", "0", 1 + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * In one statement with bound values, sets isReadedFlag, increments readedCount and sets
	 * block_modify on every own row with this jucoreMsgId. Each call adds 1 even when readFlag
	 * equals the stored flag, so two calls for one read count twice.
	 */
	public static void updateReadFlag(Context context,
			long jucoreMsgId, int readFlag) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("update ");
		sql.append("chatgroupmessage");
		sql.append(" set ").append("isReadedFlag = ? , ").append("readedCount = readedCount+1  ,");
		sql.append("block_modify = 1");
		sql.append(" where jucoreMsgId = ? and ");
		sql.append("isSelf").append(" = ? ");
		db.execSQL(sql.toString(), new String[] { readFlag + "",
				jucoreMsgId + "", 1 + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 根据groupid获得消息
	 * 
	 * @param chatGroupId
	 * @return
	 */
	public static List<ChatGroupMessage> getMessagesByChatGroupId(
			Context context, int chatGroupId) {
		// Returns every row of the group, including rows hidden from the loaders
		// (aeskeyDecryptFailed not 0 or data1 -1), each with pwdId set to the current user id.
		int authorityId = AppDataManager.peekInstance().getCurrentUserId();
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		List<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("chatGroupId").append("  = ?");
		Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(),
						new String[] { chatGroupId + "" }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatGroupMessage message = new ChatGroupMessage(cursor, authorityId);
			message.pwdId = authorityId;
			list.add(message);

			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
		return list;
	}
	
	/**
	 * 根据type获得群消息（messgeType 为 2、102、5）
	 * 
	 * @return
	 */
	public static List<ChatGroupMessage> getMessagesByTypes(Context context, int chatGroupId) {
		// Returns the group's rows of messageType 2, 102 or 5, whatever their other flags, built
		// with the current user id.
		int pwdId = AppDataManager.peekInstance().getCurrentUserId();
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		List<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("chatGroupId").append("  = ? and ( ")
		.append("messgeType").append("  = ? ").append(" or ")
		.append("messgeType").append("  = ? ").append(" or ")
		.append("messgeType").append("  = ? ) ");
		Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(),
				new String[] { chatGroupId + "", "2", "102", "5" },
				null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			list.add(new ChatGroupMessage(cursor, pwdId));
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
		return list;
	}
	
	/**
	 * 根据jucoreMsgId获取消息，其中包含己方消息和对方消息
	 * @param context
	 * @param msgId
	 */
	public static ChatGroupMessage findByMsgId(Context context, long msgId, int kexinId) {
		// Returns the first row with this jucoreMsgId, sent or received, or null; the loop exits
		// after one row, so it acts as an if.
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ChatGroupMessage chatGroupMessage = null;
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("jucoreMsgId").append("  = ? ");
		Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(),
				new String[] { msgId + "" },
				null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			chatGroupMessage = new ChatGroupMessage(cursor, kexinId);
			break;
		}
		DatabaseSchema.closeCursor(db, cursor);
		return chatGroupMessage;
	}
	
	/**
	 * Matches only jucoreMsgId and isSelf = 1, like findSelfMessage, but passes kexinId to the
	 * ChatGroupMessage constructor.
	 */
	public static ChatGroupMessage getMessageByJucoreMsgIdAndAuthority(Context context, long msgId, int kexinId) {
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ChatGroupMessage chatGroupMessage = null;
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("jucoreMsgId").append("  = ? and ")
		.append("isSelf").append("  = ?");
		Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(),
				new String[] { msgId + "", "1"},
				null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			chatGroupMessage = new ChatGroupMessage(cursor, kexinId);
			break;
		}
		DatabaseSchema.closeCursor(db, cursor);
		return chatGroupMessage;
	}
	
	/**
	 * curId is matched against the kexinId column, while the kexinId argument is only passed to
	 * the constructor.
	 */
	public static ChatGroupMessage findByMsgIdAndKexinId(Context context, long msgId, int kexinId, String curId) {
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ChatGroupMessage chatGroupMessage = null;
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("jucoreMsgId").append("  = ? and ")
		.append("kexinId").append("  = ?  ");
		Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(),
				new String[] { msgId + "", curId + "" },
				null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			chatGroupMessage = new ChatGroupMessage(cursor, kexinId);
			break;
		}
		DatabaseSchema.closeCursor(db, cursor);
		return chatGroupMessage;
	}
	
	/**
	 * 根据msgid获取消息（自己发的消息）
	 * @param context
	 * @param msgId
	 */
	public static ChatGroupMessage findSelfMessage(Context context, long msgId) {
		// Own row with this jucoreMsgId, built with the single-argument constructor, which
		// receives no key id.
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ChatGroupMessage chatGroupMessage = null;
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("jucoreMsgId").append("  = ? and ")
		.append("isSelf").append("  = ?");
		Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(),
				new String[] { msgId + "", "1"},
				null, null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			chatGroupMessage = new ChatGroupMessage(cursor);
		}
		DatabaseSchema.closeCursor(db, cursor);
		return chatGroupMessage;
	}
	
	/**
	 * Row of this jucoreMsgId from this kexinId, or null, built with the single-argument
	 * constructor.
	 */
	public static ChatGroupMessage findByMsgIdAndKexin(Context context, long msgId, long kexinId) {
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ChatGroupMessage chatGroupMessage = null;
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("jucoreMsgId").append("  = ? and ")
		.append("kexinId").append("  = ? ");
		Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(),
				new String[] { msgId + "" , kexinId + ""},
				null, null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			chatGroupMessage = new ChatGroupMessage(cursor);
		}
		DatabaseSchema.closeCursor(db, cursor);
		return chatGroupMessage;
	}
	
	/**
	 * 根据msgId列表和kexinId获取消息
	 * @param context
	 * @param jsonArray
	 * @param kexinId
	 */
	public static ArrayList<ChatGroupMessage> getMessagesByJucoreMsgIds(Context context,
			JSONArray jsonArray, long kexinId) {
		// Returns kexinId's rows whose jucoreMsgId is in jsonArray. Ids enter the SQL through
		// optLong, so an entry that is not a number becomes 0, and only kexinId is bound; the
		// array must not be empty or the IN list is left open.
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ChatGroupMessage chatGroupMessage = null;
		StringBuffer sql = new StringBuffer("select * from ");
        sql.append("chatgroupmessage");
        sql.append(" where ");
		sql.append("kexinId").append("  = ?  and ").
		append("jucoreMsgId").append("  in ( ");
		for(int i=0; i<jsonArray.length(); i++) {
			sql.append(jsonArray.optLong(i));
			if(i == jsonArray.length() - 1) {
				sql.append(" )");
			} else {
				sql.append(" ,");
			}
		}
		Logger.debug("getMessageByMsgIdForReceiver list++++++++++++++++++++++", sql.toString());
		ArrayList<ChatGroupMessage> chatGroupMessageList = new ArrayList<ChatGroupMessage>();
		Cursor cursor = db.rawQuery(sql.toString(), new String[] { kexinId + "" });
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
		    chatGroupMessage = new ChatGroupMessage(cursor);
		    chatGroupMessageList.add(chatGroupMessage);
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
		return chatGroupMessageList;
	}
	
	/**
	 * 根据id_获取消息
	 * @param context
	 * @param msgId
	 */
	public static ChatGroupMessage findById(Context context, long msgId) {
		// Row by _id, or null, built without a key id.
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ChatGroupMessage chatGroupMessage = null;
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("_id").append("  = ?");
		Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(),
				new String[] { msgId + "" },
				null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			chatGroupMessage = new ChatGroupMessage(cursor);
			break;
		}
		DatabaseSchema.closeCursor(db, cursor);
		return chatGroupMessage;
	}
	
	/**
	 * Stores lockTime as lockBeginTime on own rows with this jucoreMsgId and queues them for
	 * upload; lockBeginTime is the column getNeededDeleteMsg compares with the current time.
	 */
	public static void updateLockBeginTime(Context context, long msgId, String lockTime) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("lockBeginTime", lockTime);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId").append(" = ? and ")
		.append("isSelf").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { msgId + "", 1 + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Writes the same column matched by jucoreMsgId and kexinId, which reaches received rows as
	 * well.
	 */
	public static void updateLockBeginTimeByKexinId(Context context, long msgId, String lockTime, String kexinId) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("lockBeginTime", lockTime);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId").append(" = ? and ")
		.append("kexinId").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { msgId + "",  kexinId + ""});
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * One statement on own rows: sets lockBeginTime and isDeleteFromRemote, adds 1 to deleteCount
	 * and sets block_modify, with values bound in placeholder order.
	 */
	public static void updateLockAndDelete(Context context, long jucoreMsgId, String openLockTime, int deleteLevel) {
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("update ");
		sql.append("chatgroupmessage");
		sql.append(" set ").append("lockBeginTime = ? , isDeleteFromRemote = ? , ")
		.append("deleteCount = deleteCount+1 ,");
		sql.append("block_modify = 1").append(" where jucoreMsgId = ? and isSelf = ? ");
		db.execSQL(sql.toString(), new String[] { openLockTime, deleteLevel + "" , jucoreMsgId + "", "1"});
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 批量更新自己发送的消息的 lockBeginTime、isDeleteFromRemote，并将 deleteCount 加1
	 * @param context
	 * @param array jucoreMsgId 列表
	 * @param lockBeginTime
	 * @param isDeleteFromRemote
	 */
	public static void updateBatchLockBeginTimeAndIsDelete(Context context, JSONArray array,
			String lockBeginTime, int isDeleteFromRemote) {
		// Applies the updateLockAndDelete change to many own rows at once. lockBeginTime and
		// isDeleteFromRemote are written into the SQL text without quotes, so lockBeginTime must
		// be a numeric literal; ids come from array through optLong, and the array must not be
		// empty.
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("update ");
		sql.append("chatgroupmessage");
		sql.append(" set ").append("lockBeginTime = " + lockBeginTime + " , isDeleteFromRemote = " + isDeleteFromRemote + " , ")
		.append("block_modify = 1 , ")
		.append("deleteCount = deleteCount+1   where isSelf = 1  and ")
		.append("jucoreMsgId in ( ");
		for(int i=0; i<array.length(); i++) {
			sql.append(array.optLong(i));
			if(i == array.length() - 1) {
				sql.append(" )");
			} else {
				sql.append(" ,");
			}
		}
		Logger.debug("updateBatchLockBeginTimeAndIsDelete++++++++++++++++++++++", sql.toString());
		db.execSQL(sql.toString());
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 更新自己发送的消息的 isDeleteFromRemote
	 * @param context
	 * @param msgId
	 * @param isDeleteFromRemote
	 */
	public static void updateIsDeleteFromRemote(Context context,
			long msgId, int isDeleteFromRemote) {
		// Sets isDeleteFromRemote on own rows only, and queues them for upload.
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("isDeleteFromRemote", isDeleteFromRemote);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId").append(" = ? and ")
		.append("isSelf").append(" = ?");
		db.update("chatgroupmessage", cv, whereClause.toString(), new String[] { msgId + "", "1"});
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 按 jucoreMsgId 和 kexinId 更新 isDeleteFromRemote
	 * @param context
	 * @param msgId
	 * @param isDeleteFromRemote
	 */
	public static void updateIsDeleteByKexinId(Context context, long msgId, int isDeleteFromRemote, long kexinId) {
		// Matches by sender instead, reaching received rows; writing 10 or 11 here makes
		// deleteAllSoftDeleteMessage or deleteAllRecalledMessage remove the row later.
		SQLiteDatabase db = null;
		DatabaseSchema.getInstance(context);
		db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("isDeleteFromRemote", isDeleteFromRemote);
		cv.put("block_modify", 1);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId").append(" = ? and ")
		.append("kexinId").append(" = ? ");
		db.update("chatgroupmessage", cv, whereClause.toString(), new String[] { msgId + "", kexinId + ""});
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 获取群聊数数据
	 * @param context
	 * @param kexinId
	 * @param chatGroupId
	 * @return
	 */
	public static List<ChatGroupMessage> getMessagesInChatGroup( Context context, int kexinId, int chatGroupId) {
		// All rows of the group with no filter and no order, built with kexinId as the key id;
		// this method does not assign pwdId, unlike getMessagesByChatGroupId.
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		List<ChatGroupMessage> groupMessageList = new ArrayList<ChatGroupMessage>();
		Cursor cursor = db.rawQuery("select * from chatgroupmessage where chatGroupId = " + chatGroupId, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			groupMessageList.add(new ChatGroupMessage(cursor, kexinId));
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
		return groupMessageList;
	}
	
	/**
	 * 根据jucoreMsgId获取自己发送的消息及其群信息
	 * @param msgId
	 */
	public static ChatGroupChatGroupMessage findSelfMessageWithGroup(long msgId) {
	    // Joins an own row with its chatgroup row for ChatGroupChatGroupMessage; data5 is selected
	    // under the name requestSaveFlag, the field insertMessage stores into data5.
	    DatabaseSchema.getInstance();
        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ChatGroupChatGroupMessage cgChatMessage = null;
	    StringBuilder whereClause = new StringBuilder();
		whereClause.append("select cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ")
		.append("cgm.jucoreMsgId").append("  = ?  and ")
		.append("cgm.isSelf").append("  = ?  ");
		Cursor cursor = db.rawQuery(whereClause.toString(), new String[] { msgId + "", "1"});
		if(cursor.moveToFirst()) {
			cgChatMessage = new ChatGroupChatGroupMessage(cursor);
		}
		DatabaseSchema.closeCursor(db, cursor);
		return cgChatMessage;
	}
	
	/**
	 * 根据jucoreMsgId获取消息及其群信息，其中包含己方消息和对方消息
	 * @param msgId
	 */
	public static ChatGroupChatGroupMessage findMessageWithGroup(long msgId) {
        // Same join without the isSelf test, so the first row with this jucoreMsgId is used
        // whether sent or received.
        DatabaseSchema.getInstance();
        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
        ChatGroupChatGroupMessage cgChatMessage = null;
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("select cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ")
        .append("cgm.jucoreMsgId").append("  = ?  ");
        Cursor cursor = db.rawQuery(whereClause.toString(), new String[] { msgId + ""});
        if(cursor.moveToFirst()) {
            cgChatMessage = new ChatGroupChatGroupMessage(cursor);
        }
        DatabaseSchema.closeCursor(db, cursor);
        return cgChatMessage;
    }
	
	/**
	 * Same join narrowed to one sender's row with this jucoreMsgId.
	 */
	public static ChatGroupChatGroupMessage findByMsgIdAndKexinWithGroup(long msgId, long kexinId) {
        DatabaseSchema.getInstance();
        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
        ChatGroupChatGroupMessage cgChatMessage = null;
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("select cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ")
        .append("cgm.jucoreMsgId").append("  = ?   and ")
        .append("cgm.kexinId").append("  = ?  ");
        Cursor cursor = db.rawQuery(whereClause.toString(), new String[] { msgId + "", kexinId + ""});
        if(cursor.moveToFirst()) {
            cgChatMessage = new ChatGroupChatGroupMessage(cursor);
        }
        DatabaseSchema.closeCursor(db, cursor);
        return cgChatMessage;
    }
	
	/**
	 * 依据fileObjectId获取消息及其群信息
	 * @param objectId
	 */
	public static ChatGroupChatGroupMessage findByFileObjectIdWithGroup(long objectId) {
        // Same join matched by fileObjectId; the first match is used, whatever data5 or lockLevel
        // it has.
        DatabaseSchema.getInstance();
        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("select  cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ")
        .append("cgm.fileObjectId").append("  = ?  ");
        Cursor cursor = db.rawQuery(whereClause.toString(), new String[] { objectId + "" });
        ChatGroupChatGroupMessage message = null;
        if (cursor.moveToFirst()) {
            message = new ChatGroupChatGroupMessage(cursor);
        }
        DatabaseSchema.closeCursor(db, cursor);
        return message;
    }
	
	/**
     * 依据fileObjectId获取消息（包含内容字段）及其群信息
     * @param objectId
     */
    public static ChatGroupChatGroupMessage findByFileObjectIdFull(long objectId, int kexinId) {
        // Adds the content columns, selecting data3 as filetimeduration, and passes kexinId to the
        // constructor that takes a key id.
        DatabaseSchema.getInstance();
        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("select cgm.message,cgm.chatGroupId,cgm.subMessage,cgm.faceIndex,cgm.fileProgress,cgm.data3 as filetimeduration,cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ")
        .append("cgm.fileObjectId").append("  = ?  ");
        Cursor cursor = db.rawQuery(whereClause.toString(), new String[] { objectId + "" });
        ChatGroupChatGroupMessage message = null;
        if (cursor.moveToFirst()) {
            message = new ChatGroupChatGroupMessage(cursor, kexinId);
        }
        DatabaseSchema.closeCursor(db, cursor);
        return message;
    }
	
	/**
	 * 依据fileObjectId获取第一条消息
	 * @param fileObjectId
	 */
	public static ChatGroupMessage getFileSaveRecord(long fileObjectId) {
        // First row with this fileObjectId whatever data5 holds, whereas findByFileObjectId also
        // requires data5 and lockLevel 0.
        DatabaseSchema.getInstance();
        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
        ChatGroupMessage chatGroupMessage = null;
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("fileObjectId").append("  = ?");
		Cursor cursor = db.query("chatgroupmessage", null, whereClause.toString(), new String[] { fileObjectId + "" }, null, null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			chatGroupMessage = new ChatGroupMessage(cursor);
		}
		DatabaseSchema.closeCursor(db, cursor);
		return chatGroupMessage;
    }
	
	/**
	 * 获得 data1 为 -1 的消息List
	 * @return
	 */
	public static List<ChatGroupMessage> getPendingDataMessages() {
		// Returns every row with data1 = -1, the rows insertMessageBase64 writes, joined with
		// their chatgroup columns and built with the boolean constructor.
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		List<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("select cgm.*,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id  where ")
		.append("cgm.data1").append(" = ? ");
		Cursor cursor = db.rawQuery(whereClause.toString(), new String[] { "-1" });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatGroupMessage message = new ChatGroupMessage(cursor, true);
			list.add(message);

			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
		return list;
	}
	
	/**
	 * 对消息的message和subMsg更新
	 * @param message
	 * @param id
	 */
	public static void updateMessageAndSubMessage(
			String message, long id) {
		// Writes one value to both message and subMessage and sets data1 to 0, which makes a row
		// from insertMessageBase64 visible to the loaders and counts; the value is stored as
		// given, with no encryption here.
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("message", message);
		cv.put("subMessage", message);
		cv.put("data1", 0);
		
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" = ?");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { id + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 获得自己发送的消息id的集合
	 * @return
	 */
	public static HashSet<Long> getSenderMsgIds() {
		// Collects the jucoreMsgId of every own row; duplicates collapse in the set, and a query
		// error leaves whatever was gathered before it.
		HashSet<Long> set = new HashSet<Long>();
        DatabaseSchema.getInstance();
        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
        Cursor cursor = null;
        try {
        	StringBuilder whereClause = new StringBuilder();
        	whereClause.append("isSelf").append("  = ?");
        	cursor = db.query("chatgroupmessage", null, whereClause.toString(), new String[] { "1" }, null, null, null);
        	cursor.moveToFirst();
        	long tempId = 0;
        	while (!cursor.isAfterLast()) {
                tempId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
                set.add(tempId);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.error("ChatGroupMessageTableOperation", "addSenderMsgIdToCache exception:" + e.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        
        return set;
    }
	
	/**
	 * 获得所有的block的_id及其数量
	 * @return
	 */
	public static ArrayList<MessageBlock> getBlockSummaries() {
		// Groups the inner, _id-descending result by block and counts rows per block as nums; the
		// _id reported for each block is a non-aggregated column of its grouped row. A table with
		// every row in block 0, as after resetBlockAndModify, yields a single summary.
		Cursor cursor = null;
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ArrayList<MessageBlock> blockSummeryList = new ArrayList<MessageBlock>();
		try {
			String query = "select *,count(_id) as nums from (select * from chatgroupmessage order by _id desc ) group by block  order by _id asc  ";
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					int id_ = cursor.getInt(cursor
							.getColumnIndex("_id"));
					int nums = cursor.getInt(cursor.getColumnIndex("nums"));
					int block = cursor.getInt(cursor
							.getColumnIndex("block"));
					MessageBlock messageBlock = new MessageBlock(id_, nums, block);
					blockSummeryList.add(messageBlock);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation","getlastBlockAndNums exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return blockSummeryList;
	}
	
	/**
	 * 获得数据库中最后的消息的主键id
	 * @return
	 */
	public static long getMaxId() {
		// Largest _id in the table, or 0 when the table is empty or the query fails.
		long maxId = 0;
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		Cursor cursor = null;
		try {
			String query = "select _id from chatgroupmessage order by _id desc  limit 1";
			cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				maxId = cursor.getLong(cursor.getColumnIndex("_id"));
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation", "getMaxId exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return maxId;
	}
	
	/**
	 * Returns the largest _id among at most segmentSize rows starting at startId in _id order.
	 * With rows 100 to 250, startId 120 and segmentSize 50, the inner query takes 120 to 169 and
	 * 169 comes back; gaps in the ids just stretch the range. Errors return 0.
	 */
	public static long getBlockSegmentUpperLimit(long startId, int segmentSize) {
		long maxId = 0;
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		Cursor cursor = null;
		try {
			String query = "select max(_id) as maxId from (select * from chatgroupmessage where _id >= ? order by _id asc limit ? )";
			cursor = db.rawQuery(query, new String[] { "" + startId, "" + segmentSize });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				maxId = cursor.getLong(
						cursor.getColumnIndex("maxId")) ;
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation", "getBlockSegmentUpperLimit exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return maxId;
	}
	
	/**
	 * 更新消息块编号，给出起始消息id和结束消息id，更新起始消息到结束消息的所有消息的编号，
	 * 所有在此段的消息编号都是一致的
	 * @param start_id
	 * @param end_id
	 * @param new_block
	 * @return
	 */
	public static boolean updateBlock(long start_id, long end_id, int new_block) {
		// Assigns new_block to every row with _id from start_id to end_id inclusive, such as 120
		// to 169 from getBlockSegmentUpperLimit; it does not set block_modify and always returns
		// true.
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("block", new_block);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" >= ?  and ")
				.append("_id").append(" <= ? ");
		db.update("chatgroupmessage", cv,
				whereClause.toString(),
				new String[] { start_id + "", end_id + "" });
		DatabaseSchema.closeCursor(db, null);
		return true;
	}
	
	/**
	 * 取出所有的需要上传的消息（modify_flag 不为 0 或 block_modify = 1）
	 * @return
	 */
	public static ArrayList<ChatGroupMessage> getNeedUploadMsg() {
		// Lists visible rows outside groupType 9 with modify_flag not 0 or block_modify 1 that
		// also meet MessageBlockSync.getBlockTypeCondition, newest first. Each row's own group
		// authorityId is used as its key id and pwdId.
		Cursor cursor = null;
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ArrayList<ChatGroupMessage> msg = new ArrayList<ChatGroupMessage>();
		// The block-type condition is appended right after "cgm.", so its text must begin with a
		// column name.
		String sql = "select cgm.*,cg.authorityId from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 and cg.groupType != 9 and ( cgm.modify_flag != 0 or cgm.block_modify = 1 ) and cgm."
				+ MessageBlockSync.getBlockTypeCondition() + " order by cgm._id desc ";
		try {
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int authorityId = cursor.getInt(cursor
						.getColumnIndex("authorityId"));
				ChatGroupMessage m = new ChatGroupMessage(cursor, authorityId);
				m.pwdId = authorityId;
				msg.add(m);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Logger.error("ChatGroupMessageTableOperation", "getNeedUploadMsg exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return msg;
	}
	
	/**
	 * 取出指定块中的所有消息
	 * @param block
	 * @return
	 */
	public static ArrayList<ChatGroupMessage> getMessagesByBlockIndex(int block) {
		// Visible rows outside groupType 9 in one block, each built with its group's authorityId
		// as key id and pwdId; errors are logged and return what was read so far.
		Cursor cursor = null;
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ArrayList<ChatGroupMessage> msg = new ArrayList<ChatGroupMessage>();
		String sql = "select cgm.*,cg.authorityId from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where cgm.aeskeyDecryptFailed = 0 and cgm.data1 = 0 and cg.groupType != 9 and  cgm.block = "
				+ block;
		try {
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int authorityId = cursor
						.getInt(cursor
								.getColumnIndex("authorityId"));
				ChatGroupMessage m = new ChatGroupMessage(cursor, authorityId);
				m.pwdId = authorityId;
                msg.add(m);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.error("ChatGroupMessageTableOperation", "getMsgByBlock exception:" + e.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }

        return msg;
    }
    
    /**
     * Clears block_modify and modify_flag on every row up to and including endIndex, so those rows
     * drop out of getNeedUploadMsg's result.
     */
    public static void resetBlockModify(long endIndex) {
        DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("block_modify", 0);
		cv.put("modify_flag", 0);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" <= ? ");
		db.update("chatgroupmessage", cv,
				whereClause.toString(), new String[] { endIndex + "" });
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * 重置指定消息的修改标记
	 * @param msgIds
	 */
	public static void resetBlockModifyByIds(final ArrayList<Long> msgIds) {
		// Clears both flags on the listed _ids only. The ids go into the SQL text and whereArgs is
		// null, so [3, 8] gives "_id in ( 3 , 8 ) "; the list must not be empty.
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("block_modify", 0);
		cv.put("modify_flag", 0);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("_id").append(" in ( ");

		int count = 0;
		for (Long l : msgIds) {
			whereClause.append(l);
			count++;
			if (count == msgIds.size()) {
				whereClause.append(" ) ");
			} else {
				whereClause.append(" , ");
			}
		}
		int updateCount = db.update("chatgroupmessage", cv, whereClause.toString(), null);
		Logger.debug("ChatGroupMessageTableOperation", "update rows = " + updateCount
				+ " string = " + whereClause.toString());
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Puts every row back to block 0 with both modify flags set, so every visible row meets the
	 * modify part of getNeedUploadMsg's filter and getBlockList finds no blocks until updateBlock
	 * assigns them again.
	 */
	public static void resetBlockAndModify() {
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		Logger.error("ChatGroupMessageTableOperation", "updateBlockAndModify2InitStatus");
		ContentValues cv = new ContentValues();
		cv.put("block_modify", 1);
		cv.put("modify_flag", 1);

		cv.put("block", 0);
		db.update("chatgroupmessage", cv, null, null);
		DatabaseSchema.closeCursor(db, null);
	}

	/**
	 * Finds the row behind a FileTransferRecord and returns its decrypted subMessage, or an empty
	 * string when no row matches.
	 */
	public static String getMapContent(FileTransferRecord record) {

		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("jucoreMsgId")
				.append(" = ? and ");
		// sourceType 0 selects a received row (jucoreMsgId sourceId, kexinId ownerId, isSelf 0);
		// any other sourceType selects an own row with isSelf 1. The bind arrays follow the same
		// branch so values line up with the placeholders.
		if (record.sourceType == 0) {
			whereClause.append("kexinId").append(" = ? and ");
		}
		whereClause.append("isSelf").append(" = ?");
		Cursor cursor = null;
		if (record.sourceType == 0) {
			cursor = db.query("chatgroupmessage", null,
					whereClause.toString(),
					new String[] { record.sourceId + "", record.ownerId + "",
							"0" }, null, null, null);
		} else {
			cursor = db.query("chatgroupmessage", null,
					whereClause.toString(),
					new String[] { record.sourceId + "", "1" }, null,
					null, null);
		}
		cursor.moveToFirst();
		String subMessage = "";
		if(!cursor.isAfterLast()) {
            subMessage = cursor.getString(cursor.getColumnIndex("subMessage"));
            // Decryption uses record.pwdId, which has to be the key id the row's subMessage was
            // encrypted with.
            subMessage = new LocalCrypto().decryptText(subMessage, record.pwdId);
        }
		DatabaseSchema.closeCursor(db, cursor);
		return subMessage;
	}
	
	/**
	 * 得到该群中已分配的 block 编号
	 * @return
	 */
	public static ArrayList<Integer> getBlockList(int chatGroupId) {
		// Distinct block numbers used by the group, leaving out 0, the value resetBlockAndModify
		// writes.
		ArrayList<Integer> list = new ArrayList<Integer>();
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		String sql = "select block from  chatgroupmessage  where   chatGroupId = " + chatGroupId
				+ " and block != 0 group by  block";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getInt(cursor.getColumnIndex("block")));
			} while (cursor.moveToNext());
		}
		DatabaseSchema.closeCursor(db, cursor);
		return list;
	}
	
	
	/**
	 * 得到该群中已分配 block 的消息
	 * @param chatGroupId
	 * @return
	 */
	public static ArrayList<ChatGroupMessage> getBlockMessages(int chatGroupId) {
		// Rows of the group with a block other than 0 that meet
		// MessageBlockSync.getFileTypeCondition, built with the current user id;
		// aeskeyDecryptFailed and data1 are not tested.
		int pwdId = AppDataManager.peekInstance().getCurrentUserId();
		ArrayList<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		String sql = "select * from  chatgroupmessage  where   chatGroupId = " + chatGroupId
				+ " and block != 0 and   " + MessageBlockSync.getFileTypeCondition();
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {  
				ChatGroupMessage message = new ChatGroupMessage(cursor, pwdId);
				message.pwdId = pwdId;
				list.add(message);
			} while (cursor.moveToNext());
		}
		DatabaseSchema.closeCursor(db, cursor);
		return list;
	}
	
	/**
	 * 获取数据库中 messgeType 为 2 或 5 的所有数据
	 * @return
	 */
	public static ArrayList<ChatGroupChatGroupMessage> getMessagesByType() {
	    // Every row of messageType 2 or 5 across all groups, joined with its chatgroup; each row's
	    // own authorityId is passed to createChatGroupChatGroupMessage, and data3 and data5 are
	    // selected as filetimeduration and requestSaveFlag like the other joined readers.
	    ArrayList<ChatGroupChatGroupMessage> list = new ArrayList<ChatGroupChatGroupMessage>();
        DatabaseSchema.getInstance();
        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("select cgm.message,cgm.chatGroupId,cgm.subMessage,cgm.faceIndex,cgm.fileProgress,cgm.data3 as filetimeduration,cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cgm.kexinId,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id where ")
        .append("cgm.messgeType").append(" in  ( ? ,?)  "); 
        Cursor cursor = db.rawQuery(whereClause.toString(), new String[] { "2", "5" });
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
            ChatGroupChatGroupMessage message = new ChatGroupChatGroupMessage();
            message.createChatGroupChatGroupMessage(cursor, authorityId);
            list.add(message);
            cursor.moveToNext();
        }
        DatabaseSchema.closeCursor(db, cursor);
        return list;
	}
}
