/*
 * Image view that acts as a checkbox: the checked flag picks the select_on_on or select_on_off
 * background, and taps toggle it and notify the listener only while a listener is set.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import ws.cysano.privatecall.R;

public class CMCheckBox extends ImageView {
	public interface OnCheckedChangeListener {
		public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked);
	}
	
	private boolean checked = false;
	private OnCheckedChangeListener listener = null;

	public CMCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBackground();
	}

	public CMCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBackground();
	}

	public CMCheckBox(Context context) {
		super(context);
		initBackground();
	}
	
	private void initBackground() {
		setCheckBoxBackground(checked);
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	/**
	 * A null listener also removes the click handler, so taps stop toggling; otherwise each tap
	 * flips the state, redraws, then calls the listener.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
		if (null == listener) {
			this.setOnClickListener(null);
			return;
		}
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checked = !checked;
				setCheckBoxBackground(checked);
				if (null != CMCheckBox.this.listener) {
					CMCheckBox.this.listener.onCheckedChanged(CMCheckBox.this, checked);
				}
			}
		});
	}

	/**
	 * Redraws only when the value changes; neither this nor toggle calls the listener.
	 */
	public void setChecked(boolean isChecked) {
		if (checked != isChecked) {
			checked = isChecked;
			setCheckBoxBackground(checked);
		}
	}
	
	public void toggle() {
		checked = !checked;
		setCheckBoxBackground(checked);
	}
	
	protected void setCheckBoxBackground(boolean isChecked) {
		if (isChecked) {
			this.setBackgroundResource(R.drawable.select_on_on);
		}
		else {
			this.setBackgroundResource(R.drawable.select_on_off);
		}
	}

}
