/*
 * Handles an incoming save request from a peer: it resolves the sender's authority, finds the
 * original message named by the meta's object id under that authority, stores a new message built
 * from it and the request, and notifies the UI callback when allowed. Unlike the agree handler, it
 * neither requires a known friend nor saves any file, and a missing original is dropped without a
 * log line.
 */
package ws.cysano.im.ui.chat.send.receiver;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.message.ChatReceiveState;
import ws.cysano.im.ui.chat.meta_model.RequestSaveMsgMeta;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

/**
 * 收到消息保存请求后，将其存入本地聊天记录
 */
public class RequestSaveReceiver {

    public void handle(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback jucoreCallback) {
        long fromUserId = incomingMessage.fromUser.userID;

        // Not checked here, so a request from an unknown sender still proceeds with a null friend.
        Friend friend = AppStateUtil.findFriendById(fromUserId);
        // msg authority state
        ChatReceiveState state = new ChatReceiveState();
        state.resolveAuthority(fromUserId, context);
        long analyseMsgAuthorityId = state.authorityId;
        // -1 and 0 both mean no usable authority and stop processing after a log line.
        if ((-1 == analyseMsgAuthorityId) || (analyseMsgAuthorityId == 0)) {
            Logger.log("ReceiverRequestSaveMsg", "authorityId = -1");
        } else {
            // 收到消息保存请求, 将该消息保存到自己的authority的私密对话中
            RequestSaveMsgMeta meta = new RequestSaveMsgMeta(incomingMessage.msg.pUTF8_Meta);

            // check original file in chatgroup db
            long searchKexinId = analyseMsgAuthorityId;

            // Looked up under the resolved authority id rather than the sender id.
            ChatGroupChatGroupMessage cgcgm =
                    ChatGroupMessageTableOperation.findByMsgIdAndKexinWithGroup(meta.objectId,
                                                                                searchKexinId);
            // Nothing is stored or reported when no matching original is found.
            if (cgcgm != null) {
                ChatGroup cg = cgcgm.cg;

                ChatGroupMessage newMessage = new ChatGroupMessage();
                newMessage.compositeRequestSaveChatGroupMessage(cgcgm, meta, incomingMessage,
                                                                fromUserId, friend);
                long tmpId = ChatGroupMessageTableOperation.insertMessage(newMessage, context,
                                                                          cg.authorityId,
                                                                          cg.groupType);

                // other device decrypt
                long aesKeyFlag = (incomingMessage.msgFlag == 16L) ? 1 : 0;
                // Sets data8 on the inserted row to 1 when the incoming flag is 16, otherwise to
                // 0.
                ChatGroupMessageTableOperation.updateFieldById(context, tmpId, aesKeyFlag, "data8");
                // The callback fires only for authority states 0, 1 and -1, and only when the new
                // message's AES decrypt flag is 0.
                if (state.authorityState == 0
                        || 1 == state.authorityState
                        || -1 == state.authorityState) {
                    // aes key success just show
                    if (newMessage.aeskeyDecryptFlag == 0) {
                        // trigger to show a prompt message when receive message
                        jucoreCallback.newMessage(newMessage, cg, null, incomingMessage);
                    }
                }
            }
        }
    }
}
