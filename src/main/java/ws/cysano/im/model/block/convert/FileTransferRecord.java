/*
 * Models one file upload or download row (the BCL_* columns) for a chat attachment and works out
 * the file's local and cloud paths. The usual order is setModuleType, which picks a module from
 * message type and direction, then resetWithMessage, which resolves paths through resolvePaths and
 * rebuilds metadata. metadata is colon-separated text that parseMetadata and parseIndexes split
 * back into sourceType, sourceId, ownerId and pwdId, or into the two indexes. loadPathForModule
 * sets localPath by module: modules 2, 4, 7 and 12 put a folder into static caches shared by every
 * instance, and modules 3, 5, 8 and 13 read it, falling back to the database.
 */
package ws.cysano.im.model.block.convert;

import android.database.Cursor;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import ws.cysano.im.database.MsgCloudDatabase;
import ws.cysano.im.database2.ExternalMsgDbOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.date.ManifestConstants;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.util.StringUtil;

/**
 * 文件传输记录
 */
public class FileTransferRecord {
    public long id;		// BCL_I_ID
    public long size;	// BCL_L_SIZE
    public int status;	// BCL_I_STATUS
    public int offset;	// BCL_I_OFFSET
    public int moduleType; 	// BCL_T_MODULE
    public int downloaded;	// BCL_I_DOWNLOADED
    public long timestamp;	// BCL_F_TIMESTAMP
    public String localPath;	// BCL_T_LOCAL_PATH
    public String downloadPath;
    public String cloudPath;	// BCL_T_CLOUD_PATH
    public String version;	// BCL_T_VERSION
    public String metadata;	// BCL_T_METADATA
    public String uploadId;	// BCL_T_UPLOADID

    /**
     * Filled only by parseIndexes from the first two colon-separated parts of metadata;
     * IndexComparator orders records by primaryIndex.
     */
    public int primaryIndex;
    public int secondaryIndex;

    /**
     * Filled only by parseMetadata from metadata's four parts in this order, then used to pick a
     * path cache entry.
     */
    public int sourceType;
    public long sourceId;
    public long ownerId;
    public int pwdId;

    public int readState;
    public String spareField;
    public String extraField;	// BCL_T_FIELD4

    // for memory cache
    public static HashMap<Long, String> localPathCache = new HashMap<Long, String>();
    /**
     * Per-owner variant of localPathCache: ownerId maps to a sourceId-to-path map, used when
     * sourceType is not 1.
     */
    public static HashMap<Long, HashMap<Long, String>> localPathCacheByOwner = new HashMap<Long, HashMap<Long, String>>();
    public static HashMap<Long, String> cloudPathCache = new HashMap<Long, String>();
    public static HashMap<Long, HashMap<Long, String>> cloudPathCacheByOwner = new HashMap<Long, HashMap<Long, String>>();
    public static HashMap<Long, String> metaCache = new HashMap<Long, String>();
    public static HashMap<Long, HashMap<Long, String>> metaCacheByOwner = new HashMap<Long, HashMap<Long, String>>();

    public FileTransferRecord() {
    }

    /**
     * Reads only the BCL_* columns; sourceType, sourceId, ownerId, pwdId and the indexes stay zero
     * until metadata is parsed.
     */
    public FileTransferRecord(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("BCL_I_ID"));
        localPath = cursor.getString(cursor.getColumnIndex("BCL_T_LOCAL_PATH"));
        cloudPath = cursor.getString(cursor.getColumnIndex("BCL_T_CLOUD_PATH"));
        size = cursor.getLong(cursor.getColumnIndex("BCL_L_SIZE"));
        status = cursor.getInt(cursor.getColumnIndex("BCL_I_STATUS"));
        offset = cursor.getInt(cursor.getColumnIndex("BCL_I_OFFSET"));
        version = cursor.getString(cursor.getColumnIndex("BCL_T_VERSION"));
        moduleType = cursor.getInt(cursor.getColumnIndex("BCL_T_MODULE"));
        downloaded = cursor.getInt(cursor.getColumnIndex("BCL_I_DOWNLOADED"));
        metadata = cursor.getString(cursor.getColumnIndex("BCL_T_METADATA"));
        timestamp = cursor.getLong(cursor.getColumnIndex("BCL_F_TIMESTAMP"));
        uploadId = cursor.getString(cursor.getColumnIndex("BCL_T_UPLOADID"));
        extraField = cursor.getString(cursor.getColumnIndex("BCL_T_FIELD4"));
    }

    public void init(
            int pwdId,
            int sourceType,
            long sourceId,
            long ownerId,
            int keyIndex) {
        localPath = "";
        cloudPath = "";
        size = 0;
        status = 0;
        offset = 0;
        version = "";
        moduleType = 1;
        downloaded = 0;
        // moduleType was set to 1 just above, so metadata becomes pwdId as text; with pwdId 7 it
        // is "7".
        if (1 == moduleType) {
            metadata = pwdId + "";
        } else {
            metadata = sourceType + ":" +
                    sourceId + ":" +
                    ownerId + ":" +
                    keyIndex;
        }
        timestamp = new Date().getTime();
    }

    /**
     * Maps a chat message type and direction to the file transfer module type.
     */
    public void setModuleType(int messageType, boolean isSelf) {
        // Sent and received copies of the same type get adjacent modules: type 2 gives 2 when sent
        // and 3 when received. Any type not listed leaves moduleType unchanged.
        switch (messageType) {
            case 2:
                if (isSelf) {
                    moduleType = 2;
                } else {
                    moduleType = 3;
                }
                break;
            case 3:
                moduleType = 10;
                break;
            case 4:
                moduleType = 11;
                break;
            case 5:
                if (isSelf) {
                    moduleType = 4;
                } else {
                    moduleType = 5;
                }
                break;
            case 18:
                moduleType = 6;
                break;
            case 60:
                moduleType = 9;
                break;
            case 61:
                if (isSelf) {
                    moduleType = 7;
                } else {
                    moduleType = 8;
                }
                break;
            case 102:
                if (isSelf) {
                    moduleType = 12;
                } else {
                    moduleType = 13;
                }
                break;
            case 103:
                moduleType = 14;
                break;
        }
    }

    /**
     * Must follow setModuleType, since resolvePaths branches on moduleType. Path failure is
     * reported through the return value, but the progress fields and metadata are reset either
     * way.
     */
    public boolean resetWithMessage(
            int reserved,
            int pwdId,
            int sourceType,
            long sourceId,
            long ownerId,
            ChatGroupMessage msg) {
        boolean ret = resolvePaths(msg);

        size = 0;
        status = 0;
        offset = 0;
        version = "";
        downloaded = 0;
        // Outside module 1, metadata takes the sourceType:sourceId:ownerId:pwdId layout that
        // parseMetadata reads; sourceType 2, sourceId 15, ownerId 3 and pwdId 4 give "2:15:3:4".
        if (1 == moduleType) {
            metadata = pwdId + "";
        } else {
            metadata = sourceType + ":" +
                    sourceId + ":" +
                    ownerId + ":" +
                    msg.pwdId;
        }
        timestamp = new Date().getTime();

        return ret;
    }

    /**
     * The layout is isSelf:jucoreMsgId:name:pwdId. The name segment holds the local user's
     * userId when isSelf is 1, as resetWithMessage stores it, and the message's kexinId otherwise.
     */
    public String buildMetadata(ChatGroupMessage msg) {
        String metadata;
        if (1 == msg.isSelf) {
            metadata = msg.isSelf + ":" +
                    msg.jucoreMsgId + ":" +
                    AppDataManager.peekInstance().getOrCreateUserSettings().userId + ":" +
                    msg.pwdId;
        } else {
            metadata = msg.isSelf + ":" +
                    msg.jucoreMsgId + ":" +
                    msg.kexinId + ":" +
                    msg.pwdId;
        }
        return metadata;
    }

    /**
     * Fills localPath, relative to StoragePaths.rootDir, and cloudPath for the message's file,
     * choosing first by message type and then by module. Returns false when the file named by
     * msg.message does not exist. For a type and module pair not handled here it returns true with
     * both paths left as they were.
     */
    private boolean resolvePaths(ChatGroupMessage msg) {
        boolean ok = true;

        File msgFile = new File(msg.message);
        if (!msgFile.exists()) {
            ok = false;
        } else {
            String localName = msgFile.getName();
            // Modules 2, 4 and 12 upload under the name plus "s", so abc.jpg becomes abc.jpgs; the
            // other modules keep the plain name.
            String cloudName = msgFile.getName() + "s";
            if (2 == msg.messageType) {
                if (2 == moduleType) {
                    // replaceFirst treats rootDir as a regular expression and strips only its
                    // first match, leaving a path relative to the storage root.
                    localPath = msg.message.replaceFirst(StoragePaths.rootDir, "");
                    cloudPath = StorageConstants.msgSmallFileDir + cloudName;
                } else if (3 == moduleType) {
                    // Module 3 points at the fcompress counterpart: the first "scompress" in the
                    // path is replaced before the root is stripped, so .../scompress/a.jpg becomes
                    // .../fcompress/a.jpg.
                    localPath = msg.message.replaceFirst("scompress", "fcompress")
                            .replaceFirst(StoragePaths.rootDir, "");
                    cloudPath = StorageConstants.msgBigFileDir + localName;
                }
            } else if (5 == msg.messageType) {
                if (4 == moduleType) {
                    localPath = StoragePaths.chatVideoThumbDir.replaceFirst(StoragePaths.rootDir, "") + localName;
                    cloudPath = StorageConstants.msgSmallFileDir + cloudName;
                } else if (5 == moduleType) {
                    localPath = StoragePaths.chatVideosDir.replaceFirst(StoragePaths.rootDir, "") + localName;
                    cloudPath = StorageConstants.msgBigFileDir + localName;
                }
            } else if (18 == msg.messageType) {
                localPath = StoragePaths.chatTalkDir.replaceFirst(StoragePaths.rootDir, "") + localName;
                cloudPath = StorageConstants.msgSmallFileDir + localName;
            } else if (61 == msg.messageType) {
                if (7 == moduleType) {
                    localPath = msg.message.replaceFirst(StoragePaths.rootDir, "");
                    cloudPath = StorageConstants.msgSmallFileDir + localName;
                } else if (8 == moduleType) {
                    // Module 8 works from msg.subPath instead of msg.message, and returns false
                    // early if that file is missing.
                    localPath = msg.subPath.replaceFirst(StoragePaths.rootDir, "");

                    // we need original file name
                    String originalFile;
                    File manifestFile = new File(msg.subPath);
                    if (manifestFile.exists()) {
                        originalFile = MsgFilePaths.removeFileExtension(manifestFile.getName());
                    } else {
                        return false;
                    }

                    // fileDescribeInfo is split at its last space, and the extension comes from
                    // the part before that space; for "report.pdf 12KB" it is taken from
                    // "report.pdf". Without a usable extension, the bare manifest name is used as
                    // the cloud name.
                    String extraInfo = msg.fileDescribeInfo;
                    String fileExt = "";
                    if (!StringUtil.isEmpty(extraInfo)) {
                        String[] pair = splitMetadata(extraInfo);

                        if (2 == pair.length) {
                            String fileName = pair[0];
                            if (!StringUtil.isEmpty(fileName)) {
                                fileExt = MsgFilePaths.getFileExtension(fileName);
                            }
                        }
                    }

                    if (StringUtil.isEmpty(fileExt)) {
                        cloudPath = StorageConstants.msgBigFileDir + originalFile;
                    } else {
                        cloudPath = StorageConstants.msgBigFileDir + originalFile + "." + fileExt;
                    }
                }
            } else if (60 == msg.messageType
                    || 3 == msg.messageType
                    || 4 == msg.messageType) {
                localPath = msg.message.replaceFirst(StoragePaths.rootDir, "");
                cloudPath = StorageConstants.msgSmallFileDir + localName;
            } else if (102 == msg.messageType) {
                if (12 == moduleType) {
                    localPath = msg.message.replaceFirst(StoragePaths.rootDir, "");
                    cloudPath = StorageConstants.msgSmallFileDir + cloudName;
                } else if (13 == moduleType) {
                    localPath = msg.message.replaceFirst("scompress", "fcompress")
                            .replaceFirst(StoragePaths.rootDir, "");
                    cloudPath = StorageConstants.msgBigFileDir + localName;
                }
            } else if (103 == msg.messageType) {
                localPath = msg.message.replaceFirst(StoragePaths.rootDir, "");
                cloudPath = StorageConstants.msgSmallFileDir + localName;
            }
        }

        return ok;
    }

    /**
     * Splits at the last space: "a b 12KB" gives ["a b", " 12KB"], keeping the space at the start
     * of the second part. Null, empty or space-free input gives ["", ""], so callers always get
     * two elements.
     */
    public static String[] splitMetadata(String metadata) {
        String[] splitted = new String[]{"", ""};

        if (metadata != null && metadata.length() > 0) {
            int idx = metadata.lastIndexOf(" ");
            if (idx > -1 && idx < metadata.length()) {
                splitted[0] = metadata.substring(0, idx);
                splitted[1] = metadata.substring(idx, metadata.length());
            }
        }

        return splitted;
    }

    /**
     * Sets localPath from the folders MsgFilePaths prepares for this module, relative to rootDir.
     * Modules 2, 4, 7 and 12 also cache a second folder through storePath, and modules 3, 5, 8 and
     * 13 take localPath from that cache. The lookup only hits if metadata holds the same
     * sourceType, sourceId and ownerId on both records.
     */
    public void loadPathForModule() {
        MsgFilePaths filePaths = new MsgFilePaths();

        if (2 == moduleType) {
            filePaths.initImagePaths();
            localPath = filePaths.videoDirPath.replaceFirst(StoragePaths.rootDir, "");

            String tempPath = filePaths.voiceDirPath;
            tempPath = tempPath.replaceFirst(StoragePaths.rootDir, "");
            storePath(tempPath);
        } else if (3 == moduleType) {
            localPath = loadCachedPath();
        } else if (4 == moduleType) {
            filePaths.initMixedPaths();
            localPath = filePaths.ownerDirPath.replaceFirst(StoragePaths.rootDir, "");
            storePath(filePaths.ownerTempDirPath.replaceFirst(StoragePaths.rootDir, ""));
        } else if (5 == moduleType) {
            localPath = loadCachedPath();
        } else if (6 == moduleType) {
            filePaths.initContactPath();
            localPath = filePaths.contactDirPath.replaceFirst(StoragePaths.rootDir, "");
        } else if (7 == moduleType) {
            filePaths.setCachePath(StoragePaths.chatDocumentDir);
            // The module 7 localPath is the cache folder plus manifestSuffix, while the bare
            // folder is cached; module 8's database fallback strips that suffix to reach the same
            // folder.
            localPath = filePaths.cacheDirPath + ManifestConstants.manifestSuffix;
            localPath = localPath.replaceFirst(StoragePaths.rootDir, "");

            String tempPath = filePaths.cacheDirPath;
            tempPath = tempPath.replaceFirst(StoragePaths.rootDir, "");
            storePath(tempPath);
        } else if (8 == moduleType) {
            localPath = loadCachedPath();
        } else if (9 == moduleType) {
            filePaths.setCachePath(StoragePaths.chatNoteDir);
            localPath = filePaths.cacheDirPath.replaceFirst(StoragePaths.rootDir, "");
        } else if (10 == moduleType) {
            filePaths.setCachePath(StoragePaths.chatLocationDir);
            localPath = filePaths.cacheDirPath.replaceFirst(StoragePaths.rootDir, "");
        } else if (11 == moduleType) {
            filePaths.initLocationPath();
            localPath = filePaths.locationDirPath.replaceFirst(StoragePaths.rootDir, "");
        } else if (12 == moduleType) {
            filePaths.initImagePaths();
            localPath = filePaths.videoDirPath.replaceFirst(StoragePaths.rootDir, "");

            String tempPath = filePaths.voiceDirPath;
            tempPath = tempPath.replaceFirst(StoragePaths.rootDir, "");
            storePath(tempPath);
        } else if (13 == moduleType) {
            localPath = loadCachedPath();
        } else if (14 == moduleType) {
            filePaths.setCachePath(StoragePaths.chatLocationDir);
            localPath = filePaths.cacheDirPath.replaceFirst(StoragePaths.rootDir, "");
        }
    }

    /**
     * Parses metadata first so that sourceType, sourceId and ownerId reflect this record. Source
     * type 1 uses the flat cache keyed by sourceId; any other type nests by ownerId, creating the
     * inner map on first use.
     */
    private void storePath(String path) {
        parseMetadata();

        if (1 == sourceType) {
            localPathCache.put(sourceId, path);
        } else {
            if (!localPathCacheByOwner.containsKey(ownerId)) {
                localPathCacheByOwner.put(ownerId, new HashMap<Long, String>());
            }
            localPathCacheByOwner.get(ownerId).put(sourceId, path);
        }
    }

    /**
     * Looks in the cache that storePath wrote. If nothing usable is found, it queries the database
     * for the record with the same metadata under the paired module (2 for 3, 4 for 5, 7 for 8, 12
     * for 13) and rewrites that record's localPath.
     */
    private String loadCachedPath() {
        parseMetadata();

        String cachedPath = "";
        if (1 == sourceType) {
            cachedPath = localPathCache.get(sourceId);
        } else {
            if (localPathCacheByOwner.containsKey(ownerId)) {
                HashMap<Long, String> cache = localPathCacheByOwner.get(ownerId);
                if (cache != null) {
                    cachedPath = cache.get(sourceId);
                }
            }
        }

        if (StringUtil.isEmpty(cachedPath)) {
            // restore from database
            FileTransferRecord ft = null;
            if (3 == moduleType) {
                ft = ExternalMsgDbOperation.getBclByMetadata(
                        metadata, 2, MsgCloudDatabase.databaseName);
                if (ft != null) {
                    // The paired record stores the scompress path, so its first match becomes
                    // fcompress, for example .../scompress/x becomes .../fcompress/x.
                    cachedPath = ft.localPath.replaceFirst("scompress", "fcompress");
                }
            } else if (5 == moduleType) {
                ft = ExternalMsgDbOperation.getBclByMetadata(
                        metadata, 4, MsgCloudDatabase.databaseName);
                if (ft != null) {
                    // Module 5 expects the videos folder, so the first "videothumb" in the paired
                    // path becomes "videos".
                    cachedPath = ft.localPath.replaceFirst("videothumb", "videos");
                }
            } else if (8 == moduleType) {
                ft = ExternalMsgDbOperation.getBclByMetadata(
                        metadata, 7, MsgCloudDatabase.databaseName);
                if (ft != null) {
                    cachedPath = ft.localPath.replaceFirst(ManifestConstants.manifestSuffix, "");
                }
            } else if (13 == moduleType) {
                ft = ExternalMsgDbOperation.getBclByMetadata(
                        metadata, 12, MsgCloudDatabase.databaseName);
                if (ft != null) {
                    cachedPath = ft.localPath.replaceFirst("scompress", "fcompress");
                }
            }
        }

        return cachedPath;
    }

    /**
     * Splits metadata on colons into sourceType, sourceId, ownerId and pwdId in that order. Fields
     * are written one by one, so short or non-numeric input updates only the leading fields before
     * the exception is swallowed; "7" sets sourceType to 7 and leaves the others as they were.
     */
    public void parseMetadata() {
        if (!StringUtil.isEmpty(metadata)) {
            String[] segments = metadata.split(":");
            try {
                sourceType = Integer.parseInt(segments[0]);
                sourceId = Long.parseLong(segments[1]);
                ownerId = Long.parseLong(segments[2]);
                pwdId = Integer.parseInt(segments[3]);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Reads the first colon-separated part into primaryIndex and the second into secondaryIndex;
     * with no colon the whole text is primary. A part that does not parse as an int leaves its
     * index unchanged, so "3" sets primaryIndex to 3 and keeps secondaryIndex.
     */
    public void parseIndexes() {
        if (!StringUtil.isEmpty(metadata)) {
            String primary = "";
            String secondary = "";
            if (metadata.contains(":")) {
                String[] tokens = metadata.split(":");
                primary = tokens[0];
                secondary = tokens[1];
            } else {
                primary = metadata;
            }
            try {
                primaryIndex = Integer.parseInt(primary);
            } catch (Exception ex) {

            }
            try {
                secondaryIndex = Integer.parseInt(secondary);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Based on chat message type.
     *
     * @param messageType chat message type
     */
    public static boolean isMediaType(int messageType) {
        // True only for types 2, 5, 61 and 102; every other type falls to the default and returns
        // false.
        boolean ret = true;
        switch (messageType) {
            case 2: {
                break;
            }
            case 5: {
                break;
            }
            case 61: {
                break;
            }
            case 102: {
                break;
            }
            default: {
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Based on chat message type.
     *
     * @param msgType chat message type
     */
    public static boolean isDownloadable(int msgType) {
        // False for 0, 6, 17, 100 and 104, the same five types ChatMessageRecord sends down its
        // crypto path; true for every other type.
        boolean ret = true;
        switch (msgType) {
            case 0: {
                ret = false;
                break;
            }
            case 17: {
                ret = false;
                break;
            }
            case 6:
            case 100:
            case 104: {
                ret = false;
                break;
            }
        }

        return ret;
    }
}
