/*
 * Persists transfer tasks as opaque byte blobs in the "transferTask" table, tagged "upload" or
 * "download" and grouped by an authority id. Each row also carries the message id as text in
 * msgId, which updateTaskBytes and deleteTask use to find it. Each row also has a data1 status,
 * set to 1 on insert, and queryTasks returns the row only while data1 is 1. The public methods
 * pass a null Context to DatabaseSchema.getInstance. Every write method returns true without
 * checking the insert, update or delete result.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.util.Logger;

public class TransferTaskDao {
    //write upload task to DB
    public static boolean insertUploadTask(long msgId, int authorityid, byte[] data) {
        return insertTask(msgId, authorityid, "upload", data, null);
    }

    public static boolean insertDownloadTask(long msgId, int authorityid, byte[] data) {
        return insertTask(msgId, authorityid, "download", data, null);
    }

    private static boolean insertTask(long msgId, int authorityid, String type, byte[] data, final Context context) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        // msgId is stored as decimal text, the same form updateTaskBytes and deleteTask pass as
        // where arguments.
        values.put("msgId", String.valueOf(msgId));
        values.put("authorityId", authorityid);
        values.put("taskBytes", data);
        // data1 = 1 is the status queryTasks requires; rows with any other data1 are skipped.
        values.put("data1", 1);

        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        db.insert("transferTask", null, values);
        DatabaseSchema.closeCursor(db, null);

        return true;
    }

    public static ArrayList<byte[]> loadTasks(int authorityid) {
        return queryTasks(authorityid, "upload", null);
    }

    public static ArrayList<byte[]> getDownloadTasks(int authorityid) {
        return queryTasks(authorityid, "download", null);
    }

    private static ArrayList<byte[]> queryTasks(int authorityid, String type, final Context context) {
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        String sql = "select * from transferTask where type = ? and authorityId = ?";
        String params[] = new String[]{type, String.valueOf(authorityid)};

        Cursor cursor = db.rawQuery(sql, params);
        ArrayList<byte[]> blobArray = new ArrayList<byte[]>();
        // Rows with a null blob or a status other than 1 are skipped, and the result is an empty
        // list when nothing matches.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                byte[] blob = cursor.getBlob(cursor.getColumnIndex("taskBytes"));
                int status = cursor.getInt(cursor.getColumnIndex("data1"));
                if (blob != null && status == 1) {
                    blobArray.add(blob);
                }
            }
        }
        DatabaseSchema.closeCursor(db, cursor);
        Logger.debug("readTasks", type + ": " + blobArray.size());
        return blobArray;
    }

    /**
     * id is matched against msgId, so every row for that message, upload or download, gets the new
     * bytes.
     */
    public static boolean updateTaskBytes(long id, byte[] taskBytes) {
        ContentValues values = new ContentValues();
        values.put("taskBytes", taskBytes);

        SQLiteDatabase db = DatabaseSchema.getInstance(null).getWritableDatabase();
        String whereArgs[] = new String[]{String.valueOf(id)};
        db.update("transferTask",
                values, "msgId = ?", whereArgs);

        return true;
    }

    /**
     * Removes every row whose msgId matches, of either type.
     */
    public static boolean deleteTask(long id) {
        SQLiteDatabase db = DatabaseSchema.getInstance(null).getWritableDatabase();
        String deleteSql = "delete from transferTask where msgId = ?";
        String args[] = new String[]{String.valueOf(id)};
        db.execSQL(deleteSql, args);

        DatabaseSchema.closeCursor(db, null);
        return true;
    }

    /**
     * Clears both upload and download tasks for the authority id.
     */
    public static boolean deleteTasks(int authorityid) {
        SQLiteDatabase db = DatabaseSchema.getInstance(null).getWritableDatabase();
        String deleteSql = "delete from transferTask where authorityId = ?";
        String args[] = new String[]{String.valueOf(authorityid)};
        db.execSQL(deleteSql, args);

        DatabaseSchema.closeCursor(db, null);
        return true;
    }
}
