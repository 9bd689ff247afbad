/*
 * Builds and sends the control and file-announcement messages of a chat session through the Jucore
 * message instance: save requests and agreements, delete and cancel commands, read flags, delivery
 * acks, typing indicators, read alerts and the metadata that opens a file or voice transfer. Each
 * sender fills a fresh DtMessage with a message id, a type and subtype pair, and a meta payload.
 * The payload is a JSONArray rendered by toMetaString into text with a trailing NUL and then into
 * bytes. Every payload is logged through logMeta before sending. Messages go either straight to a
 * user or group, or through dispatchMessage, which picks the route from a chat type and the
 * current user's id.
 */
package ws.cysano.im.ui.chat.message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.download.UploadTask;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.readalert.ReadAlertPushHandler;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.MessageDeleteHelper;
import ws.cysano.im.ui.chat.date.ReadFlagSender;
import ws.cysano.im.ui.chat.meta_model.PushIdUtil;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.Logger;

public class MsgSendUtil {

	/**
	 * Logs a message's meta payload for diagnostics; a parse failure is logged and swallowed, so
	 * logging can never stop the send that follows it.
	 */
	static void logMeta(String method, DtMessage msg) {
		// A meta of length 1 or less holds at most the NUL terminator, so there is nothing worth
		// parsing.
		if (msg.pUTF8_Meta == null || msg.pUTF8_Meta.length <= 1) {
			return;
		}

		try {
			JSONArray metaArray = new JSONArray(new String(msg.pUTF8_Meta));
			Logger.info("send msg util", method + " meta data: " + metaArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.error("send msg util", method + " print meta data failed!");
		}

	}

	/**
	 * Asks targetId to save a message; the meta carries [messageId, messageOwnerId, messageType],
	 * the same layout sendAgreeCommand uses.
	 */
	public static void sendSaveRequest(long targetId, long messageId, int messageType, long messageOwnerId) {
		DtMessage pSnMsg = new DtMessage();
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		// Maps the original message type to this request's type: 2→22, 5→23, 18→36, 60→24, 61→33;
		// any other value leaves enumMsgType as the new DtMessage set it.
		switch (messageType) {
		case 2:
			pSnMsg.enumMsgType = 22;
			break;
		case 5:
			pSnMsg.enumMsgType = 23;
			break;
		case 18:
			pSnMsg.enumMsgType = 36;
			break;
		case 60:
			pSnMsg.enumMsgType = 24;
			break;
		case 61:
			pSnMsg.enumMsgType = 33;
			break;
		default:
			break;
		}
		pSnMsg.msgSubType = 11;
		pSnMsg.pUTF8_Meta = buildSaveMeta(messageId, messageType, messageOwnerId);
		pSnMsg.msgContentLen = 0;
		// msgMetaLen counts every byte, including the NUL that toMetaString appends.
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendRequestSaveCommand", pSnMsg);
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(targetId, pSnMsg, 769, true);
		Logger.info("sendRequestSaveCommand", "msgId=" + messageId + " msgType=" + messageType);
	}

	/**
	 * Note the order in the array: the owner id comes before the type, unlike the parameter order.
	 */
	private static byte[] buildSaveMeta(long messageId, int messageType, long messageOwnerId) {
		JSONArray metaArray = new JSONArray();
		metaArray.put(messageId);
		metaArray.put(messageOwnerId);
		metaArray.put(messageType);
		return toMetaString(metaArray).getBytes();
	}

	/**
	 * Reply that grants a save request; it shares buildSaveMeta with sendSaveRequest and differs
	 * only in subtype 12 and the type map 2→25, 5→26, 18→35, 60→27, 61→32.
	 */
	public static void sendAgreeCommand(long targetId, long messageId, int messageType, long messageOwnerId) {
		DtMessage pSnMsg = new DtMessage();
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		switch (messageType) {
		case 2:
			pSnMsg.enumMsgType = 25;
			break;
		case 5:
			pSnMsg.enumMsgType = 26;
			break;
		case 18:
			pSnMsg.enumMsgType = 35;
			break;
		case 60:
			pSnMsg.enumMsgType = 27;
			break;
		case 61:
			pSnMsg.enumMsgType = 32;
			break;
		default:
			break;
		}
		pSnMsg.msgSubType = 12;
		pSnMsg.pUTF8_Meta = buildSaveMeta(messageId, messageType, messageOwnerId);
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendAgreeCommand", pSnMsg);
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(targetId, pSnMsg, 769, true);
	}

	/**
	 * Both boxed arguments are unboxed on use (jucoreUserId by SendMsgToUser, msgId by
	 * buildDeliverAckMeta), so a null in either throws NullPointerException before anything is
	 * sent.
	 */
	public static void sendSendFailedNotify(Long jucoreUserId, Long msgId) {
		DtMessage pSnMsg = new DtMessage();
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		pSnMsg.enumMsgType = 12;
		pSnMsg.msgSubType = 10;
		// Reuses the delivery-ack layout, so the meta is just [msgId].
		pSnMsg.pUTF8_Meta = buildDeliverAckMeta(msgId);
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("jucoreSendNotifySenderSendFailed", pSnMsg);
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(jucoreUserId, pSnMsg, 768, true);
	}

	/**
	 * Single-message delete; the meta is [msgId, current Unix seconds], the same pair layout
	 * sendBatchDelete repeats per id.
	 */
	public static void sendDeleteMsg(Long jucoreUserId, Long msgId) {
		DtMessage pSnMsg = new DtMessage();
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		pSnMsg.enumMsgType = 12;
		pSnMsg.msgSubType = 8;
		pSnMsg.pUTF8_Meta = buildDeleteMeta(msgId);
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("jucoreSendDeleteMsg", pSnMsg);
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(jucoreUserId, pSnMsg, 768, true);
	}

	/**
	 * Map keys are target user ids as decimal strings; a key Long.parseLong cannot read throws
	 * NumberFormatException, and entries after it are not sent.
	 */
	public static void sendBatchDelete(HashMap<String, ArrayList<Long>> map) {
		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			ArrayList<Long> value = (ArrayList<Long>) entry.getValue();

			int listSize = 50;
			// Ceiling division into chunks of 50 ids: 120 ids give 120/50+1 = 3 chunks, 100 ids
			// give exactly 2, and an empty list gives 0, so no message is sent for that key.
			int arrayCount = value.size() % listSize == 0 ? value.size() / listSize : (value.size() / listSize + 1);
			for (int i = 0; i < arrayCount; i++) {
				JSONArray jsonArray = new JSONArray();

				List<Long> dstList = null;
				// The last chunk runs to the list's end: with 120 ids it is subList(100, 120),
				// holding 20 ids.
				if (i == arrayCount - 1) {
					dstList = value.subList(i * listSize, value.size());
				} else {
					dstList = value.subList(i * listSize, (i + 1) * listSize);
				}

				// Produces a flat array of pairs, e.g. ids 7 and 9 become [7, t, 9, t'], where
				// each t is read separately from the clock.
				addListToArray(dstList, jsonArray);

				DtMessage pSnMsg = new DtMessage();
				pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
				pSnMsg.enumMsgType = 12;
				pSnMsg.msgSubType = 8;
				// Each chunk gets its own allocated message id and is sent as a separate message
				// to the same user.
				pSnMsg.pUTF8_Meta = toMetaString(jsonArray).getBytes();
				pSnMsg.msgContentLen = 0;
				pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

				logMeta("jucoreSendDeleteMsg", pSnMsg);
				Jucore.getInstance().getMessageInstance()
						.SendMsgToUser(Long.parseLong(key), pSnMsg, 768, true);

			}
		}
	}

	/**
	 * Appends each id followed by the current Unix seconds, keeping the id/time pairs adjacent.
	 */
	private static void addListToArray(List<Long> subList, JSONArray metaArray) {
		for (Long id : subList) {
			metaArray.put(id);
			metaArray.put(DateTimeUtil.currentUnixSeconds());
		}
	}

	/**
	 * The timestamp is the time the delete is sent, not the time of the deleted message.
	 */
	private static byte[] buildDeleteMeta(Long jucoreMsgId) {
		JSONArray metaArray = new JSONArray();
		metaArray.put(jucoreMsgId);

		// messageDateTime
		metaArray.put(DateTimeUtil.currentUnixSeconds());

		return toMetaString(metaArray).getBytes();
	}

	/**
	 * Removes the messages locally first, then sends one message listing all ids to the peer or
	 * group.
	 */
	public static void sendSenderDelete(long jucoreUserOrGroupId, List<Long> msgIdList, int chatType) {
		for (Long jucoreMsgId : msgIdList) {
			// Local deletion runs for every id before the network send, so it still happens if the
			// send later throws.
			MessageDeleteHelper.deleteMessage(jucoreMsgId, true);
		}

		DtMessage pSnMsg = new DtMessage();
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		pSnMsg.enumMsgType = 12;
		pSnMsg.msgSubType = 9;
		pSnMsg.pUTF8_Meta = buildIdListMeta(msgIdList);
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("jucoreSenderSendDeleteMsg", pSnMsg);
		// Chat types 0 and 9 address a single user; any other value is treated as a group id.
		if (chatType == 0 || 9 == chatType) {
			Jucore.getInstance().getMessageInstance()
					.SendMsgToUser(jucoreUserOrGroupId, pSnMsg, 768, true);
		} else {
			Jucore.getInstance().getMessageInstance()
					.SendMsgToGroup(jucoreUserOrGroupId, 0,
							pSnMsg, 768, true);
		}
	}

	/**
	 * Meta is the plain id list: [7, 9] for ids 7 and 9; an empty list yields "[]" plus the NUL.
	 */
	private static byte[] buildIdListMeta(List<Long> msgIdList) {
		JSONArray metaArray = new JSONArray();
		for (Long jucoreMsgId : msgIdList) {
			metaArray.put(jucoreMsgId);
		}

		return toMetaString(metaArray).getBytes();
	}


    /**
     * Deletes one message locally, then asks the remote side to delete it, routing by chat type as
     * sendSenderDelete does.
     */
    public static void sendRemoteDelete(Long targetId, Long jucoreMsgId, int chatType) {
        long timeLen = 0L;

        // The local delete comes before building the message, so the local copy is gone even if
        // sending fails.
        MessageDeleteHelper.deleteMessage(jucoreMsgId, true);

        DtMessage pSnMsg = new DtMessage();
        pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        pSnMsg.enumMsgType = 12;
        pSnMsg.msgSubType = 6;
        // Meta is [messageId, "3_6_0"].
        pSnMsg.pUTF8_Meta = buildRemoteDeleteMeta(jucoreMsgId);
        pSnMsg.msgContentLen = timeLen;
        pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

        logMeta("jucoreSendRemoteDeleteMsg", pSnMsg);

        if (chatType == 0 || 9 == chatType) {
            Jucore.getInstance().getMessageInstance().SendMsgToUser(targetId, pSnMsg, 768, true);
        } else {
            Jucore.getInstance().getMessageInstance()
                    .SendMsgToGroup(targetId, 0, pSnMsg, 768, true);
        }
    }

	/**
	 * The string tag sits after the id; receivers read it by position.
	 */
	private static byte[] buildRemoteDeleteMeta(Long messageId) {
		JSONArray metaArray = new JSONArray();
		metaArray.put(messageId);
		metaArray.put("3_6_0");

		return toMetaString(metaArray).getBytes();
	}

	/**
	 * Meta is [count, [ids]]: ids {7, 9} give [2,[7,9]], and an empty array gives [0,[]].
	 */
	private static byte[] buildCancelMeta(long[] messageIdList) {
		JSONArray metaArray = new JSONArray();
		int sum = messageIdList.length;

		metaArray.put(sum);

		JSONArray idArray = new JSONArray();
		for (long id : messageIdList) {
			idArray.put(id);
		}

		metaArray.put(idArray);

		return toMetaString(metaArray).getBytes();
	}

	/**
	 * Cancel command for a batch of messages, routed by dispatchMessage, so chatType follows that
	 * method's 0/1/2/3 scheme rather than the 0/9 scheme of the delete senders.
	 */
	public static void sendCancelCommand(long[] jucoreMsgIdList, int chatType, long jucoreUserOrGroupId, long jucoreUserId) {
		DtMessage pSnMsg = new DtMessage();
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		pSnMsg.enumMsgType = 16;
		pSnMsg.msgSubType = 50;
		pSnMsg.pUTF8_Meta = buildCancelMeta(jucoreMsgIdList);
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("jucoreSendCancelCommand", pSnMsg);

		// jucoreUserOrGroupId is the destination and jucoreUserId the group owner that
		// dispatchMessage compares against the current user.
		dispatchMessage(chatType, jucoreUserOrGroupId, jucoreUserId, pSnMsg);

	}

	/**
	 * 发送readflag
	 */
	public static void sendReadFlag(ChatGroupMessage message, long jucoreUserId) {
        // ReadFlagSender is consulted first; the message below is still built and sent
        // unconditionally afterwards.
        ReadFlagSender.sendReadFlagIfNeeded(message);

		DtMessage pSnMsg = new DtMessage();
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		pSnMsg.msgContentLen = 0;
		pSnMsg.enumMsgType = 12;
		pSnMsg.msgSubType = 2;

		// Despite the layout noted on buildReadFlagMeta, the array puts the tag first: ["3_3_1",
		// jucoreMsgId].
		pSnMsg.pUTF8_Meta = buildReadFlagMeta(message);
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendMessageReadFlag", pSnMsg);

		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(jucoreUserId, pSnMsg, 768, true);

		Logger.info("sendMessage ReadFlag", "jucoreMsgID = " + message.jucoreMsgId + " usrID=" + jucoreUserId);
	}

	/**
	 * meta: jucoreMsgId
	 */
	private static byte[] buildReadFlagMeta(ChatGroupMessage message) {
		// Tag first, then the message id; this order is the reverse of the remote-delete meta.
		JSONArray metaArray = new JSONArray();
		metaArray.put("3_3_1");
		metaArray.put(message.jucoreMsgId);
		return toMetaString(metaArray).getBytes();
	}

	/**
	 * Acknowledges delivery of a received message to its sender; the meta is [jucoreMsgId].
	 */
	public static void sendDeliverAck(long jucoreMsgId, long jucoreUserId) {
		DtMessage pSnMsg = new DtMessage();
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		pSnMsg.enumMsgType = 12;
		pSnMsg.msgSubType = 1;
		pSnMsg.pUTF8_Meta = buildDeliverAckMeta(jucoreMsgId);
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendMessageDeliverAckConfirm", pSnMsg);
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(jucoreUserId, pSnMsg, 768, true);

		Logger.info("sendMessageDeliverAckConfirm", "jucoreMsgId = " + jucoreMsgId);
	}

	/**
	 * meta: jucoreMsgId
	 */
	private static byte[] buildDeliverAckMeta(long jucoreMsgId) {
		JSONArray metaArray = new JSONArray();
		metaArray.put(jucoreMsgId);
		return toMetaString(metaArray).getBytes();
	}

	/**
	 * Same payload as sendDeliverAck but with type 16 and subtype 51, used for file messages.
	 */
	public static void sendFileDeliverAck(long jucoreMsgId, long jucoreUserId) {
		DtMessage pSnMsg = new DtMessage();
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		pSnMsg.enumMsgType = 16;
		pSnMsg.msgSubType = 51;
		pSnMsg.pUTF8_Meta = buildDeliverAckMeta(jucoreMsgId);
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendMessageFileDeliverAckConfirm", pSnMsg);
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(jucoreUserId, pSnMsg, 768, true);

		Logger.info("sendMessageFileDeliverAckConfirm", "jucoreMsgId = " + jucoreMsgId);
	}

	/**
	 * 发送TypeIndicator
	 */
	public static void sendTypeIndicator(long jucoreUserId) {
		// Typing notice; it carries no message id in its meta, only the tag "3_2_0".
		DtMessage pSnMsg = new DtMessage();
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		pSnMsg.enumMsgType = 12;
		pSnMsg.msgSubType = 0;
		JSONArray metaArray = new JSONArray();
		metaArray.put("3_2_0");

		pSnMsg.pUTF8_Meta = toMetaString(metaArray).getBytes();

		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendMessageTypeIndicator", pSnMsg);
		// Uses the SendMsgToUser overload without the trailing boolean and with 512, unlike the
		// other senders, which pass 768 or 769 and true.
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(jucoreUserId, pSnMsg, 512);
	}

    /**
     * Read-alert notice with meta [jucoreMsgId]; like the typing indicator it uses the overload
     * without the boolean flag.
     */
    public static void sendReadAlert(long jucoreMsgId, long jucoreUserId) {
        DtMessage pSnMsg = new DtMessage();
        pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        pSnMsg.enumMsgType = 40;
        pSnMsg.msgSubType = 0x67;
        JSONArray metaArray = new JSONArray();
        metaArray.put(jucoreMsgId);

        pSnMsg.pUTF8_Meta = toMetaString(metaArray).getBytes();

        pSnMsg.msgContentLen = 0;
        pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

        logMeta("sendReadAlert", pSnMsg);
        Jucore.getInstance().getMessageInstance()
                .SendMsgToUser(jucoreUserId, pSnMsg, 769);

    }

	/**
	 * 文件传输的第一步，发送文件描述
	 */
	public static void sendFileTransfer(UploadTask uploadTask) {
		// Reports the send for analytics before any message is built.
		MessageGaTracker.reportSendEvent(uploadTask.messageType);

		Logger.info("SendMsgUtil", "sendMessageFileTransfer, " + "type= " + uploadTask.groupType + " userId = "
				+ uploadTask.sentLength + " chatGroupOwnerId = " + uploadTask.chatGroupOwnerId + " msgId = "
                + uploadTask.taskKey + " messageType=" + uploadTask.messageType);

		DtMessage pSnMsg = new DtMessage();
		// Type comes from the upload task; subtype 52 marks the file-description step shared by
		// the document and voice senders.
		pSnMsg.enumMsgType = uploadTask.messageType;
		pSnMsg.msgSubType = 52;

		JSONArray metaArray = new JSONArray();
		// Meta layout by position: 0, from, to, lock level, store id, object length, thumbnail
		// length, created time, group tag, task key, push key, 0, 0, "", yellow time.
		metaArray.put(0);
		metaArray.put(uploadTask.sourceKind);// from
		// For group type 0 the "to" slot is 0; otherwise it is sentLength, which dispatchMessage
		// also uses as the destination id.
		if (uploadTask.groupType == 0) {// single
			metaArray.put(0);
		} else {
			metaArray.put(uploadTask.sentLength);// to
		}
		metaArray.put(getLockLevelCode(uploadTask)); // lockLevel
		metaArray.put(uploadTask.objectId); // storeId
		metaArray.put(uploadTask.contentLength);// objectLength
        metaArray.put(uploadTask.thumbnailLength);// thumbnail length
		metaArray.put(uploadTask.createdTime);
		// Group types 0, 1, 3 and 2 map to the tags "4_0_6", "4_0_7", "4_0_4" and "4_0_5"; any
		// other type adds no tag, so every later entry shifts one position earlier.
		if (uploadTask.groupType == 0) {
			metaArray.put("4_0_6");
		} else if (uploadTask.groupType == 1) {
			metaArray.put("4_0_7");
		} else if (uploadTask.groupType == 3) {
			metaArray.put("4_0_4");
		} else if (uploadTask.groupType == 2) {
			metaArray.put("4_0_5");
		}

        metaArray.put(uploadTask.taskKey);

		metaArray.put(PushIdUtil.buildPushKey());
		metaArray.put(0);
		metaArray.put(0);
		metaArray.put("");
		metaArray.put(getYellowTime(uploadTask));

        // The task key is used as the message id instead of allocating one, so the id matches the
        // task key already placed in the meta.
        pSnMsg.msgId = uploadTask.taskKey;
		pSnMsg.pUTF8_Meta = toMetaString(metaArray).getBytes();
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendMessageFileTransfer", pSnMsg);

		// For a group type outside 0–3, dispatchMessage sends nothing.
		dispatchMessage(uploadTask.groupType, uploadTask.sentLength, uploadTask.chatGroupOwnerId, pSnMsg);

		Logger.info("sendMessageFileTransfer meta**************", metaArray.toString());
	}

	/**
	 * Routes by type: 0 sends to the user, 1 sends to the group when the current user is the owner
	 * and to the owner otherwise, and 2 or 3 send to the group; other types send nothing.
	 */
	private static void dispatchMessage(int type, long userId, long ownerUserId, DtMessage pSnMsg) {
		// Reads the current user's id from the app settings; peekInstance must already hold an
		// instance for this to work.
		long jucoreUserId = AppDataManager.peekInstance().getOrCreateUserSettings().userId;

		if (type == 0) {// single
			Jucore.getInstance().getMessageInstance()
					.SendMsgToUser(userId, pSnMsg, 769, true);

            // After a one-to-one send, any read alert shown for that user is cleared.
            ReadAlertPushHandler.clearReadAlertShown(userId);

		} else if (type == 1) {
			// the owner sends to the group server, others send to the owner
			if (jucoreUserId == ownerUserId) {
				Jucore.getInstance().getMessageInstance()
						.SendMsgToGroup(userId, 0,
								pSnMsg, 769, true);
			} else {
				Jucore.getInstance().getMessageInstance()
						.SendMsgToUser(ownerUserId, pSnMsg, 769, true);
			}
		} else if (type == 3 || type == 2) {
			Jucore.getInstance().getMessageInstance()
					.SendMsgToGroup(userId, 0,
							pSnMsg, 769, true);
		}
	}

	/**
	 * Same layout as sendFileTransfer except that slot 8 holds the document size instead of
	 * created time, the two trailing flags are 1 and 1, and the empty string is replaced by the
	 * encoded document name.
	 */
	public static void sendDocumentFileTransfer(UploadTask uploadTask) {

		MessageGaTracker.reportSendEvent(uploadTask.messageType);

		Logger.info("SendMsgUtil", "sendMessageDocumentFileTransfer, " + "type= " + uploadTask.groupType + " userId = "
				+ uploadTask.sentLength + " chatGroupOwnerId = " + uploadTask.chatGroupOwnerId + " msgId = "
                + uploadTask.taskKey + " messageType=" + uploadTask.messageType);

		DtMessage pSnMsg = new DtMessage();
        pSnMsg.enumMsgType = uploadTask.messageType;
        pSnMsg.msgSubType = 52;

		JSONArray metaArray = new JSONArray();
		metaArray.put(0);
		metaArray.put(uploadTask.sourceKind);// from
		if (uploadTask.groupType == 0) {// single
			metaArray.put(0);
		} else {
			metaArray.put(uploadTask.sentLength);// to
		}
		metaArray.put(getLockLevelCode(uploadTask)); // lockLevel
		metaArray.put(uploadTask.objectId); // storeId
		metaArray.put(uploadTask.contentLength);// objectLength
        metaArray.put(uploadTask.thumbnailLength); // thumbnail length
		// Reads the document description from the file at sourcePath; that file must exist in the
		// form PrivateDocUtils expects.
		PrivateDocData docData = PrivateDocUtils.readDocData(new File(uploadTask.sourcePath));
		metaArray.put(docData.size);// docSize
		if (uploadTask.groupType == 0) {
			metaArray.put("4_0_6");
		} else if (uploadTask.groupType == 1) {
			metaArray.put("4_0_7");
		} else if (uploadTask.groupType == 3) {
			metaArray.put("4_0_4");
		} else if (uploadTask.groupType == 2) {
			metaArray.put("4_0_5");
		}

        metaArray.put(uploadTask.taskKey);

		metaArray.put(PushIdUtil.buildPushKey());
		metaArray.put(1);
		metaArray.put(1);
		metaArray.put(PrivateDocUtils.encodeName(docData.name));
		metaArray.put(getYellowTime(uploadTask));

        pSnMsg.msgId = uploadTask.taskKey;
		pSnMsg.pUTF8_Meta = toMetaString(metaArray).getBytes();
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendMessageDocumentFileTransfer", pSnMsg);

		dispatchMessage(uploadTask.groupType, uploadTask.sentLength, uploadTask.chatGroupOwnerId, pSnMsg);

		Logger.info("sendMessageDocumentFileTransfer meta**************", metaArray.toString());
	}

	/**
	 * Forward of an existing voice object: no analytics event, and 0 stands in the duration slot
	 * where sendFileTransfer puts the thumbnail length.
	 */
	public static void sendVoiceForward(UploadTask uploadTask) {
		DtMessage pSnMsg = new DtMessage();
        pSnMsg.enumMsgType = uploadTask.messageType;
        pSnMsg.msgSubType = 52;

		JSONArray metaArray = new JSONArray();
		metaArray.put(0);
		metaArray.put(uploadTask.sourceKind);// from
		if (uploadTask.groupType == 0) {// single
			metaArray.put(0);
		} else {
			metaArray.put(uploadTask.sentLength);// to
		}
		metaArray.put(getLockLevelCode(uploadTask)); // lockLevel
		metaArray.put(uploadTask.objectId); // storeId
		metaArray.put(uploadTask.contentLength);// objectLength
		metaArray.put(0);// duration
		metaArray.put(uploadTask.createdTime);
		if (uploadTask.groupType == 0) {
			metaArray.put("4_0_6");
		} else if (uploadTask.groupType == 1) {
			metaArray.put("4_0_7");
		} else if (uploadTask.groupType == 3) {
			metaArray.put("4_0_4");
		} else if (uploadTask.groupType == 2) {
			metaArray.put("4_0_5");
		}

        metaArray.put(uploadTask.taskKey);

		metaArray.put(PushIdUtil.buildPushKey());
		metaArray.put(0);
		metaArray.put(0);
		metaArray.put("");
		metaArray.put(getYellowTime(uploadTask));

        pSnMsg.msgId = uploadTask.taskKey;
		pSnMsg.pUTF8_Meta = toMetaString(metaArray).getBytes();
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendMessageVoiceForward", pSnMsg);

		dispatchMessage(uploadTask.groupType, uploadTask.sentLength, uploadTask.chatGroupOwnerId, pSnMsg);

	}

	/**
	 * Opens a voice transfer before its final size is known: object length is fixed at 614400 and
	 * the next two slots are 0; sendVoiceLastTransfer later sends the real length.
	 */
	public static void sendVoiceFirstTransfer(UploadTask uploadTask) {
		MessageGaTracker.reportSendEvent(uploadTask.messageType);

		DtMessage pSnMsg = new DtMessage();
		pSnMsg.enumMsgType = uploadTask.messageType;
        pSnMsg.msgSubType = 52;

		JSONArray metaArray = new JSONArray();
		metaArray.put(0);
		metaArray.put(uploadTask.sourceKind);// from
		if (uploadTask.groupType == 0) {// single
			metaArray.put(0);
		} else {
			metaArray.put(uploadTask.sentLength);// to
		}
		metaArray.put(getLockLevelCode(uploadTask)); // lockLevel
		metaArray.put(uploadTask.objectId); // storeId
		metaArray.put(614400);// objectLength
		metaArray.put(0);
		metaArray.put(0);
		if (uploadTask.groupType == 0) {
			metaArray.put("4_0_6");
		} else if (uploadTask.groupType == 1) {
			metaArray.put("4_0_7");
		} else if (uploadTask.groupType == 3) {
			metaArray.put("4_0_4");
		} else if (uploadTask.groupType == 2) {
			metaArray.put("4_0_5");
		}

        metaArray.put(uploadTask.taskKey);

		metaArray.put(PushIdUtil.buildPushKey());
		metaArray.put(0);
		metaArray.put(0);
		metaArray.put("");
		metaArray.put(getYellowTime(uploadTask));

        pSnMsg.msgId = uploadTask.taskKey;
		pSnMsg.pUTF8_Meta = toMetaString(metaArray).getBytes();
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendMessageVoiceFirstTransfer", pSnMsg);

		dispatchMessage(uploadTask.groupType, uploadTask.sentLength, uploadTask.chatGroupOwnerId, pSnMsg);

		Logger.info("sendMessageVoiceFirstTransfer meta**************", metaArray.toString());
	}

	/**
	 * Closes a voice transfer with subtype 82 and meta [taskKey, contentLength, createdTime],
	 * linking it to the opening message by task key.
	 */
	public static void sendVoiceLastTransfer(UploadTask uploadTask) {
		DtMessage pSnMsg = new DtMessage();
		pSnMsg.enumMsgType = uploadTask.messageType;
		pSnMsg.msgSubType = 82;

		JSONArray metaArray = new JSONArray();
		metaArray.put(uploadTask.taskKey);
		metaArray.put(uploadTask.contentLength);// objectLength

		metaArray.put(uploadTask.createdTime);

		// Unlike the opening message, this one gets a newly allocated id, since taskKey is already
		// the id of the opening message.
		pSnMsg.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
		pSnMsg.pUTF8_Meta = toMetaString(metaArray).getBytes();
		pSnMsg.msgContentLen = 0;
		pSnMsg.msgMetaLen = pSnMsg.pUTF8_Meta.length;

		logMeta("sendMessageVoiceLastTransfer", pSnMsg);

		dispatchMessage(uploadTask.groupType, uploadTask.sentLength, uploadTask.chatGroupOwnerId, pSnMsg);

		Logger.info("sendMessageVoiceLastTransfer meta**************", metaArray.toString());
	}

	// meta is the JSON text followed by a NUL terminator
	public static String toMetaString(JSONArray array) {
		// Example: [5] becomes "[5]\0", which getBytes turns into 4 bytes in the platform default
		// charset.
		StringBuffer sb = new StringBuffer();
		sb.append(array.toString()).append("\0");
		return sb.toString();
	}

	/**
	 * Builds a throwaway ChatGroupMessage just to reuse its lock-level conversion; lockTime is
	 * stored as its decimal string.
	 */
	public static int getLockLevelCode(UploadTask task) {

		ChatGroupMessage message = new ChatGroupMessage();
		message.lockLevel = task.lockLevel;
		message.lockTime = "" + task.lockTime;
		return message.convertIphoneLockLevel();
	}

	/**
	 * Same throwaway-message approach as getLockLevelCode, returning the sender-side value that
	 * fills the last meta slot of each transfer.
	 */
	public static int getYellowTime(UploadTask task) {

		ChatGroupMessage message = new ChatGroupMessage();
		message.lockLevel = task.lockLevel;
		message.lockTime = "" + task.lockTime;
		return message.getSenderYellowTime();
	}
}
