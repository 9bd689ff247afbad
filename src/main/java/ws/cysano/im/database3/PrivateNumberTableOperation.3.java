package ws.cysano.im.database3;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.ValueBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * Static helpers over the trial call plan and notification tables. Every method closes its cursor
 * through DatabaseSchema.closeCursor in a finally block, which also runs after the early returns
 * inside try.
 */
public class PrivateNumberTableOperation {

	// *********************************************************************
	// Find TrialCall by planId
	public final static Callplan findCallplanById(long planId) {
		// A negative id returns null without a query; zero is still looked up.
		if (planId < 0) { // wrong parameter
			return null;
		}

		AppDataManager app = AppDataManager.peekInstance();
		SQLiteDatabase database = getWritableDatabase(app.getContext());

		Cursor cursor = null;
		Callplan callplan = null;

		try {
			// planId is a long, so it is joined into the where clause directly. The other lookups
			// bind string arguments with "?".
			cursor = database.query("tb_private_trialcall", // The table to query
					null, // The columns to return
					"planId=" + planId, // The columns for the where clause
					null, // The values for the where clause
					null, // don't group the rows
					null, // don't filter by row groups
					null);

			if (cursor == null) {
				return null;
			}

			int giftFlag;
			long giftSender;

			// The gift fields come from the generic columns column1 and column2. Only this finder
			// reads them; the other finders leave giftFlag and giftSender unset.
			int giftFlag_idx = cursor.getColumnIndex(DatabaseSchema.DataColumns.column1);
			int giftSender_idx = cursor.getColumnIndex(DatabaseSchema.DataColumns.column2);

			int planId_idx = cursor.getColumnIndex("planId");
			int planType_idx = cursor.getColumnIndex("planType");
			int productId_idx = cursor.getColumnIndex("productId");
			int planName_idx = cursor.getColumnIndex("planName");
			int usedMinutesIn_idx = cursor.getColumnIndex("usedMinutesIn");
			int usedMinutesOut_idx = cursor.getColumnIndex("usedMinutesOut");
			int maxTotalMinutes_idx = cursor.getColumnIndex("maxTotalMinutes");
			int usedTextsIn_idx = cursor.getColumnIndex("usedTextsIn");
			int usedTextsOut_idx = cursor.getColumnIndex("usedTextsOut");
			int maxTotalTexts_idx = cursor.getColumnIndex("maxTotalTexts");
			int expiration_idx = cursor.getColumnIndex("expiration");
			int startTime_idx = cursor.getColumnIndex("startTime");
			int endTime_idx = cursor.getColumnIndex("endTime");
			int phoneNum_idx = cursor.getColumnIndex("phoneNumber");

			// Only the first matching row is used; any further rows are ignored.
			if (cursor.moveToNext()) {
				callplan = new Callplan();

				callplan.planId = cursor.getInt(planId_idx);
				callplan.planType = cursor.getInt(planType_idx);
				callplan.productId = cursor.getString(productId_idx);
				callplan.planName = cursor.getString(planName_idx);
				callplan.usedMinutesIn = cursor.getInt(usedMinutesIn_idx);
				callplan.usedMinutesOut = cursor.getInt(usedMinutesOut_idx);
				callplan.maxTotalMinutes = cursor.getInt(maxTotalMinutes_idx);
				callplan.usedTextsIn = cursor.getInt(usedTextsIn_idx);
				callplan.usedTextsOut = cursor.getInt(usedTextsOut_idx);
				callplan.maxTotalTexts = cursor.getInt(maxTotalTexts_idx);
				callplan.expiration = cursor.getInt(expiration_idx);
				callplan.startTime = cursor.getLong(startTime_idx);
				callplan.endTime = cursor.getLong(endTime_idx);
				callplan.phoneNum = cursor.getString(phoneNum_idx);

				giftFlag = cursor.getInt(giftFlag_idx);
				giftSender = cursor.getLong(giftSender_idx);

				callplan.giftFlag = giftFlag;
				callplan.giftSender = giftSender;

				Logger.log("PrivateNumberTableOperation", "phone callplan detail : " + "callplan.productId:" + callplan.productId + ", callplan.phoneNum:" + callplan.phoneNum + ", callplan.planName:" + callplan.planName
				        + ", callplan.usedMinutesIn:" + callplan.usedMinutesIn + ", callplan.usedMinutesout:" + callplan.usedMinutesOut + ", callplan.maxTotalMinutes:" + callplan.maxTotalMinutes
				        + ", callplan.usedTextsIn:" + callplan.usedTextsIn + ", callplan.usedTextsOut:" + callplan.usedTextsOut + ", callplan.maxTotalTexts:" + callplan.maxTotalTexts + ", giftFlag:"
				        + giftFlag + ", sender:" + giftSender);

			}

			return callplan;
		} catch (Exception ex) {
			Logger.log("PrivateNumberTableOperation", "callplan detail: " + ex.toString());
			ex.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(database, cursor);
		}
		// Reached only after a caught exception. callplan is then null, or partly filled if the
		// failure came after it was created.
		return callplan;
	}

	// *********************************************************************
	// Find TrialCall by userId and phoneNumber
	public final static Callplan findCallplanByUserAndPhone(String userId, String phoneNum) {
		if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNum)) {
			return null;
		}

		Callplan callplan = null;

		AppDataManager app = AppDataManager.peekInstance();
		SQLiteDatabase database = getWritableDatabase(app.getContext());

		Cursor cursor = null;

		try {
			// The match needs both userId and phoneNumber; when several rows match, the first one
			// wins.
			cursor = database.query("tb_private_trialcall", // The table to query
					null, // The columns to return
					"userId=? and phoneNumber=?", // The columns for the where clause
					new String[]{userId, phoneNum}, // The values for the where clause
					null, // don't group the rows
					null, // don't filter by row groups
					null);

			if (cursor == null) {
				return null;
			}

			int planId_idx = cursor.getColumnIndex("planId");
			int planType_idx = cursor.getColumnIndex("planType");
			int productId_idx = cursor.getColumnIndex("productId");
			int planName_idx = cursor.getColumnIndex("planName");
			int usedMinutesIn_idx = cursor.getColumnIndex("usedMinutesIn");
			int usedMinutesOut_idx = cursor.getColumnIndex("usedMinutesOut");
			int maxTotalMinutes_idx = cursor.getColumnIndex("maxTotalMinutes");
			int usedTextsIn_idx = cursor.getColumnIndex("usedTextsIn");
			int usedTextsOut_idx = cursor.getColumnIndex("usedTextsOut");
			int maxTotalTexts_idx = cursor.getColumnIndex("maxTotalTexts");
			int expiration_idx = cursor.getColumnIndex("expiration");
			int startTime_idx = cursor.getColumnIndex("startTime");
			int endTime_idx = cursor.getColumnIndex("endTime");

			if (cursor.moveToNext()) {
				callplan = new Callplan();

				callplan.planId = cursor.getInt(planId_idx);
				callplan.planType = cursor.getInt(planType_idx);
				callplan.productId = cursor.getString(productId_idx);
				callplan.planName = cursor.getString(planName_idx);
				callplan.usedMinutesIn = cursor.getInt(usedMinutesIn_idx);
				callplan.usedMinutesOut = cursor.getInt(usedMinutesOut_idx);
				callplan.maxTotalMinutes = cursor.getInt(maxTotalMinutes_idx);
				callplan.usedTextsIn = cursor.getInt(usedTextsIn_idx);
				callplan.usedTextsOut = cursor.getInt(usedTextsOut_idx);
				callplan.maxTotalTexts = cursor.getInt(maxTotalTexts_idx);
				callplan.expiration = cursor.getInt(expiration_idx);
				callplan.startTime = cursor.getLong(startTime_idx);
				callplan.endTime = cursor.getLong(endTime_idx);
				// The number is taken from the argument, not the row, because the query matched on
				// it exactly.
				callplan.phoneNum = phoneNum;

				Logger.log("PrivateNumberTableOperation", "phone callplan detail : " + "callplan.productId:" + callplan.productId + ", callplan.phoneNum:" + callplan.phoneNum + ", callplan.planName:" + callplan.planName
				        + ", callplan.usedMinutesIn:" + callplan.usedMinutesIn + ", callplan.usedMinutesout:" + callplan.usedMinutesOut + ", callplan.maxTotalMinutes:" + callplan.maxTotalMinutes
				        + ", callplan.usedTextsIn:" + callplan.usedTextsIn + ", callplan.usedTextsOut:" + callplan.usedTextsOut + ", callplan.maxTotalTexts:" + callplan.maxTotalTexts);
			}

			return callplan;
		} catch (Exception ex) {
			Logger.log("PrivateNumberTableOperation", "callplan detail: " + ex.toString());
			ex.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(database, cursor);
		}
		return callplan;
	}

	// *********************************************************************
	// Find TrialCall by phoneNumber
	public final static Callplan findCallplanByPhone(String phoneNum) {
		if (StringUtil.isEmpty(phoneNum)) {
			return null;
		}

		AppDataManager app = AppDataManager.peekInstance();
		SQLiteDatabase database = getWritableDatabase(app.getContext());

		Cursor cursor = null;
		Callplan callplan = null;

		try {
			cursor = database.query("tb_private_trialcall", // The table to query
					null, // The columns to return
					"phoneNumber=?", // The columns for the where clause
					new String[]{phoneNum}, // The values for the where clause
					null, // don't group the rows
					null, // don't filter by row groups
					null);

			if (cursor == null) {
				return null;
			}

			int planId_idx = cursor.getColumnIndex("planId");
			int planType_idx = cursor.getColumnIndex("planType");
			int productId_idx = cursor.getColumnIndex("productId");
			int planName_idx = cursor.getColumnIndex("planName");
			int usedMinutesIn_idx = cursor.getColumnIndex("usedMinutesIn");
			int usedMinutesOut_idx = cursor.getColumnIndex("usedMinutesOut");
			int maxTotalMinutes_idx = cursor.getColumnIndex("maxTotalMinutes");
			int usedTextsIn_idx = cursor.getColumnIndex("usedTextsIn");
			int usedTextsOut_idx = cursor.getColumnIndex("usedTextsOut");
            int maxTotalTexts_idx = cursor.getColumnIndex("maxTotalTexts");
			int expiration_idx = cursor.getColumnIndex("expiration");
			int startTime_idx = cursor.getColumnIndex("startTime");
			int endTime_idx = cursor.getColumnIndex("endTime");

			if (cursor.moveToNext()) {
				callplan = new Callplan();

				callplan.planId = cursor.getInt(planId_idx);
				callplan.planType = cursor.getInt(planType_idx);
				callplan.productId = cursor.getString(productId_idx);
				callplan.planName = cursor.getString(planName_idx);
				callplan.usedMinutesIn = cursor.getInt(usedMinutesIn_idx);
				callplan.usedMinutesOut = cursor.getInt(usedMinutesOut_idx);
				callplan.maxTotalMinutes = cursor.getInt(maxTotalMinutes_idx);
				callplan.usedTextsIn = cursor.getInt(usedTextsIn_idx);
				callplan.usedTextsOut = cursor.getInt(usedTextsOut_idx);
				callplan.maxTotalTexts = cursor.getInt(maxTotalTexts_idx);
				callplan.expiration = cursor.getInt(expiration_idx);
				callplan.startTime = cursor.getLong(startTime_idx);
				callplan.endTime = cursor.getLong(endTime_idx);
				callplan.phoneNum = phoneNum;
			}

			return callplan;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(database, cursor);
		}
		return callplan;
	}

	// *********************************************************************
	// Whether any trial call plan is stored for the given user
	public final static boolean hasTrialCall(String userId) {
		if (StringUtil.isEmpty(userId)) {
			return false;
		}

		AppDataManager app = AppDataManager.peekInstance();
		SQLiteDatabase database = getWritableDatabase(app.getContext());

		Cursor cursor = null;
		int count = 0;

		try {
			cursor = database.query("tb_private_trialcall", // The table to query
					null, // The columns to return
					"userId=?", // The columns for the where clause
					new String[]{userId}, // The values for the where clause
					null, // don't group the rows
					null, // don't filter by row groups
					null);

			if (cursor == null) {
				return false;
			}

			// getCount gives the total number of matching rows. count stays 0 when the cursor is
			// empty or the query throws, so errors report false.
			if (cursor.moveToNext()) {
				count = cursor.getCount();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(database, cursor);
		}

		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the notification settings of a number. Normally ten entries come back: fewer than
	 * seven stored rows are replaced by defaults, and exactly seven get three choice entries
	 * added. Eight or more are returned as stored. An empty number returns an empty list without
	 * opening the database.
	 */
	public final static ArrayList<ValueBean> getNotificationList(String phoneNumber) {
		ArrayList<ValueBean> list = new ArrayList<ValueBean>();
		if (StringUtil.isEmpty(phoneNumber)) {
			return list;
		}

		AppDataManager app = AppDataManager.peekInstance();
		SQLiteDatabase database = getWritableDatabase(app.getContext());

		Cursor cursor = null;

		try {
			cursor = database.query("tb_private_infonotification", // The table to query
					null, // The columns to return
					"phoneNumber=?", // The columns for the where clause
					new String[]{phoneNumber}, // The values for the where clause
					null, // don't group the rows
					null, // don't filter by row groups
					null);

			if (cursor == null) {
				return list;
			}

			// notification_type maps to label and result maps to value for each stored entry.
			int l_idx = cursor.getColumnIndex("notification_type");
			int v_idx = cursor.getColumnIndex("result");
			while (cursor.moveToNext()) {
				ValueBean notify = new ValueBean();
				notify.label = cursor.getString(l_idx);
				notify.value = cursor.getString(v_idx);
				list.add(notify);
			}

			// Fewer than seven rows includes zero rows. Whatever was stored is discarded, and the
			// ten defaults are returned and written back for this number.
			if (list.size() < 7) {

				// Too few stored entries: replace them with the defaults and save those
				list.clear();

				ValueBean smsBean = new ValueBean();
				smsBean.label = "cm:private_sms";
				smsBean.value = "0";
				list.add(smsBean);

				ValueBean phoneBean = new ValueBean();
				phoneBean.label = "cm:private_phone";
				phoneBean.value = "0";
				list.add(phoneBean);

				ValueBean content = new ValueBean();
				content.label = "cm:private_sms_content";
				content.value = null;
				list.add(content);

				ValueBean phoneChoice = new ValueBean();
				phoneChoice.label = "cm:private_phone_sms_choice";
				phoneChoice.value = "0";
				list.add(phoneChoice);

				ValueBean smsVoice = new ValueBean();
				smsVoice.label = "cm:private_sms_voice";
				smsVoice.value = "1";
				list.add(smsVoice);

				ValueBean sms = new ValueBean();
				sms.label = "cm:private_phone_call";
				sms.value = null;
				list.add(sms);

				ValueBean phoneCallChoice = new ValueBean();
				phoneCallChoice.label = "cm:private_phone_call_choice";
				phoneCallChoice.value = "0";
				list.add(phoneCallChoice);

				ValueBean missCallBean = new ValueBean();
				// This label has no "cm:" prefix. The seven-entry upgrade and getNotification use
				// the same spelling, so all three must change together.
				missCallBean.label = "private_phone_missed_call";
				missCallBean.value = null;
				list.add(missCallBean);

				ValueBean missCallChoice = new ValueBean();
				missCallChoice.label = "cm:private_phone_missed_call_choice";
				missCallChoice.value = "0";
				list.add(missCallChoice);

				ValueBean phone_ring = new ValueBean();
				phone_ring.label = "cm:private_phone_ring";
				phone_ring.value = "default";
				list.add(phone_ring);

				saveNotifications(phoneNumber, list);
			} else if (list.size() == 7) {
				// Seven stored entries: add the matching choice entry for each content entry
				ArrayList<ValueBean> tmplist = (ArrayList<ValueBean>) list.clone();
				for (ValueBean bean : tmplist) {
					if (bean.label.equals("private_phone_missed_call")) {
						ValueBean missCallChoice = new ValueBean();
						missCallChoice.label = "cm:private_phone_missed_call_choice";
						// A stored value of "default" means no custom content: the choice becomes
						// "0" and the content value is cleared to null. Any other value gets
						// choice "1" and is kept.
						if (bean.value.equals("default")) {
							missCallChoice.value = "0";
							bean.value = null;
						} else {
							missCallChoice.value = "1";
						}
						list.add(missCallChoice);
					} else if (bean.label.equals("cm:private_phone_call")) {
						ValueBean phoneCallChoice = new ValueBean();
						phoneCallChoice.label = "cm:private_phone_call_choice";
						if (bean.value.equals("default")) {
							phoneCallChoice.value = "0";
							bean.value = null;
						} else {
							phoneCallChoice.value = "1";
						}
						list.add(phoneCallChoice);
					} else if (bean.label.equals("cm:private_sms_content")) {
						ValueBean phoneSmsChoice = new ValueBean();
						phoneSmsChoice.label = "cm:private_phone_sms_choice";
						if (bean.value.equals("default")) {
							phoneSmsChoice.value = "0";
							bean.value = null;
						} else {
							phoneSmsChoice.value = "1";
						}
						list.add(phoneSmsChoice);
					}
				}
				// The list with the added choice entries is written back, so later reads find ten
				// rows and skip this step.
				saveNotifications(phoneNumber, list);
			}

			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(database, cursor);
		}
		return list;
	}

	/**
	 * Returns null only for an empty number. Otherwise a bean is always returned: the stored row,
	 * the label's default when none is stored, or an empty bean when the cursor is null.
	 */
	public final static ValueBean getNotification(String phoneNumber, String label) {
		Cursor cursor = null;
		ValueBean bean = new ValueBean();
		if (StringUtil.isEmpty(phoneNumber)) {
			return null;
		}

		SQLiteDatabase database = getWritableDatabase(AppDataManager.peekInstance().getContext());
		try {
			cursor = database.query("tb_private_infonotification", // The table to query
					null, // The columns to return
					"phoneNumber=? and notification_type=?", // The columns for the where clause
					new String[]{phoneNumber, label}, // The values for the where clause
					null, // don't group the rows
					null, // don't filter by row groups
					null);

			if (cursor == null) {
				return bean;
			}

			int l_idx = cursor.getColumnIndex("notification_type");
			int v_idx = cursor.getColumnIndex("result");

			// If several rows match, the last one read wins.
			while (cursor.moveToNext()) {
				bean.label = cursor.getString(l_idx);
				bean.value = cursor.getString(v_idx);
			}

			// Nothing stored: fall back to the default value for this label
			if (cursor.getCount() == 0) {
				bean.label = label;
				if (label.equals("cm:private_sms") || label.equals("cm:private_phone")) {
					bean.value = "0";
				} else if (label.equals("cm:private_phone_ring")) {
					bean.value = "default";
				} else if (label.equals("cm:private_sms_content") || label.equals("cm:private_phone_call") || label.equals("private_phone_missed_call")) {
					bean.value = null;
				} else if (label.equals("cm:private_phone_call_choice") || label.equals("cm:private_phone_missed_call_choice") || label.equals("cm:private_phone_sms_choice")) {
					bean.value = "0";
				} else {
					bean.value = "1";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(database, cursor);
		}
		return bean;
	}

}
