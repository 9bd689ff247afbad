/*
 * Stores photo file names in the passwordPhoto table of the friend database named by circleDbName,
 * and reads them back. savePhotos takes the next item id from getMaxItemId and, for each path,
 * inserts two rows that share that item id: one with field4 = 0 and one with field4 = 1.
 * getFileNames reads back only the field4 = 0 rows, so each saved photo is listed once. The two
 * max helpers each run their own aggregate query on the same table that savePhotos writes.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.util.Logger;

public class PasswordPhotoTable {

	/**
	 * Both arguments are bound as strings. An item id with no rows gives an empty list. The order
	 * of the names is whatever order the database returns.
	 */
	public static ArrayList<String> getFileNames(int itemId, Context context, String circleDbName) {
		ArrayList<String> fileNames = new ArrayList<String>();
		SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
		Cursor cursor = database.rawQuery(
				new StringBuffer().append("select * from ")
				.append("passwordPhoto").append(" where ")
				.append("passwordPhoto_field2").append(" = ? and ")
				.append("passwordPhoto_field4").append(" = ?  ")
				.toString()
				, new String[]{String.valueOf(itemId ), String.valueOf(0)});
		while (cursor.moveToNext()) {
			String fileName = cursor.getString(cursor.getColumnIndex("passwordPhoto_field7"));
			fileNames.add(fileName);
		}
		DatabaseManager.closeCursor(database, cursor);
		return fileNames;
	}


	/**
	 * Returns one more than the largest field2, so a largest value of 7 gives 8. The aggregate
	 * query yields a single row, so the loop body runs once. A null cursor returns 0, and an
	 * exception leaves the result at -1.
	 */
	private static final int getMaxItemId(Context context, String circleDbName) {
		int itemId = -1;
		SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
		String sql = "select max(passwordPhoto_field2) from passwordPhoto";
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			if (cursor == null) {
				return 0;
			}
			// next id after the current maximum
			while (cursor.moveToNext()) {
				itemId = cursor.getInt(0);
				++itemId;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("ExternalPMPasswordPhotoTableOperation", " queryPMPasswordPhotoItemMaxId == " + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(database, cursor);
		}
		return itemId;
	}

	/**
	 * Works the same way as getMaxItemId but on field1. A largest value of 5 gives 6, a null
	 * cursor gives 1, and an exception gives -1.
	 */
	private static final int getMaxPhotoId(Context context, String circleDbName) {
		int photoId = -1;
		SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
		String sql = "select max(passwordPhoto_field1) from passwordPhoto";
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			if (cursor == null) {
				return 1;
			}
			while (cursor.moveToNext()) {
				photoId = cursor.getInt(0);
				photoId++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("ExternalPMPasswordPhotoTableOperation", " queryPMPasswordPhotoItemMaxPhotoId == " + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(database, cursor);
		}
		return photoId;
	}

	public static int savePhotos(Context context, String accountId, ArrayList<String> paths, String circleDbName) {
		// When this is -1, the check inside the loop skips every path, nothing is inserted and -1
		// is returned.
		int maxItemId = getMaxItemId(context, circleDbName);
		final SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
		database.beginTransaction();
		for (String path : paths) {
			if (maxItemId != -1) {
				File file = new File(path);
				// The photo id is queried again for every path because each path uses two
				// consecutive ids. For example, a largest field1 of 5 gives rows 6 and 7 for the
				// first path, and the next query then starts after those.
				int maxPhotoId = getMaxPhotoId(context, circleDbName);
				ContentValues map = new ContentValues();
				map.put("passwordPhoto_field1", maxPhotoId);
				map.put("passwordPhoto_field2", maxItemId);
				map.put("passwordPhoto_field3", accountId);
				map.put("passwordPhoto_field4", 0);
				// Only the last segment of the path is stored; the directory part is dropped.
				map.put("passwordPhoto_field7", file.getName());
				database.insert("passwordPhoto", null, map);

				// The same ContentValues is reused with every key overwritten, so the second row
				// differs only in its photo id and in field4 = 1.
				map.put("passwordPhoto_field1", maxPhotoId + 1);
				map.put("passwordPhoto_field2", maxItemId);
				map.put("passwordPhoto_field3", accountId);
				map.put("passwordPhoto_field4", 1);
				map.put("passwordPhoto_field7", file.getName());
				database.insert("passwordPhoto", null, map);
			}
		}
		try {
			database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			database.endTransaction();
			DatabaseManager.closeCursor(database,null);
		}
		// This is the item id shared by every row written in this call, and the value a caller
		// passes to getFileNames.
		return maxItemId;
	}
}
