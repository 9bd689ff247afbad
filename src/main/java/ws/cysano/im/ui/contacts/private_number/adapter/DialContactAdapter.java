package ws.cysano.im.ui.contacts.private_number.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Numbers to dial: hidden contacts first (privateCount rows), then system contacts, one number per
 * row. The call button of a row carries its ListItem as tag and runs the contact click listener.
 */
public class DialContactAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ListItem> items;
	private int privateCount;
	private AvatarImageLoader hiddenLoader;
	private AvatarLoader photoLoader;
	private View.OnClickListener contactClickListener;
	private String searchText = "";

	public DialContactAdapter(Context context, ArrayList<ListItem> items, int privateCount, QuickAlphabeticBar alphabeticBar) {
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

	public ArrayList<ListItem> getItems() {
		return items;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText == null ? "" : searchText;
	}

	public void setOnContactClickListener(View.OnClickListener listener) {
		this.contactClickListener = listener;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.contacts_item, null);
			holder = new ViewHolder();
			holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.contacts_item_top_relative);
			holder.letterView = (TextView) convertView.findViewById(R.id.contacts_item_top_textView);
			holder.nameView = (TextView) convertView.findViewById(R.id.contacts_item_name1_textView);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.contacts_item_imageView);
			holder.callFrame = (FrameLayout) convertView.findViewById(R.id.contacts_item_call_framelayout);
			holder.callButton = (ImageView) convertView.findViewById(R.id.contacts_item_call_imageView);
			holder.messageFrame = (FrameLayout) convertView.findViewById(R.id.contacts_item_message_framelayout);
			holder.messageFrame.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ListItem item = items.get(position);
		Contact contact = item.contact;
		bindHeader(position, holder);
		String number = contact.numbers != null && !contact.numbers.isEmpty() ? contact.numbers.get(0).value : "";
		showText(holder.nameView, contact.getDisplayName(context) + "  " + number);
		if (position < privateCount) {
			hiddenLoader.loadAvatar(holder.avatarView, contact.contactId);
		} else {
			photoLoader.loadPhoto(holder.avatarView, contact.photoId);
		}
		holder.callFrame.setVisibility(View.VISIBLE);
		holder.callButton.setImageResource(R.drawable.call_friend);
		holder.callFrame.setTag(item);
		holder.callFrame.setOnClickListener(contactClickListener);
		return convertView;
	}

	/**
	 * The hidden contacts header goes above the first row; system contacts get a letter header
	 * when the letter changes.
	 */
	private void bindHeader(int position, ViewHolder holder) {
		holder.topLayout.setVisibility(View.GONE);
		if (position < privateCount) {
			if (position == 0) {
				holder.topLayout.setVisibility(View.VISIBLE);
				holder.letterView.setText(R.string.contacts_hidden_contacts);
			}
			return;
		}
		String letter = PinyinHelper.getAlpha(items.get(position).contact.sortKey);
		String previous = position > privateCount
				? PinyinHelper.getAlpha(items.get(position - 1).contact.sortKey) : " ";
		if (!letter.equals(previous)) {
			holder.topLayout.setVisibility(View.VISIBLE);
			holder.letterView.setText(letter);
		}
	}

	private void showText(TextView view, String text) {
		if (!StringUtil.isEmpty(searchText)) {
			int offset = text.toLowerCase().indexOf(searchText.toLowerCase());
			SpannableString span = new SpannableString(text);
			if (offset >= 0) {
				span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_color_blue)),
						offset, offset + searchText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			view.setText(span);
		} else {
			view.setText(text);
		}
	}

	class ViewHolder {
		RelativeLayout topLayout;
		TextView letterView;
		TextView nameView;
		ImageView avatarView;
		FrameLayout callFrame;
		ImageView callButton;
		FrameLayout messageFrame;
	}
}
