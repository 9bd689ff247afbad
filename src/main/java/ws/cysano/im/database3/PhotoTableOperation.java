/*
 * Persists head-image records in the "photo" table. On write, the image bytes are encrypted with
 * LocalCrypto keyed by the record's authorityId. On read, they are decrypted with the authorityId
 * stored beside the blob. Lookups go by row id or by targetId, optionally with type, and the id
 * lookups return 0 when nothing matches. Each method except queryPhotos releases the database and
 * any cursor through DatabaseManager.closeCursor.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.chat.HeadImageRecord;

/**
 * head image photo
 */
public class PhotoTableOperation {
	
	/**
	 * Returns the new row id and also writes it into record.id. It returns 0 for null arguments
	 * and -1 when the insert fails. Casting the long id to int assumes ids stay within int range.
	 */
	public static int savePhoto(HeadImageRecord record, Context context)
	{
		int result =0;

		if ((record == null) || (context == null)) {
			return 0;
		}

		byte[] data = record.data;
		int authorityID = record.authorityId;
		
		LocalCrypto localCrypto = new LocalCrypto();
		data = localCrypto.encrypt(data, authorityID);

		ContentValues cv = new ContentValues();
		cv.put("type", Integer.valueOf(record.type));
		// targetId is stored as text, and the lookups below bind it as a string as well.
		cv.put("targetId", "" + record.targetId);
		cv.put("data", data);
		cv.put("authorityId", Integer.valueOf(record.authorityId));

		SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
		long rowId = db.insert("photo", null, cv);
		result = (int) rowId;
		record.id = (int) rowId;
		DatabaseManager.closeCursor(db, null);

		return result;
	}
	
	/**
	 * The cursor is returned open and the database is not released here, so the caller has to
	 * close the cursor.
	 */
	public static Cursor queryPhotos(String[] projection, String where, String[] selectionArgs, Context context)
	{
		Cursor cursor;
		
		SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
		cursor = db.query("photo", projection, where, selectionArgs, null, null, null);
		return cursor;
	}

	/**
	 * Returns null when context is null, no row has this id, or the stored blob is null.
	 */
	public static byte[] getPhotoDataById(long id, Context context) {
		byte[] data = null;

		if (context != null) {
			SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
			String[] projection = { "data", "authorityId" };
			String selection = "id = ? ";
			String[] selectionArgs = { "" + id };
			Cursor cursor = 
					db.query("photo", projection, selection, selectionArgs, null, 
							null, null);
			if (cursor.moveToFirst()) {
				byte[] tData = cursor.getBlob(cursor.getColumnIndex("data"));
				int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
				if (tData != null) {
					LocalCrypto localCrypto = new LocalCrypto();
					data = localCrypto.decrypt(tData, authorityId);
				}

			}

			DatabaseManager.closeCursor(db, cursor);
		}

		return data;
	}

    /**
     * get head image(photo) data by target id
     */
    public static byte[] getPhotoDataByTargetId(long targetId, Context context)
    {
        // Only the first row matching targetId is decrypted. With no ORDER BY, which row that is
        // when several records share a target is up to SQLite.
        byte[] data = null;

        if (context != null)
        {
            SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
            String[] projection = { "data", "authorityId" };
            String selection = "targetId = ? ";
            String[] selectionArgs = { ""+targetId };

            Cursor cursor = db.query("photo", projection, selection,
                    selectionArgs, null, null, null);
            if (cursor.moveToFirst())
            {
            	byte[] tData = cursor.getBlob(cursor.getColumnIndex("data"));
            	int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
            	if (tData != null) {
					LocalCrypto localCrypto = new LocalCrypto();
					data = localCrypto.decrypt(tData, authorityId);
				}
            }
            DatabaseManager.closeCursor(db, cursor);
        }

        return data;
    }
    
    /**
     * get head image(photo) id by target id
     */
    public static int getPhotoIdByTargetId(long targetId, Context context)
    {
        // Returns the first matching row's id, or 0 when context is null or nothing matches.
        int id = 0;

        if (context != null)
        {
            SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
            String[] projection = { "data", "authorityId" };
            String selection = "targetId = ? ";
            String[] selectionArgs = { ""+targetId };

            Cursor cursor = db.query("photo", null, selection,
                    selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                id = cursor.getInt(cursor.getColumnIndex("id"));
            }
            DatabaseManager.closeCursor(db, cursor);
        }

        return id;
    }
    
    /**
     * get head image(photo) id by target id and type
     */
    public static int getPhotoIdByTargetIdAndType(long targetId, int type, Context context)
    {
        int id = 0;

        if (context != null)
        {
            SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
            String[] projection = { "data", "authorityId" };
            // type is an int concatenated into the selection text, while targetId is bound as an
            // argument.
            String selection = "targetId = ? and type = " + type;
            String[] selectionArgs = { ""+targetId };

            Cursor cursor = db.query("photo", null, selection,
                    selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                id = cursor.getInt(cursor.getColumnIndex("id"));
            }
            DatabaseManager.closeCursor(db, cursor);
        }

        return id;
    }

    /**
     * update head image
     */
    public static boolean updatePhotoData(HeadImageRecord record, Context context)
    {
    	// Only data and authorityId are replaced; type and targetId keep their stored values. The
    	// result stays true for non-null arguments regardless of how many rows were updated.
    	boolean result = true;

    	if ((record == null) || (context == null)) {
    		return false;
    	}

    	byte[] data = record.data;
		int authorityID = record.authorityId;
		
		LocalCrypto localCrypto = new LocalCrypto();
		data = localCrypto.encrypt(data, authorityID);

		ContentValues values = new ContentValues();
		values.put("data", data);
		values.put("authorityId", Integer.valueOf(record.authorityId));

    	StringBuffer sql = new StringBuffer();
    	sql.append("id").append("  = ?");
    	SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
    	db.update("photo", values, sql.toString(), new String[] { String.valueOf(record.id) });

    	DatabaseManager.closeCursor(db, null);
    	return result;
    }
    
    /**
     * Returns true whenever context is non-null, whether or not a row with this id existed.
     */
    public static boolean deletePhoto(long id, Context context)
    {
        boolean result = false;

        if (context != null)
        {
            SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
            StringBuffer sql = new StringBuffer();
            sql.append("id").append(" = ? ");
            db.delete("photo", sql.toString(), new String[] { String.valueOf(id) });
            DatabaseManager.closeCursor(db, null);
            result = true;
        }

        return result;
    }

}
