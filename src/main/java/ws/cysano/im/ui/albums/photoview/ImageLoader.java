package ws.cysano.im.ui.albums.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.StringUtil;

/**
 * Loads list icons on a worker thread: the picture file at a path, else the contact photo of an
 * id, else the default resource. Each load waits delay ms first and is dropped when the view was
 * bound to another row meanwhile or cancel() was called, so a fast scroll loads only the rows it
 * stops on. quality is the BitmapFactory sample size of file pictures.
 */
public class ImageLoader {
    private Context context;
    private int quality = 1;
    private int delay = 0;
    private boolean enabled = true;
    private int generation = 0;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setQuality(int quality) {
        this.quality = Math.max(quality, 1);
    }

    public void setDelay(int delay) {
        this.delay = Math.max(delay, 0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Drops every load not yet shown. */
    public void cancel() {
        generation++;
    }

    public void loadImage(final ImageView view, final String path, final long iconId, final int defaultRes,
                          final int position) {
        if (view == null) {
            return;
        }
        final String key = !StringUtil.isEmpty(path) ? path : (iconId > 0 ? "id:" + iconId : null);
        view.setTag(position);
        if (key == null || !enabled) {
            view.setImageResource(defaultRes);
            return;
        }
        Bitmap cached = cache.get(key);
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(defaultRes);
        final int requestGeneration = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (requestGeneration != generation || !Integer.valueOf(position).equals(view.getTag())) {
                    return;
                }
                Bitmap bitmap = null;
                if (!StringUtil.isEmpty(path) && new File(path).exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = quality;
                    bitmap = BitmapFactory.decodeFile(path, options);
                }
                if (bitmap == null && iconId > 0) {
                    bitmap = AvatarImageLoader.decodeAvatar(context, iconId);
                }
                if (bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                final Bitmap result = bitmap;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestGeneration == generation && Integer.valueOf(position).equals(view.getTag())) {
                            view.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }
}
