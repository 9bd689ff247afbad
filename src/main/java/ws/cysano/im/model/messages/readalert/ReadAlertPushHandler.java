/*
 * Handles incoming pushes of message type 40. handlePush resolves the sender's authority state and
 * shows a system notification when the app is in the foreground or the state is active and the
 * authority state allows it. It then marks the sender's chat group of type 0 so the alert counts
 * as shown. showReadAlertNotification builds the text, icon, sound and click intent from the
 * friend's notification settings and hide mode. clearReadAlertShown resets the marker, which is
 * written to the group's data6 column as "1" or "0".
 */
package ws.cysano.im.model.messages.readalert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.gesture.ChatSettings;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.push.PushMessageFormatter;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.message.ChatReceiveState;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ReadAlertPushHandler {

	public static void handlePush(Context context, IncomingMessage incomingMessage,
			IJucoreServiceCallback callback) {
		int enumMsgType = incomingMessage.msg.enumMsgType;
		Logger.log("ReadAlertPushMessageIn", "test enumMsgType-->" + enumMsgType
				+ "msgSubType-->"	+ incomingMessage.msg.msgSubType);

		switch (enumMsgType) {
		case 40:
			// A sender id of 0 ends handling with no notification and no marker.
			long authorityIDLng = incomingMessage.fromUser.userID;
			if (0 == authorityIDLng) {
				break;
			}

			ChatReceiveState mReceiveState = new ChatReceiveState();
			mReceiveState.resolveAuthority(authorityIDLng, context);
			// resolveAuthority fills authorityId and authorityState. An authorityId of -1 or 0
			// leads only to a log line.
			if ((-1 != mReceiveState.authorityId) && (mReceiveState.authorityId != 0)) {
				boolean isRunningForeground = AppStateUtil.isAppRunningForeground(
						context, "ReadAlertPushMessageIn");
								
				boolean isScreenTurnedOn = AppStateUtil.isStateActive();
				int showID = mReceiveState.authorityState;
				// 1 once a notification has been shown for this message, else 0
				int receiveMesState = 0;

				// A notification needs the app in the foreground or the state active, plus an
				// authorityState of 0, 1 or -1. For example, state 2 with the app in the
				// foreground shows nothing.
				if ((isRunningForeground || isScreenTurnedOn) && ((0 == showID) || (1 == showID) || (-1 == showID))) {
					showReadAlertNotification(context, authorityIDLng, incomingMessage);	
					receiveMesState = 1;
				}

				// The marker is also set without a notification when msgFlag is 16, so that flag
				// alone is enough to record the alert.
				if ((16L == incomingMessage.msgFlag)|| receiveMesState > 0) {
					setReadAlertShown(authorityIDLng, context);
				}
			} else {
				Logger.log("ReadAlertPushMessageIn", "authorityId = -1,0");
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Looks up the friend by user id, honours the per-friend notification setting, and posts one
	 * notification whose id is the friend's kID cast to int, so a newer alert for the same friend
	 * replaces the older one. Nothing is shown if the data manager or friend is missing or the
	 * text ends up empty.
	 */
	public static void showReadAlertNotification(Context context, long authorityIdLong,
			IncomingMessage incomingMessage) {
		AppDataManager mAppDataManager = AppDataManager.peekInstance();
		if (mAppDataManager != null) {
			Friend mFriend = mAppDataManager.getFriends().findByUserId(authorityIdLong);
			if (mFriend != null) {
				if (isNotificationBlocked(mFriend.kID)) {

					return;
				}
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				NotificationSettings mNotificationSettings = new NotificationSettings();
				ChatSettings settings = mNotificationSettings.getNotificationConfig(
						mFriend.kID + "",
						2);
				String notification = "";
				if (settings != null) {
					// A null or "default" custom text falls back to the localized string filled
					// with the friend's name and passed through PushMessageFormatter; any other
					// text is used as is. Missing settings take the same fallback.
					if (settings.notificationText == null || "default".equals(settings.notificationText)) {
						notification = context.getResources().getString(
								R.string.Key_5016_received_push_switch,
								mFriend.getName());
						notification = PushMessageFormatter.formatMessage(
								context, notification, "Key_5016");
					} else {
						notification = settings.notificationText;
					}
				} else {
					notification = context.getResources().getString(
							R.string.Key_5016_received_push_switch,
							mFriend.getName());
					notification = PushMessageFormatter.formatMessage(
							context, notification, "Key_5016");
				}

				if (!StringUtil.isEmpty(notification)) {
					String tickerMessage = PushMessageFormatter
							.getTickerText(context, notification);
					Notification.Builder mBuilder = null;
					boolean hideMode = SecuritySettings.isHideMode(context);
					// Hide mode uses the blank icon and later leaves the title null, so only the
					// ticker text is shown.
					if (hideMode) {
						// hide mode uses the blank icon and no title
						mBuilder = new Notification.Builder(context)
								.setSmallIcon(R.drawable.welcome_blank_icon32)
								.setTicker(tickerMessage)
								.setWhen(System.currentTimeMillis());
					} else {
						mBuilder = new Notification.Builder(context)
								.setSmallIcon(R.drawable.welcome_icon32)
								.setTicker(tickerMessage)
								.setWhen(System.currentTimeMillis());
					}
					Intent resultIntent = new Intent(context,
							EmptyActivity.class);
					// The data URI is the decimal user id. Intent equality includes the data, so
					// request code 0 with FLAG_UPDATE_CURRENT still keeps the pending intents of
					// different senders apart.
					resultIntent.setData(
							Uri.parse("" + authorityIdLong));
					resultIntent.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent resultPendingIntent = PendingIntent
							.getActivity(
									context,
									0,
									resultIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
					if (hideMode) {
						mBuilder.setContentTitle(null)
								.setContentText(tickerMessage)
								.setContentIntent(resultPendingIntent);
					} else {
						mBuilder.setContentTitle(
								context.getResources().getString(
										R.string.cysano))
								.setContentText(tickerMessage)
								.setContentIntent(resultPendingIntent);
					}

					mBuilder.setAutoCancel(true);
					// With msgFlag 16 no sound is set. Otherwise, missing settings or a soundId of
					// 0 use the default sound, and any other id uses its custom URI.
					if ((16L != incomingMessage.msgFlag)) { 
						if (settings == null || settings.soundId == 0) {
							mBuilder.setDefaults(Notification.DEFAULT_SOUND);
						} else {
							mBuilder.setSound(PushMessageFormatter
									.getSoundUri(context,
											settings.soundId));
						}
					}
					mNotificationManager.notify((int) mFriend.kID,
							mBuilder.getNotification());
				}
			}
		}
	}

	/**
	 * Uses the friend id as a string with category 2, the same key and category as the text
	 * lookup.
	 */
	private static boolean isNotificationBlocked(long authorityId) {
		NotificationSettings mNotificationSettings = new NotificationSettings();
		boolean notificationFlag = mNotificationSettings.needNotification(
				"" + authorityId,
				2);

		return !notificationFlag;
	}

	/**
	 * Writes "1" only when the group exists and its flag is 0, so repeated alerts do not rewrite
	 * the row.
	 */
	private static void setReadAlertShown(long authorityIDLng, Context context) {
		ChatGroup chatGroup = ChatGroupDao.getChatGroupByGroupIdAndType(
				context, authorityIDLng, 0);
		if (chatGroup != null) {
			if (chatGroup.isReadAlertReceivedShow == 0) {
				ChatGroupDao.updateStringField(context,
						chatGroup.id, "1",
						"data6");
			}
		}
	}

	/**
	 * Counterpart of setReadAlertShown; it passes a null context to the DAO and writes "0" only
	 * when the flag is currently 1.
	 */
	public static void clearReadAlertShown(long authorityIDLng) {
		ChatGroup chatGroup = ChatGroupDao.getChatGroupByGroupIdAndType(
				null, authorityIDLng, 0);
		if (chatGroup != null) {
			if (1 == chatGroup.isReadAlertReceivedShow) {
				ChatGroupDao.updateStringField(null, chatGroup.id,
						"0", "data6");
			}
		}
	}

}
