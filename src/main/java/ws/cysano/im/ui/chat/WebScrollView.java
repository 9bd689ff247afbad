/*
 * A ScrollView that also passes every touch event to a GestureDetector supplied from outside, and
 * hides the soft keyboard whenever a touch is checked for interception. The owner must call
 * setGestureDetector, setActivity and setMessageTextView before touches arrive, because
 * dispatchTouchEvent and onInterceptTouchEvent use those fields directly.
 */
package ws.cysano.im.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.util.KeyboardUtil;

public class WebScrollView extends ScrollView {

	private GestureDetector gestureDetector;

	private ChatEditText messageTextView;
	private Activity activity;

	public WebScrollView(Context context) {
		super(context);
	}

	public WebScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WebScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void setMessageTextView(ChatEditText messageTextView) {
		this.messageTextView = messageTextView;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		// Scrolling runs in super; the detector is already fed in dispatchTouchEvent.
		return handled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees each event first, before child views or scrolling handle it.
		gestureDetector.onTouchEvent(event);
		super.dispatchTouchEvent(event);
		// Returns true whatever super returned, so this view always claims the event and keeps
		// receiving the rest of the gesture.
		return true;
	}

	// 触摸时先隐藏输入法
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		KeyboardUtil.hideKeyboard(activity, messageTextView);
		return super.onInterceptTouchEvent(ev);
	}

}
