/*
 * Receives message events from the Jucore layer and routes them onward. Incoming single and group
 * messages are dropped when null or already seen, then handed to the static
 * MessageDispatcher.messageListener, which each callback checks for null on every call. Delivery
 * acks are recorded in DeliverAckStore before the listener hears of them, and a positive
 * offline-message count triggers a full fetch. Web offline messages are parsed and shown in
 * ServerSecretaryActivity only when isTopActivityInOwnPackage reports true. The boolean results
 * differ: a null listener gives true for single messages but false for group messages and acks.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.content.Intent;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.ack.DeliverAckStore;
import ws.cysano.im.model.push.message.MessageParser;
import ws.cysano.im.service.MessageDispatcher;
import ws.cysano.im.ui.chat.secretary.ServerSecretaryActivity;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MessageDuplicateChecker;

/**
 * Checks each incoming message for null and duplicates, then passes it on to
 * MessageDispatcher.messageListener.
 */
public class MessageCallback implements IMessageCallback {
    @Override
    public boolean OnMessageIn(IncomingMessage yMsg) {
        // A null message counts as handled and returns true, as do duplicates and a missing
        // listener below.
        if (null == yMsg) {
            Logger.log("OnMessageIn", "msg is null");
            return true;
        }
        Logger.log("OnMessageIn", "from:" + yMsg.fromUser.userID + ", to:" + yMsg.touId + ", msgType:" + yMsg.msg.enumMsgType
                + ", msgSubType:" + yMsg.msg.msgSubType + ", msgId:" + yMsg.msg.msgId + ", msgFlag:" + yMsg.msgFlag);
        // type 101 is passed on even when already seen
        if (MessageDuplicateChecker.isDuplicated(yMsg.msg.msgId, yMsg.fromUser.userID)
                && yMsg.msg.enumMsgType != 101) {
            Logger.log("OnMessageIn", "msg duplicated, ignored!");
            return true;
        }
        if (MessageDispatcher.messageListener == null) {
            Logger.log("OnMessageIn", "messageListener is null: ");
            return true;
        }
        MessageDispatcher.messageListener.onMessage(yMsg);
        return true;
    }

    @Override
    public boolean OnGroupMessageIn(IncomingGroupMessage yMsg) {
        boolean result = true;

        if (null == yMsg) {
            Logger.log("OnGroupMessageIn", "msg is null");
            return result;
        }
        Logger.log("OnGroupMessageIn", "from:" + yMsg.fromUser.userID + ", toGroup:" + yMsg.toGroupID + ", myId:"
                + Jucore.myUserId + ", msgType:" + yMsg.msg.enumMsgType + ", msgSubType:" + yMsg.msg.msgSubType
                + ", msgId:" + yMsg.msg.msgId + ", msgFlag:" + yMsg.msgFlag);
        if (MessageDuplicateChecker.isDuplicated(yMsg.msg.msgId, yMsg.fromUser.userID)) {
            Logger.log("OnGroupMessageIn", "msg duplicated, ignored!");
            return result;
        }
        if (MessageDispatcher.messageListener == null) {
            Logger.log("OnGroupMessageIn", "messageListener is null: ");
            // Unlike OnMessageIn, a missing listener makes this return false.
            return false;
        }
        MessageDispatcher.messageListener.onGroupMessage(yMsg);
        return result;

    }

    @Override
    public boolean OnMessageDeliverAckConfirm(long msgIdtobeConfirm) {
        boolean result = true;

        Logger.log("OnMessageDeliverAckConfirm", "msgIdtobeConfirm:" + msgIdtobeConfirm);
        // The ack is stored whether or not a listener exists; the false result only reports that
        // no listener was told.
        DeliverAckStore.onAckConfirmed(msgIdtobeConfirm);
        if (MessageDispatcher.messageListener == null) {
            result = false;
        } else {

            MessageDispatcher.messageListener.onMessageDeleted(msgIdtobeConfirm);
        }

        return result;
    }

    @Override
    public boolean OnOfflineMessageIndication(int nMsgCount) {
        boolean result = true;
        Logger.info("OnOfflineMessageIndication", "nMsgCount = " + nMsgCount);
        // Any positive count, say 3, requests all waiting messages at once rather than three; a
        // count of 0 or less does nothing and still returns true.
        if (nMsgCount > 0) {
            Jucore.getInstance().getMessageInstance().RequestAllMessage();
        }
        return result;
    }

    @Override
    public boolean OnGetWebOfflineMessage(long lTimeBegin, int nMsgCount, Vector<DtWebMessage> nEncWebMessage,
            CommonCmdResponse nResponse) {
        boolean result = true;
        // 解析pass through数据，使用已push类

        Context context = AppDataManager.getInstance().getContext();
        if (context == null) {
            result = false;
            return result;
        }
        // When isTopActivityInOwnPackage reports false, the web messages are not parsed and the
        // method returns false.
        if (!AppStateUtil.isTopActivityInOwnPackage(context)) {
            return false;
        }
        // A null or empty list skips parsing and returns true, as does a list that parses to no
        // messages, so no activity is started.
        if (nEncWebMessage != null && !nEncWebMessage.isEmpty()) {

            MessageParser messageParser = new MessageParser();
            messageParser.parseMessages(nEncWebMessage);

            // Only when parsing yields at least one message is the list passed as the "list"
            // extra, tagged "pushAfterLogin" under "from".
            if (messageParser.messages.size() > 0) {
                Intent intent = new Intent();
                intent.setClass(context, ServerSecretaryActivity.class);
                intent.putExtra("list", messageParser.messages);
                intent.putExtra("from", "pushAfterLogin");
                // The context comes from AppDataManager rather than an Activity, and Android
                // requires NEW_TASK to start an activity from such a context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        return result;
    }
}
