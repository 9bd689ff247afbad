/*
 * Loads sticker bitmaps off the main thread and keeps them in a cache of soft references keyed by
 * file name. displayImage either shows a cached bitmap at once, or records the view in
 * pendingViews and queues a request on the main-thread handler. That request lazily starts a
 * StickerLoaderThread, which claims entries in state 0, reads and decrypts each file, decodes it
 * into the cache and posts MESSAGE_PHOTOS_LOADED back. The main thread then retries every pending
 * view from the cache and schedules another round while any remain. pause stops new rounds and new
 * cache writes, and destroy also quits the thread and clears both maps.
 */
package ws.cysano.im.ui.chat.sticker;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;

public class StickerPhotoLoader implements Handler.Callback {

    private static final String[] EMPTY = new String[0];

    private static class CacheEntry {
        SoftReference<Bitmap> bitmap;
        /**
         * State 2 with a null bitmap means decoding failed; the view then shows the placeholder,
         * counts as loaded, and is not retried.
         */
        int state;// 0是没读到内存缓存中，1是在loadThread中，2是读到内存缓存中
    }

    /**
     * The main thread and the loader thread both read and write this map, hence the concurrent
     * map.
     */
    private final ConcurrentHashMap<String, CacheEntry> cacheMap = new ConcurrentHashMap<String, CacheEntry>();

    /**
     * Holds only the latest name requested for each view, so a recycled grid cell is filled with
     * its newest sticker and not an older one.
     */
    private final ConcurrentHashMap<ImageView, String> pendingViews = new ConcurrentHashMap<ImageView, String>();

    @SuppressWarnings("unused")
    private final String[] projection = new String[] { "_id", "data15" };

    /**
     * Uses the looper of the thread that constructs the loader, so the loader must be built on a
     * thread with a looper, normally the main thread.
     */
    private final Handler handler = new Handler(this);

    private static final int MESSAGE_REQUEST_LOADING = 1;

    private static final int MESSAGE_PHOTOS_LOADED = 2;

    // 用于显示默认图片
    private final int placeholderResId;

    private final Context context;

    private boolean paused;

    /**
     * Folds many requests into one queued MESSAGE_REQUEST_LOADING until that message is handled.
     */
    private boolean loadScheduled;

    private StickerLoaderThread loaderThread;

    public StickerPhotoLoader(Context context, int placeholderDrawableId) {
        this.placeholderResId = placeholderDrawableId;
        this.context = context;
    }

    /**
     * A null or empty name shows the placeholder and cancels any load still pending for the view.
     * This is how the adapter shows a sticker whose file is missing.
     */
    public void displayImage(ImageView view, String fileName) {
        if (null == fileName || "".equals(fileName)) {
            view.setImageResource(placeholderResId);
            pendingViews.remove(view);
        } else {
            boolean loaded = tryLoadFromCache(view, fileName);
            if (loaded) {// 从缓存中读到了
                pendingViews.remove(view);
            } else {
                pendingViews.put(view, fileName);
                if (!paused) {
                    scheduleLoad();
                }
            }
        }
    }

    /**
     * Returns true only when the entry is in state 2 and either has a live bitmap or failed to
     * decode. In every other case it shows the placeholder and sets the state to 0 so that the
     * next collectPending pass claims the name. A bitmap that the garbage collector has reclaimed
     * drops its reference, so the file is read again.
     */
    private boolean tryLoadFromCache(ImageView view, String fileName) {
        CacheEntry entry = cacheMap.get(fileName);
        if (null == entry) {
            entry = new CacheEntry();
            cacheMap.put(fileName, entry);
        } else if (entry.state == 2) {
            if (null == entry.bitmap) {
                view.setImageResource(placeholderResId);
                return true;
            } else {
                Bitmap bitmap = entry.bitmap.get();
                if (null != bitmap) {
                    view.setImageBitmap(bitmap);
                    return true;
                } else {
                    entry.bitmap = null;
                }
            }
        }
        view.setImageResource(placeholderResId);
        entry.state = 0;
        return false;
    }

    /**
     * pause runs first, so a load still in progress on the worker thread no longer writes into the
     * cache it is about to clear.
     */
    public void destroy() {
        pause();

        if (loaderThread != null) {
            loaderThread.quit();
            loaderThread = null;
        }
        pendingViews.clear();
        cacheMap.clear();
    }

    public void pause() {
        paused = true;
    }

    private void scheduleLoad() {
        if (!loadScheduled) {
            loadScheduled = true;
            handler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * The loadScheduled flag is cleared before the request is forwarded, so a request made during
     * the load can queue the next round. The worker thread is created on the first request only.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
        case MESSAGE_REQUEST_LOADING:
            loadScheduled = false;
            if (!paused) {
                if (loaderThread == null) {
                    loaderThread = new StickerLoaderThread(context.getContentResolver());
                    loaderThread.start();
                }
                loaderThread.requestLoad();
            }
            break;
        case MESSAGE_PHOTOS_LOADED:
            if (!this.paused) {
                refreshPendingViews();
            }
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    /**
     * Runs on the main thread. Removing through the key-set iterator also removes the mapping from
     * pendingViews. Views that are still unresolved go back into the queue in a new round.
     */
    private void refreshPendingViews() {
        for (Iterator<ImageView> iterator = pendingViews.keySet().iterator(); iterator.hasNext();) {
            ImageView view = iterator.next();
            String fileName = pendingViews.get(view);
            boolean loaded = tryLoadFromCache(view, fileName);
            if (loaded) {
                iterator.remove();
            }
        }
        // 加载其余的图片，该过程是在子线程里面进行的
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    /**
     * Runs on the worker thread. It always stores a new entry in state 2, so an OutOfMemoryError,
     * any other Throwable or a null decode leaves the bitmap null, and the name is recorded as
     * failed and is not tried again. Nothing is stored while paused.
     */
    private void putDecodedBitmap(String key, byte[] rawBytes) {
        if (!paused) {
            CacheEntry entry = new CacheEntry();
            entry.state = 2;
            if (rawBytes != null) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, null);
                    if (bitmap != null) {
                        entry.bitmap = new SoftReference<Bitmap>(bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    // no memory
                } catch (Throwable e) {
                    Logger.logThrowable(e);
                }
            }
            cacheMap.put(key, entry);
        }
    }

    /**
     * Moving an entry from state 0 to 1 claims it once per pass. If two views wait for the same
     * name, only the first adds it, so the file is read once.
     */
    private void collectPending(ArrayList<String> photos, ArrayList<String> keys) {
        photos.clear();
        keys.clear();
        for (Iterator<String> iterator = pendingViews.values().iterator(); iterator.hasNext();) {
            String pic = iterator.next();
            CacheEntry entry = cacheMap.get(pic);
            if (null != entry && entry.state == 0) {
                entry.state = 1;
                photos.add(pic);
                keys.add(pic.toString());
            }
        }
    }

    // 子线程里主要用来加载所有的图片
    private class StickerLoaderThread extends HandlerThread implements Handler.Callback {
        private Handler handler;
        private final StringBuilder builder = new StringBuilder();
        private final ArrayList<String> pendingFileNames = new ArrayList<String>();
        private final ArrayList<String> pendingKeys = new ArrayList<String>();
        private final ContentResolver resolver;

        public StickerLoaderThread(ContentResolver resolver) {
            super("StickerPhotoLoader");
            this.resolver = resolver;
        }

        /**
         * Called from the main thread right after start. getLooper waits until this thread's
         * looper exists, so the handler can be created lazily here.
         */
        public void requestLoad() {
            if (this.handler == null) {
                handler = new Handler(getLooper(), this);
            }
            handler.sendEmptyMessage(0);
        }

        /**
         * The loaded message is posted even when the pass found nothing, so the main thread always
         * re-checks the pending views.
         */
        @Override
        public boolean handleMessage(Message msg) {
            loadPending();
            StickerPhotoLoader.this.handler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }

        private void loadPending() {
            collectPending(pendingFileNames, pendingKeys);
            if (pendingFileNames.size() == 0) {
                return;
            }
            // Each item is the MD5 digest that StickerGridAdapter used to build the path, so the
            // two paths match.
            String stickerDir = StoragePaths.chatStickerDir + "AaP" + File.separator;
            for (String item : pendingFileNames) {
                String realFilePath = stickerDir + item;
                byte[] decodeFile = StickerManager.readDecryptedFile(realFilePath);
                putDecodedBitmap(item, decodeFile);
            }
            pendingFileNames.clear();
        }
    }
}
