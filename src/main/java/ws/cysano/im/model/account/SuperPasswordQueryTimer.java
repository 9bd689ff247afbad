package ws.cysano.im.model.account;

import android.os.Handler;
import android.os.Looper;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.util.Logger;

/**
 * While an email confirmation for the super password is pending, asks the server every
 * QUERY_INTERVAL whether an email is bound to the account. OnQueryBindedEmailResponse stops it
 * once the bound email comes back.
 */
public class SuperPasswordQueryTimer {
    private static final long QUERY_INTERVAL = 10 * 1000L;

    private static SuperPasswordQueryTimer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable query = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
            if (clientInstance != null) {
                Logger.info("SuperPasswordQueryTimer", "query binded email");
                clientInstance.QueryBindedEmail(0, 0);
            }
            handler.postDelayed(this, QUERY_INTERVAL);
        }
    };

    private SuperPasswordQueryTimer() {
    }

    public static synchronized SuperPasswordQueryTimer getInstance() {
        if (instance == null) {
            instance = new SuperPasswordQueryTimer();
        }
        return instance;
    }

    /**
     * The first query goes out after one interval. Starting a running timer restarts it.
     */
    public void start() {
        handler.removeCallbacks(query);
        running = true;
        handler.postDelayed(query, QUERY_INTERVAL);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(query);
    }
}
