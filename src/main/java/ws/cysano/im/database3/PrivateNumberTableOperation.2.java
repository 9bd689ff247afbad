package ws.cysano.im.database3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class PrivateNumberTableOperation {

	public static final boolean insertTradeNo2(String userId, PhoneBean phoneBean) {
		boolean result = false;
		if (StringUtil.isEmpty(userId) || null == phoneBean) {
			return result;
		}
		
		SQLiteDatabase db = getDatabase(AppDataManager.peekInstance().getContext());
		db.beginTransaction();
		long count = 0;
		try {	
			
			Logger.info("PrivateNumberTableOperation", "insertTradeNo(String userId, PhoneBean phoneBean),useId:" + userId + ", phoneBean.tradeNo:" + phoneBean.updateTime
					+ ", phoneBean.phoneNumber:" + phoneBean.phoneNumber);

			// Deleting any row with the same userId and tradeno first keeps one row per pair, so
			// calling this again replaces the row. The tradeno value comes from updateTime.
			db.delete("tb_private_tradeno", "userId=? and tradeno=?", new String[]{userId, String.valueOf(phoneBean.updateTime)});
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			values.put("is_delete", 0);
			values.put("tradeno", phoneBean.updateTime);
			values.put("phone_number", phoneBean.phoneNumber);
			values.put("productId", phoneBean.planCode);
			values.put("paymentId", phoneBean.planName);
			count += db.insert("tb_private_tradeno", null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.info("PrivateNumberTableOperation", "insertTradeNo1,e." + e.getMessage());
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}

		Logger.info("PrivateNumberTableOperation", "insertTradeNo1,count:" + count);
		// insert returns -1 on failure, so the result is true only when a row was actually added.
		result = count > 0;
		return result;
	}
	
	/**
	 * A phone can be used only if it is primary or has an expire time, the user owns at least one
	 * private number, and a primary phone has a non-primary number beside it.
	 */
	public static final boolean canUsePhone(String userId, PhoneBean phone) {
		return null != phone && (phone.primaryFlag || phone.expireTime > 0) 
				&& getPrivateNumberCount(userId) > 0 
				&& !(phone.primaryFlag && null == getNonPrimaryNumber(userId));
	}
	
	public static final boolean updatePrivatePhone(String userId, PrivatePhoneItemOfMine phoneOfMine, boolean readyToPrimary){
		boolean result = false;
		if (StringUtil.isEmpty(userId) || phoneOfMine == null) {
			return result;
		}
		
		SQLiteDatabase db = getDatabase(AppDataManager.peekInstance().getContext());
		db.beginTransaction();
		
		int count = 0;
		try{
			ContentValues values = new ContentValues();
			/*
			 * Update the origin primary number as non-primary if the required number is primary.
			 * Update the origin non-primary number as primary if the required number is non-primary and readyToPrimary is true.
			 */
			if (phoneOfMine.primaryFlag) {
				values.put("primaryFlag", 0);
				db.update("tb_private_number", values, "userId=? and primaryFlag=?", new String[] { userId, String.valueOf(1) });
			} else if (readyToPrimary) {
				PhoneBean nonPrimary = getNonPrimaryNumber(userId);
				if (null == nonPrimary) {
					return result;
				}
					
				values.clear();
				values.put("primaryFlag", 1);
				db.update("tb_private_number", values, "userId=? and phoneNumber=?", new String[] { userId, nonPrimary.phoneNumber });
			}
				
			values.clear();
			values.put("displayName", phoneOfMine.displayName);
			values.put("primaryFlag", phoneOfMine.primaryFlag ? 1 : 0);
			values.put("silentFlag", phoneOfMine.silentFlag ? 1 : 0);
			values.put("suspendFlag", phoneOfMine.suspendFlag ? 1 : 0);
			values.put("callForwardFlag", phoneOfMine.callForwardFlag ? 1 : 0);
			values.put("forwardNumber", phoneOfMine.forwardNumber);
			// Only this final update counts towards the result. The demote or promote step above
			// can change rows and still return false if the number itself has no row.
			count += db.update("tb_private_number", values, "userId=? and phoneNumber=?", new String[] { userId, phoneOfMine.phoneNumber });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
		
		result = count <= 0 ? false : true;
		return result;
	}

	public static final boolean updatePhoneStatus(String userId, long tradeNo, int status, int expire, String token, String countrycallcode,
			String countrycode, int sortIndex) {
		if (StringUtil.isEmpty(userId)) {
			return false;
		}

		String oldPhoneNumber = queryPhoneNumberByTradeNo(userId, tradeNo, countrycallcode, countrycode, sortIndex);
		PhoneBean phone = getFirstPhoneBean(userId, oldPhoneNumber);

		Logger.info("PrivateNumberTableOperation", status + ", phone == null:" + (null == phone));
		if (null == phone) {
			return false;
		}

		// A number whose sortIndex is 0 never takes status 5 or 1. The call returns false without
		// writing anything.
		if (phone.sortIndex == 0 && (status == 5 || status == 1)) {
			return false;
		}

		// Status 0 also asks the SMS gateway for the number's country prefix before the row is
		// updated.
		if (status == 0) {
			Vector<String> vector = new Vector<String>();
			vector.add(phone.formatCountryPrefix());
			Jucore.getInstance().getVirtualNumberInst()
					.GetSMSGateway(0L, 100, vector);
		}

		SQLiteDatabase db = getDatabase(AppDataManager.peekInstance().getContext());

		int count = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("status", status);
			values.put("couponId", token);
			// getNumberTime is stamped with the current time only when the stored voicemailTime is
			// positive. Otherwise the column keeps its old value.
			if (phone.voicemailTime > 0) {
				values.put("getNumberTime", System.currentTimeMillis());
			}

			if (expire > 0) {
				values.put("planId", expire);
			}

			// A number with no expire time has its suspendFlag cleared.
			if (phone.expireTime <= 0) {
				values.put("suspendFlag", 0);
			}

			count += db.update("tb_private_number", values,
					"phoneNumber=?", new String[] { phone.phoneNumber });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, null);
		}
		Logger.info("PrivateNumberTableOperation", "updatePhoneNumber==userId:" + userId
				+ ", phonenumber:"
				+ phone.phoneNumber + ", status:" + status + ",getdatetime:"
				+ phone.voicemailTime);
		boolean result = count > 0;
		return result;
	}

	/**
	 * Writes voicemail, forwarding, region and visibility settings for one number. region is
	 * stored in data3, visibility in data2 and voicemailId in data4. A null bean only logs.
	 */
	public static final void updatePhoneSettings(String userId, PhoneBean phoneNumber) {
		if (phoneNumber == null) {
			Logger.info("PrivateNumberTableOperation", "updatePhoneNumber==null");
			return;
		} else {
				SQLiteDatabase db = getDatabase(AppDataManager.peekInstance().getContext());

				try {
					ContentValues values = new ContentValues();
					values.put("defaultGreetings", phoneNumber.defaultGreetings);
					values.put("voicemailStatus", phoneNumber.voicemailStatus);
					values.put("useVoicemail", phoneNumber.useVoicemail);
					values.put("data4", phoneNumber.voicemailId);
					values.put("callForwardFlag", phoneNumber.callForwardFlag ? 1 : 0);
					values.put("forwardNumber", phoneNumber.forwardNumber);
					
					/*
					 * Additional information
					 */
					values.put("forwardCountryCode", phoneNumber.forwardCountryCode);
					values.put("forwardDestCode", phoneNumber.forwardDestCode);
					values.put("data3", phoneNumber.region);
					values.put("data2", phoneNumber.visibility);
					
					db.beginTransaction();
					db.update("tb_private_number", values,
							"userId=? and phoneNumber=?",
							new String[] { userId, phoneNumber.phoneNumber });
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
					DatabaseSchema.closeCursor(db, null);
				}
				return;
		}
	}
	
	/**
	 * Mirrors updatePhoneStatus, but takes its values from the bean: sortIndex is written as
	 * status, greetingUrl as couponId and voicemailLimit as planId. The same bean is returned
	 * whether or not the update succeeds.
	 */
	public static final PhoneBean updatePhoneBean(String userId, PhoneBean phoneBean) {
		if (phoneBean == null) {
			Logger.info("PrivateNumberTableOperation", "updatePhoneNumber==null");
			return phoneBean;
		} else {
			
			Logger.info("PrivateNumberTableOperation", "updatePhoneNumber==" + phoneBean.sortIndex + ", phone == null:" +(null == phoneBean));

			// As in updatePhoneStatus, status 0 triggers an SMS gateway request for the country
			// prefix.
			if (phoneBean.sortIndex == 0) {
				Vector<String> vector = new Vector<String>();
				vector.add(phoneBean.formatCountryPrefix());
				Jucore.getInstance().getVirtualNumberInst().GetSMSGateway(0L, 100, vector);
			}
			
			SQLiteDatabase db = getDatabase(AppDataManager.peekInstance().getContext());

			try {
				ContentValues values = new ContentValues();
				values.put("status", phoneBean.sortIndex);
				values.put("couponId", phoneBean.greetingUrl);
				if (phoneBean.voicemailTime > 0) {
					values.put("getNumberTime", System.currentTimeMillis());
				}

				if (phoneBean.voicemailLimit > 0) {
					values.put("planId", phoneBean.voicemailLimit);
				}

				if (phoneBean.expireTime <= 0) {
					values.put("suspendFlag", 0);
				}
				
				db.beginTransaction();
				db.update("tb_private_number", values, "userId=? and phoneNumber=?", new String[] { userId, phoneBean.phoneNumber });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				DatabaseSchema.closeCursor(db, null);
			}
			return phoneBean;
		}
	}

	/**
	 * Renames the number in tb_private_trialcall only; tb_private_number rows keep the old number.
	 */
	public static final boolean updatePhoneNumber(String userId, String oldPhoneNumber,String newPhoneNumber) {
		if (StringUtil.isEmpty(oldPhoneNumber)
				|| StringUtil.isEmpty(newPhoneNumber)) {
			Logger.info("PrivateNumberTableOperation", "updatePhoneNumber=2=null");
			return false;
		} else {
			boolean flag = false;
			SQLiteDatabase db = getDatabase(AppDataManager.peekInstance().getContext());
			int count = 0;
			try {
				ContentValues values = new ContentValues();
				values.put("phoneNumber", newPhoneNumber);
				db.beginTransaction();
				count += db.update("tb_private_trialcall",
						values, "userId=? and phoneNumber=?", new String[] {
								userId, oldPhoneNumber });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PrivateNumberTableOperation", userId + "updatePhoneNumber== e:" + e.getMessage());
			} finally {
				db.endTransaction();
				DatabaseSchema.closeCursor(db, null);
			}
			Logger.info("PrivateNumberTableOperation", userId + "updatePhoneNumber== result:" + (count > 0)
					+ "updatePhoneNumber==oldPhoneNumber:" + oldPhoneNumber
					+ ", newPhoneNumber:" + newPhoneNumber);
			flag = count > 0;
			return flag;
		}
	}

	/**
	 * Moves every number in the call plan map from status 4 to status 2, writing the session token
	 * and the number's plan id. Returns false without a session token, with an empty map, or on a
	 * database error. Returns true even when no row had status 4.
	 */
	public static final boolean updateAllPhoneStatus(String userId) {
		// The session token is written into couponId below, so nothing is done without one.
		if (StringUtil.isEmpty(AppDataManager.peekInstance().getSessionToken())) {
			return false;
		}
		HashMap<String, String> callPlanMap = queryCallPlanMap(userId);// phoneNumber,planid
		Logger.info("PrivateNumberTableOperation", "updateAllPhoneStatus, callPlanMap.size:" + callPlanMap.size());
		if (callPlanMap.isEmpty()) {
			return false;
		} else {
			
			// Builds one placeholder per number and trims the trailing comma, which is only sound
			// because the empty map was rejected above. For three numbers the clause is "?,?,?"
			// and the arguments are [userId, n1, n2, n3, "4"]. userId must come first and the
			// status last to match the SQL order.
			StringBuilder builder = new StringBuilder();
			List<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(userId);
			for (Map.Entry<String, String> entry : callPlanMap.entrySet()) {
				builder.append("?,");
				selectionArgs.add(entry.getKey());
			}
			builder.deleteCharAt(builder.length() - 1);
			selectionArgs.add(String.valueOf(4));
			Logger.info("PrivateNumberTableOperation", "updateAllPhoneStatus, builder:" + callPlanMap.keySet().toString());
			
			
			Set<String> set = new HashSet<String>();
			/*
			 * Query the numbers of the plan map whose status is 4
			 */
			SQLiteDatabase db = getDatabase(AppDataManager.peekInstance().getContext());
			Cursor cursor = null;
			try{
				cursor = db.rawQuery("select * from tb_private_number where userId=? and phoneNumber in (" + builder.toString() +") and status=?", selectionArgs.toArray(new String[selectionArgs.size()]));
				if (cursor != null) {
					
					int phoneColumnIndex = cursor.getColumnIndex("phoneNumber");
					while (cursor.moveToNext()) {
						String phone = cursor.getString(phoneColumnIndex);
						set.add(phone);
						Logger.info("PrivateNumberTableOperation", "updateAllPhoneStatus1, phone:" + phone);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				Logger.error("PrivateNumberTableOperation", "updateAllPhoneStatus1, e.getmessage:" + e.getMessage());
				return false;
			} finally {
				DatabaseSchema.closeCursor(db, cursor);
			}
			// Fetches the database again rather than reusing the handle that closeCursor was given
			// in the query step above.
			db = getDatabase(AppDataManager.peekInstance().getContext());
			db.beginTransaction();
			try {
				/*
				 * Set the found numbers to status 2 with the session token and their plan id
				 */
				for(String phoneNumber: set){
					ContentValues values = new ContentValues();
					values.put("status", 2);
					values.put("couponId", AppDataManager.peekInstance().getSessionToken());
					// The plan id comes from the map, keyed by the phone number found in the
					// query.
					values.put("planId", callPlanMap.get(phoneNumber));
					db.update("tb_private_number", values, "userId=? and phoneNumber=?", new String[] { userId, phoneNumber });
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PrivateNumberTableOperation", "updateAllPhoneStatus2, e.getmessage:" + e.getMessage());
				return false;
			} finally {
				db.endTransaction();
				DatabaseSchema.closeCursor(db, cursor);
			}
		}

		return true;
	}

	public static final boolean updatePhoneNumberToPending(String userId, String phoneNumber) {
		boolean result = false;
		if (StringUtil.isEmpty(phoneNumber)) {
			Logger.info("PrivateNumberTableOperation", "updatePhoneNumberToPending==null");
			return result;
		} else {
			SQLiteDatabase db = getDatabase(AppDataManager.peekInstance().getContext());
			int count = 0;
			try {
				ContentValues values = new ContentValues();
				// Status 6 marks the number as pending.
				values.put("status", 6);
				db.beginTransaction();
				count += db.update("tb_private_number", values, "userId=? and phoneNumber=?", new String[] { userId, phoneNumber });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				DatabaseSchema.closeCursor(db, null);
			}
			Logger.info("PrivateNumberTableOperation", userId + ", updatePhoneNumberToPending==result:" + (count > 0) + ", phoneNumber:" + phoneNumber);
			result = count > 0;
			return result;
		}
	}

	/**
	 * Sets getNumberTime of the given number back to 0.
	 */
	public static final boolean resetGetNumberTime(String userId,
			String phoneNumber) {
		boolean result = true;
		if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNumber)) {
			return false;
		}
		SQLiteDatabase db = getDatabase(AppDataManager.peekInstance().getContext());
		int count = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("getNumberTime", 0);
			db.beginTransaction();
			count += db.update("tb_private_number", values,
					"userId=? and phoneNumber=?", new String[] { userId,
							phoneNumber });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
		result = count > 0;
		return result;
	}


	public static final boolean markAsRead(String userId, String phoneNumber) {
		boolean result = true;
		if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNumber)) {
			return false;
		}
		SQLiteDatabase db = getDatabase(AppDataManager.peekInstance().getContext());
		int count = 0;
		try {
			ContentValues values = new ContentValues();
			// readFlag 1 marks the number as read. The result is false when no row matches userId
			// and phoneNumber.
			values.put("readFlag", 1);
			db.beginTransaction();
			count += db.update("tb_private_number", values,
					"userId=? and phoneNumber=?", new String[] { userId,
							phoneNumber });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
		result = count > 0;
		return result;
	}

	/*
	 * Finds the device contact owning the number and lists that contact's phone numbers
	 */
	public static final List<HistoryBean> getCallHistory(String number) {
		List<HistoryBean> result = new ArrayList<HistoryBean>();

		ContentResolver resolver = AppDataManager.peekInstance().getContext()
				.getContentResolver();

		// Query _ID, falling back to the old contacts provider
		Cursor cursor;
		String[] projection = new String[] { Contacts.People._ID };
		try {
			cursor = resolver.query(Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number)), projection, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				cursor = resolver.query(
						Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL,
								Uri.encode(number)), projection, null, null,
						null);
			} catch (Exception e1) {
				e1.printStackTrace();
				cursor = null;
			}
		}
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				try {
					// Column 0 is the _ID from the projection above.
					long personId = cursor.getLong(0);
					// Query the contact's phones
					cursor = resolver.query(
							Contacts.Phones.CONTENT_URI,
							null,
							"person=?",
							new String[] { String.valueOf(personId) }, "name ASC");

					if (null != cursor) {
						int typeIndex = cursor.getColumnIndexOrThrow("type");
						int phoneIndex = cursor.getColumnIndexOrThrow("number");
						int labelIndex = cursor.getColumnIndexOrThrow("label");

						String[] phoneTypes = AppDataManager.peekInstance().getContext().getResources().getStringArray(R.array.phone_type);
						Set<HistoryBean> historyBeanSet = new HashSet<HistoryBean>();
						while (cursor.moveToNext()) {
							HistoryBean historyBean = new HistoryBean();
							historyBean.contactId = personId;
							historyBean.owner = "ME";

							// Type 0 carries its own label. Any other type indexes
							// R.array.phone_type, so the array must hold an entry for every type
							// the provider returns.
							int type = cursor.getInt(typeIndex);
							if (type == 0) {
								historyBean.label = cursor.getString(labelIndex);
							} else {
								historyBean.label = phoneTypes[type];
							}
							historyBean.phoneNumber = cursor.getString(phoneIndex);
							// Numbers equal to the looked-up number go into a set, so duplicate
							// exact matches collapse only if HistoryBean defines equality; all
							// others keep provider order.
							if (!historyBean.phoneNumber.equals(number)) {
								result.add(historyBean);
							} else {
								historyBeanSet.add(historyBean);
							}
						}
						/*
						 * put the exact matches first
						 */
						result.addAll(0, historyBeanSet);
						historyBeanSet.clear();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					Logger.error("PrivateNumberTableOperation", e.getMessage());
				} finally {
					// Cursors are closed here only below API level 14.
					if (Integer.parseInt(Build.VERSION.SDK) < 14) {
						DatabaseSchema.closeCursor(null, cursor);
					}
				}
			} else {
				if (Integer.parseInt(Build.VERSION.SDK) < 14) {
					DatabaseSchema.closeCursor(null, cursor);
				}
			}
		}

		return result;

	}

	/**
	 * Returns a display name not yet used by the current user. With no names at all, the format is
	 * filled with 1.
	 */
	public static final String getDefaultDisplayName() {
		String defaultName = "";
		List<String> nameList = getDisplayNames(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
		int nameCount = nameList.size();
		Resources resources = AppDataManager.peekInstance().getContext().getResources();
		if (0 == nameCount) {
			defaultName = resources.getString(R.string.private_displayname, 1);
		} else {
			defaultName = generateDisplayName(resources, nameList);
		}
		return defaultName;
	}

	/**
	 * Starts at the current name count and counts up until the formatted name is not in the list.
	 * If names formatted with 1 and 2 exist, 2 is tried first and 3 is returned. The loop ends
	 * because the list is finite.
	 */
	private static final String generateDisplayName(Resources resources, List<String> nameList) {
		int nameCount = nameList.size();
		String defaultName = resources.getString(R.string.private_displayname, nameCount);
		while (nameList.contains(defaultName)) {
			nameCount++;
			defaultName = resources.getString(R.string.private_displayname, nameCount);
		}
		return defaultName;
	}
}
