/*
 * Base for the main screen that has no lock timer of its own and reacts only to lifecycle changes.
 * onResume branches on callState: it applies a pending background or timeout lock, opens the
 * incoming-call screen, or opens the private-number call screen. It then clears the lock flags and
 * sets BaseActivity.resumed. onStop, when AppStateUtil.isAppRunningForeground returns true, runs
 * the background tasks and arms ScreenLockouter.suppressLock for the next resume.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.applockmanager.AppLockManager;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.applockmanager.RootPackageUtil;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.cmn.rss2.RssLauncher;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.privatenumber.PrivateReceiveCallActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

public class BaseMainActivity extends FragmentActivity {
	private static String logTag = "BaseMainActivity";

	@Override
	protected void onResume() {
		super.onResume();
		AppDataManager appData = AppDataManager.peekInstance();
		SecuritySettings security = appData.getAppSettings();
		// callState: 0 normal, 1 incoming call, 2 private number call
		if (appData.getNetworkSettings().callState == 0) {

			// Logs every flag the lock decision below depends on.
			Logger.info("baselock", getLocalClassName() + " Lockouter.isInBackground:" + ScreenLockouter.suppressLock
					+ ",kexinData.unLockInActivity:" + appData.unLockInActivity + ",kexinData.isLocked:"
					+ appData.isLocked + ",security.autoLockInBackground:" + security.autoLockInBackground
					+ ",kexinData.inRegisting:" + appData.inRegistering + ",KexinData.getInstance().isBackLocked:"
					+ AppDataManager.peekInstance().isBackLocked);

			if (ScreenLockouter.suppressLock) {
				if (!appData.unLockInActivity && !appData.isLocked) {
					if (security.autoLockInBackground && !appData.inRegistering) {
						Logger.info(logTag, "it's time to lock screen, background lock");

						appData.lockReason = "enterBackground";
						ScreenLockouter.suppressLock = false;
						// When AppPackageUtil.isCmnApp is true, the lock step opens the RSS list
						// instead of LockoutActivity; the same choice is made for the timeout lock
						// below.
						if (AppPackageUtil.isCmnApp(this)) {
							RssLauncher.openRssList(this);
						} else {
							Intent lockIntent = new Intent(this, LockoutActivity.class);
							startActivity(lockIntent);
						}

					}
				}
			}

			if (AppDataManager.peekInstance().isBackLocked && !appData.inRegistering) {
				Logger.info(logTag, "it's time to lock screen from back lock");

				appData.lockReason = "systemTimeout";
				ScreenLockouter.suppressLock = false;

				if (AppPackageUtil.isCmnApp(this)) {
					RssLauncher.openRssList(this);
				} else {
					Intent lockIntent = new Intent(this, LockoutActivity.class);
					startActivity(lockIntent);
				}
			}
		} else if (1 == appData.getNetworkSettings().callState) {
			Intent launchReceiveCallActivityIntent = new Intent(this, ReceiveCallActivity.class);
			Friend inFriend = appData.callFriend;
			// Without a callFriend nothing is launched, unlike BaseFragmentActivity, which starts
			// the call screen with a null friend extra.
			if (inFriend == null) {
				Logger.info(logTag, "KexinData.getInstance().callFriend is null");
			} else {
				inFriend.printInfo();
				launchReceiveCallActivityIntent.putExtra("friend", inFriend);
				launchReceiveCallActivityIntent.putExtra("notification", appData.callNotification);
				launchReceiveCallActivityIntent.putExtra("callLog", appData.callLog);
				launchReceiveCallActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(launchReceiveCallActivityIntent);
			}
		} else if (2 == appData.getNetworkSettings().callState) {
			// The private-number call screen only receives launchState; no friend or call log is
			// passed.
			Intent privateCallIntent = new Intent(this, PrivateReceiveCallActivity.class);
			privateCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			privateCallIntent.putExtra("launchState", appData.launchState);
			startActivity(privateCallIntent);
		}

		// Writes the static flag on BaseActivity rather than a field of this class; onPause clears
		// it unless the keyguard is showing.
		BaseActivity.resumed = true;
		AppDataManager.peekInstance().isBackLocked = false;
		appData.inForeground = true;
		ScreenLockouter.suppressLock = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.info("#### UI SWITCH #### onPause", getLocalClassName() + "," + getPackageName());
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			Logger.info(logTag, "keyguard now");
		} else {
			BaseActivity.resumed = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.info("#### UI SWITCH #### onStop", getLocalClassName() + "," + getPackageName());
		AnalyticsReporter.trackActivityStop(this);
		// directLogin is reset to false on every stop, whether or not the app is in the
		// background.
		PreferenceKeys.putBoolean2("directLogin", false, this);

		if (AppStateUtil.isAppRunningForeground(this, logTag)) {

			// The cloud-exception action is broadcast with state 8 only when an exception is
			// pending and loadHasDeactivate is false.
			if (AppDataManager.peekInstance().cloudExceptionPending
					&& !AppDataManager.peekInstance().getOrCreateUserSettings().loadHasDeactivate(this)) {
				Bundle bundle = new Bundle();
				bundle.putInt("cloud_action", StorageConstants.mediaTypeThree);
				bundle.putInt("cloud_action_state", 8);
				BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION", this,
						bundle);
			}
			if (!AppDataManager.peekInstance().inRegistering) {
				SecretaryNotifier.triggerAutoLockReminder();
			}

			// Runs once. After the root check, setSecretaryEnabled(true) keeps later stops from
			// repeating it.
			if (!AppLockManager.isSecretaryEnabled(this)) {
				RootPackageUtil.checkRootAccess(this);
				AppLockManager.setSecretaryEnabled(this, true);
			}

			AppLockManagerActivity.onAppStopped(this);

			AppDataManager.inBackground = true;

			// suppressLock is armed only when lockInBackground is on; the next onResume consumes
			// it and then clears it.
			if (ScreenLockouter.lockInBackground) {
				ScreenLockouter.suppressLock = true;
			}
			AppDataManager.peekInstance().inForeground = false;
			// With keepAlive on, inForeground is restored to true right after being cleared.
			if (AppDataManager.peekInstance().getNetworkSettings().keepAlive) {
				AppDataManager.peekInstance().inForeground = true;
			}
		}
	}

}
