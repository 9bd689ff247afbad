/*
 * Packs the database file from the cloud temp folder into one zip and records that zip as a
 * BackupContent row with type 7. An existing row found by group 7 and otherDbZipPath is updated,
 * and otherwise a row is inserted. A missing otherPath returns 0 before any work is done. In every
 * other case itemSourceFlag is returned, even when a step throws, because exceptions are only
 * printed. importFile backs up tables and deletes the database file after zipping.
 * importFileWithDatabase closes all databases, creates the SD card database, backs up all data and
 * keeps the database file.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.database.DatabaseBackupManager;
import ws.cysano.im.database.SdCardDbHelper;
import ws.cysano.im.database.SdcardDatabaseContext;
import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.ZipUtil;

public class CloudFileImporter {
	public static int importFile(Context context, String depotNumber,
			String otherPath, int imageType, int itemSourceFlag) {
		if (!new File(otherPath).exists()) {
			return 0;
		}

		int state = itemSourceFlag;
		try {
			// This runs before zipping, which reads the database file from cloudTempDir.
			DatabaseBackupManager.backupTables(context);

			String shortPath = StoragePaths.cloudTempDir.replace(StoragePaths.rootDir, "") + SdCardDbHelper.dbName;
			String fullPath = StoragePaths.cloudTempDir + StorageConstants.dbZipName; //The backup zip file
			String sourceFullPath = StoragePaths.cloudTempDir + SdCardDbHelper.dbName;//DB file
			File toZip = new File(fullPath);
			File source = new File(sourceFullPath);//file in ArrayList
			String toSync = StoragePaths.cloudTempDir + StorageConstants.dbZipName;//the backed up zip file

			//create Zip file
			List<File> sourceFileList = new ArrayList<File>();
			sourceFileList.add(source);
			ZipUtil.zipFiles(sourceFileList, toZip);

			//删除源地址
			source.delete();

			// An update keeps the row's id, type and pending value. Only an insert sets pending to
			// 0 and type to 7.
			BackupContent bc = BackupContentDao.getByGroupAndValue(context,
					7, StorageConstants.otherDbZipPath);
			if (bc != null) {
				bc.groupType = state;
				// Removing the cloudTempDir prefix from toSync leaves only the zip name, so a
				// folder "/sd/tmp/" with zip "db.zip" stores "db.zip".
				bc.fileName = toSync.replace(StoragePaths.cloudTempDir, "");
				bc.mimeType = StorageConstants.otherDir + StorageConstants.dbZipName;
				// Read after zipping, so the size is that of the archive just written.
				bc.size = toZip.length();
				// The state, note and modified time are reset on every import, whether the row is
				// new or reused.
				bc.state = 0;
				bc.note = "";
				bc.modifiedTime = System.currentTimeMillis();
				BackupContentDao.update(context, bc, bc.id);
			} else {
				BackupContent entity = new BackupContent();
				entity.groupType = state;
				entity.fileName = toSync.replace(StoragePaths.cloudTempDir, "");
				entity.mimeType = StorageConstants.otherDir + StorageConstants.dbZipName;
				entity.size = toZip.length();
				entity.state = 0;
				entity.pending = 0;
				entity.note = "";
				entity.type = 7;
				entity.modifiedTime = System.currentTimeMillis();
				BackupContentDao.insert(context, entity);
			}
		} catch(Exception ex) {
			// The failure is only printed, and the caller still gets itemSourceFlag as if the
			// import had succeeded.
			ex.printStackTrace();
		}
		return state;
	}

	public static int importFileWithDatabase(Context context, String depotNumber,
			String otherPath, int imageType, int itemSourceFlag) {
		if (!new File(otherPath).exists()) {
			return 0;
		}

		int state = itemSourceFlag;
		try {
			// Databases kept open from an earlier backup are closed before the new one is made.
			DatabaseManager.getInstance().closeAll();
			// The helper is opened and closed at once, so no handle stays open while backupAllData
			// and the zip step run.
			SdcardDatabaseContext dbContext = new SdcardDatabaseContext(context);
			SdCardDbHelper dbHelper = new SdCardDbHelper(dbContext);
			dbHelper.getReadableDatabase();
			dbHelper.close(); // only creates the database

			// Runs only after the database exists and before the zip is built, so the archive
			// holds the result of this backup.
			DatabaseBackupManager.backupAllData(context);

			String shortPath = StoragePaths.cloudTempDir.replace(StoragePaths.rootDir, "") + SdCardDbHelper.dbName;
			String fullPath = StoragePaths.cloudTempDir + StorageConstants.dbZipName;
			String sourceFullPath = StoragePaths.cloudTempDir + SdCardDbHelper.dbName;
			File toZip = new File(fullPath);
			File source = new File(sourceFullPath);
			String toSync = StoragePaths.cloudTempDir + StorageConstants.dbZipName;

			// The zip is rebuilt from the fresh database each time, overwriting any zip from an
			// earlier backup, as importFile does. The database file is not deleted here.
			List<File> sourceFileList = new ArrayList<File>();
			sourceFileList.add(source);
			ZipUtil.zipFiles(sourceFileList, toZip);

			// Uses the same lookup and field values as importFile, so both methods share one row
			// for the zip.
			BackupContent bc = BackupContentDao.getByGroupAndValue(context,
					7, StorageConstants.otherDbZipPath);
			if (bc != null) {
				bc.groupType = state;
				bc.fileName = toSync.replace(StoragePaths.cloudTempDir, "");
				bc.mimeType = StorageConstants.otherDir + StorageConstants.dbZipName;
				bc.size = toZip.length();
				bc.state = 0;
				bc.note = "";
				bc.modifiedTime = System.currentTimeMillis();
				BackupContentDao.update(context, bc, bc.id);
			} else {
				BackupContent entity = new BackupContent();
				entity.groupType = state;
				entity.fileName = toSync.replace(StoragePaths.cloudTempDir, "");
				entity.mimeType = StorageConstants.otherDir + StorageConstants.dbZipName;
				entity.size = toZip.length();
				entity.state = 0;
				entity.pending = 0;
				entity.note = "";
				entity.type = 7;
				entity.modifiedTime = System.currentTimeMillis();
				BackupContentDao.insert(context, entity);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return state;
	}
}
