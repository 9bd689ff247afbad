package ws.cysano.im.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fills ImageViews with the photos of the phone's own (visible) contacts: the photo id is the
 * ContactsContract.Data row that holds the photo, as Contact.photoId. Photos are read on a
 * HandlerThread and set on the thread that created the loader, which therefore needs a Looper.
 * Decoded bitmaps are held through soft references; a view shows the placeholder until its
 * photo is there, and for ids without a photo.
 */
public class AvatarLoader implements Handler.Callback {

    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_LOADING_FINISHED = 2;

    /** Photo id to decoded photo; a null reference means the id has no photo. */
    private final ConcurrentHashMap<Long, SoftReference<Bitmap>> cache = new ConcurrentHashMap<Long, SoftReference<Bitmap>>();
    /** The photo id last asked for each view that still waits for it. */
    private final ConcurrentHashMap<ImageView, Long> pendingViews = new ConcurrentHashMap<ImageView, Long>();

    private final Context context;
    private final int placeholderResId;
    private final Handler handler;
    private LoaderThread loaderThread;
    private boolean loadScheduled;
    private boolean paused;

    public AvatarLoader(Context context, int placeholderResId) {
        this.context = context;
        this.placeholderResId = placeholderResId;
        this.handler = new Handler(this);
    }

    /** Shows the photo for photoId on the view; 0 or less means no photo. */
    public void loadPhoto(ImageView view, long photoId) {
        if (photoId <= 0) {
            view.setImageResource(placeholderResId);
            pendingViews.remove(view);
            return;
        }
        if (applyCached(view, photoId)) {
            pendingViews.remove(view);
            return;
        }
        view.setImageResource(placeholderResId);
        pendingViews.put(view, photoId);
        if (!paused) {
            scheduleLoad();
        }
    }

    /** True when the cache settled the view (photo shown, or known to have none). */
    private boolean applyCached(ImageView view, long photoId) {
        if (!cache.containsKey(photoId)) {
            return false;
        }
        SoftReference<Bitmap> ref = cache.get(photoId);
        if (ref == null || ref == NO_PHOTO) {
            view.setImageResource(placeholderResId);
            return true;
        }
        Bitmap bitmap = ref.get();
        if (bitmap == null) {
            // collected: load it again
            cache.remove(photoId);
            return false;
        }
        view.setImageBitmap(BitmapUtil.toRoundedBitmap(bitmap, 2000));
        return true;
    }

    private static final SoftReference<Bitmap> NO_PHOTO = new SoftReference<Bitmap>(null);

    /** Stops loading until resume; requests made meanwhile wait. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    /** Drops the decoded photos, so the next requests read them again (e.g. after an edit). */
    public void clearCache() {
        cache.clear();
    }

    /** Stops loading, ends the loader thread and forgets every request and photo. */
    public void release() {
        pause();
        if (loaderThread != null) {
            loaderThread.quit();
            loaderThread = null;
        }
        pendingViews.clear();
        cache.clear();
    }

    private void scheduleLoad() {
        if (!loadScheduled) {
            loadScheduled = true;
            handler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING:
                loadScheduled = false;
                if (!paused) {
                    if (loaderThread == null) {
                        loaderThread = new LoaderThread();
                        loaderThread.start();
                    }
                    loaderThread.requestLoad(new ArrayList<Long>(pendingViews.values()));
                }
                return true;
            case MESSAGE_LOADING_FINISHED:
                if (!paused) {
                    for (Map.Entry<ImageView, Long> e : pendingViews.entrySet()) {
                        if (applyCached(e.getKey(), e.getValue())) {
                            pendingViews.remove(e.getKey());
                        }
                    }
                }
                return true;
        }
        return false;
    }

    /** Reads the photo rows from the contacts provider. */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private Handler loaderHandler;

        LoaderThread() {
            super("AvatarLoader");
        }

        void requestLoad(ArrayList<Long> ids) {
            if (loaderHandler == null) {
                loaderHandler = new Handler(getLooper(), this);
            }
            loaderHandler.obtainMessage(0, ids).sendToTarget();
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean handleMessage(Message msg) {
            ArrayList<Long> ids = new ArrayList<Long>();
            for (Long id : (ArrayList<Long>) msg.obj) {
                if (!cache.containsKey(id) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
            if (!ids.isEmpty()) {
                load(ids);
            }
            handler.sendEmptyMessage(MESSAGE_LOADING_FINISHED);
            return true;
        }

        private void load(ArrayList<Long> ids) {
            StringBuilder selection = new StringBuilder(BaseColumns._ID + " IN(");
            String[] args = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                selection.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(ids.get(i));
            }
            selection.append(')');
            String[] projection = {BaseColumns._ID, ContactsContract.CommonDataKinds.Photo.PHOTO};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        projection, selection.toString(), args, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        byte[] data = cursor.getBlob(1);
                        Bitmap bitmap = null;
                        if (data != null) {
                            try {
                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            } catch (OutOfMemoryError e) {
                                Logger.error("AvatarLoader", "out of memory decoding photo " + id);
                            }
                        }
                        cache.put(id, bitmap == null ? NO_PHOTO : new SoftReference<Bitmap>(bitmap));
                        ids.remove(Long.valueOf(id));
                    }
                }
            } catch (Exception e) {
                Logger.error("AvatarLoader", "load: " + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // ids the provider did not return have no photo
            for (Long id : ids) {
                cache.put(id, NO_PHOTO);
            }
        }
    }
}
