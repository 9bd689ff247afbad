/*
 * Updates the status widgets of chat rows already on screen for one message, identified by its
 * message id. refreshMessageStatus and showSendingStatus walk the visible children of a ListView.
 * For each row they read the ChatItemViewHolder from the view tag and the row's message from the
 * content layout's tag, and they act only on rows whose message id matches. refreshMessageStatus
 * maps the response status to sent or failed widgets by message type, then lets updateItemStatus
 * choose the status button's look through updateCancelButton. showSendingStatus switches a
 * matching row to its sending state.
 */
package ws.cysano.im.ui.chat.numbers.sender;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;
import ws.cysano.privatecall.R;

/**
 * Update the virtualnumber message view.
 */
public class MessageViewUpdater {

    public void refreshMessageStatus(ListView listView, long jucoreMsgId,
            int responseStatus, ChatGroupMessage msgFromJucore,
            final Context context) {
        if (listView != null) {
            int type = msgFromJucore.messageType;
            int firstViewVisPos = listView.getFirstVisiblePosition();
            int lastViewVisPos = listView.getLastVisiblePosition();
            // getChildAt indexes only attached children, so counter runs from 0 up to last minus
            // first inclusive. With positions 5 to 9 visible, count is 4 and children 0 through 4
            // are checked.
            int count = lastViewVisPos - firstViewVisPos;
            for (int counter = 0; counter <= count; counter++) {
                View view = listView.getChildAt(counter);
                if (view != null) {
                    ChatItemViewHolder holder = (ChatItemViewHolder) view
                            .getTag();
                    if (null == holder) {
                        continue;
                    } else {
                        // Rows are matched by the message stored on contentLayout, not by list
                        // position, because ListView rows are recycled.
                        ChatGroupMessage temp = (ChatGroupMessage) holder.contentLayout
                                .getTag();
                        if (temp.jucoreMsgId != jucoreMsgId) {
                            continue;
                        }
                        // Types 100 and 103 take the status as it is. Type 102 hides its progress
                        // bar on statuses 11 and 12 and skips applyMessageState on 12, so 12
                        // leaves the layouts untouched while 11 still goes through
                        // applyMessageState.
                        if (100 == type || 103 == type) {
                            applyMessageState(holder, responseStatus, context);
                        } else if (102 == type) {
                            if (12 == responseStatus
                                    || 11 == responseStatus) {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                            if (12 != responseStatus) {
                                applyMessageState(holder, responseStatus,
                                        context);
                            }
                        }
                        // Runs for every matching row and uses the stored message, not
                        // msgFromJucore, so the stored message's type and read flag decide the
                        // button.
                        updateItemStatus(temp, holder, context);
                    }
                }
            }
        }
    }

    /**
     * Each rule pairs a message type with a read flag value and shows the icon form of the status
     * button; type 103 reuses the type 100 form. Rows that match no rule keep their button as it
     * was.
     */
    public static void updateItemStatus(ChatGroupMessage msg,
            ChatItemViewHolder holder, final Context context) {
        int type = msg.messageType;
        if ((100 == type || 103 == type) && msg.isReadedFlag == 0) {
            updateCancelButton(100, holder, context);
        }
        if ((102 == type) && (msg.isReadedFlag == 11 || msg.isReadedFlag == 0)) {
            updateCancelButton(102, holder, context);
        }
        if ((9 == type) && (msg.isReadedFlag == 10)) {
            updateCancelButton(9, holder, context);
        }
        if (type == 0 && msg.isReadedFlag == 0) {
            updateCancelButton(0, holder, context);
        }
        if (6 == type && msg.isReadedFlag == 0) {
            updateCancelButton(6, holder, context);
            // Type 6 rows also drop their detail text when the button is shown.
            holder.detailText.setVisibility(View.GONE);
        }
    }

    /**
     * Statuses 0 and 2 hide only the pending layout and leave the sent and sending layouts as they
     * are; any other status switches the row to the red failed text.
     */
    private void applyMessageState(ChatItemViewHolder holder, int responseStatus,
            final Context context) {
        if (0 == responseStatus
                || 2 == responseStatus) {
            holder.pendingLayout.setVisibility(View.GONE);
        } else {
            holder.sentLayout.setVisibility(View.GONE);
            holder.sendingLayout.setVisibility(View.GONE);
            holder.failedLayout.setVisibility(View.VISIBLE);
            holder.failedText.setVisibility(View.VISIBLE);
            holder.failedText.setTextColor(context.getResources().getColor(
                    R.color.color_ff3b30));
            holder.failedText.setText(context
                    .getText(R.string.msg_sent_failed));
        }
    }

    public void showSendingStatus(ListView listView, long jucoreMsgId,
            final Context context) {
        if (listView != null) {
            int firstViewVisPos = listView.getFirstVisiblePosition();
            int lastViewVisPos = listView.getLastVisiblePosition();
            int count = lastViewVisPos - firstViewVisPos;
            for (int counter = 0; counter <= count; counter++) {
                View view = listView.getChildAt(counter);
                if (view != null) {
                    ChatItemViewHolder holder = (ChatItemViewHolder) view
                            .getTag();
                    if (null == holder) {
                        continue;
                    } else {
                        ChatGroupMessage temp = (ChatGroupMessage) holder.contentLayout
                                .getTag();
                        if (temp.jucoreMsgId != jucoreMsgId) {
                            continue;
                        }
                        // Shows only the sending layout and hides the status button, so any failed
                        // icon disappears until updateItemStatus shows it again.
                        holder.sentLayout.setVisibility(View.GONE);
                        holder.sendingLayout.setVisibility(View.VISIBLE);
                        holder.failedLayout.setVisibility(View.GONE);
                        holder.sendingText.setVisibility(View.VISIBLE);
                        holder.sendingText.setTextColor(context.getResources()
                                .getColor(R.color.color_aaaaaa));
                        holder.sendingText.setText(context
                                .getText(R.string.pn_chat_bottom_sending));
                        holder.statusButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Types 100, 102, 9, 0 and 6 get a square space_17 icon aligned left with no text. Any other
     * type gets a wrap-content, vertically centred cancel text button with its background cleared.
     * Layout params are rebuilt on each call, so rules from an earlier call do not carry over.
     */
    public static void updateCancelButton(int type, ChatItemViewHolder holder,
            final Context context) {
        if (100 == type || 102 == type || 9 == type || type == 0 || 6 == type) {
            holder.statusButton.setVisibility(View.VISIBLE);
            int size = context.getResources().getDimensionPixelSize(
                    R.dimen.space_17);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    size, size);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.statusButton.setLayoutParams(layoutParams);
            holder.statusButton.setText("");
            holder.statusButton.setBackgroundResource(R.drawable.icon_fail);
        } else {
            holder.statusButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.statusButton.setLayoutParams(layoutParams);
            holder.statusButton.setText(R.string.button_cancel);
            holder.statusButton.setBackgroundResource(0);
        }
    }

}
