/*
 * Linear layout that turns a finished touch anywhere on it into a click on the attached button.
 */
package ws.cysano.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class ChatBottomBtnRelativelayout extends LinearLayout {

	public ChatBottomBtnRelativelayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChatBottomBtnRelativelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatBottomBtnRelativelayout(Context context) {
		super(context);
	}

	/**
	 * Null until setBtn; until then touches are consumed with no effect.
	 */
	Button button; 
	

	public Button getBtn() {
		return button;
	}

	public void setBtn(Button button) {
		this.button = button;
	}



	/**
	 * Returning true for every event keeps the whole gesture here; on ACTION_UP the button is
	 * clicked only if set and clickable.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (MotionEvent.ACTION_UP == event.getAction()){
			if (button!=null&&button.isClickable()){
				button.performClick();
			}
		}
		return true;
	}

}
