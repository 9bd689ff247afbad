/*
 * Builds a fixed list of dial-pad keys once at construction and binds each key into a recycled
 * item view. initKeys fills keys in order, and getCount, getItem and getKey read that list by
 * position. The holder's bindView takes the key at its position, sets the digit and letters, and
 * then picks a background drawable for that position. Text size depends on scaledDensity, which
 * initKeys reads once before any view is bound.
 */
package ws.cysano.im.ui.privatenumber.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.ui.view.ItemAdapter;
import ws.cysano.im.ui.view.ItemHolder;
import ws.cysano.privatecall.R;

/**
 * Displays the keys of the dial pad.
 */
public class DialPadAdapter2 extends ItemAdapter {
	private ArrayList<DialKey> keys;
	private View.OnLongClickListener longClickListener;
	private View.OnClickListener clickListener;
	/**
	 * Lets bindView turn a pixel dimension back into the sp unit that setTextSize expects.
	 */
	private float scaledDensity;

	public DialPadAdapter2(Context context, int maxCount) {
		super(context, R.layout.view_private_call_dial_item);
		initKeys(context, maxCount);
	}

	private void initKeys(Context context, int maxCount) {
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		keys = new ArrayList<DialKey>();
		// Each key starts as digit i + 1 with a one-space letters line, and the switch overrides
		// only indices 1 to 14. Index 0 stays "1" with a blank line, and any index from 15 up
		// keeps its plain number, so i = 15 gives "16".
		for (int i = 0; i < maxCount; i++) {
			DialKey key = new DialKey();
			key.digit = String.valueOf(i + 1);
			key.letters = " ";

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

			// From index 9 the labels no longer follow i + 1: index 9 becomes "*", index 10
			// becomes "0" with "+", and index 11 becomes "#".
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

			// Index 12 shows a localized string as its digit, and indices 13 and 14 end up with a
			// null digit but keep the space letters.
			case 12:
				key.digit = context.getString(R.string.back);
				break;

			case 13:
				key.digit = null;
				break;

			case 14:
				key.digit = null;
				break;

			}

			keys.add(key);
		}
	}

	@Override
	public int getCount() {
		return keys.size();
	}

	@Override
	public Object getItem(int position) {
		return getKey(position);
	}

	public DialKey getKey(int position) {
		return keys.get(position);
	}

	@Override
	public ItemHolder createViewHolder(View view) {
		return new DialPadViewHolder(view);
	}

	/**
	 * Holds one key's labels: digit goes into the large number text and letters into the small
	 * line beneath it.
	 */
	public final class DialKey {
		public String digit;
		public String letters;
	}

	private class DialPadViewHolder extends ItemHolder {
		private TextView numberText;
		private TextView pinyinText;
		private ImageView starImage;
		private ImageButton callButton;
		private ImageButton deleteButton;
		private LinearLayout background;
		private ImageView dialImage;

		public DialPadViewHolder(View view) {
			super(view);
			numberText = (TextView) view.findViewById(R.id.tv_number);
			pinyinText = (TextView) view.findViewById(R.id.tv_pinyin);
			starImage = (ImageView) view.findViewById(R.id.iv_star);
			callButton = (ImageButton) view.findViewById(R.id.btn_call);
			deleteButton = (ImageButton) view.findViewById(R.id.btn_delete);
			dialImage = (ImageView) view
					.findViewById(R.id.private_call_dial_imageview);
			background = (LinearLayout) view.findViewById(R.id.ll_bg);
		}

		@Override
		protected void bindView(int position, View view, ViewGroup parent) {
			DialKey key = getKey(position);
			numberText.setText(key.digit);
			pinyinText.setText(key.letters);
			// getDimension returns pixels, so dividing by scaledDensity gives sp; for example, 60
			// px at a density of 2.0 gives 30.
			float size = view.getResources().getDimension(R.dimen.text_size_31) / scaledDensity;
			numberText.setTextSize(size);
			// Each bind resets the compound drawables and hides the star, call and delete
			// controls, so a recycled view carries none of them over from an earlier row.
			numberText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			starImage.setVisibility(View.GONE);
			callButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			deleteButton.setOnLongClickListener(longClickListener);
			deleteButton.setOnClickListener(clickListener);
			updateDialImage(position);
		}

		/**
		 * Positions 0 to 11 each get their own drawable, with 9 using pc_dial_10, 10 using
		 * pc_dial_0 and 11 using pc_dial_12. Any other position leaves the background as the
		 * recycled view had it.
		 */
		private void updateDialImage(int position) {
			switch (position) {
			case 0:
				dialImage.setBackgroundResource(R.drawable.pc_dial_1);
				break;
			case 1:
				dialImage.setBackgroundResource(R.drawable.pc_dial_2);
				break;
			case 2:
				dialImage.setBackgroundResource(R.drawable.pc_dial_3);
				break;
			case 3:
				dialImage.setBackgroundResource(R.drawable.pc_dial_4);
				break;
			case 4:
				dialImage.setBackgroundResource(R.drawable.pc_dial_5);
				break;
			case 5:
				dialImage.setBackgroundResource(R.drawable.pc_dial_6);
				break;
			case 6:
				dialImage.setBackgroundResource(R.drawable.pc_dial_7);
				break;
			case 7:
				dialImage.setBackgroundResource(R.drawable.pc_dial_8);
				break;
			case 8:
				dialImage.setBackgroundResource(R.drawable.pc_dial_9);
				break;
			case 9:
				dialImage.setBackgroundResource(R.drawable.pc_dial_10);
				break;
			case 10:
				dialImage.setBackgroundResource(R.drawable.pc_dial_0);
				break;
			case 11:
				dialImage.setBackgroundResource(R.drawable.pc_dial_12);
				break;

			}
		}
	}
}
