package ws.cysano.im.model.ack;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.util.Logger;

/**
 * Messages sent with the store-confirm flag, kept by msgId until the server confirms delivery.
 * flush() sends again every message that is still unconfirmed after ACK_TIMEOUT, through the
 * plain send calls so the record is not stored twice.
 */
public class DeliverAckStore {
    private static final String TAG = "DeliverAckStore";
    /**
     * A message younger than this is left alone by flush.
     */
    private static final long ACK_TIMEOUT = 60 * 1000L;

    private static final Map<Long, PendingAck> pending = new ConcurrentHashMap<Long, PendingAck>();

    /**
     * The local account signed in on the main screen. Each record keeps the account it was made
     * for, and loadPending sends only that account's records.
     */
    private static long accountId;

    private static class PendingAck {
        long ownerUserId;
        long accountId;
        long destId;
        int levels;
        boolean group;
        DtMessage message;
        int ctrlFlag;
        long sentTime;
    }

    /**
     * Records a one-to-one message sent to dstUserId.
     */
    public static void type(long dstUserId, DtMessage message, int ctrlFlag) {
        store(dstUserId, 0, false, message, ctrlFlag);
    }

    /**
     * Records a group message sent to groupId at the given levels.
     */
    public static void type(long groupId, int levels, DtMessage message, int ctrlFlag) {
        store(groupId, levels, true, message, ctrlFlag);
    }

    private static void store(long destId, int levels, boolean group, DtMessage message, int ctrlFlag) {
        if (message == null || message.msgId == 0) {
            return;
        }
        PendingAck ack = new PendingAck();
        ack.ownerUserId = Jucore.myUserId;
        ack.accountId = accountId;
        ack.destId = destId;
        ack.levels = levels;
        ack.group = group;
        ack.message = message;
        ack.ctrlFlag = ctrlFlag;
        ack.sentTime = System.currentTimeMillis();
        pending.put(message.msgId, ack);
    }

    /**
     * Called when the server confirms delivery of msgId; the record is dropped.
     */
    public static void onAckConfirmed(long msgId) {
        if (pending.remove(msgId) != null) {
            Logger.debug(TAG, "deliver ack confirmed, msgId = " + msgId);
        }
    }

    /**
     * Sends again each message of the logged-in user that has waited longer than ACK_TIMEOUT.
     */
    public static void flush() {
        if (pending.isEmpty()) {
            return;
        }
        IMessageInstance messageInstance = Jucore.getInstance().getMessageInstance();
        if (messageInstance == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (PendingAck ack : pending.values()) {
            if (ack.ownerUserId != Jucore.myUserId || now - ack.sentTime < ACK_TIMEOUT) {
                continue;
            }
            ack.sentTime = now;
            Logger.debug(TAG, "resend unconfirmed msgId = " + ack.message.msgId);
            if (ack.group) {
                messageInstance.SendMsgToGroup(ack.destId, ack.levels, ack.message, ack.ctrlFlag);
            } else {
                messageInstance.SendMsgToUser(ack.destId, ack.message, ack.ctrlFlag);
            }
        }
    }

    public static void setUserId(long userId) {
        accountId = userId;
    }

    /**
     * Sends again at once every unconfirmed record of the current account, e.g. when the main
     * screen opens after a sign-in.
     */
    public static void loadPending() {
        IMessageInstance messageInstance = Jucore.getInstance().getMessageInstance();
        if (messageInstance == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (PendingAck ack : pending.values()) {
            if (ack.accountId != accountId) {
                continue;
            }
            ack.sentTime = now;
            if (ack.group) {
                messageInstance.SendMsgToGroup(ack.destId, ack.levels, ack.message, ack.ctrlFlag);
            } else {
                messageInstance.SendMsgToUser(ack.destId, ack.message, ack.ctrlFlag);
            }
        }
    }

    /**
     * Drops every record stored for the given user, e.g. when the account is logged out or
     * deactivated.
     */
    public static void clearForUser(long userId) {
        Iterator<PendingAck> it = pending.values().iterator();
        while (it.hasNext()) {
            if (it.next().ownerUserId == userId) {
                it.remove();
            }
        }
    }
}
