/*
 * Builds the chat background bitmap for portrait and landscape layouts from the shared static
 * backgroundPath, which holds either one of seven bundled drawable names or an image file path.
 * Bundled names go to BitmapUtils.decodeBitmap, with a "_land" suffix for landscape. Files are
 * decoded in two passes: first the bounds only, then subsampled to the layout size. Portrait file
 * images are centre-cropped to ChatListViewActivity's image size by cropToScreen, and every
 * portrait result is then cut to a height scaled by referenceHeight. Landscape file images are
 * centre-cropped vertically to the layout height, and each method returns null instead of throwing
 * when decoding or cropping fails.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ChatBackgroundBitmaps {
	/**
	 * Height the portrait crop is scaled against; while it is 0, getPortraitBackground skips
	 * scaling and uses the screen height.
	 */
	public static int referenceHeight = 0;
	public static int referenceWidth = 0;

	public static int cropOffsetX = 0, screenOrientation = 0;
	/**
	 * Either a name from "R.drawable.chat_background_01" to "_07", matched ignoring case, or a
	 * file path; null or empty makes both getters return null.
	 */
	public static String backgroundPath = "";

	public static Bitmap getPortraitBackground(Context context, int screenHeight, RelativeLayout rlayout) {
		if (backgroundPath == null || "".equals(backgroundPath)) {
			return null;
		}
		Bitmap targetBitmap = null;
		boolean bgNative = false;
		for (int k = 0; k < 7; k++) {
			if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" + (k + 1))) {
				targetBitmap = BitmapUtils.decodeBitmap(context, backgroundPath, R.drawable.chat_background_01, rlayout.getWidth(), rlayout.getHeight());
				bgNative = true;
				break;
			}
		}
		if (bgNative == false) {
			targetBitmap = decodeScaledBitmap(rlayout, backgroundPath);
		}

		if (targetBitmap == null) {
			return null;
		}

		float bitmapHeight = targetBitmap.getHeight();
		float adjHeight = 0;
		adjHeight = screenHeight;
		// Both branches compute bitmapHeight / referenceHeight * screenHeight, and the result is
		// capped at the bitmap height further down. For example, a 1600 px bitmap with
		// referenceHeight 800 and screenHeight 700 gives 1400 rows, and a 600 px bitmap gives 525.
		if (bitmapHeight > referenceHeight && referenceHeight != 0) {
			adjHeight = ((bitmapHeight / referenceHeight) * screenHeight);
		}
		if (bitmapHeight < referenceHeight && referenceHeight != 0) {
			adjHeight = bitmapHeight / referenceHeight * screenHeight;
		}

		Bitmap backgroundbitmap = null;
		try {
			// Keeps the top rows over the full width; a height that casts to 0 makes createBitmap
			// throw IllegalArgumentException, which ends in null.
			targetBitmap = Bitmap.createBitmap(targetBitmap,
				0,
				0,
				targetBitmap.getWidth(),
				(int) (adjHeight > bitmapHeight ? bitmapHeight : adjHeight)
			);
			backgroundbitmap = targetBitmap;

		} catch (IllegalArgumentException e) {

			backgroundbitmap = null;
		} catch (Throwable t) {
			Logger.logThrowable(t);
			backgroundbitmap = null;
		}
		return backgroundbitmap;
	}

	public static Bitmap getLandscapeBackground(Context context, int screenHeight, RelativeLayout rlayout) {
		if (backgroundPath == null || "".equals(backgroundPath)) {
			return null;
		}

		Bitmap landBitmap = null;
		boolean bgNative = false;
		for (int k = 0; k < 7; k++) {
			if (backgroundPath.equalsIgnoreCase("R.drawable.chat_background_0" + (k + 1))) {
				landBitmap = BitmapUtils.decodeBitmap(context, backgroundPath + "_land", R.drawable.chat_background_01_land, rlayout.getWidth(), rlayout.getHeight());

				bgNative = true;
				break;
			}
		}
		if (bgNative == false) {
			landBitmap = decodeCroppedLandscape(rlayout, backgroundPath);
		}
		return landBitmap;
	}

	/**
	 * Reads the file twice: the first stream only fills outWidth and outHeight, and the second
	 * decodes at the sample size computed for the layout, with a value of 0 or less replaced by 1.
	 * After the second decode the options hold the subsampled size, which cropToScreen relies on.
	 * A missing file prints the trace and returns null.
	 */
	public static Bitmap decodeScaledBitmap(RelativeLayout rlayout, String path) {

		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			File file = new File(path);
			FileInputStream fileInputStream = new FileInputStream(file);
			BitmapFactory.decodeStream(fileInputStream, null, options);

			options.inJustDecodeBounds = false;
			int calculateInSampleSize = BitmapUtil.calculateFillSampleSize(options.outWidth, options.outHeight, rlayout.getWidth(), rlayout.getHeight());
			options.inSampleSize = (calculateInSampleSize > 0) ? calculateInSampleSize : 1;
			options.inPurgeable = true;
			fileInputStream = new FileInputStream(file);
			bitmap = cropToScreen(options, BitmapFactory.decodeStream(fileInputStream, null, options));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			Logger.logThrowable(t);
		}
		return bitmap;
	}

	public static Bitmap decodeCroppedLandscape(RelativeLayout rlayout, String path) {
		Bitmap landBitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			File file = new File(path);
			FileInputStream fileInputStream = new FileInputStream(file);
			BitmapFactory.decodeStream(fileInputStream, null, options);

			options.inJustDecodeBounds = false;
			// Layout height and width are passed in the opposite order to decodeScaledBitmap.
			int calculateInSampleSize = BitmapUtil.calculateFillSampleSize(options.outWidth, options.outHeight, rlayout.getHeight(), rlayout.getWidth());
			options.inSampleSize = (calculateInSampleSize > 0) ? calculateInSampleSize : 1;
			options.inPurgeable = true;
			fileInputStream = new FileInputStream(file);
			landBitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
			int screenY = rlayout.getHeight();
			int outHeight = options.outHeight;
			int outWidth = options.outWidth;

			int yOffset = 0;
			boolean yCropped = false;
			// keep the vertical centre when the bitmap is taller than the layout
			if (outHeight / 2 > screenY / 2) {
				// Example: a 1000 px tall decode in a 600 px layout gives yOffset 200, keeping
				// rows 200 to 799.
				yOffset = outHeight / 2 - screenY / 2;
				yCropped = true;
			}

			if (yCropped) {
				try {
					landBitmap = Bitmap.createBitmap(landBitmap, 0, yOffset, outWidth, screenY);
				} catch (IllegalArgumentException e) {
					Logger.logError("cropLandBitmap", e.getLocalizedMessage());
					landBitmap = null;
				} catch (Throwable t) {
					Logger.logThrowable(t);
					landBitmap = null;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			Logger.logThrowable(t);
		}
		return landBitmap;
	}

	/**
	 * Centre-crops each axis to ChatListViewActivity.imageWidth or imageHeight, but only when the
	 * bitmap is larger on that axis. options must come from the decode that produced fullBitmap so
	 * its out sizes match the bitmap. Example: 1200 wide against imageWidth 1000 gives xOffset
	 * 100. Any failure returns null.
	 */
	public static Bitmap cropToScreen(BitmapFactory.Options options, Bitmap fullBitmap) {
		int xOffset = 0, yOffset = 0;
		int cropWidth = options.outWidth;
		if (cropWidth > ChatListViewActivity.imageWidth) {
			cropWidth = ChatListViewActivity.imageWidth;
			xOffset = options.outWidth - ChatListViewActivity.imageWidth;
			xOffset /= 2;

			// Falls back to the left edge if the window would run past the right edge.
			if (xOffset + ChatListViewActivity.imageWidth > options.outWidth) {
				xOffset = 0;
			}
		}

		int cropHeight = options.outHeight;
		if (cropHeight > ChatListViewActivity.imageHeight) {
			cropHeight = ChatListViewActivity.imageHeight;
			yOffset = options.outHeight - ChatListViewActivity.imageHeight;
			yOffset /= 2;

			if (yOffset + ChatListViewActivity.imageHeight > options.outHeight) {
				yOffset = 0;
			}
		}
		try {
			fullBitmap = Bitmap.createBitmap(fullBitmap, xOffset, yOffset, cropWidth, cropHeight);
		} catch (IllegalArgumentException e) {
			Logger.logError("cropWidthHeight", e.getLocalizedMessage());
			fullBitmap = null;
		} catch (Throwable t) {
			Logger.logThrowable(t);
			fullBitmap = null;
		}
		return fullBitmap;
	}

}
