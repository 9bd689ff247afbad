/*
 * Feeds a friend list into a list view, one row per friend showing the name and photo. A row is
 * inflated only when no recycled view is passed in, and its child views are cached in a holder
 * stored as the row's tag. setFriends swaps the list and triggers a redraw. getItem and getItemId
 * return null and 0 for every position, so callers must read friends from the list they supplied.
 */
package ws.cysano.im.ui.friends.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.privatecall.R;

public class FriendSelectAdapter extends BaseAdapter {
	/**
	 * Shared across getView calls; after each call it holds the holder of the row just bound, not
	 * of any particular position.
	 */
	ViewHolder holder;
	Context context;
	private FriendList friendList;
	private FriendPhotoLoader photoLoader;

	public FriendSelectAdapter(Context context, FriendList friendList) {
		this.context = context;
		this.friendList = friendList;
		// One loader is built here with a drawable resource and reused for every row's photo.
		photoLoader = new FriendPhotoLoader(context,
				R.drawable.contact_friend_bg);

	}

	@Override
	public int getCount() {
		return friendList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * notifyDataSetChanged makes the list view ask getCount again and rebind the visible rows
	 * against the new list.
	 */
	public void setFriends(FriendList friendList) {
		this.friendList = friendList;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A null convertView means there is no recycled row, so a new row is inflated and its
		// views are looked up once; a recycled row already carries its holder as its tag.
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.friendselect_item, null);

			holder = new ViewHolder();

			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.friend_listview_item_imageView);

			holder.nameView = (TextView) convertView
					.findViewById(R.id.friend_listview_item_textview);

			holder.arrowView = (ImageView) convertView
					.findViewById(R.id.friend_listview_item_arrows_imageview);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// friendList must be non-null.
		Friend friend = friendList.get(position);

		holder.nameView.setText(friend.getName());
		// The photo is looked up by the friend's phoId, not by position, so a recycled row gets
		// the right image.
		photoLoader.displayPhoto(holder.avatarView, friend.phoId);

		return convertView;
	}

	public class ViewHolder {

		ImageView avatarView;

		TextView nameView;

		ImageView arrowView;

	}

}
