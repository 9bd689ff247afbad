/*
 * Defines the schema of one fixed database file, named by dbName, that holds twelve tables: PWD
 * entries, keychain records, notes, simple and full contacts, five password-related tables, call
 * history and virtual-number call history. SQLiteOpenHelper calls onCreate once when the file has
 * no version, and onCreate runs each builder in a fixed order. Every builder concatenates one
 * CREATE TABLE statement, executes it with execSQL and, except createContactTable, logs it.
 * createNoteTable and createContactTable finish their statement through appendTextColumns, which
 * appends the shared data1 to data8 text columns and the closing parenthesis.
 */
package ws.cysano.im.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import ws.cysano.im.util.Logger;

/**
 * 创建离线所需的数据库表
 */
public class SdCardDbHelper extends SQLiteOpenHelper {

    /**
     * Not final and read when a helper is constructed; onUpgrade is empty, so a higher value
     * leaves tables in an existing file as they are.
     */
    public static int version = 1;
    /**
     * Static and not final, so reassigning it changes which file helpers built afterwards open.
     */
    public static String dbName = "miliao.db";
    /**
     * Same eight names as BlockDbHelper's list but a separate array; appendTextColumns here reads
     * only this one, and it must hold at least one name.
     */
    public static final String[] dataColumns = {
            "data1",
            "data2",
            "data3",
            "data4",
            "data5",
            "data6",
            "data7",
            "data8"
    };

    /**
     * Each helper opens the file named by dbName at the current version, with no cursor factory.
     */
    public SdCardDbHelper(Context context) {
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Logged at error level so the start and the outcome of schema creation both show under
        // the SdCardDBHelper tag.
        Log.e("SdCardDBHelper", "开始创建数据库表");

        // Tables are created in this order inside one try block, and the first exception skips
        // every table after it. The exception is logged and rethrown, so SQLiteOpenHelper rolls
        // back and does not record the version, and onCreate runs again on the next open.
        try {
            // Each string passed here becomes the table name verbatim, so code that reads these
            // tables must use the same names, such as KVirtualNumberCallHistoryTable.
            createPwdTable(db, "pwdTable");
            createKeyChainTable(db, "KeyChain");
            // 创建笔记表
            createNoteTable(db, "noteTable");
            // 创建SimpleContact表
            createSimpleContactTable(db, "simplecontacts");
            // 创建Contact表
            createContactTable(db, "contacts");

            createPasswordFolderTable(db, "PasswordFolder");
            createPasswordTable(db, "password");
            createPasswordGroupTable(db, "passwordGroup");
            createPasswordPhotoTable(db, "passwordPhoto");
            createPasswordPropertyTable(db, "passwordProperty");

            createCallHistoryTable(db, "callHistoryTable");

            createVirtualNumberCallHistoryTable(db, "KVirtualNumberCallHistoryTable");
            Log.e("SdCardDBHelper", "创建离线所需数据库表成功");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SdCardDBHelper", "创建离线所需数据库表失败");
            // Rethrowing a variable caught as Exception compiles without a throws clause because
            // the try body can throw only unchecked exceptions, which Java's precise rethrow
            // carries through.
            throw e;
        }
    }

    /**
     * @param oldVersion 原版本号
     * @param newVersion 新版本号
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Closes the column list: with eight names it writes data1 to data7 each as text followed by a
     * comma, then data8 text and the closing parenthesis. Callers must end their buffer with a
     * comma and call it last.
     */
    private static void appendTextColumns(StringBuffer bf) {
        for (int i = 0; i < SdCardDbHelper.dataColumns.length - 1; i++) {
            bf.append(SdCardDbHelper.dataColumns[i]).append(" text,");
        }
        // 最后一个text字段后面没有逗号;
        bf.append(SdCardDbHelper.dataColumns[SdCardDbHelper.dataColumns.length - 1]).append(" text) ");
    }

    /**
     * PasswordFolder gets 15 columns whose names use the passworGroup_ prefix as written, with a
     * composite primary key on passworGroup_field1 and passworGroup_field4; inserting a row whose
     * pair already exists fails with a constraint error.
     */
    private void createPasswordFolderTable(SQLiteDatabase db, String table) {
        StringBuffer fobuffer = new StringBuffer();
        fobuffer.append("create table if not exists " + table)
                .append(" (")
                .append("passworGroup_field1").append(" integer ,")
                .append("passworGroup_field2").append(" text,")
                .append("passworGroup_field3").append(" integer,")
                .append("passworGroup_field4").append(" integer,")
                .append("passworGroup_field5").append(" integer,")
                .append("passworGroup_field6").append(" integer,")
                .append("passworGroup_field7").append(" integer,")
                .append("passworGroup_field8").append(" integer,")
                .append("passworGroup_field9").append(" integer,")
                .append("passworGroup_field10").append(" integer,")
                .append("passworGroup_field11").append(" text,")
                .append("passworGroup_field12").append(" text,")
                .append("passworGroup_field13").append(" text,")
                .append("passworGroup_field14").append(" text,")
                .append("passworGroup_field15").append(" text,")
                .append("primary key(")
                .append("passworGroup_field1").append(",")
                .append("passworGroup_field4").append("))");
        db.execSQL(fobuffer.toString());
        Logger.log("createPasswordManagerFolderTable", "createPasswordManagerFolderTable:" + fobuffer.toString());
    }

    /**
     * 14 columns keyed on passwordGroup_field1 and passwordGroup_field4 together, so one field1
     * value may appear in many rows as long as field4 differs: (1, 2) and (1, 3) both fit, but a
     * second (1, 2) does not.
     */
    private void createPasswordGroupTable(SQLiteDatabase db, String table) {
        StringBuffer bf = new StringBuffer();
        bf.append("create table if not exists " + table)
                .append(" (")
                .append("passwordGroup_field1").append(" integer ,")
                .append("passwordGroup_field2").append(" text,")
                .append("passwordGroup_field3").append(" integer,")
                .append("passwordGroup_field4").append(" integer,")
                .append("passwordGroup_field5").append(" integer,")
                .append("passwordGroup_field6").append(" integer,")
                .append("passwordGroup_field7").append(" integer,")
                .append("passwordGroup_field8").append(" integer,")
                .append("passwordGroup_field9").append(" integer,")
                .append("passwordGroup_field10").append(" text,")
                .append("passwordGroup_field11").append(" text,")
                .append("passwordGroup_field12").append(" text,")
                .append("passwordGroup_field13").append(" text,")
                .append("passwordGroup_field14").append(" text,")
                .append("primary key(")
                .append("passwordGroup_field1").append(",")
                .append("passwordGroup_field4").append("))");
        db.execSQL(bf.toString());
        Logger.log("createPasswordManagerFolderTable", "createPasswordManagerFolderTable:" + bf.toString());
    }

    /**
     * Every column has a default, so an insert that omits a column stores 0 or an empty string
     * rather than null. This covers the key pair passwordPhoto_field1 and passwordPhoto_field2
     * too: two inserts that omit both land on (0, 0), and the second violates the primary key.
     */
    private void createPasswordPhotoTable(SQLiteDatabase db, String table) {
        StringBuffer ph = new StringBuffer();
        ph.append("create table if not exists " + table)
                .append(" (")
                .append("passwordPhoto_field1").append(" integer default 0 ,")
                .append("passwordPhoto_field2").append(" integer default 0 ,")
                .append("passwordPhoto_field3").append(" integer default 0 ,")
                .append("passwordPhoto_field4").append(" integer default 0 ,")
                .append("passwordPhoto_field5").append(" integer default 0 ,")
                .append("passwordPhoto_field6").append(" integer default 0 ,")
                .append("passwordPhoto_field7").append(" text default '',")
                .append("passwordPhoto_field8").append(" text default '',")
                .append("passwordPhoto_field9").append(" text default '',")
                .append("passwordPhoto_field10").append(" text default '',")
                .append("passwordPhoto_field11").append(" text default '',")
                .append("passwordPhoto_field12").append(" text default '',")
                .append("primary key(")
                .append("passwordPhoto_field1").append(",")
                .append("passwordPhoto_field2").append("))");
        db.execSQL(ph.toString());
        Logger.log("createPasswordManagerFolderTable", "createPasswordManagerFolderTable:" + ph.toString());
    }

    /**
     * 17 columns keyed on passwordProperty_field1 and passwordProperty_field3 together; no column
     * has a default, so any value an insert omits is stored as null.
     */
    private void createPasswordPropertyTable(SQLiteDatabase db, String table) {
        StringBuffer bf = new StringBuffer();
        bf.append("create table if not exists " + table)
                .append(" (")
                .append("passwordProperty_field1").append(" integer,")
                .append("passwordProperty_field2").append(" integer,")
                .append("passwordProperty_field3").append(" integer,")
                .append("passwordProperty_field4").append(" integer,")
                .append("passwordProperty_field5").append(" text,")
                .append("passwordProperty_field6").append(" text,")
                .append("passwordProperty_field7").append(" integer,")
                .append("passwordProperty_field8").append(" integer,")
                .append("passwordProperty_field9").append(" integer,")
                .append("passwordProperty_field10").append(" integer,")
                .append("passwordProperty_field11").append(" integer,")
                .append("passwordProperty_field12").append(" integer,")
                .append("passwordProperty_field13").append(" text,")
                .append("passwordProperty_field14").append(" text,")
                .append("passwordProperty_field15").append(" text,")
                .append("passwordProperty_field16").append(" text,")
                .append("passwordProperty_field17").append(" text,")
                .append("primary key(passwordProperty_field1,")
                .append("passwordProperty_field3))");
        db.execSQL(bf.toString());
        Logger.log("createPasswordManagerFolderTable", "createPasswordManagerFolderTable:" + bf.toString());
    }

    /**
     * The parameter is only the table name, and onCreate passes password. The table has 14
     * columns, password_field1 to 4 and password_field8 to 17, so a statement naming
     * password_field5, 6 or 7 fails with no such column. With no primary key, duplicate rows are
     * accepted.
     */
    private void createPasswordTable(SQLiteDatabase db, String keyChainBeanTable) {

        StringBuffer bf = new StringBuffer();
        bf.append("create table if not exists " + keyChainBeanTable)
                .append(" (")
                .append("password_field1").append(" integer ,")
                .append("password_field2").append(" integer,")
                .append("password_field3").append(" text,")
                .append("password_field4").append(" integer,")
                .append("password_field8").append(" integer,")
                .append("password_field9").append(" integer,")
                .append("password_field10").append(" integer,")
                .append("password_field11").append(" integer,")
                .append("password_field12").append(" integer,")
                .append("password_field13").append(" text,")
                .append("password_field14").append(" text,")
                .append("password_field15").append(" text,")
                .append("password_field16").append(" text,")
                .append("password_field17").append(" text ) ");
        db.execSQL(bf.toString());
        Logger.log("createPasswordManagerFolderTable", "createPasswordManagerFolderTable:" + bf.toString());
    }

    /**
     * 创建PWD表
     * PWD的id 使用主键自增;添加PWD 只添加内容,由sqlite自己创建ID;
     */
    public static void createPwdTable(SQLiteDatabase db, String table) {

        // 18 columns; PWD_field1 is an integer primary key and so aliases the rowid, and
        // autoincrement keeps ids of deleted rows from being handed out again by tracking the
        // highest id in SQLite's sqlite_sequence table.
        StringBuffer pwdBuffer = new StringBuffer();
        pwdBuffer.append("create table if not exists " + table)
                .append(" (")
                .append("PWD_field1").append(" integer primary key autoincrement,")
                .append("PWD_field2").append(" text,")
                .append("PWD_field3").append(" integer,")
                .append("PWD_field4").append(" integer,")
                .append("PWD_field5").append(" integer,")
                .append("PWD_field6").append(" integer,")
                .append("PWD_field7").append(" integer,")
                .append("PWD_field8").append(" text,")
                .append("PWD_field9").append(" text,")
                .append("PWD_field10").append(" text,")
                .append("PWD_field11").append(" text,")
                .append("PWD_field12").append(" integer,")
                .append("PWD_field13").append(" integer,")
                .append("PWD_field14").append(" integer,")
                .append("PWD_field15").append(" integer,")
                .append("PWD_field16").append(" text,")
                .append("PWD_field17").append(" text,")
                .append("PWD_field18").append(" text) ");
        db.execSQL(pwdBuffer.toString());
        Logger.log("createPWDTable", "createPWDTable:" + pwdBuffer.toString());
    }

    /**
     * 创建简单的联系人表
     * simpleContact
     */
    private void createSimpleContactTable(SQLiteDatabase db, String tableName) {

        // 15 columns with SimpleContact_field1 as an autoincrement rowid alias;
        // SimpleContact_field6 to 10 default to 0, so rows inserted without them still hold a
        // number rather than null.
        StringBuffer bf = new StringBuffer();
        bf.append("create table if not exists " + tableName)
                .append(" (")
                .append("SimpleContact_field1").append(" integer primary key autoincrement,")
                .append("SimpleContact_field2").append(" text,")
                .append("SimpleContact_field3").append(" text,")
                .append("SimpleContact_field4").append(" text,")
                .append("SimpleContact_field5").append(" integer,")
                .append("SimpleContact_field6").append(" integer default 0,")
                .append("SimpleContact_field7").append(" integer default 0,")
                .append("SimpleContact_field8").append(" integer default 0,")
                .append("SimpleContact_field9").append(" integer default 0,")
                .append("SimpleContact_field10").append(" integer default 0,")
                .append("SimpleContact_field11").append(" text,")
                .append("SimpleContact_field12").append(" text,")
                .append("SimpleContact_field13").append(" text,")
                .append("SimpleContact_field14").append(" text,")
                .append("SimpleContact_field15").append(" text) ");
        db.execSQL(bf.toString());
        Logger.log("createHiddenContactTable", "createHiddenContactTable:" + bf.toString());
    }

    /**
     * 创建note表
     */
    public static void createNoteTable(SQLiteDatabase db, String table) {
        StringBuffer noteBuffer = new StringBuffer();
        // 22 columns: 14 fixed ones and the eight data columns. The trailing comma after
        // Note_field14 is required because appendTextColumns starts directly with data1 and
        // supplies the closing parenthesis.
        noteBuffer.append("create table if not exists " + table).append(" (")
                .append("Note_field1").append(" integer primary key autoincrement,")
                .append("Note_field2").append(" text,")
                .append("Note_field3").append(" double ,")
                .append("Note_field4").append(" integer,")
                .append("Note_field5").append(" integer,")
                .append("Note_field6").append(" integer,")
                .append("Note_field7").append(" integer,")
                .append("Note_field8").append(" text,")
                .append("Note_field9").append(" text,")
                .append("Note_field10").append(" text,")
                .append("Note_field11").append(" text,")
                .append("Note_field12").append(" integer,")
                .append("Note_field13").append(" integer,")
                .append("Note_field14").append(" text ,");
        appendTextColumns(noteBuffer);
        db.execSQL(noteBuffer.toString());
        Logger.log("createNoteTable", "createNoteTable:" + noteBuffer.toString());

    }

    /**
     * 创建KeyChain表
     */
    public static void createKeyChainTable(SQLiteDatabase db, String table) {
        StringBuffer keychainBuffer = new StringBuffer();
        // 10 columns keyed on Keychain_field1 and Keychain_field3 together. Keychain_field2 is
        // declared BLOB with default 0; with BLOB affinity SQLite stores values as given, so an
        // insert that omits it stores the integer 0, not a zero-length blob.
        keychainBuffer.append("create table if not exists " + table).append(" (")
                .append("Keychain_field1").append(" integer,")
                .append("Keychain_field2").append(" BLOB  default 0,")
                .append("Keychain_field3").append(" text ,")
                .append("Keychain_field4").append(" text,")
                .append("Keychain_field5").append(" integer,")
                .append("Keychain_field6").append(" integer,")
                .append("Keychain_field7").append(" integer,")
                .append("Keychain_field8").append(" text,")
                .append("Keychain_field9").append(" text,")
                .append("Keychain_field10").append(" text,")
                .append("primary key(Keychain_field1,Keychain_field3))");
        db.execSQL(keychainBuffer.toString());
        Logger.log("createKeyChainTable", "createKeyChainTable:" + keychainBuffer.toString());
    }

    /**
     * 创建联系人表
     */
    public static void createContactTable(SQLiteDatabase db, String table) {
        StringBuffer cr = new StringBuffer();
        // Unlike the other builders here, the statement has no if not exists, so running it where
        // the table already exists throws an SQLiteException instead of doing nothing; inside
        // onCreate that exception stops all later tables. The table has 11 fixed columns plus the
        // eight data columns, 19 in all.
        cr.append("create table " + table).append(" (")
                .append("Contact_field1").append(" integer,")
                .append("Contact_field2").append(" text,")
                .append("Contact_field3").append(" text,")
                .append("Contact_field4").append(" text,")
                .append("Contact_field5").append(" integer,")
                .append("Contact_field6").append(" integer default 0,")
                .append("Contact_field7").append(" integer default 0,")
                .append("Contact_field8").append(" integer default 0,")
                .append("Contact_field9").append(" text default '',")
                .append("Contact_field10").append(" text default '',")
                .append("Contact_field11").append(" text default '',");
        appendTextColumns(cr);
        db.execSQL(cr.toString());
    }

    /**
     * 创建通话记录表
     */
    private void createCallHistoryTable(SQLiteDatabase db, String table) {
        StringBuffer callBf = new StringBuffer();
        // 15 columns with no primary key; CallHistory_field9 to 11 default to 0 and 12 to 15 to an
        // empty string, so values omitted on insert are never null in those columns.
        callBf.append("create table if not exists " + table)
                .append(" (")
                .append("CallHistory_field1").append(" integer ,")
                .append("CallHistory_field2").append(" integer,")
                .append("CallHistory_field3").append(" text,")
                .append("CallHistory_field4").append(" integer,")
                .append("CallHistory_field5").append(" integer,")
                .append("CallHistory_field6").append(" text,")
                .append("CallHistory_field7").append(" text,")
                .append("CallHistory_field8").append(" text,")
                .append("CallHistory_field9").append(" integer default 0 ,")
                .append("CallHistory_field10").append(" integer default 0 ,")
                .append("CallHistory_field11").append(" integer default 0 ,")
                .append("CallHistory_field12").append(" text default '' ,")
                .append("CallHistory_field13").append(" text default '' ,")
                .append("CallHistory_field14").append(" text default '' ,")
                .append("CallHistory_field15").append(" text default '' )");
        db.execSQL(callBf.toString());
        Logger.log("createVOIPCallHisttoryTable", "createVOIPCallHisttoryTable:" + callBf.toString());
    }

    private void createVirtualNumberCallHistoryTable(SQLiteDatabase db, String table) {
        StringBuffer vurlBf = new StringBuffer();
        // 20 columns with no primary key. Columns 12 to 15 carry the CallHistory_ prefix, not
        // VirtualNumberHistory_, so queries on this table must use those names as written; they
        // are integers defaulting to 0, while 16 to 20 are text defaulting to an empty string.
        vurlBf.append("create table if not exists " + table)
                .append(" (")
                .append("VirtualNumberHistory_field1").append(" integer ,")
                .append("VirtualNumberHistory_field2").append(" integer,")
                .append("VirtualNumberHistory_field3").append(" integer,")
                .append("VirtualNumberHistory_field4").append(" integer,")
                .append("VirtualNumberHistory_field5").append(" text,")
                .append("VirtualNumberHistory_field6").append(" text,")
                .append("VirtualNumberHistory_field7").append(" text,")
                .append("VirtualNumberHistory_field8").append(" integer,")
                .append("VirtualNumberHistory_field9").append(" integer,")
                .append("VirtualNumberHistory_field10").append(" text,")
                .append("VirtualNumberHistory_field11").append(" text,")
                .append("CallHistory_field12").append(" integer default 0 ,")
                .append("CallHistory_field13").append(" integer default 0 ,")
                .append("CallHistory_field14").append(" integer default 0 ,")
                .append("CallHistory_field15").append(" integer default 0 ,")
                .append("VirtualNumberHistory_field16").append(" text default '' ,")
                .append("VirtualNumberHistory_field17").append(" text default '' ,")
                .append("VirtualNumberHistory_field18").append(" text default '' ,")
                .append("VirtualNumberHistory_field19").append(" text default '' ,")
                .append("VirtualNumberHistory_field20").append(" text default '' )");
        // As with the other builders, the statement is logged only after execSQL succeeds.
        db.execSQL(vurlBf.toString());
        Logger.log("createPSTNCallHisttoryTable", "createPSTNCallHisttoryTable:" + vurlBf.toString());
    }
}
