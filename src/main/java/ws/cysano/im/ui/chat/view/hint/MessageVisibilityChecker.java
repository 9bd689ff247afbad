package ws.cysano.im.ui.chat.view.hint;

import android.view.View;
import android.widget.ListView;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;

/**
 * Tells whether a message's row is on screen, so that the list follows new messages only while
 * the user looks at its end.
 */
public class MessageVisibilityChecker {

    public boolean isMessageVisible(ListView listView, ChatGroupMessage message) {
        if (listView == null || message == null) {
            return false;
        }
        int visibleCount = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
        for (int i = 0; i <= visibleCount; i++) {
            View row = listView.getChildAt(i);
            if (row == null || !(row.getTag() instanceof ChatItemViewHolder)) {
                continue;
            }
            ChatItemViewHolder holder = (ChatItemViewHolder) row.getTag();
            if (holder.messageLayout != null && holder.messageLayout.getTag() instanceof ChatGroupMessage) {
                ChatGroupMessage shown = (ChatGroupMessage) holder.messageLayout.getTag();
                if (shown.id == message.id) {
                    return true;
                }
            }
        }
        return false;
    }
}
