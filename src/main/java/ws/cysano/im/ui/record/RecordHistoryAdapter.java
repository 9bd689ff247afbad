/*
 * Feeds a ListView with one row per RecordData, inflating record_item only when no row is free for
 * reuse and keeping its child views in a RecordViewHolder stored as the row's tag. getView picks
 * one of two row shapes. A row whose createTime equals RecordFileStore.queryTimeKey shows only its
 * name and the arrow. Every other row shows the name without its extension, the creation date, the
 * hour and minute, and the duration parsed from a colon-separated string. Callers that swap the
 * list through setRecords need to call notifyDataSetChanged for the ListView to redraw.
 */
package ws.cysano.im.ui.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.model.recordfile.RecordFileStore;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.privatecall.R;

public class RecordHistoryAdapter extends BaseAdapter {

    private Context context;
    private List<RecordData> records;

    @Override
    public Object getItem(int position) {
        return getRecordAt(position);
    }

    public RecordHistoryAdapter(Context context, List<RecordData> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    public RecordData getRecordAt(int index) {
        return records.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id does not stay tied to a record when the list changes.
        return position;
    }

    @Override
    public boolean isEnabled(int pos) {
        return true;
    }

    public void setRecords(List<RecordData> recordsValue) {
        this.records = recordsValue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordViewHolder viewHolder;
        // A null convertView means no row can be reused; otherwise the holder saved in the tag
        // saves repeating findViewById.
        if (convertView == null) {
            viewHolder = new RecordViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.record_item, null);

            viewHolder.nameText = (TextView) convertView.findViewById(R.id.record_item_name_textview);
            viewHolder.durationText = (TextView) convertView.findViewById(R.id.record_item_duration_textview);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.record_item_date_textview);
            viewHolder.hmsText = (TextView) convertView.findViewById(R.id.record_item_hms_textview);
            viewHolder.arrowView = (RelativeLayout) convertView.findViewById(R.id.record_item_arrow);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RecordViewHolder) convertView.getTag();
        }

        RecordData data = getRecordAt(position);

        // Each visibility is set in both branches because a recycled row may come from the other
        // shape and would otherwise keep its hidden or shown fields.
        if (data.createTime.equals(RecordFileStore.queryTimeKey)) {
            // hide the durationText, dateText and hmsText
            viewHolder.durationText.setVisibility(View.GONE);
            viewHolder.dateText.setVisibility(View.GONE);
            viewHolder.hmsText.setVisibility(View.GONE);
            viewHolder.nameText.setText(data.name);
            viewHolder.arrowView.setVisibility(View.VISIBLE);
        } else {
            try {
                viewHolder.durationText.setVisibility(View.VISIBLE);
                viewHolder.dateText.setVisibility(View.VISIBLE);
                viewHolder.hmsText.setVisibility(View.VISIBLE);
                viewHolder.arrowView.setVisibility(View.INVISIBLE);

                // Only status 0 and 1 set the name; for any other status the name view keeps
                // whatever a recycled row last showed.
                if (data.status == 0) {
                    viewHolder.nameText.setText(PrivateDocUtils.stripExtension(data.name));
                } else if (data.status == 1) {
                    try {
                        viewHolder.nameText.setText(PrivateDocUtils.stripExtension(data.name));
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

                // createTime is read as a date and a time separated by a space, and the first five
                // characters of the time keep hours and minutes, so "HH:mm:ss" shows as "HH:mm".
                // With no space, or a time part shorter than five characters, the index error goes
                // to the outer catch and the duration is left unset.
                String date[] = data.createTime.split(" ");
                String datePart = date[0];
                String timePart = date[1].substring(0, 5);

                viewHolder.dateText.setText(datePart);
                viewHolder.hmsText.setText(timePart);

                // With two fields, "03:07" gives 3 and 7 and shows 3'7", while "00:45" has zero
                // minutes and shows just 45". Seconds are not zero-padded.
                String[] timeData = data.duration.split(":");
                if (timeData.length == 2) {
                    int durationMin = Integer.parseInt(timeData[0]);
                    int durationSecond = Integer.parseInt(timeData[1]);

                    if (durationMin == 0) {
                        viewHolder.durationText.setText(durationSecond + "\"");
                    } else {
                        viewHolder.durationText.setText(durationMin + "'" + durationSecond + "\"");
                    }
                } else if (timeData.length == 3) {
                    int durationMin = Integer.parseInt(timeData[0]) * 60 + Integer.parseInt(timeData[1]);
                    int durationSecond = Integer.parseInt(timeData[2]);
                    viewHolder.durationText.setText(durationMin + "'" + durationSecond + "\"");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return convertView;
    }

    public class RecordViewHolder {
        TextView nameText;
        TextView dateText;
        TextView hmsText;
        RelativeLayout arrowView;
        TextView durationText;

    }
}
