/*
 * Restores an imported message block: it first migrates the messages found at the record's local
 * path under the iOS restore directory, then hands the record and domain user name to
 * MsgCloudRestoreUtils.
 */
package ws.cysano.im.model.cloud;

import android.content.Context;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.table.IosImportTask;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.cloud.headpic.MsgCloudRestoreUtils;
import ws.cysano.im.model.paths.StoragePaths;

public class CloudBackupSender {

	private static CloudBackupSender instance;
	/**
	 * Taken when the singleton is first built, so AppDataManager must already exist by then.
	 */
	private Context context = AppDataManager.peekInstance().getContext();

	public static CloudBackupSender getInstance() {
		if (instance == null) {
			instance = new CloudBackupSender();
		}
		return instance;
	}

	public void sendRequest(FileTransferRecord record, String domainUsername) {
		new IosImportTask().migrateMessages(StoragePaths.iosRestoreBlockDir
				+ record.localPath);
		MsgCloudRestoreUtils.restoreMessages(record, domainUsername, context);
	}

}
