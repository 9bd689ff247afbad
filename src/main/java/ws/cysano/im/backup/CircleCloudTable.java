/*
 * Writes circle backup data into three tables of the MsgCloudDatabase (circlelist, circledata and
 * chattempcircle) and clears each of them. Every method calls getInstance, takes the writable
 * database from the shared static instance, works on it and passes it to
 * MsgCloudDatabase.closeCursor in a finally block. Each insert method fills one reused
 * ContentValues per list element, putting every key on every pass, so no value from an earlier row
 * leaks into the next. The insert methods return false only for null or empty input, and the
 * delete methods return true.
 */
package ws.cysano.im.backup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.database.MsgCloudDatabase;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.util.Logger;

public class CircleCloudTable {
	/**
	 * Tag passed to Logger.error for every failure logged in this class.
	 */
	private static String logTag="CircleCloudTableOperation";
	
	public static boolean insertCircleList(ArrayList<Circle> circleList) {
		// Rejects a null or empty list before the database is opened. Past this check the method
		// returns true, even when an exception cuts the loop short and is only logged.
		if (null == circleList || circleList != null && circleList.isEmpty()) return false;
		// Called before the static instance field is read on the next line; its return value is
		// not used.
		MsgCloudDatabase.getInstance();
		SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			for(Circle circle:circleList){
				values.put("Cirlist_field1", circle.circleId);
				values.put("Cirlist_field2", circle.updateTime);
				// Only the circle name is stored encrypted, through BackupUtils.encryptString with
				// sortType as its second argument; sortType itself is also stored in plain in
				// Cirlist_field5.
				values.put("Cirlist_field3", BackupUtils.encryptString(circle.circleName,circle.sortType));
				values.put("Cirlist_field5", circle.sortType);
				values.put("Cirlist_field6", circle.memberCount);
				values.put("Cirlist_field7",circle.circleTypeCode);
				// Cirlist_field8 and Cirlist_field11 get fixed defaults, 0 and an empty string,
				// for every row.
				values.put("Cirlist_field8",0);
				values.put("Cirlist_field11", "");
				
				// SQLiteDatabase.insert returns -1 instead of throwing when a row fails a
				// constraint, so such a row is skipped and the loop goes on.
				db.insert("circlelist", null, values);
			}
		} catch (Exception err) {
			Logger.error(logTag,"insert circle exception:"+err.getMessage());
		} finally {
			MsgCloudDatabase.closeCursor(db,null);
		}
		return true;
	}

	public static boolean insertCircleMemberList(Circle circle,ArrayList<GroupProfile> circleProfileList) {
		// Also returns false when the circle is null, because its id, time and sortType feed every
		// row.
		if (null == circle || null == circleProfileList || circleProfileList != null && circleProfileList.isEmpty()) return false;
		MsgCloudDatabase.getInstance();
		SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			long masterUserId=circle.memberCount;
			long circleId=circle.circleId;
			long circleUpdatetime=circle.updateTime;
			 for(GroupProfile groupProfile:circleProfileList){
				 // Profiles of other circles are skipped; for circle 5 and profiles with circleIds
				 // 5, 5 and 8, two rows are written.
				 if(circleId==groupProfile.circleId){
					long userId=groupProfile.userId;
					values.put("Cirdata_field1", circleId);
					values.put("Cirdata_field2", circleUpdatetime);
					values.put("Cirdata_field3", userId);
					values.put("Cirdata_field4", groupProfile.type);
					values.put("Cirdata_field5",circle.sortType);
					// Cirdata_field6 is 1 only for the member whose userId equals masterUserId;
					// with masterUserId 7, userIds 7 and 9 give 1 and 0.
					if(userId==masterUserId){
						values.put("Cirdata_field6",1);
					}else{
						values.put("Cirdata_field6",0);
					}
					db.insert("circledata", null, values);
				 }
			 }
		} catch (Exception err) {
			Logger.error(logTag,"insertCircleMemberList exception:"+err.getMessage());
		} finally {
			MsgCloudDatabase.closeCursor(db,null);
		}
		return true;
	}
	
	
	/**
	 * Same guard and circle filter as insertCircleMemberList, but rows go to chattempcircle, carry
	 * the member name in plain text and have Tmpcir_field6 fixed at 0.
	 */
	public static boolean insertTempCircleList(Circle circle,ArrayList<GroupProfile> circleProfileList) {
		if (null == circle || null == circleProfileList || circleProfileList != null && circleProfileList.isEmpty()) return false;
		MsgCloudDatabase.getInstance();
		SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			long circleId=circle.circleId;
			long circleUpdatetime=circle.updateTime;
			 for(GroupProfile groupProfile:circleProfileList){
				long userId=groupProfile.userId;
				if(circleId==groupProfile.circleId){
					values.put("Tmpcir_field1", circleId);
					values.put("Tmpcir_field2", circleUpdatetime);
					values.put("Tmpcir_field3", userId);
					values.put("Tmpcir_field4", groupProfile.type);
					values.put("Tmpcir_field5",groupProfile.name);
					values.put("Tmpcir_field6",0);
					values.put("Tmpcir_field7",circle.sortType);
					db.insert("chattempcircle", null, values);
				}
			}
		} catch (Exception err) {
			Logger.error(logTag,"insertCircleMemberList exception:"+err.getMessage());
		} finally {
			MsgCloudDatabase.closeCursor(db,null);
		}
		return true;
	}

	/**
	 * A null where clause matches every row, so circlelist is emptied; failures are logged and the
	 * result is true in every case.
	 */
	public static boolean deleteCircleList() {
		MsgCloudDatabase.getInstance();
		SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
		try {
		    db.delete("circlelist", null, null);
		} catch (Exception e) {
			Logger.error(logTag,"deleteCircleList exception:"+e.getMessage());
		} finally {
			MsgCloudDatabase.closeCursor(db,null);
		}
		return true;
	}

	/**
	 * Empties circledata the same way, returning true whatever happens.
	 */
	public static boolean deleteCircleMemberList() {
		MsgCloudDatabase.getInstance();
		SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
		try {
		    db.delete("circledata", null, null);
		} catch (Exception e) {
			Logger.error(logTag,"deleteCircleMemberList exception:"+e.getMessage());
		} finally {
			MsgCloudDatabase.closeCursor(db,null);
		}
		return true;
	}
	
	/**
	 * Empties chattempcircle the same way, returning true whatever happens.
	 */
	public static boolean deleteTempCircleList() {
		MsgCloudDatabase.getInstance();
		SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
		try {
		    db.delete("chattempcircle", null, null);
		} catch (Exception e) {
			Logger.error(logTag,"deleteTempCircleList exception:"+e.getMessage());
		} finally {
			MsgCloudDatabase.closeCursor(db,null);
		}
		return true;
	}
}
