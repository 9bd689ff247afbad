/*
 * Supplies a ListView with one row per string in a fixed array, inflating chat_lock_item and
 * writing the string into its text view. Rows are recycled through a small holder stored as the
 * view's tag, so each inflated row is looked up only once.
 */
package ws.cysano.im.ui.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.privatecall.R;

public class ChatLockAdapter extends BaseAdapter {
	/**
	 * getCount and getItem index this array directly, so it must be non-null before the list asks
	 * for rows.
	 */
	String[] items = null;
	Context context = null;

	public ChatLockAdapter(Context context, String[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LockItemHolder holder;
		// A recycled row already carries its LockItemHolder as its tag; only a fresh inflation
		// needs the findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chat_lock_item, null);
			holder = new LockItemHolder();
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.chat_lock_item_layout);
			holder.label = (TextView) convertView
					.findViewById(R.id.chat_lock_item_textview);
			convertView.setTag(holder);
		} else {
			holder = (LockItemHolder) convertView.getTag();
		}

		// Each row shows the array entry unchanged; the container field is filled but only the
		// label is written.
		String time = items[position];
		holder.label.setText(time);
		return convertView;
	}

	class LockItemHolder {
		public RelativeLayout container;
		public TextView label;
	}

}
