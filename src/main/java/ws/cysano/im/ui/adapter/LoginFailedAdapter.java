/*
 * Binds a list of UpdateEntry records to rows of login_failed_list_item. Each row shows the
 * entry's channel and version text, a password label chosen from the entry's name, a thumbnail
 * decoded from the file path in url, and a location icon. getView reuses rows through a
 * LoginFailedHolder kept as the view's tag, so each branch resets every view property it sets.
 * Thumbnails are decoded once per path and kept in bitmapCache for the adapter's life. Both the
 * thumbnail and the placeholder are sized from one sixth of the screen width, measured once in the
 * constructor.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.model.geo.GeoPoint;
import ws.cysano.im.model.update.UpdateEntry;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class LoginFailedAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * This is the caller's list object, not a copy, so clear() empties the caller's list as well.
     */
    private ArrayList<UpdateEntry> items;
    /**
     * Keyed by file path. A path whose decode failed maps to null, and the next lookup treats null
     * as a miss and decodes the file again.
     */
    private HashMap<String, Bitmap> bitmapCache;
    private View.OnClickListener clickListener;
    /**
     * Screen width in pixels. A sixth of it is the thumbnail edge: for example, 1080 gives 180 px.
     */
    private int screenWidth;
    private String region;
    private KexinApp app;

    public LoginFailedAdapter(final ArrayList<UpdateEntry> items,
            final Context context, View.OnClickListener clickListener,
            String region, KexinApp app) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        bitmapCache = new HashMap<String, Bitmap>();
        this.clickListener = clickListener;
        this.region = region;
        this.app = app;
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
    }

    /**
     * Empties the shared list and asks the attached list view to redraw with no rows.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows zero rows instead of throwing.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the UpdateEntry, so callers must index the list
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LoginFailedHolder holder = null;
        // A new row is inflated and its child views looked up only once; recycled rows get their
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.login_failed_list_item,
                    null);
            holder = new LoginFailedHolder();
            holder.headImage = (ImageView) convertView
                    .findViewById(R.id.login_failed_list_item_head_imageview);
            holder.rightImage = (ImageView) convertView
                    .findViewById(R.id.login_failed_list_item_right_imageview);
            holder.dateText = (TextView) convertView
                    .findViewById(R.id.login_failed_list_item_middle_date_textview);
            holder.passwordValueText = (TextView) convertView
                    .findViewById(R.id.login_failed_list_item_middle_password_value_textview);
            holder.passwordText = (TextView) convertView
                    .findViewById(R.id.login_failed_list_item_middle_password_textview);
            convertView.setTag(holder);
        } else {
            holder = (LoginFailedHolder) convertView.getTag();
        }

        Logger.log("LoginFailedAdapter",
                items.get(position).channel + "-------"
                        + items.get(position).url);

        // Channel text goes into the date view and version text into the password value view.
        holder.dateText.setText(items.get(position).channel);
        holder.passwordValueText.setText(items.get(position).version);
        // Entries named "super" get the master-password label, in one of two wordings depending on
        // whether the super password is active. All other entries get the login-password label.
        if ("super".equals(items.get(position).name)) {
            if (SuperPassword.isSuperPasswordActive()) {
                holder.passwordText.setText(context.getString(R.string.rewrite_Key_5108_master_password)
                                + ": ");
            } else {
                holder.passwordText.setText(context
                        .getString(R.string.Key_5108_master_password) + ": ");
            }
        } else {
            holder.passwordText.setText(context
                    .getString(R.string.Key_5109_login_password) + ": ");
        }

        // With a path, the image becomes tappable and its tag carries the path, so the shared
        // click listener can tell which image was tapped.
        if (!StringUtil.isEmpty(items.get(position).url)) {
            holder.headImage.setOnClickListener(clickListener);
            holder.headImage.setTag(items.get(position).url);
            loadThumbnail(holder.headImage, items.get(position).url);
        } else {
            // A recycled row may still carry the listener and tag of an earlier entry, so both are
            // cleared. setClickable(false) is needed because removing the listener does not undo
            // the clickable flag that setting one turned on.
            holder.headImage.setOnClickListener(null);
            holder.headImage.setClickable(false);
            holder.headImage.setTag(null);
            holder.headImage.setImageResource(R.drawable.more_logs_photo);
            ViewGroup.LayoutParams params = holder.headImage.getLayoutParams();
            // The placeholder is forced to a square one sixth of the screen wide: for example, 720
            // px gives 120 × 120.
            params.height = screenWidth / 6;
            params.width = screenWidth / 6;
            holder.headImage.setLayoutParams(params);
        }

        // location is dereferenced without a null check, so every entry must carry a GeoPoint.
        GeoPoint geoPoint = items.get(position).location;
        // An exact (0, 0) position counts as "no location", and the map icon is hidden.
        if (geoPoint.getLatitude() == 0 && geoPoint.getLongitude() == 0) {
            holder.rightImage.setVisibility(View.GONE);
        } else {
            // A real position shows the icon only when isChinaRegion() allows it.
            if (isChinaRegion()) {
                holder.rightImage.setVisibility(View.VISIBLE);
            } else {
                holder.rightImage.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * True when the region code is exactly "CN" or the app reports the maps library. So a non-CN
     * region still shows the icon when the library is present.
     */
    private boolean isChinaRegion() {
        if ("CN".equals(region) || app.hasMapsLibrary) {
            return true;
        }
        return false;
    }

    class LoginFailedHolder {
        public ImageView headImage;
        public ImageView rightImage;
        public TextView dateText;
        public TextView passwordValueText;
        public TextView passwordText;
    }

    /**
     * Looks in the cache first. On a miss with an existing regular file, it decodes a subsampled
     * bitmap, scales it to a square one sixth of the screen wide, and caches the result. Paths
     * that are not files leave nothing in the cache and show the placeholder.
     */
    private void loadThumbnail(ImageView imageView, String path) {
        Bitmap bitmap = null;
        bitmap = bitmapCache.get(path);
        if (bitmap == null && !StringUtil.isEmpty(path)) {
            File file = new File(path);
            if (file.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Subsampling during decode keeps the full-size image out of memory before
                // scaling.
                options.inSampleSize = 3;
                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) {
                    bitmap = BitmapUtils.scaleBitmap(bitmap, screenWidth / 6,
                            screenWidth / 6);
                }
                // The result is stored even when decoding returned null.
                bitmapCache.put(path, bitmap);
            }
        }

        // If the bitmap is missing or recycled, the view shows the placeholder.
        if (bitmap != null && !bitmap.isRecycled()) {
            // Clears any background resource so only the thumbnail is drawn.
            imageView.setBackgroundResource(0);
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.more_logs_photo);
        }
    }
}
