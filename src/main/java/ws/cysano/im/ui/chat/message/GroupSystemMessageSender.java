/*
 * Stores a circle system message: it obtains the type-3 chat group for the target, builds the
 * message from the incoming data and unread count, and inserts it under that group's authority id
 * and type.
 */
package ws.cysano.im.ui.chat.message;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class GroupSystemMessageSender {
    public static void sendGroupSystemMessage(long userId, long toGroupId, int msgType, String msgBody,
                                              IncomingMessage incomingMessage, Context context, long sender, long creatorUserId, int unReadCount) {

        ChatGroup chatGroup = IncomingMessageHandler.obtainChatGroup(context, toGroupId, 3,
                msgType, userId);
        // Sender and creator ids are joined as a comma-separated pair, e.g. "5,9".
        String circleNames = sender + "," + creatorUserId;
        ChatGroupMessage targetMessage = new ChatGroupMessage();
        targetMessage.compositeReceiveCircleSystemMsg(chatGroup, circleNames, incomingMessage, unReadCount);
        ChatGroupMessageTableOperation.insertMessage(targetMessage, context, chatGroup.authorityId,
                chatGroup.groupType);
    }

    /**
     * True only for subtypes 1101 through 1104.
     */
    public static boolean isCircleSystemMessage(int msgSubType) {
        return (1101 == msgSubType) ||
                (1102 == msgSubType) ||
                (1103 == msgSubType) ||
                (1104 == msgSubType);
    }
}
