/*
 * Prepares message blocks and attachment files for cloud upload by writing encrypted copies into
 * msgTempDir and recording their names and sizes in the cloud transfer table. writeBlockFile
 * gathers one block's messages and writes them into a per-block database. It then runs the
 * migrator on that database and stores the upload paths and "index:count". Map messages get an
 * extra file, from encryptMapFile, that joins an encrypted snapshot and encrypted map content. The
 * resulting lengths are stored in the message's fileDescribeInfo. encryptRecordFile handles single
 * attachments using the same moduleType dispatch as the restore side, and then records the output
 * size.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ws.cysano.im.backup.MsgCloudTableOperation;
import ws.cysano.im.database.BlockDbHelper;
import ws.cysano.im.database.PathDatabaseContext;
import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.database2.ExternalMsgDbOperation;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.convert.BlockConvertException;
import ws.cysano.im.model.block.convert.ChatMessageRecord;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.block.table.BlockToIosMigrator;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.local_crypto.cipher.LocalFileCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class MsgCloudUtils {
	/**
	 * @param record
	 * @description write the chat messages of a block into a temp database and record its upload info
	 */
	public static void writeBlockFile(FileTransferRecord record) {
		// parseIndexes fills primaryIndex, which selects the block whose messages are exported.
		record.parseIndexes();
		int index = record.primaryIndex;
		Context context = AppDataManager.peekInstance().getContext();
		FileUtil.ensureDirectory(StoragePaths.msgTempDir);
		ArrayList<ChatGroupMessage> list = ChatGroupMessageTableOperation.getMessagesByBlockIndex(index);
		String blockFileName = "";
		// With no localPath, the block file name comes from the block index; otherwise the name
		// part of the existing local path is reused.
		if (StringUtil.isEmpty(record.localPath)) {
			blockFileName = BlockDbHelper.getBlockFileName(index);
		} else {
			blockFileName = new File(StoragePaths.rootDir + record.localPath).getName();
		}
		PathDatabaseContext mc = new PathDatabaseContext(context, StoragePaths.msgTempDir);
		BlockDbHelper sdCardMsgBlockDBHelper = new BlockDbHelper(mc, blockFileName);
		if (sdCardMsgBlockDBHelper == null) {
			Logger.debug("MsgCloudUtils", "dealBlockFile sdCardMsgBlockDBHelper null");
			return;
		}
		SQLiteDatabase ms = null;
		try {
			// Opening the database through the helper creates the block file in msgTempDir if
			// needed. The database is closed right away, before deleteBlockData and the writes
			// below use the file by path, so this order must stay.
			ms = sdCardMsgBlockDBHelper.getReadableDatabase();
		} catch (Exception e) {
			Logger.debug("MsgCloudUtils", "db exception");
			return;
		}
		if (ms == null) {
			return;
		}
		DatabaseManager.closeDatabaseAndCursor(ms, null);
		ExternalMsgDbOperation.deleteBlockData(StoragePaths.msgTempDir + blockFileName);
		String dbPath = StoragePaths.msgTempDir + blockFileName;
		// insert into database
		writeMessageEntries(list, dbPath);

		new BlockToIosMigrator().migrate(dbPath);

		// insert record info into table
		String ios_cloudPathSegement = StoragePaths.iosUploadBlockDir.replace(StoragePaths.rootDir, "") + blockFileName;
		long fileSize = new File(StoragePaths.rootDir + ios_cloudPathSegement).length();
		String cloudPathSegement = StorageConstants.messageDir + blockFileName;
		// The last argument records the block index and message count; for example, block 4 with
		// 120 messages gives "4:120".
		MsgCloudTableOperation.updateUploadInfo(record.id, ios_cloudPathSegement, cloudPathSegement, fileSize, index + ":" + list.size());
	}

	private static void writeMessageEntries(ArrayList<ChatGroupMessage> chatGroupMessageList, String dbPath) {
		ArrayList<ChatMessageRecord> chatMessageRecordList = new ArrayList<ChatMessageRecord>();
		for (ChatGroupMessage message : chatGroupMessageList) {
			ChatMessageRecord record = new ChatMessageRecord();
			try {
				record.fromMessage(message);
				// For message type 3, a matching transfer record is looked up. Its file is turned
				// into a combined snapshot and content file, and the lengths string is stored on
				// the row. When no record is found, the row is saved without it.
				if (3 == message.messageType) {
					FileTransferRecord mapRecord = MsgCloudTableOperation.queryRecord(new FileTransferRecord().buildMetadata(message));
					if (mapRecord != null) {
						record.fileDescribeInfo = encryptMapFile(StoragePaths.rootDir + mapRecord.localPath, StoragePaths.msgTempDir
								+ mapRecord.localPath, mapRecord);
						recordFileSize(mapRecord, StoragePaths.msgTempDir + mapRecord.localPath);
					}
				}
				chatMessageRecordList.add(record);
			} catch (BlockConvertException e) {
				Logger.error("MsgCloudUtils", e.getLocalizedMessage());
			}
		}
		ExternalMsgDbOperation.saveBlockData(chatMessageRecordList, dbPath);
	}

	/**
	 * @param record
	 * @description copy or encrypt the record's file into the temp directory and record its size
	 */
	public static void encryptRecordFile(FileTransferRecord record) {
		// The source is the file under rootDir; the output goes to the same relative path under
		// msgTempDir.
		String noBackupEncryptFilePath = StoragePaths.rootDir + record.localPath;
		String appRootDirFilePath = StoragePaths.msgTempDir + record.localPath;

		// make parent directory
		String parentPath = new File(appRootDirFilePath).getParent();
		PrivateNumberUtils.ensureDirectory(parentPath);

		record.parseMetadata();
		int status = -1;

		// Module type 10 writes nothing here, but its size is still recorded from whatever exists
		// at the output path (0 if nothing does).
		if (10 != record.moduleType) {
			if (8 == record.moduleType) {
				PrivateNumberUtils.copyFile(noBackupEncryptFilePath, appRootDirFilePath);
			} else {
				LocalCryptoManager lcm = new LocalCryptoManager();
				if (5 == record.moduleType) {
					status = lcm.encryptVoiceFile(noBackupEncryptFilePath, appRootDirFilePath, String.valueOf(record.pwdId));
				} else if (6 == record.moduleType) {
					lcm.newFileModuleEncrypt(noBackupEncryptFilePath, appRootDirFilePath, String.valueOf(record.pwdId));
					// Types 6, 9 and 11 ignore the encryptor's result and force status to -1, so
					// they only reach the debug log, never the plain-copy fallback.
					status = -1;
				} else if (2 == record.moduleType || 4 == record.moduleType
						|| 14 == record.moduleType) {
					status = lcm.encryptMediaFile(noBackupEncryptFilePath, appRootDirFilePath, record.pwdId);
				} else if (12 == record.moduleType) {
					if (1 == record.sourceType) {
						status = lcm.encryptMediaFile(noBackupEncryptFilePath, appRootDirFilePath, record.pwdId);
					} else {
						status = lcm.encryptFile(noBackupEncryptFilePath, appRootDirFilePath, String.valueOf(record.pwdId));
					}
				} else if (9 == record.moduleType || 11 == record.moduleType) {
					lcm.encryptDocFile(noBackupEncryptFilePath, appRootDirFilePath, record.pwdId);
					status = -1;
				} else {
					status = lcm.encryptFile(noBackupEncryptFilePath, appRootDirFilePath, String.valueOf(record.pwdId));
				}
				// A status of 0 overwrites the output with a plain copy of the source; -1 is only
				// logged.
				if (status == 0) {
					PrivateNumberUtils.copyFile(noBackupEncryptFilePath, appRootDirFilePath);
				} else if (-1 == status) {
					Logger.debug("MsgCloudUtils", "status = " + status + " type = " + record.moduleType);
				}
			}
		}

		// record the file size
		recordFileSize(record, appRootDirFilePath);
	}

	private static void recordFileSize(FileTransferRecord record, String appRootDirFilePath) {
		// File.length() gives 0 for a missing file; that case is logged with the record's metadata
		// and still stored as the size.
		long localFileSize = new File(appRootDirFilePath).length();
		if (0 == localFileSize) {
			Logger.debug("MsgCloudUtils", "bcl meta = " + record.metadata);
		}

		MsgCloudTableOperation.updateSize(record.id, localFileSize, "BCL_L_SIZE");
	}

	/**
	 * @param encryptFilePath
	 * @param appFilePath
	 * @param record
	 * @return String
	 * @description encrypt map snapshot and data field
	 */
	public static String encryptMapFile(String encryptFilePath, String appFilePath, FileTransferRecord record) {
		record.parseMetadata();
		// The snapshot file and the map content are encrypted separately with the same pwdId.
		byte[] thumbnailBytes = new LocalCryptoManager().encryptToBytes(encryptFilePath, record.pwdId);
		byte[] mapBytes = new LocalFileCrypto().encrypt(ChatGroupMessageTableOperation.getMapContent(record).getBytes(), record.pwdId);
		String lengthes;
		if (thumbnailBytes != null && mapBytes != null) {
			byte[] resultBytes = concatBytes(thumbnailBytes, mapBytes);

			try {
				// A failed write is only printed; the lengths string is still returned and stored.
				writeBytesToFile(appFilePath, resultBytes);
			} catch (IOException e) {
				e.printStackTrace();
			}

			Logger.debug("MsgCloudUtils", "Map encrypt thumbnail length = " + thumbnailBytes.length + " content length = " + resultBytes.length);
			// The result is "total:thumbnail"; for example, a 1000-byte snapshot and 500 bytes of
			// content give "1500:1000". If either encryption returns null, the result is an empty
			// string and no file is written.
			lengthes = resultBytes.length + ":" + thumbnailBytes.length;
		} else {
			Logger.debug("MsgCloudUtils", "upload map file encrypt failed!");
			lengthes = "";
		}

		return lengthes;
	}

	public static byte[] concatBytes(byte[] byte1, byte[] byte2) {
		byte[] resultBytes = new byte[byte1.length + byte2.length];
		// The first array fills the start of the result and the second follows right after it, at
		// offset byte1.length.
		System.arraycopy(byte1, 0, resultBytes, 0, byte1.length);
		System.arraycopy(byte2, 0, resultBytes, byte1.length, byte2.length);
		return resultBytes;
	}

	public static void writeBytesToFile(String toFilePath, byte[] fileOutBytes) throws IOException {
		// The parent directory is created first; an existing file at the target path is
		// overwritten.
		String toFileParentPath = PrivateNumberUtils.getParentPath(toFilePath);
		PrivateNumberUtils.ensureDirectory(toFileParentPath);
		FileOutputStream outEntry = new FileOutputStream(toFilePath);
		outEntry.write(fileOutBytes);
		outEntry.flush();
		outEntry.close();
	}
}
