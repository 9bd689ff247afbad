/*
 * Turns a finished download's temp file into locally re-encrypted chat content and updates the
 * message's database row. writeFile and writeFCompressFile branch on the task's type. Small
 * payloads are read whole into memory, cut by offset and sentLength, decrypted with the chat AES
 * key in decryptBitmap, then re-encrypted with LocalCrypto under the task's cryptoType. Large
 * payloads (type 0 photos, type 3 originals, videos) are decrypted file-to-file by LargeFileCrypto
 * into cache files that are deleted afterwards. A missing key or an undecodable result sends a key
 * request, while most successful paths clear aeskeyDecryptFailed; displayContent separately
 * updates received flags, the album, note text and the photo counter.
 */
package ws.cysano.im.model.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.ffmpeg.FfmpegHelper;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.crypto2.LargeFileCrypto;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.message.MessageGaTracker;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.nativechat.ChatKeySender;
import ws.cysano.im.ui.note.DisplayNoteContentActivity;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * 下载完成后，将下载的数据写文件后，更新数据库相关数据
 * 
 */
public class DownloaderTaskDeal {

	/** 根据类型解密下载的数据并保存 */
	public void writeFile(DownloadTask downLoadTask) throws IOException {

		int type = downLoadTask.type;
		String tmpFilePath = downLoadTask.tmpFilePath;
		String filePath = downLoadTask.filePath;
		long objectId = downLoadTask.objectId;
		long msgId = downLoadTask.msgId;

		// Type 3 decrypts the large section into a thumbnail, type 8 stores a manifest, and every
		// other type is treated as a thumbnail image held in the leading bytes of the temp file.
		if (3 == type) {
			writeOriginalFile(downLoadTask);

		} else if (8 == type) {
			writeManifestFile(downLoadTask);

		} else {
			byte[] tmpFileByte = readTempFile(downLoadTask);
			Logger.log(TAG, "writeSCompressFile tmpFile length = " + tmpFileByte.length);
			// Only the leading [0, offset) slice is decrypted here; for example offset 4096 on a
			// 100000-byte temp file yields a 4096-byte array, and an offset past the file length
			// makes copyRange throw IOException.
			byte[] byteContent = copyRange(tmpFileByte, 0, downLoadTask.offset);
			byte[] result = decryptBitmap(byteContent, downLoadTask);
			// A null result means decryptBitmap has already sent a key request, so nothing is
			// written and the failure flag stays set.
			if (result != null) {
				Logger.log(TAG, "decryptSCompressBitmap file byte length = " + result.length);
				saveDecryptedBitmap(result, downLoadTask);
				Logger.log(TAG, "local encrypt thumbnail finished, objectId = " + objectId + "  sCompressfile Path = " + filePath + " tmpFilePath = " + tmpFilePath);

				// 表明解密成功，删除aeskeyDecryptFailed flag
				ChatGroupMessageTableOperation.updateFieldById(null, msgId, 0L, "aeskeyDecryptFailed");
			}
		}
	}

	/** 从原图中生成缩略图，并保存 */
	private void createThumbnail(DownloadTask downLoadTask) {
		// The thumbnail target width is a quarter of the shorter screen edge minus 5; for a
		// 1080x1920 display that gives 1080 / 4 - 5 = 265.
		WindowManager wm = (WindowManager) AppDataManager.peekInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
		int wth = (wm.getDefaultDisplay().getWidth() > wm.getDefaultDisplay().getHeight()) ? wm.getDefaultDisplay().getHeight() : wm.getDefaultDisplay().getWidth();
		int zoomWidth = wth / 4 - 5;

		String filePath = downLoadTask.filePath;
		// Reads the plaintext original that writeFCompressFile has just decrypted, so this must
		// run before that file is deleted.
		filePath = filePath.replaceFirst("scompress", "original");
		LocalCrypto localCrypto = new LocalCrypto();
		FileInputStream fis = null;
		File imageFile = new File(filePath);
		Bitmap bitmap = null;
		// The EXIF rotation is applied after decoding so the thumbnail appears in the same
		// orientation as the photo.
		int degree = BitmapUtil.readExifRotation(filePath);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;// 只读取图片尺寸
		try {
			fis = new FileInputStream(imageFile);
			BitmapFactory.decodeStream(fis, null, opts);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}

		// 计算缩放比
		if (zoomWidth > 0 && opts.outWidth > 0) {
			// The target height keeps the aspect ratio; a 4000x3000 image with zoomWidth 265 asks
			// for 265 * 3000 / 4000 = 198 pixels of height.
			opts.inSampleSize = BitmapUtil.calculateSampleSize(opts.outWidth, opts.outHeight, zoomWidth, zoomWidth * opts.outHeight / opts.outWidth);

		} else {
			// Falls back to full size when the bounds pass returned no width.
			opts.inSampleSize = 1;
		}
		opts.inJustDecodeBounds = false;
		opts.inPurgeable = true;

		try {
			// A fresh stream is opened because the bounds pass has already consumed the first one.
			fis = new FileInputStream(imageFile);
			bitmap = BitmapFactory.decodeStream(fis, null, opts);
			bitmap = BitmapUtils.rotateBitmap(bitmap, (float) degree);
			byte[] bytes = BitmapUtil.compressToJpeg(bitmap);
			String thumbFilePath = downLoadTask.filePath;
			// The thumbnail is stored beside the main file; a path ending in name.dat becomes
			// name_2.dat.
			thumbFilePath = thumbFilePath.replaceFirst("\\.dat", "_2.dat");
			localCrypto.saveEncryptedThumb(bytes, thumbFilePath, downLoadTask.cryptoType);
			BitmapUtils.recycleBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 解密完整文件并保存，原图时同时生成缩略图 */
	public void writeFCompressFile(DownloadTask downLoadTask) throws IOException {

		int type = downLoadTask.type;
		String tmpFilePath = downLoadTask.tmpFilePath;
		String filePath = downLoadTask.filePath;
		long objectId = downLoadTask.objectId;
		long msgId = downLoadTask.msgId;

		// Type 0 photos are decrypted file-to-file rather than in memory, then re-encrypted
		// locally into the fcompress path.
		if (type == 0) {
			LocalCrypto localCrypto = new LocalCrypto();
			String originalFilePath = filePath.replaceFirst("scompress", "original");
			String fCompressFilePath = filePath.replaceFirst("scompress", "fcompress");
			// 把加密字节的文件写到原图
			if (downLoadTask.groupType == 0) {
				LargeFileCrypto.decryptFileTo(downLoadTask.tmpFilePath, originalFilePath, downLoadTask.offset, 0L, downLoadTask.userId,
						downLoadTask.groupType);
				localCrypto.encryptFile(originalFilePath, fCompressFilePath, downLoadTask.cryptoType);
			} else {
				LargeFileCrypto.decryptFileTo(downLoadTask.tmpFilePath, originalFilePath, downLoadTask.offset, downLoadTask.groupId, downLoadTask.ownerId,
						downLoadTask.groupType);
				localCrypto.encryptFile(originalFilePath, fCompressFilePath, downLoadTask.cryptoType);
			}

			// Runs before the plaintext original is deleted because it decodes that file to build
			// the thumbnail.
			createThumbnail(downLoadTask);
			// 删除明文
			FileUtil.deleteFile(new File(originalFilePath));
			// 表明解密成功，删除aeskeyDecryptFailed flag
			ChatGroupMessageTableOperation.updateFieldById(null, msgId, 0L, "aeskeyDecryptFailed");

		} else if (8 == type) {
			// Type 8 strips the last extension from filePath and copies the raw temp bytes after
			// offset there without decrypting; for example report.pdf.dat becomes report.pdf.
			String documentManifestPath = filePath;
			if (documentManifestPath != null && -1 != documentManifestPath.lastIndexOf(".")) {
				String ori = documentManifestPath.substring(0, documentManifestPath.lastIndexOf("."));
				copyFile(downLoadTask.tmpFilePath, ori, downLoadTask.offset);

			} else {
				Logger.log(TAG, "error documentManifestPath = " + documentManifestPath);
			}

		} else {
			byte[] tmpFileByte = readTempFile(downLoadTask);
			Logger.log(TAG, "fCompressfile vcard or Fphoto tmp file length = " + tmpFileByte.length);
			// The full content sits in [offset, sentLength) of the temp file, after the thumbnail
			// bytes.
			byte[] byteContent = copyRange(tmpFileByte, downLoadTask.offset, downLoadTask.sentLength);
			byte[] result = decryptBitmap(byteContent, downLoadTask);
			if (result != null) {
				Logger.log(TAG, "fCompressfile decryptFCompressBitmap decryptAES file length = " + result.length);
				LocalCrypto localCrypto = new LocalCrypto();
				// Types 1 and 7 write the re-encrypted bytes straight to filePath, and other types
				// write to the fcompress sibling of the scompress path.
				if (type == 1 || 7 == type) {
					FileOutputStream output = new FileOutputStream(downLoadTask.filePath);
					byte[] cypher = localCrypto.encrypt(result, downLoadTask.cryptoType);
					// The output stream is already open, so a null result from encrypt still
					// leaves an empty file at filePath.
					if (cypher != null) {
						output.write(cypher);
						output.flush();
					}
					output.close();
				} else {
					localCrypto.encryptBytesToFile(result, filePath.replaceFirst("scompress", "fcompress"), downLoadTask.cryptoType);
				}

				// 表明解密成功，删除aeskeyDecryptFailed flag
				ChatGroupMessageTableOperation.updateFieldById(null, msgId, 0L, "aeskeyDecryptFailed");
			}
		}
	}

	/**
	 * Decrypts the leading [0, offset) slice of a type-8 download with the chat key and stores it,
	 * locally encrypted, at filePath; a null result leaves the file unwritten and the failure flag
	 * unchanged.
	 */
	private void writeManifestFile(DownloadTask downLoadTask) throws IOException {
		String tmpFilePath = downLoadTask.tmpFilePath;
		String filePath = downLoadTask.filePath;
		long objectId = downLoadTask.objectId;
		long msgId = downLoadTask.msgId;

		byte[] tmpFileByte = readTempFile(downLoadTask);
		Logger.log(TAG, "writeDocumentManifestFile tmpFile length = " + tmpFileByte.length);
		byte[] byteContent = copyRange(tmpFileByte, 0, downLoadTask.offset);
		byte[] result = decryptBitmap(byteContent, downLoadTask);
		if (result != null) {
			Logger.log(TAG, "decryptDocumentManifest file byte length = " + result.length);
			String documentManifestPath = filePath;
			LocalCrypto localCrypto = new LocalCrypto();
			localCrypto.encryptBytesToFile(result, documentManifestPath, downLoadTask.cryptoType);
			Logger.log(TAG, "local encrypt mainfest file finished, objectId = " + objectId + "  manifestFile Path = " + filePath + " tmpFilePath = " + tmpFilePath);

			// 表明解密成功，删除aeskeyDecryptFailed flag
			ChatGroupMessageTableOperation.updateFieldById(null, msgId, 0L, "aeskeyDecryptFailed");
		}
	}

	/** 对原图进行decrypt，其余处理不管 */
	public void writeOriginalFile(DownloadTask downLoadTask) throws IOException {
		MsgFilePaths msgFilePaths = new MsgFilePaths();
		// The decrypted plaintext is written into a file under the chat video temp directory and
		// removed once the thumbnail has been saved.
		msgFilePaths.setCachePath(StoragePaths.chatVideoTmpDir);
		String originalPath = msgFilePaths.cacheDirPath;

		// 把加密字节的文件写到原图
		if (downLoadTask.groupType == 0) {
			LargeFileCrypto.decryptFile(downLoadTask.tmpFilePath, originalPath, downLoadTask.offset, 0L, downLoadTask.userId, downLoadTask.groupType);
		} else {
			LargeFileCrypto.decryptFile(downLoadTask.tmpFilePath, originalPath, downLoadTask.offset, downLoadTask.groupId, downLoadTask.ownerId,
					downLoadTask.groupType);
		}
		// The whole plaintext file is read back into memory and passed through
		// saveDecryptedBitmap, which resizes it as needed and writes it encrypted to filePath.
		writeBitmapFromFile(originalPath, downLoadTask);
		// 删除明文
		FileUtil.deleteFile(new File(originalPath));

		// 表明解密成功，删除aeskeyDecryptFailed flag
		ChatGroupMessageTableOperation.updateFieldById(null, downLoadTask.msgId, 0L, "aeskeyDecryptFailed");
	}

	/** 对视频进行保存 */
	public void writeVideoFile(DownloadTask downLoadTask) throws IOException {
		LocalCrypto localCrypto = new LocalCrypto();

		MsgFilePaths msgFilePaths = new MsgFilePaths();
		// Two cache files are needed: one receives the decrypted download and the other receives
		// the output of FfmpegHelper.copyStreams.
		msgFilePaths.setCacheAndThumbPaths(StoragePaths.chatVideoTmpDir);
		String videoThumbCachePath = msgFilePaths.thumbCacheDirPath;
		String videoCachePath = msgFilePaths.cacheDirPath;
		// displayContent derives the same videos path for type 3 album entries, so both
		// replacements have to stay in step.
		String videoPath = downLoadTask.filePath.replaceFirst("videothumb", "videos");
		if (downLoadTask.groupType == 0) {
			LargeFileCrypto.decryptFileTo(downLoadTask.tmpFilePath, videoThumbCachePath, downLoadTask.offset, 0L, downLoadTask.userId,
					downLoadTask.groupType);
		} else {
			LargeFileCrypto.decryptFileTo(downLoadTask.tmpFilePath, videoThumbCachePath, downLoadTask.offset, downLoadTask.groupId, downLoadTask.ownerId,
					downLoadTask.groupType);
		}

		FfmpegHelper.copyStreams(videoThumbCachePath, videoCachePath);
		// Only the processed cache file is encrypted into the final video path; both plaintext
		// caches are deleted afterwards, and an exception before that point leaves them on disk.
		localCrypto.encryptFile(videoCachePath, videoPath, downLoadTask.cryptoType);

		// 表明解密成功，删除aeskeyDecryptFailed flag
		ChatGroupMessageTableOperation.updateFieldById(null, downLoadTask.msgId, 0L, "aeskeyDecryptFailed");

		FileUtil.deleteFile(new File(videoThumbCachePath));
		FileUtil.deleteFile(new File(videoCachePath));
	}

	/** 对图像进行AES的解密(one2one或者circle解密)，成功返回解密后的文件字节，如果失败则请求aesKey */
	private byte[] decryptBitmap(byte[] byteContent, DownloadTask downloadTask) {
		CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
		byte[] result = null;
		Logger.log(TAG, "decryptAESBitmap groupId = " + downloadTask.groupId + " ownerId = " + downloadTask.ownerId + " groupType = " + downloadTask.groupType);
		// Decryption is attempted only after a key lookup succeeds; otherwise a key request is
		// sent and null is returned.
		boolean aeskeyExist = checkAeskeyExistence(downloadTask.groupId, downloadTask.ownerId, downloadTask.groupType);
		if (aeskeyExist) {
			if (downloadTask.groupType == 0) {
				// One-to-one content is decrypted with target 0 and the task's userId as key
				// owner.
				result = cryptoKeyManager.decryptAes(byteContent, 0L, downloadTask.userId, downloadTask.groupType);
				if (result == null) {
					Logger.log(TAG, "decryptAESBitmap Failed in one2one,  AES encrypted file content length = " + byteContent.length + " targetId = " + 0 + "  userId = "
							+ downloadTask.userId + " tag= " + downloadTask.groupType);
					requestAeskey(downloadTask);

				} else {
					// 解密结果无法生成图片时也请求aeskey
					if (!isDecodableBitmap(result)) {
						requestAeskey(downloadTask);
					}
				}
			} else {
				// Group content first tries ownerId as key owner and then groupId, matching the
				// two lookups in checkAeskeyExistence.
				result = cryptoKeyManager.decryptAes(byteContent, downloadTask.groupId, downloadTask.ownerId, downloadTask.groupType);
				if (result == null) {
					result = cryptoKeyManager.decryptAes(byteContent, downloadTask.groupId, downloadTask.groupId, downloadTask.groupType);
				}
				if (result == null) {
					Logger.log(TAG, "decryptAESBitmap Failed in circle, AES encrypted file content length = " + byteContent.length + " targetId =  " + downloadTask.groupId
							+ " userId = " + downloadTask.ownerId + " tag= " + downloadTask.groupType);
					requestAeskey(downloadTask);

				}
				// 解密结果无法生成图片时也请求aeskey
				if (result != null) {
					if (!isDecodableBitmap(result)) {
						requestAeskey(downloadTask);
					}
				}
			}

		} else {
			Logger.log(TAG, "decryptAESBitmap Aeskey not exist, decrypt Failed requestAesKey!");
			requestAeskey(downloadTask);

		}
		// Null when no key was found or every decrypt attempt failed; otherwise the decrypted
		// bytes.
		return result;
	}

	/** 对传递进来的字节是否能生成bitmap的判断 */
	public boolean isDecodableBitmap(byte[] input) {
		Bitmap result = null;
		if (input != null) {
			// Fully decodes the bytes, so a large image costs a full bitmap allocation just for
			// this test; null input returns false.
			result = BitmapFactory.decodeByteArray(input, 0, input.length);
		}
		if (result != null) {
			return true;
		}
		return false;
	}

	/** 读取tempFile文件到内部，准备解密 */
	private byte[] readTempFile(DownloadTask downLoadTask) throws IOException {
		String tmpFilePath = downLoadTask.tmpFilePath;
		// Loads the entire temp file into memory in 1 KB reads, so this path only suits payloads
		// that fit in the heap.
		BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(tmpFilePath));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
		byte[] buf = new byte[1024];
		int len = -1;
		while ((len = inputStream.read(buf)) != -1) {
			outputStream.write(buf, 0, len);
		}
		inputStream.close();
		return outputStream.toByteArray();
	}

	/** 复制字节数组中[start, end)范围的数据 */
	private static byte[] copyRange(byte[] source, int start, int end) throws IOException {
		// Rejects a negative start, an end before start, or an end beyond the array; start equal
		// to end returns an empty array.
		if (start < 0 || end < start || end > source.length) {
			throw new IOException("invalid range " + start + "-" + end + " for length " + source.length);
		}
		byte[] range = new byte[end - start];
		System.arraycopy(source, start, range, 0, end - start);
		return range;
	}

	/** 读取文件到内部，准备解密 */
	private byte[] readFile(String tmpFilePath) throws IOException {
		// Same buffered whole-file read as readTempFile, but for an arbitrary path.
		BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(tmpFilePath));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
		byte[] buf = new byte[1024];
		int len = -1;
		while ((len = inputStream.read(buf)) != -1) {
			outputStream.write(buf, 0, len);
		}
		inputStream.close();
		return outputStream.toByteArray();
	}

	/** 对便签进行处理 */
	public void writeNoteFile(DownloadTask downLoadTask) throws IOException {
		byte[] tmpFileByte = readTempFile(downLoadTask);
		// Note text sits in the same [offset, sentLength) slice of the temp file as full-size
		// content.
		byte[] byteContent = copyRange(tmpFileByte, downLoadTask.offset, downLoadTask.sentLength);
		byte[] result = decryptBitmap(byteContent, downLoadTask);
		if (result != null) {
			// The bytes are decoded with the platform default charset.
			String text = new String(result);
			LocalCrypto localCrypto = new LocalCrypto();
			String encryptedText = localCrypto.encryptText(text, downLoadTask.cryptoType);
			// do database update
			ChatGroupMessageTableOperation.updateSubMessage(downLoadTask.msgId, encryptedText);
			downLoadTask.subPath = text;
			// 表明解密成功，删除aeskeyDecryptFailed flag
			ChatGroupMessageTableOperation.updateFieldById(null, downLoadTask.msgId, 0L, "aeskeyDecryptFailed");
		}
	}

	/** 负责更新到前端显示的图像 */
	public void displayContent(DownloadTask downLoadTask) {
		// GA
		MessageGaTracker.reportReceiveEvent(downLoadTask.type);

		Context context = AppDataManager.peekInstance().getContext();
		// 更新收到的消息的标志
		updateReceivedFlag(downLoadTask.msgId, downLoadTask.jucoreMsgId, downLoadTask.userId, context);

		int chatType = downLoadTask.groupType;
		int type = downLoadTask.type;
		// 如果是照片则放入相册
		if (0 == type || 3 == type) {
			String fCompressPath = null;
			if (0 == type) {
				fCompressPath = downLoadTask.filePath.replaceFirst("scompress", "fcompress");
			} else {
				fCompressPath = downLoadTask.filePath.replaceFirst("videothumb", "videos");
			}
			long mCid = downLoadTask.jucoreMsgId;
			// The last argument depends on groupType: 3 passes 3, 0 passes 1, and any other value
			// passes 0.
			if (3 == downLoadTask.groupType) {
				AlbumDataDao.saveChatMessageAlbum(downLoadTask.groupId, downLoadTask.groupType, fCompressPath, mCid, context, downLoadTask.ownerId,
						downLoadTask.objectId, type, 3);
			} else if (downLoadTask.groupType == 0) {
				AlbumDataDao.saveChatMessageAlbum(downLoadTask.groupId, downLoadTask.groupType, fCompressPath, mCid, context, downLoadTask.ownerId,
						downLoadTask.objectId, type, 1);
			} else {
				AlbumDataDao.saveChatMessageAlbum(downLoadTask.groupId, downLoadTask.groupType, fCompressPath, mCid, context, downLoadTask.ownerId,
						downLoadTask.objectId, type, 0);
			}

		}
		if (7 == type) {
			// Type 7 reads the stored note file back, decrypts it and re-encrypts the text into
			// the subMessage column.
			String tmpStr = DisplayNoteContentActivity.decryptText(downLoadTask.filePath, downLoadTask.cryptoType);
			LocalCrypto localCrypto = new LocalCrypto();
			String noteContent = localCrypto.encryptText(tmpStr, downLoadTask.cryptoType);
			ChatGroupMessageTableOperation.updateTextFieldById(context, downLoadTask.msgId, noteContent, "subMessage");
		}

		refreshChatCount(downLoadTask);
	}

	/** 往前端更新收到的图片数进行加1操作 */
	private void refreshChatCount(DownloadTask downLoadTask) {
		// 在chat显示计数
		if (downLoadTask.type == 0) {
			// Only type 0 photos are counted, and nothing happens when there is no session.
			UsageStats usageStats = AppDataManager.peekInstance().getGroupSession();
			if (usageStats != null) {
				usageStats.addPhotoReceiveNum(1);
			}
		}
	}

	/** 更新收到的消息的标志 */
	public void updateReceivedFlag(long msgId, long cid, long friendId, Context context) {
		int currentFriend = AppStateUtil.getFriendAuthorityState(AppStateUtil.findFriendById(friendId));
		// This holds the result of isAppRunningForeground, and the branch below selects on it
		// together with isStateActive.
		boolean backgroundRunning = AppStateUtil.isAppRunningForeground(context, "DownloaderTaskDeal");
		boolean isOpenAppFromShareMessageToChatBox = AppStateUtil.isStateActive();
		Logger.log(TAG, "DownloaderTaskDeal" +
				" background = " + backgroundRunning +
				" lockout=" + isOpenAppFromShareMessageToChatBox +
				" isCurrentFriend=" + currentFriend +
				" jucoreMsgId=" + cid);

		// Check app is in forground or background
		if (backgroundRunning || isOpenAppFromShareMessageToChatBox) {
			// Friend states 0, 1 and -1 set the flag to 1 in this branch, and any other state sets
			// it to 2.
			if (currentFriend == 0 || currentFriend == 1 || currentFriend == -1) {
				ChatGroupMessageTableOperation.updateFieldById(context, msgId, 1L, "receiverReceivedFlag");
			} else {
				ChatGroupMessageTableOperation.updateFieldById(context, msgId, 2L, "receiverReceivedFlag");
			}
		} else {
			// App is in foreground.
			if (currentFriend == 0 || currentFriend == 1 || currentFriend == -1) {
				// In this branch states 0, 1 and -1 also send a delivery ack for cid before the
				// flag is set to 0; other states set it to 2 with no ack.
				MsgSendUtil.sendFileDeliverAck(cid, friendId);
				ChatGroupMessageTableOperation.updateFieldById(context, msgId, 0L, "receiverReceivedFlag");
			} else {
				ChatGroupMessageTableOperation.updateFieldById(context, msgId, 2L, "receiverReceivedFlag");
			}
		}
	}

	/** 向后台发送aeskey请求 */
	public void requestAeskey(DownloadTask downLoadTask) {
		Logger.log(TAG, "requestAeskey");
		// The key request's recipient depends on groupType: one-to-one sends groupId with target
		// 0, and type 1 sends ownerId with groupId.
		if (downLoadTask.groupType == 0) {
			ChatKeySender.sendKeyRequest(downLoadTask.groupId, 0L, downLoadTask.groupType);
		} else if (downLoadTask.groupType == 1) {
			ChatKeySender.sendKeyRequest(downLoadTask.ownerId, downLoadTask.groupId, downLoadTask.groupType);
		} else if (downLoadTask.groupType == 3 && AppDataManager.peekInstance().getCurrentAccount().groupId == downLoadTask.ownerId) {
			ChatKeySender.sendKeyRequest(downLoadTask.userId, downLoadTask.groupId, downLoadTask.groupType);
		} else {
			ChatKeySender.sendKeyRequest(downLoadTask.ownerId, downLoadTask.groupId, downLoadTask.groupType);
		}
	}

	/** 检查aeskey是否存在 */
	private boolean checkAeskeyExistence(long groupId, long ownerId, int groupType) {
		boolean isExist = false;
		if (groupType == 0) {
			// One-to-one keys are looked up with target 0 and groupId as the user.
			isExist = CryptoKeyManager.hasAesKey(0L, groupId, groupType);
		} else {
			isExist = CryptoKeyManager.hasAesKey(groupId, ownerId, groupType);
			if (!isExist) {
				// Group keys are looked up under ownerId first and then under groupId as the
				// owner.
				isExist = CryptoKeyManager.hasAesKey(groupId, groupId, groupType);
			}
		}
		Logger.log(TAG, "checkAeskeyExistence isExist = " + isExist + " targetId = " + groupId + " userId = " + ownerId + " groupType = " + groupType);
		return isExist;
	}

	/** 拷贝文件 */
	private int copyFile(String tmpFilePath, String writeFilePath, int offset) {
		// Empty paths return 0 without opening any file.
		if (StringUtil.isEmpty(writeFilePath) || StringUtil.isEmpty(tmpFilePath)) {
			return 0;
		}
		boolean isFinished = true;
		BufferedInputStream bin = null;
		BufferedOutputStream bOut = null;
		try {
			bin = new BufferedInputStream(new FileInputStream(new File(tmpFilePath)));
			// The output opens in append mode, so any bytes already in the destination are kept
			// ahead of the copy.
			bOut = new BufferedOutputStream(new FileOutputStream(new File(writeFilePath), true));
			byte[] buffer = null;
			int size = 65536;
			if (bin != null && bOut != null) {
				// available() is used as the file length, and an offset beyond it or an empty file
				// returns 0.
				int length = bin.available();
				if (offset < 0 || length < offset)
					return 0;
				if (0 == length)
					return 0;
				if (0 != offset) {
					bin.skip(offset);
				}
				// Chunk count is the ceiling of the remaining bytes over 64 KB; 150000 bytes with
				// offset 10000 leaves 140000, giving 3 chunks, so 2 full chunks are written and
				// the last holds 140000 - 131072 = 8928 bytes.
				int fullSize = (length - offset + size - 1) / size;
				int currentLength = 0;
				int i;
				for (i = 0; i < fullSize - 1; i++) {
					if (buffer == null)
						buffer = new byte[size];
					if (bin.read(buffer, 0, buffer.length) != -1) {
						currentLength += buffer.length;
						bOut.write(buffer);
						bOut.flush();
					}
				}
				byte[] lastByteContent = null;
				// After the loop, i equals fullSize - 1 when at least one chunk exists, so this is
				// whatever remains after the full chunks.
				int lastSize = (length - offset) - i * size;
				currentLength += lastSize;
				if (size != lastSize)
					lastByteContent = new byte[lastSize];
				else
					lastByteContent = new byte[size];
				bin.read(lastByteContent);
				bOut.write(lastByteContent);
				bOut.flush();
				return currentLength;
			} else {
				return 0;
			}
		} catch (Exception e) {
			// On any exception the partly written destination is deleted and 0 is returned from
			// the finally block.
			isFinished = false;
			Logger.log(TAG, e.getMessage());
		} finally {
			closeStreams(bin, bOut);
			if (!isFinished) {
				File file = new File(writeFilePath);
				if (file.exists()) {
					file.delete();
				}
				return 0;
			}
		}
		return 0;
	}

	/** 关闭输入输出流 */
	private void closeStreams(BufferedInputStream bin, BufferedOutputStream bOut) {
		// Each stream is closed in its own try so that a failure closing the input still closes
		// the output.
		if (bin != null) {
			try {
				bin.close();
			} catch (IOException e) {
				Logger.log(TAG, e.getMessage());
			}
		}
		if (bOut != null) {
			try {
				bOut.close();
			} catch (IOException e) {
				Logger.log(TAG, e.getMessage());
			}
		}
	}

	/** 写sCompress的字节文件 */
	private void saveDecryptedBitmap(byte[] byteArray, DownloadTask downLoadTask) {
		LocalCrypto localCrypto = new LocalCrypto();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;// 只读取图片尺寸
		// The bounds pass decodes only the dimensions, which decide the branch below.
		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, opts);
		// Non-square images are decoded and scaled to 180x180 before being saved encrypted, while
		// square images are stored as the received bytes.
		if (opts.outHeight != opts.outWidth) {
			Bitmap scompressBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			Bitmap scaledBitmap = BitmapUtil.createScaledBitmap(scompressBitmap, 180,
					180, 0);
			PhotoUtil.saveEncryptedBitmap(scaledBitmap, downLoadTask.filePath, downLoadTask.cryptoType, 80);
			PhotoUtil.recycleBitmap(scompressBitmap);
			PhotoUtil.recycleBitmap(scaledBitmap);
		} else {
			localCrypto.saveEncryptedThumb(byteArray, downLoadTask.filePath, downLoadTask.cryptoType);
		}
	}

	/** 读取文件中的字节并保存为缩略图 */
	private void writeBitmapFromFile(String tmpFilePath, DownloadTask downLoadTask) throws IOException {
		// Reads the whole decrypted file and saves it as the thumbnail at the task's filePath.
		byte[] byteData = readFile(tmpFilePath);
		if (byteData != null) {
			saveDecryptedBitmap(byteData, downLoadTask);
		}
	}

	/**
	 * Log tag passed to every Logger call in this class.
	 */
	private final static String TAG = "DownloaderTaskDeal";
}
