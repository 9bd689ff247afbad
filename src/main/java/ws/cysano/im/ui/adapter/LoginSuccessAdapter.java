/*
 * Binds UsageStats records to rows of login_success_list_item. Each row shows the device id, the
 * message count, the call time with its unit label, the photo count, a thumbnail loaded from
 * accountName, and a location icon. Rows are recycled through a LoginSuccessHolder tag. Thumbnails
 * are decoded once per path and cached for the adapter's life at a fixed 100 × 100 size. setItems
 * can swap the backing list, and clear() empties whichever list is current.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class LoginSuccessAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list object; setItems can replace it.
     */
    private ArrayList<UsageStats> items;
    private HashMap<String, Bitmap> bitmapCache;
    private View.OnClickListener clickListener;
    private String region;
    private KexinApp app;

    public LoginSuccessAdapter(final ArrayList<UsageStats> items,
            final Context context, View.OnClickListener clickListener,
            String region, KexinApp app) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        bitmapCache = new HashMap<String, Bitmap>();
        this.clickListener = clickListener;
        this.region = region;
        this.app = app;
    }

    /**
     * Swaps the list reference without notifying, so the caller must call notifyDataSetChanged()
     * before the new rows appear.
     */
    public void setItems(ArrayList<UsageStats> items) {
        this.items = items;
    }

    /**
     * Empties the list passed most recently, which the caller may still hold, then redraws.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the UsageStats entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LoginSuccessHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.login_success_list_item,
                    null);
            holder = new LoginSuccessHolder();
            holder.headImage = (ImageView) convertView
                    .findViewById(R.id.login_success_list_item_head_imageview);
            holder.rightImage = (ImageView) convertView
                    .findViewById(R.id.login_success_list_item_right_imageview);
            holder.dateText = (TextView) convertView
                    .findViewById(R.id.login_success_list_item_middle_date_textview);
            holder.phoneCallText = (TextView) convertView
                    .findViewById(R.id.login_success_list_item_middle_phonecall_value_textview);
            holder.messageSentText = (TextView) convertView
                    .findViewById(R.id.login_success_list_item_middle_messagesent_value_textview);
            holder.photoSentText = (TextView) convertView
                    .findViewById(R.id.login_success_list_item_middle_photosent_value_textview);
            convertView.setTag(holder);
        } else {
            holder = (LoginSuccessHolder) convertView.getTag();
        }

        // The entry is fetched once and reused for every field below.
        UsageStats stats = items.get(position);
        holder.dateText.setText(stats.deviceId);
        // Appending "" turns the count into a String, because setText with a bare int would be
        // read as a string resource id.
        holder.messageSentText.setText(stats.messageSendNum + "");
        // For example, a phoneCallTime of 12 shows as "12 " followed by the localized call-time
        // label.
        holder.phoneCallText.setText(stats.phoneCallTime
                + " "
                + context
                        .getString(R.string.login_success_log_item_phone_call_time));
        holder.photoSentText.setText(stats.photoSendNum + "");
        
        Logger.log("LoginSuccessAdapter", stats.deviceId + "-------" + stats.accountName);

        if (!StringUtil.isEmpty(stats.accountName)) {
            // The tag carries accountName so the shared click listener knows which image was
            // tapped.
            holder.headImage.setOnClickListener(clickListener);
            holder.headImage.setTag(stats.accountName);
            // accountName is treated as a file path here; a value that is not an existing file
            // shows the default photo.
            loadThumbnail(holder.headImage, stats.accountName);
        } else {
            // Clears the listener, clickable flag and tag that a recycled row may still carry from
            // another entry.
            holder.headImage.setOnClickListener(null);
            holder.headImage.setClickable(false);
            holder.headImage.setTag(null);
            holder.headImage.setImageResource(R.drawable.more_logs_photo);
        }

        // location must be non-null. An exact (0, 0) hides the icon; otherwise isChinaRegion()
        // decides.
        if (stats.location.getLatitude() == 0
                && stats.location.getLongitude() == 0) {
            holder.rightImage.setVisibility(View.GONE);
        } else {
            if (isChinaRegion()) {
                holder.rightImage.setVisibility(View.VISIBLE);
            } else {
                holder.rightImage.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * True for region "CN" or when the app reports the maps library.
     */
    private boolean isChinaRegion() {
        if ("CN".equals(region) || app.hasMapsLibrary) {
            return true;
        }
        return false;
    }

    class LoginSuccessHolder {
        public ImageView headImage;
        public ImageView rightImage;
        public TextView dateText;
        public TextView phoneCallText;
        public TextView messageSentText;
        public TextView photoSentText;
    }

    /**
     * Cache lookup first. On a miss with a regular file, it decodes subsampled, scales to 100 ×
     * 100, and caches the result, even a null one, which later lookups treat as a miss. Missing or
     * recycled bitmaps fall back to the placeholder.
     */
    private void loadThumbnail(ImageView imageView, String path) {
        Bitmap bitmap = null;
        bitmap = bitmapCache.get(path);
        if (bitmap == null && !StringUtil.isEmpty(path)) {
            File file = new File(path);
            if (file.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Subsampling at decode time limits memory before the final scale.
                options.inSampleSize = 3;
                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) {
                    bitmap = BitmapUtils.scaleBitmap(bitmap, 100.0, 100.0);
                }
                bitmapCache.put(path, bitmap);
            }
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.more_logs_photo);
        }
    }
}
