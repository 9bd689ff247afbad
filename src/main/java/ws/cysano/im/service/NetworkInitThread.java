/*
 * Runs AppDataManager.initPrivateGroups on a worker thread and then posts message 0 to a Handler.
 * Because the Handler is created in the constructor, callback.onComplete runs on the Looper thread
 * that built this object, not on the worker. A null callback just skips the notification.
 */
package ws.cysano.im.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import ws.cysano.im.model.AppDataManager;

public class NetworkInitThread extends Thread {
    private Context context;
    private AppDataManager connectionState;
    private Callback callback;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (callback != null) {
                        callback.onComplete();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public NetworkInitThread(Context context, Callback callback) {
        this.context = context;
        connectionState = AppDataManager.getInstance(context);
        this.callback = callback;
    }

    @Override
    public void run() {
        saveAccountState();
        handler.sendEmptyMessage(0);
    }

    public interface Callback {
        void onComplete();
    }

    private void saveAccountState() {
        connectionState.initPrivateGroups();
    }
}
