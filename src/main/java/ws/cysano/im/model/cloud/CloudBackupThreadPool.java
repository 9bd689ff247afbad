/*
 * Runs backup upload tasks one at a time on a single-thread executor shared through a singleton.
 * submitTasks picks the block at nextIndex from a BlockList and chooses the file or the message
 * upload thread by block type. It passes that thread to executeThread, which takes the single run
 * slot, records the index in AppDataManager and advances nextIndex. runCount is the slot counter,
 * and new tasks are refused while it is 1 or more.
 */
package ws.cysano.im.model.cloud;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.block.sync.BcbUploadThread;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.block.BlockEntry;
import ws.cysano.im.model.block.BlockList;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.util.Logger;

public class CloudBackupThreadPool {
	public boolean pendingFileTask = false;
	public boolean pendingMsgTask = false;
	public boolean enabled = true;
	/**
	 * Position of the next block to upload; advanced only by executeThread and set back to 0 by
	 * reset.
	 */
	public int nextIndex;

	private ExecutorService executor = null;

	private int runCount;
	private static CloudBackupThreadPool instance;

	private CloudBackupThreadPool() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);
		}
	}

	public static synchronized CloudBackupThreadPool getInstance() {
		if (instance == null) {
			instance = new CloudBackupThreadPool();
		}
		return instance;
	}

	public boolean getPendingMsgTask() {
		return pendingMsgTask;
	}

	public void setPendingMsgTask(boolean pendingMsgTask) {
		this.pendingMsgTask = pendingMsgTask;
	}

	public boolean getPendingFileTask() {
		return pendingFileTask;
	}

	public void setPendingFileTask(boolean pendingFileTask) {
		this.pendingFileTask = pendingFileTask;
	}

	public void reset() {
		nextIndex = 0;
	}

	public int getRunCount() {
		return runCount;
	}

	public boolean isIdle() {
		return runCount == 0;
	}

	/**
	 * Each successful acquire must be matched by one releaseRunSlot; otherwise isIdle stays false
	 * and every later executeThread call is refused.
	 */
	public boolean tryAcquireRunSlot() {
		if (runCount < 1) {
			runCount++;
			return true;
		}
		return false;
	}

	public void releaseRunSlot() {
		runCount--;
	}

	/**
	 * Nulling instance lets the next getInstance build a fresh pool; existing references keep a
	 * null executor, so their executeThread calls only log.
	 */
	public void clear() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
			instance = null;
		}
	}

	public void executeThread(Thread t, int index) {
		if (executor != null) {
			if (tryAcquireRunSlot()) {
				AppDataManager.peekInstance().backupIndex = index;
				executor.execute(t);
				nextIndex = index + 1;
				Logger.log("CloudBackUpThreadPool", "next index = " + nextIndex);
			} else {
				Logger.log("CloudBackUpThreadPool",
						"in runThreadInPool. exist thread,no run index = "
								+ nextIndex);
			}
		} else {
			Logger.log("CloudBackUpThreadPool",
					"in runThreadInPool. fixedThreadinPool null");
		}
	}

	/**
	 * Returns true only while runCount is below 1; a large item also needs runCount to be exactly
	 * zero.
	 */
	public boolean canRunThread(boolean isLargeResorce) {
		boolean result = true;
		if (runCount < 1) {// allow create a task
			if (isLargeResorce) {// if large source
				if (runCount != 0) {// only if now has no task running,run.
					result = false;
				}
			}
		} else {
			result = false;
		}

		return result;

	}

	public synchronized void submitTasks(BlockList data, int index,
			Handler backupUIHandler, Context context) {

		int count = 0;

		// The count limit means at most one block is tried per call: with nextIndex 3, five blocks
		// and no task running, block 3 is submitted and nextIndex becomes 4, and a second call
		// while it runs returns without submitting.
		while (count < 1) {

			if (data != null && data.size() > 0 && data.size() > nextIndex) {

				BlockEntry cement = data.getBlock(nextIndex);

				if (cement.blockType == 10) {// file
					FileTransferRecord fsr = cement.cloudBlock;

					// A type-10 block with a null record submits nothing and leaves nextIndex
					// unchanged, so the next call tries the same block.
					if (fsr != null) {
						boolean flag = BackupUtils.isLargeEnough(fsr.size);
						if (canRunThread(flag)) {
							BcbUploadThread task = new BcbUploadThread(context,
									data, nextIndex, backupUIHandler);

							executeThread(task, nextIndex);
						} else {
							Logger.log("CloudBackUpThreadPool",
									"exist thread,no run msg index = "
											+ nextIndex);
							return;
						}
					}

				} else {// msg content
					BackupContent msgContent = cement.msgBlock;

					if (msgContent != null) {
						boolean flag = BackupUtils.isLargeEnough(msgContent.size);
						if (canRunThread(flag)) {
							ws.cysano.im.model.backup.BcbUploadThread task = new ws.cysano.im.model.backup.BcbUploadThread(
									context, data, nextIndex, backupUIHandler);
							executeThread(task, nextIndex);
						} else {
							Logger.log("CloudBackUpThreadPool",
									"exist thread,no run index = " + nextIndex);
							return;
						}
					}

				}
			} else {
				break;
			}
			count++;
		}

	}

	/**
	 * Stops at the first pending block: a type-10 block with status 0 sets pendingMsgTask, and any
	 * other block with state 0 sets pendingFileTask; neither flag is cleared here.
	 */
	public boolean scanPending(BlockList blockList) {
		boolean result = false;

		for (int i = 0; i < blockList.size(); i++) {
			BlockEntry blockEntry = blockList.getBlock(i);
			if (blockEntry != null) {
				if (blockEntry.blockType == 10) {
					FileTransferRecord fsr = blockEntry.cloudBlock;
					if (fsr != null && fsr.status == 0) {
						result = true;
						pendingMsgTask = true;
						break;
					}
				} else {// msg content
					BackupContent msgContent = blockEntry.msgBlock;
					if (msgContent != null && msgContent.state == 0) {
						result = true;
						pendingFileTask = true;
						break;
					}
				}

			}
		}
		return result;

	}
}
