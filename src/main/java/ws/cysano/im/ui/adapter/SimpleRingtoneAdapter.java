/*
 * Lists ringtone names as rows of notification_rington_listview_item, recycled through a holder
 * tag. A check mark appears only on the row at selectedPosition, which the constructor sets from
 * entryValue.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.privatecall.R;

public class SimpleRingtoneAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private String[] items = null;
	/**
	 * The default of 1 is always replaced by the constructor's entryValue.
	 */
	private int selectedPosition = 1;

	public SimpleRingtoneAdapter(Context context, String[] contents, int entryValue) {
		this.context = this.context;
		this.inflater = LayoutInflater.from(context);
		items = contents;
		this.selectedPosition = entryValue;
	}

	/**
	 * Stores the index only; the caller must call notifyDataSetChanged() to move the check mark.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}
	
	@Override
	public int getCount() {
		// A null array yields an empty list.
		return items == null ? 0 : items.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the name string at that position.
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleRingtoneHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notification_rington_listview_item, null);
			holder = new SimpleRingtoneHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.notification_rington_textview);
			holder.checkImage = (ImageView) convertView.findViewById(R.id.notification_rington_imageview);
			convertView.setTag(holder);
		} else {
			holder = (SimpleRingtoneHolder) convertView.getTag();
		}
		
		holder.nameText.setText(items[position]);
		// INVISIBLE keeps the check mark's space so names stay aligned.
		if(position == selectedPosition) {
			holder.checkImage.setVisibility(View.VISIBLE);
		} else {
			holder.checkImage.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}


	public class SimpleRingtoneHolder {
		TextView nameText;
		ImageView checkImage;
	}
}
