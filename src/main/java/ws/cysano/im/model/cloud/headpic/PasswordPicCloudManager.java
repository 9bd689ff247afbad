/*
 * Mirrors the login (password) pictures into the cloud temp folder and keeps the group-6 backup
 * records in step with that folder. uploadLocalFiles decrypts each picture whose owner lookup
 * succeeds into cloudTempDir, then deletes records whose names it did not keep. importCloudFiles
 * walks the cloud temp copy and inserts or updates one record per non-empty file, with JSON
 * metadata from buildPicMetaJson. restoreFile runs the other way: it encrypts a downloaded temp
 * file back under rootDir for the authorId read from that metadata. Methods that branch on the
 * group act only for 6.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class PasswordPicCloudManager {
    public static String TAG = "PasswordPicCloudManager";

    private String getCloudRelativeFileName(File localFile) {
	// Removes every occurrence of cloudTempDir from the path, giving the relative name used as the
	// record key; for example, cloudTempDir + "images/x.png" gives "images/x.png".
	return localFile.getPath().replace(StoragePaths.cloudTempDir, "");
    }

    private String getExistsCloudFileName(File localFile) {
	return localFile.getName();
    }

    // group 6 holds the password pictures
    private String getCloudFileNameByRelativeName(int groupId, File localFile) {
	if (6 == groupId) {
	    return StorageConstants.pmDir + localFile.getName();
	}
	return "";
    }

    private String getLocalFileNameByCloudName(String cloudName) {
	// Local counterpart of getCloudRelativeFileName: restoreFile prefixes the stored relative name
	// with rootDir and then checks that the result still lies inside rootDir.
	return StoragePaths.rootDir + cloudName;
    }

    private static boolean isWithinDir(String baseDir, String path) {
	try {
	    // Canonical paths resolve ".." segments, so a stored name such as "../x" resolves outside
	    // baseDir and is rejected, even though the raw string starts with baseDir.
	    String base = new File(baseDir).getCanonicalPath();
	    String target = new File(path).getCanonicalPath();
	    // The trailing separator stops a sibling folder such as rootDir + "2" from passing as a
	    // plain string prefix. Any I/O error while resolving counts as outside.
	    String prefix = base.endsWith(File.separator) ? base : base
		    + File.separator;
	    return target.equals(base) || target.startsWith(prefix);
	} catch (IOException e) {
	    return false;
	}
    }

    public static String getCloudFileNameByLocalContent(
	    BackupContent localContent) {
	// Takes the text after the last "/" of mimeType, or the whole string when there is none; for
	// example, "a/b/pic.png" gives "pic.png".
	String fileName = localContent.mimeType.substring(localContent.mimeType
		.lastIndexOf("/") + 1);
	String picMeta = localContent.encryptKey;
	int authorId = 0;
	try {
	    JSONObject jsonObject = new JSONObject(picMeta);
	    authorId = jsonObject.getInt("authorId");
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// For type 6 the login image folder is moved from rootDir to cloudTempDir and the name is
	// appended; any other type returns an empty string.
	if (6 == localContent.type) {
	    return StoragePaths.loginImagesDir.replace(
		    StoragePaths.rootDir, StoragePaths.cloudTempDir)
		    + fileName;
	}
	return "";
    }

    public boolean syncAll(Context context) {
	// Only group 6 is uploaded, and the method returns false whatever the upload did.
	uploadLocalFiles(context, 6);
	return false;
    }

    /**
     * Tests the login image folder under rootDir for the name taken from the record's mimeType.
     * Any exception is caught and reported as not present.
     */
    private boolean CheckCloudFile(BackupContent localItem) {
	boolean blocalIsExist = false;
	try {
	    String cloudPath = "";
	    String fileName = PrivateNumberUtils.getFileName(localItem.mimeType);
	    if (6 == localItem.type) {
		cloudPath = StoragePaths.loginImagesDir + fileName;
	    }
	    blocalIsExist = PrivateNumberUtils.fileExists(cloudPath);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return blocalIsExist;
    }

    /**
     * Looks in the cloud temp copy of the login image folder that CheckCloudFile uses.
     */
    private boolean CheckLocalCloudFile(BackupContent localItem) {
	boolean blocalIsExist = false;
	try {
	    String cloudPath = "";
	    String fileName = PrivateNumberUtils.getFileName(localItem.mimeType);
	    if (6 == localItem.type) {
		cloudPath = StoragePaths.loginImagesDir + fileName;
	    }
	    // Stripping rootDir leaves a relative path, so the same file can be looked up under
	    // cloudTempDir.
	    cloudPath = cloudPath.replace(StoragePaths.rootDir, "");
	    blocalIsExist = PrivateNumberUtils.fileExists(StoragePaths.cloudTempDir
		    + cloudPath);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return blocalIsExist;
    }

    public boolean checkEntryExists(Context context, String userID,
	    BackupContent localItem, boolean isLocalFile) {
	// True checks the cloud temp copy; false checks the live login folder.
	if (isLocalFile) {
	    return CheckLocalCloudFile(localItem);
	}
	return CheckCloudFile(localItem);
    }

    public void refreshPictures(Context context, int typeBlock, int btype,
	    String userID) {
	// Ignores typeBlock and imports group 6, passing btype through as the groupType of each
	// record.
	importCloudFiles(context, 6, btype);
    }

    public void restoreFile(Context context, String userID, String loginId,
	    BackupContent localItem, boolean isLocalFile) {
	String srcPath = getLocalFileNameByCloudName(localItem.fileName);
	if (!isWithinDir(StoragePaths.rootDir, srcPath)) {
	    return;
	}
	// Parent folders are created first, so the encrypt or copy below has a destination.
	PrivateNumberUtils.ensureDirectory(PrivateNumberUtils.getParentPath(srcPath));
	int authorId = 0;
	try {
	    // encryptKey holds the JSON from buildPicMetaJson. A missing or malformed authorId leaves
	    // 0, and 0 is then passed as the key id.
	    JSONObject jsonObject = new JSONObject(localItem.encryptKey);
	    authorId = jsonObject.getInt("authorId");
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// A record without tempPath is taken to have been downloaded to cloudTempDir under its
	// relative name.
	if (StringUtil.isEmpty(localItem.tempPath)) {
	    localItem.tempPath = StoragePaths.cloudTempDir + localItem.fileName;
	}
	LocalCryptoManager localCryptoManager = new LocalCryptoManager();
	// When encryptFile returns 0, the temp file is copied unchanged to srcPath; on any other
	// result nothing further is done here.
	int result = localCryptoManager.encryptFile(localItem.tempPath, srcPath,
		String.valueOf(authorId));
	if (0 == result) {
	    PrivateNumberUtils.copyFile(localItem.tempPath, srcPath);
	}
    }

    private void uploadLocalFiles(Context context, int typeBlock) {
	File tmpFile = null;
	if (6 == typeBlock) {
	    tmpFile = new File(StoragePaths.loginImagesDir);
	}
	ArrayList<String> backupFiles = new ArrayList<String>();
	if (null != tmpFile && tmpFile.exists()) {
	    File[] files = tmpFile.listFiles();
	    if (null != files && files.length > 0) {
		for (File file : files) {
		    LocalCryptoManager localCryptoManager = new LocalCryptoManager();
		    // The user id is looked up by the bare file name. A file with a negative id is skipped
		    // and left out of backupFiles, so its record is deleted below.
		    long userId = PasswordTableOperation.queryUserIdByData(
			    file.getName(), context);
		    if (userId >= 0) {
			// The mirror path is the file's path with rootDir removed, placed under cloudTempDir.
			String strPath = StoragePaths.cloudTempDir
				+ file.getPath().replace(
					StoragePaths.rootDir, "");
			File saveFile = new File(strPath);
			PrivateNumberUtils
				.ensureDirectory(saveFile.getParent());
			int result = localCryptoManager.decryptFile(
				file.getAbsolutePath(), strPath,
				String.valueOf(userId));
			// A result of 0 copies the raw file instead. The relative name is kept whatever the
			// result was.
			if (0 == result) {
			    PrivateNumberUtils.copyFile(
				    file.getAbsolutePath(), strPath);
			}
			backupFiles.add(getCloudRelativeFileName(saveFile));
		    }
		}
	    }
	}
	// An empty list clears the whole group through deleteByGroup; otherwise deleteExcept receives
	// the relative names kept above.
	if (0 == backupFiles.size()) {
	    BackupContentDao.deleteByGroup(context, typeBlock);
	} else {
	    BackupContentDao.deleteExcept(context, typeBlock, backupFiles);
	}
    }

    private void importCloudFiles(Context context, int fileTypeGroup,
	    int btype) {
	File tmpFile = null;
	if (6 == fileTypeGroup) {
	    tmpFile = new File(
		    StoragePaths.loginImagesDir.replace(
			    StoragePaths.rootDir, StoragePaths.cloudTempDir));
	}
	if (null != tmpFile && tmpFile.exists()) {
	    File[] files = tmpFile.listFiles();
	    if (null != files && files.length > 0) {
		for (File file : files) {
		    // Zero-length files are skipped, and so are files whose user lookup returns a negative
		    // id.
		    if (null != file && file.length() > 0) {
			String cloudName = getCloudRelativeFileName(file);
			String tmpDat = "";
			long userId = PasswordTableOperation.queryUserIdByData(
				file.getName(), context);
			if (userId >= 0) {
			    // Records are matched by group and relative name. An existing record is rewritten
			    // only when its stored file name differs; the rewrite resets state to 0 and
			    // refreshes the size, time and metadata.
			    BackupContent localItem = BackupContentDao
				    .getByGroupAndName(context, fileTypeGroup,
					    cloudName);
			    String existsFileName = getExistsCloudFileName(file);
			    if (null != localItem) {
				if (!localItem.file.equals(existsFileName)) {
				    localItem.groupType = btype;
				    localItem.type = fileTypeGroup;
				    localItem.size = file.length();
				    localItem.updateTime = System.currentTimeMillis();
				    localItem.file = existsFileName;
				    localItem.encryptKey = buildPicMetaJson(
					    fileTypeGroup, userId);
				    localItem.state = 0;
				    BackupContentDao.update(context, localItem,
					    localItem.id);
				}
			    } else {
				// A new record gets the relative name as fileName, the pmDir-based name as
				// mimeType, ownerId 0 and state 0.
				BackupContent fileItem = new BackupContent();
				fileItem.fileName = cloudName;
				tmpDat = getCloudFileNameByRelativeName(
					fileTypeGroup, file);
				fileItem.mimeType = tmpDat;
				fileItem.size = file.length();
				fileItem.state = 0;
				fileItem.remark = "";
				fileItem.type = fileTypeGroup;
				fileItem.encryptKey = buildPicMetaJson(fileTypeGroup,
					userId);
				fileItem.groupType = btype;
				fileItem.ownerId = 0;
				fileItem.updateTime = System.currentTimeMillis();
				fileItem.file = existsFileName;
				BackupContentDao.insert(context, fileItem);
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     * For group 6 and user 7, the object holds authorId 7 and type levelZero; other groups get
     * only authorId. Errors are logged and whatever was already built is returned.
     */
    public String buildPicMetaJson(int groupType, long userId) {
	JSONObject pictureMeta = new JSONObject();
	try {
	    pictureMeta.put("authorId", userId);
	    if (6 == groupType) {
		pictureMeta.put("type", StorageConstants.levelZero);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    Logger.error("getPicMetaJsonAction", e.getMessage());
	}
	return pictureMeta.toString();
    }

}
