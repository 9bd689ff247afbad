package ws.cysano.im.database3;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

/**
 * Static helpers that read tb_private_number, joined with per-number usage and limits from
 * tb_private_trialcall, into PhoneBean lists.
 */
public class PrivateNumberTableOperation {

	static final String TB_PRIVATE_NUMBER = "tb_private_number";

	private static final String COUNTRY_CODE = "countryCode";
	private static final String AREA_CODE = "areaCode";
	private static final String PHONE_NUMBER = "phoneNumber";
	private static final String PAY_TYPE = "payType";
	private static final String GAIN_TIME = "gainTime";
	private static final String PAY_TIME = "payTime";
	private static final String EXPIRE_TIME = "expireTime";
	private static final String END_TIME = "endTime";
	private static final String REWARD_TIME = "rewardTime";
	private static final String DISPLAY_NAME = "displayName";
	private static final String PRIMARY = "primaryFlag";
	private static final String SILENT = "silentFlag";
	private static final String SUSPEND = "suspendFlag";
	private static final String CALL_FORWARD = "callForwardFlag";
	private static final String FORWARD_NUMBER = "forwardNumber";
	private static final String FORWARD_COUNTRY_CODE = "forwardCountryCode";
	private static final String FORWARD_DEST_CODE = "forwardDestCode";

	private static final String DEFAULT_GREETINGS = "defaultGreetings";
	private static final String GREETINGS_STATUS = "voicemailStatus";
	private static final String GREETINGS_EXPIRE = "voicemailExpireTime";
	private static final String USE_GREETINGS = "useVoicemail";
	private static final String GREETING_ID = "voicemailId";

	private static final String AUTO_SMS_REPLY = "autoSMSReply";
	private static final String AUTO_SMS_CONTENT = "autoSMSContent";

	private static final String PROVISION = "provision";

	private static final String STATUS = "status";
	private static final String TRADE_NO = "tradeNo";
	private static final String COUPON_ID = "couponId";
	private static final String PRODUCT_ID = "productId";
	private static final String PAYMENT_ID = "paymentId";
	private static final String PAY_WAY = "payWay";
	private static final String GET_NUMBER_TIME = "getNumberTime";
	private static final String SERVICE_FLAG = "readFlag";
	private static final String PLAN_ID = "planId";

	private static final String DATA1 = "data1";
	private static final String DATA2 = "data2";
	private static final String DATA3 = "data3";
	private static final String DATA4 = "data4";
	private static final String DATA5 = "data5";
	private static final String DATA6 = "data6";

	private static final String USED_MINUTES_IN = "usedMinutesIn";
	private static final String USED_MINUTES_OUT = "usedMinutesOut";
	private static final String MAX_TOTAL_MINUTES = "maxTotalMinutes";
	private static final String USED_TEXTS_IN = "usedTextsIn";
	private static final String USED_TEXTS_OUT = "usedTextsOut";
	private static final String MAX_TOTAL_TEXTS = "maxTotalTexts";

	/**
	 * query phone number and trial call minute\message by userId.
	 * 
	 * @param userId
	 *            not empty
	 * @param queryType
	 *            : query_min or query_text
	 * @return phone number list bound to the remaining trial call minutes
	 *         or texts.
	 */
	public static ArrayList<PhoneBean> getAvailablePhoneNumbers(String userId,
			String queryType) {

		ArrayList<PhoneBean> pbList = new ArrayList<PhoneBean>();
		if (StringUtil.isEmpty(userId)) {
			return pbList;
		}

		SQLiteDatabase database = getWritableDatabase(AppDataManager
				.peekInstance().getContext());
		Cursor cursor = null;

		try {
			Logger.debug(
					"PrivateNumberTableOperation",
					("queryPhoneNumbersWithAvailableType:" + queryType)
							+ " ,userId:" + userId + ",queryType:" + queryType);
			// LEFT JOIN keeps numbers that have no tb_private_trialcall row, so their joined
			// usage, limit and end time columns come back null. Rows come out in insertion order
			// (_id).
			cursor = database
					.rawQuery(
							"select * from tb_private_number pn LEFT JOIN (select productId, endTime, usedMinutesIn, usedMinutesOut, maxTotalMinutes, usedTextsIn, usedTextsOut, maxTotalTexts, phoneNumber phoneNum from tb_private_trialcall where userId=? and phonenum in (select phoneNumber from tb_private_number where userId=?)) pt ON pn.phoneNumber=pt.phoneNum where pn.userId=? order by pn._id asc",
							new String[] { userId, userId, userId });

			if (cursor == null) {
				Logger.debug("PrivateNumberTableOperation",
						("queryPhoneNumbersWithAvailableType:" + queryType)
								+ ", cursor == null : " + (cursor == null));
				return pbList;
			}

			int countryCodeColumn = cursor.getColumnIndex(COUNTRY_CODE);
			int areaCodeColumn = cursor.getColumnIndex(AREA_CODE);
			int phoneNumberColumn = cursor.getColumnIndex(PHONE_NUMBER);
			int payTypeColumn = cursor.getColumnIndex(PAY_TYPE);
			int gaintimeColumn = cursor.getColumnIndex(GAIN_TIME);
			int paytimeColumn = cursor.getColumnIndex(PAY_TIME);
			int expiretimeColumn = cursor.getColumnIndex(EXPIRE_TIME);
			int rewardtimeColumn = cursor.getColumnIndex(REWARD_TIME);
			int displayNameColumn = cursor.getColumnIndex(DISPLAY_NAME);
			int primaryColumn = cursor.getColumnIndex(PRIMARY);
			int silentColumn = cursor.getColumnIndex(SILENT);
			int suspendColumn = cursor.getColumnIndex(SUSPEND);
			int callForwardColumn = cursor.getColumnIndex(CALL_FORWARD);
			int forwardNumberColumn = cursor.getColumnIndex(FORWARD_NUMBER);
			int forwardCountryCodeColumn = cursor
					.getColumnIndex(FORWARD_COUNTRY_CODE);
			int forwardDestCodeColumn = cursor
					.getColumnIndex(FORWARD_DEST_CODE);
			int defaultGreetingColumn = cursor.getColumnIndex(DEFAULT_GREETINGS);
			int greetingsStatusColumn = cursor
					.getColumnIndex(GREETINGS_STATUS);
			int greetingsExpire = cursor.getColumnIndex(GREETINGS_EXPIRE);
			int useGreetingsColumn = cursor.getColumnIndex(USE_GREETINGS);
			int greetingId = cursor.getColumnIndex(GREETING_ID);
			int autoSMSReplyColumn = cursor.getColumnIndex(AUTO_SMS_REPLY);
			int autoSMSContent = cursor.getColumnIndex(AUTO_SMS_CONTENT);
			int provisionColumn = cursor.getColumnIndex(PROVISION);
			int sortColumn = cursor.getColumnIndex(STATUS);
			int tradeNoColumn = cursor.getColumnIndex(TRADE_NO);
			int couponIdColumn = cursor.getColumnIndex(COUPON_ID);
			int productIdColumn = cursor.getColumnIndex(PRODUCT_ID);
			int paymentIdColumn = cursor.getColumnIndex(PAYMENT_ID);
			int payWayColumn = cursor.getColumnIndex(PAY_WAY);
			int getNumberTimeColumn = cursor.getColumnIndex(GET_NUMBER_TIME);
			int endTimeColumn = cursor.getColumnIndex(END_TIME);
			int serviceStatusColumn = cursor.getColumnIndex(SERVICE_FLAG);
			int planIdColumn = cursor.getColumnIndex(PLAN_ID);
			int hideColumn = cursor.getColumnIndex(DATA1);
			int visibilityColumn = cursor.getColumnIndex(DATA2);
			int regionColumn = cursor.getColumnIndex(DATA3);
			int data4Column = cursor.getColumnIndex(DATA4);

			int usedMinutesInColumn = cursor.getColumnIndex(USED_MINUTES_IN);
			int usedMinutesOutColumn = cursor.getColumnIndex(USED_MINUTES_OUT);
			int maxTotalMinutesColumn = cursor
					.getColumnIndex(MAX_TOTAL_MINUTES);
			int usedTextsInColumn = cursor.getColumnIndex(USED_TEXTS_IN);
			int usedTextsOutColumn = cursor.getColumnIndex(USED_TEXTS_OUT);
			int maxTotalTextsColumn = cursor.getColumnIndex(MAX_TOTAL_TEXTS);

			// Taken once before the loop, so every row is measured against the same instant.
			long currTime = System.currentTimeMillis();
			int currLength = String.valueOf(currTime).length();

			PhoneBean bean = null;
			while (cursor.moveToNext()) {

				bean = new PhoneBean();
				bean.countryCode = cursor.getInt(countryCodeColumn);
				bean.areaCode = cursor.getInt(areaCodeColumn);
				bean.phoneNumber = cursor.getString(phoneNumberColumn);
				bean.payType = cursor.getInt(payTypeColumn);
				bean.gainTime = cursor.getLong(gaintimeColumn);
				bean.payTime = cursor.getLong(paytimeColumn);

				// Two end-time values are carried as fractional sentinels. -0.6 is kept as is and
				// 0.0 becomes -0.5. A computed difference is a whole number of milliseconds, so it
				// can never equal either sentinel.
				double et = cursor.getDouble(endTimeColumn);
				if (et == -0.6) {
					bean.expireTime = -0.6;
				} else if (et == 0.0) {
					bean.expireTime = -0.5;
				} else {
					long eLong = (long) et;
					int eLength = String.valueOf(eLong).length();

					// scale the end time up to the digit count of the current time in millis
					if (eLength < currLength) {
						// Compound assignment narrows the double from Math.pow back to long.
						eLong *= Math.pow(10, currLength - eLength);
					}
					bean.expireTime = eLong - currTime;
				}

				bean.rewardTime = cursor.getLong(rewardtimeColumn);
				bean.displayName = cursor.getString(displayNameColumn);
				// A flag is true only for a stored value of exactly 1. Any other value, 0
				// included, reads as false.
				bean.primaryFlag = cursor.getInt(primaryColumn) == 1 ? true
						: false;
				bean.silentFlag = cursor.getInt(silentColumn) == 1 ? true
						: false;
				bean.suspendFlag = cursor.getInt(suspendColumn) == 1 ? true
						: false;
				bean.callForwardFlag = cursor.getInt(callForwardColumn) == 1 ? true
						: false;
				bean.forwardNumber = cursor.getString(forwardNumberColumn);
				bean.forwardCountryCode = cursor
						.getInt(forwardCountryCodeColumn);
				bean.forwardDestCode = cursor.getInt(forwardDestCodeColumn);
				bean.defaultGreetings = cursor.getInt(defaultGreetingColumn);
				bean.voicemailStatus = cursor.getInt(greetingsStatusColumn);
				bean.voicemailExpireTime = cursor.getLong(greetingsExpire);
				bean.useVoicemail = cursor.getInt(useGreetingsColumn);
				bean.voicemailId = cursor.getString(data4Column);
				bean.autoSMSReply = cursor.getInt(autoSMSReplyColumn);
				bean.autoSMSContent = cursor.getString(autoSMSContent);
				bean.provision = cursor.getInt(provisionColumn);
				// Bean fields do not follow column names. status feeds sortIndex, couponId feeds
				// greetingUrl, productId feeds planCode, paymentId feeds planName, getNumberTime
				// feeds voicemailTime, planId feeds voicemailLimit and data4 feeds voicemailId.
				bean.sortIndex = cursor.getInt(sortColumn);
				bean.tradeNo = cursor.getInt(tradeNoColumn);
				bean.greetingUrl = cursor.getString(couponIdColumn);
				bean.planCode = cursor.getString(productIdColumn);
				bean.planName = cursor.getString(paymentIdColumn);
				bean.payWay = cursor.getInt(payWayColumn);
				bean.voicemailTime = cursor.getLong(getNumberTimeColumn);

				bean.voicemailLimit = cursor.getInt(planIdColumn);
				bean.serviceFlag = cursor.getInt(serviceStatusColumn);
				bean.voicemailLimit = cursor.getInt(planIdColumn);
				bean.hidden = cursor.getInt(hideColumn) == 1 ? true : false;

				// data2 holds visibility as text, and null or empty defaults to 1. A non-numeric
				// value throws, which ends the scan through the catch below. Rows already added
				// stay in the returned list.
				String visibility = cursor.getString(visibilityColumn);
				if (!StringUtil.isEmpty(visibility)) {
					bean.visibility = Integer.parseInt(visibility);
				} else {
					bean.visibility = 1;
				}

				bean.region = cursor.getString(regionColumn);
				Logger.debug("PrivateNumberTableOperation",
						("queryPhoneNumbersWithAvailableType:" + queryType)
								+ ", phonenumber: " + bean.phoneNumber);

				// Only rows with status 0 whose end time has not passed are considered for either
				// query type.
				if (bean.sortIndex == 0 && !bean.isExpired()
						&& !bean.isExpired()) {

					// A queryType other than "query_min" or "query_text" adds nothing, so the
					// result is empty.
					if (queryType.equals("query_min")) {

						// Remaining minutes equal the maximum less inbound and outbound use, e.g.
						// 100 - 30 - 20 = 50. A number with nothing left is clamped to 0 and never
						// added. Otherwise it is added only when suspendFlag is set.
						bean.callLimit = cursor.getInt(maxTotalMinutesColumn)
								- cursor.getInt(usedMinutesInColumn)
								- cursor.getInt(usedMinutesOutColumn);
						if (bean.callLimit <= 0) {
							bean.callLimit = 0;
						} else if (bean.suspendFlag) {
							pbList.add(bean);
						}
					} else if (queryType.equals("query_text")) {
						// For these two plan codes the text quota is not computed, and the number
						// is listed whenever suspendFlag is set.
						if (bean.planCode
								.equals("CM_AND_IAP_CALLINGPLAN_11")
								|| bean.planCode
										.equals("CM_AND_NEWCALLINGPLAN_01")) {
							if (bean.suspendFlag) {
								pbList.add(bean);
							}
						} else {
							// Remaining texts follow the same arithmetic as minutes, with the same
							// clamp and the same suspendFlag gate.
							bean.quota = cursor.getInt(maxTotalTextsColumn)
									- cursor.getInt(usedTextsInColumn)
									- cursor.getInt(usedTextsOutColumn);
							if (bean.quota <= 0) {
								bean.quota = 0;
							} else if (bean.suspendFlag) {
								pbList.add(bean);
							}
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(
					"PrivateNumberTableOperation",
					("queryPhoneNumbersWithAvailableType:" + queryType)
							+ ", e.getmessage:" + e.getMessage());
		} finally {
			// Runs on every exit, including the early return when the cursor is null.
			DatabaseHelper.closeCursor(database, cursor);
		}
		return pbList;
	}

	/**
	 * find display name of number in number table.
	 */
	public static String getDisplayName(String phoneNumber) {
		// Matches on phone number alone, not on user. Only the first matching row's name is used.
		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance()
				.getContext());
		Cursor cursor = null;
		String name = "";
		try {
			cursor = db.query(TB_PRIVATE_NUMBER, null, PHONE_NUMBER + " = ? ",
					new String[] { phoneNumber }, null, null, null);
			if (cursor != null) {
				int idx = cursor.getColumnIndex(DISPLAY_NAME);
				if (cursor.moveToNext()) {
					name = cursor.getString(idx);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return StringUtil.isEmpty(name) ? "" : name;
	}

	/**
	 * Uses the full queryIndex 0 ordering, so the first element is an active primary number if one
	 * exists. Failing that, it is the first active number by sort order, then an expired one, then
	 * one with a nonzero status. Returns null when nothing matches.
	 */
	public static final PhoneBean getFirstPhoneBean2(String userId,
			String phoneNum) {
		List<PhoneBean> pbList = queryPhoneNumbers(userId, phoneNum, 0);
		if (pbList.isEmpty()) {
			return null;
		}

		if (pbList.isEmpty()) {
			return null;
		}
		for (PhoneBean pn : pbList) {
			return pn;
		}
		return null;
	}

	/**
	 * queryIndex 0 returns every number, in the order active, expired, status not 4, status 4;
	 * only active numbers get minute and text quotas. queryIndex 1 returns only unexpired status-0
	 * numbers, with quotas. queryIndex 2 returns status-0 numbers that are primary or unexpired,
	 * without quotas, followed by expired non-primary ones. Rows with a nonzero status are kept
	 * only for queryIndex 0.
	 */
	private static final List<PhoneBean> queryPhoneNumbers(String userId,
			String phoneNumber, int queryIndex) {
		// With no phone number this delegates to the overload that takes no number.
		if (StringUtil.isEmpty(phoneNumber)) {
			return queryPhoneNumbers(userId, queryIndex);
		}

		List<PhoneBean> pbList = new ArrayList<PhoneBean>();

		// The user id must be non-empty even though the by-number query below does not filter on
		// it.
		if (StringUtil.isEmpty(userId)) {
			return pbList;
		}
		ArrayList<PhoneBean> expirePbList = new ArrayList<PhoneBean>();
		ArrayList<PhoneBean> capPbList = new ArrayList<PhoneBean>();
		ArrayList<PhoneBean> pendingPbList = new ArrayList<PhoneBean>();

		SQLiteDatabase database = getWritableDatabase(AppDataManager
				.peekInstance().getContext());
		Cursor cursor = null;

		try {

			if (StringUtil.isEmpty(phoneNumber)) {
				Logger.debug("PrivateNumberTableOperation",
						"queryPhoneNumbers, phoneNumber:" + phoneNumber
								+ ", userId:" + userId);
				cursor = database
						.rawQuery(
								"select * from tb_private_number pn LEFT JOIN (select productId, endTime, usedMinutesIn, usedMinutesOut, maxTotalMinutes, usedTextsIn, usedTextsOut, maxTotalTexts, phoneNumber phoneNum from tb_private_trialcall where userId=? and phonenum in (select phoneNumber from tb_private_number where userId=?)) pt ON pn.phoneNumber=pt.phoneNum where pn.userId=? order by pn._id asc",
								new String[] { userId, userId, userId });
			} else {
				Logger.debug("PrivateNumberTableOperation",
						"queryPhoneNumbers, phoneNumber:" + phoneNumber
								+ ", userId:" + userId);

				// Selects by phone number alone, so the result can include a row stored under
				// another user id.
				cursor = database
						.rawQuery(
								"select * from tb_private_number pn LEFT JOIN (select productId, endTime, usedMinutesIn, usedMinutesOut, maxTotalMinutes, usedTextsIn, usedTextsOut, maxTotalTexts, phoneNumber phoneNum from tb_private_trialcall where  phonenum=?) pt ON pn.phoneNumber=pt.phoneNum where pn.phoneNumber=?",
								new String[] { phoneNumber, phoneNumber });
			}

			if (cursor == null) {
				Logger.debug("PrivateNumberTableOperation", "cursor == null : "
						+ (cursor == null));
				return pbList;
			}

			int countryCodeColumn = cursor.getColumnIndex(COUNTRY_CODE);
			int areaCodeColumn = cursor.getColumnIndex(AREA_CODE);
			int phoneNumberColumn = cursor.getColumnIndex(PHONE_NUMBER);
			int payTypeColumn = cursor.getColumnIndex(PAY_TYPE);
			int gaintimeColumn = cursor.getColumnIndex(GAIN_TIME);
			int paytimeColumn = cursor.getColumnIndex(PAY_TIME);
			int expiretimeColumn = cursor.getColumnIndex(EXPIRE_TIME);
			int rewardtimeColumn = cursor.getColumnIndex(REWARD_TIME);
			int displayNameColumn = cursor.getColumnIndex(DISPLAY_NAME);
			int primaryColumn = cursor.getColumnIndex(PRIMARY);
			int silentColumn = cursor.getColumnIndex(SILENT);
			int suspendColumn = cursor.getColumnIndex(SUSPEND);
			int callForwardColumn = cursor.getColumnIndex(CALL_FORWARD);
			int forwardNumberColumn = cursor.getColumnIndex(FORWARD_NUMBER);
			int forwardCountryCodeColumn = cursor
					.getColumnIndex(FORWARD_COUNTRY_CODE);
			int forwardDestCodeColumn = cursor
					.getColumnIndex(FORWARD_DEST_CODE);
			int defaultGreetingColumn = cursor.getColumnIndex(DEFAULT_GREETINGS);
			int greetingsStatusColumn = cursor
					.getColumnIndex(GREETINGS_STATUS);
			int greetingsExpire = cursor.getColumnIndex(GREETINGS_EXPIRE);
			int useGreetingsColumn = cursor.getColumnIndex(USE_GREETINGS);
			int greetingId = cursor.getColumnIndex(GREETING_ID);
			int autoSMSReplyColumn = cursor.getColumnIndex(AUTO_SMS_REPLY);
			int autoSMSContent = cursor.getColumnIndex(AUTO_SMS_CONTENT);
			int provisionColumn = cursor.getColumnIndex(PROVISION);
			int sortColumn = cursor.getColumnIndex(STATUS);
			int tradeNoColumn = cursor.getColumnIndex(TRADE_NO);
			int couponIdColumn = cursor.getColumnIndex(COUPON_ID);
			int productIdColumn = cursor.getColumnIndex(PRODUCT_ID);
			int paymentIdColumn = cursor.getColumnIndex(PAYMENT_ID);
			int payWayColumn = cursor.getColumnIndex(PAY_WAY);
			int getNumberTimeColumn = cursor.getColumnIndex(GET_NUMBER_TIME);
			int endTimeColumn = cursor.getColumnIndex(END_TIME);
			int serviceStatusColumn = cursor.getColumnIndex(SERVICE_FLAG);
			int planIdColumn = cursor.getColumnIndex(PLAN_ID);
			int hideColumn = cursor.getColumnIndex(DATA1);
			int visibilityColumn = cursor.getColumnIndex(DATA2);
			int regionColumn = cursor.getColumnIndex(DATA3);
			int data4Column = cursor.getColumnIndex(DATA4);
			int data5Column = cursor.getColumnIndex(DATA5);
			int data6Column = cursor.getColumnIndex(DATA6);

			int usedMinutesInColumn = cursor.getColumnIndex(USED_MINUTES_IN);
			int usedMinutesOutColumn = cursor.getColumnIndex(USED_MINUTES_OUT);
			int maxTotalMinutesColumn = cursor
					.getColumnIndex(MAX_TOTAL_MINUTES);
			int usedTextsInColumn = cursor.getColumnIndex(USED_TEXTS_IN);
			int usedTextsOutColumn = cursor.getColumnIndex(USED_TEXTS_OUT);
			int maxTotalTextsColumn = cursor.getColumnIndex(MAX_TOTAL_TEXTS);

			long currTime = System.currentTimeMillis();
			int currLength = String.valueOf(currTime).length();

			PhoneBean pn = null;
			while (cursor.moveToNext()) {

				pn = new PhoneBean();
				pn.countryCode = cursor.getInt(countryCodeColumn);
				pn.areaCode = cursor.getInt(areaCodeColumn);
				pn.phoneNumber = cursor.getString(phoneNumberColumn);
				pn.payType = cursor.getInt(payTypeColumn);
				pn.gainTime = cursor.getLong(gaintimeColumn);
				pn.payTime = cursor.getLong(paytimeColumn);

				double et = cursor.getDouble(endTimeColumn);
				if (et == -0.6) {
					pn.expireTime = -0.6;
				} else if (et == 0.0) {
					pn.expireTime = -0.5;
				} else {
					long eLong = (long) et;
					int eLength = String.valueOf(eLong).length();

					// scale the end time up to the digit count of the current time in millis
					if (eLength < currLength) {
						eLong *= Math.pow(10, currLength - eLength);
					}
					pn.expireTime = eLong - currTime;
					// cacheTime is set only for real end times, holding the absolute end in
					// milliseconds. It is left untouched for the two sentinel values.
					pn.cacheTime = eLong;
				}
				pn.rewardTime = cursor.getLong(rewardtimeColumn);
				pn.displayName = cursor.getString(displayNameColumn);
				pn.primaryFlag = cursor.getInt(primaryColumn) == 1 ? true
						: false;
				pn.silentFlag = cursor.getInt(silentColumn) == 1 ? true : false;
				pn.suspendFlag = cursor.getInt(suspendColumn) == 1 ? true
						: false;
				pn.callForwardFlag = cursor.getInt(callForwardColumn) == 1 ? true
						: false;
				pn.forwardNumber = cursor.getString(forwardNumberColumn);
				pn.forwardCountryCode = cursor.getInt(forwardCountryCodeColumn);
				pn.forwardDestCode = cursor.getInt(forwardDestCodeColumn);
				pn.defaultGreetings = cursor.getInt(defaultGreetingColumn);
				pn.voicemailStatus = cursor.getInt(greetingsStatusColumn);
				pn.voicemailExpireTime = cursor.getLong(greetingsExpire);
				pn.useVoicemail = cursor.getInt(useGreetingsColumn);
				pn.voicemailId = cursor.getString(data4Column);
				pn.autoSMSReply = cursor.getInt(autoSMSReplyColumn);
				pn.autoSMSContent = cursor.getString(autoSMSContent);
				pn.provision = cursor.getInt(provisionColumn);
				pn.sortIndex = cursor.getInt(sortColumn);
				pn.tradeNo = cursor.getInt(tradeNoColumn);
				pn.greetingUrl = cursor.getString(couponIdColumn);
				pn.planCode = cursor.getString(productIdColumn);
				pn.planName = cursor.getString(paymentIdColumn);
				pn.payWay = cursor.getInt(payWayColumn);
				pn.voicemailTime = cursor.getLong(getNumberTimeColumn);

				pn.voicemailLimit = cursor.getInt(planIdColumn);
				pn.serviceFlag = cursor.getInt(serviceStatusColumn);
				pn.voicemailLimit = cursor.getInt(planIdColumn);
				pn.hidden = cursor.getInt(hideColumn) == 1 ? true : false;
				pn.providerId = cursor.getInt(data5Column);
				pn.packageServiceId = cursor.getString(data6Column);

				String visibility = cursor.getString(visibilityColumn);
				if (!StringUtil.isEmpty(visibility)) {
					pn.visibility = Integer.parseInt(visibility);
				} else {
					pn.visibility = 1;
				}

				pn.region = cursor.getString(regionColumn);
				// Status 4 goes to the pending bucket and any other nonzero status to the cap
				// bucket. The continue skips only the per-row log below.
				if (pn.sortIndex != 0) {
					if (queryIndex == 0) {

						if (pn.sortIndex == 4) {
							pendingPbList.add(pn);
							continue;
						} else {
							capPbList.add(pn);
						}

					}
				}

				else if (pn.primaryFlag || !pn.isExpired()) {
					if (queryIndex == 1) {
						if (!pn.isExpired()) {

							pn.callLimit = cursor.getInt(maxTotalMinutesColumn)
									- cursor.getInt(usedMinutesInColumn)
									- cursor.getInt(usedMinutesOutColumn);
							// Negative remainders are clamped to 0, but the number is still
							// listed.
							if (pn.callLimit < 0) {
								pn.callLimit = 0;
							}
							pn.quota = cursor.getInt(maxTotalTextsColumn)
									- cursor.getInt(usedTextsInColumn)
									- cursor.getInt(usedTextsOutColumn);
							if (pn.quota < 0) {
								pn.quota = 0;
							}
							pbList.add(pn);
						}
					} else if (queryIndex == 0) {
						if (!pn.isExpired()) {

							pn.callLimit = cursor.getInt(maxTotalMinutesColumn)
									- cursor.getInt(usedMinutesInColumn)
									- cursor.getInt(usedMinutesOutColumn);
							if (pn.callLimit < 0) {
								pn.callLimit = 0;
							}
							pn.quota = cursor.getInt(maxTotalTextsColumn)
									- cursor.getInt(usedTextsInColumn)
									- cursor.getInt(usedTextsOutColumn);
							if (pn.quota < 0) {
								pn.quota = 0;
							}
							pbList.add(pn);
						} else {
							expirePbList.add(pn);
						}
					} else {
						// Any queryIndex other than 0 or 1 lists the number without computing
						// quotas.
						pbList.add(pn);
					}
				} else {
					if (queryIndex == 0 || queryIndex == 2) {
						expirePbList.add(pn);
					}
				}
				
				Logger.debug(
						"PrivateNumberTableOperation",
						userId + ", phonenumber==: " + pn.phoneNumber
								+ ", planid:" + pn.voicemailLimit
								+ ", expireTime:" + pn.expireTime
								+ ", productId:" + pn.planCode + ", remainText:"
								+ pn.quota + ", remainMins:" + pn.callLimit
								+ ", phoneStatus:" + pn.sortIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateNumberTableOperation",
					"queryPhoneNumbers, e.getmessage:" + e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(database, cursor);
		}
		// Only the head is checked for the primary flag, so the primary must already be first
		// after this sort. It is lifted out so that the following sort orders only the non-primary
		// numbers. It is then put back at index 0.
		PrivateNumberUtils.sortPrimaryFirst(pbList);
		if (!pbList.isEmpty()) {
			PhoneBean mainPhoneBean = pbList.get(0);
			if(mainPhoneBean.primaryFlag){
				pbList.remove(mainPhoneBean);
			}
			// sort non primary number
			for (PhoneBean number : pbList) {
				// Each remaining number gets its display name's pinyin as an alias before the list
				// is sorted.
				String display = number.displayName;
				String alias = PrivateNumberUtils.toPinyin(display);
				number.setAlias(alias);
			}
			PrivateNumberUtils.sortByPhoneNumber(pbList);
			
			if(mainPhoneBean.primaryFlag){
				pbList.add(0, mainPhoneBean);
			}
		}
		
		// add expired
		pbList.addAll(expirePbList);
		// sort cap,update,pending
		PrivateNumberUtils.sortByType(capPbList);
		// Cap numbers, sorted by type, come after expired ones. Pending numbers (status 4) always
		// come last.
		pbList.addAll(capPbList);
		pbList.addAll(pendingPbList);
		expirePbList.clear();
		capPbList.clear();
		pendingPbList.clear();
		Logger.debug("PrivateNumberTableOperation", "phones.size:" + pbList.size());

		return pbList;
	}

}
