package ws.cysano.im.ui.view.swipeListView;

/**
 * Fills the swipe menu of each new row of a SwipeMenuListView.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
