/*
 * Uploads the file behind one block's cloud record to cloud storage on a background thread and
 * reports the outcome to a UI handler. The thread reads the block at index from the BlockList,
 * checks the connection state, then sends the file through the Jucore S3 storage object. Files of
 * 10485760 bytes (10 MiB) or more go through one resumable large-file call, and smaller ones get
 * up to three small-file calls. On success it stores the returned version and status 2 in the
 * record, then writes the block back to the list and the cloud table. In every case except the
 * disconnected one it posts a message with what 103, arg1 the index and obj a Boolean result.
 */
package ws.cysano.im.model.block.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.backup.MsgCloudTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.BlockEntry;
import ws.cysano.im.model.block.BlockList;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class BcbUploadThread extends Thread {
    private static String TAG = "MsgBCBUploadThread";
    private Context context;
    private BlockList store;
    /**
     * Position of the block in the BlockList; used to read it, to write it back, and echoed in
     * arg1 and arg2 of the result message.
     */
    private int index;
    private Handler uiHandler;

    public BcbUploadThread(Context context, BlockList bcbStore, int bcbIndx,
            Handler uiHandler) {
        this.context = context;
        this.store = bcbStore;
        this.index = bcbIndx;
        this.uiHandler = uiHandler;
    }

    @Override
    public void run() {
        // The message is taken up front so every reporting path shares what 103 and arg1; arg2 is
        // -1 when there is no block or record and the index otherwise.
        Message msg = uiHandler.obtainMessage();
        BlockEntry blk = store.getBlock(this.index);
        msg.what = 103;
        msg.arg1 = this.index;

        if (null == blk) {
            Logger.log(TAG, "bcb is null , not go on");
            msg.obj = false;
            msg.arg2 = -1;
            uiHandler.sendMessage(msg);
            return;
        }

        FileTransferRecord item = blk.cloudBlock;
        boolean isConnected = AppDataManager.peekInstance().connectState == 2;
        if (!isConnected) {
            // Without connection state 2 only an empty message 106 goes out: no upload is tried
            // and no 103 message is sent.
            uiHandler.sendEmptyMessage(106);
        }
        else {
            if (null == item) {
                Logger.log(TAG, "bcb is null , not go on");
                msg.obj = false;
                msg.arg2 = -1;
                uiHandler.sendMessage(msg);
                return;
            }
            try {
                String localPath = null;
                // The record holds a relative path; module type 1 resolves it under rootDir, every
                // other type under msgTempDir.
                if (1 == item.moduleType) {
                	localPath = StoragePaths.rootDir + item.localPath;
                } else{
                    localPath = StoragePaths.msgTempDir + item.localPath;
                }

                S3CloudUploadResult result = null; // upload result
                // Only the small-file branch can run more than once, since the large-file branch
                // breaks after its first call whatever the result.
                for (int i = 0; i < 3; i++) {
                    if (item.size >= 10485760L) {
                        int oldOffset = item.offset;
                        String uploadId = "";

                        // A resumable upload continues only when both a positive offset and a
                        // saved uploadId exist: with offset 5 and an id the call gets that id and
                        // 6, otherwise an empty id and 1. The same oldOffset is passed with
                        // extraField to parseIndexedJson.
                        if (oldOffset > 0
                                && !StringUtil.isEmpty(item.uploadId)) {
                            uploadId = item.uploadId;
                        } else {
                            oldOffset = 0;
                        }

                        result = Jucore
                                .getInstance()
                                .getS3StorageInstance()
                                .UploadLargeFileToCloud(
                                        localPath,
                                        item.cloudPath,
                                        uploadId,
                                        oldOffset + 1,
                                        "",
                                        "",
                                        "",
                                        "application/octet-stream",
                                        StorageConstants.emptyTextB,
                                        StorageConstants.emptyTextA, BackupUtils.parseIndexedJson(item.extraField, oldOffset));

                        break;
                    } else {
                        result = Jucore
                                .getInstance()
                                .getS3StorageInstance()
                                .UploadSmallFileToCloud(
                                        localPath,
                                        item.cloudPath,
                                        "",
                                        "",
                                        "",
                                        "application/octet-stream",
                                        StorageConstants.emptyTextB,
                                        StorageConstants.emptyTextA);
                        if (result != null && result.completed == true) {
                            break;
                        }

                        // Logs only after a third attempt that returned an incomplete result; a
                        // null result on the last try is not logged.
                        if (2 == i && result != null
                                && result.completed == false) {
                            Logger.log(TAG, "3 fail."
                                            + "msgId = "
                                            + item.sourceId);
                        }
                    }
                }
                // If every call returned null, the message goes out from finally as a failure.
                if (result != null) {
                    Logger.log(TAG, "S3CloudUploadResult  completed:"
                            + result.completed + ", index" + this.index);
                    // A completed upload without a version counts as a failure, and the record is
                    // left unchanged.
                    if (result.completed && !StringUtil.isEmpty(result.version)) {
                        item.version = result.version;
                        item.status = 2;
                        blk.cloudBlock = item;
                        // The record is written back both to the in-memory list and to the cloud
                        // table so both hold the new version and status 2.
                        store.setBlock(this.index, blk);
                        MsgCloudTableOperation.updateRecord(item.id, item);
                        msg.obj = result.completed;
                        msg.arg2 = this.index;
                    } else {
                        msg.obj = false;
                        msg.arg2 = this.index;
                    }
                } else {
                    msg.obj = false;
                    msg.arg2 = this.index;
                }

            } catch (Exception e) {
                e.printStackTrace();
                msg.obj = false;
                msg.arg2 = this.index;

            } finally {
                // Runs on success, failure and exception alike, so each connected attempt with a
                // record posts exactly one result; the early return for a missing record sends its
                // own message before the try.
                uiHandler.sendMessage(msg);
            }
        }

    }

}
