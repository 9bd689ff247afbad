/*
 * Pages through full-size images, either drawable resources (mode 1) or image files decoded from
 * paths. instantiateItem builds one image view per page, adds it to the container and returns it
 * as the page key, so isViewFromObject compares by identity and destroyItem removes that same
 * view. Each view forwards taps to the given item listener with its position.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
 * Component that we use to do lockout gallary.
 */
public class LockoutPagerAdapter extends PagerAdapter {

    private Context context;
    private int[] resourceIds;
    private String[] imagePaths;
    private int itemWidth;
    private int itemHeight;
    /**
     * Any value other than MODE_RESOURCE uses imagePaths.
     */
    private int mode; // mode 1 means resource, otherwise photo file

    public static final int MODE_RESOURCE = 1;

    private AdapterView.OnItemClickListener itemClickListener;

    public LockoutPagerAdapter(int[] resourceIds, String[] imagePaths, Context context, int mode, int itemWidth,
            int itemHeight, AdapterView.OnItemClickListener itemClickListener) {
        this.resourceIds = resourceIds;
        this.imagePaths = imagePaths;
        this.context = context;
        this.mode = mode;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        // In file mode the page count is the number of paths before the first empty one, e.g.
        // {"a","b",""} gives 2; a null or empty array still yields 1 page.
        int count = 1;
        if (mode == MODE_RESOURCE) {
            count = resourceIds.length;
        } else {
            if (imagePaths != null && imagePaths.length > 0) {
                count = indexOfFirstValidPath(imagePaths);
            }
        }

        return count;
    }

    /**
     * Returns the index of the first empty entry, or the full length when none is empty.
     */
    private int indexOfFirstValidPath(String[] paths) {
        for (int i = 0; i < paths.length; i++) {
            if (StringUtil.isEmpty(paths[i])) {
                return i;
            }
        }
        return paths.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Layout size is fixed per adapter from the constructor's item width and height.
        RecyclingImageView imageView = new RecyclingImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Gallery.LayoutParams imgParams = new Gallery.LayoutParams(itemWidth, itemHeight);
        imageView.setLayoutParams(imgParams);

        FileInputStream fis = null;
        try {
            if (mode == MODE_RESOURCE) {
                imageView.setBackgroundResource(resourceIds[position]);
            } else {
                String imagePath = imagePaths[position];

                File orignalFile = new File(imagePath);
                fis = new FileInputStream(orignalFile);
                // available() serves as the byte size of the file for choosing the sample size.
                long fileSize = fis.available();

                // Up to 10 MiB the factor is (bytes / 256000) * 2, clamped to 1..4, e.g. 100000
                // gives 1, 300000 gives 2, 600000 gives 4; above 10 MiB it is one per whole MiB,
                // so 15 MiB gives 15.
                int sampleInt = (int) ((fileSize / (256 * 1000)) * 2);
                sampleInt = (sampleInt < 1) ? 1 : sampleInt; // sampleInt >= 1
                sampleInt = sampleInt > 4 ? 4 : sampleInt;
                if (fileSize > 10 * 1024 * 1024) {
                    sampleInt = (int) (fileSize / (1024 * 1024));
                    sampleInt = sampleInt > 30 ? 30 : sampleInt;
                }

                // Above 20 MiB the factor doubles to two per MiB, capped at 30, e.g. 25 MiB gives
                // 50, then 30.
                if (fileSize > 20 * 1024 * 1024) {
                    sampleInt = (int) ((fileSize / (1024 * 1024)) * 2);
                    sampleInt = sampleInt > 30 ? 30 : sampleInt;
                }

                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                bmpFactoryOptions.inJustDecodeBounds = false;
                // RGB_565 uses two bytes per pixel, halving memory relative to the default
                // ARGB_8888 for large photos.
                bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                bmpFactoryOptions.inSampleSize = sampleInt;
                Bitmap bmp = BitmapFactory.decodeStream(fis, null, bmpFactoryOptions);
                // A file that cannot be decoded falls back to the nophoto drawable.
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.nophoto);
                }
                if (bmp != null) {
                    Logger.log("LockoutImageAdapter", "image path" + imagePaths[position]);

                    Drawable d = new RecyclingBitmapDrawable(null, bmp);
                    imageView.setImageDrawable(d);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released whether decoding succeeded or threw.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // No AdapterView exists here, so parent is passed as null and id as 0; only
                    // the position is meaningful.
                    itemClickListener.onItemClick(null, v, position, 0);
                }
            }
        });

        container.addView(imageView);
        return imageView;
    }
}
