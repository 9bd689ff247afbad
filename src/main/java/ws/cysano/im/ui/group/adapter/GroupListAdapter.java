/*
 * Binds each circle in a FriendListCache to a row of a groups list, showing its avatar, name, an
 * unread-message badge and a divider. The cache and the map of unread counts keyed by circle id
 * both come from the caller and are only read here. updateFriends swaps both of them and triggers
 * a redraw. Clicks are not handled in the adapter: the caller's listener is attached to each row's
 * container, whose tag carries the circle id so the listener can tell which circle was tapped.
 */
package ws.cysano.im.ui.group.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.privatecall.R;

/**
 * Adapter used to show circles in groups list
 */
public class GroupListAdapter extends BaseAdapter {
	private FriendListCache friends;
	private Context context;
	private LayoutInflater inflater;

	// used to store unread message count of each circle
	private HashMap<Long, Integer> unreadCounts;

	private View.OnClickListener itemClickListener;

	/**
	 * Keys of count are circle ids; a circle absent from the map, or mapped to zero, shows no
	 * badge.
	 */
	public GroupListAdapter(Context c, FriendListCache friends, View.OnClickListener listener,
							HashMap<Long, Integer> count) {
		this.context = c;
		this.friends = friends;
		this.itemClickListener = listener;
		this.unreadCounts = count;
		inflater = LayoutInflater.from(c);
	}

	public void updateFriends(FriendListCache newFriends, HashMap<Long, Integer> count) {
		this.friends = newFriends;
		this.unreadCounts = count;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return getFriend(position);
	}

	public Circle getFriend(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is only the position, so ids do not follow a circle when updateFriends
		// changes the order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GroupListViewHolder holder;
		if (convertView == null) {
			holder = new GroupListViewHolder();
			convertView = inflater.inflate(R.layout.group_listview_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.group_listview_item_imageView);
			holder.nameView = (TextView) convertView.findViewById(R.id.group_listview_item_textview);
			holder.container = (FrameLayout) convertView.findViewById(R.id.group_listview_item_framelayout);
			holder.messageIcon = (ImageView) convertView.findViewById(R.id.group_listview_item_message_imageView);
			holder.messageCount = (TextView) convertView.findViewById(R.id.group_listview_item_messagecount_textview);
			holder.divider = (ImageView) convertView.findViewById(R.id.divide_line);
			convertView.setTag(holder);
		} else {
			holder = (GroupListViewHolder) convertView.getTag();
		}

		// Any exception while binding is printed and swallowed, and the view is returned with
		// whatever fields were set before the failure.
		try {
			Circle circle = getFriend(position);

			//set the divider status, hide on the bottom list
			if (position == friends.size() - 1) {
				// Only the last row hides its divider; the else branch shows it again because a
				// recycled view may come from the former last row.
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}

			// set circle avatar
			Bitmap bitmap = circle.getBitmap();
			if (bitmap != null) {
				holder.avatar.setImageBitmap(BitmapUtil.toRoundedBitmap(bitmap, 2000));
			} else {
				holder.avatar.setImageResource(R.drawable.circle);
			}

			// the circle id is passed to the click listener
			holder.container.setTag(circle.circleId);

			// The container's tag, set just above to the circle id, is what the caller's listener
			// reads to find the clicked circle.
			holder.container.setOnClickListener(itemClickListener);

			holder.nameView.setText(circle.circleName);

			// Show unread message count of circle list
			if (unreadCounts.containsKey(circle.circleId)) {
				int count = unreadCounts.get(circle.circleId).intValue();
				if (count != 0) {
					// Counts above 99 are capped, so 150 shows as "99+" while 7 shows as "7".
					String showCount = count > 99 ? "99+" : "" + count;
					holder.messageCount.setVisibility(View.VISIBLE);
					holder.messageCount.setText(showCount);
					holder.messageCount.setPadding(3, 0, 3, 0);
				} else {
					// Both a zero count and a missing entry hide the badge, so a recycled row does
					// not keep an earlier circle's number.
					holder.messageCount.setVisibility(View.GONE);
				}
			} else {
				holder.messageCount.setVisibility(View.GONE);
			}

			//highlight background for matching circles, otherwise reset background
			if(circle.circleTypeCode == 1
					&& circle.memberCount != 0
					&& circle.memberCount != AppDataManager.peekInstance().getOrCreateUserSettings().userId){
				convertView.setBackgroundColor(context.getResources().getColor(R.color.color_e6f6ff));
			}
			else{
				// The background is reset in this branch so a recycled row loses a highlight set
				// for a previous circle.
				convertView.setBackgroundColor(context.getResources().getColor(R.color.chat_item_listview_pressed_no));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;

	}

	class GroupListViewHolder {
		ImageView avatar;
		TextView nameView;
		ImageView messageIcon;
		TextView messageCount;
		FrameLayout container;
		ImageView divider;
	}
}
