package ws.cysano.im.database3;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.LogUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class PrivateNumberTableOperation {

	private static final String TAG = "PrivateNumberTableOperation";

	/**
	 * Reads the user's trial-call rows and private number rows, merges them by phone number
	 * and returns them sorted and grouped according to the given flag.
	 * */
	private static final List<PhoneBean> queryPhoneNumbers(String userId, int flag) {
		List<PhoneBean> phones = new ArrayList<PhoneBean>();

		if (StringUtil.isEmpty(userId)) {
			return phones;
		}

		ArrayList<PhoneBean> listExpired = new ArrayList<PhoneBean>();
		ArrayList<PhoneBean> listUsed = new ArrayList<PhoneBean>();
		ArrayList<PhoneBean> listPending = new ArrayList<PhoneBean>();
		Map<String, PhoneBean> map = new HashMap<String, PhoneBean>();

		// The cursor is closed through DatabaseManager in the finally block, and the database is
		// fetched again for the second query.
		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
		Cursor cursor = null;
		try {
			cursor = db.query("tb_private_trialcall", null, "userId=?", new String[] { userId },
					null, null, null);

			if (cursor != null) {

				int columnIndex_phoneNumber = cursor.getColumnIndex("phoneNumber");
				int columnIndex_endTime = cursor.getColumnIndex("endTime");
				int columnIndex_usedMinutesIn = cursor.getColumnIndex("usedMinutesIn");
				int columnIndex_usedMinutesOut = cursor.getColumnIndex("usedMinutesOut");
				int columnIndex_maxTotalMinutes = cursor.getColumnIndex("maxTotalMinutes");
				int columnIndex_usedTextsIn = cursor.getColumnIndex("usedTextsIn");
				int columnIndex_usedTextsOut = cursor.getColumnIndex("usedTextsOut");
				int columnIndex_maxTotalTexts = cursor.getColumnIndex("maxTotalTexts");
				int columnIndex_productId = cursor.getColumnIndex("productId");
				int columnIndex_planName = cursor.getColumnIndex("planName");
				int columnIndex_planId = cursor.getColumnIndex("planId");

				final long now = System.currentTimeMillis();
				String nowTime = String.valueOf(now);
				final int nowTimeLength = nowTime.length();
				while (cursor.moveToNext()) {

					PhoneBean phone = null;
					String phoneNumber = cursor.getString(columnIndex_phoneNumber);

					if (StringUtil.isEmpty(phoneNumber)) {
						continue;
					} else {
						phone = new PhoneBean();
					}
					phone.phoneNumber = phoneNumber;
					
					String planId = cursor.getString(columnIndex_planId);
					if (planId != null && PrivateNumberUtils.isDigitsOnly(planId)) {
						phone.voicemailLimit = Integer.parseInt(planId);
					}

					// Remaining minutes are max minus used in minus used out, clamped at 0, and
					// stored in greetingType. For example, 100 - 30 - 80 = -10 becomes 0.
					int callMinutesIn = cursor.getInt(columnIndex_maxTotalMinutes) - cursor.getInt(columnIndex_usedMinutesIn)
							- cursor.getInt(columnIndex_usedMinutesOut);
					// 防止出现负数
					if (callMinutesIn < 0) {
						callMinutesIn = 0;
					}

					phone.greetingType = callMinutesIn;
					// Remaining texts use the same formula and clamp, stored in callLimit.
					phone.callLimit = cursor.getInt(columnIndex_maxTotalTexts) - cursor.getInt(columnIndex_usedTextsIn)
							- cursor.getInt(columnIndex_usedTextsOut);
					if (phone.callLimit < 0) {
						phone.callLimit = 0;
					}

					phone.planCode = cursor.getString(columnIndex_productId);
					phone.memo = cursor.getString(columnIndex_planName);
					// 7 marks a row known only from the trial table. It is overwritten at line 238
					// if tb_private_number has the same number.
					phone.sortIndex = 7;
					phone.countryCode = 1;
					// The area code is characters 1 to 3 of the number, e.g. "12125550100" gives
					// 212. A shorter or non-digit number throws, and the catch below then stops
					// reading the remaining trial rows.
					phone.areaCode = Integer.parseInt(phoneNumber.substring(1, 4));

					double endTime = cursor.getDouble(columnIndex_endTime);
					// Exact comparisons: -0.6 gives sortIndex 4 and quota 0. A 0 gives expireTime
					// -0.5, quota 1, and keeps sortIndex 7.
					if (endTime == -.6) {
						phone.expireTime = -.6;
						phone.sortIndex = 4;
						phone.quota = 0;
					} else {
						if (endTime == (double) 0) {

							phone.expireTime = -.5;
							phone.quota = 1;
						} else {
							phone.quota = 1;
							long nowTimeForCompute = (long) endTime;
							int nowTimeForCompute_length = String.valueOf(nowTimeForCompute).length();

							// Scales endTime to the digit count of now before subtracting. For
							// example, 1700000000 (10 digits) against a 13-digit now is multiplied
							// by 1000, so expireTime is in the same unit as now and is negative
							// once the end has passed.
							if (nowTimeForCompute_length < nowTimeLength) {
								// 乘以10的几次幂
								int difference = nowTimeLength - nowTimeForCompute_length;
								nowTimeForCompute = (long) (nowTimeForCompute * Math.pow(10, difference));
							}
							phone.expireTime = nowTimeForCompute - now;
							phone.sortIndex = 2;
						}
					}

					listPending.add(phone);
					map.put(phone.phoneNumber, phone);
					LogUtil.i(TAG, userId+", queryPhoneNumbers1 : phone.phoneNumber:" + phone.phoneNumber);

				}
			}
		}catch(Exception e){
			// Beans read before the exception stay in listPending and the map.
			e.printStackTrace();
			LogUtil.e(TAG, "queryPhoneNumbers, e.getmessage:"+e.getMessage());
		}finally {
			DatabaseManager.closeCursor(db, cursor);
		}

		SQLiteDatabase db2 = getWritableDatabase(AppDataManager.peekInstance().getContext());
		try {
			cursor = db2.query("tb_private_number", null, "userId=?", new String[] { userId }, null,
					null, null);
			// phones is still empty here, so the trial rows read above are not returned.
			if(cursor == null){
				LogUtil.i(TAG, "cursor == null : true");
				return phones;
			}
			int columnIndex_countryCode = cursor.getColumnIndex("countryCode");
			int columnIndex_areaCode = cursor.getColumnIndex("areaCode");
			int columnIndex_phoneNumber = cursor.getColumnIndex("phoneNumber");

			int columnIndex_payType = cursor.getColumnIndex("payType");
			int columnIndex_gainTime = cursor.getColumnIndex("gainTime");
			int columnIndex_payTime = cursor.getColumnIndex("payTime");
			int columnIndex_expireTime = cursor.getColumnIndex("expireTime");

			int columnIndex_rewardTime = cursor.getColumnIndex("rewardTime");
			int columnIndex_displayName = cursor.getColumnIndex("displayName");

			int columnIndex_primaryFlag = cursor.getColumnIndex("primaryFlag");
			int columnIndex_silentFlag = cursor.getColumnIndex("silentFlag");
			int columnIndex_suspendFlag = cursor.getColumnIndex("suspendFlag");

			int columnIndex_callForwardFlag = cursor.getColumnIndex("callForwardFlag");
			int columnIndex_forwardNumber = cursor.getColumnIndex("forwardNumber");
			int columnIndex_forwardCountryCode = cursor.getColumnIndex("forwardCountryCode");
			int columnIndex_forwardDestCode = cursor.getColumnIndex("forwardDestCode");

			int columnIndex_defaultGreetings = cursor.getColumnIndex("defaultGreetings");
			int columnIndex_voicemailStatus = cursor.getColumnIndex("voicemailStatus");
			int columnIndex_voicemailExpireTime = cursor.getColumnIndex("voicemailExpireTime");

			int columnIndex_useVoicemail = cursor.getColumnIndex("useVoicemail");
			int columnIndex_voicemailId = cursor.getColumnIndex("voicemailId");

			int columnIndex_autoSMSReply = cursor.getColumnIndex("autoSMSReply");
			int columnIndex_autoSMSContent = cursor.getColumnIndex("autoSMSContent");
			int columnIndex_provision = cursor.getColumnIndex("provision");

			int columnIndex_status = cursor.getColumnIndex("status");
			// These variable names differ from the columns they index; the column string decides
			// what is read.
			int columnIndex_updateTime = cursor.getColumnIndex("tradeNo");
			int columnIndex_greetingUrl = cursor.getColumnIndex("couponId");
			int columnIndex_proudctId = cursor.getColumnIndex("productId");
			int columnIndex_planName = cursor.getColumnIndex("paymentId");
			int columnIndex_extra = cursor.getColumnIndex("payWay");
			int columnIndex_voicemailTime = cursor.getColumnIndex("getNumberTime");
			int columnIndex_serviceflag = cursor.getColumnIndex("readFlag");
			int columnIndex_planId = cursor.getColumnIndex("planId");

			int columnIndex_data1 = cursor.getColumnIndex("data1");
			int columnIndex_data2 = cursor.getColumnIndex("data2");
			int columnIndex_data3 = cursor.getColumnIndex("data3");
			int columnIndex_data4 = cursor.getColumnIndex("data4");
			int columnIndex_data5 = cursor.getColumnIndex("data5");
			int columnIndex_data6 = cursor.getColumnIndex("data6");

			while (cursor.moveToNext()) {

				PhoneBean phone = null;
				String phoneNumber = cursor.getString(columnIndex_phoneNumber);

				// A trial bean for this number is reused and taken out of listPending, so the
				// rules below place it again. Its trial planCode, voicemailLimit and quota take
				// precedence over this table.
				if (map.containsKey(phoneNumber)) {
					phone = map.get(phoneNumber);
					listPending.remove(phone);
				} else {
					phone = new PhoneBean();
					phone.expireTime = -.6;
					LogUtil.i(TAG, userId+", queryPhoneNumbers2, phonenumber:" + phoneNumber);
				}

				phone.countryCode = cursor.getInt(columnIndex_countryCode);
				phone.areaCode = cursor.getInt(columnIndex_areaCode);
				phone.phoneNumber = phoneNumber;

				phone.payType = cursor.getInt(columnIndex_payType);
				phone.gainTime = cursor.getLong(columnIndex_gainTime);
				phone.payTime = cursor.getLong(columnIndex_payTime);

				phone.rewardTime = cursor.getLong(columnIndex_rewardTime);
				phone.displayName = cursor.getString(columnIndex_displayName);

				phone.primaryFlag = cursor.getInt(columnIndex_primaryFlag) == 1;
				phone.silentFlag = cursor.getInt(columnIndex_silentFlag) == 1;
				phone.suspendFlag = cursor.getInt(columnIndex_suspendFlag) == 1;

				phone.callForwardFlag = cursor.getInt(columnIndex_callForwardFlag) == 1;
				phone.forwardNumber = cursor.getString(columnIndex_forwardNumber);

				phone.forwardCountryCode = cursor.getInt(columnIndex_forwardCountryCode);
				phone.forwardDestCode = cursor.getInt(columnIndex_forwardDestCode);

				phone.defaultGreetings = cursor.getInt(columnIndex_defaultGreetings);
				phone.voicemailStatus = cursor.getInt(columnIndex_voicemailStatus);
				phone.voicemailExpireTime = cursor.getLong(columnIndex_voicemailExpireTime);

				phone.useVoicemail = cursor.getInt(columnIndex_useVoicemail);
				phone.voicemailId = cursor.getString(columnIndex_data4);

				phone.autoSMSReply = cursor.getInt(columnIndex_autoSMSReply);
				phone.autoSMSContent = cursor.getString(columnIndex_autoSMSContent);
				phone.provision = cursor.getInt(columnIndex_provision);

				// The status column replaces any sortIndex set by the trial loop.
				phone.sortIndex = cursor.getInt(columnIndex_status);
				phone.hidden = cursor.getInt(columnIndex_data1) == 1;

				// Only beans from the trial loop can have quota 1, so a merged status 4 row with a
				// non-sentinel trial end moves to 2.
				if (phone.sortIndex == 4 && phone.quota == 1) {
					phone.sortIndex = 2;
				}

				phone.updateTime = cursor.getInt(columnIndex_updateTime);
				phone.greetingUrl = cursor.getString(columnIndex_greetingUrl);
				String planCode = cursor.getString(columnIndex_proudctId);
				if (StringUtil.isEmpty(phone.planCode)) {
					phone.planCode = planCode;
				}
				phone.planName = cursor.getString(columnIndex_planName);
				phone.extra = cursor.getInt(columnIndex_extra);
				phone.voicemailTime = cursor.getLong(columnIndex_voicemailTime);
				
				
				if(phone.voicemailLimit == 0){
					phone.voicemailLimit = cursor.getInt(columnIndex_planId);
				}
				
				phone.providerId = cursor.getInt(columnIndex_data5);
				phone.packageServiceId = cursor.getString(columnIndex_data6);
				phone.serviceFlag = cursor.getInt(columnIndex_serviceflag);

				String visibility = cursor.getString(columnIndex_data2);
				
				if (!StringUtil.isEmpty(visibility)) {
					// An empty data2 means visibility 1. A non-numeric value throws and ends the
					// loop, but rows already grouped are kept.
					phone.visibility = Integer.parseInt(visibility);
				} else {
					phone.visibility = 1;
				}

				phone.region = cursor.getString(columnIndex_data3);

				// Flags 0 and 2 put the primary number straight into phones. With flag 1 it goes
				// through the status rules like any other number.
				if (phone.primaryFlag && (flag == 2 || flag == 0)) {
					phones.add(phone);
				} else {
					LogUtil.i(TAG, userId+", phonenumber3==: " + phone.phoneNumber);
					// Status 0: a non-primary expired number goes to listExpired for flags 0 and 2
					// and is dropped for flag 1. Otherwise flag 1 keeps only unexpired numbers.
					if (phone.sortIndex == 0) {
						if (!phone.primaryFlag && phone.isExpired()) {
							if (flag == 0 || flag == 2)
								listExpired.add(phone);
						} else {
							if (flag == 1) {
								if (!phone.isExpired()) {
									phones.add(phone);
								}
							} else {
								phones.add(phone);
							}
						}
					} else if (phone.sortIndex == 4) {
						if (flag == 2) {
							listPending.add(phone);
						} else if (flag == 0) {
							listPending.add(phone);
						}
					} else {
						// Any other status is kept only for flag 0. Status 7 goes to pending and
						// the rest to listUsed.
						if (flag == 0) {
							if(phone.sortIndex == 4 || phone.sortIndex == 7){
								listPending.add(phone);
							}else{
								listUsed.add(phone);
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			LogUtil.e(TAG, "queryPhoneNumbers4, e.getmessage:"+e.getMessage());
		}finally {
			DatabaseManager.closeCursor(db2, cursor);
		}

		if (flag == 0) {
			// Walks backwards so removing by index does not skip the next element. Rows still at
			// sortIndex 7 move into the main list.
			for (int i = listPending.size() - 1; i >= 0; i--) {
				PhoneBean phone = listPending.get(i);
				if (phone.sortIndex == 7) {
					listPending.remove(i);

					if (!phones.contains(phone)) {
						phones.add(phone);
					}
				}
			}
		}

		// The code below relies on this leaving the primary number, if any, at index 0.
		PrivateNumberUtils.sortPrimaryFirst(phones);
		if (!phones.isEmpty()) {
			PhoneBean phone = phones.get(0);
			// the primary number is kept out of the sort and put back in front
			if (phone.primaryFlag) {
				phones.remove(0);
			}

			for (PhoneBean p : phones) {
				String pin = "";
				// If the conversion fails, the alias stays the empty string.
				try {
					pin = PrivateNumberUtils.toPinyin(p.displayName);
				} catch (Exception e) {
					LogUtil.e(TAG, "getPinYin exception:" + e.toString());
				}
				p.setAlias(pin);
			}
			
			PrivateNumberUtils.sortByPhoneNumber(phones);
			
			if (phone.primaryFlag) {
				phones.add(0, phone);
			}
		}
		if(flag == 1){
			listPending.clear();
		}
		
		// Final order: the main list (primary first, then by number), then expired, then used
		// sorted by type, then pending.
		phones.addAll(listExpired);

		PrivateNumberUtils.sortByType(listUsed);
		phones.addAll(listUsed);
		phones.addAll(listPending);
		listUsed.clear();
		listExpired.clear();
		listPending.clear();
		LogUtil.i(TAG, "==phones.size:" + phones.size());
		
		return phones;
	}


	public static final List<PhoneBean> getPhoneNumbers(String userId) {
		return queryPhoneNumbers2(userId, 0);
	}

}
