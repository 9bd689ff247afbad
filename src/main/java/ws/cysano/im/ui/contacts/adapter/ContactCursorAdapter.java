package ws.cysano.im.ui.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.privatecall.R;

/**
 * System contacts' email addresses (SystemContactsAccess.getEmailInviteDataCursor), one row per
 * email with a check box. The name view's tag is the email row id and the check box's tag its
 * checked state.
 */
public class ContactCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
	/**
	 * Checked rows: email row id to email.
	 */
	public HashMap<Long, String> checkedIds = new HashMap<Long, String>();
	private AvatarLoader imageWorker;
	private QuickAlphabeticBar alphabeticBar;

	public ContactCursorAdapter(Context context, Cursor cursor, AvatarLoader imageWorker, QuickAlphabeticBar alphabeticBar) {
		super(context, cursor, 0);
		this.imageWorker = imageWorker;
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
		holder.nameText.setText(CursorRows.getString(cursor, "display_name"));
		holder.nameText.setTag(Long.valueOf(id));
		holder.emailText.setText(CursorRows.getString(cursor, "data1"));
		CursorRows.setChecked(holder.checkbox, checkedIds.containsKey(id));
		if (imageWorker != null) {
			imageWorker.loadPhoto(holder.headImage, CursorRows.getLong(cursor, "photo_id"));
		}
	}

	/**
	 * Photo loading pauses while the list flings.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (imageWorker == null) {
			return;
		}
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			imageWorker.pause();
		} else {
			imageWorker.resume();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
