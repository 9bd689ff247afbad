/*
 * Keeps a log of document transfers in the privatedoctransferlog table, one row per transfer with
 * operation code, authority id, state, sizes, paths and an encrypted name. Insert methods encrypt
 * the name with LocalCrypto keyed by the authority id and write the new row id back into the
 * TransferLog, which updateState then uses to change state and progress. Read methods select by
 * id, by operation and authority, or by state, and rebuild TransferLog objects from each row,
 * decrypting the name. State 1 is treated as finished, 0 as pending, 2 and 3 as in progress.
 */
package ws.cysano.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.private_doc.TransferLog;

public class PrivateDocTransferLogTable {

	/**
	 * Column list shared by all queries; the optTime entry is an SQL expression, so SQLite returns
	 * the time converted to local time, and the cursor column must be looked up by this same
	 * expression string.
	 */
	private static final String[] columns = new String[]{"id","name","authorityID","datetime(optTime,'localtime')","operataion","state","totalSize","handleSize","inputpath","outputpath","revision","data1"};

	/**
	 * Returns false when info or context is null; otherwise true, even if the insert fails.
	 */
	public static boolean insertLog(TransferLog info,Context context){
		
		if(info!=null&&context!=null) {
			ContentValues values = new ContentValues();
			// the name is stored encrypted
			if(info.name!=null) {
				values.put("name", new LocalCrypto().encryptText(info.name, info.authorityId));
			}
			// An authority id of 0 is left out, so the column keeps whatever default the table
			// gives it.
			if(info.authorityId!=0) {
				values.put("authorityID",info.authorityId);
			}
			values.put("operataion", info.operation);
			values.put("state", info.state);
			// A new transfer starts with nothing handled; updateState raises this value later.
			values.put("handleSize", 0);
			values.put("totalSize", info.totalSize);
			values.put("inputpath", info.inputPath);
			values.put("outputpath",info.outputPath);
			values.put("revision", info.revision);
			values.put("data1", info.data1);
			
			DatabaseSchema.getInstance(context);
			SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();
			long rawID = sdb.insert("privatedoctransferlog", null, values);
			// The long row id is narrowed through its decimal text, e.g. 57 becomes "57" then 57;
			// a failed insert gives -1, and an id beyond int range would throw
			// NumberFormatException.
			info.id = Integer.parseInt(rawID+"");
			DatabaseSchema.closeCursor(sdb, null);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same as insertLog except handleSize is set to totalSize, so the row starts out fully
	 * handled, e.g. totalSize 2048 gives handleSize 2048.
	 */
	public static boolean insertLogWithHandleSize(TransferLog info,Context context){
		if(info!=null&&context!=null) {
			ContentValues values = new ContentValues();
			
			if(info.name!=null) {
				values.put("name", new LocalCrypto().encryptText(info.name, info.authorityId));
			}
			if(info.authorityId!=0) {
				values.put("authorityID",info.authorityId);
			}
			
			values.put("operataion", info.operation);
			values.put("state", info.state);
			values.put("handleSize", info.totalSize);
			values.put("totalSize", info.totalSize);
			values.put("inputpath", info.inputPath);
			values.put("outputpath",info.outputPath);
			values.put("revision", info.revision);
			values.put("data1", info.data1);
			
			DatabaseSchema.getInstance(context);
			SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();
			long rawID = sdb.insert("privatedoctransferlog", null, values);
			info.id = Integer.parseInt(rawID+"");
			DatabaseSchema.closeCursor(sdb, null);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Deletes only finished rows (state 1) for one operation and authority, leaving unfinished
	 * transfers in place. Always returns true, and context must be non-null here.
	 */
	public static boolean clearRecords(int opt,Context context,int authorityId){
		DatabaseSchema.getInstance(context);
		SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();
		
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("operataion").append("  = ? and ")
				.append("authorityID").append("  = ? and ")
				.append("state").append("  = ?");
		sdb.delete("privatedoctransferlog", sBuffer.toString(), new String[]{opt+"",authorityId+"","1"});
		DatabaseSchema.closeCursor(sdb, null);
		return true;
	}
	
	/**
	 * Returns true whether or not a row with this id existed.
	 */
	public static boolean deleteRecord(int id,Context context){
	
		DatabaseSchema.getInstance(context);
		SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();
		
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("id").append("  = ?");
		
		sdb.delete("privatedoctransferlog", sBuffer.toString(), new String[]{id+""});
		DatabaseSchema.closeCursor(sdb, null);
		return true;
	}
	
	public static void updateState(TransferLog info,Context context){
		if(context != null){
			DatabaseSchema.getInstance(context);
			SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("state", info.state);
			// A handleSize of 0 or less leaves the stored progress unchanged, so a state-only
			// update can pass a TransferLog without sizes.
			if(info.handleSize>0) {
				values.put("handleSize", info.handleSize);
			}
			
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append("id").append("  = ? ");
			// Matches on info.id, so info must come from an insert or a read that filled in its
			// id.
			sdb.update("privatedoctransferlog", values,sBuffer.toString(), new String[]{info.id+""});

			DatabaseSchema.closeCursor(sdb, null);
		}
	}

	public static TransferLog getRecord(int id,Context context){
		TransferLog result = null;
		if(context!=null){
			DatabaseSchema.getInstance(context);
			SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();

			
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append("id").append("  = ? ");
			
			Cursor ocr = sdb.query("privatedoctransferlog", columns,sBuffer.toString(), new String[]{id+""}, null, null, null);
			ocr.moveToFirst();
	        // If several rows share the id, each overwrites result and the last one read is
	        // returned; with no match the loop never runs and result stays null.
	        while(!ocr.isAfterLast()) {
	        	result  = new TransferLog();	      	
	        	
	        	String nameEncoded = ocr.getString(ocr.getColumnIndex("name"));
	        	// The decryption key is the current user id read from AppDataManager at query
	        	// time.
	        	result.name = new LocalCrypto().decryptText(nameEncoded,AppDataManager.peekInstance().getCurrentUserId());
	        	result.id = ocr.getInt(ocr.getColumnIndex("id"));
	        	result.optTime = ocr.getString(ocr.getColumnIndex("datetime(optTime,'localtime')"));
	        	result.operation = ocr.getInt(ocr.getColumnIndex("operataion"));
	        	result.authorityId = ocr.getInt(ocr.getColumnIndex("authorityID"));
	        	result.state = ocr.getInt(ocr.getColumnIndex("state"));
	        	result.handleSize = ocr.getInt(ocr.getColumnIndex("handleSize"));
	        	result.totalSize = ocr.getInt(ocr.getColumnIndex("totalSize"));
	        	result.revision = ocr.getString(ocr.getColumnIndex("revision"));
	        	result.inputPath = ocr.getString(ocr.getColumnIndex("inputpath"));
	        	result.outputPath = ocr.getString(ocr.getColumnIndex("outputpath"));
	        	result.data1 = ocr.getString(ocr.getColumnIndex("data1"));
	            ocr.moveToNext();
	        }
	        DatabaseSchema.closeCursor(sdb, ocr);
		}
		return result;
	}
	
	/**
	 * Returns null only when context is null, otherwise a possibly empty list.
	 */
	public static ArrayList<TransferLog> getRecords(int opt,int authorityId,Context context,boolean isFinish){
		ArrayList<TransferLog> result = null;
		if(context!=null){
			result = new ArrayList<TransferLog>();
			DatabaseSchema.getInstance(context);
			SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();

			Cursor ocr =null;
			
			StringBuffer sBuffer = new StringBuffer();
			
			// Finished rows (state 1) come back newest first by id; the unfinished branch uses
			// state != 1 with no ordering, so its order is whatever SQLite returns, and rows whose
			// state is NULL match neither branch.
			if(isFinish == true) {
				sBuffer.append("operataion").append("  = ? and ")
				.append("authorityID").append("  = ? and ")
				.append("state").append("  = ? ");
				ocr = sdb.query("privatedoctransferlog", columns,sBuffer.toString(), new String[]{opt+"",authorityId+"","1"}, null, null, "id desc");
			}else{
				sBuffer.append("operataion").append("  = ? and ")
				.append("authorityID").append("  = ? and ")
				.append("state").append("  != ? ");
				ocr = sdb.query("privatedoctransferlog", columns,sBuffer.toString(), new String[]{opt+"",authorityId+"","1"}, null, null, null);
			}
			ocr.moveToFirst();
	        while(!ocr.isAfterLast()) {
	        	// Each row becomes a new TransferLog, filled column by column the same way as
	        	// getRecord.
	        	TransferLog each  = new TransferLog();	      	
	        	
	        	String nameEncoded = ocr.getString(ocr.getColumnIndex("name"));
	        	
	        	each.name = new LocalCrypto().decryptText(nameEncoded,AppDataManager.peekInstance().getCurrentUserId());
	        	each.id = ocr.getInt(ocr.getColumnIndex("id"));
	        	each.optTime = ocr.getString(ocr.getColumnIndex("datetime(optTime,'localtime')"));
	        	each.operation = ocr.getInt(ocr.getColumnIndex("operataion"));
	        	each.authorityId = ocr.getInt(ocr.getColumnIndex("authorityID"));
	        	each.state = ocr.getInt(ocr.getColumnIndex("state"));
	        	each.handleSize = ocr.getInt(ocr.getColumnIndex("handleSize"));
	        	each.totalSize = ocr.getInt(ocr.getColumnIndex("totalSize"));
	        	each.revision = ocr.getString(ocr.getColumnIndex("revision"));
	        	each.inputPath = ocr.getString(ocr.getColumnIndex("inputpath"));
	        	each.outputPath = ocr.getString(ocr.getColumnIndex("outputpath"));
	        	each.data1 = ocr.getString(ocr.getColumnIndex("data1"));
	        	result.add(each);
	            ocr.moveToNext();
	        }
	        DatabaseSchema.closeCursor(sdb, ocr);
		}
		return result;
	}
	
	/**
	 * True when at least one row for this authority has state 0; a null context gives false.
	 */
	public static boolean hasPending(int authorityId,Context context){
		boolean result = false;
		if(context!=null){
			DatabaseSchema.getInstance(context);
			SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();

			
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append("authorityID").append("  = ? and ")
			.append("state").append("  = ? ");
			Cursor ocr = sdb.query("privatedoctransferlog", columns,sBuffer.toString(), new String[]{authorityId+"","0"}, null, null, null);
			// Only the row count is used; the selected columns are never read.
			if(ocr.getCount()>0) {
				result = true;
			}
			DatabaseSchema.closeCursor(sdb, ocr);
		}
		return result;
	}
	
	public static ArrayList<TransferLog> findInProgress(int authorityId,Context context){
		// Returns null only when context is null, otherwise all matching rows in no set order.
		ArrayList<TransferLog> result = null;
		if(context!=null){
			result = new ArrayList<TransferLog>();
			DatabaseSchema.getInstance(context);
			SQLiteDatabase sdb = DatabaseSchema.helper.getWritableDatabase();
			
			StringBuffer sBuffer = new StringBuffer();
			
			// In-progress states 2 and 3 are written into the SQL text, so only the authority id
			// is bound as an argument.
			sBuffer.append("authorityID").append("  = ? and ")
			.append("state").append(" IN (2, 3)");
			Cursor ocr = sdb.query("privatedoctransferlog", columns,sBuffer.toString(), new String[]{authorityId+""}, null, null, null);

			ocr.moveToFirst();
	        while(!ocr.isAfterLast()) {
	        	TransferLog each  = new TransferLog();	      	
	        	
	        	String nameEncoded = ocr.getString(ocr.getColumnIndex("name"));
	        	
	        	each.name = new LocalCrypto().decryptText(nameEncoded,AppDataManager.peekInstance().getCurrentUserId());
	        	each.id = ocr.getInt(ocr.getColumnIndex("id"));
	        	each.optTime = ocr.getString(ocr.getColumnIndex("datetime(optTime,'localtime')"));
	        	each.operation = ocr.getInt(ocr.getColumnIndex("operataion"));
	        	each.authorityId = ocr.getInt(ocr.getColumnIndex("authorityID"));
	        	each.state = ocr.getInt(ocr.getColumnIndex("state"));
	        	each.handleSize = ocr.getInt(ocr.getColumnIndex("handleSize"));
	        	each.totalSize = ocr.getInt(ocr.getColumnIndex("totalSize"));
	        	each.revision = ocr.getString(ocr.getColumnIndex("revision"));
	        	each.inputPath = ocr.getString(ocr.getColumnIndex("inputpath"));
	        	each.outputPath = ocr.getString(ocr.getColumnIndex("outputpath"));
	        	each.data1 = ocr.getString(ocr.getColumnIndex("data1"));
	        	result.add(each);
	            ocr.moveToNext();
	        }
	        DatabaseSchema.closeCursor(sdb, ocr);
		}
		return result;
	}
}
