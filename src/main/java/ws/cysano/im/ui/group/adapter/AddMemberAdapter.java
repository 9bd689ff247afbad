/*
 * Lists friends with a check mark that toggles when a row is tapped. The state is kept in
 * checkedStates, keyed by userId, and after every toggle the listener is told whether any friend
 * is checked. When filtering is on and the keyword is not empty, the first case-insensitive match
 * in each name is highlighted. The state map is seeded only from the constructor's list; ids added
 * later read as unchecked until first tapped.
 */
package ws.cysano.im.ui.group.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.privatecall.R;

public class AddMemberAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private FriendList friends;

    /**
     * One holder field is reassigned on every getView; the state for each row lives in the view
     * tags.
     */
    private FriendItemHolder holder;

    /**
     * Survives row recycling because it is keyed by userId rather than position; it also keeps
     * false entries.
     */
    private HashMap<Long, Boolean> checkedStates;
    private OnCheckChangedListener listener;
    private FriendPhotoLoader imageLoader;

    private String keyword = "";
    private boolean filterEnabled = false;

    class FriendItemHolder {
        TextView nameView;
        ImageView checkBox;
        ImageView avatarView;
        TextView categoryView;
        ImageView dividerView;
        RelativeLayout alphaBar;
        RelativeLayout categoryBar;
    }

    public interface OnCheckChangedListener {
        void onCheckedChanged(boolean anyChecked);
    }

    /**
     * friends must be non-null here because initCheckStates iterates it, and listener must be
     * non-null because every row tap calls it.
     */
    public AddMemberAdapter(Context context, FriendList friends, OnCheckChangedListener listener) {
        this.context = context;
        this.friends = friends;
        this.imageLoader = new FriendPhotoLoader(context, R.drawable.contact_friend_bg);
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        initCheckStates();
    }

    /**
     * @param friends
     *            the friends to set
     */
    public void setFriends(FriendList friends) {
        // Neither notifies the list nor reseeds checkedStates, so earlier selections persist by
        // userId; callers must call notifyDataSetChanged themselves.
        this.friends = friends;

    }

    private void initCheckStates() {
        checkedStates = new HashMap<Long, Boolean>();
        Friend f;
        for (int i = 0; i < friends.size(); i++) {
            f = friends.get(i);
            // Duplicate userIds collapse into one entry.
            checkedStates.put(f.userId, false);
        }
    }

    @Override
    public int getCount() {
        return null == friends ? 0 : friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new FriendItemHolder();
            convertView = inflater.inflate(R.layout.smsinvitefriend_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.contacts_item_name_textView);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.group_add_member_item_imageView);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.group_add_member_item_iv);
            holder.categoryView = (TextView) convertView.findViewById(R.id.item_category_textView);
            holder.dividerView = (ImageView) convertView.findViewById(R.id.null_imageView);
            holder.alphaBar = (RelativeLayout) convertView.findViewById(R.id.item_alpha_bar);
            holder.categoryBar = (RelativeLayout) convertView.findViewById(R.id.item_category_bar);
            convertView.setTag(holder);
        } else {
            holder = (FriendItemHolder) convertView.getTag();
        }

        Friend friend = (Friend) getItem(position);
        imageLoader.displayPhoto(holder.avatarView, friend.phoId);
        bindName(holder.nameView, friend.getName());

        // The shared row click listener reads this tag to learn which friend a recycled row
        // currently shows.
        holder.checkBox.setTag(friend.userId);
        // The icon is made non-clickable so taps fall through to the row listener.
        holder.checkBox.setClickable(false);
        boolean checked = isChecked(friend.userId);

        updateCheckIcon(holder.checkBox, checked);
        convertView.setOnClickListener(checkClickListener);

        // Both bars are reset first because a recycled row may still hold the visibility of its
        // previous position.
        holder.categoryBar.setVisibility(View.GONE);
        holder.alphaBar.setVisibility(View.GONE);
        //set category for classification
        if (position == 0) {
            holder.categoryBar.setVisibility(View.VISIBLE);
            holder.categoryView.setText(context.getString(R.string.cysano_friend));
        }

        //set bottom divider if position in last
        if (position == this.getCount()-1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Returns the live map, which includes false entries, so callers must check the values and not
     * only the keys.
     */
    public HashMap<Long, Boolean> getCheckedStates() {
        return checkedStates;
    }

    /**
     * Finds the icon inside the tapped row, flips that userId's state, redraws the icon, then
     * reports the result of a full scan to the listener.
     */
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView checkIcon = (ImageView) v.findViewById(R.id.group_add_member_item_iv);
            Long userId = (Long) checkIcon.getTag();
            boolean isChecked = !isChecked(userId);

            checkedStates.put(userId, isChecked);
            updateCheckIcon(checkIcon, isChecked);

            boolean anyChecked = hasAnyChecked();

            listener.onCheckedChanged(anyChecked) ;
        }
    };

    private boolean hasAnyChecked() {
        for(Map.Entry<Long, Boolean> entry : checkedStates.entrySet()) {
            if(entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    private boolean isChecked(long userId) {
        Boolean isChecked = checkedStates.get(userId);

        return (isChecked == null) ? false : isChecked;
    }

    private void updateCheckIcon(ImageView checkIcon, boolean isChecked) {
        if(isChecked) {
            checkIcon.setVisibility(View.VISIBLE);
            checkIcon.setImageResource(R.drawable.sms_invite_friend_select);
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same width whether or not it is
            // checked.
            checkIcon.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Takes effect only when rows are next bound; this method does not refresh the list.
     */
    public void setFilterEnabled(boolean isEnable) {
        this.filterEnabled = isEnable;

    }

    /**
     * Matches on lowercased copies but spans the original text. For example, "Alice Chen" with
     * keyword "ch" gives index 6 and colours characters 6 to 8; name must be non-null while
     * filtering is on.
     */
    private void bindName(TextView nameView, String name) {
        if (filterEnabled && !StringUtil.isEmpty(keyword)) {
            String mKeyword = keyword.toLowerCase();
            String mName = name.toLowerCase();

            int index = mName.indexOf(mKeyword);

            SpannableString text = new SpannableString(name);

            if (-1 != index) {
                text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_3095fc)),
                        index, keyword.length()+index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            nameView.setText(text);

        } else {
            nameView.setText(name);
        }
    }

    /**
     * Like setFilterEnabled, this applies at the next bind.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
