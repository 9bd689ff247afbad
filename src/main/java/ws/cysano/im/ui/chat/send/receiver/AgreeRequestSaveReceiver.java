/*
 * Handles a peer's agreement to a save request: after resolving the sender's authority and finding
 * both the friend and the original message named by the meta's object id, it stores a new message
 * built from them and starts saving the original data locally. Message types 2 and 5, type 60 and
 * type 61 each update their own store, broadcast a result and call the matching FileSaver method;
 * other types are only stored. The UI callback fires only for authority states 0, 1 or -1 and only
 * when the new message's AES decrypt flag is 0.
 */
package ws.cysano.im.ui.chat.send.receiver;

import android.content.Context;
import android.os.Bundle;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.db.PrivateDocTable;
import ws.cysano.im.database3.SaveRequestDao;
import ws.cysano.im.model.download.FileSaver;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.message.ChatReceiveState;
import ws.cysano.im.ui.chat.meta_model.RequestSaveMsgMeta;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

/**
 * 对方同意了保存请求后，下载原始的附件数据并且保存到本地
 */
public class AgreeRequestSaveReceiver {

    public void handle(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback jucoreCallback) {
        long fromUserId = incomingMessage.fromUser.userID;
        Friend friend = AppStateUtil.findFriendById(fromUserId);
        // msg authority And ...
        ChatReceiveState state = new ChatReceiveState();
        state.resolveAuthority(fromUserId, context);
        long analyseMsgAuthorityId = state.authorityId;
        // Both -1 and 0 mean no usable authority, so the message is dropped after logging.
        if ((-1 == analyseMsgAuthorityId) || (analyseMsgAuthorityId == 0)) {
            Logger.log("ReceiverRequestSaveMsg", "authorityId = -1");
        } else {
            // 同意保存此资源文件
            if (friend == null) {
                Logger.log("ReceiverRequestSaveMsg", "friend null");
            } else {
                // parse agreeRequestSave msgMeta
                RequestSaveMsgMeta meta = new RequestSaveMsgMeta(incomingMessage.msg.pUTF8_Meta);
                // check original file in chatgroup db
                long searchKexinId = analyseMsgAuthorityId;
                // The original is searched under the resolved authority id, not the sender id, so
                // only messages filed under that authority match.
                ChatGroupChatGroupMessage cgcgm =
                        ChatGroupMessageTableOperation.findByMsgIdAndKexinWithGroup(meta.objectId, searchKexinId);
                if (cgcgm == null) {
                    Logger.log("ReceiverRequestSaveMsg", "chatGroupChatGroupMessage null . objectId = " + meta.objectId);
                } else {
                    ChatGroup cg = cgcgm.cg;

                    ChatGroupMessage newMessage = new ChatGroupMessage();
                    newMessage.compositeReceiveAgreeRequestSaveChatGroupMessage(cgcgm, meta, incomingMessage, fromUserId, friend);
                    // The row is inserted before any save starts, and the returned id is used
                    // right away to set field data8.
                    long tmpId = ChatGroupMessageTableOperation.insertMessage(newMessage, context, cg.authorityId, cg.groupType);
                    // other device decrypt
                    long aesKeyFlag = (incomingMessage.msgFlag == 16L) ? 1 : 0;
                    ChatGroupMessageTableOperation.updateFieldById(context, tmpId, aesKeyFlag, "data8");

                    // save down
                    FileSaver instance = FileSaver.getInstance();
                    if (2 == newMessage.messageType || 5 == newMessage.messageType) {
                        // The album row keyed by the original message's id is flagged 4, and the
                        // broadcast carries that same id as msgId.
                        AlbumDataDao.updateFlagByMsgId(cgcgm.cgm.jucoreMsgId, context, 4);
                        Bundle data = new Bundle();
                        data.putLong("msgId", cgcgm.cgm.jucoreMsgId);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionApplySaveResult, context, data);
                        instance.saveMediaAsync(cgcgm.cgm.jucoreMsgId, cg.authorityId, context);
                    } else if (60 == newMessage.messageType) {
                        // For type 60 the broadcast carries the object id under fileObjectId
                        // instead of a msgId, and the save works from the new message's text.
                        SaveRequestDao.updateRequestStatus(meta.objectId, SaveRequestDao.STATUS_DONE, context);
                        Bundle data = new Bundle();
                        data.putLong("fileObjectId", meta.objectId);
                        BroadcastActions.sendBroadcast("approve_save_request_bc", context, data);
                        instance.saveNoteAsync(context, newMessage.message, cg.authorityId);
                    } else if (61 == newMessage.messageType) {
                        // For type 61 the document row of the original id is set to state 3, and
                        // the document is saved from the new message's text.
                        PrivateDocTable.updateState(cgcgm.cgm.jucoreMsgId, context, 3);
                        Bundle data = new Bundle();
                        data.putLong("msgId", cgcgm.cgm.jucoreMsgId);
                        BroadcastActions.sendBroadcast(BroadcastActions.actionApplySaveResult, context, data);
                        instance.saveDocumentAsync(context, newMessage.message, cg.authorityId);
                    }

                    // Checked for every message type, including ones that started no save.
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
}
