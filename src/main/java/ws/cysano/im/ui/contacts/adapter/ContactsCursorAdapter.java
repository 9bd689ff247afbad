package ws.cysano.im.ui.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.privatecall.R;

/**
 * The visible (system) contacts: name, photo and a letter header per row, over a cursor of
 * SystemContactsAccess.getContactDisplayDataCursor. Photo loading pauses while the list flings.
 */
public class ContactsCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
	private AvatarLoader avatarLoader;
	private QuickAlphabeticBar alphabeticBar;

	public ContactsCursorAdapter(Context context, Cursor cursor, AvatarLoader avatarLoader, QuickAlphabeticBar alphabeticBar) {
		super(context, cursor, 0);
		this.avatarLoader = avatarLoader;
		this.alphabeticBar = alphabeticBar;
		updateCursor(cursor);
	}

	/**
	 * Rebuilds the alphabet index for a cursor the filter is about to show.
	 */
	public void updateCursor(Cursor cursor) {
		if (alphabeticBar != null) {
			alphabeticBar.setAlphaIndexer(CursorRows.buildAlphaIndex(cursor));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.contacts_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.topLayout = (RelativeLayout) view.findViewById(R.id.contacts_item_top_relative);
		holder.nameView = (TextView) view.findViewById(R.id.contacts_item_name1_textView);
		holder.letterView = (TextView) view.findViewById(R.id.contacts_item_top_textView);
		holder.avatarView = (ImageView) view.findViewById(R.id.contacts_item_imageView);
		holder.callFrame = (FrameLayout) view.findViewById(R.id.contacts_item_call_framelayout);
		holder.messageFrame = (FrameLayout) view.findViewById(R.id.contacts_item_message_framelayout);
		holder.badgeView = (ImageView) view.findViewById(R.id.small_badge_imageView);
		holder.callFrame.setVisibility(View.GONE);
		holder.messageFrame.setVisibility(View.GONE);
		holder.badgeView.setVisibility(View.GONE);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		CursorRows.bindSection(cursor, holder.topLayout, holder.letterView);
		holder.nameView.setText(CursorRows.getString(cursor, "display_name"));
		if (avatarLoader != null) {
			avatarLoader.loadPhoto(holder.avatarView, CursorRows.getLong(cursor, "photo_id"));
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (avatarLoader == null) {
			return;
		}
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			avatarLoader.pause();
		} else {
			avatarLoader.resume();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	class ViewHolder {
		RelativeLayout topLayout;
		TextView nameView;
		TextView letterView;
		ImageView avatarView;
		FrameLayout callFrame;
		FrameLayout messageFrame;
		ImageView badgeView;
	}
}
