package ws.cysano.im.model.download;

import java.io.Serializable;

/**
 * One queued download. DownloadManager2 Java-serializes the whole task into TransferTaskDao, so
 * every field is kept as plain data. State 0 marks the task runnable; type picks the writer
 * (0, 1, 7, 8 compressed media, 2 note, 3 video, 5 walkie-talkie voice, 1000 raw file kept at its
 * given tmpFilePath). The object is downloaded to tmpFilePath and written out to the message's
 * file, filePath; offset is where its thumbnail part ends, sentLength its whole length (size
 * keeps the length first announced).
 */
public class DownloadTask implements Serializable {
    private static final long serialVersionUID = 1L;

    // queue record (kept in TransferTaskDao under jucoreMsgId and the account, cryptoType)
    public int state;
    public int type;
    public int priority;

    // content object on the server
    public long objectId;
    public int sentLength;
    // the length the message announced (a talk announces 614400 until its end is known)
    public int size;
    public int startLoc;
    public int compressType;

    // message the download belongs to
    public long msgId;
    public long jucoreMsgId;
    public int messageType;
    public long groupId;
    public int groupType;
    public long ownerId;
    public long userId;
    public String subPath;

    // keys
    public int cryptoType;
    public String aesKeyId;

    // local files
    public String filePath;
    public String tmpFilePath;
    public int offset;
}
