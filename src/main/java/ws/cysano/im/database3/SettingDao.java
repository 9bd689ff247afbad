/*
 * Keeps key/value settings as text rows in the "setting" table. Typed overloads convert booleans
 * and numbers to strings on write, and typed getters parse them back on read. saveSetting replaces
 * any row for the key by deleting it and then inserting, stamping the row with the current epoch
 * milliseconds. A missing key reads as "", which the typed getters turn into false or 0.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.util.Logger;

public class SettingDao {
    public static boolean saveSetting(String key, String value, Context context) {
        boolean result = false;
        if (context != null) {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            values.put("time", String.valueOf(System.currentTimeMillis()));

            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            // Deleting first leaves at most one row per key. If the insert then fails, the old
            // value is already gone and false is returned.
            db.delete("setting",
                    "key" + " = ? ", new String[]{key});
            long count = db.insert("setting", null, values);
            DatabaseSchema.closeCursor(db, null);

            if (count == -1L) {
                Logger.error("SettingTableOperation", "saveSetting failed");
            } else {
                result = true;
            }
        }
        return result;
    }

    public static boolean saveSetting(String key, boolean value, Context context) {
        return saveSetting(key, String.valueOf(value), context);
    }

    public static boolean saveSetting(String key, int value, Context context) {
        return saveSetting(key, String.valueOf(value), context);
    }

    public static boolean saveSetting(String key, long value, Context context) {
        return saveSetting(key, String.valueOf(value), context);
    }

    public static String getSetting(String key, Context context) {
        String result = "";
        if (context != null) {
            SQLiteDatabase db = getReadableDatabase(context);
            Cursor cursor = null;
            try {
                String[] selectionArgs = new String[]{key};
                cursor = db.query("setting", new String[]{"value"},
                        "key" + " = ? ", selectionArgs, null, null, null);
                // moveToNext on a fresh cursor lands on the first row and moveToFirst keeps it
                // there, so if a key has several rows the first is used.
                if (cursor != null && cursor.moveToNext()) {
                    cursor.moveToFirst();
                    result = cursor.getString(cursor.getColumnIndex("value"));
                }
            } catch (Exception e) {
                result = "";
                e.printStackTrace();
            } finally {
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return result;
    }

    public static boolean getBooleanSetting(String key, Context context) {
        // Only the exact text "true" reads as true; a missing key ("") or "TRUE" reads as false.
        return getSetting(key, context).equals("true");
    }

    public static int getIntSetting(String key, Context context) {
        String setting = getSetting(key, context);
        int intSetting = 0;
        try {
            // A missing key or non-numeric text yields 0. A value saved as the long 3000000000
            // overflows parseInt and also reads as 0.
            intSetting = Integer.parseInt(setting);
        } catch (Exception e) {
        }
        return intSetting;
    }

    public static long getLongSetting(String key, Context context) {
        String setting = getSetting(key, context);
        long longSetting = 0;
        try {
            longSetting = Long.parseLong(setting);
        } catch (Exception e) {
        }
        return longSetting;
    }

    public static boolean clearSettings(Context context) {
        // Unlike the other methods, this has no null check on context. It returns true only if at
        // least one row was deleted.
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        int count = db.delete("setting", null, null);
        DatabaseSchema.closeCursor(db, null);

        if (count > 0) {
            return true;
        }
        return false;
    }

    private final static SQLiteDatabase getReadableDatabase(Context context) {
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();
        return db;
    }
}
