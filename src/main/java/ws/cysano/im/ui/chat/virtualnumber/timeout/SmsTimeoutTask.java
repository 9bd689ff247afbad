/*
 * A one-shot TimerTask that rolls back a sent SMS whose delivery report has not arrived.
 * pendingMsgIds is a static set shared with SmsStatusHandler; whichever side handles an id first
 * removes it, and the other side then skips it. On timeout, run clears
 * VirtualNumberGateway.active, sets the message status to 0 and broadcasts the id so the UI
 * refreshes.
 */
package ws.cysano.im.ui.chat.virtualnumber.timeout;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.TimerTask;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.virtualnumber.state.VirtualNumberGateway;
import ws.cysano.im.util.Logger;

public class SmsTimeoutTask extends TimerTask {

    private long msgId;
    private Context context;
    /**
     * Removal from this set by either side is what prevents double handling of the same message.
     */
    public static HashSet<Long> pendingMsgIds = new HashSet<Long>();

    public SmsTimeoutTask(long msgId, Context context) {
        this.msgId = msgId;
        this.context = context;
    }

    @Override
    public void run() {
        Logger.log("VirtualNumberSmsTimeoutTimeTask", "VirtualNumberSmsTimeoutTimeTask run() msgId = " + msgId);
        // 若Sms超时时间内未收到接口返回事件，回退状态
        // 若该消息本身不是待决消息，不做处理
        if (msgId > 0 && pendingMsgIds.contains(msgId)) {
            // 虚拟号网关置为未激活状态
            VirtualNumberGateway.active = false;
            // 删除待决消息条目
            pendingMsgIds.remove(msgId);
            // 发送超时
            ChatGroupMessage message = ChatGroupMessageTableOperation.findSelfMessage(context, msgId);
            if (null != message) {
                // Long SMS (type 102) use updateReadStatus12 and others use updateReadStatusSelf;
                // both reset the status to 0.
                if (102 == message.messageType) {
                    // 数据库状态更改为0
                    ChatGroupMessageTableOperation.updateReadStatus12(context, msgId, 0);
                } else {
                    ChatGroupMessageTableOperation.updateReadStatusSelf(context, msgId, 0);
                }
                // 通知界面更新发送状态
                Bundle b = new Bundle();
                // Receivers read the message id under the key "jucoreMsgId".
                b.putLong("jucoreMsgId", msgId);
                BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateVirtualNumberSendStatus, context, b);
            }
        }
    }
}
