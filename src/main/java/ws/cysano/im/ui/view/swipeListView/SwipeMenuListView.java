package ws.cysano.im.ui.view.swipeListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A ListView whose rows slide to the left under a horizontal swipe and show the buttons that the
 * menu creator put in their SwipeMenu. Only one row is open at a time; a tap on a button reports
 * the row's adapter position, its menu and the button index to the OnMenuItemClickListener and
 * closes the row. openSwipeMenu and setSwipeDisabled take list positions, which count header
 * views.
 */
public class SwipeMenuListView extends ListView {

    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;

    private int maxX;
    private int maxY;

    private float downX;
    private float downY;
    private int touchState;
    private int touchPosition = -1;
    private SwipeMenuLayout touchView;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;

    // Rows that keep still under a swipe, e.g. section headers.
    private Set<Integer> swipeDisabled = new HashSet<Integer>();

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        maxX = dp2px(3);
        maxY = dp2px(5);
        touchState = TOUCH_STATE_NONE;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public void setSwipeDisabled(int position) {
        swipeDisabled.add(position);
    }

    public void clearSwipeDisabled() {
        swipeDisabled.clear();
    }

    /**
     * Opens the menu of a row that is on screen, closing the one that was open.
     */
    public void openSwipeMenu(int position) {
        if (position < getFirstVisiblePosition() || position > getLastVisiblePosition()) {
            return;
        }
        View view = getChildAt(position - getFirstVisiblePosition());
        if (view instanceof SwipeMenuLayout) {
            if (touchView != null && touchView != view && touchView.isOpen()) {
                touchView.smoothCloseMenu();
            }
            touchPosition = position;
            touchView = (SwipeMenuLayout) view;
            touchView.smoothOpenMenu();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_DOWN && touchView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            int oldPosition = touchPosition;
            downX = ev.getX();
            downY = ev.getY();
            touchState = TOUCH_STATE_NONE;
            touchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());

            // A second touch on the open row drags its menu again.
            if (touchPosition == oldPosition && touchView != null && touchView.isOpen()) {
                touchState = TOUCH_STATE_X;
                touchView.onSwipe(ev);
                return true;
            }

            View view = getChildAt(touchPosition - getFirstVisiblePosition());
            if (touchView != null && touchView.isOpen()) {
                // A touch elsewhere only closes the open row.
                touchView.smoothCloseMenu();
                touchView = null;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
            if (view instanceof SwipeMenuLayout && !swipeDisabled.contains(touchPosition)) {
                touchView = (SwipeMenuLayout) view;
                touchView.onSwipe(ev);
            } else {
                touchView = null;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = Math.abs(ev.getY() - downY);
            float dx = Math.abs(ev.getX() - downX);
            if (touchState == TOUCH_STATE_X) {
                touchView.onSwipe(ev);
                getSelector().setState(new int[] { 0 });
                ev.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(ev);
                return true;
            } else if (touchState == TOUCH_STATE_NONE) {
                if (dy > maxY) {
                    touchState = TOUCH_STATE_Y;
                } else if (dx > maxX) {
                    touchState = TOUCH_STATE_X;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (touchState == TOUCH_STATE_X) {
                touchView.onSwipe(ev);
                ev.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(ev);
                return true;
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics());
    }

    private void onMenuItemClick(SwipeMenuLayout layout, SwipeMenu menu, int index) {
        if (onMenuItemClickListener != null) {
            onMenuItemClickListener.onMenuItemClick(layout.getPosition(), menu, index);
        }
        if (touchView != null) {
            touchView.smoothCloseMenu();
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    /**
     * Wraps each row of the given adapter in a SwipeMenuLayout with its own menu.
     */
    private class SwipeMenuAdapter implements WrapperListAdapter {

        private ListAdapter adapter;

        SwipeMenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            if (convertView == null) {
                View contentView = adapter.getView(position, null, parent);
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                layout = new SwipeMenuLayout(contentView, menu);
            } else {
                layout = (SwipeMenuLayout) convertView;
                layout.closeMenu();
                View contentView = adapter.getView(position, layout.getContentView(), parent);
                if (contentView != layout.getContentView()) {
                    SwipeMenu menu = new SwipeMenu(getContext());
                    if (menuCreator != null) {
                        menuCreator.create(menu);
                    }
                    layout = new SwipeMenuLayout(contentView, menu);
                }
            }
            // The adapter's position of the row, as the menu listener reports it.
            layout.setPosition(position);
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    /**
     * A row: the adapter's view, with the menu buttons laid out to its right. The offset moves
     * both to the left, from 0 (closed) to the menu width (open).
     */
    private class SwipeMenuLayout extends FrameLayout {

        private View contentView;
        private LinearLayout menuView;
        private int position;
        private int offset;
        private float swipeDownX;
        private int swipeStartOffset;
        private Scroller scroller;

        SwipeMenuLayout(View contentView, final SwipeMenu menu) {
            super(contentView.getContext());
            this.contentView = contentView;
            scroller = new Scroller(getContext(), new DecelerateInterpolator());
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));

            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(getContext());
                button.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.getBackground());
                button.setText(item.getTitle());
                if (item.getTitleSize() > 0) {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                button.setTextColor(item.getTitleColor());
                if (item.isBold()) {
                    button.setTypeface(Typeface.DEFAULT_BOLD);
                }
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(SwipeMenuLayout.this, menu, index);
                    }
                });
                menuView.addView(button);
            }

            ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
            int contentHeight = contentParams == null ? LayoutParams.WRAP_CONTENT : contentParams.height;
            if (contentHeight == LayoutParams.MATCH_PARENT) {
                contentHeight = LayoutParams.WRAP_CONTENT;
            }
            addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, contentHeight));
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        View getContentView() {
            return contentView;
        }

        int getPosition() {
            return position;
        }

        void setPosition(int position) {
            this.position = position;
        }

        boolean isOpen() {
            return offset > 0 && offset >= menuWidth();
        }

        private int menuWidth() {
            return menuView.getMeasuredWidth();
        }

        void onSwipe(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                swipeDownX = event.getX();
                swipeStartOffset = offset;
                break;
            case MotionEvent.ACTION_MOVE:
                setOffset(swipeStartOffset + (int) (swipeDownX - event.getX()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Past half of the menu it opens, else it closes.
                if (offset > menuWidth() / 2) {
                    smoothOpenMenu();
                } else {
                    smoothCloseMenu();
                }
                break;
            default:
                break;
            }
        }

        void smoothOpenMenu() {
            scroller.forceFinished(true);
            scroller.startScroll(offset, 0, menuWidth() - offset, 0, 350);
            postInvalidate();
        }

        void smoothCloseMenu() {
            scroller.forceFinished(true);
            scroller.startScroll(offset, 0, -offset, 0, 350);
            postInvalidate();
        }

        void closeMenu() {
            scroller.forceFinished(true);
            setOffset(0);
        }

        private void setOffset(int newOffset) {
            offset = Math.max(0, Math.min(newOffset, menuWidth()));
            requestLayout();
            invalidate();
        }

        @Override
        public void computeScroll() {
            if (scroller.computeScrollOffset()) {
                setOffset(scroller.getCurrX());
                postInvalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                width = contentView.getMeasuredWidth();
            }
            int height = contentView.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int height = contentView.getMeasuredHeight();
            contentView.layout(-offset, 0, width - offset, height);
            menuView.layout(width - offset, 0, width - offset + menuView.getMeasuredWidth(), height);
        }
    }
}
