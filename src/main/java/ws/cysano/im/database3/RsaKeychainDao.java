/*
 * Keeps one or more key blobs per user in the rsaKeychain table, with the key's version stored in
 * the authorityId column. saveKey and saveRecommendedKey only insert and never replace, so a user
 * can collect several rows; saveRecommendedKey also tags its row with data1 = "recommended".
 * countKeys reports how many rows a user has, deleteKey removes all of them, and loadAllKeys folds
 * every row into a map keyed by userId.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import ws.cysano.im.model.crypto2.StoredKey;
import ws.cysano.im.util.StringUtil;

/**
 * Table operations
 * 
 */
public class RsaKeychainDao {

  /**
   * Save a RSA key.
   */
  public static boolean saveKey(String userId, StoredKey publicKey,
      Context context) {
    // Returns true only when userId is non-empty, the key and context are non-null, and insert
    // returned a row id rather than -1.
    boolean flag = false;
    if ((StringUtil.isEmpty(userId) == false) && (publicKey != null)
        && (context != null)) {
      ContentValues cv = new ContentValues();
      cv.put("userId", userId);
      cv.put("keyBytes", publicKey.data);
      // loadAllKeys reads this column back into StoredKey.version.
      cv.put("authorityId", publicKey.version);
      SQLiteDatabase sqLiteDatabase = DatabaseSchema.getInstance(context)
          .getWritableDatabase();
      long insertId = sqLiteDatabase.insert("rsaKeychain", null, cv);
      DatabaseSchema.closeCursor(sqLiteDatabase, null);
      if (insertId != -1) {
        flag = true;
      }
    }
    return flag;
  }

  public static void deleteKey(String userId, Context context) {
    SQLiteDatabase sqLiteDatabase = DatabaseSchema.getInstance(context)
        .getWritableDatabase();
    // Removes every row for the user, recommended ones included.
    sqLiteDatabase.delete("rsaKeychain", "userId = ?", new String[] { userId });
    DatabaseSchema.closeCursor(sqLiteDatabase, null);
  }

  public static HashMap<String, StoredKey> loadAllKeys(Context context) {
    DatabaseSchema databaseSchema = DatabaseSchema.getInstance(context);
    SQLiteDatabase sqLiteDatabase = databaseSchema.getWritableDatabase();
    String query = "select * from " + "rsaKeychain";

    StringBuffer queryStringBuffer = new StringBuffer();
    queryStringBuffer.append(query);
    String queryString = queryStringBuffer.toString();

    Cursor cursor = sqLiteDatabase.rawQuery(queryString, null);
    HashMap<String, StoredKey> keys = new HashMap<String, StoredKey>();
    if (cursor.getCount() > 0) {
      // Rows with an empty userId or a null blob are skipped. The query has no ORDER BY, so when a
      // user has several rows the later row in cursor order replaces the earlier one in the map.
      // data1 is not read, so a recommended key looks the same as any other here.
      while (cursor.moveToNext()) {
        String userId = cursor.getString(cursor.getColumnIndex("userId"));
        int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
        byte[] keyBytes = cursor.getBlob(cursor.getColumnIndex("keyBytes"));
        if ((StringUtil.isEmpty(userId) == false) && (keyBytes != null)) {
          StoredKey publicKey = new StoredKey();
          publicKey.version = authorityId;
          publicKey.data = keyBytes;
          keys.put(userId, publicKey);
        }
      }
    }
    DatabaseSchema.closeCursor(sqLiteDatabase, cursor);
    return keys;
  }

  public static int countKeys(String userId, Context context) {
    DatabaseSchema databaseSchema = DatabaseSchema.getInstance(context);
    SQLiteDatabase sqLiteDatabase = databaseSchema.getWritableDatabase();
    String query = "select count(*) from " + "rsaKeychain where userId = ? ";

    StringBuffer queryStringBuffer = new StringBuffer();
    queryStringBuffer.append(query);
    String queryString = queryStringBuffer.toString();

    Cursor cursor = sqLiteDatabase.rawQuery(queryString, new String[] { userId });
    int count = 0;
    // count(*) yields one row, and moveToFirst only guards the read; a user with no rows gives 0.
    if (cursor.moveToFirst()) {
      count = cursor.getInt(0);
    }
    DatabaseSchema.closeCursor(sqLiteDatabase, cursor);
    return count;
  }

  /**
   * Inserts the same columns as saveKey plus the data1 tag. The insert result is not checked and
   * nothing is returned, so a failed insert goes unnoticed by the caller.
   */
  public static void saveRecommendedKey(String userId, StoredKey publicKey, Context context) {
    if (!StringUtil.isEmpty(userId) && publicKey != null && context != null ) {
      ContentValues cv = new ContentValues();
      cv.put("userId", userId);
      cv.put("keyBytes", publicKey.data);
      cv.put("authorityId", publicKey.version);
      cv.put("data1", "recommended");
      SQLiteDatabase sqLiteDatabase = DatabaseSchema.getInstance(context)
          .getWritableDatabase();
      sqLiteDatabase.insert("rsaKeychain", null, cv);
      DatabaseSchema.closeCursor(sqLiteDatabase, null);
    }
  }
}
