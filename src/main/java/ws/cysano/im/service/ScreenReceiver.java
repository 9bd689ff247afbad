/*
 * Reacts to screen on/off broadcasts for one ScreenLockouter. Screen-off starts a repeating timer
 * whose ScreenOffTask posts the app exit, and may lock immediately; screen-on cancels that task.
 * The lockouter's timerStarted flag stops a second screen-off from scheduling a second task.
 */
package ws.cysano.im.service;

import android.content.Context;
import android.content.Intent;

import java.util.Timer;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.util.Logger;

class ScreenReceiver extends LockoutReceiver{
	final ScreenLockouter lockouter;

	ScreenReceiver(ScreenLockouter screenLockouter) {
		this.lockouter = screenLockouter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			// 当屏幕打开这个动作获取到之后，我们就取消Timer的服务。
			Logger.info(ScreenLockouter.TAG, "----------------- android.intent.action.SCREEN_ON------");
			// Only the task is cancelled, and the Timer object is left as it is. timerTask is set
			// to null because a cancelled TimerTask cannot be scheduled again, so the next
			// screen-off needs a fresh one.
			if (lockouter.timerStarted) {
				
				if (null != lockouter.timerTask) {
					lockouter.timerTask.cancel();
				}
				lockouter.timerTask = null;
				
				lockouter.timerStarted = false;

			}
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {

			Logger.info(ScreenLockouter.TAG, "----------------- android.intent.action.SCREEN_OFF------");
			SecuritySettings securitySettings = AppDataManager.peekInstance().getAppSettings(); 
			// The first firing comes 120000 ms after screen-off, so the exit only happens if the
			// screen stays off that long without a screen-on.
			if (!lockouter.timerStarted) {
				lockouter.timer = new Timer();
				if (lockouter.timerTask == null)
					lockouter.timerTask = new ScreenOffTask(this);
				// After 2 minutes, then every 10 minutes, post the exit task
				lockouter.timer.schedule(lockouter.timerTask, 2 * 60 * 1000, 10 * 60 * 1000);
				lockouter.timerStarted = true;
			}

			// Locking needs both the autoLockInBackground setting and a false suppressLock; the
			// timer above is started either way.
			if (!ScreenLockouter.suppressLock && securitySettings.autoLockInBackground) {
				Logger.info(ScreenLockouter.TAG, "Screen is off, enter lock screen");
				lockouter.lockOnScreenOff();
			}

		}

	}

}
