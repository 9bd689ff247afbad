/*
 * Feeds a list view with one row per TransferLog, showing the file name, a trimmed time and either
 * a state message or a progress bar. setItems replaces the backing list and triggers a redraw.
 * getCount, getItem and getItemId treat a null list or an out-of-range position as empty, giving
 * 0, null or -1. getView reuses rows through a ViewHolder kept in each row's tag and resets every
 * visibility and icon before applying the row's state, because a recycled row still carries the
 * settings of the row it last showed.
 */
package ws.cysano.im.ui.vault.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.private_doc.TransferLog;
import ws.cysano.privatecall.R;

public class TransferAdapter extends BaseAdapter {

    private Context context;
    /**
     * May be null. The caller's list is held by reference, so outside changes show after the next
     * notifyDataSetChanged.
     */
    private ArrayList<TransferLog> items = null;
    /**
     * Overwritten each time getView draws a row whose state is not 0, 1 or 2.
     */
    private ProgressBar progressBar = null;

    public TransferAdapter(Context context, ArrayList<TransferLog> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<TransferLog> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {

        // getView relies on this null result for bad positions and then leaves the row's views
        // untouched.
        if (items == null || items.isEmpty() || position >= items.size() || position < 0) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (items == null || items.isEmpty() || position >= items.size() || position < 0) {
            return -1;
        }
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.load_info_item, null);

            holder = new ViewHolder();
            holder.progressHorizontal = (ProgressBar) convertView.findViewById(R.id.load_info_item_progress_horizontal);
            holder.stateText = (TextView) convertView.findViewById(R.id.load_info_item_state);
            holder.fileNameText = (TextView) convertView.findViewById(R.id.load_info_item_filename);
            holder.optionButton = (ImageView) convertView.findViewById(R.id.load_info_item_btn);
            holder.iconImage = (ImageView) convertView.findViewById(R.id.load_info_item_imageview);

            holder.dateTimeText = (TextView) convertView.findViewById(R.id.load_info_item_datetime);
            convertView.setTag(holder);

        } else {
            // A recycled row already has its holder in the tag, so no findViewById lookups are
            // repeated.
            holder = (ViewHolder) convertView.getTag();
        }

        TransferLog privateDoc = (TransferLog) getItem(position);

        if (null != privateDoc) {

            // Percentage done. For example, 512 handled of 1024 total gives 50.0.
            double rate = privateDoc.handleSize * 100d / privateDoc.totalSize;
            holder.progressHorizontal.setMax(100);
            // Adding 0.5 before the int cast rounds to the nearest whole percent, so 33.6 becomes
            // 34 and 33.4 becomes 33.
            int r = (int) (rate + 0.5);
            holder.progressHorizontal.setProgress(r);
            holder.fileNameText.setText(privateDoc.name);
            // Drops the last three characters of optTime, so an 8-character value keeps its first
            // 5. A value shorter than three characters makes substring throw.
            String dateTime = privateDoc.optTime.substring(0, privateDoc.optTime.length() - 3);
            holder.dateTimeText.setText(dateTime);
            // These defaults undo whatever a recycled row showed before the state branches below
            // adjust them.
            holder.stateText.setVisibility(View.VISIBLE);
            holder.progressHorizontal.setVisibility(View.GONE);
            holder.optionButton.setBackgroundResource(R.drawable.icon_option);
            holder.dateTimeText.setVisibility(View.VISIBLE);
            holder.optionButton.setVisibility(View.VISIBLE);
            // State 0 is a failure. Operation 0 selects the download message, and any other
            // operation selects the upload message.
            if (privateDoc.state == 0) {
                //失败
                if (privateDoc.operation == 0) {
                    holder.stateText.setText(R.string.privatedoc_download_fail);
                } else {
                    holder.stateText.setText(R.string.privatedoc_upload_fail);
                }
                // The fail icon replaces the default option icon, and the time is hidden for
                // failed rows.
                holder.optionButton.setBackgroundResource(R.drawable.icon_fail);
                holder.dateTimeText.setVisibility(View.GONE);
                holder.optionButton.setVisibility(View.VISIBLE);
            } else if (privateDoc.state == 1) {
                //成功
                if (privateDoc.operation == 0) {
                    holder.stateText.setText(R.string.privatedoc_download_success);
                } else {
                    holder.stateText.setText(R.string.privatedoc_upload_success);
                }
                holder.dateTimeText.setVisibility(View.VISIBLE);
                // A successful row shows its time but no option button.
                holder.optionButton.setVisibility(View.GONE);
            } else if (2 == privateDoc.state) {

                //等待
                if (privateDoc.operation == 0) {
                    // A waiting row keeps all the defaults set above and only changes the message.
                    holder.stateText.setText(R.string.privatedoc_download_wait);
                } else {
                    holder.stateText.setText(R.string.privatedoc_upload_wait);
                }
            } else {
                // Any other state counts as in progress, so the bar takes the text's place.
                holder.stateText.setVisibility(View.GONE);
                holder.progressHorizontal.setVisibility(View.VISIBLE);
                progressBar = holder.progressHorizontal;
            }
        }

        return convertView;

    }

    public class ViewHolder {
        public ProgressBar progressHorizontal;
        public TextView stateText;
        public TextView fileNameText;
        public TextView dateTimeText;
        public ImageView optionButton;
        public ImageView iconImage;
    }
}
