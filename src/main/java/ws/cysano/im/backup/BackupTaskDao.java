/*
 * Stores backup tasks as rows of the BackupTaskList table and converts them to and from BlockItem
 * objects. Every method gets its database through BtlDatabaseManager.getInstance and the static
 * helper field. Every method passes the database and cursor to BtlDatabaseManager.closeCursor in a
 * finally block. Writers assign FIELD1 themselves: insertTask asks getMaxTaskId for the highest
 * FIELD1 and adds one, and the update and lookup methods find rows by that FIELD1. Readers filter
 * on FIELD9 and FIELD5 and sort by FIELD1 descending, so the newest task comes first; exceptions
 * inside the query or write are caught and printed, and callers get 0, false or null instead.
 */
package ws.cysano.im.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import ws.cysano.im.database.BtlDatabaseManager;
import ws.cysano.im.model.block.BlockItem;
import ws.cysano.im.model.block.BlockItemList;

/**
 * Holds only static helpers and keeps no fields of its own; all database state is reached through
 * BtlDatabaseManager.
 */
public class BackupTaskDao {
    /**
     * Adds one row whose FIELD1 is the current highest FIELD1 plus one, copying ten BlockItem
     * fields into FIELD1 to FIELD10. Returns the value from SQLiteDatabase.insert, which is the
     * SQLite row id or -1, not the FIELD1 value assigned here. Returns 0 for a null context or
     * item, or when an exception is thrown.
     */
    public static long insertTask(Context context, BlockItem newBlockItem) {

        // insertId receives the result of insert and id is the FIELD1 value to write. Both start
        // at 0, and that 0 is what the early returns hand back.
        long insertId = 0;
        long id = 0;
        if (context == null)
            return id;
        if (newBlockItem == null)
            return id;

        Cursor c = null;
        // On an empty table getMaxTaskId returns 0, so the first task gets FIELD1 1; with a
        // highest FIELD1 of 7 the new row gets 8.
        id = BackupTaskDao.getMaxTaskId(context);
        id++;

        // The returned instance is ignored; the database is taken from the static helper field on
        // the next line.
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();

        ContentValues values = new ContentValues();
        try {
            // FIELD1 holds the computed id, and updateTask, updateTaskStatus and getTaskById match
            // rows on this column.
            values.put("FIELD1", id);
            values.put("FIELD2", newBlockItem.name);
            values.put("FIELD3", newBlockItem.path);
            values.put("FIELD4", newBlockItem.content);
            values.put("FIELD5", newBlockItem.count);
            values.put("FIELD6", newBlockItem.size);
            // timestamp and endTime are stored as doubles. The readers cast them back to long, so whole
            // numbers round-trip exactly up to 2^53.
            values.put("FIELD7", Double.valueOf(newBlockItem.timestamp));
            values.put("FIELD8", Double.valueOf(newBlockItem.endTime));
            // msgType fills FIELD9, the column the readers filter on as a status: 5 for the single
            // pending readers, and 5 or 7 for the list.
            values.put("FIELD9", newBlockItem.msgType);
            values.put("FIELD10", newBlockItem.extra);
            // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be added,
            // so that value can reach the caller.
            insertId = database.insert("BackupTaskList", null,
                    values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BtlDatabaseManager.closeCursor(database, c);
        }

        return insertId;
    }

    /**
     * Overwrites FIELD6, FIELD10 and FIELD8 of the row whose FIELD1 equals taskId, inside a
     * transaction. Returns true when at least one row matched; an unknown taskId or a caught
     * exception gives false.
     */
    public static boolean updateTask(Context context, Long finishSize,
                                     String taskJson, long finishTime, int taskId) {
        if (context == null)
            return false;
        Cursor c = null;
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();
        long updateId = 0;
        database.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            // A null finishSize is stored as SQL NULL in FIELD6.
            values.put("FIELD6", finishSize);
            values.put("FIELD10", taskJson);
            // finishTime is written into FIELD8 as a double. The readers load FIELD8 into endTime and
            // truncate it to long.
            values.put("FIELD8", Double.valueOf(finishTime));
            updateId = database.update("BackupTaskList", values,
                    "FIELD1 = ? ",
                    new String[]{"" + taskId});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction runs even after an exception; without setTransactionSuccessful the
            // update is rolled back.
            database.endTransaction();
            BtlDatabaseManager.closeCursor(database, c);
        }

        return updateId > 0 ? true : false;
    }

    /**
     * Sets FIELD9 on the row whose FIELD1 equals id and returns true only when at least one row
     * was changed.
     */
    public static boolean updateTaskStatus(Context context, int status, int id) {
        if (context == null)
            return false;
        Cursor c = null;
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();
        long updateId = 0;
        try {
            // beginTransaction sits inside the try, so the nested try around endTransaction keeps
            // any error from that call inside the finally block.
            database.beginTransaction();
            ContentValues values = new ContentValues();
            // getLatestPendingTask and getLatestUnfinishedTask select rows where this column is 5,
            // and getPendingTaskList selects 5 or 7.
            values.put("FIELD9", status);
            updateId = database.update("BackupTaskList", values,
                    "FIELD1 = ? ",
                    new String[]{id + ""});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
            }
            BtlDatabaseManager.closeCursor(database, c);
        }
        return updateId > 0 ? true : false;
    }

    /**
     * Returns the highest FIELD1, or 0 when the context is null, the table is empty or the query
     * fails.
     */
    public static long getMaxTaskId(Context context) {
        if (context == null)
            return 0;
        long maxId = 0;
        Cursor c = null;
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();
        try {

            // Sorting descending with limit 1 leaves at most the row holding the largest FIELD1.
            String sql = "select * from BackupTaskList order by FIELD1 desc limit 1 ";
            c = database.rawQuery(sql, null);
            if (c != null) {
                int id = c.getColumnIndex("FIELD1");
                // The loop runs at most once. It reads the single row if there is one and leaves
                // maxId at 0 otherwise.
                while (c.moveToNext()) {
                    // FIELD1 is read with getInt and widened to long.
                    maxId = c.getInt(id);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BtlDatabaseManager.closeCursor(database, c);
        }
        return maxId;

    }

    // newest task of any status
    public static BlockItem getLatestTask(Context context) {
        // A null context, an empty table or a failed query all leave the result null.
        if (context == null)
            return null;
        BlockItem item = null;
        Cursor cursor = null;
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();
        try {
            // A null column list selects every column, and sorting by FIELD1 descending with limit
            // "1" keeps only the newest row.
            cursor = database.query("BackupTaskList", null,
                    null, null, null, null,
                    "FIELD1 desc ", "1");
            if (cursor != null) {
                // Go by the column strings, not the local names. FIELD1 fills type, then FIELD2 to
                // FIELD10 fill name, path, content, count, size, timestamp, endTime, msgType and
                // extra, matching insertTask apart from FIELD1.
                int id = cursor.getColumnIndex("FIELD1"); // 0
                int putTime = cursor.getColumnIndex("FIELD2"); // 1
                int endTime = cursor.getColumnIndex("FIELD3"); // 2
                int localAddress = cursor.getColumnIndex("FIELD4");// 3
                int type = cursor.getColumnIndex("FIELD5");// 4
                int fileSize = cursor.getColumnIndex("FIELD6");// 5
                int lon = cursor.getColumnIndex("FIELD7");// 6
                int lat = cursor.getColumnIndex("FIELD8");// 7
                int status = cursor.getColumnIndex("FIELD9");// 8
                int jsonPath = cursor.getColumnIndex("FIELD10");// 9
                while (cursor.moveToNext()) {
                    item = new BlockItem();
                    // The row's FIELD1 value reaches callers through item.type.
                    item.type = cursor.getInt(id);
                    item.name = cursor.getString(putTime);
                    item.path = cursor.getString(endTime);
                    item.content = cursor.getString(localAddress);
                    item.count = cursor.getInt(type);
                    item.size = cursor.getLong(fileSize);
                    // A stored 1500.0 comes back as 1500; a fractional part would be truncated
                    // toward zero by the cast.
                    item.timestamp = (long) cursor.getDouble(lon);
                    item.endTime = (long) cursor.getDouble(lat);
                    item.msgType = cursor.getInt(status);
                    item.extra = cursor.getString(jsonPath);
                    // The break keeps only the first row, although limit 1 already caps the cursor
                    // at one row.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BtlDatabaseManager.closeCursor(database, cursor);
        }
        return item;
    }

    // newest task with status 5 and type 0
    public static BlockItem getLatestUnfinishedTask(Context context) {
        // Uses the same column-to-field mapping as getLatestTask. FIELD5 is the column insertTask
        // fills from count, so the 0 filter applies to that value.
        if (context == null)
            return null;
        BlockItem item = null;
        Cursor cursor = null;
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();
        try {
            // Both bind values are strings, "5" for FIELD9 and "0" for FIELD5; limit 1 with
            // descending FIELD1 keeps the newest match.
            cursor = database.query("BackupTaskList", null,
                    "FIELD9 = ? and FIELD5 = ? ", new String[]{
                            "5", "0"}, null, null,
                    "FIELD1 desc ", "1");
            if (cursor != null) {
                int id = cursor.getColumnIndex("FIELD1"); // 0
                int putTime = cursor.getColumnIndex("FIELD2"); // 1
                int endTime = cursor.getColumnIndex("FIELD3"); // 2
                int localAddress = cursor.getColumnIndex("FIELD4");// 3
                int type = cursor.getColumnIndex("FIELD5");// 4
                int fileSize = cursor.getColumnIndex("FIELD6");// 5
                int lon = cursor.getColumnIndex("FIELD7");// 6
                int lat = cursor.getColumnIndex("FIELD8");// 7
                int status = cursor.getColumnIndex("FIELD9");// 8
                int jsonPath = cursor.getColumnIndex("FIELD10");// 9
                while (cursor.moveToNext()) {
                    item = new BlockItem();
                    item.type = cursor.getInt(id);
                    item.name = cursor.getString(putTime);
                    item.path = cursor.getString(endTime);
                    item.content = cursor.getString(localAddress);
                    item.count = cursor.getInt(type);
                    item.size = cursor.getLong(fileSize);
                    item.timestamp = (long) cursor.getDouble(lon);
                    item.endTime = (long) cursor.getDouble(lat);
                    item.msgType = cursor.getInt(status);
                    item.extra = cursor.getString(jsonPath);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BtlDatabaseManager.closeCursor(database, cursor);
        }
        return item;
    }

    // newest task with status 5
    public static BlockItem getLatestPendingTask(Context context) {
        // Unlike getLatestUnfinishedTask, this ignores FIELD5, so any row with FIELD9 equal to 5
        // qualifies, whatever its FIELD5 value.
        if (context == null)
            return null;
        BlockItem item = null;
        Cursor cursor = null;
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();
        try {
            cursor = database.query("BackupTaskList", null,
                    "FIELD9 = ? ",
                    new String[]{"5"}, null,
                    null, "FIELD1 desc ", "1");
            if (cursor != null) {
                int id = cursor.getColumnIndex("FIELD1"); // 0
                int putTime = cursor.getColumnIndex("FIELD2"); // 1
                int endTime = cursor.getColumnIndex("FIELD3"); // 2
                int localAddress = cursor.getColumnIndex("FIELD4");// 3
                int type = cursor.getColumnIndex("FIELD5");// 4
                int fileSize = cursor.getColumnIndex("FIELD6");// 5
                int lon = cursor.getColumnIndex("FIELD7");// 6
                int lat = cursor.getColumnIndex("FIELD8");// 7
                int status = cursor.getColumnIndex("FIELD9");// 8
                int jsonPath = cursor.getColumnIndex("FIELD10");// 9
                while (cursor.moveToNext()) {
                    item = new BlockItem();
                    item.type = cursor.getInt(id);
                    item.name = cursor.getString(putTime);
                    item.path = cursor.getString(endTime);
                    item.content = cursor.getString(localAddress);
                    item.count = cursor.getInt(type);
                    item.size = cursor.getLong(fileSize);
                    item.timestamp = (long) cursor.getDouble(lon);
                    item.endTime = (long) cursor.getDouble(lat);
                    item.msgType = cursor.getInt(status);
                    item.extra = cursor.getString(jsonPath);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BtlDatabaseManager.closeCursor(database, cursor);
        }
        return item;
    }

    // true if at least one task has status 5 and type 1
    public static boolean hasFinishedTask(Context context) {
        // Queries rows with FIELD9 "5" and FIELD5 "1" and reports whether any exist.
        if (context == null)
            return false;
        int count = 0;
        Cursor cursor = null;
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();
        try {
            cursor = database.query("BackupTaskList", null,
                    "FIELD9 = ? and FIELD5 = ? ", new String[]{
                            "5", "1"}, null, null,
                    null, null);
            // Returning here still runs the finally block, so closeCursor is called on this path
            // too.
            if (cursor == null) {
                return false;
            }
            // getCount gives the number of matching rows. It is read only once a first row exists,
            // so with no match count stays 0.
            while (cursor.moveToNext()) {
                count = cursor.getCount();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BtlDatabaseManager.closeCursor(database, cursor);
        }
        return count > 0 ? true : false;
    }

    /**
     * Looks up the row whose FIELD1 equals taskId through a bound parameter and returns null when
     * none matches.
     */
    public static BlockItem getTaskById(Context context, int taskId) {
        if (context == null)
            return null;

        BlockItem item = null;

        Cursor cursor = null;
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();

        // 0 id, 1 putTime, 2 endTime, 3 localAddress, 4 type, 5 fileSize, 6
        // lon, 7 lat, 8 status, 9 jsonPath
        try {

            String sql = "select * from BackupTaskList where FIELD1 = ? ";
            cursor = database
                    .rawQuery(sql, new String[]{taskId + ""});
            if (cursor != null) {
                int id = cursor.getColumnIndex("FIELD1"); // 0
                int putTime = cursor.getColumnIndex("FIELD2");
                int endTime = cursor.getColumnIndex("FIELD3");
                int localAddress = cursor.getColumnIndex("FIELD4");// 3
                int type = cursor.getColumnIndex("FIELD5");// 4
                int fileSize = cursor.getColumnIndex("FIELD6");// 5
                int lon = cursor.getColumnIndex("FIELD7");// 6
                int lat = cursor.getColumnIndex("FIELD8");// 7
                int status = cursor.getColumnIndex("FIELD9");// 8
                int jsonPath = cursor.getColumnIndex("FIELD10");// 9
                // If several rows share this FIELD1, only the first one the cursor returns is
                // read.
                while (cursor.moveToNext()) {
                    item = new BlockItem();
                    item.type = cursor.getInt(id);
                    item.name = cursor.getString(putTime);
                    item.path = cursor.getString(endTime);
                    item.content = cursor.getString(localAddress);
                    item.count = cursor.getInt(type);
                    item.size = cursor.getLong(fileSize);
                    item.timestamp = (long) cursor.getDouble(lon);
                    item.endTime = (long) cursor.getDouble(lat);
                    item.msgType = cursor.getInt(status);
                    item.extra = cursor.getString(jsonPath);
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BtlDatabaseManager.closeCursor(database, cursor);
        }
        return item;
    }

    // all tasks with status 5 or 7, newest first
    public static BlockItemList getPendingTaskList(Context context) {
        // Returns null for a null context or when the query throws before the list is created.
        // Returns an empty list when no row has status 5 or 7.
        if (context == null)
            return null;
        BlockItemList list = null;
        Cursor cursor = null;
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();
        try {
            // in(?,?) binds "5" and "7", and no limit is given, so every matching row is loaded in
            // descending FIELD1 order.
            cursor = database.query("BackupTaskList", null,
                    "FIELD9 in(?,?)", new String[]{
                            "5",
                            "7"}, null, null,
                    "FIELD1 desc ", null);
            if (cursor != null) {
                list = new BlockItemList();
                int id = cursor.getColumnIndex("FIELD1"); // 0
                int putTime = cursor.getColumnIndex("FIELD2"); // 1
                int endTime = cursor.getColumnIndex("FIELD3"); // 2
                int localAddress = cursor.getColumnIndex("FIELD4");// 3
                int type = cursor.getColumnIndex("FIELD5");// 4
                int fileSize = cursor.getColumnIndex("FIELD6");// 5
                int lon = cursor.getColumnIndex("FIELD7");// 6
                int lat = cursor.getColumnIndex("FIELD8");// 7
                int status = cursor.getColumnIndex("FIELD9");// 8
                int jsonPath = cursor.getColumnIndex("FIELD10");// 9
                // Unlike the single-task readers, this loop has no break and adds one BlockItem
                // per row, newest first.
                while (cursor.moveToNext()) {
                    BlockItem item = new BlockItem();
                    item.type = cursor.getInt(id);
                    item.name = cursor.getString(putTime);
                    item.path = cursor.getString(endTime);
                    item.content = cursor.getString(localAddress);
                    item.count = cursor.getInt(type);
                    item.size = cursor.getLong(fileSize);
                    item.timestamp = (long) cursor.getDouble(lon);
                    item.endTime = (long) cursor.getDouble(lat);
                    item.msgType = cursor.getInt(status);
                    item.extra = cursor.getString(jsonPath);
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BtlDatabaseManager.closeCursor(database, cursor);
        }
        return list;
    }

    /**
     * Empties BackupTaskList in one transaction. It returns true whenever the context is non-null,
     * whatever the delete outcome.
     */
    public static boolean deleteAllTasks(Context context) {
        if (context == null)
            return false;
        Cursor cursor = null;
        BtlDatabaseManager.getInstance(context);
        SQLiteDatabase database = BtlDatabaseManager.helper
                .getWritableDatabase();
        try {
            database.beginTransaction();
            // A null where clause makes delete remove every row in the table.
            String condition = null;
            database.delete("BackupTaskList", condition,
                    null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The delete is committed only when setTransactionSuccessful was reached; otherwise
            // the rows stay.
            database.endTransaction();
            BtlDatabaseManager.closeCursor(database, cursor);
        }
        return true;
    }

}
