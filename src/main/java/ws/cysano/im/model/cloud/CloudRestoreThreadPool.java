/*
 * Runs cloud-restore block downloads one at a time on a single-thread executor. startDownload
 * submits a BcbDownloadThread for the entry at nextIndex when acquireSlot finds the only slot
 * free, then advances nextIndex. The next entry starts only after releaseSlot frees the slot and
 * startDownload is called again. paused serves as the failure flag and is set by setFailed or
 * scanPending, while clear shuts the executor down and drops the singleton so the next getInstance
 * builds a fresh pool.
 */
package ws.cysano.im.model.cloud;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ws.cysano.im.model.backup.BcbDownloadThread;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.block.BlockEntry;
import ws.cysano.im.model.block.BlockList;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.util.Logger;

public class CloudRestoreThreadPool {

    private ExecutorService executor = null;
    /**
     * Position in the BlockList of the next entry to download; reset sets it back to 0.
     */
    public int nextIndex;
    public boolean paused = false;
    public boolean enabled = true;
    private static CloudRestoreThreadPool instance;
    /**
     * Number of downloads holding a slot; acquireSlot raises it only while it is below
     * MAX_NUM_DOWNLOAD_THREADS, and releaseSlot lowers it.
     */
    private int activeCount;
    private static final int MAX_NUM_DOWNLOAD_THREADS = 1;

    public static synchronized CloudRestoreThreadPool getInstance() {
        if (null == instance) {
            instance = new CloudRestoreThreadPool();
        }
        return instance;
    }

    public boolean hasFailed() {
        return paused;
    }

    public void setFailed(boolean paused) {
        this.paused = paused;
    }

    public void clear() {
        if (null != executor) {
            executor.shutdownNow();
            executor = null;
            // Dropping the singleton makes the next getInstance create a new executor; nothing
            // happens when the executor is already null.
            instance = null;
        }
    }

    private CloudRestoreThreadPool() {
        if (null == executor) {
            executor = Executors.newFixedThreadPool(MAX_NUM_DOWNLOAD_THREADS);
        }
    }

    public void reset() {
        nextIndex = 0;
    }

    private boolean hasFreeSlot() {
        return activeCount < MAX_NUM_DOWNLOAD_THREADS;
    }

    private void executeNext(Thread nextThread, int index) {
        if (null != executor) {
            if (acquireSlot()) {
                executor.execute(nextThread);
                // nextIndex advances only when a slot was acquired, so a refused entry is tried
                // again on the next call.
                nextIndex = index + 1;
                Logger.log("CloudRestoreThreadPool", "download next index = " + nextIndex);
            }
        }
    }

    public boolean acquireSlot() {
        boolean ret = false;
        if (activeCount < MAX_NUM_DOWNLOAD_THREADS) {
            activeCount++;
            ret = true;
        }
        return ret;
    }

    public void releaseSlot() {
        activeCount--;
    }

    public synchronized void startDownload(Context context, String photoPwd, BlockList blockList,
                                           int blockCount, Handler uiHandler) {
        // With one thread this loop runs once; a null, empty or exhausted list, or a null entry at
        // nextIndex, submits nothing.
        for (int i = 0; i < MAX_NUM_DOWNLOAD_THREADS; i++) {
            if ((null != blockList) && (blockList.size() > 0)
                    && (blockList.size() > nextIndex)
                    && (null != blockList.getBlock(nextIndex))) {
                if (hasFreeSlot()) { // execute directly
                    executeNext(
                            new BcbDownloadThread(context, photoPwd, blockList, nextIndex,
                                    uiHandler), nextIndex);
                } else {// waiting for other thread release
                    break;
                }
            }
        }
    }

    public boolean scanPending(BlockList blockList) {
        boolean ret = false;
        BlockEntry entry;

        for (int i = 0; i < blockList.size(); i++) {
            entry = blockList.getBlock(i);
            if (null == entry) {
                continue;
            }

            // Entries of type 10 never change the result, whatever their cloudBlock holds.
            if (10 == entry.blockType) {
                FileTransferRecord bcb = entry.cloudBlock;
                if (null == bcb || 0 == bcb.downloaded) {
                    continue;
                }
            } else {
                BackupContent bb = entry.msgBlock;
                // The first other entry whose msgBlock exists with offset 0 sets paused and ends
                // the scan with true; if there is none, the result is false.
                if (null == bb || 0 != bb.offset) {
                    continue;
                } else {
                    paused = true;
                    return true;
                }
            }
        }
        return ret;
    }
}
