package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

/**
 * Static helpers over tb_private_number, tb_private_trialcall and tb_private_tradeno. Each call
 * opens the writable database and passes it to DatabaseSchema.closeCursor in finally. SQL failures
 * inside the try blocks are logged or printed and come back as false or as the list built so far.
 */
public class PrivateNumberTableOperation {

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
            // Marks matching rows with is_delete = 1 instead of removing them. Returns true only
            // when at least one row matched both productId and paymentId.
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

    public static final boolean deletePhoneNumber(String userId, String phoneNumber) {
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNumber)) {
            return false;
        }

        int count = 0;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        // Both deletes share one transaction. endTransaction in finally rolls back unless
        // setTransactionSuccessful was reached, and the catch zeroes count so a rolled-back call
        // returns false. Returns true when either table lost a row.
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
            // Exceptions are only printed, and the method then returns false.
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return count > 0 ? true : false;
    }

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

    public static final boolean deleteAllPhoneNumbers() {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            // A null where clause removes every row in the table.
            count += db.delete("tb_private_number", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
        return count > 0 ? true : false;
    }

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

    private static final SQLiteDatabase getWritableDatabase(Context context) {
        // getInstance runs first because helper is read right after it; its return value is not
        // used.
        DatabaseSchema.getInstance(context);
        return DatabaseSchema.helper.getWritableDatabase();
    }

    /**
     * 查询指定用户的号码集合 , 按照_id顺序 排列
     */
    public static ArrayList<PhoneBean> queryPhoneNumbers(String userId, String queryType) {
        // Drops suspended numbers and numbers with nothing left of queryType.
        return queryPhoneNumbersWithAvailableType(userId, queryType, false, false);
    }

    /**
     * 查询指定用户的号码集合 , 按照_id顺序 排列
     */
    public static ArrayList<PhoneBean> queryPhoneNumbersFiltered(String userId, String queryType,
            boolean addMinFlag) {
        // Always keeps numbers with nothing left of queryType; addMinFlag decides whether
        // suspended numbers stay.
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
        ArrayList<PhoneBean> phoneBeans = new ArrayList<PhoneBean>();
        if (StringUtil.isEmpty(userId))
            return phoneBeans;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            Logger.info("PrivateNumberTableOperation", "queryPhoneNumbersWithAvailableType:"
                    + queryType + " ,userId:"
                    + userId + ",queryType:" + queryType);
            // LEFT JOIN keeps numbers that have no trial-call row, and their usage columns come
            // back NULL. A number with several trial-call rows for this user appears once per row.
            // The inner phoneNumber is renamed phoneNum, so the name phoneNumber refers only to
            // tb_private_number.
            final String sql = "select * from tb_private_number pn LEFT JOIN"
                    + " (select productId, endTime, usedMinutesIn, usedMinutesOut, maxTotalMinutes,"
                    + " usedTextsIn, usedTextsOut, maxTotalTexts, phoneNumber phoneNum"
                    + " from tb_private_trialcall where userId=? and phonenum in"
                    + " (select phoneNumber from tb_private_number where userId=?)) pt"
                    + " ON pn.phoneNumber=pt.phoneNum where pn.userId=?" + " order by pn._id asc";

            // The user id is bound three times, once per placeholder in order: the subquery
            // filter, the inner number list and the outer WHERE.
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

                // Bean fields here take columns of other names: sortIndex from status, updateTime
                // from tradeNo, greetingUrl from couponId, planCode from productId, planName from
                // paymentId, and so on. Code reading the bean must follow these pairings, not the
                // field names.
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
                // The clock is read once, so every row is measured against the same instant and
                // the same digit count.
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

                    // The stored end time becomes time left relative to now. A value equal to -0.6
                    // is kept unchanged, and 0 becomes -0.5. Any other value is first scaled up to
                    // as many digits as the current millisecond clock. For example, a stored
                    // 1700000000 has 10 digits and the clock has 13, so it is multiplied by 1000
                    // to 1700000000000 before now is subtracted. The result is negative once that
                    // moment has passed.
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

                    String tempQuota = cursor.getString(quota);
                    // quota is read before this check. Suspended numbers are dropped here unless
                    // addMinFlag is set, so only kept rows get quota and region.
                    if (phoneBean.suspendFlag && !addMinFlag) {
                        continue;
                    }

                    // An empty quota defaults to 1. A non-numeric one throws, which ends the whole
                    // loop in the outer catch; rows gathered so far are still sorted and returned.
                    if (!StringUtil.isEmpty(tempQuota)) {
                        phoneBean.quota = Integer.parseInt(tempQuota);
                    } else {
                        phoneBean.quota = 1;
                    }
                    phoneBean.region = cursor.getString(region);
                    Logger.info("PrivateNumberTableOperation", "queryPhoneNumbersWithAvailableType:"
                            + queryType + ", phonenumber: "
                            + phoneBean.phoneNumber);

                    // Only rows with status 0 that have not expired go on to the balance checks.
                    if (phoneBean.sortIndex != 0 || phoneBean.isExpired() || phoneBean.isExpired()) {
                        continue;
                    }
                    // Remaining minutes are max minus used in minus used out, floored at 0; for
                    // example 100 - 30 - 20 = 50. With no minutes left, the number is returned
                    // only when canReturnZeroCallLimit is set, and then with its remaining texts
                    // filled in too. A queryType other than query_min or query_text adds nothing.
                    // A null one throws at the first row that reaches here, so the list comes back
                    // empty.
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
                        // For these two plan codes the minutes mode sets no text balance. planCode
                        // must be non-null here, because a NULL productId throws and ends the
                        // loop.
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
                        // In text mode these two plan codes are always returned with their minutes
                        // balance and no text check. Other plans need texts left; with none, they
                        // are returned only when canReturnZeroCallLimit is set, and then carry the
                        // minutes balance as well.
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
        // The sort runs after the cursor is closed, so callers get primary numbers first rather
        // than plain _id order. It also runs after a caught exception.
        PrivateNumberUtils.sortPrimaryFirst(phoneBeans);
        return phoneBeans;

    }

    /**
     * with sortIndex==0
     */
    public static boolean isNumberAvailable(String userId, String number, String queryType) {
        // Only the first bean for the number is checked. It counts as available when it is not
        // suspended, has status 0, has expireTime above 0 and has the queried balance above 0. The
        // two plan codes count as having texts whatever callLimit holds. Any other queryType
        // yields false.
        boolean greaterThanZero = false;
        List<PhoneBean> phoneBeans = queryPhoneNumber(userId, number, 1);
        if (null == phoneBeans || phoneBeans.isEmpty())
            return false;
        PhoneBean phoneBean = phoneBeans.get(0);

        if (phoneBean == null) {
            return false;
        }
        if (phoneBean.suspendFlag) {
            return false;
        }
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
        List<PhoneBean> phoneBeans = new ArrayList<PhoneBean>();
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            String selection = "userId = ? and " + DatabaseSchema.BasicDataColumns.column1
                    + " = ? ";
            // giftflag is bound as text, so 1 becomes "1". userId is not checked for empty here.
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
                    // An empty number is stored as an empty string.
                    if (StringUtil.isEmpty(phoneBean.phoneNumber)) {
                        phoneBean.phoneNumber = "";
                    }
                    phoneBean.planCode = cursor.getString(productId);
                    String tempPlanId = cursor.getString(planId);
                    // planId is parsed only when it is all digits; otherwise voicemailLimit is
                    // left unset.
                    if (tempPlanId != null
                            && PrivateNumberUtils.isDigitsOnly(tempPlanId)) {
                        phoneBean.voicemailLimit = Integer.parseInt(tempPlanId);
                    }

                    // Remaining minutes and texts are max minus both used counts, floored at 0;
                    // for example 60 - 10 - 5 = 45.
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
                    // The catalog title wins; the stored planName is used only when the catalog
                    // returns none.
                    String tempPlanName = new ProductCatalog()
                            .getPlanTitle(AppDataManager.peekInstance().getContext(),
                                    phoneBean.planCode);
                    if (StringUtil.isEmpty(tempPlanName)) {
                        tempPlanName = cursor.getString(planName);
                    }
                    phoneBean.memo = tempPlanName;

                    // Gift rows (flag 1) get sortIndex 8 and others get 2. The expiry block below
                    // runs afterwards and overrides this with 4 when the end time is -0.6, also
                    // setting availableFlag to 0. Every other end time gives availableFlag 1.
                    int giftFlag = cursor.getInt(giftFlagColumn);
                    if (giftFlag == 1) { // it is GIFT
                        phoneBean.sortIndex = 8;
                    } else {
                        phoneBean.sortIndex = 2;
                    }
                    // This is the same end-time conversion as in the number query, applied against
                    // this method's own single clock reading.
                    double tempExpireTime = cursor.getDouble(expireTime);
                    double diffTime = -0.6;
                    if (diffTime == tempExpireTime) {
                        phoneBean.expireTime = tempExpireTime;
                        phoneBean.sortIndex = 4;
                        phoneBean.availableFlag = 0;
                    } else if (tempExpireTime == 0.0) {
                        phoneBean.expireTime = -0.5;
                        phoneBean.availableFlag = 1;
                    } else {
                        phoneBean.availableFlag = 1;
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

}
