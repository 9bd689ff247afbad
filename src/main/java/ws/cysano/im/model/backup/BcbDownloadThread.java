/*
 * Downloads one backup block from cloud storage into a local file on its own thread and reports
 * the outcome through the Handler it was given. run reads the entry at index from the shared
 * BlockList and stops early if the entry or its content is missing, if connectState is not 2, or
 * if free space is short. It then picks a cloud key and local path by blockType and calls the S3
 * download with the two StorageConstants values that CloudAutoBackupUtil.checkAutoBackup loads
 * from settings. On success it writes the local path back into the entry, the BlockList and a
 * database; the downloadCancelled flag in AppDataManager is read both on the error path and after
 * the download.
 */
package ws.cysano.im.model.backup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.database2.ExternalMsgDbOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.block.BlockEntry;
import ws.cysano.im.model.block.BlockList;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.cloud.headpic.CloudRecordManager;
import ws.cysano.im.model.cloud.headpic.DocumentCloudManager;
import ws.cysano.im.model.cloud.headpic.PasswordPicCloudManager;
import ws.cysano.im.model.cloud.headpic.PictureCloudManager;
import ws.cysano.im.model.cloud.headpic.PrivateHeadPicCloudManager;
import ws.cysano.im.model.cloud.headpic.VideoCloudSync;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;

/**
 * The constructor only stores its arguments; nothing is checked until run, and one thread serves
 * exactly one index.
 */
public class BcbDownloadThread extends Thread {

    private static String TAG = "BCBDownloadThread";

    private Context context;
    private String name;
    /**
     * Shared with the creator: run reads the entry at index and, after a successful download,
     * writes the updated entry back with setBlock.
     */
    private BlockList itemStore;
    private int index;
    private Handler handler;

    public BcbDownloadThread(Context context, String name,
                             BlockList itemStore, int index, Handler handler) {

        this.context = context;
        this.name = name;
        this.itemStore = itemStore;
        this.index = index;
        this.handler = handler;
    }

    @Override
    public void run() {
        super.run();

        // One message is obtained up front and filled in as run goes; each path sends it at most
        // once, and the not-logged-in path sends a separate empty message instead.
        Message message = handler.obtainMessage();
        // download progress notice
        message.what = 201;
        message.arg1 = index;
        BlockEntry item = itemStore.getBlock(index);
        // A missing entry or missing content is reported as what 201 with obj true and arg2 -1, so
        // the receiver can tell it apart from a result for a real index.
        if (item == null) {
            Logger.info(TAG, "item is null , not go on");
            message.obj = true;
            message.arg2 = -1;
            handler.sendMessage(message);
            return;
        }
        FileTransferRecord msgBcl = item.cloudBlock;
        BackupContent bcb = item.msgBlock;
        long total = 0;
        // type 10 entries are described by a FileTransferRecord instead of a BackupContent
        if (item.blockType == 10) {
            if (msgBcl == null) {
                Logger.info(TAG, "msgBcl is null , not go on");
                message.obj = true;
                message.arg2 = -1;
                handler.sendMessage(message);
                return;
            }
            total = msgBcl.size;
        } else {
            if (bcb == null) {
                Logger.info(TAG, "bcb is null , not go on");
                message.obj = true;
                message.arg2 = -1;
                handler.sendMessage(message);
                return;
            }
            total = bcb.size;
        }

        // Checked after the null checks, so a missing entry is reported as 201 even while offline.
        if (AppDataManager.peekInstance().connectState != 2) {
            // not logged in
            handler.sendEmptyMessage(205);
            return;
        }

        if (!BackupUtils.hasSpaceWithMargin(context, total)) {
            int percent = BackupUtils.getProgressPercent(context, total);
            // not enough free space
            message.what = 207;
            // arg1 now carries the percent from getProgressPercent instead of the index.
            message.arg1 = percent;
            handler.sendMessage(message);
            return;
        }

        String cloudPath = "";
        String localPath = "";
        boolean downloadResult = false;

        // The inner catch takes every Exception from path building or the download, leaving
        // downloadResult false and falling through to the normal report; the outer catch therefore
        // only sees throwables that are not Exceptions, which it reports as a failure for this
        // index and rethrows unless the download was cancelled.
        try {
            try {
                // Types 1, 2, 4 and 5 strip msgRestoreDir from the resolved path and type 6 strips
                // msgTempDir; the rest is kept in bcb.localPath and placed under msgTempDir. Type 9
                // does the same with cloudTempDir, where its restore reads it. Type 3 keeps the
                // document path as it is, under cloudTempDir. Type 7 always uses one fixed file
                // name in cloudTempDir and leaves bcb.localPath untouched.
                switch (item.blockType) {
                    case 1:
                        // For every BackupContent type the cloud key is taken from bcb.mimeType.
                        cloudPath = bcb.mimeType;
                        String picPath = PictureCloudManager.getCloudFileNameByLocalContent(bcb);
                        // String.replace removes every occurrence of msgRestoreDir, not only a
                        // leading one; for example a resolved path of msgRestoreDir + "a/b.jpg"
                        // leaves bcb.localPath "a/b.jpg" and localPath msgTempDir + "a/b.jpg".
                        bcb.localPath = picPath.replace(StoragePaths.msgRestoreDir, "");

                        localPath = StoragePaths.msgTempDir + bcb.localPath;
                        PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(localPath));
                        break;
                    case 2:
                        cloudPath = bcb.mimeType;
                        String localVideoPath = VideoCloudSync.resolveVideoPath(bcb);
                        bcb.localPath = localVideoPath.replace(StoragePaths.msgRestoreDir, "");
                        localPath = StoragePaths.msgTempDir + bcb.localPath;
                        PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(localPath));
                        break;
                    case 3:
                        cloudPath = bcb.mimeType;
                        String docPath = DocumentCloudManager.getDocumentPath(bcb);
                        localPath = StoragePaths.cloudTempDir
                                + docPath;
                        bcb.localPath = docPath;
                        PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(localPath));
                        break;
                    case 4:
                    case 5:
                        cloudPath = bcb.mimeType;
                        String cloudRecordPath = CloudRecordManager.buildLocalPath(bcb);
                        bcb.localPath = cloudRecordPath.replace(StoragePaths.msgRestoreDir, "");
                        localPath = StoragePaths.msgTempDir + bcb.localPath;
                        PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(localPath));
                        break;
                    case 6:
                        cloudPath = bcb.mimeType;
                        String cloudPPPath = PasswordPicCloudManager.getCloudFileNameByLocalContent(bcb);
                        bcb.localPath = cloudPPPath.replace(StoragePaths.msgTempDir, "");
                        localPath = StoragePaths.msgTempDir + bcb.localPath;
                        PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(localPath));
                        break;
                    case 7:
                        cloudPath = bcb.mimeType;
                        localPath = StoragePaths.cloudTempDir + StorageConstants.dbZipName;
                        PrivateNumberUtils.ensureDirectory(StoragePaths.cloudTempDir);
                        break;
                    case 9:
                        cloudPath = bcb.mimeType;
                        String cloudHeadPicPath = PrivateHeadPicCloudManager.buildLocalPath(bcb);
                        bcb.localPath = cloudHeadPicPath.replace(StoragePaths.cloudTempDir, "");
                        localPath = StoragePaths.cloudTempDir + bcb.localPath;
                        PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(localPath));
                        break;
                    case 10:
                        cloudPath = msgBcl.cloudPath;
                        // With moduleType 1 only the file name of the cloud path is kept, stored
                        // as msgBcl.localPath and placed in iosRestoreBlockDir; other modules fill
                        // msgBcl.localPath through loadPathForModule and place it under
                        // msgRestoreDir.
                        if (1 == msgBcl.moduleType) {
                            String fileName = PrivateNumberUtils.getFileName(msgBcl.cloudPath);
                            localPath = StoragePaths.iosRestoreBlockDir + fileName;
                            msgBcl.localPath = fileName;
                        } else {
                            msgBcl.loadPathForModule();
                            localPath = StoragePaths.msgRestoreDir + msgBcl.localPath;
                        }
                        PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(localPath));
                        break;
                    case 11:
                    case 12:
                        cloudPath = bcb.mimeType;
                        bcb.localPath = "";
                        // The local name is the last segment of the cloud key, e.g. a key
                        // "x/y/data.zip" is saved as msgTempDir + "data.zip"; bcb.localPath is
                        // cleared for these types.
                        localPath = StoragePaths.msgTempDir + new File(cloudPath).getName();
                        PrivateNumberUtils.ensureDirectory(StoragePaths.msgTempDir);
                        break;
                    // Unlisted types leave both paths empty, and the download call below still
                    // runs with them.
                    default:
                        break;
                }
                // Its boolean return is the only success signal; nothing checks the file
                // afterwards.
                downloadResult = Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(localPath, cloudPath, "", "", "", StorageConstants.emptyTextB, StorageConstants.emptyTextA);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable throwable) {
            if (AppDataManager.peekInstance().downloadCancelled) {
                message.obj = false;
                message.arg2 = index;
                handler.sendMessage(message);
                return;
            }
            Logger.info(TAG, "downloadResult :false, index:" + index);
            message.obj = false;
            message.arg2 = index;
            handler.sendMessage(message);
            throw throwable;
        }

        // Cancellation is checked after the download finishes, so a completed download is still
        // reported as false and its result is not saved.
        if (AppDataManager.peekInstance().downloadCancelled) {
            message.obj = false;
            message.arg2 = index;
            handler.sendMessage(message);
        } else {
            Logger.info(TAG, "downloadResult :" + downloadResult + ", index:" + index);
            message.obj = downloadResult;

            if (downloadResult) {
                if (item.blockType == 10) {
                    // Type 10 records are marked with downloaded = 1 and written both to the
                    // BlockList and to the MSGCloud.db file under msgTempDir, keyed by msgBcl.id.
                    msgBcl.downloadPath = localPath;
                    msgBcl.downloaded = 1;
                    item.cloudBlock = msgBcl;
                    itemStore.setBlock(index, item);
                    ExternalMsgDbOperation.updateBclData(msgBcl.id, msgBcl, StoragePaths.msgTempDir + "MSGCloud.db");
                } else {
                    // Other types are marked isProcessed = 1 and saved through BackupContentDao
                    // under bcb.id.
                    bcb.downloadPath = localPath;
                    bcb.isProcessed = 1;
                    item.msgBlock = bcb;
                    itemStore.setBlock(index, item);
                    BackupContentDao.update(context, bcb, bcb.id);
                }
            }
            message.arg2 = index;
            handler.sendMessage(message);
        }
    }
}
