/*
 * Turns an incoming voice-mail push into a stored chat message and starts its download. The meta
 * payload must carry key 592; its info text is parsed into a TransactionInfo, whose phone numbers
 * select the owning user and chat group. The message is inserted and passed to the callback only
 * when it belongs to the current user. Its id is then marked as downloading, and a recording URL
 * is requested with the transaction's objectId.
 */
package ws.cysano.im.model.messages.voicemail;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.playback.TransactionInfo;
import ws.cysano.im.model.messages.voicemail2.VoiceMailDownloader;
import ws.cysano.im.model.messages.privatenumber.InfoPayload;
import ws.cysano.im.model.messages.privatenumber.PrivateNumberInfo;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.message.IncomingMessageHandler;
import ws.cysano.im.ui.chat.numbers.VirtualNumberParser;
import ws.cysano.im.util.Logger;

public class VoiceMailHandler {

	public static void handleVoiceMail(Context context,
			IncomingMessage incomingMessage, IJucoreServiceCallback callback) {
		PrivateNumberInfo pInfo = new PrivateNumberInfo(
				incomingMessage.msg.pUTF8_Content);
		InfoPayload mInfoPayload = new InfoPayload(incomingMessage.msg.pUTF8_Meta);
		if (592 == mInfoPayload.keyId) {
			VirtualNumberParser mParser = new VirtualNumberParser();
			TransactionInfo mTransactionInfo = mParser
					.parseMessageInfo(mInfoPayload.info);

			int currentUserId = AppDataManager.peekInstance()
					.getCurrentUserId();
			String toPhoneNumber = mTransactionInfo.getToPhoneNum();
			// Both numbers must be plain decimal text. Long.parseLong throws on anything else,
			// including null, which ends the handler before anything is stored.
			long toPhone = Long.parseLong(toPhoneNumber);
			String phoneNumber = mTransactionInfo.getFromPhoneNum();
			long phone = Long.parseLong(phoneNumber);

			// The owner is found from the sender's number. With no match, or with a number
			// VirtualNumberHelper rejects, nothing is stored.
			String authorityId = PrivateNumberTableOperation.findUserIdByPhoneNumber(phoneNumber);
			if (null == authorityId) {
				Logger.log("VirtualNumberVoiceMailMsgInManage",
						"TargetPhone authorityId  is Null . return .");
				return;
			}
			if (!new VirtualNumberHelper()
					.isUsableNumber(phoneNumber)) {
				Logger.log("VirtualNumberVoiceMailMsgInManage",
						"phoneNumberAssigned not . return .targetPhoneNumber = "
								+ phoneNumber);
				return;
			}

			// The group is type 10 and keyed by the receiving number, with the owner id parsed to
			// int and the sender's number.
			ChatGroup msgChatGroup = IncomingMessageHandler.obtainChatGroup(
					context, toPhone,
					10,
					Integer.parseInt(authorityId), phone);

			// The stored body is the transaction JSON holding transactionId and objectID, the same
			// shape parseTransactionJson reads back.
			ChatGroupMessage pMessage = ChatGroupMessage.getInstance(
					"", 104,
					0, toPhoneNumber,
					-2, 3,
					msgChatGroup.id, toPhoneNumber, mTransactionInfo.toTransactionJson(), 0, "", "0",
					incomingMessage.msg.msgId, incomingMessage.msgTimestamp);

			ChatGroupMessageTableOperation.insertMessage(pMessage,
					context, msgChatGroup.authorityId,
					msgChatGroup.groupType);

			// When the message belongs to another user the row is still stored, but no live
			// callback is made.
			if (currentUserId == msgChatGroup.authorityId) {
				callback.newMessage(pMessage, msgChatGroup, null, incomingMessage);
			}
			
			// pMessage.id is read after insertMessage and is added to the downloading set before
			// the URL request goes out; the request uses the id cast to int.
			VoiceMailDownloader.downloadingIds.add(pMessage.id);
			Jucore.getInstance().getVirtualNumberInst()
					.ResignCallRecordingURL(0, (int) pMessage.id,
							mTransactionInfo.getObjectId());
		}
	}
}
