package ws.cysano.im.ui.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.privatecall.R;

/**
 * Adapter used for multi-selection of friend list to add new members into group
 */
public class FriendSelectAdapter extends BaseAdapter implements OnScrollListener {
	private ArrayList<Friend> friends;
	/**
	 * Selection is keyed by friend kID mapped to itself, so it survives setFriends replacing or
	 * reordering the list.
	 */
	private HashMap<Long, Long> selectedIds;
	private Context context;
	private LayoutInflater inflater;
	private FriendPhotoLoader imageLoader;

	private SelectionChangedListener selectionListener;

	/**
	 * Listener notified whether more than one friend is selected
	 */
	public interface SelectionChangedListener {
		void onSelectionChanged(boolean enabled);
	}

	public FriendSelectAdapter(ArrayList<Friend> friends, Context c) {
		selectedIds = new HashMap<Long, Long>();
		context = c;
		inflater = LayoutInflater.from(context);
		this.friends = friends;
		imageLoader = new FriendPhotoLoader(context, R.drawable.contact_friend_bg);
	}

	/**
	 * Returns the live map; changes by the caller alter what rows show as checked.
	 */
	public HashMap<Long, Long> getSelectedIds() {
		return selectedIds;
	}
	
	public void setSelectionListener(SelectionChangedListener listener) {
		selectionListener = listener;
	}

	/**
	 * Pass friend list to adapter
	 *
	 * @param sourceFriends
	 */
	public void setFriends(ArrayList<Friend> sourceFriends) {
		this.friends = sourceFriends;
		this.notifyDataSetChanged();
	}

	/**
	 * Get total count of displayed friends
	 */
	@Override
	public int getCount() {
		return friends == null ? 0 : friends.size();
	}

	/**
	 * Get friend object
	 */
	@Override
	public Object getItem(int position) {
		return friends != null && position > -1 && position < friends.size() ? friends.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendSelectViewHolder holder;
		if (convertView == null) {
			holder = new FriendSelectViewHolder();
			convertView = inflater.inflate(R.layout.add_friend_to_mix_chat_group_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.group_add_member_item_imageView);
			holder.checkBox = (ImageView) convertView.findViewById(R.id.group_add_member_item_iv);
			holder.nameView = (TextView) convertView.findViewById(R.id.group_add_member_item_textview);
			convertView.setTag(holder);
		} else {
			holder = (FriendSelectViewHolder) convertView.getTag();
		}

		Friend friend = (Friend)getItem(position);
		// save friend id for the item view
		holder.checkBox.setTag(Long.valueOf(friend.kID));
		// the item view handles clicks, set the checkbox not clickable.
		holder.checkBox.setClickable(false);
		// Checked state comes from selectedIds on every bind, so recycled rows never carry another
		// friend's mark.
		boolean checked = isSelected(friend.kID);
		setCheckState(holder.checkBox, checked);
		convertView.setOnClickListener(itemClickListener);

		// set display name of friend
		holder.nameView.setText(friend.getName());

		// set avatar
		imageLoader.displayPhoto(holder.avatar, friend.phoId);

		return convertView;
	}

	/**
	 * Toggles selection of the clicked friend
	 */
	private OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageView cb = (ImageView) v.findViewById(R.id.group_add_member_item_iv);
			// The tag is the Long set in getView, the friend's kID.
			Long pos = (Long) cb.getTag();
			boolean check = false;

			if(!isSelected(pos)){
				check = true;
			}else{
				check = false;
			}

			setCheckState(cb, check);
			if (check) {
				selectedIds.put(pos, pos);
			} else {
				selectedIds.remove(pos);
			}

			// notify whether more than one friend is selected
			if (selectedIds.size() > 1) {
				selectionListener.onSelectionChanged(true);
			} else {
				selectionListener.onSelectionChanged(false);
			}
		}

	};

	/**
	 * Check current friend selected status
	 * @param kID
	 * @return
	 */
	private boolean isSelected(long kID) {
		return selectedIds.get(kID) != null ? true : false;
	}

	private void setCheckState(ImageView checkbox, boolean checked) {
		if (checked) {
			checkbox.setImageResource(R.drawable.green_choose_selected);
		} else {
			checkbox.setImageResource(R.drawable.green_choose_selected_no);
		}
	}

	/**
	 * Pause image loading
	 */
	public void pauseImageLoading() {
		imageLoader.pause();
	}
	
	/**
	 * Resume image loading
	 */
	public void resumeImageLoading() {
		imageLoader.resume();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading resumes only when idle and pauses only on fling; touch scrolling keeps the
		// current state.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			resumeImageLoading();
		} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			pauseImageLoading();
	
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * View holder class for group member item view
	 */
	class FriendSelectViewHolder {
		ImageView avatar;
		ImageView checkBox;
		TextView nameView;
	}
}
