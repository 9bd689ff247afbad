package ws.cysano.im.ui.friends.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter.ListItem;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberSelectToUseForRestActivity;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * The list of the friend chooser: friends first (checked on tap, keyed by userId), then hidden
 * contacts and system contacts, one row per number. Tapping a contact row picks it as the
 * selected contact and asks which private number to send from (request code 2).
 */
public class FriendAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ListItem> items;
	private int friendCount;
	private int groupItemCount;
	private List<Friend> friendList;
	private HashMap<Long, Boolean> checkStates = new HashMap<Long, Boolean>();
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	private FriendPhotoLoader photoLoader;
	private AvatarImageLoader avatarLoader;
	private Contact selectedContact;
	private int phoneNumberCount;
	private boolean filterEnabled;
	private String keyword = "";

	public FriendAdapter(Context context, ArrayList<ListItem> items, int friendCount, int groupItemCount,
			List<Friend> friendList, QuickAlphabeticBar alphabeticBar) {
		this.context = context;
		this.friendList = friendList;
		photoLoader = new FriendPhotoLoader(context, R.drawable.contact_friend_bg);
		avatarLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);
		updateData(items, friendCount, groupItemCount, alphabeticBar);
	}

	/**
	 * Replaces the rows; the two counts mark where the friends and the hidden contacts end. The
	 * alphabet bar gets the index of the first row of each letter.
	 */
	public void updateData(ArrayList<ListItem> items, int friendCount, int groupItemCount, QuickAlphabeticBar alphabeticBar) {
		this.items = items == null ? new ArrayList<ListItem>() : items;
		this.friendCount = friendCount;
		this.groupItemCount = groupItemCount;
		alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < this.items.size(); i++) {
			String letter = PinyinHelper.getAlpha(sortKeyOf(this.items.get(i)));
			if (!alphaIndexer.containsKey(letter)) {
				alphaIndexer.put(letter, i);
			}
		}
		if (alphabeticBar != null) {
			alphabeticBar.setAlphaIndexer(alphaIndexer);
		}
		notifyDataSetChanged();
	}

	/**
	 * Drops check marks of users that are no longer friends and redraws the rows.
	 */
	public void refresh() {
		if (friendList != null) {
			HashMap<Long, Boolean> kept = new HashMap<Long, Boolean>();
			for (Friend f : friendList) {
				Boolean checked = checkStates.get(f.userId);
				if (checked != null) {
					kept.put(f.userId, checked);
				}
			}
			checkStates = kept;
		}
		notifyDataSetChanged();
	}

	public void setPhoneNumberCount(int phoneNumberCount) {
		this.phoneNumberCount = phoneNumberCount;
	}

	public Contact getSelectedContact() {
		return selectedContact;
	}

	public HashMap<Long, Boolean> getCheckStates() {
		return checkStates;
	}

	public void setFilterEnabled(boolean filterEnabled) {
		this.filterEnabled = filterEnabled;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword == null ? "" : keyword;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.smsinvitefriend_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.contacts_item_name_textView);
			holder.divider = (ImageView) convertView.findViewById(R.id.null_imageView);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.group_add_member_item_imageView);
			holder.shieldView = (ImageView) convertView.findViewById(R.id.shield_view);
			holder.checkView = (ImageView) convertView.findViewById(R.id.group_add_member_item_iv);
			holder.alphaBar = (RelativeLayout) convertView.findViewById(R.id.item_alpha_bar);
			holder.alphaText = (TextView) convertView.findViewById(R.id.item_alpha_textView);
			holder.categoryBar = (RelativeLayout) convertView.findViewById(R.id.item_category_bar);
			holder.categoryText = (TextView) convertView.findViewById(R.id.item_category_textView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ListItem item = items.get(position);
		holder.shieldView.setVisibility(View.GONE);
		holder.alphaBar.setVisibility(View.GONE);
		bindCategory(position, holder);

		if (item.type == ListItem.TYPE_FRIEND && item.friend != null) {
			Friend friend = item.friend;
			showName(holder.nameView, friend.getName());
			if (friend.phoId == 0) {
				holder.avatarView.setImageResource(R.drawable.contact_friend_bg);
			} else {
				photoLoader.displayPhoto(holder.avatarView, friend.phoId);
			}
			Boolean checked = checkStates.get(friend.userId);
			setCheckState(holder.checkView, checked != null && checked);
		} else if (item.contact != null) {
			Contact contact = item.contact;
			String name = contact.getDisplayName(context);
			if (contact.numbers != null && !contact.numbers.isEmpty()) {
				name = name + " " + contact.numbers.get(0).value;
			}
			showName(holder.nameView, name);
			avatarLoader.loadAvatar(holder.avatarView, contact.contactId);
			setCheckState(holder.checkView, contact == selectedContact);
			if (item.type != ListItem.TYPE_FRIEND) {
				String letter = PinyinHelper.getAlpha(contact.sortKey);
				String lastLetter = position > 0 ? PinyinHelper.getAlpha(sortKeyOf(items.get(position - 1))) : "";
				if (!letter.equals(lastLetter)) {
					holder.alphaBar.setVisibility(View.VISIBLE);
					holder.alphaText.setText(letter);
				}
			}
		}
		convertView.setOnClickListener(new RowClickListener(position));
		return convertView;
	}

	/**
	 * The friends header goes above the first row, the hidden contacts header above row
	 * friendCount and the contacts header above the row after the hidden contacts.
	 */
	private void bindCategory(int position, ViewHolder holder) {
		holder.categoryBar.setVisibility(View.GONE);
		if (filterEnabled) {
			return;
		}
		if (position == 0 && friendCount > 0) {
			holder.categoryBar.setVisibility(View.VISIBLE);
			holder.categoryText.setText(R.string.cysano_friend);
		} else if (position == friendCount && groupItemCount > 0) {
			holder.categoryBar.setVisibility(View.VISIBLE);
			holder.categoryText.setText(R.string.contacts_hidden_contacts);
		} else if (position == friendCount + groupItemCount && position < items.size()) {
			holder.categoryBar.setVisibility(View.VISIBLE);
			holder.categoryText.setText(R.string.pull_in_contacts_visible);
		}
	}

	private void showName(TextView nameView, String name) {
		if (name == null) {
			name = "";
		}
		if (filterEnabled && !StringUtil.isEmpty(keyword)) {
			int offset = name.toLowerCase().indexOf(keyword.toLowerCase());
			SpannableString text = new SpannableString(name);
			if (offset >= 0) {
				text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_color_blue)),
						offset, offset + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			nameView.setText(text);
		} else {
			nameView.setText(name);
		}
	}

	private void setCheckState(ImageView check, boolean selected) {
		if (selected) {
			check.setVisibility(View.VISIBLE);
			check.setImageResource(R.drawable.sms_invite_friend_select);
		} else {
			check.setVisibility(View.INVISIBLE);
		}
	}

	private static String sortKeyOf(ListItem item) {
		if (item.contact != null) {
			return item.contact.sortKey;
		}
		if (item.friend != null) {
			return item.friend.sortKey;
		}
		return null;
	}

	private class RowClickListener implements OnClickListener {
		private final int position;

		RowClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			ListItem item = items.get(position);
			if (item.type == ListItem.TYPE_FRIEND && item.friend != null) {
				Boolean checked = checkStates.get(item.friend.userId);
				checkStates.put(item.friend.userId, checked == null || !checked);
				notifyDataSetChanged();
			} else if (item.contact != null) {
				selectedContact = item.contact;
				notifyDataSetChanged();
				if (phoneNumberCount > 0 && context instanceof Activity) {
					int authorityId = AppDataManager.peekInstance().getCurrentUserId();
					Intent intent = new Intent(context, PrivatePhoneNumberSelectToUseForRestActivity.class);
					intent.putExtra("from", "ChooseFriendActivity");
					intent.putExtra("is_show_sim", false);
					intent.putExtra("title", "query_text");
					intent.putParcelableArrayListExtra("phone_list",
							PrivateNumberTableOperation.queryPhoneNumbers(authorityId + "", "query_text"));
					((Activity) context).startActivityForResult(intent, 2);
				}
			}
		}
	}

	class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		ImageView checkView;
		ImageView divider;
		ImageView shieldView;
		RelativeLayout alphaBar;
		TextView alphaText;
		RelativeLayout categoryBar;
		TextView categoryText;
	}
}
