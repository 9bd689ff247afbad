/*
 * Lists contacts for multi-selection, storing check state per contactId and building a letter
 * index for a quick alphabetic bar. The constructor marks every contact unchecked and builds the
 * letter index from alphaStart onward. updateContacts swaps the list and rebuilds the index but
 * keeps earlier selections. getView reuses or inflates a row; bindView then loads the avatar, sets
 * the category and letter headers and the first phone number, and attaches a click listener that
 * flips the contact's flag. getSelectedContacts turns the flags back into Contact objects, and
 * scroll callbacks pause avatar loading during flings.
 */
package ws.cysano.im.ui.privatenumber.adapter;

import android.content.Context;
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
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter.ListItem;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Contacts adapter.
 */
public class ContactSelectAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	private ArrayList<ListItem> items;
	private Context context;
	private AvatarLoader imageLoader;
	private AvatarImageLoader photoLoader;
	/**
	 * Maps each index letter to the first position that carries it, counted from alphaStart, for
	 * the alphabetic bar to jump to.
	 */
	private HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
	/**
	 * Keyed by contactId rather than position, so a flag follows the contact across list changes
	 * and rows sharing an id share one flag.
	 */
	private HashMap<Integer, Boolean> selectedMap;
	/**
	 * Position of the first row in the letter index and of the visible-contacts category bar.
	 */
	private int alphaStart;

	public ContactSelectAdapter(Context context, ArrayList<ListItem> friends,
								int alphaStart, QuickAlphabeticBar alphabeticBar) {
		this.items = friends;
		imageLoader = new AvatarLoader(context, R.drawable.friend);
		photoLoader = new AvatarImageLoader(context, R.drawable.friend);
		this.context = context;
		this.alphaStart = alphaStart;
		initSelection();

		// Skipped when no row lies at or after alphaStart, leaving the bar's indexer unset.
		if (this.alphaStart < friends.size())
			buildAlphaIndex(alphabeticBar);
	}

	/**
	 * For each id flagged true, scans the whole item list and adds every item with that id. The
	 * result follows HashMap order, not list order.
	 */
	public ArrayList<Contact> getSelectedContacts() {
		ArrayList<Contact> list = new ArrayList<Contact>();
		Iterator<Map.Entry<Integer, Boolean>> itor = selectedMap.entrySet()
				.iterator();
		while (itor.hasNext()) {
			Map.Entry<Integer, Boolean> entry = itor.next();
			if (entry.getValue()) {
				long id = entry.getKey();
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).contactId == id) {
						list.add(items.get(i).contact);
					}
				}
			}
		}
		return list;
	}

	private void buildAlphaIndex(QuickAlphabeticBar alphabeticBar) {

		if (alphabeticBar == null)
			return;

		int count = items.size();
		// Keeps only the first position per letter. With letters A, A, B at positions 3, 4, 5, the
		// index gets A→3 and B→5.
		for (int i = alphaStart; i < count; i++) {
			if (items != null && items.get(i) != null) {
				String name = PinyinHelper.getAlpha(items.get(i).contact.sortKey);
				if (!alphaIndex.containsKey(name)) {
					alphaIndex.put(name, i);
				}
			}
		}
		alphabeticBar.setAlphaIndexer(alphaIndex);
	}

	/**
	 * Every contact starts unchecked; only the constructor calls this.
	 */
	private void initSelection() {
		selectedMap = new HashMap<Integer, Boolean>();
		for (int i = 0; i < items.size(); i++) {
			selectedMap.put(items.get(i).contactId, false);
		}
	}

	/**
	 * Leaves selectedMap as is, so picks carry over by id, and ids new to the map read as
	 * unchecked through isChecked. Unlike the constructor, this hands the index to the bar even
	 * when the loop adds nothing.
	 */
	public void updateContacts(ArrayList<ListItem> friends, int start,
							   QuickAlphabeticBar alphabeticBar) {
		this.items = friends;
		alphaStart = start;
		notifyDataSetChanged();

		alphaIndex.clear();
		buildAlphaIndex(alphabeticBar);
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return (items == null || position <= -1 || position >= items.size()) ? null
				: items.get(position);
	}

	/**
	 * The position itself serves as the id, or -1 when it is out of range.
	 */
	public long getItemId(int id) {
		return (items == null || id <= -1 || id >= items.size()) ? -1 : id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View result = obtainView(convertView);
		bindView(position, result, (ContactViewHolder) result.getTag());
		return result;
	}

	private void bindView(int position, View view,
						  ContactViewHolder contactViewHolder) {
		ListItem item = (ListItem) getItem(position);
		if (item != null) {
			// The tag carries the ListItem so checkListener can tell which contact a tapped row
			// shows.
			contactViewHolder.checkBox.setTag(item);
			view.setOnClickListener(checkListener);

			// Local contacts load through photoLoader and get the hidden-contacts bar at position
			// 0 with no letter header. Others load through imageLoader and get the
			// visible-contacts bar at alphaStart plus letter headers.
			if (item.contact.isLocal) {
				photoLoader.loadAvatar(contactViewHolder.headImage,
						item.contactId);
				updateCategoryBar(position, 0, R.string.contacts_hidden_contacts,
						contactViewHolder);
				contactViewHolder.topBar.setVisibility(View.GONE);
			} else {
				imageLoader
						.loadPhoto(contactViewHolder.headImage, item.contactId);
				updateCategoryBar(position, alphaStart,
						R.string.pull_in_contacts_visible, contactViewHolder);
				updateSectionHeader(item, position, contactViewHolder);
			}

			// Only the first number is shown, so every item needs at least one number or this get
			// throws.
			ContactField phoneField = item.contact.numbers.get(0);

			contactViewHolder.emailText
					.setText(getPhoneTypeLabel(phoneField.type, context) + ":"
							+ phoneField.value);

			contactViewHolder.nameText.setText(item.contact.displayName);
			boolean checked = isChecked(item);
			setCheckIcon(contactViewHolder.checkBox, checked);
		}
	}

	/**
	 * Type codes not listed here, such as 0 or 11, fall back to the mobile label.
	 */
	private String getPhoneTypeLabel(int t, Context context) {
		String typeName = "";
		switch (t) {
			case 1:
				typeName = context.getResources().getString(
						R.string.number_tip_familyphone);
				break;
			case 2:
				typeName = context.getResources().getString(
						R.string.number_tip_mobile);
				break;
			case 3:
				typeName = context.getResources().getString(
						R.string.number_tip_workphone);
				break;
			case 4:
				typeName = context.getResources().getString(
						R.string.number_tip_workfax);
				break;
			case 5:
				typeName = context.getResources().getString(
						R.string.number_tip_familyfax);
				break;
			case 6:
				typeName = context.getResources().getString(
						R.string.number_tip_pager);
				break;
			case 7:
				typeName = context.getResources().getString(
						R.string.number_tip_otherphone);
				break;
			case 8:
				typeName = context.getResources().getString(
						R.string.number_tip_callback);
				break;
			case 9:
				typeName = context.getResources().getString(
						R.string.number_tip_carphone);
				break;
			case 10:
				typeName = context.getResources().getString(
						R.string.number_tip_companymain);
				break;
			case 14:
				typeName = context.getResources().getString(
						R.string.number_tip_radio);
				break;
			case 19:
				typeName = context.getResources().getString(
						R.string.number_tip_assistant);
				break;
			default:
				typeName = context.getResources().getString(
						R.string.number_tip_mobile);
				break;
		}
		return typeName;
	}

	private View.OnClickListener checkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageView checkButton = (ImageView) v
					.findViewById(R.id.select_contacts_item_select_checkbox);
			ListItem tmpFriend = (ListItem) checkButton.getTag();
			// Flips the stored flag and redraws only this icon, with no notifyDataSetChanged.
			boolean nowChecked = !isChecked(tmpFriend);
			selectedMap.put(tmpFriend.contactId, nowChecked);
			setCheckIcon(checkButton, nowChecked);

		}
	};

	public boolean isChecked(ListItem item) {
		Boolean isSelected = selectedMap.get(item.contactId);
		// A contact absent from the map counts as unchecked.
		return isSelected == null ? false : isSelected;
	}

	public void setCheckIcon(ImageView checkBox, boolean checked) {
		if (checked) {
			checkBox.setBackgroundResource(R.drawable.circle_check_on);
		} else {
			checkBox.setBackgroundResource(R.drawable.circle_check);
		}
	}

	/**
	 * Returns the uppercased first non-space character when it is an ASCII letter, otherwise "#".
	 * Example: "  zhang" gives "Z", while "3com", "" and null give "#".
	 */
	public String getIndexLetter(String sortKey) {
		String result = "";
		if (sortKey == null) {
			result = "#";
		} else if (sortKey.trim().length() == 0) {
			result = "#";
		} else {
			char first = sortKey.trim().substring(0, 1).charAt(0);
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(first + "").matches()) {
				result = (first + "").toUpperCase();
			} else {
				result = "#";
			}
		}
		return result;
	}

	private void updateCategoryBar(int position, int categoryIndex,
								   int categoryText, ContactViewHolder holder) {
		// The bar shows only on the row whose position equals categoryIndex.
		if (position == categoryIndex) {
			holder.categoryBar.setVisibility(View.VISIBLE);
			holder.categoryText.setText(categoryText);
		} else {
			holder.categoryBar.setVisibility(View.GONE);
		}
	}

	private View obtainView(View convertView) {
		View result = null;
		if (convertView == null) {
			ContactViewHolder contactViewHolder = new ContactViewHolder();
			result = LayoutInflater.from(context).inflate(
					R.layout.select_contacts_item, null);
			contactViewHolder.topBar = (RelativeLayout) result
					.findViewById(R.id.select_contacts_item_top_relative);
			contactViewHolder.topText = (TextView) result
					.findViewById(R.id.select_contacts_item_top_textView);
			contactViewHolder.checkBox = (ImageView) result
					.findViewById(R.id.select_contacts_item_select_checkbox);
			// Kept unfocusable so the row itself receives the click that checkListener handles.
			contactViewHolder.checkBox.setFocusable(false);
			contactViewHolder.nameText = (TextView) result
					.findViewById(R.id.select_contacts_item_name_textView);
			contactViewHolder.emailText = (TextView) result
					.findViewById(R.id.select_contacts_item_email_textView);
			contactViewHolder.headImage = (ImageView) result
					.findViewById(R.id.select_contacts_item_head_imageView);
			contactViewHolder.dividerImage = (ImageView) result
					.findViewById(R.id.select_contacts_item_line_imageView);
			contactViewHolder.categoryBar = (RelativeLayout) result
					.findViewById(R.id.item_category_bar);
			contactViewHolder.categoryText = (TextView) result
					.findViewById(R.id.item_category_textView);
			contactViewHolder.badgeImage = (ImageView) result
					.findViewById(R.id.small_badge_imageView);
			result.setTag(contactViewHolder);
		} else {
			result = convertView;
		}
		return result;
	}

	private void updateSectionHeader(ListItem contact,
									 int currentIndex, ContactViewHolder holder) {
		String currentIndexKey = getIndexLetter(contact.contact.sortKey);
		// A space never equals a result of getIndexLetter, so position 0 always shows a header.
		String preIndexKey = " ";
		if (currentIndex - 1 >= 0) {
			preIndexKey = getIndexLetter(items.get(currentIndex - 1).contact.sortKey);
		}
		String nextIndexKey = null;
		if (currentIndex + 1 < getCount()) {
			nextIndexKey = getIndexLetter(items.get(currentIndex + 1).contact.sortKey);
		}

		// A header appears where the letter changes from the previous row.
		if (!preIndexKey.equals(currentIndexKey)) {
			holder.topBar.setVisibility(View.VISIBLE);
			holder.topText.setText(currentIndexKey);
		} else {
			holder.topBar.setVisibility(View.GONE);
		}
		// The divider hides before a letter change and shows inside a group; for the last row
		// nextIndexKey stays null and StringUtil.isEmpty decides. Example with letters A, A, B:
		// row 0 shows its divider, row 1 hides it.
		if (StringUtil.isEmpty(nextIndexKey)) {
			holder.dividerImage.setVisibility(View.VISIBLE);
		} else {
			if (!currentIndexKey.equals(nextIndexKey)) {
				holder.dividerImage.setVisibility(View.GONE);
			} else {
				holder.dividerImage.setVisibility(View.VISIBLE);
			}
		}
	}

	public void pauseImageLoading() {
		imageLoader.pause();
	}

	public void resumeImageLoading() {
		imageLoader.resume();
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Only imageLoader is paused and resumed; photoLoader for local contacts keeps loading, and
	 * touch scrolling changes nothing.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			resumeImageLoading();
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			pauseImageLoading();
		}
	}

	/**
	 * Filled once per inflated row in obtainView and stored as the row's tag for reuse.
	 */
	public static class ContactViewHolder {
		RelativeLayout topBar;
		TextView topText;
		ImageView checkBox;
		TextView nameText;
		ImageView headImage;
		TextView emailText;
		ImageView dividerImage;
		RelativeLayout categoryBar;
		TextView categoryText;
		ImageView badgeImage;
	}

}
