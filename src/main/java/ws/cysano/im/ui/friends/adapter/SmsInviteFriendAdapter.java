/*
 * Lists contacts for an SMS invite picker with tap-to-toggle selection: hidden contacts first,
 * then visible contacts from sectionStart. The constructor and updateData set the items and fill a
 * map from each initial letter to the first index with that letter, which is handed to the
 * alphabet bar. Selection is keyed by each item's contactId. That key is stored on the check
 * icon's tag and read back by the row click listener, so selections persist across updateData.
 * getSelectedItems uses those keys as indices into the list given to the constructor. Names can
 * show the typed keyword in color, and scroll state pauses and resumes the photo loader.
 */
package ws.cysano.im.ui.friends.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SmsInviteFriendAdapter extends BaseAdapter implements OnScrollListener {
	private ArrayList<ListItem> items;
	private Context context;
	private AvatarLoader imageLoader;
	private AvatarImageLoader avatarLoader;
	/**
	 * Both key and value are a contactId; only the keys matter, and the map's size is the selected
	 * count.
	 */
	private HashMap<Integer, Integer> selectedPositions = new HashMap<Integer, Integer>();
	/**
	 * Maps a letter to the first index holding a visible contact with that initial; hidden
	 * contacts before sectionStart never enter it.
	 */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	/**
	 * Index of the first visible contact, between 0 and the list size; equal to the size when
	 * there are only hidden contacts.
	 */
	private int sectionStart;
	private boolean highlightEnabled;
	private String keyword = "";
	/**
	 * Keeps the list passed to the constructor; updateData replaces items but never this field.
	 */
	private ArrayList<ListItem> allItems;

	public SmsInviteFriendAdapter(Context context, ArrayList<ListItem> items, int hiddenContactStart, QuickAlphabeticBar alphaBar) {
		this.context = context;
		this.items = items;
		imageLoader = new AvatarLoader(context, R.drawable.contact_friend_bg);
		avatarLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);
		sectionStart = hiddenContactStart;
		allItems = items;
		// The index is built only if at least one visible contact follows the hidden ones; for
		// example, a start of 4 in a 4-item list builds nothing.
		if (hiddenContactStart < items.size()) {
			buildAlphaIndex(alphaBar);
		}
	}

	public int getSelectedCount() {
		return selectedPositions.size();
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * Returns null rather than an empty list when nothing is selected; each stored key is used as
	 * an index into allItems.
	 */
	public ArrayList<ListItem> getSelectedItems() {
		if (selectedPositions.isEmpty()) {
			return null;
		} else {
			ArrayList<ListItem> selectedItems = new ArrayList<ListItem>();
			for (int position : selectedPositions.keySet()) {
				ListItem listItem = allItems.get(position);
				selectedItems.add(listItem);
			}
			return selectedItems;
		}
	}

	/**
	 * The map is cleared before rebuilding because buildAlphaIndex only adds letters that are
	 * absent, and the same map instance stays with the alphabet bar.
	 */
	public void updateData(ArrayList<ListItem> filteredItems, int hiddenContactStart, QuickAlphabeticBar alphaBar, boolean highlightEnabled) {
		items = filteredItems;
		sectionStart = hiddenContactStart;
		this.highlightEnabled = highlightEnabled;
		notifyDataSetChanged();
		alphaIndexer.clear();
		buildAlphaIndex(alphaBar);
	}

	private void buildAlphaIndex(QuickAlphabeticBar alphaBar) {
		if (alphaBar != null) {
			final int size = items.size();
			// Example: with sectionStart 2 and initials B, B, C at indices 2 to 4, the map becomes
			// B→2 and C→4.
			for (int i = sectionStart; i < size; i++) {
				Contact contact = items.get(i).contact;
				String key = PinyinHelper.getAlpha(contact.sortKey);
				// Keeps the first occurrence so a jump lands on the top of the letter's run.
				if (!alphaIndexer.containsKey(key)) {
					alphaIndexer.put(key, i);
				}
			}
			alphaBar.setAlphaIndexer(alphaIndexer);
		}
	}

	@Override
	public int getCount() {
		return (null != items ? items.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return null != items && position > -1 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The item id is the contact's contactId, the same key used for selection.
		return null != items && position > -1 && position < items.size() ? items.get(position).contactId : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = createOrReuseView(convertView);
		ViewHolder holder = (ViewHolder) view.getTag();
		bindView(position, view, holder);
		return view;
	}

	private void bindView(int position, View view, ViewHolder holder) {
		ListItem listItem = (ListItem) getItem(position);
		// The check icon is made non-clickable and the whole row takes the click, which reads the
		// contactId back from this tag.
		holder.checkView.setTag(listItem.contactId);
		holder.checkView.setClickable(false);
		boolean selected = isSelected(listItem.contactId);
		setCheckState(holder.checkView, selected);
		view.setOnClickListener(checkClickListener);
		// The divider starts visible and is hidden below the last row of a section, where the next
		// item is missing or of another type.
		holder.divider.setVisibility(View.VISIBLE);

		if (listItem != null) {
			ListItem listItem2 = null;
			switch (listItem.type) {
			case ListItem.TYPE_HIDDEN_CONTACT:
				Contact hc = listItem.contact;
				// position + 1 <= size - 1 just checks that a following item exists.
				if (position + 1 <= items.size() - 1) {
					listItem2 = (ListItem) getItem(position + 1);
				}
				if (listItem2 != null && listItem2.type == ListItem.TYPE_HIDDEN_CONTACT)
					;
				else
					holder.divider.setVisibility(View.GONE);
				// Hidden contacts start at row 0, so only that row shows the hidden-contacts
				// header.
				showCategoryHeader(position, 0, R.string.contacts_hidden_contacts, holder);
				holder.alphaBar.setVisibility(View.GONE);
				avatarLoader.loadAvatar(holder.avatarView, hc.contactId);
				if (highlightEnabled) {
					highlightText(holder.nameView, hc.displayName);
				} else {
					holder.nameView.setText(hc.displayName);
				}
				break;
			case ListItem.TYPE_CONTACT:
				if (position + 1 <= items.size() - 1) {
					listItem2 = (ListItem) getItem(position + 1);
				}
				if (listItem2 != null && listItem2.type == ListItem.TYPE_CONTACT)
					;
				else
					holder.divider.setVisibility(View.GONE);
				Contact contact = listItem.contact;
				// Visible contacts begin at sectionStart, so that row alone gets the contacts
				// header.
				showCategoryHeader(position, sectionStart, R.string.pull_in_contacts_visible, holder);
				bindAlphaHeader(contact, position, holder);
				imageLoader.loadPhoto(holder.avatarView, contact.photoId);
				holder.shieldView.setVisibility(View.GONE);
				if(highlightEnabled){
					highlightText(holder.nameView, contact.displayName);
				}else{
					holder.nameView.setText(contact.displayName);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Finds the first case-insensitive match of the keyword and colors that many characters from
	 * the match. Example: "Anna" with "nn" gives offset 1 and colors characters 1 to 3. It does
	 * nothing when highlighting is off or the keyword is empty.
	 */
	private void highlightText(TextView nameView, String str) {
		if (highlightEnabled && !StringUtil.isEmpty(keyword)) {
			String strMin = str.toLowerCase();
			String keyMin = keyword.toLowerCase();
			int offset = strMin.indexOf(keyMin);
			SpannableString sp = new SpannableString(str);
			if (-1 != offset) {
				sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_color_blue)), offset, offset + keyword.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			nameView.setText(sp);
		}
	}

	// The alphabet section bar stays hidden in this list; only its text is updated
	private void bindAlphaHeader(Contact contact, int position, ViewHolder holder) {
		// At row 0 the comparison key is "". Otherwise it is the previous item's initial, which
		// may come from a hidden contact. Example: previous "A" and current "B" set the text to
		// "B".
		String sortKey = PinyinHelper.getAlpha(contact.sortKey);
		String lastSortKey = "";
		if (position != 0) {
			lastSortKey = " ";
			if (position - 1 >= 0) {
				ListItem item = items.get(position - 1);
				lastSortKey = PinyinHelper.getAlpha(item.contact.sortKey);
			}
		}

		if (!sortKey.equals(lastSortKey)) {
			holder.alphaBar.setVisibility(View.GONE);
			holder.alphaText.setText(sortKey);
		} else {
			holder.alphaBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Both branches set visibility because recycled rows may carry a header from another position.
	 */
	private void showCategoryHeader(int position, int headStartPosition, int titleId, ViewHolder holder) {
		if (position == headStartPosition) {
			holder.categoryBar.setVisibility(View.VISIBLE);
			holder.categoryText.setText(titleId);
		} else {
			holder.categoryBar.setVisibility(View.GONE);
		}
	}

	private View createOrReuseView(View convertView) {
		View view;
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.smsinvitefriend_item, null);
			holder.nameView = (TextView) view.findViewById(R.id.contacts_item_name_textView);
			holder.divider = (ImageView) view.findViewById(R.id.null_imageView);
			holder.avatarView = (ImageView) view.findViewById(R.id.group_add_member_item_imageView);
			holder.shieldView = (ImageView) view.findViewById(R.id.shield_view);
			holder.checkView = (ImageView) view.findViewById(R.id.group_add_member_item_iv);
			holder.alphaBar = (RelativeLayout) view.findViewById(R.id.item_alpha_bar);
			holder.alphaText = (TextView) view.findViewById(R.id.item_alpha_textView);
			holder.categoryBar = (RelativeLayout) view.findViewById(R.id.item_category_bar);
			holder.categoryText = (TextView) view.findViewById(R.id.item_category_textView);
			view.setTag(holder);
		} else {
			view = convertView;
			ViewHolder holder = (ViewHolder) view.getTag();
			// Reused rows have the alpha bar hidden and the category bar visible before bindView
			// decides.
			holder.alphaBar.setVisibility(View.GONE);
			holder.categoryBar.setVisibility(View.VISIBLE);
		}
		return view;
	}

	private OnClickListener checkClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageView check = (ImageView) v.findViewById(R.id.group_add_member_item_iv);
			// The tag holds the row's contactId, so the selection key is the contact, not the
			// row's position.
			int position = (Integer) check.getTag();
			boolean selected = !isSelected(position);
			setCheckState(check, selected);
			if (selected) {
				selectedPositions.put(position, position);
			} else {
				selectedPositions.remove(position);
			}
		}
	};

	/**
	 * Looks up by contactId; any stored entry counts as selected.
	 */
	private boolean isSelected(int position) {
		Integer val = selectedPositions.get(position);
		return val != null ? true : false;
	}

	/**
	 * An unselected check is INVISIBLE rather than GONE, so it keeps its space and the row layout
	 * does not shift.
	 */
	private void setCheckState(ImageView check, boolean selected) {
		if (selected) {
			check.setVisibility(View.VISIBLE);
			check.setImageResource(R.drawable.sms_invite_friend_select);
		} else {
			check.setVisibility(View.INVISIBLE);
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

	/**
	 * Clears the contact photo loader's cache; the scroll listener does not call it.
	 */
	public void resumeLoading() {
		imageLoader.clearCache();
	}

	public void pauseLoading() {
		imageLoader.pause();
	}

	public void flushLoading() {
		imageLoader.resume();
	}

	/**
	 * contactId serves both as the selection key and as the adapter's item id.
	 */
	public static class ListItem {
		public static final int TYPE_FRIEND = 1;
		public static final int TYPE_HIDDEN_CONTACT = 2;
		public static final int TYPE_CONTACT = 3;
		public int type;
		public Circle friendInfo;
		public Friend friend;
		public Contact contact;
		public int contactId;
		/** Position of the entry in its list. */
		public int index;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fling pauses contact photo loading and idle resumes it; avatarLoader, used for hidden
		// contacts, is unaffected.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			flushLoading();
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			pauseLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

}
