/*
 * Routes each incoming message from the messaging core to a handler chosen by its message type
 * and, for some types, its subtype, then confirms delivery to the core when the message carries
 * the offline flag. Command handlers parse the message meta as a JSON array, update stored
 * chat-group messages through ChatGroupMessageTableOperation, and notify the UI through the
 * service callback, a HandlerManager message and delete-file broadcasts. File and voice handlers
 * resolve the sender's authority, find or create the ChatGroup with obtainChatGroup, insert a new
 * message row, and then either queue a background download or pass the message to the callback.
 * Text, request-save and agree-save messages are handed to separate receiver classes. Every method
 * is static and the class holds no fields, so calls share no state except through the database and
 * broadcasts.
 */
package ws.cysano.im.ui.chat.message;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.sync.MessageBlockSync;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMember;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.GroupMessageDeduper;
import ws.cysano.im.ui.chat.meta_model.ChatMsgMeta;
import ws.cysano.im.ui.chat.meta_model.EncryptedMsgMeta;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;
import ws.cysano.im.ui.chat.meta_model.FileVoiceMsgMeta;
import ws.cysano.im.ui.chat.meta_model.MetaMessage;
import ws.cysano.im.ui.chat.meta_model.MetaMessageRemover;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;
import ws.cysano.im.ui.chat.send.receiver.AgreeRequestSaveReceiver;
import ws.cysano.im.ui.chat.send.receiver.RequestSaveReceiver;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

/**
 * Handle incoming message
 *
 */
public class IncomingMessageHandler {

    /**
     * Chooses the handler from msg.enumMsgType, and for types 12, 17 and 18 also from msgSubType.
     * Unknown types, and type 18 subtypes other than 52 and 82, are dropped without any handling.
     * incomingGroupMessage is only passed on for types 1 and 101; every other handler ignores it.
     * The offline confirmation at the end runs once the chosen handler returns normally, whatever
     * the type, including types that had no handler.
     */
    public static void dispatch(Context context, final IncomingMessage incomingMessage, IJucoreServiceCallback jucoreServiceCallback, IncomingGroupMessage incomingGroupMessage) {
        int msgType = incomingMessage.msg.enumMsgType;
        int msgSubType = incomingMessage.msg.msgSubType;
        Logger.log("MsgInManage", "test enumMsgType-->" + msgType + "msgSubType-->" + msgSubType);
        switch (msgType) {
            case 1:
                dealGroupMsg(context, incomingMessage, jucoreServiceCallback, incomingGroupMessage);
                break;
            case 12:
            case 17:
                // Within types 12 and 17, subtypes 34 and 35 go to dealMetaSubType and 2 and 9 go
                // to dealSubTypeCmd. Every other subtype, including unknown ones, goes to
                // dealTextCmd, which ignores subtypes it has no case for.
                if (34 == msgSubType || 35 == msgSubType) {
                    dealMetaSubType(msgSubType, incomingMessage, context, jucoreServiceCallback);
                } else if (2 == msgSubType || 9 == msgSubType) {
                    dealSubTypeCmd(msgSubType, incomingMessage, context, jucoreServiceCallback);
                } else {
                    dealTextCmd(msgSubType, incomingMessage, context, jucoreServiceCallback);
                }
                break;
            case 16:
                dealGroupCmd(msgSubType, incomingMessage, context, jucoreServiceCallback);
                break;
            case 2:
            case 60:
            case 61:
                dealFileMsg(context, incomingMessage, jucoreServiceCallback);
                break;
            case 3:
                dealFileMsg(context, incomingMessage, jucoreServiceCallback);
                break;
            case 4:
                dealFileMsg(context, incomingMessage, jucoreServiceCallback);
                break;
            case 5:
                dealFileMsg(context, incomingMessage, jucoreServiceCallback);
                break;
            case 18:
                if (52 == msgSubType) {
                    dealVoiceMsg(context, incomingMessage, jucoreServiceCallback);
                } else if (82 == msgSubType) {
                    dealVoiceEndMsg(context, incomingMessage, jucoreServiceCallback);
                }
                break;
            case 22:
            case 23:
            case 24:
            case 33:
            case 36:
                dealExtraMsg(context, incomingMessage, jucoreServiceCallback);
                break;
            case 101:
                // A fresh SplitMessageCache is built for each type 101 message and is given both
                // the single and the group message objects.
                SplitMessageCache splitMessageCache = new SplitMessageCache();
                splitMessageCache.receiveTextMessage(context, incomingMessage, jucoreServiceCallback, incomingGroupMessage);
                break;
            case 25:
            case 26:
            case 27:
            case 32:
            case 35:
                dealOtherMsg(context, incomingMessage, jucoreServiceCallback);
                break;
            default:
                break;

        }
        // Confirmation uses the sender's user ID and the core message ID, and it is only sent
        // after the handler above has finished with the message.
        if (incomingMessage.msgFlag == 16L) { // it is an offline message, try to confirm it
            Logger.log("MsgInManage", "it is an offline messag");
            Jucore.getInstance().getMessageInstance().ConfirmOfflineMsgDelivered(incomingMessage.fromUser.userID, incomingMessage.msg.msgId);
        }
    }


    /**
     * Parses the meta as a JSON array. On a parse error it prints the stack trace and returns, so
     * neither subtype is handled. Subtype 2 takes a single message ID from index 1, and subtype 9
     * passes the whole array on as a batch. Both are keyed by the sender's user ID.
     */
    public static void dealSubTypeCmd(int msgSubType, IncomingMessage incomingMessage, Context context, IJucoreServiceCallback iJucoreServiceCallback) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(new String(incomingMessage.msg.pUTF8_Meta));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        long senderId = incomingMessage.fromUser.userID;
        switch (msgSubType) {
            case 2:
                // Index 1 is read, not index 0. optLong returns 0 when the entry is missing or not
                // numeric, so a short array leads to every lookup below using message ID 0.
                long jucoreMsgId = jsonArray.optLong(1);
                Logger.log("MsgInManage ReadFlag", "msgId = " + jucoreMsgId + " userId = " + senderId);
                GroupMessageDeduper deduper = new GroupMessageDeduper();
                // Only a (message ID, sender) pair seen for the first time is processed. A repeat
                // skips the read flag, the lock time, the received time and the callback.
                if (!deduper.isDuplicateGroupMessage(context, jucoreMsgId, senderId)) {
                    // The read flag is set to 4 before the row is looked up, so the flag is
                    // written even when findSelfMessage then returns null.
                    ChatGroupMessageTableOperation.updateReadFlag(context, jucoreMsgId, 4);
                    ChatGroupMessage cgm = ChatGroupMessageTableOperation.findSelfMessage(context, jucoreMsgId);
                    // Only lock level 1 rows get their lock start time set. The time comes from
                    // this device's clock in Unix seconds, not from the sender's timestamp.
                    if (null != cgm && 1 == cgm.lockLevel) {
                        Logger.log("update LockBeginTime :::: msgId ==============", " msgId=" + jucoreMsgId);
                        ChatGroupMessageTableOperation.updateLockBeginTime(context, jucoreMsgId, DateTimeUtil.currentUnixSeconds()); //Update LockBeginTime at this time
                    }
                    // The sender's msgTimestamp is converted to local time and stored as a decimal
                    // string in the senderReceivedReceiverReadTime column.
                    long receivedTime = DateTimeUtil.toLocalTime(incomingMessage.msgTimestamp);
                    //Update ReceivedTime at this time
                    ChatGroupMessageTableOperation.updateColumnByJucoreMsgId(context, jucoreMsgId, "" + receivedTime, "senderReceivedReceiverReadTime");
                    // A null callback is allowed on this path and simply skips the refresh.
                    if (null != iJucoreServiceCallback) {
                        iJucoreServiceCallback.newCmdMessage();
                    }
                }
                break;
            case 9:
                // msgFlag is passed on so the batch handler can skip cancelling notifications for
                // offline messages.
                dealBatchCmdMessages(jsonArray, senderId, context, iJucoreServiceCallback, incomingMessage.msgFlag);
                break;
            default:
                break;
        }
    }

    /**
     * Batch update cmdMessages
     */
    public static void dealBatchCmdMessages(JSONArray jsonArray, long senderId, Context context, IJucoreServiceCallback iJucoreServiceCallback, long msgFlag) {

        // An empty array returns at once, so no broadcast, UI refresh or callback goes out.
        // Otherwise the whole array is given to getMessagesByJucoreMsgIds together with the sender
        // ID, and only the rows it returns are processed.
        int length = jsonArray.length();
        if (length <= 0) {
            return;
        }
        ArrayList<String> rIdStrings = new ArrayList<String>();
        ArrayList<String> unRIdStrings = new ArrayList<String>();
        ArrayList<ChatGroupMessage> unRMessages = new ArrayList<ChatGroupMessage>();
        ArrayList<ChatGroupMessage> cgmList = ChatGroupMessageTableOperation.getMessagesByJucoreMsgIds(context, jsonArray, senderId);
        // Both ID arrays are sized to the returned list, not to the JSON array. A null entry in
        // the list leaves 0 in both arrays at that index.
        long[] jucoreMsgIds = new long[cgmList.size()];
        long[] jucoreDbMsgIds = new long[cgmList.size()];

        for (int i = 0; i < cgmList.size(); i++) {
            ChatGroupMessage cgm = cgmList.get(i);
            if (null != cgm) {
                jucoreMsgIds[i] = cgm.jucoreMsgId;
                if (msgFlag != 16L) { // if it is not an offline message, then cancel message notification
                    // cancelMessageNotification only cancels when the row was not sent by this
                    // user and still has read flag -2, so rows that are already read leave
                    // notifications alone.
                    cancelMessageNotification(jucoreMsgIds[i], cgm, context);
                }
                jucoreDbMsgIds[i] = cgm.id;
                // Rows with read flag -2 go to the unread ID list and all others go to the read ID
                // list. Both kinds are added to unRMessages, so every non-null row has its status
                // reset below.
                if (-2 == cgm.isReadedFlag) {
                    unRIdStrings.add(String.valueOf(jucoreMsgIds[i]));
                    unRMessages.add(cgm);
                } else {
                    rIdStrings.add(String.valueOf(jucoreMsgIds[i]));
                    unRMessages.add(cgm);
                }
            }
        }
        // mark the file save flag
        markFilesForSave(cgmList);
        ChatGroupMessageTableOperation.processReadMessageIds(rIdStrings, "" + senderId, context);
        ChatGroupMessageTableOperation.processUnreadMessageIds(unRIdStrings, "" + senderId, context);
        MessageBlockSync.resetMessagesStatus(unRMessages);
        // Album rows are deleted for every slot, including the 0 values left by null list entries.
        for (long jucoreMsgId : jucoreMsgIds) {
            AlbumDataDao.deleteAlbumsByMsgId(Long.valueOf(jucoreMsgId), context);
        }

        // The UI refresh and both delete-file broadcasts go out once for the whole batch. One
        // broadcast carries the database row IDs and the other carries the core message IDs as
        // strings.
        notifyMsgListChanged();
        sendMsgIdsBroadcast(jucoreDbMsgIds, context);
        String[] jucoreMsgIdStrings = new String[jucoreMsgIds.length];
        for (int i = 0; i < jucoreMsgIds.length; i++) {
            jucoreMsgIdStrings[i] = "" + jucoreMsgIds[i];
        }
        sendJucoreMsgIdsBroadcast(jucoreMsgIdStrings, context);
        // The reported count is the JSON array's length, not the number of rows found. For
        // example, three IDs of which only two are stored still report 3.
        iJucoreServiceCallback.newCmdMessageNumsChange(jsonArray.length());
    }

    /**
     * The sender must be a known friend. An unknown sender, or meta that does not parse, ends the
     * method with nothing changed. The friend's authorityId limits the message lookup in subtype
     * 51.
     */
    public static void dealGroupCmd(int msgSubType, IncomingMessage incomingMessage, Context context, IJucoreServiceCallback iJucoreServiceCallback) {
        long senderId = incomingMessage.fromUser.userID;
        Friend friend = AppDataManager.peekInstance().getFriends().findByUserId(senderId);
        if (friend == null) {
            Logger.log("MsgInManage", "#################dealSubType friend is NULL");
            return;
        }
        int authID = friend.authorityId;
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(new String(incomingMessage.msg.pUTF8_Meta));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        switch (msgSubType) {
            case 50:
				/*Meta data format:
				[int count], [ids..]*/
                DownloadAdapter da = new DownloadAdapter();
                // Index 0 holds the declared count. A missing or non-positive count skips the
                // whole subtype, and so does a non-array entry at index 1.
                int length = jsonArray.optInt(0);

                ArrayList<String> ids = new ArrayList<String>();
                if (length > 0) {
                    JSONArray jsonArray1 = jsonArray.optJSONArray(1);
                    if (jsonArray1 == null) {
                        break;
                    }
                    // Reads at most the smaller of the declared count and the list's real size.
                    // For example, a count of 5 with a 3-entry list reads 3 entries, and a count
                    // of 2 with 4 entries reads 2.
                    int count = Math.min(length, jsonArray1.length());
                    for (int i = 0; i < count; i++) {
                        long jmId;
                        try {
                            // Entries are read as strings and then parsed, so both numeric and
                            // quoted entries are accepted. Entries that do not parse are skipped,
                            // and IDs of 0 or less are ignored.
                            jmId = Long.parseLong(jsonArray1.optString(i));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        if (jmId > 0) {
                            // Each valid ID has its download task cancelled, and its original
                            // string is kept for the database update.
                            da.compositCancelDownloadTask(jmId);
                            ids.add(jsonArray1.optString(i));
                        }
                    }

                    if (ids.size() > 0) {
                        // The kept strings are matched against the fileObjectId column for this
                        // sender. The callback's count changes by -1 only once, however many IDs
                        // were cancelled.
                        ChatGroupMessageTableOperation.cancelMessagesByColumn(ids, "fileObjectId", senderId, context);
                        iJucoreServiceCallback.newCmdMessageNumsChange(-1);
                    }
                }
                break;

            case 51:
				/*Meta data format:
				[long msgId] */
                long transﬁle = jsonArray.optLong(0);
                // optLong yields 0 for a missing entry, and the lookup is limited to rows under
                // the sender's authority.
                ChatGroupMessage cgm = ChatGroupMessageTableOperation.getMessageByJucoreMsgIdAndAuthority(context, transﬁle, authID);
                Logger.log("enumMSGSubType_TransferCmd_Deliverconfirm", " msgId=" + transﬁle);
                if (cgm != null) {
                    Logger.log("enumMSGSubType_TransferCmd_Deliverconfirm", " msgId=" + transﬁle + " cgm=" + cgm);
                    if (cgm.lockLevel == 1) {
                    }
                    // Only deliverConfirm is set to 1 on the row that was found; no other column
                    // changes for this subtype.
                    ChatGroupMessageTableOperation.updateFieldById(context, cgm.id, 1L, "deliverConfirm");

                    iJucoreServiceCallback.newCmdMessage();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Handles text command messages sent by a friend.
     */
    public static void dealTextCmd(int msgSubType, IncomingMessage incomingMessage, Context context, IJucoreServiceCallback iJucoreServiceCallback) {
        // As in dealGroupCmd, a known friend and meta that parses are both required before any
        // subtype runs.
        long senderId = incomingMessage.fromUser.userID;
        Friend friend = AppDataManager.peekInstance().getFriends().findByUserId(senderId);
        if (friend == null) {
            Logger.log("MsgInManage", "dealSubType friend is NULL");
            return;
        }
        int authID = friend.authorityId;
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(new String(incomingMessage.msg.pUTF8_Meta));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // msgID is only set and used by subtype 0, where it holds the sender's user ID rather than
        // a message ID.
        Long msgID = Long.valueOf(0);
        switch (msgSubType) {
            case 0:
                msgID = incomingMessage.fromUser.userID;
                // ack
                String strAck = jsonArray.optString(0);
                // Only this exact string at index 0 reaches the callback; any other value is
                // ignored, and so is a null callback.
                if ("3_2_0".equals(strAck)) {
                    if (null != iJucoreServiceCallback) {
                        iJucoreServiceCallback.newCmdMessage(msgID, 0);
                    }
                }
                break;
            case 1:
                long deliverConfirmId = jsonArray.optLong(0);
                ChatGroupMessage deliverConfirmMsg = ChatGroupMessageTableOperation.getMessageByJucoreMsgIdAndAuthority(context, deliverConfirmId, authID);
                Logger.log("enumMSGSubType_TextCmd_deliverConfirm", " msgId=" + deliverConfirmId);
                if (deliverConfirmMsg != null) {
                    Logger.log("enumMSGSubType_TextCmd_deliverConfirm", " msgId=" + deliverConfirmId + " cgm=" + deliverConfirmMsg);
                    if (deliverConfirmMsg.lockLevel == 1) {
                    }
                    // deliverConfirm is set for every lock level. senderReceivedTime is only
                    // written for lock levels 0 and 3, using the sender's timestamp converted to
                    // local time.
                    ChatGroupMessageTableOperation.updateFieldById(context, deliverConfirmMsg.id, 1L, "deliverConfirm");
                    if (deliverConfirmMsg.lockLevel == 0 || deliverConfirmMsg.lockLevel == 3) {
                        ChatGroupMessageTableOperation.updateFieldById(context, deliverConfirmMsg.id, DateTimeUtil.toLocalTime(incomingMessage.msgTimestamp), "senderReceivedTime");
                    }
                    if (null != iJucoreServiceCallback) {
                        iJucoreServiceCallback.newCmdMessage();
                    }
                }
                break;
            case 6:
                long notiReadedId = jsonArray.optLong(0);
                // The lookup is keyed by the message ID, the friend's authority and the sender ID
                // as a string.
                ChatGroupMessage msg = ChatGroupMessageTableOperation.findByMsgIdAndKexinId(context, notiReadedId, authID, "" + senderId);
                if (null != msg) {
                    // The notification is cancelled before the row is deleted or processed, while
                    // the row object still holds the read flag that cancelMessageNotification
                    // checks.
                    cancelMessageNotification(notiReadedId, msg, context);
                    // Unread rows (flag -2) are deleted together with their received photo. Any
                    // other row goes through processReadMessage instead.
                    if (-2 == msg.isReadedFlag) {
                        ChatGroupMessageTableOperation.deleteMessageAndDeleteReceivedPhoto(msg, context);
                    } else {
                        ChatGroupMessageTableOperation.processReadMessage(msg, context);
                    }
                    clearSavedFile(msg);
                    iJucoreServiceCallback.newCmdMessageNumsChange(-1);
                    notifyMsgListChanged();
                    long[] notiReadedIds = new long[1];
                    notiReadedIds[0] = msg.id;
                    sendMsgIdsBroadcast(notiReadedIds, context);
                }
                // The core ID broadcast and the deliver ack are sent even when no row was found,
                // so the sender is always acknowledged.
                String[] jucoreMsgIds = new String[1];
                jucoreMsgIds[0] = "" + notiReadedId;
                sendJucoreMsgIdsBroadcast(jucoreMsgIds, context);
                MsgSendUtil.sendDeliverAck(notiReadedId, incomingMessage.fromUser.userID);
                break;
            case 10:
                long notSendFailedId = jsonArray.optLong(0);
                ChatGroupMessage notifySendFailedMsg = ChatGroupMessageTableOperation.getMessageByJucoreMsgIdAndAuthority(context, notSendFailedId, authID);
                // Only rows this device sent (isSelf 1) are reset; their read flag goes back to 0.
                if (null != notifySendFailedMsg && 1 == notifySendFailedMsg.isSelf) {
                    Logger.log("MsgInManage", "enumMSGSubType_TextCmd_NotifySenderSendFailed msgId = " + notSendFailedId);
                    ChatGroupMessageTableOperation.updateFieldById(context, notifySendFailedMsg.id, 0L, "isReadedFlag");
                    iJucoreServiceCallback.newCmdMessage();
                }
                break;
            case 8:
                // Subtype 8 gives the whole array to MetaMessageRemover, and subtype 14 gives it,
                // with the offline flag, to MessageSyncHandler. Both paths call the callback
                // without a null check.
                MetaMessageRemover remover = new MetaMessageRemover();
                remover.deleteMessages(jsonArray, context);
                iJucoreServiceCallback.newCmdMessage();
                break;
            case 14:

                MessageSyncHandler syncHandler = new MessageSyncHandler();
                syncHandler.handleMessageSync(jsonArray, senderId, context, iJucoreServiceCallback, incomingMessage.msgFlag);

                break;
            default:
                break;
        }
    }

    /**
     * Subtype 34 wraps the raw meta as an EncryptedMsgMeta and processes it with both the sender's
     * ID and the current user's ID. Subtype 35 wraps it as a MetaMessage and delivers it from the
     * sender. No friend lookup or JSON parse is done in this method itself.
     */
    private static void dealMetaSubType(int msgSubType, IncomingMessage incomingMessage, Context context, IJucoreServiceCallback iJucoreServiceCallback) {
        switch (msgSubType) {
            case 34:
                EncryptedMsgMeta encryptedMsgMeta = new EncryptedMsgMeta(incomingMessage.msg.pUTF8_Meta);
                encryptedMsgMeta.process(incomingMessage.fromUser.userID, context, AppDataManager.peekInstance().getCurrentUserId());
                break;
            case 35:
                MetaMessage message = new MetaMessage(incomingMessage.msg.pUTF8_Meta);
                message.deliver(incomingMessage.fromUser.userID, context);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the messages that were asked to be saved and carry a file,
     * so that their files can be saved.
     */
    private static void markFilesForSave(ArrayList<ChatGroupMessage> cgms) {
        // Selects rows that have requestSaveFlag 10 and a nonzero fileObjectId. An empty selection
        // makes no database call.
        ArrayList<ChatGroupMessage> fromCgms = new ArrayList<ChatGroupMessage>();
        for (ChatGroupMessage cgm : cgms) {
            if (10 == cgm.requestSaveFlag) {
                if (0 != cgm.fileObjectId) {
                    fromCgms.add(cgm);
                }
            }
        }
        if (fromCgms.size() > 0) {
            ChatGroupMessageTableOperation.saveFileRecords(fromCgms);
        }
    }

    /**
     * If the msg has been asked to save, removes its file save record
     */
    private static void clearSavedFile(ChatGroupMessage msg) {
        // The save record is looked up first and deleted only if it exists, so a message without a
        // record changes nothing.
        if (10 == msg.requestSaveFlag) {
            if (null != ChatGroupMessageTableOperation.getFileSaveRecord(msg.fileObjectId)) {
                ChatGroupMessageTableOperation.deleteFileSaveRecord(msg.fileObjectId);
            }
        }
    }

    /**
     * Notifies that the message list is to be updated
     */
    private static void notifyMsgListChanged() {
        // Notifies MsgList is to be updated.
        Message msg = new Message();
        // A fresh Message is built on each call, since an Android Message must not be sent again
        // while it is still queued.
        msg.what = 7;
        HandlerManager.send(140, msg);
    }

    /**
     * Sends a broadcast with the given circle id
     */
    public static void sendCircleIdBroadcast(long ids, Context context) {
        Bundle bundle = new Bundle();
        // Puts one ID under the key circleId for the delete-circle action.
        bundle.putLong("circleId", ids);
        BroadcastActions.sendBroadcast(BroadcastActions.actionDeleteCircle, context, bundle);
    }

    /**
     * Delete file broadcast when receive broadcast
     */
    public static void sendJucoreMsgIdsBroadcast(String[] ids, Context context) {
        Bundle bundle = new Bundle();
        // The same delete-file action carries both the single ID sent from dealTextCmd and the
        // whole batches sent from dealBatchCmdMessages.
        bundle.putSerializable("jucoreMsgIdStringArray", ids);
        BroadcastActions.sendBroadcast(BroadcastActions.actionDeleteFile, context, bundle);
    }

    /**
     * Delete file broadcast when receive broadcast
     */
    public static void sendMsgIdsBroadcast(long[] msgIds, Context context) {
        Bundle fileDeleteBundle = new Bundle();
        // Carries database row IDs, not core message IDs, under msgIdArray for the
        // delete-by-message-ID action.
        fileDeleteBundle.putLongArray("msgIdArray", msgIds);
        BroadcastActions.sendBroadcast(BroadcastActions.actionDeleteFileByMsgId, context, fileDeleteBundle);
    }

    /**
     * cgm.kexinId is parsed as a long, which throws NumberFormatException if it is not numeric.
     * The notification is cancelled only when the message belongs to a group, was not sent by this
     * user, and still has read flag -2.
     */
    public static void cancelMessageNotification(long jucoreMsgId, ChatGroupMessage cgm, Context context) {
        ChatGroupChatGroupMessage cgcgm = ChatGroupMessageTableOperation.findByMsgIdAndKexinWithGroup(jucoreMsgId, Long.parseLong(cgm.kexinId));
        if (null != cgcgm) {
            if ((0 == cgm.isSelf)
                    && (-2 == cgm.isReadedFlag)) {
                cancelGroupNotification(cgcgm.cg, context);
            }
        }
    }

    /**
     * Group type 9 is skipped. For type 0 the group ID is looked up as a friend's user ID, and the
     * cancelled notification ID is that friend's kID cast to int. For every other type the ID
     * comes from the group ID itself. A non-numeric group ID is logged and nothing is cancelled.
     */
    public static void cancelGroupNotification(ChatGroup cg, Context context) {
        if (9 != cg.groupType) {
            AppDataManager adm = AppDataManager.peekInstance();
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            long groupId = 0;
            try {
                groupId = Long.parseLong(cg.groupId);
            } catch (NumberFormatException e) {
                Logger.log("MsgInManage", "NumberFormatException = " + cg.groupId);
                return;
            }
            if (0 == cg.groupType) {
                Friend friend = adm.getFriends().findByUserId(groupId);
                if (null != friend) {
                    notificationManager.cancel((int) friend.kID);
                }
            } else {
                // The long is cast to int before taking the absolute value, so only its low 32
                // bits count. For example, 4294967297 becomes 1 and -5 becomes 5.
                notificationManager.cancel(Math.abs((int) groupId));
            }
        }
    }

    /**
     * Handles a received voice message
     */
    public static void dealVoiceMsg(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback iJucoreServiceCallback) {
        // Follows the same steps as dealFileMsg, but it builds a voice task, queues it on the
        // state 2 path, has no key-decrypt check, and passes the adapter to the callback.
        long friendId = incomingMessage.fromUser.userID;
        Logger.log("MsgInManage dealVoiceMsg+++++++++++++++++++++++++++++ sender user id", "" + friendId);
        ChatReceiveState receiveState = new ChatReceiveState();
        // receiveState holds authorityId and authorityState. They are set by the resolve and
        // auto-add calls and read by the checks below.
        receiveState.resolveAuthority(friendId, context);
        FileVoiceMsgMeta vmm = new FileVoiceMsgMeta(incomingMessage.msg.pUTF8_Meta);
        if (vmm.chatType == 0) {  // process user Auth
            receiveState.autoAddFriend(friendId, vmm.publidUsrID, context);
            // Chat type 0 stops here when the authority is still -1 or 0 after the sender has been
            // auto-added.
            if ((-1 == receiveState.authorityId) || (receiveState.authorityId == 0)) {
                Logger.log("MsgInManage", "authorityId = -1");
                return;
            }
        }
        // Chat types 1, 2 and 3 need a version in the meta, and a null version ends the method.
        // Types 2 and 3 first fall back from groupId 0 to targetID, then resolve the group
        // authority.
        if (1 == vmm.chatType || 3 == vmm.chatType || 2 == vmm.chatType) {
            if (3 == vmm.chatType || 2 == vmm.chatType) {
                if (vmm.groupId == 0) {
                    vmm.groupId = vmm.targetID;
                }
                // For example, chat type 3 with groupId 0 and targetID 77 resolves group 77 with
                // 31, and chat type 2 would use 32. An authority of -1 or 0 ends the method.
                receiveState.resolveGroupAuthority(vmm.groupId, context, 3 == vmm.chatType ? 31 : 32);
                if ((-1 == receiveState.authorityId) || (0 == receiveState.authorityId)) {
                    Logger.log("MsgInManage", "mix or circle chat authrorityId = -1");
                    return;
                }
            }

            // Filter old circle message
            if (vmm.version == null) {
                return;
            }
        }
        ChatGroup cg = null;
        switch (vmm.chatType) {
            case 0:
                // Type 0 uses the sender as both the group ID and the owner. Type 3 takes its
                // owner from resolveTargetId. Any other chat type ends the method with nothing
                // stored.
                cg = obtainChatGroup(context, friendId, 0, receiveState.authorityId, friendId);
                break;
            case 1:
                cg = obtainChatGroup(context, vmm.groupId, 1, receiveState.authorityId, friendId);
                break;
            case 2:
                if (vmm.groupId == 0) {
                    vmm.groupId = vmm.targetID;
                }
                cg = obtainChatGroup(context, vmm.groupId, 2, receiveState.authorityId, friendId);
                ChatGroupMember cgMember = new ChatGroupMember();
                // Type 2 also adds the sender to the group's members if they are not already
                // present.
                cgMember.addMemberIfAbsent(cg, friendId, vmm.publidUsrID);
                break;
            case 3:
                if (vmm.groupId == 0) {
                    vmm.groupId = vmm.targetID;
                }
                long ownerId = receiveState.resolveTargetId(friendId);
                cg = obtainChatGroup(context, vmm.groupId, 3, receiveState.authorityId, ownerId);
                break;
            default:
                return;
        }

        // After this, the download task uses receiveState.authorityId, while insertMessage below
        // uses cg.authorityId.
        if (-1 == receiveState.authorityId) {
            receiveState.authorityId = cg.authorityId;
        }

        // build a message to match the chat group
        ChatGroupMessage newCgm = new ChatGroupMessage();
        newCgm.compositeChatGroupMessage(vmm, incomingMessage, cg, friendId);

        // The returned row ID is used for the offline flag, the read flag and, cast to int, the
        // download task.
        long msgRecordID = ChatGroupMessageTableOperation.insertMessage(newCgm, context, cg.authorityId, cg.groupType);

        // data8 records whether the message arrived with offline flag 16: it is 1 if so and 0
        // otherwise.
        if (16L == incomingMessage.msgFlag) {
            //set offline flag
            ChatGroupMessageTableOperation.updateFieldById(context, msgRecordID, 1L, "data8");
        } else {
            //set online flag
            ChatGroupMessageTableOperation.updateFieldById(context, msgRecordID, 0L, "data8");
        }
        // States 0, 1 and -1 show the message through the callback. State 2 queues a background
        // download and marks the row -2. Any other state only stores the row.
        if (receiveState.authorityState != 0
                && 1 != receiveState.authorityState
                && -1 != receiveState.authorityState) {
            // only state 2 downloads in the background without showing the message
            if (2 == receiveState.authorityState) {
                DownloadAdapter da = new DownloadAdapter();
                // groupOwnerId and groupId are parsed back to long here and throw
                // NumberFormatException if they are not numeric.
                da.compositVoiceTask(newCgm.message, (int) msgRecordID, Long.parseLong(cg.groupOwnerId),
                        Long.parseLong(cg.groupId), friendId, vmm.objectID, vmm.thumbnailLength, vmm.totalLength,
                        cg.groupType, receiveState.authorityId, newCgm.messageType, newCgm.lockLevel, newCgm.jucoreMsgId,
                        newCgm.chatterName);
                da.addVoiceTaskToDownloadTaskOnReceive();
                ChatGroupMessageTableOperation.updateFieldById(context, msgRecordID, -2L, "isReadedFlag");
            }
        } else {
            DownloadAdapter da = new DownloadAdapter();
            da.compositVoiceTask(newCgm.message, (int) msgRecordID, Long.parseLong(cg.groupOwnerId),
                    Long.parseLong(cg.groupId), friendId, vmm.objectID, vmm.thumbnailLength, vmm.totalLength,
                    cg.groupType, receiveState.authorityId, newCgm.messageType, newCgm.lockLevel, newCgm.jucoreMsgId,
                    newCgm.chatterName);
            // The callback receives the voice DownloadAdapter along with the new message, its
            // group and the raw incoming message.
            iJucoreServiceCallback.newMessage(newCgm, cg, da, incomingMessage);
        }
    }

    //! Handles the end of a voice message
    public static void dealVoiceEndMsg(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback iJucoreServiceCallback) {
        // Updates an existing voice row rather than creating one. data3 gets the meta's fileType,
        // and the row is matched by the meta's message ID and the sender.
        long friendId = incomingMessage.fromUser.userID;
        Logger.log("MsgInManage dealVoiceEndMsg+++++++++++++++++++++++++++++ sender user id", "" + friendId);

        Friend f = AppStateUtil.findFriendById(friendId);
        int authorityState = AppStateUtil.getFriendAuthorityState(f);

        ChatMsgMeta cmm = new ChatMsgMeta(incomingMessage.msg.pUTF8_Meta);
        /** update records online **/
        ChatGroupMessageTableOperation.updateFieldByMsgIdAndKexinId(context, cmm.msgId,
                "" + cmm.fileType,
                "data3", friendId);
        // The download for this message ID is updated before the UI is told through the callback.
        MessageDispatcher.updateDownload(cmm.msgId, cmm.chatType);
        Logger.log("MsgInManage", "dealVoiceEndMsg totalLength = " + cmm.chatType);
        iJucoreServiceCallback.newCmdMessage();
        // The condition only holds for authorityState 2. Only then is the row marked -2, after the
        // callback has already been called.
        if (authorityState != 0 && 1 != authorityState && -1 != authorityState && 2 == authorityState) {
            ChatGroupMessageTableOperation.updateFieldByMsgIdAndKexinId(context, cmm.msgId, "-2", "isReadedFlag", friendId);
        }
    }

    /**
     * Handles a received file message
     */
    public static void dealFileMsg(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback iJucoreServiceCallback) {
        // Resolves the authority, version and chat group the same way as dealVoiceMsg. It differs
        // in the key-decrypt check below and in giving the callback null instead of an adapter.
        long friendId = incomingMessage.fromUser.userID;
        Logger.log("MsgInManage dealFileMsg+++++++++++++++++++++++++++++ sender user id", "" + friendId);
        ChatReceiveState receiveState = new ChatReceiveState();
        receiveState.resolveAuthority(friendId, context);
        FileMsgMeta fmm = new FileMsgMeta(incomingMessage.msg.pUTF8_Meta);
        if (fmm.chatType == 0) {  // process user Auth
            receiveState.autoAddFriend(friendId, fmm.publidUsrID, context);
            if ((-1 == receiveState.authorityId) || (receiveState.authorityId == 0)) {
                Logger.log("MsgInManage", "dealFileMsg authorityId = -1");
                return;
            }
        }
        if (1 == fmm.chatType || 3 == fmm.chatType || 2 == fmm.chatType) {
            if (3 == fmm.chatType || 2 == fmm.chatType) {
                if (fmm.groupId == 0) {
                    fmm.groupId = fmm.targetID;
                }
                receiveState.resolveGroupAuthority(fmm.groupId, context, 3 == fmm.chatType ? 31 : 32);
                if ((-1 == receiveState.authorityId) || (0 == receiveState.authorityId)) {
                    Logger.log("MsgInManage", "mix or circle chat authrorityId = -1");
                    return;
                }
            }

            // Filter old circle message
            if (fmm.version == null) {
                Logger.log("MsgInManage", "dealFileMsg old circle");
                return;
            }
        }

        ChatGroup cg = null;
        switch (fmm.chatType) {
            case 0:
                cg = obtainChatGroup(context, friendId, 0, receiveState.authorityId, friendId);
                break;
            case 1:
                cg = obtainChatGroup(context, fmm.groupId, 1, receiveState.authorityId, friendId);
                break;
            case 2:
                if (fmm.groupId == 0) {
                    fmm.groupId = fmm.targetID;
                }
                cg = obtainChatGroup(context, fmm.groupId, 2, receiveState.authorityId, friendId);
                ChatGroupMember cgMember = new ChatGroupMember();
                cgMember.addMemberIfAbsent(cg, friendId, fmm.publidUsrID);
                break;
            case 3:
                if (fmm.groupId == 0) {
                    fmm.groupId = fmm.targetID;
                }
                long ownerId = receiveState.resolveTargetId(friendId);
                cg = obtainChatGroup(context, fmm.groupId, 3, receiveState.authorityId, ownerId);
                break;
            default:
                return;
        }

        if (-1 == receiveState.authorityId) {
            receiveState.authorityId = cg.authorityId;
        }

        // build a message to match the chat group
        ChatGroupMessage newCgm = new ChatGroupMessage();
        newCgm.compositeChatGroupMessage(fmm, incomingMessage, cg, friendId);

        // Only group type 0 is checked. When the key decrypt failed (-1), nothing is stored and a
        // send-failed notice goes back to the sender with the core message ID.
        if (cg.groupType == 0 &&
                -1 == newCgm.aeskeyDecryptFlag) {
            Logger.log("MsgInManage", "aes decrypt failed . msgId = " + incomingMessage.msg.msgId);
            MsgSendUtil.sendSendFailedNotify(Long.valueOf(friendId), Long.valueOf(incomingMessage.msg.msgId));
        } else {
            long msgRecordID = ChatGroupMessageTableOperation.insertMessage(newCgm, context, cg.authorityId, cg.groupType);
            if (16L == incomingMessage.msgFlag) {
                //set offline flag
                ChatGroupMessageTableOperation.updateFieldById(context, msgRecordID, 1L, "data8");
            } else {
                //set online flag
                ChatGroupMessageTableOperation.updateFieldById(context, msgRecordID, 0L, "data8");
            }
            if (receiveState.authorityState != 0
                    && 1 != receiveState.authorityState
                    && -1 != receiveState.authorityState) {
                // only state 2 downloads in the background without showing the message
                if (2 == receiveState.authorityState) {
                    DownloadAdapter da = new DownloadAdapter();
                    da.compositTask(newCgm.message, (int) msgRecordID, Long.parseLong(cg.groupOwnerId),
                            Long.parseLong(cg.groupId), friendId, fmm.objectID, fmm.thumbnailLength, fmm.totalLength,
                            cg.groupType, receiveState.authorityId, newCgm.messageType, newCgm.lockLevel, newCgm.jucoreMsgId,
                            newCgm.chatterName);
                    ChatGroupMessageTableOperation.updateFieldById(context, msgRecordID, -2L, "isReadedFlag");
                }
            } else {
                DownloadAdapter da = new DownloadAdapter();
                da.compositTask(newCgm.message, (int) msgRecordID, Long.parseLong(cg.groupOwnerId),
                        Long.parseLong(cg.groupId), friendId, fmm.objectID, fmm.thumbnailLength, fmm.totalLength,
                        cg.groupType, receiveState.authorityId, newCgm.messageType, newCgm.lockLevel, newCgm.jucoreMsgId,
                        newCgm.chatterName);
                // The callback gets null for its adapter argument on this path.
                iJucoreServiceCallback.newMessage(newCgm, cg, null, incomingMessage);
            }
        }
    }

    //! Passes the message on to the text message receiver
    public static void dealGroupMsg(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback iJucoreServiceCallback, IncomingGroupMessage incomingGroupMessage) {
        // A new TextMsgReceiver is made for each message, and incomingGroupMessage is passed to it
        // unchanged.
        TextMsgReceiver textMsgReceiver = new TextMsgReceiver();
        textMsgReceiver.dealTextMsg(context, incomingMessage, iJucoreServiceCallback, incomingGroupMessage);
    }

    //! Handles request save messages
    public static void dealExtraMsg(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback iJucoreServiceCallback) {
        RequestSaveReceiver receiver = new RequestSaveReceiver();
        receiver.handle(context, incomingMessage, iJucoreServiceCallback);
    }

    //! Handles agree request save messages
    public static void dealOtherMsg(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback iJucoreServiceCallback) {
        AgreeRequestSaveReceiver receiver = new AgreeRequestSaveReceiver();
        receiver.handle(context, incomingMessage, iJucoreServiceCallback);
    }

    //! Obtains chatgroup db object
    public static ChatGroup obtainChatGroup(Context context, long rid, int groupType, int meAuthId, long friendId) {
        // For type 0, looks the group up by ID, type and this user's authority; for type 10, by
        // owner; for all other types, by ID and type. A missing group is created with the given
        // values and inserted. An existing type 0 group whose isReadAlertReceivedShow is 1 gets
        // data6 set to 0 in the database, but the returned object is not changed here.
        ChatGroup gn = null;
        if (groupType == 0) {
            gn = ChatGroupDao.getChatGroupByGroupIdTypeAuthority(context, rid, groupType, meAuthId);
        } else if (10 == groupType) {
            gn = ChatGroupDao.findChatGroupByOwner(context, rid, friendId, groupType);
        } else {
            gn = ChatGroupDao.getChatGroupByGroupIdAndType(context, rid, groupType);
        }
        if (null == gn) {
            Logger.log("buildChatGroupObject", "cg create");
            gn = new ChatGroup();
            gn.groupType = groupType;
            gn.groupId = "" + rid;
            gn.authorityId = meAuthId;
            gn.groupOwnerId = "" + friendId;
            if (10 == groupType) {
                // New type 10 groups start at lock level 3 with lock time 0, and all other new
                // groups start at level 1 with time 5.
                gn.lastLockLevel = 3;
                gn.lastLockTime = 0;
            } else {
                gn.lastLockLevel = 1;
                gn.lastLockTime = 5;
            }
            // The row ID from the insert is stored on the new object, so callers can use gn.id
            // like that of a group that was loaded.
            gn.id = ChatGroupDao.insertChatGroup(gn, context);            // ChatGroup.id returned
        } else if ((groupType == 0) && (1 == gn.isReadAlertReceivedShow)) {
            ChatGroupDao.updateStringField(context, gn.id, "0", "data6");
        }
        Logger.log("buildChatGroupObject", gn.toString());
        return gn;
    }
}
