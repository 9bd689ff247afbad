/*
 * Counts, deletes and inserts rows of the rsaKeychain table, keyed by a user id, in the database
 * that DatabaseManager returns for the given cipher path. Each method opens that database, runs
 * one statement and hands the database to DatabaseManager.closeCursor.
 */
package ws.cysano.im.database.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.model.crypto2.StoredKey;
import ws.cysano.im.util.StringUtil;

public class RsaKeychainTable
{

    public static int countKeys(String kexinId, Context context, String cipherPathName)
    {
        // DatabaseSchema.getInstance is called with the context before the circle database is
        // fetched; its return value is discarded.
        DatabaseSchema.getInstance(context);
        SQLiteDatabase chatDatabase = DatabaseManager.getInstance().getCircleDatabase(cipherPathName);
        StringBuffer sb = new StringBuffer();
        sb.append("select count(*) from rsaKeychain where userId = ? ");
        Cursor cursor = chatDatabase.rawQuery(sb.toString(), new String[] { kexinId });

        int num = 0;
        // Returns 0 when the cursor yields no row.
        if (cursor.moveToFirst())
        {
            num = cursor.getInt(0);
        }
        DatabaseManager.closeCursor(chatDatabase, cursor);

        return num;
    }

    /**
     * Removes every key stored for ownerId and reports no result.
     */
    public static void deleteKeys(String ownerId, Context context, String cipherPathName)
    {
        DatabaseSchema.getInstance(context);
        SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(cipherPathName);
        db.delete("rsaKeychain", "userId = ?", new String[] { ownerId });
        DatabaseManager.closeCursor(db, null);
    }

    public static boolean insertKey(String ownerId, StoredKey key, Context context, String cipherPathName)
    {
        boolean resultSuccess = false;

        // An empty owner id, a null key or a null context returns false without opening the
        // database.
        if (!StringUtil.isEmpty(ownerId) && key != null && context != null)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("userId", ownerId);
            // The key's data goes to keyBytes and its version to authorityId.
            contentValues.put("keyBytes", key.data);
            contentValues.put("authorityId", key.version);
            SQLiteDatabase chatDatabase = DatabaseManager.getInstance().getCircleDatabase(cipherPathName);
            long ret = chatDatabase.insert("rsaKeychain", null, contentValues);
            DatabaseManager.closeCursor(chatDatabase, null);
            // SQLiteDatabase.insert returns -1 on error, so only a real row id counts as success.
            if (ret != -1)
            {
                resultSuccess = true;
            }
        }
        return resultSuccess;
    }

}
