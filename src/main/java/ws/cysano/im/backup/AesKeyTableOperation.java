/*
 * Clears, bulk-inserts and reads rows of the aeskeytable table. Deletion and insertion use the
 * writable MsgCloudDatabase, and inserts run inside one transaction. Reading opens the database
 * file at a given path through DatabaseManager and builds one AesKeyEntry per row. Exceptions in
 * each method are logged through Logger rather than thrown.
 */
package ws.cysano.im.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

import ws.cysano.im.database.MsgCloudDatabase;
import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.model.block.table.AesKeyEntry;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;

public class AesKeyTableOperation {

	public static void deleteAllAesKeys() {
		// Called for its effect on the static instance field read on the next line.
		MsgCloudDatabase.getInstance();
		SQLiteDatabase liteDatabase = MsgCloudDatabase.instance.getWritableDatabase();
		try {
			// A null where clause deletes every row, and if an exception occurs it is only logged.
			liteDatabase.delete("aeskeytable", null, null);
		} catch (Exception e) {
			Logger.e("AesKeyTableOperation",
					"deleteAesKeyTable exception:" + e.getMessage());
		} finally {
			MsgCloudDatabase.closeCursor(liteDatabase, null);
		}
	}

	public static boolean insertAllAesKeys(ArrayList<AesKeyEntry> aesKeyEntrys) {
		// A null or empty list returns false without opening the database.
		if (aesKeyEntrys != null && (!aesKeyEntrys.isEmpty())) {
			MsgCloudDatabase.getInstance();
			SQLiteDatabase liteDatabase = MsgCloudDatabase.instance.getWritableDatabase();
			liteDatabase.beginTransaction();
			try {
				Iterator<AesKeyEntry> iterator = aesKeyEntrys.iterator();
				while (iterator.hasNext()) {
					ContentValues contentValues = new ContentValues();

					AesKeyEntry aesKeyEntry = iterator.next();
					contentValues.put("AESKey_field1", aesKeyEntry.value);
					contentValues
							.put("AESKey_field2", aesKeyEntry.keyType);
					contentValues
							.put("AESKey_field3", aesKeyEntry.keyData);
					contentValues.put("AESKey_field4",
							aesKeyEntry.altValue);
					contentValues.put("AESKey_field5",
							aesKeyEntry.valueFlag);
					contentValues.put("AESKey_field7",
							aesKeyEntry.status);
					// Rows are inserted one by one in a single transaction. An exception midway
					// rolls back the rows already inserted.
					liteDatabase.insert("aeskeytable", null,
							contentValues);
				}
				// Without this mark, endTransaction in the finally block rolls back every row
				// inserted above.
				liteDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.e("AesKeyTableOperation",
						"insertAllAesKey exception:" + e.getMessage());
				// The finally block still ends the transaction, and because it was never marked
				// successful, every insert from this call is rolled back.
				return false;
			} finally {
				liteDatabase.endTransaction();
				MsgCloudDatabase.closeCursor(liteDatabase, null);
			}
			// Returns true once the list is non-empty and no insert threw.
			return true;
		}
		return false;
	}

	public static ArrayList<AesKeyEntry> getAesKeys(String inDbPath) {

		ArrayList<AesKeyEntry> aesKeyEntrys = new ArrayList<AesKeyEntry>();
		// A missing file or a null database gives an empty list, and an exception partway through
		// returns the entries read before it.
		if (PrivateNumberUtils.fileExists(inDbPath)) {
			SQLiteDatabase database = DatabaseManager.getInstance()
					.getDatabase(inDbPath);
			if (database != null) {
				Cursor cursor = null;
				try {
					cursor = database.query("aeskeytable",
							null, null, null, null, null, null);
					// On an empty result the cursor counts as after the last row, so the loop body
					// never runs.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						AesKeyEntry aesKeyEntry = new AesKeyEntry();
						aesKeyEntry.readFromCursor(cursor);
						aesKeyEntrys.add(aesKeyEntry);
						cursor.moveToNext();
					}
				} catch (Exception e) {
					Logger.e("AesKeyTableOperation",
							"getIosAesKeyFromExternal exception:"
									+ e.getMessage());
				} finally {
					// Passes both the database and the cursor to DatabaseManager.closeCursor, even
					// when the query threw and the cursor is still null.
					DatabaseManager.closeCursor(database, cursor);
				}

			}
		}

		return aesKeyEntrys;
	}
}
