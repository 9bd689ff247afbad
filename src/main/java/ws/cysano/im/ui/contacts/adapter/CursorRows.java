package ws.cysano.im.ui.contacts.adapter;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.privatecall.R;

/**
 * Row helpers shared by the contact cursor adapters: column reads by name, the letter index of a
 * cursor and the letter header of a row. Cursors are sorted by sort_key.
 */
class CursorRows {

	static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}

	static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? 0 : cursor.getLong(index);
	}

	/**
	 * The first row of each letter of the sort key; the cursor position is kept.
	 */
	static HashMap<String, Integer> buildAlphaIndex(Cursor cursor) {
		HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		if (cursor == null || cursor.isClosed()) {
			return alphaIndexer;
		}
		int saved = cursor.getPosition();
		for (int i = 0; cursor.moveToPosition(i); i++) {
			String key = PinyinHelper.getAlpha(getString(cursor, "sort_key"));
			if (!alphaIndexer.containsKey(key)) {
				alphaIndexer.put(key, i);
			}
		}
		cursor.moveToPosition(saved);
		return alphaIndexer;
	}

	/**
	 * Shows the letter header when the row's letter differs from the previous row's.
	 */
	static void bindSection(Cursor cursor, View topLayout, TextView sectionText) {
		String letter = PinyinHelper.getAlpha(getString(cursor, "sort_key"));
		String previous = " ";
		int position = cursor.getPosition();
		if (position > 0 && cursor.moveToPosition(position - 1)) {
			previous = PinyinHelper.getAlpha(getString(cursor, "sort_key"));
		}
		cursor.moveToPosition(position);
		if (!letter.equals(previous)) {
			topLayout.setVisibility(View.VISIBLE);
			sectionText.setText(letter);
		} else {
			topLayout.setVisibility(View.GONE);
		}
	}

	static void setChecked(ImageView checkbox, boolean checked) {
		checkbox.setTag(checked);
		checkbox.setBackgroundResource(checked ? R.drawable.circle_check_on : R.drawable.circle_check);
	}

	/**
	 * Views of select_contacts_item.
	 */
	static class SelectHolder {
		RelativeLayout topLayout;
		TextView sectionText;
		ImageView checkbox;
		TextView nameText;
		TextView emailText;
		ImageView headImage;

		SelectHolder(View view) {
			topLayout = (RelativeLayout) view.findViewById(R.id.select_contacts_item_top_relative);
			sectionText = (TextView) view.findViewById(R.id.select_contacts_item_top_textView);
			checkbox = (ImageView) view.findViewById(R.id.select_contacts_item_select_checkbox);
			checkbox.setFocusable(false);
			nameText = (TextView) view.findViewById(R.id.select_contacts_item_name_textView);
			emailText = (TextView) view.findViewById(R.id.select_contacts_item_email_textView);
			headImage = (ImageView) view.findViewById(R.id.select_contacts_item_head_imageView);
		}
	}
}
