/*
 * Binds a sectioned contact picker list and opens the next screen when a row is tapped. Each
 * ContactItem carries an itemType: 1 friend, 2 hidden contact, 3 pull-in contact, 4 circle. The
 * friend, hidden and pull-in counts decide where each section header appears and where the
 * alphabet index begins. Friend and circle taps open ChatListViewActivity and finish this
 * activity. Contact taps record the contact in selectedGroup and start a phone-number chooser. The
 * adapter is also a scroll listener that pauses friend and pull-in avatar loading while the list
 * flings.
 */
package ws.cysano.im.ui.chat.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChooseAllContactsActivity.ContactItem;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.privatenumber.PrivateSelectPhoneNumberActivity;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ChooseFriendAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {

	private Activity activity;
	private ArrayList<ContactItem> items;
	private FriendPhotoLoader friendAvatarLoader;
	private AvatarLoader pullInAvatarLoader;
	/**
	 * Maps an index letter to the first list position whose contact sort key yields that letter;
	 * it is handed to the alphabet bar once and never cleared.
	 */
	private HashMap<String, Integer> letterPositions = new HashMap<String, Integer>();
	private AvatarImageLoader hiddenAvatarLoader;
	/**
	 * Section sizes used as offsets: they place the category headers and mark where the
	 * alphabetically indexed tail of the list starts.
	 */
	private int pullInCount;
	private int friendCount;
	private int hiddenCount;
	/**
	 * Passed, as a string, to the phone number query made when a contact row is tapped.
	 */
	private int phoneNumberId;
	/**
	 * While true, names go through highlightText instead of being set directly.
	 */
	private boolean searchMode = false;
	private String searchText = "";
	/**
	 * 0 sends a contact tap to PrivateSelectPhoneNumberActivity; any other value starts
	 * PrivatePhoneNumberSelectToUseActivity for a result. The first constructor leaves it at 0.
	 */
	private int selectMode;
	/**
	 * Set by a tap on a hidden or pull-in contact row and read back through getSelectedGroup.
	 */
	private Contact selectedGroup;

	/**
	 * Builds no alphabet index and leaves selectMode at 0.
	 */
	public ChooseFriendAdapter(Activity activity,
			ArrayList<ContactItem> items, int friendCount, int pullInCount,
			int hiddenCount, int phoneNumberId) {
		this.activity = activity;
		this.items = items;
		this.friendAvatarLoader = new FriendPhotoLoader(activity,
				R.drawable.contact_friend_bg);
		this.pullInAvatarLoader = new AvatarLoader(activity,
				R.drawable.contact_friend_bg);
		this.hiddenAvatarLoader = new AvatarImageLoader(activity,
				R.drawable.contact_friend_bg);
		this.friendCount = friendCount;
		this.pullInCount = pullInCount;
		this.hiddenCount = hiddenCount;
		this.phoneNumberId = phoneNumberId;
	}

	public ChooseFriendAdapter(Activity activity, ArrayList<ContactItem> items,
			int friendCount, int pullInCount, int hiddenCount,
			QuickAlphabeticBar alpha, int phoneNumberId, int selectMode) {
		this.activity = activity;
		this.items = items;
		this.friendAvatarLoader = new FriendPhotoLoader(activity,
				R.drawable.contact_friend_bg);
		this.pullInAvatarLoader = new AvatarLoader(activity,
				R.drawable.contact_friend_bg);
		this.hiddenAvatarLoader = new AvatarImageLoader(activity,
				R.drawable.contact_friend_bg);
		this.friendCount = friendCount;
		this.pullInCount = pullInCount;
		this.hiddenCount = hiddenCount;
		this.phoneNumberId = phoneNumberId;
		this.selectMode = selectMode;
		// The index is built only when items extend past the three counted sections. For example,
		// counts summing to 9 with 15 items index positions 9 to 14.
		if ((pullInCount + friendCount + hiddenCount) < items.size()) {
			buildAlphaIndex(alpha);
		}
	}

	public void setSearchMode(boolean s) {
		searchMode = s;
	}

	public void setSearchText(String text) {
		searchText = text;
	}

	public Contact getSelectedGroup() {
		return selectedGroup;
	}

	private void buildAlphaIndex(QuickAlphabeticBar alpha) {
		if (alpha != null) {
			int size = items.size();
			// Scans only the tail after the counted sections. The first position seen for each
			// letter wins, so items must already be sorted for the bar to jump to each letter's
			// start.
			for (int index = pullInCount + friendCount + hiddenCount; index < size; index++) {
				if (items != null && items.get(index) != null
						&& items.get(index).group != null) {
					String key = PinyinHelper.getAlpha(
							items.get(index).group.sortKey);
					if (!letterPositions.containsKey(key)) {
						letterPositions.put(key, index);
					}
				}
			}

			alpha.setAlphaIndexer(letterPositions);
		}

	}

	/**
	 * Replaces the list and the friend, pull-in and hidden counts, then redraws. The alphabet index is not
	 * rebuilt.
	 */
	public void updateData(ArrayList<ContactItem> items, int friendCount,
			int pullInCount, int hiddenCount) {
		this.items = items;
		this.friendCount = friendCount;
		this.pullInCount = pullInCount;
		this.hiddenCount = hiddenCount;
		this.notifyDataSetChanged();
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
		View v = getOrCreateItemView(convertView);
		ItemHolder holder = (ItemHolder) v.getTag();
		bindItem(position, v, holder);
		return v;
	}

	/**
	 * Reuses the row and its ItemHolder tag when the list supplies one, otherwise inflates
	 * choose_all_contacts_adapter_item and caches its views in a new holder.
	 */
	private View getOrCreateItemView(View convertView) {
		View v;
		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			v = LayoutInflater.from(activity).inflate(
					R.layout.choose_all_contacts_adapter_item, null);
			holder.nameView = (TextView) v
					.findViewById(R.id.choose_friend_item_friend_name_textview);
			holder.avatarView = (ImageView) v
					.findViewById(R.id.choose_friend_item_head_imageView);
			holder.categoryBar = (RelativeLayout) v
					.findViewById(R.id.item_category_bar);
			holder.categoryTitle = (TextView) v
					.findViewById(R.id.item_category_textView);
			holder.itemLayout = (RelativeLayout) v
					.findViewById(R.id.choose_friend_item_relativelayout);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ItemHolder) v.getTag();
			// A recycled row may have had its header hidden. It is shown again here, and
			// bindCategoryHeader then decides for item types 1 to 4.
			holder.categoryBar.setVisibility(View.VISIBLE);
		}
		return v;
	}

	private void bindItem(int position, View v, ItemHolder holder) {
		ContactItem item = (ContactItem) getItem(position);
		// The item is stored on the row layout so itemClickListener can read it back from the
		// clicked view's tag.
		holder.itemLayout.setTag(item);
		// The listener and avatar are cleared first so that a recycled row bound to a null item
		// keeps neither the previous row's click action nor its image.
		holder.itemLayout.setOnClickListener(null);
		holder.avatarView.setImageBitmap(null);
		if (item != null) {
			holder.itemLayout.setOnClickListener(itemClickListener);
			switch (item.itemType) {
			case 1:
				Friend friend = item.friend;
				// Each case passes its section's first position to bindCategoryHeader. With
				// friendCount 3, hiddenCount 2 and pullInCount 4, headers appear at 0 (friends), 3
				// (circles), 5 (hidden) and 9 (pull-in).
				bindCategoryHeader(position, 0, R.string.cysano_friend, holder);
				// if friend face is defaultID bind local image
				if (friend.phoId == 0) {
					holder.avatarView.setImageResource(R.drawable.contact_friend_bg);
				} else {
					friendAvatarLoader.displayPhoto(holder.avatarView, friend.phoId);
				}
				if (searchMode) {
					highlightText(holder.nameView, friend.getName());
				} else {
					holder.nameView.setText(friend.getName());
				}
				break;
			case 2:
				Contact hiddenContact = item.group;
				bindCategoryHeader(position, friendCount + hiddenCount,
						R.string.contacts_hidden_contacts, holder);
				hiddenAvatarLoader.loadAvatar(holder.avatarView,
						hiddenContact.contactId);
				if (searchMode) {
					highlightText(holder.nameView, hiddenContact.displayName);
				} else {
					holder.nameView.setText(hiddenContact.displayName);
				}
				// Reads the first number, so a hidden contact with an empty numbers list throws
				// here.
				ContactField field = hiddenContact.numbers.get(0);
				break;
			case 3:
				Contact pullInContact = item.group;
				bindCategoryHeader(position, friendCount + hiddenCount
						+ pullInCount, R.string.pull_in_contacts_visible,
						holder);
				pullInAvatarLoader.loadPhoto(holder.avatarView,
						pullInContact.photoId);
				if (searchMode) {
					highlightText(holder.nameView, pullInContact.displayName);
				} else {
					holder.nameView.setText(pullInContact.displayName);
				}
				// Same requirement as the hidden case: the pull-in contact needs at least one
				// number.
				ContactField field2 = pullInContact.numbers.get(0);
				break;
			case 4:
				Circle circle = item.suggestion;
				bindCategoryHeader(position, friendCount,
						R.string.my_circles, holder);
				holder.avatarView.setImageResource(R.drawable.circle);
				// Circle names are never highlighted, even in search mode.
				holder.nameView.setText(circle.circleName);
				break;
			}
		}
	}

	/**
	 * Only acts in search mode with non-empty search text; otherwise the text view is left as it
	 * was. The first case-insensitive match is coloured: "Alice" searched with "LI" gives index 1
	 * and a span from 1 to 3.
	 */
	private void highlightText(TextView tv, String text) {
		if (searchMode && !StringUtil.isEmpty(searchText)) {
			String key = searchText.toLowerCase();
			String originText = text.toLowerCase();
			int index = originText.indexOf(key);
			SpannableString sp = new SpannableString(text);
			if (-1 != index) {
				ForegroundColorSpan pink = new ForegroundColorSpan(activity
						.getResources().getColor(R.color.color_3095fc));
				sp.setSpan(pink, index, index + searchText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(sp);
		}
	}

	private void bindCategoryHeader(int position, int firstContact,
			int resourceId, ItemHolder holder) {
		// The header shows only on the exact position passed in, so each section gets one header
		// at its start.
		if (position == firstContact) {
			holder.categoryBar.setVisibility(View.VISIBLE);
			holder.categoryTitle.setText(resourceId);
		} else {
			holder.categoryBar.setVisibility(View.GONE);
		}
	}

	private void openPhoneNumberSelect(Contact contact, boolean isOpenSim) {
		if (selectMode == 0) {
			Intent i = new Intent(activity,
					PrivateSelectPhoneNumberActivity.class);
			activity.startActivity(i);
			activity.finish();
		} else {
			Intent intent = new Intent(activity,
					PrivatePhoneNumberSelectToUseActivity.class);
			intent.putExtra("from", "ChooseFriendActivity");
			intent.putExtra("is_show_sim", isOpenSim);
			intent.putExtra("title", "query_text");
			// The phone list is queried by phoneNumberId and packed into the intent before the
			// chooser starts with request code 2.
			intent.putParcelableArrayListExtra(
					"phone_list",
					PrivateNumberTableOperation.queryPhoneNumbers(""
							+ phoneNumberId,
							"query_text"));
			activity.startActivityForResult(intent, 2);
		}
	}

	/**
	 * Only the friend and pull-in loaders are paused and resumed; the hidden-contact loader keeps
	 * running.
	 */
	public void pauseImageLoading() {
		pullInAvatarLoader.pause();
		friendAvatarLoader.pause();
	}

	public void resumeImageLoading() {
		pullInAvatarLoader.resume();
		friendAvatarLoader.resume();
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ContactItem ci = (ContactItem) v.getTag();
			Intent i;
			// The tag set in bindItem drives the action: types 1 and 4 open a chat and finish this
			// activity, while types 2 and 3 differ only in the is_show_sim flag passed on.
			switch (ci.itemType) {
			case 1:
				Friend friend = ci.friend;
				if (friend != null) {
					long kexinId = friend.userId;
					i = new Intent(activity, ChatListViewActivity.class);
					i.putExtra("groupType", 0);
					i.putExtra("groupId", "" + friend.userId);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(i);
					activity.finish();
				}
				break;
			case 2:
				selectedGroup = ci.group;
				openPhoneNumberSelect(selectedGroup, true);
				break;
			case 3:
				selectedGroup = ci.group;
				openPhoneNumberSelect(selectedGroup, false);
				break;
			case 4:
				Circle circle = ci.suggestion;
				if (circle != null) {
					i = new Intent(activity, ChatListViewActivity.class);
					i.putExtra("from", false);
					i.putExtra("groupType", 3);
					i.putExtra("groupId", "" + circle.circleId);
					i.putExtra("groupName", circle.circleName);
					// The circle chat is opened with the current user's id as group owner.
					i.putExtra("groupOwnerId", AppDataManager.peekInstance()
							.getOrCreateUserSettings().userId);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(i);
					activity.finish();
				}
				break;
			}
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading pauses only on fling and resumes on idle, so a touch scroll keeps the state it
		// had. This works only if the adapter is registered as the list's scroll listener.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			resumeImageLoading();
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			pauseImageLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public static class ItemHolder {
		public RelativeLayout itemLayout;
		public ImageView avatarView;
		public TextView nameView;
		public RelativeLayout categoryBar;
		public TextView categoryTitle;

	}// end ItemHolder

}
