/*
 * Uploads one backup block's file, found at cloudTempDir plus its fileName, to cloud storage on
 * its own thread and reports through the Handler as what 101, with arg1 the index and obj a
 * Boolean. Files of 10485760 bytes or more send one part of a multipart upload per run, while
 * smaller files are sent whole with up to three tries. Only a completed result that carries a
 * version marks the block state 1 and saves it to the BlockList and BackupContentDao; a missing
 * connection sends 105 instead.
 */
package ws.cysano.im.model.backup;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.block.BlockEntry;
import ws.cysano.im.model.block.BlockList;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class BcbUploadThread extends Thread {

	private static String TAG = "BCBUploadThread";
	
	private Context context;
	private BlockList itemStore;
	/**
	 * Shared list; only the entry at index is read and, on success, written back.
	 */
	private int index;
	private Handler handler;
	
	public BcbUploadThread(Context context, BlockList itemStore, int index,
			Handler handler) {
		super();
		this.context = context;
		this.itemStore = itemStore;
		this.index = index;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		S3CloudUploadResult result = null;
		Message message = handler.obtainMessage();
		BlockEntry item = itemStore.getBlock(index);
		// upload progress notice
		message.what = 101;
		message.arg1 = index;
		if (item == null) {
			Logger.info(TAG, "bcb is null , not go on");
			message.obj = false;
			message.arg2 = -1;
			handler.sendMessage(message);
			return;
		}
		BackupContent bcb = item.msgBlock;
		if (bcb == null) {
			Logger.info(TAG, "bcb is null , not go on");
			message.obj = false;
			message.arg2 = -1;
			handler.sendMessage(message);
			return;
		}

		if (AppDataManager.peekInstance().connectState != 2) {
			// not logged in
			handler.sendEmptyMessage(105);
			return;
		}


		try {
			// small files are retried up to three times, large files are uploaded once
			for (int i = 0; i < 3; i++) {
				String cloudPath = StoragePaths.cloudTempDir + bcb.fileName;
				// 10485760 is 10 × 1024 × 1024 bytes.
				if (bcb.size >= 10485760L) {
					int count = 0;
					String prevUploadId = "";
					// A stored partNo with a non-empty uploadId resumes that upload at the next
					// part. For example, partNo 3 sends part 4 with etags entry 3. Otherwise
					// it sends part 1 with entry 0 and no upload id.
					if (bcb.partNo > 0 && !StringUtil.isEmpty(bcb.uploadId)) {
						count = bcb.partNo;
						prevUploadId = bcb.uploadId;
					}
					count++;
					result = Jucore.getInstance().getS3StorageInstance().UploadLargeFileToCloud(cloudPath, bcb.mimeType, prevUploadId, count, "",
							"", "", "application/octet-stream", StorageConstants.emptyTextB, StorageConstants.emptyTextA,
							BackupUtils.parseIndexedJson(bcb.etags, count - 1));
					Logger.info(TAG, "thread upload big file . index = " + index + " result = " + result);
					// The large-file branch always leaves the loop after its single call, whatever
					// the result.
					break;
				} else {
					result = Jucore.getInstance().getS3StorageInstance().UploadSmallFileToCloud(cloudPath, bcb.mimeType, "", "", "", "application/octet-stream", StorageConstants.emptyTextB, StorageConstants.emptyTextA);
					Logger.info(TAG, "result = " + result + " , thread upload small file. index = " + index);
					// After three incomplete tries, result holds the last attempt and is reported
					// as a failure.
					if (result != null && result.completed) {
						break;
					}
				}
			}

			DoubleClickGuard.resetLastButton();

			// Cancellation is checked after the upload, so even a completed upload is reported as
			// false and nothing is saved.
			if (AppDataManager.peekInstance().uploadCancelled) {
				message.obj = false;
				message.arg2 = index;
				handler.sendMessage(message);
				return;
			}
			
			if (result != null) {
				Logger.info(TAG, "S3CloudUploadResult  completed:" + result.completed  + ", index" + index);
				if (result.completed && !StringUtil.isEmpty(result.version)) {
					// The entry is read again from itemStore at index before the upload id,
					// version and state are written into it.
					bcb = itemStore.getBlock(index).msgBlock;
					bcb.uploadId = result.uploadId;
					bcb.version = result.version;
					bcb.state = 1;
					item.msgBlock = bcb;
					itemStore.setBlock(index, item);
					BackupContentDao.update(context, bcb, bcb.id);
					message.obj = result.completed;
					message.arg2 = index;
				} else {
					message.obj = false;
					message.arg2 = index;
				}
				handler.sendMessage(message);
			} else {
				Logger.info(TAG, "result is null");
				message.obj = false;
				message.arg2 = index;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.obj = false;
			// On an exception arg2 is set from bcb.id rather than the index.
			message.arg2 = bcb.id;
			handler.sendMessage(message);
		}
	}

}
