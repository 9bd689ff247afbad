/*
 * Manages the lockscreen table of lock-screen images, where each row holds either a drawable
 * reference string beginning with "R.drawable" or a file path. File paths go through
 * PathUtil.toExternalPath when saved and toAppPath when read, while drawable references and null
 * are stored and returned unchanged. saveLockScreenImage and insertDefaultLockScreenImages add
 * rows, getLockScreenImages lists them by descending _id, and deleteLockScreenImage and
 * clearLockScreenImages remove them.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Random;

import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.util.PathUtil;

public class LockScreenTable {
	
	/**
	 * Sets data.mode to the new row id, which is -1 if the insert fails. Returns true for any
	 * non-null input whatever the insert result.
	 */
	public static boolean saveLockScreenImage(LockScreenData data, Context context) {
		boolean bl = false;
        if (data == null || context == null)
            return bl;

        // LockScreenData fields are reused for columns: width is written to imageType and
        // thumbPath to imageName, and getLockScreenImages reads them back into the same fields.
        ContentValues cv = new ContentValues();
        cv.put("imageType",
                data.width);
        if ((data.imagePath != null) && (!data.imagePath.startsWith("R.drawable"))) {
        	cv.put("imagePath",
                    PathUtil.toExternalPath(data.imagePath));
        } else {
            cv.put("imagePath",
                    data.imagePath);
        }
        
        cv.put("imageName",
        		data.thumbPath);

        DatabaseSchema.getInstance(context);
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
        bl = true;

        long row = database.insert("lockscreen",
                null, cv);
        // Throws NumberFormatException if the row id does not fit in an int.
        data.mode = Integer.parseInt("" + row);
        DatabaseSchema.closeCursor(database, null);
        return bl;
	}
	
	/**
	 * 初始化默认Lock Screen图片 默认只初始化3张default的Lock Screen
	 */
	public static boolean insertDefaultLockScreenImages(Context context) {
		boolean bl = false;
		if (context == null)
			return bl;
		DatabaseSchema.getInstance(context);
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("imageType",
				1);

		int index_one;

		Random random = new Random(System.currentTimeMillis());
		// nextInt(5) yields 0 to 4, so the picks come from the first five of the six names in
		// drawable_id.
		index_one = random.nextInt(5);

		int index_two;
		// Redraws until the value differs from index_one; for example with index_one 2, a draw of
		// 2 is rejected and a later 4 is kept. index_three below must avoid both, leaving three of
		// the five values possible.
		while (true) {
			index_two = random.nextInt(5);
			if (index_two != index_one) {
				break;
			}
		}

		int index_three;
		while (true) {
			index_three = random.nextInt(5);
			if (index_three != index_one && index_three != index_two) {
				break;
			}
		}

		String[] drawable_id = { "R.drawable.lockout_1", "R.drawable.lockout_2", "R.drawable.lockout_3",
				"R.drawable.lockout_4", "R.drawable.lockout_5", "R.drawable.lockout_6" };

		// The same ContentValues is reused and only imagePath changes, so all three rows get
		// imageType 1.
		values.put("imagePath", drawable_id[index_one]);
		database.insert("lockscreen", null, values);
		values.put("imagePath", drawable_id[index_two]);
		database.insert("lockscreen", null, values);
		values.put("imagePath", drawable_id[index_three]);
		database.insert("lockscreen", null, values);
        DatabaseSchema.closeCursor(database, null);
		// True whenever context is non-null; the three insert results are not checked.
		bl = true;

		return bl;
	}
	
	public static boolean deleteLockScreenImage(int id, Context context) {
		DatabaseSchema.getInstance(context);
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
        sb.append("_id").append("  = ?");
        
        // Returns true even when no row has this _id.
        database.delete("lockscreen", sb.toString(), new String[]{String.valueOf(id)});
        DatabaseSchema.closeCursor(database, null);
        return true;
	}
	
	/**
     * 删除表中所有数据
     */
    public static void clearLockScreenImages(Context context) {
        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        database.execSQL("delete from lockscreen");
        DatabaseSchema.closeCursor(database, null);

    }
    
	public static ArrayList<LockScreenData> getLockScreenImages(Context context) {
        if (context == null)
            return null;
        ArrayList<LockScreenData> lockScreenList = new ArrayList<LockScreenData>();
        DatabaseSchema.getInstance(context);
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
        Cursor cursor = database
                .query("lockscreen", null, null, null, null, null,
                		"_id desc");
        // An empty list, not null, when the table has no rows; null is returned only for a null
        // context.
        if (cursor == null || cursor.getCount() == 0) {
            return lockScreenList;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	LockScreenData lockScreen = new LockScreenData();
            int indexId = cursor.getColumnIndex("_id");
            int indexlImageType = cursor.getColumnIndex("imageType");
            int indexResId = cursor.getColumnIndex("resId");
            int indexImagePath = cursor.getColumnIndex("imagePath");
            int indexImageName = cursor.getColumnIndex("imageName");
            // mode receives _id, the same value saveLockScreenImage stored in it, and height
            // receives resId.
            lockScreen.mode = cursor.getInt(indexId);
            lockScreen.width = cursor.getInt(indexlImageType);
            lockScreen.height = cursor.getInt(indexResId);
            String img_path = cursor.getString(indexImagePath);
            // Mirrors the save rule: drawable references and null pass through, other paths are
            // converted back to the app form.
            if ((img_path == null) || (img_path.startsWith("R.drawable"))) {
                lockScreen.imagePath = img_path;
            } else {
            	lockScreen.imagePath = PathUtil.toAppPath(img_path);
            }
            lockScreen.thumbPath = cursor.getString(indexImageName);
            lockScreenList.add(lockScreen);
            cursor.moveToNext();
        }
        DatabaseSchema.closeCursor(database, cursor);
		
        return lockScreenList;
    }
}
