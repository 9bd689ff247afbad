/*
 * Keeps a queue of upload tasks, persisted as serialized records, and drives them one at a time
 * through the native uploader. processQueue picks the head, opens or rebuilds its prepared file
 * and posts a create step to UploadDispatcher. That handler then calls createUpload, startUpload,
 * uploadNextChunk and the finish or retry methods here as results arrive. The shared state is the
 * queue with curTask at its head, the uploading flag that gates processQueue, the upload offset
 * and the retry counter. Walkie talkie tasks jump the queue, take their data from recorded buffers
 * rather than a file, and are stored as type 6. Progress, finish and recording events go to a
 * static callback handler when one is set.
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
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.walkietalkie.WalkieTalkieManager;
import ws.cysano.im.util.Logger;

public class UploadManager {

    /**
     * Static, so it is shared by every instance, and the constructor sets it to null; a handler
     * set before construction is lost. While it is null, finish and progress events are handled
     * directly instead.
     */
    private static Handler callbackHandler = null;
    /**
     * The last value sent by setRecordTime, kept to drop repeats; it is static, so it is shared
     * across instances.
     */
    private static int recordTime = 0;
    /**
     * The head of the queue is the task being uploaded; updateTask and deleteCurTask act on index
     * 0.
     */
    public Vector<UploadTask> taskQueue = new Vector<UploadTask>();
    public UploadTask curTask = null;
    /**
     * Set when processQueue starts a task and cleared on finish, cancel, skip or interruption.
     * While it is set, processQueue starts nothing and resetUploadState closes the native upload.
     */
    private boolean uploading = false;
    public boolean walkieTalkieRunning = false;
    // It means the upload of the current task
    // has been created and started.
    public boolean uploadStarted = false;
    public boolean walkieTalkiePending = false;
    private byte[] recordBuffer = null;
    /**
     * Holds a chunk whose UploadData call returned -1; retryRetryBuffer resends it every 200 ms
     * until it is accepted, and resetUploadState drops it.
     */
    private byte[] retryBuffer = null;

    public Handler replyHandler = null;

    // The offset of next chunk to be uploaded.
    private int uploadOffset;

    /**
     * Counts delayed create or start retries for the current task; successful steps reset it to 0.
     */
    private int retryCount = 0;

    public boolean autoUploadEnabled = true;

    public UploadManager() {
        setHandler(null);

    }

    /**
     * Process the task.
     */
    public void submitTask(UploadTask newTask) {
        if (newTask == null) {
            Logger.info("cancelUpload", "newTask == null !");
        } else {
            // An objectId of -1 makes createUpload ask for a new server object, and retries must
            // be 0 for processQueue to pick the task.
            newTask.objectId = -1;
            newTask.retries = 0;

            // The type selects how the upload file is prepared; a type not listed here is neither
            // prepared nor queued.
            switch (newTask.type) {
                case 0:
                    uploadFile(newTask);
                    break;
                case 2:
                    uploadImage(newTask);
                    break;
                case 1:
                case 7:
                    uploadAudio(newTask);
                    break;
                case 3:
                    uploadVideo(newTask);
                    break;
                case 4:
                case 6:
                    uploadVoice(newTask);
                    break;
                case 8:
                    uploadDocument(newTask);
                default:
                    break;
            }
        }
    }

    public void uploadDocument(UploadTask newTask) {
        // Each prepared copy gets a unique file name under the storage root, built from the
        // current time in milliseconds.
        newTask.filePath = StoragePaths.rootDir
                + String.valueOf(System.currentTimeMillis()) + ".up";
        try {
            new UploaderTaskDeal().prepareDocument(newTask);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info("Upload", "dealing document data failed!");
        }
        // The task is queued only if contentLength is non-zero after preparation; an IOException
        // is logged and the same check still applies.
        if (newTask.contentLength != 0) {
            enqueueTask(newTask);
        }
    }

    public void uploadVoice(UploadTask newTask) {
        // An unfinished walkie-talkie task gets a new upload file path.
        if (newTask.type == 6) {
            newTask.filePath = StoragePaths.rootDir
                    + String.valueOf(System.currentTimeMillis()) + ".up";
        }
        // Voice tasks of other types keep the filePath they arrived with.
        enqueueTask(newTask);
    }

    public void uploadFile(UploadTask newTask) {
        newTask.filePath = StoragePaths.rootDir
                + String.valueOf(System.currentTimeMillis()) + ".up";
        try {
            new UploaderTaskDeal().prepareFile(newTask);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info("Upload", "dealing data failed!");
        }
        if (newTask.contentLength != 0) {
            // New task added success.
            enqueueTask(newTask);
        }
    }

    public void uploadAudio(UploadTask newTask) {
        newTask.filePath = StoragePaths.rootDir
                + String.valueOf(System.currentTimeMillis()) + ".up";
        try {
            new UploaderTaskDeal().prepareAudio(newTask);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info("Upload", "dealing data failed!");
        }
        // The task is queued even when contentLength is still 0; processQueue later deletes such a
        // task instead of uploading it.
        enqueueTask(newTask);
    }

    public void uploadImage(UploadTask newTask) {
        newTask.filePath = StoragePaths.rootDir
                + String.valueOf(System.currentTimeMillis()) + ".up";
        try {
            new UploaderTaskDeal().prepareImage(newTask);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info("Upload", "dealing data failed!");
        }
        enqueueTask(newTask);
    }

    public void uploadVideo(UploadTask newTask) {
        newTask.filePath = StoragePaths.rootDir
                + String.valueOf(System.currentTimeMillis()) + ".up";

        try {
            new UploaderTaskDeal().prepareVideo(newTask);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info("Upload", "dealing data failed!");
        }
        enqueueTask(newTask);
    }

    /**
     * Enqueue the new upload task, and process it if idle.
     */
    public void enqueueTask(UploadTask newTask) {
        // A new type 4 walkie talkie task preempts whatever is running.
        if (newTask.type == 4) {
            // New walkie talkie task will interrupt current running task and
            // make it end.
            walkieTalkieRunning = false;
            uploadStarted = false;
            walkieTalkiePending = true;

            if (curTask != null) {
                // Closing the upload before clearing the flag lets the native close happen; the
                // interrupted task stays in the queue behind the new one.
                resetUploadState();
                clearUploadingFlag();

                // Change the state of interrupted walkie talkie task.
                if (curTask.type == 4) {
                    curTask.type = 6;
                    curTask.voiceStatus = "UNFINISHED_VOICE_RECORDING";
                }
            }

            // The walkie talkie task goes to the head of the queue.
            taskQueue.insertElementAt(newTask, 0);

            // Persist it as an unfinished walkie talkie task.
            newTask.type = 6;
            persistTask(newTask);

            // Set back to 4 in memory, so createUpload makes a walkie talkie upload and
            // uploadNextChunk leaves its data to the recorded buffers.
            newTask.type = 4;
            processQueue();
        } else {
            // Other tasks go to the tail of the queue and start only when nothing is uploading.
            taskQueue.addElement(newTask);
            persistTask(newTask);
            processQueue();
        }
    }

    /**
     * Finds the queued task by localId, sets its final length, saves it with type 6 and then sets
     * type 4.
     */
    public void setContentLength(long id, int length) {
        if (curTask != null) {
            if (curTask.localId == id) {
            }
        }
        if (taskQueue != null) {
            int qSize = taskQueue.size();
            UploadTask task = null;
            int i = 0;
            for (i = 0; i < qSize; i++) {
                task = taskQueue.elementAt(i);
                if (task.localId == id) {
                    task.contentLength = length;
                    taskQueue.setElementAt(task, i);
                    Logger.info("setWalkieTalkieContentLength", "length = "
                            + length);
                    break;
                }
            }
            // i equals qSize when no task matched, so nothing is persisted in that case.
            if (i < qSize && task != null) {
                // Only when the task was found in the queue.
                task.type = 6;
                persistTaskData(task);

                // The state of task should be walkie talkie again.
                task.type = 4;
            }
        }
    }

    public void createUpload() {

        // Both create calls start at offset 0 with the task's contentLength. An objectId other
        // than -1, saved by an earlier create, is also passed to the uploader callback's
        // OnCreateObject together with 0.
        if (curTask != null) {
            if (curTask.type == 4) {
                Jucore.getInstance().getContentUploader()
                        .CreateWalkieTalkieUpload(curTask.objectId, 0,
                                curTask.contentLength);
                Logger.debug("createUpload", "content_Type :" + curTask.type);
            } else {

                Jucore.getInstance().getContentUploader()
                        .CreateUpload(curTask.objectId, 0, curTask.contentLength);
                Logger.debug("createUpload", "content_Type :" + curTask.type);
            }
            if (curTask.objectId != -1) {
                Jucore.getInstance().getUploaderCallback()
                        .OnCreateObject(0, curTask.objectId);
            }
        }
    }

    public void scheduleCreateUpload() {
        // Skips the task once more than 10 retries have been counted. Otherwise it posts arg1 4
        // after nextRetryDelay, which increments the count: at a count of 10 the next retry waits
        // (11 - 5) * 200 = 1200 ms, and the failure after that skips.
        if (retryCount > 10) {
            skipCurTask();
        } else {
            Message msg = UploadDispatcher.obtainMessage2();
            msg.what = 1;
            msg.arg1 = 4;
            UploadDispatcher.sendDelayed(msg, nextRetryDelay());
        }
    }

    public void startUpload() {
        System.out.println("startUpload子线程ID："
                + Thread.currentThread().getId());
        Jucore.getInstance().getContentUploader().StartUpload();
    }

    public void scheduleStartUpload() {
        // Uses the same scheme with a limit of 15: the last allowed retry waits (16 - 5) * 200 =
        // 2200 ms.
        if (retryCount > 15) {
            skipCurTask();
        } else {
            Message msg = UploadDispatcher.obtainMessage2();
            msg.what = 1;
            msg.arg1 = 6;
            UploadDispatcher.sendDelayed(msg, nextRetryDelay());
        }
    }

    public void notifyWalkieTalkieReady() {
        // Reports only while walkieTalkieRunning is set, sending arg1 18 with the current task.
        if (walkieTalkieRunning && callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage();
            msg.what = 1;
            msg.arg1 = 18;
            msg.obj = curTask;
            callbackHandler.sendMessage(msg);
        }
    }

    public void setRecordTime(int time) {
        // Sends arg1 19 only when time differs from the last value sent; recordTime changes only
        // together with a send.
        if (callbackHandler != null && recordTime != time) {
            recordTime = time;

            Message msg = callbackHandler.obtainMessage();
            msg.what = 1;
            msg.arg1 = 19;
            msg.arg2 = time;
            msg.obj = curTask;
            callbackHandler.sendMessage(msg);
            System.out.println("record time :" + time);
        }
    }

    public void setRecordBuffer(byte[] buf) {
        recordBuffer = buf;
    }

    public void uploadRecordBuffer() {

        if (curTask != null && !curTask.finished) {
            // The bytes go out at uploadOffset, which advances only when an arg1 9 acknowledgement
            // arrives. A -1 result keeps the bytes in retryBuffer and retries after 200 ms.
            if (-1 == Jucore.getInstance().getContentUploader()
                    .UploadData(uploadOffset, recordBuffer, recordBuffer.length)) {
                retryBuffer = recordBuffer;
                Message msgRetry = UploadDispatcher.obtainMessage2();
                msgRetry.what = 1;
                msgRetry.arg1 = 11;
                UploadDispatcher.sendDelayed(msgRetry, 200);
            }
        }
    }

    public void uploadNextChunk() {
        if (curTask == null) {
            Logger.info("uploadData", "curTask == null !");
        } else {

            // Type 4 tasks get their data from recorded buffers, so nothing is read from a file
            // here.
            if (curTask.type != 4) {
                // Chunks are 12 KB normally; on a slow network they are 2 KB and follow a 100 ms
                // pause on the upload thread.
                int size = 12 * 1024;
                if (AppDataManager.getInstance().getNetworkStatus().slowNetwork) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Slow network
                    size = 2 * 1024;
                }
                byte[] buf = FileChunkReader.readChunk(
                        size, curTask.type);
                if (buf != null) {
                    if (-1 == Jucore.getInstance().getContentUploader()
                            .UploadData(uploadOffset, buf, buf.length)) {
                        // The reader offset is not advanced for a rejected chunk, so the retry
                        // resends the same bytes.
                        retryBuffer = buf;
                        Message msgRetry = UploadDispatcher.obtainMessage2();
                        msgRetry.what = 1;
                        msgRetry.arg1 = 11;
                        UploadDispatcher.sendDelayed(msgRetry, 200);
                    }
                } else {
                    // no buffer,maybe the data is all read finished.
                    Logger.debug("UploadData", "buffer empty!");
                    // A null read ends the task only when isAllDataRead confirms it.
                    if (FileChunkReader.isAllDataRead()) {
                        curTask.finished = true;
                        resetUploadState();
                        deleteCurTask();
                        this.clearUploadingFlag();
                        processQueue();
                        Logger.info("uploadData",
                                "curTask finished by - AllDataUploaded!");
                    } else {
                        // The data is not ready yet, so skip the task and
                        // try it later.
                        skipCurTask();
                    }
                }

            }

        }
    }

    public void retryRetryBuffer() {
        // Reposts itself every 200 ms while UploadData returns -1. The loop stops once the task is
        // finished or gone, or once resetUploadState has dropped the buffer.
        if (curTask != null && !curTask.finished && retryBuffer != null) {
            if (-1 == Jucore
                    .getInstance()
                    .getContentUploader()
                    .UploadData(uploadOffset, retryBuffer, retryBuffer.length)) {
                Message msgRetry = UploadDispatcher.obtainMessage2();
                msgRetry.what = 1;
                msgRetry.arg1 = 11;
                UploadDispatcher.sendDelayed(msgRetry, 200);
            } else {
                retryBuffer = null;
            }
        }
    }

    /**
     * Delete the task and release resources correspondingly.
     */
    public void cancelTask(UploadTask task) {
        if (task == null) {
            Logger.info("cancelUpload", "task == null !");
        } else {
            // Tasks are matched by taskKey. A queued task that is not current is removed along
            // with its stored record and upload file. The current task is marked finished and
            // closed, but the next task is not started here.
            if (curTask == null || task.taskKey != curTask.taskKey) {
                int qSize = taskQueue.size();
                // The search starts at index 0; the running task is curTask, so it never matches
                // here.
                for (int i = 0; i < qSize; i++) {
                    if (taskQueue.get(i).taskKey == task.taskKey) {
                        taskQueue.remove(i);
                        removeTaskStorage(task);
                        FileChunkReader.deleteFile(task.filePath);
                        Logger.info("cancelUpload", "other task !");
                        break;
                    }
                }
            } else {
                curTask.finished = true;
                resetUploadState();
                deleteCurTask();
                this.clearUploadingFlag();
                Logger.info("cancelUpload", "curTask !");
            }
        }
    }

    public void resetUploadState() {
        walkieTalkieRunning = false;
        uploadStarted = false;
        retryBuffer = null;
        // CloseUpload runs only while uploading is set, so callers must clear the flag after this
        // call, not before.
        if (uploading) {
            Jucore.getInstance().getContentUploader().CloseUpload();
        }
    }

    public void setOffset(int newOffset) {
        if (curTask == null) {
            Logger.info("setOffset", "curTask == null !");
        } else {
            uploadOffset = newOffset;
            FileChunkReader.setOffset(uploadOffset);
            // The long multiply avoids int overflow for large offsets; for example, offset 3000 of
            // 12000 bytes gives 25 percent.
            progressPercent = (int) (((long) uploadOffset * 100) / curTask.contentLength);
        }
    }

    public void increaseOffset(int chunkSize) {
        if (curTask == null) {
            Logger.info("increaseOffset", "curTask == null !");
        } else {

            uploadOffset += chunkSize;
            FileChunkReader.setOffset(uploadOffset);

            int newProgressPercent = (int) (((long) uploadOffset * 100) / curTask.contentLength);
            // Reports only when progress enters a new 4-percent step: going from 7 to 8 percent
            // moves the step from 1 to 2 and reports, while going from 8 to 11 stays in step 2 and
            // does not.
            if (newProgressPercent / 4 - progressPercent / 4 > 0) {
                informProgress(newProgressPercent);
            }
            progressPercent = newProgressPercent;
        }
    }

    int progressPercent;

    public void saveObjectId(long objectId) {
        if (curTask == null) {
            Logger.info("saveObjectId", "curTask == null !");
        } else {
            curTask.objectId = objectId;
            // Persists the new objectId, so a restored task is created again with the same server
            // object.
            updateTask(curTask);
        }
    }

    public void processQueue() {
        if (taskQueue == null) {
            uploading = false;
        } else if (taskQueue.size() == 0) {
            uploading = false;
        } else {
            // A task starts only when none is uploading and uploads are allowed, or when there is
            // no AppDataManager instance.
            if (!uploading && (AppDataManager.getInstance() == null || AppDataManager.getInstance().canUpload)) {
                while (taskQueue.size() > 0) {
                    curTask = taskQueue.firstElement();

                    // remove unused task
                    if (curTask.retries == 0 && curTask.contentLength != 0) {
                        break;
                    } else {
                        // A task with retries set or with no content is deleted along with its
                        // stored record and file, and the new head is tried next.
                        deleteCurTask();
                    }
                }

                // If every task was discarded, curTask is null and uploading stays false.
                if (taskQueue.size() == 0) {
                    return;
                }

                uploading = true;

                // When openFile fails, the upload file is prepared again from the task, the task
                // is saved and the file reopened; if preparation throws, the upload goes on
                // without an open file. Type 6 is rebuilt through WalkieTalkieManager, and type 4
                // opens no file.
                switch (curTask.type) {
                    case 0:
                        if (!FileChunkReader.openFile(curTask.filePath)) {
                            try {
                                new UploaderTaskDeal().prepareFile(curTask);
                                updateTask(curTask);
                                FileChunkReader.openFile(curTask.filePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 2:
                        if (!FileChunkReader.openFile(curTask.filePath)) {
                            try {
                                new UploaderTaskDeal().prepareImage(curTask);
                                updateTask(curTask);
                                FileChunkReader.openFile(curTask.filePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 1:
                    case 7:
                        if (!FileChunkReader.openFile(curTask.filePath)) {
                            try {
                                new UploaderTaskDeal().prepareAudio(curTask);
                                updateTask(curTask);
                                FileChunkReader.openFile(curTask.filePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 3:
                        if (!FileChunkReader.openFile(curTask.filePath)) {
                            try {
                                new UploaderTaskDeal().prepareVideo(curTask);
                                updateTask(curTask);
                                FileChunkReader.openFile(curTask.filePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 6:
                        if (!FileChunkReader.openFile(curTask.filePath)) {
                            if (WalkieTalkieManager.sendLocalVoice(curTask)) {
                                updateTask(curTask);
                                FileChunkReader.openFile(curTask.filePath);
                            }
                        }
                        break;
                    case 8:
                        if (!FileChunkReader.openFile(curTask.filePath)) {
                            try {
                                new UploaderTaskDeal().prepareDocument(curTask);
                                updateTask(curTask);
                                FileChunkReader.openFile(curTask.filePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Posts arg1 3, which resets retries and calls createUpload on the dispatcher
                // thread.
                Message msg = UploadDispatcher.obtainMessage2();
                msg.what = 1;
                msg.arg1 = 3;
                msg.sendToTarget();

            }
        }
    }

    public boolean isUploadFinished() {
        if (curTask == null) {
            Logger.info("isUploadFinished", "curTask == null !");
            return false;
        } else if (uploadOffset >= curTask.contentLength) {
            curTask.finished = true;
            Logger.debug("isUploadFinished", "offset = " + uploadOffset
                    + ", curTask.contentLe = " + curTask.contentLength);
            notifyUploadFinished();
            return true;
        }
        return false;
    }

    public void clearUploadingFlag() {
        uploading = false;
    }

    public void restoreTasks() {
        if (AppDataManager.getInstance() == null || AppDataManager.getInstance().getUserId() == 0) {
            // Without an instance or a user, the current queue is left unchanged.
            return;
        }
        taskQueue.clear();
        // If any saved task fails to deserialize, none are restored, and the queue stays empty
        // because it was cleared above.
        Vector<UploadTask> pendingTasks = loadSavedTasks();
        if (pendingTasks != null) {
            taskQueue.addAll(pendingTasks);
        }
    }

    public void updateTask(UploadTask task) {
        if (task != null) {
            if (taskQueue.size() == 0) {
                return;
            }

            // Writes task into index 0, the slot processQueue took curTask from.
            taskQueue.setElementAt(task, 0);
            if (task.type == 4) {
                // A walkie talkie task is stored as an unfinished one.
                task.type = 6;
                persistTaskData(task);

                task.type = 4;
            } else {
                persistTaskData(task);
            }
        }
    }

    public void deleteCurTask() {
        if (curTask == null) {
            Logger.info("deleteCurTask", "curTask == null !");
        } else {
            if (taskQueue.size() == 0) {
                return;
            }
            // Removes index 0, the slot curTask came from, then its stored record and upload file.
            taskQueue.removeElementAt(0);
            removeTaskStorage(curTask);
            FileChunkReader.deleteFile(curTask.filePath);
            curTask = null;
            Logger.info("deleteCurTask", "curTask = null");
            FileLogger.flush();
        }
    }

    /**
     * Move the current task to the end of the queue, then re-process the queue.
     */
    public void skipCurTask() {
        if (curTask != null && taskQueue != null) {
            // Reset the task's state, and change current task pointer to next.
            resetUploadState();
            this.clearUploadingFlag();
            // With a single task the order does not change, and processQueue picks the same task
            // again at once.
            if (taskQueue.size() > 1) {
                UploadTask firstTask = taskQueue.get(0);
                taskQueue.add(firstTask);
                taskQueue.remove(0);
            }
            processQueue();
        }
    }

    public void notifyUploadFinished() {
        if (curTask != null) {

            // Stores the server objectId on the message row with this localId before any listener
            // is told.
            ChatGroupMessageTableOperation.updateFieldById(AppDataManager.getInstance().getContext(), curTask.localId,
                    curTask.objectId, "fileObjectId");
            if (callbackHandler != null) {
                Message msg = callbackHandler.obtainMessage();
                msg.what = 1;
                msg.arg1 = 5;
                msg.obj = curTask;
                callbackHandler.sendMessage(msg);
            } else {
                if (replyHandler != null) {
                    // curTask is copied because the callers delete the current task and set
                    // curTask to null as soon as this returns.
                    final UploadTask finishedTask = curTask;
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {

                            // The task is captured when the runnable is posted.
                            new UploaderTaskDeal().finishUpload(finishedTask);
                        }
                    };
                    replyHandler.post(r);
                } else {
                    // With no handler at all, finishing runs inline on the upload thread.
                    new UploaderTaskDeal().finishUpload(curTask);
                }
            }
        }
    }

    public void informProgress(int newPercent) {
        if (curTask != null) {
            if (callbackHandler != null) {
                // Sends arg1 13 with the new percent in arg2.
                Message msg = callbackHandler.obtainMessage();
                msg.what = 1;
                msg.arg1 = 13;
                msg.arg2 = newPercent;
                msg.obj = curTask;
                callbackHandler.sendMessage(msg);
                Logger.debug("UploaderManager", "InformProgress");
            } else {
                // Without a callback handler, write the finished progress
                // to the database directly.
                if (newPercent == 100
                        && curTask.kind == 18) {
                    ChatGroupMessageTableOperation.updateFieldById(AppDataManager.getInstance().getContext(),
                            curTask.localId, -2, "fileProgress");
                }
            }
        }
    }

    /**
     * Serializes the whole task and inserts it keyed by taskKey and ownerType; a failure is only
     * printed, and the task then lives in memory only.
     */
    private void persistTask(UploadTask task) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(task);
            objectOutputStream.flush();
            objectOutputStream.close();

            TransferTaskDao.insertUploadTask(task.taskKey, task.ownerType,
                    byteArrayOutputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the stored bytes of the existing record with the same taskKey.
     */
    private void persistTaskData(UploadTask task) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(task);
            objectOutputStream.flush();
            objectOutputStream.close();

            TransferTaskDao.updateTaskBytes(task.taskKey,
                    byteArrayOutputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeTaskStorage(UploadTask task) {
        TransferTaskDao.deleteTask(task.taskKey);
    }

    @SuppressWarnings("unchecked")
    private Vector<UploadTask> loadSavedTasks() {
        ArrayList<byte[]> savedTasks = TransferTaskDao.loadTasks(AppDataManager.getInstance().getUserId());
        Vector<UploadTask> pendingTasks = new Vector<UploadTask>();
        try {

            byte[] taskData;
            ObjectInputStream objectInputStream;
            int size = savedTasks.size();
            for (int i = 0; i < size; i++) {
                taskData = savedTasks.get(i);
                ByteArrayInputStream bais = new ByteArrayInputStream(taskData);
                objectInputStream = new ObjectInputStream(bais);
                pendingTasks.add((UploadTask) objectInputStream.readObject());
                objectInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            pendingTasks = null;
        }
        return pendingTasks;
    }

    /**
     * retryCount is incremented first: counts 1 to 6 wait 200 ms, 7 waits 400 ms, 29 waits 4800
     * ms, and 30 or more wait 10000 ms.
     */
    private int nextRetryDelay() {
        retryCount++;
        if (retryCount > 5) {
            // After 5 retries the delay grows by 200ms per retry, up to 10s.
            return retryCount < 30 ? ((retryCount - 5) * 200) : 10000;
        } else {
            // Starting retry after 200ms;
            return 200;
        }
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * The handler set here receives the arg1 5, 13, 18 and 19 messages; it has to be set after any
     * UploadManager is constructed.
     */
    public static void setHandler(Handler handler) {
        callbackHandler = handler;
    }

    public static void clearHandler() {
        setHandler(null);
    }

}
