/*
 * Feeds a list view with GroupProfile rows that show a head photo and a display name, and listens
 * to the list's scroll state so photo loading pauses during flings. setItems fills the adapter's
 * own list. getView reuses or inflates a row through createItemView and fills it in bindItem. The
 * scroll callbacks drive the same FriendPhotoLoader that bindItem uses for photos.
 */
package ws.cysano.im.ui.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.privatecall.R;

public class ChooseFriendAdapter extends BaseAdapter implements OnScrollListener {
    private ArrayList<GroupProfile> items;
    private Context context;
    private LayoutInflater inflater;
    private FriendPhotoLoader imageLoader;

    public ChooseFriendAdapter(Context context) {
        this.context = context;
        // The loader is given the same R.drawable.friend resource that bindItem shows directly for
        // rows with no photo.
        imageLoader = new FriendPhotoLoader(context, R.drawable.friend);
        inflater = LayoutInflater.from(context);
    }

    /**
     * The list is created on the first call. Elements are copied into the adapter's own list
     * rather than keeping the caller's list, so later changes to the caller's list do not reach
     * the rows until setItems is called again.
     */
    public void setItems(ArrayList<GroupProfile> ims) {
        if (items == null)
            items = new ArrayList<GroupProfile>();
        items.clear();
        items.addAll(ims);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();

    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions, including -1, give null instead of throwing.
        return (null == items || position <= -1 || position >= items.size()) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, and -1 is returned for a position outside the list.
        return (null == items || position <= -1 || position >= items.size()) ? -1L : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // createItemView ensures the returned view carries a ViewHolder tag, so the cast below
        // holds for both new and recycled rows.
        View view = this.createItemView(convertView);
        ViewHolder holder = (ViewHolder) view.getTag();
        bindItem(position, view, holder);
        return view;
    }

    private View createItemView(View convertView) {
        View view = convertView;
        ViewHolder holder = null;

        if (null == convertView) {
            holder = new ViewHolder();
            // The row is inflated with no parent. The three child views are looked up once and
            // cached in the holder, so recycled rows skip findViewById.
            view = inflater.inflate(R.layout.choose_friend_simple_adapter_item, null);

            holder.nameTextView = (TextView) view.findViewById(R.id.choose_friend_item_friend_name_textview);
            holder.headImageView = (ImageView) view.findViewById(R.id.choose_friend_item_head_imageView);
            holder.purchaseTextView = (TextView) view.findViewById(R.id.choose_friend_item_purchase_pending_textview);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        return view;
    }

    private void bindItem(int position, View view, ViewHolder holder) {

        GroupProfile item = (GroupProfile) getItem(position);

        // A photoId of 0 shows the bundled image directly instead of going through the loader.
        if (item.photoId == 0) {
            holder.headImageView.setImageResource(R.drawable.friend);
        } else {
            imageLoader.displayPhoto(holder.headImageView, item.photoId);
        }

        holder.nameTextView.setText(item.getDisplayName(item.kexinId, context));
        // The purchase text view is hidden on every bind, so a recycled row never shows it.
        holder.purchaseTextView.setVisibility(View.GONE);
    }

    class ViewHolder {
        public ImageView headImageView;
        public TextView nameTextView;
        public TextView purchaseTextView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading resumes when the list settles and pauses while flinging; a touch scroll leaves
        // the loader in whatever state it was in.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            resumeImageLoading();
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            pauseImageLoading();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void pauseImageLoading() {
        imageLoader.pause();
    }

    public void resumeImageLoading() {
        imageLoader.resume();
    }

}
