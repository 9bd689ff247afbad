/*
 * Posts in-app "secretary" messages and schedules the alarms that lead to them. Trigger and send
 * methods check flags and counters kept through PreferenceKeys, then call scheduleAlarm or an
 * add*Alarm helper. Each helper registers an AlarmManager broadcast with action ACTION_SECRETARY,
 * the message type and, for some types, a phone number, gift or name extra. The send*Notice and
 * sendSecretaryMessage methods map a type to string-resource text and store it with
 * SecretaryDao.insertSecretary, returning the row id or -1. The only shared state is rangeStart
 * and rangeEnd: sendBackupCompleted sets them and the type 126 text builders read them.
 */
package ws.cysano.im.ui.chat.secretary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SecretaryDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.VirtualNumberDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.applockmanager.AppLockManager;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.virtualnumber.state.CallPlanUsage;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SecretaryNotifier {
	/**
	 * Backup time range for the type 126 message. sendBackupCompleted sets it, and
	 * sendSecretaryMessage and getSecretaryMessage read it when they build the text. Being plain
	 * static fields, they hold zero unless sendBackupCompleted ran earlier in the same process.
	 */
	private static long rangeStart;
	private static long rangeEnd;

	/**
	 * Maps a message type to the string resource for its action button. Several types share one
	 * label, for example 4, 6, 8 and 125 all give the learn-more text. Types with no button, such
	 * as 101 or 102, give -1, so callers must test for -1 before using the result as a resource
	 * id.
	 */
	public static int getButtonText(int type) {
		int ret;

		switch (type) {
		case 1:
			ret = R.string.secretary_invite;
			break;
		case 2:
		case 3:
			ret = R.string.secretary_to_set;
			break;
		case 4:
		case 6:
		case 8:
		case 125:
			ret = R.string.secretary_learn_more;
			break;
		case 5:
			ret = R.string.secretary_change_settings;
			break;
		case 105:
			ret = R.string.secretary_get_it_now;
			break;
		case 106:
			ret = R.string.secretary_extend_it_now;
			break;
		case 111:
			ret = R.string.secretary_button_enable_now;
			break;
		case 112:
			ret = R.string.secretary_button_block_now;
			break;
		case 109:
		case 110:
		case 113:
			ret = R.string.secretary_refill_now;
			break;
		case 114:
			ret = R.string.secretary_purchase_now;
			break;
		case 115:
		case 117:
			ret = R.string.secretary_msg12_applock_btn;
			break;
		case 116:
		case 118:
			ret = R.string.secretary_msg13_applock_trial_btn;
			break;
		case 120:
			ret = R.string.secretary_send_gift_failed_btn;
			break;
		case 121:
			ret = R.string.private_number_check;
			break;
		case 123:
			ret = R.string.Key_5515_number_failed_choose;
			break;
		case 127:
		case 128:
			ret = R.string.Key_6636_15_secretary_course;
			break;
		default:
			ret = -1;
			break;
		}
		return ret;
	}

	/**
	 * Send secretary message with given type.
	 * 
	 * @return table id (> 0). If business rules reject this request, return -1;
	 */
	public static long sendSecretaryMessage(Context context, int type) {
		// Stays -1 when the context is null or the type has no text, so callers can tell that no
		// record was inserted.
		long ret = -1;

		if (context != null) {
			String message = null;
			Resources res = context.getResources();

			// -1 is the "no text" sentinel here; getSecretaryMessage uses 0 for the same purpose.
			int id = -1;
			switch (type) {
			case 101:
				id = R.string.secretary_msg1_login;
				break;
			case 1:
				id = R.string.secretary_msg2_invite;
				break;
			case 2:
				id = R.string.secretary_msg4_decoy;
				break;
			case 3:
				id = R.string.secretary_msg5_hack;
				break;
			case 6:
				id = R.string.secretary_msg6_notify;
				break;
			case 4:
				id = R.string.secretary_msg7_security;
				break;
			case 102:
				id = R.string.secretary_msg8_vibrate;
				break;
			case 103:
				id = R.string.secretary_msg9_unuse;
				break;
			case 5:
				id = R.string.secretary_msg10_lock;
				break;
			// Type 104 deliberately has no resource text, so nothing is inserted for it.
			case 104:
				id = -1;
				break;
			case 114:
				id = R.string.secretary_buy_premium_feature_to_friend;
				break;
			case 115:
				id = R.string.secretary_msg12_applock_unroot;
				break;
			case 116:
				id = R.string.secretary_msg13_applock_unroot_trial;
				break;
			case 117:
				id = R.string.secretary_msg14_applock_root;
				break;
			case 118:
				id = R.string.secretary_msg15_applock_root_trial;
				break;
			case 121:
				id = R.string.Key_5256_master_password_uncompleted;
				break;
			case 122:
				id = SuperPassword.isSuperPasswordActive() ? R.string.rewrite_Key_5170_set_master_password_done
						: R.string.Key_5170_set_master_password_done;
				break;
			case 8:
				id = R.string.hide_content;
				// Type 8 is suppressed when AppPackageUtil.isCmnApp reports true; the id falls
				// back to -1 and no record is written.
				if (AppPackageUtil.isCmnApp(context)) {
					id = -1;
				}
				break;
			case 125:
				id = R.string.cmn_online_push;
				break;
			case 126:
				id = R.string.Key_6284_backup_completed;
				break;
			case 127:
				id = R.string.Key_6635_15_secretary_before;
				break;
			case 128:
				id = R.string.Key_6637_15_secretary_after;
				break;
			case 129:
				id = R.string.Key_6757;
				break;	
			case 131:
				id = R.string.secretary_credit_card_discount;
				break;
			default:
				break;
			}

			if (-1 != id) {
				message = res.getString(id);
				// The backup message gets a second line from BackupUtils.formatDurationAndSize.
				// Note the argument order is rangeEnd then rangeStart, so it relies on
				// sendBackupCompleted having stored both values first.
				if (126 == type) {
					message += "\n"
							+ BackupUtils.formatDurationAndSize(context,
									rangeEnd, rangeStart);
				}
				ret = SecretaryDao.insertSecretary(context, message,
						3, 0, type, "");
			} else if (124 == type) {
				// legal notice for users in mainland China, has no resource id
				message = "尊敬的CoverMe用户，由于CoverMe的部分功能与中国（大陆）的法律法规有冲突，CoverMe可能会因为网络受到限制而无法正常使用，您可以使用VPN代理解决网络问题，也可以下载并安装“可信——中国（大陆）专版“作为代替。详情请访问www.trusted-edition.example ，对此为您带来的不便，我们深表歉意。";
				// Type 124 has no resource id, so it takes this branch with a fixed literal text
				// and is inserted the same way as the resource-based messages.
				ret = SecretaryDao.insertSecretary(context, message,
						3, 0, type, "");
			}
		}
		// Returns the row id from insertSecretary, or -1 when the context was null or the type
		// matched neither branch.
		return ret;
	}

	/**
	 * Builds the expiry notice for a private number. Type 105 is used for trial numbers and type
	 * 106 for paid plans; any other type returns -1. The text is the resource string formatted
	 * with the display number and the days left.
	 */
	public static long sendVirtualNumberNotice(Context context, int type,
			String phone, String lastDays) {
		long ret = -1;

		if (context != null) {
			String msg = null;
			Resources res = context.getResources();

			int id = -1;
			switch (type) {
			case 105:
				id = R.string.secretary_msg11_virtual_number_trial_last_7_days;

				break;
			case 106:
				id = R.string.secretary_msg11_virtual_number_calling_plan_last_days;
				break;
			default:
				break;
			}
			String phoneFormat = phone;
			// Only the message text uses the formatted number. The raw phone string is what
			// insertSecretary stores with the record.
			phoneFormat = PhoneNumberUtils.formatDisplay(phoneFormat);

			if (-1 != id) {
				// Format arguments are positional: the formatted phone first, then lastDays, for
				// example "+1 555…" and "3".
				msg = res.getString(id, phoneFormat, lastDays);
				ret = SecretaryDao.insertSecretary(context, msg,
						3, 0, type, phone);
			}
		}

		return ret;
	}

	/**
	 * Builds the gift result notice: 119 for success, 120 for failure. Both strings take the gift
	 * name and then the friend name as format arguments. Any other type returns -1.
	 */
	public static long sendGiftNotice(Context context, int type,
			String giftName, String friendName) {
		long ret = -1;
		if (context != null) {
			Resources res = context.getResources();

			int id = -1;
			switch (type) {
			case 119:
				id = R.string.secretary_send_gift_success;
				break;
			case 120:
				id = R.string.secretary_send_gift_failed;
				break;
			default:
				break;
			}

			if (-1 != id) {
				String msg = res.getString(id, giftName, friendName);
				ret = SecretaryDao.insertSecretary(context, msg,
						3, 0, type, "");
			}
		}

		return ret;
	}

	/**
	 * A notice about a private number (such as 109, a call missed for lack of minutes), with the
	 * text getSecretaryMessage gives the type and the number kept with the record. Types with no
	 * text return -1.
	 */
	public static long sendNotice(int type, String phone) {
		// Takes its context from AppDataManager rather than a parameter, so the data manager must
		// already exist.
		Context context = AppDataManager.peekInstance().getContext();
		String msg = getSecretaryMessage(context, type);
		// getSecretaryMessage returns null for types it has no text for (for example 105 or 113),
		// and this is reported as -1 without inserting anything.
		if (msg == null) {
			return -1;
		}
		return SecretaryDao.insertSecretary(context, msg, 3, 0, type, phone);
	}

	/**
	 * Shared by two types whose strings take one argument: 123 for a failed number, and 130 for a
	 * coupon, where the argument is a plan name. Other types return -1.
	 */
	public static long sendNumberFailedNotice(Context context, int type,
			String telNumber) {
		long ret = -1;
		if (context != null) {
			Resources res = context.getResources();

			int id = -1;
			switch (type) {
			case 123:
				id = R.string.Key_5514_number_failed;
				break;
			case 130:
				id = R.string.secretary_coupon_notice;
				break;
			default:
				break;
			}

			if (-1 != id) {
				String msg = res.getString(id, telNumber);
				ret = SecretaryDao.insertSecretary(context, msg,
						3, 0, type, "");
			}
		}

		return ret;
	}

	public static void setSecretarySwitch(Context context, boolean isChecked) {
		if (context != null) {
			// Stored under "SecretarySwitch"; isSecretarySwitchOn reads the same key.
			PreferenceKeys.putBoolean2("SecretarySwitch", isChecked,
                    context);
		}
	}

	/**
	 * Return if secretary function is on.
	 */
	public static boolean isSecretarySwitchOn(Context context) {
		boolean ret;

		// With no context the switch is reported as on, matching the default-true read of the
		// preference.
		if (context == null) {
			ret = true;
		} else {
			ret = PreferenceKeys.getBooleanDefaultTrue("SecretarySwitch", context);
		}

		return ret;
	}

	/**
	 * Schedule an alarm with given type.
	 */
	public static void scheduleAlarm(Context context, int type) {
		// Turns a message type into a delayed broadcast through addAlarm. Types not listed here,
		// such as 8 or 105, are ignored.
		if (context != null) {

			Logger.debug("slm", "alarm type=" + type);

			// Delays by group: 4 and 101 wait two days (172,800,000 ms); 1, 2, 3, 6 and 102 wait
			// one day; the 121–131 group waits one second; 5 and 103 wait 20 s; 114 waits 2 s; the
			// app-lock types 115–118 wait 1 s.
			switch (type) {
			case 4:
			case 101:
				addAlarm(context, type, 2 * 24 * 60 * 60 * 1000);
				break;
			case 1:
			case 2:
			case 3:
			case 6:
			case 102:
				addAlarm(context, type, 24 * 60 * 60 * 1000);
				break;
			case 121:
			case 122:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 129:
			case 131:
				addAlarm(context, type, 1000);
				break;
			case 5:
			case 103: {
				addAlarm(context, type, 20 * 1000);
				break;

			}
			case 114:
				addAlarm(context, type, 2 * 1000);
				break;
			case 115:
			case 116:
			case 117:
			case 118:
				addAlarm(context, type, 1 * 1000);
				break;
			case 104:
				// Type 104 targets a fixed absolute moment. The delay is that moment minus now,
				// and nothing is scheduled once the moment has passed.
				long now = System.currentTimeMillis();

				Date date = new Date(114, 1, 28, 24, 0, 0);
				long delay = date.getTime() - now;
				if (delay > 0) {
					addAlarm(context, type, delay);
				}

				break;

			default:
				break;
			}

		}
	}

	/**
	 * Schedule an alarm with given type for a phone number.
	 */
	private static void scheduleVirtualNumberAlarm(Context context, int type,
			String phone, String lastDays) {
		if (context != null) {
			// Routes every phone-number type it accepts (105, 106, 109–113) to addPhoneAlarm with
			// a 20 s interval. Any other type is dropped silently.
			switch (type) {
			case 105:
			case 106:
				long delayTime = 20 * 1000;
				addPhoneAlarm(context, type, delayTime, phone, lastDays);
				break;
			case 109:
			case 110:
			case 113:
				addPhoneAlarm(context, type, 20 * 1000, phone, lastDays);
				break;

			case 111:
			case 112:
				addPhoneAlarm(context, type, 20 * 1000, phone, lastDays);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Get secretary message specified with given type.
	 */
	public static String getSecretaryMessage(Context context, int type) {
		// Returns the text for a type, or null when the context is null or the type is unknown.
		// Unlike sendSecretaryMessage, it also covers 109–112 and does not suppress type 8.
		String message = null;

		if (context != null) {
			// 0 marks "no resource". Types 105, 106, 113, 119 and 120 fall through here and return
			// null.
			int id = 0;
			switch (type) {
			case 101:
				id = R.string.secretary_msg1_login;
				break;
			case 1:
				id = R.string.secretary_msg2_invite;
				break;
			case 2:
				id = R.string.secretary_msg4_decoy;
				break;
			case 3:
				id = R.string.secretary_msg5_hack;
				break;
			case 6:
				id = R.string.secretary_msg6_notify;
				break;
			case 4:
				id = R.string.secretary_msg7_security;
				break;
			case 102:
				id = R.string.secretary_msg8_vibrate;
				break;
			case 103:
				id = R.string.secretary_msg9_unuse;
				break;
			case 5:
				id = R.string.secretary_msg10_lock;
				break;
			case 109:
				id = R.string.secretary_call_plan_phone_no_remain;
				break;
			case 110:
				id = R.string.secretary_call_plan_sms_no_remain;
				break;
			case 111:
				id = R.string.secretary_msg_not_open_voice_mail_and_in_contacts;
				break;
			case 112:
				id = R.string.secretary_msg_not_open_voice_mail_and_not_in_contacts;
				break;
			case 114:
				id = R.string.secretary_buy_premium_feature_to_friend;
				break;
			case 115:
				id = R.string.secretary_msg12_applock_unroot;
				break;
			case 116:
				id = R.string.secretary_msg13_applock_unroot_trial;
				break;
			case 117:
				id = R.string.secretary_msg14_applock_root;
				break;
			case 118:
				id = R.string.secretary_msg15_applock_root_trial;
				break;
			case 121:
				id = R.string.Key_5256_master_password_uncompleted;
				break;
			case 122:
				id = SuperPassword.isSuperPasswordActive() ? R.string.rewrite_Key_5170_set_master_password_done
						: R.string.Key_5170_set_master_password_done;
				break;
			case 8:
				id = R.string.hide_content;
				break;
			case 125:
				id = R.string.cmn_online_push;
				break;
			case 126:
				id = R.string.Key_6284_backup_completed;
				break;
			case 127:
				id = R.string.Key_6635_15_secretary_before;
				break;
			case 128:
				id = R.string.Key_6637_15_secretary_after;
				break;
			case 129:
				id = R.string.Key_6757;
				break;
			case 131:
				id = R.string.secretary_credit_card_discount;
				break;
			default:
				break;
			}
			
			if (0 != id) {
				message = context.getResources().getString(id);
			}
			
			// Type 124 replaces any text with the fixed literal. Type 126 appends the backup
			// duration and size directly after the resource text, with no line break.
			if (124 == type) {
				message = "尊敬的CoverMe用户，由于CoverMe的部分功能与中国（大陆）的法律法规有冲突，CoverMe可能会因为网络受到限制而无法正常使用，您可以使用VPN代理解决网络问题，也可以下载并安装“可信——中国（大陆）专版“作为代替。详情请访问www.trusted-edition.example ，对此为您带来的不便，我们深表歉意。";
			} else if (126 == type){
				message += BackupUtils.formatDurationAndSize(context, rangeEnd, rangeStart);
			}
		}

		return message;
	}

	/**
	 * Add an alarm with given type and interval time in milliseconds.
	 */
	private static void addAlarm(Context context, int type, long interval) {

		// The broadcast carries only the type; the receiver uses it to decide which message to
		// post.
		Intent intent = new Intent("ACTION_SECRETARY");
		intent.putExtra("type", type);
		intent.setPackage(context.getPackageName());
		Logger.debug("slm", "addalarm type=" + type);
		// The type is the request code and FLAG_UPDATE_CURRENT is used. Scheduling the same type
		// again reuses the same PendingIntent, so the new trigger time replaces the old one
		// instead of adding a second alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();

		// Trigger time is now + interval + 2×type ms. For type 101 with two days this is
		// 172,800,000 + 202 ms, so types sharing an interval still fire a few milliseconds apart.
		calendar.setTimeInMillis(System.currentTimeMillis() + interval + type
				* 2);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device; the alarm is delivered at the
		// next wake-up after the trigger time.
		alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),
				pendingIntent);
	}

	/**
	 * Add a one-shot alarm with given type for a phone number.
	 */
	private static void addPhoneAlarm(Context context, int type,
			long interval, String phone, String lastDays) {
		// Adds the phone number and the days-left text as extras, so the receiver can build the
		// per-number notice.
		Intent intent = new Intent("ACTION_SECRETARY");
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", type);
		intent.putExtra("phoneNumber", phone);
		intent.putExtra("lastDays", lastDays);
		Logger.debug("slm", "addalarm type=" + type + " phoneNumber = " + phone);
		// Uses FLAG_ONE_SHOT with the type as request code, so the PendingIntent can be sent only
		// once.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type,
				intent, PendingIntent.FLAG_ONE_SHOT);

		long intervalTemp = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, intervalTemp, pendingIntent);
	}

	private static void addGiftAlarm(Context context, int type,
			long interval, String giftName, String friendName) {

		// Carries the gift and friend names as extras for the type 119 or 120 notice built by
		// sendGiftNotice.
		Intent intent = new Intent("ACTION_SECRETARY");
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", type);
		intent.putExtra("giftName", giftName);
		intent.putExtra("friendName", friendName);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type,
				intent, PendingIntent.FLAG_ONE_SHOT);

		long intervalTemp = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, intervalTemp, pendingIntent);
	}

	private static void addNameAlarm(Context context, int type,
			long interval, String telNumber) {

		// The single string extra "nameParams" holds either a phone number (type 123) or a plan
		// name (type 130).
		Intent intent = new Intent("ACTION_SECRETARY");
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", type);
		intent.putExtra("nameParams", telNumber);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type,
				intent, PendingIntent.FLAG_ONE_SHOT);

		long intervalTemp = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, intervalTemp, pendingIntent);
	}

	public static void cancelAlarm(Context context, int type) {
		// A null context falls back to the AppDataManager context, so cancelling needs no caller
		// context.
		if (null == context) {

			context = AppDataManager.peekInstance().getContext();
		}

		// The action, package and request code must match those used by addAlarm; extras are not
		// part of PendingIntent matching, so this finds the pending alarm of that type.
		Intent intent = new Intent("ACTION_SECRETARY");
		intent.putExtra("type", type);
		intent.setPackage(context.getPackageName());
		Logger.debug("slm", "cancelalarm type=" + type);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context.getApplicationContext(), type, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Notify the [add decoy] have been run.
	 */
	public static void markDecoyAdded(Context context) {
		// Once set, shouldSendDecoyReminder returns false for good.
		if (context != null) {
			PreferenceKeys.putBoolean2("SecretaryAddDecoy", true,
                    context);
		}
	}

	public static void triggerDecoyReminder(Context context) {
		// Checking shouldSendDecoyReminder also updates its day counter, so each call here counts
		// toward the limit.
		if (context == null || false == shouldSendDecoyReminder(context)) {
			return;
		}

		scheduleAlarm(context, 2);
	}

	/**
	 * Should send 'decoy' reminder or not.
	 */
	private static boolean shouldSendDecoyReminder(Context context) {
		// Counts days of use at most once per 24 h and returns true only on the call that raises
		// the count to 5. For example, with calls on days 0 to 5, day 0 stores the time, days 1–5
		// raise the count to 1…5, and day 5 returns true. After that the count stays at 5 and it
		// never fires again.
		boolean result = false;

		boolean hasDecoy = PreferenceKeys.getBooleanDefaultFalse(
				"SecretaryAddDecoy", context);
		if (!hasDecoy) {
			int count = PreferenceKeys.getInt2(
					"SecretaryCountForDecoy", context);
			if (count < 5) {

				long time = PreferenceKeys.getLong2(
						"SecretaryLastTime4Decoy", context);
				long current = System.currentTimeMillis();
				// The first call only records a start time and does not count.
				if (0 == time) {
					PreferenceKeys.putLong2(
							"SecretaryLastTime4Decoy", current,
							context);
				} else if (current - time >= 1 * 24 * 60 * 60 * 1000) {
					count += 1;
					Logger.debug("slm", "SECRETARY_COUNT_FOR_DECOY count=" + count);
					PreferenceKeys.putLong2(
							"SecretaryLastTime4Decoy", current,
							context);
					PreferenceKeys.putInt2(
							"SecretaryCountForDecoy", count,
							context);

					// Only the exact fifth increment triggers; later calls fail the count < 5
					// test.
					if (count == 5) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Notify the [security level] have been modified in setting.
	 */
	public static void setSecurityLevelChanged(Context context) {
		if (context != null) {
			PreferenceKeys.putBoolean2(
                    "SecretarySecurityLevelChange", true, context);
		}
	}

	/**
	 * Should send security message count or not, if reach 10, send message
	 */
	private static boolean checkSecurityMessageCount(Context context) {
		// Counts calls until the tenth and returns true only on that call, unless the user already
		// changed the security level. At 10 the counter stops, so the reminder can fire at most
		// once.
		boolean result = false;

		boolean securityLevelChanged = PreferenceKeys.getBooleanDefaultFalse(
                "SecretarySecurityLevelChange", context);
		if (!securityLevelChanged) {
			int count = PreferenceKeys.getInt2(
                    "SecretarySendMessageCount", context);
			if (count < 10) {
				count += 1;
				PreferenceKeys.putInt2(
                        "SecretarySendMessageCount", count,
						context);

				if (count == 10) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Trigger 'security' reminder.
	 */
	public static void triggerSecurityReminder() {
		// Uses the AppDataManager context. If a reminder is due, type 4 is scheduled two days out.
		AppDataManager dataManger = AppDataManager.peekInstance();
		Context context = dataManger.getContext();

		if (checkSecurityMessageCount(context)) {
			scheduleAlarm(context, 4);

		}
	}

	/**
	 * Should send 'vibrate' reminder or not.
	 */
	private static boolean shouldSendVibrateReminder(Context context) {
		// Same day-counting scheme as the decoy check, but with a limit of 3. It returns true on
		// the third day, counted at least 24 h after the previous one, unless setVibrated was
		// called.
		boolean result = false;

		boolean hasVibrated = PreferenceKeys.getBooleanDefaultFalse(
                "SecretaryVibrated", context);
		if (!hasVibrated) {
			int count = PreferenceKeys.getInt2(
                    "SecretaryCountForVibrate", context);
			if (count < 3) {

				long time = PreferenceKeys.getLong2(
                        "SecretaryLastTime4Vibrate", context);
				long current = System.currentTimeMillis();
				if (0 == time) {
					PreferenceKeys.putLong2(
                            "SecretaryLastTime4Vibrate", current,
							context);
				} else if (current - time >= 24 * 60 * 60 * 1000) {
					count += 1;
					Logger.debug("slm", "SECRETARY_COUNT_FOR_VIBRATE count="
							+ count);
					PreferenceKeys.putLong2(
                            "SecretaryLastTime4Vibrate", current,
							context);
					PreferenceKeys.putInt2(
                            "SecretaryCountForVibrate", count,
							context);

					if (count == 3) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	public static void setVibrated(Context context) {
		if (context != null) {
			PreferenceKeys.putBoolean2("SecretaryVibrated", true,
                    context);
		}
	}

	/**
	 * Each call advances the vibrate day counter; the reminder itself is type 102, delivered one
	 * day later.
	 */
	public static void triggerVibrateReminder() {
		AppDataManager dataManger = AppDataManager.peekInstance();
		Context context = dataManger.getContext();

		if (shouldSendVibrateReminder(context)) {
			scheduleAlarm(context, 102);
		}
	}

	/**
	 * Stores each login time. If the gap since the previous login exceeds 25 days, it schedules
	 * type 103 20 s later. The very first call only stores the time.
	 */
	public static void recordLoginTime(Context context) {
		if (context != null) {
			long lastTime = PreferenceKeys.getLong2("SecretaryLastLoginTime",
                    context);
			long current = System.currentTimeMillis();
			if (0 == lastTime) {
				PreferenceKeys.putLong2("SecretaryLastLoginTime", current,
                        context);
			} else {
				// The long literal 25l avoids int overflow: 25×24×60×60×1000 = 2,160,000,000,
				// which is above Integer.MAX_VALUE (2,147,483,647).
				if (current - lastTime > 25l * 24 * 60 * 60 * 1000) {
					scheduleAlarm(context, 103);
				}

				PreferenceKeys.putLong2("SecretaryLastLoginTime", current,
                        context);
			}
		}
	}

	public static void recordFirstLoginTime(Context context) {
		// Uses SettingDao instead of PreferenceKeys, and writes only when no value exists yet, so
		// the first recorded login time is never overwritten.
		long firstTime = SettingDao.getLongSetting(
                "SecretaryFirstLoginTime", context);
		if (0 == firstTime) {
			firstTime = System.currentTimeMillis();

			SettingDao.saveSetting("SecretaryFirstLoginTime",
					firstTime, context);
		}
	}

	public static void setAutoLockScreen() {
		AppDataManager dataManger = AppDataManager.peekInstance();
		Context context = dataManger.getContext();
		// Sets the same flag triggerAutoLockReminder checks, so calling this first stops that
		// reminder from being scheduled.
		PreferenceKeys.putBoolean2("SecretaryAutoLockScreen", true,
                context);
	}

	public static void triggerAutoLockReminder() {
		AppDataManager dataManger = AppDataManager.peekInstance();
		Context context = dataManger.getContext();
		boolean hasAutoLock = PreferenceKeys.getBooleanDefaultFalse(
                "SecretaryAutoLockScreen", context);
		// The flag is written before scheduling, so only the first call ever schedules the type 5
		// reminder, which is sent 20 s later.
		if (!hasAutoLock) {
			PreferenceKeys.putBoolean2("SecretaryAutoLockScreen",
					true, context);

			scheduleAlarm(context, 5);
		}
	}

	/**
	 * Trigger first many reminders for first use of app.
	 */
	public static void triggerFirstUseReminders(Context context) {
		if (context == null) {
			return;
		}

		boolean hasShown = PreferenceKeys.getBooleanDefaultFalse(
                "SecretaryOneTimeInvoke", context);
		// Runs once per install data: it schedules type 101 two days out and type 1 one day out.
		if (!hasShown) {
			PreferenceKeys.putBoolean2("SecretaryOneTimeInvoke", true,
                    context);
			scheduleAlarm(context, 101);
			scheduleAlarm(context, 1);
		}
	}

	public static void triggerOnlinePush(Context context) {
		// Schedules type 125 one second out and records the onlineSecretaryKey setting as true.
		scheduleAlarm(context, 125);
		SettingDao.saveSetting(PreferenceKeys.onlineSecretaryKey, true, context);
	}

	public static void triggerFriendNotify() {
		AppDataManager dataManger = AppDataManager.peekInstance();
		Context context = dataManger.getContext();

		// Each call counts one received message; the type 6 reminder is scheduled one day out on
		// the tenth call.
		if (shouldSendFriendNotify(context)) {
			scheduleAlarm(context, 6);
		}
	}

	public static void setFriendNotify(Context context) {
		if (context != null) {
			PreferenceKeys.putBoolean2("SecretarySetFriendNotify", true,
                    context);
		}
	}

	/**
	 * Returns true only on the call that raises "SecretaryReceiveMsgCnt" to 10, and never once
	 * setFriendNotify has been called.
	 */
	private static boolean shouldSendFriendNotify(Context context) {
		boolean result = false;

		boolean hasSet = PreferenceKeys.getBooleanDefaultFalse(
                "SecretarySetFriendNotify", context);
		if (!hasSet) {
			int count = PreferenceKeys.getInt2("SecretaryReceiveMsgCnt",
					context);
			if (count < 10) {
				count += 1;
				PreferenceKeys.putInt2("SecretaryReceiveMsgCnt", count,
						context);

				if (count == 10) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Walks the numbers from VirtualNumberDao.listByAuthority and schedules expiry notices at most
	 * once per 24 h per number. The value from getStartTime is treated as the last alarm time: -1
	 * means the number is finished, and 0 means it was never alerted.
	 */
	public static void checkVirtualNumberAlarms(Context context) {
		if (context == null) {
			return;
		}
		ArrayList<CallPlanUsage> virtualNumberList = VirtualNumberDao
				.listByAuthority();
		long currentTime = System.currentTimeMillis();

		for (CallPlanUsage currentUsage : virtualNumberList) {
			long previousAlarmTime = currentUsage.getStartTime();
			String number = currentUsage.getPhone();
			if (-1 != previousAlarmTime) {
				// Checks again when no alarm was ever recorded or the last one is more than 24 h
				// old.
				if (0 == previousAlarmTime
						|| currentTime - previousAlarmTime > 24 * 60 * 60 * 1000) {
					PhoneBean currentNumber = PrivateNumberTableOperation
							.getFirstPhoneBean(AppDataManager.peekInstance()
									.getCurrentUserId()
									+ "", number);
					if (null != currentNumber) {
						int leftDays = DateUtil
								.millisToDays(currentNumber.expireTime);
						// With 1 to 7 days left, payType 1 gives trial notice 105 and any other
						// pay type gives 106. For example, 3 days on a trial sends type 105 with
						// "3". A result of exactly 0 days sends nothing.
						if (leftDays <= 7 && leftDays > 0) {
							int secMessageType = -1;
							if (1 == currentNumber.payType) { // trial user
								secMessageType = 105;
							} else {
								secMessageType = 106;
							}
							scheduleVirtualNumberAlarm(context,
									secMessageType, number, leftDays + "");
							// Storing the current time holds back the next reminder for this
							// number for at least 24 h.
							VirtualNumberDao.updateColumn(
									"virtualNumberPreviousAlarmTime",
									currentTime + "", number);
						}

						// An expired number gets type 113 and is then marked -1, so it is skipped
						// on every later pass.
						if (leftDays < 0) {
							scheduleVirtualNumberAlarm(context,
									113, number,
									leftDays + "");
							VirtualNumberDao.updateColumn(
									"virtualNumberPreviousAlarmTime", "-1",
									number);
						}

					} else {
						Logger.info("addVirtualNumberTrialLast7DaysAlarm",
								"not alarm . phoneNumber = " + number
										+ " bean is null");
					}

				}
			}

		}

	}

	public static void sendSecretaryNoticeWithPhone(Context context, int type,
			String phone) {
		if (context == null) {
			return;
		}
		// The phone alarm gets an empty days text; only 105 and 106 use that value.
		scheduleVirtualNumberAlarm(context, type, phone, "");
	}

	public static void notifyCallPlanRemain(int type, String phone) {
		AppDataManager instance = AppDataManager.peekInstance();
		if (null == instance) {
			return;
		}
		Context context = instance.getContext();
		// Only type 109 is acted on; other types passed here do nothing.
		if (109 == type) {
			sendSecretaryNoticeWithPhone(context, 109, phone);
		}

	}

	public static void notifyVoiceMailState(String number, int secretaryType) {
		AppDataManager instance = AppDataManager.peekInstance();

		if (null == instance) {
			return;
		}
		// Only the two voice-mail types are scheduled; they differ only in which resource text
		// getSecretaryMessage picks.
		if (111 == secretaryType
				|| 112 == secretaryType) {
			Context context = instance.getContext();

			scheduleVirtualNumberAlarm(context, secretaryType, number, "");
		}

	}

	public static void triggerPremiumFriendReminder(Context context) {
		AppDataManager instance = AppDataManager.peekInstance();

		if (null == instance) {
			return;
		}
		// The premium-to-friend reminder (114) is scheduled only when the user has at least one
		// friend. It uses the caller's context, not the data manager's.
		if (instance.getFriends().size() > 0) {
			scheduleAlarm(context, 114);
		}

	}

	public static void sendGiftResult(String giftName, long friendUserId,
			boolean isSuccess, Context context) {
		// Falls back to an empty friend name when the friend is not found or has no name, so the
		// format argument is never null from this path.
		String friendName = "";
		Friend friend = AppDataManager.peekInstance().getFriends().getFriendById(friendUserId);
		if (null != friend && false == StringUtil.isEmpty(friend.getName())) {
			friendName = friend.getName();
		}
		if (isSuccess) {
			addGiftAlarm(context,
					119, 500,
					giftName, friendName);
		} else {
			addGiftAlarm(context, 120,
					500/* 0.5 second */, giftName, friendName);
		}
	}

	/**
	 * secretary message for Master Password uncompleted operation
	 */
	public static void triggerMasterPasswordUncompleted(Context context) {
		// Type 121 is sent after a one-second delay; there is no precondition check.
		scheduleAlarm(context,
				121);

	}

	public static void triggerMasterPasswordNotSet(Context context) {
		// Scheduled only while the super password is not enabled. The text chosen later depends on
		// isSuperPasswordActive at the time it is built.
		if (!SuperPassword.isSuperPasswordEnabled()) {
			scheduleAlarm(context,
					122);
		}
	}

	public static void sendBackupCompleted(Context context, long start, long end) {
		// The range must be stored before scheduling, because the type 126 text is built later
		// from these static fields.
		rangeStart = start;
		rangeEnd = end;
		scheduleAlarm(context,
				126);
	}
	
	public static void sendNumberFailed(Context context, String telNumber) {
		// Type 123 carries the number in the "nameParams" extra, which sendNumberFailedNotice
		// formats into its text.
		addNameAlarm(context,
				123,
				1000, telNumber);
	}
	
	public static void sendLegalNotice(Context context) {
		// The legal notice (124) is sent after one second and uses the fixed literal text, not a
		// resource.
		scheduleAlarm(context, 124);
	}
	
	public static void sendSecretaryAfter(Context context) {
		// Type 128 is sent after one second; its button uses the same course label as type 127.
		scheduleAlarm(context, 128);
	}

	public static void sendSecretaryTip(Context context) {
		// Type 129 is sent after one second and has no button label in getButtonText.
		scheduleAlarm(context, 129);
	}

	/**
	 * After a premium purchase, tells how to use the app lock: type 117 on a rooted device, else 115.
	 */
	public static void sendPremiumNotice(Context context) {
		if (AppLockManager.isRooted(context)) {
			scheduleAlarm(context, 117);
		} else {
			scheduleAlarm(context, 115);
		}
	}

	/**
	 * The order of a plan failed but left a coupon: type 130 with the plan name.
	 */
	public static void sendCouponNotice(Context context, String planName) {
		// Reuses the name alarm path, so the plan name travels in "nameParams" just as a failed
		// phone number does for type 123.
		addNameAlarm(context, 130, 1000, planName);
	}

	public static void notifyCreditCardDiscount(Context context) {
		// Type 131 is sent after one second; getButtonText gives it no button.
		scheduleAlarm(context, 131);
	}
}
