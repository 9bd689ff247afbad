/*
 * Runs once, on the Timer's background thread, 20 seconds after a trial step starts. If that
 * attempt is still current and stuck at the list, order or trial call step, it hands the trial to
 * retryTrial.
 */
package ws.cysano.im.model.virtual_number.gift;

import android.content.Context;

import java.util.TimerTask;

import ws.cysano.im.util.Logger;

public class GiftTimeoutTask extends TimerTask {
    private int version;
    private Context context;

    public GiftTimeoutTask(int version, Context context) {
        this.version = version;
        this.context = context;
    }

    @Override
    public void run() {
        GiftPhoneNumberManager instance = GiftPhoneNumberManager.getInstance();
        Logger.debug("GiftPhoneNumberTimeoutTask", "GiftPhoneNumberTimeoutTask mVersion = "
                + version + " step = " + instance.state +" " +
                "instance.version = " + instance.version);

        // A different version means a reset or retry happened after scheduling, so this timeout is
        // stale.
        if (version != instance.version) {
            return;
        }

        // still waiting for the number list, the order or the trial call plan
        if (1 == instance.state
                || 2 == instance.state
                || 3 == instance.state) {

            instance.retryTrial();
        }
    }
}
