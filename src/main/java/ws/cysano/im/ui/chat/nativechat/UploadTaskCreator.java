/*
 * Builds UploadTask records from chat-message data and hands them to MessageDispatcher. Every
 * builder copies the same core fields with a fixed renaming: receiverId goes to sentLength, the
 * message id to taskKey and authorityId to ownerType. The builders differ in the task.type they
 * set and in one or two extra fields. Most queue the task with sendStateMessage; addDeliveryTask
 * and the submit methods use sendUpdateMessage, and createGroupUploadTask only returns the task
 * for the caller to submit.
 */
package ws.cysano.im.ui.chat.nativechat;

import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.download.UploadTask;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.util.Logger;

public class UploadTaskCreator {

    public void addUploadTask(String sendFile,
            int srcFileType,
            long receiverId,
            int lockLevel,
            int groupType,
            int messageType,
            long localId,
            long ownerId,
            long jucoreMsgId,
            int authorityId,
            int lockTime) {
        // Each call builds a new task, and the class keeps no fields, so calls share nothing.
        UploadTask task = new UploadTask();
        task.sourcePath = sendFile;
        task.sourceKind = srcFileType;
        task.sentLength = receiverId;
        task.lockLevel = lockLevel;
        task.groupType = groupType;
        task.messageType = messageType;
        task.localId = localId;
        task.ownerId = ownerId;
        task.taskKey = jucoreMsgId;
        task.ownerType = authorityId;
        // messageType 4 maps to type 1, 2 to 0 and 60 to 7. Any other messageType leaves type at
        // whatever UploadTask sets on construction.
        if (messageType == 4) {
            task.type = 1;
        } else if (messageType == 2) {
            task.type = 0;
        } else if (60 == messageType) {
            task.type = 7;
        }
        task.lockTime = lockTime;
        Logger.debug("UploadAdapter", "compositTask jucoreMsgId= " + jucoreMsgId);
        MessageDispatcher.sendStateMessage(task);
    }

    public void addUploadTaskWithExtra(String sendFile,
            int srcFileType,
            long receiverId,
            int lockLevel,
            int groupType,
            int messageType,
            long localId,
            long ownerId,
            long taskId,
            int authorityId,
            int lockTime,
            int processType) {
        UploadTask task = new UploadTask();
        task.sourcePath = sendFile;
        task.sourceKind = srcFileType;
        task.sentLength = receiverId;
        task.lockLevel = lockLevel;
        task.groupType = groupType;
        task.messageType = messageType;
        task.localId = localId;
        task.ownerId = ownerId;
        task.taskKey = taskId;
        task.ownerType = authorityId;
        // Always type 0 here, whatever messageType is.
        task.type = 0;
        task.lockTime = lockTime;
        // processType is stored as its decimal text, so 3 becomes "3".
        task.sequence = processType + "";
        MessageDispatcher.sendStateMessage(task);
        Logger.debug("UploadAdapter", "add upload task jucoreMsgId = " + taskId + " messageType = " + messageType);
    }

    public void addUploadTaskWithSource(String sendFile,
            int srcFileType,
            long receiverId,
            int lockLevel,
            int groupType,
            int messageType,
            long localId,
            long ownerId,
            long taskId,
            int authorityId,
            String source,
            int lockTime) {
        UploadTask task = new UploadTask();
        task.sourcePath = sendFile;
        task.sourceKind = srcFileType;
        task.sentLength = receiverId;
        task.lockLevel = lockLevel;
        task.groupType = groupType;
        task.messageType = messageType;
        task.localId = localId;
        task.ownerId = ownerId;
        task.taskKey = taskId;
        task.ownerType = authorityId;
        // The source string travels in the title field, and type is always 2.
        task.title = source;
        task.type = 2;
        task.lockTime = lockTime;
        MessageDispatcher.sendStateMessage(task);
    }

    /**
     * Unlike the builders above, this one sets no lockTime, fills objectId, and sends through
     * sendUpdateMessage rather than sendStateMessage.
     */
    public void addDeliveryTask(String sendFile,
            int srcFileType,
            long receiverId,
            int lockLevel,
            int groupType,
            int messageType,
            long localId,
            long ownerId,
            long taskId,
            int authorityId,
            long objectId) {
        UploadTask task = new UploadTask();

        task.sourcePath = sendFile;
        task.sourceKind = srcFileType;
        task.sentLength = receiverId;
        task.lockLevel = lockLevel;
        task.groupType = groupType;
        task.messageType = messageType;
        task.localId = localId;
        task.ownerId = ownerId;
        task.taskKey = taskId;
        task.ownerType = authorityId;
        // The mapping differs from addUploadTask: 4 gives 1, 2 gives 0 and 3 gives 2, with no case
        // for 60.
        if (messageType == 4) {
            task.type = 1;
        } else if (messageType == 2) {
            task.type = 0;
        } else if (messageType == 3) {
            task.type = 2;
        }

        task.objectId = objectId;

        MessageDispatcher.sendUpdateMessage(task);
    }

    // create UploadTask for a group message
    public UploadTask createGroupUploadTask(ChatGroup group, ChatGroupMessage message, int sourceType) {
        // The task is not dispatched here; the caller must pass it on, for example to
        // submitUploadTask.
        UploadTask task = new UploadTask();
        task.sourcePath = message.message;
        task.sourceKind = sourceType;
        // groupId and groupOwnerId are strings parsed as long, and lockTime is parsed as int. A
        // non-numeric or null value throws before any task is returned.
        task.sentLength = Long.parseLong(group.groupId);
        task.lockLevel = message.lockLevel;
        task.groupType = group.groupType;
        task.messageType = message.messageType;
        task.localId = message.id;
        task.ownerId = Long.parseLong(group.groupOwnerId);
        task.taskKey = message.jucoreMsgId;
        task.ownerType = group.authorityId;
        task.type = 4;
        task.lockTime = Integer.parseInt(message.lockTime);
        // 600 * 1024 = 614400, a fixed contentLength for every group task.
        task.contentLength = 600 * 1024;
        return task;
    }

    // create UploadTask
    public UploadTask addFileUploadTask(ChatGroupMessage message, int sourceType, long receiverId, int groupType,
            long ownerId, int authorityId) {
        UploadTask task = new UploadTask();
        task.sourcePath = message.message;
        task.sourceKind = sourceType;
        task.sentLength = receiverId;
        task.lockLevel = message.lockLevel;
        task.groupType = groupType;
        task.messageType = message.messageType;
        task.localId = message.id;
        task.ownerId = ownerId;
        task.taskKey = message.jucoreMsgId;
        task.ownerType = authorityId;
        // Sets type 6 with contentLength 1; createdTime carries the message's fileTimeDuration.
        task.type = 6;
        task.lockTime = Integer.parseInt(message.lockTime);
        task.contentLength = 1;
        task.createdTime = message.fileTimeDuration;
        // Queued and also returned, so the caller holds the same object that was dispatched.
        MessageDispatcher.sendStateMessage(task);
        return task;
    }

    // create UploadTask
    public UploadTask addMediaUploadTask(ChatGroupMessage message, int sourceType, long receiverId, int groupType,
            long ownerId, int authorityId) {
        UploadTask task = new UploadTask();
        task.sourcePath = message.message;
        task.sourceKind = sourceType;
        task.sentLength = receiverId;
        task.lockLevel = message.lockLevel;
        task.groupType = groupType;
        task.messageType = message.messageType;
        task.localId = message.id;
        task.ownerId = ownerId;
        task.taskKey = message.jucoreMsgId;
        task.ownerType = authorityId;
        // Sets type 3 and no contentLength; otherwise it matches addFileUploadTask.
        task.type = 3;
        task.lockTime = Integer.parseInt(message.lockTime);
        task.createdTime = message.fileTimeDuration;
        MessageDispatcher.sendStateMessage(task);
        Logger.debug("UploadAdapter", "add upload task jucoreMsgId = " + message.jucoreMsgId + " messageType = " + message.messageType);
        return task;
    }

    /**
     * The parameter order is ownerId before groupType, the reverse of the neighbouring builders,
     * so positional callers must match it.
     */
    public void addDocumentUploadTask(ChatGroupMessage message, int sourceType, long receiverId, long ownerId,
            int groupType, int authorityId) {
        UploadTask task = new UploadTask();
        task.sourcePath = message.message;
        task.sourceKind = sourceType;
        task.sentLength = receiverId;
        task.lockLevel = message.lockLevel;
        task.groupType = groupType;
        task.messageType = message.messageType;
        task.localId = message.id;
        task.ownerId = ownerId;
        task.taskKey = message.jucoreMsgId;
        task.ownerType = authorityId;
        // Sets type 8 with the message's subPath in extraInfo. addDocumentUploadTaskByPath builds
        // the same shape from loose arguments.
        task.type = 8;
        task.lockTime = Integer.parseInt(message.lockTime);
        task.extraInfo = message.subPath;
        MessageDispatcher.sendStateMessage(task);
        Logger.debug("UploadAdapter", "add document to upload task. jucoreMsgId = " + message.jucoreMsgId + " messageType = "
                + message.messageType);
    }

    public void addDocumentUploadTaskByPath(String sendFile, int srcFileType, long receiverId, int lockLevel, int groupType,
            int messageType, long localId, long ownerId, long jucoreMsgId, int authorityId, int lockTime, String subPath) {
        UploadTask task = new UploadTask();
        task.sourcePath = sendFile;
        task.sourceKind = srcFileType;
        task.sentLength = receiverId;
        task.lockLevel = lockLevel;
        task.groupType = groupType;
        task.messageType = messageType;
        task.localId = localId;
        task.ownerId = ownerId;
        task.taskKey = jucoreMsgId;
        task.ownerType = authorityId;
        task.type = 8;
        task.lockTime = lockTime;
        task.extraInfo = subPath;
        MessageDispatcher.sendStateMessage(task);
        Logger.debug("UploadAdapter", "add document to upload task. jucoreMsgId = " + jucoreMsgId + " messageType = " + messageType);
    }

    public void submitUploadTask(UploadTask task) {
        // Sends an already built task, such as one from createGroupUploadTask, as an update
        // message.
        MessageDispatcher.sendUpdateMessage(task);
    }

    public void submitUploadTaskById(long taskId) {
        UploadTask task = new UploadTask();
        // Only objectId is filled, with taskId; every other field keeps its constructed default.
        task.objectId = taskId;
        MessageDispatcher.sendUpdateMessage(task);
    }
}
