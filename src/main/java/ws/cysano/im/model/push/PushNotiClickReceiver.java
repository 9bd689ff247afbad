/*
 * Handles a tap on a push notification and chooses where to open the app based on whether it is in
 * front, already started, or not running. Call pushes (types 6 and 252) are stored as a
 * PushCallInfo in AppDataManager.pendingPush before a screen is started. Type 6 also passes its
 * meta to CallMsgManage first. Other pushes in the background just bring the app forward.
 */
package ws.cysano.im.model.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.ChatCallState;
import ws.cysano.im.model.chat.PushCallInfo;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallMsgManage;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.VibratorUtil;
import ws.cysano.im.util.Logger;

/**
 * deal with push call, launch app
 * 
 * 
 */
public class PushNotiClickReceiver extends BroadcastReceiver {

	/**
	 * The whole method does nothing unless AppLaunchUtil.isGaActive returns true.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!AppLaunchUtil.isGaActive(context)) {
			return;
		}
		
		Logger.info("PushNotiClickReceiver", "***PushNotiClickReceiver = onReceive***");

		VibratorUtil.cancelVibrate();
		String msgType = intent.getStringExtra("msgType");
		String kexinId = intent.getStringExtra("kexinId");
		String meta = intent.getStringExtra("meta");

		// Background here means the top activity belongs to another package.
		if (!AppStateUtil.isTopActivityInOwnPackage(context)) {
			Logger.debug("PushNotiClickReceiver", "packageName = " + context.getPackageName());
			Logger.debug("PushNotiClickReceiver", "app background");

			// isStartupDone separates an app whose startup has already finished from a cold start
			// through WelcomeActivity.
			if (KexinApp.isStartupDone) {
				Logger.debug("PushNotiClickReceiver", "app running");
				if (msgType.equals("6") || msgType.equals("252")) {
					ChatCallState status = AppDataManager.peekInstance().getNetworkSettings();

					// Any of the four call flags, or a conference, makes the tap a no-op, so a new
					// call never interrupts one in progress.
					boolean isCalling = (status.inCall == true) ||
							(status.inVideoCall == true) ||
							(status.inCallBack == true) ||
							(status.inCallOut == true);
					if (isCalling || status.inConference) {
						Logger.debug("PushNotiClickReceiver", "push call ignored -- in calling");
						return;
					}

					// A type 252 call push is dropped unless the assigned virtual number is
					// usable.
					if (msgType.equals("252")) {
						VirtualNumberHelper vh = new VirtualNumberHelper();
						boolean phoneAssignedToPsw = vh.isUsableNumber(AppDataManager.peekInstance().virtualNumberInfo.assignedNumber);
						if (!phoneAssignedToPsw) {
							Logger.debug("PushNotiClickReceiver", "pstn push call ignored -- phoneAssignedToPsw:"
									+ phoneAssignedToPsw);
							return;
						}
					}

					if (msgType.equals("6")) {
						CallMsgManage.getInstance().remoreCallInvite(meta);
					}
					// hand the pending call over to the sign-in screen
					Intent targetIntent = new Intent();
					PushCallInfo pushCall = new PushCallInfo(msgType, kexinId, meta, true);
					// The call is parked in pendingPush for SignInActivity. CLEAR_TOP brings
					// an existing instance forward instead of stacking a new one.
					AppDataManager.peekInstance().pendingPush = pushCall;
					targetIntent.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					targetIntent.setClass(context, SignInActivity.class);
					context.startActivity(targetIntent);
				} else {
					launchAdActivity(context);
				}

			} else {
				// On a cold start a call push is stored before launch; other types store nothing.
				String packageName = context.getPackageName();
				Logger.debug("PushNotiClickReceiver", "app not running:" + packageName);

				if (msgType.equals("6") || msgType.equals("252")) {
					PushCallInfo pushCall = new PushCallInfo(msgType, kexinId, meta, true);

					AppDataManager.peekInstance().pendingPush = pushCall;
				}

				// The received intent itself is reused, so its extras travel to WelcomeActivity;
				// RESET_TASK_IF_NEEDED resets the app's task when it is brought forward.
				intent.setComponent(new ComponentName(packageName, WelcomeActivity.class.getName()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(intent);
			}

		} else {
			Logger.debug("PushNotiClickReceiver", "app foreground");

			// In the foreground, a tap with no meta does nothing. Otherwise every type, not only
			// calls, is sent to SignInActivity.
			if (meta == null) {
				Logger.debug("PushNotiClickReceiver", "meta empty");
				return;
			}

			if (msgType.equals("6")) {
				CallMsgManage.getInstance().remoreCallInvite(meta);
			}
			Intent targetIntent = new Intent();
			PushCallInfo pushCall = new PushCallInfo(msgType, kexinId, meta, true);
			AppDataManager.peekInstance().pendingPush = pushCall;

            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			targetIntent.setClass(context, SignInActivity.class);
			context.startActivity(targetIntent);
		}
	}

	/**
	 * Opens AdActivity as the launcher entry. It is used when the app has finished startup but is
	 * in the background and the push is not a call.
	 */
	private void launchAdActivity(Context context) {
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setComponent(
				new ComponentName(context.getPackageName(), AdActivity.class.getName()));
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(launchIntent);
	}

}
