package ws.cysano.im.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages its children side by side, each as wide as the layout, and turns page under a horizontal
 * drag or fling. Every page it settles on is reported to the OnScrollToScreenListener.
 */
public class ScrollLayout extends ViewGroup {

    private static final int SNAP_VELOCITY = 600;

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    private Scroller scroller;
    private VelocityTracker velocityTracker;

    private int curScreen;
    private int defaultScreen = 0;

    private int touchState = TOUCH_STATE_REST;
    private int touchSlop;
    private float lastMotionX;
    private float lastMotionY;

    private OnScrollToScreenListener onScrollToScreen = null;

    public ScrollLayout(Context context) {
        this(context, null);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        curScreen = defaultScreen;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                final int childWidth = childView.getMeasuredWidth();
                childView.layout(childLeft, 0, childLeft + childWidth, childView.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        scrollTo(curScreen * width, 0);
    }

    /**
     * Snaps to the page that shows most of itself.
     */
    private void snapToDestination() {
        final int screenWidth = getWidth();
        if (screenWidth == 0) {
            return;
        }
        final int destScreen = (getScrollX() + screenWidth / 2) / screenWidth;
        snapToScreen(destScreen);
    }

    private void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        if (getScrollX() != (whichScreen * getWidth())) {
            final int delta = whichScreen * getWidth() - getScrollX();
            scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
            curScreen = whichScreen;
            invalidate();
        }
        if (onScrollToScreen != null) {
            onScrollToScreen.doAction(curScreen);
        }
    }

    /**
     * Shows the page at once, without scrolling to it, and reports it.
     */
    public void setDefaultScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, Math.max(getChildCount() - 1, 0)));
        defaultScreen = whichScreen;
        curScreen = whichScreen;
        scrollTo(whichScreen * getWidth(), 0);
        if (onScrollToScreen != null) {
            onScrollToScreen.doAction(curScreen);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final float x = event.getX();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            lastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            int deltaX = (int) (lastMotionX - x);
            lastMotionX = x;
            // Not past the first or the last page.
            int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
            int target = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
            scrollTo(target, 0);
            break;
        case MotionEvent.ACTION_UP:
            final VelocityTracker tracker = velocityTracker;
            tracker.computeCurrentVelocity(1000);
            int velocityX = (int) tracker.getXVelocity();
            if (velocityX > SNAP_VELOCITY && curScreen > 0) {
                snapToScreen(curScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && curScreen < getChildCount() - 1) {
                snapToScreen(curScreen + 1);
            } else {
                snapToDestination();
            }
            recycleVelocityTracker();
            touchState = TOUCH_STATE_REST;
            break;
        case MotionEvent.ACTION_CANCEL:
            recycleVelocityTracker();
            touchState = TOUCH_STATE_REST;
            break;
        default:
            break;
        }
        return true;
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if ((action == MotionEvent.ACTION_MOVE) && (touchState != TOUCH_STATE_REST)) {
            return true;
        }
        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            final int xDiff = (int) Math.abs(lastMotionX - x);
            final int yDiff = (int) Math.abs(lastMotionY - y);
            if (xDiff > touchSlop && xDiff > yDiff) {
                touchState = TOUCH_STATE_SCROLLING;
            }
            break;
        case MotionEvent.ACTION_DOWN:
            lastMotionX = x;
            lastMotionY = y;
            touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            touchState = TOUCH_STATE_REST;
            break;
        default:
            break;
        }
        return touchState != TOUCH_STATE_REST;
    }

    public void setOnScrollToScreen(OnScrollToScreenListener onScrollToScreen) {
        this.onScrollToScreen = onScrollToScreen;
    }

    public interface OnScrollToScreenListener {
        void doAction(int whichScreen);
    }
}
