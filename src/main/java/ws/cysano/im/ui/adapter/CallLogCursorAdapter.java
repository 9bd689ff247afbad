/*
 * Binds call-log cursor rows to a layout by pairing each column name in from with the view id at
 * the same index in to. bindView walks those pairs per row: "type" sets the direction icon and
 * text colours, "date" and "duration" are reformatted, and "name" builds a map stored as the
 * call-back icon's tag, which the click listener reads to dial. Column indexes are resolved when
 * the adapter is built and again whenever the cursor is swapped through changeCursor.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import ws.cysano.privatecall.R;

public class CallLogCursorAdapter extends ResourceCursorAdapter {
    /**
     * Parallel to columnNames: viewIds[i] shows the value of column columnNames[i].
     */
    protected int[] viewIds;
    protected int[] columnIndexes;
    /**
     * Used by convertToString only when no converter is set and the value is not -1.
     */
    private int converterColumnIndex = -1;
    private TextView phoneTextView;
    private Context context;
    private String[] columnNames;

    public interface CursorStringConverter {
        public CharSequence convert(Cursor cursor);
    }

    private CursorStringConverter converter;

    // Constructor
    public CallLogCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        // The superclass inflates the given layout for new rows and calls bindView for each cursor
        // position.
        super(context, layout, c);
        this.context = context;
        viewIds = to;
        this.columnNames = from;
        // Uses getColumnIndexOrThrow, so a column missing from the cursor fails here rather than
        // during binding.
        updateColumnIndexes(from, c);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // bindView resolves each column index by name on every row rather than reading
        // columnIndexes.
        View[] views = new View[viewIds.length];
        final ImageView callBackView = (ImageView) view.findViewById(R.id.call_history_item_call_back_imageView);

        for (int i = 0; i < views.length; i++) {
            views[i] = view.findViewById(viewIds[i]);

            int indexColumn = cursor.getColumnIndex(columnNames[i]);
            String value = cursor.getString(indexColumn);

            // Only TextView targets are written; an id that resolves to another view type is
            // skipped, including the click-listener setup.
            if (views[i] instanceof TextView) {
                if ("type".equals(columnNames[i])) {
                    // 1, 2 and 3 pick the incoming, outgoing and missed icon with matching
                    // colours; other values leave the recycled row's icon and colours unchanged,
                    // and the raw type text is still written to its view below.
                    int callIconIndex = Integer.parseInt(value);
                    ImageView callIconImageView = (ImageView) view.findViewById(R.id.call_history_item_call_icon_imageview);
                    phoneTextView = (TextView) view.findViewById(R.id.call_history_item_phone_textview);
                    TextView name = (TextView) view.findViewById(R.id.call_history_item_name_textview);
                    TextView time = (TextView) view.findViewById(R.id.call_history_item_time_textview);
                    TextView talkTime = (TextView) view.findViewById(R.id.call_history_item_talk_time_textview);

                    if (1 == callIconIndex) {
                        callIconImageView.setBackgroundResource(R.drawable.ic_calllog_incomming);
                        phoneTextView.setTextColor(this.context.getResources().getColor(R.color.friends_black));
                        name.setTextColor(this.context.getResources().getColor(R.color.friends_black));
                        time.setTextColor(this.context.getResources().getColor(R.color.call_history_gray));
                        talkTime.setTextColor(this.context.getResources().getColor(R.color.call_history_gray));
                    } else if (2 == callIconIndex) {
                        callIconImageView.setBackgroundResource(R.drawable.ic_calllog_outgoing);
                        phoneTextView.setTextColor(this.context.getResources().getColor(R.color.friends_black));
                        name.setTextColor(this.context.getResources().getColor(R.color.friends_black));
                        time.setTextColor(this.context.getResources().getColor(R.color.call_history_gray));
                        talkTime.setTextColor(this.context.getResources().getColor(R.color.call_history_gray));
                    } else if (3 == callIconIndex) {
                        callIconImageView.setBackgroundResource(R.drawable.ic_calllog_missed);
                        phoneTextView.setTextColor(this.context.getResources().getColor(R.color.red));
                        name.setTextColor(this.context.getResources().getColor(R.color.red));
                        time.setTextColor(this.context.getResources().getColor(R.color.red));
                        talkTime.setTextColor(this.context.getResources().getColor(R.color.red));
                    }
                } else if ("date".equals(columnNames[i])) {
                    value = formatDate(Long.parseLong(value));
                } else if ("duration".equals(columnNames[i])) {
                    value = formatDuration(Integer.parseInt(value));
                } else if ("number".equals(columnNames[i])) {
                    // the number is shown unchanged
                } else if ("name".equals(columnNames[i])) {
                    HashMap map = new HashMap();
                    int indexName = cursor.getColumnIndex("number");
                    String number = cursor.getString(indexName);

                    // A null or empty name is shown as "" and leaves the "name" key out of the tag
                    // map; the number is stored either way.
                    if (null == value || "".equals(value)) {
                        value = "";
                    } else {
                        map.put("name", value);
                    }

                    map.put("number", "$" + number + "$");
                    callBackView.setTag(map);
                }
                // Runs for every TextView column after any reformatting above; the listener below
                // is reattached on each pass, each time with the same code.
                setTextSafe((TextView) views[i], value);
                callBackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap map = (HashMap) v.getTag();

                        // Reads the "number" entry of the map that the "name" column stored as
                        // this view's tag.
                        String number = map.get("number").toString();

                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                        CallLogCursorAdapter.this.context.startActivity(intent);
                    }
                });
            }
        }

    }

    public void setTextSafe(TextView tv, String text) {
        tv.setText(text);
    }

    /**
     * Splits seconds into hours, minutes and seconds, padding each below 10 with a zero, e.g. 3725
     * gives "01:02:05"; hours are not capped, so 360000 gives "100:00:00".
     */
    public static String formatDuration(int sec) {
        int hour = sec / 3600;
        int min = (sec - hour * 3600) / 60;
        int second = sec - hour * 3600 - min * 60;

        return (hour < 10 ? "0" + hour : (hour + "")) + ":" + (min < 10 ? "0" + min : (min + "")) + ":" + (second < 10 ? "0" + second : (second + ""));
    }

    /**
     * Uses the default time zone and locale; a timestamp from today becomes "Today HH:mm", any
     * other becomes "MM/dd HH:mm".
     */
    public static String formatDate(long date) {
        String format = "";
        if (DateUtils.isToday(date)) {
            format = "Today " + new SimpleDateFormat("HH:mm").format(new Date(date));
        } else {
            format = new SimpleDateFormat("MM/dd HH:mm").format(new Date(date));
        }
        return format;
    }

    @Override
    public CharSequence convertToString(Cursor c) {
        if (converter != null) {
            return converter.convert(c);
        } else if (converterColumnIndex > -1) {
            return c.getString(converterColumnIndex);
        } else {
            return super.convertToString(c);
        }
    }

    private void updateColumnIndexes(String[] from, Cursor c) {
        if (c != null) {
            final int count = from.length;
            // Reuses the existing array when the column count is unchanged.
            if (columnIndexes == null || columnIndexes.length != count) {
                columnIndexes = new int[count];
            }

            for (int i = 0; i < count; i++) {
                columnIndexes[i] = c.getColumnIndexOrThrow(from[i]);
            }
        } else {
            // A null cursor clears the indexes.
            columnIndexes = null;
        }
    }

    @Override
    public void changeCursor(Cursor c) {
        // Indexes are recomputed after the swap so they match the new cursor's column order.
        super.changeCursor(c);
        updateColumnIndexes(columnNames, c);
    }

}
