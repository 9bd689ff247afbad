/*
 * Loads thumbnails for ImageViews on a background worker thread and keeps decoded bitmaps in a
 * static map, keyed by file path, that holds them through soft references. load() checks that map
 * first; on a miss it shows a placeholder, records the view in pendingViews and posts a request to
 * the loader's own handler. That handler starts the worker lazily and sends it a message. The
 * worker decodes each NEEDED entry (plain images through a JPEG copy under the thumbnails
 * directory, hidden or received files through LocalCrypto) and marks it LOADED. It then posts
 * back, and processPendingViews retries the map for every waiting view and asks for another pass
 * while any remain.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * 管理缩略图
 *
 */
public class ThumbnailLoader implements Handler.Callback {

	/**
	 * Message codes for the loader's own handler: the first asks the worker to run a pass, the
	 * second makes the loader re-check waiting views once a pass ends.
	 */
	private static final int MESSAGE_REQUEST_EXTRACTING = 1;
	private static final int MESSAGE_PROCESS_RESPONSES = 2;

	/**
	 * Created by handleMessage on the first extraction request and reused for every later pass.
	 */
	ExtractorThread extractor;
	private Context context;

	private boolean extracting;

	/**
	 * True from posting MESSAGE_REQUEST_EXTRACTING until it is handled, so a burst of cache misses
	 * posts only one request message.
	 */
	private boolean extractionPending = false;

	/**
	 * Built with the no-argument Handler constructor, so its messages run on the looper of the
	 * thread that constructed this loader.
	 */
	final Handler handler = new Handler(this);
	
	/**
	 * Static, so every loader instance shares the same entries; a concurrent map because the
	 * worker thread writes entries while load reads them.
	 */
	private static final ConcurrentHashMap<String, CacheEntry> sCache =
			new ConcurrentHashMap<String, CacheEntry>();

	/**
	 * One request per view: a later load for the same view replaces its earlier path, so a reused
	 * view only waits for its latest image.
	 */
	private final ConcurrentHashMap<ImageView, LoadRequest> pendingViews =
			new ConcurrentHashMap<ImageView, LoadRequest>();

	public ThumbnailLoader(Context context) {
		this.context = context;
	}

	/**
	 * Returns true when the view was settled from the cache (bitmap, or placeholder for a finished
	 * empty result); false means the placeholder is showing and the view is queued.
	 */
	public boolean load(ImageView view, String path, String name, String type, int placeholder) {
		boolean iconReady = loadFromCache(view, path, name);
		if (iconReady) {
			pendingViews.remove(view);
		} else {
			pendingViews.put(view, new LoadRequest(path, name, type));
			if (!extracting) {
				requestExtraction();
			}
		}
		return iconReady;
	}

	private void showPlaceholder(ImageView view, String name) {
		view.setImageResource(R.drawable.moren);
	}

	/**
	 * No entry or NEEDED shows the placeholder and marks the entry NEEDED. LOADED with no
	 * bitmap counts as done with the placeholder. LOADED whose soft reference was cleared goes
	 * back to NEEDED.
	 */
	private boolean loadFromCache(ImageView view, String path, String name) {
		CacheEntry cacheEntry = sCache.get(path);
		if (cacheEntry == null) {
			cacheEntry = CacheEntry.create(name);
			if (cacheEntry == null) return false;
			sCache.put(path, cacheEntry);
		} else if (cacheEntry.state == CacheEntry.LOADED) {
			if (cacheEntry.isEmpty()) {
				showPlaceholder(view, name);
				return true;
			}
			if (cacheEntry.applyTo(view)) {
				System.out.println("**************通过缓存加载图片***********");
				return true;
			}
			// The soft reference was cleared by the garbage collector, so the entry falls through
			// to NEEDED and the worker decodes the file again.
			cacheEntry.setBitmap(null);
		}
		showPlaceholder(view, name);
		// Every entry not served above ends here, including one still LOADING, and is set to
		// NEEDED so the next worker pass picks it up.
		cacheEntry.state = CacheEntry.NEEDED;
		return false;
	}

	private void requestExtraction() {
		System.out.println("requestExtracting***********");
		if (!extractionPending) {
			extractionPending = true;
			handler.sendEmptyMessage(MESSAGE_REQUEST_EXTRACTING);
			System.out.println("requestExtracting***********sendEmptyMessage");
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MESSAGE_REQUEST_EXTRACTING:
				System.out.println("handleMessage***********MESSAGE_REQUEST_EXTRACTING");
				// Cleared before the worker starts, so a miss that arrives during the pass can
				// post a fresh request.
				extractionPending = false;
				// The thread must be started before startExtraction, because getLooper on a
				// HandlerThread returns its looper only once the thread is running.
				if (extractor == null) {
					extractor = new ExtractorThread();
					extractor.start();
				}
				extractor.startExtraction();
				return true;
			case MESSAGE_PROCESS_RESPONSES:
				if (!extracting) {
					processPendingViews();
				}
				return true;
		}
		return false;
	}

	/**
	 * Views whose entry is now LOADED are settled and leave the map. Any still waiting start
	 * another worker pass.
	 */
	private void processPendingViews() {
		// Example: three views wait and two paths were decoded; those two views are removed, and
		// the third keeps the loop going through another request.
		Iterator<ImageView> iterator = pendingViews.keySet().iterator();
		while (iterator.hasNext()) {
			ImageView view = iterator.next();
			LoadRequest request = pendingViews.get(view);
			if (loadFromCache(view, request.path, request.name)) {
				iterator.remove();
			}
		}
		if (!pendingViews.isEmpty()) {
			System.out.println("processExtractThumbnails4***********");
			requestExtraction();
		}
	}

	/**
	 * Worker HandlerThread whose own handler runs one pass over all pending requests per message;
	 * the three long fields only accumulate timings for the log lines.
	 */
	private class ExtractorThread extends HandlerThread implements Handler.Callback  {
		private Handler handler;
		long startTime  = 0;
		long ramTime = 0;
		long sdTime = 0;

		public ExtractorThread() {
			super("FileIconLoader");
		}


		/**
		 * The handler is made on first use so it binds to this thread's looper, which exists only
		 * after start().
		 */
		public void startExtraction() {
			if (handler == null) {
				handler = new Handler(getLooper(), this);
			}
			System.out.println("mExtractorHandler2");

			handler.sendEmptyMessage(0);
		}
		/**
		 * Rounds the raw factor up to a power of two when it is at most 8, otherwise up to a
		 * multiple of 8: 3 gives 4, 5 gives 8, 13 gives 16.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
			int initialSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
			int roundedSize;
			if (initialSize <= 8) {
				roundedSize = 1;
				while (roundedSize < initialSize) {
					roundedSize <<= 1;
				}
			} else {
				roundedSize = (initialSize + 7) / 8 * 8;
			}
			return roundedSize;
		}
		/**
		 * lowerBound is the smallest factor that keeps width*height within maxNumOfPixels; with
		 * minSideLength -1, as called here, it is the result. Example: 3000x2000 with 8100 pixels
		 * gives ceil(sqrt(740.7)) = 28, rounded to 32 by calculateInSampleSize.
		 */
		public int computeSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
			double w = options.outWidth;
			double h = options.outHeight;
			int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
			int upperBound = (minSideLength == -1) ? 90 : (int) Math.min(Math.floor(w / minSideLength),
					Math.floor(h / minSideLength));
			if (upperBound < lowerBound) {
				return lowerBound;
			}
			if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
				return 1;
			} else if (minSideLength == -1) {
				return lowerBound;
			} else {
				return upperBound;
			}
		}
		@Override
		public boolean handleMessage(Message msg) {
			// Iterates the live values of pendingViews, so requests added during the pass may or
			// may not be seen.
			Iterator<LoadRequest> iterator = pendingViews.values().iterator();
			System.out.println("开始时间："+System.currentTimeMillis());
			while (iterator.hasNext()) {
				LoadRequest request = iterator.next();
				CacheEntry cacheEntry = sCache.get(request.path);
				// Several views can share one path; the first request moves the entry past NEEDED,
				// so the same file is decoded only once per pass.
				if (cacheEntry != null && cacheEntry.state == CacheEntry.NEEDED) {
					cacheEntry.state = CacheEntry.LOADING;
					Bitmap bitmap = null;
					if (request.name != null) {
						if(request.type.equals("visible")){
							try {
								// Drops the extension and the "/mnt/sdcard/" prefix, then appends
								// the rest to thumbnailsDir; "/mnt/sdcard/DCIM/a.jpg" becomes
								// thumbnailsDir + "DCIM/a". A path with no dot throws here, which
								// the catch below absorbs.
								String thumbnailPath = request.path.substring(0,request.path.lastIndexOf("."));
								String pathTemp = thumbnailPath.replace("/mnt/sdcard/", "");
								String sdThumbnailPath = StoragePaths.thumbnailsDir + pathTemp;
								File sdFile = new File(sdThumbnailPath);
								Bitmap bitmap2;
								// A stored copy is decoded at full size with no sampling.
								if(sdFile.exists()){
									Logger.info("本应用文件夹下获取图片：",sdThumbnailPath);
									startTime = System.currentTimeMillis();
									FileInputStream bbIn = new FileInputStream(sdFile);
									Bitmap bb;
									try {
										bb = BitmapFactory.decodeStream(bbIn);
									} finally {
										bbIn.close();
									}
									ramTime = ramTime + (System.currentTimeMillis()-startTime);
									FileInputStream fis = null;
									try {
										fis = new FileInputStream(sdFile);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
									byte[] buff = new byte[(int)sdFile.length()];
									try {
										fis.read(buff);
									} finally {
										fis.close();
									}
									startTime = System.currentTimeMillis();
									bitmap2 = BitmapFactory.decodeByteArray(buff, 0, buff.length);
									sdTime = sdTime + (System.currentTimeMillis() - startTime);
								}else{
									// The first decode only fills outWidth and outHeight; the
									// second reads pixels at the computed sample size.
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									File file = new File(request.path);
									FileInputStream boundsIn = new FileInputStream(file);
									Bitmap bb;
									try {
										bb = BitmapFactory.decodeStream(boundsIn,null, options);
									} finally {
										boundsIn.close();
									}
									options.inJustDecodeBounds = false;
									// Targets about 90x90 = 8100 pixels; minSideLength -1 leaves
									// only the pixel limit in force.
									int be = calculateInSampleSize(options,-1, 90 * 90);
									options.inSampleSize = be;
									FileInputStream decodeIn = new FileInputStream(file);
									try {
										bitmap2 = BitmapFactory.decodeStream(decodeIn, null, options);
									} finally {
										decodeIn.close();
									}

									//存储缩略图
									String sFilePath = sdThumbnailPath.substring(0,sdThumbnailPath.lastIndexOf("/"));
									File destDir = new File(sFilePath);
									if(!destDir.isDirectory()){
										new File(sFilePath).mkdirs();
									}
									File desFile = new File(sdThumbnailPath);
									desFile.createNewFile();
									FileOutputStream fos = new FileOutputStream(desFile);
									BufferedOutputStream bos = new BufferedOutputStream(fos, 16384);
									bitmap2.compress(Bitmap.CompressFormat.JPEG, 70, bos);
									bos.flush();
									bos.close();
									fos.close();
								}
								bitmap = bitmap2;
								cacheEntry.setBitmap(bitmap);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}else if(request.type.equals("hidden") || request.type.equals("receive")) {
							File file = new File(request.path);
							if(file.exists()){
								LocalCrypto localCrypto = new LocalCrypto();
								// Hidden and received files are decrypted for the current user; a
								// missing file stores no bitmap.
								bitmap = localCrypto.decryptBitmap(request.path, 0, 0,AppDataManager.peekInstance().getCurrentUserId());

							}else{
								Logger.info("hidden缩略图不存在",request.path);
							}
							cacheEntry.setBitmap(bitmap);
						}
					}
					// Processed entries end LOADED even when nothing was decoded, so loadFromCache
					// settles their views with the placeholder instead of queuing them again.
					cacheEntry.state = CacheEntry.LOADED;
					sCache.put(request.path,cacheEntry);
				}
			}
			System.out.println("SD 时间："+ramTime);
			System.out.println("RAM 时间："+sdTime);
			System.out.println("结束时间："+System.currentTimeMillis());
			// Posts to the outer loader's handler so processPendingViews runs on the loader's
			// thread rather than this worker.
			ThumbnailLoader.this.handler.sendEmptyMessage(MESSAGE_PROCESS_RESPONSES);
			return true;
		}
	}

	private static class LoadRequest {
		public String path;
		public String name;
		public String type;

		public LoadRequest(String path, String name, String type) {
			this.path = path;
			this.name = name;
			this.type = type;
		}
	}

	/**
	 * Each entry moves NEEDED, then LOADING while decoding, then LOADED once a result (possibly
	 * none) is stored.
	 */
	private static abstract class CacheEntry {

		public static final int NEEDED = 0;

		public static final int LOADING = 1;

		public static final int LOADED = 2;

		/**
		 * Returns a new SoftCacheEntry every time; the name is not consulted.
		 */
		public static CacheEntry create(String name) {
		        return new SoftCacheEntry();
		}

		int state;

		public abstract void setBitmap(Object bitmap);

		public abstract boolean isEmpty();

		public abstract boolean applyTo(ImageView view);
	}

	private static class SoftCacheEntry extends CacheEntry {
		/**
		 * A soft reference lets the garbage collector reclaim thumbnails under memory pressure;
		 * loadFromCache notices a cleared reference and requeues the entry.
		 */
		SoftReference<Bitmap> bitmapRef;

		private SoftCacheEntry() {
			super();
		}

		@Override
		public void setBitmap(Object bitmap) {
			// Passing null clears the reference, which makes isEmpty true.
			bitmapRef = bitmap == null ? null : new SoftReference<Bitmap>((Bitmap) bitmap);
		}

		@Override
		public boolean isEmpty() {
			return bitmapRef == null;
		}

		@Override
		public boolean applyTo(ImageView view) {
			// Expects a non-null bitmapRef; loadFromCache calls isEmpty before this.
			if (bitmapRef.get() == null) {
				return false;
			}
			view.setImageBitmap(bitmapRef.get());
			return true;
		}
	}

	
}
