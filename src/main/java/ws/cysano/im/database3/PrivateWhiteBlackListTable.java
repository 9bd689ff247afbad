/*
 * Keeps white and black list entries in the pm_whiteblacklist table, each row tying a phoneNumber
 * and list type to a specified number with its name and country code. Records are written one at a
 * time by insertWhiteBlackList, or in a batch by saveWhiteBlackList, which inserts or deletes each
 * record by its status inside one transaction. They are read back as BlackWhiteListRecord objects
 * built from the cursor. Each method gets the writable database through DatabaseSchema and passes
 * it to DatabaseSchema.closeCursor when done.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.virtual_number.blacklist.data.BlackWhiteListRecord;
import ws.cysano.im.util.Logger;

public class PrivateWhiteBlackListTable {

	/**
	 * save a record in the white/black list table
	 * @param blackWhiteListRecord
	 * @return the result of the insert, 0 for a null record or on an exception
	 */
	public static  long insertWhiteBlackList(
			BlackWhiteListRecord blackWhiteListRecord) {
		if(blackWhiteListRecord == null) {
			return 0;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("phoneNumber", blackWhiteListRecord.getPhoneNumber());
		contentValues.put("specify_phoneNumber", blackWhiteListRecord.getSpecifyPhoneNumber());
		contentValues.put("white_black_list_type", blackWhiteListRecord.getListType());
		contentValues.put("specify_phoneNumber_name", blackWhiteListRecord.getSpecifyName());
		contentValues.put("specify_countryCode", blackWhiteListRecord.getSpecifyCountryCode());
		
		// getInstance() runs for its effect before the static helper field is read.
		DatabaseSchema.getInstance();
    	SQLiteDatabase db = null;
    	// Starts at 0, so an exception leaves 0, while a failed insert that does not throw gives
    	// SQLiteDatabase's -1 instead.
    	long insertReuslt = 0;
    	try {
			db = DatabaseSchema.helper.getWritableDatabase();
			insertReuslt = db.insert("pm_whiteblacklist", null, contentValues);
		} catch ( Exception e) {
			Logger.error("PrivateNumberWhiteBlackListTableOperation", e.getMessage());		
		} finally {
			DatabaseSchema.closeCursor(db, null);
		}
		
		return insertReuslt;
	}
	
	/**
	 * 从white/block list中删除数据
	 * @param id
	 */
	public static  void deleteWhiteBlackList(long id) {
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder whereClause = new StringBuilder().append("_id").append("  = ?");
		db.delete("pm_whiteblacklist", whereClause.toString(),
				new String[] { id+"" });
		
		DatabaseSchema.closeCursor(db, null);
	}
	/**
	 * get the records of a list type for a phone number
	 * @param whiteBlackListType
	 * @param phoneNumber
	 */
	public static ArrayList<BlackWhiteListRecord> getWhiteBlackList(int whiteBlackListType, String phoneNumber) {
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		ArrayList<BlackWhiteListRecord> blackWhiteListRecords = new ArrayList<BlackWhiteListRecord>();
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("white_black_list_type").append("  = ? and ");
		stringBuilder.append("phoneNumber").append("  = ? ");
		Cursor cs = db.query("pm_whiteblacklist", null, stringBuilder.toString(),
				new String[] { whiteBlackListType+"", phoneNumber}, null, null, null);
		cs.moveToFirst();
		while(!cs.isAfterLast()) {
			BlackWhiteListRecord blackWhiteListRecord = new BlackWhiteListRecord(cs);
			blackWhiteListRecords.add(blackWhiteListRecord);
			cs.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cs);
		return blackWhiteListRecords;	
	}
	
	/**
	 * Looks up one entry by list type, owner number and specified number; it returns the first
	 * matching row, or null when none match.
	 */
	public static BlackWhiteListRecord getWhiteBlackListItem(int whiteBlackListType, String phoneNumber, String specifissPhoneNumber) {
		DatabaseSchema.getInstance();
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("white_black_list_type").append("  = ? and ");
		stringBuilder.append("phoneNumber").append("  = ? and ");
		stringBuilder.append("specify_phoneNumber").append("  = ? ");
		Cursor cs = db.query("pm_whiteblacklist", null, stringBuilder.toString(),
				new String[] { whiteBlackListType+"", phoneNumber, specifissPhoneNumber }, null, null, null);
		cs.moveToFirst();
		BlackWhiteListRecord blackWhiteListRecord = null;
		if(!cs.isAfterLast()) {
			blackWhiteListRecord = new BlackWhiteListRecord(cs);
		}
		DatabaseSchema.closeCursor(db, cs);
		return blackWhiteListRecord;	
	}
	
	/**
	 * save white black list
	 * @param blackWhiteListRecords
	 */
	public static void saveWhiteBlackList(ArrayList<BlackWhiteListRecord> blackWhiteListRecords) {
	    if(null != blackWhiteListRecords) {
			SQLiteDatabase db = DatabaseSchema.getInstance().getWritableDatabase();
			db.beginTransaction();
			ContentValues contentValues;
			try {
				for (BlackWhiteListRecord blackWhiteListRecord : blackWhiteListRecords) {
				    // Inserts do not check for an equal existing row, so saving the same status-1
				    // record twice leaves two rows.
				    if (1 == blackWhiteListRecord.getStatus()) {
			            contentValues = new ContentValues();
			            contentValues.put("phoneNumber", blackWhiteListRecord.getPhoneNumber());
			            contentValues.put("specify_phoneNumber", blackWhiteListRecord.getSpecifyPhoneNumber());
			            contentValues.put("white_black_list_type", blackWhiteListRecord.getListType());
			            contentValues.put("specify_phoneNumber_name", blackWhiteListRecord.getSpecifyName());
			            contentValues.put("specify_countryCode", blackWhiteListRecord.getSpecifyCountryCode());
			            
				    	db.insert("pm_whiteblacklist", null, contentValues);
				    } else {
				        StringBuilder stringBuilder = new StringBuilder();
				        stringBuilder.append("phoneNumber").append("  = ? and ");
				        stringBuilder.append("specify_phoneNumber").append("  = ? and ");
				        stringBuilder.append("specify_countryCode").append("  = ? and ");
				        stringBuilder.append("white_black_list_type").append("  = ? ");
				        db.delete("pm_whiteblacklist", stringBuilder.toString(),
						        new String[] { blackWhiteListRecord.getPhoneNumber(), blackWhiteListRecord.getSpecifyPhoneNumber(),
				        		        blackWhiteListRecord.getSpecifyCountryCode(), blackWhiteListRecord.getListType()+"" });
				    }
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
	            db.endTransaction();
	            DatabaseSchema.closeCursor(db, null);
	        }
	    }
	}
	
}
