package ws.cysano.im.ui.chat.view.hint;

import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * Redraws the rows of the chat list, so that the marks of unread and read-then-delete messages
 * (and their remaining counts in ChatListViewActivity.numberLongClickListener) are current.
 */
public class UnreadMarkHelper {

    public static void markUnreadMessages(ListView listView, ChatListViewActivity activity) {
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
