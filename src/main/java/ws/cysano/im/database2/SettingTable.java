/*
 * Keeps key-value settings in the setting table of the circle database chosen by folder. Each row
 * holds the key, the value as text, and the save time in milliseconds, also as text. saveSetting
 * replaces a key by deleting its rows and then inserting a new one. getSetting reads the value
 * back as a string, and the typed helpers convert to and from that string. An empty folder makes
 * saving return false and reading return "".
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class SettingTable {

    public static boolean saveSetting(String key, String value, String folder) {
        if (StringUtil.isEmpty(folder)) {
            return false;
        }
        boolean ret = false;
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);
        contentValues.put("time", String.valueOf(System.currentTimeMillis()));
        final SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(folder);
        if (database == null) {
            ret = false;
        } else {
            try {
                database.beginTransaction();
                // The delete commits on its own before the insert runs, so a failed insert leaves
                // no row for the key.
                database.delete("setting", "key = ? ", new String[]{key});
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                database.endTransaction();
                DatabaseManager.closeCursor(database, null);
            }

            long ret2 = -1;
            try {
                ret2 = database.insert("setting", null, contentValues);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DatabaseManager.closeCursor(database, null);
            }

            // SQLiteDatabase.insert returns -1 when the row could not be written, and that is the
            // only case reported as failure.
            if (ret2 == -1) {
                Logger.error("SettingTableOperation", "saveSetting failed");
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns "" for an empty folder, a missing database, a missing key or any exception, so an
     * absent key reads the same as an empty value.
     */
    public static String getSetting(String key, String folder) {
        if (StringUtil.isEmpty(folder)) {
            return "";
        }
        SQLiteDatabase database = null;
        String ret = "";
        Cursor c = null;
        try {
            database = DatabaseManager.getInstance().getCircleDatabase(folder);
            if (database == null) {
                ret = "";
            } else {
                String selection = "key" + " = ? ";
                String[] selectionArgs = { key };
                String columns[] = { "value" };
                c = database.query("setting", columns, selection, selectionArgs,
                        null, null, null);
                if (c == null) {
                    ret = "";
                } else if (c.moveToNext()) {
                    // moveToNext on a fresh cursor already lands on the first row, so moveToFirst
                    // keeps the same position and only the first matching row is read.
                    c.moveToFirst();
                    ret = c.getString(c.getColumnIndex("value"));
                } else {
                    ret = "";
                }
            }
        } catch (Exception ex) {
            ret = "";
        } finally {
            DatabaseManager.closeCursor(database, c);
        }
        return ret;
    }

    public static boolean saveIntSetting(String key, int value, String folder) {
        return saveSetting(key, String.valueOf(value), folder);
    }

    /**
     * A missing or non-numeric value gives 0. For example, "12" gives 12, while "" and "abc" both
     * give 0.
     */
    public static int getIntSetting(String key, String temp) {
        int ret = 0;
        String value = getSetting(key, temp);
        try {
            ret = Integer.parseInt(value);
        } catch (Exception ex) {
            ret = 0;
        }
        return ret;
    }

    public static boolean saveLongSetting(String key, long value, String folder) {
        return saveSetting(key, String.valueOf(value), folder);
    }

    /**
     * Follows the same rule as getIntSetting: text that Long.parseLong rejects, including "",
     * gives 0.
     */
    public static long getLongSetting(String key, String folder) {
        long ret = 0;
        String value = getSetting(key, folder);
        try {
            ret = Long.parseLong(value);
        } catch (Exception ex) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Only the exact lower-case text "true" gives true, so "TRUE", "1" and a missing key all give
     * false.
     */
    public static boolean getBooleanSetting(String key, String folder) {
        String value = getSetting(key, folder);
        if (value.equals("true")) {
            return true;
        }
        return false;
    }

}
