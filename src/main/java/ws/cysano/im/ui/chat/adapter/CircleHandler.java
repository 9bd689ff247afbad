/*
 * Carries out circle changes on the device and, when a member list is given, announces a deletion
 * to those members. Deleting sends a message of type 17, subtype 40, to every member, with the
 * circle id as metadata. It then cancels the circle's notification, removes its chat groups and
 * drops it from GroupManager. removeCircleLocally does the same cleanup without sending anything
 * or touching GroupManager. addFriendToCircle deletes the circle's stored messages for one friend
 * id.
 */
package ws.cysano.im.ui.chat.adapter;

import android.content.Context;

import org.json.JSONArray;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.notification.NotificationCanceller;
import ws.cysano.im.util.Logger;

public class CircleHandler {
	private Context context;

	public CircleHandler(Context context) {
		this.context = context;
	}

	public void notifyCircleChanged(long[] allFriendInCircle, long circleId) {
	}

	/**
	 * With a null member list no message is sent, but the local cleanup below still runs.
	 */
	public void deleteCircle(long[] allFriendInCircle, long circleId) {
		if (allFriendInCircle != null) {
			Logger.log("CircleHandler",
					"deleteCircle ++++++++ allFriendInCircle = "
							+ allFriendInCircle + " +++++++++ circleId = "
							+ circleId);
			DtMessage msg = new DtMessage();
			IMessageInstance instance = Jucore.getInstance()
					.getMessageInstance();
			msg.msgId = instance.AllocMessageID();
			msg.enumMsgType = 17;
			msg.msgSubType = 40;
			msg.pUTF8_Meta = encodeCircleId(circleId);
			msg.msgContentLen = 0;
			// The meta length is the byte count of the encoded id, and the content length is zero
			// since no body is sent.
			msg.msgMetaLen = (msg.pUTF8_Meta.length);
			int sendToLen = allFriendInCircle.length;
			instance.SendMsgToUser(allFriendInCircle, sendToLen, msg, 768);
		}
		// Notification cancel and chat group removal run first, and removing the circle from
		// GroupManager comes last.
		deleteCircleChats(circleId);
		ChatGroupDao.removeChatGroupsByGroupId(circleId);
		// locally remove
		GroupManager.removeCircle(circleId);
	}

	/**
	 * Same local cleanup as deleteCircle, except that GroupManager keeps the circle.
	 */
	public void removeCircleLocally(long circleId) {
		deleteCircleChats(circleId);
		ChatGroupDao.removeChatGroupsByGroupId(circleId);
	}

	/**
	 * Wraps the single friend id in a one-element JSON array, the form the DAO takes for deleting
	 * that circle's messages by sender id.
	 */
	public void addFriendToCircle(long circleId, long friendId) {
		JSONArray kexinIds = new JSONArray();
		kexinIds.put(friendId);
		if (kexinIds.length() > 0) {
			ChatGroupDao.removeMessagesByGroupIdAndKexinIds(context, circleId,
					kexinIds);
		}
	}

	private void deleteCircleChats(long circleId) {
		new NotificationCanceller().cancelNotificationById(context, circleId);
	}

	/**
	 * The circle id is put into a one-element JSON array and turned into meta text by MsgSendUtil.
	 * getBytes then uses the platform default charset.
	 */
	private byte[] encodeCircleId(long circleId) {
		JSONArray data = new JSONArray();
		data.put(circleId);
		return MsgSendUtil.toMetaString(data).getBytes();
	}
}
