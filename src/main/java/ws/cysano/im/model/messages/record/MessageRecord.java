package ws.cysano.im.model.messages.record;

import android.os.Handler;

/**
 * Drives the countdown of shown read-then-delete messages: while running it posts message 47 to
 * the chat's handler every five seconds, and the chat lowers each remaining count by five and
 * redraws the marks. update starts (or restarts) the countdown for a newly shown message, clear
 * stops it once the last such message is gone, flush stops it and drops a pending tick.
 */
public class MessageRecord {
    /** The chat handler's message for one countdown step. */
    public static final int WHAT_TICK = 47;
    /** Time between two steps; each step takes five from the remaining counts. */
    public static final long TICK_MS = 5000L;

    private final Handler handler;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running && handler != null) {
                handler.sendEmptyMessage(WHAT_TICK);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public MessageRecord(Handler handler) {
        this.handler = handler;
    }

    /**
     * Restarts the countdown; the record passed in is the one of the newly shown message and
     * carries nothing that is kept.
     */
    public void update(MessageRecord record) {
        stop();
        running = true;
        if (handler != null) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    public void clear() {
        stop();
    }

    public void flush() {
        stop();
        if (handler != null) {
            handler.removeMessages(WHAT_TICK);
        }
    }

    private void stop() {
        running = false;
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
    }
}
