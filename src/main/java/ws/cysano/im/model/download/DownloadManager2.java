/*
 * Keeps the download queue, the task being transferred and its byte count, progress and retry
 * state. Tasks enter through prepareTask and addTask, which store a serialized copy through
 * TransferTaskDao and call executeNextTask. executeNextTask picks the head task with a usable key,
 * marks it active and posts command 3 back to DownloadController, whose chunk cycle calls
 * writeChunk, onBytesReceived and isComplete. When isComplete holds, the task is post-processed,
 * dropped and the next one started. nextDelay drives the growing retry delays. UI notices go to
 * the static uiHandler with what 2 and an arg1 code; when no handler is set, they are written to
 * the message table instead.
 */
package ws.cysano.im.model.download;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.TransferTaskDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.walkietalkie.WalkieTalkieManager;
import ws.cysano.im.model.walkietalkie.WalkieTalkieRequest;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

public class DownloadManager2 {
    /**
     * Static, so it is shared across instances; each entry also has a stored record in
     * TransferTaskDao keyed by jucoreMsgId.
     */
    public static Vector<DownloadTask> taskQueue = new Vector<DownloadTask>();
    /**
     * Set by executeNextTask to the head task and set to null by dropHead.
     */
    public DownloadTask currentTask = null;
    /**
     * When null, notices are written to ChatGroupMessageTableOperation fields instead of being
     * posted.
     */
    private static Handler uiHandler;
    public Handler handler = null;
    /**
     * Used in onBytesReceived to report progress only when it crosses into a new band of 4
     * percent.
     */
    int progressPercent;
    /**
     * True from the moment executeNextTask activates a task until resetActive; while true,
     * executeNextTask starts nothing new and closeDownload actually closes.
     */
    private boolean taskActive = false;
    /**
     * Set by removeTask when the current task is removed, so the next processCurrentTask skips
     * post-processing once.
     */
    private boolean skipNextStep = false;
    /**
     * Incremented by nextDelay on each retry or back-off, and cleared by resetRetries whenever
     * data arrives or a new request starts.
     */
    private int retryCount = 0;
    /**
     * Voice tasks only: true when createDownload found bytes from an earlier attempt, which
     * suppresses the ready-to-play notice.
     */
    private boolean resumed = false;
    /**
     * Resume offset for StartDownload and DownloadData; set from the temp file length by
     * refreshProgress and increased per chunk.
     */
    private int downloadedBytes;
    private final int defaultDelay = 200;
    private static long lastTmpStamp = 0;

    /**
     * Synchronized and monotonic: if the clock returns the same or an earlier millisecond, the
     * last stamp plus one is used. For example, two calls at 1000 give 1000 and 1001.
     */
    private static synchronized long nextTmpStamp() {
        long stamp = System.currentTimeMillis();
        if (stamp <= lastTmpStamp) {
            stamp = lastTmpStamp + 1;
        }
        lastTmpStamp = stamp;
        return stamp;
    }

    /**
     * A null task is ignored.
     */
    public void prepareTask(DownloadTask task) {
        if (null != task) {
            // Type 1000 tasks keep their given tmpFilePath. Every other task gets a fresh file under
            // appRootDir named "<millis>.d", using a stamp that is never reused.
            if (task.type != 1000) {
                task.tmpFilePath = StoragePaths.rootDir + String.valueOf(nextTmpStamp()) + ".d";
            }
            // groupType 0 keys on the friend (userId) with 0. Other types try the group/owner pair
            // first and fall back to the group/group key when no pair key is stored.
            if (task.groupType == 0) {
                task.aesKeyId = CryptoKeyManager.makeKeyId(0L, task.userId, task.groupType);
            } else {
                task.aesKeyId = CryptoKeyManager.makeKeyId(task.groupId, task.ownerId, task.groupType);
                if (!CryptoKeyManager.checkAesKeyExists(task.aesKeyId)) {
                    task.aesKeyId = CryptoKeyManager.makeKeyId(task.groupId, task.groupId, task.groupType);
                }
            }
            addTask(task);
        }
    }

    /**
     * Post-processes the finished task by type: types 0, 1, 7 and 8 take the compressed-file path,
     * 2 a note, 3 a video and 5 walkie-talkie voice. Other types only get the file notice. An
     * IOException is printed and display still runs. Type 1000 returns before any notice is sent.
     */
    public void processCurrentTask() {
        if (skipNextStep == true) {
            skipNextStep = false;
            return;
        }
        DownloaderTaskDeal tDeal = null;
        if (currentTask.type == 1000) {
            return;
        }
        tDeal = new DownloaderTaskDeal();
        switch (currentTask.type) {
            case 0:
            case 1:
            case 7:
            case 8:
                try {
                    tDeal.writeFCompressFile(currentTask);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                tDeal.displayContent(currentTask);
                break;
            case 2:// note
                try {
                    tDeal.writeNoteFile(currentTask);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                tDeal.displayContent(currentTask);
                break;
            case 3:// video
                try {
                    tDeal.writeVideoFile(currentTask);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                tDeal.displayContent(currentTask);
                break;
            case 5:// walkietalkie
                tDeal.displayContent(currentTask);
                WalkieTalkieManager.receiveVoice(currentTask);
                break;
        }

        notifyFileProgress();
    }

    /**
     * Voice downloads always start over: the temp file is deleted and downloadedBytes is set to 0,
     * with resumed recording whether an earlier attempt had received data. Other types keep
     * downloadedBytes from refreshProgress, so startDownload continues from the existing temp file
     * length.
     */
    public void createDownload() {
        if (currentTask.type == 5) { // voice
            if (this.downloadedBytes > 0) {
                resumed = true;
            } else {
                resumed = false;
            }
            FileHelper.deleteFile(currentTask.tmpFilePath);
            this.downloadedBytes = 0;
            WalkieTalkieRequest newReq = new WalkieTalkieRequest(3, currentTask.msgId, false, currentTask);
            if (WalkieTalkieManager.createWalkieTalkie(newReq)) {
                Jucore.getInstance().getContentDownloader().CreateWalkieTalkieDownload(currentTask.objectId, 0, currentTask.sentLength);
            }
        } else {
            Jucore.getInstance().getContentDownloader().CreateDownload(currentTask.objectId, 0, currentTask.sentLength);
        }
    }

    public void startDownload() {
        Jucore.getInstance().getContentDownloader().StartDownload(this.downloadedBytes);
    }

    /**
     * After more than 10 retries the head task gives way through rotateQueue. Otherwise command 4
     * is posted after nextDelay ms; its arg2 stays 0 from obtainMessage, so on arrival it resets
     * retries and requests a chunk.
     */
    public void scheduleRetry() {
        if (retryCount > 10) {
            rotateQueue();
        } else {
            Message msg = DownloadController.newMessage();
            msg.what = 2;
            // refill download task
            msg.arg1 = 4;
            DownloadController.sendDelayedMessage(msg, nextDelay());
        }
    }

    public void requestDataChunk() {
        int size;
        // On a slow network the worker thread sleeps 100 ms and asks for 2 KB; otherwise it asks
        // for 12 KB, always starting at downloadedBytes.
        if (AppDataManager.getInstance().getNetworkStatus().slowNetwork) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            size = 2 * 1024;
        } else {
            size = 12 * 1024;
        }
        Jucore.getInstance().getContentDownloader().DownloadData(this.downloadedBytes, size);
    }

    /**
     * Blocks the worker thread for nextDelay ms per empty chunk; after more than 15 consecutive
     * ones the head task gives way through rotateQueue.
     */
    public void backoffWait() {
        if (retryCount > 15) {
            rotateQueue();
        } else {
            try {
                Thread.sleep(nextDelay());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeTask(DownloadTask task) {
        if (task == null || currentTask == null) {
            return;
        }
        // Queued tasks are matched by objectId starting at index 1, so the head entry is never
        // removed here; the match loses its queue entry, stored record and temp file.
        if (task.objectId != currentTask.objectId) {
            int taskNum = taskQueue.size();
            DownloadTask dTask = null;
            for (int index = 1; index < taskNum; index++) {
                dTask = taskQueue.get(index);
                if (dTask.objectId == task.objectId) {
                    taskQueue.remove(index);
                    deleteTaskRecord(task);
                    FileHelper.deleteFile(task.tmpFilePath);
                    return;
                }
            }
        } else {
            // For the current task, setting downloadedBytes to sentLength makes isComplete true on
            // the next received chunk. The transfer then closes, post-processing is skipped
            // through skipNextStep, and dropHead deletes the record and file.
            downloadedBytes = currentTask.sentLength;
            skipNextStep = true;
        }
    }

    /**
     * Gated on taskActive, so a close after resetActive makes no native call.
     */
    public void closeDownload() {
        if (taskActive) {
            Jucore.getInstance().getContentDownloader().CloseDownload();
        }
    }

    public void writeChunk(byte[] data) {
        FileHelper.appendBytes(data, currentTask.tmpFilePath);
    }

    /**
     * Resumes from whatever is already in the temp file. Example: 6000 of 24000 bytes gives 25
     * percent; a missing file gives 0.
     */
    public void refreshProgress() {
        downloadedBytes = FileHelper.getFileLength(currentTask.tmpFilePath);
        if (currentTask.sentLength != 0) {
            progressPercent = 100 * downloadedBytes / currentTask.sentLength;
        } else {
            progressPercent = 0;
        }
    }

    /**
     * Progress is reported only when the percent enters a new band of 4. For example, 23 to 24
     * gives 24/4 - 23/4 = 6 - 5, so it notifies; 25 to 27 gives 6 - 6, so it does not.
     */
    public void onBytesReceived(int bytesReceived) {
        // Captured before adding, so the buffer notice fires only on the chunk that crosses
        // offset (the end of the thumbnail part).
        boolean hadBufferIssue = downloadedBytes < currentTask.offset;

        downloadedBytes += bytesReceived;
        int newPercent = 100 * downloadedBytes / currentTask.sentLength;
        if ((newPercent / 4 - progressPercent / 4) > 0) {
            notifyProgress(newPercent);
        }
        progressPercent = newPercent;

        // notify once the buffer threshold is first reached
        if (hadBufferIssue) {
            if (downloadedBytes >= currentTask.offset) {
                if (currentTask.type == 0 || currentTask.type == 2 || currentTask.type == 3 ||
                        8 == currentTask.type) {
                    notifyDownloadFinished();
                }
            }
        }
    }

    /**
     * Does nothing when storage space is short, the queue is empty, a task is already active or
     * downloading is not allowed. Otherwise it chooses a task, activates it and posts command 3.
     */
    public void executeNextTask() {
        if (FileUtil.hasEnoughSpace(AppDataManager.getInstance().getContext(), false)) {
            if (taskQueue == null) {
                taskActive = false;
                return;
            }
            int arraySize = taskQueue.size();
            if (arraySize == 0) {
                // task is done
                taskActive = false;
                Logger.log("executeDownloadTask", "task number" + taskQueue.size());
                return;
            }

            if (taskActive || (AppDataManager.getInstance() != null && !AppDataManager.getInstance().downloadAllowed)) {
                return;
            }

            // drop invalid tasks from the head of the queue
            while (taskQueue.size() > 0) {
                currentTask = taskQueue.firstElement();
                // Head entries that are not in state 0 or have objectId -1 or 0 are removed along
                // with their record and temp file; dropHead relies on currentTask having just been
                // set to the head.
                if (currentTask.state != 0 || currentTask.objectId == -1 || currentTask.objectId == 0) {
                    dropHead();
                    continue;
                }
                break;
            }

            if (taskQueue.size() == 0) {
                return;
            }
            // If the head task has no stored AES key, the first queued task that has one, or is
            // type 1000, is moved to the front. If there is none, nothing starts and taskActive
            // stays false.
            if (CryptoKeyManager.checkAesKeyExists(currentTask.aesKeyId) == false && currentTask.type != 1000) {
                boolean foundTask = false;
                int queueSize = taskQueue.size();
                int index;
                for (index = 0; index < queueSize; index++) {
                    currentTask = taskQueue.elementAt(index);
                    if (currentTask.type == 1000 ||
                            CryptoKeyManager.checkAesKeyExists(currentTask.aesKeyId)) {
                        foundTask = true;
                        break;
                    }
                }
                if (!foundTask) {
                    return;
                }
                taskQueue.remove(index);
                taskQueue.insertElementAt(currentTask, 0);
            }

            // we have a valid task , execute it
            taskActive = true;
            refreshProgress();

            Message msg = DownloadController.newMessage();
            msg.what = 2;
            // request download
            msg.arg1 = 3;
            msg.sendToTarget();
        } else {
            Logger.log("executeDownloadTask", "SD card space not enough!");
        }
    }

    public boolean isComplete() {
        // Also false when there is no current task; a count past sentLength still counts as
        // complete.
        return currentTask != null && downloadedBytes >= currentTask.sentLength;
    }

    public void resetActive() {
        taskActive = false;
    }

    public void restoreTasks() {
        // Skipped when no user is logged in (user id 0). If any saved record fails to deserialize,
        // readSavedTasks returns null and the queue is left empty.
        if (AppDataManager.getInstance() != null && AppDataManager.getInstance().getUserId() != 0) {
            taskQueue.clear();
            Vector<DownloadTask> tasks = readSavedTasks();
            if (tasks != null) {
                taskQueue.addAll(tasks);
            }
        }
    }

    /**
     * queue operation
     */
    public void addTask(DownloadTask task) {
        if (task == null) {
            Logger.log("addDownloadTask", "objectId error, discard task");
        } else if (task.objectId == -1 || task.objectId == 0) {
            Logger.log("addDownloadTask", "objectId error, discard task");
        } else {
            Logger.log("addDownloadTask", "task checked");
            task.state = 0;
            if (task.type != 5) {
                taskQueue.addElement(task);
                saveTask(task);
                executeNextTask();
            } else {
                boolean addFist = false;
                if (currentTask == null || currentTask.type != 5) {
                    addFist = true;
                }
                if (addFist) { // audio download request and max priority
                    closeDownload();
                    resetActive();
                    taskQueue.insertElementAt(task, 0);
                } else {
                    taskQueue.addElement(task);
                }
                saveTask(task);
                executeNextTask();
            }
        }
    }

    /**
     * Sets sentLength on the first queued task whose jucoreMsgId equals taskId, then rewrites its
     * stored record.
     */
    public void updateTaskProgress(long taskId, int length) {
        if (taskQueue != null) {
            int taskNum = taskQueue.size();
            DownloadTask theDTask = null;
            for (int index = 0; index < taskNum; index++) {
                theDTask = taskQueue.elementAt(index);
                if (theDTask.jucoreMsgId == taskId) {
                    theDTask.sentLength = length;
                    taskQueue.setElementAt(theDTask, index);
                    break;
                }
            }
            updateTaskRecord(theDTask);
        }
    }

    /**
     * Writes to index 0, so it relies on the current task being the queue head; the long size is
     * narrowed to int.
     */
    public void setTaskSize(long size) {
        if (currentTask != null) {
            currentTask.sentLength = (int) size;
            taskQueue.setElementAt(currentTask, 0);
            updateTaskRecord(currentTask);
        }
    }

    /**
     * tells the UI that the voice message is ready to play
     */
    public void notifyVoiceReady() {
        if (resumed) { // this is a retry
            Logger.log("DOWNLOAD voice", "not 1st time download, ignore OnWTReceiveVoiceReadyToPlay");
        } else {
            if (uiHandler != null) {
                Message voiceMessage = uiHandler.obtainMessage();
                voiceMessage.what = 2;
                voiceMessage.arg1 = 17;
                voiceMessage.obj = currentTask;
                uiHandler.sendMessage(voiceMessage);
            } else {
                ChatGroupMessageTableOperation.updateFieldById(null, currentTask.msgId, 1, "data4");
            }
        }
   }

    /**
     * Deletes the stored record and temp file of currentTask, not of the element just removed, so
     * currentTask must be the head; type 1000 keeps its file.
     */
    public void dropHead() {
        if (taskQueue.size() != 0) {
            taskQueue.removeElementAt(0);
            deleteTaskRecord(currentTask);
            if (currentTask.type != 1000) {
                FileHelper.deleteFile(currentTask.tmpFilePath);
            }
            currentTask = null;
        }
    }

    /**
     * Moves the head task to the tail when there are more than one, then tries the next task; with
     * one task it simply restarts that task.
     */
    public void rotateQueue() {
        if (taskQueue != null) {
            closeDownload();
            resetActive();
            if (taskQueue.size() > 1) {
                DownloadTask task = taskQueue.get(0);
                taskQueue.add(task);
                taskQueue.remove(0);
            }
            executeNextTask();
        }
    }

    /**
     * Stores the task as Java-serialized bytes; any failure is only printed, leaving the task
     * queued but not stored.
     */
    private void saveTask(DownloadTask noteTask) {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(byteOut);
            oo.writeObject(noteTask);
            oo.flush();
            oo.close();
            TransferTaskDao.insertDownloadTask(noteTask.jucoreMsgId, noteTask.cryptoType, byteOut.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTaskRecord(DownloadTask downloadTask) {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(byteOut);
            oo.writeObject(downloadTask);
            oo.flush();
            oo.close();
            TransferTaskDao.updateTaskBytes(downloadTask.jucoreMsgId, byteOut.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteTaskRecord(DownloadTask downloadTask) {
        TransferTaskDao.deleteTask(downloadTask.jucoreMsgId);
    }

    /**
     * All or nothing: one bad record makes the method return null rather than a partial list.
     */
    private Vector<DownloadTask> readSavedTasks() {
        ArrayList<byte[]> taskQueues = TransferTaskDao.getDownloadTasks(AppDataManager.getInstance().getUserId());
        Vector<DownloadTask> downTaskVector = new Vector<DownloadTask>();
        byte[] bytes = null;
        try {
            int size = taskQueues.size();
            for (int i = 0; i < size; i++) {
                bytes = taskQueues.get(i);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
                ObjectInputStream s = new ObjectInputStream(byteIn);
                Object o = s.readObject();
                downTaskVector.add((DownloadTask) o);
                s.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            downTaskVector = null;
        }

        return downTaskVector;
    }

    /**
     * arg1 9 carries the percent in arg2; nothing is sent without a UI handler or for type 1000.
     */
    public void notifyProgress(int newPercent) {
        if (currentTask.type != 1000) {
            if (uiHandler != null) {
                Message voiceMessage = uiHandler.obtainMessage();
                voiceMessage.what = 2;
                voiceMessage.arg1 = 9;
                voiceMessage.arg2 = newPercent;
                voiceMessage.obj = currentTask;
                uiHandler.sendMessage(voiceMessage);
            }
        }
    }

    /**
     * Writes the file via DownloaderTaskDeal, then posts arg1 11 after 200 ms, or sets
     * fileProgress to -1 when no UI handler exists.
     */
    public void notifyDownloadFinished() {
        try {
            new DownloaderTaskDeal().writeFile(currentTask);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (uiHandler != null) {
            Message finishMessage = uiHandler.obtainMessage();
            finishMessage.what = 2;
            finishMessage.arg1 = 11;
            finishMessage.obj = currentTask;
            uiHandler.sendMessageDelayed(finishMessage, 200);
        } else {
            ChatGroupMessageTableOperation.updateFieldById(null, currentTask.msgId, -1, "fileProgress");
        }
    }

    /**
     * Posts arg1 12 after 200 ms, or sets fileProgress to -2 when no UI handler exists; type 1000
     * is skipped.
     */
    public void notifyFileProgress() {
        if (currentTask.type != 1000) {
            if (uiHandler != null) {
                Message finishMessage = uiHandler.obtainMessage();
                finishMessage.what = 2;
                finishMessage.arg1 = 12;
                finishMessage.obj = currentTask;
                uiHandler.sendMessageDelayed(finishMessage, 200);
            } else {
                ChatGroupMessageTableOperation.updateFieldById(null, currentTask.msgId, -2, "fileProgress");
            }
        }
    }

    /**
     * Increments retryCount first. Counts 1 to 5 wait 200 ms; 6 to 29 wait (count - 5) * 200, so 7
     * gives 400 and 29 gives 4800; from 30 on the wait is 10000 ms.
     */
    private int nextDelay() {
        retryCount += 1;
        if (retryCount > 5) {
            if (retryCount < 30) {
                return (retryCount - 5) * defaultDelay;
            }
            return 10000;
        }
        return defaultDelay;
    }

    public void resetRetries() {
        retryCount = 0;
    }

    /**
     * Static, so one UI handler serves every manager instance.
     */
    public static void setUiHandler(Handler uiHandler) {
        DownloadManager2.uiHandler = uiHandler;
    }

    public static void clearUiHandler() {
        DownloadManager2.setUiHandler(null);
    }
}
