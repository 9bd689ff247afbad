/*
 * Turns flat argument lists for incoming messages into message data structures and hands them to
 * the message handler from the Jucore singleton, returning that handler's boolean. Single-user and
 * group messages share one layout: strings, types and byte arrays come as separate arguments,
 * while seven numeric fields arrive packed in one long array that both unpacking methods read by
 * fixed position. Acknowledgement, offline-count and web-offline events pass their values through
 * with little or no wrapping.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public class MessageAdpCallback {
	public boolean OnMessageIn(int nFromAppUserAddressType,
			int nEnumMsg_Type, int nMsgSubType, String pUTF8_FromAppUserEmail,
			String pUTF8_FromAppUserMobileInterPhoneNumber,
			long nArray[],
			byte[] pUTF8_Content, byte[] pUTF8_Meta) {
		IncomingMessage

		incomingMessage = new IncomingMessage();

		// nArray needs at least seven entries: 0 recipient id, 1 timestamp, 2 flag, 3 sender user
		// id, 4 message id, 5 content length, 6 meta length; a shorter array throws
		// ArrayIndexOutOfBoundsException before the handler is reached.
		incomingMessage.touId = nArray[0];
		incomingMessage.msgTimestamp = nArray[1];
		incomingMessage.msgFlag = nArray[2];
		incomingMessage.fromUser.addressType = nFromAppUserAddressType;
		incomingMessage.fromUser.userID = nArray[3];
		incomingMessage.fromUser.uEmail = pUTF8_FromAppUserEmail;
		incomingMessage.fromUser.uPhone = pUTF8_FromAppUserMobileInterPhoneNumber;
		incomingMessage.msg.msgId = nArray[4];
		incomingMessage.msg.enumMsgType = nEnumMsg_Type;
		incomingMessage.msg.msgSubType = nMsgSubType;
		// Both lengths come from the packed array, not from the byte arrays, and nothing checks
		// them against pUTF8_Content.length or pUTF8_Meta.length.
		incomingMessage.msg.msgContentLen = nArray[5];
		incomingMessage.msg.pUTF8_Content = pUTF8_Content;
		incomingMessage.msg.msgMetaLen = nArray[6];
		incomingMessage.msg.pUTF8_Meta = pUTF8_Meta;

		return Jucore.getInstance().getMessageCallback()
				.OnMessageIn(incomingMessage);
	}

	public boolean OnGroupMessageIn(int nGroup_version,
			int nFromAppUserAddressType, int nEnumMsg_Type, int nMsgSubType,
			String pUTF8_FromAppUserEmail,
			String pUTF8_FromAppUserMobileInterPhoneNumber, long nArray[],
			byte[] pUTF8_Content, byte[] pUTF8_Meta) {
		IncomingGroupMessage incomingGroupMessage = new IncomingGroupMessage();

		// Uses the same seven-slot layout as OnMessageIn, except that slot 0 holds the group id;
		// the group version comes as its own int argument.
		incomingGroupMessage.toGroupID = nArray[0];
		incomingGroupMessage.groupVersion = nGroup_version;
		incomingGroupMessage.msgTimestamp = nArray[1];
		incomingGroupMessage.msgFlag = nArray[2];
		incomingGroupMessage.fromUser.addressType = nFromAppUserAddressType;
		incomingGroupMessage.fromUser.userID = nArray[3];
		incomingGroupMessage.fromUser.uEmail = pUTF8_FromAppUserEmail;
		incomingGroupMessage.fromUser.uPhone = pUTF8_FromAppUserMobileInterPhoneNumber;
		incomingGroupMessage.msg.msgId = nArray[4];
		incomingGroupMessage.msg.enumMsgType = nEnumMsg_Type;
		incomingGroupMessage.msg.msgSubType = nMsgSubType;
		incomingGroupMessage.msg.msgContentLen = nArray[5];
		incomingGroupMessage.msg.pUTF8_Content = pUTF8_Content;
		incomingGroupMessage.msg.msgMetaLen = nArray[6];
		incomingGroupMessage.msg.pUTF8_Meta = pUTF8_Meta;

		return Jucore.getInstance().getMessageCallback()
				.OnGroupMessageIn(incomingGroupMessage);
	}

	public boolean OnMessageDeliverAckConfirm(long iMsgID) {
		return Jucore.getInstance().getMessageCallback()
				.OnMessageDeliverAckConfirm(iMsgID);
	}

	public boolean OnOfflineMessageIndication(int nPendingMessageCount) {
		return Jucore.getInstance().getMessageCallback()
				.OnOfflineMessageIndication(nPendingMessageCount);
	}

	public boolean OnGetWebOfflineMessage(long lLastUpdateVersion,
			int iFethcMode, int iErrCode, String pErrReason,
			Vector<DtWebMessage> vUnreadWebMessage) {
		// Only the error code and reason are wrapped; the version, fetch mode and message vector
		// go to the handler exactly as received.
		CommonCmdResponse response = new CommonCmdResponse();

		response.errCode = iErrCode;
		response.errReason = pErrReason;

		return Jucore.getInstance()
				.getMessageCallback()
				.OnGetWebOfflineMessage(lLastUpdateVersion, iFethcMode,
						vUnreadWebMessage, response);
	}
}
