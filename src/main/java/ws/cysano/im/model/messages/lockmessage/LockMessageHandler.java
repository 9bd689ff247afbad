/*
 * Starts the lock timer on a received message. handleLockedMessage filters by sender, read flag
 * and message type, then startMessageLock stamps the current Unix time on the in-memory message
 * and writes it to the message table under jucoreMsgId and kexinId.
 */
package ws.cysano.im.model.messages.lockmessage;

import android.content.Context;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.date.DateTimeUtil;

public class LockMessageHandler {

	/**
	 * The in-memory lockBeginTime is set before the table update, so the object shows the start
	 * time even if the write throws; any exception is caught and dropped, so the caller gets no
	 * signal.
	 */
	public static void startMessageLock(long id, long jucoreMsgId,
			String kexinId, ChatGroupMessage pChatGroupMessage,
			Context context) {
		try {
			pChatGroupMessage.lockBeginTime = DateTimeUtil
					.currentUnixSeconds();
			ChatGroupMessageTableOperation.updateLockBeginTimeByKexinId(
					context, jucoreMsgId,
					DateTimeUtil.currentUnixSeconds(),
					kexinId);
		} catch (Exception e) {
		}

	}

	public static void handleLockedMessage(ChatGroupMessage chatGroupMessage,
			Context context) {
		// Only messages not sent by this user (isSelf 0) with isReadedFlag -2 qualify, and a null
		// message is skipped without error.
		if ((chatGroupMessage != null)
			&& (chatGroupMessage.isSelf == 0)
			&& (chatGroupMessage.isReadedFlag == -2)
			) {
			int mMessageType = chatGroupMessage.messageType;
			// message types whose lock timer starts here
			if ((5 == mMessageType) 
					|| (2 == mMessageType) 
					|| (3 == mMessageType) 
					|| (4 == mMessageType) 
					|| (60 == mMessageType) 
					|| (61 == mMessageType)
					|| (18 == mMessageType) 
				) {
				LockMessageHandler.startMessageLock(
						chatGroupMessage.id,
						chatGroupMessage.jucoreMsgId,
						chatGroupMessage.kexinId,
						chatGroupMessage, context);
			}
		}
	}
}
