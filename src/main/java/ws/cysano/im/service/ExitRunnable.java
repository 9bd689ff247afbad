/*
 * A Runnable whose run simply calls exitApp on the ScreenLockouter it was built with.
 */
package ws.cysano.im.service;

class ExitRunnable implements Runnable {
	final ScreenLockouter lockouter;

	ExitRunnable(ScreenLockouter screenLockouter) {
		this.lockouter = screenLockouter;
	}

	@Override
	public void run() {
		lockouter.exitApp();
	}
}
