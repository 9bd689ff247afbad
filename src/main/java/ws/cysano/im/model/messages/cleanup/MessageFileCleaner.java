package ws.cysano.im.model.messages.cleanup;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.util.Logger;

/**
 * Watches a sent text message until the core reports it delivered. clean() puts the message id
 * into pendingMessageIds; the core's delete report (MessageDispatcher.onMessageDeleted) takes it
 * out again. A message still pending when the timeout runs out and still marked as sending (10)
 * is marked failed (0), and the chat screens are told to redraw (actionUpdateMsg).
 */
public class MessageFileCleaner {
    private static final String TAG = "MessageFileCleaner";
    /** How long a sent message may wait for its delivery report. */
    static final long SEND_TIMEOUT_MS = 60 * 1000L;

    /** Ids of sent messages still waiting for their delivery report. */
    public static Set<Long> pendingMessageIds = Collections.synchronizedSet(new HashSet<Long>());
    private static Timer timer;

    private final long jucoreMsgId;
    private final Context context;

    public MessageFileCleaner(long jucoreMsgId, Context context) {
        this.jucoreMsgId = jucoreMsgId;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void clean() {
        if (jucoreMsgId <= 0) {
            return;
        }
        pendingMessageIds.add(jucoreMsgId);
        synchronized (MessageFileCleaner.class) {
            if (timer == null) {
                timer = new Timer(TAG, true);
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    expire();
                }
            }, SEND_TIMEOUT_MS);
        }
    }

    void expire() {
        if (!pendingMessageIds.remove(jucoreMsgId)) {
            return;
        }
        Logger.log(TAG, "no delivery report, msgId = " + jucoreMsgId);
        ChatGroupMessageTableOperation.updateReadStatusSelf(context, jucoreMsgId, 0);
        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateMsg, context);
    }
}
