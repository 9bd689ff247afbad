/*
 * Drives periodic client upkeep from a task that reposts itself on a shared handler about every
 * 100 ms. Each run sends a heartbeat, and separate tick counters flush delivery acks, handle
 * response timeouts and check app state less often. The state check tracks background and
 * foreground transitions, starting or cancelling a timer that posts message 20. It then runs
 * checkConnection, which reconnects a visible app whose link is down or stuck, or drops a
 * backgrounded vault app's connection on request.
 */
package ws.cysano.im.model;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.crashlytics.android.Crashlytics;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.model.ack.DeliverAckStore;
import ws.cysano.im.service.NetWorkManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.RegisterUtil;

/**
 * regular tasks driven by a periodic handler loop
 * 
 */
public class HeartbeatManager {
    /**
     * These are read when the class is first initialized, so AppDataManager and the handler must
     * already be set up by then.
     */
    private static Handler handler = BaseActivity.lockHandler;
    // global state
    private static AppDataManager appState = AppDataManager.peekInstance();
    private static Context context = AppDataManager.peekInstance().getContext();

    private static Timer timer = new Timer();
    private static boolean inBackground = false;

    private static PowerManager.WakeLock wakeLock = null;

    private static TimerTask backgroundTask;

    static Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {

            if (AppPackageUtil.isVaultApp(context)) {
                // Counts only after something has made the counter nonzero. Starting from 1, the
                // check first passes on the 3001st run, about 300 seconds, and then on every run
                // until the counter is reset.
                if (AppDataManager.disconnectCounter != 0) {
                    if (AppDataManager.disconnectCounter++ >= 3001) {
                        Logger.debug("HeartbeatRunnable",
                                "KexinData.disconnectCounter:" + AppDataManager.disconnectCounter);
                        FileUtil.setOnline(false);
                        FileUtil.resetConnection();
                    }
                }
            }

            // Post-increment compare: after a reset, the test passes when the old value is 61, so
            // the flush runs every 62 runs, about 6.2 s. The timeout check below fires every 12
            // runs and the state check every 24.
            if (AppDataManager.deliverAckTicks++ >= 61) {
                DeliverAckStore.flush();
                AppDataManager.deliverAckTicks = 0;
            }

            if (AppDataManager.timeoutTicks++ >= 11) {
                TimeoutManager.handleTimeout();
                AppDataManager.timeoutTicks = 0;
            }

            if (AppDataManager.appStateTicks++ >= 23) {

                boolean inForegroundAndCurrentApp = AppStateUtil.isTopActivityInOwnPackage(context);
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                if (!inForegroundAndCurrentApp) {
                    AppDataManager.wasInBackground = true;
                } else {
                    if (AppDataManager.wasInBackground) {
                        AppDataManager.wasInBackground = false;
                    }
                }

                onAppStateChanged(inForegroundAndCurrentApp);

                if (!AppDataManager.peekInstance().getOrCreateUserSettings().isOfflineMode(context)) {
                    if (AppPackageUtil.isVaultApp(context)) {
                        // A vault app also has to be registered before it may reconnect.
                        checkConnection(pm.isScreenOn() && inForegroundAndCurrentApp
                                && RegisterUtil.isRegistered());
                    } else {
                        checkConnection(pm.isScreenOn() && inForegroundAndCurrentApp);
                    }
                }

                AppDataManager.appStateTicks = 0;

            }

            Jucore.getInstance().getClientInstance().Heartbeat(true);

            // heartbeat period is 100 milliseconds
            handler.postDelayed(this, 100);
        }
    };

    private static int lastStatus = -1;
    private static int offlineCounter = 0;

    /**
     * Each call starts another independent loop.
     */
    public static void start() {
        handler.postDelayed(heartbeatRunnable, 100);
    }

    private static void checkConnection(boolean foregroundScreenOn) {
    	if (AppPackageUtil.isVaultApp(context) && !appState.inForeground) { // vault in background
			disconnectIfNeeded();
		} else if (foregroundScreenOn 
                && appState.reconnectEnabled
				&& !NetWorkManager.networkChanging 
				&& !appState.pendingDisconnect) {
			// State 0 triggers a fresh attempt: disconnect, mark state 3, ping with a 10-second
			// timeout, then connect to the best server on success, setting state 1. Errors -1 or
			// -2 set state 0 so the next check tries again. Any other error leaves state 3, which
			// the stuck-state counter later resets.
			if (appState.connectState == 0) {
				if (FileUtil.isNetworkAvailable(AppDataManager.peekInstance().getContext())) {
					Logger.debug("check connection periodicly", "try to reconnect");
					Crashlytics.log("HeartbeatRunnable reconnectWhenForegroudAndScreenOn Disconnect");

					IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
					clientInstance.Disconnect();
					appState.connectState = 3;

					PingRespond result = clientInstance.Ping(10 * 1000);
					if (result.errorCode == 0) {
						appState.connectState = 1;
						clientInstance.Connect(result.bestServerPing, result.nPort);
					} else if (result.errorCode == -1 || result.errorCode == -2) {
						appState.connectState = 0;
					}
				} else {
					Logger.debug("check connection periodicly", "network disconnectted!");
				}

			} else {
				// status unchanged over too many checks: force a reconnect
				if (lastStatus == appState.connectState) {
					// State 4 never counts as stuck. Checks run about every 2.4 s, so a state left
					// unchanged for nine checks after it was first recorded, about 22 s, is forced
					// back to 0.
					if (lastStatus != 4) {
						offlineCounter++;
						if (offlineCounter > 8) {
							Logger.debug("need reconnect!", "offLineCounter reach the max value! status = "
									+ lastStatus);
							lastStatus = -1;
							offlineCounter = 0;
							appState.connectState = 0; // reconnect
						}
					}
				} else {
					lastStatus = appState.connectState;
					offlineCounter = 0;
				}
			}
		}
    }

    private static void onAppStateChanged(boolean foreground) {
        if (!foreground) {
            if (!inBackground) {
                // Only the foreground branch nulls the task, because a cancelled TimerTask cannot
                // be scheduled again and a new one must be built next time.
                if (backgroundTask == null) {
                    backgroundTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(20);
                        }
                    };
                }
                // Message 20 is first sent three minutes after going to the background, then every
                // minute.
                long firstDelay = 180000L;
                long interval = 1 * 60 * 1000;

                timer.schedule(backgroundTask, firstDelay, interval);
                inBackground = true;

                Jucore.getInstance().getClientInstance().AppDidEnterBackground();

                // file io at last step
                FileUtil.onEnterBackground(context);
                appState.inForeground = false;

                Logger.debug("appStatus", "go to background!");
            }
        } else {
            if (inBackground) {

                if (backgroundTask != null) {
                    backgroundTask.cancel();
                }
                backgroundTask = null;
                inBackground = false;

                Jucore.getInstance().getClientInstance().AppDidBecomeActive();
                appState.inForeground = true;

                Logger.debug("appStatus", "go to foreground!");
            }
        }

    }

    /**
     * Acts only for a vault app with a pending disconnect, and clears that flag so each request
     * disconnects once.
     */
    private static void disconnectIfNeeded() {
        if (AppPackageUtil.isVaultApp(context)) {
            if (appState.pendingDisconnect) {
                Crashlytics.log("HeartbeatRunnable disconnect Disconnect");
                Jucore.getInstance().getClientInstance().Disconnect();
                appState.connectState = 0;
                appState.pendingDisconnect = false;
            }
        }
    }
}
