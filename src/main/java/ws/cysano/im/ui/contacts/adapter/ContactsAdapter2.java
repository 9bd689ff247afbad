package ws.cysano.im.ui.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import java.util.HashMap;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.privatecall.R;

/**
 * System contacts to import into the hidden contacts (SystemContactsAccess
 * .getContactsForImportCursor), one row per contact with a check box. The row's main text is the
 * contact name; the check box's tag is its checked state.
 */
public class ContactsAdapter2 extends CursorAdapter implements AbsListView.OnScrollListener {
	/**
	 * Checked contacts: contact id to name.
	 */
	public HashMap<Long, String> selectedNames = new HashMap<Long, String>();
	private AvatarLoader avatarLoader;
	private QuickAlphabeticBar alphabeticBar;

	public ContactsAdapter2(Context context, Cursor cursor, AvatarLoader avatarLoader, QuickAlphabeticBar alphabeticBar) {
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
		View view = LayoutInflater.from(context).inflate(R.layout.select_contacts_item, parent, false);
		view.setTag(new CursorRows.SelectHolder(view));
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		CursorRows.SelectHolder holder = (CursorRows.SelectHolder) view.getTag();
		long id = CursorRows.getLong(cursor, "_id");
		CursorRows.bindSection(cursor, holder.topLayout, holder.sectionText);
		holder.nameText.setVisibility(View.GONE);
		holder.nameText.setTag(Long.valueOf(id));
		holder.emailText.setText(CursorRows.getString(cursor, "display_name"));
		CursorRows.setChecked(holder.checkbox, selectedNames.containsKey(id));
		if (avatarLoader != null) {
			avatarLoader.loadPhoto(holder.headImage, CursorRows.getLong(cursor, "photo_id"));
		}
	}

	/**
	 * Photo loading pauses while the list flings.
	 */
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
}
