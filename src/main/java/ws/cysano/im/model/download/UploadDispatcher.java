/*
 * Runs the upload state machine on one background thread. Each message with what 1 is routed by
 * arg1 to one step of a single shared UploadManager, and steps that must wait or repeat post
 * further messages back to the same handler. The static messageHandler exists only after
 * startProcessThread has run; until then obtainMessage2 returns null and sendDelayed drops the
 * message. Create and start results report success with arg2 0, while chunk, record and length
 * messages carry their values in arg2 or in the data Bundle.
 */
package ws.cysano.im.model.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.util.Logger;

public class UploadDispatcher {
    /**
     * Static so that UploadManager can post to it through obtainMessage2 and sendDelayed; it is
     * replaced on each startProcessThread call.
     */
    public static UploadHandler messageHandler;
    /**
     * Initializing this field runs the UploadManager constructor, which clears the static callback
     * handler, so UploadManager.setHandler must be called after this class is loaded.
     */
    private static UploadManager manager = new UploadManager();

    /**
     * Runs every message on the looper passed in, so manager steps run one after another on that
     * thread.
     */
    class UploadHandler extends Handler {
        public UploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleUploadMessage(msg);
                    break;
                default:
                    break;

            }
        }

        public void handleUploadMessage(Message msg) {
            switch (msg.arg1) {
                case 1:
                    // Replaces the queue with the tasks saved for the current user; nothing starts
                    // until a later message calls processQueue.
                    manager.restoreTasks();
                    break;
                case 2: {
                    Logger.info("handleUploaderCB", "ON_UPLOADER_NEW_TASK !");
                    UploadTask newTask = (UploadTask) msg.obj;
                    manager.submitTask(newTask);
                    break;
                }

                case 12: {
                    Logger.info("handleUploaderCB", "ON_UPLOADER_CANCELLED !");
                    UploadTask cTask = (UploadTask) msg.obj;
                    manager.cancelTask(cTask);
                    // Cancelling the running task only clears the uploading flag, so the queue is
                    // processed again here to start the next task.
                    manager.processQueue();
                    break;
                }
                case 3:
                    Logger.info("handleUploaderCB", "ON_UPLOADER_EXECUTE !");
                    // A new execution starts its retry count at zero, so the create retries
                    // counted by nextRetryDelay begin again at the shortest delay.
                    manager.resetRetryCount();
                    manager.createUpload();
                    break;

                case 4:
                    Logger.info("handleUploaderCB", "ON_UPLOADER_RECREATE !");
                    manager.createUpload();
                    break;

                case 5:
                    if (msg.arg2 == 0) {
                        Logger.info("handleUploaderCB", "ON_UPLOADER_CREATED !");
                        manager.resetRetryCount();
                        long objectId = msg.getData().getLong("objectId");
                        manager.saveObjectId(objectId);
                        manager.startUpload();
                    } else {
                        // On a timeout the native upload is closed before the retry is scheduled;
                        // other errors retry without closing it.
                        if (msg.arg2 == TimeoutManager.TIME_OUT_ERROR_CODE) {
                            manager.resetUploadState();
                            manager.scheduleCreateUpload();
                        } else {
                            manager.scheduleCreateUpload();
                        }
                    }
                    break;

                case 6:
                    manager.startUpload();
                    break;

                case 7:
                    if (msg.arg2 == 0) {
                        Logger.info("handleUploaderCB", "ON_UPLOADER_STARTED !");
                        long nAckedContentLength = msg.getData().getLong(
                                "nAckedContentLength");

                        // Resumes from the byte count the server acknowledged, narrowed to int;
                        // setOffset also moves the reader and recomputes the progress percent.
                        manager.setOffset((int) nAckedContentLength);
                        manager.resetRetryCount();

                        // The first chunk goes out from a separate arg1 8 message, which runs only
                        // after uploadStarted and the notification below have been set.
                        Message msgStart = obtainMessage();
                        msgStart.what = 1;
                        msgStart.arg1 = 8;
                        msgStart.sendToTarget();

                        manager.uploadStarted = true;
                        manager.notifyWalkieTalkieReady();
                    } else {
                        manager.scheduleStartUpload();
                    }
                    break;

                case 9:
                    // arg2 is the size of the acknowledged chunk, and each acknowledgement pulls
                    // the next chunk, so chunks are sent one at a time. isUploadFinished also
                    // sends the finish notification, so it is called once per message.
                    manager.increaseOffset(msg.arg2);
                    if (manager.isUploadFinished()) {
                        manager.resetUploadState();
                        manager.deleteCurTask();
                        manager.clearUploadingFlag();
                        manager.processQueue();
                    } else {
                        manager.uploadNextChunk();
                    }
                    break;

                case 8:
                    // Covers a resume where the acknowledged length already reaches contentLength;
                    // the task is closed without sending any data.
                    if (manager.isUploadFinished()) {
                        Logger.debug("UPLOAD", "Closed even not upload data!");
                        manager.resetUploadState();
                        manager.deleteCurTask();
                        manager.clearUploadingFlag();
                        manager.processQueue();
                    } else {
                        manager.uploadNextChunk();
                    }
                    break;

                case 10:
                    Logger.info(
                            "UPLOAD",
                            "the upload is already close per some exception or unknow reason!");
                    manager.skipCurTask();
                    break;

                case 16:
                    Bundle data = msg.getData();
                    byte[] buf = data.getByteArray("data");
                    // An empty buffer carries only a time update, and a timeLength of -1 carries
                    // no time.
                    if (buf.length != 0) {
                        manager.setRecordBuffer(buf);
                        manager.uploadRecordBuffer();
                    }
                    int time = data.getInt("timeLength");
                    if (time != -1) {
                        // record time refresh
                        manager.setRecordTime(time);
                    }
                    break;

                case 11:
                    manager.retryRetryBuffer();
                    break;

                case 17: {
                    Bundle params = msg.getData();
                    long id = params.getLong("id");
                    int length = params.getInt("length");
                    // If the updated task is the running one and its offset already reaches the
                    // new length, the task is finished here without waiting for another chunk.
                    manager.setContentLength(id, length);
                    if (manager.isUploadFinished()) {
                        manager.resetUploadState();
                        manager.deleteCurTask();
                        manager.clearUploadingFlag();
                        manager.processQueue();
                    }
                }
                    break;

                case 14:
                    manager.processQueue();
                    break;

                case 15:
                    // Closes the native upload before clearing the flag, because resetUploadState
                    // closes it only while the flag is set; the task stays in the queue.
                    manager.resetUploadState();
                    manager.clearUploadingFlag();
                    break;

                case 18:
                    manager.walkieTalkieRunning = true;
                    manager.notifyWalkieTalkieReady();
                    break;

                default:
                    break;
            }
        }

    }

    public void startProcessThread() {
        HandlerThread handlerThread = new HandlerThread("cysano_upload_process_Thread");
        handlerThread.start();
        messageHandler = new UploadHandler(handlerThread.getLooper());
    }

    public void setReplyHandler(Handler replyHandler) {
        manager.replyHandler = replyHandler;
    }

    public static Message obtainMessage2() {
        return messageHandler == null ? null : messageHandler.obtainMessage();
    }

    public static void sendDelayed(Message msgRetry, int delay) {
        if (messageHandler != null) {
            messageHandler.sendMessageDelayed(msgRetry, delay);
        }
    }
}
