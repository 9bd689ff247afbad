/*
 * Receives a text message, possibly split into parts, that replaces a message already stored under
 * its main message id. ChatReceiveState resolves the sender's authority, and messages without
 * authority or in the old circle format are dropped. Each part is cached in a static map until the
 * part count matches. The chat group is then picked for the subtype, the message is rebuilt, the
 * stored row is overwritten in place, and the cached parts are cleared.
 */
package ws.cysano.im.ui.chat.message;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMember;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.MsgMeta;
import ws.cysano.im.util.Logger;

public class SplitMessageCache {
    /**
     * Shared by every instance. The outer key is the main message id and the inner key is the part
     * index, so a repeated index overwrites the earlier part instead of counting twice.
     */
    public static Map<Long, HashMap<Integer, IncomingMessage>> splitMessageMap = new HashMap<Long, HashMap<Integer, IncomingMessage>>();
    public void receiveTextMessage(Context context, IncomingMessage imsg,
                                    IJucoreServiceCallback callback, IncomingGroupMessage incomingGroupMessage) {

        long senderUserId = imsg.fromUser.userID;
        Logger.log("ReceiverEditTextMsg dealTextMsg+++++++++++++++++++++++++++++ sender user id", senderUserId + "");

        ChatReceiveState chatReceiveState = new ChatReceiveState();
        chatReceiveState.resolveAuthority(senderUserId, context);

        int msgSubtype = imsg.msg.msgSubType;
        MsgMeta msgMeta = new MsgMeta(imsg.msg.pUTF8_Meta);
        // Subtype 30 is a direct chat: an unknown sender may be added locally as a friend, and an
        // authority id of -1 or 0 drops the message.
        if (30 == msgSubtype)
        {
            chatReceiveState.autoAddFriend(senderUserId, msgMeta.kexinId, context);
            if ((-1 == chatReceiveState.authorityId) || (0 == chatReceiveState.authorityId))
            {
                Logger.log("ReceiverEditTextMsg", "initReceiveTextMsg authorityId = -1");
                return;
            }
        }

        Logger.log("ReceiverEditTextMsg", "receive msg in initReceiveTextMsg  jucoreMsgId = " + imsg.msg.msgId);
        // For subtypes 31 to 33 the group id replaces the meta target before group authority is
        // resolved. For 31 and 32 a missing authority drops the message. Any of the three without
        // a meta version is dropped as old circle format.
        if ((33 == msgSubtype) || ((31 == msgSubtype) || (32 == msgSubtype)))
        {
            msgMeta.targetId = incomingGroupMessage.toGroupID;
            chatReceiveState.resolveGroupAuthority(incomingGroupMessage.toGroupID, context, msgSubtype);
            if (((31 == msgSubtype) || (32 == msgSubtype)) && ((-1 == chatReceiveState.authorityId) || (0 == chatReceiveState.authorityId)))
            {
                Logger.log("ReceiverEditTextMsg", "mix or circle chat authrorityId = -1");
                return;
            }
            if (null == msgMeta.version)
            {
                Logger.log("ReceiverEditTextMsg", "initReceiveTextMsg old circle");
                return;
            }
        }

        // Only a message already stored under this main id and sender can be replaced; otherwise
        // the part is dropped before it is ever cached.
        ChatGroupMessage oldCgm = ChatGroupMessageTableOperation.findByMsgIdAndKexin(context, msgMeta.mainMsgID, senderUserId);
        if (oldCgm == null) {
            Logger.log("ReceiverEditTextMsg", "old cgm inexist! id = " + msgMeta.mainMsgID);
            return;
        }
        if (isComplete(msgMeta, imsg)) {
            ChatGroup chatGroup = null;
            switch (msgSubtype)
            {
                default:
                    break;
                case 30:
                    chatGroup = IncomingMessageHandler.obtainChatGroup(context, senderUserId, 0, chatReceiveState.authorityId, senderUserId);
                    break;

                case 31:
                    long targetId = chatReceiveState.resolveTargetId(senderUserId);
                    chatGroup = IncomingMessageHandler.obtainChatGroup(context, msgMeta.targetId, 3, chatReceiveState.authorityId, targetId);
                    break;

                case 32:
                    chatGroup = IncomingMessageHandler.obtainChatGroup(context, msgMeta.targetId, 2, chatReceiveState.authorityId, senderUserId);
                    ChatGroupMember member = new ChatGroupMember();
                    member.addMemberIfAbsent(chatGroup, senderUserId, msgMeta.kexinId);
                    break;

                case 33:
                    chatGroup = IncomingMessageHandler.obtainChatGroup(context, msgMeta.targetId, 1, chatReceiveState.authorityId, senderUserId);
            }
            // Subtypes 30, 31 and 32 returned earlier if authority was -1, so only other subtypes
            // reach here with -1 and take the group's id.
            if (-1 == chatReceiveState.authorityId) {
                chatReceiveState.authorityId = chatGroup.authorityId;
            }
            ChatGroupMessage chatGroupMessage = new ChatGroupMessage();
            chatGroupMessage.compositeChatGroupMessage(msgMeta, imsg, chatGroup, senderUserId, true);
            // In a direct chat, a decrypt flag of -2 means the message is not stored; the sender
            // gets a send-failed notice instead.
            if ((chatGroup.groupType == 0 && -2 == chatGroupMessage.aeskeyDecryptFlag))
            {
                Logger.log("ReceiverEditTextMsg", "rsa decrypt failed . msgId = " + chatGroupMessage.jucoreMsgId);
                MsgSendUtil.sendSendFailedNotify(senderUserId, chatGroupMessage.jucoreMsgId);
            } else {
                // Reusing the old row id makes the update overwrite the original message.
                chatGroupMessage.id = oldCgm.id;
                ChatGroupMessageTableOperation.updateMessageForReceiver(chatGroupMessage, context, chatGroup.authorityId, chatGroup.groupType);
                // The new-message callback fires for authority states 0, 1 and -1, and only when
                // the decrypt flag is 0; state 2 triggers nothing.
                if ((0 == chatReceiveState.authorityState) || (1 == chatReceiveState.authorityState) || (-1 == chatReceiveState.authorityState))
                {
                    if (0 == chatGroupMessage.aeskeyDecryptFlag) {
                        callback.newCmdMessage();
                    }
                }
                else if (2 == chatReceiveState.authorityState)
                {
                }
                // Cached parts are cleared only in this branch; the decrypt-failure path leaves
                // them in the map.
                removeSplitMessages(chatGroupMessage.jucoreMsgId);
            }
        }

    }


    /**
     * Caches the part first. A single-part message (splitCount 1) returns true at once; otherwise
     * the cached count is compared with splitCount, e.g. 2 of 3 gives false.
     */
    public boolean isComplete(MsgMeta msgMeta, IncomingMessage imsg) {
        int splitCount = msgMeta.splitCount;
        cacheSplitMessage(msgMeta, imsg);
        if (1 != splitCount) {
            return isAllSplitsReceived(msgMeta);
        }
        return true;
    }

    /**
     * The first part seen for a main id creates its inner map; later parts are added to that map.
     */
    public void cacheSplitMessage(MsgMeta msgMeta, IncomingMessage imsg) {
        long msgId = msgMeta.mainMsgID;
        int count = msgMeta.splitCount;
        int index = msgMeta.splitIndex;
        if(splitMessageMap.containsKey(msgId)){
            putSplitMessage(imsg, msgId, index);
        } else {
            HashMap<Integer, IncomingMessage> map = new HashMap<>();
            map.put(index, imsg);
            splitMessageMap.put(msgId, map);
        }
    }

    public void putSplitMessage(IncomingMessage imsg, long msgId, int index) {
        splitMessageMap.get(msgId).put(index, imsg);
    }

    public void removeSplitMessages(long msgId) {
        if(splitMessageMap.containsKey(msgId)) {
            splitMessageMap.remove(msgId);
        }
    }

    /**
     * Expects cacheSplitMessage to have run for this main id, because the inner map is read
     * without a presence check.
     */
    public boolean isAllSplitsReceived(MsgMeta msgMeta) {
        int count = msgMeta.splitCount;
        long msgId = msgMeta.mainMsgID;
        if (count == splitMessageMap.get(msgId).size()) {
            return true;
         } else {
            return false;
        }
    }

}
