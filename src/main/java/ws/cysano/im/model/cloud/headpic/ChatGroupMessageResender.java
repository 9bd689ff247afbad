/*
 * Walks the messages returned by ChatGroupMessageTableOperation.getMessagesByType and saves each
 * one's media file into an album through AlbumDataDao, skipping pairs whose group or message is
 * null. resendPendingMessages reads the shared context once and sends each pair to sendSelfMessage
 * or sendOtherMessage by isSelf. Both methods parse the group and owner ids, stop when either is
 * 0, derive the file name by swapping one path segment, and choose the media type and lock
 * arguments from the message.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.util.List;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatGroupMessageResender {
	static public void resendPendingMessages(String tmpPath) {
		Context contenxt = AppDataManager.peekInstance().getContext();
		List<ChatGroupChatGroupMessage> cgcgmList = ChatGroupMessageTableOperation.getMessagesByType();

		for (ChatGroupChatGroupMessage cgcgm : cgcgmList) {
			ChatGroup chatGroup = cgcgm.cg;
			ChatGroupMessage cgm = cgcgm.cgm;
			if (chatGroup == null || cgm == null) {
				continue;
			}

			// An isSelf of exactly 1 goes to the call-album save; every other value goes through
			// the lock-level mapping in sendOtherMessage.
			if (1 == cgm.isSelf) {
				sendSelfMessage(chatGroup, cgm, contenxt);
			}
			else {
				sendOtherMessage(chatGroup, cgm, contenxt);
			}
		}
	}

	static public void sendSelfMessage(ChatGroup chatGroup, ChatGroupMessage cgm, Context contenxt) {
		long groupId = 0;
		long authorId = 0;
		try {
			groupId = Long.parseLong(chatGroup.groupId);
			authorId = Long.parseLong(chatGroup.groupOwnerId);
		}
		catch(Exception e) {
		}

		// A failed parse leaves the id at 0, so a non-numeric id ends here the same way a literal
		// "0" does.
		if (0 == groupId || 0 == authorId) {
			return; // Something is Wrong. 
		}

		// Type 2 swaps only the first "scompress" for "fcompress", so "a/scompress/x.jpg" becomes
		// "a/fcompress/x.jpg". Any other type is treated as video, with media type 3 and the
		// duration cast to int.
		if (2 == cgm.messageType) {
			String thumbFName = cgm.message.replaceFirst("scompress", "fcompress");
			//save into album as the cg album
			AlbumDataDao.saveCallAlbumFor(groupId, chatGroup.groupType, thumbFName, cgm.jucoreMsgId, contenxt, 
					authorId, Long.parseLong(cgm.kexinId), 0, 0, chatGroup.authorityId);
		}
		else {
			String thumbFName = cgm.message.replaceFirst("videothumb", "videos");
			//save into album as the cg album
			AlbumDataDao.saveCallAlbumFor(groupId, chatGroup.groupType, thumbFName, cgm.jucoreMsgId, contenxt, 
					authorId, Long.parseLong(cgm.kexinId), 3, (int)cgm.fileTimeDuration, chatGroup.authorityId);
		}
	}

	static public void sendOtherMessage(ChatGroup chatGroup, ChatGroupMessage cgm, Context contenxt) {
		long groupId = 0;
		long authorId = 0;
		try {
			groupId = Long.parseLong(chatGroup.groupId);
			authorId = Long.parseLong(chatGroup.groupOwnerId);
		}
		catch(Exception e) {
		}

		if (0 == groupId || 0 == authorId) {
			return; // Something is Wrong. 
		}

		String thumbFName = null;
		int mediaType = 0;
		if (2 == cgm.messageType) {
			thumbFName = cgm.message.replaceFirst("scompress", "fcompress");
		}
		else {
			thumbFName = cgm.message.replaceFirst("videothumb", "videos");
			mediaType = 3;
		}

		// Lock level 3 passes 3, level 0 passes 1, and any other level passes 0.
		if (3 == cgm.lockLevel) {
			AlbumDataDao.saveChatMessageAlbumFor(groupId, chatGroup.groupType, thumbFName, cgm.jucoreMsgId, contenxt, 
					authorId, Long.parseLong(cgm.kexinId), mediaType, 3, chatGroup.authorityId);
		}
		else if (cgm.lockLevel == 0){
			AlbumDataDao.saveChatMessageAlbumFor(groupId, chatGroup.groupType, thumbFName, cgm.jucoreMsgId, contenxt, 
					authorId, Long.parseLong(cgm.kexinId), mediaType, 1, chatGroup.authorityId);
		}
		else {
			AlbumDataDao.saveChatMessageAlbumFor(groupId, chatGroup.groupType, thumbFName, cgm.jucoreMsgId, contenxt, 
					authorId, Long.parseLong(cgm.kexinId), mediaType, 0, chatGroup.authorityId);
		}
	}
}
