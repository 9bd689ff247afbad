/*
 * Runs download commands one at a time on a dedicated background looper thread and turns each one
 * into calls on a single shared DownloadManager2. Other classes post commands through the static
 * processHandler, using newMessage and sendDelayedMessage with what set to 2 and the command code
 * in arg1. startWorker must run first: until it does, newMessage returns null and
 * sendDelayedMessage drops the message. Several commands post follow-up commands back to the same
 * handler, so a transfer advances as a chain of messages: request download, then request chunk,
 * then chunk received, and so on.
 */
package ws.cysano.im.model.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import ws.cysano.im.util.Logger;

public class DownloadController {
    /**
     * Set only by startWorker; every static helper checks it for null before use.
     */
    public static DownloadHandler processHandler = null;

    /**
     * Static, so every controller instance drives the same manager and queue state.
     */
    private static DownloadManager2 manager = new DownloadManager2();

    /**
     * Each call starts a new looper thread and points processHandler at it, so later commands go
     * to the newest thread.
     */
    public void startWorker() {
        HandlerThread thread = new HandlerThread("cysano_download_process_Thread");
        thread.start();
        processHandler = new DownloadHandler(thread.getLooper());
    }

    /**
     * Writes the manager's public handler field; UI notices from the manager go through the
     * separate static uiHandler set by setUiHandler.
     */
    public void setHandler(Handler handler) {
        manager.handler = handler;
    }

    public static Message newMessage() {
        if (processHandler == null) {
            return null;
        } else {
            // The message targets processHandler, so a caller's sendToTarget delivers it to the
            // worker thread.
            return processHandler.obtainMessage();
        }
    }

    public static void sendDelayedMessage(Message msg, int delay) {
        if (processHandler != null) {
            processHandler.sendMessageDelayed(msg, delay);
        }
    }

    class DownloadHandler extends Handler {

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what == 2 is handled; any other value is ignored.
            switch (msg.what) {
                case 2: // download command
                    dispatchCommand(msg);
                    break;

                default:
                    break;
            }
        }

        public void dispatchCommand(Message msg) {
            switch (msg.arg1) {
                case 1: // init
                    manager.restoreTasks();
                    break;

                case 2: // add download task
                    DownloadTask task = (DownloadTask) msg.obj;
                    manager.prepareTask(task);
                    break;

                // Posted by executeNextTask once it has chosen and activated currentTask; the
                // download restarts at downloadedBytes.
                case 3: // request download
                    manager.resetRetries();
                    manager.createDownload(); //SendDownloadRequest
                    manager.startDownload(); //SendDownloadMessage
                    break;

                case 4: // refill download task
                    // A nonzero arg2 schedules a delayed retry. A zero arg2 resets the retry count
                    // and asks for the next chunk at once.
                    if (msg.arg2 != 0) {
                        manager.scheduleRetry();
                    } else {
                        manager.resetRetries();
                        Message reqMsg = obtainMessage();
                        reqMsg.what = 2;
                        reqMsg.arg1 = 5;
                        reqMsg.sendToTarget();
                    }
                    break;

                case 5: // request next data chunk
                    manager.requestDataChunk();
                    break;

                // An empty chunk makes backoffWait sleep on this thread, which holds up every
                // other queued command. Example: sentLength 30000, downloadedBytes 24576, a
                // 12288-byte chunk brings it to 36864, so isComplete is true.
                case 6: { // data chunk received
                    Bundle b = msg.getData();
                    byte[] data = b.getByteArray("data");
                    int dataSize = data.length;
                    if (dataSize == 0) {
                        manager.backoffWait();
                    } else {
                        manager.writeChunk(data);
                        manager.onBytesReceived(data.length);
                        manager.resetRetries();
                    }
                    // Order matters: processCurrentTask reads currentTask, and dropHead then sets
                    // it to null and deletes the temp file. resetActive must come before
                    // executeNextTask, which returns early while a task is marked active.
                    if (manager.isComplete()) {
                        manager.closeDownload();
                        manager.processCurrentTask();
                        manager.dropHead();
                        manager.resetActive();
                        manager.executeNextTask();
                    } else {
                        // Not finished yet, so the chunk cycle continues from the new
                        // downloadedBytes.
                        manager.requestDataChunk();
                    }
                }
                break;

                case 7: { // change download task queue
                    manager.rotateQueue();
                }
                break;

                case 8: // start download
                    manager.startDownload(); //SendDownloadMessage
                    break;

                case 16: { // update progress
                    Bundle b = msg.getData();
                    // The task is matched against jucoreMsgId using the bundle key "msgId".
                    long taskId = b.getLong("msgId");
                    int length = b.getInt("length");
                    manager.updateTaskProgress(taskId, length);
                }
                break;

                // The task stays at the head of the queue, so a later command 14 picks it up again
                // and resumes from its temp file.
                case 15: // stop current task
                    manager.closeDownload();
                    manager.resetActive();
                    break;

                case 18: { // set size
                    Bundle b = msg.getData();
                    long fileSize = b.getLong("dataSize");
                    manager.setTaskSize(fileSize);
                }
                break;

                case 17: // voice ready to play
                    manager.notifyVoiceReady();
                    break;

                // A queued task is removed outright; if it is the current one, the manager only
                // flags it so the next received chunk finishes it.
                case 10: // remove download task
                    manager.removeTask((DownloadTask) msg.obj);
                    break;

                case 14: // execute download task
                    Logger.log("Download", "resume download task");
                    manager.executeNextTask();
                    break;

                default:
                    break;
            }
        }
    }
}
