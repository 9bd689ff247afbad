package ws.cysano.im.database3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.privatenumber.bean.ValueBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class PrivateNumberTableOperation {
	/**
	 * True if tb_private_number holds any row at all, whatever its status or user; false on a
	 * query error.
	 */
	public static final boolean hasPrivateNumber() {
		AppDataManager appDataManager = AppDataManager.peekInstance();
		SQLiteDatabase db = getWritableDatabase(appDataManager
				.getContext());
		Cursor cursor = null;
		try {
			cursor = db.query("tb_private_number", null, null, null, null,
					null, null);
			if (cursor == null) {
				return false;
			}
			if (cursor.moveToNext()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return false;
	}

	/**
	 * Only status-0 rows match. Returns the first userId found, or null when none match or the
	 * query fails.
	 */
	public static final String findUserIdByPhoneNumber(String phoneNumber) {
		Cursor cursor = null;
		String userId = null;

		AppDataManager appDataManager = AppDataManager.peekInstance();
		SQLiteDatabase db = getWritableDatabase(appDataManager
				.getContext());
		try {
			cursor = db.query("tb_private_number",
					new String[] { "userId" },
					"phoneNumber=? and status=?", new String[] { phoneNumber,
							String.valueOf(0) }, null, null,
					null);
			if (cursor == null) {
				return userId;
			}
			int userIdColum = cursor
					.getColumnIndex("userId");
			if (cursor.moveToFirst()) {
				userId = cursor.getString(userIdColum);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return userId;
	}

	/**
	 * Counts the user's rows with status 0, 1 or 2. The moveToNext check only guards the empty
	 * case, which stays 0.
	 */
	public static final int getPrivateNumberCount(String packageId) {
		Cursor cursor = null;
		int count = 0;

		AppDataManager appDataManager = AppDataManager.peekInstance();
		SQLiteDatabase db = getWritableDatabase(appDataManager
				.getContext());
		try {
			cursor = db
					.query("tb_private_number",
							null,
							"userId=? and status in (?, ?, ?)",
							new String[] {
									packageId,
									String.valueOf(0),
									String.valueOf(1),
									String.valueOf(2) },
							null, null, null);
			if (cursor == null) {
				return count;
			}
			if (cursor.moveToNext()) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return count;
	}

	/**
	 * Distinct display names for the user across every status; empty list on no rows or on error.
	 */
	private static final List<String> getDisplayNames(String packageId) {
		Cursor cursor = null;
		AppDataManager appDataManager = AppDataManager.peekInstance();
		SQLiteDatabase db = getWritableDatabase(appDataManager
				.getContext());
		List<String> displayNames = new ArrayList<String>();
		try {
			cursor = db
					.rawQuery(
							"select DISTINCT displayName from tb_private_number where userId=?",
							new String[] { packageId });
			if (cursor == null) {
				return displayNames;
			}
			int displayColum = cursor
					.getColumnIndex("displayName");
			while (cursor.moveToNext()) {
				displayNames.add(cursor.getString(displayColum));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return displayNames;
	}

	/**
	 * Counts status-0 rows across all users.
	 */
	public static final int getActiveNumberCount() {
		Cursor cursor = null;
		int count = 0;

		AppDataManager appDataManager = AppDataManager.peekInstance();
		SQLiteDatabase db = getWritableDatabase(appDataManager
				.getContext());
		try {
			cursor = db
					.query("tb_private_number",
							null,
							"status=?",
							new String[] { String.valueOf(0) },
							null, null, null);
			if (cursor == null) {
				return count;
			}
			if (cursor.moveToNext()) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return count;
	}

	// 获取主手机号的一些信息
	public static final PhoneBean getPrimaryNumber(String packageId) {
		// Reads the user's primaryFlag=1 row joined with its trial-call times. Returns null when
		// there is no such row or the query fails.
		Cursor cursor = null;
		PhoneBean bean = null;
		AppDataManager appDataManager = AppDataManager.peekInstance();
		SQLiteDatabase db = getWritableDatabase(appDataManager
				.getContext());

		try {

			// The first placeholder sits inside the joined subquery, so the arguments run
			// packageId, "1", packageId. The subquery renames its phoneNumber to phoneNum and
			// exposes no userId, so "phoneNumber" and the bare userId in the outer where clause
			// both resolve to tb_private_number. A number without a trial-call row still comes
			// back, with a null endTime.
			cursor = db.rawQuery(
					"select * from tb_private_number pn " +
					        "LEFT JOIN (select startTime, endTime, phoneNumber " +
					        "phoneNum from tb_private_trialcall" +
					        " where userId=?) pt ON " +
					        "pn.phoneNumber=pt.phoneNum " +
							"where " +
							"pn.primaryFlag=? and userId=?",
					new String[] { packageId, "1",
							packageId });
			if (cursor == null) {
				return bean;
			}

			int phoneNumberColum = cursor
					.getColumnIndex("phoneNumber");
			int payTypeColum = cursor
					.getColumnIndex("payType");
			int lastModifiedColum = cursor
					.getColumnIndex("gainTime");
			int payTimeColum = cursor
					.getColumnIndex("payTime");
			cursor.getColumnIndex("expireTime");
			int rewardTimeColum = cursor
					.getColumnIndex("rewardTime");
			int displayNameColum = cursor
					.getColumnIndex("displayName");
			int primaryNumberColum = cursor
					.getColumnIndex("primaryFlag");
			int silentFlagColum = cursor
					.getColumnIndex("silentFlag");
			int suspendFlagColum = cursor
					.getColumnIndex("suspendFlag");
			int callForwardFlagColum = cursor
					.getColumnIndex("callForwardFlag");
			int forwardNumberColum = cursor
					.getColumnIndex("forwardNumber");
			int forwardCountryCodeColum = cursor
					.getColumnIndex("forwardCountryCode");
			int forwardDestCodeColum = cursor
					.getColumnIndex("forwardDestCode");
			int defaultGreetingColum = cursor
					.getColumnIndex("defaultGreetings");
			int voicemailStatusColum = cursor
					.getColumnIndex("voicemailStatus");
			int voicemailExpireTimeColum = cursor
					.getColumnIndex("voicemailExpireTime");
			int useVoicemailColum = cursor
					.getColumnIndex("useVoicemail");
			cursor.getColumnIndex("voicemailId");
			int smsAutoReplyColum = cursor
					.getColumnIndex("autoSMSReply");
			int autoSMSContentColum = cursor
					.getColumnIndex("autoSMSContent");
			int areaCodeColum = cursor
					.getColumnIndex("areaCode");
			int countryCodeColum = cursor
					.getColumnIndex("countryCode");
			int provisionColum = cursor
					.getColumnIndex("provision");
			int planIdColum = cursor
					.getColumnIndex("planId");
			int packageServiceIdColum = cursor
					.getColumnIndex("data6");

			int planCodeColum = cursor
					.getColumnIndex("productId");
			int planNameColum = cursor
					.getColumnIndex("paymentId");
			int extraColum = cursor
					.getColumnIndex("payWay");
			int voicemailTimeColum = cursor
					.getColumnIndex("getNumberTime");
			int gainTimeColum = cursor
					.getColumnIndex("gainTime");
			int regionColum = cursor
					.getColumnIndex("data3");
			int voicemailIdColum = cursor
					.getColumnIndex("data4");
			int providerIdColum = cursor
					.getColumnIndex("data5");
			int hiddenColum = cursor
					.getColumnIndex("data1");
			int visibilityColum = cursor
					.getColumnIndex("data2");
			int endTimeColum = cursor
					.getColumnIndex("endTime");
			long current = System.currentTimeMillis();
			int currentLength = String.valueOf(current).length();
			// Only the first matching row is read; with no row the method returns null.
			if (cursor.moveToNext()) {
				bean = new PhoneBean();
				bean.countryCode = cursor.getInt(countryCodeColum);
				bean.areaCode = cursor.getInt(areaCodeColum);
				bean.phoneNumber = cursor.getString(phoneNumberColum);
				bean.payType = cursor.getInt(payTypeColum);

				// gainTime is kept raw here, while lastModified below reads the same column and is
				// padded to milliseconds.
				bean.gainTime = cursor.getLong(lastModifiedColum);
				bean.payTime = cursor.getLong(payTimeColum);
				double expireSecond = cursor.getDouble(endTimeColum);
				// -0.6 is passed through unchanged and a stored 0 becomes -0.5. Both are
				// fractional, so they can never equal the whole-millisecond difference worked out
				// in the else branch.
				if (expireSecond == -0.6) {
					bean.expireTime = -0.6;
				} else if (expireSecond == 0) //判断到期时间为０的情况
					bean.expireTime = -0.5;
				else {
					long expireLong = (long) expireSecond;
					int legnth = String.valueOf(expireLong).length();
					// 时间戳位数不足时补齐到毫秒
					if (legnth < currentLength) {
						// Example: a 10-digit endTime against a 13-digit current time is
						// multiplied by 10^3. The result minus now is the remaining time in
						// milliseconds, negative once it has passed.
						expireLong = (long) ((double) expireLong * Math.pow(
								10.0, (currentLength - legnth)));
					}
					bean.expireTime = expireLong - current;
				}

				bean.lastModified = cursor.getLong(gainTimeColum);
				int legnth = String.valueOf(bean.lastModified).length();
				if (legnth < currentLength) {
					bean.lastModified = (long) ((double)bean.lastModified * Math.pow(10.0, (currentLength - legnth)));
				}
				bean.rewardTime = cursor.getLong(rewardTimeColum);
				bean.displayName = cursor.getString(displayNameColum);
				int primaryFlag = cursor.getInt(primaryNumberColum);
				if (primaryFlag == 1) {
					bean.primaryFlag = true;
				} else {
					bean.primaryFlag = false;
				}
				int silence = cursor.getInt(silentFlagColum);
				if (silence == 1) {
					bean.silentFlag = true;
				} else {
					bean.silentFlag = false;
				}

				int suspend = cursor.getInt(suspendFlagColum);
				if (suspend == 1) {
					bean.suspendFlag = true;
				} else {
					bean.suspendFlag = false;
				}

				int forward = cursor.getInt(callForwardFlagColum);
				if (forward == 1) {
					bean.callForwardFlag = true;
				} else {
					bean.callForwardFlag = false;
				}

				bean.forwardNumber = cursor.getString(forwardNumberColum);
				bean.forwardCountryCode = cursor
						.getInt(forwardCountryCodeColum);
				bean.forwardDestCode = cursor.getInt(forwardDestCodeColum);
				bean.defaultGreetings = cursor.getInt(defaultGreetingColum);
				bean.voicemailStatus = cursor.getInt(voicemailStatusColum);
				bean.voicemailExpireTime = cursor
						.getLong(voicemailExpireTimeColum);
				bean.useVoicemail = cursor.getInt(useVoicemailColum);
				bean.voicemailId = cursor.getString(voicemailIdColum);
				bean.autoSMSReply = cursor.getInt(smsAutoReplyColum);
				bean.autoSMSContent = cursor.getString(autoSMSContentColum);
				bean.provision = cursor.getInt(provisionColum);
				bean.providerId = cursor.getInt(providerIdColum);
				bean.packageServiceId = cursor.getString(packageServiceIdColum);

				bean.planCode = cursor.getString(planCodeColum);
				bean.planName = cursor.getString(planNameColum);
				bean.extra = cursor.getInt(extraColum);
				bean.voicemailTime = cursor.getLong(voicemailTimeColum);
				bean.hidden = cursor.getInt(hiddenColum) == 1;
				String vis = cursor.getString(visibilityColum);

				// An empty data2 defaults visibility to 1. A non-numeric value makes parseInt
				// throw; the catch below then leaves the bean filled up to this point to be
				// returned.
				if (StringUtil.isEmpty(vis)) {
					bean.visibility = 1;
				} else {
					bean.visibility = Integer.parseInt(vis);
				}

				bean.voicemailLimit = cursor.getInt(planIdColum);
				bean.region = cursor.getString(regionColum);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		// Runs after the cursor is closed and only when a primary row was found, passing its
		// provision to AppDataManager.
		if (bean != null) {
			AppDataManager.peekInstance().setNumberProvision(bean.phoneNumber,
					bean.provision);
		}
		return bean;
	}

	// 获取第一个未过期且在用的非主号码，没有则返回null
	public static final PhoneBean getNonPrimaryNumber(String packageId) {
		// Returns the first non-primary, status-0, unexpired number of the user. Remaining fields
		// are read only for the row that is chosen.
		Cursor cursor = null;
		PhoneBean bean = null;
		AppDataManager appDataManager = AppDataManager.peekInstance();
		SQLiteDatabase db = getWritableDatabase(appDataManager
				.getContext());
		try {

			// Arguments in order: packageId for the subquery, packageId for the outer userId, then
			// status 0. The query already excludes primaryFlag 1 and other statuses; the loop adds
			// the expiry test.
			cursor = db.rawQuery(
					"select * from tb_private_number pn " +
                            "LEFT JOIN (select endTime, phoneNumber " +
                            "phoneNum from tb_private_trialcall" +
                            " where userId=?) pt ON " +
                            "pn.phoneNumber=pt.phoneNum " +
                            "where " +
                            "pn.primaryFlag<>1 and userId=? and status=?",
					new String[] { packageId, packageId,
							String.valueOf(0) });
			if (cursor == null) {
				return bean;
			}
			int phoneNumberColum = cursor
					.getColumnIndex("phoneNumber");
			int payTypeColum = cursor
					.getColumnIndex("payType");
			cursor.getColumnIndex("expireTime");
			int endTimeColum = cursor
					.getColumnIndex("endTime");
			int gainTimeColum = cursor
					.getColumnIndex("gainTime");
			int payTimeColum = cursor
					.getColumnIndex("payTime");
			int rewardTimeColum = cursor
					.getColumnIndex("rewardTime");
			int displayNameColum = cursor
					.getColumnIndex("displayName");
			int primaryNumberColum = cursor
					.getColumnIndex("primaryFlag");
			int countryCodeColum = cursor
					.getColumnIndex("countryCode");
			int areaCodeColum = cursor
					.getColumnIndex("areaCode");
			int silentFlagColum = cursor
					.getColumnIndex("silentFlag");
			int suspendFlagColum = cursor
					.getColumnIndex("suspendFlag");
			int callForwardFlagColum = cursor
					.getColumnIndex("callForwardFlag");
			int forwardNumberColum = cursor
					.getColumnIndex("forwardNumber");
			int forwardCountryCodeColum = cursor
					.getColumnIndex("forwardCountryCode");
			int forwardDestCodeColum = cursor
					.getColumnIndex("forwardDestCode");
			int defaultGreetingColum = cursor
					.getColumnIndex("defaultGreetings");
			int voicemailStatusColum = cursor
					.getColumnIndex("voicemailStatus");
			int voicemailExpireTimeColum = cursor
					.getColumnIndex("voicemailExpireTime");
			int useVoicemailColum = cursor
					.getColumnIndex("useVoicemail");
			int voicemailIdColum = cursor
					.getColumnIndex("voicemailId");
			int smsAutoReplyColum = cursor
					.getColumnIndex("autoSMSReply");
			int autoSMSContentColum = cursor
					.getColumnIndex("autoSMSContent");
			int provisionColum = cursor
					.getColumnIndex("provision");
			int statusColum = cursor
					.getColumnIndex("status");
			int planIdColum = cursor
					.getColumnIndex("planId");

			int planCodeColum = cursor
					.getColumnIndex("productId");
			int planNameColum = cursor
					.getColumnIndex("paymentId");
			int extraColum = cursor
					.getColumnIndex("payWay");
			int voicemailTimeColum = cursor
					.getColumnIndex("getNumberTime");
			int hiddenColum = cursor
					.getColumnIndex("data1");
			int providerIdColum = cursor
					.getColumnIndex("data5");
			int packageServiceIdColum = cursor
					.getColumnIndex("data6");
			long current = System.currentTimeMillis();
			int currentLength = String.valueOf(current).length();
			while (cursor.moveToNext()) {
				bean = new PhoneBean();
				bean.payType = cursor.getInt(payTypeColum);
				long expireLong = (long) cursor.getLong(endTimeColum);
				int legnth = String.valueOf(expireLong).length();
				// Unlike getPrimaryNumber there are no sentinels here. An endTime of 0 stays 0
				// after padding, giving -current, so the row is skipped as expired.
				if (legnth < currentLength) {
					expireLong = (long) ((double) expireLong * Math.pow(10.0,
							(currentLength - legnth)));
				}
				bean.expireTime = expireLong - current;

				int primaryFlag = cursor.getInt(primaryNumberColum);
				if (primaryFlag == 1) {
					bean.primaryFlag = true;
				} else {
					bean.primaryFlag = false;
				}

				int status = cursor.getInt(statusColum);
				// sortIndex carries the raw status value.
				bean.sortIndex = status;
				// A row failing any test is dropped and the scan moves on. The first row passing
				// all of them is returned, in whatever order SQLite yields since there is no ORDER
				// BY; bean stays null if none pass.
				if (bean.primaryFlag
						|| (long) bean.expireTime <= 0
						|| status != 0) {
					bean = null;
					continue;
				}
				bean.countryCode = cursor.getInt(countryCodeColum);
				bean.areaCode = cursor.getInt(areaCodeColum);
				bean.phoneNumber = cursor.getString(phoneNumberColum);
				bean.gainTime = cursor.getLong(gainTimeColum);
				bean.payTime = cursor.getLong(payTimeColum);
				bean.rewardTime = cursor.getLong(rewardTimeColum);
				bean.displayName = cursor.getString(displayNameColum);

				bean.silentFlag = cursor.getInt(silentFlagColum) == 1 ? true
						: false;

				bean.suspendFlag = cursor.getInt(suspendFlagColum) == 1 ? true
						: false;

				bean.callForwardFlag = cursor.getInt(callForwardFlagColum) == 1 ? true
						: false;

				bean.forwardNumber = cursor.getString(forwardNumberColum);
				bean.forwardCountryCode = cursor
						.getInt(forwardCountryCodeColum);
				bean.forwardDestCode = cursor.getInt(forwardDestCodeColum);
				bean.defaultGreetings = cursor.getInt(defaultGreetingColum);
				bean.voicemailStatus = cursor.getInt(voicemailStatusColum);
				bean.voicemailExpireTime = cursor
						.getLong(voicemailExpireTimeColum);
				bean.useVoicemail = cursor.getInt(useVoicemailColum);
				bean.voicemailId = cursor.getString(voicemailIdColum);
				bean.autoSMSReply = cursor.getInt(smsAutoReplyColum);
				bean.autoSMSContent = cursor.getString(autoSMSContentColum);
				bean.provision = cursor.getInt(provisionColum);
				bean.planCode = cursor.getString(planCodeColum);
				bean.planName = cursor.getString(planNameColum);
				bean.extra = cursor.getInt(extraColum);
				bean.voicemailTime = cursor.getLong(voicemailTimeColum);
				bean.voicemailLimit = cursor.getInt(planIdColum);
				bean.hidden = cursor.getInt(hiddenColum) == 1;
				bean.providerId = cursor.getInt(providerIdColum);
				bean.packageServiceId = cursor.getString(packageServiceIdColum);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		return bean;
	}

	/**
	 * Returns the first bean from queryPhones with 0 as its last argument, or null when that list
	 * is empty.
	 */
	public static final PhoneBean getFirstPhoneBean(String packageId,String token) {
		PhoneBean phoneBean = null;
		List<PhoneBean> beans = queryPhones(packageId,token,
				0);

		if (beans.isEmpty()) {
			return null;
		}

		if (beans.isEmpty()) {
			return null;
		} else {
			phoneBean = beans.get(0);
		}
		return phoneBean;
	}

	public static final boolean saveNotifications(String phoneNumber,
			ArrayList<ValueBean> notifications) {
		if (notifications == null) {
			return false;
		}
		boolean flag = false;
		AppDataManager appDataManager = AppDataManager.peekInstance();
		SQLiteDatabase db = getWritableDatabase(appDataManager
				.getContext());
		db.beginTransaction();
		try {
			int count = 0;
			// Each label's old row for this number is deleted before the insert, leaving one row
			// per type and number. A duplicate label in the list overwrites the earlier value but
			// still counts as inserted.
			for (ValueBean valueBean : notifications) {

				db.delete("tb_private_infonotification",
						"notification_type=? and phoneNumber=?",
						new String[] { String.valueOf(valueBean.label), phoneNumber });
				ContentValues values = new ContentValues();
				values.put("phoneNumber", phoneNumber);
				values.put(
						"notification_type",
						valueBean.label);
				values.put("result",
						valueBean.value);
				long id = db.insert(
						"tb_private_infonotification", null,
						values);
				if (id != -1) {
					count++;
				}
			}
			// Committed even when some inserts returned -1, so the rows that did insert are kept
			// while the method returns false.
			db.setTransactionSuccessful();
			// An empty list gives 0 == 0 and returns true; a null list already returned false.
			if (count == notifications.size()) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
		return flag;
	}

	public static final boolean deleteHistory(String packageId) {
		boolean flag = false;
		Logger.info("PrivateNumberTableOperation", "deleteHistory22, userId:" + packageId);
		// A null or empty id skips the delete and returns false.
		if (!StringUtil.isEmpty(packageId)) {
			AppDataManager appDataManager = AppDataManager.peekInstance();
			SQLiteDatabase db = getWritableDatabase(appDataManager.getContext());
			try {
				int result = db.delete("tb_private_history",
						"userId=?",
						new String[] { packageId });
				// True only when at least one row was removed.
				if (result > 0) {
					flag = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PrivateNumberTableOperation", "deleteHistory22, e:" + e.getMessage());
			} finally {
				DatabaseSchema.closeCursor(db, null);
			}
		}
		return flag;
	}

	/**
	 * Removes the user's trade-number rows outright, unlike markTradeNoDeleted. Empty id returns
	 * false without touching the database.
	 */
	public static final boolean deleteTradeNosByUserId(String userId) {
		boolean flag = false;
		if (!StringUtil.isEmpty(userId)) {
			AppDataManager appDataManager = AppDataManager.peekInstance();
			SQLiteDatabase db = getWritableDatabase(appDataManager.getContext());
			try {
				long result = db.delete("tb_private_tradeno",
						"userId=?",
						new String[] { userId });
				if (result > 0) {
					flag = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseSchema.closeCursor(db, null);
			}
		}
		return flag;
	}

	/**
	 * Marks rather than removes: sets is_delete to 1 on matching rows. -1 is treated as no trade
	 * number and returns false without touching the database; otherwise true when any row matched.
	 */
	public static final boolean markTradeNoDeleted(long tradeNo) {
		boolean flag = false;
		if (tradeNo != -1) {
			AppDataManager appDataManager = AppDataManager.peekInstance();
			SQLiteDatabase db = getWritableDatabase(appDataManager.getContext());
			long result = 0;
			try {
				ContentValues values = new ContentValues();
				values.put("is_delete", 1);
				result = db.update("tb_private_tradeno", values,
						"tradeno=?",
						new String[] { String.valueOf(tradeNo) });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseSchema.closeCursor(db, null);
			}
			Logger.info("PrivateNumberTableOperation", "deleteTradeNo, tradeNo:" + tradeNo + ", result: " + (result > 0));
			if (result > 0) {
				flag = true;
			}
		}
		return flag;
	}
}
