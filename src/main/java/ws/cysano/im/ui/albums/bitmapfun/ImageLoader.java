/*
 * Singleton that decodes bitmaps for ImageViews on one background thread, handles a single task at
 * a time, and sets results on the UI thread with an LruCache keyed by path. loadImage tags the
 * view with its path and serves a cache hit at once. Otherwise it shows the default background and
 * pushes a task. processQueue pops the newest task, sends it to the loader handler and clears
 * ready. The UI handler then takes the oldest loading task, applies the bitmap only if the view's
 * tag still matches, sets ready and calls processQueue again. The type string chooses how the
 * bitmap is decoded or decrypted.
 */
package ws.cysano.im.ui.albums.bitmapfun;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.ui.albums.video.VideoUtils;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

public class ImageLoader {
	/* 
	 * use HandlerThread to load images. 
	 * use Handler to display images
	 * the view's tag holds the requested path so a recycled view does not render the wrong image
	 */

	private Stack<LoadTask> pendingTasks = new Stack<LoadTask>();
	/**
	 * Because ready lets only one task out at a time, this queue holds at most one task, and each
	 * BITMAP_LOADED reply is matched to it.
	 */
	private Queue<LoadTask> loadingTasks = new LinkedList<LoadTask>();
	/**
	 * False while a task is with the loader thread; set back to true only after its reply is
	 * handled on the UI thread.
	 */
	private boolean ready = true;
	private boolean crossFade = false;
	/**
	 * The no-argument Handler binds to the constructing thread's looper, which getInstance
	 * requires to be the main looper.
	 */
	private Handler uiHandler = new Handler() {
		// gets executed in the ui thread
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case BitmapLoadHandler.BITMAP_LOADED:
					LoadTask task = loadingTasks.remove();
					if (task != null && task.view != null && task.view.getTag() != null && task.url != null) {
						if (msg.obj instanceof Bitmap && msg.obj != null) {
							Bitmap bitmap = (Bitmap) msg.obj;
							// A reused view whose tag now holds a different path keeps its newer
							// request, and this stale bitmap is dropped.
							if (task.url.equals((String) task.view.getTag())) {
								// load bitmap to view if the view is not for other image load
								if (bitmap != null && !bitmap.isRecycled()) {
									setImage(task.view, bitmap);
								}
							}
						}
					}
					break;
				}
			}
			// once the image is loaded and set the view, process the next
			ready = true;
			// Runs for every message, including empty results, so a failed load never stalls the
			// queue.
			if (loaderHandler != null) processQueue();
		}
	};

	private Handler loaderHandler;

	public LruCache<String, Bitmap> cache;

	private static ImageLoader instance;

	public static ImageLoader getInstance(final Context context) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("Cannot instantiate outside UI thread.");
		}
		if (instance == null) {
			// Holds the application context, so the singleton keeps no activity alive.
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	// no access allowed to singleton; use getInstance(...) instead.
	private ImageLoader(Context context) {

		// app level cache sized to half of the app's memory class
		int memClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Size is in bytes: half of the memory class in megabytes, so a memory class of 64 gives
		// 33,554,432 bytes (32 MB).
		int cacheSize = 1024 * 1024* memClass / 2;
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return entrySize(key, value);
			}
			protected int entrySize(String key, Bitmap value) {
				// Weighs each entry by its pixel bytes, so a 100x100 ARGB_8888 bitmap counts 400 *
				// 100 = 40,000 bytes.
				final int bitmapSize = value.getRowBytes() * value.getHeight();
				return bitmapSize;
			}
		};
	}

	/**
	 * A null view, a null or empty path, or a negative icon returns without touching the view.
	 */
	public void loadImage(final ImageView view, final String path, final String type, final int defaultIcon) {
		if (view == null 
				|| path == null 
				|| path.length() == 0 
				|| defaultIcon < 0) {
			return;
		}
		// all UI related calls must be in the UI thread.
		// this method should only be called within UI thread.
		view.setTag(path);

		// application level memory cache
		Bitmap bitmap = cache.get(path);
		if(bitmap != null && !bitmap.isRecycled()) {
			setImage(view, bitmap);
		} else {
			// The default icon goes on the background and the image is cleared; setImage later
			// resets the background to 0.
			view.setBackgroundResource(defaultIcon);
			view.setImageDrawable(null);
			if (bitmap != null && bitmap.isRecycled()) {
				cache.remove(path);
			}
			// spawn a new item
			LoadTask task = new LoadTask(view, path, type);
			// A stack, so the newest request (such as a view just scrolled in) loads before older
			// ones.
			pendingTasks.push(task);
			processQueue();
		}
	} 

	private void processQueue() {
		// The loader thread and its handler are created on the first call and kept for the
		// singleton's life.
		if (loaderHandler == null) {
			HandlerThread loaderThread = new HandlerThread("image_loader");
			loaderThread.start();
			loaderHandler = new BitmapLoadHandler(loaderThread.getLooper());
		}
		if (ready && pendingTasks.size() > 0) {
			LoadTask nextTask = pendingTasks.pop();
			// pass the task to the handler for processing
			Message msg = loaderHandler.obtainMessage(
					BitmapLoadHandler.LOAD_BITMAP,
					nextTask);
			loaderHandler.sendMessage(msg);

			ready = false; // wait for previous task be done before executing next
			loadingTasks.add(nextTask);
		}
	}

	class BitmapLoadHandler extends Handler {
		public static final int LOAD_BITMAP = 1;
		public static final int BITMAP_LOADED = 2;
		public static final int QUIT = 3;

		public BitmapLoadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case LOAD_BITMAP:
					// trigger the async loading
					String url = null;
					Bitmap bitmap = null;
					if (msg.obj != null && msg.obj instanceof LoadTask) {
						LoadTask task = (LoadTask) msg.obj;
						url = task.url;
						if (url == null) {
							Logger.error("ImageManager2", "url is null!");
							break;
						}
						bitmap = loadBitmap(task.url, task.type);
						// Stores only when the path is absent, keeping the bitmap already cached.
						if (bitmap != null && cache.get(url) == null) {
							cache.put(url, bitmap);
						} else {
							Logger.error("ImageManager2", "bitmap is null:" + url);

						}
					}
					// notify the ui thread once the async loading completes
					if (uiHandler != null) {
						// The reply is sent even when the bitmap is null, so the UI handler still
						// dequeues the task and resets ready.
						Message imageLoaded = uiHandler.obtainMessage(
								BITMAP_LOADED,
								bitmap);
						uiHandler.sendMessage(imageLoaded);
					}
					break;

				case QUIT:
					// Stops the loader thread's looper; messages sent after this are not
					// processed.
					Looper.myLooper().quit();
					break;
				}
			}
		}

		// method for async loading the bitmap
		private Bitmap loadBitmap(String url,String type) {
			// Each type has its own source; any Throwable is logged and null is returned, so the
			// caller sees a failed load.
			LocalCrypto localCrypto = new LocalCrypto();
			Bitmap bitmap = null;
			try {
				if(type.equals("hidden")){
					// Hidden images first try an encrypted thumbnail under the thumbnails folder
					// and otherwise fall back to BitmapFetcher.
					String thumbImgPath = FileUtil.getThumbnailPath(url.replace("hidden", "hidden/thumbnails"));
					File file = new File(thumbImgPath);
					if(file.exists()){
						bitmap = localCrypto.decryptThumb(thumbImgPath, 0, 0,AppDataManager.peekInstance().getCurrentUserId());
					}else{
						BitmapFetcher bitmapFetcher = BitmapFetcher.getInstance();
						bitmap = bitmapFetcher.getBitmap(url,1);
					}
				}
				if(type.equals("password")){
					bitmap = localCrypto.decryptThumb(url, 0, 0, AppDataManager.peekInstance().getCurrentUserId());
				} else if (type.equals("receive")) {
					bitmap = localCrypto.decryptThumb(url.replace("fcompress","scompress"), 0, 0, AppDataManager.peekInstance().getCurrentUserId());
				} else if (type.equals("visibleVideo")){
					bitmap = VideoUtils.getMiniThumbnail(url);
				} else if(type.equals("visible")){
					bitmap = decodeFile(url);
				}
			} catch(Throwable t) {
				Logger.error("ImageManager2", t.getMessage());
			}
			return bitmap;
		}
	}


	private Bitmap decodeFile(String path) {
		File f = new File(path);
		if(f.exists()){
			FileInputStream fileInputStream = null;
			try {
				 
				fileInputStream = new FileInputStream(f);
				int sizeLimitInKb = 100;
				int available = fileInputStream.available();
				// Sample size grows with file size: 300,000 bytes gives 300,000/102,400 = 2, times
				// 2 = 4; 50,000 bytes gives 0, raised to 1; 1,000,000 bytes gives 18, capped at
				// 15.
				int sampleSize = Math.max(available/(sizeLimitInKb*1024)*2,1);
				sampleSize=Math.min(sampleSize,15);
				// decode the image with the computed sample size
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sampleSize;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				// RGB_565 uses 2 bytes per pixel, half of ARGB_8888, so more thumbnails fit in the
				// cache.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap b = BitmapFactory.decodeStream(fileInputStream, null, opts);
				// A positive EXIF rotation is applied after decoding so the thumbnail shows
				// upright.
				int orientation = BitmapUtil.readExifRotation(path);
				if (orientation > 0)
				{
					b = BitmapUtils.rotateBitmap(b, orientation);
				}
				return b;

			} catch(Exception e) {
				Logger.error("ImageManager2", e.getMessage());
				return null;
			} finally {
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (IOException e) {
					Logger.error("ImageManager2", e.getMessage());
				}
			}
		}
		else {
			return null;
		}


	}

	/**
	 * Center-crop fills the view; with crossFade the bitmap fades in from transparent over 200 ms.
	 */
	private void setImage(ImageView view, Bitmap bitmap) {
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// use cross-fade effect if enabled
		if (crossFade) {
			TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(bitmap) });
			transition.setCrossFadeEnabled(true);
			transition.startTransition(200);
			view.setImageDrawable(transition);
		} else {
			view.setImageBitmap(bitmap);
		}
		// Removes the default icon that loadImage set as the background.
		view.setBackgroundResource(0);
	}

	/**
	 * Drops cached bitmaps and waiting tasks and forgets the singleton, so the next getInstance
	 * builds a fresh loader with its own cache and thread.
	 */
	public void clearCache() {
		cache.evictAll();
		pendingTasks.clear();
		instance = null;
	}

	// data model used for passing between threads
	class LoadTask {
		ImageView view;
		String url;
		String type;

		LoadTask(ImageView view, String url,String type) {
			this.view = view;
			this.url = url;
			this.type = type;
		}
	}
}
