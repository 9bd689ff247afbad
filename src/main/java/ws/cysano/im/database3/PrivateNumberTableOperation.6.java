package ws.cysano.im.database3;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class PrivateNumberTableOperation {
	
	/**
	 * Merges trial-call rows and private-number rows for userId into one list. Flag 0 or 2 puts
	 * primary numbers first; flag 1 keeps only non-expired state-0 numbers. Returns an empty list
	 * for an empty userId. Errors are logged, and whatever was gathered before them is returned.
	 */
	private static final List<PhoneBean> queryPhoneNumbers2(String userId, int flag) {
		List<PhoneBean> phones = new ArrayList<PhoneBean>();
		if (StringUtil.isEmpty(userId)){
			return phones;
		}
		
		ArrayList<PhoneBean> expiredPhones = new ArrayList<PhoneBean>();
		ArrayList<PhoneBean> freePhones = new ArrayList<PhoneBean>();
		ArrayList<PhoneBean> dumpPhones = new ArrayList<PhoneBean>();
		
		Map<String, PhoneBean> trialCallphonesMap = new HashMap<String, PhoneBean>();
		SQLiteDatabase mdDatabase = openDatabase(AppDataManager
				.peekInstance().getContext());
		Cursor cursor = null;
		try {
			cursor = mdDatabase.query(
					"tb_private_trialcall",
					null,
					"userId=?",
					new String[] { userId }, null, null, null);

			if (cursor != null) {
				int phoneNumberColumn = cursor.getColumnIndex("phoneNumber");
				int endTimeColumn = cursor.getColumnIndex("endTime");
				int usedMinutesInColumn = cursor.getColumnIndex("usedMinutesIn");
				int usedMinutesOutColumn = cursor.getColumnIndex("usedMinutesOut");
				int maxTotalMinutesColumn = cursor.getColumnIndex("maxTotalMinutes");
				int usedTextsInColumn = cursor.getColumnIndex("usedTextsIn");
				int usedTextsOutColumn = cursor.getColumnIndex("usedTextsOut");
				int maxTotalTextsColumn = cursor.getColumnIndex("maxTotalTexts");
				int planNameColumn = cursor.getColumnIndex("planName");
				int planidColumn = cursor.getColumnIndex("planId");
				int callingPlanCodeColumn = cursor.getColumnIndex("productId");

				long nowTime = System.currentTimeMillis();
				// Digit count of the current time in milliseconds, used to bring shorter endTime
				// values to the same scale.
				int digitCount = String.valueOf(nowTime).length();

				while (cursor.moveToNext()) {
					PhoneBean phone = new PhoneBean();
					phone.phoneNumber = cursor.getString(phoneNumberColumn);
					if (StringUtil.isEmpty(phone.phoneNumber)) continue;
					String planCodeStr = cursor.getString(callingPlanCodeColumn);
					if (!StringUtil.isEmpty(planCodeStr)) {
						phone.planCode = planCodeStr;
					} else {
						phone.planCode = "CM_TRIAL_CALLINGPLAN";
					}
					String planIdString = cursor.getString(planidColumn);
					if (planIdString != null
							&& PrivateNumberUtils.isDigitsOnly(planIdString)) {
						phone.planId = Integer.parseInt(planIdString);
					}

					// compute available minutes
					int maxTotalMinutes = cursor.getInt(maxTotalMinutesColumn);
					int usedMinutesIn = cursor.getInt(usedMinutesInColumn);
					int usedMinutesOut = cursor.getInt(usedMinutesOutColumn);
					phone.remainingMinutes = maxTotalMinutes - usedMinutesIn - usedMinutesOut;
					// Usage above the allowance is clamped to 0, never negative; the same applies
					// to texts.
					if (phone.remainingMinutes < 0) {
						phone.remainingMinutes = 0;
					}

					// compute available texts
					int maxTotalTexts = cursor.getInt(maxTotalTextsColumn);
					int usedTextsIn = cursor.getInt(usedTextsInColumn);
					int usedTextsOut = cursor.getInt(usedTextsOutColumn);
					phone.remainingTexts = maxTotalTexts - usedTextsIn - usedTextsOut;
					if (phone.remainingTexts < 0) {
						phone.remainingTexts = 0;
					}

					phone.trialPlanName = cursor.getString(planNameColumn);

					phone.state = 7;
					phone.countryCode = 1;
					// Takes characters 1 to 3 of the number as the area code. A number shorter
					// than 4 characters, or one that is not digits there, throws and ends this
					// loop for all remaining trial rows.
					phone.areaCode = Integer.parseInt(phone.phoneNumber
							.substring(1, 4));
					double expireTime = cursor.getDouble(endTimeColumn);
					// An endTime of exactly -0.6 is carried over as is, with state 4 and quota 0.
					// Every other trial row gets quota 1, which is what turns a stored state 4
					// back into 2 below.
					if (expireTime == -0.6) {
						phone.expireTime = -0.6;
						phone.state = 4;
						phone.quota = 0;
					} else if (expireTime == 0) {
						// An endTime of 0 becomes -0.5, and state stays 7.
						phone.expireTime = -0.5;
						phone.quota = 1;
					} else {
						phone.quota = 1;
						long expire = (long) expireTime;
						int expireTimeDigitCount = String.valueOf(expire).length();
						// Pads a shorter timestamp up to the digit count of now. For example, a
						// 10-digit value against a 13-digit now is multiplied by 10^3. Any shorter
						// value is scaled this way, not only one in seconds.
						if (expireTimeDigitCount < digitCount) {
							// 下面的乘10是因为：如果expireTime是以秒为单位，那么为了和现在时间比较，先转换为毫秒，再做比较
							expire *= Math.pow(10, digitCount - expireTimeDigitCount);
						}
						// From here on, expireTime holds the milliseconds left until expiry, which
						// is negative once it has passed.
						phone.expireTime = expire - nowTime;
						phone.state = 2;
					}
					dumpPhones.add(phone);
					trialCallphonesMap.put(phone.phoneNumber, phone);
					Logger.i("PrivateNumberTableOperation", userId + ", queryPhoneNumbers1 : phone.phoneNumber:" + phone.phoneNumber);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("PrivateNumberTableOperation", "queryPhoneNumbers, e.getmessage:" + e.getMessage());
		} finally {
			DatabaseUtil.close(mdDatabase, cursor);
		}
		
		// Reopened because the finally block above closed the first database and cursor.
		mdDatabase = openDatabase(AppDataManager.peekInstance().getContext());
		try {
			cursor = mdDatabase.query("tb_private_number", null,
					"userId=?",
					new String[] { userId }, null, null, null);
			
			if (null == cursor) {
				Logger.i("PrivateNumberTableOperation", "cursor == null : true");
				// Trial rows gathered above are discarded on this path, because phones is still
				// empty.
				return phones;
			}
				
			// 国家号码
			int ccColumn = cursor.getColumnIndex("countryCode");
			// 区域号码
			int acColumn = cursor.getColumnIndex("areaCode");
			// 手机号
			int pnColumn = cursor.getColumnIndex("phoneNumber");
			// 付费类型
			int ptColumn = cursor.getColumnIndex("payType");
			// 免费获取时间
			int getColumn = cursor.getColumnIndex("gainTime");
			// 购买时间
			int paColumn = cursor.getColumnIndex("payTime");
			// 到期时间
			int etColumn = cursor.getColumnIndex("expireTime");
			// 打赏时间
			int radColumn = cursor.getColumnIndex("rewardTime");
			// 别名
			int dnColumn = cursor.getColumnIndex("displayName");
			// 主号标识
			int pfColumn = cursor.getColumnIndex("primaryFlag");
			// 静音标识
			int sfColumn = cursor.getColumnIndex("silentFlag");
			// 暂停标识
			int susColumn = cursor.getColumnIndex("suspendFlag");
			// 呼叫转移标识
			int cffColumn = cursor.getColumnIndex("callForwardFlag");
			// 呼叫转移的号码
			int fnColumn = cursor.getColumnIndex("forwardNumber");
			// 呼叫转移的国家号码
			int fccColumn = cursor.getColumnIndex("forwardCountryCode");
			// 呼叫转移的目标国家
			int fdColumn = cursor.getColumnIndex("forwardDestCode");
			// 默认的语音信箱和有效时间
			int dgColumn = cursor.getColumnIndex("defaultGreetings");
			int vsColumn = cursor.getColumnIndex("voicemailStatus");
			int veColumn = cursor.getColumnIndex("voicemailExpireTime");
			int uvColumn = cursor.getColumnIndex("useVoicemail");
			int voiceMailIdColumn = cursor.getColumnIndex("voicemailId");
			// 自动回复开关
			int autoSMSReplyColumn = cursor.getColumnIndex("autoSMSReply");
			// 自动回复内容
			int autoSMSContentColumn = cursor.getColumnIndex("autoSMSContent");
			int syColumn = cursor.getColumnIndex("provision");
			// 私密号码状态
			int psColumn = cursor.getColumnIndex("status");
			int tsColumn = cursor.getColumnIndex("tradeNo");
			int colColumn = cursor.getColumnIndex("couponId");
			int payIdColumn = cursor.getColumnIndex("paymentId");
			//支付方式
			int payWayColumn = cursor.getColumnIndex("payWay");
			int getNumberTimeColumn = cursor.getColumnIndex("getNumberTime");
			int readFlagColumn = cursor.getColumnIndex("readFlag");
			int visibilityColumn = cursor.getColumnIndex("data2");
			int regionColumn = cursor.getColumnIndex("data3");
			int hiddenColum = cursor.getColumnIndex("data1");
			
			int voicemailIdDataColumn = cursor.getColumnIndex("data4");
			
			int providerIdColum = cursor.getColumnIndex("data5");
			
			int packageServiceColum=cursor.getColumnIndex("data6");
			while (cursor.moveToNext()) {
				String phoneNumber = cursor.getString(pnColumn);
				PhoneBean phone = null;

				// A number found in both tables keeps its trial fields, including quota, and is
				// overwritten by the stored columns. It is taken out of dumpPhones so it gets
				// bucketed once, below.
				if (trialCallphonesMap.containsKey(phoneNumber)) {
					phone = trialCallphonesMap.get(phoneNumber);
					dumpPhones.remove(phone);
				} else {
					phone = new PhoneBean();
					// Numbers with no trial row start with the -0.6 expiry marker.
					phone.expireTime = -0.6;
					Logger.i("PrivateNumberTableOperation",userId + ", queryPhoneNumbers2, phonenumber:" + phoneNumber);
				}
				phone.countryCode = cursor.getInt(ccColumn);
				phone.areaCode = cursor.getInt(acColumn);
				phone.phoneNumber = phoneNumber;
				phone.payType = cursor.getInt(ptColumn);
				phone.gainTime = cursor.getLong(getColumn);
				phone.payTime = cursor.getLong(paColumn);

				phone.rewardTime = cursor.getLong(radColumn);
				phone.displayName = cursor.getString(dnColumn);
				phone.primaryFlag = (cursor.getInt(pfColumn) == 1) ? true: false;
				phone.silentFlag = (cursor.getInt(sfColumn) == 1) ? true
						: false;
				phone.suspendFlag = (cursor.getInt(susColumn) == 1) ? true
						: false;
				phone.callForwardFlag = (cursor.getInt(cffColumn) == 1) ? true
						: false;
				phone.forwardNumber = cursor.getString(fnColumn);
				phone.forwardCountryCode = cursor.getInt(fccColumn);
				phone.forwardDestCode = cursor.getInt(fdColumn);

				// 默认的语音信箱和有效时间
				phone.defaultGreetings = cursor.getInt(dgColumn);
				phone.voicemailStatus = cursor.getInt(vsColumn);
				phone.voicemailExpireTime = cursor.getLong(veColumn);
				phone.useVoicemail = cursor.getInt(uvColumn);
				phone.voicemailId = cursor.getString(voicemailIdDataColumn);
				phone.autoSMSReply = cursor.getInt(autoSMSReplyColumn);
				phone.autoSMSContent = cursor.getString(autoSMSContentColumn);
				phone.provision = cursor.getInt(syColumn);
				phone.state = cursor.getInt(psColumn);

				phone.hidden = cursor.getInt(hiddenColum) == 1;
				phone.providerId=cursor.getInt(providerIdColum);
				
				phone.packageServiceId=cursor.getString(packageServiceColum);
				// Stored state 4 is read as 2 when the trial row gave quota 1.
				if( phone.state == 4 && phone.quota==1)
					phone.state=2;
				
				phone.updateTime = cursor.getInt(tsColumn);
				phone.greetingUrl = cursor.getString(colColumn);
				phone.planName = cursor.getString(payIdColumn);
				phone.extra = cursor.getInt(payWayColumn);
				phone.voicemailTime = cursor.getLong(getNumberTimeColumn);
				phone.serviceFlag = cursor.getInt(readFlagColumn);
				String visibility= cursor.getString(visibilityColumn);
				// An empty value defaults to 1. A non-numeric value throws and stops the loop.
				if(!StringUtil.isEmpty(visibility))
					phone.visibility=Integer.parseInt(visibility);
				else
					phone.visibility=1;
				phone.region=cursor.getString(regionColumn);
				// Bucketing by flag. A state-0 number goes to phones, or to expiredPhones when it
				// is non-primary and expired. With flag 2, state 4 goes to dumpPhones. With flag
				// 0, states 4 and 7 go to dumpPhones and the rest to freePhones. Any other
				// combination is dropped.
				if (phone.primaryFlag && (flag == 2
						|| flag == 0)) {
					phones.add(phone);
				} else {
					Logger.i("PrivateNumberTableOperation", userId + ", phonenumber3==: " + phone.phoneNumber);
					if (phone.state == 0) {
						// 非主号且已过期的号码单独放在后面
						if (!phone.primaryFlag && phone.isExpired()) {
							// With flag 1, an expired non-primary number is dropped here.
							if (flag == 0 || flag == 2) {
								expiredPhones.add(phone);
							}
						} else if (flag == 1) {
							if (!phone.isExpired()) {
								phones.add(phone);
							}
						} else {
							phones.add(phone);
						}
					} else if (phone.state == 4
							&& flag == 2) {
						dumpPhones.add(phone);
					} else if (flag == 0) {
						if (phone.state == 4
								|| phone.state == 7) {
							dumpPhones.add(phone);
						} else {
							freePhones.add(phone);
						}
					} 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("PrivateNumberTableOperation", "queryPhoneNumbers4, e.getmessage:" + e.getMessage());
		} finally {
			DatabaseUtil.close(mdDatabase, cursor);
		}

		

		// 将状态为7的号码从dumpPhones移到phones
		if (flag == 0) {
			// Walks backwards so that remove(i) does not skip the next element. The contains check
			// keeps a number from appearing twice in phones.
			for (int i = dumpPhones.size() - 1; i >= 0; i--) {
				PhoneBean phoneBean = dumpPhones.get(i);
				if (phoneBean.state == 7) {
					dumpPhones.remove(i);
					if (!phones.contains(phoneBean))
						phones.add(phoneBean);
				}
			}
		}
		
		// 主号保持在首位，其余号码按别名排序
		PrivateNumberUtils.sortPrimaryFirst(phones);
		if (!phones.isEmpty()) {
			// Only the element at index 0 is treated as the primary number. It is held out of the
			// alias sort and put back at the front.
			PhoneBean topPhone = phones.get(0);
			if (topPhone.primaryFlag) { 
				phones.remove(0);// 主号
			}
			
			for (PhoneBean phone : phones) {
				// A failed conversion leaves an empty alias, so the sort still runs.
				String pinyin = "";
				try {
					pinyin = PrivateNumberUtils.toPinyin(phone.displayName);
				} catch (Exception e) {
					Logger.e("PrivateNumberTableOperation", "getPinYin exception:" + e.toString());
				}
				phone.setAlias(pinyin);
			}
			PrivateNumberUtils.sortByPhoneNumber(phones);
			if (topPhone.primaryFlag) {
				phones.add(0, topPhone);// 主号
			}
		}
		
		if (flag == 1) {
			// Flag 1 returns no trial-only or dumped numbers at all.
			dumpPhones.clear();
		}
		// Final order: sorted phones, then expired numbers, then free numbers sorted by type, then
		// dumped numbers.
		phones.addAll(expiredPhones);
		PrivateNumberUtils.sortByType(freePhones);
		phones.addAll(freePhones);
		phones.addAll(dumpPhones);

		expiredPhones.clear();
		freePhones.clear();
		dumpPhones.clear();
		
		Logger.i("PrivateNumberTableOperation", "==phones.size:" + phones.size());

		return phones;
	}
	
	/**
	 * True only when the first trial row for this user and number has one of the listed
	 * productIds. Returns false for an empty userId, when no row matches, or on any error.
	 */
	public static final boolean isPrettyNumber(String userId, String phoneNumber){
		boolean flag = false;
		if (StringUtil.isEmpty(userId))
			return false;
		
		SQLiteDatabase mdDatabase = openDatabase(AppDataManager
				.peekInstance().getContext());
		Cursor c = null;
		try {
			c = mdDatabase.query(
					"tb_private_trialcall",
					null,
					"userId=? and phoneNumber=?",
					new String[] { userId, phoneNumber }, null, null, null);

			if (c != null) {
				int callingPlanCodeColumn = c.getColumnIndex("productId");

				if (c.moveToNext()) {
					String matchNumber = c.getString(callingPlanCodeColumn);
					// 根据套餐的productId判断是否为靓号
					if ("CM_AND_IAP_CALLINGPLAN_06".equals(matchNumber)
							|| "CM_AND_IAP_NEW_CALLINGPLAN_06".equals(matchNumber)
							|| "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(matchNumber)
							|| "CM_AND_IAP_CALLINGPLAN_11".equals(matchNumber)){
						flag = true;
					}
					else{
						flag = false;
					}
					
					Logger.i("PrivateNumberTableOperation", userId + ", queryIsPrettyNumber1 : phone.phoneNumber:" + phoneNumber);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("PrivateNumberTableOperation", "queryIsPrettyNumber, e.getmessage:" + e.getMessage());
		} finally {
			DatabaseUtil.close(mdDatabase, c);
		}
		
		return flag;
	}
	
	
	/**
	 * 根据交易参数，查询该交易对应的私密号码
	 * @param paywayId 支付方式
	 * @return 私密号码，未找到时为null或空
	 */
	public static final String queryPhoneNumberByTradeNo(String userId, long tradeNo,
			String productId, String paymentId, int paywayId){
		Logger.i("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo===, tradeNo:" + tradeNo + ", productId:" + productId
				+ ", paymentId:" + paymentId + ", payWay:" + paywayId);
		String phoneNumber = null;
		
		// Pay way 1 looks up by tradeNo. Pay ways 2 and 5 look up by productId and paymentId. Any
		// other pay way returns null without querying.
		if (1 == paywayId){
			SQLiteDatabase mdDatabase = openDatabase(AppDataManager
					.peekInstance().getContext());
			Cursor c = null;
			try {
				c = mdDatabase.query("tb_private_number", null,
						"tradeNo=?",
						new String[] { String.valueOf(tradeNo)}, null, null, null);

				if (c != null) {
					// Only the first matching row is used.
					if (c.moveToFirst()) {
						phoneNumber = c.getString(c.getColumnIndex("phoneNumber"));
						Logger.i("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo23, phoneNumber:" + phoneNumber);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo23, e:" + e.getMessage());
			} finally {
				DatabaseUtil.close(mdDatabase, c);
			}
			// Falls back to tb_private_tradeno, whose number column is named phone_number. The
			// database is reopened because the finally block closed it.
			if (StringUtil.isEmpty(phoneNumber)){
				mdDatabase = openDatabase(AppDataManager
						.peekInstance().getContext());
				try {
					c = mdDatabase.query("tb_private_tradeno", null,
							"tradeno=?",
							new String[] { String.valueOf(tradeNo)}, null, null, null);

					if (c != null) {
						if (c.moveToFirst()) {
							phoneNumber = c.getString(c.getColumnIndex("phone_number"));
							Logger.i("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo23, phoneNumber:" + phoneNumber);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo23, e:" + e.getMessage());
				} finally {
					DatabaseUtil.close(mdDatabase, c);
				}
			}
		}
		else if (2 == paywayId || 5 == paywayId){
			SQLiteDatabase mdDatabase = openDatabase(AppDataManager
					.peekInstance().getContext());
			Cursor c = null;
			try {
				c = mdDatabase.query("tb_private_number", null,
						"productId=? and paymentId=?",
						new String[] { productId, paymentId}, null, null, null);

				if (c != null) {
					if (c.moveToFirst()) {
						phoneNumber = c.getString(c.getColumnIndex("phoneNumber"));
						Logger.i("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo21, phoneNumber:" + phoneNumber);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo21, e:" + e.getMessage());
			} finally {
				DatabaseUtil.close(mdDatabase, c);
			}
			
			// Same fallback as for pay way 1, matched on productId and paymentId.
			if (StringUtil.isEmpty(phoneNumber)){
				mdDatabase = openDatabase(AppDataManager
						.peekInstance().getContext());
				try {
					c = mdDatabase.query("tb_private_tradeno", null,
							"productId=? and paymentId=?",
							new String[] { productId, paymentId}, null, null, null);

					if (c != null) {
						if (c.moveToFirst()) {
							phoneNumber = c.getString(c.getColumnIndex("phone_number"));
							Logger.i("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo22, phoneNumber:" + phoneNumber);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo22, e:" + e.getMessage());
				} finally {
					DatabaseUtil.close(mdDatabase, c);
				}
			}
		}
		
		return phoneNumber;
	}
	
}
