/*
 * Static helpers for phone actions: calling through the system or the app's own call screens, and
 * sending SMS with SmsManager or handing a draft to an SMS app. Others open the app's chat screen
 * for groups, virtual numbers and plain numbers, and resolve a Country from SIM, network, locale
 * and language. Most methods build an Intent whose extras the receiving activity reads, so extra
 * names and values such as groupType must match what that activity expects. Country lookups
 * reparse the bundled country_code XML on each call. The static simSelectionEnabled flag is passed
 * to the number picker and read by callPhoneBean.
 */
package ws.cysano.im.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.call.CallActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.privatecall.R;

public class PhoneUtil {
	// sim switch
	public static boolean simSelectionEnabled = false;

	/**
	 * Start local phone.
	 * 
	 * @param number
	 */
	public static void confirmCallWithSim(final Context context,
			final String number) {
		// confirm dialog
		MessageDialog dialog = new MessageDialog(context);
		dialog.setTitle(R.string.info);
		dialog.setMessage(R.string.contact_call_use_sim_number_tip);
		// The call is placed only from the yes button.
		dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// call activity
				callNumber(context, number);
			}
		});
		dialog.setNegativeButton(R.string.no, null);
		dialog.show();
	}

	public static void callNumber(Context context, String number) {
		// ACTION_CALL dials at once without a confirmation screen and needs the CALL_PHONE
		// permission. The number is appended as is, so 5550100 becomes tel:5550100.
		Uri uri = Uri.parse("tel:" + number);
		Intent intent = new Intent(Intent.ACTION_CALL, uri);
		context.startActivity(intent);
	}

	public static void sendSmsIntent(Context context, String number) {
		// An empty number returns before any Intent is built.
		if (StringUtil.isEmpty(number)) {
			return;
		}

		try {
			// ACTION_SENDTO with smsto: opens the user's SMS app on a draft to this number. A
			// failure, such as no app to handle it, is logged rather than thrown.
			Uri uri = Uri.parse("smsto:" + number);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.error("sms", "exception:" + e.getCause());
		}

		return;
	}

	public static void sendTextSms(String phoneNum, String msg, long id,
			Context context) {

		SmsManager manager = SmsManager.getDefault();

		// This PendingIntent is the sent-status callback, and it carries the message id in the id
		// extra. A receiver for this action can then match the result to the stored message.
		Intent sentIntent = new Intent("SMS_DELIVERED");
		sentIntent.putExtra("id", id);

		// FLAG_CANCEL_CURRENT cancels any earlier matching pending intent before creating this
		// one, so its extras carry this call's id.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				sentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Text longer than 70 characters, the one-part limit for UCS-2 text, is split with
		// divideMessage. Each part is then sent separately with the same callback.
		if (msg.length() > 70) {
			ArrayList<String> msgs = manager.divideMessage(msg);
			for (String msgTxt : msgs) {
				try {
					manager.sendTextMessage(phoneNum, null, msgTxt, sentPI,
							null);
				} catch (IllegalArgumentException e) {
					Logger.debug("SmsManager", "send long sms msg FAILED!");
				}
			}
		} else {
			try {
				manager.sendTextMessage(phoneNum, null, msg, sentPI, null);
			} catch (IllegalArgumentException e) {
				Logger.debug("SmsManager", "send short sms msg FAILED!");
			}
		}
	}

	/**
	 * Send sms message from background by system SmsManager
	 * 
	 * @param phoneList
	 * @param msg
	 * @param context
	 */
	public static void sendMessageToNumbers(List<String> phoneList, String msg,
			Context context) {

		// Returns without sending when the context, list or message is missing, or when the list
		// is empty.
		if (context == null || phoneList == null || phoneList.isEmpty()
				|| msg == null) {
			return;
		}
		SmsManager manager = SmsManager.getDefault();
		String intentAction = "send_message_on_background";
		Intent intent = new Intent(intentAction);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);

		if (pendingIntent == null) {
			return;
		}
		if (manager == null) {
			return;
		}

		// Null or blank recipients are skipped. Each recipient gets its own split, and any
		// Throwable is logged so the remaining recipients are still tried.
		for (String toPhone : phoneList) {
			if (toPhone == null || StringUtil.isEmpty(toPhone.trim())) {
				continue;
			}
			try {
				ArrayList<String> divides = manager.divideMessage(msg);
				for (String msgTxt : divides) {
					// Empty parts from divideMessage are not sent.
					if (!StringUtil.isEmpty(msgTxt)) {
						manager.sendTextMessage(toPhone, null, msgTxt,
								pendingIntent, null);
					}
				}
			} catch (Throwable throwable) {
				Logger.debug("sendMessage", throwable.getLocalizedMessage());
			}
		}
	}

	/**
	 * 调用系统接口发送短信
	 * 
	 * @param phoneNumbers
	 *            {@link String}
	 * @param message
	 *            {@link String}
	 */
	public static void sendSmsMessage(String phoneNumbers, String message,
			Context context) {
		// Uses the same broadcast action as sendMessageToNumbers, but nothing is caught here, so
		// an exception from SmsManager reaches the caller.
		String intentAction = "send_message_on_background";
		SmsManager manager = SmsManager.getDefault();
		Intent intent = new Intent(intentAction);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		ArrayList<String> divides = manager.divideMessage(message);
		for (String msgTxt : divides) {
			if (!StringUtil.isEmpty(msgTxt)) {
				manager.sendTextMessage(phoneNumbers, null, msgTxt,
						pendingIntent, null);
			}
		}
	}

	public static void openSmsCompose(String phoneNumber, String message,
			Context context) {

		String uri = "smsto:" + phoneNumber;
		try {
			Uri smsUri = Uri.parse(uri);
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
			// sms_body pre-fills the draft in SMS apps that read this extra; the user still sends
			// it.
			intent.putExtra("sms_body", message);
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.error("sendMessage", "exception:" + e.getCause());
		}

		return;
	}

	/**
	 * Start call activity
	 * 
	 * @param context
	 * @param friend
	 * @param str_from
	 */
	public static void startCallActivity(Context context, Friend friend,
			String str_from) {
		if (friend != null) {
			Intent intent = new Intent(context, CallActivity.class);
			// NEW_TASK lets a non-Activity context start the screen, and EXCLUDE_FROM_RECENTS
			// keeps it out of the recents list. A null friend starts nothing.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.putExtra("friend", friend);
			intent.putExtra("name", str_from);
			intent.putExtra("friendKId", friend.kID);
			context.startActivity(intent);
		}
	}

	/**
	 * chat jump
	 * 
	 * @param context
	 * @param groupId
	 */
	public static void openGroupChat(Context context, long groupId) {
		Intent intent = new Intent(context, ChatListViewActivity.class);
		// groupId is sent as a String, so 1234 goes out as "1234".
		intent.putExtra("groupType", 0);
		intent.putExtra("groupId", groupId + "");
		intent.putExtra("from", false);
		context.startActivity(intent);
	}

	/**
	 * Start virtual number chat
	 * 
	 * @param context
	 * @param phone
	 * @param myvirtualNumber
	 * @param contact_name
	 */
	public static void openVirtualChat(Context context, String phone,
			String myvirtualNumber, String contact_name) {

		Intent intent = new Intent(context, ChatListViewActivity.class);
		intent.putExtra("from", false);
		// groupId is the normalized phone number. myvirtualNumber must parse as a long, for
		// example "12345"; otherwise Long.parseLong throws NumberFormatException.
		intent.putExtra("groupType", 10);
		intent.putExtra("groupId", PhoneNumberUtils.normalizeNumber(phone));
		intent.putExtra("myVirtualNumber", Long.parseLong(myvirtualNumber));
		intent.putExtra("contactVirtualNumberName", contact_name);
		context.startActivity(intent);
	}

	public static void openVirtualChatByGroup(Context context, String phone,
			String myvirtualNumber, String contact_name) {

		Intent intent = new Intent(context, ChatListViewActivity.class);
		intent.putExtra("from", false);
		intent.putExtra("groupType", 10);
		// Differs from openVirtualChat in two ways: groupId is the number with its country prefix,
		// and the shown name is formatted from that groupId instead of coming from the caller.
		String groupId = PhoneNumberUtils.withCountryPrefix(phone);
		intent.putExtra("groupId", groupId);
		intent.putExtra("myVirtualNumber", Long.parseLong(myvirtualNumber));
		intent.putExtra("contactVirtualNumberName",
				PhoneNumberUtils.formatDisplay(groupId));
		context.startActivity(intent);
	}

	public static void openSmsChat(Context context, String phone) {

		// From KitKat on, the system SMS app is used. Older releases open the app's own chat with
		// groupType 9, keyed by the number after digitsOnly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			PhoneUtil.sendSmsIntent(context, phone);
		} else {
			// below KitKat
			phone = PhoneNumbers.digitsOnly(phone);

			// If digitsOnly leaves an empty string, nothing is opened.
			if (!StringUtil.isEmpty(phone)) {
				Intent intent = new Intent(context, ChatListViewActivity.class);
				intent.putExtra("groupType", 9);
				intent.putExtra("groupId", "" + phone);
				intent.putExtra("from", false);
				context.startActivity(intent);
			}
		}
	}

	public static void openInviteChat(Context context, String phone,
			String inviteString) {

		// Same split as openSmsChat. The invite text becomes the draft body on KitKat and later,
		// or the inviteString extra on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			PhoneUtil.openSmsCompose(phone, inviteString, context);
		} else {
			// below KitKat
			phone = PhoneNumbers.digitsOnly(phone);

			if (!StringUtil.isEmpty(phone)) {
				Intent intent = new Intent(context, ChatListViewActivity.class);
				intent.putExtra("groupType", 9);
				intent.putExtra("groupId", "" + phone);
				intent.putExtra("from", false);
				intent.putExtra("inviteString", inviteString);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Lets the user pick a private number to send from, or offers sending
	 * with the SIM card.
	 */
	public static void selectPhoneNumberToUse(int type, String from,
			int requestCode, final String number, final Activity activity) {
		// A number that isPossibleChinaNumber rejects skips private numbers. The user is asked
		// instead, and yes goes to openSmsChat.
		if (!PhoneNumberUtils.isPossibleChinaNumber(number)) { // use SIM
			MessageDialog dialog = new MessageDialog(activity);
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.contact_send_sms_use_sim_number_tip);
			dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openSmsChat(activity, number);
				}
			});
			dialog.setNegativeButton(R.string.no, null);
			dialog.show();
			return;
		}
		// Private numbers of this type are queried with the type passed as a string.
		ArrayList<PhoneBean> list = PrivateNumberTableOperation
				.queryPhoneNumbers("" + type, "query_text");
		int size = list.size();
		// One or more numbers open the picker for a result under requestCode. It receives the
		// list, the from tag and simSelectionEnabled as is_show_sim.
		if (size >= 1) {
			Intent chooseNumber_intent = new Intent(activity,
					PrivatePhoneNumberSelectToUseActivity.class);
			chooseNumber_intent.putExtra("from", from);
			chooseNumber_intent.putExtra("title", "query_text");
			chooseNumber_intent.putParcelableArrayListExtra("phone_list", list);
			chooseNumber_intent.putExtra("is_show_sim", simSelectionEnabled);
			activity.startActivityForResult(chooseNumber_intent, requestCode);
		} else if (size == 0) {
			MasterPasswordDialogs.showPrivateNumberTip(activity, number);
		}

	}

	public static String removeSpaces(String inputNumber) {
		String outputNumber = inputNumber;

		// Null or empty input comes back unchanged; otherwise every space is removed, so "12 34 5"
		// becomes "12345".
		if (!StringUtil.isEmpty(inputNumber)) {
			outputNumber = inputNumber.replaceAll(" ", "");
		}

		return outputNumber;
	}

	public static String removeDashes(String inputNumber) {
		String outputNumber = inputNumber;

		// Every dash is removed, so "1-2-3" becomes "123"; a dash is a literal character in this
		// regex.
		if (!StringUtil.isEmpty(inputNumber)) {
			outputNumber = inputNumber.replaceAll("-", "");
		}

		return outputNumber;
	}

	public static Country getLocalCountry(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Country country = null;

		// if IccCard ready...
		if (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String simCountryIso = telMgr.getSimCountryIso();
			// getSimCountryIso gives lowercase codes; findCountryByCode uppercases them before
			// matching.
			country = findCountryByCode(context, simCountryIso);
			if (country != null) {
				return country;
			}
		}

		// try default locale
		String localeCountryName = context.getResources().getConfiguration().locale
				.getCountry();
		if (!StringUtil.isEmpty(localeCountryName)) {
			country = findCountryByCode(context, localeCountryName);
			if (country != null) {
				return country;
			}
		}

		// try language
		String language = AppStateUtil.getLanguage2();
		if ("zh".equals(language)) {
			// China
			country = findCountryByCode(context, "CN");
			if (country == null) {
				// If CN, or US below, is missing from the XML, a bare Country is built from the
				// code. Every path therefore returns a Country.
				country = new Country("CN");
			}
		} else {
			// United States
			country = findCountryByCode(context, "US");
			if (country == null) {
				country = new Country("US");
			}
		}

		return country;
	}
	public static Country getNetworkCountry(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Country country = null;

		// try network location
		String networkCountryIso = telMgr.getNetworkCountryIso();
		if (!StringUtil.isEmpty(networkCountryIso)) {
			country = findCountryByCode(context, networkCountryIso);
			if (country != null) {
				return country;
			}
		}
		
		// if IccCard ready...
		if (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String simCountryIso = telMgr.getSimCountryIso();
			country = findCountryByCode(context, simCountryIso);
			if (country != null) {
				return country;
			}
		}
		
		// try default locale
		String localeCountryName = context.getResources().getConfiguration().locale
				.getCountry();
		if (!StringUtil.isEmpty(localeCountryName)) {
			country = findCountryByCode(context, localeCountryName);
			if (country != null) {
				return country;
			}
		}
		
		// try language
		String language = AppStateUtil.getLanguage2();
		// Unlike getLocalCountry, there is no built-in Country here, so the result is null when
		// the XML has no CN or US entry.
		if ("zh".equals(language)) {
			// China
			country = findCountryByCode(context, "CN");
		} else {
			// United States
			country = findCountryByCode(context, "US");
		}
		return country;
	}

	/**
	 * Parses the raw country_code resource on every call. Only the input is uppercased, so "us"
	 * matches a domainName stored as "US". A null code returns null.
	 */
	public static Country findCountryByCode(Context context, String code) {
		InputStream localIs = context.getResources().openRawResource(
				R.raw.country_code);
		List<Country> countries = CountryXmlParser.parseCountryXml(localIs);

		// find
		if (countries != null && code != null) {
			for (Country country : countries) {
				code = code.toUpperCase();
				if (code.equals(country.domainName)) {
					return country;
				}
			}
		}

		return null;
	}

	public static String getCountryNameByCode(Context context, int code) {
		InputStream localIs = context.getResources().openRawResource(
				R.raw.country_code);
		List<Country> countries = CountryXmlParser.parseCountryXml(localIs);

		// find
		if (countries != null && code != 0) {
			for (Country country : countries) {
				if (String.valueOf(code).equals(country.phoneCode)) {
					return country.englishName;
				}
			}
		}

		return "";
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number needs phone-state permission and can be null or empty when the SIM does
		// not store the number.
		String phoneNumber = telMgr.getLine1Number();
		return phoneNumber;
	}

	/**
	 * check the sim card status
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isSimReady(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getSimState
		if (mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
			return true;
		}
		// SIM state imformation
		Logger.debug("getSIMState", "state = " + mTelephonyMgr.getSimState());
		return false;
	}

	public static String getDomainName(Context context) {
		// Returns the domainName value saved through SettingDao; the telephony service is not
		// consulted.
		return SettingDao.getSetting("domainName", context);
	}

	public static boolean isUsOrChinaCountryCode(Context context) {
		String phoneCode = SettingDao.getSetting("phoneCode", context);
		// True only when the stored phoneCode is exactly "1" or "86", so "+86" gives false.
		return phoneCode.equals("1") || phoneCode.equals("86") ? true : false;
	}

	public static void callPhoneBean(PhoneBean phoneBean, Activity activity,
			String phoneNumber) {
		// A bean whose filterString is is_show_sim is the SIM entry. It dials through the system
		// only when simSelectionEnabled is on; otherwise it shows a toast.
		if (!StringUtil.isEmpty(phoneBean.filterString)
				&& phoneBean.filterString.equals("is_show_sim")) {
			if (PhoneUtil.simSelectionEnabled) {
				callNumber(activity, phoneNumber);
			} else {
				Toast.makeText(
						activity,
						R.string.contactsdetailshow_activity_unuse_SIM,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// Unless showNetErrorDialog returns true, the number is split into a target country
			// code and a local part for PrivateCallActivity.
			if (!PrivateNumberUtils.showNetErrorDialog(activity)) {
				Intent intent = new Intent(activity,
						PrivateCallActivity.class);
				String string_countryCode;
				String phone = phoneNumber;

				// Prefixes are tested in this order and the first match wins. For example, "+1
				// 5550100" gives code "1" and local part "5550100" after trim.
				if (phone.startsWith("86")) {
					string_countryCode = "86";
					phone = phone.substring(2, phone.length()).trim();
				} else if (phone.startsWith("+86")) {
					string_countryCode = "86";
					phone = phone.substring(3, phone.length()).trim();
				} else if (phone.startsWith("+1")) {
					string_countryCode = "1";
					phone = phone.substring(2, phone.length()).trim();
				} else if (phone.startsWith("44")) {
					string_countryCode = "44";
					phone = phone.substring(2, phone.length()).trim();
				} else if (phone.startsWith("52")) {
					string_countryCode = "52";
					phone = phone.substring(2, phone.length()).trim();
				} else if (phone.startsWith("31")) {
					string_countryCode = "31";
					phone = phone.substring(2, phone.length()).trim();
				} else if (phone.startsWith("34")) {
					string_countryCode = "34";
					phone = phone.substring(2, phone.length()).trim();
				} else if (phone.startsWith("46")) {
					string_countryCode = "46";
					phone = phone.substring(2, phone.length()).trim();
				} else {
					// For other numbers, detectRegion supplies the code, with the bean's own
					// countryCode as a fallback. The code is cut from the front only when the
					// number starts with it.
					string_countryCode = PhoneNumberUtils.detectRegion(phone);

					if (StringUtil.isEmpty(string_countryCode)) {
						string_countryCode = "" + phoneBean.countryCode;
					}
					if (phone.startsWith(string_countryCode)) {
						phone = phone.substring(string_countryCode.length(),
								phone.length()).trim();
					}
				}
				// Shows an error when the bean's country is a special region and the target code
				// differs, or when only the target code is special. The call goes ahead when both
				// codes are the same special region, or when neither is special.
				if (PhoneNumberUtils
						.isSpecialRegion(phoneBean.countryCode)
						&& phoneBean.countryCode != Integer
								.valueOf(string_countryCode).intValue()
						|| !PhoneNumberUtils
								.isSpecialRegion(phoneBean.countryCode)
						&& PhoneNumberUtils.isSpecialRegion(Integer
								.valueOf(string_countryCode).intValue())) {

					Toast.makeText(
							activity,
							R.string.contact_phone_number_error, Toast.LENGTH_SHORT)
							.show();
				} else {
					// The target number is rebuilt as code plus local part, for example "1" +
					// "5550100", and the bean's own code and number are sent as the local side.
					intent.putExtra("phoneNumber", string_countryCode + phone);
					intent.putExtra("targetCountryCode", string_countryCode);
					intent.putExtra("localCountryCode", phoneBean.countryCode
							+ "");
					intent.putExtra("localNumber", phoneBean.phoneNumber);
					activity.startActivity(intent);
				}
			}
		}
	}
	
}
