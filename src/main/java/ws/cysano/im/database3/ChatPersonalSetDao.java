/*
 * Keeps one "chatpersonalset" row per authorityId holding the chat background image path, a
 * background id and a font size. Background paths starting with "R.drawable" are stored as they
 * are. Other paths go through PathUtil.toExternalPath when saved and PathUtil.toAppPath when read,
 * so updateChatPersonalSet and getChatPersonalSet convert in opposite directions.
 * getChatPersonalSet also creates the row on first read, so the update methods find a row to
 * change.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.model.chat.RecordInfo;
import ws.cysano.im.util.PathUtil;

public class ChatPersonalSetDao {
	
	/**
	 * Sets the font size for one authority and returns false only for a null context. It returns
	 * true even when no row matched.
	 */
	public static boolean updateFontSize(Context context, int authorityId, int fontSize) {
		boolean result = false;

		if (null == context) {
			return result;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("fontsize", fontSize);
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		StringBuffer whereStr = new StringBuffer();
		whereStr.append("authorityId").append("  = ?");
		database.update("chatpersonalset", cv, whereStr.toString(),
				new String[] { String.valueOf(authorityId) });
		result = true;
		return result;
	}
	
	public static boolean updateChatPersonalSet(RecordInfo recordInfo,Context context) {
		boolean result = false;
		if (null != recordInfo && context != null) {
			ContentValues cv = new ContentValues();
			// A drawable reference is kept as text; any other title, null included, is passed to
			// PathUtil.toExternalPath before storing.
			if (recordInfo.title != null && recordInfo.title.startsWith("R.drawable")) {
				cv.put("bgimagePath", recordInfo.title);
			} else {
				cv.put("bgimagePath", PathUtil.toExternalPath(recordInfo.title));
			}
			cv.put("bgimageid", 0);
			StringBuffer whereStr = new StringBuffer();
			whereStr.append("authorityId").append("  = ?");
			DatabaseSchema schema = DatabaseSchema.getInstance(context);
			SQLiteDatabase database = schema.helper.getWritableDatabase();
			
			database.update("chatpersonalset", cv, whereStr.toString(),
					new String[] { String.valueOf(recordInfo.index) });
			result = true;
			DatabaseSchema.closeCursor(database, null);
		}
		return result;
	}
	
	/**
	 * Restores the default background reference and sets fontsize back to 0 on an existing row.
	 */
	public static boolean resetBackground(Context context, int authorityId) {
		boolean result = false;
		if (null == context) {
			return result;
		}
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("bgimagePath", "R.drawable.chat_background_01");
		cv.put("fontsize", 0);
		StringBuffer whereStr = new StringBuffer();
		whereStr.append("authorityId").append("  = ?");
		database.update("chatpersonalset", cv, whereStr.toString(),
				new String[] { String.valueOf(authorityId) });
		DatabaseSchema.closeCursor(database, null);
		result = true;
		
		return result;
	}
	
	/**
	 * Inserts a row with the default background and font size 0 without checking whether one
	 * already exists for this authority.
	 */
	public static boolean insertDefaultSet(Context context, int authorityId) {
		boolean result = false;
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("bgimagePath", "R.drawable.chat_background_01");
		cv.put("authorityId", authorityId);
		cv.put("fontsize", 0);
		database.insert("chatpersonalset", null, cv);
		DatabaseSchema.closeCursor(database, null);
		result = true;
		return result;
	}
	
	/**
	 * Removes this authority's settings row; a later getChatPersonalSet recreates it with
	 * defaults.
	 */
	public static void deleteChatPersonalSet(Context context, int authorityId) {
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = schema.helper.getWritableDatabase();

		StringBuffer whereStr = new StringBuffer();
		whereStr.append("authorityId").append("  = ? ");
		database.delete("chatpersonalset", whereStr.toString(),
				new String[] { String.valueOf(authorityId) });

		DatabaseSchema.closeCursor(database, null);
	}
	
	/**
	 * Returns the authority's settings as a RecordInfo, or null for a null context.
	 */
	public static RecordInfo getChatPersonalSet(Context context, int authorityId) {
		RecordInfo recordInfo = null;
		Cursor cursor = null;
		  
		if (null == context) {
			return null;
		}
		recordInfo = new RecordInfo();
		
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		StringBuffer whereStr = new StringBuffer();
		whereStr.append("authorityId").append("  = ? ");
		cursor = database.query("chatpersonalset", null, whereStr.toString(),
				new String[] { String.valueOf(authorityId) }, null, null, null);
		
		// With no row, a default row is inserted, and this call returns a RecordInfo whose fields
		// are left as the RecordInfo constructor sets them. Unlike insertDefaultSet, this insert
		// does not set fontsize.
		if (0 == cursor.getCount()) {
			ContentValues cv = new ContentValues();
			cv.put("bgimagePath", "R.drawable.chat_background_01");
			cv.put("authorityId", authorityId);
			database.insert("chatpersonalset", null, cv);
		} else if (cursor.moveToFirst()) {
			recordInfo.kind = cursor.getInt(cursor
					.getColumnIndex("_id"));
			recordInfo.index = cursor.getInt(cursor
					.getColumnIndex("authorityId"));
			recordInfo.total = cursor.getInt(cursor
					.getColumnIndex("bgimageid"));
			String imagepath = cursor.getString(cursor.getColumnIndex("bgimagePath"));
			// Stored external paths are converted back to app paths, reversing
			// updateChatPersonalSet. A null path and a drawable reference are returned unchanged.
			if (imagepath != null && !imagepath.startsWith("R.drawable")) {
				recordInfo.title = PathUtil.toAppPath(imagepath);
			} else {
				recordInfo.title = imagepath;
			}
			recordInfo.level = cursor.getInt(cursor.getColumnIndex("fontsize"));
		}
		DatabaseSchema.closeCursor(database, cursor);
		return recordInfo;
	}
}
