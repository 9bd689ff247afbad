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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.privatecall.R;

/**
 * Adapter used for multi-selection in contact list when adding group members.
 * Items are divided into 3 sections:
 * 1. friends
 * 2. hidden contacts
 * 3. visible contacts, indexed alphabetically
 */
public class ContactSelectAdapter extends BaseAdapter implements OnScrollListener {

	private Context context;
	private ArrayList<ContactItem> items;

	/**
	 * Presence of a key marks a row selected. Keys come from ContactItem.itemId through the
	 * checkbox tag, but getSelectedItems and the hidden-section methods read them back as indexes
	 * into allItems. So an item's itemId must equal its list position for these lookups to match.
	 */
	private HashMap<Integer, Integer> selectedPositions = new HashMap<Integer, Integer>();
	private HiddenSelectionListener selectionListener;
	/**
	 * First list position of each index letter in the visible section, handed to the alphabet bar.
	 */
	private HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();

	private FriendPhotoLoader clickLoader; // friend avatar loading
	private AvatarLoader thumbLoader; // visible contact photo loading
	private AvatarImageLoader contactLoader; // hidden contact photo loading

	private LayoutInflater inflater;
	private int firstSectionSize; // size of the friends section
	private int secondSectionOffset; // size of the hidden contacts section

	private int headerOffset; // index of the hidden contacts header
	private ArrayList<ContactItem> allItems; // list given to the constructor, used for checking positions

	/**
	 * Running count of selections past the friends section made by clicks; clearHiddenSelection
	 * resets it to zero.
	 */
	private int hiddenSelectedCount = 0;

	/**
	 * itemType picks the branch in bindView: friend is read for type 1, contact for types 2 and 3.
	 */
	public static class ContactItem {
		public int itemType; // 1 for friend, 2 for hidden contact, 3 for visible contact
		public int itemId;
		public Friend friend;
		public Contact contact;
	}

	/**
	 * Listener notified when the selection of items past the friends section changes
	 */
	public interface HiddenSelectionListener {
		/**
		 * Notify that all hidden contacts have been deselected
		 */
		void onLastHiddenDeselected();

		/**
		 * Notify that a hidden contact was clicked while none was selected
		 */
		void onFirstHiddenSelected();
	}

	/**
	 * userLineCount is the friends section size and contactLineCount the hidden section size, so
	 * visible contacts start at userLineCount + contactLineCount.
	 */
	public ContactSelectAdapter(Context c, ArrayList<ContactItem> contacts, int userLineCount, int contactLineCount, QuickAlphabeticBar bar) {
		context = c;
		items = contacts;
		clickLoader = new FriendPhotoLoader(c, R.drawable.contact_friend_bg);
		thumbLoader = new AvatarLoader(c, R.drawable.contact_friend_bg);
		contactLoader = new AvatarImageLoader(c, R.drawable.contact_friend_bg);
		headerOffset = userLineCount;
		firstSectionSize = userLineCount;
		secondSectionOffset = contactLineCount;
		allItems = contacts;
		inflater = LayoutInflater.from(context);

		// The alphabet index is built only when the visible section has at least one row, e.g. 2
		// friends, 3 hidden and 10 items leave visible rows 5 to 9.
		if (userLineCount + contactLineCount < contacts.size()) {
			buildAlphaIndex(bar);
		}
	}

	/**
	 * Set listener used for selection state of "Hidden Contacts" header
	 *
	 * @param listener
	 */
	public void setSelectionListener(HiddenSelectionListener listener) {
		selectionListener = listener;
	}

	/**
	 * Get selected items of the friends section
	 *
	 * @return
	 */
	public ArrayList<ContactItem> getSelectedItems() {
		ArrayList<ContactItem> selectedList = null;
		// Returns null, not an empty list, when there are no friends or nothing is selected;
		// callers must check for null.
		if (firstSectionSize != 0 && !selectedPositions.isEmpty()) {
			selectedList = new ArrayList<ContactItem>();
			for (int position : selectedPositions.keySet()) {
				if (position > -1 && position < firstSectionSize) {
					selectedList.add(allItems.get(position));
				}
			}
		}
		return selectedList;
	}

	/**
	 * Counts selections in every section, not only friends.
	 */
	public int getSelectedCount(){
		return selectedPositions.size();
	}

	/**
	 * Get selected items past the friends section
	 *
	 * @return
	 */
	public ArrayList<ContactItem> getHiddenSelectedItems() {
		ArrayList<ContactItem> hiddenList = null;
		// Returns null when every item is a friend or nothing is selected.
		if (allItems.size() != firstSectionSize && !selectedPositions.isEmpty()) {
			hiddenList = new ArrayList<ContactItem>();
			Iterator<Integer> it = selectedPositions.keySet().iterator();
			int filteredAllItemCount = allItems.size();
			while (it.hasNext()) {
				int position = it.next();
				if (position >= firstSectionSize && position < filteredAllItemCount) {
					hiddenList.add(allItems.get(position));
				}
			}
		}
		return hiddenList;
	}

	/**
	 * Count all selected items past the friends section
	 *
	 */
	private int countHiddenSelected() {
		int count = 0;
		if (allItems.size() != firstSectionSize && !selectedPositions.isEmpty()) {
			Iterator<Integer> it = selectedPositions.keySet().iterator();
			int filteredAllItemCount = allItems.size();
			while (it.hasNext()) {
				int position = it.next();
				if (position >= firstSectionSize && position < filteredAllItemCount) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Clear selection of all items past the friends section
	 */
	public void clearHiddenSelection() {
		hiddenSelectedCount = 0;
		// Removal goes through the iterator; removing from the map directly while iterating its
		// key set would throw ConcurrentModificationException.
		Iterator<Integer> it = selectedPositions.keySet().iterator();
		int filteredAllItemCount = allItems.size();
		while(it.hasNext()) {
			int position = it.next();
			if (position >= firstSectionSize
					&& position < filteredAllItemCount) {
				it.remove();
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Load new set of data
	 * @param contacts
	 * @param userLineCount
	 * @param contactLineCount
	 * @param bar
	 */
	public void updateData(ArrayList<ContactItem> contacts, int userLineCount, int contactLineCount, QuickAlphabeticBar bar) {
		items = contacts;
		headerOffset = userLineCount;
		secondSectionOffset = contactLineCount;
		this.notifyDataSetChanged();
		// Old letters are dropped first so positions from the previous data are not kept.
		alphaIndex.clear();
		buildAlphaIndex(bar);
	}

	/**
	 * Build alphabet index of contact names in the visible contacts section.
	 *
	 * @param bar
	 */
	private void buildAlphaIndex(QuickAlphabeticBar bar) {
		if(bar != null) {
			int size = items.size();
			// Scans only the visible section. Only absent letters are stored, which keeps the
			// first position of each letter, e.g. A at 5, A at 6, B at 7 gives {A=5, B=7}.
			for (int i = headerOffset + secondSectionOffset; i < size; i++) {
				String flag = PinyinHelper.getAlpha(items.get(i).contact.sortKey);
				if (!alphaIndex.containsKey(flag)) {
					alphaIndex.put(flag, i);
				}
			}
			bar.setAlphaIndexer(alphaIndex);
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items != null && position > -1 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return items != null && position > -1 && position < items.size() ? items.get(position).itemId : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = inflateView(convertView);
		ContactViewHolder holder = (ContactViewHolder)convertView.getTag();

		//bind the item view
		bindView(position, convertView, holder);
		return convertView;
	}

	/**
	 * Toggles selection of the clicked item and notifies the hidden
	 * selection listener
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageView cb = (ImageView) v.findViewById(R.id.group_add_member_item_iv);
			// The tag is the Integer set in bindView and is unboxed here as the selection key.
			int pos = (Integer) cb.getTag();
			boolean check = false;

			if(!isSelected(pos)){
				check = true;
			}else{
				check = false;
			}

			setCheckState(cb, check);
			if (check) {
				selectedPositions.put(pos, pos);
			} else {
				selectedPositions.remove(pos);
			}

			// need check if any of hidden contacts selected
			if (isHiddenPosition(pos)) {
				// hiddenSelectedCount still holds the count from before this click, so
				// onFirstHiddenSelected fires when the first hidden row is selected; the counter is
				// updated only afterwards.
				if (hiddenSelectedCount == 0) {
					if (selectionListener != null) {
						selectionListener.onFirstHiddenSelected();
					}
				} else if ((countHiddenSelected() == 0) && !check) {
					// no selected hidden member left
					if (selectionListener != null) {
						selectionListener.onLastHiddenDeselected();
					}
				}
				if (check) {
					hiddenSelectedCount++;
				} else {
					hiddenSelectedCount--;
				}
			}
		}
	};

	private void bindView(int position, View convertView, ContactViewHolder holder) {
		ContactItem item = (ContactItem) getItem(position);

		// save item id, used as the selection key
		holder.checkBox.setTag(item.itemId);

		// the item view handles clicks, set the checkbox not clickable.
		holder.checkBox.setClickable(false);
		// Check state is recomputed from the map on every bind, so a recycled row never shows
		// another row's mark.
		boolean checked = isSelected(item.itemId);
		setCheckState(holder.checkBox, checked);

		convertView.setOnClickListener(itemClickListener);
		if (item != null) {
			switch (item.itemType) {
				case 1: {
					Friend friend = item.friend;
					holder.alphaBar.setVisibility(View.GONE);

					// set header of friends section if needed
					bindCategory(position, 0, R.string.cysano_friend, holder);

					// set user avatar and display name
					clickLoader.displayPhoto(holder.avatar, friend.phoId);
					holder.nameView.setText(friend.getName());
					break;
				}
				case 2: {
					Contact contact = item.contact;
					// set header of hidden contacts section if needed
					bindCategory(position, headerOffset, R.string.contacts_hidden_contacts, holder);
					holder.alphaBar.setVisibility(View.GONE);
					// set user avatar and display name
					contactLoader.loadAvatar(holder.avatar, contact.contactId);
					holder.nameView.setText(contact.getDisplayName(context));
					break;
				}
				case 3: {
					Contact contact = item.contact;
					// set header of visible contacts section if needed
					bindCategory(position, headerOffset + secondSectionOffset, R.string.pull_in_contacts_visible, holder);
					bindSectionHeader(contact, position, holder);
					// set user avatar and display name
					thumbLoader.loadPhoto(holder.avatar, contact.photoId);
					holder.nameView.setText(contact.getDisplayName(context));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The letter bar is shown only where a row's index letter differs from the row above, giving
	 * one header per letter.
	 */
	private void bindSectionHeader(Contact contact, int position, ContactViewHolder holder) {
		// set alphabet header of visible contacts
		String currentId = PinyinHelper.getAlpha(contact.sortKey);
		String preId;
		if (position != headerOffset) {
			if (position - 1 >= 0) {
				Contact preContact = items.get(position - 1).contact;
				preId = PinyinHelper.getAlpha(preContact.sortKey);
			} else {
				preId = " ";
			}
		} else {
			preId = "";
		}

		if (!preId.equals(currentId)) {
			holder.alphaBar.setVisibility(View.VISIBLE);
			holder.alphaLetter.setText(currentId);
		} else {
			holder.alphaBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The category header appears only on the first row of a section: 0 for friends, headerOffset
	 * for hidden, headerOffset + secondSectionOffset for visible.
	 */
	private void bindCategory(int position, int compareIndex, int categoryRes, ContactViewHolder holder) {
		if (position == compareIndex) {
			holder.categoryBar.setVisibility(View.VISIBLE);
			holder.categoryLabel.setText(categoryRes);
		} else {
			holder.categoryBar.setVisibility(View.GONE);
		}
	}

	private View inflateView(View convertView) {
		// A recycled view has both bars made visible again; bindView then hides them per row.
		if (convertView == null) {
			ContactViewHolder holder = new ContactViewHolder();

			convertView = inflater.inflate(R.layout.addnewcirclemember_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.group_add_member_item_textview);
			holder.avatar = (ImageView)convertView.findViewById(R.id.group_add_member_item_imageView);
			holder.checkBox = (ImageView) convertView.findViewById(R.id.group_add_member_item_iv);
			holder.alphaBar = (RelativeLayout) convertView.findViewById(R.id.item_alpha_bar);
			holder.alphaLetter = (TextView) convertView.findViewById(R.id.item_alpha_textView);

			holder.categoryBar = (RelativeLayout) convertView.findViewById(R.id.item_category_bar);
			holder.categoryLabel = (TextView) convertView.findViewById(R.id.item_category_textView);
			convertView.setTag(holder);
		} else {
			ContactViewHolder holder = (ContactViewHolder)convertView.getTag();
			holder.alphaBar.setVisibility(View.VISIBLE);
			holder.categoryBar.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Check if the position lies past the friends section
	 *
	 * @param position
	 * @return
	 */
	private boolean isHiddenPosition(int position) {
		// Any position from the end of the friends section up to allItems.size() counts, so
		// visible contacts count here as well.
		int filteredAllItemCount = allItems.size();
		return position >= firstSectionSize && position < filteredAllItemCount;
	}

	private boolean isSelected(int pos){
		return selectedPositions.get(pos) != null ? true : false;
	}

	private void setCheckState(ImageView checkbox, boolean check) {
		if (check) {
			checkbox.setImageResource(R.drawable.group_check_on);
		} else {
			checkbox.setImageResource(R.drawable.group_check);
		}
	}

	class ContactViewHolder {
		ImageView avatar;
		TextView nameView;
		ImageView checkBox;
		RelativeLayout categoryBar;
		TextView categoryLabel;

		RelativeLayout alphaBar;
		TextView alphaLetter;
	}

	/**
	 * Stops image loading
	 */
	public void stopImageLoading() {
		thumbLoader.release();
		clickLoader.release();
	}

	/**
	 * Pause image loading
	 */
	public void pauseImageLoading() {
		thumbLoader.pause();
		clickLoader.pause();
	}

	/**
	 * Resume image loading
	 */
	public void resumeImageLoading() {
		thumbLoader.resume();
		clickLoader.resume();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading resumes only when idle and pauses only on fling; a touch scroll leaves the
		// current state.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			resumeImageLoading();
		} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			pauseImageLoading();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
	}
}
