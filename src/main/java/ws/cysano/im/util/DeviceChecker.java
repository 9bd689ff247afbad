package ws.cysano.im.util;

import android.os.Build;

public class DeviceChecker {
	/**
	 * Matches "htc" anywhere in the model name in any case, or the exact model "831C".
	 */
	public static boolean isHtcDevice() {
		String strDevice = Build.MODEL;
		Logger.info("devlog", "device : " + strDevice);
		if (strDevice.toLowerCase().contains("htc")) {
			return true;
		} else if (strDevice.equals("831C")) {
			return true;
		}
		return false;
	}
}
