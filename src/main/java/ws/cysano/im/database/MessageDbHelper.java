/*
 * Defines the schema of a message database with three tables, created in one pass when
 * SQLiteOpenHelper opens a file that has no version yet. onCreate runs createMessageTable,
 * createFileTransferTable and createSmsTable in that order on the names message, filetransfer and
 * sms; each builder concatenates one CREATE TABLE IF NOT EXISTS statement, executes it and then
 * logs the SQL. The builders are public and static, so they can also be run on any open database.
 * The file name comes from the caller, and the static version is read each time a helper is
 * constructed.
 */
package ws.cysano.im.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import ws.cysano.im.util.Logger;

/**
 * 创建消息、文件传输和短信三张表
 */
public class MessageDbHelper extends SQLiteOpenHelper {
    /**
     * Not final, so only helpers built after a change see it; onUpgrade is empty, so raising it
     * leaves tables in existing files unchanged.
     */
    public static int version = 1;

    public MessageDbHelper(Context context, String Block) {
        super(context, Block, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three calls share one try block, so if the message table fails the other two are
        // never attempted. The exception is only printed and onCreate returns normally, so
        // SQLiteOpenHelper commits whatever was created, records the version and does not run
        // onCreate on that file again.
        try {
            createMessageTable(db, "message");
            createFileTransferTable(db, "filetransfer");
            createSmsTable(db, "sms");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 创建消息表
     */
    public static void createMessageTable(SQLiteDatabase db, String table) {
        StringBuffer msgBuffer = new StringBuffer();
        // MSG_field16 comes first and is an integer primary key, so it aliases the rowid: an
        // insert that leaves it null gets an id from SQLite, and autoincrement keeps ids of
        // deleted rows from being reused. Column order starts 16, 2, 1, 3, which is the order
        // positional cursor access over select * sees. The table has 40 columns, with MSG_field15
        // and MSG_field36 as double.
        msgBuffer.append("create table if not exists " + table)
                .append(" (")
                .append("MSG_field16").append(" integer primary key autoincrement,")
                .append("MSG_field2").append(" integer ,")
                .append("MSG_field1").append(" integer,")
                .append("MSG_field3").append(" integer,")
                .append("MSG_field4").append(" integer,")
                .append("MSG_field5").append(" text,")
                .append("MSG_field6").append(" integer,")
                .append("MSG_field7").append(" integer,")
                .append("MSG_field8").append(" integer,")
                .append("MSG_field9").append(" integer,")
                .append("MSG_field10").append(" integer,")
                .append("MSG_field11").append(" text,")
                .append("MSG_field12").append(" integer,")
                .append("MSG_field13").append(" integer,")
                .append("MSG_field14").append(" integer,")
                .append("MSG_field15").append(" double,")
                .append("MSG_field17").append(" integer,")
                .append("MSG_field18").append(" integer,")
                .append("MSG_field19").append(" integer,")
                .append("MSG_field20").append(" integer,")
                .append("MSG_field21").append(" integer,")
                .append("MSG_field22").append(" integer,")
                .append("MSG_field23").append(" integer,")
                .append("MSG_field24").append(" integer,")
                .append("MSG_field25").append(" integer,")
                .append("MSG_field26").append(" integer,")
                .append("MSG_field27").append(" text,")
                .append("MSG_field28").append(" text,")
                .append("MSG_field29").append(" text,")
                .append("MSG_field30").append(" text,")
                .append("MSG_field31").append(" integer,")
                .append("MSG_field32").append(" text,")
                .append("MSG_field33").append(" text,")
                .append("MSG_field34").append(" text,")
                .append("MSG_field35").append(" text,")
                .append("MSG_field36").append(" double,")
                .append("MSG_field37").append(" integer,")
                .append("MSG_field38").append(" text,")
                .append("MSG_field39").append(" text,")
                .append("MSG_field40").append(" text)");
        // The statement runs before it is logged, so one that throws is never logged.
        db.execSQL(msgBuffer.toString());
        Logger.log("SdCardMsgIosThreeTableDBHelper", "createIosMsgTable:" + msgBuffer.toString());
    }

    public static void createFileTransferTable(SQLiteDatabase db, String table) {
        StringBuffer fileBf = new StringBuffer();
        // 30 columns with a composite primary key on Transfer_field4 and Transfer_field6, so a
        // second row with the same pair fails with a constraint error, which SQLiteDatabase.insert
        // reports by returning -1; e.g. (5, 1) and (5, 2) can coexist but a second (5, 1) cannot.
        // Transfer_field15 is declared float and Transfer_field18 double; SQLite gives both REAL
        // affinity, so they store values alike.
        fileBf.append("create table if not exists " + table)
                .append(" (")
                .append("Transfer_field1").append(" integer,")
                .append("Transfer_field2").append(" integer,")
                .append("Transfer_field3").append(" integer,")
                .append("Transfer_field4").append(" integer,")
                .append("Transfer_field5").append(" integer,")
                .append("Transfer_field6").append(" integer,")
                .append("Transfer_field7").append(" integer,")
                .append("Transfer_field8").append(" integer,")
                .append("Transfer_field9").append(" text,")
                .append("Transfer_field10").append(" text,")
                .append("Transfer_field11").append(" integer,")
                .append("Transfer_field12").append(" integer,")
                .append("Transfer_field13").append(" integer,")
                .append("Transfer_field14").append(" integer,")
                .append("Transfer_field15").append(" float,")
                .append("Transfer_field16").append(" integer,")
                .append("Transfer_field17").append(" integer,")
                .append("Transfer_field18").append(" double,")
                .append("Transfer_field19").append(" integer,")
                .append("Transfer_field20").append(" integer,")
                .append("Transfer_field21").append(" integer,")
                .append("Transfer_field22").append(" integer,")
                .append("Transfer_field23").append(" integer,")
                .append("Transfer_field24").append(" integer,")
                .append("Transfer_field25").append(" integer,")
                .append("Transfer_field26").append(" text,")
                .append("Transfer_field27").append(" text,")
                .append("Transfer_field28").append(" text,")
                .append("Transfer_field29").append(" text,")
                .append("Transfer_field30").append(" text, primary key ( ")
                .append("Transfer_field4").append(",")
                .append("Transfer_field6").append(" ))");
        db.execSQL(fileBf.toString());
        Logger.log("SdCardMsgIosThreeTableDBHelper", "createIosFileTable:" + fileBf.toString());
    }

    public static void createSmsTable(SQLiteDatabase db, String table) {
        StringBuffer smsBf = new StringBuffer();
        // 31 columns named SMS_field0 to SMS_field30 with no primary key, so duplicate rows are
        // accepted and told apart only by SQLite's own rowid; SMS_field5 is the only double
        // column.
        smsBf.append("create table if not exists " + table)
                .append(" (")
                .append("SMS_field0").append(" integer,")
                .append("SMS_field1").append(" integer,")
                .append("SMS_field2").append(" text,")
                .append("SMS_field3").append(" text,")
                .append("SMS_field4").append(" text,")
                .append("SMS_field5").append(" double,")
                .append("SMS_field6").append(" integer,")
                .append("SMS_field7").append(" integer,")
                .append("SMS_field8").append(" integer,")
                .append("SMS_field9").append(" integer,")
                .append("SMS_field10").append(" text,")
                .append("SMS_field11").append(" text,")
                .append("SMS_field12").append(" text,")
                .append("SMS_field13").append(" text,")
                .append("SMS_field14").append(" text,")
                .append("SMS_field15").append(" text,")
                .append("SMS_field16").append(" text,")
                .append("SMS_field17").append(" text,")
                .append("SMS_field18").append(" text,")
                .append("SMS_field19").append(" text,")
                .append("SMS_field20").append(" text,")
                .append("SMS_field21").append(" text,")
                .append("SMS_field22").append(" integer,")
                .append("SMS_field23").append(" integer,")
                .append("SMS_field24").append(" integer,")
                .append("SMS_field25").append(" integer,")
                .append("SMS_field26").append(" integer,")
                .append("SMS_field27").append(" integer,")
                .append("SMS_field28").append(" integer,")
                .append("SMS_field29").append(" integer,")
                .append("SMS_field30").append(" integer)");
        db.execSQL(smsBf.toString());
        Logger.log("SdCardMsgIosThreeTableDBHelper", "createIosSMSTable:" + smsBf.toString());
    }
}
