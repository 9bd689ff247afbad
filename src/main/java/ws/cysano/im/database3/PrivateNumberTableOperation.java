package ws.cysano.im.database3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.privatenumber.bean.ValueBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Holds only static members, so callers never create an instance; the column-name constants
 * declared near the end serve getAvailablePhoneNumbers, getDisplayName and the three-argument
 * queryPhoneNumbers.
 */
public class PrivateNumberTableOperation {

	/**
	 * Wraps the single bean in a list and upserts it with isAll false, so no rows are marked and
	 * the primary flag is not reconciled against the stored primary. When the bean's primaryFlag
	 * is true, upsertPhones first clears primaryFlag on every other row of the user. Returns true
	 * only when the one row was updated or inserted.
	 */
	public static final boolean insertPhoneBean(String id, PhoneBean phone) {
		List<PhoneBean> phones = new ArrayList<PhoneBean>();
		phones.add(phone);

		return upsertPhones(id, phones, phone.primaryFlag, false);
	}

	/**
	 * Works on the current user from AppDataManager rather than on a parameter, and returns true
	 * as soon as one of that user's rows has primaryFlag 1. A query failure is logged and the
	 * method returns false.
	 */
	public static final boolean hasPrimaryPhone() {
		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance()
				.getContext());
		String userId = String.valueOf(AppDataManager.peekInstance()
				.getCurrentUserId());
		Cursor cursor = null;
		boolean hasPrimary = false;
		try {
			cursor = db.query("tb_private_number", null,
					"userId=? and primaryFlag=?", new String[] { userId, "1" },
					null, null, null);
			// The first row is enough; the number of matching rows is never read.
			if (cursor != null && cursor.moveToFirst()) {
				hasPrimary = true;
				Logger.info("PrivateNumberTableOperation", "queryHasPrimaryFlag(): " + hasPrimary
						+ ", userid:" + userId);
				// Returning from inside try still runs the finally block, so the cursor is closed
				// on this path as well.
				return hasPrimary;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateNumberTableOperation", "queryHasPrimaryFlag(), e:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}
		Logger.info("PrivateNumberTableOperation", "queryHasPrimaryFlag(): " + hasPrimary + ", userid:"
				+ userId);
		return hasPrimary;
	}

	/**
	 * 
	 * @param primaryFlag
	 *            -- only one phoneNumber can be primary
	 */
	public static final boolean insertPhones(String id,
			Collection<PrivatePhoneItemOfMine> phones, boolean primaryFlag,
			boolean isAll) {
		// Converts each server item into a PhoneBean and hands the batch to upsertPhones. An empty
		// id or a null collection returns false without touching the database, while an empty
		// collection reaches upsertPhones and returns true because zero rows written equals zero
		// items.
		boolean result = false;
		if (!StringUtil.isEmpty(id) && phones != null) {
			List<PhoneBean> localPhones = new ArrayList<PhoneBean>();
			PhoneBean local = null;
			for (PrivatePhoneItemOfMine p : phones) {
				local = new PhoneBean(p);
				// In a full sync sortIndex is forced to 0, and upsertPhones writes it to the
				// status column, so every number the server sends overwrites the status 4 mark set
				// earlier in the same transaction. The serviceFlag value is not written during a
				// full sync, so zeroing it only affects the bean.
				if (isAll) {
					local.serviceFlag = 0;
					local.sortIndex = 0;
				}
				localPhones.add(local);
			}

			result = upsertPhones(id, localPhones, primaryFlag, isAll);
		}
		return result;
	}

	/**
	 * insert into tb_private_number
	 * 
	 * @param primaryFlag
	 *            -- only one phoneNumber can be primary
	 * @return if all are ok, return true
	 */
	private synchronized static final boolean upsertPhones(String id,
			List<PhoneBean> phones, boolean primaryFlag, boolean isAll) {
		// Upserts the numbers of one user inside a single transaction. With isAll it treats the
		// list as the user's complete set: it marks the stored numbers, drops numbers that already
		// belong to another user, reconciles the primary flag and fills empty display names. After
		// the transaction it pushes the reconciled beans back through
		// PrivateNumberUtils.updatePhoneSettings. The result is true only when the rows written
		// equal the list size, so a full sync that skips any number returns false even though
		// every kept row was stored.
		boolean result = false;
		if (!StringUtil.isEmpty(id) && phones != null) {
			// Becomes 1 once a kept bean is primary. When no stored primary exists, it lets later
			// primaries in the same batch be demoted so that only one survives.
			int primaryFlagInCS = 0;// -- 1: true,

			HashMap<String, PhoneBean> phoneMap = null;
			List<String> allPhoneNumbers = null;
			// Collects beans whose primaryFlag or displayName was changed locally; these are sent
			// to updatePhoneSettings once the transaction has ended. A set is used, so a bean
			// changed for both reasons is sent once.
			Set<PhoneBean> callPlanPhonesFromAll = new HashSet<PhoneBean>();
			PhoneBean csPrimaryNumber = null;
			// These three lookups run before the transaction starts, so phoneMap and
			// csPrimaryNumber reflect the rows as they were before the status 4 marking below.
			// allPhoneNumbers holds the numbers of every user, not just this one.
			if (isAll) {
				phoneMap = queryPhoneNumberMap(id);
				allPhoneNumbers = queryAllPhoneNumberList();
				csPrimaryNumber = getPrimaryNumber(id);
			}

			long count = 0;
			List<PhoneBean> allInsertOrUpdatePhoneNumbers = new ArrayList<PhoneBean>();
			SQLiteDatabase db = getWritableDatabase(AppDataManager
					.peekInstance().getContext());
			try {
				// A failure anywhere in the loop, including the GetSMSGateway call, skips
				// setTransactionSuccessful, so endTransaction rolls back the marking, the primary
				// reset and every row already written in this batch.
				db.beginTransaction();
				long currentTimeMillis = System.currentTimeMillis();
				ContentValues values;
				if (isAll) { // mark all active numbers of the user before syncing
					values = new ContentValues();
					values.put("status", 4);

					// Only rows with status 0 are marked, and rows with any other status keep it.
					// A status-0 row that the incoming list does not contain stays at 4 after the
					// loop.
					db.update("tb_private_number", values,
							"userId=? and status=?", new String[] { id,
									String.valueOf(0) });
				}

				if (primaryFlag) { // if primary is true, need to reset all
					// primary first
					values = new ContentValues();
					values.put("primaryFlag", 0);
					db.update("tb_private_number", values,
							"userId=? and primaryFlag=?",
							new String[] { id, String.valueOf(1) });
				}

				// Every bean, kept or not, is checked against phoneMap and allPhoneNumbers only
				// when isAll is true; a partial upsert writes each bean as given.
				for (PhoneBean p : phones) {
					if (isAll) {
						Logger.info(
								"PrivateNumberTableOperation",
								"isAll:" + isAll + ", userId:" + id
										+ ", phone.phoneNumber : "
										+ p.phoneNumber
										+ ", !phoneMap.containsKey(phone.phoneNumber):"
										+ (!phoneMap.containsKey(p.phoneNumber))
										+ ", allPhoneNumbers.contains(phone.phoneNumber):"
										+ allPhoneNumbers
												.contains(p.phoneNumber));
						// skip numbers stored locally that are not this user's
						if (phoneMap.containsKey(p.phoneNumber)
								|| !allPhoneNumbers.contains(p.phoneNumber)) {
							// fix primaryFlag
							if (csPrimaryNumber != null) {
								// When a stored primary exists it wins. For example, if stored
								// primary A arrives as A(false) and B(true), A is set true and B
								// false, and both go to callPlanPhonesFromAll so that the server
								// receives the corrected flags.
								if (p.phoneNumber
										.equals(csPrimaryNumber.phoneNumber)) {
									if (!p.primaryFlag) {
										p.primaryFlag = true;
										callPlanPhonesFromAll.add(p);
									}

								} else {
									if (p.primaryFlag) {
										p.primaryFlag = false;
										callPlanPhonesFromAll.add(p);
									}
								}
							} else {
								// set all other primaryFlag to false
								if (primaryFlagInCS != 0 && p.primaryFlag) {
									p.primaryFlag = false;// only one true are
									// allowed
									callPlanPhonesFromAll.add(p);
								}
							}
							// Without a stored primary, the first kept primary in list order stays
							// primary. For example, B(true) then C(true): B is left as it is and
							// sets primaryFlagInCS to 1, then C is demoted to false and queued for
							// the settings push.
							if (p.primaryFlag) {
								primaryFlagInCS = 1;
							}

							// An empty name takes the stored name of the same number when one
							// exists, otherwise a generated default. Either way the bean is queued
							// so that the server gets the name as well.
							if (StringUtil.isEmpty(p.displayName)) {
								if (phoneMap.containsKey(p.phoneNumber)
										&& !StringUtil.isEmpty(phoneMap.get(
												p.phoneNumber).displayName)) {
									p.displayName = phoneMap
											.get(p.phoneNumber).displayName;

								} else {
									// getDefaultDisplayName reads the names of the current
									// AppDataManager user, not of id, so the generated name avoids
									// only that user's existing names.
									p.displayName = getDefaultDisplayName();
								}
								callPlanPhonesFromAll.add(p);
							}
							allInsertOrUpdatePhoneNumbers.add(p);
						} else {
							// A skipped bean is neither written nor counted, which makes the final
							// count smaller than phones.size().
							continue;
						}
					}
					// The columns take PhoneBean fields of other names: sortIndex goes to status,
					// providerId to data5 and packageServiceId to data6, and the time fields are
					// cast to long before they are stored.
					values = new ContentValues();
					values.put("userId", id);
					values.put("countryCode",
							p.countryCode);
					values.put("areaCode",
							p.areaCode);
					values.put("phoneNumber",
							p.phoneNumber);
					values.put("payType", p.payType);
					values.put("gainTime",
							(long) p.gainTime);
					values.put("payTime",
							(long) p.payTime);
					values.put("expireTime",
							(long) p.expireTime);
					values.put("rewardTime",
							(long) p.rewardTime);
					values.put("displayName",
							p.displayName);
					values.put("primaryFlag",
							(p.primaryFlag ? 1 : 0));
					values.put("silentFlag",
							p.silentFlag ? 1 : 0);
					values.put("suspendFlag",
							p.suspendFlag ? 1 : 0);
					values.put("callForwardFlag",
							p.callForwardFlag ? 1 : 0);
					values.put("forwardNumber",
							p.forwardNumber);
					values.put("forwardCountryCode",
							p.forwardCountryCode);
					values.put("forwardDestCode",
							p.forwardDestCode);
					values.put("defaultGreetings",
							p.defaultGreetings);
					values.put("voicemailStatus",
							p.voicemailStatus);
					values.put("voicemailExpireTime",
							(long) p.voicemailExpireTime);
					values.put("useVoicemail",
							p.useVoicemail);
					values.put("voicemailId",
							p.voicemailId);
					values.put("autoSMSReply",
							p.autoSMSReply);
					values.put("autoSMSContent",
							p.autoSMSContent);
					values.put("provision",
							p.provision);
					// With isAll, insertPhones has set sortIndex to 0, so every synced number is
					// stored with status 0.
					values.put("status",
							p.sortIndex);
					values.put("data5",
							p.providerId);
					values.put("data6",
							p.packageServiceId);

					// phoneMap holds each row's status from before the marking. A number that was
					// stored with a non-zero status gets getNumberTime set to now; a number that
					// had status 0, or is new, keeps or defaults its getNumberTime because the
					// column is left out of values.
					if(isAll){
						if(phoneMap.containsKey(p.phoneNumber) && phoneMap.get(p.phoneNumber).sortIndex != 0){
							values.put("getNumberTime", currentTimeMillis);
						}
					}else {
						// Outside a full sync the caller's voicemailTime is stored as
						// getNumberTime, but only when it is positive; otherwise the stored value
						// is kept.
						if(p.voicemailTime > 0){
							values.put("getNumberTime", p.voicemailTime);
						}
					}
					// A full sync leaves these payment and display columns untouched on existing
					// rows, and at their defaults on inserted ones, so locally recorded purchase
					// data survives a server refresh. The bean fields map as greetingUrl to
					// couponId, updateTime to tradeNo, planCode to productId, planName to
					// paymentId, extra to payWay, serviceFlag to readFlag, voicemailLimit to
					// planId, hidden to data1 and visibility to data2.
					if (!isAll){
						// has payment info
						values.put("couponId",
								p.greetingUrl);// it is coupon id;
						long trandId = p.updateTime;

						values.put("tradeNo",
								trandId);
						values.put("productId",
								p.planCode);
						values.put(
								"paymentId",
								p.planName);// this is store the paymentId;
						values.put("payWay",
								p.extra);
						values.put("readFlag",
								p.serviceFlag);
						values.put("planId",
								p.voicemailLimit);
						values.put("data1",
								p.hidden ? 1 : 0);
						values.put("data2",
								p.visibility);
					}
					// The update is tried first and is keyed on user and number, so a number
					// already stored for this user is overwritten in place. An insert happens only
					// when no row matched.
					String whereCaluse = "userId=? and phoneNumber=?";
					String[] whereArgs = { id, p.phoneNumber };
					long r = db.update(
							"tb_private_number", values,
							whereCaluse, whereArgs);
					// insert returns the new row id or -1, and this maps it to 1 or 0 so that
					// count stays a row tally comparable with phones.size().
					if (r <= 0) {
						r = db.insert("tb_private_number",
								null, values) != -1 ? 1 : 0;
					}
					count += r;

					Logger.info("PrivateNumberTableOperation", "phoneNumber:" + p.phoneNumber
							+ ", displayName:" + p.displayName);

					// fetch virtual sms for this number
					Vector<String> phoneNumbers = new Vector<String>();
					// GetSMSGateway is issued for every written number while the transaction is
					// still open, using the number's formatCountryPrefix form.
					phoneNumbers.add(p.formatCountryPrefix());

					Jucore.getInstance().getVirtualNumberInst()
					.GetSMSGateway(0, 100, phoneNumbers);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				DatabaseSchema.closeCursor(db, null);
			}

			// The settings push runs after endTransaction but still inside the synchronized
			// method. Each failing bean is logged, and the remaining beans are still sent.
			if (isAll) {
				for (PhoneBean phone : callPlanPhonesFromAll) {
					try {
						PrivateNumberUtils.updatePhoneSettings(phone,
								phone.displayName, 0L, 0);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.error("PrivateNumberTableOperation", e.getMessage());
					}
				}
			}

			callPlanPhonesFromAll.clear();
			allInsertOrUpdatePhoneNumbers.clear();

			Logger.info("PrivateNumberTableOperation",
					"phones.size():" + phones.size() + ", count : " + count
							+ ", insertPhone, Success:"
							+ (count == phones.size()));
			// With isAll, skipped beans lower count, so this is true only when no number was
			// skipped and every write touched or created a row.
			result = count == phones.size();
		}

		return result;
	}

	/**
	 * Deletes the user's plan rows whose planId matches, inside a transaction; an empty userId
	 * returns at once. Nothing is returned, and failures are only logged.
	 */
	public static final void deleteCallPlan(String userId, long planId) {
		if (StringUtil.isEmpty(userId)) {
			return;
		}

		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance()
				.getContext());
		db.beginTransaction();
		try {
			Logger.info("PrivateNumberTableOperation", userId + ", delete plan id,: " + planId);
			db.delete("tb_private_trialcall", "userId = ? and planId=?", new String[] {
					userId, planId + "" });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateNumberTableOperation", userId + ", delete plan id, e:" + e.getMessage());
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
	}

	/**
	 * Writes planId into the user's row for the number; both values must be non-empty. Errors are
	 * printed and the transaction is rolled back, and the caller gets no result either way.
	 */
	public static final void updatePhonePlan(String userId,
			String phoneNumber, long planId) {
		if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNumber)) {
			return;
		}

		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance()
				.getContext());
		db.beginTransaction();
		try {
			Logger.info("PrivateNumberTableOperation", userId + ", update PhoneNumber: " + phoneNumber);

			ContentValues values = new ContentValues();
			values.put("planId", planId);

			String whereClause = "userId=? and phoneNumber=?";
			String[] whereArgs = new String[] { userId, phoneNumber };

			db.update("tb_private_number", values,
					whereClause, whereArgs);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
	}


	/**
	 * Wraps one plan in a list and stores it through insertCallPlans with isAll false, so no rows
	 * are marked or skipped. An empty userId or a null plan returns false.
	 */
	public static final boolean insertCallPlan(String userId,
			Callplan approvedPlan) {
		boolean result = false;
		if (!StringUtil.isEmpty(userId) && approvedPlan != null) {
			List<Callplan> approvedPlans = new ArrayList<Callplan>();
			approvedPlans.add(approvedPlan);
			result = insertCallPlans(userId, approvedPlans, false);
		}
		return result;
	}

	/**
	 * 
	 * insert callPlan into tb_private_trialcall
	 * 
	 * @param isAll
	 *            -- whether the collection holds all callPlans of this user
	 */
	public synchronized static final boolean insertCallPlans(String userId,
			Collection<Callplan> approvedPlans, boolean isAll) {
		// Upserts call plans for a user inside one transaction. With isAll, every stored plan of
		// the user is first marked with endTime -0.6. Plans whose number belongs to someone else
		// are skipped, and the rest are written, which replaces the mark on each plan the server
		// sent. The readers later turn a remaining endTime of -0.6 into expireTime -0.6 and
		// sortIndex 4. A gift plan without a number is matched by planId instead of by user and
		// number.
		if (approvedPlans == null) {
			Logger.info("PrivateNumberTableOperation", isAll + ", insertCallPlan, userId:" + userId
					+ ", approvedPlans == null");
		} else {
			Logger.info("PrivateNumberTableOperation", isAll + ", insertCallPlan, userId:" + userId
					+ ", approvedPlans:" + approvedPlans.size());
		}

		boolean result = false;
		if (!StringUtil.isEmpty(userId) && approvedPlans != null) {

			// In order, these hold this user's numbers from tb_private_number, every user's
			// numbers from that table, and the plan numbers of other users. All three are read
			// before the transaction and are only used when isAll is true.
			Set<String> localExistPhoneNumbers = null;
			List<String> allPhoneNumbers = null;
			Set<String> callPlanPhones = null;
			if (isAll) {
				localExistPhoneNumbers = queryPhoneNumberMap(userId).keySet();
				allPhoneNumbers = queryAllPhoneNumberList();
				callPlanPhones = queryPhoneNumberSetFromCallPlan(userId);
			}

			long count = 0;
			SQLiteDatabase db = getWritableDatabase(AppDataManager
					.peekInstance().getContext());
			db.beginTransaction();
			try {
				ContentValues values;
				if (isAll) {
					// mark every plan of the user before syncing
					values = new ContentValues();
					// -0.6 is the exact value the readers compare against with getDouble, so it
					// must be written and matched as this literal.
					values.put("endTime", -0.6);

					db.update("tb_private_trialcall", values,
							"userId=?", new String[] { userId });
				}

				// Each plan either updates an existing row or inserts one; the result compares the
				// summed r values with approvedPlans.size().
				for (Callplan callPlan : approvedPlans) {
					if (isAll) {
						Logger.info(
								"PrivateNumberTableOperation",
								"isAll:"
										+ isAll
										+ ", userId:"
										+ userId
										+ ", phone.phoneNumber : "
										+ callPlan.phoneNum
										+ ", !phoneMap.containsKey(phone.phoneNumber):"
										+ (!localExistPhoneNumbers
												.contains(callPlan.phoneNum))
										+ ", allPhoneNumbers.contains(phone.phoneNumber):"
										+ allPhoneNumbers
												.contains(callPlan.phoneNum)
										+ ", !notCurUserIdcallPlanSet.contains(callPlan.phoneNum):"
										+ !callPlanPhones
												.contains(callPlan.phoneNum));

						// A number sent as the text (null) is turned into the empty string, so it
						// then counts as a plan without a number in the gift checks below.
						if(!StringUtil.isEmpty(callPlan.phoneNum) && callPlan.phoneNum.equals("(null)")){callPlan.phoneNum="";}
						// skip plans whose number is known locally but is not this user's,
						// unless it is a gift plan without a number
						if ((!StringUtil.isEmpty(callPlan.phoneNum) || callPlan.giftFlag != 1)
								&& !localExistPhoneNumbers
										.contains(callPlan.phoneNum)
								&& (allPhoneNumbers
										.contains(callPlan.phoneNum) || callPlanPhones.contains(callPlan.phoneNum))) {
							// Skips a plan whose number is not this user's local number but is
							// known elsewhere. For example, if number N is stored in
							// tb_private_number only for another user, or appears in another
							// user's plan, the plan is skipped. A plan whose number appears in no
							// table is kept, and a gift plan with no number is never skipped.
							continue;
						}

					}
					// column1 and column2 of DatabaseSchema.BasicDataColumns hold the gift flag
					// and the gift sender id; findCallplanById and queryGiftCallPlansByFlag read
					// them back from the same columns.
					values = new ContentValues();
					values.put(DatabaseSchema.BasicDataColumns.column1,
							callPlan.giftFlag);
					long giftSenderId = callPlan.giftSender;
					values.put(DatabaseSchema.BasicDataColumns.column2,
							giftSenderId);
					values.put("planId", callPlan.planId);
					values.put("planType",
							callPlan.planType);

					// The product code is normalized before it is stored. The plan name comes from
					// ProductCatalog for that code, and the server's planName is used only when
					// the catalog returns an empty name.
					ProductCatalog productCatalog = new ProductCatalog();
					String productId = productCatalog.normalizeProductCode(callPlan.productId);
					values.put("productId", productId);

					values.put("phoneNumber",
							callPlan.phoneNum);
					String planName = productCatalog.getPlanName(AppDataManager
							.peekInstance().getContext(), productId);
					if(StringUtil.isEmpty(planName)){
						planName = callPlan.planName;
					}					
					values.put("planName",
							planName);
					values.put("usedMinutesIn",
							callPlan.usedMinutesIn);
					values.put("usedMinutesOut",
							callPlan.usedMinutesOut);
					values.put("maxTotalMinutes",
							callPlan.maxTotalMinutes);
					values.put("usedTextsIn",
							callPlan.usedTextsIn);
					values.put("usedTextsOut",
							callPlan.usedTextsOut);
					values.put("maxTotalTexts",
							callPlan.maxTotalTexts);
					values.put("expiration",
							callPlan.expiration);
					values.put("startTime",
							callPlan.startTime);
					values.put("endTime",
							callPlan.endTime);
					// Arrays.toString with the brackets removed stores the scope as a comma list;
					// for example, an array of 1 and 44 becomes the text "1, 44".
					values.put("callScope",
							Arrays.toString(callPlan.callScope)
							.replace("[", "").replace("]", ""));
					values.put("textScope",
							Arrays.toString(callPlan.textScope).replace("[", "")
							.replace("]", ""));

					long r;
					// Two matching rules apply. A gift plan with no number is found by planId
					// across all users, and any other plan by user and number, so a new plan for a
					// number the user already has replaces that row's plan fields.
					if (callPlan.giftFlag == 1
							&& StringUtil.isEmpty(callPlan.phoneNum)) {
						// a gift plan without a number is matched by its plan id
						boolean hasGiftCallPlan = hasGiftCallPlan(""
								+ callPlan.planId);
						Logger.info("PrivateNumberTableOperation", "local has giftPlanid:" + callPlan.planId
								+ ", result:" + hasGiftCallPlan);
						// Updating an existing gift row leaves its userId alone, because values
						// holds no userId on this path, so the plan keeps its current owner.
						if (hasGiftCallPlan) {
							r = db.update(
									"tb_private_trialcall",
									values,
									"planId = ? ",
									new String[] { "" + callPlan.planId });

							if(r <= 0){
								Logger.info("PrivateNumberTableOperation", "callPlan update:planId:"
										+ callPlan.planId + ", userId:" + userId
										+ ",  update fail");
							}else{
								Logger.info("PrivateNumberTableOperation", "callPlan update:planId:"
										+ callPlan.planId + ", userId:" + userId
										+ ",  update ok");
							}
						} else {
							// A new gift row is owned by userId when the sender is the current
							// user or when FriendDao.getAuthorityId returns -1. Otherwise it is
							// owned by the id that FriendDao returns, stored as text.
							String planUserId = userId;
							if (giftSenderId == AppDataManager.peekInstance()
									.getUserSettings(true).userId) {
								values.put("userId",
										planUserId);
							} else {
								int resultUserId = FriendDao.getAuthorityId(
										giftSenderId, AppDataManager
										.peekInstance().getContext());
								if (resultUserId == -1) {
									values.put(
											"userId",
											planUserId);
								} else {
									planUserId = resultUserId + "";
									values.put(
											"userId",
											planUserId);
								}
							}

							// The update by planId runs again before the insert, so a row with
							// this planId that appeared since hasGiftCallPlan ran is updated
							// rather than duplicated.
							r = db.update("tb_private_trialcall",
									values, "planId = ? ",
									new String[] { "" + callPlan.planId });
							if (r <= 0) {
								Logger.info("PrivateNumberTableOperation", "callPlan update:planId:"
										+ callPlan.planId + ", userId:" + planUserId
										+ ",  result " + r + " , so need insert");

								r = db.insert("tb_private_trialcall",
										null, values);
							} else {
								Logger.info("PrivateNumberTableOperation", "callPlan update:planId:"
										+ callPlan.planId + ", userId:" + planUserId
										+ ",  update ok");
							}
						}
					} else {// plan state normal
						// For numbered plans the owner is always the calling user, and that user
						// is written into the row before the update so that an insert gets it too.
						values.put("userId", userId);
						r = db.update(
								"tb_private_trialcall",
								values,
								"userId = ? and phoneNumber = ? ",
								new String[] { userId,
										callPlan.phoneNum });
						if (r <= 0) {
							Logger.info("PrivateNumberTableOperation", "callPlan update:planId:"
									+ callPlan.planId + ", userId:" + userId
									+ ",  result " + r + " , so need insert");

							r = db.insert("tb_private_trialcall",
									null, values);
						} else {
							Logger.info("PrivateNumberTableOperation", "callPlan update:planId:"
									+ callPlan.planId + ", userId:" + userId
									+ ",  update ok");
						}
					}
					count += r;
				}
				// The transaction is committed only if no exception occurred; one failing plan
				// rolls back every plan of the batch, including the endTime marking.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				DatabaseSchema.closeCursor(db, null);
			}
			result = count == approvedPlans.size();
		}
		return result;
	}

	/**
	 * Returns true when at least one plan row with this planId exists, for any user. An empty id
	 * returns false, and a query failure is printed and counts as no row.
	 */
	private static final boolean hasGiftCallPlan(String call_planid) {
		boolean result = false;
		if (!StringUtil.isEmpty(call_planid)) {
			SQLiteDatabase db = getWritableDatabase(AppDataManager
					.peekInstance().getContext());
			Cursor cursor = null;
			int count = 0;
			try {
				cursor = db.query("tb_private_trialcall", null,
						"planId = ? ",
						new String[] { call_planid }, null, null, null);
				while (cursor != null && cursor.moveToNext()) {
					count = cursor.getCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseSchema.closeCursor(db, cursor);
			}

			if (count > 0) {
				result = true;
			}
		}
		return result;
	}


	/**
	 * Replaces the user's trade record for one trade number. An existing row with the same user
	 * and tradeno is deleted, then a fresh row with is_delete 0 is inserted, taking tradeno from
	 * updateTime, productId from planCode and paymentId from planName. An empty userId or a null
	 * bean returns false.
	 */
	public static final boolean insertTradeNo2(String userId, PhoneBean phoneBean) {
		boolean result = false;
		if (StringUtil.isEmpty(userId) || null == phoneBean) {
			return result;
		}
		
		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
		db.beginTransaction();
		long count = 0;
		try {	
			
			Logger.info("PrivateNumberTableOperation", "insertTradeNo(String userId, PhoneBean phoneBean),useId:" + userId + ", phoneBean.tradeNo:" + phoneBean.updateTime
					+ ", phoneBean.phoneNumber:" + phoneBean.phoneNumber);

			// Deleting first keeps a single record per user and trade number, and clears any
			// earlier is_delete mark for it.
			db.delete("tb_private_tradeno", "userId=? and tradeno=?", new String[]{userId, String.valueOf(phoneBean.updateTime)});
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			values.put("is_delete", 0);
			values.put("tradeno", phoneBean.updateTime);
			values.put("phone_number", phoneBean.phoneNumber);
			values.put("productId", phoneBean.planCode);
			values.put("paymentId", phoneBean.planName);
			// insert returns the new row id or -1, so count is positive only when the row was
			// stored.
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
		result = count > 0;
		return result;
	}
	
	/**
	 * A phone can be used only if it is primary or has an expire time, the user owns at least one
	 * private number, and a primary phone has a non-primary number beside it.
	 */
	public static final boolean canUsePhone(String userId, PhoneBean phone) {
		// Each getPrivateNumberCount and getNonPrimaryNumber call runs its own query, and only
		// when every earlier condition holds. The count covers rows with status 0, 1 or 2, and a
		// primary phone also needs a usable non-primary number beside it.
		return null != phone && (phone.primaryFlag || phone.expireTime > 0) 
				&& getPrivateNumberCount(userId) > 0 
				&& !(phone.primaryFlag && null == getNonPrimaryNumber(userId));
	}
	
	/**
	 * Writes the user-editable fields of one number and adjusts the primary flag on the others in
	 * the same transaction. Returns true only when the target row itself was updated, so a number
	 * the user does not have returns false even after the primary changes ran.
	 */
	public static final boolean updatePrivatePhone(String userId, PrivatePhoneItemOfMine phoneOfMine, boolean readyToPrimary){
		boolean result = false;
		if (StringUtil.isEmpty(userId) || phoneOfMine == null) {
			return result;
		}
		
		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
		db.beginTransaction();
		
		int count = 0;
		try{
			ContentValues values = new ContentValues();
			/*
			 * Update the origin primary number as non-primary if the required number is primary.
			 * Update the origin non-primary number as primary if the required number is non-primary and readyToPrimary is true.
			 */
			if (phoneOfMine.primaryFlag) {
				// Clears every primary of the user, including the target, before the target's own
				// write sets its flag to 1 again.
				values.put("primaryFlag", 0);
				db.update("tb_private_number", values, "userId=? and primaryFlag=?", new String[] { userId, String.valueOf(1) });
			} else if (readyToPrimary) {
				// getNonPrimaryNumber returns the first non-expired non-primary row with status 0;
				// that row is promoted so the user keeps a primary while the target is written as
				// non-primary.
				PhoneBean nonPrimary = getNonPrimaryNumber(userId);
				if (null == nonPrimary) {
					// Leaving from inside try still runs endTransaction without
					// setTransactionSuccessful, so nothing is committed and the method returns
					// false.
					return result;
				}
					
				values.clear();
				values.put("primaryFlag", 1);
				db.update("tb_private_number", values, "userId=? and phoneNumber=?", new String[] { userId, nonPrimary.phoneNumber });
			}
				
			// The target's own fields are written last, after any primary reset or promotion, so
			// its primaryFlag value is the one that stays.
			values.clear();
			values.put("displayName", phoneOfMine.displayName);
			values.put("primaryFlag", phoneOfMine.primaryFlag ? 1 : 0);
			values.put("silentFlag", phoneOfMine.silentFlag ? 1 : 0);
			values.put("suspendFlag", phoneOfMine.suspendFlag ? 1 : 0);
			values.put("callForwardFlag", phoneOfMine.callForwardFlag ? 1 : 0);
			values.put("forwardNumber", phoneOfMine.forwardNumber);
			// Only this update is counted; the primary adjustments above do not affect the result.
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

	/**
	 * Finds the number behind a trade, then updates its status, coupon, plan and timing columns.
	 * countrycallcode, countrycode and sortIndex fill the productId, paymentId and paywayId
	 * parameters of queryPhoneNumberByTradeNo, so sortIndex 1 looks up by tradeNo and 2 or 5 by
	 * the two codes. Returns false for an empty userId, when no bean is found, or when no row
	 * changes.
	 */
	public static final boolean updatePhoneStatus(String userId, long tradeNo, int status, int expire, String token, String countrycallcode,
			String countrycode, int sortIndex) {
		if (StringUtil.isEmpty(userId)) {
			return false;
		}

		// The lookup may return null or empty; getFirstPhoneBean then gets no number to filter on.
		String oldPhoneNumber = queryPhoneNumberByTradeNo(userId, tradeNo, countrycallcode, countrycode, sortIndex);
		PhoneBean phone = getFirstPhoneBean(userId, oldPhoneNumber);

		Logger.info("PrivateNumberTableOperation", status + ", phone == null:" + (null == phone));
		if (null == phone) {
			return false;
		}

		// A number whose stored status is 0 is left unchanged when the requested status is 5 or 1.
		if (phone.sortIndex == 0 && (status == 5 || status == 1)) {
			return false;
		}

		// Moving to status 0 issues GetSMSGateway for the number before the row is written.
		if (status == 0) {
			Vector<String> vector = new Vector<String>();
			vector.add(phone.formatCountryPrefix());
			Jucore.getInstance().getVirtualNumberInst()
					.GetSMSGateway(0L, 100, vector);
		}

		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());

		int count = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("status", status);
			values.put("couponId", token);
			// getNumberTime is restamped with the current time only when the stored value is
			// already positive; a zero stays zero.
			if (phone.voicemailTime > 0) {
				values.put("getNumberTime", System.currentTimeMillis());
			}

			// expire is stored in planId only when positive, so 0 keeps the stored plan id.
			if (expire > 0) {
				values.put("planId", expire);
			}

			// suspendFlag is cleared when the bean's expireTime is not positive; the readers set
			// expireTime to -0.6 or -0.5 for a missing, marked or zero plan end time.
			if (phone.expireTime <= 0) {
				values.put("suspendFlag", 0);
			}

			// The update is keyed on phoneNumber alone and runs without a transaction, so every
			// user's row with this number receives the new values.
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
	 * Writes the voicemail and forwarding settings of the bean into the user's row. The
	 * voicemailId is stored in data4, which is the column the readers take voicemailId from, and
	 * region and visibility go to data3 and data2. A null bean is logged and ignored, and nothing
	 * is returned.
	 */
	public static final void updatePhoneSettings(String userId, PhoneBean phoneNumber) {
		if (phoneNumber == null) {
			Logger.info("PrivateNumberTableOperation", "updatePhoneNumber==null");
			return;
		} else {
				SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());

				try {
					ContentValues values = new ContentValues();
					values.put("defaultGreetings", phoneNumber.defaultGreetings);
					values.put("voicemailStatus", phoneNumber.voicemailStatus);
					values.put("useVoicemail", phoneNumber.useVoicemail);
					// The readers fill voicemailId from data4 rather than from the voicemailId
					// column, so this keeps the value round-tripping.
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
					
					// The transaction starts only after values are built, inside try, and
					// endTransaction in finally still closes it after an exception in the update.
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
	 * Applies the bean's status-related fields to its stored row and returns the same bean.
	 * sortIndex is written as status, greetingUrl as couponId and voicemailLimit as planId when
	 * positive. A null bean is returned as null without any database access.
	 */
	public static final PhoneBean updatePhoneBean(String userId, PhoneBean phoneBean) {
		if (phoneBean == null) {
			Logger.info("PrivateNumberTableOperation", "updatePhoneNumber==null");
			return phoneBean;
		} else {
			
			Logger.info("PrivateNumberTableOperation", "updatePhoneNumber==" + phoneBean.sortIndex + ", phone == null:" +(null == phoneBean));

			// A bean moving to status 0 triggers GetSMSGateway for its number first, as in
			// updatePhoneStatus.
			if (phoneBean.sortIndex == 0) {
				Vector<String> vector = new Vector<String>();
				vector.add(phoneBean.formatCountryPrefix());
				Jucore.getInstance().getVirtualNumberInst().GetSMSGateway(0L, 100, vector);
			}
			
			SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());

			try {
				ContentValues values = new ContentValues();
				// getNumberTime is set to now only when the bean's voicemailTime is already
				// positive, and suspendFlag is cleared when expireTime is not positive.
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
	 * Renames a number in the user's plan rows only; tb_private_number is not changed here. Either
	 * number being empty returns false, and the result is true when at least one plan row was
	 * updated.
	 */
	public static final boolean updatePhoneNumber(String userId, String oldPhoneNumber,String newPhoneNumber) {
		if (StringUtil.isEmpty(oldPhoneNumber)
				|| StringUtil.isEmpty(newPhoneNumber)) {
			Logger.info("PrivateNumberTableOperation", "updatePhoneNumber=2=null");
			return false;
		} else {
			boolean flag = false;
			SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
			int count = 0;
			try {
				ContentValues values = new ContentValues();
				values.put("phoneNumber", newPhoneNumber);
				db.beginTransaction();
				// The transaction begins inside try after values are built, so a failure rolls
				// back this single update.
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
	 * Promotes the user's numbers that have a live plan and are stored with status 4 to status 2.
	 * It also stamps the session token into couponId and the plan's planId into planId. Returns
	 * false without a session token, without a plan whose endTime is above 0, or when either step
	 * throws. Otherwise it returns true even if no row matched.
	 */
	public static final boolean updateAllPhoneStatus(String userId) {
		if (StringUtil.isEmpty(AppDataManager.peekInstance().getSessionToken())) {
			return false;
		}
		// The map keys are phone numbers and its values come from the planId column; plans marked
		// -0.6 or with endTime 0 are left out by the endTime>0 filter.
		HashMap<String, String> callPlanMap = queryCallPlanMap(userId);// phoneNumber,planid
		Logger.info("PrivateNumberTableOperation", "updateAllPhoneStatus, callPlanMap.size:" + callPlanMap.size());
		// Returning here also keeps the IN clause below from ever being built empty.
		if (callPlanMap.isEmpty()) {
			return false;
		} else {
			
			StringBuilder builder = new StringBuilder();
			List<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(userId);
			// Placeholders and arguments are added in the same loop, so they stay aligned whatever
			// order the HashMap yields.
			for (Map.Entry<String, String> entry : callPlanMap.entrySet()) {
				builder.append("?,");
				selectionArgs.add(entry.getKey());
			}
			// Removes the trailing comma; for three numbers "?,?,?," becomes "?,?,?", and the
			// arguments become userId, the three numbers and "4".
			builder.deleteCharAt(builder.length() - 1);
			selectionArgs.add(String.valueOf(4));
			Logger.info("PrivateNumberTableOperation", "updateAllPhoneStatus, builder:" + callPlanMap.keySet().toString());
			
			
			Set<String> set = new HashSet<String>();
			/*
			 * Query the numbers of the plan map whose status is 4
			 */
			SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
			Cursor cursor = null;
			try{
				// The query filters on status 4 only, so numbers with any other status keep their
				// stored values.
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
			// The write phase opens its own transaction only after the read cursor has been
			// closed.
			db = getWritableDatabase(AppDataManager.peekInstance().getContext());
			db.beginTransaction();
			try {
				/*
				 * Set the found numbers to status 2 with the session token and their plan id
				 */
				for(String phoneNumber: set){
					// Each found number gets the plan id from callPlanMap under its own number,
					// and all are written in one transaction.
					ContentValues values = new ContentValues();
					values.put("status", 2);
					values.put("couponId", AppDataManager.peekInstance().getSessionToken());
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

	/**
	 * Sets status 6 on the user's row for the number. An empty number returns false; an empty
	 * userId is not checked and simply matches no row.
	 */
	public static final boolean updatePhoneNumberToPending(String userId, String phoneNumber) {
		boolean result = false;
		if (StringUtil.isEmpty(phoneNumber)) {
			Logger.info("PrivateNumberTableOperation", "updatePhoneNumberToPending==null");
			return result;
		} else {
			SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
			int count = 0;
			try {
				ContentValues values = new ContentValues();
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
		// Returns false for empty input or when no row matched. A failing update is printed and
		// rolled back.
		boolean result = true;
		if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNumber)) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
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

	/**
	 * Sets getNumberTime back to 0 for the number bought under the given order (tradeNo).
	 */
	public static final boolean resetGetNumberTime(String userId, long tradeNo) {
		// Matches the tradeNo column of tb_private_number; numbers stored by a full sync keep
		// whatever tradeNo was recorded earlier, because upsertPhones writes that column only
		// outside a full sync.
		if (StringUtil.isEmpty(userId)) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
		int count = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("getNumberTime", 0);
			db.beginTransaction();
			count += db.update("tb_private_number", values,
					"userId=? and tradeNo=?", new String[] { userId,
							String.valueOf(tradeNo) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
		return count > 0;
	}


	/**
	 * Sets readFlag to 1 on the user's row for the number; both values must be non-empty, and the
	 * result is true when a row changed.
	 */
	public static final boolean markAsRead(String userId, String phoneNumber) {
		boolean result = true;
		if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNumber)) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
		int count = 0;
		try {
			ContentValues values = new ContentValues();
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
		// Always returns a list, empty when the lookup finds no contact or both queries throw; the
		// exact-number entries come first.
		List<HistoryBean> result = new ArrayList<HistoryBean>();

		ContentResolver resolver = AppDataManager.peekInstance().getContext()
				.getContentResolver();

		// Query _ID, falling back to the old contacts provider
		Cursor cursor;
		String[] projection = new String[] { Contacts.People._ID };
		// PhoneLookup is tried first, and the legacy Contacts.Phones filter is used only when it
		// throws. Both queries use the People._ID projection, so column 0 is the contact id.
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
					// Only the first matching contact is used, even when several contacts hold the
					// number.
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

						// phone_type entries are indexed directly by the type value.
						String[] phoneTypes = AppDataManager.peekInstance().getContext().getResources().getStringArray(R.array.phone_type);
						Set<HistoryBean> historyBeanSet = new HashSet<HistoryBean>();
						while (cursor.moveToNext()) {
							HistoryBean historyBean = new HistoryBean();
							historyBean.lastUsed = personId;
							historyBean.dialNumber = "ME";

							// Type 0 takes the row's own label as the name; any other type takes
							// phoneTypes[type], so type 2 reads the third array entry.
							int type = cursor.getInt(typeIndex);
							if (type == 0) {
								historyBean.displayName = cursor.getString(labelIndex);
							} else {
								historyBean.displayName = phoneTypes[type];
							}
							historyBean.rawNumber = cursor.getString(phoneIndex);
							// Entries whose number equals the looked-up text exactly go to a set
							// and are inserted at index 0 after the loop, so they lead the list;
							// all other numbers follow in name order.
							if (!historyBean.rawNumber.equals(number)) {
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
					if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						DatabaseSchema.closeCursor(null, cursor);
					}
				}
			} else {
				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					DatabaseSchema.closeCursor(null, cursor);
				}
			}
		}

		return result;

	}

	/**
	 * Builds a display name for a new number from the R.string.private_displayname format. With no
	 * stored names it uses 1; otherwise generateDisplayName searches for a free number.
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
	 * Starts at the count of distinct stored names and counts up until the formatted name is not
	 * taken. For example, with three stored names equal to the formats for 1, 2 and 3, it tries 3,
	 * finds it taken, then returns the format with 4.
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


	// *********************************************************************
	// Find TrialCall by planId
	public final static Callplan findCallplanById(long planId) {
		// A negative planId returns null before any query. Otherwise the first plan row with that
		// id is returned, for any user, including the gift flag and sender that the other finders
		// do not read.
		if (planId < 0) { // wrong parameter
			return null;
		}

		AppDataManager app = AppDataManager.peekInstance();
		SQLiteDatabase database = getWritableDatabase(app.getContext());

		Cursor cursor = null;
		Callplan callplan = null;

		try {
			// planId is a long, so putting it straight into the where text yields a plain number
			// comparison.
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

			int giftFlag_idx = cursor.getColumnIndex(DatabaseSchema.BasicDataColumns.column1);
			int giftSender_idx = cursor.getColumnIndex(DatabaseSchema.BasicDataColumns.column2);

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

			// Only the first row is read; further rows with the same planId are ignored.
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
		return callplan;
	}

	// *********************************************************************
	// Find TrialCall by userId and phoneNumber
	public final static Callplan findCallplanByUserAndPhone(String userId, String phoneNum) {
		// Returns the first plan of this user for the number, or null when either argument is
		// empty or no row exists. The gift columns are not read, and phoneNum is copied from the
		// argument.
		if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNum)) {
			return null;
		}

		Callplan callplan = null;

		AppDataManager app = AppDataManager.peekInstance();
		SQLiteDatabase database = getWritableDatabase(app.getContext());

		Cursor cursor = null;

		try {
			// Any matching rows beyond the first are not read.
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
				// The number is taken from the argument rather than from the row, so the returned
				// plan holds exactly what was passed in.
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
		// Looks up the plan by number alone, across all users, and returns the first row or null;
		// an empty number returns null.
		if (StringUtil.isEmpty(phoneNum)) {
			return null;
		}

		AppDataManager app = AppDataManager.peekInstance();
		SQLiteDatabase database = getWritableDatabase(app.getContext());

		Cursor cursor = null;
		Callplan callplan = null;

		try {
			// Matches any user's plan with this number, so with several owners the first row the
			// query yields decides the result.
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
		// True when the user has at least one plan row. An empty userId, a null cursor or a query
		// failure gives false.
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

			// moveToNext succeeds only when there is a row, and getCount then gives the total, so
			// count is above 0 exactly when a row exists.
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
	 * Returns the notification settings of a number as label and value pairs, repairing older
	 * layouts on the way. Fewer than seven stored rows are replaced by ten defaults. Exactly seven
	 * rows gain the three choice entries. Eight or more rows are returned as stored. An empty
	 * number gives an empty list without a query.
	 */
	public final static ArrayList<ValueBean> getValueBeans(String phoneNumber) {
		ArrayList<ValueBean> list = new ArrayList<ValueBean>();
		if (StringUtil.isEmpty(phoneNumber)) {
			return list;
		}

		AppDataManager app = AppDataManager.peekInstance();
		SQLiteDatabase database = getWritableDatabase(app.getContext());

		Cursor cursor = null;

		try {
			// Rows are not filtered by user, so every user sharing the number shares these
			// settings.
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

			int l_idx = cursor.getColumnIndex("notification_type");
			int v_idx = cursor.getColumnIndex("result");
			// The rows come back in query order; callers receive the labels in that order.
			while (cursor.moveToNext()) {
				ValueBean notify = new ValueBean();
				notify.label = cursor.getString(l_idx);
				notify.value = cursor.getString(v_idx);
				list.add(notify);
			}

			// Ten defaults are written, so after one save a later call reads ten rows and takes
			// neither repair branch.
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

				// The defaults are saved at once, so the next read of this number returns them
				// from the table.
				saveNotifications(phoneNumber, list);
			} else if (list.size() == 7) {
				// Seven stored entries: add the matching choice entry for each content entry
				ArrayList<ValueBean> tmplist = (ArrayList<ValueBean>) list.clone();
				for (ValueBean bean : tmplist) {
					if (bean.label.equals("private_phone_missed_call")) {
						ValueBean missCallChoice = new ValueBean();
						missCallChoice.label = "cm:private_phone_missed_call_choice";
						// A stored "default" becomes choice "0" with the content value cleared to
						// null; any other value, such as a chosen ringtone text, becomes choice
						// "1" and the value is kept. After this, seven rows plus three choices
						// give ten.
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
	 * Returns the setting for one label, falling back to a built-in default when nothing is
	 * stored; the fallback is not saved. An empty number returns null, while a null cursor returns
	 * a bean with no label or value.
	 */
	public final static ValueBean getValueBean(String phoneNumber, String label) {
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

			// When several rows share the label, the last one read wins.
			while (cursor.moveToNext()) {
				bean.label = cursor.getString(l_idx);
				bean.value = cursor.getString(v_idx);
			}

			// Nothing stored: fall back to the default value for this label
			if (cursor.getCount() == 0) {
				// The fallbacks match the defaults that getValueBeans writes; for example,
				// "cm:private_sms_voice" falls to the last branch and gets "1", the same as its
				// stored default.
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
					// Any label not listed above defaults to "1".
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



    // Whether a not deleted trade record exists for the user's phone number.
    public static final boolean hasPhoneNumber(String userId, String phoneNumber) {
        // markTradeNoDeleted and deleteTradeNo set is_delete to 1, so trade records they touched
        // no longer make this true.
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNumber)) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase(AppDataManager
                .peekInstance().getContext());
        Cursor cur = null;
        try {
            // Empty userId or phoneNumber returns false before the query; one matching row is
            // enough.
            cur = db.query("tb_private_tradeno", null,
                    "userId=? and phone_number=? and is_delete=0",
                    new String[] { userId, phoneNumber }, null, null, null);
            if (cur == null) {
                return false;
            }
            if (cur.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cur);
        }
        return false;
    }

    // Phones of the user that are not expired.
    public static final List<PhoneBean> getAvailablePhones(String userId) {
        // Passing 1 as phoneStatus selects only the usable numbers, with the remaining minutes and
        // texts filled in.
        return queryPhones(userId, null, 1);
    }

    /**
     * Passing 2 keeps the primary number, status-0 numbers, expired non-primary numbers and
     * status-4 numbers; other statuses are dropped.
     */
    public static final List<PhoneBean> getExpiredPhones(String userId) {
        return queryPhones(userId, null, 2);
    }

    /**
     * Passing 0 returns every grouping, including expired, marked and other-status numbers.
     */
    public static final List<PhoneBean> getAllPhones(String userId) {
        return queryPhones(userId, null, 0);
    }

    /**
     * phoneStatus uses the same scheme as the flag of the two-argument queryPhoneNumbers: 0 for
     * everything, 1 for usable numbers, 2 for the narrower set. Results are ordered with the
     * primary first, then alias-sorted usable numbers, then expired numbers, then other statuses
     * sorted by type, and status-4 rows last.
     */
    private static final List<PhoneBean> queryPhones(String userId,
            String phoneNumber, int phoneStatus) {
        List<PhoneBean> phoneNumbers = null;
        // With no phone number the lookup goes to queryPhoneNumbers. The three list wrappers
        // above pass null; getFirstPhoneBean passes a number and reads the rows below.
        if (StringUtil.isEmpty(phoneNumber)) {
            phoneNumbers = queryPhoneNumbers(userId, phoneStatus);
        } else {
            // From here on one number is looked up; userId must be non-empty, though the query
            // itself filters only on the number.
            phoneNumbers = new ArrayList<PhoneBean>();
            if (StringUtil.isEmpty(userId)) {
                return phoneNumbers;
            }
            List<PhoneBean> primaryPhone = new ArrayList<PhoneBean>();
            List<PhoneBean> otherPhone = new ArrayList<PhoneBean>();
            List<PhoneBean> excludePhone = new ArrayList<PhoneBean>();
            SQLiteDatabase db = getWritableDatabase(AppDataManager
                    .peekInstance().getContext());
            Cursor cur = null;

            try {
                if (StringUtil.isEmpty(phoneNumber)) {
                    Logger.info("PrivateNumberTableOperation", "queryPhoneNumbers, phoneNumber:"+phoneNumber+", userId:"+userId);
                    cur = db.rawQuery("select * "
                            + "from tb_private_number "
                            + "pn LEFT JOIN (select productId, endTime, usedMinutesIn, usedMinutesOut, "
                            + "maxTotalMinutes, usedTextsIn, usedTextsOut, maxTotalTexts, phoneNumber phoneNum "
                            + "from tb_private_trialcall "
                            + "where userId=? and phonenum in (select phoneNumber from tb_private_number "
                            + "where userId=?)) pt "
                            + "ON pn.phoneNumber=pt.phoneNum "
                            + "where pn.userId=? order by pn._id asc",
                            new String[] { userId, userId, userId });
                } else {
                    Logger.info("PrivateNumberTableOperation", "queryPhoneNumbers, phoneNumber:"+phoneNumber+", userId:"+userId);
                    // The join matches plan rows of any user with this number, and a number with
                    // two plan rows yields two result rows.
                    cur = db.rawQuery("select * "
                            + "from tb_private_number "
                            + "pn LEFT JOIN (select productId, endTime, usedMinutesIn, usedMinutesOut, "
                            + "maxTotalMinutes, usedTextsIn, usedTextsOut, maxTotalTexts, phoneNumber phoneNum "
                            + "from tb_private_trialcall "
                            + "where  phonenum=?) pt "
                            + "ON pn.phoneNumber=pt.phoneNum "
                            + "where pn.phoneNumber=?",
                            new String[] { phoneNumber, phoneNumber });

                }

                if (cur == null) {
                    Logger.info("PrivateNumberTableOperation", "cursor == null : "+true);
                    return phoneNumbers;
                }

                PhoneBean pb = null;
                int countryCodeIdx = cur.getColumnIndex("countryCode");
                int areaCodeIdx = cur.getColumnIndex("areaCode");
                int phoneNumberIdx = cur.getColumnIndex("phoneNumber");
                int payTypeIdx = cur.getColumnIndex("payType");
                int gainTimeIdx = cur.getColumnIndex("gainTime");
                int payTimeIdx = cur.getColumnIndex("payTime");
                int expireTimeIdx = cur.getColumnIndex("expireTime");
                int rewardTimeIdx = cur.getColumnIndex("rewardTime");
                int displayNameIdx = cur.getColumnIndex("displayName");
                int primaryFlagIdx = cur.getColumnIndex("primaryFlag");
                int silentFlagIdx = cur.getColumnIndex("silentFlag");
                int suspendFlagIdx = cur.getColumnIndex("suspendFlag");
                int callForwardFlagIdx = cur.getColumnIndex("callForwardFlag");
                int forwardNumberIdx = cur.getColumnIndex("forwardNumber");
                int forwardCountryCodeIdx = cur
                        .getColumnIndex("forwardCountryCode");
                int forwardDestCodeIdx = cur.getColumnIndex("forwardDestCode");
                int defaultGreetingsIdx = cur.getColumnIndex("defaultGreetings");
                int voicemailStatusIdx = cur.getColumnIndex("voicemailStatus");
                int voicemailExpireTimeIdx = cur
                        .getColumnIndex("voicemailExpireTime");
                int useVoicemailIdx = cur.getColumnIndex("useVoicemail");
                int voicemailIdIdx = cur.getColumnIndex("voicemailId");
                int autoSMSReplyIdx = cur.getColumnIndex("autoSMSReply");
                int autoSMSContentIdx = cur.getColumnIndex("autoSMSContent");
                int provisionIdx = cur.getColumnIndex("provision");
                int statusIdx = cur.getColumnIndex("status");
                int tradeNoIdx = cur.getColumnIndex("tradeNo");
                int couponIdIdx = cur.getColumnIndex("couponId");
                int productIdIdx = cur.getColumnIndex("productId");
                int paymentIdIdx = cur.getColumnIndex("paymentId");
                int payWayIdx = cur.getColumnIndex("payWay");
                int getNumberTimeIdx = cur.getColumnIndex("getNumberTime");
                int endTimeIdx = cur.getColumnIndex("endTime");
                int readFlagIdx = cur.getColumnIndex("readFlag");
                int planIdIdx = cur.getColumnIndex("planId");
                int data1Idx = cur.getColumnIndex("data1");
                int data2Idx = cur.getColumnIndex("data2");// visibility
                int data3Idx = cur.getColumnIndex("data3");// region
                int data4Idx = cur.getColumnIndex("data4");// vmessageid
                int data5Idx = cur.getColumnIndex("data5");
                int data6Idx = cur.getColumnIndex("data6");// service id
                int usedMinutesInIdx = cur.getColumnIndex("usedMinutesIn");
                int usedMinutesOutIdx = cur.getColumnIndex("usedMinutesOut");
                int maxTotalMinutesIdx = cur.getColumnIndex("maxTotalMinutes");
                int usedTextsInIdx = cur.getColumnIndex("usedTextsIn");
                int usedTextsOutIdx = cur.getColumnIndex("usedTextsOut");
                int maxTotalTextsIdx = cur.getColumnIndex("maxTotalTexts");

                // The digit count of now drives the scaling of shorter end times below.
                long now = System.currentTimeMillis();
                int nowLength = String.valueOf(now).length();
                long tempExpireTime;
                while (cur.moveToNext()) {
                    pb = new PhoneBean();
                    pb.countryCode = cur.getInt(countryCodeIdx);
                    pb.areaCode = cur.getInt(areaCodeIdx);
                    pb.phoneNumber = cur.getString(phoneNumberIdx);
                    pb.payType = cur.getInt(payTypeIdx);
                    pb.gainTime = cur.getLong(gainTimeIdx);
                    pb.payTime = cur.getLong(payTimeIdx);

                    // An endTime of -0.6 is kept as the marker value. A plan end of 0 becomes
                    // -0.5, and a number without a plan row reads as 0 and also becomes -0.5.
                    double endTime = cur.getDouble(endTimeIdx);
                    if (endTime == -0.6) {
                        pb.expireTime = -0.6;
                    } else if (endTime == 0) {
                        pb.expireTime = -0.5;
                    } else {
                        tempExpireTime = (long) endTime;
                        // scale the end time up to as many digits as the current millis
                        int expirelength = String.valueOf(tempExpireTime)
                                .length();
                        // For example, an endTime of 1234567890 has 10 digits while now has 13, so
                        // it is multiplied by 10^3 to 1234567890000 before now is subtracted.
                        if (expirelength < nowLength) {
                            tempExpireTime = (long) (tempExpireTime * Math
                                    .pow(10, nowLength - expirelength));
                        }
                        // cacheTime keeps the scaled absolute end time, while expireTime holds the
                        // time left, negative once the end has passed.
                        pb.expireTime = tempExpireTime - now;
                        pb.cacheTime = tempExpireTime;
                    }

                    pb.rewardTime = cur.getLong(rewardTimeIdx);
                    pb.displayName = cur.getString(displayNameIdx);
                    pb.primaryFlag = cur.getInt(primaryFlagIdx) == 1;
                    pb.silentFlag = cur.getInt(silentFlagIdx) == 1;
                    pb.suspendFlag = cur.getInt(suspendFlagIdx) == 1;
                    pb.callForwardFlag = cur.getInt(callForwardFlagIdx) == 1;
                    pb.forwardNumber = cur.getString(forwardNumberIdx);
                    pb.forwardCountryCode = cur.getInt(forwardCountryCodeIdx);
                    pb.forwardDestCode = cur.getInt(forwardDestCodeIdx);
                    pb.defaultGreetings = cur.getInt(defaultGreetingsIdx);
                    pb.voicemailStatus = cur.getInt(voicemailStatusIdx);
                    pb.voicemailExpireTime = cur.getLong(voicemailExpireTimeIdx);
                    pb.useVoicemail = cur.getInt(useVoicemailIdx);
                    pb.voicemailId = cur.getString(data4Idx);
                    pb.autoSMSReply = cur.getInt(autoSMSReplyIdx);
                    pb.autoSMSContent = cur.getString(autoSMSContentIdx);
                    pb.provision = cur.getInt(provisionIdx);
                    pb.sortIndex = cur.getInt(statusIdx);
                    // PhoneBean field names do not match the columns here: tradeNo feeds
                    // updateTime, couponId greetingUrl, productId planCode, paymentId planName,
                    // payWay extra, getNumberTime voicemailTime, planId voicemailLimit and
                    // readFlag serviceFlag.
                    pb.updateTime = cur.getInt(tradeNoIdx);
                    pb.greetingUrl = cur.getString(couponIdIdx);
                    pb.planCode = cur.getString(productIdIdx);
                    pb.planName = cur.getString(paymentIdIdx);
                    pb.extra = cur.getInt(payWayIdx);
                    pb.voicemailTime = cur.getLong(getNumberTimeIdx);
                    pb.voicemailLimit = cur.getInt(planIdIdx);
                    pb.serviceFlag = cur.getInt(readFlagIdx);
                    pb.voicemailLimit = cur.getInt(planIdIdx);
                    pb.hidden = cur.getInt(data1Idx) == 1;
                    pb.providerId = cur.getInt(data5Idx);
                    pb.packageServiceId = cur.getString(data6Idx);

                    // Null or empty data2 gives visibility 1; otherwise the text must parse as an
                    // int.
                    String visibility = cur.getString(data2Idx);
                    if (!StringUtil.isEmpty(visibility)) {
                        pb.visibility = Integer.parseInt(visibility);
                    } else {
                        pb.visibility = 1;
                    }
                    pb.region = cur.getString(data3Idx);

                    // A non-zero status is listed only for phoneStatus 0: status 4 goes to
                    // excludePhone, which ends up last, and any other status goes to otherPhone.
                    if (pb.sortIndex != 0) {
                        if (phoneStatus == 0) {
                            if (pb.sortIndex == 4) {
                                excludePhone.add(pb);
                                continue;
                            }
                            otherPhone.add(pb);
                        }
                    } else { // get available phone
                        // Status 0 rows that are primary or not expired are usable. For
                        // phoneStatus 1 and 0 they are kept only when not expired, which drops an
                        // expired primary, while phoneStatus 2 keeps them all.
                        if (pb.primaryFlag || !pb.isExpired()) {
                            if (phoneStatus == 1) {
                                if (!pb.isExpired()) {
                                    // Remaining minutes are the plan total less incoming and
                                    // outgoing use, floored at 0: 100 - 30 - 80 gives -10, stored
                                    // as 0, in greetingType. Remaining texts go into callLimit in
                                    // the same way.
                                    pb.greetingType = cur.getInt(maxTotalMinutesIdx)
                                            - cur.getInt(usedMinutesInIdx)
                                            - cur.getInt(usedMinutesOutIdx);
                                    if (pb.greetingType < 0) {
                                        pb.greetingType = 0;
                                    }
                                    pb.callLimit = cur.getInt(maxTotalTextsIdx)
                                            - cur.getInt(usedTextsInIdx)
                                            - cur.getInt(usedTextsOutIdx);
                                    if (pb.callLimit < 0) {
                                        pb.callLimit = 0;
                                    }
                                    phoneNumbers.add(pb);
                                }
                            } else if (phoneStatus == 0) {
                                if (!pb.isExpired()) {
                                    pb.greetingType = cur.getInt(maxTotalMinutesIdx)
                                            - cur.getInt(usedMinutesInIdx)
                                            - cur.getInt(usedMinutesOutIdx);
                                    if (pb.greetingType < 0) {
                                        pb.greetingType = 0;
                                    }
                                    pb.callLimit = cur.getInt(maxTotalTextsIdx)
                                            - cur.getInt(usedTextsInIdx)
                                            - cur.getInt(usedTextsOutIdx);
                                    if (pb.callLimit < 0) {
                                        pb.callLimit = 0;
                                    }
                                    phoneNumbers.add(pb);
                                }
                            } else {
                                phoneNumbers.add(pb);
                            }
                        } else if (phoneStatus == 0
                                || phoneStatus == 2) {
                            // Despite the list name, this holds the expired non-primary numbers,
                            // and it is added after the sorted usable numbers.
                            primaryPhone.add(pb);
                        }
                    }
                    Logger.info("PrivateNumberTableOperation", userId+", phonenumber==: "+pb.phoneNumber+", planid:"+pb.voicemailLimit+", expireTime:"+pb.expireTime+", productId:"+pb.planCode+", remainText:"+pb.callLimit +", remainMins:"+pb.greetingType+", phoneStatus:"+pb.sortIndex);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("PrivateNumberTableOperation", "queryPhoneNumbers, e.getmessage:"+e.getMessage());
            } finally {
                DatabaseSchema.closeCursor(db, cur);
            }
            // The primary number is taken out before the alias sort and put back at index 0, so it
            // stays first whatever its display name.
            PrivateNumberUtils.sortPrimaryFirst(phoneNumbers);
            if (!phoneNumbers.isEmpty()) {
                PhoneBean pbb = phoneNumbers.get(0);
                if (pbb.primaryFlag) {
                    phoneNumbers.remove(0);
                }
                for (PhoneBean pcb : phoneNumbers) {
                    pcb.setAlias(PrivateNumberUtils.toPinyin(pcb.displayName));
                }
                PrivateNumberUtils.sortByPhoneNumber(phoneNumbers);
                if (pbb.primaryFlag) {
                    phoneNumbers.add(0, pbb);
                }
            }
            // The final order is usable numbers, expired ones, other statuses sorted by type, then
            // status-4 rows.
            phoneNumbers.addAll(primaryPhone);
            PrivateNumberUtils.sortByType(otherPhone);

            phoneNumbers.addAll(otherPhone);
            phoneNumbers.addAll(excludePhone);

            otherPhone.clear();
            primaryPhone.clear();
            excludePhone.clear();
            Logger.info("PrivateNumberTableOperation", "phones.size:"+ phoneNumbers.size());
        }
        return phoneNumbers;
    }



	/**
	 * Log tag for the methods below; the methods above pass the same text as a literal.
	 */
	private static final String TAG = "PrivateNumberTableOperation";

	/**
	 * Reads the user's trial-call rows and private number rows, merges them by phone number
	 * and returns them sorted and grouped according to the given flag.
	 * */
	private static final List<PhoneBean> queryPhoneNumbers(String userId, int flag) {
		// flag 0 returns every number including plan-only and marked ones, flag 1 only usable
		// status-0 numbers, and flag 2 the primary, status-0, expired and status-4 numbers. Plan
		// rows come first so that number rows can take over their computed minutes, texts and plan
		// code.
		List<PhoneBean> phones = new ArrayList<PhoneBean>();

		if (StringUtil.isEmpty(userId)) {
			return phones;
		}

		ArrayList<PhoneBean> listExpired = new ArrayList<PhoneBean>();
		ArrayList<PhoneBean> listUsed = new ArrayList<PhoneBean>();
		ArrayList<PhoneBean> listPending = new ArrayList<PhoneBean>();
		Map<String, PhoneBean> map = new HashMap<String, PhoneBean>();

		SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
		Cursor cursor = null;
		try {
			// Plan rows are read for this user only; a plan row with no number is skipped below.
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
					
					// planId is parsed only when it is all digits, so voicemailLimit stays 0
					// otherwise, and the number row may then supply it.
					String planId = cursor.getString(columnIndex_planId);
					if (planId != null && PrivateNumberUtils.isDigitsOnly(planId)) {
						phone.voicemailLimit = Integer.parseInt(planId);
					}

					// The remaining minutes are the plan total less incoming and outgoing use; for
					// example, 100 - 30 - 80 gives -10, which is stored as 0.
					int callMinutesIn = cursor.getInt(columnIndex_maxTotalMinutes) - cursor.getInt(columnIndex_usedMinutesIn)
							- cursor.getInt(columnIndex_usedMinutesOut);
					// 防止出现负数
					if (callMinutesIn < 0) {
						callMinutesIn = 0;
					}

					phone.greetingType = callMinutesIn;
					phone.callLimit = cursor.getInt(columnIndex_maxTotalTexts) - cursor.getInt(columnIndex_usedTextsIn)
							- cursor.getInt(columnIndex_usedTextsOut);
					if (phone.callLimit < 0) {
						phone.callLimit = 0;
					}

					phone.planCode = cursor.getString(columnIndex_productId);
					phone.memo = cursor.getString(columnIndex_planName);
					// 7 is the starting sortIndex for a plan-only entry. It stays only when the
					// plan end is 0 and no number row overrides it.
					phone.sortIndex = 7;
					phone.countryCode = 1;
					// Area code is taken from characters 1 to 3 of the number, so "12125550100"
					// gives 212. The number must have digits there.
					phone.areaCode = Integer.parseInt(phoneNumber.substring(1, 4));

					// An endTime of -0.6 gives sortIndex 4 and quota 0, an end of 0 gives
					// expireTime -0.5 and quota 1, and a real end gives sortIndex 2 and quota 1.
					// The number-row pass relies on quota to tell marked plans from live ones.
					double endTime = cursor.getDouble(columnIndex_endTime);
					if (endTime == -.6) {
						phone.expireTime = -.6;
						phone.sortIndex = 4;
						phone.quota = 0;
					} else {
						if (endTime == (double) 0) {

							// An end of 0 keeps sortIndex 7, which the flag-0 step at the end
							// moves into the main list.
							phone.expireTime = -.5;
							phone.quota = 1;
						} else {
							phone.quota = 1;
							long nowTimeForCompute = (long) endTime;
							int nowTimeForCompute_length = String.valueOf(nowTimeForCompute).length();

							if (nowTimeForCompute_length < nowTimeLength) {
								// 乘以10的几次幂
								int difference = nowTimeLength - nowTimeForCompute_length;
								// For example, 1234567890 is scaled to 1234567890000 to match the
								// 13-digit millisecond clock before now is subtracted.
								nowTimeForCompute = (long) (nowTimeForCompute * Math.pow(10, difference));
							}
							phone.expireTime = nowTimeForCompute - now;
							phone.sortIndex = 2;
						}
					}

					// Every plan starts as pending. Plans whose number also has a number row are
					// taken out again in the second pass, so only plan-only entries remain here.
					listPending.add(phone);
					map.put(phone.phoneNumber, phone);
					Logger.i(TAG, userId+", queryPhoneNumbers1 : phone.phoneNumber:" + phone.phoneNumber);

				}
			}
		}catch(Exception e){
			e.printStackTrace();
			Logger.e(TAG, "queryPhoneNumbers, e.getmessage:"+e.getMessage());
		}finally {
			DatabaseManager.closeCursor(db, cursor);
		}

		// A null cursor returns an empty list even when plan rows were read above.
		SQLiteDatabase db2 = getWritableDatabase(AppDataManager.peekInstance().getContext());
		try {
			cursor = db2.query("tb_private_number", null, "userId=?", new String[] { userId }, null,
					null, null);
			if(cursor == null){
				Logger.i(TAG, "cursor == null : true");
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

				// A number with a plan reuses the plan's bean, keeping its computed minutes,
				// texts, quota and expiry, and leaves the pending list.
				if (map.containsKey(phoneNumber)) {
					phone = map.get(phoneNumber);
					listPending.remove(phone);
				} else {
					phone = new PhoneBean();
					// A number with no plan row gets expireTime -0.6, the same value as a marked
					// plan.
					phone.expireTime = -.6;
					Logger.i(TAG, userId+", queryPhoneNumbers2, phonenumber:" + phoneNumber);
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

				// The stored status replaces the 7, 4 or 2 set in the plan pass; those values
				// survive only on plan-only entries.
				phone.sortIndex = cursor.getInt(columnIndex_status);
				phone.hidden = cursor.getInt(columnIndex_data1) == 1;

				// A number row marked 4 whose plan still has a real or zero end time, so quota is
				// 1, is treated as status 2. For example, a number left marked by a full sync
				// while its plan kept its end time is listed under the other statuses.
				if (phone.sortIndex == 4 && phone.quota == 1) {
					phone.sortIndex = 2;
				}

				phone.updateTime = cursor.getInt(columnIndex_updateTime);
				phone.greetingUrl = cursor.getString(columnIndex_greetingUrl);
				// The plan's productId takes precedence; the number row's productId is used only
				// when the plan pass left planCode empty.
				String planCode = cursor.getString(columnIndex_proudctId);
				if (StringUtil.isEmpty(phone.planCode)) {
					phone.planCode = planCode;
				}
				phone.planName = cursor.getString(columnIndex_planName);
				phone.extra = cursor.getInt(columnIndex_extra);
				phone.voicemailTime = cursor.getLong(columnIndex_voicemailTime);
				
				
				// The plan's planId takes precedence, and the number row's planId is used only
				// when the plan gave 0.
				if(phone.voicemailLimit == 0){
					phone.voicemailLimit = cursor.getInt(columnIndex_planId);
				}
				
				phone.providerId = cursor.getInt(columnIndex_data5);
				phone.packageServiceId = cursor.getString(columnIndex_data6);
				phone.serviceFlag = cursor.getInt(columnIndex_serviceflag);

				String visibility = cursor.getString(columnIndex_data2);
				
				if (!StringUtil.isEmpty(visibility)) {
					phone.visibility = Integer.parseInt(visibility);
				} else {
					phone.visibility = 1;
				}

				phone.region = cursor.getString(columnIndex_data3);

				// For flags 0 and 2 a primary number is always listed, even when expired or when
				// its status is not 0.
				if (phone.primaryFlag && (flag == 2 || flag == 0)) {
					phones.add(phone);
				} else {
					Logger.i(TAG, userId+", phonenumber3==: " + phone.phoneNumber);
					// A non-primary expired status-0 number goes to listExpired for flags 0 and 2.
					// Otherwise flag 1 keeps only non-expired numbers, and flags 0 and 2 keep them
					// all.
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
						// Status-4 rows join the pending list for flags 0 and 2 and are dropped
						// for flag 1.
						if (flag == 2) {
							listPending.add(phone);
						} else if (flag == 0) {
							listPending.add(phone);
						}
					} else {
						// Other statuses are listed only for flag 0: status 7 goes to pending,
						// which the step below moves up, and every other status goes to listUsed.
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
			Logger.e(TAG, "queryPhoneNumbers4, e.getmessage:"+e.getMessage());
		}finally {
			DatabaseManager.closeCursor(db2, cursor);
		}

		// For flag 0, entries with sortIndex 7 move from pending to the main list, walking
		// backwards so removal does not shift unvisited indexes. The contains check avoids a
		// second copy of a bean already listed.
		if (flag == 0) {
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

		// The primary number is lifted out before alias sorting and reinserted at index 0. A
		// failing toPinyin leaves that bean's alias empty.
		PrivateNumberUtils.sortPrimaryFirst(phones);
		if (!phones.isEmpty()) {
			PhoneBean phone = phones.get(0);
			// the primary number is kept out of the sort and put back in front
			if (phone.primaryFlag) {
				phones.remove(0);
			}

			for (PhoneBean p : phones) {
				String pin = "";
				try {
					pin = PrivateNumberUtils.toPinyin(p.displayName);
				} catch (Exception e) {
					Logger.e(TAG, "getPinYin exception:" + e.toString());
				}
				p.setAlias(pin);
			}
			
			PrivateNumberUtils.sortByPhoneNumber(phones);
			
			if (phone.primaryFlag) {
				phones.add(0, phone);
			}
		}
		// Flag 1 drops everything still pending, which includes plan-only entries with a real end
		// time.
		if(flag == 1){
			listPending.clear();
		}
		
		// Expired entries follow the sorted main list, then the other statuses sorted by type,
		// then pending entries.
		phones.addAll(listExpired);

		PrivateNumberUtils.sortByType(listUsed);
		phones.addAll(listUsed);
		phones.addAll(listPending);
		listUsed.clear();
		listExpired.clear();
		listPending.clear();
		Logger.i(TAG, "==phones.size:" + phones.size());
		
		return phones;
	}


	/**
	 * Always uses flag 0, so every grouping is returned.
	 */
	public static final List<PhoneBean> getPhoneNumbers(String userId) {
		return queryPhoneNumbers2(userId, 0);
	}


	
	/**
	 * Merges the same two tables in the same way as the two-argument queryPhoneNumbers, with three
	 * differences: a plan without productId gets the code CM_TRIAL_CALLINGPLAN, and the number
	 * row's productId and planId are not read, so planCode and voicemailLimit come only from the
	 * plan.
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
		SQLiteDatabase mdDatabase = getWritableDatabase(AppDataManager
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
				int digitCount = String.valueOf(nowTime).length();

				while (cursor.moveToNext()) {
					PhoneBean phone = new PhoneBean();
					phone.phoneNumber = cursor.getString(phoneNumberColumn);
					if (StringUtil.isEmpty(phone.phoneNumber)) continue;
					// An empty productId falls back to the literal trial code, so planCode is
					// never empty for plan-backed entries.
					String planCodeStr = cursor.getString(callingPlanCodeColumn);
					if (!StringUtil.isEmpty(planCodeStr)) {
						phone.planCode = planCodeStr;
					} else {
						phone.planCode = "CM_TRIAL_CALLINGPLAN";
					}
					String planIdString = cursor.getString(planidColumn);
					if (planIdString != null
							&& PrivateNumberUtils.isDigitsOnly(planIdString)) {
						phone.voicemailLimit = Integer.parseInt(planIdString);
					}

					// compute available minutes
					int maxTotalMinutes = cursor.getInt(maxTotalMinutesColumn);
					int usedMinutesIn = cursor.getInt(usedMinutesInColumn);
					int usedMinutesOut = cursor.getInt(usedMinutesOutColumn);
					phone.greetingType = maxTotalMinutes - usedMinutesIn - usedMinutesOut;
					if (phone.greetingType < 0) {
						phone.greetingType = 0;
					}

					// compute available texts
					int maxTotalTexts = cursor.getInt(maxTotalTextsColumn);
					int usedTextsIn = cursor.getInt(usedTextsInColumn);
					int usedTextsOut = cursor.getInt(usedTextsOutColumn);
					phone.callLimit = maxTotalTexts - usedTextsIn - usedTextsOut;
					if (phone.callLimit < 0) {
						phone.callLimit = 0;
					}

					phone.memo = cursor.getString(planNameColumn);

					phone.sortIndex = 7;
					phone.countryCode = 1;
					// Characters 1 to 3 of the number give the area code; "12125550100" gives 212.
					phone.areaCode = Integer.parseInt(phone.phoneNumber
							.substring(1, 4));
					// The same markers apply: -0.6 gives sortIndex 4 and quota 0, 0 gives
					// expireTime -0.5 with sortIndex 7, and a real end gives sortIndex 2.
					double expireTime = cursor.getDouble(endTimeColumn);
					if (expireTime == -0.6) {
						phone.expireTime = -0.6;
						phone.sortIndex = 4;
						phone.quota = 0;
					} else if (expireTime == 0) {
						phone.expireTime = -0.5;
						phone.quota = 1;
					} else {
						phone.quota = 1;
						long expire = (long) expireTime;
						int expireTimeDigitCount = String.valueOf(expire).length();
						if (expireTimeDigitCount < digitCount) {
							// 下面的乘10是因为：如果expireTime是以秒为单位，那么为了和现在时间比较，先转换为毫秒，再做比较
							expire *= Math.pow(10, digitCount - expireTimeDigitCount);
						}
						phone.expireTime = expire - nowTime;
						phone.sortIndex = 2;
					}
					// dumpPhones starts with every plan entry, and entries with a number row are
					// removed from it in the second pass.
					dumpPhones.add(phone);
					trialCallphonesMap.put(phone.phoneNumber, phone);
					Logger.i("PrivateNumberTableOperation", userId + ", queryPhoneNumbers1 : phone.phoneNumber:" + phone.phoneNumber);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("PrivateNumberTableOperation", "queryPhoneNumbers, e.getmessage:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(mdDatabase, cursor);
		}
		
		// Reopened for the number-table pass after the plan cursor was closed in finally.
		mdDatabase = getWritableDatabase(AppDataManager.peekInstance().getContext());
		try {
			cursor = mdDatabase.query("tb_private_number", null,
					"userId=?",
					new String[] { userId }, null, null, null);
			
			if (null == cursor) {
				Logger.i("PrivateNumberTableOperation", "cursor == null : true");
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

				// A plan-backed number keeps its computed counts and expiry; any other number
				// starts with expireTime -0.6.
				if (trialCallphonesMap.containsKey(phoneNumber)) {
					phone = trialCallphonesMap.get(phoneNumber);
					dumpPhones.remove(phone);
				} else {
					phone = new PhoneBean();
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
				// The stored status replaces the plan pass's sortIndex, except for a status 4 with
				// a live plan, handled next.
				phone.sortIndex = cursor.getInt(psColumn);

				phone.hidden = cursor.getInt(hiddenColum) == 1;
				phone.providerId=cursor.getInt(providerIdColum);
				
				phone.packageServiceId=cursor.getString(packageServiceColum);
				// Status 4 with quota 1, that is a plan that is not marked, is listed as status 2.
				if( phone.sortIndex == 4 && phone.quota==1)
					phone.sortIndex=2;
				
				phone.updateTime = cursor.getInt(tsColumn);
				phone.greetingUrl = cursor.getString(colColumn);
				phone.planName = cursor.getString(payIdColumn);
				phone.extra = cursor.getInt(payWayColumn);
				phone.voicemailTime = cursor.getLong(getNumberTimeColumn);
				phone.serviceFlag = cursor.getInt(readFlagColumn);
				String visibility= cursor.getString(visibilityColumn);
				if(!StringUtil.isEmpty(visibility))
					phone.visibility=Integer.parseInt(visibility);
				else
					phone.visibility=1;
				phone.region=cursor.getString(regionColumn);
				// Primary numbers are listed directly for flags 0 and 2. Non-primary status-0
				// numbers are split into expired and current, and for flag 0 status 4 and 7 go to
				// dumpPhones while any other status goes to freePhones.
				if (phone.primaryFlag && (flag == 2
						|| flag == 0)) {
					phones.add(phone);
				} else {
					Logger.i("PrivateNumberTableOperation", userId + ", phonenumber3==: " + phone.phoneNumber);
					if (phone.sortIndex == 0) {
						// 非主号且已过期的号码单独放在后面
						if (!phone.primaryFlag && phone.isExpired()) {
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
					} else if (phone.sortIndex == 4
							&& flag == 2) {
						dumpPhones.add(phone);
					} else if (flag == 0) {
						if (phone.sortIndex == 4
								|| phone.sortIndex == 7) {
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
			DatabaseSchema.closeCursor(mdDatabase, cursor);
		}

		

		// 将状态为7的号码从dumpPhones移到phones
		if (flag == 0) {
			for (int i = dumpPhones.size() - 1; i >= 0; i--) {
				PhoneBean phoneBean = dumpPhones.get(i);
				if (phoneBean.sortIndex == 7) {
					dumpPhones.remove(i);
					if (!phones.contains(phoneBean))
						phones.add(phoneBean);
				}
			}
		}
		
		// 主号保持在首位，其余号码按别名排序
		PrivateNumberUtils.sortPrimaryFirst(phones);
		// A toPinyin failure is logged and leaves that bean's alias empty, so it sorts as an empty
		// alias.
		if (!phones.isEmpty()) {
			PhoneBean topPhone = phones.get(0);
			if (topPhone.primaryFlag) { 
				phones.remove(0);// 主号
			}
			
			for (PhoneBean phone : phones) {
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
			dumpPhones.clear();
		}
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
	 * True only when the user's plan for the number carries one of the four product codes listed
	 * below. An empty userId, no plan row or a query failure gives false, and only the first plan
	 * row is checked.
	 */
	public static final boolean isPrettyNumber(String userId, String phoneNumber){
		boolean flag = false;
		if (StringUtil.isEmpty(userId))
			return false;
		
		SQLiteDatabase mdDatabase = getWritableDatabase(AppDataManager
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

				// Only the first row is examined when several plans match.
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
			DatabaseSchema.closeCursor(mdDatabase, c);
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
		
		// paywayId 1 looks the trade number up in tb_private_number and then in
		// tb_private_tradeno. 2 or 5 match productId and paymentId in the same two tables. Any
		// other value returns null. The queries match on trade values alone, and the first row
		// found wins.
		if (1 == paywayId){
			SQLiteDatabase mdDatabase = getWritableDatabase(AppDataManager
					.peekInstance().getContext());
			Cursor c = null;
			try {
				c = mdDatabase.query("tb_private_number", null,
						"tradeNo=?",
						new String[] { String.valueOf(tradeNo)}, null, null, null);

				if (c != null) {
					if (c.moveToFirst()) {
						phoneNumber = c.getString(c.getColumnIndex("phoneNumber"));
						Logger.i("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo23, phoneNumber:" + phoneNumber);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e("PrivateNumberTableOperation", "queryPhoneNumberByTradeNo23, e:" + e.getMessage());
			} finally {
				DatabaseSchema.closeCursor(mdDatabase, c);
			}
			if (StringUtil.isEmpty(phoneNumber)){
				mdDatabase = getWritableDatabase(AppDataManager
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
					DatabaseSchema.closeCursor(mdDatabase, c);
				}
			}
		}
		else if (2 == paywayId || 5 == paywayId){
			// The second table is consulted only when the number table gave no number.
			SQLiteDatabase mdDatabase = getWritableDatabase(AppDataManager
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
				DatabaseSchema.closeCursor(mdDatabase, c);
			}
			
			if (StringUtil.isEmpty(phoneNumber)){
				mdDatabase = getWritableDatabase(AppDataManager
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
					DatabaseSchema.closeCursor(mdDatabase, c);
				}
			}
		}
		
		return phoneNumber;
	}
	

// Queries and updates on the private number tables: trade numbers, trial calls and phone number lists.

    //根据订单找到号码，重置号码表中的获取时间和已读标记
    public final static boolean updateGetNumberTimeByTradeNo(String userId, String productId, String paymentId) {
        // Needs all three values non-empty, otherwise it returns false. Only the first matching
        // trade record is used, and the result is true when the user's number row was changed.
        if(StringUtil.isEmpty(userId) || StringUtil.isEmpty(productId) || StringUtil.isEmpty(paymentId)) {
            return false;
        }

        String phoneNumber = null;
        Logger.info(TAG, "updatePhoneNumberGetTimeByTradeNo, userId:" + userId
                + ", productId:"
                + productId + ", paymentId:" + paymentId);

        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_tradeno",
                    null,
                    "userId=? and productId=? and paymentId=?",
                    new String[]{userId,productId,paymentId}, null, null, null);
            // Only the first trade record with this product and payment pair is used.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
                }
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }

        int result = 0;
        // Both getNumberTime and readFlag are reset to 0 in one update, without a transaction.
        if(!StringUtil.isEmpty(phoneNumber)) {
            Logger.info(TAG, "updatePhoneNumberGetTimeByTradeNo, userId:" + userId
                    + ", productId:"
                    + productId + ", paymentId:" + paymentId);

            SQLiteDatabase db1 = getWritableDatabase(AppDataManager.peekInstance().getContext());
            try {
                ContentValues values = new ContentValues();
                values.put("getNumberTime", 0);
                values.put("readFlag", 0);
                result = db1.update("tb_private_number",
                        values,
                        "userId=? and phoneNumber=?",
                        new String[]{userId,phoneNumber});
            } catch(Exception exception) {
                exception.printStackTrace();
            } finally {
                DatabaseSchema.closeCursor(db1, cursor);
            }
        }

        return result > 0;
    }

    //根据订单号找到号码，重置号码表中的获取时间和已读标记
    public final static boolean resetGetNumberTimeByTradeNo(String userId, long tradeNo) {
        // A negative tradeNo or an empty userId returns false. The first matching trade record
        // gives the number whose getNumberTime and readFlag are cleared.
        if(StringUtil.isEmpty(userId) || tradeNo < 0) {
            return false;
        }

        String phoneNumber = null;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_tradeno",
                    null,
                    "userId=? and tradeno=?",
                    new String[]{userId,String.valueOf(tradeNo)}, null, null, null);
            // Returning inside try still closes the cursor through finally.
            if (cursor == null) {
                return false;
            }
            if (cursor.moveToFirst()) {
                phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }

        Logger.info(TAG, userId + ", updatePhoneNumberGetTimeByTradeNo, phoneNumber:" + phoneNumber);
        int result = 0;
        // Nothing is written when the record has no number, and the result is false.
        if(!StringUtil.isEmpty(phoneNumber)) {
            SQLiteDatabase db1 = getWritableDatabase(AppDataManager.peekInstance().getContext());
            try {
                ContentValues values = new ContentValues();
                values.put("getNumberTime", 0);
                values.put("readFlag", 0);
                result = db1.update("tb_private_number",
                        values,
                        "userId=? and phoneNumber=?",
                        new String[]{userId,phoneNumber});
            } catch(Exception exception) {
                exception.printStackTrace();
            } finally {
                DatabaseSchema.closeCursor(db1, cursor);
            }
        }
        Logger.info(TAG, userId + ", updatePhoneNumberGetTimeByTradeNo, result:" + (result > 0));
        return result > 0;
    }

    //更新试用通话表中该号码的productId
    public final static boolean updateTrialCallProductId(String userId, String numberA, String newPlanId) {
        // Writes newPlanId into the productId column of the user's plan row for the number; both
        // user and number must be non-empty.
        if(StringUtil.isEmpty(userId) || StringUtil.isEmpty(numberA)) {
            return false;
        }

        int result = 0;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        try {
            ContentValues values = new ContentValues();
            values.put("productId", newPlanId);
            result = db.update("tb_private_trialcall",
                    values,
                    "userId=? and phoneNumber=?",
                    new String[]{userId,numberA});
        } catch(Exception exception) {
            exception.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, null);
        }
        return result > 0;
    }

    //汇总号码表和订单表中的订单号
    public final static List<Long> queryNotValidTradeNos(String userId) {
        // Collects the positive trade numbers of the user from number rows with status 1 and
        // payWay 1, and from trade records not marked deleted. The set removes duplicates, so
        // trade 42 found in both tables is returned once, while 0 or negative values are dropped.
        // The list order follows the HashSet and is not defined.
        Logger.info(TAG, "queryNotValidPhoneNumbers0, userId:" + userId);
        List<Long> tradeNos = new ArrayList<Long>();
        if(StringUtil.isEmpty(userId)) {
            return tradeNos;
        }

        Set<Long> tradeNoSet = new HashSet<Long>();

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        try {
            // Only the tradeNo column is fetched, and rows whose value is not positive are skipped
            // below.
            cursor = db.query("tb_private_number",
                    new String[]{"tradeNo"},
                    "userId=? and status=? and payWay=?",
                    new String[]{userId, String.valueOf(1), String.valueOf(1)}, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex("tradeNo");
                while (cursor.moveToNext()) {
                    long tradeNo = cursor.getLong(columnIndex);
                    Logger.info(TAG, "queryNotValidPhoneNumbers1, tradeNo:" + tradeNos.size());
                    if(tradeNo > 0) {
                        tradeNoSet.add(tradeNo);
                    }
                }
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            Logger.info(TAG, "queryNotValidPhoneNumbers1, Exception:" + exception.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }

        SQLiteDatabase db1 = getWritableDatabase(AppDataManager.peekInstance().getContext());
        try {
            // Trade records marked deleted by markTradeNoDeleted or deleteTradeNo are left out.
            cursor = db1.rawQuery("select * from tb_private_tradeno where userId=? and is_delete = 0 ",
                    new String[]{userId});
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex("tradeno");
                while (cursor.moveToNext()) {
                    long tradeNo = cursor.getLong(columnIndex);
                    Logger.info(TAG, "queryNotValidPhoneNumbers2, tradeNo:" + tradeNos.size());
                    if(tradeNo > 0) {
                        tradeNoSet.add(tradeNo);
                    }
                }
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            Logger.info(TAG, "queryNotValidPhoneNumbers2, Exception:" + exception.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db1, cursor);
        }

        // The combined set is copied at the end; an empty userId returns the empty list before any
        // query.
        tradeNos.addAll(tradeNoSet);
        Logger.info(TAG, "queryNotValidPhoneNumbers, userId:" + userId + ", tradeNos:" + tradeNos.size());
        return tradeNos;
    }

    //根据号码查询订单
    public static final boolean hasTradeNoByPhoneNumber(String userId, String phoneNumber) {
        // Unlike hasPhoneNumber, this ignores is_delete, so soft-deleted trade records still
        // count. An empty number returns false.
        if(StringUtil.isEmpty(phoneNumber)) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            Logger.info(TAG, "queryTradeNoByPhoneNumber56, userId:" + userId + ", phoneNumber:" + phoneNumber);
            cursor = db.query("tb_private_tradeno",
                    null,
                    "userId=? and phone_number=?",
                    new String[]{userId, phoneNumber}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    return true;
                }
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            Logger.error(TAG, "queryTradeNoByPhoneNumber55, e:" + exception.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return false;
    }

    /**
     * Maps each of the user's numbers to a bean holding only the number, status, readFlag, display
     * name and primary flag. The map is empty on failure. upsertPhones and insertCallPlans call it
     * before their transactions.
     */
    private static final HashMap<String, PhoneBean> queryPhoneNumberMap(String userId) {
        HashMap<String, PhoneBean> map = new HashMap<String, PhoneBean>();
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        PhoneBean phoneBean = null;
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_number",
                    null,
                    "userId=?",
                    new String[]{userId}, null, null, null);
            if(cursor == null) {
                Logger.error(TAG, "queryPhoneNumberMap, cursor == null");
                return map;
            }

            int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
            int sortIndex = cursor.getColumnIndex("status");
            int serviceFlagIndex = cursor.getColumnIndex("readFlag");
            int displayNameIndex = cursor.getColumnIndex("displayName");
            int primaryFlagIndex = cursor.getColumnIndex("primaryFlag");
            // A repeated number overwrites the earlier entry, so the last row wins.
            while(cursor.moveToNext()) {
                phoneBean = new PhoneBean();
                phoneBean.phoneNumber = cursor.getString(phoneNumberIndex);
                phoneBean.sortIndex = cursor.getInt(sortIndex);
                phoneBean.serviceFlag = cursor.getInt(serviceFlagIndex);
                phoneBean.displayName = cursor.getString(displayNameIndex);
                phoneBean.primaryFlag = cursor.getInt(primaryFlagIndex) == 1 ? true : false;
                map.put(phoneBean.phoneNumber, phoneBean);//设置map
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            Logger.error(TAG, "queryPhoneNumberMap, " + exception.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return map;
    }

    /**
     * Numbers used by other users' plans; the set may contain null or empty entries for plans
     * without a number.
     */
    private static final Set<String> queryPhoneNumberSetFromCallPlan(String userId) {
        Set<String> callPlanPhoneNumbers = new HashSet<String>();
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_trialcall",
                    null,
                    "userId<>?",
                    new String[]{userId}, null, null, null);
            if(cursor == null) {
                Logger.error(TAG, "queryPhoneNumberMapFromCallPlan, cursor == null");
                return callPlanPhoneNumbers;
            }
            int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
            while(cursor.moveToNext()) {
                callPlanPhoneNumbers.add(cursor.getString(phoneNumberIndex));
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            Logger.error(TAG, "queryPhoneNumberMapFromCallPlan, " + exception.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return callPlanPhoneNumbers;
    }

    /**
     * Maps each number of the user's live plans, endTime above 0, to its planId text. Marked plans
     * at -0.6 and plans ending at 0 are left out, and a repeated number keeps the last row read.
     */
    private static final HashMap<String, String> queryCallPlanMap(String userId) {
        Logger.error(TAG, "queryCallPlan1, queryCallPlan,userId:" + userId);
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;

        HashMap<String, String> callPlanMap = new HashMap<String, String>();
        try {
            // Plans without a number are included and map under a null or empty key.
            cursor = db.query("tb_private_trialcall",
                    null,
                    "userId=? and endTime>0",
                    new String[]{userId}, null, null, null);
            if(cursor == null) {
                Logger.error(TAG, "queryCallPlan1, cursor == null");
                return callPlanMap;
            }

            int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
            int planIdIndex = cursor.getColumnIndex("planId");
            while(cursor.moveToNext()) {
                String phoneNumber = cursor.getString(phoneNumberIndex);
                String productId = cursor.getString(planIdIndex);
                callPlanMap.put(phoneNumber, productId);
                Logger.info(TAG, "queryCallPlan1= phoneNumber:" + phoneNumber);
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            Logger.error(TAG, "queryCallPlan1, " + exception.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }

        Logger.info(TAG, "queryCallPlan1= callPlanMap:" + callPlanMap.size());
        return callPlanMap;
    }

    /**
     * Returns every distinct number across all users: numbers from tb_private_number plus plan
     * numbers not found there. Order follows the HashSet.
     */
    public static final List<String> queryPhoneNumberList() {
        List<String> phoneNumbers = new ArrayList<String>();

        Set<String> numbers = new HashSet<String>();
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select DISTINCT phoneNumber from tb_private_number", null);
            if (cursor == null) {
                return phoneNumbers;
            }
            int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(phoneNumberIndex));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error(TAG, "queryPhoneNumberList1, " + exception.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }

        db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        try {
            // The subquery leaves out plan numbers already listed from the number table; the set
            // would drop such duplicates anyway.
            cursor = db.rawQuery("select DISTINCT phoneNumber from tb_private_trialcall where phoneNumber not in (select phoneNumber from tb_private_number)", null);
            if (cursor == null) {
                return phoneNumbers;
            }
            int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(phoneNumberIndex));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error(TAG, "queryPhoneNumberList2, " + exception.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }

        phoneNumbers.addAll(numbers);
        numbers.clear();
        return phoneNumbers;
    }

    /**
     * Distinct numbers of every user from tb_private_number only; upsertPhones and insertCallPlans
     * use it to find numbers owned by someone.
     */
    private static final List<String> queryAllPhoneNumberList() {
        Cursor cursor = null;
        Set<String> numbers = new HashSet<String>();
        List<String> phoneNumbers = new ArrayList<String>();
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        try {
            cursor = db.rawQuery("select DISTINCT phoneNumber from tb_private_number", null);
            if (cursor == null) {
                return phoneNumbers;
            }
            int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(phoneNumberIndex));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error(TAG, "queryAllPhoneNumberList, " + exception.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        phoneNumbers.addAll(numbers);
        numbers.clear();
        return phoneNumbers;
    }

    //存在状态不为3且过期时间大于0的号码时返回true
    public static final boolean hasActivePhoneNumber(String userId) {
        // getAllPhones derives expireTime from the plan end, so a number without a plan row has
        // expireTime -0.6 and never counts as active.
        List<PhoneBean> phones = getAllPhones(userId);
        for(PhoneBean phone : phones) {
            if(phone.sortIndex != 3 &&
                    !(phone.expireTime <= 0)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * True when tb_private_number holds any row, for any user.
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
	 * Returns the userId of the first row with this number and status 0, or null when there is
	 * none or the query fails.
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
	 * Counts the rows whose userId equals packageId and whose status is 0, 1 or 2; 0 on failure.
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
			// getCount is read only after a row is found, so an empty result leaves count at 0.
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
	 * Distinct display names of the user, used by getDefaultDisplayName to avoid name clashes; a
	 * null name is included as a null entry.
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
		// Returns the user's primary number with its plan times joined in, or null. Any provision
		// value found is also recorded in AppDataManager.
		Cursor cursor = null;
		PhoneBean bean = null;
		AppDataManager appDataManager = AppDataManager.peekInstance();
		SQLiteDatabase db = getWritableDatabase(appDataManager
				.getContext());

		try {

			// The join brings in startTime and endTime of the user's plans. With several primary
			// rows the first one is used.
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
			// The current time's digit count drives the scaling of both the end time and the gain
			// time below.
			long current = System.currentTimeMillis();
			int currentLength = String.valueOf(current).length();
			if (cursor.moveToNext()) {
				bean = new PhoneBean();
				bean.countryCode = cursor.getInt(countryCodeColum);
				bean.areaCode = cursor.getInt(areaCodeColum);
				bean.phoneNumber = cursor.getString(phoneNumberColum);
				bean.payType = cursor.getInt(payTypeColum);

				bean.gainTime = cursor.getLong(lastModifiedColum);
				bean.payTime = cursor.getLong(payTimeColum);
				// The markers match the other readers: -0.6 stays, an end of 0 or no plan becomes
				// -0.5, and a real end is scaled to milliseconds before now is subtracted.
				double expireSecond = cursor.getDouble(endTimeColum);
				if (expireSecond == -0.6) {
					bean.expireTime = -0.6;
				} else if (expireSecond == 0) //判断到期时间为０的情况
					bean.expireTime = -0.5;
				else {
					long expireLong = (long) expireSecond;
					int legnth = String.valueOf(expireLong).length();
					// 时间戳位数不足时补齐到毫秒
					if (legnth < currentLength) {
						expireLong = (long) ((double) expireLong * Math.pow(
								10.0, (currentLength - legnth)));
					}
					bean.expireTime = expireLong - current;
				}

				// lastModified is gainTime scaled to the clock's digit count; 1234567890 becomes
				// 1234567890000, while 0 stays 0.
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
		// Runs after the cursor is closed and only when a primary row was found.
		if (bean != null) {
			AppDataManager.peekInstance().setNumberProvision(bean.phoneNumber,
					bean.provision);
		}
		return bean;
	}

	// 获取第一个未过期且在用的非主号码，没有则返回null
	public static final PhoneBean getNonPrimaryNumber(String packageId) {
		// Returns the first non-primary number of the user with status 0 and time left, or null.
		Cursor cursor = null;
		PhoneBean bean = null;
		AppDataManager appDataManager = AppDataManager.peekInstance();
		SQLiteDatabase db = getWritableDatabase(appDataManager
				.getContext());
		try {

			// The query already filters on primaryFlag and status; the loop below also rejects
			// rows whose end time has passed.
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
			// Rows are read in query order, and the loop stops at the first acceptable one.
			while (cursor.moveToNext()) {
				bean = new PhoneBean();
				bean.payType = cursor.getInt(payTypeColum);
				// Unlike the other readers, endTime goes through getLong with no -0.6 or 0
				// handling. An end of 0 stays 0 after scaling, so expireTime is negative and the
				// row is rejected.
				long expireLong = (long) cursor.getLong(endTimeColum);
				int legnth = String.valueOf(expireLong).length();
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
				bean.sortIndex = status;
				// A rejected row resets bean to null, so the method returns null when no row
				// passes.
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
				// Only the first acceptable row is filled in completely.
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
	 * Returns the first entry from queryPhones with phoneStatus 0. With an empty token,
	 * queryPhones reads the user's whole list, so the first entry is the primary number when one
	 * is listed.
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

	/**
	 * Saves each label and value pair for the number inside one transaction, replacing the stored
	 * row of the same label. A null list returns false. The transaction is committed even when
	 * some inserts failed, and the result is true only when every insert returned a row id.
	 */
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
			for (ValueBean valueBean : notifications) {

				// Deleting first keeps one row per label and number, so repeated saves do not pile
				// up entries.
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
			// Committed regardless of count, so any inserts that succeeded stay stored.
			db.setTransactionSuccessful();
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

	/**
	 * Deletes every history row of the user and returns true when at least one row was removed; an
	 * empty id returns false.
	 */
	public static final boolean deleteHistory(String packageId) {
		boolean flag = false;
		Logger.info("PrivateNumberTableOperation", "deleteHistory22, userId:" + packageId);
		if (!StringUtil.isEmpty(packageId)) {
			AppDataManager appDataManager = AppDataManager.peekInstance();
			SQLiteDatabase db = getWritableDatabase(appDataManager.getContext());
			try {
				int result = db.delete("tb_private_history",
						"userId=?",
						new String[] { packageId });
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
	 * Deletes the user's trade records outright, not by the is_delete mark; true when any row was
	 * removed.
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
	 * Sets is_delete to 1 on every trade record with this number, whatever the user; -1 is
	 * rejected. Records marked this way are left out by hasPhoneNumber and queryNotValidTradeNos.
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


    /**
     * Soft-deletes every trade record with this product and payment pair, for any user, by setting
     * is_delete to 1. Either value empty returns false.
     */
    public static final boolean deleteTradeNo(String productid, String paymentid) {
        Logger.info("PrivateNumberTableOperation", "deleteTradeNo222, productId:" + productid
                + ", paymentId:" + paymentid);
        if (StringUtil.isEmpty(productid) || StringUtil.isEmpty(paymentid)) {
            return false;
        }

        long count = 0;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            ContentValues valuesForeign = new ContentValues();
            valuesForeign.put("is_delete", 1);
            count = db.update("tb_private_tradeno", valuesForeign, "productId=? and paymentId=?",
                    new String[] {
                            productid, paymentid
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("PrivateNumberTableOperation", "deleteTradeNo111, e:" + e.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        Logger.info("PrivateNumberTableOperation", "deleteTradeNo333, count:" + count);
        return count > 0 ? true : false;
    }

    /**
     * Removes the number from both tb_private_number and tb_private_trialcall for this user in one
     * transaction. count adds both deletions, so removing only a plan row still returns true.
     */
    public static final boolean deletePhoneNumber(String userId, String phoneNumber) {
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNumber)) {
            return false;
        }

        int count = 0;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        db.beginTransaction();
        try {
            count += db.delete("tb_private_number", "userId=? and phoneNumber=?", new String[] {
                    userId, phoneNumber
            });
            count += db.delete("tb_private_trialcall", "userId=? and phoneNumber=?",
                    new String[] {
                            userId, phoneNumber
                    });

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // On failure the transaction is rolled back, so count is reset to report false.
            count = 0;
            e.printStackTrace();
            Logger.error("PrivateNumberTableOperation", userId + ", deletePhoneNumber, e:"
                    + e.getMessage());
        } finally {
            db.endTransaction();
            DatabaseSchema.closeCursor(db, cursor);
        }
        Logger.info("PrivateNumberTableOperation", userId + ", deletePhoneNumber: " + phoneNumber
                + ", count:" + count);
        return count > 0 ? true : false;
    }

    /**
     * Deletes only the number rows of the user; plan rows stay, and the readers then list them as
     * plan-only entries.
     */
    public static final boolean deletePhoneNumbersByUser(String userId) {
        if (StringUtil.isEmpty(userId)) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        int count = 0;
        Cursor cursor = null;
        try {
            count += db.delete("tb_private_number", "userId=?", new String[] {
                    userId
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return count > 0 ? true : false;
    }

    /**
     * Deletes only the plan rows of the user; the number rows then read with expireTime -0.6, as
     * for a missing plan.
     */
    public static final boolean deleteTrialCallsByUser(String userId) {
        if (StringUtil.isEmpty(userId)) {
            return false;
        }

        int count = 0;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            count += db.delete("tb_private_trialcall", "userId=?", new String[] {
                    userId
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return count > 0 ? true : false;
    }

    /**
     * Clears tb_private_number for all users; true when any row was removed.
     */
    public static final boolean deleteAllPhoneNumbers() {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            count += db.delete("tb_private_number", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return count > 0 ? true : false;
    }

    /**
     * Clears tb_private_trialcall for all users.
     */
    public static final boolean deleteAllTrialCalls() {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            count += db.delete("tb_private_trialcall", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return count > 0 ? true : false;
    }

    /**
     * Clears tb_private_tradeno for all users, including soft-deleted records.
     */
    public static final boolean deleteAllTradeNos() {
        long count = 0;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            count += db.delete("tb_private_tradeno", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return count > 0 ? true : false;
    }

    /**
     * DatabaseSchema.getInstance is called for its effect, and its result is discarded; the
     * database is then taken from the static DatabaseSchema.helper.
     */
    private static final SQLiteDatabase getWritableDatabase(Context context) {
        DatabaseSchema.getInstance(context);
        return DatabaseSchema.helper.getWritableDatabase();
    }

    /**
     * 查询指定用户的号码集合 , 按照_id顺序 排列
     */
    public static ArrayList<PhoneBean> queryPhoneNumbers(String userId, String queryType) {
        // Passing false twice drops suspended numbers and numbers with nothing left of the queried
        // kind.
        return queryPhoneNumbersWithAvailableType(userId, queryType, false, false);
    }

    /**
     * 查询指定用户的号码集合 , 按照_id顺序 排列
     */
    public static ArrayList<PhoneBean> queryPhoneNumbersFiltered(String userId, String queryType,
            boolean addMinFlag) {
        // Keeps numbers with nothing left, and keeps suspended numbers when addMinFlag is true.
        return queryPhoneNumbersWithAvailableType(userId, queryType, addMinFlag, true);
    }

    /**
     * 
     * @param userId
     * @param queryType
     * @param addMinFlag true to keep suspended numbers
     * @param canReturnZeroCallLimit true to also return numbers with nothing left of the queried type
     * @return
     */
    public static ArrayList<PhoneBean> queryPhoneNumbersWithAvailableType(String userId,
            String queryType, boolean addMinFlag,
            boolean canReturnZeroCallLimit) {
        // Lists the user's usable numbers for a minute or text query. Only rows with status 0 that
        // are not expired are considered, and suspended ones are dropped unless addMinFlag is
        // true. A number with nothing left is kept only when canReturnZeroCallLimit is true. A
        // queryType other than query_min or query_text adds nothing, and the result is in _id
        // order with the primary moved first.
        ArrayList<PhoneBean> phoneBeans = new ArrayList<PhoneBean>();
        if (StringUtil.isEmpty(userId))
            return phoneBeans;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            Logger.info("PrivateNumberTableOperation", "queryPhoneNumbersWithAvailableType:"
                    + queryType + " ,userId:"
                    + userId + ",queryType:" + queryType);
            // The inner query limits plans to the user's own numbers, and the LEFT JOIN keeps
            // numbers with no plan, whose plan columns then read as null.
            final String sql = "select * from tb_private_number pn LEFT JOIN"
                    + " (select productId, endTime, usedMinutesIn, usedMinutesOut, maxTotalMinutes,"
                    + " usedTextsIn, usedTextsOut, maxTotalTexts, phoneNumber phoneNum"
                    + " from tb_private_trialcall where userId=? and phonenum in"
                    + " (select phoneNumber from tb_private_number where userId=?)) pt"
                    + " ON pn.phoneNumber=pt.phoneNum where pn.userId=?" + " order by pn._id asc";

            cursor = db.rawQuery(sql, new String[] {
                    userId, userId, userId
            });
            { // for column index
                if (cursor == null) {
                    Logger.info("PrivateNumberTableOperation", "queryPhoneNumbersWithAvailableType:"
                            + queryType + ", cursor == null : true");

                    return phoneBeans;
                }
                int countryCode_index = cursor.getColumnIndex("countryCode");
                int areaCode_index = cursor.getColumnIndex("areaCode");
                int phoneNumber_index = cursor.getColumnIndex("phoneNumber");
                int payType_index = cursor.getColumnIndex("payType");
                int gainTime_index = cursor.getColumnIndex("gainTime");
                int payTime_index = cursor.getColumnIndex("payTime");
                int expireTime_index = cursor.getColumnIndex("expireTime");
                int rewardTime_index = cursor.getColumnIndex("rewardTime");
                int displayName_index = cursor.getColumnIndex("displayName");
                int primaryFlag_index = cursor.getColumnIndex("primaryFlag");
                int silentFlag_index = cursor.getColumnIndex("silentFlag");
                int suspendFlag_index = cursor.getColumnIndex("suspendFlag");

                // call forward
                int callForwardFlag_index = cursor.getColumnIndex("callForwardFlag");
                int forwardNumber_index = cursor.getColumnIndex("forwardNumber");
                int forwardCountryCode_index = cursor.getColumnIndex("forwardCountryCode");
                int forwardDestCode_index = cursor.getColumnIndex("forwardDestCode");

                // voicemail
                int defaultGreetings_index = cursor.getColumnIndex("defaultGreetings");
                int voicemailStatus_index = cursor.getColumnIndex("voicemailStatus");
                int voicemailhasGreetingExpireTime_index = cursor
                        .getColumnIndex("voicemailExpireTime");
                int useVoicemail_index = cursor.getColumnIndex("useVoicemail");
                int voicemailId_index = cursor.getColumnIndex("voicemailId");

                // SMS auto reply
                int autoSMSReply_index = cursor.getColumnIndex("autoSMSReply");
                int autoSMSContent_index = cursor.getColumnIndex("autoSMSContent");

                int provision_index = cursor.getColumnIndex("provision");

                int sortIndex = cursor.getColumnIndex("status");
                int updateTime = cursor.getColumnIndex("tradeNo");
                int greetingUrl = cursor.getColumnIndex("couponId");
                int planCode = cursor.getColumnIndex("productId");
                int planName = cursor.getColumnIndex("paymentId");
                int payWay = cursor.getColumnIndex("payWay");

                int getNumberTime = cursor.getColumnIndex("getNumberTime");
                int expiredTime = cursor.getColumnIndex("endTime");
                int serviceStatus = cursor.getColumnIndex("readFlag");
                int voicemailLimit = cursor.getColumnIndex("planId");
                int hidden = cursor.getColumnIndex("data1");
                int quota = cursor.getColumnIndex("data2");
                int region = cursor.getColumnIndex("data3");
                int installTime = cursor.getColumnIndex("data4");
                int usedMinutesIn = cursor.getColumnIndex("usedMinutesIn");
                int usedMinutesOut = cursor.getColumnIndex("usedMinutesOut");
                int maxTotalMinutes = cursor.getColumnIndex("maxTotalMinutes");
                int usedTextsIn = cursor.getColumnIndex("usedTextsIn");
                int usedTextsOut = cursor.getColumnIndex("usedTextsOut");
                int maxTotalTexts = cursor.getColumnIndex("maxTotalTexts");
                long currentServerTime = System.currentTimeMillis();
                int currentServerTimeLength = String.valueOf(currentServerTime).length();

                while (cursor.moveToNext()) {
                    PhoneBean phoneBean = new PhoneBean();
                    phoneBean.countryCode = cursor.getInt(countryCode_index);
                    phoneBean.areaCode = cursor.getInt(areaCode_index);
                    phoneBean.phoneNumber = cursor.getString(phoneNumber_index);
                    phoneBean.payType = cursor.getInt(payType_index);
                    phoneBean.gainTime = cursor.getLong(gainTime_index);
                    phoneBean.payTime = cursor.getLong(payTime_index);

                    // The same end-time markers apply: -0.6 is kept, 0 becomes -0.5, and a real
                    // end is scaled to milliseconds before now is subtracted.
                    double tempExpireTime = cursor.getDouble(expiredTime);
                    double diffTime = -0.6;
                    if (diffTime == tempExpireTime) {
                        phoneBean.expireTime = tempExpireTime;
                    } else if (tempExpireTime == 0.0) {
                        phoneBean.expireTime = -0.5;
                    } else {
                        // pad a shorter timestamp to the length of the current millisecond time
                        long expiredTime2 = (long) tempExpireTime;
                        int timeLength = String.valueOf(expiredTime2).length();
                        if (timeLength < currentServerTimeLength) {
                            double ediffTime = Math.pow(10, currentServerTimeLength - timeLength);
                            expiredTime2 = (long) (expiredTime2 * ediffTime);
                        }
                        phoneBean.expireTime = expiredTime2
                                - currentServerTime;
                    }

                    phoneBean.rewardTime = cursor.getLong(rewardTime_index);
                    phoneBean.displayName = cursor.getString(displayName_index);
                    phoneBean.primaryFlag = cursor.getInt(primaryFlag_index) == 1 ? true : false;
                    phoneBean.silentFlag = cursor.getInt(silentFlag_index) == 1 ? true : false;
                    phoneBean.suspendFlag = cursor.getInt(suspendFlag_index) == 1 ? true : false;

                    // call forward
                    phoneBean.callForwardFlag = cursor.getInt(callForwardFlag_index) == 1 ? true
                            : false;
                    phoneBean.forwardNumber = cursor.getString(forwardNumber_index);
                    phoneBean.forwardCountryCode = cursor.getInt(forwardCountryCode_index);
                    phoneBean.forwardDestCode = cursor.getInt(forwardDestCode_index);

                    phoneBean.defaultGreetings = cursor.getInt(defaultGreetings_index);
                    phoneBean.voicemailStatus = cursor.getInt(voicemailStatus_index);
                    phoneBean.voicemailExpireTime = cursor
                            .getLong(voicemailhasGreetingExpireTime_index);
                    phoneBean.useVoicemail = cursor.getInt(useVoicemail_index);
                    phoneBean.voicemailId = cursor.getString(installTime);

                    // SMS auto reply
                    phoneBean.autoSMSReply = cursor.getInt(autoSMSReply_index);
                    phoneBean.autoSMSContent = cursor.getString(autoSMSContent_index);

                    phoneBean.provision = cursor.getInt(provision_index);
                    phoneBean.sortIndex = cursor.getInt(sortIndex);
                    phoneBean.updateTime = cursor.getInt(updateTime);
                    phoneBean.greetingUrl = cursor.getString(greetingUrl);
                    phoneBean.planCode = cursor.getString(planCode);
                    phoneBean.planName = cursor.getString(planName);
                    phoneBean.extra = cursor.getInt(payWay);

                    phoneBean.voicemailTime = cursor.getLong(getNumberTime);
                    phoneBean.voicemailLimit = cursor.getInt(voicemailLimit);
                    phoneBean.serviceFlag = cursor.getInt(serviceStatus);
                    phoneBean.voicemailLimit = cursor.getInt(voicemailLimit);
                    phoneBean.hidden = cursor.getInt(hidden) == 1 ? true : false;

                    // data2 is parsed into quota here, with 1 when empty, while the other readers
                    // parse the same column into visibility.
                    String tempQuota = cursor.getString(quota);
                    // The suspension check runs before quota parsing, so a suspended number is
                    // dropped without further reading unless addMinFlag is set.
                    if (phoneBean.suspendFlag && !addMinFlag) {
                        continue;
                    }

                    if (!StringUtil.isEmpty(tempQuota)) {
                        phoneBean.quota = Integer.parseInt(tempQuota);
                    } else {
                        phoneBean.quota = 1;
                    }
                    phoneBean.region = cursor.getString(region);
                    Logger.info("PrivateNumberTableOperation", "queryPhoneNumbersWithAvailableType:"
                            + queryType + ", phonenumber: "
                            + phoneBean.phoneNumber);

                    // Rows with a non-zero status or an expired end are skipped before any
                    // counting.
                    if (phoneBean.sortIndex != 0 || phoneBean.isExpired() || phoneBean.isExpired()) {
                        continue;
                    }
                    // For example, a total of 100 with 30 in and 80 out gives -10, which becomes
                    // 0; that number is dropped unless canReturnZeroCallLimit is set, in which
                    // case its texts are filled in as well.
                    if (queryType.equals("query_min")) { // 免费通话分钟数
                        phoneBean.greetingType = cursor.getInt(maxTotalMinutes)
                                - cursor.getInt(usedMinutesIn) - cursor.getInt(usedMinutesOut);
                        if (phoneBean.greetingType <= 0) { // 已经没有可用的分钟数
                            phoneBean.greetingType = 0;
                            if (canReturnZeroCallLimit) {
                                phoneBean.callLimit = cursor.getInt(maxTotalTexts)
                                        - cursor.getInt(usedTextsIn) - cursor.getInt(usedTextsOut);
                                if (phoneBean.callLimit <= 0) { // 已经没有可用的短信
                                    phoneBean.callLimit = 0;
                                }
                                phoneBeans.add(phoneBean);
                            }

                            continue;
                        }
                        // The two listed plan codes are added without computing texts, so
                        // callLimit keeps its initial value for them.
                        if (phoneBean.planCode
                                .equals("CM_AND_IAP_CALLINGPLAN_11")
                                || phoneBean.planCode
                                        .equals("CM_AND_NEWCALLINGPLAN_01")) {
                            phoneBeans.add(phoneBean);
                        } else {
                            phoneBean.callLimit = cursor.getInt(maxTotalTexts)
                                    - cursor.getInt(usedTextsIn) - cursor.getInt(usedTextsOut);
                            if (phoneBean.callLimit <= 0) { // 已经没有可用的短信
                                phoneBean.callLimit = 0;
                            }
                            phoneBeans.add(phoneBean);
                        }

                    } else if (queryType.equals("query_text")) { // 短信条数
                        // For the two listed plan codes the text count is not checked; only
                        // minutes are filled in before adding.
                        if (phoneBean.planCode
                                .equals("CM_AND_IAP_CALLINGPLAN_11")
                                || phoneBean.planCode
                                        .equals("CM_AND_NEWCALLINGPLAN_01")) {
                            phoneBean.greetingType = cursor.getInt(maxTotalMinutes)
                                    - cursor.getInt(usedMinutesIn) - cursor.getInt(usedMinutesOut);
                            if (phoneBean.greetingType <= 0) { // 已经没有可用的分钟数
                                phoneBean.greetingType = 0;
                            }
                            phoneBeans.add(phoneBean);
                        } else {
                            // For example, 50 texts with 10 in and 5 out leaves 35, so the number
                            // is added with its minutes too; 0 or fewer is kept only when
                            // canReturnZeroCallLimit is set.
                            phoneBean.callLimit = cursor.getInt(maxTotalTexts)
                                    - cursor.getInt(usedTextsIn) - cursor.getInt(usedTextsOut);
                            if (phoneBean.callLimit <= 0) { // 已经没有可用的短信
                                phoneBean.callLimit = 0;
                                if (canReturnZeroCallLimit) {
                                    phoneBean.greetingType = cursor.getInt(maxTotalMinutes)
                                            - cursor.getInt(usedMinutesIn)
                                            - cursor.getInt(usedMinutesOut);
                                    if (phoneBean.greetingType <= 0) { // 已经没有可用的分钟数
                                        phoneBean.greetingType = 0;
                                    }
                                    phoneBeans.add(phoneBean);
                                }
                                continue;
                            }
                            phoneBean.greetingType = cursor.getInt(maxTotalMinutes)
                                    - cursor.getInt(usedMinutesIn) - cursor.getInt(usedMinutesOut);
                            if (phoneBean.greetingType <= 0) { // 已经没有可用的分钟数
                                phoneBean.greetingType = 0;
                            }
                            phoneBeans.add(phoneBean);
                        }
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("PrivateNumberTableOperation", "queryPhoneNumbersWithAvailableType:"
                    + queryType + ", e.getmessage:" + e.getMessage());
        } finally {

            DatabaseSchema.closeCursor(db, cursor);

        }
        // Only the primary number is moved forward; the rest stay in _id order.
        PrivateNumberUtils.sortPrimaryFirst(phoneBeans);
        return phoneBeans;

    }

    /**
     * with sortIndex==0
     */
    public static boolean isNumberAvailable(String userId, String number, String queryType) {
        // The number must be non-suspended, have status 0 and positive expireTime. For query_text
        // it needs texts left, unless its plan code is one of the two listed codes; for query_min
        // it needs minutes left. Any other queryType returns false.
        boolean greaterThanZero = false;
        // queryIndex 1 returns only status-0 non-expired rows for the number, with remaining
        // minutes and texts filled in, matched across users. An empty number falls back to the
        // user's usable list, and the first entry there is checked.
        List<PhoneBean> phoneBeans = queryPhoneNumbers(userId, number, 1);
        if (null == phoneBeans || phoneBeans.isEmpty())
            return false;
        PhoneBean phoneBean = phoneBeans.get(0);

        if (phoneBean == null) {
            return false;
        }
        if (phoneBean.suspendFlag) {
            return false;
        }
        // The status and expiry checks repeat the filter of the list query, so a bean passing
        // through here meets both.
        if (phoneBean.sortIndex == 0 && phoneBean.expireTime > 0) {
            if (queryType.equals("query_text")) {
                if (!StringUtil.isEmpty(phoneBean.planCode)) {
                    if (phoneBean.planCode
                            .equals("CM_AND_IAP_CALLINGPLAN_11")
                            || phoneBean.planCode
                                    .equals("CM_AND_NEWCALLINGPLAN_01")) {
                        greaterThanZero = true;
                    } else {
                        greaterThanZero = phoneBean.callLimit > 0 ? true : false;
                    }
                } else {
                    greaterThanZero = phoneBean.callLimit > 0 ? true : false;
                }

            } else if (queryType.equals("query_min")) {
                greaterThanZero = phoneBean.greetingType > 0 ? true : false;
            }
        } else {
            return false;
        }

        return greaterThanZero;
    }

    /**
     * 按赠送标记查询指定用户的通话套餐
     */
    public static final List<PhoneBean> queryGiftCallPlansByFlag(String userId, int giftflag) {
        // Lists the user's plans whose gift flag column equals giftflag as beans. sortIndex is 8
        // for a gift and 2 otherwise, and 4 for a plan marked -0.6. Plans without a number get an
        // empty number instead of null.
        List<PhoneBean> phoneBeans = new ArrayList<PhoneBean>();
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            // column1 holds the gift flag that insertCallPlans writes.
            String selection = "userId = ? and " + DatabaseSchema.BasicDataColumns.column1
                    + " = ? ";
            cursor = db.query("tb_private_trialcall", null, selection, new String[] {
                    userId, giftflag + ""
            },
                    null, null, null);

            if (cursor != null) {
                int phoneNumber = cursor.getColumnIndex("phoneNumber");
                int expireTime = cursor.getColumnIndex("endTime");
                int usedminutesIn = cursor.getColumnIndex("usedMinutesIn");
                int usedminutesout = cursor.getColumnIndex("usedMinutesOut");
                int maxtotlaminutes = cursor.getColumnIndex("maxTotalMinutes");
                int usedtextsIn = cursor.getColumnIndex("usedTextsIn");
                int usedtextsout = cursor.getColumnIndex("usedTextsOut");
                int maxtextsout = cursor.getColumnIndex("maxTotalTexts");
                int planName = cursor.getColumnIndex("planName");
                int planId = cursor.getColumnIndex("planId");
                int productId = cursor.getColumnIndex("productId");
                int giftFlagColumn = cursor.getColumnIndex(DatabaseSchema.BasicDataColumns.column1);
                int column2Index = cursor.getColumnIndex(DatabaseSchema.BasicDataColumns.column2);

                long currentServerTime = System.currentTimeMillis();
                int currentServerTimeLength = String.valueOf(currentServerTime).length();

                while (cursor.moveToNext()) {
                    PhoneBean phoneBean = new PhoneBean();
                    phoneBean.phoneNumber = cursor.getString(phoneNumber);
                    // Gift plans may lack a number, so an empty string stands in for null.
                    if (StringUtil.isEmpty(phoneBean.phoneNumber)) {
                        phoneBean.phoneNumber = "";
                    }
                    phoneBean.planCode = cursor.getString(productId);
                    String tempPlanId = cursor.getString(planId);
                    if (tempPlanId != null
                            && PrivateNumberUtils.isDigitsOnly(tempPlanId)) {
                        phoneBean.voicemailLimit = Integer.parseInt(tempPlanId);
                    }

                    phoneBean.greetingType = cursor.getInt(maxtotlaminutes)
                            - cursor.getInt(usedminutesIn) - cursor.getInt(usedminutesout);
                    if (phoneBean.greetingType < 0) {
                        phoneBean.greetingType = 0;
                    }
                    phoneBean.callLimit = cursor.getInt(maxtextsout)
                            - cursor.getInt(usedtextsIn) - cursor.getInt(usedtextsout);
                    if (phoneBean.callLimit < 0) {
                        phoneBean.callLimit = 0;
                    }
                    // The catalog title for the product code is preferred, and the stored planName
                    // is used only when the catalog title is empty.
                    String tempPlanName = new ProductCatalog()
                            .getPlanTitle(AppDataManager.peekInstance().getContext(),
                                    phoneBean.planCode);
                    if (StringUtil.isEmpty(tempPlanName)) {
                        tempPlanName = cursor.getString(planName);
                    }
                    phoneBean.memo = tempPlanName;

                    // Gift status is decided before expiry; a marked plan then overrides it with
                    // sortIndex 4.
                    int giftFlag = cursor.getInt(giftFlagColumn);
                    if (giftFlag == 1) { // it is GIFT
                        phoneBean.sortIndex = 8;
                    } else {
                        phoneBean.sortIndex = 2;
                    }
                    // -0.6 gives expireTime -0.6, sortIndex 4 and quota 0; 0 gives -0.5 with quota
                    // 1; a real end is scaled, for example 1234567890 to 1234567890000, then
                    // reduced by now.
                    double tempExpireTime = cursor.getDouble(expireTime);
                    double diffTime = -0.6;
                    if (diffTime == tempExpireTime) {
                        phoneBean.expireTime = tempExpireTime;
                        phoneBean.sortIndex = 4;
                        phoneBean.quota = 0;
                    } else if (tempExpireTime == 0.0) {
                        phoneBean.expireTime = -0.5;
                        phoneBean.quota = 1;
                    } else {
                        phoneBean.quota = 1;
                        // pad a shorter timestamp to the length of the current millisecond time
                        long expiredTime2 = (long) tempExpireTime;
                        int timeLength = String.valueOf(expiredTime2).length();
                        if (timeLength < currentServerTimeLength) {
                            double ediffTime = Math.pow(10, currentServerTimeLength - timeLength);
                            expiredTime2 = (long) (expiredTime2 * ediffTime);
                        }
                        phoneBean.expireTime = expiredTime2
                                - currentServerTime;
                    }

                    phoneBeans.add(phoneBean);

                    Logger.info("PrivateNumberTableOperation", "query gift : userid:" + userId
                            + ", planid:" + phoneBean.voicemailLimit + ", productId:"
                            + phoneBean.planCode + ", is gift:" + (giftFlag == 1));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("PrivateNumberTableOperation", "queryGiftCallPlanByGiftFlag, e.getmessage:"
                    + e.getMessage());
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return phoneBeans;
    }



	/**
	 * Table name shared with getDisplayName; the other methods spell the name as a literal.
	 */
	static final String TB_PRIVATE_NUMBER = "tb_private_number";

	/**
	 * Column names used by getAvailablePhoneNumbers, getDisplayName and the three-argument
	 * queryPhoneNumbers. END_TIME names the plan column coming from the join, and voicemailId is
	 * read from DATA4.
	 */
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

		// Considers only status-0 rows that are not expired. For query_min the remaining minutes
		// go into callLimit, and for query_text the remaining texts go into quota. A bean is added
		// only when the count is positive and suspendFlag is set; the two listed plan codes skip
		// the text count but still need suspendFlag.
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
			// Plans are joined for the user's own numbers, in _id order, as in
			// queryPhoneNumbersWithAvailableType.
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

				// Same end-time markers: -0.6 kept, 0 becomes -0.5, and a real end is scaled to
				// milliseconds, so 1234567890 becomes 1234567890000.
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
						eLong *= Math.pow(10, currLength - eLength);
					}
					bean.expireTime = eLong - currTime;
				}

				bean.rewardTime = cursor.getLong(rewardtimeColumn);
				bean.displayName = cursor.getString(displayNameColumn);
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
				bean.sortIndex = cursor.getInt(sortColumn);
				bean.updateTime = cursor.getInt(tradeNoColumn);
				bean.greetingUrl = cursor.getString(couponIdColumn);
				bean.planCode = cursor.getString(productIdColumn);
				bean.planName = cursor.getString(paymentIdColumn);
				bean.extra = cursor.getInt(payWayColumn);
				bean.voicemailTime = cursor.getLong(getNumberTimeColumn);

				bean.voicemailLimit = cursor.getInt(planIdColumn);
				bean.serviceFlag = cursor.getInt(serviceStatusColumn);
				bean.voicemailLimit = cursor.getInt(planIdColumn);
				bean.hidden = cursor.getInt(hideColumn) == 1 ? true : false;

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

				// Rows failing the status or expiry check are read but never added.
				if (bean.sortIndex == 0 && !bean.isExpired()
						&& !bean.isExpired()) {

					if (queryType.equals("query_min")) {

						// Here the remaining minutes land in callLimit, not greetingType; for
						// example, 100 - 30 - 80 gives -10, stored as 0, and the bean is not
						// added.
						bean.callLimit = cursor.getInt(maxTotalMinutesColumn)
								- cursor.getInt(usedMinutesInColumn)
								- cursor.getInt(usedMinutesOutColumn);
						if (bean.callLimit <= 0) {
							bean.callLimit = 0;
						} else if (bean.suspendFlag) {
							pbList.add(bean);
						}
					} else if (queryType.equals("query_text")) {
						// The two listed plan codes skip the text count and need only suspendFlag
						// to be added.
						if (bean.planCode
								.equals("CM_AND_IAP_CALLINGPLAN_11")
								|| bean.planCode
										.equals("CM_AND_NEWCALLINGPLAN_01")) {
							if (bean.suspendFlag) {
								pbList.add(bean);
							}
						} else {
							// The remaining texts land in quota; 50 - 10 - 5 gives 35, and the
							// bean is added when suspendFlag is set.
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
			DatabaseSchema.closeCursor(database, cursor);
		}
		return pbList;
	}

	/**
	 * find display name of number in number table.
	 */
	public static String getDisplayName(String phoneNumber) {
		// Takes the name of the first row with this number, for any user, and returns "" when
		// there is none, the name is null or the query fails.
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
			DatabaseSchema.closeCursor(db, cursor);
		}
		return StringUtil.isEmpty(name) ? "" : name;
	}

	/**
	 * Returns the first entry of the three-argument queryPhoneNumbers with queryIndex 0, or null
	 * when the list is empty.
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
	 * With a number it reads that number's rows across users and groups them by queryIndex, using
	 * the same 0, 1 and 2 scheme as queryPhones. With an empty number it hands over to the
	 * two-argument version. The result is the primary first, then the alias-sorted usable numbers,
	 * then expired, other-status and status-4 rows.
	 */
	private static final List<PhoneBean> queryPhoneNumbers(String userId,
			String phoneNumber, int queryIndex) {
		// An empty number reads the whole merged list of the user instead.
		if (StringUtil.isEmpty(phoneNumber)) {
			return queryPhoneNumbers(userId, queryIndex);
		}

		List<PhoneBean> pbList = new ArrayList<PhoneBean>();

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

				// Plans of any user with this number are joined, so two plan rows for the number
				// give two entries.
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

				// -0.6 stays, 0 or a missing plan becomes -0.5, and a real end is scaled to
				// milliseconds and reduced by now; cacheTime keeps the scaled absolute end.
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
				pn.updateTime = cursor.getInt(tradeNoColumn);
				pn.greetingUrl = cursor.getString(couponIdColumn);
				pn.planCode = cursor.getString(productIdColumn);
				pn.planName = cursor.getString(paymentIdColumn);
				pn.extra = cursor.getInt(payWayColumn);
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
				// Non-zero statuses are listed only for queryIndex 0: status 4 goes to pending and
				// is added last, and any other status goes to capPbList, which is sorted by type.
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
					// queryIndex 1 keeps only non-expired rows and fills their remaining minutes
					// into greetingType and texts into callLimit, each floored at 0.
					if (queryIndex == 1) {
						if (!pn.isExpired()) {

							pn.greetingType = cursor.getInt(maxTotalMinutesColumn)
									- cursor.getInt(usedMinutesInColumn)
									- cursor.getInt(usedMinutesOutColumn);
							if (pn.greetingType < 0) {
								pn.greetingType = 0;
							}
							pn.callLimit = cursor.getInt(maxTotalTextsColumn)
									- cursor.getInt(usedTextsInColumn)
									- cursor.getInt(usedTextsOutColumn);
							if (pn.callLimit < 0) {
								pn.callLimit = 0;
							}
							pbList.add(pn);
						}
					} else if (queryIndex == 0) {
						if (!pn.isExpired()) {

							pn.greetingType = cursor.getInt(maxTotalMinutesColumn)
									- cursor.getInt(usedMinutesInColumn)
									- cursor.getInt(usedMinutesOutColumn);
							if (pn.greetingType < 0) {
								pn.greetingType = 0;
							}
							pn.callLimit = cursor.getInt(maxTotalTextsColumn)
									- cursor.getInt(usedTextsInColumn)
									- cursor.getInt(usedTextsOutColumn);
							if (pn.callLimit < 0) {
								pn.callLimit = 0;
							}
							pbList.add(pn);
						} else {
							// Unlike queryPhones, an expired primary is listed among the expired
							// entries for queryIndex 0 rather than dropped.
							expirePbList.add(pn);
						}
					} else {
						pbList.add(pn);
					}
				} else {
					// Expired non-primary status-0 rows are kept for queryIndex 0 and 2 and
					// dropped for 1.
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
								+ pn.callLimit + ", remainMins:" + pn.greetingType
								+ ", phoneStatus:" + pn.sortIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateNumberTableOperation",
					"queryPhoneNumbers, e.getmessage:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(database, cursor);
		}
		// The primary number is removed before the alias sort and reinserted at index 0, so it
		// leads whatever its name.
		PrivateNumberUtils.sortPrimaryFirst(pbList);
		if (!pbList.isEmpty()) {
			PhoneBean mainPhoneBean = pbList.get(0);
			if(mainPhoneBean.primaryFlag){
				pbList.remove(mainPhoneBean);
			}
			// sort non primary number
			for (PhoneBean number : pbList) {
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
		// Other statuses follow expired entries, sorted by type, and status-4 rows come last.
		pbList.addAll(capPbList);
		pbList.addAll(pendingPbList);
		expirePbList.clear();
		capPbList.clear();
		pendingPbList.clear();
		Logger.debug("PrivateNumberTableOperation", "phones.size:" + pbList.size());

		return pbList;
	}

	}
