/*
 * Copies messages from a source message database into a fresh block database in the restore
 * directory. collectSourceMessages loads messages that have no unfinished file transfer, plus the
 * SMS list. migrateMessages attaches file transfer details to the messages that need them and
 * separates rows with chatType 32 from the rest. prepareDatabase then creates the target, and each
 * group is saved with its own ExternalMsgDbOperation call. If the target cannot be opened, nothing
 * is saved.
 */
package ws.cysano.im.model.block.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ws.cysano.im.database.BlockDbHelper;
import ws.cysano.im.database.PathDatabaseContext;
import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.database2.ExternalMsgDbOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/* Table to block. */
public class IosImportTask {

    public IosImportTask() {
    }

    /* Migrate message records. */
    public void migrateMessages(String dbName) {
        ArrayList<MsgRecord> messageList = collectSourceMessages(dbName);
        ArrayList<MsgRecord> singleMessages = new ArrayList();
        ArrayList<MsgRecord> groupMessages = new ArrayList();
        Iterator<MsgRecord> iterator = messageList.iterator();

        while (iterator.hasNext()) {
            MsgRecord msg = iterator.next();
            TransferRecord fileInfo = null;
            // Only these messages carry a file transfer record.
            if (msg.chatType != 32
                    && msg.status != 0
                    && msg.status != 17
                    && msg.status != 22
                    && msg.status != 1003
                    && msg.status != 14) {
                fileInfo = ExternalMsgDbOperation
                        .getFileTransfer(msg.remoteMsgId,
                                msg.peerId, -1, dbName);

                // A message that needs a transfer record but has none is left out of the migration
                // entirely.
                if (fileInfo == null) {
                    continue;
                }
                // State 4 stores totalBytes:fileSize in extra, so 2048 and 512 give "2048:512".
                // State 22 stores the read flag as "1" or "0", and state 8 moves cloudPath into
                // the message content.
                switch (fileInfo.state) {
                    case 4:
                        fileInfo.extra = fileInfo.totalBytes + ":"
                                + fileInfo.fileSize;
                        break;
                    case 22:
                        int isReaded = msg.fileReady ? 1 : 0;
                        fileInfo.extra = isReaded + "";
                        break;
                    case 8:
                        msg.content = fileInfo.cloudPath;
                        break;
                    default:
                        break;
                }

            }
            // Rows with chatType 32 never fetch a transfer record and go to the plain save. All
            // other rows carry transfer, which is null when their status skipped the lookup.
            if (msg.chatType == 32) {
                singleMessages.add(msg);
            } else {
                msg.transfer = fileInfo;
                groupMessages.add(msg);
            }
        }

        // Prepare target database.
        String destData = prepareDatabase(dbName);

        // An empty destData means preparation failed, and both saves are skipped.
        if (!singleMessages.isEmpty()) {
            if (!StringUtil.isEmpty(destData)) {
                ExternalMsgDbOperation.saveBlockFromMessages(singleMessages, destData);
            }
        }

        if (!groupMessages.isEmpty()) {
            if (!StringUtil.isEmpty(destData)) {
                ExternalMsgDbOperation.saveBlockFromMessagesWithSub(groupMessages, destData);
            }
        }
    }

    private ArrayList<MsgRecord> collectSourceMessages(String dbName) {
        ArrayList<MsgRecord> messageList = new ArrayList();
        List<Long> fileArrayList = ExternalMsgDbOperation
                .getUnfinishedFileMsgIds(dbName);
        List<MsgRecord> temList = ExternalMsgDbOperation.getMessages(dbName);

        // filter messages
        for (MsgRecord item : temList) {
            // Messages whose remoteMsgId appears in the unfinished file list are left out; SMS
            // rows are appended afterwards without that filter.
            if (!fileArrayList.contains(item.remoteMsgId)) {
                messageList.add(item);
            }
        }
        List<MsgRecord> smsList = ExternalMsgDbOperation.getSmsList(dbName);
        messageList.addAll(smsList);
        return messageList;
    }

    /* Prepare target database. */
    private String prepareDatabase(String dbName) {
        Context ctx = AppDataManager.peekInstance().getContext();
        String destData = "";

        // Only the source file's name is kept; for example, dir/msg.db becomes msgRestoreDir +
        // "msg.db".
        String dbFileName = new File(dbName).getName();
        FileUtil.ensureDirectory(StoragePaths.msgRestoreDir);

        PathDatabaseContext context = new PathDatabaseContext(ctx,
                StoragePaths.msgRestoreDir);
        BlockDbHelper database = new BlockDbHelper(context, dbFileName);
        if (null == database) {
            return destData;
        }
        SQLiteDatabase readableDatabase = null;
        try {
            // The readable handle is opened and closed at once. If opening fails, the error is
            // logged and an empty path is returned; otherwise existing block data at the path is
            // deleted before the path is returned.
            readableDatabase = database.getReadableDatabase();
        } catch (Exception e) {
            Logger.log("IosTableToBlock", "db exception");
            return destData;
        }
        DatabaseManager.closeDatabaseAndCursor(readableDatabase,
                null);
        //delete old db
        ExternalMsgDbOperation.deleteBlockData(StoragePaths.msgRestoreDir
                + dbFileName);
        destData = StoragePaths.msgRestoreDir + dbFileName;
        return destData;
    }

}
