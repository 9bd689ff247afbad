/*
 * Stores BackupContent records as rows of the SQLite table BackupContentList and reads them back,
 * with the sixteen columns FIELD1 to FIELD16 mapped one to one onto BackupContent fields. Every
 * method takes its database from BclDatabaseManager.helper after a call to
 * BclDatabaseManager.getInstance, and hands the database, plus any cursor, to
 * BclDatabaseManager.closeCursor in a finally block. Rows are keyed by FIELD1, which insert
 * assigns itself as one more than the current highest value found by getLastId; update falls back
 * to insert when no row carries the requested key. Exceptions thrown inside the try blocks are
 * printed and swallowed, so callers see only the default return value: null, 0, false or a partly
 * filled list.
 */
package ws.cysano.im.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.database.BclDatabaseManager;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.util.StringUtil;

/**
 * Column mapping used by every method: FIELD1 id, FIELD2 fileName, FIELD3 mimeType, FIELD4 size,
 * FIELD5 state, FIELD6 errorCode, FIELD7 file, FIELD8 type, FIELD9 groupType, FIELD10 isFolder,
 * FIELD11 isProcessed, FIELD12 encryptKey, FIELD13 totalBlocks, FIELD14 blockKey, FIELD15
 * originalFilePath, FIELD16 filePathIvString. A column added to insert and update must also be
 * read in each of the seven reader methods, since each repeats the mapping.
 */
public class BackupContentDao {

    /**
     * Returns the largest FIELD1 in the table, or 0 when the context is null, the table is empty
     * or the query throws; for rows with FIELD1 values 3, 7 and 5 it returns 7.
     */
    public static long getLastId(Context mContext) {
        long id = 0;
        if (mContext == null) {
            return id;
        }

        Cursor cursor = null;
        // The return value is not used; only the static helper field is read on the next line, so
        // this call has to come first.
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        try {
            // Descending order with limit 1 leaves at most one row, the one holding the highest
            // FIELD1.
            String sql = "select * from BackupContentList order by FIELD1 desc limit 1 ";
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                int idColumn = cursor.getColumnIndex("FIELD1");
                // On an empty table moveToNext returns false and id keeps its starting value of 0.
                if (cursor.moveToNext()) {
                    // The key is read as an int and widened to the long return type.
                    id = cursor.getInt(idColumn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the normal and the exception path; cursor is still null here when
            // rawQuery threw.
            BclDatabaseManager.closeCursor(db, cursor);
        }
        return id;
    }

    /**
     * Adds a new row for data and returns the row ID from SQLiteDatabase.insert, -1 when SQLite
     * rejects the row, or 0 when the context or data is null or an exception is thrown first.
     */
    public static long insert(Context mContext, BackupContent data) {
        long id = 0L;
        if (mContext == null || data == null) {
            return id;
        }

        // The next key is found in its own query before this database handle is taken, so it is
        // not part of the insert itself; data.id is not used. With a highest FIELD1 of 7 the new
        // row gets 8, and on an empty table it gets 1.
        long maxId = getLastId(mContext);
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            // FIELD1 is written explicitly here rather than left for SQLite to fill in.
            values.put("FIELD1", maxId + 1);
            values.put("FIELD2", data.fileName);
            values.put("FIELD3", data.mimeType);
            values.put("FIELD4", data.size);

            values.put("FIELD5", data.state);
            values.put("FIELD6", data.errorCode);
            values.put("FIELD7", data.file);
            values.put("FIELD8", data.type);

            values.put("FIELD9", data.groupType);
            values.put("FIELD10", data.isFolder);
            values.put("FIELD11", data.isProcessed);
            values.put("FIELD12", data.encryptKey);
            // totalBlocks goes in as a double and the readers cast getDouble back to long, so 12
            // is stored as 12.0 and read back as 12; whole numbers up to 2^53 survive the round
            // trip exactly.
            values.put("FIELD13", Double.valueOf(data.totalBlocks));
            values.put("FIELD14", data.blockKey);

            values.put("FIELD15", data.originalFilePath);
            values.put("FIELD16", data.filePathIvString);

            // No transaction is opened here; the single insert call is the whole write.
            id = db.insert("BackupContentList", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // There is no cursor in a write, so null is passed in its place.
            BclDatabaseManager.closeCursor(db, null);
        }
        return id;
    }

    // Updates the row with the given FIELD1; inserts a new row when nothing was updated.
    public static boolean update(Context mContext, BackupContent data, int filedId) {
        if (mContext == null || data == null) {
            return false;
        }

        // isSuccess and lastId start as false and 0, which is what they stay when the update
        // throws before lastId is set.
        boolean isSuccess = false;
        long lastId = 0;
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            // FIELD1 is deliberately left out of values, so a matched row keeps its key while
            // every other column is overwritten, null strings included.
            values.put("FIELD2", data.fileName);
            values.put("FIELD3", data.mimeType);
            values.put("FIELD4", data.size);

            values.put("FIELD5", data.state);
            values.put("FIELD6", data.errorCode);
            values.put("FIELD7", data.file);
            values.put("FIELD8", data.type);

            values.put("FIELD9", data.groupType);
            values.put("FIELD10", data.isFolder);
            values.put("FIELD11", data.isProcessed);
            values.put("FIELD12", data.encryptKey);
            values.put("FIELD13", Double.valueOf(data.totalBlocks));
            values.put("FIELD14", data.blockKey);

            values.put("FIELD15", data.originalFilePath);
            values.put("FIELD16", data.filePathIvString);

            // The transaction is opened only after all values are built; endTransaction in the
            // finally block commits it only if setTransactionSuccessful was reached.
            db.beginTransaction();
            // db.update returns the number of rows changed, stored in lastId; filedId is turned
            // into a string to bind against FIELD1.
            lastId = db.update("BackupContentList",
                    values, "FIELD1 = ? ",
                    new String[]{filedId + ""});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the transaction here, before the fallback below, keeps the fallback insert
            // outside of it.
            db.endTransaction();
            BclDatabaseManager.closeCursor(db, null);
        }
        // Runs after the database has been handed to closeCursor. When no row had FIELD1 equal to
        // filedId, or the update threw, insert adds a new row whose key is the highest FIELD1 plus
        // one, not filedId: with filedId 5 absent and a highest key of 9, the new row gets FIELD1
        // 10.
        lastId = lastId > 0 ? lastId : insert(mContext, data);
        // True when the update changed at least one row or the fallback insert returned a positive
        // row ID; an insert result of -1 or 0 gives false.
        isSuccess = lastId > 0 ? true : false;
        return isSuccess;
    }

    /**
     * Returns every row whose FIELD9 equals groupType and whose FIELD5 equals state; null when the
     * context is null, an empty list when nothing matches.
     */
    public static ArrayList<BackupContent> getListByTypeAndState(Context mContext, int groupType, int state) {
        ArrayList<BackupContent> result = null;
        if (mContext == null) {
            return result;
        }
        Cursor cursor = null;
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        try {
            String sql = "select * from BackupContentList where FIELD9 = ? "
                    + " and FIELD5 = ? ";
            // Both ints are bound as strings through the selection arguments rather than written
            // into the SQL text.
            cursor = db.rawQuery(sql, new String[]{groupType + "", state + ""});
            if (cursor != null) {
                // The list exists before the loop, so if reading throws part way the catch leaves
                // it holding the rows read so far, and that partial list is returned.
                result = new ArrayList<BackupContent>();
                // Column positions are looked up once per cursor and reused for every row of the
                // loop.
                int indexIdColumn = cursor.getColumnIndex("FIELD1");
                int indexFileNameCoumn = cursor.getColumnIndex("FIELD2");
                int indexMimeTypeColumn = cursor.getColumnIndex("FIELD3");
                int indexSizeColumn = cursor.getColumnIndex("FIELD4");
                int indexStateColumn = cursor.getColumnIndex("FIELD5");
                int indexErrorCodeColumn = cursor.getColumnIndex("FIELD6");
                int indexFileColumn = cursor.getColumnIndex("FIELD7");
                int indexTypeColumn = cursor.getColumnIndex("FIELD8");
                int indexGroupTypeColumn = cursor.getColumnIndex("FIELD9");
                int indexIsfolderColumn = cursor.getColumnIndex("FIELD10");
                int indexIsprocessedColumn = cursor.getColumnIndex("FIELD11");
                int indexEncryptKeyColumn = cursor.getColumnIndex("FIELD12");
                int indexTotalBlocksColumn = cursor.getColumnIndex("FIELD13");
                int indexBlockKeyColumn = cursor.getColumnIndex("FIELD14");
                int indexOriginalFilePathColumn = cursor.getColumnIndex("FIELD15");
                int indexFilePathIvStringColumn = cursor.getColumnIndex("FIELD16");
                while (cursor.moveToNext()) {
                    BackupContent data = new BackupContent();

                    data.id = cursor.getInt(indexIdColumn);
                    data.fileName = cursor.getString(indexFileNameCoumn);
                    data.mimeType = cursor.getString(indexMimeTypeColumn);
                    data.size = cursor.getLong(indexSizeColumn);

                    data.state = cursor.getInt(indexStateColumn);
                    data.errorCode = cursor.getInt(indexErrorCodeColumn);
                    data.file = cursor.getString(indexFileColumn);
                    data.type = cursor.getInt(indexTypeColumn);

                    data.groupType = cursor.getInt(indexGroupTypeColumn);
                    data.isFolder = cursor.getInt(indexIsfolderColumn);
                    data.isProcessed = cursor.getInt(indexIsprocessedColumn);
                    data.encryptKey = cursor.getString(indexEncryptKeyColumn);
                    // Undoes the double conversion done on write, truncating the stored value to a
                    // long.
                    data.totalBlocks = (long) cursor.getDouble(indexTotalBlocksColumn);

                    data.blockKey = cursor.getString(indexBlockKeyColumn);
                    data.originalFilePath = cursor.getString(indexOriginalFilePathColumn);
                    data.filePathIvString = cursor.getString(indexFilePathIvStringColumn);

                    result.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BclDatabaseManager.closeCursor(db, cursor);
        }
        return result;
    }

    /**
     * Returns every row whose FIELD9, the column written from data.groupType, equals groupType;
     * null on a null context, an empty list when nothing matches.
     */
    public static ArrayList<BackupContent> getListByType(Context mContext, int groupType) {
        ArrayList<BackupContent> result = null;
        if (mContext == null) {
            return result;
        }
        Cursor cursor = null;
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        try {
            String sql = "select * from BackupContentList where FIELD9 = ? ";
            cursor = db.rawQuery(sql, new String[]{groupType + ""});
            if (cursor != null) {
                // As in the other list readers, a throw inside the loop returns the rows already
                // added.
                result = new ArrayList<BackupContent>();
                int indexIdColumn = cursor.getColumnIndex("FIELD1");
                int indexFileNameCoumn = cursor.getColumnIndex("FIELD2");
                int indexMimeTypeColumn = cursor.getColumnIndex("FIELD3");
                int indexSizeColumn = cursor.getColumnIndex("FIELD4");
                int indexStateColumn = cursor.getColumnIndex("FIELD5");
                int indexErrorCodeColumn = cursor.getColumnIndex("FIELD6");
                int indexFileColumn = cursor.getColumnIndex("FIELD7");
                int indexTypeColumn = cursor.getColumnIndex("FIELD8");
                int indexGroupTypeColumn = cursor.getColumnIndex("FIELD9");
                int indexIsfolderColumn = cursor.getColumnIndex("FIELD10");
                int indexIsprocessedColumn = cursor.getColumnIndex("FIELD11");
                int indexEncryptKeyColumn = cursor.getColumnIndex("FIELD12");
                int indexTotalBlocksColumn = cursor.getColumnIndex("FIELD13");
                int indexBlockKeyColumn = cursor.getColumnIndex("FIELD14");
                int indexOriginalFilePathColumn = cursor.getColumnIndex("FIELD15");
                int indexFilePathIvStringColumn = cursor.getColumnIndex("FIELD16");
                while (cursor.moveToNext()) {
                    BackupContent data = new BackupContent();

                    data.id = cursor.getInt(indexIdColumn);
                    data.fileName = cursor.getString(indexFileNameCoumn);
                    data.mimeType = cursor.getString(indexMimeTypeColumn);
                    data.size = cursor.getLong(indexSizeColumn);

                    data.state = cursor.getInt(indexStateColumn);
                    data.errorCode = cursor.getInt(indexErrorCodeColumn);
                    data.file = cursor.getString(indexFileColumn);
                    data.type = cursor.getInt(indexTypeColumn);

                    data.groupType = cursor.getInt(indexGroupTypeColumn);
                    data.isFolder = cursor.getInt(indexIsfolderColumn);
                    data.isProcessed = cursor.getInt(indexIsprocessedColumn);
                    data.encryptKey = cursor.getString(indexEncryptKeyColumn);
                    data.totalBlocks = (long) cursor.getDouble(indexTotalBlocksColumn);

                    data.blockKey = cursor.getString(indexBlockKeyColumn);
                    data.originalFilePath = cursor.getString(indexOriginalFilePathColumn);
                    data.filePathIvString = cursor.getString(indexFilePathIvStringColumn);

                    result.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BclDatabaseManager.closeCursor(db, cursor);
        }
        return result;
    }

    /**
     * Returns every row of the table in whatever order SQLite yields them, since the query has no
     * ORDER BY; null only for a null context or when the cursor is null.
     */
    public static ArrayList<BackupContent> getAll(Context mContext) {
        ArrayList<BackupContent> result = null;
        if (mContext == null) {
            return result;
        }

        Cursor cursor = null;
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        try {
            String sql = "select * from BackupContentList";
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                result = new ArrayList<BackupContent>();
                int indexIdColumn = cursor.getColumnIndex("FIELD1");
                int indexFileNameCoumn = cursor.getColumnIndex("FIELD2");
                int indexMimeTypeColumn = cursor.getColumnIndex("FIELD3");
                int indexSizeColumn = cursor.getColumnIndex("FIELD4");
                int indexStateColumn = cursor.getColumnIndex("FIELD5");
                int indexErrorCodeColumn = cursor.getColumnIndex("FIELD6");
                int indexFileColumn = cursor.getColumnIndex("FIELD7");
                int indexTypeColumn = cursor.getColumnIndex("FIELD8");
                int indexGroupTypeColumn = cursor.getColumnIndex("FIELD9");
                int indexIsfolderColumn = cursor.getColumnIndex("FIELD10");
                int indexIsprocessedColumn = cursor.getColumnIndex("FIELD11");
                int indexEncryptKeyColumn = cursor.getColumnIndex("FIELD12");
                int indexTotalBlocksColumn = cursor.getColumnIndex("FIELD13");
                int indexBlockKeyColumn = cursor.getColumnIndex("FIELD14");
                int indexOriginalFilePathColumn = cursor.getColumnIndex("FIELD15");
                int indexFilePathIvStringColumn = cursor.getColumnIndex("FIELD16");
                while (cursor.moveToNext()) {
                    BackupContent data = new BackupContent();

                    data.id = cursor.getInt(indexIdColumn);
                    data.fileName = cursor.getString(indexFileNameCoumn);
                    data.mimeType = cursor.getString(indexMimeTypeColumn);
                    data.size = cursor.getLong(indexSizeColumn);

                    data.state = cursor.getInt(indexStateColumn);
                    data.errorCode = cursor.getInt(indexErrorCodeColumn);
                    data.file = cursor.getString(indexFileColumn);
                    data.type = cursor.getInt(indexTypeColumn);

                    data.groupType = cursor.getInt(indexGroupTypeColumn);
                    data.isFolder = cursor.getInt(indexIsfolderColumn);
                    data.isProcessed = cursor.getInt(indexIsprocessedColumn);
                    data.encryptKey = cursor.getString(indexEncryptKeyColumn);
                    data.totalBlocks = (long) cursor.getDouble(indexTotalBlocksColumn);

                    data.blockKey = cursor.getString(indexBlockKeyColumn);
                    data.originalFilePath = cursor.getString(indexOriginalFilePathColumn);
                    data.filePathIvString = cursor.getString(indexFilePathIvStringColumn);

                    result.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BclDatabaseManager.closeCursor(db, cursor);
        }
        return result;
    }

    /**
     * Returns rows whose FIELD11, written from data.isProcessed, is 0. Right after clearFlags has
     * run, that is every row in the table.
     */
    public static ArrayList<BackupContent> getUnprocessedList(Context mContext) {
        ArrayList<BackupContent> result = null;
        if (mContext == null) {
            return result;
        }

        Cursor cursor = null;
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        try {
            String sql = "select * from BackupContentList where FIELD11 = ? ";
            // The literal "0" is bound as the only argument, so only rows stored with 0 in FIELD11
            // match.
            cursor = db.rawQuery(sql, new String[]{"0"});
            if (cursor != null) {
                result = new ArrayList<BackupContent>();
                int indexIdColumn = cursor.getColumnIndex("FIELD1");
                int indexFileNameCoumn = cursor.getColumnIndex("FIELD2");
                int indexMimeTypeColumn = cursor.getColumnIndex("FIELD3");
                int indexSizeColumn = cursor.getColumnIndex("FIELD4");
                int indexStateColumn = cursor.getColumnIndex("FIELD5");
                int indexErrorCodeColumn = cursor.getColumnIndex("FIELD6");
                int indexFileColumn = cursor.getColumnIndex("FIELD7");
                int indexTypeColumn = cursor.getColumnIndex("FIELD8");
                int indexGroupTypeColumn = cursor.getColumnIndex("FIELD9");
                int indexIsfolderColumn = cursor.getColumnIndex("FIELD10");
                int indexIsprocessedColumn = cursor.getColumnIndex("FIELD11");
                int indexEncryptKeyColumn = cursor.getColumnIndex("FIELD12");
                int indexTotalBlocksColumn = cursor.getColumnIndex("FIELD13");
                int indexBlockKeyColumn = cursor.getColumnIndex("FIELD14");
                int indexOriginalFilePathColumn = cursor.getColumnIndex("FIELD15");
                int indexFilePathIvStringColumn = cursor.getColumnIndex("FIELD16");
                while (cursor.moveToNext()) {
                    BackupContent data = new BackupContent();

                    data.id = cursor.getInt(indexIdColumn);
                    data.fileName = cursor.getString(indexFileNameCoumn);
                    data.mimeType = cursor.getString(indexMimeTypeColumn);
                    data.size = cursor.getLong(indexSizeColumn);

                    data.state = cursor.getInt(indexStateColumn);
                    data.errorCode = cursor.getInt(indexErrorCodeColumn);
                    data.file = cursor.getString(indexFileColumn);
                    data.type = cursor.getInt(indexTypeColumn);

                    data.groupType = cursor.getInt(indexGroupTypeColumn);
                    data.isFolder = cursor.getInt(indexIsfolderColumn);
                    data.isProcessed = cursor.getInt(indexIsprocessedColumn);
                    data.encryptKey = cursor.getString(indexEncryptKeyColumn);
                    data.totalBlocks = (long) cursor.getDouble(indexTotalBlocksColumn);

                    data.blockKey = cursor.getString(indexBlockKeyColumn);
                    data.originalFilePath = cursor.getString(indexOriginalFilePathColumn);
                    data.filePathIvString = cursor.getString(indexFilePathIvStringColumn);

                    result.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BclDatabaseManager.closeCursor(db, cursor);
        }
        return result;
    }

    // Keeps only the row with the highest FIELD1 for each FIELD2.
    public static boolean removeDuplicates(Context mContext) {
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        // The transaction is opened before the try, so the endTransaction in finally always pairs
        // with an opened transaction.
        db.beginTransaction();
        try {
            // The subquery picks the highest FIELD1 in each FIELD2 group, and every other row is
            // deleted. With rows (1, "a"), (2, "b"), (3, "a") it yields keys 3 and 2, so only row
            // 1 is removed; rows whose FIELD2 is null fall into one group of their own.
            String sql = "delete from BackupContentList where " +
                    "FIELD1 not in ( select max(FIELD1) as FIELD1 from "
                    + "BackupContentList group by FIELD2);";
            db.execSQL(sql);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Returning from the catch still runs the finally block, which ends the transaction
            // without the success mark, so the delete is rolled back.
            return false;
        } finally {
            db.endTransaction();
            BclDatabaseManager.closeCursor(db, null);
        }
        return false;
    }

    /**
     * Sets FIELD11 to 0 on every row, which makes every row show up in getUnprocessedList. Returns
     * true when at least one row was changed, so an empty table or a throw gives false.
     */
    public static boolean clearFlags(Context mContext) {
        if (mContext == null) {
            return false;
        }

        boolean isSuccess = false;
        long lastId = 0;
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("FIELD11", 0);

            db.beginTransaction();
            // A null where clause and null arguments make the update apply to the whole table;
            // SQLite counts each row it updates, including rows already holding 0.
            lastId = db.update("BackupContentList",
                    values, null,
                    null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            BclDatabaseManager.closeCursor(db, null);
        }
        isSuccess = lastId > 0 ? true : false;
        return isSuccess;
    }

    /**
     * Deletes rows whose FIELD9, written from data.groupType, equals groupType. Returns false only
     * for a null context; otherwise true after the finally block, however many rows were removed
     * and even if the delete threw.
     */
    public static boolean deleteByType(Context mContext, int groupType) {
        if (mContext == null) {
            return false;
        }

        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        try {
            db.beginTransaction();

            // groupType is bound as a string argument, matching how the readers query FIELD9.
            db.delete("BackupContentList", "FIELD9 = ? ",
                    new String[]{groupType + ""});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            BclDatabaseManager.closeCursor(db, null);
        }
        return true;
    }

    /**
     * Deletes every row in the table. The result is false only for a null context; any other call
     * returns true once the finally block has run.
     */
    public static boolean deleteAll(Context mContext) {
        if (mContext == null) {
            return false;
        }

        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        try {
            db.beginTransaction();
            // A null where clause with null arguments removes all rows.
            db.delete("BackupContentList", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            BclDatabaseManager.closeCursor(db, null);
        }
        return true;
    }

    /**
     * Deletes rows whose FIELD8, the column written from data.type, equals group; returns true for
     * any non-null context, whatever the delete did.
     */
    public static boolean deleteByGroup(Context mContext, int group) {
        if (mContext == null) {
            return false;
        }

        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("BackupContentList", "FIELD8 = ? ",
                    new String[]{group + ""});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            BclDatabaseManager.closeCursor(db, null);
        }
        return true;
    }

    /**
     * Deletes the rows whose FIELD8 equals groupType and whose FIELD2 is not among values, keeping
     * the named rows. A null context, a null list or an empty list returns false without touching
     * the table; otherwise the result is true.
     */
    public static boolean deleteExcept(Context mContext, int groupType, ArrayList<String> values) {
        if (mContext == null || values == null || (values != null && values.size() <= 0)) {
            return false;
        }

        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        try {
            // One placeholder per kept FIELD2 value
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            // For three values the loop builds "(?,?,?"; the last placeholder has no trailing
            // comma.
            for (int i = 0; i < values.size(); i++) {
                if (i == values.size() - 1) {
                    sb.append("?");
                } else {
                    sb.append("?,");
                }
            }
            // Closes the list and ends the statement, giving "(?,?,?);" for three values.
            sb = sb.append(");");

            db.beginTransaction();
            // groupType is written into the SQL text as a quoted literal, while the file names are
            // bound. With groupType 2 and three names this gives "delete from BackupContentList
            // where FIELD8 = '2' and FIELD2 not in (?,?,?);".
            String sql = "delete from BackupContentList" +
                    " where FIELD8 = '" + groupType + "' and "
                    + "FIELD2 not in " + sb.toString();
            // toArray supplies one bind argument per placeholder, in list order. A null element
            // would make NOT IN yield null for every non-matching row, so no row would be deleted.
            db.execSQL(sql, values.toArray());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            BclDatabaseManager.closeCursor(db, null);
        }
        return true;
    }

    /**
     * Returns the first row whose FIELD8 equals groupType and whose FIELD2 equals filename.
     * Returns null when the context is null, StringUtil.isEmpty rejects the name, nothing matches,
     * or an exception is thrown before the object is built.
     */
    public static BackupContent getByGroupAndName(Context context, int groupType, String filename) {
        if (context == null || StringUtil.isEmpty(filename)) {
            return null;
        }

        BackupContent data = null;
        BclDatabaseManager.getInstance(context);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // A null column list selects all columns, so the same sixteen lookups as in the raw
            // queries work here.
            cursor = db.query("BackupContentList", null,
                    "FIELD8 = ? and FIELD2 = ? ",
                    new String[]{groupType + "", filename}, null, null, null);
            // moveToNext is called once, so only the first match is read; any further rows with
            // the same name and group are ignored, and their order is not fixed because the query
            // has no ORDER BY.
            if (cursor != null && cursor.moveToNext()) {
                int indexIdColumn = cursor.getColumnIndex("FIELD1");
                int indexFileNameCoumn = cursor.getColumnIndex("FIELD2");
                int indexMimeTypeColumn = cursor.getColumnIndex("FIELD3");
                int indexSizeColumn = cursor.getColumnIndex("FIELD4");
                int indexStateColumn = cursor.getColumnIndex("FIELD5");
                int indexErrorCodeColumn = cursor.getColumnIndex("FIELD6");
                int indexFileColumn = cursor.getColumnIndex("FIELD7");
                int indexTypeColumn = cursor.getColumnIndex("FIELD8");
                int indexGroupTypeColumn = cursor.getColumnIndex("FIELD9");
                int indexIsfolderColumn = cursor.getColumnIndex("FIELD10");
                int indexIsprocessedColumn = cursor.getColumnIndex("FIELD11");
                int indexEncryptKeyColumn = cursor.getColumnIndex("FIELD12");
                int indexTotalBlocksColumn = cursor.getColumnIndex("FIELD13");
                int indexBlockKeyColumn = cursor.getColumnIndex("FIELD14");
                int indexOriginalFilePathColumn = cursor.getColumnIndex("FIELD15");
                int indexFilePathIvStringColumn = cursor.getColumnIndex("FIELD16");

                // data is created only after all column indexes are found, so a failing lookup
                // leaves the result null.
                data = new BackupContent();

                data.id = cursor.getInt(indexIdColumn);
                data.fileName = cursor.getString(indexFileNameCoumn);
                data.mimeType = cursor.getString(indexMimeTypeColumn);
                data.size = cursor.getLong(indexSizeColumn);

                data.state = cursor.getInt(indexStateColumn);
                data.errorCode = cursor.getInt(indexErrorCodeColumn);
                data.file = cursor.getString(indexFileColumn);
                data.type = cursor.getInt(indexTypeColumn);

                data.groupType = cursor.getInt(indexGroupTypeColumn);
                data.isFolder = cursor.getInt(indexIsfolderColumn);
                data.isProcessed = cursor.getInt(indexIsprocessedColumn);
                data.encryptKey = cursor.getString(indexEncryptKeyColumn);
                data.totalBlocks = (long) cursor.getDouble(indexTotalBlocksColumn);

                data.blockKey = cursor.getString(indexBlockKeyColumn);
                data.originalFilePath = cursor.getString(indexOriginalFilePathColumn);
                data.filePathIvString = cursor.getString(indexFilePathIvStringColumn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BclDatabaseManager.closeCursor(db, cursor);
        }
        return data;
    }

    /**
     * Despite the parameter name, encryptname is compared with FIELD3, the column written from
     * data.mimeType, and groupType with FIELD8. Only the first match is returned; the result is
     * null on a null context, a name rejected by StringUtil.isEmpty, no match, or an exception.
     */
    public static BackupContent getByGroupAndValue(Context context, int groupType, String encryptname) {
        BackupContent data = null;
        if (context == null || StringUtil.isEmpty(encryptname)) {
            return data;
        }

        BclDatabaseManager.getInstance(context);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        Cursor cursor = null;
        try {
            String sql = "select * from BackupContentList where"
                    + " FIELD8 = ? and FIELD3 = ? ";
            cursor = db.rawQuery(sql, new String[]{groupType + "", encryptname});
            // A single moveToNext means any rows after the first match are skipped.
            if (cursor != null && cursor.moveToNext()) {
                int indexIdColumn = cursor.getColumnIndex("FIELD1");
                int indexFileNameCoumn = cursor.getColumnIndex("FIELD2");
                int indexMimeTypeColumn = cursor.getColumnIndex("FIELD3");
                int indexSizeColumn = cursor.getColumnIndex("FIELD4");
                int indexStateColumn = cursor.getColumnIndex("FIELD5");
                int indexErrorCodeColumn = cursor.getColumnIndex("FIELD6");
                int indexFileColumn = cursor.getColumnIndex("FIELD7");
                int indexTypeColumn = cursor.getColumnIndex("FIELD8");
                int indexGroupTypeColumn = cursor.getColumnIndex("FIELD9");
                int indexIsfolderColumn = cursor.getColumnIndex("FIELD10");
                int indexIsprocessedColumn = cursor.getColumnIndex("FIELD11");
                int indexEncryptKeyColumn = cursor.getColumnIndex("FIELD12");
                int indexTotalBlocksColumn = cursor.getColumnIndex("FIELD13");
                int indexBlockKeyColumn = cursor.getColumnIndex("FIELD14");
                int indexOriginalFilePathColumn = cursor.getColumnIndex("FIELD15");
                int indexFilePathIvStringColumn = cursor.getColumnIndex("FIELD16");

                data = new BackupContent();

                data.id = cursor.getInt(indexIdColumn);
                data.fileName = cursor.getString(indexFileNameCoumn);
                data.mimeType = cursor.getString(indexMimeTypeColumn);
                data.size = cursor.getLong(indexSizeColumn);

                data.state = cursor.getInt(indexStateColumn);
                data.errorCode = cursor.getInt(indexErrorCodeColumn);
                data.file = cursor.getString(indexFileColumn);
                data.type = cursor.getInt(indexTypeColumn);

                data.groupType = cursor.getInt(indexGroupTypeColumn);
                data.isFolder = cursor.getInt(indexIsfolderColumn);
                data.isProcessed = cursor.getInt(indexIsprocessedColumn);
                data.encryptKey = cursor.getString(indexEncryptKeyColumn);
                data.totalBlocks = (long) cursor.getDouble(indexTotalBlocksColumn);

                data.blockKey = cursor.getString(indexBlockKeyColumn);
                data.originalFilePath = cursor.getString(indexOriginalFilePathColumn);
                data.filePathIvString = cursor.getString(indexFilePathIvStringColumn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BclDatabaseManager.closeCursor(db, cursor);
        }
        return data;
    }

    /**
     * Returns every row whose FIELD8, the column written from data.type, equals groupType; the
     * same filter deleteByGroup and getByGroupAndName use. Null on a null context, an empty list
     * when nothing matches.
     */
    public static ArrayList<BackupContent> getListByGroup(Context mContext, int groupType) {
        ArrayList<BackupContent> result = null;
        if (mContext == null) {
            return result;
        }

        Cursor cursor = null;
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        try {
            String sql = "select * from BackupContentList where FIELD8 = ? ";
            cursor = db.rawQuery(sql, new String[]{groupType + ""});
            if (cursor != null) {
                result = new ArrayList<BackupContent>();
                int indexIdColumn = cursor.getColumnIndex("FIELD1");
                int indexFileNameCoumn = cursor.getColumnIndex("FIELD2");
                int indexMimeTypeColumn = cursor.getColumnIndex("FIELD3");
                int indexSizeColumn = cursor.getColumnIndex("FIELD4");
                int indexStateColumn = cursor.getColumnIndex("FIELD5");
                int indexErrorCodeColumn = cursor.getColumnIndex("FIELD6");
                int indexFileColumn = cursor.getColumnIndex("FIELD7");
                int indexTypeColumn = cursor.getColumnIndex("FIELD8");
                int indexGroupTypeColumn = cursor.getColumnIndex("FIELD9");
                int indexIsfolderColumn = cursor.getColumnIndex("FIELD10");
                int indexIsprocessedColumn = cursor.getColumnIndex("FIELD11");
                int indexEncryptKeyColumn = cursor.getColumnIndex("FIELD12");
                int indexTotalBlocksColumn = cursor.getColumnIndex("FIELD13");
                int indexBlockKeyColumn = cursor.getColumnIndex("FIELD14");
                int indexOriginalFilePathColumn = cursor.getColumnIndex("FIELD15");
                int indexFilePathIvStringColumn = cursor.getColumnIndex("FIELD16");

                // A throw inside this loop leaves result holding the rows added before it, and
                // that partial list is returned.
                while (cursor.moveToNext()) {
                    BackupContent data = new BackupContent();

                    data.id = cursor.getInt(indexIdColumn);
                    data.fileName = cursor.getString(indexFileNameCoumn);
                    data.mimeType = cursor.getString(indexMimeTypeColumn);
                    data.size = cursor.getLong(indexSizeColumn);

                    data.state = cursor.getInt(indexStateColumn);
                    data.errorCode = cursor.getInt(indexErrorCodeColumn);
                    data.file = cursor.getString(indexFileColumn);
                    data.type = cursor.getInt(indexTypeColumn);

                    data.groupType = cursor.getInt(indexGroupTypeColumn);
                    data.isFolder = cursor.getInt(indexIsfolderColumn);
                    data.isProcessed = cursor.getInt(indexIsprocessedColumn);
                    data.encryptKey = cursor.getString(indexEncryptKeyColumn);
                    data.totalBlocks = (long) cursor.getDouble(indexTotalBlocksColumn);

                    data.blockKey = cursor.getString(indexBlockKeyColumn);
                    data.originalFilePath = cursor.getString(indexOriginalFilePathColumn);
                    data.filePathIvString = cursor.getString(indexFilePathIvStringColumn);

                    result.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BclDatabaseManager.closeCursor(db, cursor);
        }
        return result;
    }

    /**
     * Deletes every row whose FIELD2 equals filename and whose FIELD8 equals group. Returns true
     * only when at least one row was removed; no match or an exception leaves result at 0 and
     * gives false.
     */
    public static boolean deleteByNameAndGroup(Context mContext, String filename, int group) {
        int result = 0;
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        // Opened before the try, so the finally block always ends a transaction that was actually
        // begun.
        db.beginTransaction();
        try {
            result = db.delete("BackupContentList",
                    "FIELD2 = ? and FIELD8  = ? ", new String[]{filename, group + ""});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            BclDatabaseManager.closeCursor(db, null);
        }
        return result > 0 ? true : false;
    }

    /**
     * Runs the same delete with the same arguments and result rule as deleteByNameAndGroup, so a
     * change to one needs the same change in the other.
     */
    public static boolean removeByNameAndGroup(Context mContext, String filename, int group) {
        int result = 0;
        BclDatabaseManager.getInstance(mContext);
        SQLiteDatabase db = BclDatabaseManager.helper.getWritableDatabase();
        // As above, the transaction starts outside the try and is ended in finally on every path.
        db.beginTransaction();
        try {
            result = db.delete("BackupContentList",
                    "FIELD2 = ? and FIELD8  = ? ", new String[]{filename, group + ""});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            BclDatabaseManager.closeCursor(db, null);
        }
        // The count from db.delete is reduced to a boolean; two deleted rows and one deleted row
        // both give true.
        return result > 0 ? true : false;
    }
}
