/*
 * Encrypts and decrypts text, byte arrays, thumbnails, pictures and whole files through one shared
 * AesCryptoHelper, keyed by a default key, an id string or a raw key. Text is encrypted and then
 * Base64-encoded in URL-safe form, and thumbnails are encrypted as a single unit. Files and arrays
 * written by encryptFile or encryptBytesToFile are cut into 65536-byte plaintext blocks, each
 * encrypted with a position mode: 4 for a lone block, otherwise 1 for the first, 2 for middle ones
 * and 3 for the last. When LocalKeyManager reports format 1 for the id, the output begins with the
 * plaintext length and each block with its encrypted length, all as four little-endian bytes;
 * format 2 writes bare blocks. The decrypting methods rebuild the block count from that layout and
 * produce a plain file, a byte array, or a Bitmap decoded from a temporary file. Failures the code
 * checks for are logged and returned as false, null or an empty string.
 */
package ws.cysano.im.model.local_crypto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.cipher.LocalFileCrypto;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

public class LocalCrypto {
	/**
	 * The single helper behind every call except the re-encryption step of decryptFileWithCipher;
	 * the constructor creates it and nothing reassigns it, so it is set once an instance exists.
	 */
	private AesCryptoHelper cipher;

	/**
	 * Callback contract for the file loops: isCancelled is polled before each block and a true
	 * answer fails the run. onProgress gets the block count and the zero-based index of the block
	 * just written. onFinished gets 1 on failure or 0 on success after the streams are closed, or
	 * 1 at once when a decrypt source is missing.
	 */
	public interface ProgressListener2{
		public void onProgress(int total, int progress);
		public void onFinished(int result);

		public boolean isCancelled();
	}
	
	public LocalCrypto(){
		cipher = new AesCryptoHelper();
	}
	
	/**
	 * Null or empty input returns "" without touching the cipher, and a null cipher result also
	 * returns "", so an empty result alone does not show which case happened. getBytes uses the
	 * platform default charset, matching the default-charset new String in decryptText.
	 */
	public String encryptText(String srcStr){
		String encryptedStr = "";
		if(srcStr == null || srcStr.length() == 0){
			return encryptedStr;
		}
		
		byte[] encRetByte = cipher.encryptWithDefaultKey(srcStr.getBytes());
		
		if (encRetByte != null) {
			encryptedStr = Base64.encodeToString(encRetByte, Base64.URL_SAFE);
		}
		
		return encryptedStr;
	}
	
	/**
	 * Reverses encryptText. Text that the URL-safe decoder rejects throws
	 * IllegalArgumentException, which is logged and turned into "". Null or empty input and a null
	 * cipher result also give "".
	 */
	public String decryptText(String srcStr) {
		String decryptedStr = "";
		if(srcStr == null || srcStr.length() == 0){
			return decryptedStr;
		}
		
		byte[] encryptedStrByte;
		try {
			encryptedStrByte = Base64.decode(srcStr, Base64.URL_SAFE);
		} catch (IllegalArgumentException e) {
			Logger.warn( "local crypto decryptText" ,e.getMessage());
			return decryptedStr;
		}
		
		byte[] decRetByte = cipher.decryptWithDefaultKey(encryptedStrByte);

		if (decRetByte != null) {
			decryptedStr = new String(decRetByte);
		}
		return decryptedStr;
	}
	
	/**
	 * Raw-byte form of the default-key text methods: there is no Base64 step and no empty check,
	 * and the helper's result is returned as is.
	 */
	public byte[] encrypt(byte[] srcBuffer) {
		return cipher.encryptWithDefaultKey(srcBuffer);
	}
	
	public byte[] decrypt(byte[] srcBuffer) {
		return cipher.decryptWithDefaultKey(srcBuffer);
	}

	/**
	 * The int id becomes its decimal text, so encrypt(buf, 42) and encrypt(buf, "42") select the
	 * same key; the decrypt overloads below follow the same rule.
	 */
	public byte[] encrypt(byte[] srcBuffer, final int userId) {
		return cipher.encrypt(srcBuffer, String.valueOf(userId));
	}
	
	public byte[] encrypt(byte[] srcBuffer, final String userId) {
		return cipher.encrypt(srcBuffer, userId);
	}

	public byte[] decrypt(byte[] srcBuffer, final int userId) {
		return cipher.decrypt(srcBuffer, String.valueOf(userId));
	}
	
	public byte[] decrypt(byte[] srcBuffer, final String userId) {
		return cipher.decrypt(srcBuffer, userId);
	}

	/**
	 * A caller-supplied key goes to encryptWithKey and decryptWithKey, bypassing any id-based key
	 * choice.
	 */
	public byte[] encrypt(byte[] srcBuffer, final byte[] key){
		return cipher.encryptWithKey(srcBuffer, key);
	}


	public byte[] decrypt(byte[] srcBuffer, final byte[] key){
		return cipher.decryptWithKey(srcBuffer, key);
	}

	/**
	 * Delegates to encrypt(byte[], byte[]), so both names give the same bytes for the same input.
	 */
	public byte[] encryptWithRawKey(byte[] srcBuffer, final byte[] key){
		return encrypt(srcBuffer, key);
	}

	/**
	 * The CBC calls pass iv, key and the padding flag straight through; data encrypted here needs
	 * the same iv and key in decryptCbcSplit.
	 */
	public byte[] encryptCbcSplit(byte[] src, byte[] iv, byte[] key, boolean addPadding) {
		return cipher.encryptCbcSplit(src, iv, key, addPadding);
	}

	public byte[] decryptCbcSplit(byte[] endata, byte[] iv, byte[] key, boolean removePadding) {
		return cipher.decryptCbcSplit(endata, iv, key, removePadding);
	}

	/**
	 * The authority id plays the role of a user id here, picking the key through
	 * encryptText(String, String).
	 */
	public String encryptTextForAuthority(String srcStr, final String authorityId) {
		return encryptText(srcStr, authorityId);
	}

	/**
	 * A long id reaches decryptText(String, long), which converts it to decimal text just like the
	 * int path.
	 */
	public String decryptTextById(String srcStr, final long id) {
		return decryptText(srcStr, id);
	}

	public String encryptText(String srcStr, final int userId) {
		String userIdStr = String.valueOf(userId);
		return encryptText(srcStr, userIdStr);
	}
	
	/**
	 * Same empty-input and null-result rules as the default-key encryptText, but the helper
	 * chooses the key from the id string.
	 */
	public String encryptText(String srcStr, final String userId) {
		String encryptedStr = "";
		if(srcStr == null || srcStr.length() == 0){
			return encryptedStr;
		}

		byte[] encRetByte = cipher.encrypt(srcStr.getBytes(), userId);
		
		if (encRetByte != null) {
			encryptedStr = Base64.encodeToString(encRetByte, Base64.URL_SAFE);
		}
		
		return encryptedStr;
	}
	
	public String decryptText(String srcStr, final int userId) {
		return decryptText(srcStr, String.valueOf(userId));
	}
	
	public String decryptText(String srcStr, final long id) {
		return decryptText(srcStr, String.valueOf(id));
	}	
	
	/**
	 * Every id overload ends here, so the id text must equal the one used to encrypt: int 42, long
	 * 42L and "42" all meet as "42".
	 */
	public String decryptText(String srcStr, final String id) {
		String decryptedStr = "";
		if(srcStr == null || srcStr.length() == 0){
			return decryptedStr;
		}
		
		byte[] encryptedStrByte;
		try {
			encryptedStrByte = Base64.decode(srcStr, Base64.URL_SAFE);
		} catch (IllegalArgumentException e) {
			Logger.warn("local crypto decryptText" ,e.getMessage());
			return decryptedStr;
		}
		
		byte[] decRetByte = cipher.decrypt(encryptedStrByte, id);

		if (decRetByte != null) {
			decryptedStr = new String(decRetByte);
		}
		return decryptedStr;
	}
	
	public boolean saveEncryptedThumb(byte[] srcBuffer, final String desFileName, final int userId) {
		return saveEncryptedThumb(srcBuffer, desFileName, String.valueOf(userId));
	}
	
	/**
	 * Encrypts the whole buffer as one unit with encrypt(byte[], String), with no length headers
	 * or blocks, so the file is read back with decryptThumbToByte or decryptThumb rather than
	 * decryptFile. Null or empty input returns false without creating the file.
	 */
	public boolean saveEncryptedThumb(byte[] srcBuffer, final String desFileName, final String userId) {
		File desFile =null;
		FileOutputStream fOutStream = null;
		boolean ret = false;
		

		if(srcBuffer == null) {
			Logger.error("encryptThumb", "buffer empty");
			ret = false;
		}else if(srcBuffer.length == 0) {
			Logger.error("encryptThumb", "srcBufferLen == 0");
			ret = false;
		}else {
			desFile = new File(desFileName);
			try {
				fOutStream = new FileOutputStream(desFile);
				if (fOutStream != null) {
					byte[] tempBuffer = encrypt(srcBuffer, userId);
					// If the helper returns null, write throws NullPointerException, which the
					// catch below turns into a false result.
					fOutStream.write(tempBuffer);
					fOutStream.close();
				}
				// ret becomes true only after both write and close have returned.
				ret = true;
			} catch (Exception e) {
				Logger.error("encryptThumb", "exception "+e.getMessage());
				e.printStackTrace();
			}
		}
			
		return ret;
	}
	
	public Bitmap decryptThumb(String srcFileName, int offset, int length, final int userId) {
		return decryptThumb(srcFileName, offset, length, String.valueOf(userId));
	}

	/**
	 * BitmapFactory returns null for bytes it cannot decode. An OutOfMemoryError is logged,
	 * followed by a garbage-collection request, and also yields null.
	 */
	public Bitmap decryptThumb(String srcFileName, int offset, int length, final String userId) {
		Bitmap outPut = null;
		byte[] tempBuffer = decryptThumbToByte(srcFileName, offset, length, userId);
		
		if( tempBuffer != null ) {
			try{
				outPut = BitmapFactory.decodeByteArray(tempBuffer, 0, tempBuffer.length);
			}catch (OutOfMemoryError e) {
				Logger.error("LocalCrypto", "decryptThumb Out Of Memory Error length:"+tempBuffer.length+e.getLocalizedMessage());				
				System.gc();
			}
		}
		return outPut;
	}
	
	/**
	 * Reads the whole file into one array sized by File.length and decrypts it as a single unit,
	 * matching saveEncryptedThumb. A missing file logs an error, sends the "action_file_not_exist"
	 * broadcast with the context from AppDataManager and returns null. A read returning 0 or -1,
	 * as for an empty file, also returns null.
	 */
	public byte[] decryptThumbToByte(String srcFileName, int offset, int length, final String userId) {
		byte[] outPutByte = null, srcBuffer = null;
		FileInputStream fileIn = null;
		File srcFile = null;
		
		srcFile = new File(srcFileName);
		if (!srcFile.exists()) {
			Logger.error("decryptThumbToByte", "src file not exist");
			BroadcastActions.sendBroadcast("action_file_not_exist", AppDataManager.peekInstance().getContext());
		}else{
			try {
				srcBuffer = new byte[(int) srcFile.length()];
				fileIn = new FileInputStream(srcFile);
				int readret = fileIn.read(srcBuffer);
				if(fileIn != null) {
					fileIn.close();
				}

				if (readret <= 0) {
					Logger.error("decryptThumbToByte", "readRet <= 0");
				}else {
					byte[] tempByte = decrypt(srcBuffer, userId);
					outPutByte = tempByte;
				}
			} catch (Exception e) {
				Logger.error("decryptThumbToByte", "exception "+e.getMessage());
				e.printStackTrace();
			}
		}

		return outPutByte;
	}
	
	/**
	 * Public picture entry point: it converts the int id and uses the stream-size variant, so a
	 * zero width or height divides the encrypted size by 200 KiB when picking the sample size. The
	 * three aliases below all call this method.
	 */
	public synchronized Bitmap decryptPic(final String srcFileName, final int reqWidth, final int reqHeight, final int userId) {
		return decryptPicByStreamSize(srcFileName, reqWidth, reqHeight, String.valueOf(userId));
	}	

	public Bitmap decryptBitmap(final String srcFileName, final int reqWidth, final int reqHeight, final int userId) {
		return decryptPic(srcFileName, reqWidth, reqHeight, userId);
	}

	public Bitmap decryptToBitmap(final String srcFileName, final int reqWidth, final int reqHeight, final int userId) {
		return decryptPic(srcFileName, reqWidth, reqHeight, userId);
	}

	public Bitmap decodeBitmap(final String srcFileName, final int reqWidth, final int reqHeight, final int userId) {
		return decryptPic(srcFileName, reqWidth, reqHeight, userId);
	}

	/**
	 * Decrypts the picture to a temporary file beside the source, named by the current time in
	 * milliseconds with a .tmp suffix, decodes it to a Bitmap and rotates it by its EXIF
	 * orientation. The method is synchronized, so two calls on one instance never overlap. Once
	 * the source exists, the temp file is removed whether or not decoding worked, and any failure
	 * returns null.
	 */
	public synchronized Bitmap decryptPicByFileSize(final String srcFileName, final int reqWidth, final int reqHeight, final String userId) {
		Bitmap outBitmap = null;
		File srcFile = null, tmpFile = null;
		FileInputStream fileIn = null;
		boolean isFailed = false;
		int orientation = 0;

		if (srcFileName != null) {
			srcFile = new File(srcFileName);
			if (!srcFile.exists()) {
				Logger.error("decryptPic", "src file not exists");
				isFailed = true;
				BroadcastActions.sendBroadcast("action_file_not_exist", AppDataManager.peekInstance().getContext());
			}else {
				String tmpPath = srcFile.getParentFile().getPath()+ "/" + System.currentTimeMillis() + ".tmp";
				
				if(!decryptFile(srcFileName, tmpPath, userId)){
					isFailed = true;
				}

				// The orientation is read from the decrypted temp file, the only plain copy; this
				// also runs after a failed decryption, and the value is then unused.
				orientation = BitmapUtil.readExifRotation(tmpPath);
				
				if(!isFailed){
				
					try {
						// fileIn is kept for the real decode below; the bounds pass reads the file
						// by path, so this stream is still at the start.
						fileIn = new FileInputStream(tmpPath);
					} catch (FileNotFoundException e) {
						Logger.error("decryptPic", "file stream exception "+e.getMessage());
						isFailed = true;
					}
				
					if(!isFailed){
						// Target-based sampling needs both sizes nonzero; a zero in either one
						// takes the size-based branch below.
						if (reqWidth != 0 && reqHeight != 0) {
							final BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							// With inJustDecodeBounds set, decodeFile only fills outWidth and
							// outHeight and allocates no pixels; a file it cannot parse leaves
							// them at -1, which the next check treats as failure.
							BitmapFactory.decodeFile(tmpPath, options);
														
							// get ready to sample the pic
							if (options.outHeight != -1 && options.outWidth != -1) {
								// For a 4000x3000 picture and a 1000x1000 request,
								// computeSampleSize returns 5.
								options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, reqHeight, reqWidth);
								options.inPurgeable = true;
								options.inJustDecodeBounds = false;
	
								try {
									outBitmap = BitmapFactory.decodeStream(fileIn, null, options);
									// Catching Throwable also covers an OutOfMemoryError from a
									// large decode; a null bitmap after this marks the run failed.
									outBitmap = BitmapUtils.rotateBitmap(outBitmap, orientation);
								} catch (Throwable e) {
									Logger.error("decryptPic", "1 bitmap handle exception " + e.getMessage());
									e.printStackTrace();
								}
								if (outBitmap == null) {
									Logger.error("decryptPic", "1 bitmap == null after handle exception");
									isFailed = true;
								}
								
							} else {
								Logger.error("decryptPic", "options incorrect");
								isFailed = true;
								outBitmap = null;
							}
						}
						// directly get pic
						else {
							try {
								// sample size grows with the encrypted file size
								FileInputStream tmpFileStream = new FileInputStream(srcFile);
								long lenth = tmpFileStream.available();
								tmpFileStream.close();
								// The size comes from available() on a fresh stream of the
								// encrypted source. Example: 1,500,000 bytes gives 1500000 /
								// 716800 = 2, doubled to 4. Between the clamps the result is
								// always even.
								int sampleSize = (int) (lenth / (700 * 1024)) * 2;
								if (0 >= sampleSize) {
									sampleSize = 1;
								}
								if (10 < sampleSize) {
									sampleSize = 10;
								}
								final BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								options.inSampleSize = sampleSize;// Scale size
								options.inPurgeable = true;
								options.inJustDecodeBounds = false;
								outBitmap = BitmapFactory.decodeStream(fileIn, null, options);

								outBitmap = BitmapUtils.rotateBitmap(outBitmap, orientation);
							} catch (Throwable e) {
								Logger.error("decryptPic", "0 bitmap handle exception " + e.getMessage());
								e.printStackTrace();
							}
							if (outBitmap == null) {
								Logger.error("decryptPic", "0 bitmap == null after handle exception");
								isFailed = true;
							}
						}

						// fileIn is closed here on every path that opened it, including a failed
						// decode.
						if(fileIn != null) {
							try {
								fileIn.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}// if(!isFailed)
				}

				// The temp file is removed in every branch past the existence check; isFailed then
				// discards any bitmap, such as after a failed bounds pass.
				tmpFile = new File(tmpPath);
				if(tmpFile.exists()){
					tmpFile.delete();
				}
				if(isFailed) outBitmap = null;
			} //if (srcFile.exists()...
		}  //if (srcFileName != null)...
		return outBitmap;
	}
	
	/**
	 * Same steps as decryptPicByFileSize; the one difference is the 200 KiB divisor in the
	 * size-based branch, which picks larger sample sizes for the same file.
	 */
	public synchronized Bitmap decryptPicByStreamSize(final String srcFileName, final int reqWidth, final int reqHeight, final String userId) {
		Bitmap outBitmap = null;
		File srcFile = null, tmpFile = null;
		FileInputStream fileIn = null;
		boolean isFailed = false;
		int orientation = 0;

		if (srcFileName != null) {
			srcFile = new File(srcFileName);
			if (!srcFile.exists()) {
				Logger.error("decryptPic", "src file not exists");
				isFailed = true;
				BroadcastActions.sendBroadcast("action_file_not_exist", AppDataManager.peekInstance().getContext());
			}else {
				String tmpPath = srcFile.getParentFile().getPath()+ "/" + System.currentTimeMillis() + ".tmp";
				
				if(!decryptFile(srcFileName, tmpPath, userId)){
					isFailed = true;
				}

				orientation = BitmapUtil.readExifRotation(tmpPath);
				
				if(!isFailed){
				
					try {
						fileIn = new FileInputStream(tmpPath);
					} catch (FileNotFoundException e) {
						Logger.error("decryptPic", "file stream exception "+e.getMessage());
						isFailed = true;
					}
				
					if(!isFailed){
						if (reqWidth != 0 && reqHeight != 0) {
							final BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(tmpPath, options);
														
							// get ready to sample the pic
							if (options.outHeight != -1 && options.outWidth != -1) {
								options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, reqHeight, reqWidth);
								options.inPurgeable = true;
								options.inJustDecodeBounds = false;
	
								try {
									outBitmap = BitmapFactory.decodeStream(fileIn, null, options);
									outBitmap = BitmapUtils.rotateBitmap(outBitmap, orientation);
								} catch (Throwable e) {
									Logger.error("decryptPic", "1 bitmap handle exception " + e.getMessage());
									e.printStackTrace();
								}
								if (outBitmap == null) {
									Logger.error("decryptPic", "1 bitmap == null after handle exception");
									isFailed = true;
								}
								
							} else {
								Logger.error("decryptPic", "options incorrect");
								isFailed = true;
								outBitmap = null;
							}
						}
						// directly get pic
						else {
							try {
								// sample size grows with the encrypted file size
								FileInputStream tmpFileStream = new FileInputStream(srcFile);
								long lenth = tmpFileStream.available();
								tmpFileStream.close();
								// Example: 1,500,000 encrypted bytes gives 1500000 / 204800 = 7,
								// doubled to 14 and clamped to 10. Files under 204800 bytes give
								// 0, raised to 1, so they decode at full size.
								int sampleSize = (int) (lenth / (200 * 1024)) * 2;
								if (0 >= sampleSize) {
									sampleSize = 1;
								}
								if (10 < sampleSize) {
									sampleSize = 10;
								}
								final BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								options.inSampleSize = sampleSize;// Scale size
								options.inPurgeable = true;
								options.inJustDecodeBounds = false;
								outBitmap = BitmapFactory.decodeStream(fileIn, null, options);

								outBitmap = BitmapUtils.rotateBitmap(outBitmap, orientation);
							} catch (Throwable e) {
								Logger.error("decryptPic", "0 bitmap handle exception " + e.getMessage());
								e.printStackTrace();
							}
							if (outBitmap == null) {
								Logger.error("decryptPic", "0 bitmap == null after handle exception");
								isFailed = true;
							}
						}

						if(fileIn != null) {
							try {
								fileIn.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}// if(!isFailed)
				}

				tmpFile = new File(tmpPath);
				if(tmpFile.exists()){
					tmpFile.delete();
				}
				if(isFailed) outBitmap = null;
			} //if (srcFile.exists()...
		}  //if (srcFileName != null)...
		return outBitmap;
	}

	/*
	 * this function returns decrypted file in bytes
	 */
	public byte[] decryptPicToByte(String srcFileName, final String userId) {
		// Same block layout as decryptFile, but the plaintext is collected in one array sized from
		// the length header, or from the file size in format 2, and returned. A checked failure
		// returns null instead of a partial array.
		boolean isFailed = false;
		File srcFile = null;
		FileInputStream fileIn = null;
		int srcFileLen = 0;

		srcFile = new File(srcFileName);
		if (!srcFile.exists()) {
			Logger.error("decryptPicToByte", "src file not exist");
			BroadcastActions.sendBroadcast("action_file_not_exist", AppDataManager.peekInstance().getContext());
			return null;
		}
		
		try {
			fileIn = new FileInputStream(srcFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Logger.error("decryptPicToByte", "file stream exception " + e.getMessage());
			return null;
		}
		
		// flag 1: every block is prefixed with its length, flag 2: fixed-size blocks
		LocalKeyManager localKeyManager = new LocalKeyManager();
		// Only the return value is used: 1 or 2 selects a layout, and any other value leaves
		// srcFileLen at 0, which returns null below.
		int encryFlag = localKeyManager.extractKeyPartsNoHash(null, null, userId);
		
		if (encryFlag == 1) {
			// In format 1 the first four bytes hold the plaintext length written by encryptFile. A
			// zero header falls back to a size estimate: for a 150000-byte file, fullBlocks is
			// 149999 / 65537 = 2 and the remainder 18925 adds 1. srcFileLen becomes 131073, which
			// still yields 3 blocks.
			srcFileLen = readBlockLength(fileIn);
			if (srcFileLen == 0) {
				int fileLen = (int) srcFile.length();
				int fullBlocks = (fileLen-1)/(65536+1);
				int remainder = (fileLen-1)%(65536+1);
				if (remainder > 0) srcFileLen++;
				srcFileLen += fullBlocks*65536;
			}
		} else if (encryFlag == 2) {
			// Format 2 has no headers, so the encrypted file size stands in for the length and
			// blocks are cut at fixed 65536-byte steps.
			srcFileLen = (int) srcFile.length();
		} 

		if (srcFileLen <= 0) {
			Logger.error("decryptPicToByte", "srcFileLen <= 0");
			return null;
		}
		// Ceiling division by 65536: 150000 gives 3 blocks, 131072 gives 2, and 1 gives 1.
		int blockNum = (srcFileLen + 65536 -1 )/65536;
    	if (blockNum == 0) {
    		Logger.error("decryptPicToByte", "blockNum == 0");
    		isFailed = true;
    	}

    	int blockLen = 0, tempLen = 0, readRet = 0;
    	int dEncodeflag = 3;
    	byte[] blockBuffer = null;
    	byte[] returnBytes = new byte[srcFileLen];
    	if (blockNum > 0 && isFailed == false) {
			for (int i = 0;i < blockNum;i++) {
				if (encryFlag == 1) {
					blockLen = readBlockLength(fileIn);
				} else if (encryFlag == 2) {
					// In format 2 only the last block can be short: for 150000 bytes it is 150000
					// % 65536 = 18928.
					if ( (i == blockNum - 1) && ((srcFileLen % 65536) > 0)) {
						blockLen = srcFileLen % 65536;
					} else {
						blockLen = 65536;
					}
				}
    			if (blockLen <= 0) {
    				isFailed = true;
    				Logger.error("decryptPicToByte", "blockLen <= 0");
					break;
    			}
    			
    			// A new buffer is allocated only when the length changes, so a run of 65536-byte
    			// blocks reuses one array, and decryptBlock always gets an array of exactly
    			// blockLen bytes.
    			if (blockLen != tempLen) {
					blockBuffer = new byte[blockLen];
					tempLen = blockLen;
				}
    			
				try {
					if (blockBuffer != null) {
						readRet = fileIn.read(blockBuffer);
					}
				} catch (IOException e) {
					e.printStackTrace();
					isFailed = true;
    				Logger.error("decryptPicToByte", "read exception "+e.getMessage());
					break;
				}
				
				if (readRet == -1) {
					Logger.error("decryptPicToByte", "readRet == -1");
					isFailed = true;
					break;
				}
				
				// The mode must match the one encryptFile used for the same position: a lone block
				// is 4, and with 3 blocks the modes are 1, 2 and 3.
				if (blockNum == 1) {
					dEncodeflag = 4;
				} else if (blockNum >= 2) {
					if (i == 0) {// head
						dEncodeflag = 1;
					} else if (i == blockNum - 1) {// end
						dEncodeflag = 3;
					} else {
						dEncodeflag = 2;
					}
				}
				byte[] decRetByte = cipher.decryptBlock(blockBuffer, userId, dEncodeflag);
				if (decRetByte == null) {
					isFailed = true;
					Logger.error("decryptPicToByte", "decRetByte == null");
					break;
				}
				// Block i lands at i * 65536, its plaintext offset under encryptFile's 65536-byte
				// steps.
				System.arraycopy(decRetByte, 0, returnBytes, i*65536, decRetByte.length);
				
			}// for (int i = 0;i < blockNum;i++)
		}// if (blockNum > 0)
    	
		if(fileIn != null) {
			try {
				fileIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (isFailed) returnBytes = null;

		return returnBytes;
	}
	
	// Sample size from the dominant side; one more when the scaled side still exceeds 75% of the target
	public int computeSampleSize(int width, int height, int targetWidth, int targetHeight) {  
		double scaleSide = 1;
        int wRoot = width;
        int hRoot = height;
        int scaledSide;
        int targetSide = targetHeight;
        
        if((float) hRoot/ targetHeight > (float) wRoot / targetWidth){
        	// hRoot / targetHeight is int division, so 3999 / 1000 gives 3 before widening to
        	// double; scaleSide + 1 then makes the next division a real one.
        	scaleSide = hRoot / targetHeight;
        	scaledSide = (int) (hRoot/(scaleSide + 1));
        }else{
        	scaleSide = wRoot / targetWidth;
        	scaledSide = (int) (wRoot/(scaleSide + 1));
        	targetSide = targetWidth;
        }

        int initialSize = (int) scaleSide;  
        int roundedSize;  
        // A ratio of 1 or less returns 1, and the 75% check below is skipped.
        if (initialSize <= 1) {  
            roundedSize = 1;  
        } else {  
            roundedSize = initialSize;  
        }
        if (roundedSize > 1) {
            float temp = (float) scaledSide / targetSide;
            if (temp <= 0.75) {
            	roundedSize += 0;
            } else {
            	roundedSize ++;
            }
        }
        return roundedSize;  
    }
	
	/**
	 * Both names run decryptFile on the same block layout; no video-specific handling happens
	 * here.
	 */
	public boolean decodeFile(String srcFileName, String destFileName, int userId) {
		return decryptFile(srcFileName, destFileName, userId);
	}

	public boolean decryptVideo(String srcFileName, String destFileName, int userId) {
		return decryptFile(srcFileName, destFileName, userId);
	}

	public boolean decryptFile(String srcFileName, String destFileName, int userId) {
		return decryptFile(srcFileName, destFileName, String.valueOf(userId), null);
	}
	
	public boolean decryptFile(String srcFileName, String destFileName, int userId, ProgressListener2 progressListener) {
		return decryptFile(srcFileName, destFileName, String.valueOf(userId), progressListener);
	}
	
	/**
	 * String.valueOf leaves a non-null id unchanged, but a null id becomes the text "null".
	 */
	public boolean decryptFile(String srcFileName, String destFileName, String userId) {
		return decryptFile(srcFileName, destFileName, String.valueOf(userId), null);
	}
	
	/**
	 * Creates the destination's parent folder, opens both streams and reads the format from
	 * LocalKeyManager. It then decrypts block by block and writes each result in order. A missing
	 * source calls onFinished(1), sends the "action_file_not_exist" broadcast and returns false. A
	 * failure after that point reports onFinished(1) and deletes the destination.
	 */
	private boolean decryptFile(String srcFileName, String destFileName, String userId, ProgressListener2 progressListener) {
		boolean isFailed = false;
		File srcFile = null, destFile = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int srcFileLen = 0;
		
    	srcFile = new File(srcFileName);
    	destFile = new File(destFileName);
    	

		// A name with no parent folder is only logged, and the stream then opens relative to the
		// working directory.
		String file_dest_parent = destFile.getParent();
		if(file_dest_parent != null){
			FileUtil.ensureDirectory(file_dest_parent);
		}else{
			Logger.info("LocalCrypto", "file_dest parent path error");
		}

    	if (!srcFile.exists()) {	    		
    		if(progressListener != null) {
    			progressListener.onFinished(1);
    		}
    		Logger.error("decryptFile", "Src file not exist");
    		BroadcastActions.sendBroadcast("action_file_not_exist", AppDataManager.peekInstance().getContext());
    		return false;
    	}
    	
		try {
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(destFile);
		}
		catch (Exception e) {
			e.printStackTrace();
			// An open failure stores true under the "SDCardWrite" preference before the run is
			// marked failed; streams left null skip the loop and the close steps.
			PreferenceKeys.putBoolean2("SDCardWrite",true,AppDataManager.peekInstance().getContext());
				Logger.error("decryptFile", "Open fileStream Failed " + e.getMessage());
					isFailed = true;
		}
		    	
		if (fis == null || fos == null) {
			Logger.error("decryptFile", "fileStream is null");
			isFailed = true;
		}

		// flag 1: every block is prefixed with its length, flag 2: fixed-size blocks
		int encryFlag = 0;
		int blockNum = 0;
		LocalKeyManager localKeyManager = new LocalKeyManager();
		// The format is fetched even when opening failed; it only matters once isFailed is false.
		encryFlag = localKeyManager.extractKeyPartsNoHash(null, null, userId);
		if (!isFailed) {
			if (encryFlag == 1) {
				// Same zero-header fallback as decryptPicToByte: a 150000-byte file with a zero
				// header yields srcFileLen 131073 and 3 blocks.
				srcFileLen = readBlockLength(fis);
				if (srcFileLen == 0) {
					int fileLen = (int) srcFile.length();
					int fullBlocks = (fileLen-1)/(65536+1);
					int remainder = (fileLen-1)%(65536+1);
					if (remainder > 0) srcFileLen++;
					srcFileLen += fullBlocks*65536;
				}
			} else if (encryFlag == 2) {
				srcFileLen = (int) srcFile.length();
			} 
			blockNum = (srcFileLen + 65536 -1 )/65536;
	    	if (blockNum == 0) {
	    		isFailed = true;
	    		Logger.error("decryptFile", "Failed : block num is 0");
	    	}
		}

    	int blockLen = 0, tempLen = 0;
    	int dEncodeflag = 3;
    	byte[] blockBuffer = null;
    	if (blockNum > 0 && isFailed == false) {
			for (int i = 0;i < blockNum;i++) {
				// Cancellation is checked before each block, so a cancelled run stops before
				// reading the next block and ends with the destination deleted.
				if (progressListener != null) {
					if (progressListener.isCancelled()) {
						Logger.error("decryptFile", "cb error");
						isFailed = true;
						break;
					}
				}
				
				if (encryFlag == 1) {
					blockLen = readBlockLength(fis);
				} else if (encryFlag == 2) {
					if ( (i == blockNum - 1) && ((srcFileLen % 65536) > 0)) {
						blockLen = srcFileLen % 65536;
					} else {
						blockLen = 65536;
					}
				}
				
				if (blockLen <= 0) {
					isFailed = true;
					Logger.error("decryptFile", "Failed : block len <= 0");
					break;
				}
				
				if (blockLen != tempLen) {
					
					// A length above 50 * 1024 * 1024 = 52428800 bytes stops the run before any
					// allocation, so a damaged header cannot request a buffer of that size.
					if (blockLen > 65536 && blockLen > 50 * 1024 * 1024) {
						Logger.error("decryptFile - buffer size incorrect", "srcFile " + srcFileName +", blockLen = " + blockLen + ", blockNum = " + blockNum);
						isFailed = true;
						break;
					}
					
					blockBuffer = new byte[blockLen];
					tempLen = blockLen;
				}
				
				
				int readRet = 0;
				try {
					if (blockBuffer != null) {
						readRet = fis.read(blockBuffer);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Logger.error("decryptFile", "read file Failed " + e.getMessage());
					isFailed = true;
					break;
				}
				
				// -1 means the source ended before all blockNum blocks were read.
				if (readRet == -1) {
					isFailed = true;
					Logger.error("decryptFile", "Failed : read file return -1");
					break;
				}
				
					// The modes mirror encryptFile: 4 for a single block, otherwise 1 for the
					// first, 3 for the last and 2 between.
					if (blockNum == 1) {
						dEncodeflag = 4;
					} else if (blockNum >= 2) {
						if (i == 0) {// head
							dEncodeflag = 1;
						} else if (i == blockNum - 1) {// end
							dEncodeflag = 3;
						} else {
							dEncodeflag = 2;
						}
					}
				byte[] decRetByte = cipher.decryptBlock(blockBuffer, userId, dEncodeflag);
				if (decRetByte == null) {
					isFailed = true;
					Logger.error("decryptFile", "decrypt failed");
					break;
				}
				try {
					fos.write(decRetByte);
				} catch (IOException e) {
					e.printStackTrace();
					Logger.error("decryptFile", "write file Failed " + e.getMessage());
					isFailed = true;
					break;
				}
				if (progressListener != null) {
					// The index is zero-based, so the last call for n blocks is onProgress(n, n -
					// 1).
					progressListener.onProgress(blockNum, i);
				}
			}// for (int i = 0;i < blockNum;i++)
		}// if (blockNum > 0)
    	
		// Close failures also mark the run failed, so even a fully written destination is deleted
		// when a close throws.
		if( fis != null ) {
			try {
				fis.close();
			} catch (Exception e) {
				Logger.error("decryptFile", "fis close exception "+e.getMessage());
				isFailed = true;
			}
		}
		
		if( fos != null ) {
			try {
				fos.close();
			} catch (Exception e) {
				Logger.error("decryptFile", "fos close exception "+e.getMessage());
				isFailed = true;
			}
		}
		// onFinished runs before the destination is deleted.
		if(progressListener != null) {
			progressListener.onFinished(isFailed ? 1 : 0);
		}
		
		if (!isFailed) {
			return true;
		}else {
			FileUtil.deleteFile(destFile);
			return false;
		}
	}
	
	/**
	 * Converts a file in the format 1 layout without asking LocalKeyManager. Each block is
	 * decrypted whole with this.cipher under userId, then re-encrypted by the given
	 * LocalFileCrypto with the block's position mode and written. The output holds LocalFileCrypto
	 * output, not plaintext, and carries no length headers. Missing source, cancellation and
	 * stream failures are handled as in decryptFile.
	 */
	public boolean decryptFileWithCipher(String srcFileName,
			String destFileName, final String userId,
			LocalFileCrypto cipher, ProgressListener2 progressListener) {
		boolean isFailed = false;
		File srcFile = null, destFile = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int srcFileLen = 0;
		
    	srcFile = new File(srcFileName);
    	destFile = new File(destFileName);
    	
    	FileUtil.ensureDirectory(destFile.getParent());
    	if (!srcFile.exists()) {	    		
    		if(progressListener != null) {
    			progressListener.onFinished(1);
    		}
    		Logger.error("decryptFile", "Src file not exist");
    		BroadcastActions.sendBroadcast("action_file_not_exist", AppDataManager.peekInstance().getContext());
    		return false;
    	}
    	
		try {
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(destFile);
		}
		catch (Exception e) {
			e.printStackTrace();
			PreferenceKeys.putBoolean2("SDCardWrite",true,AppDataManager.peekInstance().getContext());
				Logger.error("decryptFile", "Open fileStream Failed " + e.getMessage());
					isFailed=true;
		}
		    	
		if (fis == null || fos == null) {
			Logger.error("decryptFile", "fileStream is null");
			isFailed = true;
		}

		int blockNum = 0;
		if (!isFailed) {
			// The first four bytes are always treated as the plaintext length header, with the
			// same zero-header fallback as decryptFile.
			srcFileLen = readBlockLength(fis);
			if (srcFileLen == 0) {
				int fileLen = (int) srcFile.length();
				int fullBlocks = (fileLen-1)/(65536+1);
				int remainder = (fileLen-1)%(65536+1);
				if (remainder > 0) srcFileLen++;
				srcFileLen += fullBlocks*65536;
			}
			blockNum = (srcFileLen + 65536 -1 )/65536;
	    	if (blockNum == 0) {
	    		isFailed = true;
	    		Logger.error("decryptFile", "Failed : block num is 0");
	    	}
		}

    	int blockLen = 0, tempLen = 0;
    	int dEncodeflag = 3;
    	byte[] blockBuffer = null;
    	if (blockNum > 0 && isFailed == false) {
			for (int i = 0;i < blockNum;i++) {
				if (progressListener != null) {
					if (progressListener.isCancelled()) {
						Logger.error("decryptFile", "cb error");
						isFailed = true;
						break;
					}
				}
				
				// Every block is read with its own length header, as in format 1.
				blockLen = readBlockLength(fis);
				if (blockLen <= 0) {
					isFailed = true;
					Logger.error("decryptFile", "Failed : block len <= 0");
					break;
				}
				
				if (blockLen != tempLen) {
					
					if (blockLen > 65536 && blockLen > 50 * 1024 * 1024) {
						Logger.error("decryptFile - buffer size incorrect", "srcFile " + srcFileName +", blockLen = " + blockLen + ", blockNum = " + blockNum);
						isFailed = true;
						break;
					}
					
					blockBuffer = new byte[blockLen];
					tempLen = blockLen;
				}
				
				
				int readRet = 0;
				try {
					if (blockBuffer != null) {
						readRet = fis.read(blockBuffer);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Logger.error("decryptFile", "read file Failed " + e.getMessage());
					isFailed = true;
					break;
				}
				
				if (readRet == -1) {
					isFailed = true;
					Logger.error("decryptFile", "Failed : read file return -1");
					break;
				}
				
					if (blockNum == 1) {
						dEncodeflag = 4;
					} else if (blockNum >= 2) {
						if (i == 0) {// head
							dEncodeflag = 1;
						} else if (i == blockNum - 1) {// end
							dEncodeflag = 3;
						} else {
							dEncodeflag = 2;
						}
					}
				// this.cipher is needed because the parameter named cipher shadows the field;
				// decrypt(byte[], String) treats the block as one unit, so no position mode is
				// applied on this side.
				byte[] decRetByte2 = this.cipher.decrypt(blockBuffer, userId);
				if (decRetByte2 == null) {
					isFailed = true;
					Logger.error("decryptFile", "decrypt failed");
					break;
				}

				try {
					fos.write(cipher.encryptBytesWithMode(decRetByte2, userId, dEncodeflag));
				} catch (IOException e) {
					e.printStackTrace();
					Logger.error("decryptFile", "write file Failed " + e.getMessage());
					isFailed = true;
					break;
				}
				if (progressListener != null) {
					progressListener.onProgress(blockNum, i);
				}
			}// for (int i = 0;i < blockNum;i++)
		}// if (blockNum > 0)
    	
		if( fis != null ) {
			try {
				fis.close();
			} catch (Exception e) {
				Logger.error("decryptFile", "fis close exception "+e.getMessage());
				isFailed = true;
			}
		}
		
		if( fos != null ) {
			try {
				fos.close();
			} catch (Exception e) {
				Logger.error("decryptFile", "fos close exception "+e.getMessage());
				isFailed = true;
			}
		}
		
		if(progressListener != null) {
			progressListener.onFinished(isFailed ? 1 : 0);
		}
		
		if (!isFailed) {
			return true;
		}else {
			FileUtil.deleteFile(destFile);
			return false;
		}
		
	}

	public boolean encryptFile(String srcFileName, String destFileName, int userId) {
		return encryptFile(srcFileName, destFileName, String.valueOf(userId), null);
	}
	
	public boolean encryptFile(String srcFileName, String destFileName, int userId, ProgressListener2 progressListener) {
		return encryptFile(srcFileName, destFileName, String.valueOf(userId), progressListener);
	}
	
	public boolean encryptFile(String srcFileName, String destFileName, String userId) {
		return encryptFile(srcFileName, destFileName, userId, null);
	}
	
	/**
	 * Encrypts a file into the block layout. In format 1 the plaintext length comes first, then
	 * each encrypted block is preceded by its own length; in format 2 only the encrypted blocks
	 * are written. Full 65536-byte blocks go through the loop and the leftover bytes through one
	 * last step. The destination's parent folder is not created here. On failure the destination
	 * is deleted and onFinished(1) is called.
	 */
	private boolean encryptFile(String srcFileName, String destFileName, String userId, ProgressListener2 progressListener) {
		boolean isFailed = false;
		File srcFile = null, desFile = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;

		byte[] encRetByte = null, encBuffer = null, srcBuffer = null;
		
		srcFile = new File(srcFileName);
		desFile = new File(destFileName);

		try {
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(desFile);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("encryptFile", "Open fileStream Failed " + e.getMessage());
			isFailed = true;
		}

		if (fis == null || fos == null) {
			Logger.error("encryptFile", "file stream is null");
			isFailed = true;
		}
		
		int encSrcLen = 0;
		int blockNum = 0;
		int srcFileLen = (int) srcFile.length();
		
		// Only lengths of 65536 or more take the full-block loop. For 150000, blockNum is 2
		// and 18928 bytes are left for the remainder step. A length below 65536 skips the
		// loop and goes only through the remainder step.
		if (srcFileLen >= 65536) {
			blockNum = srcFileLen / 65536;
			encSrcLen = 65536;
		}else {
			blockNum = 0;
			encSrcLen = srcFileLen;
		}
		
		// An empty source stops here; File.length also returns 0 for a missing source, which has
		// already failed to open.
		if(encSrcLen == 0) {
			Logger.error("encryptFile", "encSrcLen == 0");
			isFailed = true;
		}

		// write first length
		int encryFlag = 0;
		LocalKeyManager localKeyManager = new LocalKeyManager();
		encryFlag = localKeyManager.extractKeyPartsNoHash(null, null, userId);
		// This header is the plaintext length that the decrypting methods read into srcFileLen;
		// 150000 is written as F0 49 02 00.
		if (encryFlag == 1) {
			if (writeBlockLength(srcFileLen, fos) == false) {
				Logger.error("encryptFile", "first writeIntValueToFile Failed");
				isFailed = true;
			}
		}
		
		int encEncodeflag = 3;
		if (blockNum > 0 && isFailed == false) {
			// One 65536-byte buffer serves every full block.
			encBuffer = new byte[encSrcLen];
			for (int i = 0; i < blockNum; i++) {
				if (progressListener != null) {
					if (progressListener.isCancelled()) {
						Logger.error("encryptFile", "cb error");
						isFailed = true;
						break;
					}
				}
				int readRet = 0;
				try {
					readRet = fis.read(encBuffer);
				} catch (IOException e) {
					e.printStackTrace();
					Logger.error("encryptFile", "Read first data Failed " + e.getMessage());
					isFailed = true;
					break;
				}
				if (readRet == -1) {
					Logger.error("encryptFile", "first readRet == -1");
					isFailed = true;
					break;
				}
				// When the length is not a multiple of 65536, the remainder counts as the last
				// block, so no full block gets mode 3. For 150000 bytes the two full blocks get 1
				// and 2 and the remainder gets 3. 131072 bytes gives 1 and 3, and exactly 65536
				// gives 4.
				if (srcFileLen % 65536 == 0) {
					if (blockNum == 1 && i == 0) {
						encEncodeflag = 4;
					} else if (blockNum >= 2) {
						if (i == 0) {// head
							encEncodeflag = 1;
						} else if (i == blockNum - 1) {// end
							encEncodeflag = 3;
						} else {
							encEncodeflag = 2;
						}
					}
				} else {
					if (blockNum + 1 == 1 && i == 0) {
						encEncodeflag = 4;
					} else if (blockNum + 1 >= 2) {
						if (i == 0) {// head
							encEncodeflag = 1;
						} else if (i == blockNum) {// end
							encEncodeflag = 3;
						} else {
							encEncodeflag = 2;
						}
					}
				}
				// The encrypted block length may differ from 65536, which is why format 1 records
				// it before each block.
				encRetByte = cipher.encryptBlock(encBuffer, userId, encEncodeflag);
				if (encRetByte == null) {
					isFailed = true;
					Logger.error("encryptFile", "encrypt return null");
					break;
				}
				int tempRetLen = encRetByte.length;
				
				if (encryFlag == 1) {
					if (writeBlockLength(tempRetLen, fos) == false) {
						Logger.error("encryptFile", "writeIntValueToFile failed");
						isFailed = true;
						break;
					}
				}

				try {
					fos.write(encRetByte);
				} catch (IOException e) {
					e.printStackTrace();
					Logger.error("encryptFile", "Write Failed " + e.getMessage());
					isFailed = true;
					break;
				}
				// Progress counts only full blocks: for 150000 bytes the calls are (2, 0) and (2,
				// 1), and the remainder step reports none.
				if (progressListener != null) {
					progressListener.onProgress(blockNum, i);
				}
			}// for
		}
		
		// The leftover block gets mode 4 when it is the whole file, under 65536 bytes, and mode 3
		// when it follows full blocks.
		int remainder = srcFileLen % 65536;
		if (remainder > 0 && isFailed == false) {
			srcBuffer = new byte[remainder];
			int readRet = 0;
			try {
				readRet = fis.read(srcBuffer);
			} catch (IOException e) {
				e.printStackTrace();
				Logger.error("encryptFile", "Read data Failed " + e.getMessage());
				isFailed = true;
			}
			// After an IOException readRet stays 0, and isFailed keeps the else branch from
			// encrypting.
			if (readRet == -1) {
				Logger.error("encryptFile", "readRet == -1");
				isFailed = true;
			} else if (!isFailed) {
				if (blockNum == 0) {
					encEncodeflag = 4;
				} else {
					encEncodeflag = 3;
				}
				encRetByte = cipher.encryptBlock(srcBuffer, userId, encEncodeflag);
				if (encRetByte == null) {
					isFailed = true;
					Logger.error("encryptFile", "last encrypt failed");
				} else {
					int tempRetLen = encRetByte.length;
					
					if (encryFlag == 1) {
						if (!writeBlockLength(tempRetLen, fos)) {
							Logger.error("encryptFile", "last writeIntValueToFile failed");
							isFailed = true;
						}else {
							try {
								fos.write(encRetByte);
							} catch (IOException e) {
								e.printStackTrace();
								Logger.error("encryptFile", "Write last data Failed " + e.getMessage());
								isFailed = true;
							}
						}
					}else {
						try {
							fos.write(encRetByte);
						} catch (IOException e) {
							e.printStackTrace();
							Logger.error("encryptFile", "Write last data Failed " + e.getMessage());
							isFailed = true;
						}
					}
				}
			}
		}
		
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				Logger.error("encryptFile", "fis close exception "+e.getMessage());
				isFailed = true;
			}
		}
		
		// As in decryptFile, a close failure also fails the run and deletes the destination.
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				Logger.error("encryptFile", "fos close exception "+e.getMessage());
				isFailed = true;
			}
		}
		
		if(progressListener != null) {
			progressListener.onFinished(isFailed ? 1 : 0);
		}
		
		if (!isFailed) {
			return true;
		}else {
			FileUtil.deleteFile(desFile);
			return false;
		}
	}
	
	/**
	 * Writes the block layout from memory; encryptData below writes the single-unit thumbnail form
	 * instead, so the two results need different readers.
	 */
	public boolean encryptToFile(byte[] srcBuffer, String destFileName, int userId) {
		return encryptBytesToFile(srcBuffer, destFileName, userId);
	}

	/**
	 * Stores a thumbnail, encrypted for userId.
	 */
	public boolean encryptData(byte[] srcBuffer, String destFileName, int userId) {
		return saveEncryptedThumb(srcBuffer, destFileName, userId);
	}

	public boolean encryptBytesToFile(byte[] srcBuffer, String destFileName, int userId) {
		return encryptBytesToFile(srcBuffer, destFileName, String.valueOf(userId));
	}
	
	/**
	 * Builds the same layout as encryptFile from an in-memory array, slicing 65536-byte blocks
	 * with arraycopy; there is no progress listener. Null or empty input returns false before any
	 * file is opened. Unlike encryptFile, a later failure returns false without deleting the
	 * destination.
	 */
	public boolean encryptBytesToFile(byte[] srcBuffer, String destFileName, String userId) {
		boolean isFailed = false;
		File desFile = null;
		FileOutputStream fos = null;

		byte[] encRetByte = null;
		
		if(srcBuffer == null) {
			return false;
		}
		
		if(srcBuffer.length == 0) {
			return false;
		}
		
		desFile = new File(destFileName);

		// If the stream cannot be opened, isFailed skips both encrypting steps; writeBlockLength
		// also reports false for a null stream.
		try {
			fos = new FileOutputStream(desFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isFailed = true;
		}

		int encSrcLen = 0, srcFileLen = 0;
		int blockNum = 0;
		srcFileLen = srcBuffer.length;
		
		if (srcFileLen >= 65536) {
			blockNum = srcFileLen / 65536;
			encSrcLen = 65536;
		}else {
			blockNum = 0;
			encSrcLen = srcFileLen;
		}
		
		if(encSrcLen == 0) {
			isFailed = true;
		}

		//write first block length to file
		int encryFlag = 0;
		LocalKeyManager localKeyManager = new LocalKeyManager();
		encryFlag = localKeyManager.extractKeyPartsNoHash(null, null, userId);
		if (encryFlag == 1) {
			if (!writeBlockLength(srcFileLen, fos)) {
				isFailed = true;
			}
		}
		
		int encEncodeflag = 3;
		if (blockNum > 0 && isFailed == false) {
			byte[] tempByte = new byte[encSrcLen];
			for (int i = 0; i < blockNum; i++) {
				// Block i is copied from offset i * 65536 into the reused 65536-byte array.
				System.arraycopy(srcBuffer, i*65536, tempByte, 0, 65536);
				if(tempByte.length == 0) {
					isFailed = true;
					break;
				}
				
				// Same mode rules as encryptFile, so files from either method decrypt with the
				// same code.
				if (srcFileLen % 65536 == 0) {
					if (blockNum == 1 && i == 0) {
						encEncodeflag = 4;
					} else if (blockNum >= 2) {
						if (i == 0) {// head
							encEncodeflag = 1;
						} else if (i == blockNum - 1) {// end
							encEncodeflag = 3;
						} else {
							encEncodeflag = 2;
						}
					}
				} else {
					if (blockNum + 1 == 1 && i == 0) {
						encEncodeflag = 4;
					} else if (blockNum + 1 >= 2) {
						if (i == 0) {// head
							encEncodeflag = 1;
						} else if (i == blockNum) {// end
							encEncodeflag = 3;
						} else {
							encEncodeflag = 2;
						}
					}
				}
				
				encRetByte = cipher.encryptBlock(tempByte, userId, encEncodeflag);
				if (encRetByte == null) {
					isFailed = true;
					break;
				}
				
				int tempRetLen = encRetByte.length;
				if (encryFlag == 1) {
					if (!writeBlockLength(tempRetLen, fos)) {
						isFailed = true;
						break;
					}
				}

				try {
					fos.write(encRetByte);
				} catch (IOException e) {
					e.printStackTrace();
					isFailed = true;
					break;
				}
			}// for
		}
		
		int remainder = srcFileLen % 65536;
		if (remainder > 0 && isFailed == false) {
			byte[] remainderByte = new byte[remainder];
			// The leftover bytes start right after the last full block: for 150000 bytes, 18928
			// bytes from offset 131072.
			System.arraycopy(srcBuffer, blockNum*65536, remainderByte, 0, remainder);
			if(remainderByte.length == 0) {
				isFailed = true;
			}else {
				if (blockNum == 0) {
					encEncodeflag = 4;
				} else {
					encEncodeflag = 3;
				}
				
				encRetByte = cipher.encryptBlock(remainderByte, userId, encEncodeflag);
				if (encRetByte == null) {
					isFailed = true;
				}else {
					int tempRetLen = encRetByte.length;
					
					if (encryFlag == 1) {
						if (!writeBlockLength(tempRetLen, fos)) {
							isFailed = true;
						}else {
							try {
								fos.write(encRetByte);
							} catch (IOException e) {
								e.printStackTrace();
								isFailed = true;
							}
						}
					}else {
						try {
							fos.write(encRetByte);
						} catch (IOException e) {
							e.printStackTrace();
							isFailed = true;
						}
					}
				}
			}
		}
		
		
		// A close failure returns false directly, even when every block was written.
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		if (!isFailed) {
			return true;
		}else {
			return false;
		}
	}
	
	// Reads a little-endian block length from the stream; returns -1 if the stream is null or reading fails
	private int readBlockLength(FileInputStream file){
		if(file != null) {
			try {
				byte[] byteArray = new byte[4];
				file.read(byteArray);
				
				int value = 0;
				value |= byteArray[0]&0x000000FF;
				value |= (byteArray[1] <<8)&0x0000FF00;
				value |= (byteArray[2] <<16)&0x00FF0000;
				value |= (byteArray[3] <<24)&0xFF000000;
				return value;
				
			} catch (IOException e) {
				e.printStackTrace();
				Logger.error("readIntValueToFile", "exception "+e.getMessage());
			}
		}
		
		return -1;
	}
	
	// Writes a block length to the stream as four little-endian bytes
	private boolean writeBlockLength(int value, FileOutputStream file){
		// OutputStream.write(int) keeps only the low 8 bits, so the four shifted writes emit the
		// lowest byte first: 150000 becomes F0 49 02 00. A null stream or an IOException returns
		// false.
		boolean isSuccess = false;
		if(file != null) {
			try {
				file.write(value);
				file.write(value>>8);
				file.write(value>>16);
				file.write(value>>24);
				
				isSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
				Logger.error("writeIntValueToFile", "exception "+e.getMessage());
			}
		}
		return isSuccess;
	}
}
