package ws.cysano.im.model.virtual_number.dispatch;

import android.content.Context;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.message.IncomingMessageHandler;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Puts call events of a private number into its conversation with the remote number (chat group
 * type 10, owned by the local number), the same conversation its text messages go to.
 */
public class GroupMessageSender {
    private static final String TAG = "GroupMessageSender";

    /**
     * Adds an unread "missed" notice from remoteNumber to the conversation of localNumber of the
     * user userId. Numbers that are not plain digits are skipped.
     */
    public static void sendGroupMessage(String remoteNumber, String localNumber, String userId) {
        if (StringUtil.isEmpty(remoteNumber) || StringUtil.isEmpty(localNumber) || StringUtil.isEmpty(userId)) {
            return;
        }
        long remoteId;
        long localId;
        int authorityId;
        try {
            remoteId = Long.parseLong(remoteNumber);
            localId = Long.parseLong(localNumber);
            authorityId = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            Logger.log(TAG, "skip missed call notice, remote:" + remoteNumber + ", local:" + localNumber);
            return;
        }
        Context context = AppDataManager.peekInstance().getContext();
        ChatGroup group = IncomingMessageHandler.obtainChatGroup(context, remoteId, 10, authorityId, localId);
        ChatGroupMessage notice = new ChatGroupMessage();
        notice.compositeReceiveVirtualNumberRefillNotificationMsg(context.getString(R.string.missed),
                remoteNumber, group, System.currentTimeMillis(), 101);
        ChatGroupMessageTableOperation.insertMessage(notice, context, group.authorityId, group.groupType);
        BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY", context);
    }
}
