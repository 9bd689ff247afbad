/*
 * Turns a list of Friend records into list rows built from the dial_friend_voip_item layout, each
 * showing a friend's name and photo. The adapter keeps its own list, which setFriends replaces,
 * and each FriendHolder reads from it by position when a row is bound. The null_imageView is
 * hidden only on the last row. When a click listener was supplied, each row's dial area carries
 * its Friend as a tag, so one shared listener can tell which friend was tapped.
 */
package ws.cysano.im.ui.call.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.DetailImageView;
import ws.cysano.im.ui.view.ItemAdapter;
import ws.cysano.im.ui.view.ItemHolder;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.privatecall.R;

public class FriendListAdapter extends ItemAdapter {
    private Context context;
    private ArrayList<Friend> friends;
    private FriendPhotoLoader friendPhotoLoader;

    private View.OnClickListener clickListener;

    @Override
    public int getCount() {
        return friends.size();
    }

    public FriendListAdapter(Context context, View.OnClickListener clickListener) {
        super(context, R.layout.dial_friend_voip_item);
        this.context = context;
        friends = new ArrayList<Friend>();
        friendPhotoLoader = new FriendPhotoLoader(context, R.drawable.contact_friend_bg);
        this.clickListener = clickListener;
    }

    /**
     * Copies the entries into the adapter's own list instead of keeping the caller's list, so
     * later changes to the argument do not alter the rows. Null or empty input leaves the adapter
     * empty.
     */
    public void setFriends(ArrayList<Friend> friends) {
        if (this.friends.size() > 0) {
            this.friends.clear();
        }
        if (friends != null && friends.size() > 0) {
            this.friends.addAll(friends);
        }
        notifyDataSetChanged();
    }

    /**
     * Positions outside 0 to getCount()-1 throw IndexOutOfBoundsException from ArrayList.
     */
    public Friend getFriend(int position) {
        return friends.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getFriend(position);
    }

    @Override
    public ItemHolder createViewHolder(View view) {
        return new FriendHolder(view);
    }

    private class FriendHolder extends ItemHolder {
        private DetailImageView photoView;
        private TextView nameView;
        private ImageView nullImageView;

        private RelativeLayout dialLayout;


        public FriendHolder(View view) {
            super(view);
            nullImageView = (ImageView) view.findViewById(R.id.null_imageView);
            nameView = (TextView) view.findViewById(R.id.friends_child_item_name_textview);
            photoView = (DetailImageView) view.findViewById(R.id.friends_child_item_imageView);

            dialLayout = (RelativeLayout) view.findViewById(R.id.friends_child_dial_relativelayout);
        }

        @Override
        protected void bindView(int position, View view, ViewGroup parent) {

            Friend friend = getFriend(position);
            // Only the final row hides the image. For example, with 3 friends, position 2 hides it
            // while positions 0 and 1 show it.
            if (position == friends.size() - 1) {
                nullImageView.setVisibility(View.GONE);
            } else {
                nullImageView.setVisibility(View.VISIBLE);
            }

            nameView.setText(friend.getName());
            friendPhotoLoader.displayPhoto(photoView, friend.phoId);

            if(clickListener != null){
                // The tag lets the shared listener get this row's Friend back from the clicked
                // view through getTag.
                dialLayout.setTag(friend);
                dialLayout.setOnClickListener(clickListener);
            }
        }
    }
}
