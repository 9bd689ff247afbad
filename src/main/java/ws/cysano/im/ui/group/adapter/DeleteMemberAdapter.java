/*
 * Shows circle members in a swipe-menu list. A member with a non-empty header acts as a section
 * header row and cannot be swiped; other rows show an avatar, a name and an optional delete
 * button. setMembers copies into the adapter's own list, and setMembersAndIndex adopts the
 * caller's list. Both rebuild a map from each alpha key to its first position and hand it to the
 * QuickAlphabeticBar. setListView must be called before any header row is bound. At bind time each
 * member's name and photo come from the friend list, falling back to the stored photo id and then
 * to the userId text, and are written back into the member object.
 */
package ws.cysano.im.ui.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.view.DetailImageView;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.privatecall.R;

public class DeleteMemberAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private MemberItemHolder holder;
    private ArrayList<GroupProfile> members;

    /**
     * Maps each key from PinyinHelper.getAlpha to the first position that produced it.
     */
    private HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();

    /**
     * Read each time a row is bound; the setter does not refresh the list, so callers must.
     */
    private boolean deleteMode = false;
    private QuickAlphabeticBar alphaBar;
    private View.OnClickListener deleteClickListener;

    private FriendPhotoLoader imageLoader;

    private SwipeMenuListView listView;

    class MemberItemHolder {
        TextView nameView;
        DetailImageView headIcon;
        TextView alphaView;
        RelativeLayout detailLayout;

        TextView deleteButton;
    }

    public DeleteMemberAdapter(Context context, QuickAlphabeticBar alphaBar,
                               View.OnClickListener deleteClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.alphaBar = alphaBar;
        this.deleteClickListener = deleteClickListener;

        this.members = new ArrayList<GroupProfile>();

        this.imageLoader = new FriendPhotoLoader(context,
                R.drawable.contact_friend_bg);
    }

    /**
     * Copies the entries so that the caller's list stays separate; null or empty input leaves the
     * adapter empty. The index is rebuilt before the notify, so the bar and the rows agree.
     */
    public void setMembers(ArrayList<GroupProfile> members) {

        if (!this.members.isEmpty()) {
            this.members.clear();
        }
        if (null != members && !members.isEmpty()) {
            this.members.addAll(members);
        }

        alphaIndex.clear();
        buildAlphaIndex(alphaBar);

        notifyDataSetChanged();
    }

    public void setListView(SwipeMenuListView listView) {

        this.listView = listView;
        // Clears positions disabled for an earlier list; header rows disable themselves again as
        // they are bound.
        this.listView.clearSwipeDisabled();
    }

    /**
     * With a null bar nothing is built. Null members or names are skipped. If positions 0 and 1
     * give key K and position 2 gives L, the map is K to 0 and L to 2.
     */
    private void buildAlphaIndex(QuickAlphabeticBar alphaBar) {
        if (null == alphaBar) {
            return;
        }

        for (int i = 0, size = members.size(); i < size; i++) {
            if (null != members.get(i) && null != members.get(i).name) {
                String py = PinyinHelper.getAlpha(members.get(i).name);
                if (!alphaIndex.containsKey(py)) {
                    alphaIndex.put(py, i);
                }

            }

        }
        alphaBar.setAlphaIndexer(alphaIndex);
    }

    public void setMembersAndIndex(ArrayList<GroupProfile> friendList,
                                   QuickAlphabeticBar alphaBar) {
        // Keeps the caller's list by reference, so the caller's later edits appear here; a null
        // list works only with a null bar, since the index build reads its size.
        members = friendList;

        this.notifyDataSetChanged();
        alphaIndex.clear();
        buildAlphaIndex(alphaBar);
    }

    /**
     * Sets whether the delete buttons are shown.
     *
     * @param deleteMode
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    @Override
    public int getCount() {
        return null == members ? 0 : members.size();
    }

    @Override
    public Object getItem(int position) {
        return getMember(position);
    }

    public GroupProfile getMember(int position) {

        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new MemberItemHolder();
            convertView = inflater.inflate(R.layout.add_delete_group_member_item, null);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.group_delete_member_item_textview);
            holder.headIcon = (DetailImageView) convertView.findViewById(R.id.head_icon);

            holder.deleteButton = (TextView) convertView.findViewById(R.id.delete_button);

            holder.alphaView = (TextView) convertView
                    .findViewById(R.id.item_alpha_textView);

            holder.detailLayout = (RelativeLayout) convertView.findViewById(R.id.detail);



            convertView.setTag(holder);
        } else {
            holder = (MemberItemHolder) convertView.getTag();
        }

        GroupProfile member = getMember(position);

        // A member with an alpha letter is a section header row.
        if (!StringUtil.isEmpty(member.header)){
            // Swipe positions count the list's header views, so with one header, position 3
            // disables swipe at 4; nothing re-enables it until setListView.
            listView.setSwipeDisabled(listView.getHeaderViewsCount()+position);
            holder.detailLayout.setVisibility(View.GONE);
            holder.alphaView.setVisibility(View.VISIBLE);
            holder.alphaView.setText(member.header);
        } else {
            holder.alphaView.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.VISIBLE);
            // The photo id is refreshed from the photo table on every bind, but a friend entry's
            // photo and name take priority when one exists.
            member.photoId = PhotoTableOperation.getPhotoIdByTargetId(member.userId, context);
            Friend friend = AppDataManager.peekInstance().getFriends().findByUserId(member.userId);
            if (null != friend) {
                member.name = friend.getName();
                if (0 != friend.phoId) {
                    imageLoader.displayPhoto(holder.headIcon, friend.phoId);
                } else {
                    holder.headIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.contact_friend_bg));
                }
            } else {
                if (0 != member.photoId) {
                    imageLoader.displayPhoto(holder.headIcon, member.photoId);
                } else {
                    holder.headIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.contact_friend_bg));
                }
            }

            if (StringUtil.isEmpty(member.name)) {
                // The fallback is written into the member, so userId 1024 shows as "1024" from
                // then on; the alpha index built earlier does not include it.
                member.name = "" + member.userId;
            }
            holder.nameView.setText(member.name);

            if (deleteMode) {
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }

            if (null != deleteClickListener) {
                // The position tag lets the shared delete listener find the member through
                // getMember; no tag is set when there is no listener.
                holder.deleteButton.setTag(position);
                holder.deleteButton.setOnClickListener(deleteClickListener);
            }
        }
        return convertView;
    }
}
