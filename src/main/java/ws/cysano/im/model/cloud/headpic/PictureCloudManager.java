/*
 * Backs up hidden album pictures and their medium and small thumbnails through the cloud temp
 * folder, and restores them into the album database. uploadPictures walks the album image list,
 * writes each picture and its thumbnails under cloudTempDir and inserts a group-1 backup record
 * for each one it processes. Each record carries JSON metadata whose "type" is sizeBig, sizeMedium
 * or sizeSmall. checkEntryExists and restoreFile read that metadata back: thumbnails map to files
 * through getCloudFileNameByLocalContent, while full pictures are tied to an album rebuilt from
 * authorId, defaultFlag and albumName. removeOrphanEntries drops group-1 records whose files are
 * gone from the hidden image folder.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.database2.AlbumDataDb;
import ws.cysano.im.database2.AlbumDb;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.block.LocalMsgBlock;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class PictureCloudManager {
    public static String TAG = "PictureCloudManager";

    public static FilenameFilter getDatFilter() {
	return new FilenameFilter() {
	    @Override
	    public boolean accept(File dir, String filename) {
		boolean filterResult = false;
		try {
		    // The test is case-sensitive: "p.dat" passes, but "p.DAT" and "p.dat.tmp" do not.
		    if (filename.endsWith(".dat")) {
			filterResult = true;
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return filterResult;
	    }
	};
    }

    public boolean removeOrphanEntries(Context context) {
	File hiddenFiles = new File(StoragePaths.hiddenImagesDir);
	ArrayList<String> fileNames = new ArrayList<String>();
	File mediumThumbFile = null;
	File smallThumbFile = null;
	if (hiddenFiles.exists()) {
	    // Collects names relative to hiddenImagesDir: each .dat picture, plus its medium and small
	    // thumbnail paths when those files exist on disk.
	    File[] files = hiddenFiles.listFiles(getDatFilter());
	    if (files != null && files.length > 0) {
		for (File file : files) {
		    String fileNameInDB = file.getName();
		    fileNames.add(fileNameInDB);
		    // Thumbnail names carry their folder relative to hiddenImagesDir, so they compare
		    // directly with the stripped record names below.
		    String deletePath = getMediumThumbnailFileName(fileNameInDB);
		    mediumThumbFile = new File(StoragePaths.hiddenImagesDir + deletePath);
		    if (mediumThumbFile != null && mediumThumbFile.exists()) {
			fileNames.add(deletePath);
		    }
		    deletePath = getSmallThumbnailFileName(fileNameInDB);
		    smallThumbFile = new File(StoragePaths.hiddenImagesDir + deletePath);
		    if (smallThumbFile != null && smallThumbFile.exists()) {
			fileNames.add(deletePath);
		    }
		}
	    }
	}
	ArrayList<BackupContent> list = BackupContentDao
		.getListByGroup(context, 1);
	// With no group-1 records the method returns true; otherwise it returns false after pruning.
	if (list == null) {
	    return true;
	}
	if (list.isEmpty()) {
	    return true;
	}
	for (BackupContent localItem : list) {
	    String fileName = localItem.fileName;
	    String fileNameInDB = localItem.fileName;
	    // Stripping "images/hidden/" puts the stored name in the same relative form as fileNames.
	    // A record whose stripped name is missing is removed by its unstripped name.
	    fileNameInDB = fileNameInDB.replace("images/hidden/", "");
	    if (!fileNames.contains(fileNameInDB)) {
		BackupContentDao.removeByNameAndGroup(context, fileName, 1);
	    }
	}
	return false;
    }

    private boolean CheckCloudFile(BackupContent localItem) {
	boolean blocalIsExist = false;
	// Maps the record to its local hidden-folder path and tests whether that file exists.
	String cloudFileName = getCloudFileNameByLocalContent(localItem);
	blocalIsExist = PrivateNumberUtils.fileExists(cloudFileName);
	return blocalIsExist;
    }

    private boolean RestoreCloudFile(BackupContent cloudContent, Context context,
	    String userId) {
	String metaJson = cloudContent.encryptKey;
	// Reports whether a record is already present locally and writes no file. A record with no
	// metadata counts as absent.
	if (StringUtil.isEmpty(metaJson)) {
	    return false;
	}
	try {
	    JSONObject jsonObject = new JSONObject(metaJson);
	    String typeString = jsonObject.getString("type");
	    if (typeString.equals(StorageConstants.sizeBig)) {
		// full-size pictures are checked against the album records below
	    } else if (typeString.equals(StorageConstants.sizeMedium)) {
		String fileName = getCloudFileNameByLocalContent(cloudContent);
		File smallThumb = new File(fileName);
		return smallThumb.exists();
	    } else if (typeString.equals(StorageConstants.sizeSmall)) {
		String fileName = getCloudFileNameByLocalContent(cloudContent);
		File smallThumb = new File(fileName);
		return smallThumb.exists();
	    }
	    // Any type other than sizeMedium or sizeSmall, including sizeBig, reaches the album check
	    // below.
	    boolean restoreResult = false;
	    int authorId = jsonObject.getInt("authorId");
	    boolean isDefaultAlbum = jsonObject.getBoolean("defaultFlag");
	    String albumName = jsonObject.getString("albumName");
	    // An authorId of 0 gives false. A missing key throws JSONException, which the catch also
	    // turns into false.
	    if (authorId == 0) {
		return false;
	    }
	    LocalCryptoManager localCryptoManager = new LocalCryptoManager();
	    Album album = new Album();
	    // The album key is built the same way as in restoreFile, so the lookup finds the album
	    // that restoreFile would create. The default album uses the encrypted text "Default
	    // Album"; other albums rewrap, for the author, the name that uploadPictures stored after
	    // unwrapping.
	    album.albumType = Integer.parseInt("1");
	    album.defaultFlag = 0;
	    album.authorityId = authorId;
	    if (isDefaultAlbum) {
		album.defaultFlag = 1;
		LocalCrypto localCrypto = new LocalCrypto();
		album.albumName = localCrypto.encryptText("Default Album", authorId);
	    } else {
		album.defaultFlag = 0;
		album.albumName = localCryptoManager.rewrapStringForId(albumName,
			authorId);
	    }
	    int albumID = AlbumDb.getAlbumOrderId(album, context, userId);
	    // Only a positive album id leads to the image-record check, keyed by the local path from
	    // getCloudFileNameByLocalContent; otherwise the result stays false.
	    if (albumID > 0) {
		String enc_url = getCloudFileNameByLocalContent(cloudContent);
		AlbumData imgData = new AlbumData();
		imgData.type = albumID;
		imgData.title = enc_url;
		imgData.order = 0;
		imgData.state = 1;
		imgData.flags = 0;
		imgData.visible = authorId;
		restoreResult = AlbumDataDb
			.hasImageRecord(imgData, context, userId);
	    }
	    return restoreResult;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return false;
    }

    private boolean CheckLocalCloudFile(BackupContent localItem) {
	// Takes the record's path relative to rootDir and re-roots it under cloudTempDir.
	String cloudPath = getCloudFileNameByLocalContent(localItem).replace(
		StoragePaths.rootDir, "");
	return PrivateNumberUtils.fileExists(StoragePaths.cloudTempDir + cloudPath);
    }

    public boolean checkEntryExists(Context context, String userID,
	    BackupContent localItem, boolean isLocalFile) {
	boolean blocalIsExist = false;
	String metaJson = localItem.encryptKey;
	if (StringUtil.isEmpty(metaJson)) {
	    // A record without metadata is reported as present.
	    return true;
	}
	try {
	    JSONObject jsonObject = new JSONObject(metaJson);
	    String typeString = jsonObject.getString("type");
	    // For full pictures, isLocalFile chooses between the temp copy and the album-record check.
	    // For thumbnails, only names containing ".dat" honour isLocalFile; others are always
	    // checked in the hidden folder. Unknown types and parse errors give false.
	    if (typeString.equals(StorageConstants.sizeBig)) {
		if (isLocalFile) {
		    blocalIsExist = CheckLocalCloudFile(localItem);
		} else {
		    blocalIsExist = RestoreCloudFile(localItem, context, userID);
		}
	    } else if (typeString.equals(StorageConstants.sizeMedium)) {
		if (localItem.fileName.contains(".dat")) {
		    if (isLocalFile) {
			blocalIsExist = CheckLocalCloudFile(localItem);
		    } else {
			blocalIsExist = CheckCloudFile(localItem);
		    }
		} else {
		    blocalIsExist = CheckCloudFile(localItem);
		}
	    } else if (typeString.equals(StorageConstants.sizeSmall)) {
		if (localItem.fileName.contains(".dat")) {
		    if (isLocalFile) {
			blocalIsExist = CheckLocalCloudFile(localItem);
		    } else {
			blocalIsExist = CheckCloudFile(localItem);
		    }
		} else {
		    blocalIsExist = CheckCloudFile(localItem);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return blocalIsExist;
    }

    public void uploadPictures(Context context, int typeBlock, int btype,
	    String userID) {
	// The thumbnail subfolder under cloudTempDir is created up front, because thumbnail copies are
	// written there.
	PrivateNumberUtils.ensureDirectory(StoragePaths.hiddenThumbnailsDir.replace(
		StoragePaths.rootDir, StoragePaths.cloudTempDir));
	ArrayList<LocalMsgBlock> msgModels = AlbumDataDb.getImageAlbums("1", 0,
		userID);
	if (null != msgModels && !msgModels.isEmpty()) {
	    LocalCryptoManager localCryptoManager = new LocalCryptoManager();
	    for (LocalMsgBlock msgModel : msgModels) {
		BackupContent fileItem = new BackupContent();
		fileItem.groupType = btype;
		fileItem.type = 1;
		// The block's level is used as the owner id and as the key id for the picture and both
		// thumbnails.
		int userId = msgModel.level;
		fileItem.ownerId = userId;
		if (!StringUtil.isEmpty(msgModel.tag)) {
		    File file = new File(msgModel.tag);
		    if (file.exists()) {
			fileItem.size = file.length();
			// Maps the source path to the same relative path under cloudTempDir.
			String destPath = stripBasePath(msgModel.tag);
			destPath = withRootPath(destPath);
			int result = localCryptoManager.encryptFileForId(
				msgModel.tag, destPath, msgModel.level);
			// A result of -1 skips this picture and its thumbnails. A result of 0 copies the
			// source unchanged. For any result other than -1, the record is inserted.
			if (-1 == result) {
			    continue;
			}
			if (0 == result) {
			    PrivateNumberUtils.copyFile(msgModel.tag, destPath);
			}
			// fileName is relative to rootDir, and mimeType is pictureDir plus the bare name. The
			// metadata keeps the unwrapped album name, so a restore can rewrap it for the author
			// id.
			fileItem.fileName = msgModel.tag.replace(StoragePaths.rootDir, "");
			String albumName = localCryptoManager.unwrapStringForId(
				msgModel.value, msgModel.level);
			int isDefaultAblum = msgModel.extra;
			String fileName = file.getName();
			fileItem.file = fileName;
			fileItem.mimeType = StorageConstants.pictureDir + fileName;
			fileItem.encryptKey = buildAlbumMetaJson(fileName, albumName,
				isDefaultAblum, msgModel.level);
			fileItem.updateTime = System.currentTimeMillis();
			fileItem.state = 0;
			BackupContentDao.insert(context, fileItem);
			fileItem = new BackupContent();
			fileItem.groupType = btype;
			fileItem.type = 1;
			fileItem.ownerId = userId;
			// The medium thumbnail is looked for at hiddenImagesDir plus its relative thumbnail
			// path. A -1 from decryptRawForId moves on to the next picture after the full-size
			// record has already been inserted, which also skips the small thumbnail.
			String thumbName = getMediumThumbnailFileName(fileName);
			String destFileName = StoragePaths.hiddenImagesDir + thumbName;
			file = new File(destFileName);
			if (file != null && file.exists()) {
			    fileItem.size = file.length();
			    destPath = stripBasePath(destFileName);
			    destPath = withRootPath(destPath);
			    result = localCryptoManager.decryptRawForId(
				    destFileName, destPath, msgModel.level);
			    if (-1 == result) {
				continue;
			    }
			    if (0 == result) {
				PrivateNumberUtils.copyFile(destFileName, destPath);
			    }
			    fileItem.fileName = destFileName.replace(
				    StoragePaths.rootDir, "");
			    fileItem.file = thumbName;
			    fileItem.mimeType = StorageConstants.pictureDir + thumbName;
			    fileItem.encryptKey = buildOriginalMetaJson(
				    StorageConstants.sizeMedium, msgModel.level,
				    fileName);
			    fileItem.updateTime = System.currentTimeMillis();
			    fileItem.state = 0;
			    BackupContentDao.insert(context, fileItem);
			    // the small thumbnail only follows a backed-up medium one
			    fileItem = new BackupContent();
			    fileItem.groupType = btype;
			    fileItem.type = 1;
			    fileItem.ownerId = userId;
			    // The small thumbnail uses the picture's bare name inside the thumbnail folder.
			    thumbName = getSmallThumbnailFileName(fileName);
			    destFileName = StoragePaths.hiddenImagesDir + thumbName;
			    file = new File(destFileName);
			    if (file != null && file.exists()) {
				fileItem.size = file.length();
				destPath = stripBasePath(destFileName);
				destPath = withRootPath(destPath);
				result = localCryptoManager.decryptRawForId(
					destFileName, destPath, msgModel.level);
				if (-1 == result) {
				    continue;
				}
				if (0 == result) {
				    PrivateNumberUtils.copyFile(destFileName, destPath);
				}
				fileItem.fileName = destFileName.replace(
					StoragePaths.rootDir, "");
				fileItem.file = thumbName;
				fileItem.mimeType = StorageConstants.pictureDir + thumbName;
				fileItem.encryptKey = buildOriginalMetaJson(
					StorageConstants.sizeSmall, msgModel.level,
					fileName);
				fileItem.updateTime = System.currentTimeMillis();
				fileItem.state = 0;
				BackupContentDao.insert(context, fileItem);
			    }
			}
		    }
		}
	    }
	}
    }

    public void restoreFile(Context context, String userID, String loginId,
	    BackupContent remoteItem, boolean isLocalFile) {
	// The thumbnail folder is created before anything else, even when the record turns out to have
	// no metadata.
	File hiddenFiles = new File(StoragePaths.hiddenThumbnailsDir);
	if (!hiddenFiles.exists()) {
	    hiddenFiles.mkdirs();
	}
	String metaJson = remoteItem.encryptKey;
	if (StringUtil.isEmpty(metaJson)) {
	    return;
	}
	if (StringUtil.isEmpty(remoteItem.tempPath)) {
	    // A record without tempPath is taken to have been downloaded to cloudTempDir under its
	    // relative name.
	    remoteItem.tempPath = StoragePaths.cloudTempDir + remoteItem.fileName;
	}
	String srcePath = StoragePaths.rootDir + remoteItem.fileName;
	// The destination is under rootDir; a name that resolves outside rootDir is rejected before
	// anything is written.
	if (!isWithinDir(StoragePaths.rootDir, srcePath)) {
	    return;
	}
	PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(srcePath));
	LocalCryptoManager localCryptoManager = new LocalCryptoManager();
	File tmpFile = new File(remoteItem.tempPath);
	try {
	    JSONObject jsonObject = new JSONObject(metaJson);
	    String typeString = jsonObject.getString("type");
	    if (typeString.equals(StorageConstants.sizeBig)) {
		int authorId = jsonObject.getInt("authorId");
		boolean isDefaultAlbum = jsonObject.getBoolean("defaultFlag");
		String albumName = jsonObject.getString("albumName");
		// A full picture with authorId 0 is not restored.
		if (authorId == 0) {
		    return;
		}
		Album album = new Album();
		album.albumType = Integer.parseInt("1");
		album.defaultFlag = 0;
		album.authorityId = authorId;
		if (isDefaultAlbum) {
		    album.defaultFlag = 1;
		    LocalCrypto localCrypto = new LocalCrypto();
		    album.albumName = localCrypto
			    .encryptText("Default Album", authorId);
		} else {
		    album.defaultFlag = 0;
		    album.albumName = localCryptoManager.rewrapStringForId(albumName,
			    authorId);
		}
		// Looks up the album by the rebuilt key and inserts it when no positive id comes back.
		int albumID = AlbumDb.getAlbumOrderId(album, context, userID);
		if (albumID <= 0) {
		    albumID = AlbumDb.insertAlbum(album, context, userID);
		}

		AlbumData imgData = new AlbumData();
		imgData.type = albumID;
		imgData.title = StoragePaths.rootDir + remoteItem.fileName;
		imgData.order = 0;
		imgData.state = 1;
		imgData.flags = 0;
		imgData.visible = authorId;
		int img_albumID = AlbumDataDb.getAlbumIdByImageUrl(imgData,
			context, userID);
		// If the image path is already linked to an album, the link is only re-pointed when that
		// album differs from albumID, and no file is written.
		if (img_albumID != 0) {
		    if (img_albumID != albumID) {
			AlbumDataDb.updateImageAlbumId(imgData, albumID, userID);
		    }
		    return;
		}
		int result = localCryptoManager.encryptFile(remoteItem.tempPath,
			srcePath, (authorId + ""));
		// A result of -1 stops before any album data is added. A result of 0 copies the temp file
		// unchanged.
		if (-1 == result) {
		    return;
		}
		if (0 == result) {
		    PrivateNumberUtils.copyFile(remoteItem.tempPath, srcePath);
		}
		Logger.debug("PictureCloudManager", "check has albumData : false");
		boolean imgInsSuccess = AlbumDataDb.insertAlbumData(
			imgData, context, userID);
		Logger.debug("PictureCloudManager", "deal restore -> save pic : " + imgInsSuccess);
		// If the first insert fails, it is tried once more.
		if (!imgInsSuccess) {
		    imgInsSuccess = AlbumDataDb.insertAlbumData(imgData,
			    context, userID);
		}
	    } else if (typeString.equals(StorageConstants.sizeMedium)) {
		int authorId = jsonObject.getInt("authorId");
		String fName = PrivateNumberUtils.getFileName(remoteItem.fileName);
		// A thumbnail whose recorded file name lacks ".dat" is written beside srcePath, under the
		// name getFileName extracts from fileName.
		if (!remoteItem.file.contains(".dat")) {
		    srcePath = PrivateNumberUtils.getParentPath(srcePath)
			    + File.separator + fName;
		}
		// Thumbnails are written with encryptRaw for the author, and a result of 0 copies the temp
		// file unchanged. No album records are touched for thumbnails.
		int result = localCryptoManager.encryptRaw(remoteItem.tempPath, srcePath,
			(authorId + ""));
		if (0 == result) {
		    PrivateNumberUtils.copyFile(remoteItem.tempPath, srcePath);
		}
	    } else if (typeString.equals(StorageConstants.sizeSmall)) {
		int authorId = jsonObject.getInt("authorId");
		String fName = PrivateNumberUtils.getFileName(remoteItem.fileName);
		if (!remoteItem.file.contains(".dat")) {
		    srcePath = PrivateNumberUtils.getParentPath(srcePath)
			    + File.separator + fName;
		}
		int result = localCryptoManager.encryptRaw(remoteItem.tempPath, srcePath,
			(authorId + ""));
		if (0 == result) {
		    PrivateNumberUtils.copyFile(remoteItem.tempPath, srcePath);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// The temp file is deleted after the type branches, including when JSON parsing throws.
	tmpFile.delete();
    }

    public String buildOriginalMetaJson(String tag, int authorId,
	    String originalName) {
	JSONObject pictureMeta = new JSONObject();
	try {
	    // "original" stores the full picture's file name, which getCloudFileNameByLocalContent
	    // reads to rebuild the medium and small thumbnail paths.
	    pictureMeta.put("type", tag);
	    pictureMeta.put("authorId", authorId);
	    pictureMeta.put("original", originalName);
	} catch (Exception e) {
	    e.printStackTrace();
	    Logger.error("getPicMetaJsonAction", e.getMessage());
	}
	return pictureMeta.toString();
    }

    public String buildAlbumMetaJson(String fileName, String albumName,
	    int albumTag, int userId) {
	JSONObject pictureMeta = new JSONObject();
	try {
	    pictureMeta.put("authorId", userId);
	    // defaultFlag is true only when albumTag is exactly 1, matching the check that
	    // isDefaultAlbum makes on restore.
	    if (albumTag == 1) {
		pictureMeta.put("defaultFlag", true);
	    } else {
		pictureMeta.put("defaultFlag", false);
	    }
	    pictureMeta.put("albumName", albumName);
	    pictureMeta.put("type", StorageConstants.sizeBig);
	    pictureMeta.put("mediumThumb",
		    getMediumThumbnailFileName(fileName));
	    pictureMeta
		    .put("smallThumb", getSmallThumbnailFileName(fileName));
	} catch (Exception e) {
	    e.printStackTrace();
	    Logger.error("getPicMetaJsonAction", e.getMessage());
	}
	return pictureMeta.toString();
    }

    private String stripBasePath(String name) {
	String cloudName = "";
	cloudName = name;
	// Together with withRootPath, this moves a local path into the cloud temp tree: with rootDir R
	// and cloudTempDir T, R + "images/a.dat" becomes T + "images/a.dat".
	cloudName = cloudName.replace(StoragePaths.rootDir, "");
	return cloudName;
    }

    private String withRootPath(String cloudName) {
	return StoragePaths.cloudTempDir + cloudName;
    }

    private static boolean isWithinDir(String baseDir, String path) {
	try {
	    // Same containment rule as in PasswordPicCloudManager: canonical paths, with a trailing
	    // separator on the base.
	    String base = new File(baseDir).getCanonicalPath();
	    String target = new File(path).getCanonicalPath();
	    String prefix = base.endsWith(File.separator) ? base : base
		    + File.separator;
	    return target.equals(base) || target.startsWith(prefix);
	} catch (IOException e) {
	    return false;
	}
    }

    private String getMediumThumbnailFileName(String rawName) {
	// The name is cut at its first dot, so "p.dat" gives "p_2.dat" and "a.b.dat" gives "a_2.dat".
	// A name with no dot makes substring throw.
	String mediumFileName = rawName.substring(0, rawName.indexOf("."))
		+ "_2.dat";
	mediumFileName = StoragePaths.hiddenThumbnailsDir + mediumFileName;
	// Removing hiddenImagesDir leaves the thumbnail path relative to the hidden image folder when
	// the thumbnail folder lies inside it.
	mediumFileName = mediumFileName.replace(StoragePaths.hiddenImagesDir, "");
	return mediumFileName;
    }

    private String getSmallThumbnailFileName(String rawName) {
	String smallFileName = StoragePaths.hiddenThumbnailsDir + rawName;
	smallFileName = smallFileName.replace(StoragePaths.hiddenImagesDir, "");
	return smallFileName;
    }

    public static String getCloudFileNameByLocalContent(
	    BackupContent localContent) {

	String cloudFileName = "";
	String fileName = PrivateNumberUtils.getFileName(localContent.mimeType);
	// Strips "thumbnails/", every "_2" and ".dat" from the name; for example, "p1_2.dat" becomes
	// "p1".
	fileName = fileName.replace("thumbnails/", "");
	fileName = fileName.replace("_2", "");
	fileName = fileName.replace(".dat", "");
	String metaJson = localContent.encryptKey;
	try {
	    JSONObject jsonObject = new JSONObject(metaJson);
	    // Names that pass the timestamp check map straight to hiddenImagesDir plus the record's
	    // file field, without reading the type.
	    if (BackupUtils.isValidTimestamp(fileName)) {
		cloudFileName = StoragePaths.hiddenImagesDir + localContent.file;
	    } else {
		String typeString = jsonObject.getString("type");
		if (typeString.equals(StorageConstants.sizeBig)) {
		    // A full picture maps to hiddenImagesDir plus the name without ".original", plus
		    // ".dat". The thumbnail types instead start from the "original" metadata value and add
		    // "_2.dat" (medium) or ".dat" (small) in the thumbnail folder.
		    fileName = fileName.replace(".original", "");
		    cloudFileName = StoragePaths.hiddenImagesDir + fileName + ".dat";
		} else if (typeString.equals(StorageConstants.sizeMedium)) {
		    fileName = jsonObject.getString("original");
		    fileName = fileName.replace(".original", "");
		    cloudFileName = StoragePaths.hiddenThumbnailsDir + fileName
			    + "_2.dat";
		} else if (typeString.equals(StorageConstants.sizeSmall)) {
		    fileName = jsonObject.getString("original");
		    fileName = fileName.replace(".original", "");
		    cloudFileName = StoragePaths.hiddenThumbnailsDir + fileName
			    + ".dat";
		}
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return cloudFileName;
    }

}
