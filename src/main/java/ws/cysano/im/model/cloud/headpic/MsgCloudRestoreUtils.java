/*
 * Restores messages and attachment files pulled down from cloud storage into the local message
 * database. restoreMessages and readMessages convert the rows of a downloaded block database into
 * ChatGroupMessage objects and save them. restoreFile uses the record's moduleType to choose how
 * to turn the downloaded copy in msgRestoreDir into a file under rootDir. It then updates the
 * matching message row in dbName. Module type 10 is not decrypted as a file; restoreBlockData
 * splits it into an image part and a text part, using the byte lengths stored with the message.
 */
package ws.cysano.im.model.cloud.headpic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import ws.cysano.im.database2.ExternalMsgDbOperation;
import ws.cysano.im.model.block.convert.BlockConvertException;
import ws.cysano.im.model.block.convert.ChatMessageRecord;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.local_crypto.cipher.LocalFileCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class MsgCloudRestoreUtils {
	public static void restoreMessages(FileTransferRecord record, String dbName, Context context) {
		PrivateNumberUtils.ensureDirectory(StoragePaths.msgRestoreDir);

		// The block database is read from msgRestoreDir plus the record's relative localPath, so
		// the directory is ensured first.
		ArrayList<ChatGroupMessage> chatMessageList = readMessages(StoragePaths.msgRestoreDir + record.localPath);
		ExternalMsgDbOperation.saveChatGroupMessages(dbName, chatMessageList);
	}

	public static ArrayList<ChatGroupMessage> readMessages(String dbPath) {
		ArrayList<ChatMessageRecord> chatMessageRecordList = ExternalMsgDbOperation.getBlockData(dbPath);
		ArrayList<ChatGroupMessage> chatGroupMessageList = new ArrayList<ChatGroupMessage>();
		// A record that fails conversion is logged and skipped, so the returned list can be
		// shorter than the stored rows; with no rows it is empty.
		for (ChatMessageRecord record : chatMessageRecordList) {
			ChatGroupMessage message;
			try {
				message = record.toMessage();
				chatGroupMessageList.add(message);
			} catch (BlockConvertException e) {
				Logger.error("MsgCloudRestoreUtils", e.getLocalizedMessage());
			}
		}
		return chatGroupMessageList;
	}

	/**
	 * @param record
	 * @param dbName
	 * @description decrypt the restored file into the app directory and update the message database
	 */

	public static void restoreFile(FileTransferRecord record, String dbName) {
		// parseMetadata must run first: moduleType, pwdId, sourceType and the other fields used
		// below come from it.
		record.parseMetadata();
		String encryptPath = "";
		String decryptPath = "";
		// Module type 10 skips file decryption entirely and is handled by restoreBlockData in the
		// switch below; in that case both paths stay empty.
		if (10 != record.moduleType) {
			encryptPath = StoragePaths.msgRestoreDir + record.localPath;
			decryptPath = StoragePaths.rootDir + record.localPath;

			int status = -1;

			if (8 == record.moduleType) {
				// Module type 8 is copied unchanged and never sets status, so the database update
				// below always runs for it.
				PrivateNumberUtils.copyFile(encryptPath, decryptPath);
			} else if (6 == record.moduleType) {
				new LocalCryptoManager().newFileModuleDecrypt(encryptPath, decryptPath, record.pwdId + "");
			} else if (9 == record.moduleType || 11 == record.moduleType) {
				LocalCryptoManager lcm = new LocalCryptoManager();
				lcm.decryptDocFile(encryptPath, decryptPath, record.pwdId);
			} else {
				LocalCryptoManager lcm = new LocalCryptoManager();
				if (5 == record.moduleType) {
					String cloudPath = record.cloudPath;
					if (!StringUtil.isEmpty(cloudPath)) {
						String endTag = "";
						try {
							// Paths shorter than three characters throw here, leaving endTag
							// empty, so they fall through to decryptVoiceFile.
							endTag = cloudPath.substring(cloudPath.length() - 3);
						} catch (Exception e) {
						}
						if ("_LF".equals(endTag)) {
							status = lcm.decryptLfVoiceFile(encryptPath, decryptPath, record.pwdId + "");
						} else {
							status = lcm.decryptVoiceFile(encryptPath, decryptPath, record.pwdId + "");
						}
					} else {
						status = lcm.decryptVoiceFile(encryptPath, decryptPath, record.pwdId + "");
					}
				} else if (2 == record.moduleType || 4 == record.moduleType
						|| 14 == record.moduleType) {
					status = lcm.decryptMediaFile(encryptPath, decryptPath, record.pwdId + "");
				} else if (12 == record.moduleType) {
					if (1 == record.sourceType) {
						status = lcm.decryptMediaFile(encryptPath, decryptPath, record.pwdId + "");
					} else {
						status = lcm.decryptFile(encryptPath, decryptPath, record.pwdId + "");
					}
				} else {
					status = lcm.decryptFile(encryptPath, decryptPath, record.pwdId + "");
				}
				// A status of 0 replaces the output with a plain copy of the downloaded file. A
				// status of -1 ends the restore before any database field is updated. Any other
				// value continues to the update.
				if (status == 0) {
					PrivateNumberUtils.copyFile(encryptPath, decryptPath);
				} else if (-1 == status) {
					return;
				}
			}
		}

		// update the restored message fields
		switch (record.moduleType) {
		case 2:
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "message", record.pwdId, record.ownerId, record.sourceType, dbName);
			break;
		case 4:
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "message", record.pwdId, record.ownerId, record.sourceType, dbName);
			break;
		case 5:
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "subMessage", record.pwdId, record.ownerId, record.sourceType, dbName);
			break;
		case 6:
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "message", record.pwdId, record.ownerId, record.sourceType, dbName);
			break;
		case 7:
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "message", record.pwdId, record.ownerId, record.sourceType, dbName);
			// decrypt data6 field and re-encrypt
			PrivateDocData privateDocData = PrivateDocUtils.readManifest(new File(decryptPath), record.pwdId + "");
			if (privateDocData != null) {
				String content = privateDocData.content;
				ExternalMsgDbOperation.prependFileDescribeInfo(null, record.sourceId, content, "data6", record.pwdId, record.ownerId,
						record.sourceType, dbName);
			}
			break;
		case 8:
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "subMessage", record.pwdId, record.ownerId, record.sourceType, dbName);
			break;
		case 9:
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "message", record.pwdId, record.ownerId, record.sourceType, dbName);
			// Type 9 writes two fields: the local path into message and a shortened text preview
			// of the downloaded file into subMessage.
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, readSubMessage(record), "subMessage", record.pwdId, record.ownerId, record.sourceType, dbName);
			break;
		case 10: {
			restoreBlockData(record, dbName);
			break;
		}
		case 11: {
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "message", record.pwdId, record.ownerId, record.sourceType, dbName);
			break;
		}
		case 12: {
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "message", record.pwdId, record.ownerId, record.sourceType, dbName);
			break;
		}
		case 14: {
			ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "message", record.pwdId, record.ownerId, record.sourceType, dbName);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * @param record
	 * @return String
	 * @description text of the restored file for the subMessage field
	 */
	public static String readSubMessage(FileTransferRecord record) {
		// This reads the still-encrypted copy in msgRestoreDir, not the decrypted output in
		// rootDir.
		String fullPath = StoragePaths.msgRestoreDir + record.localPath;
		return readTextContent(fullPath, record.pwdId);
	}

	/**
	 * Returns null for an empty path, a directory or a missing file, and also when opening the
	 * file fails. The buffer is sized from available() and filled with a single read.
	 */
	private static byte[] readFileBytes(String filePath) {
		byte[] buffer = null;
		if (!StringUtil.isEmpty(filePath)) {
			File file = new File(filePath);
			if (!file.isDirectory() && file.exists()) {

			} else {
				return buffer;
			}
		} else {
			return buffer;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(filePath));
			buffer = new byte[fis.available()];
			fis.read(buffer);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}

	/**
	 * @param filePath
	 * @param pwdId
	 * @return String
	 * @description read text content file and decrypt it
	 */
	public static String readTextContent(String filePath, int pwdId) {
		// Returns an empty string if the path is empty, the file can't be read, decryption returns
		// null or decoding the bytes throws.
		String text = "";
		if (!StringUtil.isEmpty(filePath)) {
			byte[] dataBytes = readFileBytes(filePath);
			if (dataBytes != null) {
				LocalFileCrypto localFileCrypto = new LocalFileCrypto();
				dataBytes = localFileCrypto.decrypt(dataBytes, pwdId);
				if (dataBytes != null) {
					try {
						text = new String(dataBytes, 0, dataBytes.length);
					} catch (Throwable throwable) {
						Logger.error("DisplayNoteContentActivity",
								"dataBytes.length=" + (dataBytes == null ? 0 : dataBytes.length) + throwable.getMessage());
						text = "";
					}
				}
			}
			if (!StringUtil.isEmpty(text)) {
				// The preview is capped at seven characters plus an ellipsis; for example, "Hello
				// World" becomes "Hello W...". Text of seven characters or fewer is returned
				// whole.
				if (text.length() > 7) {
					String temp = text.substring(0, 7);
					text = temp + "...";
				}
			}
		}
		return text;
	}

	/**
	 * @param record
	 * @param dbName
	 * @description split the restored block file into its image part and its text part and write them back
	 */
	public static void restoreBlockData(FileTransferRecord record, String dbName) {
		// The stored subMessage is expected in the form "total:head", as built by
		// MsgCloudUtils.encryptMapFile. For "1500:1000", the first 1000 bytes of the file are the
		// image and the remaining 500 are the text.
		String dataLength = ExternalMsgDbOperation.getSubMessage(dbName, record);
		if (!StringUtil.isEmpty(dataLength) && dataLength.contains(":")) {
			String[] lengths = dataLength.split(":");

			int blockDataLength = 0;
			int dataBytesLength = 0;
			try {
				blockDataLength = Integer.parseInt(lengths[0]);
				dataBytesLength = Integer.parseInt(lengths[1]);
			} catch (Exception e) {
			}
			// A string that fails to parse, or is missing its second part, leaves a length at 0
			// and ends the method with nothing written.
			if (dataBytesLength == 0 || blockDataLength == 0) {
				return;
			}

			byte[] dataBytes = null;
			try {
				dataBytes = readStreamBytes(StoragePaths.msgRestoreDir + record.localPath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (dataBytes != null) {
				byte[] metaBytes = new byte[dataBytesLength];
				try {
					// If the file is shorter than the stated head length, arraycopy throws and the
					// method returns without updating either field.
					System.arraycopy(dataBytes, 0, metaBytes, 0, dataBytesLength);
				} catch (Exception e) {
					return;
				}
				LocalFileCrypto lfc = new LocalFileCrypto();
				// The head is decrypted with decrypt, while the tail below uses
				// decryptWithPassword; the two parts are decrypted separately.
				byte[] metaDataBytes = lfc.decrypt(metaBytes, record.pwdId);
				if (metaDataBytes != null) {
					Logger.debug("MsgCloudRestoreUtils", "decrypt cloud position file byte length = " + metaDataBytes.length);

					// The message field is updated only when the image part decrypts. The text
					// part is still tried even if it does not.
					saveThumbnail(metaDataBytes, record);
					ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, record.localPath, "message", record.pwdId, record.ownerId,
							record.sourceType, dbName);
				}

				// text message data6 field
				byte[] messageBytes = new byte[blockDataLength - dataBytesLength];
				try {
					System.arraycopy(dataBytes, dataBytesLength, messageBytes, 0, blockDataLength - dataBytesLength);
				} catch (Exception e) {
					return;
				}
				byte[] messageDataBytes = lfc.decryptWithPassword(messageBytes, record.pwdId + "");
				if (messageDataBytes != null) {
					String data6 = new String(messageDataBytes);
					// The decrypted tail is decoded with the platform default charset and stored
					// in subMessage.
					ExternalMsgDbOperation.updateEncryptedField(null, record.sourceId, data6, "subMessage", record.pwdId, record.ownerId,
							record.sourceType, dbName);
				}
			}
		}
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks until read returns -1, whatever the
	 * file's size.
	 */
	public static byte[] readStreamBytes(String file) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int n;
		while ((n = bis.read(buffer)) != -1) {
			baos.write(buffer, 0, n);
		}
		bis.close();
		return baos.toByteArray();
	}

	public static void saveThumbnail(byte[] metaDataBytes, FileTransferRecord record) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode with inJustDecodeBounds reads only the image's width and height,
		// without building a bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(metaDataBytes, 0, metaDataBytes.length, options);
		// If the bytes cannot be decoded, Android sets both dimensions to -1. Such bytes count as
		// square and take the else branch, where they are encrypted unchanged.
		if (options.outHeight != options.outWidth) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(metaDataBytes, 0, metaDataBytes.length);
			// A non-square image is decoded fully, scaled to 180 by 180 and saved encrypted. Both
			// bitmaps are recycled afterwards.
			Bitmap b = BitmapUtil.createScaledBitmap(bitmap, 180, 180, 0);
			PhotoUtil.saveEncryptedBitmap(b, StoragePaths.rootDir + record.localPath, record.pwdId, 80);
			PhotoUtil.recycleBitmap(bitmap);
			PhotoUtil.recycleBitmap(b);
		} else {
			LocalCrypto localCrypto = new LocalCrypto();
			localCrypto.encryptToFile(metaDataBytes, StoragePaths.rootDir + record.localPath, record.pwdId);
		}
	}
}
