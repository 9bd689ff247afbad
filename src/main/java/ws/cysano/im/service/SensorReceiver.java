/*
 * Handles the SENSOR_START broadcast. When the shake listener is not active, it stamps the
 * lockouter's lastLockTime and registers the listener.
 */
package ws.cysano.im.service;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

import ws.cysano.im.util.Logger;

class SensorReceiver extends LockoutReceiver {
	final ScreenLockouter lockouter;

	SensorReceiver(ScreenLockouter screenLockouter) {
		this.lockouter = screenLockouter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("android.intent.action.SENSOR_START") && !lockouter.shakeListener.active) {
			Logger.info("ShakeListener", "Lockouter shakeListener.start() ");
			// Stamping lastLockTime makes onShake ignore shakes for the next 2 seconds.
			lockouter.lastLockTime = new Date(); // 防止开关锁屏时候摇一摇功能自启动
			lockouter.shakeListener.register();
		}
	}

}
