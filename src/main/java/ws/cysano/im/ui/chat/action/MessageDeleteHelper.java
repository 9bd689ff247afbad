/*
 * Deletes a chat message locally and notifies the other side, choosing the path by whether the
 * stored message is the user's own. deleteMessage loads the message with its group and sends
 * isSelf == 1 to deleteGroupMessage and every other value to deleteReceivedMessage. Each path may
 * then purge every row that shares the message's fileObjectId. That happens only when
 * GroupMessageHelper allows it, lockLevel is 0 and requestSaveFlag has the path's expected value:
 * 0 for own messages, 10 for received ones.
 */
package ws.cysano.im.ui.chat.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.groupmsg.GroupMessageHelper;
import ws.cysano.im.ui.chat.message.MsgSendUtil;

public class MessageDeleteHelper {
    public static void deleteMessage(long messageId, Context context) {
        ChatGroupChatGroupMessage chatGroupChatGroupMessage = ChatGroupMessageTableOperation.findMessageWithGroup(
                messageId);
        // An id with no stored message is ignored without any effect.
        if (chatGroupChatGroupMessage != null) {
            if (1 == chatGroupChatGroupMessage.cgm.isSelf) {
                deleteGroupMessage(messageId, chatGroupChatGroupMessage, context);
            } else {
                deleteReceivedMessage(messageId, chatGroupChatGroupMessage, context);
            }
        }
    }

    public static void deleteGroupMessage(long messageId, ChatGroupChatGroupMessage chatGroupChatGroupMessage, Context context) {
        if (chatGroupChatGroupMessage != null) {
            ChatGroupMessage chatGroupMessage = chatGroupChatGroupMessage.cgm;
            ChatGroup chatGroup = chatGroupChatGroupMessage.cg;
            List messageIdList = new ArrayList();
            messageIdList.add(messageId);

            // Without a groupId nothing is sent or deleted. groupId must parse as a long, or
            // parseLong throws before the local delete runs.
            if (chatGroup.groupId != null) {
                // The id list holds only the messageId argument, not the id read from the loaded
                // message.
                MsgSendUtil.sendSenderDelete(Long.parseLong(chatGroup.groupId), messageIdList, chatGroup.groupType);
                ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(chatGroupMessage, context);
                if (GroupMessageHelper.isDeletable(chatGroupMessage)) {
                    int requestSaveFlag = chatGroupMessage.requestSaveFlag;
                    if (chatGroupMessage.lockLevel == 0 && 0 == requestSaveFlag) {
                        ChatGroupMessageTableOperation.deleteMessageByFileObjectId(chatGroupMessage.fileObjectId);
                    }
                }
            }
        }
    }

    public static void deleteReceivedMessage(long messageId, ChatGroupChatGroupMessage chatGroupChatGroupMessage, Context context) {
        if (chatGroupChatGroupMessage != null) {
            ChatGroupMessage chatGroupMessage = chatGroupChatGroupMessage.cgm;
            // Here the local delete runs before the delete notice is sent, the reverse of the
            // own-message path; kexinId must parse as a long.
            ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(chatGroupMessage, context);
            MsgSendUtil.sendDeleteMsg(Long.valueOf(Long.parseLong(chatGroupMessage.kexinId)), chatGroupMessage.jucoreMsgId);

            if (GroupMessageHelper.isDeletable(chatGroupMessage)) {
                int requestSaveFlag = chatGroupMessage.requestSaveFlag;
                if (chatGroupMessage.lockLevel == 0 && 10 == requestSaveFlag) {
                    ChatGroupMessageTableOperation.deleteMessageByFileObjectId(chatGroupMessage.fileObjectId);
                }
            }
        }
    }
}
