/*
 * A TimerTask that, each time it fires, asks the receiver's ScreenLockouter to post its exit
 * runnable.
 */
package ws.cysano.im.service;

import java.util.TimerTask;

class ScreenOffTask extends TimerTask {
	final ScreenReceiver receiver;

	ScreenOffTask(ScreenReceiver screenReceiver) {
		this.receiver = screenReceiver;
	}

	@Override
	public void run() {
		receiver.lockouter.postExit();
	}
}
