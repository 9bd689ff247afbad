/*
 * Binds RecordData items to record_send_item rows that show the name without its extension and the
 * createTime as given, each with a play/stop image and a send button. The caller provides one
 * OnClickListener that serves every row. Each clickable view carries its RecordData as its tag, so
 * the listener can tell which record was tapped.
 */
package ws.cysano.im.ui.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.privatecall.R;

public class RecordSendAdapter extends BaseAdapter {

    private Context context;
    private List<RecordData> records;
    private View.OnClickListener clickListener;

    public RecordSendAdapter(Context context, List<RecordData> records, View.OnClickListener clickListener) {
        this.context = context;
        this.records = records;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        // Reads the list directly, so an out-of-range position throws from the List.
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public boolean isEnabled(int pos) {
        return true;
    }

    public void setRecords(List<RecordData> recordsValue) {
        // Replaces the list reference only; notifyDataSetChanged is still needed to refresh the
        // visible rows.
        this.records = recordsValue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SendViewHolder viewHolder = null;
        // The holder kept in the row's tag is separate from the record tags set on the two buttons
        // below.
        if (convertView == null) {
            viewHolder = new SendViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.record_send_item, null);
            viewHolder.nameText = ((TextView) convertView.findViewById(R.id.record_send_item_name_textview));
            viewHolder.playStopView = (ImageView) convertView.findViewById(R.id.record_send_playstop);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.record_send_item_date_textview);
            viewHolder.sendButton = (Button) convertView.findViewById(R.id.record_send_btn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SendViewHolder) convertView.getTag();
        }
        RecordData data = (RecordData) getItem(position);
        viewHolder.nameText.setText(PrivateDocUtils.stripExtension(data.name));
        String createTime = data.createTime;
        viewHolder.dateText.setText(createTime);

        // Setting the tag on every bind keeps a recycled row pointing at its current record.
        // Without a listener, the buttons get neither a handler nor a tag from this call.
        if (clickListener != null) {
            viewHolder.playStopView.setOnClickListener(clickListener);
            viewHolder.playStopView.setTag(data);
            viewHolder.sendButton.setOnClickListener(clickListener);
            viewHolder.sendButton.setTag(data);
        }
        return convertView;
    }

    public class SendViewHolder {
        TextView nameText;
        TextView dateText;
        ImageView playStopView;
        Button sendButton;
    }
}
