/*
 * Backs one page of the sticker grid. Each position maps to a sticker name, and the MD5 of that
 * name is both the file name under the sticker directory's AaP folder and the cache key used by
 * the shared StickerPhotoLoader. getView reuses item views through a holder, checks that the file
 * exists, and hands the image view to the loader, which decodes in the background and fills the
 * view later.
 */
package ws.cysano.im.ui.chat.sticker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.media.FileUtil;
import ws.cysano.privatecall.R;

public class StickerGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private StickerPhotoLoader loader;
    private List<String> stickers;

    /**
     * The name list is kept by reference, so getItem and getCount read the caller's list as it is
     * at call time.
     */
    public StickerGridAdapter(List<String> stickerGroups, StickerPhotoLoader photoLoader, Context context) {
        inflater = LayoutInflater.from(context);
        this.stickers = stickerGroups;
        this.loader = photoLoader;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // The position doubles as the id, since the names carry no other identifier.
        return arg0;
    }

    /**
     * Used only for the existence check; md5 is called statically.
     */
    FileUtil fileUtil = new FileUtil();
    @Override
    public View getView(int arg0, View convertView, ViewGroup arg2) {
        ViewHolder holder = null;
        String stickerName = stickers.get(arg0);
        Log.i("cysano", "position = " + arg0 + " name=" + stickerName);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.chat_clip_sticker_item, null);
            holder.image = (ImageView) convertView.findViewById(R.id.sticker_item_face);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The loader looks for exactly this digest as a file in the same directory, so the path
        // built here and the path in StickerPhotoLoader.loadPending must stay in step.
        String picMd5 = FileUtil.md5(stickerName);
        String filePath = StoragePaths.chatStickerDir + "AaP" + File.separator + picMd5;
        boolean isE = fileUtil.exists(filePath);
        // A load is requested, and the tag set, only when the file exists; otherwise the view shows
        // the placeholder and any pending load for it is dropped.
        if (isE) {
            loader.displayImage(holder.image, picMd5);
            holder.image.setTag(stickerName);
        } else {
            loader.displayImage(holder.image, null);
            holder.image.setTag(null);
        }
        return convertView;
    }

    class ViewHolder {
        public ImageView image;
    }

}
