/*
 * Copies circle data from an external database into a circle database. Each of the three load
 * methods reads every row of one table through DatabaseManager.getDatabase and builds a Circle or
 * GroupProfile from each row. The two save methods insert such lists row by row through
 * getCircleDatabase. The loaders return null when no database handle is available and an empty
 * list for an empty table. Only cursors are closed here, so database handles stay cached in
 * DatabaseManager until its closeAll, and repeated calls for one path reuse one connection.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.util.StringUtil;

/**
 * Reads the circle tables (circlelist, circledata, chattempcircle) of an external database
 * and writes circles and circle members into the circle database.
 */
public class CircleTable {
	/**
	 * Reads every circlelist row into a Circle. The name is decrypted with that row's group type,
	 * an empty string is passed as the fifth constructor argument, and isHidden is set to 0.
	 */
	public static ArrayList<Circle> loadFriendCircles(String dbPath) {
		ArrayList<Circle> circleList = null;
		
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(dbPath);
		if(database == null) {
			return null;
		}
		
		Cursor cursor = null;
		
		try {
			cursor = database.query("circlelist", null, null, null, null, null, null);
			if(cursor != null) {
				int cirList_id_index = cursor.getColumnIndex("Cirlist_field1");
				int cirList_count_index = cursor.getColumnIndex("Cirlist_field2");
				int cirList_enCirName_index = cursor.getColumnIndex("Cirlist_field3");
				int cirList_groupType_index = cursor.getColumnIndex("Cirlist_field5");
				int cirList_cirID_index = cursor.getColumnIndex("Cirlist_field6");
				int cirList_cirType_index = cursor.getColumnIndex("Cirlist_field7");
				// The list is created before the loop, so an exception on a later row still
				// returns the circles built from the earlier rows.
				circleList = new ArrayList<Circle>();
				// On an empty cursor moveToFirst leaves it after the last row, so the loop does
				// not run and an empty list is returned.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					long cirlist_id = cursor.getLong(cirList_id_index);
					long cirList_count = cursor.getLong(cirList_count_index);
					long cirList_cirID = cursor.getLong(cirList_cirID_index);
					int cirList_cirType = cursor.getInt(cirList_cirType_index);
					int cirList_groupType = cursor.getInt(cirList_groupType_index);
					String cirList_enCirName = cursor.getString(cirList_enCirName_index);
					String cirList_decCirName = BackupUtils.decryptString(cirList_enCirName, cirList_groupType);
					
					Circle circle = new Circle(cirlist_id, cirList_cirID, cirList_decCirName, cirList_cirType, "", 
							cirList_count, cirList_groupType);
					circle.isHidden = 0;
					circleList.add(circle);
					cursor.moveToNext();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// closeCursor closes only the cursor; the database handle stays cached for later
			// calls.
			DatabaseManager.closeCursor(database, cursor);
		}
		
		return circleList;
	}
	
	
	/**
	 * Reads every circledata row into a GroupProfile. Cirdata_field1 goes to circleId, field3 to
	 * updatedTime, field4 to kexinId and field5 to type.
	 */
	public static ArrayList<GroupProfile> loadCircleMembers(String dbPath) {
		ArrayList<GroupProfile> circledataList = null;
		
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(dbPath);
		if(database == null) {
			return null;
		}
		
		Cursor cursor = null;
		try {
			cursor = database.query("circledata", null, null, null, null, null, null);
			if(cursor != null) {
				int cirdata_cId_index = cursor.getColumnIndex("Cirdata_field1");
				cursor.getColumnIndex("Cirdata_field2");
				int cirdata_data1_index = cursor.getColumnIndex("Cirdata_field3");
				int cirdata_kID_index = cursor.getColumnIndex("Cirdata_field4");
				int cirdata_type_index = cursor.getColumnIndex("Cirdata_field5");
				cursor.getColumnIndex("Cirdata_field6");
				
				circledataList = new ArrayList<GroupProfile>();
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					long cirdata_cId = cursor.getLong(cirdata_cId_index);
					long cirData_data1 = cursor.getLong(cirdata_data1_index);
					int cirData_kId = cursor.getInt(cirdata_kID_index);
					int cirData_type = cursor.getInt(cirdata_type_index);
					
					GroupProfile circleData = new GroupProfile();
					circleData.circleId = cirdata_cId;
					circleData.updatedTime = cirData_data1;
					circleData.kexinId = cirData_kId;
					circleData.type = cirData_type;
					// extra repeats the field4 value as decimal text, so 42 becomes "42";
					// saveCircleMembers stores extra in the data2 column.
					circleData.extra = "" + cursor.getInt(cirdata_kID_index);
					
					circledataList.add(circleData);
					cursor.moveToNext();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeCursor(database, cursor);
		}
		
		return circledataList;
	}
	
	/**
	 * Reads every chattempcircle row into a GroupProfile. Unlike loadFriendCircles it does not
	 * decrypt the name, which is carried unchanged in extra.
	 */
	public static ArrayList<GroupProfile> loadTempCircles(String dbPath) {
		ArrayList<GroupProfile> circleList = null;
		
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(dbPath);
		if(database == null) {
			return null;
		}
		
		Cursor cursor = null;
		try {
			cursor = database.query("chattempcircle", null, null, null, null, null, null);
			if(cursor != null) {	
				int tmpcir_cirID_index = cursor.getColumnIndex("Tmpcir_field1");
				int tmpcir_cirType_index = cursor.getColumnIndex("Tmpcir_field2");
				int tmpcir_enCirName_index = cursor.getColumnIndex("Tmpcir_field5");
				int tmpcir_groupType_index = cursor.getColumnIndex("Tmpcir_field7");
				int tmpcir_data1_index = cursor.getColumnIndex("Tmpcir_field3");
				
				circleList = new ArrayList<GroupProfile>();
				cursor.moveToFirst();				
				while(!cursor.isAfterLast()) {
					long tmpcir_cirID = cursor.getLong(tmpcir_cirID_index);
					long tmpcir_cirType = cursor.getLong(tmpcir_cirType_index);
					long tmpcir_data1 = cursor.getLong(tmpcir_data1_index);
					int tmpcir_groupType = cursor.getInt(tmpcir_groupType_index);
					String tmpcir_enCirName = cursor.getString(tmpcir_enCirName_index);
					
					GroupProfile circle = new GroupProfile();
					circle.circleId = tmpcir_cirID;
					circle.updatedTime = tmpcir_data1;
					// kexinId receives Tmpcir_field2 and type receives the Tmpcir_field7 group
					// type, so these GroupProfile fields hold different columns than in
					// loadCircleMembers.
					circle.kexinId = tmpcir_cirType;
					circle.type = tmpcir_groupType;
					circle.extra = tmpcir_enCirName;
					
					circleList.add(circle);
					cursor.moveToNext();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeCursor(database, cursor);
		}
		
		return circleList;
	}
	
	/**
	 * A null or empty path or list returns without opening anything. Otherwise one circle row is
	 * inserted per element with no transaction, so rows written before an exception stay written.
	 * insert returns -1 instead of throwing for a rejected row, so the loop goes on to the next
	 * circle.
	 */
	public static void saveFriendCircles(ArrayList<Circle> friendCircleList, String dbPath) {
		if(StringUtil.isEmpty(dbPath) || (friendCircleList == null || friendCircleList.isEmpty())) {
			return;
		}
		
		// getCircleDatabase returns null when the file does not exist; the first insert then
		// throws, the catch reports it, and nothing is written.
		SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(dbPath);
		try {
			for(Circle circle : friendCircleList) {
				ContentValues values = new ContentValues();
				values.put("circle_name", circle.circleName);
				values.put("circleId", circle.circleId);
				// circleType is written to data1, expireTime to data9, and data8 always gets empty
				// text.
				values.put("data1", circle.circleType);
				values.put("authorityId", circle.authorityId);
				values.put("data8", "");
				values.put("isHidden", circle.isHidden);
				values.put("data9", circle.expireTime);
				
				database.insert("circle", null, values);
			}
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeCursor(database, null);
		}
	}
	
	/**
	 * Inserts each member into circlemember: circleId as cId, updatedTime as data1, kexinId as kId
	 * and extra as data2. Empty input and a missing file behave as in saveFriendCircles.
	 */
	public static void saveCircleMembers(ArrayList<GroupProfile> circleMemberList, String dbPath) {
		if(StringUtil.isEmpty(dbPath) || (circleMemberList == null || circleMemberList.isEmpty())) {
			return;
		}
		
		SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(dbPath);
		try {
			for(GroupProfile circleMember : circleMemberList) {
				ContentValues values = new ContentValues();
				values.put("cId", circleMember.circleId);
				values.put("data1", circleMember.updatedTime);
				values.put("kId", circleMember.kexinId);
				values.put("data2", circleMember.extra);
				
				database.insert("circlemember", null, values);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeCursor(database, null);
		}
	}

}
