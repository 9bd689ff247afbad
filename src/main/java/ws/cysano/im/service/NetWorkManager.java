/*
 * Tracks the device's connection type and turns each change into a reconnect or disconnect of the
 * messaging client. onNetworkTypeChanged compares a reported type with lastNetworkType. It either
 * applies the change at once or, when logged in, defers it through delayedChangeRunnable on the
 * static handler, with a delay that getChangeDelay picks for each transition. Applying a change
 * runs doNetworkChange, which passes the old and new type to the client instance and then calls
 * switchConnection or doDisconnect. Both reset the AppDataManager connection fields, resume
 * MessageDispatcher and broadcast actionConnectState. All state is static, and setContext must run
 * before the receiver is registered or a connection call is made.
 */
package ws.cysano.im.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

public class NetWorkManager {
    private static Context appContext;
    private static String TAG = "NetWorkManager";

    /**
     * True only while a deferred change is pending: it is set when onNetworkTypeChanged posts the
     * runnable and cleared after delayedChangeRunnable has applied the change.
     */
    public static boolean networkChanging = false;

    /**
     * getChangeDelay records one of these for each evaluated transition, and only a log line in
     * doNetworkChange reads it; it stays none until the first evaluation.
     */
    public enum NetworkChangeType {
        wifi_to_cellar, cellar_to_wifi, wifi_to_noreach, cellar_to_noreach,
        noreach_to_wifi, noreach_to_cellar, no_change, none
    };


    /**
     * Stored for registering the receiver and sending broadcasts. Must be set before
     * registerNetworkReceiver, doDisconnect or switchConnection run.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Lets unregisterNetworkReceiver skip the call when nothing is registered, since
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver it does not know.
     */
    private static boolean receiverRegistered = false;


    /* ****************** Network Change Receiver *************************** */
    private static BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("BroadcastReceiver", "Network changed !");
            final String action = intent.getAction();
            // This string is the connectivity-change action that the filter in
            // registerNetworkReceiver accepts, so any other action delivered here is ignored.
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                FileUtil.onConnectivityChanged(context, true);
            }

        }
    };


    public static void registerNetworkReceiver() {
        final IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        receiverRegistered = true;
        appContext.registerReceiver(networkReceiver, filter);
    }

    public static void unregisterNetworkReceiver() {
        if (networkReceiver != null && receiverRegistered) {
            appContext.unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
    }


    /**
     * Marks the connection as down before disconnecting the client, so receivers of the
     * actionConnectState broadcast sent last see connectState 0 and connected false.
     */
    public static void doDisconnect() {
        Logger.dService("NetWorkManager", "doDisconnect");
        AppDataManager connectionState = AppDataManager.peekInstance();

        connectionState.connectState = 0;
        connectionState.connected = false;

        MessageDispatcher.resume();
        Crashlytics.log("NetWorkManager doDisconnect()  Disconnect");
        Jucore.getInstance().getClientInstance().Disconnect();

        BroadcastActions.sendBroadcast(BroadcastActions.actionConnectState, appContext);
    }


    /**
     * Drops the client connection and rebuilds it from a fresh Ping with argument 10000,
     * connecting to the bestServerPing and nPort of the reply. Ping's result is read directly, so
     * this call waits for the reply on the calling thread before the broadcast is sent.
     */
    public static void switchConnection() {
        Logger.dService("NetWorkManager", "SwitchConnection");

        AppDataManager connectionState = AppDataManager.peekInstance();
        connectionState.connectState = 0;
        connectionState.connected = false;

        MessageDispatcher.resume();

        // send a disconnect message, then a connect message
        Crashlytics.log("NetWorkManager SwitchConnection()  Disconnect");
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        clientInstance.Disconnect();

        connectionState.connectState = 3;

        PingRespond magicResult = clientInstance.Ping(10000);

        // Trace of connectState: it is 3 during the ping, then 1 when errorCode is 0, or 0 again
        // when errorCode is -1 or -2. Any other error code leaves it at 3 when the broadcast goes
        // out.
        if (magicResult.errorCode == 0) {
            connectionState.connectState = 1;

            clientInstance.Connect(magicResult.bestServerPing,
                    magicResult.nPort);
        } else if (magicResult.errorCode == -1 ||
                magicResult.errorCode == -2) {
            connectionState.connectState = 0;
        }

        BroadcastActions.sendBroadcast(BroadcastActions.actionConnectState, appContext);
    }


    /**
     * -1 means no type has been seen yet. Afterwards it holds the type last applied, which lags
     * behind newNetworkType while a deferred change is pending.
     */
    private static int lastNetworkType = -1;
    /**
     * The first call only records the type. When not logged in, each change is passed to the
     * client and recorded at once, with no reconnect. Example when logged in: a report of 16 after
     * 1 posts a 2000 ms delay. A report of 1 within that time only overwrites newNetworkType, so
     * the runnable later finds old and new both 1 and does nothing.
     */
    public static void onNetworkTypeChanged(int networkType) {
        if (lastNetworkType == -1) {
            lastNetworkType = networkType;
            updateAccountFlag(networkType);
        }
        else {

            if (!AppDataManager.isLoggedIn) {
                newNetworkType = networkType;

                notifyNetworkChange(lastNetworkType, newNetworkType);
                lastNetworkType = newNetworkType;
                updateAccountFlag(networkType);
                return;
            }


            if (delayPending) {
                newNetworkType = networkType;
                return;
            }

            long changeDelay = getChangeDelay(networkType);
            newNetworkType = networkType;

            // Delays of 2000, 5000 or 10000 are deferred. The 10 ms noreachDelay, used when
            // leaving no network, is applied at once. A delay of 0 means no listed transition
            // (same type, or a previous type other than 0, 1 or 16), so only hasNetwork is
            // refreshed.
            if (changeDelay > 100) {
                networkChanging = true;
                delayPending = true;

                handler.postDelayed(delayedChangeRunnable, changeDelay);
            }
            else {
                if (changeDelay == noreachDelay) {
                    Logger.d("doNetworkChange", "call directly");
                    doNetworkChange();
                }
                else {
                    updateAccountFlag(networkType);
                }
            }
        }
    }

    /**
     * Any type other than 0 counts as having a network, unknown codes included. Nothing happens if
     * AppDataManager has no instance yet.
     */
    private static void updateAccountFlag(int networkType) {
        AppDataManager cs = AppDataManager.peekInstance();
        if (cs != null) {
            if (networkType != 0) {
                cs.hasNetwork = true;
            }
            else {
                cs.hasNetwork = false;
            }
        }
    }

    /**
     * Built during class initialization and bound to that thread's Looper. new Handler() throws a
     * RuntimeException on a thread without a Looper.
     */
    static final Handler handler = new Handler();

    /**
     * Clears delayPending first, then applies whatever newNetworkType holds at this moment.
     * networkChanging is cleared only after the reconnect or disconnect has returned.
     */
    static Runnable delayedChangeRunnable = new Runnable() {
        public void run() {
            delayPending = false;

            Logger.d("doNetworkChange", "call from runnable");
            doNetworkChange();

            networkChanging = false;
        }
    };

    // network types: 1 = wifi, 16 = cellular, 0 = no network
    private static void doNetworkChange() {
        // Used only for the log line; type codes other than 0, 1 and 16 leave it null.
        String networkType = null;
        if (newNetworkType == 1) {
            networkType = "wifi";
        }
        else if(newNetworkType == 16) {
            networkType = "cellar";
        }
        else if(newNetworkType == 0) {
            networkType = "noreach";
        }

        // Equal types mean a deferred change was reversed before its delay ran out, so nothing is
        // done. The client is told of the change before a nonzero type reconnects or 0
        // disconnects.
        if (lastNetworkType != newNetworkType) {
            Logger.dService("SetNetworkType", "newNetworkType is : " + networkType);
            Logger.d("doNetworkChange", "changeType " + changeType);

            if (newNetworkType != 0) {
                notifyNetworkChange(lastNetworkType, newNetworkType);
                NetWorkManager.switchConnection();
            }
            else {
                notifyNetworkChange(lastNetworkType, newNetworkType);
                NetWorkManager.doDisconnect();
            }

            // Recorded after the connection call, so the next report measures its delay from the
            // type actually applied.
            lastNetworkType = newNetworkType;
            updateAccountFlag(newNetworkType);
        }
    }

    /**
     * doNetworkChange reads this field rather than taking a parameter, so a deferred run applies
     * the most recent report.
     */
    private static int newNetworkType = -1;
    private static boolean delayPending = false;

    private static NetworkChangeType  changeType = NetworkChangeType.none;

    /**
     * Delays are in milliseconds for postDelayed. Wifi to no network also uses
     * cellarToNoreachDelay, which gives 10000.
     */
    private static int wifiToCellarDelay = 2000;
    private static int cellarToWifiDelay = 5000;
    private static int cellarToNoreachDelay = 10000;
    /**
     * Must stay at or below the 100 ms threshold in onNetworkTypeChanged, which finds this case by
     * equality and applies it at once; a value above 100 would defer it instead.
     */
    private static int noreachDelay = 10;


    /**
     * Sets changeType as a side effect. Example: a previous type of 16 and a new type of 0 returns
     * 10000 with cellar_to_noreach. If lastNetworkType is not 0, 1 or 16, no branch runs, 0 is
     * returned and changeType keeps its previous value.
     */
    private static long getChangeDelay(int networkType) {
        long delay = 0;
        if (lastNetworkType == 1) {
            if (networkType == 16) {
                delay = wifiToCellarDelay;
                changeType = NetworkChangeType.wifi_to_cellar;
            }
            else if (networkType == 0) {
                delay = cellarToNoreachDelay;
                changeType = NetworkChangeType.wifi_to_noreach;
            }
            else {
                changeType = NetworkChangeType.no_change;
            }


        }
        else if (lastNetworkType == 16) {
            if (networkType == 1) {
                delay = cellarToWifiDelay;
                changeType = NetworkChangeType.cellar_to_wifi;
            }
            else if (networkType == 0) {
                delay = cellarToNoreachDelay;
                changeType = NetworkChangeType.cellar_to_noreach;
            }
            else {
                changeType = NetworkChangeType.no_change;
            }

        }
        else if (lastNetworkType == 0) {
            if (networkType == 16) {
                delay = noreachDelay;
                changeType = NetworkChangeType.noreach_to_cellar;
            }
            else if (networkType == 1) {
                delay = noreachDelay;
                changeType = NetworkChangeType.noreach_to_wifi;
            }
            else {
                changeType = NetworkChangeType.no_change;
            }
        }

        return delay;
    }



    /**
     * Passes the raw type codes unchanged, and does nothing if the client instance is not
     * available yet.
     */
    private static void notifyNetworkChange(int oldType, int newType) {
        Logger.dService(TAG, "SetNetworkType, old:" + oldType + ", new:" + newType);

        if (Jucore.getInstance().getClientInstance() != null) {
            Jucore.getInstance().getClientInstance().SetNetworkChange(oldType, newType);
        }
    }


}
