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

public class PrivateNumberTableOperation {

    // Whether a not deleted trade record exists for the user's phone number.
    public static final boolean hasTradeNo(String userId, String phoneNumber) {
        // Empty arguments answer false without opening the database.
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(phoneNumber)) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase(AppDataManager
                .peekInstance().getContext());
        Cursor cur = null;
        try {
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
            // Query errors are swallowed and reported as no trade record.
            e.printStackTrace();
        } finally {
            // This runs on every return path, including the early returns inside the try.
            DatabaseSchema.closeCursor(db, cur);
        }
        return false;
    }

    // Phones of the user that are not expired.
    public static final List<PhoneBean> getAvailablePhones(String userId) {
        return queryPhones(userId, null, 1);
    }

    public static final List<PhoneBean> getExpiredPhones(String userId) {
        return queryPhones(userId, null, 2);
    }

    public static final List<PhoneBean> getAllPhones(String userId) {
        return queryPhones(userId, null, 0);
    }

    /**
     * phoneStatus is 0 for all phones, 1 for available and 2 for expired, as the public wrappers
     * pass it.
     */
    private static final List<PhoneBean> queryPhones(String userId,
            String phoneNumber, int phoneStatus) {
        List<PhoneBean> phoneNumbers = null;
        // With no phone number the lookup goes to queryPhoneNumbers. Every public caller here
        // passes null, so they all take that path.
        if (StringUtil.isEmpty(phoneNumber)) {
            phoneNumbers = queryPhoneNumbers(userId, phoneStatus);
        } else {
            phoneNumbers = new ArrayList<PhoneBean>();
            // An empty userId yields an empty list without opening the database.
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

                // A null cursor returns the still-empty list.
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

                long now = System.currentTimeMillis();
                // This is the digit count of the current millisecond time, used below to scale
                // endTime.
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

                    double endTime = cur.getDouble(endTimeIdx);
                    // An endTime of -0.6 is passed through unchanged and 0 becomes -0.5. Neither
                    // of these paths sets cacheTime.
                    if (endTime == -0.6) {
                        pb.expireTime = -0.6;
                    } else if (endTime == 0) {
                        pb.expireTime = -0.5;
                    } else {
                        // endTime may be stored with fewer digits than the current millisecond
                        // clock, so it is padded with zeros to the same digit count. With a
                        // 13-digit now, 1700000000 becomes 1700000000000. Values already as long
                        // as now are used as they are.
                        tempExpireTime = (long) endTime;
                        // scale the end time up to as many digits as the current millis
                        int expirelength = String.valueOf(tempExpireTime)
                                .length();
                        if (expirelength < nowLength) {
                            tempExpireTime = (long) (tempExpireTime * Math
                                    .pow(10, nowLength - expirelength));
                        }
                        // expireTime is the time left in milliseconds and turns negative once the
                        // end time has passed. cacheTime keeps the absolute end time.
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
                    // Several fields are filled from columns with other names: status into
                    // sortIndex, tradeNo into updateTime, couponId into greetingUrl, productId
                    // into planCode, paymentId into planName, payWay into extra, getNumberTime
                    // into voicemailTime, planId into voicemailLimit and readFlag into
                    // serviceFlag. Keep both sides in step when renaming either.
                    pb.sortIndex = cur.getInt(statusIdx);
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

                    // An empty data2 means visibility 1. A non-numeric value throws, which ends
                    // the loop through the catch below, but the rows read before it are kept,
                    // sorted and returned.
                    String visibility = cur.getString(data2Idx);
                    if (!StringUtil.isEmpty(visibility)) {
                        pb.visibility = Integer.parseInt(visibility);
                    } else {
                        pb.visibility = 1;
                    }
                    pb.region = cur.getString(data3Idx);

                    // Rows with a non-zero status are kept only when phoneStatus is 0. Status 4
                    // rows go to excludePhone, which is appended last, and the rest go to
                    // otherPhone.
                    if (pb.sortIndex != 0) {
                        if (phoneStatus == 0) {
                            if (pb.sortIndex == 4) {
                                excludePhone.add(pb);
                                continue;
                            }
                            otherPhone.add(pb);
                        }
                    } else { // get available phone
                        // This takes status-0 rows that are primary or not expired. For
                        // phoneStatus 0 and 1, the inner check still drops an expired primary,
                        // while phoneStatus 2 adds these rows without quota figures.
                        if (pb.primaryFlag || !pb.isExpired()) {
                            if (phoneStatus == 1) {
                                if (!pb.isExpired()) {
                                    // Remaining minutes are the plan total less incoming and
                                    // outgoing use, floored at 0: 100 - 30 - 80 gives -10, stored
                                    // as 0. Remaining texts go into greetingType in the same way.
                                    pb.callLimit = cur.getInt(maxTotalMinutesIdx)
                                            - cur.getInt(usedMinutesInIdx)
                                            - cur.getInt(usedMinutesOutIdx);
                                    if (pb.callLimit < 0) {
                                        pb.callLimit = 0;
                                    }
                                    pb.greetingType = cur.getInt(maxTotalTextsIdx)
                                            - cur.getInt(usedTextsInIdx)
                                            - cur.getInt(usedTextsOutIdx);
                                    if (pb.greetingType < 0) {
                                        pb.greetingType = 0;
                                    }
                                    phoneNumbers.add(pb);
                                }
                            } else if (phoneStatus == 0) {
                                if (!pb.isExpired()) {
                                    pb.callLimit = cur.getInt(maxTotalMinutesIdx)
                                            - cur.getInt(usedMinutesInIdx)
                                            - cur.getInt(usedMinutesOutIdx);
                                    if (pb.callLimit < 0) {
                                        pb.callLimit = 0;
                                    }
                                    pb.greetingType = cur.getInt(maxTotalTextsIdx)
                                            - cur.getInt(usedTextsInIdx)
                                            - cur.getInt(usedTextsOutIdx);
                                    if (pb.greetingType < 0) {
                                        pb.greetingType = 0;
                                    }
                                    phoneNumbers.add(pb);
                                }
                            } else {
                                phoneNumbers.add(pb);
                            }
                        } else if (phoneStatus == 0
                                || phoneStatus == 2) {
                            primaryPhone.add(pb);
                        }
                    }
                    Logger.info("PrivateNumberTableOperation", userId+", phonenumber==: "+pb.phoneNumber+", planid:"+pb.voicemailLimit+", expireTime:"+pb.expireTime+", productId:"+pb.planCode+", remainText:"+pb.greetingType +", remainMins:"+pb.callLimit+", phoneStatus:"+pb.sortIndex);
                }

            } catch (Exception e) {
                // Errors are logged, and the partial result still goes through the sorting below.
                e.printStackTrace();
                Logger.error("PrivateNumberTableOperation", "queryPhoneNumbers, e.getmessage:"+e.getMessage());
            } finally {
                DatabaseSchema.closeCursor(db, cur);
            }
            // If a primary phone sorts to the front, it is lifted out so the rest can get pinyin
            // aliases and be sorted by number, then put back at index 0. The primary itself gets
            // no alias here.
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
            // The final order is the sorted list, then primaryPhone, then otherPhone sorted by
            // type, then excludePhone.
            phoneNumbers.addAll(primaryPhone);
            PrivateNumberUtils.sortByType(otherPhone);

            phoneNumbers.addAll(otherPhone);
            phoneNumbers.addAll(excludePhone);

            // Only the helper lists are cleared; phoneNumbers still holds references to their
            // beans.
            otherPhone.clear();
            primaryPhone.clear();
            excludePhone.clear();
            Logger.info("PrivateNumberTableOperation", "phones.size:"+ phoneNumbers.size());
        }
        return phoneNumbers;
    }

}
