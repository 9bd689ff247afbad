/*
 * Stores and reads rows of the failedloginlogs table, mapping UpdateEntry fields onto its columns.
 * saveFailedLogin inserts a row and returns its id, which updateLoginLocation later uses to attach
 * a GeoPoint; getFailedLogins reads every row back and clearFailedLogins empties the table. Image
 * paths go through PathUtil.toExternalPath on write and toAppPath on read, so the stored form and
 * the in-memory form of a path differ.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.geo.GeoPoint;
import ws.cysano.im.model.update.UpdateEntry;
import ws.cysano.im.util.PathUtil;

public class FailedLoginTable {
	/**
	 * Returns -1 for null input, the same value SQLiteDatabase.insert returns when the insert
	 * fails, so callers can test one value before passing the id to updateLoginLocation.
	 */
	public static long saveFailedLogin(UpdateEntry loginLog, Context context) {
		if (loginLog == null || context == null) {
			return -1;
		} else {
			ContentValues cv = new ContentValues();
			cv.put("failedPassword", loginLog.version);
			cv.put("userFaceImage", PathUtil.toExternalPath(loginLog.url));
			cv.put("loginTime", loginLog.channel);
			cv.put("data1", loginLog.name);
			
			// Called so that DatabaseSchema.helper can be read on the next line; the returned
			// instance itself is not used.
			DatabaseSchema.getInstance(context);
			SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
			long id = database.insert("failedloginlogs", null, cv);
			DatabaseSchema.closeCursor(database, null);
			return id;
		}
	}
	
	public static void updateLoginLocation(GeoPoint g, long id) {
		DatabaseSchema.getInstance();
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Stored as g.toString(); getFailedLogins rebuilds it with the GeoPoint(String)
		// constructor, so both forms must stay compatible.
		cv.put("location", g.toString());
		StringBuffer sb = new StringBuffer();
		sb.append("id");
		sb.append(" = ?");
		
		database.update("failedloginlogs", cv, sb.toString(),
				new String[] { id + "" });
		DatabaseSchema.closeCursor(database, null);
	}
	
	public static boolean clearFailedLogins(Context context) {
        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        int row = database.delete("failedloginlogs", null, null);
        DatabaseSchema.closeCursor(database, null);
        // False when the table was already empty, because no rows were deleted.
        return (row > 0) ? true : false;
    }
	
	public static ArrayList<UpdateEntry> getFailedLogins(Context context) {
        ArrayList<UpdateEntry> firstList = new ArrayList<UpdateEntry>();
        DatabaseSchema.getInstance(context);
        SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
        String sql = "select * from failedloginlogs order by loginTime desc";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
        	UpdateEntry entry = new UpdateEntry();
            // Each column goes back to the field it was saved from: failedPassword to version,
            // userFaceImage to url, loginTime to channel and data1 to name.
            entry.version = cursor.getString(cursor.getColumnIndex("failedPassword"));
            entry.url = PathUtil.toAppPath(cursor.getString(cursor.getColumnIndex(
                    "userFaceImage")));
            entry.channel = cursor.getString(cursor.getColumnIndex("loginTime"));
            entry.location = new GeoPoint(cursor.getString(cursor.getColumnIndex("location")));
            entry.name = cursor.getString(cursor.getColumnIndex("data1"));
            firstList.add(entry);
        }
        DatabaseSchema.closeCursor(database, cursor);
        return firstList;
    }
}
