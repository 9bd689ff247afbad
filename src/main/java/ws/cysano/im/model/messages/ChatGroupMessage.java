package ws.cysano.im.model.messages;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.EmojiSpanHelper;
import ws.cysano.im.ui.chat.date.EmojiTable;
import ws.cysano.im.ui.chat.date.ManifestConstants;
import ws.cysano.im.ui.chat.message.SplitMessageCache;
import ws.cysano.im.ui.chat.message.TextMsgReceiver;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.meta_model.MsgMeta;
import ws.cysano.im.ui.chat.meta_model.RequestSaveMsgMeta;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.StringUtil;

/**
 * One message of a chat group, a row of the chatgroupmessage table. message and subPath are
 * stored encrypted with the authority id of the group; for media messages they hold file paths,
 * kept in external form in the table. The generic columns hold: data2 vcardIsHiddenContact, data3
 * fileTimeDuration, data4 talkCanPlay, data5 requestSaveFlag, data6 fileDescribeInfo, data7
 * giftType, data8 offlineMsg.
 */
public class ChatGroupMessage implements Serializable {

	public long id;
	public int chatGroupId;
	public long jucoreMsgId;
	public String message;
	public int messageType;
	public int messageHigh;
	public String kexinId;
	public int isSelf;
	public String chatterName;
	public String time;
	public int isReadedFlag;
	public String subPath;
	public String faceIndex;
	public int albumLevel;
	public String lockTime;
	public String lockBeginTime;
	public int isDeleteFromRemote;
	public int readedCount;
	public int deleteCount;
	public int fileProgress;
	public long fileObjectId;
	public int deliverConfirm;
	public int receiverReceivedFlag;
	public String senderReceivedReceiverReadTime;
	public int aeskeyDecryptFlag;
	public int lockLevel;

	public long fileTimeDuration;
	public int requestSaveFlag;
	public String fileDescribeInfo;
	public int giftType;
	public int offlineMsg;
	public int talkCanPlay;
	public int vcardIsHiddenContact;

	// cloud backup state
	public int block;
	public int blockModify;
	public int modifyFlag;

	// authority id the message was read with
	public int pwdId;
	// authority id of the group, when read from a join with chatgroup
	public int authorityId;

	// when a read-and-delete message was last shown, in milliseconds
	public long timeShowScreenForReadDeleteMsg;

	public ChatGroupMessage() {
	}

	/**
	 * Reads a row and decrypts message and subPath with the current user's authority id.
	 */
	public ChatGroupMessage(Cursor cursor) {
		this(cursor, AppDataManager.peekInstance().getCurrentUserId());
	}

	/**
	 * Reads a row and decrypts message and subPath with authorityId.
	 */
	public ChatGroupMessage(Cursor cursor, int authorityId) {
		this(cursor, authorityId, false);
	}

	/**
	 * Reads a row of a join with chatgroup, keeping message and subPath as stored.
	 */
	public ChatGroupMessage(Cursor cursor, boolean asStored) {
		readColumns(cursor);
		this.message = getString(cursor, "message");
		this.subPath = getString(cursor, "subMessage");
		this.authorityId = getInt(cursor, "authorityId");
	}

	/**
	 * Reads a row; message and subPath are kept as stored when asStored is set, else decrypted
	 * with authorityId.
	 */
	public ChatGroupMessage(Cursor cursor, int authorityId, boolean asStored) {
		readColumns(cursor);
		this.authorityId = authorityId;
		String storedMessage = getString(cursor, "message");
		String storedSubPath = getString(cursor, "subMessage");
		if (asStored) {
			this.message = storedMessage;
			this.subPath = storedSubPath;
		} else {
			LocalCrypto crypto = new LocalCrypto();
			this.message = crypto.decryptText(storedMessage, authorityId);
			this.subPath = crypto.decryptText(storedSubPath, authorityId);
			// Text types keep their text; the others hold paths stored in external form.
			if (messageType != 0 && 9 != messageType && 100 != messageType) {
				this.message = PathUtil.toAppPath(this.message);
				this.subPath = PathUtil.toAppPath(this.subPath);
			}
		}
	}

	private void readColumns(Cursor cursor) {
		this.id = getLong(cursor, "_id");
		this.chatGroupId = getInt(cursor, "chatGroupId");
		this.jucoreMsgId = getLong(cursor, "jucoreMsgId");
		this.messageType = getInt(cursor, "messgeType");
		this.messageHigh = getInt(cursor, "messageHigh");
		this.kexinId = getString(cursor, "kexinId");
		this.isSelf = getInt(cursor, "isSelf");
		this.chatterName = getString(cursor, "chatterName");
		this.time = getString(cursor, "time");
		this.isReadedFlag = getInt(cursor, "isReadedFlag");
		this.faceIndex = getString(cursor, "faceIndex");
		this.albumLevel = getInt(cursor, "albumlevel");
		this.lockTime = getString(cursor, "lockTime");
		this.lockBeginTime = getString(cursor, "lockBeginTime");
		this.isDeleteFromRemote = getInt(cursor, "isDeleteFromRemote");
		this.readedCount = getInt(cursor, "readedCount");
		this.deleteCount = getInt(cursor, "deleteCount");
		this.fileProgress = getInt(cursor, "fileProgress");
		this.fileObjectId = getLong(cursor, "fileObjectId");
		this.deliverConfirm = getInt(cursor, "deliverConfirm");
		this.receiverReceivedFlag = getInt(cursor, "receiverReceivedFlag");
		this.senderReceivedReceiverReadTime = getString(cursor, "senderReceivedReceiverReadTime");
		this.aeskeyDecryptFlag = getInt(cursor, "aeskeyDecryptFailed");
		this.lockLevel = getInt(cursor, "lockLevel");
		this.vcardIsHiddenContact = getInt(cursor, "data2");
		this.fileTimeDuration = getLong(cursor, "data3");
		this.talkCanPlay = getInt(cursor, "data4");
		this.requestSaveFlag = getInt(cursor, "data5");
		this.fileDescribeInfo = getString(cursor, "data6");
		this.giftType = getInt(cursor, "data7");
		this.offlineMsg = getInt(cursor, "data8");
		this.block = getInt(cursor, "block");
		this.blockModify = getInt(cursor, "block_modify");
		this.modifyFlag = getInt(cursor, "modify_flag");
	}

	private static int getInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? 0 : cursor.getInt(index);
	}

	private static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? 0L : cursor.getLong(index);
	}

	private static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}

	public static ChatGroupMessage getInstance(String message, int messageType, int isSelf,
			String kexinId, int isReadedFlag, int lockLevel, int chatGroupId, String chatterName,
			String subPath) {
		ChatGroupMessage msg = new ChatGroupMessage();
		msg.message = message;
		msg.messageType = messageType;
		msg.isSelf = isSelf;
		msg.kexinId = kexinId;
		msg.isReadedFlag = isReadedFlag;
		msg.lockLevel = lockLevel;
		msg.chatGroupId = chatGroupId;
		msg.chatterName = chatterName;
		msg.subPath = subPath;
		msg.time = DateUtil.getCurrentDateTime();
		return msg;
	}

	public static ChatGroupMessage getInstance(String message, int messageType, int isSelf,
			String kexinId, int isReadedFlag, int lockLevel, int chatGroupId, String chatterName,
			String subPath, int messageHigh, String faceIndex, String lockTime, long jucoreMsgId) {
		ChatGroupMessage msg = getInstance(message, messageType, isSelf, kexinId, isReadedFlag,
				lockLevel, chatGroupId, chatterName, subPath);
		msg.messageHigh = messageHigh;
		msg.faceIndex = faceIndex;
		msg.lockTime = lockTime;
		msg.jucoreMsgId = jucoreMsgId;
		return msg;
	}

	/**
	 * As above, with the message time given in milliseconds.
	 */
	public static ChatGroupMessage getInstance(String message, int messageType, int isSelf,
			String kexinId, int isReadedFlag, int lockLevel, int chatGroupId, String chatterName,
			String subPath, int messageHigh, String faceIndex, String lockTime, long jucoreMsgId,
			long timestamp) {
		ChatGroupMessage msg = getInstance(message, messageType, isSelf, kexinId, isReadedFlag,
				lockLevel, chatGroupId, chatterName, subPath, messageHigh, faceIndex, lockTime,
				jucoreMsgId);
		if (timestamp > 0) {
			msg.time = DateTimeUtil.formatTimestampMillis(timestamp);
		}
		return msg;
	}

	/**
	 * An unread system message of a circle. message holds the ids it names, joined with a comma;
	 * messageType the circle system message type.
	 */
	public void compositeReceiveCircleSystemMsg(ChatGroup chatGroup, String circleNames,
			IncomingMessage incomingMessage, int systemMsgType) {
		this.chatGroupId = chatGroup.id;
		this.kexinId = chatGroup.groupId;
		this.messageType = systemMsgType;
		this.message = circleNames;
		this.subPath = circleNames;
		this.isSelf = 0;
		this.isReadedFlag = -2;
		this.lockLevel = 3;
		this.lockTime = "0";
		this.faceIndex = "";
		this.time = DateUtil.getCurrentDateTime();
		if (incomingMessage != null) {
			if (incomingMessage.msg != null) {
				this.jucoreMsgId = incomingMessage.msg.msgId;
			}
			if (incomingMessage.fromUser != null) {
				this.chatterName = String.valueOf(incomingMessage.fromUser.userID);
			}
		}
	}

	/**
	 * An unread notice of a private number (such as a used-up plan) in its chat group; the time is
	 * given in milliseconds.
	 */
	public void compositeReceiveVirtualNumberRefillNotificationMsg(String text, String number,
			ChatGroup chatGroup, long timestamp, int noticeType) {
		this.chatGroupId = chatGroup.id;
		this.kexinId = number;
		this.chatterName = number;
		this.messageType = noticeType;
		this.message = text;
		this.subPath = text;
		this.isSelf = 0;
		this.isReadedFlag = -2;
		this.lockLevel = 3;
		this.lockTime = "0";
		this.faceIndex = "";
		this.time = (timestamp > 0) ? DateTimeUtil.formatTimestampMillis(timestamp)
				: DateUtil.getCurrentDateTime();
	}

	/**
	 * A notice shown in the middle of a chat (such as type 150, the read alert notice), stored as
	 * read; the time is given in milliseconds.
	 */
	public void compositeMiddleNotificationMsg(String text, String kexinId, ChatGroup chatGroup,
			long timestamp, int noticeType, String chatterName) {
		this.chatGroupId = chatGroup.id;
		this.kexinId = kexinId;
		this.chatterName = chatterName;
		this.messageType = noticeType;
		this.message = text;
		this.subPath = text;
		this.isSelf = 0;
		this.isReadedFlag = -1;
		this.lockLevel = 3;
		this.lockTime = "0";
		this.faceIndex = "";
		this.time = (timestamp > 0) ? DateTimeUtil.formatTimestampMillis(timestamp)
				: DateUtil.getCurrentDateTime();
	}

	/**
	 * A received text (or gift, or sub-path) message, put together from its chunks. The chunks
	 * are the ones kept by TextMsgReceiver under meta.mainMsgID, or by SplitMessageCache when
	 * isEdit is set (an edit of an earlier message); a chunk that is not kept is taken from
	 * incomingMessage. One-to-one content is decrypted with our private key (aeskeyDecryptFlag -2
	 * when that fails), group content with the group's AES key (aeskeyDecryptFlag -1).
	 */
	public void compositeChatGroupMessage(MsgMeta meta, IncomingMessage incomingMessage,
			ChatGroup chatGroup, long senderUserId, boolean isEdit) {
		Map<Integer, IncomingMessage> parts = isEdit
				? SplitMessageCache.splitMessageMap.get(meta.mainMsgID)
				: TextMsgReceiver.splitMessages.get(meta.mainMsgID);
		int count = Math.max(1, meta.splitCount);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
		this.aeskeyDecryptFlag = 0;
		for (int index = 1; index <= count; index++) {
			IncomingMessage part = (parts == null) ? null : parts.get(index);
			if (part == null) {
				part = incomingMessage;
			}
			byte[] plain = decryptContent(cryptoKeyManager, part.msg.pUTF8_Content, chatGroup);
			if (plain == null) {
				this.aeskeyDecryptFlag = (0 == chatGroup.groupType) ? -2 : -1;
				break;
			}
			text.write(plain, 0, plain.length);
			if (count == 1) {
				break;
			}
		}
		this.chatGroupId = chatGroup.id;
		this.jucoreMsgId = (meta.mainMsgID != 0) ? meta.mainMsgID : incomingMessage.msg.msgId;
		this.kexinId = String.valueOf(senderUserId);
		this.chatterName = String.valueOf(senderUserId);
		this.message = (0 == this.aeskeyDecryptFlag) ? new String(text.toByteArray()) : "";
		this.subPath = StringUtil.isEmpty(meta.subPath) ? "" : meta.subPath;
		this.giftType = meta.giftType;
		if (!StringUtil.isEmpty(meta.subPath)) {
			this.messageType = 17;
		} else if (0 != meta.giftType) {
			this.messageType = 6;
		} else {
			this.messageType = 0;
		}
		this.faceIndex = "";
		if (0 == this.messageType && 0 == this.aeskeyDecryptFlag) {
			// kept as a sent text is kept: emoji as escapes, the plain text (what search reads) in
			// subPath and the emoji positions in faceIndex
			this.message = EmojiTable.emojiToEscape(this.message);
			HashMap<Integer, String> split = EmojiSpanHelper.splitEmojiText(this.message);
			this.subPath = split.get(1);
			this.faceIndex = split.get(2);
		}
		this.isSelf = 0;
		this.isReadedFlag = -2;
		setLockFromIphoneCode(meta.lockLevel, meta.yellowTime);
		setReceivedTime(incomingMessage);
	}

	/**
	 * A received file or voice message, before its content is downloaded: the object to fetch
	 * goes to fileObjectId, the duration to fileTimeDuration, and message names the file the
	 * download writes it into. chatterName holds the compress flag of the transfer, which the
	 * download task reads as a number.
	 */
	public void compositeChatGroupMessage(FileMsgMeta meta, IncomingMessage incomingMessage,
			ChatGroup chatGroup, long senderUserId) {
		this.chatGroupId = chatGroup.id;
		this.jucoreMsgId = (meta.msgId != 0) ? meta.msgId : incomingMessage.msg.msgId;
		this.messageType = incomingMessage.msg.enumMsgType;
		this.kexinId = String.valueOf(senderUserId);
		this.chatterName = String.valueOf(meta.compressFlag);
		this.message = receivePath(this.messageType);
		this.subPath = StringUtil.isEmpty(meta.fileName) ? "" : meta.fileName;
		this.fileObjectId = meta.objectID;
		this.fileTimeDuration = meta.createdTime;
		this.fileProgress = 0;
		this.faceIndex = "";
		this.isSelf = 0;
		this.isReadedFlag = -2;
		this.aeskeyDecryptFlag = 0;
		setLockFromIphoneCode(meta.lockLevel, meta.yellowTime);
		setReceivedTime(incomingMessage);
	}

	/**
	 * A friend asks to save our message cgcgm.cgm (requestSaveFlag 1); the new row shows the
	 * request in the same chat and points at the original through fileObjectId.
	 */
	public void compositeRequestSaveChatGroupMessage(ChatGroupChatGroupMessage cgcgm,
			RequestSaveMsgMeta meta, IncomingMessage incomingMessage, long fromUserId, Friend friend) {
		copyForSaveRequest(cgcgm, meta, incomingMessage, fromUserId, friend);
		this.requestSaveFlag = 1;
	}

	/**
	 * A friend agreed that we save the message cgcgm.cgm (requestSaveFlag 3).
	 */
	public void compositeReceiveAgreeRequestSaveChatGroupMessage(ChatGroupChatGroupMessage cgcgm,
			RequestSaveMsgMeta meta, IncomingMessage incomingMessage, long fromUserId, Friend friend) {
		copyForSaveRequest(cgcgm, meta, incomingMessage, fromUserId, friend);
		this.requestSaveFlag = 3;
	}

	private void copyForSaveRequest(ChatGroupChatGroupMessage cgcgm, RequestSaveMsgMeta meta,
			IncomingMessage incomingMessage, long fromUserId, Friend friend) {
		ChatGroupMessage original = cgcgm.cgm;
		this.chatGroupId = cgcgm.cg.id;
		this.jucoreMsgId = incomingMessage.msg.msgId;
		this.messageType = original.messageType;
		this.message = original.message;
		this.subPath = original.subPath;
		this.fileTimeDuration = original.fileTimeDuration;
		this.fileObjectId = meta.objectId;
		this.kexinId = String.valueOf(fromUserId);
		this.chatterName = (friend != null && !StringUtil.isEmpty(friend.nickName))
				? friend.nickName : String.valueOf(fromUserId);
		this.faceIndex = "";
		this.isSelf = 0;
		this.isReadedFlag = -2;
		this.lockLevel = 0;
		this.lockTime = "0";
		this.aeskeyDecryptFlag = 0;
		setReceivedTime(incomingMessage);
	}

	private static byte[] decryptContent(CryptoKeyManager cryptoKeyManager, byte[] content,
			ChatGroup chatGroup) {
		if (content == null || content.length == 0) {
			return null;
		}
		if (0 == chatGroup.groupType) {
			return cryptoKeyManager.decryptWithPrivateKey(content);
		}
		long groupId = parseId(chatGroup.groupId);
		byte[] plain = cryptoKeyManager.decryptAes(content, groupId, parseId(chatGroup.groupOwnerId),
				chatGroup.groupType);
		if (plain == null) {
			// the sender falls back to the group id as owner, so does the receiver
			plain = cryptoKeyManager.decryptAes(content, groupId, groupId, chatGroup.groupType);
		}
		return plain;
	}

	/**
	 * The file a received media message is downloaded into, where its writer and the chat row
	 * look for it: a photo's small copy (scompress, its large copy beside it under fcompress), a
	 * video's thumbnail (videothumb, the video under videos), a contact card, a place, a note, a
	 * document's manifest (the document itself beside it, without ".manifest"), or a voice's local
	 * file (talk, where sent voices are kept). Other types get none.
	 */
	private static String receivePath(int messageType) {
		MsgFilePaths paths = new MsgFilePaths();
		switch (messageType) {
			case 2:
				paths.initImagePaths();
				return paths.videoDirPath;
			case 5:
				paths.initMixedPaths();
				return paths.ownerDirPath;
			case 4:
				paths.initLocationPath();
				return paths.locationDirPath;
			case 3:
				paths.setCachePath(StoragePaths.chatLocationDir);
				return paths.cacheDirPath;
			case 60:
				paths.setCachePath(StoragePaths.chatNoteDir);
				return paths.cacheDirPath;
			case 61:
				paths.setCachePath(StoragePaths.chatDocumentDir);
				return paths.cacheDirPath + ManifestConstants.manifestSuffix;
			case 18:
				paths.initContactPath();
				return paths.contactDirPath;
			default:
				return "";
		}
	}

	private static long parseId(String id) {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Inverse of convertIphoneLockLevel. A time lock whose code is unknown takes the sender's
	 * yellow time (its lock minutes).
	 */
	private void setLockFromIphoneCode(int code, int yellowTime) {
		int[] minutes = { 0, 5, 15, 60, 12 * 60, 24 * 60, 7 * 24 * 60, 30 * 24 * 60, 0, 0, 30, 3 * 60 };
		if ((code >= 1 && code <= 7) || code == 10 || code == 11) {
			this.lockLevel = 1;
			this.lockTime = String.valueOf(minutes[code]);
		} else if (8 == code) {
			this.lockLevel = 2;
			this.lockTime = "0";
		} else if (9 == code) {
			this.lockLevel = 3;
			this.lockTime = "0";
		} else if (yellowTime > 0) {
			this.lockLevel = 1;
			this.lockTime = String.valueOf(yellowTime);
		} else {
			this.lockLevel = 0;
			this.lockTime = "0";
		}
	}

	private void setReceivedTime(IncomingMessage incomingMessage) {
		this.time = (incomingMessage.msgTimestamp > 0)
				? DateTimeUtil.formatTimestampMillis(incomingMessage.msgTimestamp)
				: DateUtil.getCurrentDateTime();
	}

	/**
	 * The lock level code of the iPhone clients: 0 no lock, 1 to 7, 10 and 11 the time locks by
	 * lockTime in minutes, 8 level 2, 9 level 3, -1 anything else.
	 */
	public int convertIphoneLockLevel() {
		int code = -1;
		if (0 == lockLevel) {
			code = 0;
		} else if (1 == lockLevel) {
			String minutes = (lockTime == null) ? "" : lockTime.trim();
			if (minutes.equals(String.valueOf(5))) {
				code = 1;
			} else if (minutes.equals(String.valueOf(15))) {
				code = 2;
			} else if (minutes.equals(String.valueOf(60))) {
				code = 3;
			} else if (minutes.equals(String.valueOf(12 * 60))) {
				code = 4;
			} else if (minutes.equals(String.valueOf(24 * 60))) {
				code = 5;
			} else if (minutes.equals(String.valueOf(7 * 24 * 60))) {
				code = 6;
			} else if (minutes.equals(String.valueOf(30 * 24 * 60))) {
				code = 7;
			} else if (minutes.equals(String.valueOf(30))) {
				code = 10;
			} else if (minutes.equals(String.valueOf(3 * 60))) {
				code = 11;
			}
		} else if (2 == lockLevel) {
			code = 8;
		} else if (3 == lockLevel) {
			code = 9;
		}
		return code;
	}

	/**
	 * The lock time in minutes of a time-locked message (level 1), else 0.
	 */
	public int getSenderYellowTime() {
		if (1 != lockLevel || StringUtil.isEmpty(lockTime)) {
			return 0;
		}
		try {
			return Integer.parseInt(lockTime.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		// The message text is left out, so logging does not print message bodies.
		return "id = " + id + " chatGroupId = " + chatGroupId + " jucoreMsgId = " + jucoreMsgId
				+ " messageType = " + messageType + " isSelf = " + isSelf + " kexinId = " + kexinId
				+ " isReadedFlag = " + isReadedFlag + " lockLevel = " + lockLevel + " lockTime = "
				+ lockTime + " time = " + time + " fileObjectId = " + fileObjectId
				+ " isDeleteFromRemote = " + isDeleteFromRemote;
	}
}
