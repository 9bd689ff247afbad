package ws.cysano.im.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.model.local_crypto.LocalCrypto;

/**
 * Fills ImageViews with decrypted photos from the photo table. Loading runs on a HandlerThread,
 * and views are updated through a Handler on the thread that created the loader, which therefore
 * needs a Looper. Decoded bitmaps are held only through soft references.
 */
public class FriendPhotoLoader implements Handler.Callback {

    /**
     * Requested image has not been loaded yet.
     */
    private static final int STATE_NOT_FOUND = 0;

    /**
     * Requested image is currently being loaded from DB.
     */
    private static final int STATE_LOADING = 1;

    /**
     * Requested image has been loaded.
     */
    private static final int STATE_LOADED = 2;

    private static final String[] EMPTY_ARGS = new String[0];

    /**
     * Photo id to entry. The state moves from not found to loading to loaded, and back to not
     * found when a bitmap has been collected.
     */
    private final ConcurrentHashMap<Long, CacheEntry> cache;

    /**
     * A map from image view to the photo ID requested for it.
     */
    private final ConcurrentHashMap<ImageView, Long> pendingViews;

    private final Handler handler;
    private PhotoLoadThread loadThread;
    /**
     * Makes repeated scheduleLoad calls before the message is handled post only one request.
     */
    private boolean loadScheduled;
    private boolean paused;

    // The resource ID of the placeholder image.
    private final int placeholderResId;

    private final Context context;

    public FriendPhotoLoader(Context context, int placeholderResId) {
        cache = new ConcurrentHashMap<>();
        pendingViews = new ConcurrentHashMap<>();
        handler = new Handler(this);
        this.placeholderResId = placeholderResId;
        this.context = context;
    }

    /**
     * Photo id 0 means no photo: the placeholder is shown and no load is queued. A new request for
     * a view replaces its earlier pending id.
     */
    public void displayPhoto(ImageView view, long photoId) {
        if (photoId == 0) {
            // No photo is needed
            view.setImageDrawable(context.getResources()
                    .getDrawable(placeholderResId));
            pendingViews.remove(view);
        } else {
            final boolean loaded = applyCachedPhoto(view, photoId);
            if (loaded) {
                pendingViews.remove(view);
            } else {
                pendingViews.put(view, photoId); // remember the requested photo
                if (!paused) {
                    // Send a request to start loading photos
                    scheduleLoad();
                }
            }
        }
    }

    /**
     * Returns true when the view needs no further loading. A loaded entry without a bitmap means
     * no row or no decodable data, so the placeholder stays. A view with a null tag stays pending,
     * and a non-null tag is cast to Long and must match photoId before the bitmap is shown.
     */
    private boolean applyCachedPhoto(ImageView view, long photoId) {
        CacheEntry entry = cache.get(photoId);
        if (entry == null) {
            entry = new CacheEntry();
            cache.put(photoId, entry);
        } else if (entry.state == STATE_LOADED) {
            if (entry.bitmap == null) {
                view.setImageResource(placeholderResId);
                return true;
            }
            final Bitmap bitmap = entry.bitmap.get();
            if (bitmap != null) {
                if (view.getTag() == null) {
                    return false;
                }
                if ((Long) view.getTag() == photoId) {
                    view.setImageBitmap(BitmapUtil.toRoundedBitmap(bitmap, 2000));
                }
                return true;
            } else {
                // The soft reference was cleared by the collector, so the entry falls through to
                // not found and is loaded again.
                entry.bitmap = null;
            }
        }
        view.setImageResource(placeholderResId);
        entry.state = STATE_NOT_FOUND;
        return false;
    }

    private static class CacheEntry {
        int state;
        SoftReference<Bitmap> bitmap;
    }

    /**
     * Stops loading images, kills the image loading thread and clears all
     * pending requests.
     */
    public void release() {
        pause();
        if (loadThread != null) {
            loadThread.quit();
            loadThread = null;
        }
        pendingViews.clear();
        cache.clear();
    }

    /**
     * Temporarily stops loading photos.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    /**
     * Sends a message to this thread to load requested photos.
     */
    private void scheduleLoad() {
        if (!loadScheduled) {
            loadScheduled = true;
            handler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Asks the loader thread to load the requested photos.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;

    /**
     * Sent by the loader thread when it has finished loading.
     */
    private static final int MESSAGE_LOADING_FINISHED = 2;

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {

            case MESSAGE_REQUEST_LOADING: {
                loadScheduled = false;
                if (!paused) {
                    // The load thread is created lazily on the first request and reused after
                    // that.
                    if (loadThread == null) {
                        loadThread = new PhotoLoadThread(context.getContentResolver());
                        loadThread.start();
                    }
                    loadThread.requestLoad();
                }
                return true;
            }

            // Processed to schedule a request to load the uncached photos from
            // the DB
            case MESSAGE_LOADING_FINISHED: {
                // Checks the pending views against the fresh cache. Any still unresolved trigger
                // another round through loadPendingPhotos.
                if (!paused) {
                    loadPendingPhotos();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Iterates through all requested images and attempts to retrieve them from the cache.
     * Requests loading of all uncached images.
     */
    private void loadPendingPhotos() {
        // The ConcurrentHashMap iterator allows remove and does not throw while the load thread
        // reads the map.
        Iterator<ImageView> iterator = pendingViews.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            long photoId = pendingViews.get(view);
            final boolean loaded = applyCachedPhoto(view, photoId);
            if (loaded) {
                iterator.remove();
            }
        }

        // Issue a request for photos that aren't in the cache
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    /**
     * The thread that performs loading of photos from the database.
     */
    private class PhotoLoadThread extends HandlerThread implements Handler.Callback {
        private Handler handler;
        private final StringBuilder idsBuilder = new StringBuilder();
        private final ArrayList<Long> pendingIds = new ArrayList<>();
        private final ArrayList<String> pendingIdStrings = new ArrayList<>();
        private LocalCrypto decryptor = new LocalCrypto();

        public PhotoLoadThread(ContentResolver resolver) {
            super("FriendPhotoLoader");
        }

        /**
         * getLooper waits until the thread has started, so this must only be called after start().
         */
        public void requestLoad() {
            if (handler == null) {
                handler = new Handler(getLooper(), this);
            }
            handler.sendEmptyMessage(0);
        }

        /**
         * Processes photo loading requests on a background thread
         */
        @Override
        public boolean handleMessage(Message msg) {
            loadFromDatabase();
            FriendPhotoLoader.this.handler.sendEmptyMessage(MESSAGE_LOADING_FINISHED);
            return true;
        }

        private void loadFromDatabase() {

            collectPendingIds(pendingIds, pendingIdStrings);

            final int count = pendingIds.size();
            if (count == 0) {
                return;
            }

            idsBuilder.setLength(0);
            // Builds one placeholder per id, e.g. 3 ids give "id IN(?,?,?)". The ids themselves go
            // in as bind arguments.
            idsBuilder.append("id IN(");
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    idsBuilder.append(',');
                }
                idsBuilder.append('?');
            }
            idsBuilder.append(')');

            Cursor cursor = null;
            try {
                    String[] projection = new String[] { "id", "data", "authorityId" };
                    cursor = PhotoTableOperation.queryPhotos(projection, idsBuilder.toString(), pendingIdStrings.toArray(EMPTY_ARGS), context);

                if (cursor != null) {
                    int idColumn = cursor.getColumnIndex("id");
                    int imageColumn = cursor.getColumnIndex("data");
                    int authorityColumn = cursor.getColumnIndex("authorityId");
                    while(cursor.moveToNext()) {
                        Long id = cursor.getLong(idColumn);
                        byte[] encrypted_photo_data = cursor.getBlob(imageColumn);
                        int authority = cursor.getInt(authorityColumn);

                        byte[] photo_data = decryptor.decrypt(encrypted_photo_data, authority);
                        cachePhoto(id, photo_data);
                        // id is a Long, so this removes by value. A primitive long would select
                        // remove(int index) instead.
                        pendingIds.remove(id);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Ids without a row in the table are cached as loaded without a bitmap
            int remaining = pendingIds.size();
            for(int i = 0; i < remaining; i++) {
                cachePhoto(pendingIds.get(i), null);
            }
        }

    }

    /**
     * While paused the result is dropped and no entry is stored. An OutOfMemoryError leaves a
     * loaded entry with no bitmap, which then shows the placeholder.
     */
    private void cachePhoto(long id, byte[] photo_data) {
        if (!paused) {
            // Put the bitmap in cache
            CacheEntry entry = new CacheEntry();
            entry.state = STATE_LOADED;
            if (photo_data != null) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(photo_data, 0 , photo_data.length, null);
                    if (bitmap != null) {
                        entry.bitmap = new SoftReference<>(bitmap);
                    }
                } catch (OutOfMemoryError oe) {
                    // Do nothing
                }
            }
            cache.put(id, entry);
        }
    }

    /**
     * Populates an array of photo IDs that need to be loaded.
     */
    private void collectPendingIds(ArrayList<Long> pendingIds, ArrayList<String> pendingIdStrings) {
        // Only not-found entries are queued, and each is marked loading at once. An id shown in
        // several views is therefore queried once, and ids already in flight are not queued again.
        pendingIds.clear();
        pendingIdStrings.clear();
        for (Long id : pendingViews.values()) {
            CacheEntry entry = cache.get(id);

            // Check if the photo is not already being retrieved from the database
            if (entry != null && entry.state == STATE_NOT_FOUND) {
                // Make sure we don't start loading the same image again.
                entry.state = STATE_LOADING;
                pendingIds.add(id);
                pendingIdStrings.add(id.toString());
            }
        }
    }

}
