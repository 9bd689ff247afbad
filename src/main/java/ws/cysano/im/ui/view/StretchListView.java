/*
 * Gives a list view the same elastic overscroll at its first and last items. It also sends
 * numbered messages to two optional handlers as the user drags past head views, which are
 * recognised by their layout ids. onTouchEvent tracks the direction from each touch-down, sends
 * header messages and passes drags at the edges to handleStretch. handleStretch's gesture detector
 * runs onScroll, which moves the content and sends messages of its own. stretchLocked turns off
 * stretching, the header messages and clicks; headOffsetThreshold, set along with the chat
 * handler, is the drag distance that some messages require.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import ws.cysano.privatecall.R;

public class StretchListView extends ListView {
    private float downY;
    private float downX;
    private float initialY;
    private int scrollDelta;
    private Context context;
    private View containerView;

    private boolean isStretching = false;
    private boolean movingUp = false;
    /**
     * Raw screen Y where the current stretch began; it is kept while isStretching so the offset is
     * measured from the start of the gesture.
     */
    private int startRawY;

    /**
     * Pixel distance a drag must exceed before some chat messages are sent; it stays 0 until
     * setChatHandler runs updateHeadOffset.
     */
    private int headOffsetThreshold = 0;

    private Handler chatHandler;
    private Handler contactHandler;

    //Android System Listview touchslop
    int touchSlop;

    //下拉禁用
    protected boolean stretchLocked = false;

    /**
     * Only onScroll can report a consumed event, so a true result from the detector means a
     * stretch is in progress.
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
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Without both events no direction can be derived, so the scroll is not consumed.
            if (e1 == null || e2 == null) {
                return false;
            }
            /** scroll倒转 */
            boolean isScrollReversed = false;
            // Reversed means the finger is now above where the gesture started, i.e. pushing
            // toward the end of the list.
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

            // check for contact stretch
            if (!stretchLocked && !isScrollReversed && (firstChild != null)
                    && firstChild.getId() == R.id.contact_head_search_ll
                    && firstVisibleItemPosition == 0
                    && firstChild.getTop() == 0 && contactHandler != null) {
                contactHandler.sendEmptyMessage(767);
            }

            // Pull-down: the first child sits at position 0 with top 0 and the finger moving down,
            // or a stretch is already running. For example, startRawY 500 with the finger at 560
            // gives scrollDelta -60 and scrollBy(0, -30).
            if (!stretchLocked && (!isScrollReversed) && (firstChild != null)
                    && (isStretching
                    || ((firstVisibleItemPosition == 0)
                    && (firstChild.getTop() == 0) && (distanceY < 0)))) {
                scrollDelta = (int) (startRawY - e2.getRawY());
                scrollBy(0, scrollDelta / 2);
                consumed = true;

                // Compares the total finger drop since the gesture start with the threshold. With
                // a threshold of 190, a start at 300 and the finger at 500 give 300 - 500 = -200,
                // which is below -190, so message 4 is sent unless one is already queued.
                if (chatHandler != null
                        && (int) (e1.getRawY() - e2.getRawY()) < -headOffsetThreshold
                        && !chatHandler.hasMessages(4)) {
                    chatHandler.sendEmptyMessage(4);
                }
            } else {
                // Here distanceY is the step since the previous scroll event, not the total
                // travel. The chat head must be at position 0 and either flush at 0 or more than
                // 20 px above the top, so a top between -20 and -1 does not qualify.
                if (!stretchLocked && (isScrollReversed)
                        && (firstChild != null)
                        && firstChild.getId() == R.id.chat_activity_head_layout
                        && firstVisibleItemPosition == 0
                        && (firstChild.getTop() == 0 || firstChild.getTop() < -20)
                        && distanceY > headOffsetThreshold && chatHandler != null
                        && !chatHandler.hasMessages(5)) {
                    chatHandler.sendEmptyMessage(5);
                }

                // when large contact list header hide the view
                if (!stretchLocked && (isScrollReversed)
                        && (firstChild != null)
                        && firstChild.getId() == R.id.contact_head_search_ll
                        && firstVisibleItemPosition == 0
                        && (firstChild.getTop() == 0 || firstChild.getTop() < -20)
                        && distanceY > 10 && contactHandler != null) {
                    contactHandler.sendEmptyMessage(511);
                }

                // Push-up at the last item; startRawY 500 with the finger at 440 gives scrollDelta
                // 60 and scrollBy(0, -30).
                if (!stretchLocked && (isScrollReversed)
                        && (isStretching || ((lastVisibleItemPosition == childCount - 1) && (distanceY > 0)))) {
                    scrollDelta = (int) (startRawY - e2.getRawY());
                    scrollBy(0, -scrollDelta / 2);
                    consumed = true;
                }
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

    public StretchListView(Context context) {
        super(context);
        this.context = context;
        containerView = this;

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public StretchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        containerView = this;

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public StretchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        containerView = this;

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Also recomputes headOffsetThreshold, so the chat distance checks use 0 until a handler is
     * set.
     */
    public void setChatHandler(Handler handler) {
        chatHandler = handler;
        updateHeadOffset();
    }

    public void setContactHandler(Handler handler) {
        contactHandler = handler;
    }

    private void updateHeadOffset() {
        // Twice space_35 plus space_25, in pixels; if those resolve to 70 and 50 px, the threshold
        // is 190.
        headOffsetThreshold = getResources().getDimensionPixelSize(
                R.dimen.space_35)
                * 2
                + getResources().getDimensionPixelSize(R.dimen.space_25);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();

                initialY = event.getY();
                downX = event.getX();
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
        // primes the detector and seeds downY.
        if (0f == downY) {
            gestureDetector.onTouchEvent(event);
            downY = event.getY();

        }
        // if head view is not fully shown, scroll chat title view small
        else {

            int firstVisibleItemPosition = getFirstVisiblePosition();
            int lastVisibleItemPosition = getLastVisiblePosition();
            // With position 0, this is the first child view.
            View firstChild = getChildAt(firstVisibleItemPosition);

            // Sends 511 on every upward move while the contact head is at the top, with no check
            // for a pending message.
            if (!stretchLocked && movingUp && (firstChild != null)
                    && (firstChild.getId() == R.id.contact_head_search_ll)
                    && (firstVisibleItemPosition == 0)
                    && (firstChild.getTop() == 0 || firstChild
                    .getTop() < -20) && (contactHandler != null)) {
                contactHandler.sendEmptyMessage(511);
            }

            // Measured from the touch-down point: with a threshold of 190, moving from y 600 to y
            // 400 gives -200 and qualifies. The event then goes straight to the list, skipping the
            // stretch checks below.
            if (!stretchLocked && movingUp && (firstChild != null)
                    && (firstChild.getId() == R.id.chat_activity_head_layout)
                    && (firstVisibleItemPosition == 0)
                    && (firstChild.getTop() == 0 || firstChild
                    .getTop() < -20)
                    && event.getY() - downY < -headOffsetThreshold
                    && chatHandler != null
                    && !chatHandler.hasMessages(5)) {
                chatHandler.sendEmptyMessage(5);
                return super.onTouchEvent(event);
            }

            // Once some other view is first, any upward drag sends 5 whenever none is pending,
            // whatever the distance.
            if (!stretchLocked && movingUp && (firstChild != null)
                    && (firstChild.getId() != R.id.chat_activity_head_layout)
                    && chatHandler != null
                    && !chatHandler.hasMessages(5)) {
                chatHandler.sendEmptyMessage(5);
            }

            // A downward drag at the top stretches with signum -1, and an upward drag at the
            // bottom with signum 1.
            if (!stretchLocked && !movingUp
                    && getFirstVisiblePosition() == 0) {
                handleStretch(event, -1);
            }

            if (!stretchLocked && movingUp
                    && (getLastVisiblePosition() == (getCount() - 1))) {
                handleStretch(event, 1);
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        if (stretchLocked) {
            return true;
        }

        return super.performClick();
    }

    /**
     * The detector's result becomes the new isStretching, after up or cancel has first cleared it.
     * An active, unlocked stretch becomes a 300 ms translate animation from the visible rect's top
     * times signum back to 0, and the scroll is then reset to 0.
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

        if (isStretching && !stretchLocked) {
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
