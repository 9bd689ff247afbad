/*
 * Relative layout that acts as a press target for the attached back button, swapping its
 * background while touched and clicking it on release.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import ws.cysano.privatecall.R;

public class ClickRelativelayout extends RelativeLayout {

	public ClickRelativelayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClickRelativelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickRelativelayout(Context context) {
		super(context);
	}

	Button button; 
	

	public Button getBtn() {
		return button;
	}

	public void setBtn(Button button) {
		this.button = button;
	}



	/**
	 * Every action except ACTION_UP, moves included, shows back_icon_pressed; ACTION_UP restores
	 * back_icon and clicks with no clickable check. Returning true keeps the gesture here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (MotionEvent.ACTION_UP == event.getAction()){
			if (button!=null){
				button.setBackgroundResource(R.drawable.back_icon);
				button.performClick();
			}
		}
		else{
			if (button!=null){
				button.setBackgroundResource(R.drawable.back_icon_pressed);
			}
		}
		return true;
	}

}
