package ws.cysano.im.database3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class PrivateNumberTableOperation {

	public static final boolean insertPhone(String id, PhoneBean phone) {
		List<PhoneBean> phones = new ArrayList<PhoneBean>();
		phones.add(phone);

		// A primary phone clears the user's other primary flags before it is written.
		return upsertPhones(id, phones, phone.primaryFlag, false);
	}

	/**
	 * This checks the current user from AppDataManager, not a passed id. A query failure returns
	 * false.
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
			if (cursor != null && cursor.moveToFirst()) {
				hasPrimary = true;
				Logger.info("PrivateNumberTableOperation", "queryHasPrimaryFlag(): " + hasPrimary
						+ ", userid:" + userId);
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
		boolean result = false;
		// An empty id or a null collection writes nothing and returns false.
		if (!StringUtil.isEmpty(id) && phones != null) {
			List<PhoneBean> localPhones = new ArrayList<PhoneBean>();
			PhoneBean local = null;
			for (PrivatePhoneItemOfMine p : phones) {
				local = new PhoneBean(p);
				// A full sync zeroes sortIndex because upsertPhones writes it to the status
				// column. Zero marks the number active again after the status 4 mark.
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
		boolean result = false;
		if (!StringUtil.isEmpty(id) && phones != null) {
			// Set to 1 once a kept bean is primary. After that, only the getPrimaryNumber rule can
			// leave another bean primary.
			int primaryFlagInCS = 0;// -- 1: true,

			HashMap<String, PhoneBean> phoneMap = null;
			List<String> allPhoneNumbers = null;
			Set<PhoneBean> callPlanPhonesFromAll = new HashSet<PhoneBean>();
			PhoneBean csPrimaryNumber = null;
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
				db.beginTransaction();
				long currentTimeMillis = System.currentTimeMillis();
				ContentValues values;
				// A full sync first moves every active row (status 0) of this user to status 4.
				// Each number written below gets its status from sortIndex, which insertPhones
				// sets to 0 for a full sync. So after commit, status 4 is left only on rows the
				// server list no longer contains.
				if (isAll) { // mark all active numbers of the user before syncing
					values = new ContentValues();
					values.put("status", 4);

					db.update("tb_private_number", values,
							"userId=? and status=?", new String[] { id,
									String.valueOf(0) });
				}

				// At most one primary row per user. Existing primary flags are cleared inside the
				// same transaction before the new rows are written.
				if (primaryFlag) { // if primary is true, need to reset all
					// primary first
					values = new ContentValues();
					values.put("primaryFlag", 0);
					db.update("tb_private_number", values,
							"userId=? and primaryFlag=?",
							new String[] { id, String.valueOf(1) });
				}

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
							if (p.primaryFlag) {
								primaryFlagInCS = 1;
							}

							// An empty display name takes the stored name for the number, else the
							// default name. The bean is then queued so the name is pushed with the
							// other changed settings.
							if (StringUtil.isEmpty(p.displayName)) {
								if (phoneMap.containsKey(p.phoneNumber)
										&& !StringUtil.isEmpty(phoneMap.get(
												p.phoneNumber).displayName)) {
									p.displayName = phoneMap
											.get(p.phoneNumber).displayName;

								} else {
									p.displayName = getDefaultDisplayName();
								}
								callPlanPhonesFromAll.add(p);
							}
							allInsertOrUpdatePhoneNumbers.add(p);
						} else {
							continue;
						}
					}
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
					values.put("status",
							p.sortIndex);
					values.put("data5",
							p.providerId);
					values.put("data6",
							p.packageServiceId);

					// In a full sync, getNumberTime is set to now only when the stored entry has a
					// non-zero sortIndex. Otherwise the column is left as stored on update. A
					// single insert uses voicemailTime, and only when it is positive.
					if(isAll){
						if(phoneMap.containsKey(p.phoneNumber) && phoneMap.get(p.phoneNumber).sortIndex != 0){
							values.put("getNumberTime", currentTimeMillis);
						}
					}else {
						if(p.voicemailTime > 0){
							values.put("getNumberTime", p.voicemailTime);
						}
					}
					// Payment columns are written only for a single insert, so a full sync never
					// overwrites payment data. Several of them come from PhoneBean fields used for
					// another purpose.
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
								p.planId);
						values.put("data1",
								p.hidden ? 1 : 0);
						values.put("data2",
								p.visibility);
					}
					String whereCaluse = "userId=? and phoneNumber=?";
					String[] whereArgs = { id, p.phoneNumber };
					// This is an upsert keyed by userId and phoneNumber. The update runs first,
					// and an insert follows only when no row matched.
					long r = db.update(
							"tb_private_number", values,
							whereCaluse, whereArgs);
					if (r <= 0) {
						r = db.insert("tb_private_number",
								null, values);
					}
					count += r;

					Logger.info("PrivateNumberTableOperation", "phoneNumber:" + p.phoneNumber
							+ ", displayName:" + p.displayName);

					// fetch virtual sms for this number
					Vector<String> phoneNumbers = new Vector<String>();
					// Each written number triggers a GetSMSGateway request while the transaction
					// is still open.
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

			// This runs after endTransaction. It runs even if the transaction rolled back, and a
			// failure for one phone does not stop the others.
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
			// Numbers skipped by the full-sync filter add nothing to count, so any skip makes the
			// result false. An exception rolls back the whole batch.
			result = count == phones.size();
		}

		return result;
	}

	public static final void deleteCallPlan(String userId, long planId) {
		// An empty userId is a no-op. The plan is deleted only for this user.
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

			// Only an existing row is changed. Nothing is inserted when userId and phoneNumber
			// match no row.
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
		if (approvedPlans == null) {
			Logger.info("PrivateNumberTableOperation", isAll + ", insertCallPlan, userId:" + userId
					+ ", approvedPlans == null");
		} else {
			Logger.info("PrivateNumberTableOperation", isAll + ", insertCallPlan, userId:" + userId
					+ ", approvedPlans:" + approvedPlans.size());
		}

		boolean result = false;
		if (!StringUtil.isEmpty(userId) && approvedPlans != null) {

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
				// A full sync first sets endTime to -0.6 on every plan of this user. Each plan
				// rewritten below gets its real endTime back, so the marker stays only on plans
				// missing from the list.
				if (isAll) {
					// mark every plan of the user before syncing
					values = new ContentValues();
					values.put("endTime", -0.6);

					db.update("tb_private_trialcall", values,
							"userId=?", new String[] { userId });
				}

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

						// A phone number of "(null)" is treated as no number. This matters for the
						// gift check below and for matching gift plans by planId.
						if(!StringUtil.isEmpty(callPlan.phoneNum) && callPlan.phoneNum.equals("(null)")){callPlan.phoneNum="";}
						// skip plans whose number is known locally but is not this user's,
						// unless it is a gift plan without a number
						if ((!StringUtil.isEmpty(callPlan.phoneNum) || callPlan.giftFlag != 1)
								&& !localExistPhoneNumbers
										.contains(callPlan.phoneNum)
								&& (allPhoneNumbers
										.contains(callPlan.phoneNum) || callPlanPhones.contains(callPlan.phoneNum))) {
							continue;
						}

					}
					values = new ContentValues();
					values.put(DatabaseSchema.BasicDataColumns.column1,
							callPlan.giftFlag);
					long giftSenderId = callPlan.giftSender;
					values.put(DatabaseSchema.BasicDataColumns.column2,
							giftSenderId);
					values.put("planId", callPlan.planId);
					values.put("planType",
							callPlan.planType);

					ProductCatalog productCatalog = new ProductCatalog();
					// productId is normalized before the catalog lookup. The server's planName is
					// used only when the catalog has no name.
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
					// The scope arrays are stored without brackets. For example, elements 1 and 44
					// become "1, 44".
					values.put("callScope",
							Arrays.toString(callPlan.callScope)
							.replace("[", "").replace("]", ""));
					values.put("textScope",
							Arrays.toString(callPlan.textScope).replace("[", "")
							.replace("]", ""));

					long r;
					// A gift plan without a number is matched only by planId, whatever its userId.
					// An existing row is updated without a userId value, so its owner stays
					// unchanged.
					if (callPlan.giftFlag == 1
							&& StringUtil.isEmpty(callPlan.phoneNum)) {
						// a gift plan without a number is matched by its plan id
						boolean hasGiftCallPlan = hasGiftCallPlan(""
								+ callPlan.planId);
						Logger.info("PrivateNumberTableOperation", "local has giftPlanid:" + callPlan.planId
								+ ", result:" + hasGiftCallPlan);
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
							// The new gift row belongs to the current user when the current user
							// is the sender or getAuthorityId returns -1. Otherwise it belongs to
							// the id that getAuthorityId returns.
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
						// Plans with a number are upserted by userId and phoneNumber, so each
						// number of a user holds one plan row.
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
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				DatabaseSchema.closeCursor(db, null);
			}
			// Skipped plans are not counted, so any skip in a full sync returns false.
			result = count == approvedPlans.size();
		}
		return result;
	}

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
				// Any row with this planId counts, whatever its userId. An empty id returns false
				// without a query.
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
	}
