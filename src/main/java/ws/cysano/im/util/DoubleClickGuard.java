package ws.cysano.im.util;

/**
 * All methods share one static last-click time, so a click checked through one method affects the
 * others.
 */
public class DoubleClickGuard {
	private static int lastButtonId = -1;
	private static long lastClickTime;


	//check whether there are many double clicks.
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// A rejected click does not move lastClickTime, so the 700 ms window is measured from the
		// last accepted click. A zero or negative gap, such as a clock set back, counts as
		// accepted.
		if ( 0 < timeD && timeD < 700) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	//check time interval.
	public static boolean isFastClickWithin(long timeInterval) {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if ( 0 < timeD && timeD < timeInterval) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * A click on a different button id is always accepted and restarts the timer for that button.
	 */
	public static boolean isFastDoubleClickOnButton(long timeInterval, int curBtnId) {

		long now = System.currentTimeMillis();
		if (lastButtonId != curBtnId) {
			Logger.debug("isFastDoubleClick", "new btn");
			lastClickTime = now;
			lastButtonId = curBtnId;
			return false;
		}

		long timeD = now - lastClickTime;
		if ( 0 < timeD && timeD < timeInterval) {
			Logger.debug("isFastDoubleClick", "invalid click");
			return true;
		}
		Logger.debug("isFastDoubleClick", "valid");
		lastClickTime = now;
		return false;
	}

	// forget the last clicked button
	public static void resetLastButton() {
		lastButtonId = -1;
	}

	// check same single-button click
	public static boolean isRepeatClick(long timeInterval) {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if ( 0 < timeD && timeD < timeInterval) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
