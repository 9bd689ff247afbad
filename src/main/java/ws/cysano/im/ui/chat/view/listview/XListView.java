package ws.cysano.im.ui.chat.view.listview;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

/**
 * The chat message list with pull-down to load older messages (refresh) and pull-up at the end
 * (load more). Pulling the first row down opens a header that shows when the list was last
 * refreshed; letting go once the header is tall enough calls IXListViewListener.onRefresh, and the
 * header stays open until stopRefresh. The same holds for the footer and onLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Told when the user has pulled the list far enough at its top (onRefresh) or at its end
     * (onLoadMore).
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Drag distance is divided by this, so the header follows the finger at a slower pace. */
    private static final float OFFSET_RADIO = 1.8f;
    /** Header or footer height (dp) past which letting go starts the refresh or load. */
    private static final int PULL_THRESHOLD_DP = 50;

    private IXListViewListener listener;
    private LinearLayout headerView;
    private TextView headerTimeText;
    private LinearLayout footerView;

    private float lastY = -1;
    private int threshold;
    private int totalItemCount;

    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    private long lastRefreshTime = 0;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        threshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
        super.setOnScrollListener(this);

        headerView = new LinearLayout(context);
        headerView.setGravity(Gravity.CENTER);
        headerTimeText = new TextView(context);
        headerView.addView(headerTimeText);
        headerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerView, null, false);

        footerView = new LinearLayout(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 0));
        addFooterView(footerView, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public boolean getPullRefreshEnable() {
        return pullRefreshEnable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!enable) {
            setFooterHeight(0);
        }
    }

    /**
     * Closes header and footer and ends any refresh or load in progress.
     */
    public void reset() {
        refreshing = false;
        loadingMore = false;
        lastY = -1;
        setHeaderHeight(0);
        setFooterHeight(0);
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
        }
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
        }
        setFooterHeight(0);
    }

    /**
     * Stamps now as the last refresh time shown in the header.
     */
    public void updateRefreshTime() {
        lastRefreshTime = System.currentTimeMillis();
        headerTimeText.setText(DateFormat.getTimeFormat(getContext()).format(new Date(lastRefreshTime)));
    }

    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerView.getLayoutParams();
        lp.height = Math.max(0, height);
        headerView.setLayoutParams(lp);
    }

    private int getHeaderHeight() {
        return headerView.getLayoutParams().height;
    }

    private void setFooterHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) footerView.getLayoutParams();
        lp.height = Math.max(0, height);
        footerView.setLayoutParams(lp);
    }

    private int getFooterHeight() {
        return footerView.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
                    if (lastRefreshTime > 0) {
                        headerTimeText.setText(DateFormat.getTimeFormat(getContext())
                                .format(new Date(lastRefreshTime)));
                    }
                } else if (pullLoadEnable && !loadingMore
                        && getLastVisiblePosition() == totalItemCount - 1
                        && (getFooterHeight() > 0 || deltaY < 0)) {
                    setFooterHeight((int) (getFooterHeight() - deltaY / OFFSET_RADIO));
                }
                break;
            default:
                lastY = -1;
                if (getFirstVisiblePosition() == 0 && getHeaderHeight() > 0) {
                    if (pullRefreshEnable && !refreshing && getHeaderHeight() > threshold) {
                        refreshing = true;
                        setHeaderHeight(threshold);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else if (!refreshing) {
                        setHeaderHeight(0);
                    }
                }
                if (getFooterHeight() > 0) {
                    if (pullLoadEnable && !loadingMore && getFooterHeight() > threshold) {
                        loadingMore = true;
                        setFooterHeight(threshold);
                        if (listener != null) {
                            listener.onLoadMore();
                        }
                    } else if (!loadingMore) {
                        setFooterHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.totalItemCount = totalItemCount;
    }
}
