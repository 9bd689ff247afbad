package ws.cysano.im.ui.contacts.private_number.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter.ListItem;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.privatecall.R;

/**
 * Contacts a number can be added to: hidden contacts first (privateCount rows), then system
 * contacts. Each row view's tag is its ContactViewHolder, whose contentView (the name) carries the
 * row's ListItem as tag.
 */
public class PrivateContactAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ListItem> items;
	private int privateCount;
	private AvatarImageLoader hiddenLoader;
	private AvatarLoader photoLoader;

	public PrivateContactAdapter(Context context, ArrayList<ListItem> items, int privateCount, QuickAlphabeticBar alphabeticBar) {
		this.context = context;
		hiddenLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);
		photoLoader = new AvatarLoader(context, R.drawable.contact_friend_bg);
		refresh(items, privateCount, alphabeticBar);
	}

	/**
	 * Replaces the rows; the alphabet bar, when given, indexes the system contacts.
	 */
	public void refresh(ArrayList<ListItem> items, int privateCount, QuickAlphabeticBar alphabeticBar) {
		this.items = items == null ? new ArrayList<ListItem>() : items;
		this.privateCount = privateCount;
		if (alphabeticBar != null) {
			HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
			for (int i = privateCount; i < this.items.size(); i++) {
				String key = PinyinHelper.getAlpha(this.items.get(i).contact.sortKey);
				if (!alphaIndexer.containsKey(key)) {
					alphaIndexer.put(key, i);
				}
			}
			alphabeticBar.setAlphaIndexer(alphaIndexer);
		}
		notifyDataSetChanged();
	}

	public void onActivityResume() {
		photoLoader.resume();
	}

	public void onActivityPause() {
		photoLoader.pause();
	}

	public void release() {
		photoLoader.release();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.contacts_item, null);
			holder = new ContactViewHolder();
			holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.contacts_item_top_relative);
			holder.letterView = (TextView) convertView.findViewById(R.id.contacts_item_top_textView);
			holder.nameView = (TextView) convertView.findViewById(R.id.contacts_item_name1_textView);
			holder.contentView = holder.nameView;
			holder.avatarView = (ImageView) convertView.findViewById(R.id.contacts_item_imageView);
			((FrameLayout) convertView.findViewById(R.id.contacts_item_call_framelayout)).setVisibility(View.GONE);
			((FrameLayout) convertView.findViewById(R.id.contacts_item_message_framelayout)).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}
		ListItem item = items.get(position);
		Contact contact = item.contact;
		holder.topLayout.setVisibility(View.GONE);
		if (position < privateCount) {
			if (position == 0) {
				holder.topLayout.setVisibility(View.VISIBLE);
				holder.letterView.setText(R.string.contacts_hidden_contacts);
			}
			hiddenLoader.loadAvatar(holder.avatarView, contact.contactId);
		} else {
			String letter = PinyinHelper.getAlpha(contact.sortKey);
			String previous = position > privateCount
					? PinyinHelper.getAlpha(items.get(position - 1).contact.sortKey) : " ";
			if (!letter.equals(previous)) {
				holder.topLayout.setVisibility(View.VISIBLE);
				holder.letterView.setText(letter);
			}
			photoLoader.loadPhoto(holder.avatarView, contact.photoId);
		}
		holder.nameView.setText(contact.getDisplayName(context));
		holder.contentView.setTag(item);
		return convertView;
	}

	public class ContactViewHolder {
		public View contentView;
		RelativeLayout topLayout;
		TextView letterView;
		TextView nameView;
		ImageView avatarView;
	}
}
