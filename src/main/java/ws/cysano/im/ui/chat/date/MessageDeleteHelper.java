/*
 * Removes a message once findSelfMessageWithGroup returns its group and message together. Nothing
 * happens when that lookup returns null. A group-type-0 own message with synchronizedDelete set is
 * removed by id, together with its album rows for messageType 2. Every found message ends with
 * deleteMessageByObjectIdAndSenderMiddleMsg on its fileObjectId.
 */
package ws.cysano.im.ui.chat.date;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class MessageDeleteHelper {
	public static void deleteMessage(long messageId, boolean isExpired) {
		ChatGroupChatGroupMessage cgCgm = ChatGroupMessageTableOperation.findSelfMessageWithGroup(messageId);
		if (null != cgCgm) {
			ChatGroup chatGroup = cgCgm.cg;
			ChatGroupMessage cgm = cgCgm.cgm;
			// 自己发送且同时删除的消息
			if ((0 == chatGroup.groupType) && (1 == cgm.isSelf) && (1 == chatGroup.synchronizedDelete)) {
				// A message that is not expired and has lockLevel 3 or 0 skips the row delete and
				// gets only the fileObjectId delete.
				if (!isExpired &&
						((3 == cgm.lockLevel) || (0 == cgm.lockLevel))) {
					ChatGroupMessageTableOperation.deleteMessageByObjectIdAndSenderMiddleMsg(cgm.fileObjectId);
					return;
				}
				ChatGroupMessageTableOperation.deleteMessage(messageId, 
						cgm.kexinId, cgm.isSelf, null, cgm);
				
				if (2 == cgm.messageType) {
		    		AlbumDataDao.deleteAlbumsByMsgId(messageId, null);
		    	}
			}
			
			ChatGroupMessageTableOperation.deleteMessageByObjectIdAndSenderMiddleMsg(cgm.fileObjectId);
		}
	}
}
