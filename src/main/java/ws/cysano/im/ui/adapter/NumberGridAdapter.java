package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Number keypad for a GridView of three columns: 1 to 9, then "down" (hide the keypad), 0 and
 * "delete". Each key view carries its key as a String tag ("0".."9", "down" or "delete"), which
 * the click listeners read with getTag().
 */
public class NumberGridAdapter extends BaseAdapter {
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "down", "0", "delete"};

    private Context context;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    /**
     * Keys without listeners; a click does nothing.
     */
    public NumberGridAdapter(Context context) {
        this(context, null, null);
    }

    public NumberGridAdapter(Context context, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public int getCount() {
        return KEYS.length;
    }

    @Override
    public Object getItem(int position) {
        return KEYS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView keyView = (TextView) convertView;
        if (keyView == null) {
            keyView = new TextView(context);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
                    context.getResources().getDisplayMetrics());
            keyView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            keyView.setGravity(Gravity.CENTER);
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            keyView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        String key = KEYS[position];
        keyView.setText(labelOf(key));
        keyView.setTag(key);
        keyView.setOnClickListener(clickListener);
        keyView.setOnLongClickListener(longClickListener);
        return keyView;
    }

    private static String labelOf(String key) {
        if ("down".equals(key)) {
            return "\u25BC";
        } else if ("delete".equals(key)) {
            return "\u232B";
        }
        return key;
    }
}
