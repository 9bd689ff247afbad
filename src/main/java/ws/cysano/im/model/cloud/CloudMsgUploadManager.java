/*
 * Assigns messages to numbered blocks of up to 1000 and records which blocks and attachments need
 * cloud upload. flushPending gives block ids to the messages of the newest unnumbered block,
 * continuing from the previous block or from the latest cloud record. syncMessages creates or
 * reopens upload records for each message awaiting upload. dispatchUploads writes block files or
 * encrypts attachment files for pending records, and finishUpload clears modify marks and temp
 * files. The singleton's baseMsgId and msgIds carry state between these calls, so finishUpload
 * acts on what the preceding flushPending and syncMessages left.
 */
package ws.cysano.im.model.cloud;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ws.cysano.im.backup.MsgCloudTableOperation;
import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.table.ChatGroupSyncer;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.block.convert.IndexComparator;
import ws.cysano.im.model.block.convert.MessageBlock;
import ws.cysano.im.model.block.convert.ModuleDescComparator;
import ws.cysano.im.model.cloud.headpic.MsgCloudUtils;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

public class CloudMsgUploadManager {
    private static CloudMsgUploadManager instance;
    /**
     * Highest message id covered by the last flushPending, or the first upload message's id when
     * flushPending left it at 0; finishUpload falls back to it when msgIds is empty.
     */
    private long baseMsgId = 0;
    private Context context;
    /**
     * Ids gathered by the latest syncMessages call; finishUpload resets the modify marks of
     * exactly these messages.
     */
    private ArrayList<Long> msgIds = new ArrayList<Long>();

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public synchronized static CloudMsgUploadManager getInstance() {
        if (null == instance) {
            instance = new CloudMsgUploadManager();
        }
        return instance;
    }

    private CloudMsgUploadManager() {
        // The context is read once from AppDataManager, which must already exist when getInstance
        // first runs.
        context = AppDataManager.peekInstance().getContext();
    }

    /**
     * Assigns block ids to the messages of the last block summary when it has none yet.
     */
    public void flushPending() {
        // Cleared first so baseMsgId stays 0 when no unnumbered block exists, letting syncMessages
        // pick its own base later.
        baseMsgId = 0;
        // get current max msg id
        long maxMsgId = ChatGroupMessageTableOperation.getMaxId();

        // get all BlockSummary
        // then we calculate BlockID after current max blockId
        ArrayList<MessageBlock> blockSummaries = ChatGroupMessageTableOperation.getBlockSummaries();
        final int size = blockSummaries.size();
        if (size > 0) {

            // last block has no block id yet
            MessageBlock lastBlock = blockSummaries.get(size - 1);

            // Only a trailing block with id 0 is numbered, and every message from its startId up
            // to the current max id is covered.
            if (lastBlock.blockId == 0) {
                baseMsgId = maxMsgId;
                if (size > 1) { // last two blocks together hold at most 1000 messages
                    MessageBlock secondLastblock = blockSummaries.get(size - 2);
                    // Example: 300 + 500 = 800 messages fit the 1000 cap, so the whole tail takes
                    // the second-last block's id.
                    if ((lastBlock.msgCount + secondLastblock.msgCount) <= 1000) {
                        ChatGroupMessageTableOperation
                                .updateBlock(lastBlock.startId, baseMsgId, secondLastblock.blockId);
                    } else {
                        // Example: the second-last block holds 900 and the tail 250, so
                        // remainCount is 100; the first 100 tail messages top up the second-last
                        // block and the other 150 go to its id + 1.
                        final int remainCount = 1000
                                - secondLastblock.msgCount;

                        long nextStartId = lastBlock.startId;
                        // A full second-last block gets no top-up, so numbering starts directly at
                        // its id + 1.
                        if (secondLastblock.msgCount < 1000) {
                            nextStartId = sendChunk(nextStartId, remainCount, baseMsgId,
                                    secondLastblock.blockId);
                        }
                        fillRange(nextStartId, baseMsgId, secondLastblock.blockId);
                    }
                } else { // only current block
                    // With a single summary, numbering continues from the record that sorts last
                    // among the cloud block records.
                    FileTransferRecord bcb = pickLatest();
                    if (bcb != null) { // continue after the latest cloud block
                        if (bcb.secondaryIndex == 0) {
                            // A negative primaryIndex leaves the messages unnumbered.
                            if (bcb.primaryIndex >= 0) {
                                // A primaryIndex of 0 numbers from 1 by way of the tail's own id
                                // 0; otherwise passing primaryIndex - 1 makes the first new id
                                // equal primaryIndex.
                                if (0 == bcb.primaryIndex) {
                                    fillRange(lastBlock.startId, baseMsgId, lastBlock.blockId);
                                } else {
                                    fillRange(lastBlock.startId, baseMsgId, bcb.primaryIndex - 1);
                                }
                            }
                        } else if (bcb.secondaryIndex >= 1000) {
                            // A secondaryIndex of 1000 or more starts new ids at primaryIndex + 1.
                            fillRange(lastBlock.startId, baseMsgId, bcb.primaryIndex);
                        } else {
                            // Otherwise block primaryIndex is topped up with 1000 - secondaryIndex
                            // messages (600 gives 400), and the rest continue at primaryIndex + 1.
                            final int remainCount = 1000
                                    - bcb.secondaryIndex;
                            long nextStartId = sendChunk(lastBlock.startId, remainCount, baseMsgId, bcb.primaryIndex);
                            fillRange(nextStartId, baseMsgId, bcb.primaryIndex);
                        }
                    } else {
                        // No cloud record exists, so new ids start at 1.
                        if (lastBlock.blockId == 0) {
                            fillRange(lastBlock.startId, baseMsgId, lastBlock.blockId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the record that sorts last under IndexComparator, with its indexes parsed, or null
     * when the table is empty.
     */
    private FileTransferRecord pickLatest() {
        ArrayList<FileTransferRecord> list = MsgCloudTableOperation.getBlockBclList();
        FileTransferRecord bcb = null;
        if (!list.isEmpty()) {
            Collections.sort(list, new IndexComparator());
            bcb = list.get(list.size() - 1);
            bcb.parseIndexes();
        }
        return bcb;
    }

    /**
     * Stamps consecutive ids starting at blockId + 1, one per chunk requested with size 1000,
     * until startId passes endId; for example, blockId 4 yields 5, 6, 7 and so on.
     */
    private void fillRange(long startId, long endId, int blockId) {
        int nextIndex = blockId + 1;
        while (startId <= endId) {
            startId = sendChunk(startId, 1000, endId, nextIndex);
            ++nextIndex;
        }
    }

    /**
     * Asks the table for the last id of a segment of defaultSize messages from startId, stamps
     * that range with nextIndex and returns the id after it so callers can chain chunks.
     */
    private long sendChunk(long startId, int defaultSize, long endId, int nextIndex) {
        long blockEndId = ChatGroupMessageTableOperation.getBlockSegmentUpperLimit(startId,
                defaultSize);
        ChatGroupMessageTableOperation.updateBlock(startId, blockEndId, nextIndex);
        return ++blockEndId; // return back next startId
    }

    private void initBaseId(ArrayList<ChatGroupMessage> messages) {
        // Only fills a base still at 0, so an id set by flushPending wins.
        if ((0 == baseMsgId) && (null != messages) && !messages.isEmpty()) {
            baseMsgId = messages.get(0).id;
        }
    }

    public void syncMessages(ArrayList<ChatGroupMessage> groupList) {
        Set<Integer> blockSet = new HashSet<Integer>();
        ArrayList<ChatGroupMessage> messages = ChatGroupMessageTableOperation.getNeedUploadMsg();
        ArrayList<FileTransferRecord> recordList = MsgCloudTableOperation.getBclList();
        boolean isHitBlock;
        FileTransferRecord bcb = null;

        initBaseId(messages);
        // Replaced on every call; finishUpload resets exactly these ids.
        msgIds = new ArrayList<Long>();
        for (ChatGroupMessage msg : messages) {
            msgIds.add(msg.id);
            // blockSet makes each block's record lookup and insert happen once per call, at that
            // block's first message.
            if (!blockSet.contains(msg.block)) {
                isHitBlock = false;
                for (FileTransferRecord record : recordList) {
                    // Records of moduleType 1 are matched by block index; other types are matched
                    // by message metadata below.
                    if (1 == record.moduleType) {
                        // primaryIndex is compared only after parseIndexes.
                        record.parseIndexes();
                        if (msg.block == record.primaryIndex) { // current block in list
                            bcb = record;
                            isHitBlock = true;
                            break;
                        }
                    }
                }
                blockSet.add(msg.block);

                // An existing block record has BCL_I_STATUS set back to 0; a missing one is
                // created and inserted.
                if (isHitBlock) { //block exist, reset status =0
                    MsgCloudTableOperation.updateIntFieldById(bcb.id, 0,
                            "BCL_I_STATUS");
                } else {
                    bcb = new FileTransferRecord();
                    // The owner id is the user's own id for self-sent messages, otherwise kexinId
                    // parsed as a long, which throws NumberFormatException if it is not numeric.
                    bcb.init(msg.block, msg.isSelf, msg.jucoreMsgId,
                            1 == msg.isSelf ? AppDataManager.peekInstance().getOrCreateUserSettings().userId
                                    : Long.parseLong(msg.kexinId), msg.pwdId);
                    MsgCloudTableOperation.insertBcl(bcb);
                }
            }

            // Downloadable messages also need attachment records, found by comparing stored
            // metadata with metadata built from the message.
            if (FileTransferRecord.isDownloadable(msg.messageType)) {
                boolean need2Add = true;
                for (FileTransferRecord record : recordList) {
                    if (1 != record.moduleType
                            && record.metadata.equals(new FileTransferRecord().buildMetadata(msg))) {
                        bcb = record;
                        need2Add = false;
                        break;
                    }
                }

                if (!need2Add) {
                    // modifyFlag 3 marks the existing record deleted, 1 resets its status, and any
                    // other flag leaves it unchanged.
                    if (3 == msg.modifyFlag) {
                        MsgCloudTableOperation.updateIntFieldById(bcb.id, 1,
                                "BCL_I_DELETED"); // deleted=1, others keep unchanged
                    } else if (1 == msg.modifyFlag) {
                        MsgCloudTableOperation.updateIntFieldById(bcb.id, 0,
                                "BCL_I_STATUS");
                    }
                } else {
                    // insert bcl
                    addMessage(msg, true);
                    // Media messages get a second record built with isTail false alongside the
                    // isTail true one.
                    if (FileTransferRecord.isMediaType(msg.messageType)) {
                        addMessage(msg, false);
                    }
                }
            }
        }
    }

    private void addMessage(ChatGroupMessage msg, boolean isTail) {
        FileTransferRecord bcb = new FileTransferRecord();
        bcb.setModuleType(msg.messageType, isTail);
        // resetWithMessage decides whether the record applies; only then is it inserted.
        if (bcb.resetWithMessage(msg.messageType, msg.block, msg.isSelf, msg.jucoreMsgId,
                1 == msg.isSelf ? AppDataManager.peekInstance().getOrCreateUserSettings().userId
                        : Long.parseLong(msg.kexinId), msg)) {
            MsgCloudTableOperation.insertBcl(bcb);
        }
    }

    public void dispatchUploads() {
        ArrayList<FileTransferRecord> list = MsgCloudTableOperation.getPendingBclList();
        // Records run in ModuleDescComparator order; type 1 records become block files and all
        // other types go through file encryption.
        Collections.sort(list, new ModuleDescComparator());
        for (FileTransferRecord record : list) {
            if (1 == record.moduleType) {
                MsgCloudUtils.writeBlockFile(record);
            } else {
                MsgCloudUtils.encryptRecordFile(record);
            }
        }
    }

    public boolean setListener(ArrayList<ChatGroup> groups) {
        // Triggers a chat group sync and returns false.
        ChatGroupSyncer.syncChatGroups();
        return false;
    }

    public boolean finishUpload() {
        Logger.log("CloudMsgUploadManager", "cleanUploadData");
        // Resets the ids from the last syncMessages, or falls back to baseMsgId when none were
        // gathered, then deletes the temp directory, closes the cloud and block databases and
        // returns false.
        if (null != msgIds && !msgIds.isEmpty()) {
            ChatGroupMessageTableOperation.resetBlockModifyByIds(msgIds);
        } else {
            ChatGroupMessageTableOperation.resetBlockModify(baseMsgId);
        }
        FileUtil.deleteFile(new File(StoragePaths.msgTempDir));
        DatabaseManager.getInstance().closeMsgCloudAndBlocks();
        return false;
    }
}
