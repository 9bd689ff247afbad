/*
 * Looks up neighbouring area codes in a bundled SQLite file that is copied from the app's assets
 * into StoragePaths.dataDir on first use. The lazily created singleton copies the file in its
 * constructor, and only when the file is absent. Each lookup opens the file, queries
 * usAreaCodeNearbyList and closes both the cursor and the database in a finally block.
 */
package ws.cysano.im.database3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class UsAreaCodeDb {
    private SQLiteDatabase database;
    private static UsAreaCodeDb instance = null;

    private UsAreaCodeDb() {
        copyDatabaseFromAssets();
    }

    /**
     * The first call builds the instance, which copies the database file if it is missing; later
     * calls reuse that instance.
     */
    public static UsAreaCodeDb getInstance() {
        if (instance == null) {
            instance = new UsAreaCodeDb();
        }
        return instance;
    }

    public final static void copyDatabaseFromAssets() {
        File f = new File(StoragePaths.dataDir + "us_area_code.db");
        // An existing file is kept as is, so a changed asset is not copied over it.
        if (!f.exists()) {
            Context context = AppDataManager.peekInstance().getContext();
            PrivateNumberUtils.copyAsset(context.getAssets(), "us_area_code.db",
                    StoragePaths.dataDir + "us_area_code.db");
        }
    }

    public Vector<String> getNearbyAreaCodes(String areaCode) {
        Vector<String> result = new Vector<String>();

        openDatabase();
        Cursor findCursor = null;

        try {
            // select * from usAreaCodeNearbyList where areaCode=215
            String table = "usAreaCodeNearbyList";
            // areaCode is placed in the where clause unquoted, so "215" gives areaCode=215.
            String where = "areaCode" + "=" + areaCode;
            findCursor = database.query(table, null, where, null, null, null, null);

            if (findCursor == null) {
                // Returning here still runs the finally block, which closes the database.
                return result;
            }

            final int nearByCode_index = findCursor.getColumnIndex("nearByCode");
            // only the first non-empty row is used
            while (findCursor.moveToNext()) {
                String nearByCodes = findCursor.getString(nearByCode_index);
                if (!StringUtil.isEmpty(nearByCodes)) {
                    // Codes in the column are slash-separated: "a/b/c" adds a, b and c in that
                    // order.
                    String[] nearBy = nearByCodes.split("/");
                    Collections.addAll(result, nearBy);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(findCursor);
            closeDatabase();
        }

        return result;
    }

    private void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

    private void openDatabase() {
        // Reopened on every lookup. openOrCreateDatabase creates an empty file when none exists;
        // the query on that file then throws and is caught, giving an empty result.
        database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.dataDir + "us_area_code.db",
                null);
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
