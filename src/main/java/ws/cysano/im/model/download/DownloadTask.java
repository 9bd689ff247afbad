package ws.cysano.im.model.download;

import java.io.Serializable;

/**
 * One queued download. DownloadManager2 Java-serializes the whole task into TransferTaskDao, so
 * every field is kept as plain data. State 0 marks the task runnable; type picks the writer
 * (0, 1, 7, 8 compressed media, 2 note, 3 video, 5 walkie-talkie voice, 1000 raw file kept at its
 * given filePath).
 */
public class DownloadTask implements Serializable {
    private static final long serialVersionUID = 1L;

    // queue record
    public long taskId;
    public int ownerType;
    public int state;
    public int type;
    public int priority;

    // content object on the server
    public long objectId;
    public long fileObjectId;
    public String url;
    public int sentLength;
    public int size;
    public int minBufferSize;
    public int startLoc;
    public int compressType;

    // stream ids handed over by the core
    public long ssrc;
    public long mid;
    public int cid;
    public int messageDirection;
    public long time;

    // message the download belongs to
    public long msgId;
    public long jucoreMsgId;
    public int messageId;
    public int messageType;
    public long chatId;
    public int chatType;
    public long groupId;
    public int groupType;
    public long ownerId;
    public long userId;
    public String content;
    public String subPath;

    // keys
    public int keyType;
    public int cryptoType;
    public String aesKeyId;
    public long friendId;
    public long selfId;
    public long relatedId;
    public long contactId;
    public long peerId;

    // local files
    public String filePath;
    public String tmpFilePath;
    public String localPath;
    public String voiceId;
    public int offset;
    public int endOffset;
}
