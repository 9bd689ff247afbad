/*
 * Builds the schema of a local SQLite database on Android and hands out one shared helper for
 * opening it. getInstance lazily creates a single MsgCloudOpenHelper from the application context
 * held by AppDataManager, so AppDataManager must already hold an instance before the first call.
 * When the framework opens the file and finds no schema yet, the helper's onCreate runs the eight
 * static create methods. Each one builds a CREATE TABLE IF NOT EXISTS statement in a StringBuffer,
 * executes it and logs the full SQL. The helper keeps the database object it opened in a field, so
 * later callers reuse that one object.
 */
package ws.cysano.im.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;

public class MsgCloudDatabase {
    /**
     * Public and mutable; holds the one helper created by getInstance and stays null until the
     * first call.
     */
    public static MsgCloudOpenHelper instance = null;
    public static final String databaseName = StoragePaths.msgTempDir +  "MSGCloud.db";
    /**
     * Thirteen extra column names, FIELD100 through FIELD112, appended only to msg_btl by
     * appendBlobColumns; their order here is their column order in that table, and each is
     * declared as text.
     */
    public static final String[] blobFieldNames = {"FIELD100", "FIELD101", "FIELD102", "FIELD103",
            "FIELD104", "FIELD105", "FIELD106", "FIELD107", "FIELD108", "FIELD109", "FIELD110", "FIELD111", "FIELD112"
    };

    /**
     * get database instance (singleton)
     */
    public static synchronized MsgCloudOpenHelper getInstance() {
        // The method is synchronized on the class, so two threads calling at once still see one
        // check and create one helper.
        if (instance == null) {
            // The helper is built from the context stored in AppDataManager; nothing here checks
            // that this context is available yet.
            instance = new MsgCloudOpenHelper(AppDataManager.peekInstance().getContext());
        }
        return instance;
    }

    /**
     * Closes only the cursor and leaves the database argument untouched, so the connection cached
     * by the helper stays open for other callers; a null cursor is simply skipped.
     */
    public static void closeCursor(SQLiteDatabase database, Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }


    public static class MsgCloudOpenHelper extends SQLiteOpenHelper {
        /**
         * Cached database object shared by both accessors below; it is only written while the
         * helper's lock is held.
         */
        private SQLiteDatabase database = null;
        private Context context = null;

        /**
         * Opens through the framework only on the first call; every later call returns the same
         * cached object, so if a caller closes it, later calls still get that closed object.
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            if (database == null) {
                database = super.getWritableDatabase();
            }
            return database;
        }

        /**
         * Unlike the writable accessor, this always asks the framework again and overwrites the
         * cache, so a following getWritableDatabase returns whatever this call opened.
         */
        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            database = super.getReadableDatabase();
            return database;
        }

        /**
         * Package-private, so code outside this package reaches the helper through getInstance.
         * Passes the bare file name "MSGCloud.db", a null cursor factory so default cursors are
         * used, and schema version 1.
         */
        MsgCloudOpenHelper(Context context) {
            super(context, "MSGCloud.db", null, 1);
            this.context = context;
        }

        /**
         * The framework calls this when the file has no schema yet. None of the eight tables
         * declares a foreign key, so their creation order here does not affect whether the SQL
         * succeeds.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            Logger.log("MsgDatabaseManager", "onCreate");
            createMsgBtlTable(database);
            createMsgBclTable(database);
            createChatMemberTable(database);

            createCircleListTable(database);
            createCircleDataTable(database);
            createTempCircleTable(database);
            createFriendTable(database);
            createAesKeyTable(database);
        }

        /**
         * Only logs. Because every create statement uses IF NOT EXISTS, neither raising the
         * version nor rerunning the create methods changes the columns of tables that already
         * exist.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Logger.log("MsgDatabaseManager", "onUpgrade");
        }
    }

    /**
     * Builds msg_btl with ten named columns followed by the thirteen blobFieldNames columns, 23 in
     * all. The builder ends with a trailing comma after FIELD10, so the statement is incomplete
     * until appendBlobColumns adds the rest and the closing parenthesis.
     */
    public static void createMsgBtlTable(SQLiteDatabase database) {
        StringBuffer sbCreateBtlTable = new StringBuffer();
        // FIELD1 as INTEGER PRIMARY KEY AUTOINCREMENT aliases the rowid, and AUTOINCREMENT keeps
        // ids of deleted rows from being handed out again. By SQLite's affinity rules, the
        // declared type long contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB and
        // so gets NUMERIC affinity, while double gets REAL affinity.
        sbCreateBtlTable.append("create table if not exists")
                .append(" msg_btl")
                .append(" (")
                .append("FIELD1")
                .append(" integer primary key autoincrement,")
                .append("FIELD2").append(" text,")
                .append("FIELD3")
                .append(" text,")
                .append("FIELD4").append(" text,")
                .append("FIELD5").append(" integer,")
                .append("FIELD6").append(" long,")
                .append("FIELD7").append(" double,")
                .append("FIELD8").append(" double,")
                .append("FIELD9").append(" integer,")
                .append("FIELD10").append(" text,");

        // Must run before execSQL. Removing it leaves a dangling comma and no closing parenthesis,
        // and execSQL then rejects the statement.
        appendBlobColumns(sbCreateBtlTable);

        database.execSQL(sbCreateBtlTable.toString());
        // Logs the whole generated statement, which makes the final column list visible when the
        // schema is checked.
        Logger.log("MsgDatabaseManager", "createMsgBTLTable:" + sbCreateBtlTable.toString());
    }

    /**
     * msg_bcl has 19 columns, with BCL_I_ID as an autoincrementing rowid alias. BCL_T_MODULE is
     * declared integer, and BCL_L_SIZE uses long, which gets NUMERIC affinity. The three
     * BCL_I_FIELD columns default to 0 when an insert omits them, while the text columns default
     * to NULL.
     */
    public static void createMsgBclTable(SQLiteDatabase database) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table if not exists")
                .append(" msg_bcl")
                .append(" (")
                .append("BCL_I_ID")
                .append(" integer primary key autoincrement,")
                .append("BCL_T_LOCAL_PATH").append(" text,")
                .append("BCL_T_CLOUD_PATH").append(" text,")
                .append("BCL_L_SIZE").append(" long,")
                .append("BCL_I_STATUS").append(" integer,")
                .append("BCL_I_OFFSET").append(" integer,")
                .append("BCL_T_VERSION").append(" text,")
                .append("BCL_T_MODULE").append(" integer,")
                .append("BCL_I_DELETED").append(" integer,")
                .append("BCL_I_DOWNLOADED").append(" integer,")
                .append("BCL_T_METADATA").append(" text,")
                .append("BCL_F_TIMESTAMP").append(" double,")
                .append("BCL_T_UPLOADID").append(" text,")
                .append("BCL_I_FIELD1").append(" integer default 0 ,")
                .append("BCL_I_FIELD2").append(" integer default 0 ,")
                .append("BCL_I_FIELD3").append(" integer default 0 ,")
                .append("BCL_T_FIELD4").append(" text ,")
                .append("BCL_T_FIELD5").append(" text ,")
                .append("BCL_T_FIELD6").append(" text )")
        ;

        // Unlike msg_btl, this statement is already closed by the final " )" appended above.
        database.execSQL(sb.toString());
        Logger.log("MsgDatabaseManager", "createMsgBCLTable:" + sb.toString());
    }

    /**
     * circlelist has 15 columns. Cirlist_field1 is INTEGER PRIMARY KEY without AUTOINCREMENT, so
     * it aliases the rowid. An insert that omits it gets a value one larger than the current
     * largest, an id freed by deleting the largest row may be given out again, and inserting an
     * existing value fails with a constraint error. Fields 6 to 10 default to 0.
     */
    public static void createCircleListTable(SQLiteDatabase database) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table if not exists")
                .append(" circlelist")
                .append(" (")
                .append("Cirlist_field1")
                .append(" integer primary key,")
                .append("Cirlist_field2").append(" integer,")
                .append("Cirlist_field3").append(" text,")
                .append("Cirlist_field4").append(" integer,")
                .append("Cirlist_field5").append(" integer,")
                .append("Cirlist_field6").append(" integer default 0,")
                .append("Cirlist_field7").append(" integer default 0,")
                .append("Cirlist_field8").append(" integer default 0,")
                .append("Cirlist_field9").append(" integer default 0,")
                .append("Cirlist_field10").append(" integer default 0,")
                .append("Cirlist_field11").append(" text,")
                .append("Cirlist_field12").append(" text,")
                .append("Cirlist_field13").append(" text,")
                .append("Cirlist_field14").append(" text,")
                .append("Cirlist_field15").append(" text)")
        ;

        database.execSQL(sb.toString());
        Logger.log("MsgDatabaseManager", "createCircleTable:" + sb.toString());
    }

    /**
     * circledata has the same 15-column shape as circlelist but no primary key, so identical rows
     * can be stored any number of times. Any uniqueness has to come from the code that writes to
     * it. Fields 6 to 10 default to 0.
     */
    public static void createCircleDataTable(SQLiteDatabase database) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("create table if not exists")
                .append(" circledata")
                .append(" (")
                .append("Cirdata_field1").append(" integer,")
                .append("Cirdata_field2").append(" integer,")
                .append("Cirdata_field3").append(" integer,")
                .append("Cirdata_field4").append(" integer,")
                .append("Cirdata_field5").append(" integer,")
                .append("Cirdata_field6").append(" integer default 0,")
                .append("Cirdata_field7").append(" integer default 0,")
                .append("Cirdata_field8").append(" integer default 0,")
                .append("Cirdata_field9").append(" integer default 0,")
                .append("Cirdata_field10").append(" integer default 0,")
                .append("Cirdata_field11").append(" text,")
                .append("Cirdata_field12").append(" text,")
                .append("Cirdata_field13").append(" text,")
                .append("Cirdata_field14").append(" text,")
                .append("Cirdata_field15").append(" text)")
        ;

        database.execSQL(buffer.toString());
        Logger.log("MsgDatabaseManager", "createCircleMemberTable:" + buffer.toString());
    }

    /**
     * chattempcircle has 19 columns and a composite primary key on Tmpcir_field1 and
     * Tmpcir_field3. For example, rows (7, a, 3) and then (7, b, 3) conflict on a plain insert,
     * while (7, a, 4) does not. Fields 8 to 13 default to 0.
     */
    public static void createTempCircleTable(SQLiteDatabase database) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table if not exists")
                .append(" chattempcircle")
                .append(" (")
                .append("Tmpcir_field1").append(" integer,")
                .append("Tmpcir_field2").append(" integer,")
                .append("Tmpcir_field3").append(" integer,")
                .append("Tmpcir_field4").append(" integer,")
                .append("Tmpcir_field5").append(" text,")
                .append("Tmpcir_field6").append(" integer,")
                .append("Tmpcir_field7").append(" integer,")
                .append("Tmpcir_field8").append(" integer default 0,")
                .append("Tmpcir_field9").append(" integer default 0,")
                .append("Tmpcir_field10").append(" integer default 0,")
                .append("Tmpcir_field11").append(" integer default 0,")
                .append("Tmpcir_field12").append(" integer default 0,")
                .append("Tmpcir_field13").append(" integer default 0,")
                .append("Tmpcir_field14").append(" text,")
                .append("Tmpcir_field15").append(" text,")
                .append("Tmpcir_field16").append(" text,")
                .append("Tmpcir_field17").append(" text,")
                .append("Tmpcir_field18").append(" text,")
                .append("Tmpcir_field19").append(" text,")
                .append("primary key(").append("Tmpcir_field1").append(",").append("Tmpcir_field3").append("))")
        ;

        database.execSQL(sb.toString());
        Logger.log("MsgDatabaseManager", "createTempCircleTable:" + sb.toString());
    }

    /**
     * chatmember has 20 columns and no primary key. Fields 11 to 15 default to 0 and fields 16 to
     * 20 default to the empty string, so reading an omitted text column there returns "" rather
     * than null.
     */
    public static void createChatMemberTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table if not exists")
                .append(" chatmember")
                .append(" (")
                .append("CHAT_field1").append(" integer,")
                .append("CHAT_field2").append(" integer,")
                .append("CHAT_field3").append(" integer,")
                .append("CHAT_field4").append(" integer,")
                .append("CHAT_field5").append(" integer,")
                .append("CHAT_field6").append(" integer,")
                .append("CHAT_field7").append(" text,")
                .append("CHAT_field8").append(" text,")
                .append("CHAT_field9").append(" integer,")
                .append("CHAT_field10").append(" integer,")
                .append("CHAT_field11").append(" integer default 0 ,")
                .append("CHAT_field12").append(" integer default 0 ,")
                .append("CHAT_field13").append(" integer default 0 ,")
                .append("CHAT_field14").append(" integer default 0 ,")
                .append("CHAT_field15").append(" integer default 0 ,")
                .append("CHAT_field16").append(" text default '' ,")
                .append("CHAT_field17").append(" text default '' ,")
                .append("CHAT_field18").append(" text default '' ,")
                .append("CHAT_field19").append(" text default '' ,")
                .append("CHAT_field20").append(" text default '' )");
        db.execSQL(sb.toString());
        Logger.log("MsgDatabaseManager", "createMsgSessionTable:" + sb.toString());
    }

    /**
     * friend has 25 columns, and this builder is private, unlike the others, so only code in this
     * class can create the table. Friend_field1 is an INTEGER PRIMARY KEY rowid alias. Fields 13
     * to 17 default to 0 and fields 18 to 25 to the empty string.
     */
    private static void createFriendTable(SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table if not exists")
                .append(" friend")
                .append(" (")
                .append("Friend_field1").append(" integer primary key,")
                .append("Friend_field2").append(" integer,")
                .append("Friend_field3").append(" text,")
                .append("Friend_field4").append(" text,")
                .append("Friend_field5").append(" text,")
                .append("Friend_field6").append(" integer,")
                .append("Friend_field7").append(" text,")
                .append("Friend_field8").append(" integer,")
                .append("Friend_field9").append(" integer,")
                .append("Friend_field10").append(" integer,")
                .append("Friend_field11").append(" integer,")
                .append("Friend_field12").append(" text,")
                .append("Friend_field13").append(" integer default 0,")
                .append("Friend_field14").append(" integer default 0,")
                .append("Friend_field15").append(" integer default 0,")
                .append("Friend_field16").append(" integer default 0,")
                .append("Friend_field17").append(" integer default 0,")
                .append("Friend_field18").append(" text default '',")
                .append("Friend_field19").append(" text default '',")
                .append("Friend_field20").append(" text default '',")
                .append("Friend_field21").append(" text default '',")
                .append("Friend_field22").append(" text default '',")
                .append("Friend_field23").append(" text default '',")
                .append("Friend_field24").append(" text default '',")
                .append("Friend_field25").append(" text default '') ");

        db.execSQL(sb.toString());
        // Logged under its own tag instead of the MsgDatabaseManager tag the other builders use.
        Logger.log("createFriendTable", "createFriendTable:" + sb.toString());
    }

    /**
     * aeskeytable has 15 columns and no primary key. AESKey_field5 defaults to -1, unlike fields 7
     * to 10, which default to 0. The type double precision gives field6 REAL affinity, and text
     * fields 11 to 15 default to the empty string.
     */
    public static void createAesKeyTable(SQLiteDatabase database) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("create table if not exists")
                .append(" aeskeytable")
                .append(" (")
                .append("AESKey_field1").append(" integer,")
                .append("AESKey_field2").append(" integer,")
                .append("AESKey_field3").append(" text,")
                .append("AESKey_field4").append(" integer,")
                .append("AESKey_field5").append(" integer default -1 ,")
                .append("AESKey_field6").append(" double precision ,")
                .append("AESKey_field7").append(" integer default 0,")
                .append("AESKey_field8").append(" integer default 0,")
                .append("AESKey_field9").append(" integer default 0,")
                .append("AESKey_field10").append(" integer default 0,")
                .append("AESKey_field11").append(" text default '' ,")
                .append("AESKey_field12").append(" text default '' ,")
                .append("AESKey_field13").append(" text default '' ,")
                .append("AESKey_field14").append(" text default '' ,")
                .append("AESKey_field15").append(" text default '' )");

        database.execSQL(buffer.toString());
        Logger.log("MsgDatabaseManager", "createAesKeyTable:" + buffer.toString());
    }


    /**
     * appends the extra text columns and closes the column list
     */
    private static void appendBlobColumns(StringBuffer sbCreateBtlTable) {
        // The loop stops one short of the end. With 13 names, i runs from 0 to 11 and writes
        // FIELD100 text, through FIELD111 text, each followed by a comma.
        for (int i = 0; i < blobFieldNames.length - 1; i++) {
            sbCreateBtlTable.append(blobFieldNames[i]);
            sbCreateBtlTable.append(" text,");
        }
        // The last name, FIELD112, gets no comma and closes the column list. An empty array would
        // make this index -1 and throw ArrayIndexOutOfBoundsException.
        sbCreateBtlTable.append(blobFieldNames[blobFieldNames.length - 1]);
        sbCreateBtlTable.append(" text) ");
    }

}
