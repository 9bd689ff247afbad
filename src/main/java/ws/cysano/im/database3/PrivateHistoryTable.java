/*
 * Stores and reads a user's call history in the tb_private_history table, keeping phone numbers in
 * the form produced by HistoryBean.encryptPhone and turning them back with decryptPhone on read.
 * Each static method opens the writable database through openDatabase, runs one insert, update,
 * query or delete, and passes the database and any cursor to DatabaseSchema.closeCursor in a
 * finally block. Call states 0 and 4 are the counted ones: markHistoryDeleted moves them to -1 and
 * -2, which getCallHistory still returns but countCallHistory no longer counts. The list readers
 * sort newest first by call_time and merge rows per number.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * All members are static and no field holds state between calls, so each method gets the database
 * afresh.
 */
public class PrivateHistoryTable {
    /**
     * getInstance(context) runs first and its result is discarded; only the static helper field is
     * read afterwards, and every method in the class goes through here.
     */
    private static final SQLiteDatabase openDatabase(Context context) {
        DatabaseSchema.getInstance(context);
        return DatabaseSchema.helper.getWritableDatabase();
    }

    /**
     * Encrypts both numbers with userId before saving, and returns true only when SQLite reports a
     * new row id above 0. A null userId or bean returns false without touching the database, and
     * insert errors are logged and give false.
     */
    public static final boolean insertHistory(String userId,
            HistoryBean historyBean) {
        boolean isSuccess = false;

        Logger.info("PrivateHistoryTableOperation", "insertHistory, userId:"
                + userId);

        if (null != userId && null != historyBean) {
            // The guide flag is set as soon as both arguments are non-null and before the insert
            // runs, so it stays set even when the insert then fails.
            GuideManager.markCallGuideShown();

            Context context = AppDataManager.peekInstance().getContext();
            SQLiteDatabase database = openDatabase(context);
            long count = 0;
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("userId", userId);
                contentValues.put("myPhone",
                        historyBean.encryptPhone(userId, historyBean.dialNumber));
                contentValues.put("friendPhone",
                        historyBean.encryptPhone(userId, historyBean.rawNumber));
                // duration is written to call_time, the column the readers sort by, and callTime
                // to call_length; the readers map them back the same way, so a round trip keeps
                // each value in its own field.
                contentValues.put("call_time", historyBean.duration);
                contentValues.put("call_type", historyBean.state);
                contentValues.put("call_length", historyBean.callTime);
                contentValues.put("friend_country_code", historyBean.countryCode);
                contentValues.put("my_country_code", historyBean.areaCode);

                // SQLiteDatabase.insert returns -1 on failure rather than throwing, and the count
                // > 0 check below turns that into false.
                count = database.insert("tb_private_history", null, contentValues);

                Logger.info("PrivateHistoryTableOperation", userId
                        + ", insertHistory, historyBean.myPhone:"
                        + historyBean.dialNumber
                        + ",historyBean.friendPhone: " + historyBean.rawNumber
                        + ",count:" + count);

                if (count > 0) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isSuccess = false;
                Logger.error("PrivateHistoryTableOperation",
                        "insertHistory, e:" + e.getMessage());
            } finally {
                DatabaseSchema.closeCursor(database, null);
            }
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Soft-deletes the history with one number: rows in state 0 become -1 and rows in state 4
     * become -2. They then drop out of countCallHistory and add nothing to callType in the list
     * readers, yet getCallHistory still returns them. An empty userId or number returns false at
     * once; otherwise the result is true only if at least one row changed.
     */
    public static final boolean markHistoryDeleted(String userId,
            String friendPhone) {
        boolean isSuccess = false;

        if (!StringUtil.isEmpty(userId) && !StringUtil.isEmpty(friendPhone)) {
            isSuccess = true;
        } else {
            return isSuccess;
        }

        HistoryBean historyBean = new HistoryBean();
        // The where clause matches on the stored encrypted value, so this freshly encrypted number
        // must equal what insertHistory stored for any row to be found.
        friendPhone = historyBean.encryptPhone(userId, friendPhone);

        Context context = AppDataManager.peekInstance().getContext();
        SQLiteDatabase database = openDatabase(context);
        // Both updates share one transaction: if either throws, setTransactionSuccessful is
        // skipped and endTransaction undoes the pair.
        database.beginTransaction();
        int count = 0;
        try {
            ContentValues contentValues = new ContentValues();
            // Example: a row with call_type 0 becomes -1, while a row already at -1 is left alone
            // because the where clause asks for exactly 0.
            contentValues.put("call_type", -1);
            count += database.update(
                    "tb_private_history",
                    contentValues,
                    "userId=? and friendPhone=? and call_type=?",
                    new String[] { userId, friendPhone,
                            String.valueOf(0) });

            contentValues.clear();
            contentValues.put("call_type", -2);
            count += database.update(
                    "tb_private_history",
                    contentValues,
                    "userId=? and friendPhone=? and call_type=?",
                    new String[] { userId, friendPhone,
                            String.valueOf(4) });

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            DatabaseSchema.closeCursor(database, null);
        }

        if (count > 0) {
            isSuccess = true;
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Returns every row for one contact, newest first, with no merging or filtering. A null userId
     * or number gives an empty list, and a query error is swallowed, so the result holds whatever
     * rows were read before it.
     */
    public static final List<HistoryBean> getHistory(String userId,
            String friendPhone) {
        List<HistoryBean> list = new ArrayList<HistoryBean>();
        if (null == userId || null == friendPhone) {
            return list;
        }

        HistoryBean historyBean1 = new HistoryBean();
        String encryptedPhone = historyBean1.encryptPhone(userId, friendPhone);

        Context context = AppDataManager.peekInstance().getContext();
        SQLiteDatabase database = openDatabase(context);
        Cursor cursor = null;
        try {
            // get recent records of the contact
            cursor = database.query("tb_private_history", null,
                    "userId=? and friendPhone=?", new String[] { userId,
                            encryptedPhone }, null, null, "call_time desc");

            if (null != cursor) {
                int historyIdIndex = cursor.getColumnIndex("_id");
                int timeIndex = cursor.getColumnIndex("call_length");
                int typeIndex = cursor.getColumnIndex("call_type");
                int myPhoneIndex = cursor.getColumnIndex("myPhone");
                int durationIndex = cursor.getColumnIndex("call_time");
                int friendCountryIndex = cursor
                        .getColumnIndex("friend_country_code");
                int myCountryIndex = cursor.getColumnIndex("my_country_code");
                Pattern numberPattern = Pattern.compile("^[0-9pw#+*]+$");

                while (cursor.moveToNext()) {
                    HistoryBean historyBean = new HistoryBean();
                    // _id is kept in index so a caller can pass it on to deleteHistoryById.
                    historyBean.index = cursor.getInt(historyIdIndex);
                    historyBean.callTime = cursor.getLong(timeIndex);
                    historyBean.state = cursor.getInt(typeIndex);
                    String myPhoneString = cursor.getString(myPhoneIndex);
                    myPhoneString = historyBean.decryptPhone(userId,
                            myPhoneString);
                    historyBean.dialNumber = myPhoneString;
                    // The caller's plain number is reused here instead of decrypting friendPhone,
                    // since the query already matched rows on its encrypted form.
                    historyBean.rawNumber = friendPhone;
                    historyBean.countryCode = cursor.getInt(friendCountryIndex);
                    historyBean.areaCode = cursor.getInt(myCountryIndex);
                    historyBean.duration = cursor.getLong(durationIndex);

                    list.add(historyBean);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(database, cursor);
        }

        return list;
    }

    /**
     * Builds the recent-calls list across all contacts from rows of any state, newest call_time
     * first, merged to one entry per decrypted number. itemNum is the number of distinct entries
     * to return, with -1 meaning no limit. A value of 0, or any other negative value, still yields
     * at most one entry, because the size check runs only after the first add.
     */
    public static final List<HistoryBean> getRecentHistory(String userId,
            int itemNum) {
        List<HistoryBean> list = new ArrayList<HistoryBean>();
        if (null == userId) {
            return list;
        }

        Context context = AppDataManager.peekInstance().getContext();
        SQLiteDatabase database = openDatabase(context);
        Cursor cursor = null;
        try {
            // get recent records of the contact
            cursor = database.query("tb_private_history", null,
                    "userId=?", new String[] { userId }, null, null,
                    "call_time desc");

            if (null != cursor) {
                int timeIndex = cursor.getColumnIndex("call_length");
                int typeIndex = cursor.getColumnIndex("call_type");
                int myPhoneIndex = cursor.getColumnIndex("myPhone");
                int friendPhoneIndex = cursor.getColumnIndex("friendPhone");
                int durationIndex = cursor.getColumnIndex("call_time");
                int friendCountryIndex = cursor
                        .getColumnIndex("friend_country_code");
                int myCountryIndex = cursor.getColumnIndex("my_country_code");
                // Accepts only digits and the dial characters p, w, #, + and *. With the length
                // check below, '+8613' is kept, while '1234' (too short) and '12ab5' (letters) are
                // skipped.
                Pattern numberPattern = Pattern.compile("^[0-9pw#+*]+$");

                // one entry per number: the newest record, with the counts of the older ones added up
                Map<String, HistoryBean> callPerson = new HashMap<String, HistoryBean>();
                while (cursor.moveToNext()) {
                    HistoryBean historyBean = new HistoryBean();
                    String friendPhoneString = cursor
                            .getString(friendPhoneIndex);
                    historyBean.rawNumber = historyBean.decryptPhone(userId, friendPhoneString);
                    // Rows whose number decrypts to empty are skipped before any other column is
                    // read.
                    if (StringUtil.isEmpty(historyBean.rawNumber)) {
                        continue;
                    }
                    if (historyBean.rawNumber.length() < 5) {
                        continue;
                    }
                    Matcher isValid = numberPattern
                            .matcher(historyBean.rawNumber);
                    if (!isValid.find()) {
                        continue;
                    }

                    historyBean.state = cursor.getInt(typeIndex);
                    // Only states 0 and 4 raise callType, so rows marked -1 or -2 by
                    // markHistoryDeleted add nothing to an entry's tally.
                    if (historyBean.state == 0
                            || historyBean.state == 4) {
                        historyBean.callType++;
                    }
                    // The first row seen for a number is its newest, so it becomes the entry, and
                    // later rows only add their callType to it. Example: for rows with one number
                    // at call_time 300, 200 and 100, the 300 row is kept and receives the callType
                    // of the other two.
                    if (callPerson.containsKey(historyBean.rawNumber)) {
                        HistoryBean person = callPerson
                                .get(historyBean.rawNumber);
                        person.callType += historyBean.callType;
                        continue;
                    } else {
                        callPerson.put(historyBean.rawNumber, historyBean);
                    }

                    // The remaining columns are read only for a row that became an entry, since
                    // merged rows are dropped once their callType is added.
                    historyBean.callTime = cursor.getLong(timeIndex);
                    String myPhoneString = cursor.getString(myPhoneIndex);
                    myPhoneString = historyBean.decryptPhone(userId,
                            myPhoneString);
                    historyBean.dialNumber = myPhoneString;
                    historyBean.countryCode = cursor.getInt(friendCountryIndex);
                    historyBean.areaCode = cursor.getInt(myCountryIndex);
                    historyBean.duration = cursor.getLong(durationIndex);

                    list.add(historyBean);

                    // The limit counts entries, not rows, so rows merged into an existing entry
                    // never count toward itemNum.
                    if (itemNum != -1 && list.size() >= itemNum) {
                        break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(database, cursor);
        }

        return list;
    }

    /**
     * Uses the same filtering, merging and itemNum rules as getRecentHistory, but keeps only rows
     * in states -1, 0, 4 and -2. Rows soft-deleted by markHistoryDeleted therefore still appear,
     * while any other state is left out.
     */
    public static final List<HistoryBean> getCallHistory(String userId,
            int itemNum) {
        List<HistoryBean> list = new ArrayList<HistoryBean>();
        if (null == userId) {
            return list;
        }

        Context context = AppDataManager.peekInstance().getContext();
        SQLiteDatabase database = openDatabase(context);
        Cursor cursor = null;
        try {

            cursor = database
                    .query("tb_private_history",
                            null,
                            "userId = ? and ( call_type = ? or call_type = ? or call_type = ? or call_type = ? ) ",
                            new String[] {
                                    userId,
                                    "-1",
                                    "0",
                                    "4",
                                    "-2" }, null,
                            null, "call_time desc");

            if (null != cursor) {
                int timeIndex = cursor.getColumnIndex("call_length");
                int typeIndex = cursor.getColumnIndex("call_type");
                int myPhoneIndex = cursor.getColumnIndex("myPhone");
                int friendPhoneIndex = cursor.getColumnIndex("friendPhone");
                int durationIndex = cursor.getColumnIndex("call_time");
                int friendCountryIndex = cursor
                        .getColumnIndex("friend_country_code");
                int myCountryIndex = cursor.getColumnIndex("my_country_code");
                Pattern numberPattern = Pattern.compile("^[0-9pw#+*]+$");

                Map<String, HistoryBean> callPerson = new HashMap<String, HistoryBean>();
                while (cursor.moveToNext()) {
                    HistoryBean historyBean = new HistoryBean();
                    String friendPhoneString = cursor
                            .getString(friendPhoneIndex);
                    friendPhoneString = historyBean.decryptPhone(userId,
                            friendPhoneString);
                    historyBean.rawNumber = friendPhoneString;
                    if (StringUtil.isEmpty(historyBean.rawNumber)) {
                        continue;
                    }
                    if (historyBean.rawNumber.length() < 5) {
                        continue;
                    }
                    Matcher isValid = numberPattern
                            .matcher(historyBean.rawNumber);
                    if (!isValid.find()) {
                        continue;
                    }

                    historyBean.state = cursor.getInt(typeIndex);
                    if (historyBean.state == 0
                            || historyBean.state == 4) {
                        historyBean.callType++;
                    }
                    // A marked row (-1 or -2) still creates the entry when it is the newest for
                    // its number, but it adds nothing to callType.
                    if (callPerson.containsKey(historyBean.rawNumber)) {
                        HistoryBean person = callPerson
                                .get(historyBean.rawNumber);
                        person.callType += historyBean.callType;
                        continue;
                    } else {
                        callPerson.put(historyBean.rawNumber, historyBean);
                    }

                    historyBean.callTime = cursor.getLong(timeIndex);
                    String myPhoneString = cursor.getString(myPhoneIndex);
                    myPhoneString = historyBean.decryptPhone(userId,
                            myPhoneString);
                    historyBean.dialNumber = myPhoneString;
                    historyBean.countryCode = cursor.getInt(friendCountryIndex);
                    historyBean.areaCode = cursor.getInt(myCountryIndex);
                    historyBean.duration = cursor.getLong(durationIndex);

                    list.add(historyBean);

                    if (itemNum != -1 && list.size() >= itemNum) {
                        break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(database, cursor);
        }

        return list;
    }

    /**
     * Counts rows for one contact in states 0 and 4, matching on the encrypted number. It returns
     * 0 when no row matches or the query throws.
     */
    public static final int countCallHistory(String userId, String friendPhoneProfix) {
        int count = 0;

        Context context = AppDataManager.peekInstance().getContext();
        SQLiteDatabase database = openDatabase(context);
        Cursor cursor = null;
        try {
            // get recent records of the contact
            HistoryBean historyBean = new HistoryBean();
            String friendPhone = historyBean.encryptPhone(userId, friendPhoneProfix);
            cursor = database
                    .query("tb_private_history",
                            null,
                            "userId = ? and friendPhone = ? and call_type in (?, ?)",
                            new String[] {
                                    userId,
                                    friendPhone,
                                    String.valueOf(0),
                                    String.valueOf(4) }, null,
                            null, null);
            if (null != cursor) {
                // moveToNext only guards the empty case; getCount then gives the full row count,
                // so three matching rows give 3, not 1.
                if (cursor.moveToNext()) {
                    count = cursor.getCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(database, cursor);
        }

        return count;
    }

    /**
     * Deletes one row by _id, such as the index set by getHistory. An id of 0 or below returns
     * false without opening the database, and true means at least one row was removed.
     */
    public static final boolean deleteHistoryById(int historyId) {
        boolean isSuccess = false;

        Logger.info("PrivateHistoryTableOperation", "deleteHistoryById, id:"
                + historyId);

        if (historyId > 0) {
            Context context = AppDataManager.peekInstance().getContext();
            SQLiteDatabase database = openDatabase(context);
            int count = 0;
            try {
                count = database.delete("tb_private_history",
                        "_id=?", new String[] {String.valueOf(historyId)});
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("PrivateHistoryTableOperation",
                        "deleteHistoryById, e:" + e.getMessage());
            } finally {
                DatabaseSchema.closeCursor(database, null);
            }

            if (count > 0) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Deletes all of a user's rows for one number. The stored value is matched against both the
     * encryptPhone and the encryptPhoneFallback result, so rows saved in either form are removed.
     * Null arguments return false.
     */
    public static final boolean deleteHistory(String userId, String callee) {
        boolean isSuccess = false;

        Logger.info("PrivateHistoryTableOperation", "deleteHistory, userId:" + userId
                + ",callee：" + callee);

        if (null != userId && null != callee) {
            Context context = AppDataManager.peekInstance().getContext();
            SQLiteDatabase database = openDatabase(context);
            int count = 0;
            try {
                String encryptedCallee = new HistoryBean().encryptPhone(userId, callee);
                count = database.delete("tb_private_history",
                        "userId=? and ( friendPhone=? or friendPhone=? )", new String[] { userId, encryptedCallee, new HistoryBean().
                                encryptPhoneFallback(userId, callee) });
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("PrivateHistoryTableOperation",
                        "deleteHistory, e:" + e.getMessage());
            } finally {
                DatabaseSchema.closeCursor(database, null);
            }

            if (count > 0) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Removes every row for the user. An empty userId returns false before the database is opened,
     * and true means at least one row was deleted.
     */
    public static final boolean deleteHistoryByUser(String userId) {
        boolean isSuccess = false;

        Logger.info("PrivateHistoryTableOperation", "deleteHistory22, userId:"
                + userId);
        if (StringUtil.isEmpty(userId)) {
            return isSuccess;
        }

        Context context = AppDataManager.peekInstance().getContext();
        SQLiteDatabase database = openDatabase(context);
        int count = 0;
        try {
            count = database.delete("tb_private_history", "userId=?",
                    new String[] { userId });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("PrivateHistoryTableOperation",
                    "deleteHistory22, e:" + e.getMessage());
        } finally {
            DatabaseSchema.closeCursor(database, null);
        }

        if (count > 0) {
            isSuccess = true;
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Clears the table for all users; an already empty table gives false, because delete then
     * reports zero rows.
     */
    public static final boolean deleteAllHistory() {
        boolean isSuccess = false;

        Context context = AppDataManager.peekInstance().getContext();
        SQLiteDatabase database = openDatabase(context);
        int count = 0;
        try {
            count = database.delete("tb_private_history", null, null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("PrivateHistoryTableOperation",
                    "deleteHistory23, e:" + e.getMessage());
        } finally {
            DatabaseSchema.closeCursor(database, null);
        }

        if (count > 0) {
            isSuccess = true;
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Counts the user's rows through the state-filtered query below; the count stays 0 if the
     * query throws, since the exception is caught here.
     */
    public static final int countUserHistory(String userId) {
        int count = 0;

        Context context = AppDataManager.peekInstance().getContext();
        SQLiteDatabase database = openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = database
                    .query("tb_private_history",
                            null,
                            "userId=? and call_type in (?, ?, ?)",
                            new String[] {
                                    userId,
                                    String.valueOf(0),
                                    String.valueOf(4) }, null,
                            null, null);
            if (null != cursor) {
                if (cursor.moveToNext()) {
                    count = cursor.getCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseSchema.closeCursor(database, cursor);
        }

        return count;
    }

}
