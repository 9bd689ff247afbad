/*
 * Encrypts and decrypts in-memory bytes, Base64 text and whole files with an AesCodec engine;
 * integer keys are turned into their decimal strings before use. File methods stream data in fixed
 * blocks. The plain block format cuts data into 64 KB pieces and passes each to the engine with a
 * mode telling whether it is the single, first, middle or last block. The segmented format cuts
 * data into 512 KB pieces and writes a leading 4-byte little-endian header, then a 4-byte length
 * before each encrypted block. Each file routine opens both streams, loops over blocks while
 * polling an optional ProgressCallback, closes both streams, then reports 0 or 1 through onResult.
 */
package ws.cysano.im.model.local_crypto.cipher;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

/**
 * All per-operation state, such as block counts, buffers and streams, lives in locals; the only
 * field is the engine, which every method below shares.
 */
public class LocalFileCrypto {
	private AesCodec engine;
	
    /**
     * isCancelled is polled before each block, and true ends the loop as a failure. onProgress
     * receives the total block count and the zero-based index of the block just handled, and
     * onResult receives 0 on success and 1 on failure.
     */
    public interface ProgressCallback {
        void onResult(int error);
        void onProgress(int total, int current);
        boolean isCancelled();
    }
    
	public LocalFileCrypto() {
		engine = new AesCodec();
	}
	
	/**
	 * Local Data Crypto
	 * */
	
	public byte[] encryptBytes(byte[] srcBuffer, int bytesCount) {
		// The count is used only as a key: it becomes its decimal string, so 42 encrypts with the
		// key "42" and the array's length plays no part.
		return encryptBytesWithKey(srcBuffer, ""+bytesCount);
	}
	
	/**
	 * Same path as encryptBytes, so the int key goes through the same decimal-string conversion.
	 */
	public byte[] encrypt(byte[] srcBuffer, int key) {
		return encryptBytes(srcBuffer, key);
	}

	public byte[] decrypt(byte[] dstBuffer, int key) {
		return decryptBytes(dstBuffer, key);
	}

	/**
	 * The password is used as the key string directly, without any conversion.
	 */
	public byte[] decryptWithPassword(byte[] dstBuffer, String key) {
		return decryptBytesWithKey(dstBuffer, key);
	}

	/**
	 * Text overload; the output is Base64, as produced by encryptTextWithKey.
	 */
	public String encrypt(String srcText, int key) {
		return encryptText(srcText, key);
	}

	public byte[] encryptBytesWithKey(byte[] srcBuffer, String key) {
		return engine.encryptBytes(srcBuffer, key);
	}
	
	/**
	 * mode selects the block role the engine uses; the file routines pass 1 to 4 according to a
	 * block's position in the file.
	 */
	public byte[] encryptBytesWithMode(byte[] srcBuffer, String key, int mode) {
		return engine.encryptBytesMode(srcBuffer, key, mode);
	}
	
	/**
	 * Mirror of encryptBytes: data from encrypt(buf, 42) is decrypted with the same key string as
	 * decrypt(buf, 42) or decryptWithPassword(buf, "42").
	 */
	public byte[] decryptBytes(byte[] dstBuffer, int bytesCount) {
		return decryptBytesWithKey(dstBuffer, ""+bytesCount);
	}
	
	public byte[] decryptBytesWithKey(byte[] dstBuffer, String key) {
		return engine.decryptBytes(dstBuffer, key);
	}
	
	/**
	 * Unlike the string-key methods, this takes raw key and IV bytes and hands them unchanged to
	 * the engine's encryptIos.
	 */
	public byte[] encryptBytesWithIv(byte[] srcBuffer, byte[] key, byte[] iv) {
		return engine.encryptIos(srcBuffer, key, iv);
	}
	
	public byte[] decryptBytesWithIv(byte[] srcBuffer, byte[] key, byte[] iv) {
		return engine.decryptIos(srcBuffer, key, iv);
	}
	
	//加解密文本
	public String encryptText(String srcText, int key) {
		// Int keys follow the same decimal-string rule, so encryptText(s, 7) uses the same key as
		// encryptTextWithKey(s, "7").
		return encryptTextWithKey(srcText, "" + key);
	}
	
	/**
	 * encrypt a text
	 * 
	 * @param srcText
	 *            text need to encrypt
	 * @param key
	 *            encrypt key
	 * @return result encrypted text
	 */
	public String encryptTextWithKey(String srcText, String key) {
		// Null or empty input and a null engine result all give the empty string rather than null,
		// so an empty result covers both empty input and failure.
		String encResult = "";
		if(srcText != null && srcText.length() != 0) {
			// getBytes uses the platform default charset, and decryptTextWithKey rebuilds the text
			// with new String, which uses the same default, so both sides must share a charset.
			byte[] srcBuffer = srcText.getBytes();
			byte[] encBuffer = engine.encryptBytes(srcBuffer, key);
			// NO_WRAP keeps the Base64 output on one line without newline characters, and
			// decryptTextWithKey decodes with the same flag.
			if(encBuffer != null) 
				encResult = Base64.encodeToString(encBuffer, Base64.NO_WRAP);
		}
		return encResult;
	}
	
	public String decryptText(String dstText, int key) {
		return decryptTextWithKey(dstText, "" + key);
	}
	
	/**
	 *  decrypt a text
	 *  
	 * @param dstText
	 *            text need to decrypt
	 * @param key
	 *            decrypt key
	 * @return result decrypted text
	 */
	public String decryptTextWithKey(String dstText, String key) {
		// Returns the empty string for null or empty input, undecodable Base64, or a null engine
		// result.
		String decResult = "";
		if(dstText != null && dstText.length() != 0) {
			byte[] dstBuffer = new byte[0];
			try {
				// Base64.decode throws IllegalArgumentException on malformed input; it is logged
				// as a warning and turned into the empty result instead of propagating.
				dstBuffer = Base64.decode(dstText, Base64.NO_WRAP);
			} catch (IllegalArgumentException e) {
				Logger.logWarning("local crypto decryptText", e.getMessage());
				return decResult;
			}
					
			byte[] decBuffer = engine.decryptBytes(dstBuffer, key);
			if(decBuffer != null) 
				decResult = new String(decBuffer);
		}
		return decResult;
	}
	

	/**
	 * Encrypted Buffer in destDir. <br>
	 * with key.<br>
	 * 
	 * @param srcBuffer
	 *            source buffer prepare to Encrypted
	 * @param destDir
	 *            encrypted destDir
	 * @param key
	 *            encrypted key
	 * @return
	 */
	public boolean encryptBufferToFile(byte[] srcBuffer, String destDir,
			String key) {
		// Returns false for a null or empty buffer without creating any file; otherwise the
		// destination is created or truncated before encryption runs.
		boolean encResult = false;
		byte[] outputData = null;
		FileOutputStream outStream = null;
		Exception exception = null;

		if (srcBuffer == null) {
			Logger.logError("encryptThumb", "buffer empty");
			return encResult;
		}

		int srcBufferLen = srcBuffer.length;
		if (srcBufferLen == 0) {
			Logger.logError("encryptThumb", "srcBufferLen == 0");
			return encResult;
		}

		// Open file stream.
		File file = new File(destDir);
		try {
			outStream = new FileOutputStream(file);
			if (outStream != null) {
				// The whole buffer is encrypted in one encryptBytesWithKey call, not in 64 KB
				// blocks, matching decryptFileToBytes, which decrypts a whole file with
				// decryptBytesWithKey.
				outputData = encryptBytesWithKey(srcBuffer, key);
				outStream.write(outputData);
				outStream.close();
			}
			// Any exception, including one raised by writing a null encryption result, is caught
			// below and leaves the result false.
			encResult = true;
		} catch (Exception e) {
			exception = e;
			Logger.logError("encryptThumb", "exception " + exception.getMessage());
			exception.printStackTrace();
		}
		return encResult;
	}

	/**
	 * Decrypte buffer from Thumbnail . <br>
	 * with key.<br>
	 *
	 * @param srcDir
	 *            source-------Thumbnail dir
	 * @param width
	 *            Thumbnail width
	 * @param height
	 *            Thumanail height
	 * @param key
	 *            encrypted key
	 * @return decrypte buffer as byte[].
	 */
	public byte[] decryptFileToBytes(String srcDir, int width, int height,
			String key) {
		// Reads the whole file into one buffer and decrypts it in a single call, pairing with
		// encryptBufferToFile; every failure returns null.
		File file = new File(srcDir);

		byte[] srcBuffer;
		byte[] dstBuffer = null;
		int srcLen = 0;
		int readRet = 0;

		FileInputStream iFis = null;
		Exception exception = null;

		// A missing file broadcasts action_file_not_exist through the application context and
		// returns null.
		if (!file.exists()) {
			Logger.logError("decryptThumbToByte", "src file not exist");
			BroadcastActions.sendBroadcast("action_file_not_exist",
					AppDataManager.getInstance().getContext());
			return dstBuffer;
		}
		try {
			// The length is cast to int, so the buffer is sized to the whole file at once.
			srcLen = (int) file.length();
			srcBuffer = new byte[srcLen];
			iFis = new FileInputStream(file);
			// A single read call fills the buffer; only a result of zero or less is treated as
			// failure below.
			readRet = iFis.read(srcBuffer);
			if (iFis != null) {
				iFis.close();
			}

			if (readRet <= 0) {
				Logger.logError("decryptThumbToByte", "readRet <= 0");
				return dstBuffer;
			}

			dstBuffer = decryptBytesWithKey(srcBuffer, key);
		} catch (Exception e) {
			exception = e;
			Logger.logError("decryptThumbToByte", "exception " + exception.getMessage());
			exception.printStackTrace();
		}
		return dstBuffer;
	}

	/**
	 * Decrypt srcFile to destFile. <br>
	 * with key.<br>
	 * 
	 * @param srcDir
	 *            srcDir source-------encrytped
	 * @param destDir
	 *            destination file.
	 * @param key
	 *            encrypted key
	 * @return result true is decrypt successful. false is fail.
	 */
	public boolean decryptFile(String srcDir, String destDir, String key) {
		// No callback is passed, so there is no progress or cancellation; concatenating with ""
		// leaves a string key as it is and turns a null key into "null".
		return decryptFileWithCallback(srcDir, destDir, "" + key, null);
	}

	/**
	 * Decrypts the plain block format written by encryptFile: the source is cut into 64 KB blocks,
	 * and each is decrypted with a mode taken from its position and appended to the destination.
	 * On any failure, including cancellation, the partly written destination is deleted and false
	 * is returned.
	 */
	private boolean decryptFileWithCallback(String srcDir, String destDir,
			String key, ProgressCallback callback) {
		File file = new File(srcDir);
		File file1 = new File(destDir);
		// The destination's parent directory is created first so that FileOutputStream can create
		// the file.
		FileUtil.ensureDirectory(file1.getParent());

		int srcLen = 0;

		byte[] srcBuffer = null;
		byte[] dstBuffer = null;

		FileOutputStream outStream = null;
		FileInputStream iFis = null;
		Exception exception = null;

		int readRet = 0;
		boolean decFailFlag = false;

		if (!file.exists()) {
			if (callback != null) {
				callback.onResult(1);
			}
			Logger.logError("decryptFile", "Src file not exist");
			BroadcastActions.sendBroadcast("action_file_not_exist",
					AppDataManager.getInstance().getContext());
			return false;
		}

		// Open file stream.

		try {
			iFis = new FileInputStream(file);
			// Opening the output truncates any existing destination before any block is checked.
			outStream = new FileOutputStream(file1);
		} catch (Exception e) {
			exception = e;
			decFailFlag = true;
			exception.printStackTrace();
			// Only a failed open records SDCardWrite = true in preferences; later read or write
			// failures do not.
			PreferenceKeys.putBoolean2("SDCardWrite", true, AppDataManager.getInstance().getContext());

			Logger.logError("decryptFile", "Open fileStream Failed " + exception.getMessage());
		}

		if (iFis == null || outStream == null) {
			Logger.logError("decryptFile", "fileStream is null");
			decFailFlag = true;
		}

		int decBlockNum = 0;
		int readBufferLen = 0;
		int encSrcLen = 0;
		int encryptMode = 0;
		if (!decFailFlag) {
			srcLen = (int) file.length();
			encSrcLen = srcLen;

			// Number of 64 KB blocks, rounded up.
			decBlockNum = (65536 + encSrcLen - 1) / 65536;
			// An empty source gives (65536 + 0 - 1) / 65536 = 0 blocks and fails here; a
			// 150000-byte file gives 215535 / 65536 = 3 blocks.
			if (decBlockNum == 0) {
				decFailFlag = true;
				Logger.logError("decryptFile", "Failed : block num is 0");
			}
		}

		if (decBlockNum > 0 && !decFailFlag) {
			int blockNum = 0;
			int decBlockLen;
			while (blockNum < decBlockNum) {

				if (callback != null && callback.isCancelled()) {
					Logger.logError("decryptFile", "cb error");
					decFailFlag = true;
					break;
				}

				// Only the last block can be short: 150000 bytes split into 65536, 65536 and
				// 150000 % 65536 = 18928. When the length is an exact multiple of 65536, the last
				// block is full.
				if (blockNum == (decBlockNum - 1) && (encSrcLen % 65536) > 0) {
					decBlockLen = encSrcLen % 65536;
				} else {
					decBlockLen = 65536;
				}

				// The buffer is reused while the block length stays the same.
				if (decBlockLen != readBufferLen) {
					if (decBlockLen > 65536) {
						if (decBlockLen > 50 * 1024 * 1024) {
							Logger.logError("decryptFile - buffer size incorrect",
									"srcFile " + srcDir + ", " + "blockLen = "
											+ decBlockLen + ", " + "blockNum = "
											+ decBlockNum);
							decFailFlag = true;
							break;
						}
					}
					// A buffer is allocated for the first block and again only when the short last
					// block differs from 65536.
					srcBuffer = new byte[decBlockLen];
					readBufferLen = decBlockLen;
				}

				if (srcBuffer != null) {
					try {
						// One read call per block; -1 means the stream ended early, and that fails
						// the whole file.
						readRet = iFis.read(srcBuffer);
					} catch (IOException e) {
						exception = e;
						exception.printStackTrace();
						decFailFlag = true;
						Logger.logError("decryptFile", "read file Failed " + exception.getMessage());
						break;
					}
					if (readRet == -1) {
						decFailFlag = true;
						Logger.logError("decryptFile", "Failed : read file return -1");
						break;
					}

					// Pick the block mode: single, first, middle or last.
					if (decBlockNum == 1) {
						// For 3 blocks the modes run 1, 2, 3, and a single-block file uses 4
						// alone; encryptFile gives the same modes to the same positions.
						encryptMode = 4;
					} else if (decBlockNum >= 2) {
						if (blockNum == 0) {
							encryptMode = 1;
						} else if (blockNum == (decBlockNum - 1)) {
							encryptMode = 3;
						} else if (blockNum > 0) {
							encryptMode = 2;
						}
					}
					// The engine returns null on failure, which ends the loop below.
					dstBuffer = engine.decryptBytesMode(srcBuffer, key,
							encryptMode);

					if (dstBuffer != null) {
						try {
							outStream.write(dstBuffer);
						} catch (IOException e) {
							exception = e;
							exception.printStackTrace();
							decFailFlag = true;
							Logger.logError("decryptFile", "write file Failed "
									+ exception.getMessage());
							break;
						}
					} else {
						// decrypt failed
						if (!decFailFlag) {
							decFailFlag = true;
							Logger.logError("decryptFile", "decrypt failed");
							break;
						}
					}
				}
				if (callback != null) {
					// Reported after each completed block with its zero-based index, so the final
					// report for 3 blocks is (3, 2).
					callback.onProgress(decBlockNum, blockNum);
				}
				blockNum++;
			}
		}

		// Both streams are closed whatever happened in the loop, and a close failure also fails
		// the whole operation.
		if (iFis != null) {
			try {
				iFis.close();
			} catch (Exception e) {
				decFailFlag = true;
				exception = e;
				Logger.logError("decryptFile", "fis close exception " + exception.getMessage());
			}
		}

		if (outStream != null) {
			try {
				outStream.close();
			} catch (Exception e) {
				decFailFlag = true;
				exception = e;
				Logger.logError("decryptFile", "fos close exception " + exception.getMessage());
			}
		}

		if (callback != null)
			callback.onResult(decFailFlag ? 1 : 0);
		
		if (!decFailFlag) {
			return true;
		} else {
			// On failure the partly written destination is removed through FileUtil.deleteFile.
			FileUtil.deleteFile(file1);
			return false;
		}
	}
	
	public boolean decryptSegmentedFile(String srcDir, String destDir, String key,
			ProgressCallback callback) {
		// A null or empty key is refused before any file is touched; only the string key is used,
		// because rawKey is passed as null.
		if (key == null || key.length() == 0)
			return false;

		return decryptSegmentedFileWithKey(srcDir, destDir, key, null, callback);
	}

	/**
	 * Reads the segmented format written by encryptSegmentedFileWithKey: a 4-byte little-endian
	 * block count, then for each block a 4-byte length and that many encrypted bytes. Each block
	 * is decrypted whole and appended. When rawKey is non-null it takes precedence over key and
	 * goes through Jucore's JuAES128DecryptEx.
	 */
	private boolean decryptSegmentedFileWithKey(String srcDir, String destDir,
			String key, byte[] rawKey, ProgressCallback callback) {
		File file = new File(srcDir);
		File file1 = new File(destDir);
		FileUtil.ensureDirectory(file1.getParent());

		byte[] srcBuffer = null;
		byte[] dstBuffer = null;

		FileOutputStream outStream = null;
		FileInputStream iFis = null;
		Exception exception = null;

		int readRet = 0;
		boolean decFailFlag = false;

		if (!file.exists()) {
			if (callback != null) {
				callback.onResult(1);
			}
			Logger.logError("SegmentI2AFile", "Src file not exist");
			BroadcastActions.sendBroadcast("action_file_not_exist",
					AppDataManager.getInstance().getContext());
			return false;
		}

		// Open file stream.

		try {
			iFis = new FileInputStream(file);
			outStream = new FileOutputStream(file1);
		} catch (Exception e) {
			exception = e;
			decFailFlag = true;
			exception.printStackTrace();
			PreferenceKeys.putBoolean2("SDCardWrite", true, AppDataManager.getInstance().getContext());

			Logger.logError("SegmentI2AFile", "Open fileStream Failed "
					+ exception.getMessage());
		}

		if (iFis == null || outStream == null) {
			Logger.logError("SegmentI2AFile", "fileStream is null");
			decFailFlag = true;
		}

		int decBlockNum = 0;
		int readBufferLen = 0;
		if (!decFailFlag) {
			// The header is read before any block; a count of 0 fails, and the block loop runs
			// only for a positive count.
			decBlockNum = readIntFromStream(iFis);
			if (decBlockNum == 0) {
				decFailFlag = true;
				Logger.logError("SegmentI2AFile", "Failed : block num is 0");
			}
		}

		if (decBlockNum > 0 && !decFailFlag) {
			int blockNum = 0;
			int decBlockLen;
			while (blockNum < decBlockNum) {

				if (callback != null && callback.isCancelled()) {
					Logger.logError("SegmentI2AFile", "cb error");
					decFailFlag = true;
					break;
				}

				// Each block's length comes from its own prefix, so blocks may differ in size; a
				// length of zero or less, including -1 from a failed read, stops the loop.
				decBlockLen = readIntFromStream(iFis);
				if (decBlockLen <= 0) {
					Logger.logError("SegmentI2AFile",
							"Failed : block len <= 0" + ".block num = "
									+ decBlockNum + " len = " + decBlockLen);
					decFailFlag = true;
					break;
				}

				// The buffer is reused while the block length stays the same.
				if (decBlockLen != readBufferLen) {
					if (decBlockLen > 65536) {
						// Lengths above 50 * 1024 * 1024 = 52428800 bytes are refused before
						// allocation, so one prefix cannot request a larger array.
						if (decBlockLen > 50 * 1024 * 1024) {
							Logger.logError("SegmentI2AFile - buffer size incorrect",
									"srcFile " + srcDir + ", " + "blockLen = "
											+ decBlockLen + ", " + "blockNum = "
											+ decBlockNum);
							decFailFlag = true;
							break;
						}
					}
					srcBuffer = new byte[decBlockLen];
					readBufferLen = decBlockLen;
				}

				if (srcBuffer != null) {
					try {
						readRet = iFis.read(srcBuffer);
					} catch (IOException e) {
						exception = e;
						exception.printStackTrace();
						decFailFlag = true;
						Logger.logError("SegmentI2AFile",
								"read file Failed " + exception.getMessage());
						break;
					}
					if (readRet == -1) {
						decFailFlag = true;
						Logger.logError("SegmentI2AFile",
								"Failed : read file return -1");
						break;
					}

					// rawKey is checked before key here, the reverse of the order on the
					// encryption side.
					if (rawKey != null) {
						dstBuffer = Jucore.getInstance().getCrypto()
								.JuAES128DecryptEx(srcBuffer, rawKey);
					} else if (key != null) {
						dstBuffer = decryptBytesWithKey(srcBuffer, key);
					}

					if (dstBuffer != null) {
						try {
							// Empty decrypted blocks are skipped rather than written.
							if (dstBuffer != null && dstBuffer.length > 0)
								outStream.write(dstBuffer);
						} catch (IOException e) {
							exception = e;
							exception.printStackTrace();
							decFailFlag = true;
							Logger.logError("SegmentI2AFile",
									"write file Failed "
											+ exception.getMessage());
							break;
						}
					} else {
						// decrypt failed
						if (!decFailFlag) {
							decFailFlag = true;
							Logger.logError("SegmentI2AFile", "decrypt failed");
							break;
						}
					}
				}
				if (callback != null) {
					callback.onProgress(decBlockNum, blockNum);
				}
				blockNum++;
			}
		}

		if (iFis != null) {
			try {
				iFis.close();
			} catch (Exception e) {
				decFailFlag = true;
				exception = e;
				Logger.logError("SegmentI2AFile",
						"fis close exception " + exception.getMessage());
			}
		}

		if (outStream != null) {
			try {
				outStream.close();
			} catch (Exception e) {
				decFailFlag = true;
				exception = e;
				Logger.logError("SegmentI2AFile",
						"fos close exception " + exception.getMessage());
			}
		}

		if (callback != null)
			callback.onResult(decFailFlag ? 1 : 0);
		
		// Unlike decryptFile, a failure returns false without deleting the partial destination.
		return !decFailFlag;
	}
	
	/**
	 * Converts a file in the 64 KB plain block format into a segmented layout. Each block is
	 * decrypted with its position mode, re-encrypted by localCrypto with the same key string, and
	 * written as a 4-byte length plus the new data. The leading 4-byte header holds the total
	 * decrypted length rather than a block count, and it is filled in after the loop.
	 */
	public boolean decryptSegmentedFileReencrypt(String srcDir, String destDir, String key,
			LocalCrypto localCrypto, ProgressCallback callback) {
		File file = new File(srcDir);
		File file1 = new File(destDir);
		FileUtil.ensureDirectory(file1.getParent());

		int srcLen = 0;

		byte[] srcBuffer = null;
		byte[] dstBuffer = null;

		FileOutputStream outStream = null;
		FileInputStream iFis = null;
		Exception exception = null;

		int readRet = 0;
		boolean decFailFlag = false;

		if (!file.exists()) {
			if (callback != null) {
				callback.onResult(1);
			}
			Logger.logError("decryptFile", "Src file not exist");
			BroadcastActions.sendBroadcast("action_file_not_exist",
					AppDataManager.getInstance().getContext());
			return false;
		}

		// Open file stream.

		try {
			iFis = new FileInputStream(file);
			outStream = new FileOutputStream(file1);
		} catch (Exception e) {
			exception = e;
			decFailFlag = true;
			exception.printStackTrace();
			PreferenceKeys.putBoolean2("SDCardWrite", true, AppDataManager.getInstance().getContext());

			Logger.logError("decryptFile", "Open fileStream Failed " + exception.getMessage());
		}

		if (iFis == null || outStream == null) {
			Logger.logError("decryptFile", "fileStream is null");
			decFailFlag = true;
		}

		int decBlockNum = 0;
		int readBufferLen = 0;
		int encSrcLen = 0;
		int encryptMode = 0;
		int totalPlainLen = 0;
		if (!decFailFlag) {
			srcLen = (int) file.length();
			encSrcLen = srcLen;

			// Number of 64 KB blocks, rounded up.
			decBlockNum = (65536 + encSrcLen - 1) / 65536;
			// Same rounding as decryptFile: 150000 bytes give 3 blocks of 65536, 65536 and 18928.
			if (decBlockNum == 0) {
				decFailFlag = true;
				Logger.logError("decryptFile", "Failed : block num is 0");
			}
		}

		if (decBlockNum > 0 && !decFailFlag) {
			int blockNum = 0;
			int decBlockLen;
			// Placeholder for the total plain length, filled in after closing.
			writeIntToStream(0, outStream);
			while (blockNum < decBlockNum) {

				if (callback != null && callback.isCancelled()) {
					Logger.logError("decryptFile", "cb error");
					decFailFlag = true;
					break;
				}

				if (blockNum == (decBlockNum - 1) && (encSrcLen % 65536) > 0) {
					decBlockLen = encSrcLen % 65536;
				} else {
					decBlockLen = 65536;
				}

				// The buffer is reused while the block length stays the same.
				if (decBlockLen != readBufferLen) {
					if (decBlockLen > 65536) {
						if (decBlockLen > 50 * 1024 * 1024) {
							Logger.logError("decryptFile - buffer size incorrect",
									"srcFile " + srcDir + ", " + "blockLen = "
											+ decBlockLen + ", " + "blockNum = "
											+ decBlockNum);
							decFailFlag = true;
							break;
						}
					}
					srcBuffer = new byte[decBlockLen];
					readBufferLen = decBlockLen;
				}

				if (srcBuffer != null) {
					try {
						readRet = iFis.read(srcBuffer);
					} catch (IOException e) {
						exception = e;
						exception.printStackTrace();
						decFailFlag = true;
						Logger.logError("decryptFile", "read file Failed " + exception.getMessage());
						break;
					}
					if (readRet == -1) {
						decFailFlag = true;
						Logger.logError("decryptFile", "Failed : read file return -1");
						break;
					}

					// Pick the block mode: single, first, middle or last.
					if (decBlockNum == 1) {
						encryptMode = 4;
					} else if (decBlockNum >= 2) {
						if (blockNum == 0) {
							encryptMode = 1;
						} else if (blockNum == (decBlockNum - 1)) {
							encryptMode = 3;
						} else if (blockNum > 0) {
							encryptMode = 2;
						}
					}
					dstBuffer = engine.decryptBytesMode(srcBuffer, key,
							encryptMode);

					if (dstBuffer != null) {
						// The running total counts plain bytes before re-encryption; for 3 full
						// blocks it ends at 196608.
						totalPlainLen += dstBuffer.length;
						try {
							if (dstBuffer != null && dstBuffer.length > 0) {
								// Empty plain blocks are not written, so there can be fewer
								// length-prefixed segments than decBlockNum; only totalPlainLen
								// records the plain size.
								byte[] reenc = localCrypto.encrypt(dstBuffer, key);
								writeIntToStream(reenc.length, outStream);
								outStream.write(reenc);
							}
						} catch (IOException e) {
							exception = e;
							exception.printStackTrace();
							decFailFlag = true;
							Logger.logError("decryptFile", "write file Failed "
									+ exception.getMessage());
							break;
						}
					} else {
						// decrypt failed
						if (!decFailFlag) {
							decFailFlag = true;
							Logger.logError("decryptFile", "decrypt failed");
							break;
						}
					}
				}
				if (callback != null) {
					callback.onProgress(decBlockNum, blockNum);
				}
				blockNum++;
			}
		}

		if (iFis != null) {
			try {
				iFis.close();
			} catch (Exception e) {
				decFailFlag = true;
				exception = e;
				Logger.logError("decryptFile", "fis close exception " + exception.getMessage());
			}
		}

		try {
			if (outStream != null) {
				outStream.close();
			}
			// The header at offset 0 is patched by path through writeIntAtPos only after the
			// stream is closed. This also runs after a failed loop, just before the failure path
			// deletes the file.
			writeIntAtPos(totalPlainLen, 0, destDir);
		} catch (Exception e) {
			decFailFlag = true;
			exception = e;
			Logger.logError("decryptFile", "fos close exception " + exception.getMessage());
		}

		if (callback != null)
			callback.onResult(decFailFlag ? 1 : 0);
		
		if (!decFailFlag) {
			return true;
		} else {
			// Failure deletes the destination, as in decryptFile.
			FileUtil.deleteFile(file1);
			return false;
		}
	}

	/**
	 * Encrypt srcFile to destFile. <br>
	 * with key.<br>
	 * 
	 * @param srcDir
	 *            original file need to Encrypted
	 * @param destDir
	 *            Encrypted destination
	 * @param key
	 *            encrypted key
	 * @return result false is encrypt fail. true encrypt successful.
	 */
	
	public boolean encryptFile(String srcDir, String destDir, String key) {
		// No callback is passed, so the operation cannot be cancelled and reports no progress.
		return encryptFileWithCallback(srcDir, destDir, key, null);
	}
	
	/**
	 * Writes the plain block format that decryptFile reads: full 64 KB blocks first, then the
	 * remainder as a short final block. Each block is encrypted with encryptBytesWithMode and
	 * appended without headers or length prefixes.
	 */
	private boolean encryptFileWithCallback(String srcDir, String destDir,
			String key, ProgressCallback callback) {
		File file = new File(srcDir);
		File file1 = new File(destDir);

		int encSrcLen = 0;

		byte[] dstBuffer = null;

		FileOutputStream outStream = null;
		FileInputStream iFis = null;
		Exception exception = null;

		int readRet = 0;
		boolean encFailFlag = false;

		// Open file stream.

		try {
			// The source is not checked for existence: a missing file makes FileInputStream throw
			// here, before the destination stream is opened.
			iFis = new FileInputStream(file);
			outStream = new FileOutputStream(file1);
		} catch (Exception e) {
			exception = e;
			encFailFlag = true;
			exception.printStackTrace();
			Logger.logError("encryptFile", "Open fileStream Failed " + exception.getMessage());
		}

		if (iFis == null || outStream == null) {
			encFailFlag = true;
			Logger.logError("encryptFile", "file stream is null");
		}

		// file.length() is 0 for a missing file, so that case also reaches the encSrcLen == 0
		// failure below.
		encSrcLen = (int) file.length();
		int encBlockNum = 0;
		int encBlockbuffLen = 0;
		int encryptMode = 0;

		// 150000 bytes give encBlockNum = 2 full blocks and leave 18928 for the tail; 1000 bytes
		// give no full blocks and a 1000-byte length used only by the tail step.
		if (encSrcLen >= 65536) {
			encBlockbuffLen = 65536;
			encBlockNum = encSrcLen / 65536;
		} else {
			encBlockbuffLen = encSrcLen;
			encBlockNum = 0;
		}

		// Only an empty source reaches this, because any non-zero length gives a non-zero buffer
		// length.
		if (encBlockbuffLen == 0) {
			encFailFlag = true;
			Logger.logError("encryptFile", "encSrcLen == 0");
		}

		if (encBlockNum > 0 && !encFailFlag) {

			// One 64 KB buffer is reused for every full block.
			byte[] buffer = new byte[encBlockbuffLen];
			for (int blockNum = 0; blockNum < encBlockNum; blockNum++) {

				if (callback != null && callback.isCancelled()) {
					Logger.logError("encryptFile", "cb error");
					encFailFlag = true;
					break;
				}

				try {
					readRet = iFis.read(buffer);

				} catch (IOException e) {
					exception = e;
					encFailFlag = true;
					exception.printStackTrace();
					Logger.logError("encryptFile", "Read first data Failed "
							+ exception.getMessage());
					break;
				}
				if (readRet != -1) {
					// With no remainder, the full blocks are the whole file, so the last full
					// block gets mode 3, or mode 4 when it is the only one; 65536 bytes therefore
					// encrypt as a single mode-4 block.
					if (encSrcLen % 65536 == 0) {

						if ((blockNum == 0) && (encBlockNum - 1 == blockNum)) {
							encryptMode = 4;
						} else if (encBlockNum >= 2) {

							if (blockNum == 0) {
								encryptMode = 1;
							} else if (blockNum == (encBlockNum - 1)) {
								encryptMode = 3;
							} else if ((blockNum >= 1)
									&& blockNum < (encBlockNum - 1)) {
								encryptMode = 2;
							}
						}

					} else {
						// With a remainder, the tail counts as one more block, so full blocks
						// never take the last position: for 150000 bytes, block 0 gets 1 and block
						// 1 gets 2, leaving mode 3 for the tail.
						if ((blockNum == 0)
								&& ((encBlockNum + 1 - 1) == blockNum)) {
							encryptMode = 4;
						} else if ((encBlockNum + 1) >= 2) {
							if (blockNum == 0) {
								encryptMode = 1;
							} else if (blockNum == ((encBlockNum + 1) - 1)) {
								encryptMode = 3;
							} else if ((blockNum >= 1)
									&& (blockNum < (encBlockNum + 1 - 1))) {
								encryptMode = 2;
							}
						}
					}

					// Encrypt the block.
					dstBuffer = encryptBytesWithMode(buffer, key,
							encryptMode);

					if (dstBuffer != null) {
						int dstBufferLen = dstBuffer.length;

						try {
							outStream.write(dstBuffer);
						} catch (IOException e) {
							exception = e;
							encFailFlag = true;
							exception.printStackTrace();
							Logger.logError("encryptFile", "Write Failed "
									+ exception.getMessage());
							break;
						}
					} else {
						encFailFlag = true;
						Logger.logError("encryptFile", "encrypt return null");
						break;
					}
				} else {
					encFailFlag = true;
					Logger.logError("encryptFile", "first readRet == -1");
					break;
				}
				// Progress is reported only for full blocks, with encBlockNum as the total, so the
				// tail is not counted.
				if (callback != null)
					callback.onProgress(encBlockNum, blockNum);
			}
		}

		int encBLockLen;
		// The tail is the remainder after the full blocks, 18928 for 150000 bytes; zero means
		// there is no tail.
		encBLockLen = encSrcLen % 65536;

		if ((encBLockLen > 0) && !encFailFlag) {
			byte[] buffer = new byte[encBLockLen];
			try {
				readRet = iFis.read(buffer);

			} catch (IOException e) {
				exception = e;
				encFailFlag = true;
				exception.printStackTrace();
				Logger.logError("encryptFile", "Read data Failed " + exception.getMessage());
			}
			if (readRet != -1) {
				{

					// The tail gets mode 3 when full blocks came before it; otherwise it is the
					// only block and gets mode 4, as for a 1000-byte file.
					if (encBlockNum != 0) {
						encryptMode = 3;
					} else {
						encryptMode = 4;
					}
				}
			} else {
				encFailFlag = true;
				Logger.logError("encryptFile", "readRet == -1");

			}

			// Encrypte last block buffer.
			if (encryptMode != 0 && !encFailFlag) {
				// encryptMode is non-zero whenever the read succeeded, so the check above skips
				// this only after a failed read.
				dstBuffer = this.encryptBytesWithMode(buffer, key,
						encryptMode);
				buffer = null;
				if (dstBuffer != null) {
					// Write last encrypted data
					try {
						outStream.write(dstBuffer);
					} catch (IOException e) {
						exception = e;
						encFailFlag = true;
						exception.printStackTrace();
						Logger.logError("encryptFile", "Write last data Failed "
								+ exception.getMessage());
					}
				} else {
					encFailFlag = true;
					Logger.logError("encryptFile", "last encrypt failed");
				}
			}
		}
		if (iFis != null) {
			try {
				iFis.close();
			} catch (IOException e) {
				encFailFlag = true;
				exception = e;
				Logger.logError("encryptFile", "fis close exception " + exception.getMessage());
			}
		}
		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException e) {
				encFailFlag = true;
				exception = e;
				Logger.logError("encryptFile", "fos close exception " + exception.getMessage());
			}
		}

		if (callback != null)
			callback.onResult(encFailFlag ? 1 : 0);

		if (!encFailFlag) {
			return true;
		} else {
			// Failure deletes the partly written destination.
			FileUtil.deleteFile(file1);
			return false;
		}
	}
	
	public boolean encryptSegmentedFile(String srcDir, String destDir, String key,
			ProgressCallback callback) {
		// A null or empty key is refused before any file is opened; only the string key is used,
		// because rawKey is passed as null.
		if (key == null || key.length() == 0)
			return false;

		return encryptSegmentedFileWithKey(srcDir, destDir, key, null, callback);
	}

	/**
	 * Writes the segmented format read by decryptSegmentedFileWithKey: a 4-byte little-endian
	 * block count, then each 512 KB piece of the source encrypted whole and preceded by its 4-byte
	 * encrypted length. key takes precedence over rawKey, which goes through Jucore's
	 * JuAES128EncryptEx.
	 */
	private boolean encryptSegmentedFileWithKey(String srcDir, String destDir,
			String key, byte[] rawKey, ProgressCallback callback) {
		File file = new File(srcDir);
		File file1 = new File(destDir);
		FileUtil.ensureDirectory(file1.getParent());

		int srcLen = 0;

		byte[] srcBuffer = null;

		FileOutputStream outStream = null;
		FileInputStream iFis = null;
		Exception exception = null;

		int readRet = 0;
		boolean decFailFlag = false;

		if (!file.exists()) {
			if (callback != null) {
				callback.onResult(1);
			}
			Logger.logError("SegmentA2IFile", "tmp Src file not exist");
			BroadcastActions.sendBroadcast("action_file_not_exist",
					AppDataManager.getInstance().getContext());
			return false;
		}

		// Open file stream.

		try {
			iFis = new FileInputStream(file);
			outStream = new FileOutputStream(file1);
		} catch (Exception e) {
			exception = e;
			decFailFlag = true;
			exception.printStackTrace();
			PreferenceKeys.putBoolean2("SDCardWrite", true, AppDataManager.getInstance().getContext());

			Logger.logError("SegmentA2IFile", "Open fileStream Failed " + exception.getMessage());
		}

		if (iFis == null || outStream == null) {
			Logger.logError("SegmentA2IFile", "fileStream is null");
			decFailFlag = true;
		}

		int decBlockNum = 0;
		int readBufferLen = 0;
		int encSrcLen = 0;
		if (!decFailFlag) {
			srcLen = (int) file.length();
			encSrcLen = srcLen;

			// Number of 512 KB blocks, rounded up.
			decBlockNum = (524288 + encSrcLen - 1) / 524288;
			// 1200000 bytes give (524288 + 1199999) / 524288 = 3 blocks, and an empty file gives 0
			// and fails.
			if (decBlockNum == 0) {
				decFailFlag = true;
				Logger.logError("SegmentA2IFile", "Failed : block num is 0");
			}
		}

		if (decBlockNum > 0 && !decFailFlag) {
			int blockNum = 0;
			int decBlockLen;
			// The block count is written before any data, so the reader knows how many
			// length-prefixed blocks follow.
			writeIntToStream(decBlockNum, outStream);
			while (blockNum < decBlockNum) {

				if (callback != null && callback.isCancelled()) {
					Logger.logError("SegmentA2IFile", "cb error");
					decFailFlag = true;
					break;
				}

				if (blockNum == (decBlockNum - 1)) {
					// The last block takes whatever remains: for 1200000 bytes that is 1200000 -
					// 524288 * 2 = 151424, so the blocks are 524288, 524288 and 151424.
					decBlockLen = encSrcLen - 524288 * blockNum;
				} else {
					decBlockLen = 524288;
				}

				if (decBlockLen <= 0) {
					Logger.logError("SegmentA2IFile", "Failed : block len <= 0");
					decFailFlag = true;
					break;
				}

				// The buffer is reused while the block length stays the same.
				if (decBlockLen != readBufferLen) {
					if (decBlockLen > 524288) {
						if (decBlockLen <= 50 * 1024 * 1024) {
							readBufferLen = decBlockLen;
						} else {
							Logger.logError("SegmentA2IFile - buffer size incorrect",
									"srcFile " + srcDir + ", " + "blockLen = "
											+ decBlockLen + ", " + "blockNum = "
											+ decBlockNum);
							decFailFlag = true;
							break;
						}
					} else {
						readBufferLen = decBlockLen;
					}
					// The buffer is allocated for the first block and again only when the last
					// block is shorter.
					srcBuffer = new byte[readBufferLen];
				}

				if (srcBuffer != null) {
					try {
						readRet = iFis.read(srcBuffer);
					} catch (IOException e) {
						exception = e;
						exception.printStackTrace();
						decFailFlag = true;
						Logger.logError("SegmentA2IFile",
								"read file Failed " + exception.getMessage());
						break;
					}
					if (readRet == -1) {
						decFailFlag = true;
						Logger.logError("SegmentA2IFile",
								"Failed : read file return -1");
						break;
					}

					byte[] dstBuffer = null;
					try {
						if (key != null) {
							dstBuffer = this.encryptBytesWithKey(srcBuffer, key);
						} else if (rawKey != null) {
							dstBuffer = Jucore.getInstance().getCrypto()
									.JuAES128EncryptEx(srcBuffer, rawKey);
						}

						// Each block is written as its length followed by the data.
						writeIntToStream(dstBuffer.length, outStream);
						outStream.write(dstBuffer);
					} catch (IOException e) {
						exception = e;
						exception.printStackTrace();
						decFailFlag = true;
						Logger.logError("SegmentA2IFile",
								"write file Failed " + exception.getMessage());
						break;
					}
				}
				if (callback != null) {
					callback.onProgress(decBlockNum, blockNum);
				}
				blockNum++;
			}
		}

		if (iFis != null) {
			try {
				iFis.close();
			} catch (Exception e) {
				decFailFlag = true;
				exception = e;
				Logger.logError("SegmentA2IFile",
						"fis close exception " + exception.getMessage());
			}
		}

		if (outStream != null) {
			try {
				outStream.close();
			} catch (Exception e) {
				decFailFlag = true;
				exception = e;
				Logger.logError("SegmentA2IFile",
						"fos close exception " + exception.getMessage());
			}
		}

		if (callback != null)
			callback.onResult(decFailFlag ? 1 : 0);
		
		// A failure returns false without deleting the partial destination, as in
		// decryptSegmentedFileWithKey.
		return !decFailFlag;
	}
	
	// Reads a little-endian int; returns -1 when the stream is null or fails.
	private int readIntFromStream(FileInputStream iFIs) {
		int value = -1;
		if (iFIs != null) {
			try {
				byte[] buff = new byte[4];
				iFIs.read(buff);
				value = 0;
				// Bytes are combined low byte first, so 10 00 01 00 gives 16 + 65536 = 65552; the
				// & 0xff mask makes a byte of 0xFF add 255 rather than -1.
				value |= buff[0] & 0xff;
				value |= (buff[1] & 0xff) << 8;
				value |= (buff[2] & 0xff) << 16;
				value |= (buff[3] & 0xff) << 24;
			} catch (IOException exception) {
				exception.printStackTrace();
				Logger.logError("readIntValueToFile", "exception " + exception.getMessage());
			}
		}
		return value;
	}

	// Writes an int in little-endian order.
	private boolean writeIntToStream(int value, FileOutputStream outStream) {
		boolean flag = false;
		if (outStream != null) {
			try {
				// Each cast keeps the low byte of its shift, so 65552 is written as 10 00 01 00,
				// the order readIntFromStream expects.
				byte b0 = (byte) value;
				byte b1 = (byte) (value >> 8);
				byte b2 = (byte) (value >> 16);
				byte b3 = (byte) (value >> 24);
				outStream.write(b0);
				outStream.write(b1);
				outStream.write(b2);
				outStream.write(b3);
				flag = true;
			} catch (IOException exception) {
				exception.printStackTrace();
				Logger.logError("writeIntValueToFile","exception " + exception.getMessage());
			}
		}
		return flag;
	}

	private boolean writeIntAtPos(int value, int pos, String filePath) {
		// Writes the value at a byte offset of the file named by path through the Jucore client
		// and returns the client's result; it is used to patch a header once the output stream is
		// closed.
		return Jucore.getInstance().getClientInstance().WriteIntValueToFileAtPos(value, pos, filePath);
	}
}
