/*
 * Looks up telephone code rows in an SQLite file that is copied out of the app assets into the
 * data directory. The single instance copies the asset when it is first built. After that, each
 * query opens the copied file, reads the tb_private_code table into CodeBean objects and closes
 * the file again, so no connection stays open between calls. An error during a query is printed,
 * and the query returns whatever it had gathered so far. A fixed-list check for Canadian area
 * codes needs no database.
 */
package ws.cysano.im.database3;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.util.PrivateNumberUtils;

import static ws.cysano.im.model.paths.StoragePaths.dataDir;

public class CountryCodeDatabase {
    /**
     * Set by openDatabase at the start of each query and closed in that query's finally block; a
     * new handle replaces it on every open.
     */
    private SQLiteDatabase database;
    private static CountryCodeDatabase instance = null;

    private CountryCodeDatabase() {
        copyDatabaseFromAssets();
    }

    public static CountryCodeDatabase getInstance() {
        // The first call builds the instance, and the asset copy runs during that construction;
        // later calls return the same object without copying again.
        if (instance == null) {
            instance = new CountryCodeDatabase();
        }

        return instance;
    }

    /** 删除旧版数据库文件，并从assets复制当前版本的数据库 */
    public static final void copyDatabaseFromAssets() {
        // Deletes a file named country_code.db if it exists, then writes the asset
        // country_code_2002008.db under that same name, which is the path openDatabase opens.
        // dataDir is joined to the name with no separator added, so it must end with its own
        // separator.
        File countryCodeDb = new File(dataDir + "country_code.db");
        if (countryCodeDb.exists()) {
            countryCodeDb.delete();
        }

        // AppDataManager must already hold a context, because the asset manager is taken from it.
        PrivateNumberUtils.copyAsset(AppDataManager.peekInstance().getContext()
                .getAssets(), "country_code_2002008.db", dataDir
                + "country_code_2002008.db");
    }

    /**
     * Returns rows whose area column starts with areaPrefix, ordered by _id; for "Tor" the filter
     * becomes area like 'Tor%', so any % or _ inside the prefix also acts as a LIKE wildcard.
     */
    public ArrayList<CodeBean> findCodesByAreaPrefix(String areaPrefix) {
        Cursor cursor = null;
        ArrayList<CodeBean> areaCodeBeans = new ArrayList<CodeBean>();

        // Null, empty or all-blank input returns an empty list without opening the database.
        if (areaPrefix == null
                || areaPrefix.trim().length() == 0) {
            return areaCodeBeans;

        }

        openDatabase();

        try {

            cursor = database.query("tb_private_code", null, "area like ?",
                    new String[] { areaPrefix + "%" }, null, null, "_id asc");

            if (cursor == null) {
                return areaCodeBeans;
            }

            int countryCodeColumnIndex = cursor.getColumnIndex("country_code");
            int areaCodeColumnIndex = cursor.getColumnIndex("area_code");
            int countryColumnIndex = cursor.getColumnIndex("state");
            int areaColumnIndex = cursor.getColumnIndex("area");

            while (cursor.moveToNext()) {
                CodeBean areaCode = new CodeBean();

                areaCode.countryCode = cursor.getInt(countryCodeColumnIndex);
                areaCode.areaCode = cursor.getInt(areaCodeColumnIndex);
                // The state column goes into remark and the area column into note; both list
                // lookups use this mapping, and isCanadaAreaCode tests remark.
                areaCode.remark = cursor.getString(countryColumnIndex);
                areaCode.note = cursor.getString(areaColumnIndex);

                areaCodeBeans.add(areaCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            // Closing here means each call opens the file afresh; the list is still returned after
            // the finally block runs.
            closeDatabase();
        }

        return areaCodeBeans;
    }

    /**
     * 根据区域代码查询PNumber
     */
    public ArrayList<CodeBean> findCodesByArea(String area) {
        Cursor cursor = null;
        ArrayList<CodeBean> areaCodeBeans = new ArrayList<CodeBean>();

        if (area == null
                || area.trim().length() == 0) {
            return areaCodeBeans;

        }

        openDatabase();

        try {

            // Exact match on area, unlike the prefix match in findCodesByAreaPrefix.
            cursor = database.query("tb_private_code", null, "area = ?", new String[] { area },
                    null, null, "_id asc");

            if (cursor == null) {
                return areaCodeBeans;
            }

            int countryCodeColumnIndex = cursor.getColumnIndex("country_code");
            int areaCodeColumnIndex = cursor.getColumnIndex("area_code");
            int countryColumnIndex = cursor.getColumnIndex("state");
            int areaColumnIndex = cursor.getColumnIndex("area");

            while (cursor.moveToNext()) {
                CodeBean areaCode = new CodeBean();

                areaCode.countryCode = cursor.getInt(countryCodeColumnIndex);
                areaCode.areaCode = cursor.getInt(areaCodeColumnIndex);
                areaCode.remark = cursor.getString(countryColumnIndex);
                areaCode.note = cursor.getString(areaColumnIndex);

                areaCodeBeans.add(areaCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }

        return areaCodeBeans;
    }

    /**
     * 判断给定的区域代码是否为加拿大的电话号码
     */
    public boolean isCanadaAreaCode(int areaCode) {
        Cursor cursor = null;
        boolean isCanada = false;
        ArrayList<CodeBean> areaCodeBeans = new ArrayList<CodeBean>();

        // Values below 200 return false without a query; for example 150 stops here, while 416
        // goes on to the lookup.
        if (areaCode < 200) {
            return isCanada;
        }

        openDatabase();

        try {

            // areaCode is an int, so concatenation yields a plain clause such as area_code=416.
            cursor = database
                    .query("tb_private_code", null, "area_code=" + areaCode, null, null, null,
                            null);

            if (cursor == null) {
                closeDatabase();
                return isCanada;
            }

            int countryCodeColumnIndex = cursor.getColumnIndex("country_code");
            int areaCodeColumnIndex = cursor.getColumnIndex("area_code");
            int countryColumnIndex = cursor.getColumnIndex("state");
            int areaColumnIndex = cursor.getColumnIndex("area");

            while (cursor.moveToNext()) {
                CodeBean areaCodeB = new CodeBean();

                areaCodeB.countryCode = cursor.getInt(countryCodeColumnIndex);
                areaCodeB.areaCode = cursor.getInt(areaCodeColumnIndex);
                areaCodeB.remark = cursor.getString(countryColumnIndex);
                areaCodeB.note = cursor.getString(areaColumnIndex);

                // Only a state value of exactly Canada counts, and the comparison is
                // case-sensitive; the loop stops at the first such row.
                if (areaCodeB.remark != null && areaCodeB.remark.equals("Canada")) {
                    isCanada = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }

        return isCanada;
    }

    public boolean isKnownCanadianAreaCode(int areaCode) {
        // A linear scan over 23 fixed codes with no database access; 416 returns true, 212 returns
        // false.
        Integer[] knownCanadianAreaCodes = {204, 250, 289, 306, 403, 416, 418, 450, 506, 514, 519, 604, 613,
                647, 705, 709, 778, 780, 807, 819, 867, 902, 905};
        for (Integer knownCanadianAreaCode : knownCanadianAreaCodes) {
            if (areaCode == knownCanadianAreaCode.intValue()) {
                return true;
            }
        }

        return false;
    }

    /** Close the database */
    private void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    private void openDatabase() {
        // openOrCreateDatabase creates an empty file if the copy is absent; the query on
        // tb_private_code then throws inside the try and the caller gets an empty result.
        database = SQLiteDatabase.openOrCreateDatabase(dataDir
                + "country_code_2002008.db", null);
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
