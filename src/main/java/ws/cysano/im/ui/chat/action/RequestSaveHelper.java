/*
 * Marks the other copy of a shared file message in the chat list with a "save back" label, scrolls
 * to it, and undoes that mark. Copies are rows with the same fileObjectId but a different id: an
 * unsaved copy has requestSaveFlag 0, and a saved one has any other value. insertAndHighlight
 * records the target id in the adapter's requestSaveIds and shows the label, reloading the list
 * from the database when the copy is not loaded. removeRequestSave hides the label, drops the id
 * and scrolls to a saved copy.
 */
package ws.cysano.im.ui.chat.action;

import android.view.View;
import android.widget.ListView;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

public class RequestSaveHelper {
    public static void insertAndHighlight(ChatGroupMessage chatMessage, ListView listView,
                                          ChatGroupMessageList chatMessageList, int messageCount,
                                          ChatListViewActivity activity, ChatListAdapter chatListState) {
        ChatGroupMessage targetMessage;
        int targetIndex;

        MatchResult matchResult = findUnsavedCopy(chatMessage, listView, chatMessageList);
        if (matchResult == null) {
            // The copy is not loaded yet: reload the list starting from it
            targetMessage = ChatGroupMessageTableOperation.findByFileObjectId(null,
                    chatMessage.fileObjectId, messageCount);
            ChatGroupMessageList loadedMessageList = new ChatGroupMessageList();
            loadedMessageList.loadFromId(targetMessage.id, messageCount);
            // The new list is pushed to the activity, its adapter and the file progress manager so
            // that they all work on the same rows.
            activity.setMessageList(loadedMessageList);
            activity.refreshAdapter();
            activity.deleteMessage(loadedMessageList.size());
            activity.fileProgressManager.setMessageList(loadedMessageList);
            targetIndex = 0;
            activity.scrollToPosition(targetIndex);
        } else {
            targetIndex = matchResult.index;
            targetMessage = matchResult.message;
            activity.scrollToPosition(targetIndex);
        }

        // The id is added on both paths, so the label is shown for the target whether or not the
        // list was reloaded.
        chatListState.requestSaveIds.add(targetMessage.id);
        updateSaveBackView(targetMessage, listView, true);
    }

    public static void removeRequestSave(ChatGroupMessage chatMessage, ListView listView,
                                         ChatGroupMessageList chatMessageList,
                                         ChatListViewActivity activity, ChatListAdapter chatListState) {
        updateSaveBackView(chatMessage, listView, false);
        chatListState.requestSaveIds.remove(Long.valueOf(chatMessage.id));
        scrollToSavedCopy(listView, chatMessage, chatMessageList, activity);
    }

    public static MatchResult findUnsavedCopy(ChatGroupMessage chatMessage, ListView listView,
                                              ChatGroupMessageList chatMessageList) {
        // index counts from 1, so the first list entry gives 1 and the third gives 3; a null
        // result means no unsaved copy is loaded.
        int index = 0;
        MatchResult result = null;

        for (ChatGroupMessage item : chatMessageList) {
            index++;
            if (item.fileObjectId == chatMessage.fileObjectId
                    && item.id != chatMessage.id
                    && item.requestSaveFlag == 0) {
                result = new MatchResult(index, item);
                break;
            }
        }

        return result;
    }

    public static MatchResult findSavedCopy(ChatGroupMessage chatMessage, ListView listView,
                                            ChatGroupMessageList chatMessageList) {
        // Same scan as findUnsavedCopy, but it requires a requestSaveFlag other than 0, so it
        // finds a copy already saved.
        int index = 0;
        MatchResult result = null;

        for (ChatGroupMessage item : chatMessageList) {
            index++;
            if (item.fileObjectId == chatMessage.fileObjectId
                    && item.id != chatMessage.id
                    && item.requestSaveFlag != 0) {
                result = new MatchResult(index, item);
                break;
            }
        }

        return result;
    }

    public static void updateSaveBackView(ChatGroupMessage chatMessage, ListView listView, boolean show) {
        int firstVisibleItem = listView.getFirstVisiblePosition();
        int lastVisibleItem = listView.getLastVisiblePosition();

        // Only rows currently on screen are changed, numbered from 0 as child views: with first
        // position 10 and last 14, i runs from 0 to 4. Each row's holder comes from the view tag,
        // and its message from the message layout tag.
        for (int i = 0; i <= lastVisibleItem - firstVisibleItem; i++) {
            View view = listView.getChildAt(i);
            if (view != null) {
                ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
                if (holder != null) {
                    ChatGroupMessage tag = (ChatGroupMessage) holder.messageLayout.getTag();
                    if (tag.id == chatMessage.id) {
                        if (show) {
                            holder.requestSaveBackText.setVisibility(View.VISIBLE);
                            holder.requestSaveBackText.setText(R.string.chat_item_request_save_back);
                        } else {
                            holder.requestSaveBackText.setVisibility(View.GONE);
                        }
                        // Only the first matching row is changed.
                        break;
                    }
                }
            }
        }
    }

    public static void scrollToSavedCopy(ListView listView, ChatGroupMessage chatMessage,
                                         ChatGroupMessageList chatMessageList, ChatListViewActivity activity) {
        MatchResult result = findSavedCopy(chatMessage, listView, chatMessageList);
        if (result != null) {
            activity.scrollToPosition(result.index);
        }
    }

    static class MatchResult {
        int index;
        ChatGroupMessage message;

        public MatchResult(int index, ChatGroupMessage message) {
            this.index = index;
            this.message = message;
        }
    }
}
