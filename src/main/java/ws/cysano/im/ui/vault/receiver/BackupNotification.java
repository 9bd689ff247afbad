/*
 * Posts a one-off "backup completed" notification through the system NotificationManager, using
 * the application context from the shared AppDataManager. In hide mode it uses a blank icon and no
 * title; otherwise it uses the message icon and the app name as title. A tap opens
 * SecretaryListViewActivity only when secretaryAlert is set.
 */
package ws.cysano.im.ui.vault.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;
import ws.cysano.privatecall.R;

/**
 * Show notification about backup completed
 */
public class BackupNotification {
	/**
	 * While true, show() returns without posting anything. Nothing in this class ever sets it.
	 */
	public static boolean backupNotified = false;
	
	public static void show() {
		if(!backupNotified){
			// Display a notification
			AppDataManager appData = AppDataManager.peekInstance();
			// peekInstance may return null, for example before the data manager is created, and
			// then nothing is shown.
			if (appData != null) {
				Context context = appData.getContext();

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(
						Context.NOTIFICATION_SERVICE);
				String title = context.getResources().getString(R.string.Key_6284_backup_completed);

				Notification.Builder builder = new Notification.Builder(context);
				boolean hideMode = SecuritySettings.isHideMode(context);
				if (hideMode) {
					builder = new Notification.Builder(context)
					.setSmallIcon(R.drawable.welcome_blank_icon32)
					.setTicker(title).setWhen(System.currentTimeMillis());

				} else {
					builder = new Notification.Builder(context)
					.setSmallIcon(R.drawable.msg_notification_icon)
					.setTicker(title).setWhen(System.currentTimeMillis());
				}

				Intent notificationIntent = null;
				PendingIntent streamIntent = null;
				// Without secretaryAlert the pending intent stays null, so tapping the
				// notification opens nothing and auto-cancel only dismisses it.
				if (appData.secretaryAlert) {
					notificationIntent = new Intent(context, SecretaryListViewActivity.class);
					notificationIntent.putExtra("fromNotification", true);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					streamIntent = PendingIntent.getActivity(context, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				}

				if (hideMode) {
					builder.setContentTitle(null)
					.setContentText(title)
					.setContentIntent(streamIntent);

				} else {
					String activeStr = context.getString(R.string.cysano);
					builder.setContentTitle(activeStr)
					.setContentText(title)
					.setContentIntent(streamIntent);
				}

				builder.setAutoCancel(true); // remove notification after click
				builder.setDefaults(Notification.DEFAULT_SOUND);

				// The fixed id -1 means each call replaces the previous backup notification
				// instead of stacking a new one.
				notificationManager.notify(-1, builder.getNotification());
			}
		}
	}
	
}
