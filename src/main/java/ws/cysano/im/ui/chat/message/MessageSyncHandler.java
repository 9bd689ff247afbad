/*
 * Handles a message sync command. It reads a user id, circle id, message type and meta text from a
 * JSON array and finds the matching local chat group. It then splits that group's stored messages
 * by sender: ids of messages from others go to IncomingMessageHandler's batch command handling,
 * and ids of the user's own messages not already deleted remotely are removed together with their
 * files.
 */
package ws.cysano.im.ui.chat.message;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.MetaMessageRemover;

public class MessageSyncHandler {
    /**
     * Overwritten by parseParams on every call, so these fields hold the latest command's values.
     */
    private long userId;
    private long circleId;
    private int msgType;
    private String metaInfo;

    public void handleMessageSync(JSONArray jsonArray, long time, Context context,
                                  IJucoreServiceCallback callback, long servicePackId) {
        if (null != jsonArray) {
            parseParams(jsonArray);
            ChatGroup group = null;
            // Type 30 looks up the direct chat (type 0) by user id. Types 31 and 32 look up type-3
            // and type-2 groups by circle id. Any other type finds no group and does nothing.
            if (30 == msgType) {
                group = ChatGroupDao.getChatGroupByGroupIdAndType(context, userId, 0);
            } else if (31 == msgType) {
                group = ChatGroupDao.getChatGroupByGroupIdAndType(context, circleId, 3);
            } else if (32 == msgType) {
                group = ChatGroupDao.getChatGroupByGroupIdAndType(context, circleId, 2);
            }

            if (null != group) {
                List<ChatGroupMessage> cgmList = ChatGroupMessageTableOperation
                        .getMessagesByChatGroupId(context, group.id);
                JSONArray otherMsgIds = new JSONArray();
                JSONArray selfMsgIds = new JSONArray();
                for (ChatGroupMessage chatGroupMessage : cgmList) {
                    // Own messages already flagged as deleted from remote are skipped; every
                    // message from others is passed on.
                    if (1 == chatGroupMessage.isSelf) {
                        if (1 != chatGroupMessage.isDeleteFromRemote) {
                            selfMsgIds.put(chatGroupMessage.jucoreMsgId);
                        }
                    } else {
                        otherMsgIds.put(chatGroupMessage.jucoreMsgId);
                    }
                }
                // deal other messages
                IncomingMessageHandler.dealBatchCmdMessages(otherMsgIds, userId, context, callback, servicePackId);
                // deal self messages
                MetaMessageRemover metaRemover = new MetaMessageRemover();
                metaRemover.deleteMessagesWithFiles(selfMsgIds, metaInfo, context);
            }
        }
    }

    /**
     * Positions 0 to 3 hold user id, circle id, type and meta. The opt getters yield 0 or an empty
     * string when a position is missing.
     */
    private void parseParams(JSONArray jsonArray) {
        userId = jsonArray.optLong(0);
        circleId = jsonArray.optLong(1);
        msgType = jsonArray.optInt(2);
        metaInfo = jsonArray.optString(3);
    }
}
