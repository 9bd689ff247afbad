/*
 * A ListView that can be dragged past its first or last item by half the finger travel and is then
 * slid back. dispatchTouchEvent records the down point and the move direction, and on release
 * reports down minus up Y to the shared ChatPositionTracker. While the list is at its top or
 * bottom, each event goes to springBack, which feeds the GestureDetector; the detector's onScroll
 * shifts the view and decides the stretching flag. Whenever the detector consumes an event, a 300
 * ms TranslateAnimation plays and the scroll offset is reset to zero.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import ws.cysano.im.ui.chat.fileprogress.ChatPositionTracker;

public class ChatStretchListView extends ListView {
	private static final String TAG = "ChatStretchListView";
	private float downY;
	private float upY;
	/**
	 * Finger travel in raw pixels measured from touchStartRawY; the list scrolls by half of it.
	 */
	private int offsetY;
	/**
	 * Raw screen Y where the current stretch began. It is captured on a scroll only while
	 * stretching is false.
	 */
	private int touchStartRawY;
	private Context context;
	/**
	 * True after the detector consumed the latest event as a stretch. Cleared on up or cancel, and
	 * on any event the detector does not consume.
	 */
	private boolean stretching = false;
	GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		// Returns true only when it scrolled. A downward drag stretches at the top when item 0 is
		// visible with its top at 0 and distanceY is negative. An upward drag stretches at the
		// bottom when the last item is visible and distanceY is positive. Example: a start raw Y
		// of 500 and a current raw Y of 560 give offsetY -60, and the top branch calls scrollBy(0,
		// -30).
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean ret = false;
			if (e1 != null && e2 != null) {
				boolean isTopSlide = (e2.getY() - e1.getY() < 0) ? true : false;
				int firstPosition = getFirstVisiblePosition();
				int lastPosition = getLastVisiblePosition();
				int itemCounts = getCount();
				
				// When neither end of the list is visible, an ongoing stretch is dropped by
				// resetting the scroll, and the event is left unconsumed.
				if (stretching && firstPosition != 0 && lastPosition != itemCounts - 1) {
					scrollTo(0, 0);
					ret = false;
				} else {
					View header = getChildAt(firstPosition);
					View footer = getChildAt(lastPosition);

					if (!stretching) {
						touchStartRawY = (int) e1.getRawY();
					}
					if (!isTopSlide && (header != null) && (stretching || (firstPosition == 0 && header.getTop() == 0 && distanceY < 0))) {
						offsetY = (int) (touchStartRawY - e2.getRawY());
						scrollBy(0, (offsetY/2));
						ret = true;
					} else if (isTopSlide && (stretching || (lastPosition == itemCounts - 1 && distanceY > 0))) {
						offsetY = (int) (touchStartRawY - e2.getRawY());
						scrollBy(0, -(offsetY/2));
						ret = true;
					}
				}
			}
			return ret;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	});

	/**
	 * Set on each move from whether Y is above the down point; it decides which end of the list
	 * dispatchTouchEvent checks.
	 */
	private boolean movingUp = false;
	/**
	 * Shared tracker that receives the vertical distance of each finished touch.
	 */
	public ChatPositionTracker overscrollController = ChatPositionTracker.getInstance();

	
	public ChatStretchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public ChatStretchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ChatStretchListView(Context context) {
		super(context);
		this.context = context;
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                Log.i(TAG, "down Y = " + downY);
                break;
        case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY < 0) {
                        movingUp = true;
                } else {
                        movingUp = false;
                }
                break;
        case MotionEvent.ACTION_UP:
                upY = ev.getY();
                Log.i(TAG, "up Y = " + upY);
                // The distance is positive when the finger moved up: a down Y of 400 and an up Y
                // of 250 report 150.
                overscrollController.onListScrolled(downY - upY);
                break;
		}
		// A downY of exactly 0.0 sends the event straight to the detector and takes the current Y
		// as the down point.
		if (0.0 == downY) {
			gestureDetector.onTouchEvent(ev);
			downY = ev.getY();
		} else {
			if (!movingUp) {
				if (this.getFirstVisiblePosition() == 0) {
					springBack(ev, -1);
				}
			}
			if (movingUp) {
				if (this.getLastVisiblePosition() == this.getCount() - 1) {
					springBack(ev, 1);
				}
			}
		}
		// The list's own scrolling and item handling still receive every event after the stretch
		// handling.
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * direction is -1 at the top and 1 at the bottom. It sets the sign of the animation's start
	 * offset, which is the top of the visible rect, so the list slides from there back to rest.
	 */
	private void springBack(MotionEvent ev, int direction) {
		int action = ev.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stretching) {
			stretching = false;
		}
		
		if (!gestureDetector.onTouchEvent(ev)) {
			stretching = false;
		} else {
			stretching = true;
		}

		if (stretching) {
			Rect listViewRect = new Rect();
			this.getLocalVisibleRect(listViewRect);
			TranslateAnimation slip = new TranslateAnimation(0, 0, direction * listViewRect.top, 0);
			slip.setDuration(300);
			this.startAnimation(slip);
			scrollTo(0, 0);
		}
	}
}
