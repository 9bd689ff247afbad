package ws.cysano.im.model.account;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Countdown that blocks resending an account email or secret question for COUNTDOWN_SECONDS.
 * While it runs, the registered handler gets what 60 with the seconds left in arg1 once a second,
 * and what 50 when the countdown is over. running is set by the callers when they start it and
 * cleared here when it ends or is stopped.
 */
public class AccountTimer {
    private static final int COUNTDOWN_SECONDS = 60;

    public static boolean running = false;

    private static AccountTimer instance;

    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    private Handler handler;
    private int remaining = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remaining--;
            if (remaining > 0) {
                notifyHandler(60, remaining);
                tickHandler.postDelayed(this, 1000);
            } else {
                remaining = 0;
                running = false;
                notifyHandler(50, 0);
            }
        }
    };

    private AccountTimer() {
    }

    public static synchronized AccountTimer getInstance() {
        if (instance == null) {
            instance = new AccountTimer();
        }
        return instance;
    }

    /**
     * The handler that receives the ticks; null detaches the current one.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Seconds left before resending is allowed again, 0 when the countdown is not running.
     */
    public int getRemaining() {
        return remaining;
    }

    /**
     * Starts the countdown from the full length, replacing one that is already running.
     */
    public void start() {
        tickHandler.removeCallbacks(tick);
        remaining = COUNTDOWN_SECONDS;
        running = true;
        notifyHandler(60, remaining);
        tickHandler.postDelayed(tick, 1000);
    }

    public void stop() {
        tickHandler.removeCallbacks(tick);
        remaining = 0;
        running = false;
    }

    private void notifyHandler(int what, int seconds) {
        Handler target = handler;
        if (target != null) {
            Message msg = target.obtainMessage(what);
            msg.arg1 = seconds;
            target.sendMessage(msg);
        }
    }
}
