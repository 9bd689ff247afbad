/*
 * Supplies the keys of a phone dial pad to an item view, creating count DialKey entries once in
 * the constructor and handing them out by position through getKey and getItem. Each bind gives a
 * row a background chosen by its position and resets the row's call, delete and close texts.
 * Callers register a click and a long-click listener, and every bind attaches both to the row's
 * delete text.
 */
package ws.cysano.im.ui.privatenumber.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.ui.view.ItemAdapter;
import ws.cysano.im.ui.view.ItemHolder;
import ws.cysano.privatecall.R;

public class DialPadAdapter extends ItemAdapter {

    private ArrayList<DialKey> keys;
    private float density;
    /**
     * Both listeners are read at bind time, so a listener set later reaches only rows bound after
     * it is set.
     */
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;

    @Override
    public Object getItem(int position) {
        return getKey(position);
    }

    public DialPadAdapter(Context context, int count) {
        super(context, R.layout.view_private_dial_item);
        this.initKeys(context, count);
    }

    /**
     * Gives each index the label i + 1 by default, then overrides it to match a phone keypad.
     * Index 0 is "1" with no letters, index 1 is "2" with "ABC", and so on to index 8, "9" with
     * "WXYZ". Index 9 is "*", 10 is "0" with "+", 11 is "#", and 12 to 14 get an empty digit,
     * which leaves blank keys. When count exceeds 15, the extra keys keep digit i + 1 and no
     * letters, so index 15 reads "16".
     */
    private void initKeys(Context context, int count) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.scaledDensity;
        keys = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            DialKey key = new DialKey();
            key.digit = String.valueOf(i + 1);
            // Letters start empty, so keys that no case sets, such as 1, *, # and the blank keys,
            // carry no letters.
            key.letters = "";

            switch (i) {
                case 1:
                    key.letters = "ABC";
                    break;
                case 2:
                    key.letters = "DEF";
                    break;
                case 3:
                    key.letters = "GHI";
                    break;
                case 4:
                    key.letters = "JKL";
                    break;
                case 5:
                    key.letters = "MNO";
                    break;
                case 6:
                    key.letters = "PQRS";
                    break;
                case 7:
                    key.letters = "TUV";
                    break;
                case 8:
                    key.letters = "WXYZ";
                    break;
                case 9:
                    key.digit = "*";
                    break;
                case 10:
                    key.digit = "0";
                    key.letters = "+";
                    break;
                case 11:
                    key.digit = "#";
                    break;
                case 12:
                    key.digit = "";
                    break;
                case 13:
                    key.digit = "";
                    break;
                case 14:
                    key.digit = "";
                    break;
            }
            keys.add(key);
        }
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    public DialKey getKey(int position) {
        return keys.get(position);
    }

    @Override
    public ItemHolder createViewHolder(View view) {
        return new DialViewHolder(view);
    }

    /**
     * Plain label holder, with digit as the main key label and letters as the secondary text.
     * initKeys sets both public fields directly.
     */
    public final class DialKey {

        public String digit;
        public String letters;

    }

    private class DialViewHolder extends ItemHolder {

        private FrameLayout background;

        private TextView callText;
        private TextView deleteText;
        private TextView closeText;


        public DialViewHolder(View view) {
            super(view);
            callText = (TextView) view.findViewById(R.id.tv_call);
            deleteText = (TextView) view.findViewById(R.id.tv_delete);
            closeText = (TextView) view.findViewById(R.id.tv_close);
            background = (FrameLayout) view.findViewById(R.id.ll_bg);
        }

        @Override
        protected void bindView(final int position, View view, ViewGroup parent) {
            callText.setVisibility(View.GONE);
            deleteText.setVisibility(View.GONE);
            closeText.setVisibility(View.GONE);
            background.setBackgroundDrawable(null);

            // Both listeners go on the delete text of every key, whatever its position.
            deleteText.setOnLongClickListener(longClickListener);
            deleteText.setOnClickListener(clickListener);
            // Positions 0 to 8 and 10 get the selector for their digit, with position 10 being the
            // 0 key. Positions 9 and 11 to 14, the *, # and blank keys, get no background.
            // Positions past 14 match no case, so they also stay with none.
            switch (position) {
                case 0:
                    background.setBackgroundResource(R.drawable.bt_dial_one_selector);
                    break;
                case 1:
                    background.setBackgroundResource(R.drawable.bt_dial_two_selector);
                    break;
                case 2:
                    background.setBackgroundResource(R.drawable.bt_dial_three_selector);
                    break;
                case 3:
                    background.setBackgroundResource(R.drawable.bt_dial_four_selector);
                    break;
                case 4:
                    background.setBackgroundResource(R.drawable.bt_dial_five_selector);
                    break;
                case 5:
                    background.setBackgroundResource(R.drawable.bt_dial_six_selector);
                    break;
                case 6:
                    background.setBackgroundResource(R.drawable.bt_dial_seven_selector);
                    break;
                case 7:
                    background.setBackgroundResource(R.drawable.bt_dial_eight_selector);
                    break;
                case 8:
                    background.setBackgroundResource(R.drawable.bt_dial_nine_selector);
                    break;
                case 9:
                    background.setBackgroundDrawable(null);
                    break;
                case 10:
                    background.setBackgroundResource(R.drawable.bt_dial_zero_selector);
                    break;
                case 11:
                    background.setBackgroundDrawable(null);
                    break;
                case 12:
                    background.setBackgroundDrawable(null);
                    break;
                case 13:
                    background.setBackgroundDrawable(null);
                    break;
                case 14:
                    background.setBackgroundDrawable(null);
                    break;
            }
        }
    }

}
