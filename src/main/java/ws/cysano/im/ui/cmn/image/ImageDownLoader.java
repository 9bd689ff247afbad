/*
 * Loads images into ImageViews whose tag holds an image URL. It looks first in a memory LRU cache,
 * then in a saved file through FileUtil, and downloads on a thread pool only when both miss. Cache
 * entries and saved files use the same key, which is the URL with every non-word character
 * removed. A download makes one request to read the image bounds and choose a sample size, then a
 * second request to decode the image scaled down. The worker caches the bitmap and posts its key
 * to a Handler, which sets it on the view only if the view's tag has not changed. clearAll stops
 * the pool and empties the cache, and the next load builds a new pool.
 */
package ws.cysano.im.ui.cmn.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ws.cysano.im.ui.chat.media.FileUtil;
import ws.cysano.im.util.Logger;

public class ImageDownLoader {
    /**
     * Holds decoded bitmaps keyed by the stripped URL, with its limit counted in bytes rather than
     * entries.
     */
    private LruCache<String, Bitmap> memoryCache = null;

    /**
     * Created lazily by getExecutor and set back to null by shutdownExecutor.
     */
    private ExecutorService executor = null;

    public interface ImageLoadCallback {
    }

    public ImageDownLoader(Context context) {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory());

        // The byte budget is one eighth of the heap limit, so a 256 MB maximum heap allows 32 MB
        // of bitmaps; sizeOf must return bytes to match this unit.
        int taskCacheSize = maxMemory / 8;
        Logger.log("ImageDownLoader", "allocate to LruCache:"+taskCacheSize);
        memoryCache = new LruCache<String, Bitmap>(taskCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                onEntryRemoved(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }


            protected int sizeOfBitmap(String key, Bitmap value) {
                // An 80x60 RGB_565 bitmap counts 160 row bytes times 60 rows, which is 9600 bytes.
                int size = value.getRowBytes() * value.getHeight();
                return size;
            }

            // Evicted bitmaps are not recycled here, since a view may still be showing one. The
            // garbage collector frees them once no view holds them.
            protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue){
                super.entryRemoved(evicted, key, oldValue, newValue);

                //当true时，表示当前元素被排除了，非false时则表示这个元素是被remove或put的时候清除

            }
        };
    }

    public ExecutorService getExecutor() {
        if(executor == null) {
            synchronized (ExecutorService.class) {
                // The null check is repeated inside the lock so that two callers racing past the
                // first check still create only one pool.
                if(executor == null) {
                    // The pool has four threads per core, with at least two cores counted: one
                    // core gives 8 threads and four cores give 16.
                    int cores = Runtime.getRuntime().availableProcessors();
                    if(cores < 2) {
                        cores = 2;
                    }
                    executor = Executors.newFixedThreadPool(cores * 4);
                }
            }
        }
        return executor;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        // Stores only when the key is absent and the bitmap is non-null, so the first bitmap kept
        // for a key stays until it is evicted and a null result is never cached.
        if(getBitmap(key) == null && null != bitmap) {
            memoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmap(String key) {
        return memoryCache.get(key);
    }

    /**
     * Precondition: the view's tag must be a non-null String URL, because it is read and stripped
     * immediately. On a cache or file hit the bitmap is set at once; otherwise the view keeps
     * whatever state the caller gave it until the download completes.
     */
    public void loadImage(final ImageView imageView, ImageLoadCallback callback, final int imageWidth, final int imageHeight) {
        final String tag = (String) imageView.getTag();

        final String imageUrl = tag.replaceAll("[^\\w]", "");
        Bitmap bitmap = loadCachedBitmap(imageUrl);
        if(bitmap != null) {
            if(!bitmap.isRecycled()) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
            }
        }
        else {
            // The Handler binds to the looper of the thread that calls loadImage, so a call from
            // an adapter's getView sets the bitmap on the UI thread.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    final String imagePath = (String) msg.obj;
                    // The view may have been reused for another row during the download; a changed
                    // tag means this result belongs to another URL, so it is discarded.
                    if(!tag.equals(imageView.getTag())) {
                        return;
                    }

                    // The bitmap is read back by key instead of being carried in the message; if
                    // nothing was downloaded or saved, the lookup returns null and the view gets
                    // no bitmap.
                    Bitmap bitmap = loadCachedBitmap(imagePath);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                }
            };

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = downloadBitmap(tag, imageWidth, imageHeight);
                    final String imagePath = tag.replaceAll("[^\\w]", "");
                    // Caching comes before the message so the handler's lookup finds the bitmap,
                    // and the message goes out before the file save so the view does not wait on
                    // disk writes.
                    putBitmap(imagePath, bitmap);
                    Message msg = handler.obtainMessage();
                    msg.obj = imagePath;
                    handler.sendMessage(msg);
                    //save to file
                    try {
                        // A failed save is caught and printed, which leaves the cached and
                        // displayed bitmap unaffected.
                        FileUtil.saveBitmap(imagePath, bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            getExecutor().execute(runnable);
        }

    }




    /**
     * Checks memory first, then a saved file of nonzero length, whose decoded bitmap is added to
     * the cache; returns null when both miss.
     */
    public Bitmap loadCachedBitmap(String imagePath) {
        Bitmap bitmap = null;
        if(getBitmap(imagePath) != null) {
            bitmap = getBitmap(imagePath);
        }
        else if(FileUtil.httpImageExists(imagePath) && FileUtil.fileLength(imagePath) != 0L){
            bitmap = FileUtil.loadBitmap(imagePath);
            putBitmap(imagePath, bitmap);
        }
        return bitmap;
    }

    /**
     * Downloads and decodes the image, scaled down to about the given size.
     */
    private Bitmap downloadBitmap(String urlString, int imageWidth, int imageHeight) {
        InputStream inputStream = null;
        Bitmap bitmap = null;

        try {
            final URL url = new URL(urlString);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            int responseCode = connection.getResponseCode();
            // A response other than 200 leaves the bitmap null, as does any exception.
            if(HttpURLConnection.HTTP_OK == responseCode) {
                inputStream = connection.getInputStream();

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // The URL is requested twice, because the bounds-only pass in getSampleSizeFromUrl
                // consumes its own stream. A result of -1 means that pass threw, so no decode is
                // tried and null is returned.
                int sampleSize = getSampleSizeFromUrl(urlString, imageWidth, imageHeight);
                if(-1 != sampleSize) {
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    options.inPurgeable = true;
                    // RGB_565 takes two bytes per pixel instead of ARGB_8888's four, halving the
                    // cache cost of each bitmap and dropping alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    Logger.log("ImageDownLoader", "real decode ("+options.outWidth+","+options.outHeight+")"+urlString);
                }
                else {
                    Logger.log("ImageDownLoader", "decode exception:"+urlString);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns 1 when the server answers other than 200, and -1 when any exception is thrown,
     * including one raised inside computeSampleSize.
     */
    public int getSampleSizeFromUrl(String imageUrl, int imageWidth, int imageHeight) {
        int inSampleSize = 1;

        InputStream stream = null;
        try {
            final URL url = new URL(imageUrl);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            int responseCode = connection.getResponseCode();
            if(HttpURLConnection.HTTP_OK == responseCode) {
                stream = connection.getInputStream();

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
                // outWidth and outHeight.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);

                inSampleSize = computeSampleSize(options.outWidth, options.outHeight, imageWidth, imageHeight);
                Logger.log("ImageDownLoader", "only decode bound with scale:"+inSampleSize+",("+options.outWidth+","+options.outHeight+")"+imageUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            inSampleSize = -1;
        }
        finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Divides the source size by the target size along the tighter axis, then adds one when the
     * result would still exceed 70% of the target. For 800x600 into 80x60, both ratios are 10, so
     * scale is 10; 600/11 = 54 and 54/60 = 0.9 > 0.7, so the result is 11. Both target sizes must
     * be nonzero, or the integer divisions throw.
     */
    public int computeSampleSize(int width, int height, int imageWidth, int imageHeight) {
        int scale = 1;
        int maxOutHeight = imageHeight;
        float screenScale = (float) height / imageHeight;
        // When the height ratio is larger, the width ratio is used instead, and imageHeight takes
        // imageWidth so the 70% test compares against the width. For 400x600 into 80x60, 10 > 5,
        // so scale is 400/80 = 5; 400/6 = 66 and 66/80 = 0.825, so the result is 6.
        if(screenScale <= (float) width / imageWidth) {
            scale = height / imageHeight;
            maxOutHeight = height / (scale + 1);
        }
        else {
            scale = width / imageWidth;
            maxOutHeight = width / (scale + 1);
            imageHeight = imageWidth;
        }
        // Ratios below 2 end as 1. For 200x100 into 80x60, the scale is 100/60 = 1 and it is never
        // raised, so the image decodes at full size.
        if(scale > 1) {
            if((float)maxOutHeight / imageHeight > 0.7f) {
                scale += 1;
            }
        }
        else {
            scale = 1;
        }

        return scale;
    }



    public synchronized void shutdownExecutor() {
        if(executor != null) {
            // shutdownNow interrupts running downloads and drops queued ones; clearing the field
            // lets getExecutor build a fresh pool.
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized void clearAll() {
        shutdownExecutor();
        clearMemoryCache();
    }

    public void clearMemoryCache() {
        // evictAll reports each entry as evicted through entryRemoved. The logged count is the
        // eviction total from before this clear.
        if(memoryCache != null && memoryCache.size() > 0) {
            int hitCount = memoryCache.evictionCount();
            memoryCache.evictAll();
            Logger.log("ImageDownLoader", "mMemoryCache evictAll:"+hitCount);
        }
    }
}
