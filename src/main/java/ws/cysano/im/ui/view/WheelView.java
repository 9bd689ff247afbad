package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items. The current item stands in the middle between lines;
 * dragging or flinging the wheel turns it, and it settles on the nearest item. A cyclic wheel goes
 * on past the last item to the first. Each change of the current item is reported to the changing
 * listeners.
 */
public class WheelView extends View {

    /** Items shown at once, the current one in the middle. */
    private static final int VISIBLE_ITEMS = 5;

    private static final int SCROLL_DURATION = 400;

    /** Text size of the items in pixels. */
    public int textSize = 24;

    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;

    // Distance turned past the current item, in pixels; less than one item height.
    private int scrollOffset;
    private int lastScrollY;
    private boolean scrolling;

    private Paint itemPaint;
    private Paint currentPaint;
    private Paint linePaint;

    private GestureDetector gestureDetector;
    private Scroller scroller;

    private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);

        itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemPaint.setColor(Color.GRAY);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentPaint.setColor(Color.BLACK);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out-of-range indexes wrap round on a cyclic wheel and are ignored on another.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else {
                return;
            }
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            scrollOffset = 0;
            notifyChangingListeners(old, currentItem);
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private int getItemHeight() {
        return textSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        itemPaint.setTextSize(textSize);
        int maxLength = adapter != null ? Math.max(adapter.getMaximumLength(), 1) : 1;
        int wantedWidth = (int) (itemPaint.measureText("0") * (maxLength + 2)) + getPaddingLeft() + getPaddingRight();
        int wantedHeight = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        itemPaint.setTextSize(textSize);
        currentPaint.setTextSize(textSize);
        int itemHeight = getItemHeight();
        int centerY = getHeight() / 2;
        float x = getWidth() / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;

        for (int i = -half; i <= half; i++) {
            String text = getItemText(currentItem + i);
            if (text == null) {
                continue;
            }
            float itemCenter = centerY + i * itemHeight - scrollOffset;
            float baseline = itemCenter - (itemPaint.descent() + itemPaint.ascent()) / 2;
            canvas.drawText(text, x, baseline, i == 0 ? currentPaint : itemPaint);
        }
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
    }

    private String getItemText(int index) {
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return null;
            }
            index = ((index % count) + count) % count;
        }
        return adapter.getItem(index);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return true;
        }
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    /**
     * Turns the wheel by a distance in pixels, moving the current item by whole items.
     */
    private void doScroll(int delta) {
        scrollOffset += delta;
        int itemHeight = getItemHeight();
        int count = scrollOffset / itemHeight;
        int pos = currentItem + count;
        int itemsCount = adapter.getItemsCount();
        if (cyclic && itemsCount > 0) {
            pos = ((pos % itemsCount) + itemsCount) % itemsCount;
        } else if (pos < 0) {
            count = -currentItem;
            pos = 0;
        } else if (pos >= itemsCount) {
            count = currentItem - itemsCount + 1;
            pos = itemsCount - 1;
        }
        int offset = scrollOffset;
        if (pos != currentItem) {
            setCurrentItem(pos);
        } else {
            invalidate();
        }
        scrollOffset = offset - count * itemHeight;
        if (!cyclic && ((pos == 0 && scrollOffset < 0) || (pos == itemsCount - 1 && scrollOffset > 0))) {
            scrollOffset = 0;
            scroller.forceFinished(true);
        }
    }

    /**
     * Settles on the nearest item.
     */
    private void justify() {
        if (adapter == null) {
            return;
        }
        int itemHeight = getItemHeight();
        lastScrollY = 0;
        scroller.forceFinished(true);
        if (scrollOffset != 0) {
            int target = scrollOffset > itemHeight / 2 ? itemHeight - scrollOffset
                    : scrollOffset < -itemHeight / 2 ? -itemHeight - scrollOffset : -scrollOffset;
            scroller.startScroll(0, 0, 0, target, SCROLL_DURATION);
            scrolling = true;
            postInvalidate();
        } else {
            scrolling = false;
        }
    }

    @Override
    public void computeScroll() {
        if (scrolling && scroller.computeScrollOffset()) {
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            if (scroller.isFinished()) {
                scrolling = false;
                if (scrollOffset != 0) {
                    justify();
                }
            } else {
                postInvalidate();
            }
        }
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            if (scrolling) {
                scroller.forceFinished(true);
                scrolling = false;
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            doScroll((int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastScrollY = 0;
            int maxY = 0x7FFFFFFF;
            scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -maxY, maxY);
            scrolling = true;
            postInvalidate();
            return true;
        }
    };
}
