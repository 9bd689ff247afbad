/*
 * Builds an index-keyed table of BlockEntry slots for backup and restore runs, from the backup
 * content store and the message cloud database. Each load method fetches rows, clears the map and
 * refills it with keys 0 to n-1, while mergeMsgList and filterFailedItems append transfer records
 * after the existing keys without clearing. Callers then walk the slots with getBlockCount and
 * getBlock and may replace one with setBlock. Although the class extends ArrayList, the methods
 * here work only on the map, and size and clear are overridden to match. hasMsgBackup records
 * whether the msg_bcl table was found at the last check.
 */
package ws.cysano.im.model.block;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.backup.MsgCloudTableOperation;
import ws.cysano.im.database.MsgCloudDatabase;
import ws.cysano.im.database2.ExternalMsgDbOperation;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.cloud.headpic.CloudRecordManager;
import ws.cysano.im.model.cloud.headpic.DocumentCloudManager;
import ws.cysano.im.model.cloud.headpic.PasswordPicCloudManager;
import ws.cysano.im.model.cloud.headpic.PictureCloudManager;
import ws.cysano.im.model.cloud.headpic.PrivateHeadPicCloudManager;
import ws.cysano.im.model.cloud.headpic.VideoCloudSync;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;

public class BlockList extends ArrayList<BackupContent> {
    /**
     * Keyed by slot position; getBlock and setBlock assume the keys run densely from 0 to size-1,
     * which every filler here keeps.
     */
    private HashMap<Integer, BlockEntry> itemMap = null;
    /**
     * Set by mergeMsgList, filterLatest and filterFailedItems; stays false until one of them finds
     * msg_bcl.
     */
    public boolean hasMsgBackup = false;

    public BlockList() {
        itemMap = new HashMap<Integer, BlockEntry>();
    }

    // load backup data
    public void loadBackupList(Context ctx, int type) {
        ArrayList<BackupContent> list = BackupContentDao.getListByType(ctx, type);
        // A null or empty result returns before the clear, so the previously loaded slots stay in
        // place.
        if (list == null || list.isEmpty()) {
            return;
        }
        itemMap.clear();
        // Key i is the row's position in the DAO list, and every fresh slot starts with status 0.
        for (int i = 0; i < list.size(); i++) {
            BackupContent msgBlock = list.get(i);

            BlockEntry entry = new BlockEntry();
            entry.blockType = msgBlock.type;
            entry.msgBlock = msgBlock;
            entry.time = msgBlock.time;
            entry.status = 0;
            itemMap.put(i, entry);
        }
    }

    // load backup data
    public void loadFailedBlocks(Context ctx, int type) {
        // Loads only rows in state 0. updateBackupList is the same for state 1.
        ArrayList<BackupContent> list = BackupContentDao.getListByTypeAndState(ctx, type, 0);
        if (list == null || list.isEmpty()) {
            return;
        }
        // Rows are keyed in DAO order exactly as in loadBackupList; only the state filter differs.
        itemMap.clear();
        for (int i = 0; i < list.size(); i++) {
            BackupContent msgBlock = list.get(i);

            BlockEntry entry = new BlockEntry();
            entry.blockType = msgBlock.type;
            entry.msgBlock = msgBlock;
            entry.time = msgBlock.time;
            entry.status = 0;
            itemMap.put(i, entry);
        }
    }

    // load backup data
    public void updateBackupList(Context ctx, int type) {
        // Reads state 1 rows; an empty result again leaves the current slots untouched.
        ArrayList<BackupContent> list = BackupContentDao.getListByTypeAndState(ctx, type, 1);
        if (list == null || list.isEmpty()) {
            return;
        }
        itemMap.clear();
        for (int i = 0; i < list.size(); i++) {
            BackupContent msgBlock = list.get(i);

            BlockEntry entry = new BlockEntry();
            entry.blockType = msgBlock.type;
            entry.msgBlock = msgBlock;
            entry.time = msgBlock.time;
            entry.status = 0;
            itemMap.put(i, entry);
        }
    }

    // load restore data
    public void loadMsgBlocks(Context ctx) {
        ArrayList<FileTransferRecord> list = MsgCloudTableOperation.getPendingBclList();

        if (list == null || list.isEmpty()) {
            return;
        }

        // Each pending transfer record becomes a type 10 slot with cloudBlock set and msgBlock
        // left null.
        itemMap.clear();
        for (int i = 0; i < list.size(); i++) {
            FileTransferRecord cbl = list.get(i);

            BlockEntry entry = new BlockEntry();
            entry.blockType = 10;
            entry.cloudBlock = cbl;
            // The long id is narrowed to int, so an id past the int range keeps only its low 32
            // bits.
            entry.time = (int) cbl.id;
            entry.status = 0;
            itemMap.put(i, entry);
        }
    }

    /**
     * 过滤 <ListBlock>
     *
     * @param ctx
     * @param password     密码
     * @param downloadVideo 为 true 时只保留类型 7 的条目
     * @param isfailed     为 true 时只取未处理的条目
     */
    public void loadRestoreList(Context ctx, String password, boolean downloadVideo, boolean isfailed) {
        ArrayList<BackupContent> list;
        // isfailed picks the unprocessed subset; otherwise every stored row is a candidate.
        if (isfailed) {
            list = BackupContentDao.getUnprocessedList(ctx);
        } else {
            list = BackupContentDao.getAll(ctx);
        }
        if (list == null || list.isEmpty()) {
            return;
        }

        itemMap.clear();
        // count, not i, is the key, so skipped rows leave no gaps: with rows of types 1, 99 and 7,
        // where the picture check returns true, type 99 hits default and type 7 is kept, only the
        // type 7 row is stored, at key 0.
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            BackupContent msgBlock = list.get(i);
            // Null rows are skipped without taking a key.
            if (null == msgBlock) {
                continue;
            }
            // In video mode only type 7 rows are kept and no checker runs; every other type is
            // dropped.
            if (downloadVideo) {
                if (msgBlock.type == 7) {
                    BlockEntry entry = new BlockEntry();
                    entry.blockType = msgBlock.type;
                    entry.msgBlock = msgBlock;
                    entry.time = msgBlock.time;
                    entry.status = 0;
                    itemMap.put(count, entry);
                    count++;
                }
                continue;
            }

            // Outside video mode, types 1, 2, 3, 4, 5, 6 and 9 are kept only when their checker
            // returns false, types 7 and 8 are always kept, and other types are dropped; the
            // downloadVideo passed to each checker is always false here.
            switch (msgBlock.type) {
                case 1:
                    PictureCloudManager pcb = new PictureCloudManager();
                    if (!pcb.checkEntryExists(ctx, password, msgBlock, downloadVideo)) {
                        BlockEntry entry = new BlockEntry();
                        entry.blockType = msgBlock.type;
                        entry.msgBlock = msgBlock;
                        entry.time = msgBlock.time;
                        entry.status = 0;
                        itemMap.put(count, entry);
                        count++;
                    }
                    break;
                case 2:
                    VideoCloudSync vcb = new VideoCloudSync();
                    if (!vcb.verifyRecord(ctx, password, msgBlock, downloadVideo)) {
                        BlockEntry entry = new BlockEntry();
                        entry.blockType = msgBlock.type;
                        entry.msgBlock = msgBlock;
                        entry.time = msgBlock.time;
                        entry.status = 0;
                        itemMap.put(count, entry);
                        count++;
                    }
                    break;
                case 3:
                    DocumentCloudManager dcb = new DocumentCloudManager();
                    if (!dcb.verifyDocument(ctx, password, msgBlock, downloadVideo)) {
                        BlockEntry entry = new BlockEntry();
                        entry.blockType = msgBlock.type;
                        entry.msgBlock = msgBlock;
                        entry.time = msgBlock.time;
                        entry.status = 0;
                        itemMap.put(count, entry);
                        count++;
                    }
                    break;
                case 4:
                case 5:
                    // Types 4 and 5 share one checker.
                    CloudRecordManager crb = new CloudRecordManager();
                    if (!crb.checkFileState(ctx, password, msgBlock, downloadVideo)) {
                        BlockEntry entry = new BlockEntry();
                        entry.blockType = msgBlock.type;
                        entry.msgBlock = msgBlock;
                        entry.time = msgBlock.time;
                        entry.status = 0;
                        itemMap.put(count, entry);
                        count++;
                    }
                    break;
                case 6:
                    PasswordPicCloudManager ppcb = new PasswordPicCloudManager();
                    if (!ppcb.checkEntryExists(ctx, password, msgBlock, downloadVideo)) {
                        BlockEntry entry = new BlockEntry();
                        entry.blockType = msgBlock.type;
                        entry.msgBlock = msgBlock;
                        entry.time = msgBlock.time;
                        entry.status = 0;
                        itemMap.put(count, entry);
                        count++;
                    }
                    break;
                case 7:
                case 8:
                    BlockEntry entry = new BlockEntry();
                    entry.blockType = msgBlock.type;
                    entry.msgBlock = msgBlock;
                    entry.time = msgBlock.time;
                    entry.status = 0;
                    itemMap.put(count, entry);
                    count++;
                    break;
                case 9:
                    PrivateHeadPicCloudManager headCloudManager = new PrivateHeadPicCloudManager();
                    if (!headCloudManager.checkCache(ctx, password, msgBlock, downloadVideo)) {
                        BlockEntry blockEntry = new BlockEntry();
                        blockEntry.blockType = msgBlock.type;
                        blockEntry.msgBlock = msgBlock;
                        blockEntry.time = msgBlock.time;
                        blockEntry.status = 0;
                        itemMap.put(count, blockEntry);
                        count++;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void mergeMsgList() {
        // hasMsgBackup follows whether the msg_bcl table exists. Without it nothing is loaded.
        boolean f = ExternalMsgDbOperation.tableExists(MsgCloudDatabase.databaseName, "msg_bcl");
        if (!f) {
            Logger.log("initRestoreCloudMsgBcl", "msg bcl not full");
            hasMsgBackup = false;
            return;
        } else {
            hasMsgBackup = true;
        }

        // Records are read from MSGCloud.db under msgTempDir, while the table check above asks the
        // database named by MsgCloudDatabase.databaseName.
        ArrayList<FileTransferRecord> list = ExternalMsgDbOperation.getBclData(StoragePaths.msgTempDir + "MSGCloud.db");

        if (list == null || list.isEmpty()) {
            return;
        }

        // New slots go after the existing keys without clearing: with 3 slots loaded, two records
        // land at keys 3 and 4.
        int count = itemMap.size();
        for (int i = 0; i < list.size(); i++) {
            FileTransferRecord cbl = list.get(i);

            BlockEntry entry = new BlockEntry();
            entry.blockType = 10;
            entry.cloudBlock = cbl;
            // Same int narrowing of the record id as in loadMsgBlocks.
            entry.time = (int) cbl.id;
            entry.status = 0;
            itemMap.put(count+i, entry);
        }
    }

    /**
     * Leaves the map untouched; it only refreshes hasMsgBackup and, when the table exists, resets
     * the download flags in the external database file.
     */
    public void filterLatest() {
        boolean f = ExternalMsgDbOperation.tableExists(MsgCloudDatabase.databaseName, "msg_bcl");
        if (!f) {
            Logger.log("updateRestoreCloudMsgBCLDownloadStatusNoDownload", "msg bcl not full");
            hasMsgBackup = false;
            return;
        } else {
            hasMsgBackup = true;
        }
        // The flags are reset only when msg_bcl exists. Otherwise only hasMsgBackup changes.
        ExternalMsgDbOperation.resetBclDownloadedFlags(StoragePaths.msgTempDir + "MSGCloud.db");
    }

    public void filterFailedItems() {
        boolean f = ExternalMsgDbOperation.tableExists(MsgCloudDatabase.databaseName, "msg_bcl");
        if (!f) {
            Logger.log("initRestoreFailedCloudMsgBcl", "failed msg bcl not full");
            hasMsgBackup = false;
            return;
        } else {
            hasMsgBackup = true;
        }

        // Only failed transfer records are read; they are appended after the current slots exactly
        // as in mergeMsgList.
        ArrayList<FileTransferRecord> list = ExternalMsgDbOperation.getFailedBclData(StoragePaths.msgTempDir + "MSGCloud.db");

        if (list == null || list.isEmpty()) {
            return;
        }

        int count = itemMap.size();
        for (int i = 0; i < list.size(); i++) {
            FileTransferRecord cbl = list.get(i);

            BlockEntry entry = new BlockEntry();
            entry.blockType = 10;
            entry.cloudBlock = cbl;
            entry.time = (int) cbl.id;
            entry.status = 0;
            itemMap.put(count+i, entry);
        }
    }

    public void setBlock(int index, BlockEntry entry) {
        // Only replaces an existing slot; an index equal to size is ignored, so this never grows
        // the map.
        if (index < 0 || index >= itemMap.size()) {
            return;
        }
        itemMap.put(index, entry);
    }

    public BlockEntry getBlock(int pos) {
        // Out-of-range positions yield null rather than throwing.
        if (pos < 0 || pos >= itemMap.size()) {
            return null;
        }
        return itemMap.get(pos);
    }

    public int getBlockCount() {
        return itemMap.size();
    }

    /**
     * Overrides the inherited size so list-style callers see the slot count instead of the
     * inherited list's element count.
     */
    public int size() {
        return itemMap.size();
    }

    /**
     * Empties only the map; hasMsgBackup keeps its last value.
     */
    public void clear() {
        itemMap.clear();
    }
}
