/*
 * Keeps one shared SQLiteOpenHelper for the database file "BTL_2015.db" and creates its
 * BackupTaskList table on first creation. getInstance builds the helper lazily; onCreate calls
 * createTable, which writes ten typed columns and then appends thirteen text columns from
 * extraColumns, twenty-three columns in all. The helper caches its writable SQLiteDatabase, so
 * callers share one connection. The version is fixed at 1 and onUpgrade only logs.
 */
package ws.cysano.im.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;

public class BtlDatabaseManager {

    /**
     * Shared instance, assigned by getInstance. Being public, it can also be replaced from
     * outside.
     */
    public static BtlOpenHelper helper = null;

    /**
     * Text columns FIELD11 to FIELD23, appended after FIELD10 in this order. The array must not be
     * empty, because its last element is indexed directly.
     */
    public static final String[] extraColumns = {
            "FIELD11",
            "FIELD12",
            "FIELD13",
            "FIELD14",
            "FIELD15",
            "FIELD16",
            "FIELD17",
            "FIELD18",
            "FIELD19",
            "FIELD20",
            "FIELD21",
            "FIELD22",
            "FIELD23"};

    public static synchronized BtlOpenHelper getInstance(Context context) {
        // After the first call, the context argument has no effect; with a null context, the
        // AppDataManager instance's context is used.
        if (helper == null) {
            if (context == null) {
                helper = new BtlOpenHelper(AppDataManager.peekInstance().getContext());
            } else {
                helper = new BtlOpenHelper(context.getApplicationContext());
            }
        }
        return helper;
    }

    /**
     * Closes only the cursor and leaves the database open; a null cursor is skipped.
     */
    public static void closeCursor(SQLiteDatabase database, Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public static class BtlOpenHelper extends SQLiteOpenHelper {
        private SQLiteDatabase database = null;
        private Context context;

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            // Later writable requests return the handle opened here.
            if (database == null) {
                database = super.getWritableDatabase();
            }
            return database;
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            // Always reopens through the superclass and replaces the cached handle.
            database = super.getReadableDatabase();
            return database;
        }

        BtlOpenHelper(Context context) {
            super(context, "BTL_2015.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.info("BTLDatabaseManager", "onCreate");
            // Only this table is created, and it is created only when the file is new, since
            // onUpgrade adds nothing.
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.info("BTLDatabaseManager", "onUpgrade");
        }

    }

    public static void createTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table if not exists BackupTaskList")
                .append(" (")
                .append("FIELD1").append(" integer,")
                .append("FIELD2").append(" text,")
                .append("FIELD3").append(" text,")
                .append("FIELD4").append(" text,")
                .append("FIELD5").append(" integer,")
                .append("FIELD6").append(" bigint,")
                .append("FIELD7").append(" double,")
                .append("FIELD8").append(" double,")
                .append("FIELD9").append(" integer,")
                .append("FIELD10").append(" text,");
        appendExtraColumns(sb);
        db.execSQL(sb.toString());
    }

    private static void appendExtraColumns(StringBuffer sb) {
        // For thirteen entries, FIELD11 to FIELD22 each end with " text," and FIELD23 ends with "
        // text) ", which closes the statement.
        for (int i = 0; i < extraColumns.length - 1; i++) {
            sb.append(extraColumns[i])
                    .append(" text,");
        }
        sb.append(extraColumns[extraColumns.length - 1])
                .append(" text) ");
    }
}
