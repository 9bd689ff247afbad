/*
 * Shows pending group request notifications, each row with the circle's avatar, the request's name
 * text and an action button. The adapter keeps its own list: setRequests replaces its contents
 * with the given list's elements and clearRequests empties it, and both then redraw. Every row's
 * action button shares the listener given to the constructor, and its tag carries that row's
 * CircleMessage so the listener can act on the request.
 */
package ws.cysano.im.ui.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.model.notify.CircleMessage;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.privatecall.R;

/**
 * Adapter used to show group request notifications
 */
public class GroupRequestAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CircleMessage> requests;

	private LayoutInflater inflater;
	private OnClickListener itemClickListener;

	private AvatarLoader thumbLoader;
	FriendPhotoLoader photoLoader;  // circle avatar loading

	/**
	 * Per item view holder class
	 */
	final class GroupRequestViewHolder {
		ImageView avatar;
		ImageView addButton;
		TextView nameView;
		ImageView divider;
	}

	public GroupRequestAdapter(Context c, OnClickListener listener) {
		context = c;
		inflater = LayoutInflater.from(context);
		requests = new ArrayList<CircleMessage>();
		itemClickListener = listener;
		thumbLoader = new AvatarLoader(context, R.drawable.contact_friend_bg);
		photoLoader = new FriendPhotoLoader(context, R.drawable.contact_friend_bg);
	}

	/**
	 * Set new request list to adapter
	 * 
	 * @param newRequests
	 */
	public void setRequests(ArrayList<CircleMessage> newRequests) {
		// Elements are copied into the internal list rather than keeping the caller's list, so
		// later changes to newRequests do not reach the adapter until setRequests is called again;
		// null or empty input leaves the list empty.
		if (!requests.isEmpty()) {
			requests.clear();
		}
		if (newRequests != null && !newRequests.isEmpty()) {
			requests.addAll(newRequests);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Clear request list
	 */
	public void clearRequests() {
		if (!requests.isEmpty()) {
			requests.clear();
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Get current request list size
	 */
	@Override
	public int getCount() {
		return requests.size();
	}

	/**
	 * Get current node of request
	 */
	@Override
	public Object getItem(int position) {
		return getRequest(position);
	}

	public CircleMessage getRequest(int position) {
		return requests.get(position);
	}

	/**
	 * Get simple id of current request node
	 */
	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not identify a request once the list is
		// replaced.
		return position;
	}

	/**
	 * Get the current view for list view item
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupRequestViewHolder holder;
		if (convertView == null) {
			holder = new GroupRequestViewHolder();
			convertView = inflater.inflate(R.layout.group_request_adapter, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.head_icon);
			holder.addButton = (ImageView) convertView.findViewById(com.facebook.share.R.id.add);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.divider = (ImageView) convertView.findViewById(R.id.diver_imageView);
			convertView.setTag(holder);
		} else {
			holder = (GroupRequestViewHolder) convertView.getTag();
		}

		CircleMessage request = requests.get(position);
		// The last row hides its divider; other rows show it again, since a recycled view may come
		// from a former last row.
		if (position == getCount() - 1) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}

		// set avatar of circle
		long photoId = PhotoTableOperation.getPhotoIdByTargetIdAndType(request.groupId, 4, context);
		// The looked-up photo id is written back onto the request object, so the caller's
		// CircleMessage is changed as a side effect of displaying it.
		request.photoId = photoId;
		// A non-positive id means no stored photo; the placeholder is then set explicitly so a
		// recycled row does not keep another circle's avatar.
		if (photoId > 0) {
			photoLoader.displayPhoto(holder.avatar, photoId);
		} else {
			holder.avatar.setImageResource(R.drawable.contact_friend_bg);
		}

		// set message text and action button listener
		holder.nameView.setText(request.name);

		// With a null listener the button gets neither a tag nor a listener, so clicks on it do
		// nothing here.
		if (itemClickListener != null) {
			holder.addButton.setTag(request);
			holder.addButton.setOnClickListener(itemClickListener);
		}

		return convertView;
	}

}
