/*
 * Horizontal scroll view that, once scrolled to either end, drags its first child with the finger
 * by laying it out again, then snaps it back on release. handleTouch runs before the normal scroll
 * handling for each event. originalRect keeps the child's bounds from before the drag, and an
 * empty rect means the child sits in place.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

public class GroupHorizontalScrollView extends HorizontalScrollView {

    private float lastX;
    private View child;
    private Rect originalRect = new Rect();

    public GroupHorizontalScrollView(Context context) {
        super(context);
    }

    public GroupHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            // Only the first child is tracked; with no children, child stays null.
            child = getChildAt(0);
        }
        super.onFinishInflate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ev != null) {
            handleTouch(ev);
            return super.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    private void handleTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                // Positive when the finger moves left: lastX 200 and x 190 give 10, which shifts
                // the child 10 px left.
                int offset = (int) (lastX - x);
                lastX = x;
                if (isAtEdge()) {
                    // Bounds are recorded only on the first move at the edge, so they hold the
                    // position from before any shift.
                    if (originalRect.isEmpty()) {
                        originalRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                    }
                    child.layout(child.getLeft() - offset, child.getTop(), child.getRight() - offset, child.getBottom());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (hasOffset()) {
                    animateBack();
                }
                break;
        }
    }

    private void animateBack() {
        Animation animation = new TranslateAnimation(child.getLeft(), 0, originalRect.left, 0);
        animation.setDuration(50);
        child.setAnimation(animation);
        child.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
        originalRect.setEmpty();
    }

    private boolean hasOffset() {
        return !originalRect.isEmpty();
    }

    private boolean isAtEdge() {
        // Largest scroll position: a child 1500 wide in a view 1080 wide gives 420, so the edges
        // are at scrollX 0 and 420.
        final int offset = child.getMeasuredWidth() - getWidth();
        final int scrollX = getScrollX();
        return scrollX == 0 || offset == scrollX;
    }
}
