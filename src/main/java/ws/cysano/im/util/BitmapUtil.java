/*
 * Static helpers that size, decode, crop, scale, round and encode Android bitmaps. The sample-size
 * calculators turn an image's decoded bounds and a target size or pixel budget into a
 * BitmapFactory inSampleSize. loadSuitableBitmap and decodeScaledForDisplay use them in a two-pass
 * decode: bounds first, then pixels. loadSuitableBitmap then hands the pixels to
 * createScaledBitmap, which crops and scales through computeSourceRect and computeDestRect. Other
 * helpers read EXIF rotation, mask a bitmap to rounded corners and compress to JPEG at quality 70,
 * optionally as Base64. createScaledBitmap recycles its source after a successful draw, so callers
 * must not reuse a bitmap they pass to it.
 */
package ws.cysano.im.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Base64;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	/**
	 * 
	 * @param maxSide  最大边长
	 * @param maxPixel 最大像素
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int maxSide, int maxPixel) {
		int inSampleSize = computeSampleSize(options, maxSide, maxPixel);
		int roundedSize;
		// Raw sizes of 8 or less are rounded up to a power of two, larger ones up to a multiple of
		// 8. Example: raw 3 goes 1, 2, 4 and gives 4; raw 10 gives (10 + 7) / 8 * 8 = 16.
		if (inSampleSize <= 8) {
			roundedSize = 1;
			while (roundedSize < inSampleSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (inSampleSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	public static int computeSampleSize(BitmapFactory.Options options,
			int maxSide, int maxPixel) {
		double w = options.outWidth;
		double h = options.outHeight;

		// lowerBound is the smallest factor that keeps w*h/factor² within maxPixel. Example:
		// 4000x3000 with maxPixel 2,000,000 gives ceil(sqrt(6)) = 3. A maxPixel of -1 disables
		// this limit.
		int lowerBound = (maxPixel == -1) ? 1 : (int) Math
				.ceil(Math.sqrt(w * h / maxPixel));
		// upperBound is the largest factor that keeps both sides at least maxSide; 4000x3000 with
		// maxSide 1000 gives min(4, 3) = 3. A maxSide of -1 leaves upperBound at -1, which is
		// below any non-negative lowerBound, so the next check returns lowerBound.
		int upperBound = (maxSide == -1) ? maxSide : (int) Math.min(
				Math.floor(w / maxSide),
				Math.floor(h / maxSide));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxPixel == -1) && (maxSide == -1)) {
			return 1;
		} else if (maxSide == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * A null bitmap yields null; otherwise the result is JPEG bytes at quality 70, and the bitmap
	 * is left unrecycled.
	 */
	public static byte[] compressToJpeg(Bitmap bitmap) {
		byte[] mContent;
		if (bitmap == null) {
			mContent = null;
		} else {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
			mContent = output.toByteArray();
		}
		return mContent;
	}

	/**
	 * 　计算比例
	 */
	public static int calculateSampleSizeWithRatio(int w, int h, int reqWidth,
			int reqHeight, float ratio) {
		int ss = 1;
		int valueInDIP = 0;
		int valueInRequestedDIP = 0;
		int rH = 0;

		// Works on the side whose ratio to its requested size is smaller, takes the integer
		// quotient ss, then checks that side at ss+1. If that side is at most ratio times the
		// request, ss is kept; otherwise ss+1 is used. Example: 4000x3000 into 400x400 at 0.75
		// uses height, ss = 7, 3000/8 = 375, 375/400 = 0.94 > 0.75, so the result is 8. A quotient
		// of 0 or 1 yields 1.
		if ((float) h / reqHeight <= (float) w / reqWidth) {
			ss = h / reqHeight;
			valueInDIP = h / (ss + 1);
			valueInRequestedDIP = reqHeight;
		} else {
			ss = w / reqWidth;
			valueInDIP = w / (ss + 1);
			valueInRequestedDIP = reqWidth;
		}
		rH = ss;
		if (ss > 1) {
			float s = (float) valueInDIP / valueInRequestedDIP;
			if (s <= ratio) {
				ss = rH;
			} else {
				ss = rH + 1;
			}
		} else {
			ss = 1;
		}
		return ss;
	}

	public static int calculateSampleSize(int w, int h, int reqWidth,
			int reqHeight) {
		// Same calculation with a fixed tolerance of 0.75.
		return calculateSampleSizeWithRatio(w, h, reqWidth, reqHeight, 0.75f);
	}

	public static int calculateFillSampleSize(int w, int h,
			int reqWidth, int reqHeight) {
		int inSampleSize = 1;

		if (reqWidth > 0 && reqHeight > 0) {
			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) h / (float) reqHeight);
			final int widthRatio = Math.round((float) w / (float) reqWidth);

			// Choose the larger ratio as inSampleSize value
			inSampleSize = Math.max(heightRatio, widthRatio);
		}

		inSampleSize = inSampleSize >= 1 ? inSampleSize :1;

		return inSampleSize;
	}

	public static Bitmap loadSuitableBitmap(String path, int targetWidth,
			int targetHeight) {
		Bitmap result = null;
		BitmapFactory.Options opt = null;

		FileInputStream fileStream = null;
		FileInputStream fileStream2 = null;
		File file2;

		try {
			file2 = new File(path);
			opt = new BitmapFactory.Options();
			// The first pass with inJustDecodeBounds only fills outWidth and outHeight, which the
			// sample size needs.
			opt.inJustDecodeBounds = true;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			fileStream = new FileInputStream(file2);
			BitmapFactory.decodeStream(fileStream, null, opt);
			opt.inJustDecodeBounds = false;
			// Subsampling happens only when both sides exceed the target, with a looser 0.8
			// tolerance than calculateSampleSize.
			opt.inSampleSize = (opt.outWidth > targetWidth && opt.outHeight > targetHeight) ? calculateSampleSizeWithRatio(
					opt.outWidth, opt.outHeight, targetWidth, targetHeight, 0.8f)
					: 1;
			opt.inPurgeable = true;
			// RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			// A fresh stream is opened because the bounds pass has already consumed the first one.
			fileStream2 = new FileInputStream(file2);
			Bitmap src = BitmapFactory.decodeStream(fileStream2, null, opt);
			try {
				// Scaling logic 0 center-crops the source to the target aspect ratio and then
				// fills the whole target size.
				result = createScaledBitmap(src, targetWidth, targetHeight,  0);
				if (result == null && src != null) {
					// createScaledBitmap logs and swallows its own allocation failure.
					throw new OutOfMemoryError();
				}
			} catch (OutOfMemoryError e2) {
				Logger.error("CreateSuitableBitmap", "OOM on createScaledBitmap!");
				// Fall back to a center crop with the target aspect ratio
				int width = src.getWidth();
				int height = src.getHeight();
				if (((float) width) / height > ((float) targetWidth)
						/ targetHeight) {
					// Example: a 1000x500 source for a 400x400 target is wider, so width becomes
					// 400*500/400 = 500 and the crop starts at x = 250.
					width = (int) ((float) targetWidth * height / targetHeight);
					result = Bitmap.createBitmap(src, (src.getWidth() - width) / 2, 0, width, height);
				} else {
					height = (int) ((float) targetHeight * width / targetWidth);
					result = Bitmap.createBitmap(src,  0, (src.getHeight() - height) / 2, width, height);
				}

				// createBitmap may return the source itself when the crop covers it entirely, so
				// only a distinct source is recycled.
				if (result != src) {
					src.recycle();
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file, an out-of-memory decode or any other throwable is logged rather than
			// rethrown, and the method returns whatever result holds.
			e.printStackTrace();
		} catch (OutOfMemoryError e2) {
			Logger.error("CreateSuitableBitmap", "OOM on decodeStream!");
		} catch (Throwable e2) {
			Logger.logThrowable(e2);
		} finally {
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException ex) {
				}
			}
			if (fileStream2 != null) {
				try {
					fileStream2.close();
				} catch (IOException ex) {
					// A failure to close the second stream discards the result.
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * 位图缩放算法
	 */
	public static synchronized Bitmap createScaledBitmap(Bitmap srcBitmap,
			int dstWidth, int dstHeight, int scalingLogic) {
		// The method is synchronized, so all scaling calls through this class run one at a time.
		Bitmap scaledBitmap = null;
		if (srcBitmap == null) {
			return null;
		}

		Rect srcRt = null, dstRt = null;

		// The source rect picks which region of the source is drawn; the dest rect sets the output
		// size.
		srcRt = BitmapUtil.computeSourceRect(srcBitmap.getWidth(), srcBitmap.getHeight(),
				dstWidth, dstHeight, scalingLogic);
		dstRt = BitmapUtil.computeDestRect(srcBitmap.getWidth(), srcBitmap.getHeight(),
				dstWidth, dstHeight, scalingLogic);

		try {
			scaledBitmap = Bitmap.createBitmap(dstRt.width(), dstRt.height(),
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(scaledBitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

			canvas.drawBitmap(srcBitmap, srcRt, dstRt, paint);

			// The source is recycled only after a successful draw. If allocation fails it stays
			// valid, which lets loadSuitableBitmap crop it as a fallback.
			srcBitmap.recycle();
		} catch (Throwable e) {
			// Any failure is logged, and the method returns null or whatever bitmap was already
			// allocated.
			Logger.error("createScaledBitmap", e.getMessage());
			e.printStackTrace();
		}

		return scaledBitmap;
	}

	public static Rect computeSourceRect(int srcWidth, int srcHeight,
			int dstWidth, int dstHeight, int scalingLogic) {
		if (scalingLogic == 0) {
			// Logic 0 takes the centered region of the source that has the target's aspect ratio.
			// Example: 4000x3000 into 400x400 gives Rect(500, 0, 3500, 3000). Other values use the
			// whole source.
			float dstAspect = (float) dstWidth / (float) dstHeight;
			float srcAspect = (float) srcWidth / (float) srcHeight;

			if (srcAspect > dstAspect) {
				final int srcRectWidth = (int) (srcHeight * dstAspect);
				final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
				return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth,
						srcHeight);
			} else {
				final int srcRectHeight = (int) (srcWidth / dstAspect);
				final int scrRectTop = (srcHeight - srcRectHeight) / 2;
				return new Rect(0, scrRectTop, srcWidth, scrRectTop
						+ srcRectHeight);
			}
		} else {
			return new Rect(0, 0, srcWidth, srcHeight);
		}
	}

	public static Rect computeDestRect(int srcWidth, int srcHeight,
			int dstWidth, int dstHeight, int scalingLogic) {
		if (scalingLogic == 1) {
			// E.g. 4000x3000 into 400x400 gives Rect(0, 0, 400, 300).
			float srcAspect = (float) srcWidth / (float) srcHeight;

			float dstAspect = (float) dstWidth / (float) dstHeight;
			if (srcAspect > dstAspect) {
				return new Rect(0, 0, dstWidth, (int) ((float) dstWidth / srcAspect));
			} else {
				return new Rect(0, 0, (int) (srcAspect * (float) dstHeight), dstHeight);
			}
		} else {
			// Any other logic value, including 0, fills the exact target size. Paired with the
			// center-cropped source rect, this avoids distortion.
			return new Rect(0, 0, dstWidth, dstHeight);
		}
	}

	public static int readExifRotation(String imagePath) {
		ExifInterface imageExif = null;
		int orientation = 1;
		int result = 0;

		try {
			imageExif = new ExifInterface(imagePath);

			orientation = imageExif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			// EXIF orientations are mapped to degrees. Mirrored or unknown values, a missing tag
			// and an IOException all give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				// Do not rotate
				result = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				result = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				result = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				result = 270;
				break;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return result;
	}

	/**
	 * Make a bitmap from a given Bitmap, which is round
	 * 
	 * @param bitmap
	 *            Bitmap use to make a round Bitmap
	 * @param roundPx
	 *            int
	 * @return Bitmap a round Bitmap
	 */
	public static Bitmap toRoundedBitmap(Bitmap bitmap, int roundPx) {
		// check bitmap is a square or not, make it a square Bitmap
		if (bitmap.getWidth() != bitmap.getHeight()) {
			// Non-square input is stretched, not cropped, to 140x140 before masking.
			bitmap = resizeBitmap(bitmap, 140d, 140d);
		}

		// ARGB_8888 is used so the cut-away corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float round = roundPx;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);

		// The rounded rectangle acts as an opaque mask. SRC_IN then keeps bitmap pixels only where
		// the mask was drawn.
		canvas.drawRoundRect(rectF, round, round, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static String encodeImageToBase64(Activity activity, String picturePath) {
		byte[] b = null;
		String result = null;
		// The image is decoded to fit the screen's pixel count, then compressed to JPEG at quality
		// 70. NO_WRAP gives a single-line string, and any decode or compress failure yields null.
		Bitmap bitmap = BitmapUtil.decodeScaledForDisplay(activity, picturePath);
		if (bitmap != null) {
			ByteArrayOutputStream byteArrayOS = null;
			try {
				byteArrayOS = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOS);
				b = byteArrayOS.toByteArray();
			} catch (Throwable e) {
				Logger.logThrowable(e);
				b = null;
			}
		}
		BitmapUtils.recycleBitmap(bitmap);
		if (b != null) {
			result = Base64.encodeToString(b, Base64.NO_WRAP);
		}
		return result;
	}

	public static Bitmap decodeScaledForDisplay(Activity activity, String picturePath) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Bitmap result = null;

		InputStream is = null;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(picturePath, options);

			// The pixel budget is the screen area. Example: a 4000x3000 photo on a 1080x1920
			// display gives ceil(sqrt(12,000,000/2,073,600)) = 3, rounded up to 4, so it decodes
			// at 1000x750.
			int slotImageSize = display.getWidth() * display.getHeight();

			options.inSampleSize = BitmapUtil.calculateInSampleSize(options, -1,
					slotImageSize);
			options.inJustDecodeBounds = false;

			try {
				is = new FileInputStream(new File(picturePath));
				if (is != null) {
					result = BitmapFactory.decodeStream(is, null, options);
				}
			} catch (Throwable e) {
				// Decode failures are printed and leave result null.
				e.printStackTrace();
			}

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static Bitmap resizeBitmap(Bitmap bm, double width, double height) {

		float fWidth = bm.getWidth();
		float fHeight = bm.getHeight();

		Matrix matrix = new Matrix();

		// Each axis is scaled independently to hit the exact size, ignoring aspect ratio. Example:
		// 280x200 to 140x140 scales by 0.5 and 0.7.
		matrix.postScale((float) width / fWidth, (float) height / fHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, (int) fWidth,
				(int) fHeight, matrix, true);

		return resizedBitmap;
	}
}
