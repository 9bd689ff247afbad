/*
 * Keeps local AES key records in the "localAesKey" table, each holding an ownerId, a secondOwnerId
 * and raw keyBytes. saveLocalAesKeys inserts a batch and logs each insert result through
 * FileLogger. deleteLocalAesKeys removes every key naming an id as either owner. countLocalAesKeys
 * counts the rows, and loadLocalAesKeysBySecondOwner returns the usable keys for one
 * secondOwnerId.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.local_crypto.LocalAesKey;
import ws.cysano.im.util.StringUtil;

public class LocalAesKeyDao {
	public static boolean saveLocalAesKeys(List<LocalAesKey> localAesKeys, Context context) {
		// A null or empty list returns false without opening the database. Otherwise the result is
		// true even when some inserts fail, and those failures show only in the log.
		if (localAesKeys != null && localAesKeys.size() != 0) {
			DatabaseSchema.getInstance(context);
			SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
			FileLogger.log("\n");
			// No transaction wraps the loop, so each insert stands alone, and a failure midway
			// leaves the earlier rows saved.
			for (LocalAesKey localAesKey : localAesKeys) {
				ContentValues values = new ContentValues();
				values.put("ownerId", localAesKey.ownerId);
				values.put("secondOwnerId", localAesKey.secondOwnerId);
				values.put("keyBytes", localAesKey.keyBytes);
				long id = database.insert("localAesKey", null, values);
				if (id != -1) {
					FileLogger.log(
							"success! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s",
							id, localAesKey.ownerId, localAesKey.secondOwnerId);
				} else {
					FileLogger.log(
							"failed ! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s",
							id, localAesKey.ownerId, localAesKey.secondOwnerId);
				}
			}
			DatabaseSchema.closeCursor(database, null);
			return true;
		}
		return false;
	}

	public static void deleteLocalAesKeys(String kid, Context context) {
		SQLiteDatabase database = DatabaseSchema.getInstance(context).getWritableDatabase();
		// The one id is bound twice, so rows match when it appears in either column.
		String sql = "delete from localAesKey where ownerId = ? or secondOwnerId = ? ";
		Object[] bindArgs = new String[] { kid, kid };
		database.execSQL(sql, bindArgs);
		DatabaseSchema.closeCursor(database, null);
	}

	// returns the number of rows, 0 when the table is empty
	public static int countLocalAesKeys(Context context) {
		SQLiteDatabase database = DatabaseSchema.getInstance(context).getWritableDatabase();
		String sql = new StringBuffer().append("select count(*) from localAesKey")
				.toString();
		Cursor cursor = database.rawQuery(sql, null);
		int ret = 0;
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		DatabaseSchema.closeCursor(database, cursor);
		return ret;
	}

	public static ArrayList<LocalAesKey> loadLocalAesKeysBySecondOwner(String SeconderOwnerId, Context context) {

		ArrayList<LocalAesKey> aes = new ArrayList<LocalAesKey>();

		DatabaseSchema.getInstance(context);
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
		String sql = new StringBuffer().append(
				"select * from localAesKey where secondOwnerId = ?").toString();
		Cursor cursor = database.rawQuery(sql,
				new String[] { SeconderOwnerId });

		// The count guard skips the loop on an empty result; moveToNext then walks from before the
		// first row through every match.
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {

				String ownerId = null;
				String secondOwnerId = null;
				byte[] KeyBytes = null;

				// The id column is read but its value is discarded.
				cursor.getInt(cursor
						.getColumnIndex("id"));
				ownerId = cursor.getString(cursor
						.getColumnIndex("ownerId"));
				secondOwnerId = cursor.getString(cursor
						.getColumnIndex("secondOwnerId"));
				KeyBytes = cursor.getBlob(cursor
						.getColumnIndex("keyBytes"));

				// Rows with an empty ownerId or null key bytes are dropped silently, while
				// secondOwnerId is copied whatever it holds.
				if (!StringUtil.isEmpty(ownerId) && KeyBytes != null) {
					LocalAesKey localKey = new LocalAesKey();
					localKey.ownerId = ownerId;
					localKey.secondOwnerId = secondOwnerId;
					localKey.keyBytes = KeyBytes;
					aes.add(localKey);
				}
			}
		}
		DatabaseSchema.closeCursor(database, cursor);
		return aes;
	}
}
