/*
 * Reads a photo's EXIF orientation, rotates bitmaps to match and writes the rotated pixels back to
 * the image file. Both load methods follow the same path. They read the degrees and return null
 * when no rotation is needed, so callers decode the file themselves. Otherwise they decode a
 * downsampled bitmap, rotate it, save it over the source at JPEG quality 80 and recycle the
 * unrotated copy. Every method is static synchronized, so calls wait on the ImageRotator class
 * lock.
 */
package ws.cysano.im.ui.chat.date;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.Logger;

public class ImageRotator {
    public static String logTag = "RotateImage";

    /** @return the degrees of rotation */
    public static synchronized int getExifRotationDegrees(String rotateImagePath) {
        // The EXIF orientation tag maps to 90, 180 or 270. Any other tag value, a missing tag or
        // an IOException gives 0.
        int degree = 0;
        try {
        	ExifInterface 	exifInterface = new ExifInterface(rotateImagePath);
            int rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                	degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                	degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                	degree = 270;
                    break;
                default:
                	degree = 0;
                    break;
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
        return degree;
    }

    /**
     * The bitmap after rotating the picture angle
     * @param degree
     * @param bmp
     * @return Bitmap
     */
    public static synchronized Bitmap rotateBitmap(int degree, Bitmap bmp) {
        // Builds a new filtered bitmap through the rotation matrix and does not recycle the input,
        // so callers must free it. Width and height swap for 90 and 270.
        Matrix m = new Matrix();
        m.postRotate(degree);
        
        System.out.println("angle2=" + degree);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        return bmp;
    }
    
    public static synchronized Bitmap loadRotatedThumbnail(int targetWidth, int targetHeight, String filePath) throws IOException {
        Bitmap rotatedBmp = null;
        File file = new File(filePath);
        int degree = 0;
        degree = getExifRotationDegrees(file.getAbsolutePath());
        Logger.debug(logTag, "degree = " + degree);
        // real load
        if (1 == degree || 0 == degree) {
            // getExifRotationDegrees never returns 1, so only 0 reaches this branch. Null here
            // means "no rotation needed", not a failure.
            return rotatedBmp;
        }else {
            Bitmap bmp = BitmapUtil.loadSuitableBitmap(filePath, targetHeight, targetWidth);
            if(bmp == null) return rotatedBmp;
            rotatedBmp = rotateBitmap(degree, bmp);
            if(rotatedBmp == null) {
            	PhotoUtil.recycleBitmap(bmp);
            }else {	
	            // The source file is overwritten with the rotated, downsampled image, so later
	            // reads of this path get the reduced pixels.
	            saveBitmapToFile(rotatedBmp, 80, file);
	            PhotoUtil.recycleBitmap(bmp);
            }
        }
        return rotatedBmp;
    }

    public static synchronized Bitmap loadRotatedBitmapFromFile(int targetWidth, int targetHeight, String filePath) throws IOException {
        Bitmap rotatedBmp = null;
        File file = new File(filePath);
        int degree = 0;
        degree = getExifRotationDegrees(file.getAbsolutePath());
        Logger.debug(logTag, "degree = " + degree);
        // real load
        if (1 == degree || 0 == degree) {
            return rotatedBmp;
        }else {
            // Same flow as loadRotatedThumbnail, but the decode goes through
            // PhotoUtil.compressBitmapFromFile with RGB_565 and that class's sample-size rule.
            Bitmap bmp = PhotoUtil.compressBitmapFromFile(targetWidth, targetHeight, filePath);
            if(bmp == null) return rotatedBmp;
            rotatedBmp = rotateBitmap(degree, bmp);
            if(rotatedBmp == null) {
            	PhotoUtil.recycleBitmap(bmp);
            }else {	
	            saveBitmapToFile(rotatedBmp, 80, file);
	            PhotoUtil.recycleBitmap(bmp);
            }
        }
        return rotatedBmp;
    }

    public static synchronized void saveBitmapToFile(Bitmap bitmap, int quality, File file) {
    	FileOutputStream 
    	fileOutputStream;
    	try {
			fileOutputStream = new FileOutputStream(file);
			if (bitmap == null) return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// Errors while opening, flushing or closing are printed and swallowed, so callers get no
		// sign of failure. Flush and close are each tried on their own.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
		try {
			fileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
