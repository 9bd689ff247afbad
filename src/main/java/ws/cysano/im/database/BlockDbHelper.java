/*
 * Builds the schema of a per-block SQLite file: getBlockFileName forms a file name from a block
 * number, the helper opens a file by name through SQLiteOpenHelper, and on first creation onCreate
 * builds a single table named block_table. createBlockTable assembles one CREATE TABLE statement
 * from fixed columns and then calls appendTextColumns, which adds the eight generic text columns
 * from dataColumns and closes the column list, so that call must come last. The static version is
 * read each time a helper is constructed.
 */
package ws.cysano.im.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import ws.cysano.im.util.Logger;

/**
 * 创建Block数据库及其数据表
 */
public class BlockDbHelper extends SQLiteOpenHelper {

    /**
     * Not final, so a change affects only helpers built afterwards; because onUpgrade is empty,
     * raising it leaves the tables in existing files as they are.
     */
    public static int version = 1;
    /**
     * Generic text column names appended after the fixed columns, in this order; the array must
     * hold at least one name or appendTextColumns indexes position -1.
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
     * Example: blockId 7 gives Block_7.db and -3 gives Block_-3.db; the number is not checked.
     */
    public static String getBlockFileName(int blockId) {
        StringBuffer bf = new StringBuffer("Block_");
        bf.append(blockId).append(".db");
        return bf.toString();
    }

    public BlockDbHelper(Context context, String Block) {
        super(context, Block, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure is only printed and onCreate returns normally, so SQLiteOpenHelper commits and
        // records the version and does not call onCreate again for that file, even if block_table
        // was not made.
        try {
            createBlockTable(db, "block_table");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static void appendTextColumns(StringBuffer bf) {
        // Stops one short of the end so each earlier name gets a trailing comma: with eight names
        // this writes data1 to data7 as text followed by a comma, then data8 text and the closing
        // parenthesis. The caller's buffer must already end with a comma.
        for (int i = 0; i < BlockDbHelper.dataColumns.length - 1; i++) {
            bf.append(BlockDbHelper.dataColumns[i]).append(" text,");
        }
        // 最后一个text字段后面没有逗号;
        bf.append(BlockDbHelper.dataColumns[BlockDbHelper.dataColumns.length - 1]).append(" text) ");
    }

    /**
     * 创建Block数据表
     */
    public static void createBlockTable(SQLiteDatabase db, String table) {
        StringBuffer bf = new StringBuffer();
        // The table name is concatenated unquoted and must be a plain identifier. 27 fixed plus 8
        // data columns give 35 columns and no primary key, so duplicate id values are accepted; if
        // not exists makes the call a no-op where the table already exists.
        bf.append("create table if not exists " + table)
                .append(" (")
                .append("id").append(" integer ,")
                .append("chatGroupId").append(" integer,")
                .append("jucoreMsgId").append(" integer,")
                .append("message").append(" text,")
                .append("subMessage").append(" text,")
                .append("messageType").append(" integer,")
                .append("userId").append(" text,")
                .append("isSelf").append(" integer,")
                .append("kexinId").append(" text,")
                .append("time").append(" text,")
                .append("msgStatus").append(" integer,")
                .append("lockLevel").append(" integer,")
                .append("lockTime").append(" text,")
                .append("lockBeginOrDeleteTime").append(" text,")
                .append("msgSubStatus").append(" integer,")
                .append("readedCount").append(" integer,")
                .append("deleteCount").append(" integer,")
                .append("fileObjectId").append(" integer,")
                .append("deliverConfirm").append(" integer,")
                .append("senderReceivedReceiverReadTime").append(" text,")
                .append("vcardIsHiddenContact").append(" integer,")
                .append("fileTimeDuration").append(" integer,")
                .append("requestSaveFlag").append(" integer,")
                .append("fileDescribeInfo").append(" text,")
                .append("giftType").append(" integer,")
                .append("pwdId").append(" integer,")
                .append("cloudBlock").append(" integer,");
        appendTextColumns(bf);
        db.execSQL(bf.toString());
        Logger.log("createBlockTable", "createBlockTable:" + bf.toString());
    }

}
