/*
 * Keeps one row per phone number in virtualNumberManagerInChat, holding two gateway ids with their
 * phone strings, the owning user's id and timing columns. insertGateway, updateGateway and
 * loadGateway move a VirtualNumberGateway in and out of a row with one fixed mapping: gatewayId
 * and phone go to the primary columns, virtualNumberId and authority to the backup columns.
 * insertIfAbsent adds bare rows for a batch of phone numbers, and the list and find methods turn
 * rows into CallPlanUsage objects. Writes look rows up by phone number, while findById uses the id
 * column.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.chat.virtualnumber.state.CallPlanUsage;
import ws.cysano.im.ui.chat.virtualnumber.state.VirtualNumberGateway;
import ws.cysano.im.util.StringUtil;

/**
 * Access to the table holding virtual number information used in private phone
 */
public class VirtualNumberDao {

    /**
     * Add a record virtual number gateway information
     * 
     * @param gateway
     *            gateway information
     * @param isPrivate
     *            not used
     * @param phoneNumber
     *            the unique phone number with a gateway
     * @return a id of added or not (0) record
     */
    public static long insertGateway(VirtualNumberGateway gateway, boolean isPrivate, String phoneNumber) {
        // Stays 0 when the gateway is null or the phone number is empty, so 0 means nothing was
        // attempted; a failed insert gives -1 instead.
        long id = 0;

        if (gateway != null && !StringUtil.isEmpty(phoneNumber)) {
            ContentValues v = new ContentValues();
            // phone number
            v.put("phoneNumber", phoneNumber);

            // The ids are concatenated into strings before being put, and loadGateway reads the
            // same columns back as longs.
            v.put("gatewayPrimary", "" + gateway.gatewayId);
            v.put("gatewayPrimaryPids", gateway.phone);

            v.put("gatewayBackup", "" + gateway.virtualNumberId);
            v.put("gatewayBackupPids", gateway.authority);

            // The row is tagged with the current user's id, which listByAuthority filters on.
            int selfId = AppDataManager.peekInstance().getCurrentUserId();
            v.put("authorityId", selfId);

            DatabaseSchema db = DatabaseSchema.getInstance();
            SQLiteDatabase database = db.getWritableDatabase();
            id = database.insert("virtualNumberManagerInChat", null, v);
            DatabaseSchema.closeCursor(database, null);
        }
        return id;
    }

    /**
     * @param gateway
     *            the gateway id and inner phone number held properties
     * @param phoneNumber
     *            the phone number of the record to update
     * @return if the update succeeds
     */
    public static boolean updateGateway(VirtualNumberGateway gateway, String phoneNumber) {
        boolean isOk = false;
        if (gateway != null && !StringUtil.isEmpty(phoneNumber)) {
            DatabaseSchema db = DatabaseSchema.getInstance();
            SQLiteDatabase database = db.getWritableDatabase();
            ContentValues v = new ContentValues();
            
            // Only the four gateway columns change, and authorityId and the timing columns keep
            // their values.
            v.put("gatewayPrimary", "" + gateway.gatewayId);
            v.put("gatewayPrimaryPids", gateway.phone);

            v.put("gatewayBackup", "" + gateway.virtualNumberId);
            v.put("gatewayBackupPids", gateway.authority);

            StringBuffer where = new StringBuffer();
            where.append("phoneNumber").append(" = ? ");
            int count = database.update("virtualNumberManagerInChat", v, where.toString(),
                    new String[] { phoneNumber });
            DatabaseSchema.closeCursor(database, null);
            // True when at least one row with this phone number was updated; false when none
            // exists or the input was skipped.
            if (count > 0) {
                isOk = true;
            }
        }
        return isOk;
    }

    /**
     * Sets one named column to a string value on every row with this phone number; the update
     * count is not checked, so a missing row goes unnoticed.
     */
    public static void updateColumn(String columnName, String columnValue, String phoneNumber) {
        DatabaseSchema db = DatabaseSchema.getInstance();
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(columnName, columnValue);
        StringBuffer where = new StringBuffer();
        where.append("phoneNumber").append(" = ? ");
        database.update("virtualNumberManagerInChat", v, where.toString(),
                new String[] { phoneNumber });
        DatabaseSchema.closeCursor(database, null);

    }

    /**
     * Load the stored gateway information for the phone number
     * 
     * @param phoneNumber
     *            phone number of the record
     * @param gateway
     *            bag of virtual number information including ids & phones
     */
    public static void loadGateway(String phoneNumber, VirtualNumberGateway gateway) {
        DatabaseSchema db = DatabaseSchema.getInstance();
        SQLiteDatabase database = db.getWritableDatabase();
        
        StringBuffer where = new StringBuffer();
        where.append("phoneNumber").append(" = ? ");
        Cursor cursor = database.query(
                "virtualNumberManagerInChat",
                null,
                where.toString(),
                new String[] { phoneNumber }, null, null, null);
        cursor.moveToFirst();
        // Fills the passed-in gateway in place. If several rows share the phone number, the last
        // row's values end up in the gateway, and with no row the gateway is not touched or
        // dereferenced.
        while (!cursor.isAfterLast()) {
            gateway.gatewayId = cursor.getLong(cursor
                    .getColumnIndex("gatewayPrimary"));
            gateway.phone = cursor.getString(cursor
                    .getColumnIndex("gatewayPrimaryPids"));

            gateway.virtualNumberId = cursor.getLong(cursor
                    .getColumnIndex("gatewayBackup"));
            gateway.authority = cursor.getString(cursor
                    .getColumnIndex("gatewayBackupPids"));
            cursor.moveToNext();
        }
        DatabaseSchema.closeCursor(database, cursor);
    }

    /**
     * Find any object of the virual number authorized by the current user
     * 
     * @return a list of virtual number infomation
     */
    public static ArrayList<CallPlanUsage> listByAuthority() {
        // Returns the current user's rows, each with only the phone and start time set; the end
        // time and counts keep CallPlanUsage's defaults.
        ArrayList<CallPlanUsage> callPlanUsages = new ArrayList<CallPlanUsage>();

        DatabaseSchema db = DatabaseSchema.getInstance();
        SQLiteDatabase database = db.getWritableDatabase();
        StringBuffer where = new StringBuffer();
        where.append("authorityId").append(" = ? ");
        int authId = AppDataManager.peekInstance().getCurrentUserId();
        Cursor cursor = database.query(
                "virtualNumberManagerInChat",
                null,
                where.toString(),
                new String[] { "" + authId }, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String phone = cursor.getString(cursor
                    .getColumnIndex("phoneNumber"));
            long startTime = cursor.getLong(cursor
                    .getColumnIndex("virtualNumberPreviousAlarmTime"));

            CallPlanUsage callPlanUsage = new CallPlanUsage();
            callPlanUsage.setPhone(phone);
            callPlanUsage.setStartTime(startTime);
            callPlanUsages.add(callPlanUsage);
            cursor.moveToNext();
        }
        DatabaseSchema.closeCursor(database, cursor);
        return callPlanUsages;
    }

    /**
     * Lists every record regardless of the authority
     * 
     * @return a list of virtual number infomation
     */
    public static ArrayList<CallPlanUsage> listAll() {
        // Builds each object the same way as findById but with no where clause, so every user's
        // rows are returned; an empty table gives an empty list.
        ArrayList<CallPlanUsage> callPlanUsages = new ArrayList<CallPlanUsage>();
        DatabaseSchema db = DatabaseSchema.getInstance();
        SQLiteDatabase database = db.getWritableDatabase();
        Cursor cursor = database.query("virtualNumberManagerInChat", null, null, null,
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String phone = cursor.getString(cursor
                    .getColumnIndex("phoneNumber"));
            long startTime = cursor.getLong(cursor
                    .getColumnIndex("virtualNumberPreviousAlarmTime"));
            long endTime = cursor.getLong(cursor
                    .getColumnIndex("data1"));
            int usedCount = cursor.getInt(cursor
                    .getColumnIndex("phoneNumber"));
            int totalCount = cursor.getInt(cursor
                    .getColumnIndex("id"));

            CallPlanUsage callPlanUsage = new CallPlanUsage();
            callPlanUsage.setPhone(phone);
            callPlanUsage.setStartTime(startTime);
            callPlanUsage.setEndTime(endTime);
            callPlanUsage.setUsedCount(usedCount);
            callPlanUsage.setTotalCount(totalCount);
            callPlanUsages.add(callPlanUsage);
            cursor.moveToNext();
        }
        // close cursor
        DatabaseSchema.closeCursor(database, cursor);
        return callPlanUsages;
    }

    /**
     * Find an object of virtual number tracked by id
     * 
     * @param id
     *            primary id
     * @return a formed {@code CallPlanUage} including all virtual number
     *         information
     */
    public static CallPlanUsage findById(int id) {
        // Stays null when no row has this id; otherwise the first match supplies the phone, the
        // start time from virtualNumberPreviousAlarmTime and the end time from data1.
        CallPlanUsage callPlanUsage = null;
        DatabaseSchema db = DatabaseSchema.getInstance();
        SQLiteDatabase database = db.getWritableDatabase();
        StringBuffer where = new StringBuffer();
        where.append("id").append(" = ? ");
        Cursor cursor = database.query(
                "virtualNumberManagerInChat",
                null,
                where.toString(),
                new String[] { "" + id }, null, null, null);
        if (cursor.moveToFirst()) {
            String phone = cursor.getString(cursor
                    .getColumnIndex("phoneNumber"));
            long startTime = cursor.getLong(cursor
                    .getColumnIndex("virtualNumberPreviousAlarmTime"));
            long endTime = cursor.getLong(cursor
                    .getColumnIndex("data1"));
            int usedCount = cursor.getInt(cursor
                    .getColumnIndex("phoneNumber"));
            int totalCount = cursor.getInt(cursor
                    .getColumnIndex("id"));

            callPlanUsage = new CallPlanUsage();
            callPlanUsage.setPhone(phone);
            callPlanUsage.setStartTime(startTime);
            callPlanUsage.setEndTime(endTime);
            callPlanUsage.setUsedCount(usedCount);
            callPlanUsage.setTotalCount(totalCount);
        }
        DatabaseSchema.closeCursor(database, cursor);
        return callPlanUsage;
    }

    /**
     * Insert multiple objects of virtual number not in local table
     * 
     * @param items
     */
    public static void insertIfAbsent(Collection<PrivatePhoneItemOfMine> items) {
        // A null collection does nothing; an empty one opens and commits a transaction with no
        // changes.
        if (items != null) {
            DatabaseSchema db = DatabaseSchema.getInstance();
            SQLiteDatabase database = db.getWritableDatabase();
            int authId = AppDataManager.peekInstance().getCurrentUserId();
            // All lookups and inserts share one transaction, so the batch is committed together
            // or, if any step throws, rolled back as a whole because endTransaction runs without
            // setTransactionSuccessful.
            database.beginTransaction();
            Cursor cursor = null;
            try {
                StringBuffer where = new StringBuffer();
                where.append("phoneNumber").append(" = ? ");
                for (PrivatePhoneItemOfMine item : items) {
                    cursor = database.query(
                            "virtualNumberManagerInChat",
                            null, where.toString(), 
                            new String[] { item.phoneNumber }, null,
                            null, null);
                    // A phone number is inserted only when no row holds it yet, and the new row
                    // carries just the phone number and the current user's id. Reads inside the
                    // transaction see its own inserts, so a number repeated in items is inserted
                    // once; for example, items [A, A] adds one row.
                    if (cursor.getCount() == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("phoneNumber", item.phoneNumber);
                        cv.put("authorityId", authId);
                        database.insert("virtualNumberManagerInChat", null, cv);
                    }
                    // Each per-item cursor is released here with a null database, so the handle
                    // stays open for the next item; only the finally block passes the database.
                    DatabaseSchema.closeCursor(null, cursor);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so the caller cannot tell a rolled-back
                // batch from a committed one.
                e.printStackTrace();
            } finally {
                database.endTransaction();
                DatabaseSchema.closeCursor(database, cursor);
            }
        }
    }
}
