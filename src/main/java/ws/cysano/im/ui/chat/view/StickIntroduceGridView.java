/*
 * A GridView that measures to the height of all its rows and drops move gestures, so it never
 * scrolls itself.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class StickIntroduceGridView extends GridView {

	public StickIntroduceGridView(Context context) {
		super(context);
		
	}
	
	public StickIntroduceGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	public StickIntroduceGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}
	
	@Override  
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){  
	    // 536870911 is the largest size a measure spec can hold (Integer.MAX_VALUE >> 2); with
	    // AT_MOST the grid measures its full content height.
	    heightMeasureSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);          
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A move event is reported as handled without reaching the grid or its items, so taps
		// still work but dragging never scrolls.
		return MotionEvent.ACTION_MOVE == ev.getAction()?true:super.dispatchTouchEvent(ev);
	}
}
