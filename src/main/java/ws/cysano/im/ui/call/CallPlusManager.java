/*
 * Holds a lazily created shared instance with public fields for the current call screen, plus a
 * static duration formatter. setupPendingIntent turns a type string into a PendingIntent that
 * opens the matching call activity.
 */
package ws.cysano.im.ui.call;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.util.Logger;

public class CallPlusManager {
	private static CallPlusManager instance;

	public String type;

	public PendingIntent pendingIntent;
	public static String callType;
	public String label;
	private static Friend friend;

	public static void setFriend(Friend _friend) {
		friend = _friend;
	}

	/**
	 * Return the single shared instance of CallPlusManager
	 */
	public static synchronized CallPlusManager getInstance() {
		if (instance == null)
			instance = new CallPlusManager();
		return instance;
	}

	/**
	 * Convert the time of talking to 00:00 format
	 * 
	 * @return the time of talking
	 */

	public static String formatDuration(long duration) {
		long second = 0;
		long minute = 0;
		long hour = 0;
		long temp = 0;
		String secondStr = "";
		String minuteStr = "";
		String hourStr = "";
		// Durations over 3600 seconds use hh:mm:ss. For example, 3725 gives hour 1, remainder 125,
		// minute 2, second 5, which formats as "01:02:05".
		if (duration > 3600) {
			hour = duration / 3600;
			temp = duration % 3600;
			if (temp != 0) {
				if (temp >= 60) {
					minute = temp / 60;
					if (temp % 60 != 0) {
						second = temp % 60;
					}
				} else {
					second = temp;
				}
			}
			if (hour < 10) {
				hourStr = "0" + String.valueOf(hour);
			} else {
				hourStr = String.valueOf(hour);
			}
			if (minute < 10) {
				minuteStr = "0" + String.valueOf(minute);
			} else {
				minuteStr = String.valueOf(minute);
			}
			if (second < 10) {
				secondStr = "0" + String.valueOf(second);
			} else {
				secondStr = String.valueOf(second);
			}

			return hourStr + ":" + minuteStr + ":" + secondStr;
		} else {
			// 3600 or less uses mm:ss. For example, 59 gives "00:59", and exactly 3600 gives
			// "60:00".
			minute = duration / 60;
			if (duration % 60 != 0) {
				second = duration % 60;
			}
			if (minute < 10) {
				minuteStr = "0" + String.valueOf(minute);
			} else {
				minuteStr = String.valueOf(minute);
			}
			if (second < 10) {
				secondStr = "0" + String.valueOf(second);
			} else {
				secondStr = String.valueOf(second);
			}
			return minuteStr + ":" + secondStr;
		}
	}

	public void setupPendingIntent(String type) {
		Intent intent = new Intent();
		Logger.log("CallPlusManager", "type=" + type);
		// "call" opens CallActivity and "receivecall" opens ReceiveCallActivity. Any other value
		// opens RemoteAnswerCallActivity. type must not be null. The intent is built on the app's
		// context, which every call screen shares.
		Context context = AppDataManager.peekInstance().getContext();
		if (type.equals("call")) {
			intent.setClass(context, CallActivity.class);
		} else if (type.equals("receivecall")) {
			intent.setClass(context, ReceiveCallActivity.class);
		} else {
			intent.setClass(context, RemoteAnswerCallActivity.class);
		}
		// Request code 0 and FLAG_UPDATE_CURRENT mean that a later call for the same activity
		// updates the existing PendingIntent instead of adding a new one.
		pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
