package ws.cysano.im.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ws.cysano.im.model.AppDataManager;

/**
 * The device's current connection, read from ConnectivityManager through the app context.
 */
public class NetworkMonitor {

    private NetworkInfo activeNetwork() {
        Context context = AppDataManager.peekInstance().getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The network type the messaging core works with: 1 wifi (and ethernet), 16 mobile, 0 none. */
    public int getNetworkCode() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 16 : 1;
    }

    /** A connected network is there. */
    public boolean isReachable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
