/*
 * Handles friend removal on the device and sends replies to friend requests. deleteFriend removes
 * the friend's chat group and stored messages, then broadcasts actionChatDeleteFriend. The two
 * static senders build the same InviteFriendResult from the current user's profile and public key.
 * They send it as a type 10 message, subtype 66 when accepting or 67 when declining. The senders
 * differ only in the remark string and in whether the recipient comes from a Friend or a raw id.
 */
package ws.cysano.im.ui.chat.adapter;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.invite.InviteFriendResult;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.util.Logger;

public class FriendHandler {
	private Context context;

	public FriendHandler(Context context) {
		this.context = context;
	}

	public void deleteFriend(long kid) {
		Logger.log("FriendHandler", "kid = " + kid);

		ChatGroupDao.removeChatGroupByGroupId(context, kid);
		// only delete the msgs from the friend
		ChatGroupMessageTableOperation.deleteMsgByKexinIdAndNoSelf(kid, context);
		// The broadcast goes out only after the database deletions, so receivers see the friend's
		// data already removed.
		BroadcastActions.sendBroadcast(
				BroadcastActions.actionChatDeleteFriend, context);

	}

	/**
	 * Reads the recipient from friend.userId, so friend must be non-null.
	 */
	public static void sendFriendNoticeByFriend(boolean isAgree, Friend friend) {
		UserProfile profile = AppDataManager.peekInstance()
				.getOrCreateUserSettings();
		IMessageInstance msgInstance = Jucore.getInstance()
				.getMessageInstance();
		CryptoKeyManager keyManager = new CryptoKeyManager();
		String key = keyManager.getPublicKeyBase64();
		InviteFriendResult result = new InviteFriendResult();
		result.setKexinId(String.valueOf(profile.kexinId));
		result.setFriendId(profile.userId);
		result.setEmail(profile.gender);
		result.setName(profile.nickName);
		// This second setKexinId call replaces the value set from profile.kexinId, so the
		// serialized result carries "" for that field.
		result.setKexinId("");
		result.setAccepted(isAgree);
		// The phone field carries the base64 public key from CryptoKeyManager, and the email field
		// above carries profile.gender.
		result.setPhone(key);
		result.setPhoto("1_3_1");
		result.setRemark("1_4_0");
		result.setStatus(0);
		if (isAgree) {
			result.setGroupName("1_5_1");
		} else {
			result.setGroupName("1_5_2");
		}
		DtMessage msg = new DtMessage();
		IMessageInstance instance = Jucore.getInstance()
				.getMessageInstance();
		msg.msgId = instance.AllocMessageID();
		msg.enumMsgType = 10;
		// The subtype and the group name string both follow isAgree, so accept and decline differ
		// in both fields.
		msg.msgSubType = isAgree ? 66 : 67;
		msg.msgContentLen = 0;
		// A NUL character is appended to the JSON before encoding, so msgMetaLen counts that
		// terminator byte as well.
		String jsonString = result.toJson() + "\0";
		msg.pUTF8_Meta = jsonString.getBytes();
		msg.msgMetaLen = msg.pUTF8_Meta.length;

		msgInstance.SendMsgToUser(friend.userId, msg, 768);
	}

	/**
	 * Same payload as sendFriendNoticeByFriend except the remark string, sent to a raw user id.
	 */
	public static void sendFriendNoticeById(boolean isAgree, long friednId) {

		UserProfile profile = AppDataManager.peekInstance()
				.getOrCreateUserSettings();
		IMessageInstance msgInstance = Jucore.getInstance()
				.getMessageInstance();
		CryptoKeyManager keyManager = new CryptoKeyManager();
		String key = keyManager.getPublicKeyBase64();
		InviteFriendResult result = new InviteFriendResult();
		result.setKexinId(String.valueOf(profile.kexinId));
		result.setFriendId(profile.userId);
		result.setEmail(profile.gender);
		result.setName(profile.nickName);
		result.setKexinId("");
		result.setAccepted(isAgree);
		result.setPhone(key);
		result.setPhoto("1_3_1");
		result.setRemark("1_4_2");
		result.setStatus(0);
		if (isAgree) {
			result.setGroupName("1_5_1");
		} else {
			result.setGroupName("1_5_2");
		}
		DtMessage msg = new DtMessage();
		IMessageInstance instance = Jucore.getInstance()
				.getMessageInstance();
		msg.msgId = instance.AllocMessageID();
		msg.enumMsgType = 10;
		msg.msgSubType = isAgree ? 66 : 67;
		msg.msgContentLen = 0;
		String jsonString = result.toJson() + "\0";
		msg.pUTF8_Meta = jsonString.getBytes();
		msg.msgMetaLen = msg.pUTF8_Meta.length;

		msgInstance.SendMsgToUser(friednId, msg, 768);

	}
}
