package ws.cysano.im.database3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

// Queries and updates on the private number tables: trade numbers, trial calls and phone number lists.
public class PrivateNumberTableOperation {
    private static final String TAG = "PrivateNumberTableOperation";

    //根据订单找到号码，重置号码表中的获取时间和已读标记
    public final static boolean updateGetNumberTimeByTradeNo(String userId, String productId, String paymentId) {
        // Any empty argument returns false before the database is opened.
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
            // Only the first matching order row is read; if several rows match, only that row's
            // phone_number is reset.
            cursor = db.query("tb_private_tradeno",
                    null,
                    "userId=? and productId=? and paymentId=?",
                    new String[]{userId,productId,paymentId}, null, null, null);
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
        // With no matching order, or an empty phone_number, tb_private_number is left untouched
        // and the result stays 0.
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

        // True only when the update changed at least one row for this user and number.
        return result > 0;
    }

    //根据订单号找到号码，重置号码表中的获取时间和已读标记
    public final static boolean resetGetNumberTimeByTradeNo(String userId, long tradeNo) {
        // A trade number of 0 passes this check and only negatives are rejected, unlike
        // queryNotValidTradeNos, which drops anything not above 0.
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
            // Returning here still runs the finally block, so the cursor goes through closeCursor
            // before the method returns false.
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
        // With no order row, or an empty phone_number, nothing is updated and the method returns
        // false.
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
        // True only when at least one number row for this user was reset.
        return result > 0;
    }

    //更新试用通话表中该号码的productId
    public final static boolean updateTrialCallProductId(String userId, String numberA, String newPlanId) {
        // newPlanId is not checked, so a null value writes NULL into productId.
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
        // False both when no trial call row matches and when the update threw.
        return result > 0;
    }

    //汇总号码表和订单表中的订单号
    public final static List<Long> queryNotValidTradeNos(String userId) {
        Logger.info(TAG, "queryNotValidPhoneNumbers0, userId:" + userId);
        List<Long> tradeNos = new ArrayList<Long>();
        if(StringUtil.isEmpty(userId)) {
            return tradeNos;
        }

        // The set merges trade numbers found in both tables. For example, {5, 0, 7} from the
        // number table and {7, 9} from the order table give {5, 7, 9}, since 0 is dropped.
        Set<Long> tradeNoSet = new HashSet<Long>();

        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        try {
            // Only rows with status 1 and payWay 1 contribute here.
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
            // Order rows count only while is_delete is 0.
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

        // The list follows HashSet iteration order, so callers cannot rely on any sort order.
        tradeNos.addAll(tradeNoSet);
        Logger.info(TAG, "queryNotValidPhoneNumbers, userId:" + userId + ", tradeNos:" + tradeNos.size());
        return tradeNos;
    }

    //根据号码查询订单
    public static final boolean hasTradeNoByPhoneNumber(String userId, String phoneNumber) {
        // userId is not checked here. Android throws on a null bind argument, and the catch turns
        // that into false.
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
                // The first row is enough: the loop returns true at once, so this only tests
                // whether any order exists for the number.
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

            // The bean's sortIndex is filled from the status column, and serviceFlag from
            // readFlag.
            int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
            int sortIndex = cursor.getColumnIndex("status");
            int serviceFlagIndex = cursor.getColumnIndex("readFlag");
            int displayNameIndex = cursor.getColumnIndex("displayName");
            int primaryFlagIndex = cursor.getColumnIndex("primaryFlag");
            while(cursor.moveToNext()) {
                phoneBean = new PhoneBean();
                phoneBean.phoneNumber = cursor.getString(phoneNumberIndex);
                phoneBean.sortIndex = cursor.getInt(sortIndex);
                phoneBean.serviceFlag = cursor.getInt(serviceFlagIndex);
                phoneBean.displayName = cursor.getString(displayNameIndex);
                // primaryFlag is true only when the stored value is exactly 1.
                phoneBean.primaryFlag = cursor.getInt(primaryFlagIndex) == 1 ? true : false;
                // The map is keyed by phone number, so if a number has several rows, the last row
                // read wins.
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

    private static final Set<String> queryPhoneNumberSetFromCallPlan(String userId) {
        Set<String> callPlanPhoneNumbers = new HashSet<String>();
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            // This matches trial call rows of every user except the given one.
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

    private static final HashMap<String, String> queryCallPlanMap(String userId) {
        Logger.error(TAG, "queryCallPlan1, queryCallPlan,userId:" + userId);
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;

        HashMap<String, String> callPlanMap = new HashMap<String, String>();
        try {
            // Only plans with endTime above 0 are included; the map runs from phone number to
            // planId.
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
                // The value stored is the planId column, despite the local name.
                String productId = cursor.getString(planIdIndex);
                // A number with several qualifying rows keeps the planId of the last row read.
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
     * Returns numbers from both tables for all users, since neither query filters by userId.
     */
    public static final List<String> queryPhoneNumberList() {
        List<String> phoneNumbers = new ArrayList<String>();

        Set<String> numbers = new HashSet<String>();
        SQLiteDatabase db = getWritableDatabase(AppDataManager.peekInstance().getContext());
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select DISTINCT phoneNumber from tb_private_number", null);
            // A null cursor from either query returns an empty list, even if numbers were already
            // collected.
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
            // Trial numbers already in tb_private_number are excluded. By SQL NOT IN rules, a NULL
            // phoneNumber in tb_private_number makes this query return no rows.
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
        // addAll has already copied the entries into the list, so clearing the set leaves the
        // result intact.
        numbers.clear();
        return phoneNumbers;
    }

    /**
     * Same as the first half of queryPhoneNumberList: distinct numbers of all users from
     * tb_private_number only.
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
        // An empty phone list returns false.
        List<PhoneBean> phones = getAllPhones(userId);
        for(PhoneBean phone : phones) {
            // A phone counts only if its sortIndex is not 3 and its expireTime is above 0; 0 or a
            // negative value counts as not expiring.
            if(phone.sortIndex != 3 &&
                    !(phone.expireTime <= 0)) {
                return true;
            }
        }
        return false;
    }
}
