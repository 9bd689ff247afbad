/*
 * Shows friends as rows with a name, an ID text and a photo. A single FriendPhotoLoader is built
 * per adapter with the friend drawable resource and fills each row's avatar by photo id. Row views
 * are reused through a holder kept in each view's tag.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.privatecall.R;

public class FriendListAdapter extends BaseAdapter {
	private ArrayList<Friend> friends;
	private Context context;
	private FriendPhotoLoader photoLoader;
	
	public FriendListAdapter(ArrayList<Friend> friends, Context context) {
		this.friends = friends;
		this.context = context;
		photoLoader = new FriendPhotoLoader(context, R.drawable.friend);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return friends == null ? 0 : friends.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder;
		// The friend is read before the row is set up, so position must be within the list even
		// when the list contains null entries.
		Friend friend = friends.get(position);
		
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.info_friend_list_item, null);
			holder = new FriendViewHolder();
			holder.avatarView = (ImageView) convertView.findViewById(R.id.info_friendlist_item_head_imageview);
			holder.nameView = (TextView) convertView.findViewById(R.id.info_friendlist_item_middle_name_textview);
			// kexinIdView is the text view that shows the friend's kID.
			holder.kexinIdView = (TextView) convertView.findViewById(R.id.info_friendlist_item_middle_kexinId_textview);
			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder) convertView.getTag();
		}
		
		// For a null entry the row is not rebound, so a recycled view keeps the previous friend's
		// texts and photo.
		if(friend != null) {
			holder.nameView.setText(friend.getName());
			// Appending an empty string turns kID into its text form for setText.
			holder.kexinIdView.setText(friend.kID+"");
			photoLoader.displayPhoto(holder.avatarView, friend.phoId);
		}
		return convertView;
	}
	
	private class FriendViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView kexinIdView;
	}

}
