/*
 * Adds an elastic overscroll effect to an expandable list. When the list is already at its first
 * or last item and the user keeps dragging, the content is scrolled by half the finger travel and
 * then eased back with a short translate animation. dispatchTouchEvent works out the drag
 * direction from each touch-down and checks whether an edge is reached. handleStretch then feeds
 * the event to the gesture detector, whose onScroll moves the content and reports whether it did.
 * The isStretching flag, set from that report, carries one stretch across successive move events.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;

public class StretchExpandableListView extends ExpandableListView {
    /**
     * Y of the latest touch-down; a value of 0 also counts as unset in dispatchTouchEvent.
     */
    private float downY;
    private int deltaY;
    private Context context;
    private View containerView;

    private boolean isStretching = false;
    private boolean movingUp = false;
    /**
     * Raw screen Y where the current stretch began; it is kept while isStretching so the offset is
     * measured from the start of the gesture rather than from each step.
     */
    private int startRawY;

    /**
     * Only onScroll can report a consumed event, so handleStretch treats a true result from the
     * detector as an active stretch.
     */
    GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            if (e1 == null) {
                return false;
            }

            /** scroll倒转 */
            boolean isScrollReversed = false;
            // Reversed means the finger is now above where the gesture started, i.e. pushing the
            // list up toward its end.
            if (e2.getY() - e1.getY() < 0) {
                isScrollReversed = true;
            }
            boolean consumed = false;
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(containerView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            int firstVisibleItemPosition = getFirstVisiblePosition();
            int lastVisibleItemPosition = getLastVisiblePosition();
            int childCount = getCount();

            /** 如果没拉倒头，重新移动到头 */
            if (isStretching == true && (firstVisibleItemPosition != 0)
                    && (lastVisibleItemPosition != childCount - 1)) {
                scrollTo(0, 0);
                return consumed;
            }

            View firstChild = getChildAt(firstVisibleItemPosition);
            View lastChild = getChildAt(lastVisibleItemPosition);

            if (isStretching == false) {
                startRawY = (int) e1.getRawY();
            }

            // Pull-down: the list is at its top with the first child flush at 0 and the finger
            // moving down (distanceY < 0), or a stretch is already running. For example, startRawY
            // 500 with the finger at 560 gives deltaY -60 and scrollBy(0, -30).
            if (!isScrollReversed
                    && (isStretching || ((firstVisibleItemPosition == 0)
                    && (firstChild != null)
                    && (firstChild.getTop() == 0) && (distanceY < 0)))) {
                deltaY = (int) (startRawY - e2.getRawY());
                scrollBy(0, deltaY / 2);
                consumed = true;
            } else if (isScrollReversed
                    && (isStretching || ((lastVisibleItemPosition == childCount - 1) && (distanceY > 0)))) {
                deltaY = (int) (startRawY - e2.getRawY());
                scrollBy(0, -deltaY / 2);
                consumed = true;
            }

            return consumed;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }
    });

    public StretchExpandableListView(Context context) {
        super(context);
        this.context = context;
        containerView = this;
    }

    public StretchExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        containerView = this;
    }

    public StretchExpandableListView(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        containerView = this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getY() - downY < 0) {
                    movingUp = true;
                } else {
                    movingUp = false;
                }
                break;
            default:
                break;
        }

        // downY is 0 before the first touch-down, or after a touch-down at y 0. That event only
        // primes the detector and seeds downY, with no stretch handling.
        if (0 == downY) {
            gestureDetector.onTouchEvent(event);
            downY = event.getY();
        } else {
            // A downward drag at the top stretches with signum -1, and an upward drag at the
            // bottom with signum 1. The list itself still receives every event through super.
            if (!movingUp && (getFirstVisiblePosition() == 0)) {
                handleStretch(event, -1);
            }

            if (movingUp && (getLastVisiblePosition() == getCount() - 1)) {
                handleStretch(event, 1);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * The detector's result becomes the new isStretching, after up or cancel has first cleared it.
     * While stretching, a 300 ms translate animation runs from the visible rect's top times signum
     * back to 0, and the scroll is reset so that only the animation shows the displacement.
     */
    private void handleStretch(MotionEvent event, int signum) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP)
                || (action == MotionEvent.ACTION_CANCEL)) {
            if (isStretching) {
                isStretching = false;
            }
        }

        if (gestureDetector.onTouchEvent(event) == false) {
            isStretching = false;
        } else {
            isStretching = true;
        }

        if (isStretching) {
            Rect r = new Rect();
            getLocalVisibleRect(r);
            TranslateAnimation trans = new TranslateAnimation(0, 0, r.top
                    * signum, 0);
            trans.setDuration(300);
            startAnimation(trans);

            scrollTo(0, 0);
        }
    }
}
