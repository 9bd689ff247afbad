package ws.cysano.im.ui.view.HorizontalListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.localpic.LocalPicBean;
import ws.cysano.privatecall.R;

/**
 * Thumbnails of gallery photos for a HorizontalListView. A tap on a photo selects it or drops it
 * from the selection, at most MAX_SELECTED photos; each change sends message 1 with the selected
 * count in arg1 to the update handler.
 */
public class PhotoAdapter extends BaseAdapter {

    private static final int MAX_SELECTED = 5;
    private static final int THUMBNAIL_SIZE = 200;

    public int selectedCount = 0;

    private LayoutInflater inflater;
    private List<LocalPicBean> photos = new ArrayList<LocalPicBean>();
    private ArrayList<String> selectedPhotos = new ArrayList<String>();
    private int itemLayout = R.layout.view_sms_select_pic_item;
    private Handler updateHandler;

    public PhotoAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setUpdateHandler(Handler updateHandler) {
        this.updateHandler = updateHandler;
    }

    public void setPhotos(List<LocalPicBean> photos) {
        this.photos = photos;
    }

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    /**
     * Paths of the selected photos, in the order they were picked.
     */
    public ArrayList<String> getSelectedPhotos() {
        return selectedPhotos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, parent, false);
        }
        final String path = photos.get(position).getImgPath();
        ImageView photoView = (ImageView) convertView.findViewById(R.id.sms_select_pic_item_photo);
        final ImageView checkView = (ImageView) convertView.findViewById(R.id.sms_select_pic_item_check);

        photoView.setImageBitmap(decodeThumbnail(path));
        checkView.setVisibility(selectedPhotos.contains(path) ? View.VISIBLE : View.INVISIBLE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPhotos.contains(path)) {
                    selectedPhotos.remove(path);
                } else if (selectedPhotos.size() < MAX_SELECTED) {
                    selectedPhotos.add(path);
                } else {
                    return;
                }
                selectedCount = selectedPhotos.size();
                checkView.setVisibility(selectedPhotos.contains(path) ? View.VISIBLE : View.INVISIBLE);
                if (updateHandler != null) {
                    Message msg = updateHandler.obtainMessage(1);
                    msg.arg1 = selectedCount;
                    updateHandler.sendMessage(msg);
                }
            }
        });
        return convertView;
    }

    /**
     * Decodes the photo scaled down by a power of two to about THUMBNAIL_SIZE pixels; null when
     * the file cannot be read.
     */
    private Bitmap decodeThumbnail(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE
                && options.outHeight / (sampleSize * 2) >= THUMBNAIL_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
