/*
 * Gathers keys and file paths for voice handling and passes them to Jucore's walkie-talkie object.
 * createWalkieTalkie, sendLocalVoice and receiveVoice first derive a 16-byte local key from
 * LocalKeyManager with an account id given as a string, then usually fetch an AES key from
 * CryptoKeyManager, retrying with other ids on null and returning false if it is null or shorter
 * than 16 bytes. createWalkieTalkie picks paths and keys by request.startMode, reading
 * DownloadManager2's shared taskQueue in mode 2.
 */
package ws.cysano.im.model.walkietalkie;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.download.DownloadManager2;
import ws.cysano.im.model.download.DownloadTask;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.download.UploadTask;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class WalkieTalkieManager {

	/**
	 * Mode 0 uses the upload session, 1 only reports the download task's state, 3 uses the
	 * download task, and 2 looks up a queued download by its message (request.time). Returns false
	 * when no AES key of at least 16 bytes is found; any other mode returns true having done
	 * nothing.
	 */
	public static boolean createWalkieTalkie(WalkieTalkieRequest request) {
		LocalKeyManager keyManager = new LocalKeyManager();
		// The local key is tied to the signed-in user's id as a decimal string; the second 16-byte
		// buffer is not kept.
		int currentUserId = AppDataManager.peekInstance().getCurrentUserId();
		byte[] key = new byte[16];
		keyManager.extractKeyPartsNoHash(key, new byte[16], String.valueOf(currentUserId));
		if (key == null || key.length < 16) {
			return false;
		}
		Logger.log("WalkieTalkieManager", "CreateWalkieTalkie, startMode: " + request.startMode);
		if (request.startMode == 0) {
			byte[] aesBytes = null;
			// keyType 0 looks the AES key up with 0 as the second id; other key types try the peer
			// id first.
			if (request.session.keyType == 0) {
				aesBytes = CryptoKeyManager.getAesKeyData(request.session.sentLength, 0,
						request.session.keyType);
			} else {
				aesBytes = CryptoKeyManager.getAesKeyData(request.session.sentLength,
						request.session.peerId,
						request.session.keyType);
				if (aesBytes == null) {

					// If the peer lookup returns null, it is retried with sentLength in both id
					// positions.
					aesBytes = CryptoKeyManager.getAesKeyData(request.session.sentLength,
							request.session.sentLength,
							request.session.keyType);
				}
			}
			if (aesBytes == null || aesBytes.length < 16) {
				return false;
			}

			// The new path is rootDir followed directly by the current millisecond time and ".up",
			// so time 1234 gives rootDir + "1234.up"; it is stored on the session before
			// sendStateMessage, so that message already carries it.
			request.session.filePath = StoragePaths.rootDir + String.valueOf(System.currentTimeMillis()) + ".up";

			MessageDispatcher.sendStateMessage(request.session);

			// Mode 0 passes sourcePath first and the new .up path second, with native mode 0 and
			// hasFile false.
			Jucore.getInstance().getWalkieTalkie()
					.CreateWalkieTalkie(
							request.session.sourcePath,
							request.session.filePath,
							0,
							request.time,
							key,
							aesBytes,
							0,
							false);

		} else if (request.startMode == 1) {

			// Mode 1 makes no AES lookup and no native call, though the local key was already
			// derived above.
			MessageDispatcher.sendServiceState(request.downloadTask);
		} else if (request.startMode == 3) {
			byte[] aesBytes = null;
			if (request.downloadTask.groupType == 0) {
				aesBytes = CryptoKeyManager.getAesKeyData(0, request.downloadTask.userId,
						request.downloadTask.groupType);
			} else {
				aesBytes = CryptoKeyManager.getAesKeyData(request.downloadTask.groupId,
						request.downloadTask.ownerId,
						request.downloadTask.groupType);
				// When the owner lookup returns null, it is retried with groupId in both id
				// positions.
				if (aesBytes == null) {
					aesBytes = CryptoKeyManager.getAesKeyData(request.downloadTask.groupId,
							request.downloadTask.groupId, request.downloadTask.groupType);
				}
			}
			if (aesBytes == null || aesBytes.length < 16) {
				return false;
			}
			// Tells the native side whether the voice is already in its local file.
			boolean hasFile = hasLocalFile(request.downloadTask);
			// Mode 3 passes the task's tmpFilePath then filePath, with native mode 1.
			Jucore.getInstance().getWalkieTalkie()
					.CreateWalkieTalkie(request.downloadTask.tmpFilePath,
							request.downloadTask.filePath,
							1,
							request.time,
							key,
							aesBytes,
							0,
							hasFile);
		} else if (request.startMode == 2) {
			int size = DownloadManager2.taskQueue.size();
			DownloadTask task = null;
			boolean hasFile = false;
			String path = "";
			byte[] aesBytes = null;
			// Linear scan; the first queued task of the message (request.time) wins.
			for (int i = 0; i < size; i++) {
				if (DownloadManager2.taskQueue.get(i).msgId == request.time) {
					task = DownloadManager2.taskQueue.get(i);
					break;
				}
			}
			if (task != null) {
				if (task.groupType == 0) {
					aesBytes = CryptoKeyManager.getAesKeyData(0, task.userId, task.groupType);
				} else {
					aesBytes = CryptoKeyManager.getAesKeyData(task.groupId, task.ownerId,
							task.groupType);
					if (aesBytes == null) {
						aesBytes = CryptoKeyManager.getAesKeyData(task.groupId, task.groupId,
								task.groupType);
					}
				}
				hasFile = hasLocalFile(task);
				path = task.filePath;
			} else {
				// With no queued task, path stays empty, hasFile stays false and a new 16-byte
				// array is passed, so the length check below passes and the native call still
				// runs.
				aesBytes = new byte[16];
				hasFile = false;
			}
			if (aesBytes == null || aesBytes.length < 16) {
				return false;
			}
			// Mode 2 passes request.path, set by the path constructor of WalkieTalkieRequest,
			// first and the task's filePath or the empty string second, with native mode 2.
			Jucore.getInstance().getWalkieTalkie()
					.CreateWalkieTalkie(request.path,
							path,
							2,
							request.time,
							key,
							aesBytes,
							0,
							hasFile);
		}
		return true;
	}

	/** Destroys the current walkie-talkie session. */
	public static boolean destroyWalkieTalkie() {
		return Jucore.getInstance().getWalkieTalkie().DestroyWalkieTalkie();
	}

	/** True when the task has a non-empty file path that exists on disk. */
	public static boolean hasLocalFile(DownloadTask task) {
		return !StringUtil.isEmpty(task.filePath) && new File(task.filePath).exists();
	}

	/**
	 * Runs the native local-to-transfer step from sourcePath into filePath, taking task.ownerType
	 * as the local-key id and using the same AES lookup as mode 0 of createWalkieTalkie; it
	 * returns false before the native call when the AES key is missing or short.
	 */
	public static boolean sendLocalVoice(UploadTask task) {
		boolean result = false;
		LocalKeyManager keyManager = new LocalKeyManager();
		byte[] key = new byte[16];
		keyManager.extractKeyPartsNoHash(key, new byte[16], String.valueOf(task.ownerType));
		if (key == null || key.length < 16) {
			return false;
		}

		byte[] aesBytes = null;
		if (task.keyType == 0) {
			aesBytes = CryptoKeyManager.getAesKeyData(task.sentLength, 0, task.keyType);
		} else {
			aesBytes = CryptoKeyManager
					.getAesKeyData(task.sentLength, task.peerId, task.keyType);
			if (aesBytes == null) {
				aesBytes = CryptoKeyManager.getAesKeyData(task.sentLength,
						task.sentLength, task.keyType);
			}
		}
		if (aesBytes == null || aesBytes.length < 16) {
			return false;
		}

		result = Jucore.getInstance().getWalkieTalkie()
				.WTVoiceDataLocal2Transfer(task.sourcePath, task.filePath, key, aesBytes);

		// contentLength is set from the output file whenever that file exists, even if the native
		// call returned false; the long length is narrowed to int.
		File file = new File(task.filePath);
		if (file.exists()) {
			task.contentLength = (int) file.length();
		}
		return result;
	}

	/**
	 * Runs the transfer-to-local step from tmpFilePath into filePath with the local key of the
	 * chat's account (cryptoType), as sendLocalVoice takes its task's owner. The AES lookup matches
	 * mode 3 of createWalkieTalkie.
	 */
	public static boolean receiveVoice(DownloadTask task) {
		boolean result = false;
		LocalKeyManager keyManager = new LocalKeyManager();
		byte[] key = new byte[16];
		keyManager.extractKeyPartsNoHash(key, new byte[16], String.valueOf(task.cryptoType));
		if (key == null || key.length < 16) {
			return false;
		}
		byte[] aesBytes = null;
		if (task.groupType == 0) {
			aesBytes = CryptoKeyManager.getAesKeyData(0, task.userId, task.groupType);
		} else {
			aesBytes = CryptoKeyManager
					.getAesKeyData(task.groupId, task.ownerId, task.groupType);
			if (aesBytes == null) {
				aesBytes = CryptoKeyManager.getAesKeyData(task.groupId, task.groupId,
						task.groupType);
			}
		}
		if (aesBytes == null || aesBytes.length < 16) {
			return false;
		}

		// Unlike sendLocalVoice, the output size is not recorded on the task; the native result is
		// returned as is.
		result = Jucore.getInstance().getWalkieTalkie()
				.WTVoiceDataTransfer2Local(task.tmpFilePath, task.filePath, key, aesBytes);

		return result;
	}

}
