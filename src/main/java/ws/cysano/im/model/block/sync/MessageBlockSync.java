/*
 * Classifies message types and resets the cloud upload state of the records behind message blocks,
 * by setting their BCL_I_STATUS column to 0 in the cloud table and passing file messages to
 * updateFileMessages. Single-message entry points look the message up and go through
 * resetMessageStatus, while group and list resets collect blocks into a set and match them against
 * the parsed records from getBclList. The type checks and the SQL fragments use the same numeric
 * type codes, and every file type is also a block type.
 */
package ws.cysano.im.model.block.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;

import ws.cysano.im.backup.MsgCloudTableOperation;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class MessageBlockSync {

	/**
	 * Block types are the file types of isFileMessageType plus 0, 6, 17 and 100.
	 */
	public static boolean isBlockMessageType(int messageType) {
		boolean result = false;
		if (0 == messageType ||
				2 == messageType || 3 == messageType || 4 == messageType
				|| 5 == messageType || 18 == messageType
				|| 60 == messageType || 17 == messageType
				|| 61 == messageType
				|| 6 == messageType || 100 == messageType
				|| 102 == messageType || 103 == messageType) {
			result = true;
		}

		return result;
	}

	public static boolean isFileMessageType(int messageType) {
		boolean result = false;
		if (2 == messageType || 3 == messageType
				|| 4 == messageType || 5 == messageType || 18 == messageType
				|| 60 == messageType || 61 == messageType
				|| 102 == messageType || 103 == messageType) {
			result = true;
		}

		return result;
	}

	/**
	 * Matches every record from getBclList, whatever its moduleType, against the block numbers
	 * returned for maxBlockNumber; parseIndexes must run first so primaryIndex is filled. The
	 * block messages for the same bound then go to updateFileMessages with no file-type check
	 * here.
	 */
	public static void resetUploadStatus(int maxBlockNumber) {
		ArrayList<Integer> blockList = ChatGroupMessageTableOperation
				.getBlockList(maxBlockNumber);
		ArrayList<FileTransferRecord> uploadList = MsgCloudTableOperation
				.getBclList();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (FileTransferRecord item : uploadList) {
			item.parseIndexes();
			for (Integer blockNumber : blockList) {
				if (blockNumber == item.primaryIndex) {
					ids.add(item.id);
					break;
				}
			}
		}
		// With no matches the table update is skipped.
		if (!ids.isEmpty()) {
			MsgCloudTableOperation.updateFieldByIds(ids, 0,
					"BCL_I_STATUS");
		}

		ArrayList<ChatGroupMessage> messages = ChatGroupMessageTableOperation
				.getBlockMessages(maxBlockNumber);
		if (!messages.isEmpty()) {
			MsgCloudTableOperation.updateFileMessages(messages);
		}
	}

	/**
	 * Lists the same codes as isFileMessageType; the trailing space lets callers append more SQL.
	 */
	public static String getFileTypeCondition() {
		StringBuilder sb = new StringBuilder();
		sb.append("messgeType in (2,3,4,5,18,60,61,102,103) ");
		return sb.toString();
	}

	/**
	 * Besides the codes of isBlockMessageType this also lists 104, for which isBlockMessageType
	 * returns false.
	 */
	public static String getBlockTypeCondition() {
		StringBuilder sb = new StringBuilder();
		sb.append("messgeType in (0,17,6,100,2,3,4,5,18,60,61,102,103,104) ");
		return sb.toString();
	}

	/**
	 * Nothing happens for null, block 0 or a non-block type; otherwise every record of the block
	 * is reset by block number, and file types are also passed on as a one-element list.
	 */
	public static void resetMessageStatus(ChatGroupMessage msg) {
		if (null == msg) {
			return;
		}

		if (0 == msg.block) {
			return;
		}

		if (!isBlockMessageType(msg.messageType)) {
			return;
		}

		MsgCloudTableOperation.updateFieldByBlock(msg.block + "", 0,
				"BCL_I_STATUS");
		if (isFileMessageType(msg.messageType)) {
			ArrayList<ChatGroupMessage> messages = new ArrayList<ChatGroupMessage>();
			messages.add(msg);
			MsgCloudTableOperation.updateFileMessages(messages);
		}
	}

	/**
	 * A message that findById does not find is ignored.
	 */
	public static void resetMessageStatusById(long messageId) {
		ChatGroupMessage msg = ChatGroupMessageTableOperation
				.findById(null, messageId);
		if (null == msg) {
			return;
		}
		resetMessageStatus(msg);
	}

	public static void resetMessageStatusByMsgId(long messageId) {
		ChatGroupMessage msg = ChatGroupMessageTableOperation
				.findSelfMessage(null, messageId);
		if (null == msg) {
			return;
		}
		resetMessageStatus(msg);
	}

	/**
	 * Same checks and block reset as resetMessageStatus, but file messages are not passed to
	 * updateFileMessages.
	 */
	public static void resetBlockStatus(ChatGroupMessage msg) {
		if (null == msg) {
			return;
		}

		if (0 == msg.block) {
			return;
		}

		if (!isBlockMessageType(msg.messageType)) {
			return;
		}

		MsgCloudTableOperation.updateFieldByBlock(msg.block + "", 0,
				"BCL_I_STATUS");
	}

	/**
	 * Before a chat group's messages are deleted, the cloud records of their blocks are reset
	 * like those of single deleted messages.
	 */
	public static void resetGroupStatus(int chatGroupId) {
		AppDataManager dataManager = AppDataManager.peekInstance();
		// Without an app data manager or its context nothing is reset.
		Context context = (dataManager == null) ? null : dataManager.getContext();
		if (context == null) {
			return;
		}
		ArrayList<ChatGroupMessage> messages = new ArrayList<ChatGroupMessage>();
		int count = ChatGroupMessageTableOperation.countMessages(context, chatGroupId);
		// countMessages supplies the limit, so the whole group is loaded in one call.
		ChatGroupMessageTableOperation.loadMessageList(messages, chatGroupId, count, context,
				dataManager.getCurrentUserId(), false);
		resetMessagesStatus(messages);
	}

	/**
	 * Unlike resetMessageStatus, only module type 1 records are reset and block 0 is not filtered
	 * out. The HashSet keeps each block once, so messages in blocks 7, 7 and 9 give two passes
	 * over the records.
	 */
	public static void resetMessagesStatus(ArrayList<ChatGroupMessage> messageList) {
		if (null == messageList || messageList.isEmpty()) {
			return;
		}

		ArrayList<FileTransferRecord> uploadList = MsgCloudTableOperation
				.getBclList();
		HashSet<Integer> blockIdSet = new HashSet<Integer>();
		ArrayList<ChatGroupMessage> fileMessageList = new ArrayList<ChatGroupMessage>();
		for (ChatGroupMessage item : messageList) {
			if (isBlockMessageType(item.messageType)) {
				blockIdSet.add(item.block);
				if (isFileMessageType(item.messageType)) {
					fileMessageList.add(item);
				}
			}
		}

		ArrayList<Long> ids = new ArrayList<Long>();
		// Every block record (module 1) whose primaryIndex equals the block is reset, as
		// resetMessageStatus does for a single message.
		for (Integer blockNumber : blockIdSet) {
			for (FileTransferRecord item : uploadList) {
				item.parseIndexes();
				if (1 == item.moduleType && blockNumber == item.primaryIndex) {
					ids.add(item.id);
				}
			}

		}
		if (!ids.isEmpty()) {
			MsgCloudTableOperation.updateFieldByIds(ids, 0,
					"BCL_I_STATUS");
		}
		if (!fileMessageList.isEmpty()) {
			MsgCloudTableOperation.updateFileMessages(fileMessageList);
		}
	}

}
