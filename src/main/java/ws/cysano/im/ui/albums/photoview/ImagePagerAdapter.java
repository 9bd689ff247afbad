package ws.cysano.im.ui.albums.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * Pages of the photo viewers: each page decrypts its picture on a worker thread, scaled to the
 * screen, and shows it centred. A video page shows the video's thumbnail. Pictures of a hidden
 * album are in title, chat pictures in coverPath (show type 1 takes coverPath first).
 */
public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<AlbumData> data = new ArrayList<AlbumData>();
    private int screenWidth = 480;
    private int screenHeight = 800;
    private int showType = 0;
    private final SparseArray<ImageView> pages = new SparseArray<ImageView>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public ImagePagerAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<AlbumData> data) {
        this.data = data != null ? data : new ArrayList<AlbumData>();
        notifyDataSetChanged();
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after the list changed (a deleted item).
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pages.put(position, imageView);
        load(imageView, position);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView imageView = (ImageView) object;
        container.removeView(imageView);
        if (pages.get(position) == imageView) {
            pages.remove(position);
        }
        recycle(imageView);
    }

    /** Loads the pages again, e.g. once a swipe has settled. */
    public void refreshPages() {
        for (int i = 0; i < pages.size(); i++) {
            load(pages.valueAt(i), pages.keyAt(i));
        }
    }

    /** Called when another page is selected. */
    public void onPageChanged() {
        refreshPages();
    }

    /** Recycles the pictures of the pages still held; call when the viewer closes. */
    public void release() {
        for (int i = 0; i < pages.size(); i++) {
            recycle(pages.valueAt(i));
        }
        pages.clear();
    }

    private void recycle(ImageView imageView) {
        Object tag = imageView.getTag();
        imageView.setImageDrawable(null);
        if (tag instanceof Bitmap && !((Bitmap) tag).isRecycled()) {
            ((Bitmap) tag).recycle();
        }
        imageView.setTag(null);
    }

    private String pathOf(AlbumData item) {
        if (item.order == 1) {
            // the encrypted thumbnail of a video
            return item.thumbnail == null ? null
                    : item.thumbnail.replace("hidden", "hidden/thumbnails").replace("videos", "videothumb");
        }
        if (showType == 1) {
            return !StringUtil.isEmpty(item.coverPath) ? item.coverPath : item.title;
        }
        return !StringUtil.isEmpty(item.title) ? item.title : item.coverPath;
    }

    private void load(final ImageView imageView, final int position) {
        if (position < 0 || position >= data.size() || imageView.getTag() instanceof Bitmap) {
            return;
        }
        final String path = pathOf(data.get(position));
        if (StringUtil.isEmpty(path)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    if (new File(path).exists()) {
                        bitmap = new LocalCrypto().decryptPic(path, screenHeight, screenWidth,
                                AppDataManager.peekInstance().getCurrentUserId());
                        if (bitmap == null) {
                            // a picture that is not encrypted
                            bitmap = BitmapFactory.decodeFile(path);
                        }
                    }
                } catch (Throwable t) {
                    Logger.error("ImagePagerAdapter", "load failed: " + t.getMessage());
                }
                final Bitmap result = bitmap;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            return;
                        }
                        if (pages.get(position) == imageView && !(imageView.getTag() instanceof Bitmap)) {
                            imageView.setImageBitmap(result);
                            imageView.setTag(result);
                        } else {
                            result.recycle();
                        }
                    }
                });
            }
        }.start();
    }
}
