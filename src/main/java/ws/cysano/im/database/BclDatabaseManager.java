/*
 * Keeps one shared SQLiteOpenHelper for the database file "BCL.db" and builds its single table,
 * BackupContentList, when that file is first created. getInstance creates the helper lazily, and
 * the helper's onCreate calls createTable. createTable writes sixteen typed columns, then passes
 * the same buffer to appendExtraColumns, which adds the text columns listed in extraColumns and
 * closes the column list. The helper keeps the last opened SQLiteDatabase in a field, so repeated
 * writable requests return the same handle. The schema version is fixed at 1, and onUpgrade only
 * logs.
 */
package ws.cysano.im.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;

public class BclDatabaseManager {

    /**
     * Shared instance, assigned by getInstance. It is public and mutable, so a value assigned
     * elsewhere is returned as is.
     */
    public static BclOpenHelper helper = null;

    /**
     * Trailing text columns appended after FIELD16, in this order. The array must not be empty,
     * because appendExtraColumns indexes its last element.
     */
    public static final String[] extraColumns = {
            "FIELD17",
            "FIELD18",
            "FIELD19",
            "FIELD20",
            "FIELD21",
            "FIELD22",
            "FIELD23"};

    /**
     * Returns the shared helper, created with the application context.
     *
     * @param context Context, may be null
     * @return the shared BclOpenHelper
     */
    public static synchronized BclOpenHelper getInstance(Context context) {
        // Synchronized, so two threads cannot each build a helper. Once the helper exists, the
        // context argument is ignored.
        if (helper == null) {
            if (context == null) {
                // With no context given, this falls back to the context held by the existing
                // AppDataManager instance.
                helper = new BclOpenHelper(AppDataManager.peekInstance().getContext());
            } else {
                // Stores the application context rather than the caller's context, so the
                // long-lived helper does not keep a shorter-lived context reachable.
                helper = new BclOpenHelper(context.getApplicationContext());
            }
        }
        return helper;
    }

    /**
     * Only the cursor is closed; the database argument is not used, so the shared connection stays
     * open. A null cursor does nothing.
     */
    public static void closeCursor(SQLiteDatabase database, Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public static class BclOpenHelper extends SQLiteOpenHelper {
        private SQLiteDatabase database = null;
        private Context context;

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            // Opens the writable handle once and returns the cached one on later calls.
            if (database == null) {
                database = super.getWritableDatabase();
            }
            return database;
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            // Unlike the writable path, this always calls the superclass and overwrites the cached
            // handle with the result.
            database = super.getReadableDatabase();
            return database;
        }

        BclOpenHelper(Context context) {
            // Uses file name "BCL.db", the default cursor factory and schema version 1.
            super(context, "BCL.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.info("BCLDatabaseManager", "onCreate");
            createTable(db, "BackupContentList");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.info("BCLDatabaseManager", "onUpgrade");
        }

    }

    /**
     * "if not exists" makes a repeat call on an existing table a no-op. tableName is concatenated
     * into the SQL as given.
     */
    public static void createTable(SQLiteDatabase db, String tableName) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table if not exists " + tableName)
                .append(" (")
                .append("FIELD1").append(" integer,")
                .append("FIELD2").append(" text,")
                .append("FIELD3").append(" text,")
                .append("FIELD4").append(" bigint,")
                .append("FIELD5").append(" integer,")
                .append("FIELD6").append(" integer,")
                .append("FIELD7").append(" text,")
                .append("FIELD8").append(" integer,")
                .append("FIELD9").append(" integer,")
                .append("FIELD10").append(" integer,")
                .append("FIELD11").append(" integer,")
                .append("FIELD12").append(" text,")
                .append("FIELD13").append(" double,")
                .append("FIELD14").append(" text,")
                .append("FIELD15").append(" text,")
                .append("FIELD16").append(" text,");
        appendExtraColumns(sb);
        db.execSQL(sb.toString());
    }

    private static void appendExtraColumns(StringBuffer sb) {
        // Every column except the last ends with a comma, and the last one closes the parenthesis.
        // With seven entries, FIELD17 to FIELD22 get " text," and FIELD23 gets " text) ".
        for (int i = 0; i < extraColumns.length - 1; i++) {
            sb.append(extraColumns[i])
                    .append(" text,");
        }
        sb.append(extraColumns[extraColumns.length - 1])
                .append(" text) ");
    }
}
