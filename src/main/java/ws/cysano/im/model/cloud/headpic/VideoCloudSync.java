/*
 * Backs up hidden videos and their thumbnails to a cloud staging directory and restores them,
 * tracking each file as a BackupContent record whose encryptKey holds a JSON descriptor with a
 * "type" key. importLocalVideos reads the video album entries, encrypts or copies each video and
 * its thumbnail under cloudTempDir, and inserts one record for each. verifyRecord checks a record
 * against the hidden directories, the staging copy or the album database. restoreFile decrypts a
 * staged file back under rootDir and, for videos, finds or creates the album before inserting the
 * album data. resolveVideoPath supplies the hidden-directory path that the checks share, and
 * removeStaleRecords deletes group-2 records whose files are gone from disk.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.database2.AlbumDataDb;
import ws.cysano.im.database2.AlbumDb;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.block.CloudMsgBlock;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.PrivateNumberUtils;

public class VideoCloudSync {
    public static String TAG = "VideoCloudManager";

    /**
     * Accepts any name ending in ".dat" and ignores the directory argument; a null name throws
     * inside the try and is reported as not accepted.
     */
    public static FilenameFilter datFileFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File file, String fileName) {
                boolean result = false;
                try {
                    if (fileName.endsWith(".dat")) {
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        };
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the prefix test. The
     * separator is appended to the base so a sibling such as "/app2" does not match "/app".
     * Example: base "/a/root" and path "/a/root/../x" give "/a/x", which fails the test. An
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks for the thumbnail under the thumbnails directory using the video's own file name.
     */
    private String toHiddenPath(File thumb) {
        String fileName = thumb.getName();
        return StoragePaths.hiddenVideoThumbnailsDir + fileName;
    }

    /**
     * Collects the names of the .dat videos and thumbnails that exist on disk, then deletes every
     * group-2 record whose name is not among them. Returns true only when no group-2 records were
     * found. It returns false whenever records were checked, whether or not any were removed.
     */
    public boolean removeStaleRecords(Context context) {
        boolean result = true;

        File hiddenDir = new File(StoragePaths.hiddenVideoDir);
        List<String> hiddenFileNames = new ArrayList<>();
        if (hiddenDir.exists()) {
            File[] files = hiddenDir.listFiles(datFileFilter());
            if (files != null && files.length > 0) {
                for (File file : files) {
                    hiddenFileNames.add(file.getName());

                    String path = toHiddenPath(file);
                    File thumb = new File(path);
                    if (thumb != null && thumb.exists()) {
                        // If the thumbnails directory lies under hiddenVideoDir, this leaves the
                        // thumbnail path relative to it, matching the relative form of the record
                        // names compared below.
                        String fileName = path.replace(StoragePaths.hiddenVideoDir, "");
                        hiddenFileNames.add(fileName);
                    }
                }
            }
        }

        List<BackupContent> records = BackupContentDao.getListByGroup(context, 2);
        if (records != null && !records.isEmpty()) {
            for (BackupContent record : records) {
                String fileName = record.fileName;
                // Every "video/hidden/" segment is stripped before the lookup, so
                // "video/hidden/123.dat" is matched as "123.dat". The unstripped name is still
                // passed to the delete.
                if (!hiddenFileNames.contains(record.fileName.replace("video/hidden/", ""))) {
                    BackupContentDao.removeByNameAndGroup(context, fileName, 2);
                }
            }
            result = false;
        }
        return result;

    }

    /**
     * Takes the name part of mimeType, removes every ".dat" and cuts it at the first dot. For
     * example, "clip.mp4.dat" becomes "clip.mp4" and then "clip". If encryptKey is not valid JSON
     * or lacks a key read below, the JSONException is caught and "" is returned.
     */
    public static String resolveVideoPath(BackupContent record) {
        String filePath = "";
        String videoName = PrivateNumberUtils.getFileName(record.mimeType);
        videoName = videoName.replace(".dat", "");
        if (videoName.contains(".")) {
            int index = videoName.indexOf(".");
            try {
                videoName = videoName.substring(0, index);
            } catch (Exception ex) {
            }
        }
        try {
            JSONObject info = new JSONObject(record.encryptKey);
            // A timestamp-style name maps straight to record.file under videoHiddenDir.
            // Otherwise the "type" key decides between the video and thumbnail locations.
            if (BackupUtils.isValidTimestamp(videoName)) {
                filePath = StoragePaths.hiddenVideoDir + record.file;
            } else {
                if (info.getString("type").equals(StorageConstants.videoKey)) {
                    filePath = StoragePaths.hiddenVideoDir + videoName + ".dat";
                } else {
                    // Thumbnail records carry the video's file name under "video", as written by
                    // buildVideoJson. Cutting it at the first dot and appending ".dat" gives the
                    // thumbnail file: "1234.dat" becomes thumbnailsDir + "1234.dat".
                    String videoPath = info.getString("video");
                    if (videoPath.contains(".")) {
                        int index = videoPath.indexOf(".");
                        try {
                            videoPath = videoPath.substring(0, index);
                        } catch (Exception ex) {
                        }
                    }
                    filePath = StoragePaths.hiddenVideoThumbnailsDir + videoPath + ".dat";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * Only video and sizeSmall records need a file under the hidden directories; other types count
     * as present, and an empty descriptor counts as absent. If parsing or the "type" lookup fails,
     * the method falls back to checking whatever path resolveVideoPath yields.
     */
    private boolean hasSourceFile(BackupContent record) {
        boolean result = false;
        String json = record.encryptKey;
        if (!StringUtil.isEmpty(json)) {
            try {
                JSONObject info = new JSONObject(json);
                String type = info.getString("type");

                if (type.equals(StorageConstants.videoKey) || type.equals(StorageConstants.sizeSmall)) {
                    result = PrivateNumberUtils.fileExists(resolveVideoPath(record));
                } else {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = PrivateNumberUtils.fileExists(resolveVideoPath(record));
            }
        }
        return result;
    }

    /**
     * Maps the resolved path into the staging area by removing rootDir and prefixing cloudTempDir.
     * Example: "/r/v/1.dat" with rootDir "/r/" becomes cloudTempDir + "v/1.dat", the layout
     * importLocalVideos writes.
     */
    private boolean hasCacheFile(BackupContent record) {
        boolean result = false;
        String json = record.encryptKey;
        if (!StringUtil.isEmpty(json)) {
            try {
                JSONObject info = new JSONObject(json);
                String type = info.getString("type");

                if (type.equals(StorageConstants.videoKey) || type.equals(StorageConstants.sizeSmall)) {
                    String path = resolveVideoPath(record);
                    String cachePath = path.replace(StoragePaths.rootDir, "");
                    cachePath = StoragePaths.cloudTempDir + cachePath;
                    result = PrivateNumberUtils.fileExists(cachePath);
                } else {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                String cachePath = resolveVideoPath(record).replace(StoragePaths.rootDir, "");
                result = PrivateNumberUtils.fileExists(StoragePaths.cloudTempDir + cachePath);
            }
        }
        return result;
    }

    /**
     * Reports whether a video record is already present in the album database. The Album key is
     * rebuilt exactly as restoreFile builds it, so findAlbumIdByName locates the album that a
     * restore would have created. The result is false when authorId is 0, when no album matches or
     * when parsing fails. sizeSmall records only need their file to exist, and other types count
     * as present.
     */
    private boolean importRecord(BackupContent record, Context context, String userId) {
        boolean result = false;
        String json = record.encryptKey;

        if (!StringUtil.isEmpty(json)) {
            try {
                JSONObject info = new JSONObject(json);
                if (info.getString("type").equals(StorageConstants.videoKey)) {
                    // Evaluates to album type 4, the same value passed as "4" to getVideoAlbums
                    // during backup.
                    int albumType = Integer.parseInt("4");
                    int authorId = info.getInt("authorId");
                    boolean isDefaultAlbum = info.getBoolean("defaultFlag");
                    String videoName = info.getString("videoTime");
                    String videoUrl = info.getString("videoFormate");
                    String albumName = info.getString("albumName");

                    if (authorId == 0) {
                        return result;
                    }

                    Album album = new Album();
                    album.albumType = albumType;
                    album.authorityId = authorId;
                    // The default album has no stored name; its name is the fixed label encrypted
                    // for authorId. Other names are re-wrapped for authorId. The result must match
                    // byte for byte what restoreFile stored, or the lookup misses.
                    if (isDefaultAlbum) {
                        album.defaultFlag = 1;
                        LocalCrypto localCrypto = new LocalCrypto();
                        String name = localCrypto.encryptText("Default Video Album", authorId);
                        album.albumName = name;
                    } else {
                        album.albumName = new LocalCryptoManager().rewrapStringForId(albumName, authorId);
                        album.defaultFlag = 0;
                    }

                    int remoteId = AlbumDb.findAlbumIdByName(album,
                            context, userId);
                    if (remoteId > 0) {
                        String mediumThumbPath = resolveVideoPath(record);
                        // Mirrors the AlbumData that restoreFile inserts, except that the
                        // thumbnail is the resolved hidden path rather than rootDir + fileName.
                        AlbumData albumData = new AlbumData();
                        albumData.type = remoteId;
                        albumData.thumbnail = mediumThumbPath;
                        albumData.count = 0;
                        albumData.position = 4;
                        albumData.flags = 0;
                        albumData.visible = authorId;
                        albumData.order = 1;
                        albumData.name = videoName;
                        albumData.url = videoUrl;
                        result = AlbumDataDb.hasVideoRecord(albumData, context, userId, videoName, videoUrl);
                    }
                } else if (info.getString("type").equals(StorageConstants.sizeSmall)) {
                    String videoPath = resolveVideoPath(record);
                    File file = new File(videoPath);
                    result = file.exists();
                } else {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same staging-path mapping as hasCacheFile, with no type checks.
     */
    private boolean hasVaultFile(BackupContent record) {
        String path = resolveVideoPath(record);
        String unwrappedPath = path.replace(StoragePaths.rootDir, "");
        path = StoragePaths.cloudTempDir + unwrappedPath;
        return PrivateNumberUtils.fileExists(path);
    }

    /**
     * Dispatches on the descriptor type. With checkCache set, it looks for the staged copy
     * (sizeSmall only when the name contains ".dat"). Otherwise it checks the hidden source file,
     * or the album database for videos. An empty descriptor or an unknown type returns true, and a
     * parse failure returns false.
     */
    public boolean verifyRecord(Context context, String userId, BackupContent record, boolean checkCache) {
        boolean result = true;
        String json = record.encryptKey;
        if (!StringUtil.isEmpty(json)) {
            try {
                JSONObject info = new JSONObject(json);
                String type = info.getString("type");
                if (type.equals(StorageConstants.sizeSmall)) {
                    if (record.fileName.contains(".dat")) {
                        if (checkCache) {
                            result = hasCacheFile(record);
                        } else {
                            result = hasSourceFile(record);
                        }
                    } else {
                        result = hasSourceFile(record);
                    }
                } else if (type.equals(StorageConstants.videoKey)) {
                    if (checkCache) {
                        result = hasVaultFile(record);
                    } else {
                        result = importRecord(record, context, userId);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Removes every occurrence of rootDir, not only a leading one.
     */
    private String toRelativePath(String path) {
        return path.replace(StoragePaths.rootDir, "");
    }

    private String toCachePath(String path) {
        return StoragePaths.cloudTempDir + path;
    }

    /**
     * For each type-4 album entry whose file exists, stages the video and inserts its record, then
     * stages and records its thumbnail if one exists. So each video yields one or two records.
     */
    public void importLocalVideos(Context context, int accountId, int userId, String userIdAsString) {
        // The staging copy of the thumbnails directory: rootDir in the hidden thumbnails path is
        // swapped for cloudTempDir, so it must exist before encryptRawForId writes into it.
        String cachePathPrefix = StoragePaths.hiddenVideoThumbnailsDir.replace(StoragePaths.rootDir, StoragePaths.cloudTempDir);
        PrivateNumberUtils.ensureDirectory(cachePathPrefix);
        ArrayList<CloudMsgBlock> allCMBs = AlbumDataDb.getVideoAlbums("4", 0, userIdAsString);
        if (allCMBs != null && !allCMBs.isEmpty()) {
            LocalCryptoManager cryptoManager = new LocalCryptoManager();
            for (CloudMsgBlock cmb : allCMBs) {
                BackupContent content = new BackupContent();
                content.groupType = userId;
                content.type = 2;
                content.flag = cmb.flag;
                // Entries without a path or without a file on disk are skipped before anything is
                // staged or inserted.
                if (StringUtil.isEmpty(cmb.tag)) {
                    continue;
                }

                File videoFile = new File(cmb.tag);
                if (videoFile.exists() == false) {
                    continue;
                }

                // Size is the length of the unencrypted source file.
                content.size = videoFile.length();
                String videoRelativePath = cmb.tag.replace(StoragePaths.rootDir, "");
                String videoCachePath = StoragePaths.cloudTempDir + videoRelativePath;
                // -1 skips the item entirely, so neither the video nor its thumbnail gets a
                // record. On 0 the source is copied unchanged. Any other value keeps what
                // encryptVideoForId wrote.
                int rv = cryptoManager.encryptVideoForId(cmb.tag, videoCachePath, cmb.title, cmb.level);
                if (rv == -1) {
                    continue;
                }

                if (rv == 0) {
                    PrivateNumberUtils.copyFile(cmb.tag, videoCachePath);
                }

                // Stored relative to rootDir, so restoreFile can rebuild both the target (rootDir
                // + fileName) and the default staging path (cloudTempDir + fileName).
                content.fileName = cmb.tag.replace(StoragePaths.rootDir, "");
                // The name is unwrapped with cmb.level. Because cmb.level is also stored as
                // authorId, restoreFile re-wraps it with the same id.
                String albumName = cryptoManager.unwrapStringForId(cmb.value, cmb.level);
                String videoTime = cmb.label;
                String videoFormate = cmb.title;

                String videoFileName = videoFile.getName();

                String thumbPath = StoragePaths.hiddenVideoThumbnailsDir + videoFileName;
                File thumb = new File(thumbPath);
                // Thumbnail path with hiddenVideoDir removed; it becomes the thumbnail record's
                // file and the three thumb keys in the album JSON.
                String dataFileName = thumbPath.replace(StoragePaths.hiddenVideoDir, "");

                content.file = videoFileName;
                // resolveVideoPath later reads the name part of this value.
                content.mimeType = StoragePaths.videoDir + videoFileName;
                // msgType is passed as the default-album flag (1 means true), and cmb.level is
                // passed as the authorId used later for decryption.
                content.encryptKey = buildAlbumJson(albumName, cmb.msgType, cmb.level, dataFileName, videoTime, videoFormate);
                long time = System.currentTimeMillis();
                content.timestamp = time;

                content.state = 0;

                BackupContentDao.insert(context, content);


                // video thumb

                BackupContent thumbContent = new BackupContent();
                thumbContent.groupType = userId;
                thumbContent.type = 2;
                thumbContent.flag = cmb.flag;
                // The video record is already inserted at this point, so a missing thumbnail
                // leaves the video recorded without a thumbnail record.
                if (thumb.exists() == false) {
                    continue;
                }
                thumbContent.size = thumb.length();
                String relativePath = toRelativePath(thumbPath);
                String thumbCachePath = toCachePath(relativePath);
                // Same return-code handling as for the video, using the raw variant.
                rv = cryptoManager.encryptRawForId(thumbPath, thumbCachePath, cmb.level);
                if (rv == -1) {
                    continue;
                }

                if (rv == 0) {
                    PrivateNumberUtils.copyFile(thumbPath, thumbCachePath);
                }

                thumbContent.fileName = thumbPath.replace(StoragePaths.rootDir, "");
                thumbContent.file = dataFileName;
                thumbContent.mimeType = StoragePaths.videoDir + dataFileName;
                // The "video" key lets resolveVideoPath rebuild this thumbnail's hidden path from
                // the video name.
                thumbContent.encryptKey = buildVideoJson(cmb.level, videoFileName);
                thumbContent.timestamp = System.currentTimeMillis();
                thumbContent.state = 0;

                BackupContentDao.insert(context, thumbContent);
            }
        }
    }

    /**
     * Restores one staged file under rootDir. sizeSmall records are decrypted in place. Video
     * records first get their album found or created; if album data for the URL already exists,
     * only its album id is corrected. The staged copy is deleted only at the end.
     */
    public void restoreFile(Context context, String userIdAsString, String accountIdAsString,
                              BackupContent record, boolean onlyCheckCache) {
        File dir = new File(StoragePaths.hiddenVideoThumbnailsDir);
        if (dir.exists() == false) {
            dir.mkdirs();
        }

        String json = record.encryptKey;
        if (StringUtil.isEmpty(json)) {
            return;
        }

        // Defaults to the staging layout written by importLocalVideos.
        if (StringUtil.isEmpty(record.cachePath)) {
            record.cachePath = StoragePaths.cloudTempDir + record.fileName;
        }
        LocalCryptoManager cryptoManager = new LocalCryptoManager();

        String filePath = StoragePaths.rootDir + record.fileName;
        // Canonical containment check before any directory is created or file written.
        // record.fileName comes from the backup record, so a value such as "../x" could otherwise
        // resolve outside appRootDir.
        if (!isInsideDir(StoragePaths.rootDir, filePath)) {
            Logger.warn(TAG, "video path outside app directory:" + record.fileName);
            return;
        }
        // The parent directory is created only after the containment check has passed.
        PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(filePath));
        File videoFile = new File(record.cachePath);
        try {
            JSONObject info = new JSONObject(json);
            String type = info.getString("type");

            if (type.equals(StorageConstants.sizeSmall)) {
                // Only the sizeSmall branch checks for the staged file up front.
                if (videoFile.exists() == false) {
                    Logger.warn(TAG, "videp not exist:" + record.cachePath);
                    return;
                }
                String videoName = PrivateNumberUtils.getFileName(record.fileName);

                int id = info.getInt("authorId");

                // For names without ".dat", the target is rebuilt from the parent of filePath and
                // the name part of record.fileName. The containment check is repeated on the
                // rebuilt path.
                if (!record.file.contains(".dat")) {
                    String parentDir = PrivateNumberUtils.getParentPath(filePath);
                    filePath = parentDir + File.separator + videoName;
                    if (!isInsideDir(StoragePaths.rootDir, filePath)) {
                        Logger.warn(TAG, "video path outside app directory:" + record.fileName);
                        return;
                    }
                }
                // -1 aborts and keeps the staged copy; 0 copies the staged file unchanged.
                int rv = cryptoManager.decryptRawForId(record.cachePath, filePath, id);
                if (rv == -1) {
                    return;
                }
                if (rv == 0) {
                    PrivateNumberUtils.copyFile(record.cachePath, filePath);
                }
            } else if (type.equals(StorageConstants.videoKey)) {
                // defaultFlag and videoFormate are optional, defaulting to false and "mp4". A
                // missing authorId, videoTime or albumName throws into the outer catch, which
                // returns without deleting anything.
                int albumType = Integer.parseInt("4");
                int authorId = info.getInt("authorId");
                boolean isDefaultAlbum = false;
                try {
                    isDefaultAlbum = info.getBoolean("defaultFlag");
                } catch (Exception ex) {
                }
                String videoName = info.getString("videoTime");
                String videoUrl = "mp4";
                try {
                    videoUrl = info.getString("videoFormate");
                } catch (Exception ex) {
                }
                String albumName = info.getString("albumName");

                // authorId 0 returns before any album or file is written.
                if (authorId == 0) {
                    return;
                }

                Album album = new Album();
                album.albumType = albumType;
                album.authorityId = authorId;
                if (isDefaultAlbum) {
                    album.defaultFlag = 1;
                    LocalCrypto localCrypto = new LocalCrypto();
                    String name = localCrypto.encryptText("Default Video Album", authorId);
                    album.albumName = name;
                } else {
                    String rewrappedName = cryptoManager.rewrapStringForId(albumName, authorId);
                    album.albumName = rewrappedName;
                    album.defaultFlag = 0;
                }
                Logger.debug(TAG, "check album name:" + albumName + ", defaultFlag:" + isDefaultAlbum + ", album.albumName:" + album.albumName);

                int remoteId = AlbumDb.findAlbumIdByName(album,
                        context, userIdAsString);
                // When no album matches, a new one is inserted and its id is used for the album
                // data.
                if (remoteId <= 0) {
                    remoteId = AlbumDb.insertAlbum(album, context, userIdAsString);
                }

                // check has not AlbumData
                String mediumThumbPath = StoragePaths.rootDir + record.fileName;
                AlbumData albumData = new AlbumData();
                albumData.type = remoteId;
                albumData.thumbnail = mediumThumbPath;
                albumData.count = 0;
                albumData.position = 4;
                albumData.flags = 0;
                albumData.visible = authorId;
                albumData.order = 1;
                albumData.name = videoName;
                albumData.url = videoUrl;

                // A non-zero id means the video is already known. If it sits in a different album,
                // it is moved to remoteId. Either way the method returns without decrypting and
                // without deleting the staged copy.
                int newRemoteId = AlbumDataDb.getAlbumIdByVideoUrl(albumData, context, userIdAsString);
                if (newRemoteId != 0) {
                    if (newRemoteId != remoteId) {
                        AlbumDataDb.updateVideoAlbumId(albumData, remoteId, userIdAsString);
                    }
                    return;
                }

                // store video
                int rv = cryptoManager.decryptFileForId(record.cachePath, filePath, authorId);
                if (rv == -1) {
                    return;
                }
                if (rv == 0) {
                    PrivateNumberUtils.copyFile(record.cachePath, filePath);
                }

                Logger.debug(TAG, "check has albumData  : " + false);
                // On a false result the insert is attempted once more, and the second result is
                // not checked.
                boolean result = AlbumDataDb.insertAlbumData(albumData, context, userIdAsString);
                Logger.debug(TAG, "save albumData result : " + result);
                if (result == false) {
                    AlbumDataDb.insertAlbumData(albumData, context, userIdAsString);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // Reached only after a successful restore. A caught exception and the early returns
        // above skip this, leaving the cached copy in place.
        videoFile.delete();
    }

    /**
     * Writes the video descriptor read by importRecord and restoreFile. Only isDefaultAlbum == 1
     * yields defaultFlag true. All three thumb keys hold the same dataFileName. The type is
     * videoKey, which routes the record to the video branches.
     */
    public static String buildAlbumJson(String albumName, int isDefaultAlbum, int id,
                                        String dataFileName, String videoName, String videoUrl) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authorId", id);
            if (isDefaultAlbum == 1)
                jsonObject.put("defaultFlag", true);
            else
                jsonObject.put("defaultFlag", false);
            jsonObject.put("albumName", albumName);
            jsonObject.put("largeThumb", dataFileName);
            jsonObject.put("mediumThumb", dataFileName);
            jsonObject.put("smallThumb", dataFileName);
            jsonObject.put("type", StorageConstants.videoKey);
            jsonObject.put("videoTime", videoName);
            jsonObject.put("videoFormate", videoUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Writes the thumbnail descriptor: type sizeSmall, the authorId used for decryption, and the
     * video file name that resolveVideoPath reads under "video".
     */
    public static String buildVideoJson(int id, String videoName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", StorageConstants.sizeSmall);
            jsonObject.put("authorId", id);
            jsonObject.put("video", videoName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
