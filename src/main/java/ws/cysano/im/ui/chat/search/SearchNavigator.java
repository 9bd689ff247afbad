/*
 * Steps through text search matches in a chat and marks the current one. loadMessages fills
 * messages from a database text search over the group, and it must run before selectPrevious,
 * which reads that list. selectPrevious moves currentMessageId to the previous match, wrapping
 * from the first match to the last. It then records the id in the adapter's searchIds and the
 * activity's chatTargetId, toggles the search-next label on visible rows, and scrolls to the row's
 * position in messageList.
 */
package ws.cysano.im.ui.chat.search;

import android.view.View;
import android.widget.ListView;

import java.util.List;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageItem;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

public class SearchNavigator {
    public ListView listView;
    /**
     * Kept private and replaced only through setMessageList, so indexOfCurrent searches whatever
     * list was set last.
     */
    private ChatGroupMessageList messageList;

    public void setMessageList(ChatGroupMessageList messages) {
        this.messageList = messages;
    }

    public ChatListViewActivity activity;
    public Long currentMessageId;
    public String groupId;
    public ChatListAdapter chatListState;
    private int chatGroupType;
    /**
     * Search matches in order; null until loadMessages runs with a non-empty groupId.
     */
    public List<ChatGroupMessageItem> messages;

    public SearchNavigator(String groupId, Long currentMessageId,
                                      ChatListViewActivity activity,
                                      ChatListAdapter chatListState,
                                      ListView listView,
                                      ChatGroupMessageList messageList, int chatGroupType) {
        this.groupId = groupId;
        this.currentMessageId = currentMessageId;
        this.activity = activity;
        this.chatListState = chatListState;
        this.listView = listView;
        this.messageList = messageList;
        this.chatGroupType = chatGroupType;
    }

    public void loadMessages() {
        if(groupId != null && !"".equals(groupId)){
            messages = ChatGroupMessageTableOperation.searchTextMessageInGroup(
                    activity, groupId, chatGroupType);
        }
    }

    public void selectPrevious() {
        int messageCount = messages.size();
        // A current id that is not among the matches leaves everything unchanged. With matches 11,
        // 20 and 35, current 20 moves to 11 and current 11 wraps to 35.
        for (int j = 0; j < messageCount; j++) {
            ChatGroupMessageItem chatGroupMessageItem = messages.get(j);
            if(currentMessageId != chatGroupMessageItem.chatMessage.id) {
                continue;
            }
            if (j == 0) {
                // Wrap around to the last match
                clearHighlight();
                currentMessageId = messages.get(messageCount - 1).chatMessage.id;
                highlightCurrent();
                // Wrapping to the last match reloads the messages and then calls deleteMessage
                // with the activity's loadCount, rather than repainting the visible rows.
                activity.reloadMessages();
                int targetPosition = indexOfCurrent();
                activity.scrollToPosition(targetPosition);
                activity.deleteMessage(activity.loadCount);
            } else {
                currentMessageId = messages.get(j - 1).chatMessage.id;
                highlightCurrent();
                // highlightMatches shows the label on the new current row and hides it on every
                // other visible row, including the previous one.
                highlightMatches();
                int targetPosition = indexOfCurrent();
                activity.scrollToPosition(targetPosition);
            }
            break;
        }
    }

    private void highlightCurrent() {
        // searchIds is emptied first so that it holds only the current id.
        chatListState.searchIds.clear();
        chatListState.searchIds.add(currentMessageId);
        activity.chatTargetId = currentMessageId;
    }

    private int indexOfCurrent() {
        // Positions count from 1. For list ids 3, 5 and 8 with current 5 the result is 2, and an
        // id not in the list gives the list size, 3.
        int index = 0;
        for(ChatGroupMessage chatGroupMessage : this.messageList) {
            index = index + 1;
            if(currentMessageId == chatGroupMessage.id) {
                break;
            }
        }
        return index;
    }

    public void highlightMatches() {
        int firstPos = listView.getFirstVisiblePosition();
        int lastPos = listView.getLastVisiblePosition();
        // Only rows on screen are touched, numbered from 0 as child views. Own messages (isSelf 1)
        // use selfSearchNextView, and others use friendSearchNextButton.
        for(int i = 0; i <= lastPos - firstPos; i ++) {
            View v = listView.getChildAt(i);
            if(v != null) {
                ChatItemViewHolder itemHolder = (ChatItemViewHolder) v.getTag();
                if(itemHolder != null) {
                    ChatGroupMessage chatGroupMessage = (ChatGroupMessage) itemHolder.messageLayout.getTag();
                    if(chatGroupMessage.id == currentMessageId) {
                        if (1 == chatGroupMessage.isSelf) {
                            itemHolder.selfSearchNextView.setVisibility(View.VISIBLE);
                            itemHolder.selfSearchNextView.setText(R.string.chat_item_search_next);
                        } else {
                            itemHolder.friendSearchNextButton.setVisibility(View.VISIBLE);
                            itemHolder.friendSearchNextButton.setText(R.string.chat_item_search_next);
                        }
                    } else {
                        if (1 == chatGroupMessage.isSelf) {
                            itemHolder.selfSearchNextView.setVisibility(View.GONE);
                        } else {
                            itemHolder.friendSearchNextButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    public void clearHighlight() {
        int firstPos = listView.getFirstVisiblePosition();
        int lastPos = listView.getLastVisiblePosition();
        // Unlike highlightMatches, this hides the label on the current row only and leaves the
        // other rows as they are.
        for(int i = 0; i <= lastPos - firstPos; i ++) {
            View v = listView.getChildAt(i);
            if(v != null) {
                ChatItemViewHolder itemHolder = (ChatItemViewHolder) v.getTag();
                if(itemHolder != null) {
                    ChatGroupMessage chatGroupMessage = (ChatGroupMessage) itemHolder.messageLayout.getTag();
                    if(chatGroupMessage.id == currentMessageId) {
                        if (1 == chatGroupMessage.isSelf) {
                            itemHolder.selfSearchNextView.setVisibility(View.GONE);
                        } else {
                            itemHolder.friendSearchNextButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
