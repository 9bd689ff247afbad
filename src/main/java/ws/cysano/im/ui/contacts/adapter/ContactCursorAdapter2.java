package ws.cysano.im.ui.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * System contacts' phone numbers (SystemContactsAccess.getPhoneInviteDataCursor), one row per
 * number with a check box. The name view's tag is the phone row id and the check box's tag its
 * checked state.
 */
public class ContactCursorAdapter2 extends CursorAdapter {
	/**
	 * Checked rows: phone row id to number.
	 */
	public HashMap<Long, String> selectedItems = new HashMap<Long, String>();
	private AvatarLoader imageLoader;
	private QuickAlphabeticBar alphabeticBar;

	public ContactCursorAdapter2(Context context, Cursor cursor, AvatarLoader imageLoader, QuickAlphabeticBar alphabeticBar) {
		super(context, cursor, 0);
		this.imageLoader = imageLoader;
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
		CursorRows.setChecked(holder.checkbox, selectedItems.containsKey(id));
		if (imageLoader != null) {
			imageLoader.loadPhoto(holder.headImage, CursorRows.getLong(cursor, "photo_id"));
		}
	}
}
