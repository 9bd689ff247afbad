/*
 * Static helpers that copy chat data into and out of SQLite databases reached by path through the
 * DatabaseManager singleton. Batch writers insert message, filetransfer, sms, block_table,
 * chatgroupmember and chatgroupmessage rows inside a single transaction per call. Readers turn
 * whole tables, or filtered parts of them, into record objects. Other methods wipe tables, patch
 * single columns or remap chat group ids. Most methods return an empty or neutral result when the
 * file is missing or no handle is given. They pass the handle, and any cursor, back through
 * DatabaseManager.closeCursor in a finally block or as their last step. Chat-group tables are
 * opened with getCircleDatabase, the rest with getDatabase.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ws.cysano.im.model.block.convert.ChatMessageRecord;
import ws.cysano.im.model.block.convert.ChatRecord;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.block.convert.IndexComparator;
import ws.cysano.im.model.block.convert.ModuleAscComparator;
import ws.cysano.im.model.block.table.IosMessageRecord;
import ws.cysano.im.model.block.table.MsgRecord;
import ws.cysano.im.model.block.table.TransferRecord;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMember;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

/**
 * Has no fields and every member is static. Every method except toSmsData fetches its database
 * handle anew on each call, so no state is carried between calls.
 */
public class ExternalMsgDbOperation {

    public static boolean saveMessages(ArrayList<MsgRecord> msgRecords, String dbName) {
        // An empty list returns true without opening the database. A null list passes this check,
        // and the loop below then throws inside the try, so the call logs the error and returns
        // false.
        if (msgRecords != null && msgRecords.size() == 0) return true;

        // A null handle means nothing can be written, so the method reports failure instead of
        // treating the batch as done.
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return false;

        try {
            db.beginTransaction();
            for (MsgRecord msgRecord : msgRecords) {
                String senderName = msgRecord.senderName;
                // The booleans go in as the text "YES" when true and as an empty string when
                // false, not as 1 or 0.
                String textHasMedia = msgRecord.hasMedia ? "YES" : "";
                String textHasThumb = msgRecord.hasThumb ? "YES" : "";
                // The sequence number is stored as its decimal text, so 42 becomes "42".
                String sequenceStr = "" + msgRecord.sequence;

                ContentValues cv = new ContentValues();

                cv.put("MSG_field1", msgRecord.localId);
                cv.put("MSG_field7", msgRecord.groupRef);
                cv.put("MSG_field9", msgRecord.chatType);
                cv.put("MSG_field5", senderName);
                cv.put("MSG_field4", msgRecord.peerId);
                cv.put("MSG_field6", msgRecord.ownerId);
                cv.put("MSG_field3", msgRecord.timestamp);
                cv.put("MSG_field2", msgRecord.remoteMsgId);
                cv.put("MSG_field10", msgRecord.status);
                cv.put("MSG_field11", msgRecord.content);
                cv.put("MSG_field12", msgRecord.contactType);
                cv.put("MSG_field15", msgRecord.latitude);
                cv.put("MSG_field13", msgRecord.sendState);
                cv.put("MSG_field14", msgRecord.subType);
                cv.put("MSG_field17", msgRecord.stateFlag);
                cv.put("MSG_field18", msgRecord.readState);
                cv.put("MSG_field8", msgRecord.msgSubtype);
                cv.put("MSG_field19", msgRecord.pinned);
                cv.put("MSG_field20", msgRecord.version);
                cv.put("MSG_field21", msgRecord.priority);
                cv.put("MSG_field22", msgRecord.retryCount);
                cv.put("MSG_field27", msgRecord.extraData);
                cv.put("MSG_field25", msgRecord.flag);
                cv.put("MSG_field30", msgRecord.text);
                cv.put("MSG_field26", msgRecord.direction);

                cv.put("MSG_field32", textHasMedia);
                cv.put("MSG_field33", textHasThumb);
                cv.put("MSG_field35", sequenceStr);
                cv.put("MSG_field23", msgRecord.isRead);

                cv.put("MSG_field24", msgRecord.msgKind);
                cv.put("MSG_field28", msgRecord.mediaPath);
                cv.put("MSG_field29", msgRecord.extraInfo);
                cv.put("MSG_field31", msgRecord.fileReady);

                cv.put("MSG_field38", msgRecord.offset);
                cv.put("MSG_field39", msgRecord.sourceType);
                cv.put("MSG_field40", msgRecord.attachCount);

                // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing.
                // The result is not checked here, so such a row is left out while the other rows
                // of the batch still commit.
                db.insert("message", null, cv);
            }
            // If an exception skips this line, endTransaction in the finally block rolls back
            // every row inserted during this call, so the table never holds half a batch from a
            // thrown error.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.error("ExternalMsgDbOperation", e.getLocalizedMessage());
            return false;
        } finally {
            // This runs after the return true as well, so the commit happens here. Only then is
            // the handle given back through closeCursor, with no cursor to close.
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Follows the same guard, transaction and result rules as saveMessages, writing one
     * filetransfer row per TransferRecord. Transfer_field6 holds msgId, Transfer_field4 holds
     * peerId, and Transfer_field11 and Transfer_field13 hold totalBytes and doneBytes.
     * getUnfinishedFileMsgIds and getFileTransfer filter on these columns later.
     */
    public static boolean saveFileTransfers(ArrayList<TransferRecord> fileTransfers, String dbName) {
        if (fileTransfers != null && fileTransfers.size() == 0) return true;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return false;

        try {
            db.beginTransaction();
            for (TransferRecord fileTransferRecord : fileTransfers) {
                ContentValues cv = new ContentValues();
                cv.put("Transfer_field1", fileTransferRecord.transferId);
                cv.put("Transfer_field2", fileTransferRecord.remoteId);
                cv.put("Transfer_field4", fileTransferRecord.peerId);
                cv.put("Transfer_field5", fileTransferRecord.chatId);
                cv.put("Transfer_field11", fileTransferRecord.totalBytes);
                cv.put("Transfer_field13", fileTransferRecord.doneBytes);
                cv.put("Transfer_field14", fileTransferRecord.direction);
                cv.put("Transfer_field3", fileTransferRecord.transferType);
                cv.put("Transfer_field7", fileTransferRecord.msgType);
                cv.put("Transfer_field8", fileTransferRecord.state);
                cv.put("Transfer_field9", fileTransferRecord.localPath);
                cv.put("Transfer_field10", fileTransferRecord.cloudPath);
                cv.put("Transfer_field12", fileTransferRecord.fileSize);
                cv.put("Transfer_field6", fileTransferRecord.msgId);
                cv.put("Transfer_field15", fileTransferRecord.lastUpdate);
                cv.put("Transfer_field16", fileTransferRecord.enabled);
                cv.put("Transfer_field17", fileTransferRecord.authority);
                cv.put("Transfer_field18", fileTransferRecord.progress);
                cv.put("Transfer_field21", fileTransferRecord.retryTimes);
                cv.put("Transfer_field26", fileTransferRecord.extra);
                cv.put("Transfer_field27", fileTransferRecord.thumbKey);
                db.insert("filetransfer", null, cv);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.error("ExternalMsgDbOperation", e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    public static IosMessageRecord toSmsData(MsgRecord message) {
        // All field mapping from MsgRecord to the sms row shape happens in
        // IosMessageRecord.fillFrom. This method only wraps it for saveSmsList.
        IosMessageRecord smsData = new IosMessageRecord();
        smsData.fillFrom(message);
        return smsData;
    }

    /**
     * Same empty, null and failure behaviour as saveMessages. Each MsgRecord is first converted
     * with toSmsData, and the converted fields, not the original record, fill the sms columns.
     */
    public static boolean saveSmsList(ArrayList<MsgRecord> messageList, String dbName) {
        if (messageList != null && messageList.size() == 0) return true;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return false;

        try {
            db.beginTransaction();
            for (MsgRecord msgRecord : messageList) {
                IosMessageRecord sms = toSmsData(msgRecord);
                // The flag is stored in the same "YES" or empty-string text form that saveMessages
                // uses for its flags.
                String extraInfoText = sms.hasExtraInfo ? "YES" : "";
                ContentValues cv = new ContentValues();
                cv.put("SMS_field0", sms.rowId);
                cv.put("SMS_field1", sms.messageId);
                cv.put("SMS_field2", sms.serverMsgIdText);
                // SMS_field3 is always written as an empty string, whatever the source record
                // holds.
                cv.put("SMS_field3", "");
                cv.put("SMS_field4", sms.payload);
                cv.put("SMS_field5", sms.ratio);
                cv.put("SMS_field6", sms.sendState);
                cv.put("SMS_field7", sms.readState);
                cv.put("SMS_field8", sms.status);
                cv.put("SMS_field9", sms.groupType);
                cv.put("SMS_field22", sms.msgType);
                cv.put("SMS_field10", sms.phoneNumber);
                cv.put("SMS_field11", sms.extraText1);
                cv.put("SMS_field12", sms.extraText2);
                cv.put("SMS_field13", sms.extraText3);
                cv.put("SMS_field14", sms.extraText4);
                cv.put("SMS_field15", sms.extraText5);
                cv.put("SMS_field16", sms.extraText6);
                cv.put("SMS_field17", sms.extraText7);
                cv.put("SMS_field23", sms.extraInt);
                cv.put("SMS_field18", extraInfoText);
                cv.put("SMS_field24", sms.sortOrder);
                cv.put("SMS_field25", sms.deleteFlag);
                cv.put("SMS_field26", sms.expireTime);
                // The status is read from the source MsgRecord, not from the converted sms. Only
                // when it equals 1001 is SMS_field20 included. For any other status the column is
                // left out of the insert, so it keeps the table's default.
                if (1001 == msgRecord.status) {
                    cv.put("SMS_field20", sms.displayNumber);
                }
                db.insert("sms", null, cv);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.error("ExternalMsgDbOperation", e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    public static ArrayList<Long> getUnfinishedFileMsgIds(String dbName) {
        ArrayList<Long> msgIds = new ArrayList<Long>();
        // A missing database file gives an empty list instead of creating or opening a database.
        if (!PrivateNumberUtils.fileExists(dbName))
            return msgIds;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return msgIds;
        // The condition compares two columns with each other, so only the "0" for Transfer_field25
        // is a bound argument. With totalBytes 5000 and doneBytes 1200 the row is returned. With
        // 5000 and 5000 it is skipped.
        String selection = new StringBuilder().append("Transfer_field25")
                .append(" = ? and ").append("Transfer_field11").append(" != ")
                .append("Transfer_field13").toString();
        Cursor c = null;
        try {
            c = db.query("filetransfer", null, selection, new String[]{"0"}, null,
                    null, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and the list stays empty.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Transfer_field6 is the column saveFileTransfers fills from msgId, so the list
                // holds one message id per unfinished transfer row. A duplicate id appears once
                // for each matching row.
                long msgId = c.getLong(c.getColumnIndex("Transfer_field6"));
                msgIds.add(msgId);
                c.moveToNext();
            }
        } catch (Exception exception) {
            // Errors are only logged. The ids collected before the failure are still returned.
            Logger.info("ExternalMsgDbOperation", "db name = " + dbName);
            Logger.info("ExternalMsgDbOperation",
                    "getUnFinishedFileDataModalMsgIdForDownloadConvert exception = " + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return msgIds;
    }

    public static ArrayList<MsgRecord> getMessages(String dbName) {
        ArrayList<MsgRecord> messageList = new ArrayList<MsgRecord>();
        if (!PrivateNumberUtils.fileExists(dbName))
            return messageList;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return messageList;
        // MSG_field1 holds localId and MSG_field10 holds status, as written by saveMessages. Rows
        // whose localId equals Long.MAX_VALUE are dropped. Only statuses 0 to 8, 17 and 22 pass.
        StringBuilder selection = new StringBuilder().append("MSG_field1")
                .append(" != ? and ").append("MSG_field10").append(" in ").append("(0,1,2,3,4,5,6,7,8,17,22)");
        Cursor c = null;
        try {
            // The upper bound is passed as a bound string argument, while the status list is
            // written directly into the SQL text.
            c = db.query("message", null, selection.toString(), new String[]{
                    "9223372036854775807"}, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                MsgRecord data = new MsgRecord();
                // Column decoding is left to MsgRecord.readFromCursor, which must agree with the
                // column names saveMessages writes.
                data.readFromCursor(c);
                messageList.add(data);
                c.moveToNext();
            }
        } catch (Exception exception) {
            // As in the other readers, a failure part-way through returns the records read so far
            // instead of throwing.
            Logger.info("ExternalMsgDbOperation", "getMessageDataModalForDownloadConvert exception = "
                    + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return messageList;
    }

    public static ArrayList<MsgRecord> getSmsList(String dbName) {
        ArrayList<MsgRecord> messageList = new ArrayList<MsgRecord>();
        if (!PrivateNumberUtils.fileExists(dbName))
            return messageList;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return messageList;
        StringBuilder selection = new StringBuilder();
        Cursor c = null;
        try {
            // Every sms row is read, with no filter and no ordering, so the list follows whatever
            // order SQLite returns.
            c = db.query("sms", null, null, null, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                IosMessageRecord sms = new IosMessageRecord();
                sms.loadFromCursor(c);
                // Each row passes through IosMessageRecord and is turned back into a MsgRecord
                // with toMessage, the reverse of the toSmsData step in saveSmsList.
                messageList.add(sms.toMessage());
                c.moveToNext();
            }
        } catch (Exception exception) {
            Logger.info("ExternalMsgDbOperation", "getSmsDataModalForDownloadConvert exception = "
                    + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return messageList;
    }

    public static TransferRecord getFileTransfer(long remoteId, long chatId, int transType, String dbName) {
        TransferRecord fileTransferRecord = null;
        if (!PrivateNumberUtils.fileExists(dbName))
            return fileTransferRecord;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return fileTransferRecord;

        StringBuilder selection = new StringBuilder();
        // The remoteId argument is matched against Transfer_field6, the column saveFileTransfers
        // fills from msgId. The chatId argument is matched against Transfer_field4, which holds
        // peerId.
        selection.append("Transfer_field6").append(" = ? and ").append("Transfer_field4")
                .append(" = ? ");
        Cursor c = null;
        try {
            c = db.query("filetransfer", null, selection.toString(),
                    new String[]{remoteId + "", chatId + ""}, null, null, null);
            c.moveToFirst();
            // Each matching row replaces the previous record, so the last row returned wins. When
            // nothing matches the result stays null, and an error also leaves it null or at the
            // last row read.
            while (!c.isAfterLast()) {
                fileTransferRecord = new TransferRecord();
                fileTransferRecord.readFromCursor(c);
                c.moveToNext();
            }
        } catch (Exception exception) {
            Logger.info("ExternalMsgDbOperation", "getFileTranferDataModelWithMsgId exception = "
                    + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return fileTransferRecord;
    }

    /**
     * Maps MsgRecord fields onto block_table columns, with the same empty-list, null and
     * transaction rules as saveMessages. Several source fields feed columns with unrelated names,
     * so the pairs below are the only record of the mapping.
     */
    public static boolean saveBlockFromMessages(ArrayList<MsgRecord> messageList, String dbName) {
        if (messageList != null && messageList.size() == 0) return true;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return false;

        try {
            db.beginTransaction();
            for (MsgRecord msgRecord : messageList) {
                ContentValues cv = new ContentValues();
                cv.put("chatGroupId", msgRecord.localId);
                cv.put("jucoreMsgId", msgRecord.remoteMsgId);
                cv.put("message", msgRecord.content);
                cv.put("messageType", msgRecord.status);
                cv.put("userId", msgRecord.peerId);
                cv.put("kexinId", msgRecord.ownerId);
                cv.put("isSelf", msgRecord.contactType);
                // latitude goes into the time column as text, so 12.5 is stored as "12.5".
                cv.put("time", "" + msgRecord.latitude);
                cv.put("msgStatus", msgRecord.subType);
                cv.put("lockLevel", msgRecord.stateFlag);
                cv.put("subMessage", msgRecord.text);
                // The lockTime column takes the record's sequence value.
                cv.put("lockTime", msgRecord.sequence);
                cv.put("lockBeginOrDeleteTime", msgRecord.extraData);
                cv.put("readedCount", msgRecord.sendState);
                cv.put("deleteCount", msgRecord.priority);
                // fileObjectId, vcardIsHiddenContact and fileTimeDuration are fixed at 0, and
                // fileDescribeInfo at a fixed literal. Nothing from the record reaches them here.
                cv.put("fileObjectId", 0);
                // subType is written twice, to msgStatus above and to deliverConfirm here.
                cv.put("deliverConfirm", msgRecord.subType);
                cv.put("msgSubStatus", msgRecord.msgKind);
                cv.put("senderReceivedReceiverReadTime", msgRecord.mediaPath);
                cv.put("vcardIsHiddenContact", 0);
                cv.put("fileTimeDuration", 0);
                cv.put("fileDescribeInfo", "sdfsdsf");
                cv.put("giftType", msgRecord.direction);
                cv.put("cloudBlock", msgRecord.sourceType);
                cv.put("pwdId", msgRecord.version);
                db.insert("block_table", null, cv);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.error("ExternalMsgDbOperation", e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Writes the same block_table mapping as saveBlockFromMessages, except for four file columns.
     * When a transfer record is attached, they come from it. Here subMessage never takes
     * msgRecord.text.
     */
    public static boolean saveBlockFromMessagesWithSub(ArrayList<MsgRecord> messageList, String dbName) {
        if (messageList != null && messageList.size() == 0) return true;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return false;
        try {
            db.beginTransaction();
            for (MsgRecord msgRecord : messageList) {
                ContentValues cv = new ContentValues();
                cv.put("chatGroupId", msgRecord.localId);
                cv.put("jucoreMsgId", msgRecord.remoteMsgId);
                cv.put("message", msgRecord.content);
                cv.put("messageType", msgRecord.status);
                cv.put("userId", msgRecord.peerId);
                cv.put("kexinId", msgRecord.ownerId);
                cv.put("isSelf", msgRecord.contactType);
                cv.put("time", "" + msgRecord.latitude);
                cv.put("msgStatus", msgRecord.subType);
                cv.put("lockLevel", msgRecord.stateFlag);

                // With a transfer, subMessage gets localPath, fileObjectId gets chatId,
                // fileTimeDuration gets lastUpdate and fileDescribeInfo gets extra. Without one,
                // they get the empty string or 0.
                if (msgRecord.transfer != null) {
                    cv.put("subMessage", msgRecord.transfer.localPath);
                    cv.put("fileObjectId", msgRecord.transfer.chatId);
                    cv.put("fileTimeDuration", msgRecord.transfer.lastUpdate);
                    cv.put("fileDescribeInfo", msgRecord.transfer.extra);
                } else {
                    cv.put("subMessage", "");
                    cv.put("fileObjectId", 0);
                    cv.put("fileTimeDuration", 0);
                    cv.put("fileDescribeInfo", "");
                }

                cv.put("lockTime", msgRecord.sequence);
                cv.put("lockBeginOrDeleteTime", msgRecord.extraData);
                cv.put("readedCount", msgRecord.sendState);
                cv.put("deleteCount", msgRecord.priority);
                cv.put("deliverConfirm", msgRecord.subType);
                cv.put("msgSubStatus", msgRecord.msgKind);
                cv.put("senderReceivedReceiverReadTime", msgRecord.mediaPath);
                cv.put("vcardIsHiddenContact", 0);

                cv.put("giftType", msgRecord.direction);
                cv.put("cloudBlock", msgRecord.sourceType);
                cv.put("pwdId", msgRecord.version);

                db.insert("block_table", null, cv);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // The empty-string prefix turns a null exception message into the text "null" before
            // it is logged.
            Logger.error("ExternalMsgDbOperation", "" + e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    public static ArrayList<ChatMessageRecord> getBlockData(String dbName) {
        ArrayList<ChatMessageRecord> dataList = new ArrayList<ChatMessageRecord>();
        if (!PrivateNumberUtils.fileExists(dbName))
            return dataList;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return dataList;
        Cursor c = null;
        try {
            // Every block_table row is read with no filter. Column decoding is done by the
            // ChatMessageRecord cursor constructor.
            c = db.query("block_table", null, null, null, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                dataList.add(new ChatMessageRecord(c));
                c.moveToNext();
            }
        } catch (Exception exception) {
            Logger.error("ExternalMsgDbOperation", "getBlockData exception = "
                    + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return dataList;
    }

    /**
     * Writes ChatMessageRecord rows back as they were read by getBlockData, so the pair copies
     * block_table from one database to another. Unlike the two MsgRecord writers, this one also
     * writes the id and requestSaveFlag columns.
     */
    public static boolean saveBlockData(ArrayList<ChatMessageRecord> modelList, String dbName) {
        if (modelList != null && modelList.size() == 0) return true;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return false;

        try {
            db.beginTransaction();
            for (ChatMessageRecord data : modelList) {
                ContentValues cv = new ContentValues();

                // The source row's id is written explicitly, so copied rows keep their ids instead
                // of receiving new ones.
                cv.put("id", data.id);
                cv.put("chatGroupId", data.chatGroupId);
                cv.put("jucoreMsgId", data.jucoreMsgId);
                cv.put("message", data.message);
                cv.put("messageType", data.messageType);
                cv.put("userId", data.userId);
                cv.put("kexinId", data.kexinId);
                cv.put("isSelf", data.isSelf);
                cv.put("time", data.time);
                cv.put("msgStatus", data.msgStatus);
                cv.put("lockLevel", data.lockLevel);
                cv.put("subMessage", data.subMessage);
                cv.put("lockTime", data.lockTime);
                cv.put("lockBeginOrDeleteTime", data.lockBeginOrDeleteTime);
                cv.put("msgSubStatus", data.msgSubStatus);
                cv.put("readedCount", data.readedCount);
                cv.put("deleteCount", data.deleteCount);
                cv.put("fileObjectId", data.fileObjectId);
                cv.put("deliverConfirm", data.deliverConfirm);
                cv.put("senderReceivedReceiverReadTime", data.senderReceivedReceiverReadTime);
                cv.put("vcardIsHiddenContact", data.vcardIsHiddenContact);
                cv.put("fileTimeDuration", data.fileTimeDuration);
                cv.put("requestSaveFlag", data.requestSaveFlag);
                cv.put("fileDescribeInfo", data.fileDescribeInfo);
                cv.put("giftType", data.giftType);
                cv.put("cloudBlock", data.cloudBlock);
                cv.put("pwdId", data.pwdId);
                db.insert("block_table", null, cv);
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.error("ExternalMsgDbOperation", e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    public static void deleteBlockData(String dbName) {
        if (!PrivateNumberUtils.fileExists(dbName))
            return;
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return;
        try {
            // A null where clause deletes every row of block_table. This runs outside a
            // transaction, and a failure is only logged.
            db.delete("block_table", null, null);
        } catch (Exception exception) {
            Logger.error("ExternalMsgDbOperation",
                    "deleteBlockData  exception = " + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

    public static void deleteIosBlockData(String dbName) {
        if (!PrivateNumberUtils.fileExists(dbName)) return;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return;

        // The three deletes run one after another with no transaction. If a later delete throws,
        // the tables already emptied stay empty and the remaining ones keep their rows.
        try {
            db.delete("filetransfer", null, null);
            db.delete("message", null, null);
            db.delete("sms", null, null);
        } catch (Exception exception) {
            Logger.error("ExternalMsgDbOperation",
                    "deleteIosBlockData  exception = " + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

    public static void deleteChatGroupMessages(String dbName) {
        if (!PrivateNumberUtils.fileExists(dbName)) return;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        // This one uses getCircleDatabase rather than getDatabase. There is no try block, so an
        // exception from delete reaches the caller and closeCursor is not called.
        SQLiteDatabase db = dbManager.getCircleDatabase(dbName);
        if (db == null)
            return;
        db.delete("chatgroupmessage", null, null);
        DatabaseManager.closeCursor(db, null);
    }

    public static void deleteChatGroups(String dbName) {
        if (!PrivateNumberUtils.fileExists(dbName)) return;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        // Same shape as deleteChatGroupMessages, for the chatgroup table: every row is removed and
        // no error is caught.
        SQLiteDatabase db = dbManager.getCircleDatabase(dbName);
        if (db == null)
            return;
        db.delete("chatgroup", null, null);
        DatabaseManager.closeCursor(db, null);
    }

    public static void deleteChatGroupMembers(String dbName) {
        if (!PrivateNumberUtils.fileExists(dbName)) return;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        // Same shape again, for chatgroupmember: every row is removed and no error is caught.
        SQLiteDatabase db = dbManager.getCircleDatabase(dbName);
        if (db == null)
            return;
        db.delete("chatgroupmember", null, null);
        DatabaseManager.closeCursor(db, null);
    }

    /**
     * Returns nothing, so a caller cannot tell success from a rolled-back batch. A null or failing
     * list is logged and discarded by the rollback. An empty list opens and commits an empty
     * transaction.
     */
    public static void saveChatGroupMembers(String dbName, ArrayList<ChatGroupMember> chatGroupMemberList) {
        if (!PrivateNumberUtils.fileExists(dbName)) return;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getCircleDatabase(dbName);
        if (db == null)
            return;
        try {
            db.beginTransaction();
            ContentValues cv = null;
            // One ContentValues is built per member, with only the group id, userId and kexinId
            // columns set.
            for (ChatGroupMember chatGroupMember : chatGroupMemberList) {
                cv = new ContentValues();
                cv.put("chatGroupId", chatGroupMember.chatGroupId);
                cv.put("userId", chatGroupMember.userId);
                cv.put("kexinId", chatGroupMember.kexinId);
                db.insert("chatgroupmember", null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("ExternalMsgDbOperation", "" + e.getLocalizedMessage());
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Unlike the other writers, this one has no fileExists check. It goes straight to whatever
     * getCircleDatabase returns for the path, and it returns early only on a null handle.
     */
    public static void saveChatGroupMessages(String dbName, ArrayList<ChatGroupMessage> chatGroupMessageList) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getCircleDatabase(dbName);
        if (db == null)
            return;
        try {
            db.beginTransaction();
            ContentValues cv = null;
            for (ChatGroupMessage chatGroupMessage : chatGroupMessageList) {
                cv = new ContentValues();
                cv.put("chatGroupId", chatGroupMessage.chatGroupId);
                cv.put("jucoreMsgId", chatGroupMessage.jucoreMsgId);
                cv.put("message", chatGroupMessage.message);
                cv.put("messgeType", chatGroupMessage.messageType);
                cv.put("kexinId", chatGroupMessage.kexinId);
                cv.put("isSelf", chatGroupMessage.isSelf);
                cv.put("chatterName", chatGroupMessage.chatterName);
                cv.put("time", chatGroupMessage.time);
                cv.put("isReadedFlag", chatGroupMessage.isReadedFlag);
                cv.put("lockLevel", chatGroupMessage.lockLevel);
                cv.put("messageHigh", chatGroupMessage.messageHigh);
                cv.put("subMessage", chatGroupMessage.subPath);
                cv.put("faceIndex", chatGroupMessage.faceIndex);
                cv.put("albumlevel", chatGroupMessage.albumLevel);
                cv.put("lockTime", chatGroupMessage.lockTime);
                cv.put("readedCount", chatGroupMessage.readedCount);
                cv.put("deleteCount", chatGroupMessage.deleteCount);
                cv.put("fileObjectId", chatGroupMessage.fileObjectId);
                // aeskeyDecryptFailed and data1 are always inserted as 0, whatever the source
                // message holds.
                cv.put("aeskeyDecryptFailed", 0);
                cv.put("data1", 0);
                cv.put("data3", chatGroupMessage.fileTimeDuration);
                cv.put("data5", chatGroupMessage.requestSaveFlag);
                cv.put("isDeleteFromRemote", chatGroupMessage.isDeleteFromRemote);
                cv.put("data6", chatGroupMessage.fileDescribeInfo);
                cv.put("data7", chatGroupMessage.giftType);
                // When StringUtil.isEmpty reports lockBeginTime as empty, the column gets SQL NULL
                // instead of the string.
                if (StringUtil.isEmpty(chatGroupMessage.lockBeginTime))
                    cv.putNull("lockBeginTime");
                else
                    cv.put("lockBeginTime", chatGroupMessage.lockBeginTime);
                cv.put("fileProgress", chatGroupMessage.fileProgress);
                cv.put("deliverConfirm", chatGroupMessage.deliverConfirm);
                cv.put("receiverReceivedFlag", chatGroupMessage.receiverReceivedFlag);
                cv.put("senderReceivedReceiverReadTime", chatGroupMessage.senderReceivedReceiverReadTime);
                cv.put("data4", chatGroupMessage.talkCanPlay);
                cv.put("data8", chatGroupMessage.offlineMsg);
                cv.put("block", chatGroupMessage.block);
                // block_modify and modify_flag start at 0 for every inserted row.
                cv.put("block_modify", 0);
                cv.put("modify_flag", 0);
                // The insert result is not checked, so a row that fails is skipped and the rest
                // still commit.
                db.insert("chatgroupmessage", null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("ExternalMsgDbOperation", e.getLocalizedMessage());
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Encrypts dataValue with LocalCrypto using sourceType and writes the result into the
     * chatgroupmessage column named by copyField, on rows whose jucoreMsgId equals msgId. There is
     * no try block, so a bad column name or SQL error reaches the caller and closeCursor is
     * skipped.
     */
    public static void updateEncryptedField(Context mContext, long msgId, String dataValue, String copyField,
                                            int sourceType, long sourceId, int ownerId, String dbPath) {
        if (!PrivateNumberUtils.fileExists(dbPath)) return;

        SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(dbPath);
        if (db == null) return;
        String encryptValue = new LocalCrypto().encryptText(dataValue, sourceType);
        ContentValues cv = new ContentValues();
        // copyField is used as a column name as it stands, so it must name a column of
        // chatgroupmessage.
        cv.put(copyField, encryptValue);
        StringBuffer where = new StringBuffer();
        where.append("jucoreMsgId").append(" = ? and ");
        // The where clause and the argument arrays below branch on the same ownerId test, so there
        // are three placeholders with three values, or two with two. When ownerId is 0, kexinId
        // must equal sourceId and isSelf must be "0". Otherwise only isSelf "1" is required.
        if (ownerId == 0) {
            where.append("kexinId").append(" = ? and ");
        }
        where.append("isSelf").append(" = ?");

        if (ownerId == 0) {
            db.update("chatgroupmessage", cv, where.toString(),
                    new String[]{msgId + "", sourceId + "", "0"});
        } else {
            db.update("chatgroupmessage", cv, where.toString(),
                    new String[]{msgId + "", "1"});
        }
        DatabaseManager.closeCursor(db, null);
    }

    /**
     * Puts text in front of the current data6 value of the chatgroupmessage rows matched exactly
     * as in updateEncryptedField. It uses raw SQL because ContentValues cannot express a value
     * that depends on the old column.
     */
    public static void prependFileDescribeInfo(Context context, long msgId, String text, String fieldName,
                                               int sourceType, long remoteId, int ownerId, String dbName) {
        if (!PrivateNumberUtils.fileExists(dbName)) return;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getCircleDatabase(dbName);
        if (db == null)
            return;

        StringBuilder sql = new StringBuilder();
        // In SQLite || joins strings, so data6 "abc" with text "X-" becomes "X-abc". If data6 is
        // NULL, the join also yields NULL.
        sql.append("update ").append("chatgroupmessage").append(" set ").append("data6")
                .append(" = ?||data6").append(" where ");

        StringBuffer where = new StringBuffer();
        where.append("jucoreMsgId").append(" = ? and ");
        if (ownerId == 0) {
            where.append("kexinId").append(" = ? and ");
        }
        where.append("isSelf").append(" = ?");

        if (ownerId == 0) {
            // Placeholders are positional. The prefix text is bound first, then msgId, then
            // remoteId when ownerId is 0, and finally the isSelf flag. A null text becomes the
            // string "null" through the + "" conversion.
            db.execSQL(sql.toString() + where.toString(), new String[]{text + "", msgId + "", remoteId + "", "0"});
        } else {
            db.execSQL(sql.toString() + where.toString(), new String[]{text + "", msgId + "", "1"});
        }
        DatabaseManager.closeCursor(db, null);
    }

    /**
     * Returns subMessage of the first row whose jucoreMsgId is fileTransfer.sourceId, or an empty
     * string if none matches. With sourceType 0 the row must also have kexinId equal to ownerId and isSelf
     * "0"; otherwise isSelf "1". There is no try block, so query errors reach the caller.
     */
    public static String getSubMessage(String dbName, FileTransferRecord fileTransfer) {
        String subMessage = "";
        if (!PrivateNumberUtils.fileExists(dbName)) return subMessage;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getCircleDatabase(dbName);
        if (db == null) return subMessage;

        StringBuffer where = new StringBuffer();
        where.append("jucoreMsgId").append(" = ? and ");
        // The where clause and the query below branch on the same sourceType test, so placeholders
        // and arguments stay paired.
        if (fileTransfer.sourceType == 0) {
            where.append("kexinId").append(" = ? and ");
        }
        where.append("isSelf").append(" = ?");

        Cursor cursor = null;
        if (fileTransfer.sourceType == 0) {
            cursor = db.query("chatgroupmessage", null, where.toString(),
                    new String[]{fileTransfer.sourceId + "", fileTransfer.ownerId + "", "0"}, null, null,
                    null);

        } else {
            cursor = db.query("chatgroupmessage", null, where.toString(),
                    new String[]{fileTransfer.sourceId + "", "1"}, null, null, null);
        }
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            // Cursor.getString gives null for a NULL column, so a matching row with no subMessage
            // returns null instead of the empty string.
            subMessage = cursor.getString(cursor.getColumnIndex("subMessage"));
        }
        // This line is reached only when the query and read succeed.
        DatabaseManager.closeCursor(db, cursor);
        return subMessage;
    }

    /**
     * Inserts each ChatGroup as a new chatgroup row inside one transaction. Messages are moved
     * from the group's old id to the new row id. Messages that belong to no restored group are
     * deleted. The returned map links each type-2 group's numeric groupId to its new row id.
     */
    public static HashMap<Long, Long> restoreChatGroups(String dbName, ArrayList<ChatGroup> chatGroupList) {
        HashMap<Long, Long> groupIdMap = new HashMap<Long, Long>();
        if (!PrivateNumberUtils.fileExists(dbName))
            return groupIdMap;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getCircleDatabase(dbName);
        if (db == null)
            return groupIdMap;
        try {
            db.beginTransaction();
            for (ChatGroup data : chatGroupList) {
                ContentValues cv = new ContentValues();
                cv.put("groupType", data.groupType);
                cv.put("groupId", data.groupId);
                cv.put("groupOwnerId", data.groupOwnerId);
                cv.put("authorityId", data.authorityId);
                cv.put("lastLockLevel", data.lastLockLevel);
                cv.put("lastLockTime", data.lastLockTime);
                cv.put("data1", data.synchronizedDelete);
                cv.put("data2", data.sendOriginalPhoto);
                cv.put("data8", data.iosIdCloud);
                // insertOrThrow throws on a failed row, unlike insert. One bad group aborts the
                // loop, the catch logs it, and the whole restore is rolled back.
                long id = db.insertOrThrow("chatgroup", null, cv);
                Logger.info("ExternalMsgDbOperation", "restoreSession id = " + id + " groupId = "
                        + data.groupId + " id = " + data.id);
                if (2 == data.groupType) {
                    // Long.parseLong throws for a groupId that is not a number, and that also
                    // rolls everything back. The map still holds the entries added before the
                    // failure, and the finally block returns it even though nothing was committed.
                    groupIdMap.put(Long.parseLong(data.groupId), id);
                }

                // A zero id skips remapping. That group's messages keep their old non-negative id
                // and are removed by the delete after the loop.
                if (0 == id) continue;

                // Messages of restored groups are marked with the negated new row id
                long negativeGroupRef = -1 * id;

                cv = new ContentValues();
                cv.put("chatGroupId", negativeGroupRef);
                StringBuffer where = new StringBuffer();
                where.append("chatGroupId").append(" = ? ");
                // Messages move to the negative of the new id rather than the new id itself.
                // Suppose old id 3 maps to new id 5 and a later group has old id 5. Writing 5 here
                // would let that later update pick up these messages too, while -5 can never equal
                // an old positive id.
                db.update("chatgroupmessage", cv, where.toString(), new String[]{
                        data.id + ""});

                cv = new ContentValues();
                cv.put("kexinId", data.groupId);
                cv.putNull("chatterName");
                where = new StringBuffer();
                where.append("chatGroupId").append(" = ? and ");
                where.append("isSelf").append(" = ? ");
                // Matching on the negative marker limits this to messages just moved for this
                // group. Of those, only rows with isSelf "1" get kexinId set to the groupId and
                // chatterName cleared.
                db.update("chatgroupmessage", cv, where.toString(), new String[]{
                        negativeGroupRef + "", "1"});
            }
            // Drop messages that were not remapped, then turn the marked ids positive again
            db.delete("chatgroupmessage", "chatGroupId >= 0 ", null);
            StringBuffer abs = new StringBuffer();
            abs.append("update ").append("chatgroupmessage").append(" set ")
                    .append("chatGroupId = chatGroupId*(-1) where ").append("chatGroupId < 0 ");
            // Each marked row regains a positive id, so -5 becomes 5, the new chatgroup row id.
            db.execSQL(abs.toString());
            Logger.info("ExternalMsgDbOperation", "update negative sql = " + abs.toString());
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            Logger.error("ExternalMsgDbOperation", "restoreSession " + exception.getLocalizedMessage());
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
            // Any other failure is not propagated either
            return groupIdMap;
        }
    }

    /**
     * The fifth query argument is GROUP BY, so the result has one row per distinct CHAT_field1
     * value. SQLite fills the other columns of each row from one member of the group, and which
     * one is not specified.
     */
    public static ArrayList<ChatRecord> getChatMembers(String dbName) {
        ArrayList<ChatRecord> dataList = new ArrayList<ChatRecord>();
        if (!PrivateNumberUtils.fileExists(dbName))
            return dataList;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return dataList;
        Cursor c = null;
        try {
            c = db.query("chatmember", null, null, null, "CHAT_field1",
                    null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                dataList.add(new ChatRecord(c));
                c.moveToNext();
            }
        } catch (Exception exception) {
            Logger.error("ExternalMsgDbOperation", "getSessionFromExternalMainDb "
                    + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return dataList;
    }

    public static ArrayList<ChatRecord> getMixGroupMembers(String dbName) {
        ArrayList<ChatRecord> dataList = new ArrayList<ChatRecord>();
        if (!PrivateNumberUtils.fileExists(dbName))
            return dataList;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return dataList;
        // The value 4 is written directly into the SQL text, so no selection arguments are passed.
        StringBuffer where = new StringBuffer("CHAT_field5").append(" = 4");
        Cursor c = null;
        try {
            c = db.query("chatmember", null, where.toString(), null, null,
                    null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Each chatmember row with that CHAT_field5 value becomes a ChatRecord through its
                // cursor constructor.
                dataList.add(new ChatRecord(c));
                c.moveToNext();
            }
        } catch (Exception exception) {
            Logger.error("ExternalMsgDbOperation", "getSessionMixGroupDataFromExternalMainDb "
                    + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return dataList;
    }

    public static ArrayList<FileTransferRecord> getBclData(String dbName) {
        ArrayList<FileTransferRecord> dataList = new ArrayList<FileTransferRecord>();
        if (!PrivateNumberUtils.fileExists(dbName))
            return dataList;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return dataList;
        Cursor c = null;
        try {
            // Every msg_bcl row is read, then ordered in memory.
            c = db.query("msg_bcl", null, null, null, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                dataList.add(new FileTransferRecord(c));
                c.moveToNext();
            }
            // The order is whatever ModuleAscComparator defines. The sort is inside the try, so a
            // failure while reading rows returns them unsorted.
            Collections.sort(dataList, new ModuleAscComparator());
        } catch (Exception exception) {
            Logger.error("ExternalMsgDbOperation", "getBclDataFromExternalDb "
                    + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return dataList;
    }

    /**
     * Sets BCL_I_DOWNLOADED to 0 on every msg_bcl row in one transaction. After this call,
     * getFailedBclData returns all rows. The update count is not used, and errors only print a
     * stack trace.
     */
    public static void resetBclDownloadedFlags(String dbPath) {
        if (!PrivateNumberUtils.fileExists(dbPath)) return;

        SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(dbPath);
        if (database != null) {
            ContentValues values = new ContentValues();
            try {
                values.put("BCL_I_DOWNLOADED", 0);
                database.beginTransaction();
                long result = database.update("msg_bcl", values, null, null);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
                DatabaseManager.closeCursor(database, null);
            }
        }
    }

    public static ArrayList<FileTransferRecord> getFailedBclData(String dbName) {
        ArrayList<FileTransferRecord> dataList = new ArrayList<FileTransferRecord>();
        if (!PrivateNumberUtils.fileExists(dbName))
            return dataList;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return dataList;
        // Only rows whose BCL_I_DOWNLOADED is 0 are read, the value resetBclDownloadedFlags
        // writes.
        StringBuffer where = new StringBuffer("BCL_I_DOWNLOADED").append(" = 0");
        Cursor c = null;
        try {
            c = db.query("msg_bcl", null, where.toString(), null, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                dataList.add(new FileTransferRecord(c));
                c.moveToNext();
            }
            // Uses the same ModuleAscComparator ordering as getBclData, so both lists come back in
            // the same relative order.
            Collections.sort(dataList, new ModuleAscComparator());
        } catch (Exception exception) {
            Logger.error("ExternalMsgDbOperation", "getFailedBclDataFromExternalDb "
                    + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return dataList;
    }

    public static ArrayList<FileTransferRecord> getBclBlockData(String dbName) {
        ArrayList<FileTransferRecord> dataList = new ArrayList<FileTransferRecord>();
        if (!PrivateNumberUtils.fileExists(dbName))
            return dataList;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return dataList;
        StringBuilder where = new StringBuilder();
        where.append("BCL_T_MODULE").append(" = ? ");
        Cursor c = null;
        try {
            // The module value "1" is a bound string argument. This contrasts with
            // getBclByMetadata, which puts its module number directly into the SQL.
            c = db.query("msg_bcl", null, where.toString(), new String[]{"1"}, null,
                    null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                dataList.add(new FileTransferRecord(c));
                c.moveToNext();
            }
            // These rows are ordered by IndexComparator rather than by ModuleAscComparator.
            Collections.sort(dataList, new IndexComparator());
        } catch (Exception exception) {
            Logger.error("ExternalMsgDbOperation", "getBclBlockDataFromExternalDb "
                    + exception.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return dataList;
    }

    public static FileTransferRecord getBclByMetadata(String metadata, int type, String dbName) {
        FileTransferRecord data = null;
        if (!PrivateNumberUtils.fileExists(dbName))
            return data;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return data;
        // type is an int, so concatenating it yields only digits, for example "... BCL_T_MODULE =
        // 2". metadata is bound as an argument, and a null value becomes the string "null".
        String sql = "select * from msg_bcl where BCL_T_METADATA = ? and BCL_T_MODULE = " + type;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[]{metadata + ""});
            c.moveToFirst();
            // As in getFileTransfer, the last matching row wins. The result is null when no row
            // matches or the query fails first.
            while (!c.isAfterLast()) {
                data = new FileTransferRecord(c);
                c.moveToNext();
            }
        } catch (Exception e) {
            Logger.error("ExternalMsgDbOperation", "getBCL external exception:" + e.getMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return data;
    }

    /**
     * Overwrites the msg_bcl row whose BCL_I_ID equals pid with the twelve listed fields of data.
     * The transaction covers only the single update, and the number of changed rows is not used.
     */
    public static void updateBclData(long pid, FileTransferRecord data, String dbName) {
        if (!PrivateNumberUtils.fileExists(dbName)) return;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase(dbName);
        if (db == null)
            return;
        ContentValues values = new ContentValues();
        try {
            values.put("BCL_T_LOCAL_PATH", data.localPath);
            values.put("BCL_T_CLOUD_PATH", data.cloudPath);
            values.put("BCL_L_SIZE", data.size);
            values.put("BCL_I_STATUS", data.status);
            values.put("BCL_I_OFFSET", data.offset);
            values.put("BCL_T_VERSION", data.version);
            values.put("BCL_T_MODULE", data.moduleType);
            // BCL_I_DELETED takes the record's readState field.
            values.put("BCL_I_DELETED", data.readState);
            values.put("BCL_I_DOWNLOADED", data.downloaded);
            values.put("BCL_T_METADATA", data.metadata);
            values.put("BCL_F_TIMESTAMP", data.timestamp);
            values.put("BCL_T_UPLOADID", data.uploadId);
            db.beginTransaction();
            long result = db.update("msg_bcl", values, "BCL_I_ID = ? ",
                    new String[]{pid + ""});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Check the table exists.
     *
     * @param dbPath Database path
     * @param tbName Table name
     * @return Return true if table exist, false otherwise
     */
    public static boolean tableExists(String dbPath, String tbName) {
        Cursor query = null;
        boolean exist = false;
        if (!PrivateNumberUtils.fileExists(dbPath))
            return exist;
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(dbPath);
        if (db == null)
            return exist;
        try {
            // tbl_name in sqlite_master is also set for indexes and triggers, naming the table
            // they belong to. DISTINCT collapses those duplicates, and any row found means the
            // table name is present.
            query = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                    new String[]{tbName + ""});
            // Any exception leaves exist false, so an unreadable database reports that the table
            // is absent.
            if (query != null && query.getCount() > 0) {
                exist = true;
            }
        } catch (Exception ignore) {
        } finally {
            DatabaseManager.closeCursor(db, query);
        }
        return exist;
    }
}
