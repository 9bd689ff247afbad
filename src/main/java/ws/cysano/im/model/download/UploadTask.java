/*
 * Holds one upload job; UploadManager stores it through Java serialization, so all of its fields
 * are saved and restored with the task.
 */
package ws.cysano.im.model.download;

import java.io.Serializable;

/**
 * UploadManager Task structure
 */
public class UploadTask implements Serializable {
    /**
     * Key of the stored record, also used by cancelTask to find the task.
     */
    public long taskKey;
    public long localId;
    /**
     * Set to -1 on submit, then replaced by the id saved from a successful create.
     */
    public long objectId;
    public int type;
    public String title;
    public int kind;
    public int contentLength;
    public String sequence = "0";
    public int offset;
    public String sourcePath;
    public String filePath;
    public int index;
    public int state;
    public long attempts;
    /**
     * Must be 0 for processQueue to upload the task rather than delete it.
     */
    public int retries;
    public boolean finished;
    public int origin;
    public long sentLength;
    public int priority;
    public String extraInfo;
    public int ownerType;
    public long createdTime;
    public String voiceStatus;

    // message the upload belongs to
    public int messageType;
    public int groupType;
    public long ownerId;
    public long chatGroupOwnerId;
    public long peerId;
    public int keyType;
    public int lockLevel;
    public int lockTime;
    public int sendMode;
    public int sourceKind;
    public int thumbnailLength;
    public int length;
    public long duration;
}
