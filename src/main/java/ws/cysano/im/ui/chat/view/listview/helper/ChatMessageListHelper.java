/*
 * Provides two stateless passes over the rows a ListView currently has attached, changing widgets
 * on the rows whose message matches a VoiceState. Each pass reads the first and last visible
 * positions and walks child indices from zero up to their difference. For each child it takes the
 * ChatItemViewHolder from the child's tag and the ChatGroupMessage from a layout tag inside it,
 * then compares the message id with voiceState.startTime. The sending pass reads the message from
 * messageLayout, and the selection pass reads it from voiceLayout.
 */
package ws.cysano.im.ui.chat.view.listview.helper;

import android.view.View;
import android.widget.ListView;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;
import ws.cysano.im.ui.chat.state.VoiceState;

/**
 * This class is stateless and only for separating the helper code out of ListView
 */
public class ChatMessageListHelper {
    /**
     * Hides the cancel and arrow views and shows the status view on the visible row of the matching message
     */
    public static void updateSendingStatus(ListView listView, VoiceState voiceState) {
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        // The loop runs count + 1 times because getChildAt indexes attached children from zero,
        // not by adapter position; for first 5 and last 9 the count is 4, so children 0 to 4 are
        // visited.
        int visiblePositionCount = lastVisiblePos - firstVisiblePos;
        ChatItemViewHolder viewHolder;
        for (int i = 0; i <= visiblePositionCount; i++) {
            View cellView = listView.getChildAt(i);
            if (cellView != null) {
                viewHolder = (ChatItemViewHolder) cellView.getTag();
                if (viewHolder != null) {
                    ChatGroupMessage message = (ChatGroupMessage) viewHolder.messageLayout.getTag();
                    // The message id is compared directly with the voice state's start time, so
                    // every visible row carrying that id is updated, not just the first one found.
                    if (message.id == voiceState.startTime) {
                        viewHolder.cancelButton.setVisibility(View.GONE);
                        viewHolder.arrowView.setVisibility(View.GONE);
                        viewHolder.statusView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * For the matching rows of received messages (isSelf == 0), hides the status view while voice
     * playback runs and shows it again once playback has stopped; rows of sent messages are not
     * touched.
     */
    public static void updateSelectionState(ListView listView, VoiceState voiceState) {
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int lastVisiblePos = listView.getLastVisiblePosition();
        int visiblePositionCount = lastVisiblePos - firstVisiblePos;
        ChatItemViewHolder viewHolder;
        for (int i = 0; i <= visiblePositionCount; i++) {
            View cellView = listView.getChildAt(i);
            if (cellView != null) {
                viewHolder = (ChatItemViewHolder) cellView.getTag();
                if (viewHolder != null) {
                    ChatGroupMessage message = (ChatGroupMessage) viewHolder.voiceLayout.getTag();
                    if (message.id == voiceState.startTime) {
                        if (voiceState.playing) {
                            // only rows of received messages carry the status view
                            if (message.isSelf == 0) {
                                viewHolder.statusView.setVisibility(View.GONE);
                            }
                        } else {
                            if (message.isSelf == 0) {
                                viewHolder.statusView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }
}
