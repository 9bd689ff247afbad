package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontally paged container that lays its children out in a row and
 * snaps to one page at a time.
 */
public final class HorizontalPager extends ViewGroup {

    /**
     * Notified when the user drags hard past the last page.
     */
    public interface SlideExitListener{
        public void exit();
    }

    /**
     * A hint for the minimum speed velocity required to initiate a snap
     * transition from the current screen to the next screen. The higher the
     * value, the less responsive manual swiping the pager becomes.
     */
    private static final int SNAP_TO_NEXT_SCREEN_VELOCITY = 600;

    /**
     * Page shown when the pager is created.
     */
    private int startPage = 0;

    /**
     * A helper object to manage the side effects of scrolling within the pager.
     */
    private Scroller scroller;

    private VelocityTracker velocityTracker;

    /**
     * Keep track of the last touch screen x position for scrolling.
     */
    private float lastX;

    /**
     * Keeps track of the index of the current screen within pager.
     */
    private int currentPage;

    private SlideExitListener exitListener = null;

    public HorizontalPager(Context context) {
        super(context);
        initScroller(context);
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    public HorizontalPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScroller(context);
    }

    private void initScroller(Context context) {
        // Initialize state for scrolling through pager
        currentPage = startPage;
        scroller = new Scroller(context);
    }
    public void setExitListener(SlideExitListener listener){
        exitListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Pages are placed left to right, but only when the pager's bounds change.
        if (changed) {
            // Position all visible children as a horizontal row, each at its
            // measured width.
            int childLeft = 0;
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    final int childWidth = child.getMeasuredWidth();
                    child.layout(childLeft, 0, childLeft + childWidth,
                            child.getMeasuredHeight());
                    childLeft += childWidth;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Give each child this view's whole width and height
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Each child is measured with the pager's own spec, so every page is one pager width. The
        // page arithmetic below relies on this. The current page is then shown again without
        // animation.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Keep the current page in view
        scrollTo(currentPage * width, 0);
    }

    public void snapToNearestPage() {
        final int width = getWidth();
        // Rounds to the nearest page. With width 480 and scrollX 300: (300 + 240) / 480 = 1.
        int whichPage = (getScrollX() + (width / 2)) / width;
        scrollToPage(whichPage);
    }

    /**
     * Snaps to a given column.
     *
     * @param whichPage
     *            The column index to snap to
     */
    public void scrollToPage(int whichPage) {
        // Constrain to valid views
        whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));

        // The page was clamped to 0..childCount-1. If it is already aligned, no scroll starts and
        // currentPage is left unchanged.
        if (getScrollX() != (whichPage * getWidth())) {
            final int delta = (whichPage * getWidth()) - getScrollX();
            // The duration is 2 ms per pixel, so a 480-pixel move takes 960 ms.
            scroller.startScroll(getScrollX(), 0, delta, 0,
                    Math.abs(delta) * 2);
            // currentPage changes when the animation starts, not when it ends.
            currentPage = whichPage;
            // Redraw screen after scrolling
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; each step posts another redraw until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action;
        float x;
        float y;

        action = ev.getAction();
        x = ev.getX();
        y = ev.getY();

        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // The down event is recorded only when a new tracker is obtained.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }
                /*
                 * If being flinged and user touches, stop the fling. isFinished
                 * will be false if being flinged.
                 */
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                // Remember where the motion event started
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
                int velocityX = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    // 1000 gives pixels per second, the unit of SNAP_TO_NEXT_SCREEN_VELOCITY.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityX = (int) velocityTracker.getXVelocity();
                }
                // A positive velocity means the finger moved right, which reveals the previous
                // page.
                if (velocityX > (SNAP_TO_NEXT_SCREEN_VELOCITY)
                        && currentPage > 0) {
                    // Scrolling is fast enough, so fling the pager to previous
                    // page
                    scrollToPage(currentPage - 1);
                } else if (velocityX < -(SNAP_TO_NEXT_SCREEN_VELOCITY)
                        && currentPage < (getChildCount() - 1)) {
                    // Scrolling is fast enough, so fling the pager to next
                    // page.
                    scrollToPage(currentPage + 1);
                } else {
                    snapToNearestPage();
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Scroll the pager a given distance
                final int deltaX = (int) (lastX - x);
                // A refused move leaves lastX in place, so deltaX keeps growing from where the
                // block began. This lets the 300-pixel exit check see accumulated travel.
                if (!canScroll(deltaX)) {
                    break;
                }
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                lastX = x;
                scrollBy(deltaX, 0);
                break;
        }
        return true;
    }

    private boolean canScroll(int deltaX){
        boolean scroll = false;
        // Rightward drags (deltaX < 0) are refused at scrollX 0, so the first page cannot be
        // pulled past.
        if(getScrollX() > 0 || deltaX >= 0){
            scroll = true;
        }
        // At or past the last page, leftward drags are refused. Once the accumulated drag exceeds
        // 300 pixels, the listener fires on each further move event.
        if(getScrollX() >= (getChildCount() - 1) * getWidth() && deltaX > 0){
            // A strong swipe past the last page notifies the exit listener
            if(exitListener != null && deltaX > 300){
                exitListener.exit();
            }
            scroll = false;
        }

        return scroll;
    }
}
