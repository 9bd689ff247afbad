/*
 * Process-wide singleton that starts queued intents one at a time through its own context and
 * keeps an in-memory cache of friend messages by id. The activityStack callback drives the queue:
 * each invocation starts the next intent and records in activityStarted whether one was started.
 */
package ws.cysano.im.model;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import ws.cysano.im.model.friends.FriendMessage;

public class IntentDispatcher {
    private static IntentDispatcher instance;
    private Context context;
    private Queue<Intent> intentQueue;
    public boolean activityStarted;

    public ContextCallback activityStack; // 完成时执行此处
    // Not persistent. Just live on application's context until application is killed
    // keyed by msg id in db
    private HashMap<Integer, FriendMessage> entries;

    private IntentDispatcher(Context context) {
        this.context = context;
        this.intentQueue = new LinkedList<Intent>();
        this.entries = new HashMap<Integer, FriendMessage>();

        this.activityStack = new IntentDispatcher.ContextCallback() {
            @Override
            public void onContext(Context ctx) {
                startNextIntent();
            }
        };

    }

    /**
     * The first caller's context is kept; later context arguments are ignored.
     */
    public static synchronized IntentDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new IntentDispatcher(context);
        }
        return instance;
    }

    private void startNextIntent() {
        // poll returns null on an empty queue, which clears activityStarted instead of starting
        // anything.
        Intent intent = intentQueue.poll();
        if (intent != null) {
            activityStarted = true;
            context.startActivity(intent);
        } else {
            activityStarted = false;
        }
    }

    public void putEntry(FriendMessage entry) {
        // A duplicate id keeps the entry stored first.
        if (entries.get(entry.id) == null) {
            entries.put(entry.id, entry);
        }
    }

    public FriendMessage getEntry(int id) {
        return entries.get(id);
    }

    /**
     * Deletes the message from the database before dropping it from the map; an unknown id does
     * nothing.
     */
    public void removeEntry(int id) {
        FriendMessage entry = getEntry(id);
        if (entry != null) {
            entry.deleteFromDb(context);
            entries.remove(id);
        }
    }

    public interface ContextCallback extends Serializable {
        public void onContext(Context ctx);
    }
}
