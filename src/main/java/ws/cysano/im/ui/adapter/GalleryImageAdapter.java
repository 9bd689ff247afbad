package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ws.cysano.im.ui.albums.bitmapfun.RecyclingBitmapDrawable;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Supplies image views for a Gallery, either from drawable resource ids (mode 1) or from image
 * files on disk (any other mode). getCount decides how many items the gallery shows. getView
 * builds a new RecyclingImageView on every call, decoding the file at a sample size derived from
 * its byte count and falling back to the nophoto drawable when decoding yields nothing.
 */
public class GalleryImageAdapter extends BaseAdapter {

	private int[] imageResIds;
	private Context context;
	private String[] imagePaths;
	private int mode;                       // 1: lock out images from resources
	private int itemWidth;
	private int itemHeight;

	public GalleryImageAdapter(final int[] imageResIds, final String[] imagePaths, final Context context, final int mode, 
			final int itemWidth, final int itemHeight){

		this.imageResIds = imageResIds;
		this.context = context;
		this.imagePaths =imagePaths;
		this.mode = mode;

		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
	}

	@Override
	public int getCount() {
		// In file mode the count is the number of leading non-empty paths, e.g. {"a", "b", "",
		// "c"} gives 2. A null or empty path array gives 1.
		int count = 1;
		if(mode == 1){
			count = imageResIds.length;
		}else{
			if(imagePaths != null && imagePaths.length>0){
				count = firstEmptyPathIndex(imagePaths);

			}
		}
		return count;
	}

	/**
	 * Returns the index of the first empty path, or the array length when none is empty; entries
	 * after a gap are never counted.
	 */
	private int firstEmptyPathIndex(String[] paths){
		for (int i = 0; i < paths.length; i++) {
			if(StringUtil.isEmpty(paths[i])){
				return i;
			}
		}
		return paths.length;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call allocates and sizes a fresh view.
		RecyclingImageView imageView = new RecyclingImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
		FileInputStream fis = null;
		try {
			if(mode == 1){
				imageView.setBackgroundResource(imageResIds[position]);
			}else{

				String imagePath = imagePaths[position];
				File file = new File(imagePath);
				fis = new FileInputStream(file);
				int sampleSize = 1;
				long length = fis.available();
				// Example: 600,000 bytes gives 600000/256000 = 2, doubled to 4. 300,000 bytes
				// gives 2. Below 256,000 bytes the result is 0 and is raised to 1, and the value
				// is capped at 4.
				sampleSize = (int)( length / (256 * 1000)) * 2;
				if(sampleSize < 1){
					sampleSize  = 1;
				}
				if( sampleSize > 4){
					sampleSize = 4;
				}
				// Over 10 MiB the sample size becomes the size in whole MiB capped at 30 (15 MiB
				// gives 15). Over 20 MiB it becomes twice that, again capped at 30, so 25 MiB
				// gives 50 and is cut to 30.
				if(length > 1024 * 1024 * 10){// 10M
					sampleSize = (int) (length / (1024 * 1024));
					if (sampleSize > 30){
						sampleSize = 30;
					}
				}

				if(length > 1024 * 1024 * 20){// 20M
					sampleSize = (int) (length / (1024 * 1024)) * 2;
					if (sampleSize > 30){
						sampleSize = 30;
					}
				}

				BitmapFactory.Options ops = new BitmapFactory.Options();
				ops.inJustDecodeBounds = false;
				// RGB_565 stores two bytes per pixel and drops alpha, halving memory compared with
				// ARGB_8888.
				ops.inPreferredConfig = Bitmap.Config.RGB_565;
				ops.inSampleSize= sampleSize;
				Bitmap bm = BitmapFactory.decodeStream(fis, null, ops);
				if(bm == null){
					bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.nophoto);
				}

				if(bm != null){
					Logger.log("LockoutImageAdapter", "image path" + imagePaths[position]);
					RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(null, bm);
					imageView.setImageDrawable(drawable);
				}
			}
		} catch (Throwable e){
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return imageView;
	}
}
