/*
 * Processes one incoming text message. It resolves the sender's authority, filters by message
 * subtype and joins split parts in a shared static buffer. Once all parts are in, it finds the
 * chat group, then builds, stores and flags a ChatGroupMessage, notifies the callback and reacts
 * to gift messages. dealTextMsg drives everything: receiveSplit calls storeSplit and then
 * isSplitComplete, and sendReceiverReceipt runs after the database insert because it updates that
 * inserted row by id.
 */
package ws.cysano.im.ui.chat.message;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMember;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.premium.PremiumFeatures;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.MsgMeta;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

public class TextMsgReceiver {

	/**
	 * Static buffer shared by every instance, keyed by main message ID and then by split index. A
	 * part that arrives twice with the same index replaces the earlier one, so duplicates don't
	 * raise the count.
	 */
	public static Map<Long, HashMap<Integer, IncomingMessage>> splitMessages = new HashMap<Long, HashMap<Integer, IncomingMessage>>();

	public void dealTextMsg(Context context, IncomingMessage message, IJucoreServiceCallback myCallback,
			IncomingGroupMessage incomingGroupMessage) {
		ChatGroup chatGroup = null;
		long senderUserId = message.fromUser.userID;
		Logger.log("ReceiverTextMsg dealTextMsg+++++++++++++++++++++++++++++ sender user id",
				senderUserId + "");
		// A fresh ChatReceiveState per message; the resolve calls fill its authorityId and
		// authorityState, and every later branch reads them.
		ChatReceiveState state = new ChatReceiveState();
		/**
		 * Resolve authority for sender
		 */
		state.resolveAuthority(senderUserId, context);

		MsgMeta meta = new MsgMeta(message.msg.pUTF8_Meta);
		int msgSubType = message.msg.msgSubType;
		/**
		 * 
		 * If message type is MSG_AUTO_ADD_FRIEND, then auto add friend and if
		 * friend already exists , refresh the friend
		 */
		if ((30 == msgSubType)) {
			// auto add friend for message type 30
			state.autoAddFriend(senderUserId, meta.kexinId, context);
			// For subtype 30, an authorityId of -1 or 0 after the auto-add ends processing before
			// any split is stored.
			if (-1 == state.authorityId || state.authorityId == 0) {
				Logger.log("ReceiverTextMsg", "initReceiveTextMsg authorityId = -1");
				return;
			}
		}

		Logger.log("Trace Msg", "receive msg in initReceiveTextMsg  jucoreMsgId = " + message.msg.msgId);

		// For subtypes 31, 32 and 33 the meta target is replaced by the incoming group's id, so
		// incomingGroupMessage must be non-null for these subtypes.
		if (33 == msgSubType || 31 == msgSubType || 32 == msgSubType) {
			meta.targetId = incomingGroupMessage.toGroupID;

			// if create group or mix chat , but authority don't exist , return
			// directly
			state.resolveGroupAuthority(incomingGroupMessage.toGroupID, context, msgSubType);
			// Subtypes 31 and 32 stop when authority is -1 or 0. Otherwise any of the three
			// subtypes stops when meta has no version, so subtype 33 skips the authority check but
			// not the version check.
			if (((31 == msgSubType) || (32 == msgSubType)) && ((-1 == state.authorityId) || state.authorityId == 0)) {
				Logger.log("ReceiverTextMsg", "mix or circle chat authrorityId = -1");
				return;
			} else if (meta.version == null) {
				// if circle chat of old version, return directly.
				Logger.log("ReceiverTextMsg", "initReceiveTextMsg old circle");
				return;
			}
		}

		// once all split parts are received, send broadcast to notify new message
		if (receiveSplit(meta, message)) {

			// The broadcast goes out as soon as the message is complete, before the chat group is
			// resolved or anything is stored.
			BroadcastActions.sendBroadcast(BroadcastActions.actionOnlineMsg, context);

			long groupTargetId = 0;
			// Each subtype passes its own group id and type code. Subtype 30 keys on the sender
			// id, the others on the group target. Subtype 31 passes the resolved target id instead
			// of the sender as the last argument. Any other subtype leaves chatGroup null, so
			// nothing is stored.
			switch (msgSubType) {
			case 30:
				// single chat: obtain the chat group of the sender
				chatGroup = IncomingMessageHandler.obtainChatGroup(context, senderUserId, 0, state.authorityId,
						senderUserId);
				break;
			case 31:
				groupTargetId = state.resolveTargetId(senderUserId);
				chatGroup = IncomingMessageHandler.obtainChatGroup(context, meta.targetId, 3, state.authorityId,
						groupTargetId);
				break;
			case 32:
				chatGroup = IncomingMessageHandler
						.obtainChatGroup(context, meta.targetId, 2, state.authorityId, senderUserId);
				// For subtype 32 the sender is added to the group's members if not already
				// present.
				new ChatGroupMember().addMemberIfAbsent(chatGroup, senderUserId, meta.kexinId);
				break;
			case 33:
				chatGroup = IncomingMessageHandler
						.obtainChatGroup(context, meta.targetId, 1, state.authorityId, senderUserId);
				break;
			default:
				break;
			}

			if (chatGroup != null) {
				// When the sender's authority could not be resolved, the chat group's own
				// authorityId is used instead.
				if (-1 == state.authorityId) {
					state.authorityId = chatGroup.authorityId;
				}
				// create ChatGroupMessage
				ChatGroupMessage chatGroupMessage = new ChatGroupMessage();
				chatGroupMessage.compositeChatGroupMessage(meta, message, chatGroup, senderUserId, false);

				// For group type 0 with decrypt flag -2, a send-failed notice goes back to the
				// sender and the method returns before the insert, so the message is not stored.
				if ((chatGroup.groupType == 0) && (-2 == chatGroupMessage.aeskeyDecryptFlag)) {
					Logger.log("ReceiverTextMsg", "rsa decrypt failed . msgId = " + chatGroupMessage.jucoreMsgId);
					MsgSendUtil.sendSendFailedNotify(senderUserId, chatGroupMessage.jucoreMsgId);
					return;
				}
				// save message to database
				long insertId = ChatGroupMessageTableOperation.insertMessage(chatGroupMessage, context,
						chatGroup.authorityId, chatGroup.groupType);
				// store in data8 whether the message flag is 16
				ChatGroupMessageTableOperation.updateFieldById(context, insertId,
						(16L == message.msgFlag) ? 1L : 0L, "data8");
				/*** for send receiver receipt */
				sendReceiverReceipt(insertId, state.authorityState, chatGroupMessage.jucoreMsgId, message.fromUser.userID,
						context);

				// Authority states 0, 1 and -1 reach the callback only when decryption succeeded
				// (flag 0). State 2 marks the row's isReadedFlag as -2 with no callback, and any
				// other state does neither.
				if ((state.authorityState == 0) || (1 == state.authorityState)
						|| (-1 == state.authorityState)) {
					if (0 == chatGroupMessage.aeskeyDecryptFlag) {
						myCallback.newMessage(chatGroupMessage, chatGroup, null, message);
					}
				} else if (2 == state.authorityState) {

					ChatGroupMessageTableOperation.updateFieldById(context, insertId, -2L,
							"isReadedFlag");

				}
				// remove remain split messages
				removeSplits(chatGroupMessage.jucoreMsgId);

				// Gift messages (type 6): gift type 1 marks the feature purchased, queries
				// purchase state and writes the plan group into the stored message's messageHigh.
				// Types 2 to 6 only request a balance refresh.
				if (6 == chatGroupMessage.messageType) {

					switch (chatGroupMessage.giftType) {

					case 1:
						// set new features purchased
						ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures.setFeaturePurchased(true, context,
								"NewPremiunExtFeatursPurchase");
						Jucore.getInstance().getClientInstance()
								.QueryFriendProductPurchased(0L, 3, 6754958L,
										AppDataManager.peekInstance().getUserSettings(true).userId, PremiumFeatures.premiumFeatures);
						ChatGroupMessageTableOperation.updateFieldByMsgIdAndKexinId(null, chatGroupMessage.jucoreMsgId,
								"" + new ProductCatalog().getPlanGroup("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT"),
								"messageHigh", senderUserId);
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						// get my balance information
						Jucore.getInstance().getVirtualNumberInst().GetMyBalance(0L, 0);
						break;
					default:
						break;
					}
				}

			}
		}

	}

	/**
	 * Stores a split message part.
	 * 
	 * @param meta
	 * @param message
	 * @return: boolean (if contains all messages of the main ID, return true.
	 *          else, return false)
	 */
	public boolean receiveSplit(MsgMeta meta, IncomingMessage message) {
		// The part is always stored first, even when splitCount is 1, so a single-part message
		// also enters the buffer. Example: splitCount 3 with indexes arriving 0, 2, 1 returns
		// false, false, true.
		boolean result = false;
		int splitCount = meta.splitCount;

		// 1 store current message
		this.storeSplit(meta, message);
		if (1 == splitCount) {
			result = true;
		} else {
			// 2 compare the buffer
			result = this.isSplitComplete(meta);
		}
		return result;
	}

	/***
	 * Puts the message into the split buffer of its main message ID.
	 * 
	 * @param meta
	 * @param message
	 */
	public void storeSplit(MsgMeta meta, IncomingMessage message) {
		// The first part for a mainMsgID creates its inner map; later parts go through putSplit.
		long mainMsgID = meta.mainMsgID;
		int splitCount = meta.splitCount;
		int splitIndex = meta.splitIndex;
		if (splitMessages.containsKey(mainMsgID)) {
			this.putSplit(message, mainMsgID, splitIndex);
		} else {
			HashMap<Integer, IncomingMessage> splitMessage = new HashMap<Integer, IncomingMessage>();
			splitMessage.put(splitIndex, message);
			splitMessages.put(mainMsgID, splitMessage);
		}
	}

	/**
	 * If previous messages exist, adds this one to them.
	 * 
	 * @param message
	 * @param mainMsgID
	 * @param splitIndex
	 */
	public void putSplit(IncomingMessage message, long mainMsgID, int splitIndex) {
		// Precondition: the inner map for mainMsgID must already exist, which storeSplit checks
		// before calling.
		splitMessages.get(mainMsgID).put(splitIndex, message);
	}

	/**
	 * Removes the buffered split messages of the main msg id.
	 * 
	 * @param mainMsgId
	 */
	public void removeSplits(long mainMsgId) {
		// Removing an id that isn't buffered does nothing.
		if (splitMessages.containsKey(mainMsgId)) {
			splitMessages.remove(mainMsgId);
		}
	}

	/***
	 * Checks whether all split parts of the main message have arrived.
	 * 
	 * @param meta
	 * @return
	 */
	public boolean isSplitComplete(MsgMeta meta) {
		int splitCount = meta.splitCount;
		long mainMsgID = meta.mainMsgID;
		// Completion counts distinct indexes, not their values: with splitCount 2, indexes 0 and 1
		// complete it, and so would 1 and 5. The buffer entry must exist, which receiveSplit
		// guarantees by storing first.
		if (splitCount == splitMessages.get(mainMsgID).size()) {
			return true;
		}
		return false;
	}

	/***
	 * @param insertId
	 * @param state
	 * @param jucoreMsgId
	 * @param send
	 * @param context
	 * @return: void
	 */
	public void sendReceiverReceipt(long insertId, int state, long jucoreMsgId, long send, Context context) {
		// send receiver receipt
		boolean isBackground = AppStateUtil.isAppRunningForeground(context, "ReceiverTextMsg");
		boolean isLockOut = AppStateUtil.isStateActive();

		Logger.log("ReceiveTextMsg", "background = " + isBackground + " lockout=" + isLockOut

		+ " isCurrentFriend=" + state + " jucoreMsgId=" + jucoreMsgId);
		// If either flag is true, no deliver ack is sent and receiverReceivedFlag becomes 1 for
		// authority states 0, 1 and -1.
		if (isBackground || isLockOut) {

			if ((state == 0) || (1 == state)
					|| (state == -1)) {
				// receiver received flag 1 when isBackground or
				// islockout
				ChatGroupMessageTableOperation.updateFieldById(context, insertId,
						1L,
						"receiverReceivedFlag");
			} else {
				ChatGroupMessageTableOperation.updateFieldById(context, insertId, 2L,
						"receiverReceivedFlag");
			}
		} else {
			// not isBackground and not lockout
			if ((state == 0) || (1 == state)
					|| (state == -1)) {
				// Only when both flags are false do states 0, 1 and -1 send the deliver ack to the
				// sender and set the flag to 0.
				MsgSendUtil.sendDeliverAck(jucoreMsgId, send);
				ChatGroupMessageTableOperation.updateFieldById(context, insertId,
						0L,
						"receiverReceivedFlag");
			} else {
				// Any other authority state sets receiverReceivedFlag to 2 in both branches.
				ChatGroupMessageTableOperation.updateFieldById(context, insertId,
						2L,
						"receiverReceivedFlag");
			}
		}
	}
}
