/*
 * Feeds a list view of friends to choose from, each row showing an avatar, a name and a pending
 * label. updateFriends replaces the adapter's own copies of the friend list and the selected ids,
 * then notifies the view. getView reuses or inflates a row through prepareItemView and fills it in
 * bindItemView, which queries the purchase table once per bound friend. As the list's scroll
 * listener, the adapter pauses avatar loading during a fling and resumes it when scrolling stops.
 */
package ws.cysano.im.ui.gift.choosefriend;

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
import java.util.List;

import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.premium.ProductInfo;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ChooseFriendAdapter extends BaseAdapter implements
        OnScrollListener {
    /**
     * Null until the first updateFriends call; getCount, getItem and getItemId treat null as an
     * empty list.
     */
    private FriendList friends;
    /**
     * Selected friend ids kept as decimal strings and filled by updateFriends; bindItemView calls
     * contains on it, so updateFriends must run before any row is bound.
     */
    private List<String> selectedIds;
    private LayoutInflater inflater;
    private Context context;
    private FriendPhotoLoader avatarLoader;

    public ChooseFriendAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The loader is given the same drawable that bindItemView sets for friends whose phoId is
        // 0.
        avatarLoader = new FriendPhotoLoader(context,
                R.drawable.contact_friend_bg);
    }

    /**
     * Fills the adapter's own lists rather than keeping the caller's, so later changes to the
     * arguments don't show until the next call. Each Long id becomes its decimal string, e.g.
     * 1024L becomes "1024". selectedFriendIds must be non-null, because the for-each loop would
     * throw a NullPointerException.
     */
    public void updateFriends(FriendList friendList, List<Long> selectedFriendIds) {
        if (selectedIds == null) {
            selectedIds = new ArrayList<String>();
        }
        if (friends == null) {
            friends = new FriendList();
        }
        friends.clear();
        selectedIds.clear();
        List<String> selected = new ArrayList<String>();

        for (Long id : selectedFriendIds) {
            selected.add(id + "");
        }
        selectedIds.addAll(selected);
        friends.addAll(friendList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (friends == null) {
            return 0;
        }
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        if (friends == null) {
            return null;
        }
        // Out-of-range positions, negatives included, give null instead of throwing.
        if (position <= -1 || position >= friends.size()) {
            return null;
        }
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (friends == null) {
            return -1;
        }
        if (position <= -1 || position >= friends.size()) {
            return -1;
        }
        // The id is the row position itself, so it does not follow a friend across updateFriends
        // calls; invalid positions give -1.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = prepareItemView(convertView);
        ViewHolder holder = (ViewHolder) view.getTag();
        bindItemView(position, view, holder);
        return view;
    }

    /**
     * Inflates a row and caches its three child views in a ViewHolder tag only when no recycled
     * view is given; a recycled view already carries its holder, which getView reads back.
     */
    private View prepareItemView(View convertView) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.choose_friend_simple_adapter_item,
                    null);
            holder.nameView = (TextView) view
                    .findViewById(R.id.choose_friend_item_friend_name_textview);
            holder.headView = (ImageView) view
                    .findViewById(R.id.choose_friend_item_head_imageView);
            holder.pendingView = (TextView) view
                    .findViewById(R.id.choose_friend_item_purchase_pending_textview);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        return view;
    }

    private void bindItemView(int position, View view, ViewHolder holder) {
        Friend friend = (Friend) getItem(position);
        // A phoId of 0 gets the placeholder set directly, which also replaces any image left on a
        // recycled row.
        if (friend.phoId == 0) {
            holder.headView.setImageResource(R.drawable.contact_friend_bg);
        } else {
            avatarLoader.displayPhoto(holder.headView, friend.phoId);
        }
        holder.nameView.setText(friend.getName());
        // Runs a database query for every bound row, keyed by the friend's userId as a string.
        ProductInfo pi = PurchaseTableOperation.queryProductInfo(
                this.context, friend.userId + "",
                "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
        if (pi != null && !StringUtil.isEmpty(pi.price)) {
            // pending label for selected friends or the two listed product types
            if (selectedIds.contains(pi.price)
                    || pi.productType == 96125487
                    || pi.productType == 7) {
                holder.pendingView.setVisibility(View.VISIBLE);
            } else {
                holder.pendingView.setVisibility(View.GONE);
            }
        } else {
            // Hidden explicitly so a recycled row that showed the label doesn't keep it.
            holder.pendingView.setVisibility(View.GONE);
        }
    }

    class ViewHolder {
        public TextView nameView;
        public ImageView headView;
        public TextView pendingView;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling changes neither state: a fling pauses loading and only going idle
        // resumes it, so avatars load once the list settles.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            resumeAvatarLoading();
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            pauseAvatarLoading();
        }
    }

    public void pauseAvatarLoading() {
        this.avatarLoader.pause();
    }

    public void resumeAvatarLoading() {
        this.avatarLoader.resume();
    }
}
