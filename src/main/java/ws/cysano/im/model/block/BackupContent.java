package ws.cysano.im.model.block;

/**
 * One item of a cloud backup list. The BackupContentList table (BackupContentDao) keeps id
 * (FIELD1) through filePathIvString (FIELD16); the other fields are filled by the cloud sync,
 * upload and restore code while an item is handled.
 */
public class BackupContent {
    // columns of BackupContentList
    public int id;
    public String fileName;
    public String mimeType;
    public long size;
    public int state;
    public int errorCode;
    public String file;
    public int type;
    public int groupType;
    public int isFolder;
    public int isProcessed;
    public String encryptKey;
    public long totalBlocks;
    public String blockKey;
    public String originalFilePath;
    public String filePathIvString;

    // file locations
    public String name;
    public String path;
    public String localPath;
    public String tempPath;
    public String cachePath;
    public String downloadPath;

    // description
    public String metaJson;
    public String hash;
    public String note;
    public String remark;
    public int flag;
    public int ownerId;
    public long userId;
    public int time;
    public long timestamp;
    public long updateTime;
    public long modifiedTime;
    public long lastModified;

    // transfer state
    public int pending;
    public int counter;
    public int retryCount;
    public long offset;
    public String uploadId;
    public int partNo;
    public String etags;
    public String version;
}
