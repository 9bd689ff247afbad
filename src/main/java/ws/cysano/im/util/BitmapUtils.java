/*
 * Loads, decodes, transforms and saves Android bitmaps, both from the image directory given by
 * StoragePaths and from app resources. Most decoders make two passes: a bounds-only pass fills
 * outWidth/outHeight, a sample size is worked out from those, and a second pass decodes a smaller
 * RGB_565 bitmap. setViewBackground and loadDrawable are built on decodeBitmap, while
 * decodeRotatedFile and decodeFileThumbnail pass their result through rotateBitmap. rotateBitmap
 * and scaleBitmap recycle their input whenever they return a different bitmap, so callers must
 * keep only the returned one. Every member is static and no state is shared.
 */
package ws.cysano.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.privatecall.R;

public class BitmapUtils {
    /**
     * The context is ignored; every caller gets the same static directory, to which names plus
     * ".png" are appended.
     */
    public static final String getImageDir(Context context) {
        return StoragePaths.httpImagesDir;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 whatever the path's extension, and returns true
     * only once compress, flush and close have all finished without throwing. A null bitmap or any
     * exception gives false.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        boolean result = false;
        if (bitmap != null) {
            File f = new File(path);
            FileOutputStream fOut;
            try {
                fOut = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Picks a target size for decoding: laid-out size first, then measured size. If both are zero,
     * as happens before the first layout pass, the PNG file is decoded at full size with no
     * default-resource fallback.
     */
    public static final void setViewBackground(View v, String imageName,
            int defaultResId) {
        int width = v.getWidth();
        int height = v.getHeight();
        if (width > 0 && height > 0) {
            v.setBackgroundDrawable(loadDrawable(v.getContext(), imageName,
                    defaultResId, width, height));
        } else {
            width = v.getMeasuredWidth();
            height = v.getMeasuredHeight();
            if (width > 0 && height > 0) {
                v.setBackgroundDrawable(loadDrawable(v.getContext(), imageName,
                        defaultResId, width, height));
            } else {
                v.setBackgroundDrawable(new BitmapDrawable(v.getResources(),
                        getImageDir(v.getContext()) + imageName + ".png"));
            }
        }
    }

    /**
     * Wraps decodeBitmap's result. A null bitmap there still yields a drawable, just an empty one.
     */
    public static final Drawable loadDrawable(Context context,
            String imageName, int defaultResId, int reqWidth, int reqHeight) {
        return new BitmapDrawable(context.getResources(), decodeBitmap(context, imageName, defaultResId, reqWidth, reqHeight));
    }

    /**
     * A file named imageName + ".png" in the image directory wins. Otherwise a raw resource is
     * used, chosen from imageName matched against two fixed names, with defaultResId as the
     * fallback. Both paths do a bounds pass and then a sampled RGB_565 decode.
     */
    public static final Bitmap decodeBitmap(Context context,
            String imageName, int defaultResId, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, the first decode only fills outWidth/outHeight and allocates no
        // pixels, so the sample size can be worked out cheaply.
        options.inJustDecodeBounds = true;
        if (new File(getImageDir(context) + imageName + ".png").exists()) {
            File file = null;
            try {
                file = new File(getImageDir(context) + imageName + ".png");
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int inSampleSize = 1;
                // Zero or negative requested sizes skip sampling and keep inSampleSize at 1, which
                // means full resolution.
                if (reqWidth > 0 && reqHeight > 0) {
                    inSampleSize = BitmapUtil.calculateFillSampleSize(
                            options.outWidth, options.outHeight, reqWidth,
                            reqHeight);
                }
                // Must be cleared before the second decode, or it would again return no bitmap.
                options.inJustDecodeBounds = false;
                // Guards against a non-positive value from the helper by falling back to 1.
                options.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
                        options);
            } catch (Exception e) {
                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        defaultResId);
            }
        } else {
            try {
                InputStream in;
                if (imageName.equalsIgnoreCase("R.drawable.chat_background_07")) {
                    in = context.getResources().openRawResource(R.drawable.chat_background_07);
                } else if (imageName.equalsIgnoreCase("R.drawable.chat_background_07_land")) {
                    in = context.getResources().openRawResource(R.drawable.chat_background_07_land);
                } else {
                    in = context.getResources().openRawResource(defaultResId);
                }

                BitmapFactory.decodeStream(in, null, options);
                int inSampleSize = 1;
                if (reqWidth > 0 && reqHeight > 0) {
                    inSampleSize = BitmapUtil.calculateFillSampleSize(
                            options.outWidth, options.outHeight, reqWidth,
                            reqHeight);
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // The bounds pass has consumed the stream, so it is rewound before the real
                // decode. Any Throwable here, including a failed reset, is swallowed and null is
                // returned.
                in.reset();
                bitmap = BitmapFactory.decodeStream(in, null, options);

            } catch (Throwable e) {
            }
        }
        return bitmap;
    }

    /**
     * Decodes the whole resource with no sampling, which saves memory only through RGB_565's 2
     * bytes per pixel.
     */
    public static Bitmap decodeRawResource(Context context, int resId){
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inInputShareable = true;

        return BitmapFactory.decodeStream(
                context.getResources().openRawResource(resId),
                null, opts);
    }

    /**
     * JPEG has no alpha channel, so any transparency is lost in the bytes.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Draws an opaque rounded rectangle onto a cleared ARGB_8888 canvas, then draws the source
     * with SRC_IN so only pixels inside the rectangle keep their colour. The grey colour matters
     * only for its full alpha. The pixels argument is the corner radius in both x and y.
     */
    public static Bitmap toRoundedCorners(Bitmap bitmap, int pixels) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return result;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        // A zero angle returns the same object untouched and recycles nothing.
        if (degree != 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Bitmap bit = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                    matrix, true);

			// createBitmap may hand back the source itself, so the source is recycled only when a
			// new bitmap was made.
			if (bitmap != null && !bitmap.isRecycled() && !bit.equals(bitmap)) {
			    bitmap.recycle();
				Logger.log("postRotateBitamp", "=============recycle bitmap3333======= degree = " + degree);
			}
            return bit;
        }else{
            return bitmap;
        }
    }

    /**
     * Scale factors are target over source per axis. For example, 200x100 scaled to 100x50 gives
     * 0.5 and 0.5. The input is recycled when a new bitmap comes back.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, double newWidth,
            double newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bit = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                true);

		if (bitmap != null && !bitmap.isRecycled() && !bit.equals(bitmap)) {
		    bitmap.recycle();
            Logger.log("zoomBitmap", "=============recycle bitmap3333=======");
		}
        return bit;
    }

    public static final Bitmap decodeSampledFile(String photoPath,
            int defaultResId, int defaltHeight) {
        Bitmap bitmap = null;
        File file = new File(photoPath);

        if (file.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            try {
                FileInputStream fis = new FileInputStream(file);
                // The sample size comes from file length alone, not from pixel dimensions:
                // bytes/300/1024 in integer division, doubled, clamped to 1..15. A 1,500,000-byte
                // file gives 1500000/300=5000, 5000/1024=4, times 2 = 8. A 200 KB file gives 0,
                // which becomes 1.
                int sampleSize = fis.available() / 300 / 1024;
                fis.close();
                sampleSize = sampleSize * 2;
                sampleSize = sampleSize < 1 ? 1 : sampleSize;
                sampleSize = sampleSize > 15 ? 15 : sampleSize;

                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sampleSize;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Decodes at a reduced size, center-crops to size x size if still wider than size, rotates by
     * the EXIF angle, then re-encodes.
     */
    public static Bitmap decodeRotatedFile(String photoPath, int size) {
        File file = new File(photoPath);
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        FileInputStream is = null;

        try {
            int degree = BitmapUtil.readExifRotation(photoPath);
            is = new FileInputStream(file);
            BitmapFactory.decodeStream(is, null, opts);

            opts.inJustDecodeBounds = false;
            // Both bounds passed to the helper equal size, treating the target as a square.
            opts.inSampleSize = BitmapUtil.calculateSampleSize(opts.outWidth, opts.outHeight, size, size);
            opts.inPurgeable = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            // The first stream has been read through by the bounds pass, so a fresh one is opened
            // for the pixel decode.
            is.close();
            is = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(is, null, opts);

            // ThumbnailUtils.extractThumbnail scales and center-crops to exactly size x size.
            if (bitmap.getWidth() > size) {
                 bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
            }

            bitmap = rotateBitmap(bitmap, degree);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            Logger.logError(e);
            return null;
        } finally {
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        // Re-encode as JPEG at quality 50 and decode the result again
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] temp = baos.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static Bitmap decodeFileThumbnail(String photoPath, int size) {
        File file = new File(photoPath);
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        FileInputStream is = null;

        try {
            int degree = BitmapUtil.readExifRotation(photoPath);
            is = new FileInputStream(file);
            BitmapFactory.decodeStream(is, null, opts);
            opts.inJustDecodeBounds = false;

            // The target height keeps the source aspect ratio: a 4000x3000 image with size 400
            // gives 3000*400/4000 = 300. A zero outWidth, as when the bounds pass fails, throws
            // ArithmeticException, which the Throwable handler turns into null.
            opts.inSampleSize = BitmapUtil.calculateSampleSize(opts.outWidth, opts.outHeight, size,  opts.outHeight * size / opts.outWidth);

            opts.inPurgeable = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            is.close();
            is = new FileInputStream(file);

            bitmap = BitmapFactory.decodeStream(is, null, opts);
            bitmap = rotateBitmap(bitmap, degree);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            Logger.logError(e);
            return null;
        } finally {
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        // Unlike decodeRotatedFile, there is no crop and no JPEG re-encode here.
        return bitmap;
    }


    /**
     * Null and already-recycled bitmaps are no-ops, and the result is always true.
     */
    public static boolean recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return true;
    }
}
