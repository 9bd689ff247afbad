/*
 * Stores and reads one integer state per message id in the privatedoc table, through the writable
 * database taken from DatabaseSchema.helper. insertState adds a row, updateState rewrites the
 * state of every row with that msgId, and getState reads it back, so a row must be inserted before
 * updateState has anything to change.
 */
package ws.cysano.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.database3.DatabaseSchema;

public class PrivateDocTable {
	
	/**
	 * Returns false only when context is null; otherwise it returns true whatever the insert
	 * itself returned.
	 */
	public static boolean insertState(long msgId,Context context,int state){
		boolean result = false;
		if(context==null){
			return result;
		}else{
			ContentValues values = new ContentValues();
			values.put("msgId", msgId+"");
			values.put("state", state+"");
			
			DatabaseSchema.getInstance(context);
			SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();
			sdb.insert("privatedoc", null, values);
			DatabaseSchema.closeCursor(sdb, null);
		}
		return true;
	}
	
	public static void updateState(long msgId,Context context,int state){
		if(context != null){
			ContentValues values = new ContentValues();
			values.put("state", state+"");
			DatabaseSchema.getInstance(context);
			SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();
			
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append("msgId").append("  = ? ");
			
			sdb.update("privatedoc", values, sBuffer.toString(), new String[]{msgId+""});

			DatabaseSchema.closeCursor(sdb, null);
		}
	}
	
	public static int getState(long msgId,Context context){
		// Stays -1 when context is null or no row has this msgId; with several matching rows only
		// the first one read is used.
		int result = -1;
		if(context!=null){
			DatabaseSchema.getInstance(context);
			SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();
			
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append("msgId").append("  = ? ");
			
			Cursor ocr = sdb.query("privatedoc", null, sBuffer.toString(), new String[]{msgId+""}, null, null, null);
			if(ocr.moveToFirst()){
				result = ocr.getInt(ocr.getColumnIndex("state"));
			}
			
			DatabaseSchema.closeCursor(sdb, ocr);
		}
		return result;
	}
}
