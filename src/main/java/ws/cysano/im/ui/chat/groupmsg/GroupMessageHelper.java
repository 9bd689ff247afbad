/*
 * Handles delivery acks, read receipts and deletion for stored chat messages. processReceived
 * loads a message by its jucore id for the current user and runs handleReceiverReceived and then
 * handleUnread on it. handleReceiverReceived resets its flag in the database, so a reloaded
 * message is not acked twice. handleDelete removes the local row and notifies the other side.
 * Through deleteFileIfSaved and isDeletable, it also deletes the file-object rows of saved,
 * unlocked messages.
 */
package ws.cysano.im.ui.chat.groupmsg;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.date.DateTimeUtil;

public class GroupMessageHelper {
    public static void processReceived(long msgId, Context context) {
        // peekInstance must return a loaded instance here, since its result is used without a null
        // check; an id with no stored message does nothing.
        ChatGroupMessage message = ChatGroupMessageTableOperation.findByMsgId(context, msgId, AppDataManager.peekInstance().getCurrentUserId());
        if (message != null) {
            handleReceiverReceived(message, context);
            handleUnread(message, context);
        }
    }

    public static void handleReceiverReceived(ChatGroupMessage chatGroupMessage, Context context) {
        if (chatGroupMessage.receiverReceivedFlag == 1 || chatGroupMessage.receiverReceivedFlag == 2) {
            // These message types get the file delivery ack and all others the plain one; kexinId
            // must be a decimal long for either ack.
            if (2 == chatGroupMessage.messageType || 5 == chatGroupMessage.messageType || 4 == chatGroupMessage.messageType || 60 == chatGroupMessage.messageType || 61 == chatGroupMessage.messageType || 3 == chatGroupMessage.messageType || 18 == chatGroupMessage.messageType) {
                MsgSendUtil.sendFileDeliverAck(chatGroupMessage.jucoreMsgId, Long.parseLong(chatGroupMessage.kexinId));
            } else {
                MsgSendUtil.sendDeliverAck(chatGroupMessage.jucoreMsgId, Long.parseLong(chatGroupMessage.kexinId));
            }
            // Setting receiverReceivedFlag to 0 stops a reloaded copy from passing the 1-or-2
            // check again. The lock begin time is stamped with the current Unix seconds at the
            // moment of the ack.
            ChatGroupMessageTableOperation.updateFieldById(context, chatGroupMessage.id, 0L, "receiverReceivedFlag");
            ChatGroupMessageTableOperation.updateLockBeginTimeByKexinId(context, chatGroupMessage.jucoreMsgId, DateTimeUtil.currentUnixSeconds(), chatGroupMessage.kexinId);
        }
    }

    public static void handleUnread(ChatGroupMessage chatGroupMessage, Context context) {
        // Only flag -2 triggers the update to -1 and the read receipt; type 102 is marked read
        // locally without sending a receipt.
        if (chatGroupMessage != null && -2 == chatGroupMessage.isReadedFlag) {
            ChatGroupMessageTableOperation.updateReadStatus(context, chatGroupMessage.jucoreMsgId, -1, chatGroupMessage);
            if (102 != chatGroupMessage.messageType) {
                MsgSendUtil.sendReadFlag(chatGroupMessage, Long.parseLong(chatGroupMessage.kexinId));
            }
        }
    }

    public static void handleDelete(ChatGroupMessage chatGroupMessage, Context context) {
        // isSelf values other than 0 and 1 do nothing. For own messages already deleted remotely,
        // only the saved file rows go. Otherwise a sender-delete for this single id is sent to the
        // group, whose row must exist, before the local row is deleted.
        if (1 == chatGroupMessage.isSelf) {
            if (chatGroupMessage.isDeleteFromRemote == 1) {
                deleteFileIfSaved(chatGroupMessage);
            } else {
                List<Long> arrayList = new ArrayList<>();
                arrayList.add(Long.valueOf(chatGroupMessage.jucoreMsgId));
                ChatGroup group = ChatGroupDao.getChatGroupById(context, chatGroupMessage.chatGroupId);
                MsgSendUtil.sendSenderDelete(Long.parseLong(group.groupId), arrayList, group.groupType);
            }
            ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(chatGroupMessage, context);
        } else if (chatGroupMessage.isSelf == 0) {
            ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(chatGroupMessage, context);
            // For received messages the local row is removed first, then a delete is sent to the
            // sender's kexinId.
            MsgSendUtil.sendDeleteMsg(Long.valueOf(Long.parseLong(chatGroupMessage.kexinId)), Long.valueOf(chatGroupMessage.jucoreMsgId));
            deleteFileIfSaved(chatGroupMessage);
        }
    }

    public static void deleteFileIfSaved(ChatGroupMessage chatGroupMessage) {
        // All three must hold: a deletable type, lockLevel 0 and requestSaveFlag 10.
        if (isDeletable(chatGroupMessage) && chatGroupMessage.lockLevel == 0 && 10 == chatGroupMessage.requestSaveFlag) {
            ChatGroupMessageTableOperation.deleteMessageByFileObjectId(chatGroupMessage.fileObjectId);
        }
    }

    public static boolean isDeletable(ChatGroupMessage chatGroupMessage) {
        // Types 5, 60, 2, 61 and 18 are the file-ack types from handleReceiverReceived without 3
        // and 4.
        return 5 == chatGroupMessage.messageType || 60 == chatGroupMessage.messageType || 2 == chatGroupMessage.messageType || 61 == chatGroupMessage.messageType || 18 == chatGroupMessage.messageType;
    }
}
