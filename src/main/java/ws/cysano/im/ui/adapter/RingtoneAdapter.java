/*
 * Lists ringtone names as rows of notification_rington_listview_item, recycled through a
 * RingtoneHolder tag. A check mark appears on the row at selectedPosition, which the constructor
 * sets from entryValue. A spacer view is shown on rows whose text equals the first entry.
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

public class RingtoneAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private String[] items = null;
    /**
     * The default of 1 is always replaced by the constructor's entryValue.
     */
    private int selectedPosition = 1;

    public RingtoneAdapter(Context context, String[] contents, int entryValue) {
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
        // Returns the ringtone name string at that position.
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RingtoneHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_rington_listview_item, null);
            holder = new RingtoneHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.notification_rington_textview);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.notification_rington_imageview);
            holder.nullSpaceText = (TextView) convertView.findViewById(R.id.notification_rington_null_space);
            convertView.setTag(holder);
        } else {
            holder = (RingtoneHolder) convertView.getTag();
        }

        holder.nameText.setText(items[position]);
        // Compares text, not position, so any later entry with the same name as items[0] also
        // shows the spacer: for ["Off", "A", "Off"], rows 0 and 2 both show it.
        if (holder.nameText.getText().equals(items[0])) {
            holder.nullSpaceText.setVisibility(View.VISIBLE);
        } else {
            holder.nullSpaceText.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the check mark's space, so names stay aligned across
        // rows.
        if (position == selectedPosition) {
            holder.checkImage.setVisibility(View.VISIBLE);
        } else {
            holder.checkImage.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public class RingtoneHolder {
        TextView nameText;
        ImageView checkImage;
        TextView nullSpaceText;
    }
}
