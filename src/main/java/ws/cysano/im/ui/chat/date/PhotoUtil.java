/*
 * Captures camera photos into paths prepared by MsgFilePaths and turns each captured file into
 * encrypted or plain JPEG copies for chat. A capture method starts the camera with an output file
 * and returns the paths object. The caller keeps that object until the result arrives, then passes
 * it to the matching save method. Three save methods first search the gallery on a background
 * thread for a copy with the same size and dimensions and delete it. Each save method then decodes
 * a rotated or downsampled bitmap, optionally encrypts or deletes the source, writes derived
 * copies through LocalCrypto and recycles its bitmaps. Many helpers are static synchronized and
 * share the PhotoUtil class lock, which is separate from ImageRotator's lock.
 */
package ws.cysano.im.ui.chat.date;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

public class PhotoUtil {

	/**
	 * Start Photo Activity
	 * 
	 * @param context - Activity context
	 * @param requestCode - startActivityForResult()
	 * @return the target paths, or null if no camera activity is found
	 */
	public static MsgFilePaths callSystemCamera(Activity context, int requestCode) {
		// The camera writes the full photo to imageDirPath, and the returned object carries that
		// path so the caller can process the file after the activity result.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		MsgFilePaths msgFilePaths = new MsgFilePaths();
		msgFilePaths.initImagePaths();
		try {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(msgFilePaths.imageDirPath)));
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			context.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Logger.error("callSystemCamera", "exception = " + e.getMessage());
			msgFilePaths = null;
		}
		return msgFilePaths;
	}
	
	public static MsgFilePaths callSystemCameraHidden(Activity context, int requestCode) {
		// Same as callSystemCamera, but the camera writes to fileDirPath, the source that
		// saveHiddenPhoto later reads.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		MsgFilePaths msgFilePaths = new MsgFilePaths();
		msgFilePaths.initFilePaths();
		try {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(msgFilePaths.fileDirPath)));
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			context.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Logger.error("callSystemCamera", "exception = " + e.getMessage());
			msgFilePaths = null;
		}
		return msgFilePaths;
	}
	
	public static MsgFilePaths callSystemCameraForThumb(Activity context, int requestCode) {
		// Camera output goes to audioDirPath, which savePhotoWithThumbnail reads as its source.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		MsgFilePaths msgFilePaths = new MsgFilePaths();
		msgFilePaths.initAudioPaths();
		try {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(msgFilePaths.audioDirPath)));
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			context.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Logger.error("callSystemCamera", "exception = " + e.getMessage());
			msgFilePaths = null;
		}
		return msgFilePaths;
	}
	
	public static MsgFilePaths callSystemCameraForBackground (Activity context, int requestCode){
		// Camera output goes to stickerDirPath, the source that saveChatBackgroundPhoto reads.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		MsgFilePaths msgFilePaths = new MsgFilePaths();
		msgFilePaths.initStickerPaths();
		try {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, 
					Uri.fromFile(new File(msgFilePaths.stickerDirPath)));
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			context.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Logger.error("callSystemCamera", "exception = " + e.getMessage());
			msgFilePaths = null;
		}
		return msgFilePaths;
	}

	public static synchronized boolean savePhoto(Context context, int rotateWidth, int rotateHeight,
			int initVector, MsgFilePaths msgFilePaths, boolean deleteOrigFile) {
		// The gallery search reads the file's size and bounds on this thread before its worker
		// starts, so it sees the file before savePhotoWithCopies rewrites or deletes it.
		deleteDuplicateGalleryImages(context, msgFilePaths.imageDirPath);
		return savePhotoWithCopies(rotateWidth, rotateHeight, initVector, msgFilePaths, deleteOrigFile);
	}

	/**
	 * Rotates the photo if needed and saves encrypted copies of it.
	 * If deleteOrigFile is false, the original is encrypted and then deleted.
	 */
	public static synchronized boolean savePhotoWithCopies(int rotateWidth, int rotateHeight,
			int initVector, MsgFilePaths msgFilePaths, boolean deleteOrigFile) {
		Bitmap rotatedBitmap = null;
		try{
			rotatedBitmap = ImageRotator.loadRotatedBitmapFromFile(rotateWidth, rotateHeight, msgFilePaths.imageDirPath);
		} catch (IOException e) {
			Logger.debug("savePhoto", "exception e = " + e.getMessage());	
		}
		
		// if image is rotate normal ,then it will return null, so we must read the bitmap from file
		if(rotatedBitmap == null){
			rotatedBitmap = compressBitmapFromFile(rotateWidth, rotateHeight, msgFilePaths.imageDirPath);	
		}
		
		// The bitmap is already in memory, so the source can be encrypted to thumbDirPath and
		// removed here. When rotation was needed, the file encrypted is ImageRotator's rotated,
		// downsampled rewrite rather than the camera's bytes.
		if(!deleteOrigFile) {
			// original full photo
			new LocalCrypto().encryptFile(msgFilePaths.imageDirPath,msgFilePaths.thumbDirPath,initVector);
			FileUtil.deleteFile(new File(msgFilePaths.imageDirPath));
		}

		if(rotatedBitmap != null) {
			// progress and retryCount carry the decoded width and height back to the caller.
			msgFilePaths.progress = rotatedBitmap.getWidth();
			msgFilePaths.retryCount = rotatedBitmap.getHeight();
			// The full-size copy goes to voiceDirPath at quality 60 through the shared temp file.
			saveEncryptedBitmapToTemp(rotatedBitmap, msgFilePaths.voiceDirPath, initVector, 60);
	
			// scale 180 middle thumb
			rotatedBitmap = BitmapUtil.createScaledBitmap(rotatedBitmap, 180, 180, 0);
			// The reference now points at the 180x180 bitmap, written to videoDirPath at quality
			// 80, and that is the bitmap recycled at the end.
			saveEncryptedBitmap(rotatedBitmap, msgFilePaths.videoDirPath, initVector, 80);
		}

		// True whenever a bitmap was decoded. The value does not reflect whether encryption or
		// writing succeeded.
		boolean isOK = hasBitmap(rotatedBitmap);
		recycleBitmap(rotatedBitmap);
		return isOK;
	}


	/**
	 * hidden photo have two save task
	 * 1.fileDir:              original photo encrypted
	 * 2.docDir, docTempDir:   chat photo thumbs
	 */
	public static synchronized boolean saveHiddenPhoto(Context context, int rotateWidth, int rotateHeight,
													   int initVector, MsgFilePaths msgFilePaths, boolean deleteOrigFile) {
		// Both bitmaps are decoded before the source is deleted. The thumb comes from
		// createBitmapThumbnail, which receives rotateHeight as its width input.
		deleteDuplicateGalleryImages(context, msgFilePaths.fileDirPath);
		Bitmap saveBitmap = null;
		try{
			saveBitmap = ImageRotator.loadRotatedBitmapFromFile(rotateWidth, rotateHeight, msgFilePaths.fileDirPath);
		} catch (IOException e) {
			Logger.debug("saveHiddenPhoto", "exception e = " + e.getMessage());
		}

		// if image is rotate normal ,then it will return null, so we must read the bitmap from file
		if(saveBitmap == null){
			saveBitmap = compressBitmapFromFile(rotateWidth, rotateHeight, msgFilePaths.fileDirPath);
		}

		// The thumb is decoded before task 1 may delete fileDirPath.
		Bitmap bitmap = saveBitmap != null ? createBitmapThumbnail(msgFilePaths.fileDirPath, rotateHeight, rotateWidth, false) : null;

		// task 1
		LocalCrypto localCrypto = new LocalCrypto();
		// The source is encrypted to fileTempDirPath and then deleted, so nothing below may read
		// fileDirPath again.
		if(!deleteOrigFile) {
			localCrypto.encryptFile(msgFilePaths.fileDirPath,msgFilePaths.fileTempDirPath,initVector);
			FileUtil.deleteFile(new File(msgFilePaths.fileDirPath));
		}

		// task 2
		if(saveBitmap != null) {
			// compress original
			Bitmap compressBitmap = BitmapUtil.createScaledBitmap(saveBitmap, (rotateHeight>>2)-5, (rotateHeight>>2)-5, 0);

			// The square copy is (rotateHeight>>2)-5 on each side, so rotateHeight 800 gives
			// 195x195. The aspect-preserving thumb, sampled toward a 195-pixel width, goes to
			// docTempDirPath. Both are written at quality 100.
			saveEncryptedBitmap(compressBitmap, msgFilePaths.docDirPath, initVector, 100); //jpg
			saveEncryptedBitmap(bitmap, msgFilePaths.docTempDirPath, initVector, 100); //jpg
			recycleBitmap(compressBitmap);
			recycleBitmap(bitmap);
		}

		boolean isOK = hasBitmap(saveBitmap);
		recycleBitmap(saveBitmap);
		return isOK;
	}
	
	public static synchronized Bitmap createBitmapThumbnail(String filePath, int rotateWidth, int rotateHeight, boolean isScaledSquare) {
		float newWidth=0,newHeight=0;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// With isScaledSquare the target is a square of (rotateWidth>>2)-5. Otherwise that width
		// keeps the source aspect, so rotateWidth 720 and a 3000x4000 file give a target of 175 x
		// 233.3.
		if (isScaledSquare) {
			newWidth = (rotateWidth >> 2) - 5;
			newHeight = (rotateWidth >> 2) - 5;
		} else {
			newWidth = (rotateWidth >> 2) - 5;
			newHeight = options.outHeight * newWidth / options.outWidth;
		}
		Logger.debug("createBitmapThumbnail", "hiddenOrigPath bitmap resolution("+options.outWidth+","+options.outHeight+"),thumbnail bitmap("+newWidth+","+newHeight+")");
		// Only a sample size is applied, so the result is the source divided by that factor, not
		// the exact target. For 3000x4000 toward 175x233, calculateInSampleSize returns 18.
		int inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, (int)newWidth, (int)newHeight);
		options.inJustDecodeBounds = false;
		// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = null;
		try{
			// Throwable is caught so that an OutOfMemoryError during decoding yields null instead
			// of ending the process.
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (Throwable e) {
			Logger.debug("createBitmapThumbnail", "exception e = " + e.getMessage());
		}
		return bitmap;
	}
	
	/**
	 * 获取拍照压缩图片和缩略图，分别采用加密方式保存到gifDirPath,gifTempDirPath目录
	 */
	public static boolean savePhotoWithThumbnail(int rotateWidth, int rotateHeight,
			int initVector, MsgFilePaths msgFilePaths, boolean deleteOrigFile) {
		Bitmap rotatedBitmap = null;
		try{
			// Reads the capture that callSystemCameraForThumb wrote to audioDirPath.
			rotatedBitmap = ImageRotator.loadRotatedBitmapFromFile(rotateWidth, rotateHeight, msgFilePaths.audioDirPath);
		} catch (IOException e) {
			Logger.debug("savePhoto", "exception e = " + e.getMessage());	
		}
		
		// if image is rotate normal ,then it will return null, so we must read the bitmap from file
		if(rotatedBitmap == null){
			rotatedBitmap = compressBitmapFromFile(rotateWidth, rotateHeight, msgFilePaths.audioDirPath);	
		}
		
		// Unlike savePhotoWithCopies, a true flag here deletes the source without encrypting it,
		// and false keeps it.
		if(deleteOrigFile) {
			// original full photo
			FileUtil.deleteFile(new File(msgFilePaths.audioDirPath));
		}
		if(rotatedBitmap != null) {
			msgFilePaths.progress = rotatedBitmap.getWidth();
			msgFilePaths.retryCount = rotatedBitmap.getHeight();
			// The full copy goes to gifDirPath and a 150x150 copy to gifTempDirPath, both at
			// quality 80. This method takes no lock itself, though the encrypt helpers each hold
			// the class lock for their own call.
			saveEncryptedBitmapToTemp(rotatedBitmap, msgFilePaths.gifDirPath, initVector, 80);
	
			// scale 150 middle thumb
			rotatedBitmap = BitmapUtil.createScaledBitmap(rotatedBitmap, 150, 150, 0);
			saveEncryptedBitmap(rotatedBitmap, msgFilePaths.gifTempDirPath, initVector, 80);
		}

		boolean isOK = hasBitmap(rotatedBitmap);
		recycleBitmap(rotatedBitmap);
		return isOK;
	}

	/**
	 * Saves the chat background photo as plain JPEG to stickerTempDirPath.
	 */
	public static boolean saveChatBackgroundPhoto(Context context, int rotateWidth, int rotateHeight,
			int initVector, MsgFilePaths msgFilePaths, boolean deleteOrigFile) {
		
		deleteDuplicateGalleryImages(context, msgFilePaths.stickerDirPath);
		Bitmap rotatedBitmap = null;
		try{
			// loadRotatedThumbnail decodes through BitmapUtil.loadSuitableBitmap, the same decoder
			// as the fallback below, so rotated and upright photos are sized alike.
			rotatedBitmap = ImageRotator.loadRotatedThumbnail(rotateWidth, rotateHeight, msgFilePaths.stickerDirPath);
		} catch (IOException e) {
			Logger.debug("savePhoto", "exception e = " + e.getMessage());	
		}
		
		if(rotatedBitmap == null) {
			rotatedBitmap = BitmapUtil.loadSuitableBitmap(msgFilePaths.stickerDirPath, rotateHeight, rotateWidth);	
		}

		// The source is deleted after decoding. The output is a plain, unencrypted JPEG at quality
		// 100, and a write failure is only logged, so the return value reflects decoding alone.
		if(deleteOrigFile) {
			FileUtil.deleteFile(new File(msgFilePaths.stickerDirPath));
		}

		try {
			if(rotatedBitmap != null) {
				saveBitmapAsJpeg(rotatedBitmap, msgFilePaths.stickerTempDirPath);
			}
		} catch (Exception e) {
			Logger.debug("save file", "保存聊天拍照背景图片失败");
			e.printStackTrace();
		}

		boolean isOK = hasBitmap(rotatedBitmap);
		recycleBitmap(rotatedBitmap);
		return isOK;
	}

	/**
	  * test if bitmap is not null
	  */
	private static synchronized boolean hasBitmap(Bitmap bitmap){
		return bitmap != null;
	}

	/**
	 * First compress bitmap from an image file
	 * @param reqWidth
	 * @param reqHeight
	 * @param filePath
	 * @return the decoded bitmap, or null on failure
	 */
	public static synchronized Bitmap compressBitmapFromFile(
			int reqWidth, int reqHeight, String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 仅仅decode出图片的宽高，而不把图片加载到内存中
		options.inJustDecodeBounds = true;
		// The bounds pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(filePath, options);
		// reqHeight fills calculateInSampleSize's width slot and reqWidth fills its height slot,
		// so the requested height is compared with the source width.
		int inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqHeight, reqWidth);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = null;
		try{
			// Returns null when the file cannot be decoded or decoding throws, including
			// OutOfMemoryError.
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (Throwable e) {
			Logger.debug("firstCompressBitmapFromFile", "exception e = " + e.getMessage());
		}
		return bitmap;
	}
	
	/**
	 * Save encrypted bitmap data
	 * @param filePath
	 */
	public synchronized static boolean saveEncryptedBitmap(Bitmap bitmap, String filePath, int initVector, int quality) {
		// Returns LocalCrypto's result. A null bitmap yields null bytes, which are passed on
		// unchanged.
		byte[] jpegData = bitmapToJpegBytes(bitmap, quality);
		LocalCrypto localCrypto = new LocalCrypto();
		return localCrypto.saveEncryptedThumb(jpegData, filePath, initVector);
	}

	public static boolean saveEncryptedBitmapChecked(Bitmap bitmap, String filePath, int initVector, int quality) {
		// Same as saveEncryptedBitmap, but it writes through encryptBytesToFile and takes no class
		// lock.
		byte[] jpegData = bitmapToJpegBytes(bitmap, quality);
		LocalCrypto localCrypto = new LocalCrypto();
		return localCrypto.encryptBytesToFile(jpegData, filePath, initVector);
	}

	public synchronized static void saveEncryptedBitmapToTemp(Bitmap bitmap, String filePath, int initVector, int quality) {
		byte[] jpegData = bitmapToJpegBytes(bitmap, quality);
		MsgFilePaths paths = new MsgFilePaths();
		// Every call writes its plain JPEG to the same temp path, so the class lock on this method
		// stops two saves from overwriting each other's data before it is encrypted.
		paths.setCachePath(StoragePaths.chatImgTmpFcompressDir);
		String tmpPath = paths.cacheDirPath;
		// save tmp file
		try {
			// A write failure is only printed; encryption and deletion of the temp path still run.
			writeBytesToFile(tmpPath, jpegData);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// encrypt tmp file to dest file
		LocalCrypto localCrypto = new LocalCrypto();
		localCrypto.encryptFile(tmpPath, filePath, initVector);

		// delete tmp file
		FileUtil.deleteFile(new File(tmpPath));
	}

	/**
	 * Save bitmap as JPEG without rotation
	 * @param bitmap
	 * @param outputPath
	 * @throws IOException
	 */
	public static void saveBitmapAsJpeg(Bitmap bitmap, String outputPath) throws IOException {
		File file = new File(outputPath);
		if (file.exists()) {
			file.delete();
		}
		file = new File(outputPath);
		// Quality is fixed at 100, and IOExceptions propagate to the caller.
		FileOutputStream fout = new FileOutputStream(file);
		BufferedOutputStream bos = new BufferedOutputStream(fout);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();
	}

	public static void writeBytesToFile(String outputPath, byte[] bytes) throws IOException {
		// Creates or overwrites the file with exactly these bytes, and errors propagate.
		FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
		fileOutputStream.write(bytes);
		fileOutputStream.flush();
		fileOutputStream.close();
	}

	/**
	 * Bitmap compress as JPEG bytes
	 * @param bitmap
	 * @return the JPEG bytes, or null if bitmap is null
	 */
	public static byte[] bitmapToJpegBytes(Bitmap bitmap, int quality) {
		if(bitmap ==null ) return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		byte[] jpegData = bos.toByteArray();
		return jpegData;
	}
	
	public static void encryptPhotoFile(String srcFile, int initVector, MsgFilePaths msgFilePaths) {
		LocalCrypto localCrypto = new LocalCrypto();
		// Decrypts srcFile with initVector into imageDirPath, the path camera captures use.
		localCrypto.decryptFile(srcFile, msgFilePaths.imageDirPath,initVector);
	}
	
	public static void encryptHiddenPhotoFile(String srcFile, int initVector, MsgFilePaths msgFilePaths) {
		LocalCrypto localCrypto = new LocalCrypto();
		// Decrypts srcFile into audioDirPath.
		localCrypto.decryptFile(srcFile, msgFilePaths.audioDirPath, initVector);
	}

	public synchronized static void recycleBitmap(Bitmap bitmap) {
		// Null and already-recycled bitmaps are skipped, and System.gc only requests a collection.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
		}
	}

	public synchronized static int calculateInSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight)
	{
		int inSampleSize = 1;
		int radioH = 0;
		int radioA = 0;
		float fRadioA = 0;
		// The side with the larger source-to-target ratio decides. radioA is that ratio rounded
		// down, and radioH is the source side divided by radioA+1. If radioH is at most 0.6 of the
		// target, radioA is kept; otherwise radioA+1 is used. Example: 3000x4000 toward 480x800
		// picks width (6.25 against 5), so radioA is 6 and radioH is 428. Since 428/480 = 0.89,
		// the result is 7.
		if (srcHeight / (float) dstHeight >= srcWidth / (float) dstWidth) {
			radioA = srcHeight / dstHeight;
			radioH = srcHeight / (radioA + 1);
			fRadioA = dstHeight;
		} else {
			radioA = srcWidth / dstWidth;
			radioH = srcWidth / (radioA + 1);
			fRadioA = dstWidth;
		}
		// A ratio below 2 leaves the sample size at 1.
		if (radioA > 1) {
			if ((radioH / fRadioA) <= 0.6f) {
				inSampleSize = radioA;
			} else {
				inSampleSize = radioA + 1;
			}
		}
		return inSampleSize;
	}

	public static void deleteDuplicateGalleryImages(Context context, String origPath) {
		// Null or empty paths skip the search. Size and bounds are read here on the calling
		// thread, before the source may be rewritten or deleted.
		if (origPath != null && !"".equals(origPath)) {
			File orig = new File(origPath);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(origPath, opts);
			// File.length is 0 for a missing file, so the search then looks for zero-byte gallery
			// entries.
			long origFileSize = orig.length();
			deleteGalleryImagesFromCursor(context, opts, opts.outWidth, opts.outHeight, origFileSize);
		}
	}

	public static void deleteGalleryImagesFromCursor(final Context context, final BitmapFactory.Options opts,
													 final int outWidth, final int outHeight, final long fileSize) {
		// The MediaStore query and delete run on a new thread, so the caller does not wait and
		// gets no result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = null;
				try {
					String[] projects = { Media._ID, Media.DATA, Media.DISPLAY_NAME,
							Media.SIZE, Media.DATE_ADDED, Media.DATE_MODIFIED};
					// Candidates must match the byte size exactly and have a DATA path containing
					// the DCIM directory. The newest rows come first.
					String selection = Media.SIZE+" = " + fileSize + " and "+Media.DATA+ " like '%"+StoragePaths.DCIM_DIR+"%'";
					cursor = context.getContentResolver().query(
							Media.EXTERNAL_CONTENT_URI, projects, selection, null, "date_added DESC ");
					// The count and moveToFirst checks skip the loop for an empty or null cursor.
					if (cursor != null && (cursor.getCount() != 0) && cursor.moveToFirst()) {
						do {
							String origPath = cursor.getString(cursor.getColumnIndex(Media.DATA));
							int rowId = cursor.getInt(cursor.getColumnIndex(Media._ID));
							// get original picture in gallery
							File galleryOrig = new File(origPath);
							// A row whose file is missing ends the whole scan, not just that row.
							if(galleryOrig == null || !galleryOrig.exists()) break;
							long galleryPictureFileSize = galleryOrig.length();
							if (fileSize == galleryPictureFileSize) {
								// This decode overwrites the shared opts bounds, which is why the
								// caller's width and height arrive as separate parameters for the
								// comparison.
								BitmapFactory.decodeFile(galleryOrig.getAbsolutePath(), opts);
								if (opts.outWidth == outWidth && opts.outHeight == outHeight) {
									// delete duplicate photo in gallery
									String idStr = Media._ID + "=" + rowId;
									int cout = context.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, idStr, null);
									Logger.debug("PhotoUtil", "delDcimFromCursor delete row: " + cout +","+origPath);
									// At most one gallery row is deleted per call.
									break;
								}
							}
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					// Any failure is logged, and the cursor is still closed in finally.
					e.printStackTrace();
					Logger.debug("PhotoUtil", "delDcimFromCursor exception:" + e.getMessage());
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}).start();
	}
	/**
	 * Turns a camera photo upright in place when its EXIF data asks for a rotation; an upright
	 * photo is left as it is.
	 */
	public static void fixRotation(Context context, String photoPath) {
		int degree = ImageRotator.getExifRotationDegrees(photoPath);
		if (degree == 0) {
			return;
		}
		// Decodes without downsampling, unlike the save paths, so the file rewritten at quality
		// 100 keeps its full resolution.
		Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
		if (bitmap != null) {
			Bitmap rotated = ImageRotator.rotateBitmap(degree, bitmap);
			ImageRotator.saveBitmapToFile(rotated, 100, new File(photoPath));
			recycleBitmap(rotated);
			recycleBitmap(bitmap);
		}
	}
}
