/*
 * Decides whether a group message counts as a duplicate by looking up the user's own message for
 * mId and remembering a key built from its message id, the friend and the group type. The keys
 * live in a static in-memory map shared by all instances, so a key keeps counting as a duplicate
 * until the process ends.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;

public class GroupMessageDeduper {
	//keys (jucoreMsgId_friendId_groupType) already seen, kept in memory only
	public static ConcurrentHashMap<String, String> sentKeys = new ConcurrentHashMap<String, String>();

	/**
	 * Returns true when no own message exists for mId, and returns false without storing a key
	 * when the group type is 0. Example: jucoreMsgId 42, friend 7 and type 2 build "42_7_2", which
	 * gives false on the first call and true on each later call.
	 */
	public boolean isDuplicateGroupMessage(Context mContext, long mId, long mFriendId) {
		boolean flag = false;
		ChatGroupChatGroupMessage selfMessageWithGroup = ChatGroupMessageTableOperation.findSelfMessageWithGroup(mId);
		if(selfMessageWithGroup == null){
			flag = true;
		}else {
			int groupType = selfMessageWithGroup.cg.groupType;
			if (groupType != 0) {
				long jucoreMsgId = selfMessageWithGroup.cgm.jucoreMsgId;
				StringBuffer groupMsgBuffer = new StringBuffer();
				groupMsgBuffer.append(jucoreMsgId).append("_");
				groupMsgBuffer.append(mFriendId).append("_");
				groupMsgBuffer.append(groupType);
				flag =  checkAndMarkKey(groupMsgBuffer.toString());
			}
		}

		return flag;
	}

	//returns true if the key was already seen, otherwise records it
	private boolean checkAndMarkKey(String co){
		boolean flag = false;
		if(sentKeys.containsKey(co)){
			flag = true;
		}
		else
		{
			sentKeys.put(co, "");
		}
		return flag;
	}
}
