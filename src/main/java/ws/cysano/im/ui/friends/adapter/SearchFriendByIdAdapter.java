/*
 * Shows search results in three consecutive sections held in one list of typed items: matched
 * friends, then hidden contacts, then visible contacts. setData supplies the items together with
 * the section sizes. matchedCount is the index where hidden contacts begin, and matchedCount +
 * hiddenCount is where visible contacts begin, so the caller must order the items that way.
 * getView reuses or inflates a row, then bindView fills it by item type. bindView shows a category
 * header on the first row of each section and, for visible contacts, a letter header when the
 * initial changes. Scroll state changes pause or resume two of the image loaders.
 */
package ws.cysano.im.ui.friends.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.privatecall.R;

public class SearchFriendByIdAdapter extends BaseAdapter implements OnScrollListener {
	private ArrayList<ListItem> items;
	private Context context;
	private AvatarLoader imageLoader;
	private AvatarImageLoader avatarLoader;
	private FriendPhotoLoader photoLoader;
	/**
	 * Number of friend items at the head of the list, which is also the index of the first hidden
	 * contact.
	 */
	private int matchedCount;
	/**
	 * Number of hidden contacts; added to matchedCount it gives the index of the first visible
	 * contact.
	 */
	private int hiddenCount;
	private View.OnClickListener onItemClickListener;

	public SearchFriendByIdAdapter(Context context) {
		this.context = context;
		imageLoader = new AvatarLoader(context, R.drawable.contact_friend_bg);
		avatarLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);
		photoLoader = new FriendPhotoLoader(context, R.drawable.contact_friend_bg);
	}

	/**
	 * Example: with 2 friends and 3 hidden contacts, the friends header goes on row 0, the hidden
	 * header on row 2 and the contacts header on row 5.
	 */
	public void setData(ArrayList<ListItem> items, int matchedCount, int hiddenCount) {
		this.items = items;
		this.matchedCount = matchedCount;
		this.hiddenCount = hiddenCount;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (null != items ? items.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions or a null list yield null, which bindView checks before it reads
		// the item.
		return null != items && position > -1 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, or -1 when the position is out of range.
		return null != items && position > -1 && position < items.size() ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Switches to the list's own context, which is then used for inflating rows and resolving
		// display names.
		context = parent.getContext();
		View view = createOrReuseView(convertView);
		ViewHolder holder = (ViewHolder) view.getTag();
		bindView(position, view, holder);
		return view;
	}

	private void bindView(int position, View view, ViewHolder holder) {

		ListItem listItem = (ListItem) getItem(position);
		// The detail icon carries the item as its tag, so a click handler can tell which row was
		// tapped; this is set even when the item is null.
		holder.detailView.setOnClickListener(onItemClickListener);
		holder.detailView.setTag(listItem);

		if (listItem != null) {
			switch (listItem.type) {
			case ListItem.TYPE_FRIEND:
				Friend friend = listItem.friend;
				holder.alphaBar.setVisibility(View.GONE);
				holder.shieldView.setVisibility(View.GONE);
				// Friends always start at row 0, so only that row gets the matched-friends header.
				showCategoryHeader(position, 0, R.string.friends_matched, holder);
				photoLoader.displayPhoto(holder.avatarView, friend.phoId);
				holder.nameView.setText(friend.getName());
				break;
			case ListItem.TYPE_HIDDEN_CONTACT:
				Contact hc = listItem.contact;
				showCategoryHeader(position, matchedCount, R.string.contacts_hidden_contacts, holder);
				holder.alphaBar.setVisibility(View.GONE);
				holder.shieldView.setVisibility(View.VISIBLE);
				avatarLoader.loadAvatar(holder.avatarView, hc.contactId);
				holder.nameView.setText(hc.getDisplayName(context));
				break;
			case ListItem.TYPE_CONTACT:
				Contact contact = listItem.contact;
				// Visible contacts start after all friends and hidden contacts, so their header
				// goes on the row at the sum of both counts.
				showCategoryHeader(position, matchedCount + hiddenCount, R.string.pull_in_contacts_visible, holder);
				bindAlphaHeader(contact, position, holder);
				imageLoader.loadPhoto(holder.avatarView, contact.photoId);
				holder.shieldView.setVisibility(View.GONE);
				holder.nameView.setText(contact.getDisplayName(context));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the letter bar only when this contact's initial differs from the previous row's. At
	 * position matchedCount the comparison key is "". Elsewhere it defaults to " ", which any real
	 * initial differs from. Example: previous "A" and current "A" hide the bar; current "B" shows
	 * it with "B".
	 */
	private void bindAlphaHeader(Contact contact, int position, ViewHolder holder) {
		String sortKey = PinyinHelper.getAlpha(contact.sortKey);
		String lastSortKey = "";
		if (position != matchedCount) {
			lastSortKey = " ";
			ListItem item = null;
			// The previous item is read inside the condition; friend items have no contact, so
			// after a friend row the key stays " " and the bar is shown.
			if (position - 1 >= 0 && (item = items.get(position - 1)).contact != null) {
				lastSortKey = PinyinHelper.getAlpha(item.contact.sortKey);
			}
		}

		if (!sortKey.equals(lastSortKey)) {
			holder.alphaBar.setVisibility(View.VISIBLE);
			holder.alphaText.setText(sortKey);
		} else {
			holder.alphaBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets visibility on both branches because recycled rows may still show a header from an
	 * earlier position.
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
			view = LayoutInflater.from(context).inflate(R.layout.searchfriendbyid_item, null);
			holder.nameView = (TextView) view.findViewById(R.id.searchfriendbyid_item_textview);
			holder.avatarView = (ImageView) view.findViewById(R.id.searchfriendbyid_item_imageView);
			holder.shieldView = (ImageView) view.findViewById(R.id.shield_view);
			holder.detailView = (ImageView) view.findViewById(R.id.searchfriendbyid_item_detailiv);
			holder.alphaBar = (RelativeLayout) view.findViewById(R.id.item_alpha_bar);
			holder.alphaText = (TextView) view.findViewById(R.id.item_alpha_textView);
			holder.categoryBar = (RelativeLayout) view.findViewById(R.id.item_category_bar);
			holder.categoryText = (TextView) view.findViewById(R.id.item_category_textView);
			view.setTag(holder);
		} else {
			view = convertView;
			ViewHolder holder = (ViewHolder) view.getTag();
			// Reused rows get both bars made visible before binding; bindView then hides whichever
			// the item does not need.
			holder.alphaBar.setVisibility(View.VISIBLE);
			holder.categoryBar.setVisibility(View.VISIBLE);
		}
		return view;
	}

	public static class ViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public ImageView detailView;
		public ImageView shieldView;
		public RelativeLayout alphaBar;
		public TextView alphaText;
		public RelativeLayout categoryBar;
		public TextView categoryText;
	}

	/**
	 * type decides which field bindView reads: friend for TYPE_FRIEND, contact for the two contact
	 * types.
	 */
	public static class ListItem {
		public static final int TYPE_FRIEND = 1;
		public static final int TYPE_HIDDEN_CONTACT = 2;
		public static final int TYPE_CONTACT = 3;
		public int type;
		public Friend friend;
		public Contact contact;
	}

	/**
	 * Called by the scroll listener when a fling starts; it calls pause on the contact photo
	 * loader and the friend photo loader.
	 */
	public void resumeLoading() {
		imageLoader.pause();
		photoLoader.pause();
	}

	/**
	 * Called when scrolling goes idle; it resumes the same two loaders, and avatarLoader, used for
	 * hidden contacts, is left alone in both methods.
	 */
	public void pauseLoading() {
		imageLoader.resume();
		photoLoader.resume();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling matches neither state, so the loaders keep their current state while the
		// finger drags.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			pauseLoading();
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			resumeLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

}
