package ws.cysano.im.ui.chat.numbers;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.virtualnumber.state.SmsRecord;
import ws.cysano.im.ui.chat.virtualnumber.state.VirtualNumberGateway;
import ws.cysano.im.ui.chat.virtualnumber.timeout.SmsTimeoutTask;
import ws.cysano.im.util.Logger;

/**
 * Sends the SMS of a private-number chat through the SMS gateway of the number. The SMS goes out
 * as a message of type 253 whose meta is {"k1": 560, "info": serialized record, "k2": extra},
 * the counterpart of the 561 (new SMS) and 562 (status) messages the gateway sends back. The
 * message id waits in SmsTimeoutTask.pendingMsgIds until the status report settles it, or the
 * timeout marks it failed.
 */
public class ChatMessageHelper {
    private static final String TAG = "ChatMessageHelper";
    static final int CODE_SEND_SMS = 560;
    static final int MSG_TYPE_SMS = 253;
    /** How long a sent SMS may wait for its status report. */
    static final long SMS_TIMEOUT_MS = 60 * 1000L;
    private static Timer timeoutTimer;

    /**
     * Sends text from the private number myNumber to dest.
     */
    public static void sendVirtualNumberText(String dest, String text, long jucoreMsgId,
            String myNumber, int encryptType, String extra, Context context) {
        SmsRecord record = new SmsRecord();
        long now = System.currentTimeMillis();
        record.setMsgId(jucoreMsgId);
        record.setSmsAddress(dest);
        record.setSentBy(myNumber);
        record.setContent(text == null ? "" : text);
        record.setExtra(extra);
        record.setEncryptType(encryptType);
        record.setNeedSend(1);
        record.setTimestamp(now);
        record.setCreatedAt(now);

        String info = VirtualNumberSerializer.serializeInfo(record, jucoreMsgId);
        if (info == null) {
            Logger.log(TAG, "sms " + jucoreMsgId + " could not be serialized");
            markFailed(jucoreMsgId, context);
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("k1", CODE_SEND_SMS);
            payload.put("info", info);
            payload.put("k2", extra == null ? "" : extra);
        } catch (JSONException e) {
            markFailed(jucoreMsgId, context);
            return;
        }

        String authority = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        VirtualNumberGateway gateway = new VirtualNumberGateway();
        gateway.requestGateway(authority, myNumber);

        DtMessage dtMessage = new DtMessage();
        dtMessage.enumMsgType = MSG_TYPE_SMS;
        dtMessage.msgId = jucoreMsgId;
        dtMessage.pUTF8_Meta = payload.toString().getBytes();
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        dtMessage.msgContentLen = 0;

        SmsTimeoutTask.pendingMsgIds.add(jucoreMsgId);
        synchronized (ChatMessageHelper.class) {
            if (timeoutTimer == null) {
                timeoutTimer = new Timer(TAG, true);
            }
            timeoutTimer.schedule(new SmsTimeoutTask(jucoreMsgId, context), SMS_TIMEOUT_MS);
        }
        if (0 != gateway.gatewayId) {
            Jucore.getInstance().getMessageInstance().SendMsgToUser(gateway.gatewayId, dtMessage, 769, true);
        } else {
            // no gateway known yet: the request above asks for one, the timeout settles this SMS
            Logger.log(TAG, "no sms gateway for " + myNumber + ", msgId = " + jucoreMsgId);
        }
    }

    /**
     * A contact card goes out as the text of its vCard.
     */
    public static void sendContactCard(String dest, String vcard, long jucoreMsgId, String myNumber,
            int encryptType, String extra, Context context) {
        sendVirtualNumberText(dest, vcard, jucoreMsgId, myNumber, encryptType, extra, context);
    }

    /**
     * Sends a failed SMS again under its own id.
     */
    public static void resendMessage(String dest, String myNumber, Context context, ChatGroupMessage message) {
        sendVirtualNumberText(dest, message.message, message.jucoreMsgId, myNumber, 0, "", context);
    }

    /**
     * Forwards text into a private-number chat: the chat's number is the message's kexinId, the
     * private number the chat's owner.
     */
    public static void sendMessage(String text, String myNumber, Context context, ChatGroupMessage message) {
        sendVirtualNumberText(message.kexinId, text, message.jucoreMsgId, myNumber, 0, "", context);
    }

    private static void markFailed(long jucoreMsgId, Context context) {
        ChatGroupMessageTableOperation.updateReadStatusSelf(context, jucoreMsgId, 0);
        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMsg, context);
    }
}
