/*
 * Turns a message's download parameters into DownloadTask objects and hands them on. compositTask
 * fills a task and dispatches it through MessageDispatcher.sendServiceState; cancelling and
 * resuming send tasks that carry only the object id, plus the start offset for resuming. Voice
 * downloads take two calls. compositVoiceTask fills the downloaderTask field, then one of the
 * addVoiceTask methods marks it type 5 and passes it to WalkieTalkieManager. Calling either of
 * those first fails on the null field.
 */
package ws.cysano.im.ui.chat.nativechat;

import java.io.Serializable;

import ws.cysano.im.model.download.DownloadTask;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.walkietalkie.WalkieTalkieManager;
import ws.cysano.im.model.walkietalkie.WalkieTalkieRequest;

public class DownloadAdapter implements Serializable {
    /**
     * Holds the task from the latest compositVoiceTask call; each call replaces it, and the
     * addVoiceTask methods send whatever it holds.
     */
    DownloadTask downloaderTask;

    /**
     * Parameters map to fields by position, not by name: messageDirection goes to offset, startLoc
     * to cryptoType, and size fills both size and sentLength.
     */
    public void compositTask(String url, long fileId, long ssrc, long mid, long fremotessrc, long identifier, int messageDirection, int size,
            int d_cid, int startLoc, int downloaderType, int imsgPriority, long timeStamp, String strCompress) {

        DownloadTask task = new DownloadTask();
        // IncomingMessageHandler passes the message path, the row id, the group owner, the group
        // id, the sender, the object, the thumbnail length, the object length, the group type and
        // the authority (the local key of the written files).
        task.filePath = url;
        task.msgId = fileId;
        task.ownerId = ssrc;
        task.groupId = mid;
        task.userId = fremotessrc;
        task.objectId = identifier;
        task.offset = messageDirection;
        task.size = size;
        task.sentLength = size;
        task.groupType = d_cid;
        task.cryptoType = startLoc;
        // parseInt throws NumberFormatException on a null or non-numeric strCompress, before
        // anything is dispatched.
        task.compressType = Integer.parseInt(strCompress);
        // 标注下载任务要下到哪一种类型上
        if (downloaderType == 4) {
            task.type = 1;

        } else if (downloaderType == 2) {
            task.type = 0;

        } else if (downloaderType == 3) {
            task.type = 2;

        } else if (5 == downloaderType) {
            task.type = 3;

        } else if (60 == downloaderType) {
            task.type = 7;
        } else if (61 == downloaderType) {
            task.type = 8;
        }
        task.priority = imsgPriority;
        task.jucoreMsgId = timeStamp;
        MessageDispatcher.sendServiceState(task);

    }

    /**
     * Cancellation uses sendServiceUpdate instead of sendServiceState, and the dispatched task
     * carries nothing but objectId.
     */
    public void compositCancelDownloadTask(long msgIdentifier) {
        DownloadTask task = new DownloadTask();
        task.objectId = msgIdentifier;
        MessageDispatcher.sendServiceUpdate(task);
    }

    public void compositTaskBreakpointResume(long msgIdentifier, int startLoc) {
        DownloadTask task = new DownloadTask();
        task.objectId = msgIdentifier;
        // Here startLoc goes into the startLoc field, unlike compositTask, which stores it as
        // cryptoType.
        task.startLoc = startLoc;
        MessageDispatcher.sendServiceState(task);
    }

    public void compositVoiceTask(String url, long fileId, long ssrc, long mid, long fremotessrc, long identifier, int messageDirection, int size,
            int d_cid, int startLoc, int downloaderType, int imsgPriority, long timeStamp, String strCompress) {
        downloaderTask = new DownloadTask();
        // the same values as compositTask: the voice is written into the message's file (filePath)
        // from the downloaded file (tmpFilePath, given a fresh name when the task is queued)
        downloaderTask.filePath = url;
        downloaderTask.msgId = fileId;
        downloaderTask.ownerId = ssrc;
        downloaderTask.groupId = mid;
        downloaderTask.userId = fremotessrc;
        downloaderTask.objectId = identifier;
        downloaderTask.offset = messageDirection;
        downloaderTask.size = size;
        downloaderTask.sentLength = size;
        downloaderTask.groupType = d_cid;
        downloaderTask.cryptoType = startLoc;
        downloaderTask.compressType = Integer.parseInt(strCompress);
        downloaderTask.priority = imsgPriority;
        downloaderTask.jucoreMsgId = timeStamp;
        // The temporary name comes from the current time in milliseconds, so two calls in the same
        // millisecond get the same path.
        downloaderTask.tmpFilePath = StoragePaths.rootDir + System.currentTimeMillis() + ".down";
    }

    public void addVoiceTaskToDownloadTaskOnReceiveAndPlaying() {
        // Differs from addVoiceTaskToDownloadTaskOnReceive only in the true third argument to
        // WalkieTalkieRequest; both send the same task.
        downloaderTask.type = 5;
        WalkieTalkieManager.createWalkieTalkie(new WalkieTalkieRequest(1, downloaderTask.msgId, true, downloaderTask));
    }

    public void addVoiceTaskToDownloadTaskOnReceive() {
        downloaderTask.type = 5;
        WalkieTalkieManager.createWalkieTalkie(new WalkieTalkieRequest(1, downloaderTask.msgId, false, downloaderTask));
    }
}
