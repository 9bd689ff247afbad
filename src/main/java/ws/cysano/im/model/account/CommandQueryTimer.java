package ws.cysano.im.model.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.ResetSuperPasswordCache;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.SecureStorageHelper;

/**
 * While a super password change waits for its email confirmation, sends checkEmailConfirmed every
 * QUERY_INTERVAL. The answer arrives as the GET.CONFIRMED_EMAIL broadcast; the screen stops the
 * timer when it goes away.
 */
public class CommandQueryTimer {
    private static final long QUERY_INTERVAL = 10 * 1000L;

    private static CommandQueryTimer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable query = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            checkEmailConfirmed();
            handler.postDelayed(this, QUERY_INTERVAL);
        }
    };

    private CommandQueryTimer() {
    }

    public static synchronized CommandQueryTimer getInstance() {
        if (instance == null) {
            instance = new CommandQueryTimer();
        }
        return instance;
    }

    public void start() {
        handler.removeCallbacks(query);
        running = true;
        handler.postDelayed(query, QUERY_INTERVAL);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(query);
    }

    /**
     * Uses the user id of the stored reset request when there is one, the session's user id
     * otherwise, the same choice the confirm screen makes.
     */
    private void checkEmailConfirmed() {
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        AppDataManager appData = AppDataManager.peekInstance();
        if (clientInstance == null || appData == null) {
            return;
        }
        Context context = appData.getContext();
        ResetSuperPasswordCache cmd = (ResetSuperPasswordCache) SecureStorageHelper
                .loadObject(context, "reSetSuperPasswordCmd");
        long userId = cmd != null ? cmd.userId : appData.userId;
        String deviceId = clientInstance.GetDeviceID(null, 0);
        Logger.info("CommandQueryTimer", "check email confirmed, userId = " + userId);
        clientInstance.checkEmailConfirmed(0, 12, deviceId, userId);
    }
}
