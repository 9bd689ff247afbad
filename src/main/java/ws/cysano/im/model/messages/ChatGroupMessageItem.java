/*
 * Represents one chat-list or search entry: a group plus one of its messages, built from a joined
 * cursor row. The two cursor constructors differ. One converts message and subPath to app paths
 * depending on message type; the other keeps the decrypted text as stored and also reads
 * isReadedFlag. Sorting goes through compareTo to compareByTime, with the newest time first.
 * Equality compares only group ids, so two items for the same group are equal whatever their
 * messages.
 */
package ws.cysano.im.model.messages;

import android.database.Cursor;

import java.io.Serializable;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.ui.chat.date.EmojiSpanHelper;
import ws.cysano.im.util.PathUtil;

public class ChatGroupMessageItem implements Serializable, Comparable {
	public ChatGroup group;
	public ChatGroupMessage chatMessage;

	public ChatGroupMessageItem() {
		super();
	}

	/**
	 * The two conversions skip different type sets. message skips types 0, 9, 100, 17 and 11,
	 * while subPath skips only 0, 9, 100 and 17. So for type 11, subPath is converted but message
	 * is not.
	 */
	public ChatGroupMessageItem(Cursor cursor, int authorityId) {
		group = new ChatGroup(cursor);
		chatMessage = new ChatGroupMessage();
		LocalCrypto crypto = new LocalCrypto();

		chatMessage.id = cursor.getInt(cursor.getColumnIndex("_id"));
		chatMessage.messageType = cursor.getInt(cursor
				.getColumnIndex("messgeType"));
		chatMessage.chatterName = cursor.getString(cursor
				.getColumnIndex("chatterName"));
		chatMessage.faceIndex = cursor.getString(cursor
				.getColumnIndex("faceIndex"));
		chatMessage.time = cursor.getString(cursor.getColumnIndex("time"));
		chatMessage.messageType = cursor.getInt(cursor
				.getColumnIndex("messgeType"));

		String encryptedStr = cursor.getString(cursor
				.getColumnIndex("message"));
		String decryptedStr = crypto.decryptText(encryptedStr, authorityId);
		chatMessage.message = decryptedStr;

		if (chatMessage.messageType != 0
				&& 9 != chatMessage.messageType
				&& 100 != chatMessage.messageType
				&& 17 != chatMessage.messageType
				&& 11 != chatMessage.messageType) {
			chatMessage.message = PathUtil.toAppPath(chatMessage.message);
		}

		chatMessage.chatGroupId = cursor.getInt(cursor
				.getColumnIndex("chatGroupId"));
		chatMessage.isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
		chatMessage.kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));

		encryptedStr = cursor.getString(cursor.getColumnIndex("subMessage"));
		decryptedStr = crypto.decryptText(encryptedStr, authorityId);
		chatMessage.subPath = decryptedStr;

		if (chatMessage.messageType != 0
				&& 9 != chatMessage.messageType
				&& 100 != chatMessage.messageType
				&& 17 != chatMessage.messageType) {
			chatMessage.subPath = PathUtil.toAppPath(chatMessage.subPath);
		}

		chatMessage.lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));
		
		chatMessage.isDeleteFromRemote = cursor.getInt(cursor
				.getColumnIndex("isDeleteFromRemote"));
	}
	
	// Keeps message and subPath as stored, without converting them to app paths
	public ChatGroupMessageItem(Cursor cursor, int authorityId, boolean isSecondMessagePage) {
		group = new ChatGroup(cursor);
		chatMessage = new ChatGroupMessage();
		LocalCrypto crypto = new LocalCrypto();

		chatMessage.id = cursor.getInt(cursor.getColumnIndex("_id"));
		chatMessage.messageType = cursor.getInt(cursor
				.getColumnIndex("messgeType"));
		chatMessage.chatterName = cursor.getString(cursor
				.getColumnIndex("chatterName"));
		chatMessage.faceIndex = cursor.getString(cursor
				.getColumnIndex("faceIndex"));
		chatMessage.time = cursor.getString(cursor.getColumnIndex("time"));

		String encryptedStr = cursor.getString(cursor
				.getColumnIndex("message"));
		String decryptedStr = crypto.decryptText(encryptedStr, authorityId);
		chatMessage.message = decryptedStr;

		chatMessage.chatGroupId = cursor.getInt(cursor
				.getColumnIndex("chatGroupId"));
		chatMessage.isSelf = cursor.getInt(cursor.getColumnIndex("isSelf"));
		chatMessage.kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));

		encryptedStr = cursor.getString(cursor.getColumnIndex("subMessage"));
		decryptedStr = crypto.decryptText(encryptedStr, authorityId);
		chatMessage.subPath = decryptedStr;

		chatMessage.lockLevel = cursor.getInt(cursor.getColumnIndex("lockLevel"));

		chatMessage.isDeleteFromRemote = cursor.getInt(cursor
				.getColumnIndex("isDeleteFromRemote"));
		chatMessage.isReadedFlag = cursor.getInt(cursor.getColumnIndex("isReadedFlag"));
	}

	/**
	 * Matching uses subPath together with isSelf and lockLevel, via EmojiSpanHelper. The message
	 * field is not passed. chatMessage must be non-null.
	 */
	public boolean matchesKeyword(String keyword) {
		return EmojiSpanHelper.matchesKeyword(keyword, this.chatMessage.subPath,
				this.chatMessage.isSelf, this.chatMessage.lockLevel);
	}

	/**
	 * Compares the time strings lexically in reverse, as another.compareTo(this). Times in one
	 * fixed-width format therefore sort newest first. For example, an item at "0900" against one
	 * at "1000" gives "1000".compareTo("0900") > 0, so the 0900 item sorts after. A null item,
	 * message or time returns 0, so it ties with everything.
	 */
	public int compareByTime(ChatGroupMessageItem another) {
		if (this.chatMessage != null && another != null
				&& another.chatMessage != null) {
			String tmpTime = this.chatMessage.time;
			String anotherTime = another.chatMessage.time;
			if (anotherTime != null && tmpTime != null) {
				return anotherTime.compareTo(tmpTime);
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * A null argument falls through to Object.equals, which returns false. An argument of another
	 * type throws ClassCastException. Items whose group is null never compare equal, not even to
	 * themselves.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return super.equals(o);
		}
		if (this.group != null && o != null
				&& ((ChatGroupMessageItem) o).group != null) {
			return this.group.id == (((ChatGroupMessageItem) o).group.id);
		} else {
			return false;
		}
	}

	/**
	 * The cast throws ClassCastException for other types. Ordering follows the message time, while
	 * equality follows the group id, so the two can disagree.
	 */
	@Override
	public int compareTo(Object o) {
		return this.compareByTime((ChatGroupMessageItem) o);
	}
}
