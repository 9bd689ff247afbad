/*
 * Reads and writes rows of the msg_bcl table, where each row maps to a FileTransferRecord, and
 * clears or bulk-fills the chatmember table, all through the database held in
 * MsgCloudDatabase.instance. Every method is static and keeps no state of its own: it fetches the
 * writable database, runs a query or statement, and hands the database and any cursor to
 * MsgCloudDatabase.closeCursor when done. The list and lookup readers, insertBcl and the
 * transactional methods catch exceptions, while the plain update and delete methods let them reach
 * the caller. updateRecord, updateFileMessages and batchInsertChatMembers wrap their work in a
 * transaction so that a failure rolls back everything they wrote.
 */
package ws.cysano.im.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.database.MsgCloudDatabase;
import ws.cysano.im.model.block.convert.ChatRecord;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.util.Logger;

public class MsgCloudTableOperation {

    /**
     * Returns every msg_bcl row as a FileTransferRecord. On an empty table the loop never runs and
     * an empty list is returned; if reading fails partway, the error is logged and the rows read
     * so far are returned.
     */
    public static ArrayList<FileTransferRecord> getBclList() {
        // The return value is dropped; the static instance field is read on the next line instead.
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        Cursor cursor = null;
        ArrayList<FileTransferRecord> queryList = new ArrayList<FileTransferRecord>();
        try {
            cursor = db.rawQuery("select * from msg_bcl", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FileTransferRecord record = new FileTransferRecord(cursor);
                queryList.add(record);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.error("MsgCloudDBTableOperation", "getBCLList exception:" + e.getMessage());
        } finally {
            // cursor is still null here if rawQuery threw, so closeCursor gets null in that case.
            MsgCloudDatabase.closeCursor(db, cursor);
        }
        return queryList;
    }

    /**
     * Same walk as getBclList, limited to rows whose BCL_I_STATUS is 0.
     */
    public static ArrayList<FileTransferRecord> getPendingBclList() {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        Cursor cursor = null;
        ArrayList<FileTransferRecord> queryList = new ArrayList<FileTransferRecord>();
        try {
            cursor = db.rawQuery("select * from msg_bcl where BCL_I_STATUS = 0", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FileTransferRecord record = new FileTransferRecord(cursor);
                queryList.add(record);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.error("MsgCloudDBTableOperation", "getBCLList exception:" + e.getMessage());
        } finally {
            MsgCloudDatabase.closeCursor(db, cursor);
        }
        return queryList;
    }

    /**
     * Looks up rows whose BCL_T_METADATA equals metadata, bound as a parameter. The loop
     * overwrites record on each row, so with duplicates the last row read wins; null is returned
     * when nothing matches or the query fails.
     */
    public static FileTransferRecord queryRecord(String metadata) {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        Cursor cursor = null;
        FileTransferRecord record = null;
        String sql = "select * from msg_bcl where BCL_T_METADATA = ? ";
        try {
            cursor = db.rawQuery(sql, new String[] {
                    metadata
            });
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                record = new FileTransferRecord(cursor);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.error("MsgCloudDBTableOperation", "getBCL exception:" + e.getMessage());
        } finally {
            MsgCloudDatabase.closeCursor(db, cursor);
        }
        return record;
    }

    /**
     * Same walk as getBclList, limited to rows with BCL_T_MODULE equal to 1.
     */
    public static ArrayList<FileTransferRecord> getBlockBclList() {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        Cursor cursor = null;
        ArrayList<FileTransferRecord> queryList = new ArrayList<FileTransferRecord>();
        try {
            cursor = db.rawQuery("select * from msg_bcl where BCL_T_MODULE = 1", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FileTransferRecord record = new FileTransferRecord(cursor);
                queryList.add(record);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.error("MsgCloudDBTableOperation", "getBCLBlockList exception:" + e.getMessage());
        } finally {
            MsgCloudDatabase.closeCursor(db, cursor);
        }
        return queryList;
    }

    /**
     * Sets one int column to value on every row whose BCL_I_ID is in ids. ids must be non-empty:
     * with an empty list idsBuffer is never created and building the where-clause throws
     * NullPointerException. field is used as the column name as given.
     */
    public static void updateFieldByIds(ArrayList<Long> ids, int value, String field) {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        int limit = 0;
        StringBuffer idsBuffer = null;
        // Builds the id list by hand; for ids [5, 9] the clause becomes "BCL_I_ID in  ( 5 , 9 )".
        // The closing bracket is added once limit reaches ids.size(), so every other id is
        // followed by a comma.
        for (long id : ids) {
            if (limit == 0) {
                idsBuffer = new StringBuffer(" ( ");
            }
            idsBuffer.append(id + "");
            limit++;
            if (limit == ids.size()) {
                idsBuffer.append(" )");
            } else {
                idsBuffer.append(" , ");
            }
        }
        ContentValues values = new ContentValues();
        values.put(field, value);
        StringBuffer whereClause = new StringBuffer();
        whereClause.append("BCL_I_ID").append(" in ").append(idsBuffer.toString());
        // The ids are written into the SQL text rather than bound, so no selection arguments are
        // passed.
        db.update("msg_bcl", values, whereClause.toString(), null);
        MsgCloudDatabase.closeCursor(db, null);
    }

    /**
     * Sets one int column on the single row with this BCL_I_ID; the id is bound as a string
     * argument.
     */
    public static void updateIntFieldById(long id, int value, String field) {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        String whereParam = "?";
        ContentValues values = new ContentValues();
        values.put(field, value);
        StringBuffer whereClause = new StringBuffer();
        whereClause.append("BCL_I_ID").append(" = ").append(whereParam);
        db.update("msg_bcl", values, whereClause.toString(), new String[] {
                id + ""
        });
        MsgCloudDatabase.closeCursor(db, null);
    }

    /**
     * Same as updateIntFieldById but stores a long, so sizes beyond int range are kept intact.
     */
    public static void updateSize(long id, long value, String field) {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        String whereParam = "?";
        ContentValues values = new ContentValues();
        values.put(field, value);
        StringBuffer whereClause = new StringBuffer();
        whereClause.append("BCL_I_ID").append(" = ").append(whereParam);
        db.update("msg_bcl", values, whereClause.toString(), new String[] {
                id + ""
        });
        MsgCloudDatabase.closeCursor(db, null);
    }

    /**
     * Updates rows with BCL_T_MODULE equal to 1 whose metadata starts with prefixMetadata followed
     * by a colon; for prefix "abc" the pattern is "abc:%". Because LIKE is used, any % or _ inside
     * the prefix also acts as a wildcard.
     */
    public static void updateFieldByBlock(String prefixMetadata, int value, String field) {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        String whereParam = "?";
        ContentValues values = new ContentValues();
        values.put(field, value);
        StringBuffer whereClause = new StringBuffer();
        whereClause.append("BCL_T_MODULE").append(" = ").append(whereParam).append(" and ");
        whereClause.append("BCL_T_METADATA").append(" like ").append(whereParam);
        db.update("msg_bcl", values, whereClause.toString(), new String[] {
                "1", prefixMetadata + ":%"
        });
        MsgCloudDatabase.closeCursor(db, null);
    }

    /**
     * Overwrites the paths, size and metadata of one row after an upload, leaving status, offset
     * and the other columns unchanged.
     */
    public static void updateUploadInfo(long id, String localPath, String cloudPath, long size, String metadata) {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        String whereParam = "?";
        ContentValues values = new ContentValues();
        values.put("BCL_T_LOCAL_PATH", localPath);
        values.put("BCL_T_CLOUD_PATH", cloudPath);
        values.put("BCL_L_SIZE", size);
        values.put("BCL_T_METADATA", metadata);
        StringBuffer whereClause = new StringBuffer();
        whereClause.append("BCL_I_ID").append(" = ").append(whereParam);
        db.update("msg_bcl", values, whereClause.toString(), new String[] {
                id + ""
        });
        MsgCloudDatabase.closeCursor(db, null);
    }

    /**
     * Copies every listed field of record onto the row with BCL_I_ID equal to dbId. Note the
     * mapping: readState goes to BCL_I_DELETED and extraField to BCL_T_FIELD4.
     */
    public static void updateRecord(long dbId, FileTransferRecord record) {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("BCL_T_LOCAL_PATH", record.localPath);
            values.put("BCL_T_CLOUD_PATH", record.cloudPath);
            values.put("BCL_L_SIZE", record.size);
            values.put("BCL_I_STATUS", record.status);
            values.put("BCL_I_OFFSET", record.offset);
            values.put("BCL_T_VERSION", record.version);
            values.put("BCL_T_MODULE", record.moduleType);
            values.put("BCL_I_DELETED", record.readState);
            values.put("BCL_I_DOWNLOADED", record.downloaded);
            values.put("BCL_T_METADATA", record.metadata);
            values.put("BCL_F_TIMESTAMP", record.timestamp);
            values.put("BCL_T_UPLOADID", record.uploadId);
            values.put("BCL_T_FIELD4", record.extraField);
            // The transaction starts only after all values are built; setTransactionSuccessful
            // marks it for commit, and if update throws the catch skips that mark so
            // endTransaction rolls back.
            db.beginTransaction();
            long ret = db.update("msg_bcl", values, "BCL_I_ID = ? ", new String[] {
                    dbId + ""
            });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            MsgCloudDatabase.closeCursor(db, null);
        }
    }

    /**
     * Adds a new row from record and returns SQLiteDatabase.insert's result: the new row id, or -1
     * when the insert fails. It stays 0 if an exception is thrown before insert returns.
     */
    public static long insertBcl(final FileTransferRecord record) {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        ContentValues values = new ContentValues();
        long ret = 0;
        try {
            values.put("BCL_T_LOCAL_PATH", record.localPath);
            values.put("BCL_T_CLOUD_PATH", record.cloudPath);
            values.put("BCL_L_SIZE", record.size);
            values.put("BCL_I_STATUS", record.status);
            values.put("BCL_I_OFFSET", record.offset);
            values.put("BCL_T_VERSION", record.version);
            values.put("BCL_T_MODULE", record.moduleType);
            // A new row always starts with BCL_I_DELETED set to 0, whatever record.readState
            // holds; extraField is not written here.
            values.put("BCL_I_DELETED", 0);
            values.put("BCL_I_DOWNLOADED", record.downloaded);
            values.put("BCL_T_METADATA", record.metadata);
            values.put("BCL_F_TIMESTAMP", record.timestamp);
            values.put("BCL_T_UPLOADID", record.uploadId);
            ret = db.insert("msg_bcl", null, values);
        } catch (Exception e) {
            Logger.error("MsgCloudDBTableOperation", "insertBCL exception:" + e.getMessage());
        } finally {
            MsgCloudDatabase.closeCursor(db, null);
        }
        return ret;
    }

    /**
     * Deletes, rather than updates, the msg_bcl rows tied to each message: metadata is built from
     * the message by FileTransferRecord.buildMetadata, and rows with BCL_T_MODULE equal to 1 are
     * kept.
     */
    public static void updateFileMessages(ArrayList<ChatGroupMessage> massageList) {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        StringBuilder selection = new StringBuilder("BCL_T_METADATA");
        selection.append(" = ?  and ").append("BCL_T_MODULE").append(" != ? ");
        try {
            // All deletes share one transaction, so an exception on any message rolls back the
            // deletes already done for earlier ones.
            db.beginTransaction();
            for (ChatGroupMessage msg : massageList) {
                FileTransferRecord file = new FileTransferRecord();
                String metadata = file.buildMetadata(msg);
                db.delete("msg_bcl", selection.toString(), new String[] {
                        metadata, "1"
                });
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            MsgCloudDatabase.closeCursor(db, null);
        }
    }

    public static void deleteAllBcl() {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        // A null where-clause removes every row in the table.
        db.delete("msg_bcl", null, null);
        MsgCloudDatabase.closeCursor(db, null);
    }

    public static void deleteAllChatMembers() {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        db.delete("chatmember", null, null);
        MsgCloudDatabase.closeCursor(db, null);
    }

    /**
     * Inserts one chatmember row per ChatRecord inside a single transaction. CHAT_field13 to
     * CHAT_field17 are not written by this method.
     */
    public static void batchInsertChatMembers(ArrayList<ChatRecord> chatRecord_array) {
        MsgCloudDatabase.getInstance();
        SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
        try {
            db.beginTransaction();
            for (ChatRecord record : chatRecord_array) {
                ContentValues values = new ContentValues();
                values.put("CHAT_field1", record.chatType);
                values.put("CHAT_field2", record.messageId);
                values.put("CHAT_field3", record.createTime);
                values.put("CHAT_field4", record.updateTime);
                values.put("CHAT_field5", record.sendState);
                values.put("CHAT_field6", record.fileSize);
                values.put("CHAT_field7", record.content);
                // The three nullable text fields are stored as SQL NULL through putNull when
                // absent.
                if (record.extraData == null)
                    values.putNull("CHAT_field8");
                else
                    values.put("CHAT_field8", record.extraData);
                values.put("CHAT_field9", record.flagOne);
                values.put("CHAT_field10", record.flagTwo);
                values.put("CHAT_field11", record.flagThree);
                values.put("CHAT_field12", record.flagFour);
                if (record.attachmentPath == null)
                    values.putNull("CHAT_field18");
                else
                    values.put("CHAT_field18", record.attachmentPath);
                if (record.attachmentName == null)
                    values.putNull("CHAT_field19");
                else
                    values.put("CHAT_field19", record.attachmentName);
                // insert reports a failed row by returning -1 instead of throwing, so such a row
                // is skipped and the batch still commits; only an exception rolls back the whole
                // batch.
                db.insert("chatmember", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("MsgCloudDBTableOperation", "batchInsertSessionTable " + e.getLocalizedMessage());
        } finally {
            db.endTransaction();
            MsgCloudDatabase.closeCursor(db, null);
        }
    }

}
