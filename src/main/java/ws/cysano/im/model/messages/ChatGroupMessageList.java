/*
 * Holds a list of ChatGroupMessage and fills it by handing itself to static loaders in
 * ChatGroupMessageTableOperation. Each load method selects one query. None of them clears the list
 * here, so whether earlier entries remain depends on the loader.
 */
package ws.cysano.im.model.messages;

import android.content.Context;

import java.util.ArrayList;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;

public class ChatGroupMessageList extends ArrayList<ChatGroupMessage> {

	/**
	 * Paging and insertion of time-alert entries are decided by the loader from pageNum and
	 * isNeedAddTimeAlert.
	 */
	public void loadPage(Context context, int authorityId,
			int chatGroupId, int pageNum, boolean isNeedAddTimeAlert) {
		ChatGroupMessageTableOperation
				.loadMessageList(this, authorityId, chatGroupId, context,
						pageNum, isNeedAddTimeAlert);
	}

	/**
	 * Loads the page around timeNear, using the given authority for decryption and filtering.
	 */
	public void loadPageByTime(Context context, int authorityId,
			Long timeNear, int pageNum) {
		ChatGroupMessageTableOperation.loadMessagesAroundPage(this, authorityId,
				timeNear, context, pageNum);
	}

	public void loadFromId(long id, int count) {
		ChatGroupMessageTableOperation.loadMessagesFromId(this, id, count);
	}

	/**
	 * All chat groups
	 */
	public void loadAll(Context context, int authorityId) {
		ChatGroupMessageTableOperation.loadGroupMessagesByAuthority(this, context,
				authorityId);
	}

	/**
	 * Argument order differs from the other loaders: flag comes first, then the list.
	 */
	public void loadByType(Context context, int flag, int number) {
		ChatGroupMessageTableOperation.loadUnreadMessages(flag, this, context,
				number);
	}

	public void loadByKeyword(Context context, int authorityId, String keyword,
			int chatGroupId) {
		ChatGroupMessageTableOperation.loadMsgBySearchTimeFirst(this,
				authorityId, keyword, context, chatGroupId);
	}

	/**
	 * Loads messages from the point given by searchTimeNow within one group.
	 */
	public void loadRange(Context context, int authorityId,
			int searchTimeNow, int chatGroupId) {
		ChatGroupMessageTableOperation.loadMsgBySearchTimePoint(this,
				authorityId, searchTimeNow, context, chatGroupId);
	}
}
