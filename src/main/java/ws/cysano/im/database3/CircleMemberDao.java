/*
 * Stores and reads members of a circle in the SQLite table "circlemember". Rows hold cId, kId,
 * data1, data2 and an integer data3 that only updateData3 writes. Writers take cId, kId and data1
 * as longs and store them as decimal strings. Readers build GroupProfile objects, mapping cId to
 * circleId, kId to kexinId, data1 to userId and data2 to name. Most methods first call
 * DatabaseManager.getInstance(context) so the shared helper exists, but the three single-row
 * finders assume an earlier call already did; exceptions inside the database work are printed and
 * swallowed, not thrown.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.notify.GroupProfile;

/**
 * Static helpers over the "circlemember" table. Every method opens the database through
 * DatabaseManager.helper and hands it, with any cursor, to DatabaseManager.closeCursor in a finally
 * block, so callers never hold a connection.
 */
public class CircleMemberDao {

    /**
     * add a new member
     */

    public static boolean addMember(long tempId, long kId, long teleNumber, String name, Context context) {
        // A null context returns false before touching the database; any other call returns true
        // even if the insert throws, because the exception is only printed.
        if (context == null) {
            return false;
        }
        // Called only for its side effect of making sure DatabaseManager.helper is initialised;
        // the returned instance is not used.
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        try {
            // Numbers are written as decimal strings, e.g. tempId 42 is stored as "42", and
            // lookups bind their arguments the same way.
            cv.put("cId", tempId + "");
            cv.put("kId", kId + "");
            cv.put("data1", teleNumber + "");
            cv.put("data2", name);
            db.insert("circlemember", null, cv);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }

    /**
     * find a member via data1
     */

    public static GroupProfile findByData1(long data1, Context context) {
        GroupProfile profile = null;
        Cursor cursor = null;

        // Uses DatabaseManager.helper without calling getInstance, so the helper must already have
        // been initialised by earlier code; the context argument is not read.
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();

        try {
            cursor = db.query("circlemember", null, "data1 = ?",
                    new String[]{data1 + ""}, null, null, null);

            // Only the first matching row is read, and any others with the same data1 are ignored.
            // An empty result or a query exception leaves the return value null.
            if (cursor != null && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    profile = new GroupProfile();
                    int columnIndex = cursor.getColumnIndex("kId");
                    profile.kexinId = cursor.getLong(columnIndex);
                    // userId is copied from the argument rather than the row, since the where
                    // clause already fixes it to that value.
                    profile.userId = data1;
                    columnIndex = cursor.getColumnIndex("data2");
                    profile.name = cursor.getString(columnIndex);
                }
            } else {
                profile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return profile;
    }

    /**
     * find a member via kId
     */
    public static GroupProfile findByKId(long kId, Context context) {
        GroupProfile profile = null;
        Cursor cursor = null;
        // Same precondition as findByData1: the helper must already be initialised, and the
        // context is not read.
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();

        try {
            cursor = db.query("circlemember", null, "kId = ?",
                    new String[]{kId + ""}, null, null, null);
            // Fills kexinId, userId and name all from the first matching row, and returns null
            // when no row has this kId.
            if (cursor != null && cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    profile = new GroupProfile();
                    int columnIndex = cursor.getColumnIndex("kId");
                    profile.kexinId = cursor.getLong(columnIndex);
                    columnIndex = cursor.getColumnIndex("data1");
                    profile.userId = cursor.getLong(columnIndex);
                    columnIndex = cursor.getColumnIndex("data2");
                    profile.name = cursor.getString(columnIndex);
                }
            } else {
                profile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }

        return profile;
    }

    /**
     * find a member via cId and data1
     */
    public static GroupProfile findByCIdAndData1(long tmpId, long telNumber, Context context) {
        GroupProfile profile = null;
        Cursor cursor = null;
        // Also relies on an already initialised helper, since getInstance is not called here.
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        try {
            // Both cId and data1 must match, so one data1 value can appear in several circles
            // without those rows being confused here.
            cursor = db.query("circlemember", null,
                    "cId = ? and data1 = ?",
                    new String[]{tmpId + "", telNumber + ""}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    // Returning early still runs the finally block, so the cursor and database are
                    // closed on the empty path too.
                    return profile;
                }

                if (cursor.moveToFirst()) {
                    profile = new GroupProfile();
                    // circleId and userId come from the arguments; only kId and data2 are read
                    // from the row.
                    profile.circleId = tmpId;
                    int columnIndex = cursor.getColumnIndex("kId");
                    profile.kexinId = cursor.getLong(columnIndex);
                    profile.userId = telNumber;
                    columnIndex = cursor.getColumnIndex("data2");
                    profile.name = cursor.getString(columnIndex);
                }
            } else {
                profile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return profile;
    }

    /**
     * Sets data2 on rows whose cId equals tmpId and whose kId equals telNumber, the placeholders
     * being bound in that order. It returns false only for a null context, otherwise true whether
     * or not any row changed.
     */
    public static boolean updateData2(long tmpId, long telNumber, String newData2, Context context) {
        if (context == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("data2", newData2);
        StringBuffer whereSql = new StringBuffer();
        whereSql.append("cId").append("  = ? and ").append("kId")
                .append("  = ? ");
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        try {
            // endTransaction in the finally block commits only if setTransactionSuccessful was
            // reached, so an exception from update leaves the table unchanged.
            db.beginTransaction();
            db.update("circlemember", cv, whereSql.toString(), new String[]{tmpId + "", telNumber + ""});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction runs before closeCursor so the transaction is finished before the
            // database is handed back.
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
        return true;
    }

    /**
     * Writes status into data3 for every row with the given kId, across all circles, inside a
     * transaction like updateData2.
     */
    public static boolean updateData3(int status, long kId, Context context) {
        if (context == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("data3", status);
        StringBuffer whereSql = new StringBuffer();
        whereSql.append("kId").append(" = ?");
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.update("circlemember", cv, whereSql.toString(), new String[]{String.valueOf(kId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
        return true;
    }

    /**
     * Removes the rows matching both circle id and data1; when nothing matches, nothing is deleted
     * and true is still returned.
     */
    public static boolean deleteMember(long tmpId, long tel, Context context) {
        if (context == null) {
            return false;
        }
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        StringBuffer whereSql = new StringBuffer();
        try {
            whereSql.append("cId").append("  = ? and ").append("data1")
                    .append(" =?");
            db.delete("circlemember", whereSql.toString(), new String[]{String.valueOf(tmpId), String.valueOf(tel)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }

    /**
     * Deletes every member of each listed circle in one statement; an exception while building or
     * running it is printed and true is still returned.
     */
    public static boolean deleteMembers(List<Long> tmpIdList, Context context) {
        if (context == null) {
            return false;
        }

        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();

        StringBuffer whereSql = new StringBuffer();
        try {
            String[] args = new String[tmpIdList.size()];
            // Builds one placeholder per id, e.g. ids [5, 7] give "cId in(?,?)" with args {"5",
            // "7"}.
            whereSql.append("cId").append(" in(");
            for (int i = 0; i < tmpIdList.size(); i++) {
                // Only the last placeholder gets no trailing comma, which keeps the list valid.
                if (i < tmpIdList.size() - 1) {
                    whereSql.append("?,");
                } else {
                    whereSql.append("?");
                }
                args[i] = tmpIdList.get(i) + "";
            }
            whereSql.append(")");
            db.delete("circlemember", whereSql.toString(), args);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
        return true;
    }

    public static boolean deleteAll(Context context) {
        if (context == null) {
            return false;
        }

        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        try {
            // A null where clause with null args deletes every row in the table, for all circles.
            db.delete("circlemember", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
        return true;
    }

    /**
     * get the data1 values of all the members of the given circle
     */
    public static long[] getData1Array(long tmpId, Context context) {
        long values[] = null;

        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        StringBuffer whereSql = new StringBuffer();
        Cursor cursor = null;
        whereSql.append("cId").append("  = ?");
        try {
            cursor = db.query("circlemember", null, whereSql.toString(),
                    new String[]{String.valueOf(tmpId)}, null, null, null);

            // Each row's data1 is read by absolute position, e.g. three rows give an array of
            // length 3 in cursor order.
            if (cursor != null && cursor.getCount() > 0) {
                values = new long[cursor.getCount()];
                int index = cursor.getColumnIndex("data1");
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    values[i] = cursor.getLong(index);
                }
            } else {
                // No rows, a null cursor or a query exception all yield an empty array, so a value
                // returned from here is never null.
                values = new long[0];
            }

        } catch (Exception e) {
            e.printStackTrace();
            values = new long[0];
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }

        return values;
    }

    public static List<Long> getData1List(long tmpId, Context context) {
        // Stays null when the cursor is null or an exception occurs before the list is created;
        // otherwise the list is returned, empty when the circle has no members.
        List<Long> values = null;
        Cursor cursor = null;
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        StringBuffer whereSql = new StringBuffer();
        whereSql.append("cId").append("  = ?");
        try {
            cursor = db.query("circlemember", null, whereSql.toString(),
                    new String[]{String.valueOf(tmpId)}, null, null, null);

            if (cursor != null) {
                values = new ArrayList<Long>();
                int index = cursor.getColumnIndex("data1");
                // A fresh cursor sits before the first row, so moveToNext visits every row once,
                // including the first.
                while (cursor.moveToNext()) {
                    Long tmp = cursor.getLong(index);
                    values.add(tmp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return values;
    }

    public final static int countByCId(long tempId, Context context) {
        int num = 0;
        Cursor cursor = null;
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        StringBuffer whereSql = new StringBuffer();
        whereSql.append("cId").append("  = ?");
        try {
            cursor = db.query("circlemember", null, whereSql.toString(),
                    new String[]{String.valueOf(tempId)}, null, null, null);

            if (cursor != null) {
                // moveToNext succeeds only when at least one row exists, so an empty circle keeps
                // num at 0; otherwise num is the full row count, e.g. 4 members give 4.
                if (cursor.moveToNext()) {
                    num = cursor.getCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return num;
    }

    /**
     * get all the members by Circle Id
     */
    public static ArrayList<GroupProfile> getMembersByCId(long tempId, Context context) {
        Cursor cursor = null;
        // A null context returns null; otherwise the result is a list, empty when the circle has
        // no rows or the query fails.
        if (context == null) {
            return null;
        }
        ArrayList<GroupProfile> members = new ArrayList<GroupProfile>();
        DatabaseManager.getInstance(context);
        SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
        StringBuffer whereSql = new StringBuffer();
        whereSql.append("cId").append("  = ?");
        try {
            cursor = db.query("circlemember", null, whereSql.toString(),
                    new String[]{String.valueOf(tempId)}, null, null, null);
            if (cursor != null) {
                // Column indexes are looked up once and reused for every row; "id" fills
                // profile.id, which the single-row finders never set.
                int idIndex = cursor.getColumnIndex("id");
                int tempIdIndex = cursor.getColumnIndex("cId");
                int kidIndex = cursor.getColumnIndex("kId");
                int telNumberIndex = cursor.getColumnIndex("data1");
                int data2Index = cursor.getColumnIndex("data2");
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    GroupProfile profile = new GroupProfile();
                    profile.id = cursor.getInt(idIndex);
                    profile.circleId = cursor.getLong(tempIdIndex);
                    profile.kexinId = cursor.getLong(kidIndex);
                    profile.userId = cursor.getLong(telNumberIndex);
                    profile.name = cursor.getString(data2Index);
                    members.add(profile);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return members;
    }
}
