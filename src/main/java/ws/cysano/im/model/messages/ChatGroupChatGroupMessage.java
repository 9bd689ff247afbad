/*
 * Pairs a ChatGroup with a ChatGroupMessage built from one joined cursor row. Every path first
 * builds the group through ChatGroup(Cursor), so the row must carry all group columns as well as
 * the message columns. The authority-keyed variants decrypt message and subMessage with
 * LocalCrypto. For message types other than 0, 9 and 100, they also convert both values through
 * PathUtil.toAppPath.
 */
package ws.cysano.im.model.messages;

import android.database.Cursor;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.PathUtil;

public class ChatGroupChatGroupMessage {
	public ChatGroup cg;
	public ChatGroupMessage cgm;

	public ChatGroupChatGroupMessage() {
	}

	/**
	 * Fills only the identity, save-flag, file, lock and type fields of the message. message and
	 * subPath stay null.
	 */
	public ChatGroupChatGroupMessage(Cursor cursor) {
		cg = new ChatGroup(cursor);
		cgm = new ChatGroupMessage();

		cgm.kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
		cgm.jucoreMsgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
		cgm.isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
		cgm.requestSaveFlag = cursor.getInt(cursor
				.getColumnIndex("requestSaveFlag"));
		cgm.fileObjectId = cursor.getLong(cursor
				.getColumnIndex("fileObjectId"));
		cgm.lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));
		cgm.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
	}

	/**
	 * Message text is decrypted with the caller's authorityId. The group's data3 column is
	 * decrypted separately, inside ChatGroup(Cursor), with the row's own authorityId.
	 */
	public ChatGroupChatGroupMessage(Cursor cursor, int authorityId) {
		LocalCrypto crypto = new LocalCrypto();
		cg = new ChatGroup(cursor);
		cgm = new ChatGroupMessage();
		String encryptedStr = cursor.getString(cursor
				.getColumnIndex("message"));
		String decryptedStr = crypto.decryptText(encryptedStr, authorityId);
		cgm.message = decryptedStr;

		cgm.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
		// messageType must be read before this check. For example, type 0 keeps the decrypted text
		// unchanged, while type 1 is passed through toAppPath.
		if (cgm.messageType != 0
				&& 9 != cgm.messageType
				&& 100 != cgm.messageType) {
			cgm.message = PathUtil.toAppPath(cgm.message);
		}
		cgm.chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
		encryptedStr = cursor.getString(cursor.getColumnIndex("subMessage"));
		decryptedStr = crypto.decryptText(encryptedStr, authorityId);
		cgm.subPath = decryptedStr;
		if (cgm.messageType != 0
				&& 9 != cgm.messageType
				&& 100 != cgm.messageType) {
			cgm.subPath = PathUtil.toAppPath(cgm.subPath);
		}
		cgm.faceIndex = cursor.getString(cursor.getColumnIndex("faceIndex"));
		cgm.fileProgress = cursor.getInt(cursor.getColumnIndex("fileProgress"));
		cgm.fileTimeDuration = cursor.getLong(cursor
				.getColumnIndex("filetimeduration"));
		cgm.jucoreMsgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));

	}

	/**
	 * Does the same work as the two-argument constructor, but reuses this instance and replaces
	 * both cg and cgm. It also sets kexinId, isSelf and lockLevel, which that constructor leaves
	 * unset.
	 */
	public void createChatGroupChatGroupMessage(Cursor cursor, int authorityId) {
		LocalCrypto crypto = new LocalCrypto();
		cg = new ChatGroup(cursor);
		cgm = new ChatGroupMessage();
		String encryptedStr = cursor.getString(cursor
				.getColumnIndex("message"));
		String decryptedStr = crypto.decryptText(encryptedStr, authorityId);
		cgm.message = decryptedStr;

		cgm.messageType = cursor.getInt(cursor.getColumnIndex("messgeType"));
		if (cgm.messageType != 0
				&& 9 != cgm.messageType
				&& 100 != cgm.messageType) {
			cgm.message = PathUtil.toAppPath(cgm.message);
		}
		cgm.chatGroupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
		encryptedStr = cursor.getString(cursor.getColumnIndex("subMessage"));
		decryptedStr = crypto.decryptText(encryptedStr, authorityId);
		cgm.subPath = decryptedStr;
		if (cgm.messageType != 0
				&& 9 != cgm.messageType
				&& 100 != cgm.messageType) {
			cgm.subPath = PathUtil.toAppPath(cgm.subPath);
		}

		cgm.faceIndex = cursor.getString(cursor.getColumnIndex("faceIndex"));
		cgm.fileProgress = cursor.getInt(cursor.getColumnIndex("fileProgress"));
		cgm.fileTimeDuration = cursor.getLong(cursor
				.getColumnIndex("filetimeduration"));
		cgm.jucoreMsgId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
		cgm.kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
		cgm.isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
		cgm.lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));

	}
}
