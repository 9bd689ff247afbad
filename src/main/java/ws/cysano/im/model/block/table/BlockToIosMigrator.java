/*
 * Converts the block messages of one external message database into message, file-transfer and
 * group records, then saves them into a new database of the same file name under
 * iosUploadBlockDir. migrate reads the rows, matches each to a chat group and fills a MsgRecord
 * through copyFromRemote. It adds a TransferRecord for file-like types below 1000, and types of
 * 1000 or more go to a separate group list. Sender names and some contents are encrypted with
 * LocalFileCrypto using the group's authorityId. The target database is opened and cleared only
 * after every row is converted, then each non-empty list is saved.
 */
package ws.cysano.im.model.block.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.database.MessageDbHelper;
import ws.cysano.im.database.PathDatabaseContext;
import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.database2.ExternalMsgDbOperation;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.convert.ChatMessageRecord;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.local_crypto.cipher.LocalFileCrypto;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.playback.TransactionInfo;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class BlockToIosMigrator {
    private static final String TAG = "BlockToIosTable";

    public void migrate(String filePath) {
        String dbFileName;
        dbFileName = filePath;
        // Chat groups are loaded once; each row finds its group by a linear scan on the group id,
        // which copyFromRemote puts in localId.
        ArrayList<ChatGroup> chatGroupList = ChatGroupDao.getChatGroupsForCloud();

        ArrayList<ChatMessageRecord> chatMessageList = ExternalMsgDbOperation.getBlockData(dbFileName);

        ArrayList<MsgRecord> msgList = new ArrayList<MsgRecord>();
        ArrayList<TransferRecord> fileList = new ArrayList<TransferRecord>();
        ArrayList<MsgRecord> groupList = new ArrayList<MsgRecord>();

        for (ChatMessageRecord item : chatMessageList) {
            MsgRecord msg = new MsgRecord();
            msg.copyFromRemote(item);

            ChatGroup chatGroup = null;
            for (ChatGroup group : chatGroupList) {
                if (group.id == msg.localId) {
                    chatGroup = group;
                    break;
                }
            }
            // Rows without a matching group are only logged and dropped.
            if (chatGroup != null) {
                msg.senderName = "";
                msg.chatType = ChatGroupSyncer.mapGroupType(chatGroup.groupType);
                // authorityId is kept in version; fillSenderName later uses it as the key argument
                // of encryptText.
                msg.version = chatGroup.authorityId;
                if (1 == msg.chatType) {
                    msg.groupRef = 0;
                } else {
                    // A groupId that is not a number throws NumberFormatException out of migrate.
                    msg.groupRef = Long.parseLong(chatGroup.groupId);
                }
                int iosIdCloud;
                // -1 means no cloud id yet, so the local group id is used: iosIdCloud -1 and id 42
                // give 42.
                if (-1 != chatGroup.iosIdCloud) {
                    iosIdCloud = chatGroup.iosIdCloud;
                } else {
                    iosIdCloud = chatGroup.id;
                }

                // status holds the message type here; codes below 1000 go to msgList, the rest to
                // groupList.
                if (msg.status < 1000) {
                    // every type except 0, 14, 17 and 22 also gets a transfer record
                    if (msg.status != 0
                            && 17 != msg.status && 22 != msg.status && 14 != msg.status) {
                        TransferRecord file = new TransferRecord();
                        file.copyFromMsgRecord(msg);
                        // subMessage is a path with rootDir stripped; its size comes from
                        // msgTempDir first, then rootDir, and a file missing in both counts as 0.
                        long localSize = 0;
                        if (!StringUtil.isEmpty(item.subMessage)) {
                            file.localPath = item.subMessage.replaceFirst(StoragePaths.rootDir,
                                    "");
                            String data = StoragePaths.msgTempDir + file.localPath;
                            File dataFile = new File(data);
                            if (dataFile.exists()) {
                                localSize = dataFile.length();
                            } else {
                                data = StoragePaths.rootDir + file.localPath;
                                localSize = new File(data).length();
                            }
                        }
                        // This continue, and those below, skip the whole row, so the MsgRecord is
                        // dropped too, not just the transfer.
                        if (!StringUtil.isEmpty(msg.content)) {
                            file.cloudPath = msg.content.replaceFirst(StoragePaths.rootDir, "");
                            long size = 0;
                            String data = StoragePaths.msgTempDir + file.cloudPath;
                            File dataFile = new File(data);
                            if (dataFile.exists()) {
                                size = dataFile.length();
                            } else {
                                data = StoragePaths.rootDir + file.cloudPath;
                                File data2 = new File(data);
                                size = data2.length();
                            }

                            file.fileSize = size;
                            // Both sizes are added and marked done: 3000 bytes in the cloud file
                            // and 500 locally give 3500 of 3500.
                            file.totalBytes = file.fileSize + localSize;
                            file.doneBytes = file.totalBytes;
                            // For these four types the local path is replaced by the cloud path.
                            if (4 == msg.status
                                    || 3 == msg.status
                                    || 7 == msg.status
                                    || 5 == msg.status) {
                                file.localPath = file.cloudPath;
                            }
                            if (!StringUtil.isEmpty(item.fileDescribeInfo)) {
                                file.extra = item.fileDescribeInfo;
                            }
                        } else {
                            continue;
                        }
                        if (2 == msg.status
                                || 5 == msg.status) {
                            file.lastUpdate = item.fileTimeDuration;
                        } else if (8 == msg.status) {
                            if (!StringUtil.isEmpty(file.localPath)) {
                                if (msg.contactType != 0) {
                                    file.cloudPath = file.localPath.replaceFirst(".dat", "")
                                            + ".manifeset";
                                } else {
                                    file.cloudPath = file.localPath.replaceFirst(".dat", "")
                                            + ".manifest";
                                }
                                file.lastUpdate = item.fileTimeDuration;
                                msg.content = file.localPath;
                                if (!StringUtil.isEmpty(item.fileDescribeInfo)) {
                                    String[] tmpArray = FileTransferRecord
                                            .splitMetadata(item.fileDescribeInfo);
                                    if (tmpArray != null && tmpArray.length > 0) {
                                        file.thumbKey = tmpArray[0];
                                    }
                                }

                            } else {
                                continue;
                            }
                        } else if (4 == msg.status) {
                            if (!StringUtil.isEmpty(item.fileDescribeInfo)) {
                                String[] tmpArray = item.fileDescribeInfo.split(":");
                                if (tmpArray.length == 2) {
                                    file.totalBytes = Long.parseLong(tmpArray[0]);
                                    file.fileSize = Long.parseLong(tmpArray[1]);
                                    file.doneBytes = file.totalBytes;
                                }
                            }
                        } else if (22 == msg.status) {
                            try {
                                if (!StringUtil.isEmpty(file.extra)) {
                                    msg.fileReady = (1 == Integer.parseInt(file.extra));
                                }
                            } catch (Exception e) {
                            }
                        }
                        // The transfer and the message both end up keyed by iosIdCloud instead of
                        // the local group id.
                        file.transferId = iosIdCloud;
                        fileList.add(file);
                    }
                    msg.localId = iosIdCloud;
                    // Runs after localId is replaced and reads the contactType, peerId and version
                    // set earlier.
                    fillSenderName(msg);
                    msgList.add(msg);
                } else {
                    // Group records: 1001 keeps subMessage as fileUrl, and 1003 replaces the
                    // content with encrypted header JSON, dropping the row when no header can be
                    // built.
                    if (1001 == msg.status) {
                        msg.fileUrl = item.subMessage;
                    }
                    if (1003 == msg.status) {
                        String mes = buildMessageContent(item, chatGroup);
                        if (!StringUtil.isEmpty(mes)) {
                            LocalFileCrypto localCrypto = new LocalFileCrypto();
                            msg.content = localCrypto.encryptText(mes, chatGroup.authorityId);
                        } else {
                            continue;
                        }
                    }
                    msg.localId = iosIdCloud;
                    groupList.add(msg);
                }
            } else {
                Logger.log(TAG, "chatGroup null " + item.chatGroupId);
            }
        }
        // An empty path means the target could not be opened, and nothing is saved.
        String file = openTargetDatabase(dbFileName);
        if (!StringUtil.isEmpty(file)) {
            if (msgList.size() > 0) {
                ExternalMsgDbOperation.saveMessages(msgList, file);
            }
            if (fileList.size() > 0) {
                ExternalMsgDbOperation.saveFileTransfers(fileList, file);
            }
            if (groupList.size() > 0) {
                ExternalMsgDbOperation.saveSmsList(groupList, file);
            }
        }
    }

    /**
     * Picks the user's own nickname for contactType 0, otherwise the friend's name by peerId or,
     * when there is no friend, ownerId as text. Without an app data manager, or with an empty
     * name, senderName keeps its value, which migrate sets to an empty string first.
     */
    private void fillSenderName(MsgRecord msg) {
        AppDataManager manager = AppDataManager.peekInstance();

        String name = "";
        if (manager != null) {
            if (msg.contactType == 0) {
                name = manager.getOrCreateUserSettings().nickName;
            } else {
                Friend friend = FriendDao.getFriendByUserId(msg.peerId,
                        manager.getContext());
                if (friend != null) {
                    name = friend.getName();
                } else {
                    name = msg.ownerId + "";
                }
            }

            if (!StringUtil.isEmpty(name)) {
                LocalFileCrypto localCrypto = new LocalFileCrypto();
                msg.senderName = localCrypto.encryptText(name, msg.version);
            }
        }
    }

    /**
     * Builds the target path from the source's file name under iosUploadBlockDir. The database is
     * opened only to see whether it can be, then closed at once, and a failure returns an empty
     * string. deleteIosBlockData then runs on the target file before its path is returned.
     */
    public String openTargetDatabase(String source) {
        MessageDbHelper dbHelper;
        String fileName = new File(source).getName();
        Context context = AppDataManager.peekInstance().getContext();
        String dbFilePath = StoragePaths.iosUploadBlockDir;
        FileUtil.ensureDirectory(dbFilePath);// create folder
        PathDatabaseContext ntuosContext = new PathDatabaseContext(context, dbFilePath);
        dbHelper = new MessageDbHelper(ntuosContext,
                fileName);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            Logger.log(TAG, "db exception");
            return "";
        }
        DatabaseManager.closeDatabaseAndCursor(db, null);

        ExternalMsgDbOperation.deleteIosBlockData(StoragePaths.iosUploadBlockDir + fileName);

        return dbFilePath + fileName;
    }

    /**
     * Returns an empty string when subMessage is empty, which makes migrate drop the row.
     * Otherwise the transaction JSON is parsed, its from and to numbers are set to the group owner
     * and group id, and its time to the row's time, before the header JSON is returned.
     */
    public String buildMessageContent(ChatMessageRecord item, ChatGroup tmpRecord) {
        String result = "";
        TransactionInfo transaction = new TransactionInfo();
        if (!StringUtil.isEmpty(item.subMessage)) {
            transaction.parseTransactionJson(item.subMessage);
            transaction.setFromPhoneNum(tmpRecord.groupOwnerId);
            transaction.setToPhoneNum(tmpRecord.groupId);
            transaction.time = item.time;
            result = transaction.toHeaderJson();
        }

        return result;
    }
}
