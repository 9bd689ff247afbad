/*
 * Records successful logins with usage counters in the successloginlogs table, mapping UsageStats
 * fields onto its columns. saveSuccessLogin inserts a row and returns its id, updateLoginLocation
 * attaches a GeoPoint to that id, and updateSuccessLogin and incrementLoginCounter later change
 * the counters of the row whose id is held in UsageStats.userId. getSuccessLogins reads one
 * authority's rows back, optionally filtered by loginTime, and deleteSuccessLoginsByAuthority
 * removes them.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.geo.GeoPoint;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.util.PathUtil;

public class SuccessLoginTable {
	/**
	 * Returns 0 for null input, unlike the -1 that SQLiteDatabase.insert gives on failure.
	 */
	public static long saveSuccessLogin(UsageStats loginLog, Context context) {
		if (loginLog == null || context == null) {
			return 0;
		} else {
			ContentValues cv = new ContentValues();
			cv.put("messageSendNum", loginLog.messageSendNum);
			cv.put("photoSendNum", loginLog.photoSendNum);
			cv.put("photoReceiveNum", loginLog.photoReceiveNum);
			// dataReceive and dataSend are stored as text and parsed back with Long.parseLong in
			// getSuccessLogins.
			cv.put("dataReceive", loginLog.dataReceive + "");
			cv.put("dataSend", loginLog.dataSend + "");
			cv.put("phoneCallTime", loginLog.phoneCallTime);
			// accountName goes to userFaceImage, deviceId to loginTime, callCount to
			// isMainPassword and smsCount to authorityId; getSuccessLogins reverses each mapping.
			cv.put("userFaceImage", PathUtil.toExternalPath(loginLog.accountName));
			cv.put("loginTime", loginLog.deviceId);
			cv.put("isMainPassword", loginLog.callCount);
			cv.put("authorityId",
					loginLog.smsCount);
			DatabaseSchema.getInstance(context);
			SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
			long id = database.insert("successloginlogs", null, cv);
			DatabaseSchema.closeCursor(database, null);
			return id;
		}
	}
	
	public static void updateLoginLocation(GeoPoint g, long id) {
		DatabaseSchema.getInstance();
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Uses the string form that getSuccessLogins passes back to new GeoPoint(String).
		cv.put("location", g.toString());
		StringBuffer sb = new StringBuffer();
		sb.append("id");
		sb.append(" = ?");
		
		database.update("successloginlogs", cv, sb.toString(),
				new String[] { id + "" });
		DatabaseSchema.closeCursor(database, null);
	}
	
	public static boolean deleteSuccessLoginsByAuthority(int id, Context context) {
		DatabaseSchema db = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = db.getWritableDatabase();
        int row = database.delete("successloginlogs", "authorityId = ? ", new String[] {id +""});
        DatabaseSchema.closeCursor(database, null);
        // False when no row had this authorityId.
        return (row > 0) ? true : false;
	}
	
	public static ArrayList<UsageStats> getSuccessLogins(Context context,
			int authorityId, String time) {
		ArrayList<UsageStats> firstList = new ArrayList<UsageStats>();
		DatabaseSchema.getInstance(context);
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
		String sql = "select * from successloginlogs where authorityId ";
		sql = sql + "= ? ";
		String[] args = new String[] { String.valueOf(authorityId) };
		// For authorityId 3 and time "05" the query becomes "... where authorityId = ?  and
		// loginTime LIKE ? order by loginTime desc" with arguments {"3", "%05%"}, matching any
		// loginTime that contains that text.
		if (time != null) {
			// the time filter is bound as an argument rather than pasted into the SQL
			sql = sql + " and loginTime LIKE ? ";
			args = new String[] { String.valueOf(authorityId), "%" + time + "%" };
		}
		sql = sql + "order by loginTime desc";
		
		Cursor cursor = database.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			UsageStats u = new UsageStats();
			u.messageSendNum = cursor
					.getInt(cursor
							.getColumnIndex("messageSendNum"));
			u.photoSendNum = cursor
					.getInt(cursor
							.getColumnIndex("photoSendNum"));
			u.photoReceiveNum = cursor
					.getInt(cursor
							.getColumnIndex("photoReceiveNum"));
			// Throws NumberFormatException if the stored text is not a whole number.
			u.dataReceive = Long
					.parseLong(cursor.getString(cursor
							.getColumnIndex("dataReceive")));
			u.dataSend = Long
					.parseLong(cursor.getString(cursor
							.getColumnIndex("dataSend")));
			u.phoneCallTime = cursor.getDouble(cursor
					.getColumnIndex("phoneCallTime"));
			u.accountName = PathUtil.toAppPath(cursor.getString(cursor
                    .getColumnIndex("userFaceImage")));
			u.deviceId = cursor.getString(cursor
					.getColumnIndex("loginTime"));
			u.location = new GeoPoint(cursor.getString(cursor
					.getColumnIndex("location")));
			u.callCount = cursor
					.getInt(cursor
							.getColumnIndex("isMainPassword"));
			u.smsCount = cursor
					.getInt(cursor
							.getColumnIndex("authorityId"));
			firstList.add(u);
		}
		DatabaseSchema.closeCursor(database, cursor);
		return firstList;
	}
	
	/**
	 * Only the counter columns are rewritten for the row loginLog.userId. loginTime, location, image
	 * and authorityId keep their values. Always returns true.
	 */
	public static boolean updateSuccessLogin(UsageStats loginLog, Context context) {
        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("messageSendNum", loginLog.messageSendNum);
        cv.put("photoSendNum", loginLog.photoSendNum);
        cv.put("photoReceiveNum", loginLog.photoReceiveNum);
        cv.put("dataReceive", loginLog.dataReceive + "");
        cv.put("dataSend", loginLog.dataSend + "");
        cv.put("phoneCallTime", loginLog.phoneCallTime);

        database.update("successloginlogs", cv, "id = ? ", new String[] { loginLog.userId + "" });
        return true;
    }
	
	public static void incrementLoginCounter(int value, String column, Context context) {
		AppDataManager appDataMgr = AppDataManager.peekInstance();
		UsageStats curr_stats = appDataMgr.getGroupSession();
		int authority_id = appDataMgr.getCurrentUserId();
		
		String sql = "";
		
		DatabaseSchema db = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = db.getWritableDatabase();
		
		StringBuffer sb = new StringBuffer();
		// column is pasted into the SQL as an identifier, since only values can be bound, so it
		// must name a numeric column of successloginlogs. For column messageSendNum and value 1
		// the statement is "update successloginlogs set messageSendNum = messageSendNum+1  where
		// id = ? and authorityId = ?"; a negative value lowers the counter.
		sql = sql + column + " = " + column + "+" + value;
		sb.append("update "); sb.append("successloginlogs");
		sb.append(" set ").append(sql + "  " + "where id = ? " + "and ");
		sb.append("authorityId = ?");
		// Only the row whose id is the current group session's userId and whose authorityId is the
		// current user changes; if either differs, nothing is updated.
		database.execSQL(sb.toString(), new String[] {curr_stats.userId + "", authority_id + ""});
		
		DatabaseSchema.closeCursor(database, null);
		
	}
}
