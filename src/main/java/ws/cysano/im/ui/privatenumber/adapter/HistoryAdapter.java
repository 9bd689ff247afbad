/*
 * Shows call history records as rows, each with a from/to label and contact name, a time line, and
 * a status line. The status reads missed, unanswered or a formatted call length. setRecords swaps
 * in the caller's list and removeRecord deletes by position, and each then calls
 * notifyDataSetChanged. Display names are looked up per dialled number through
 * PrivateNumberTableOperation the first time a row needs them, then cached for later binds.
 */
package ws.cysano.im.ui.privatenumber.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.ui.view.ItemAdapter;
import ws.cysano.im.ui.view.ItemHolder;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.DateUtil;
import ws.cysano.privatecall.R;

public class HistoryAdapter extends ItemAdapter {

    private List<HistoryBean> records;
    /**
     * Keyed by dialNumber. It stores the lookup result even when that is null or empty, so a
     * number with no name is looked up only once. Nothing in this class removes entries, so a name
     * keeps its first looked-up value for the adapter's lifetime.
     */
    private Map<String, String> phoneNameCache = null;

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    public HistoryAdapter(Context context) {
        super(context, R.layout.view_private_history_item);
        records = new ArrayList<HistoryBean>();
        phoneNameCache = new HashMap<String, String>();
    }

    /**
     * Empties the old list unless the same list is passed again, then keeps the caller's list by
     * reference, so later changes the caller makes to it show on the next redraw. The list must not be null, since getCount calls size()
     * on it.
     */
    public void setRecords(List<HistoryBean> records) {
        if (this.records != records) {
            this.records.clear();
        }
        this.records = records;
        notifyDataSetChanged();
    }

    /**
     * Removes the item from the caller's list itself, since setRecords keeps that list by
     * reference. An out-of-range position throws from List.remove.
     */
    public void removeRecord(int position) {
        this.records.remove(position);
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return records.size();
    }

    /**
     * Returns null instead of throwing when get fails for any reason, such as an out-of-range
     * position. bindView leaves the row's views untouched in that case.
     */
    public HistoryBean getRecord(int position) {
        HistoryBean record = null;
        try {
            record = records.get(position);
        } catch (Exception ex) {

        }
        return record;
    }

    @Override
    public ItemHolder createViewHolder(View view) {
        return new HistoryViewHolder(view);
    }

    private class HistoryViewHolder extends ItemHolder {

        private TextView fromToText;
        private TextView callDateText;
        private TextView callStatusText;
        private ImageView dividerImage;

        public HistoryViewHolder(View view) {
            super(view);
            fromToText = (TextView) view.findViewById(R.id.from_to_tv);
            callDateText = (TextView) view.findViewById(R.id.call_date_tv);
            callStatusText = (TextView) view.findViewById(R.id.call_status_tv);
            dividerImage = (ImageView) view.findViewById(R.id.diver_imageView);
        }

        @Override
        protected void bindView(int position, View view, ViewGroup parent) {
            HistoryBean historyBean = getRecord(position);

            if (historyBean != null) {
                String dialNumber = historyBean.dialNumber;
                // Uses containsKey rather than a null check on get, so a cached null name does not
                // trigger another database lookup.
                if (!phoneNameCache.containsKey(dialNumber)) {
                    String name = PrivateNumberTableOperation.getDisplayName(dialNumber);
                    phoneNameCache.put(dialNumber, name);
                }
                // Use the cached display name, or an empty one when none is known
                String name = phoneNameCache.get(dialNumber);
                name = StringUtil.isEmpty(name) ? "" : name;
                String from = "";
                // States 2 and 3 get the "from" label and every other state gets "to". The cached
                // name follows the ": ".
                if (historyBean.state == 2 || historyBean.state == 3) {
                    from = HistoryAdapter.this.context.getText(R.string.notification_from) + ": ";
                    from = from + name;
                    fromToText.setText(from);
                } else {
                    from = HistoryAdapter.this.context.getText(R.string.notification_to) + ": ";
                    from = from + name;
                    fromToText.setText(from);
                }
                callDateText.setText(DateUtil.formatRelativeTime(HistoryAdapter.this.context, historyBean.duration));
                // The status colour is reset to the default before the switch, so a red set for an
                // earlier missed call does not carry over. States that match no case below leave
                // the status text as it was.
                callStatusText.setTextColor(HistoryAdapter.this.context.getResources().getColor(R.color.color_333333));
                // States -2, -1, 0 and 4 show missed in red, and 2 shows unanswered. States 1 and
                // 3 split callTime with DateUtil.splitDuration and format it with setDurationText.
                switch (historyBean.state) {
                    case -2:
                    case 4:
                        callStatusText.setText(R.string.missed);
                        callStatusText.setTextColor(HistoryAdapter.this.context.getResources().getColor(R.color.color_ff3b30));
                        break;
                    case 1:
                        int[] outCallTime = DateUtil.splitDuration(historyBean.callTime);
                        setDurationText(callStatusText, outCallTime);
                        break;
                    case 2:
                        callStatusText.setText(R.string.unanswer);
                        break;
                    case 3:
                        int[] incallTime = DateUtil.splitDuration(historyBean.callTime);
                        setDurationText(callStatusText, incallTime);
                        break;
                    case -1:
                    case 0:
                        callStatusText.setText(R.string.missed);
                        callStatusText.setTextColor(HistoryAdapter.this.context.getResources().getColor(R.color.color_ff3b30));
                        break;
                }
                // The divider is hidden on the last row with INVISIBLE, which keeps its space in
                // the layout.
                if (position == records.size() - 1) {
                    dividerImage.setVisibility(View.INVISIBLE);
                } else {
                    dividerImage.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Formats a three-part duration, with index 0 as hours, 1 as minutes and 2 as seconds,
         * each padded to two digits, and drops the hour part when it is zero. For example, {0,5,7}
         * gives "05:07" and {1,2,3} gives "01:02:03". A part above 99 keeps all its digits, so
         * {0,125,0} gives "125:00". The array must hold at least three entries.
         */
        private void setDurationText(TextView view, int[] durations) {
            DecimalFormat df = new DecimalFormat("00");
            String durationValue = "";
            if (durations[0] == 0) {
                String minute = df.format(durations[1]);
                String second = df.format(durations[2]);
                durationValue = minute + ":" + second;
            } else {
                String hour = df.format(durations[0]);
                String minute = df.format(durations[1]);
                String second = df.format(durations[2]);
                durationValue = hour + ":" + minute + ":" + second;
            }
            view.setText(durationValue.trim());
        }

    }

}
