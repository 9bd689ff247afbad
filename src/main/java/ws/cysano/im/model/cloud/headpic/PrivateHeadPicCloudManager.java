/*
 * Moves contact head pictures (type 9) between the hidden contact images folder and a mirror of it
 * under the cloud temp folder, and keeps BackupContent rows in step. syncHeadPics decrypts each
 * picture whose name is the MD5 of a contact id plus ".png" into the mirror, then prunes rows of
 * that type that are not in the collected list. resync scans the mirror and inserts or updates a
 * row per matched file, with a size-and-name key and JSON meta holding authorId. restoreFile goes
 * the other way, encrypting a file back under rootDir with the authorId read from that meta. Only
 * type 9 produces paths; other types give empty strings.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class PrivateHeadPicCloudManager {

	public static String		TAG	= "PrivateHeadPicCloudManager";

	/**
	 * Every occurrence of cloudTempDir is removed, so a file in the mirror yields its path
	 * relative to it. Rows are stored and looked up by this string.
	 */
	private String getRelativePath(File file) {
		return file.getPath().replace(StoragePaths.cloudTempDir, "");
	}

	/**
	 * Only .png paths get a key: the MD5 of name, "_" and length, so "ab.png" of 1024 bytes hashes
	 * "ab.png_1024". A change that keeps both name and size gives the same key. Other files get
	 * "".
	 */
	private String getFileCacheKey(File file) {
		String key = "";
		String cacheKey = getRelativePath(file);
		if (cacheKey.endsWith(".png")) {
			String keyval = file.getName() + "_" + file.length();
			Md5Hasher md5Hasher = new Md5Hasher();
			key = md5Hasher.md5ToString(keyval.getBytes());
		}
		return key;
	}

	private String getPrefixedFileName(int type, File file) {
		String temp = "";
		if (type == 9) {
			temp = StorageConstants.contactPath + file.getName();
		}
		return temp;
	}

	private String addCachePrefix(String fileName) {
		return StoragePaths.rootDir + fileName;//encrypted file.
	}

	/**
	 * The name is the text after the last "/" in mimeType, placed in the contact images folder
	 * rebased onto cloudTempDir. Bad meta JSON is printed and does not stop the path being built.
	 */
	public static String buildLocalPath(BackupContent bc) {
		int index = bc.mimeType.lastIndexOf("/");
		String temp = "";
		String name = bc.mimeType.substring(index + 1);

		// get user region id.
		String metaStr = bc.encryptKey;
		long regionId = 0;
		JSONObject meta;
		try {
			meta = new JSONObject(metaStr);
			regionId = meta.getInt("authorId");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (bc.type == 9) {
			temp = StoragePaths.hiddenContactImagesDir.replace(StoragePaths.rootDir, StoragePaths.cloudTempDir) + name;
		}
		return temp;
	}

	/**
	 * Returns false in every case, whatever collectCachedFiles did.
	 */
	public boolean syncHeadPics(Context context) {
		int type = 9;
		this.collectCachedFiles(context, type);
		return false;
	}

	/**
	 * Checks the app's own contact images folder, unlike isCachedOnDisk.
	 */
	private boolean isCached(BackupContent bc) {
		boolean isExist = false;
		try {
			String fileName = PrivateNumberUtils.getFileName(bc.mimeType);
			String temp = "";
			if (bc.type == 9) {
				temp = StoragePaths.hiddenContactImagesDir + fileName;
			}

			isExist = PrivateNumberUtils.fileExists(temp);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isExist;
	}

	// Looks in the cloud temp folder rather than the app folder
	private boolean isCachedOnDisk(BackupContent bc) {
		boolean isExist = false;
		try {
			String fileName = PrivateNumberUtils.getFileName(bc.mimeType);
			String temp = "";
			if (bc.type == 9) {
				temp = StoragePaths.hiddenContactImagesDir + fileName;
			}

			// rootDir is removed and cloudTempDir prefixed, the same layout collectCachedFiles
			// writes to.
			temp = temp.replace(StoragePaths.rootDir, "");
			isExist = PrivateNumberUtils.fileExists(StoragePaths.cloudTempDir + temp);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isExist;
	}

	public boolean checkCache(Context context, String depotNumber, BackupContent localBc, boolean findFromDisk) {
		return findFromDisk?isCachedOnDisk(localBc):isCached(localBc);
	}

	public void resync(Context context, int groupId, int state, String depotNumber) {
		// The type is fixed at 9, and state becomes groupType on rows that are written.
		syncFileRecords(context, 9, state);
	}

	public void restoreFile(Context context, String depotNumber, String owner, BackupContent bc, boolean needAif) {
		// The target is rootDir plus the row's relative fileName, and its parent folder is made
		// before encrypting.
		String encryptedFileName = addCachePrefix(bc.fileName);
		String path = PrivateNumberUtils.getParentPath(encryptedFileName);
		PrivateNumberUtils.ensureDirectory(path);

		// Stays 0 when encryptKey is missing or has no authorId, and that 0 becomes the key text.
		int regionId = 0;
		JSONObject meta;
		try {
			meta = new JSONObject(bc.encryptKey);
			regionId = meta.getInt("authorId");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// With no localPath, the source is taken from the mirror at cloudTempDir plus fileName.
		if (StringUtil.isEmpty(bc.localPath)) {
			bc.localPath = StoragePaths.cloudTempDir + bc.fileName;
		}
		LocalCryptoManager manager = new LocalCryptoManager();
		int result = manager.encryptFile(bc.localPath, encryptedFileName, String.valueOf(regionId));
		// When encryptFile returns 0, the plain file is copied to the same target instead.
		if (result == 0) {
			PrivateNumberUtils.copyFile(bc.localPath, encryptedFileName);
		}
	}

	// Decrypts the contacts' head pictures into the cloud temp folder and records their relative paths.
	private void collectCachedFiles(Context context, int type) {
		File sourceDir = null;
		if (type == 9) {
			sourceDir = new File(StoragePaths.hiddenContactImagesDir);
		}

		ArrayList<String> relativePathList = new ArrayList<String>();

		ContactList contactsList = null;
		contactsList = AppDataManager.peekInstance().getGroups();

		File source = null;
		Md5Hasher md5Hasher = new Md5Hasher();
		if (sourceDir != null && sourceDir.exists()) {
			File[] files = sourceDir.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					// -1 marks no matching contact. If several contacts match, the last one's
					// regionId wins.
					long regionId = -1;
					String sourceFileName = file.getName();
					for(Contact con : contactsList) {
						String targetFileName = md5Hasher.md5Hex(String.valueOf(con.contactId).getBytes()) + ".png";
						if (sourceFileName != null && sourceFileName.equals(targetFileName)) {
							regionId = con.regionId;
						}
					}
					// Files matching no contact are neither decrypted nor listed, so the pruning
					// below removes their rows.
					if (regionId >= 0) {
						String temp = file.getPath().replace(StoragePaths.rootDir, "");
						String target = StoragePaths.cloudTempDir + temp;
						source = new File(target);

						PrivateNumberUtils.ensureDirectory(source.getParent());

						LocalCryptoManager manager = new LocalCryptoManager();
						int result = manager.decryptFile(file.getAbsolutePath(), target, String.valueOf(regionId));
						// When decryptFile returns 0, the stored file is copied as is.
						if (result == 0) {
							PrivateNumberUtils.copyFile(file.getAbsolutePath(), target);
						}

						// attach file relative path to list
						if (sourceFileName.contains(".png")) {
							relativePathList.add(getRelativePath(source));
						}
					}
				}
			}
		}

		// clear file that is not attach to list.
		if (relativePathList.size() == 0) {
			// No collected pictures means every row of this type is deleted.
			BackupContentDao.deleteByGroup(context, type);
		} else {
			BackupContentDao.deleteExcept(context, type, relativePathList);
		}
	}

	private void syncFileRecords(Context context, int type, int state) {
		File sourceDir = null;
		if (type == 9) {
			sourceDir = new File(StoragePaths.hiddenContactImagesDir.replace(StoragePaths.rootDir, StoragePaths.cloudTempDir));
		}

		ContactList contactsList = null;
		contactsList = AppDataManager.peekInstance().getGroups();

		Md5Hasher md5Hasher = new Md5Hasher();
		if (sourceDir != null && sourceDir.exists()) {
			File[] files = sourceDir.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					// Empty files are skipped and get no row.
					if (file != null && file.length() > 0) {
						String dir = getRelativePath(file);
						long regionId = -1;
						for (Contact con: contactsList) {
							String sourceFileName = file.getName();
							String targetFileName =  md5Hasher.md5Hex(String.valueOf(con.contactId).getBytes()) + ".png";
							if ((sourceFileName != null && sourceFileName.equals(targetFileName))) {
								regionId = con.regionId;
							}
						}
						if (regionId >= 0) {
							BackupContent bc = BackupContentDao.getByGroupAndName(context, type, dir);
							String md5 = getFileCacheKey(file);
							if (bc != null) {
								// An existing row is rewritten only when the size-and-name key has
								// changed. Its fileName and mimeType stay as they were.
								if (!bc.blockKey.equals(md5)) {
									bc.groupType = state;
									bc.type = type;
									bc.size = file.length();
									bc.modifiedTime = System.currentTimeMillis();
									bc.blockKey = md5;
									bc.encryptKey = this.buildMetaJson(type, regionId);
									bc.state = 0;
									BackupContentDao.update(context, bc, bc.id);
								}
							} else {
								// New rows take the relative path as fileName, contactPath plus
								// the name as mimeType, and start with counter 0.
								BackupContent entity = new BackupContent();
								entity.fileName = dir;
								entity.mimeType = getPrefixedFileName(type, file);
								entity.size = file.length();
								entity.state = 0;
								entity.note = "";
								entity.type = type;
								entity.groupType = state;
								entity.modifiedTime = System.currentTimeMillis();
								entity.blockKey = md5;
								entity.encryptKey = this.buildMetaJson(type, regionId);
								entity.counter = 0;
								BackupContentDao.insert(context, entity);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For type 9 this gives {"authorId": regionId, "type": levelZero}. A put failure is logged,
	 * and whatever was added so far is returned. buildLocalPath and restoreFile read authorId back
	 * with getInt.
	 */
	public String buildMetaJson(int type, long regionId) {
		JSONObject meta = new JSONObject();

		try {
			meta.put("authorId", regionId);
			if (type == 9) {
				meta.put("type", StorageConstants.levelZero);
			}
		}catch (Exception e) {
			e.printStackTrace();
			Logger.error("getDatMetaJsonAction", e.getMessage());
		}
		return meta.toString();
	}
}
