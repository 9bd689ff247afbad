/*
 * File-system helpers for chat media: extracting sticker archives under
 * StoragePaths.chatStickerDir, counting and checking the numbered archives, saving and loading
 * bitmaps in StoragePaths.httpImagesDir, measuring cache size, writing text, copying files and
 * hashing strings with MD5. Most helpers are static and build paths by plain string concatenation
 * of a directory and a name, so the directory constants act as prefixes. Errors are mostly printed
 * or logged and reported as false, null or zero rather than thrown; saveBitmap instead passes
 * IOException on.
 */
package ws.cysano.im.ui.chat.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.util.Logger;

public class FileUtil {
	
	public File resolveFile(String path, String childPath) {
		// The directory is created through the util FileUtil before the File is built, so callers
		// can write to the result without creating parents themselves.
		ws.cysano.im.util.FileUtil.ensureDirectory(path);
	    return new File(path, childPath);
	}
	
	public boolean exists(String path) {
		return new File(path).exists();
	}
	
	// 解压zip文件
	// zipFileName: 打包到zip文件名称
	// sFolderName: zip文件解压出来重新放置的目录名称
	public void unzip(String zipFileName, String sFolderName) {
		
		// Both names are appended to chatStickerDir; with an empty sFolderName, as unzipBinFiles
		// passes, the target is chatStickerDir itself followed by a separator.
		String fileName = StoragePaths.chatStickerDir + zipFileName;
		String sFolderName_ = StoragePaths.chatStickerDir + sFolderName + File.separator;

		FileOutputStream fos = null;
		ZipInputStream zis = null;
		byte[] buffer = new byte[4096];
		try {
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			// basePrefix ends in a separator so that a sibling folder such as "stickersX" does not
			// pass a startsWith test against "stickers".
			String basePath = new File(sFolderName_).getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				String filePath = sFolderName_ + ze.getName();
				File file = new File(filePath);
				String canonicalPath = file.getCanonicalPath();
				// An entry is written only if its canonical path is the target folder or lies
				// inside it; entries that resolve elsewhere, for example through "../" in their
				// names, are skipped.
				if (!canonicalPath.equals(basePath) && !canonicalPath.startsWith(basePrefix)) {
					continue;
				}
				if (ze.isDirectory()) {
					file.mkdirs();
				} else {
					File parent = file.getParentFile();
					// Parents are created for file entries because an archive need not list a
					// directory entry before the files inside it.
					if (!parent.exists())
						parent.mkdirs();
					fos = new FileOutputStream(file);
					int num;
					// zis.read returns data of the current entry only and -1 at its end, so this
					// loop copies exactly one entry before getNextEntry moves on.
					while ((num = zis.read(buffer)) > 0)
						fos.write(buffer, 0, num);
					fos.close();
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// The finally block closes whatever stream is still open after an IOException
			// mid-entry; errors while closing are ignored.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Returns the MD5 of the UTF-8 bytes of str as 32 lowercase hex digits; both checked
	 * exceptions are rethrown as unchecked RuntimeException.
	 */
	public static String md5(String str) {
	    byte[] digest = null;
	    try {
	    	MessageDigest md = MessageDigest.getInstance("MD5");
	    	digest = md.digest(str.getBytes("UTF-8"));
	    } catch (NoSuchAlgorithmException e) {
	    	throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	    	throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	    StringBuilder hexString = new StringBuilder(digest.length * 2);
	    for (byte b: digest) {
	    	// Masking with 0xFF makes the byte unsigned, and values below 0x10 get a leading zero:
	    	// byte -1 gives 255 and "ff", byte 10 gives "0a", so every byte becomes two
	    	// characters.
	    	int i = b & 0xFF;
	    	if (i < 0x10) 
	    		hexString.append('0');
	    	hexString.append(Integer.toHexString(i));
	    }
	    return hexString.toString();
	}
	
	public static int countBinFiles() {
		int result = 0;
		// Checks the fixed names 1.bin to 8.bin in chatStickerDir, so the count is between 0 and
		// 8; countBinTmpFiles does the same for .bintmp.
		for (int i = 1; i <= 8; i++) {
			String fileName = "" + i + ".bin";
			File exists = new File(StoragePaths.chatStickerDir + fileName);
			if (exists.exists())
				result++;
		}
		return result;
	}

	public static int countBinTmpFiles() {
		int result = 0;
		for (int i = 1; i <= 8; i++) {
			String fileName = "" + i + ".bintmp";
			File exists = new File(StoragePaths.chatStickerDir + fileName);
			if (exists.exists())
				result++;
		}
		return result;
	}
	
	public static boolean isFullDirectory() {
		String[] listFiles = null;
		File f = new File(StoragePaths.chatStickerDir + "");
		if (f.isDirectory()) {
			listFiles = f.list();
			// True only when the sticker directory exists and lists exactly 80 entries, counting
			// files and subfolders alike; a null listing counts as not full.
			return listFiles == null ? false : 80 == listFiles.length;
		}
		return false;
	}
	
	public static void unzipBinFiles() {
		for (int i = 1; i <= 8; i++) {
			String fileName = "" + i + ".bin";
			// Each archive is extracted with an empty folder name, so all eight go straight into
			// chatStickerDir; a missing archive only prints its exception and the loop continues.
			new FileUtil().unzip(fileName, "");
		}
	}
	
	public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
		saveBitmap(StoragePaths.httpImagesDir, path, bitmap);
	}
	
	public static void saveBitmap(String dir, String path, Bitmap bitmap) throws IOException {
		if (bitmap != null) {
			File dirFile = new File(dir);
			// mkdir creates only the last level, so the parent of dir must already exist.
			if (!dirFile.exists())
				dirFile.mkdir();				
			Log.w("BitmapFactory", "savaBitmap to sdcard:(" + bitmap.getWidth() + "," + bitmap.getHeight() + ")");
			File myCaptureFile = new File(dir + path);
			FileOutputStream out = new FileOutputStream(myCaptureFile);
			// The output is always JPEG at quality 100, whatever the extension of the file name.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();  
			out.close(); 
		}
	}
	
	public static Bitmap loadBitmap(String dir, String path) { 
		// decodeFile gives null when the file is absent or cannot be decoded, so callers must
		// check the result.
		return BitmapFactory.decodeFile(dir + path);
	}
	
	public static Bitmap loadBitmap(String path) {
		return loadBitmap(StoragePaths.httpImagesDir, path);
	}
	
	public static boolean exists(String dir, String fileName) {
		return new File(dir + fileName).exists();
	}
	
	public static boolean httpImageExists(String path) {
		return exists(StoragePaths.httpImagesDir, path);
	}
	
	public static long fileLength(String path) {
		return fileLength(StoragePaths.httpImagesDir, path);
	}
	
	public static long fileLength(String dir, String path) {
		// File.length is 0 for a file that does not exist, so a 0 here does not tell missing from
		// empty.
		return new File(dir + path).length();
	}
	
	public static long getCacheSize() {
		// Cache size is the whole root folder minus the http images and log folders, which
		// excluded=true leaves out.
		return folderSize(new File(StoragePaths.rootDir), true);
	}
	
	public static long folderSize(File dir, final boolean excluded) {
		long size = 0;
		if (null != dir && dir.isDirectory()) {
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// The filter compares absolute paths by prefix, so any entry under either
					// folder is dropped while excluded is true and kept when it is false.
					if (pathname.getAbsolutePath().startsWith(StoragePaths.httpImagesDir)
							|| pathname.getAbsolutePath().startsWith(StoragePaths.logDir)) {
						if (excluded) {
							Logger.log("FileUtil", "getFolderSize FileFilter " + pathname.getAbsolutePath() + " is excluded");
							return false;
						}
					}
					return true;
				}
			};
			File[] fileList = dir.listFiles(filter);
			for (File file : fileList) {
				if (file.isFile()) {
					Log.i("FileUtil", "getFolderSize "  + file.getAbsolutePath() + " is a file with size:" + file.length());
					size += file.length();
				} else if (file.isDirectory()) {
					Log.i("FileUtil", "getFolderSize " + file.getAbsolutePath() + " is a folder ");
					// Subfolders are summed recursively with the same flag, so excluded folders
					// are skipped at any depth.
					size += folderSize(file, excluded);
				}
			}
		}
		return size;
	}
	
	public static void writeText(String dir, String path, String text) {
		ws.cysano.im.util.FileUtil.ensureDirectory(dir);
		File file = new File(dir, path);
		
		FileOutputStream fos = null;
		try {
			// append=false truncates an existing file; a null text leaves an empty file, and
			// getBytes uses the platform default charset.
			fos = new FileOutputStream(file, false);
			if (text == null)
				text = "";
			fos.write(text.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Logger.log("FileUtil", "writeMigrate " + dir + File.separator + path + " FileNotFoundException");
		} catch (IOException e) {
			e.printStackTrace();
			Logger.log("FileUtil", "writeMigrate " + dir + File.separator + path + " IOException");
		}
	}
	
	public static boolean copyFile(String src, String target) {
		boolean success = false;
		File srcFile = new File(src);
		if (srcFile.exists()) {
			File targetFile = new File(target);
			
			FileInputStream in = null;
			FileOutputStream out = null;
			FileChannel inC = null;
			FileChannel outC = null;
			try {
				in = new FileInputStream(srcFile);
				out = new FileOutputStream(targetFile);
				inC = in.getChannel();
				outC = out.getChannel();
				// transferTo copies from position 0 for the source's size at the time of the call;
				// success is set only after it returns without an IOException, and a missing
				// source returns false without creating the target.
				inC.transferTo(0, inC.size(), outC);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null)
						in.close();
					if (inC != null)
						inC.close();
					if (out != null)
						out.close();
					if (outC != null)
						outC.close();
				} catch (IOException e) { }
			}
		}
		return success;
	}
	
	public static MsgFilePaths loadPhotoMeta(String path) {
		MsgFilePaths p = new MsgFilePaths();
		p.initContactPath();
		// initContactPath prepares contactDirPath, which is the copy target; the paths object is
		// returned only when the copy succeeded, null otherwise.
		return !copyFile(path, p.contactDirPath) ? null : p;
	}
}
