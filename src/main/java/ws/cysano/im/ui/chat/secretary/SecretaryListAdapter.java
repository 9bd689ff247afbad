/*
 * Shows SecretaryMessage objects as list rows for SecretaryListViewActivity; each row has an
 * optional time header, a received-message bubble and an optional action button. getView reuses
 * inflated rows through a ViewHolder kept in the view tag. It then binds the button, the time
 * header, the bubble size and the text, in that order. A row's time header depends on the message
 * before it, so rows are not independent of their neighbours. All sizes come from fractions of the
 * screen size passed to the constructor.
 */
package ws.cysano.im.ui.chat.secretary;

import android.graphics.Paint;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.ScreenScale;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SecretaryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<SecretaryMessage> messages;

    private SecretaryListViewActivity activity;
    private OnLongClickListener longClickListener;
    private OnClickListener clickListener;

    private int screenWidth;
    private int screenHeight;

    /**
     * Left margin of the bubble, 1.875% of screen width; on a 720 px wide screen (int) 13.5 gives
     * 13. spacing takes the same value and widens the bubble in bindBubble.
     */
    int margin;
    int spacing;

    public SecretaryListAdapter(ArrayList<SecretaryMessage> messages,
                                SecretaryListViewActivity activity, int screenWidth, int screenHeight) {
        this.messages = messages;
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        margin = (int) (0.01875f * screenWidth);
        spacing = margin;
    }

    /**
     * Swaps the list reference without copying it, then asks the list view to redraw.
     */
    public void setMessages(ArrayList<SecretaryMessage> messages) {
        this.messages = messages;
        this.notifyDataSetChanged();
    }

    /**
     * getView attaches this listener only when it inflates a new row, so rows created before this
     * call never get it; set it before the list first draws.
     */
    public void setOnItemLongClickListener(OnLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Unlike the long-click listener, this one is reapplied to the action button on every bind, so
     * a change takes effect on the next redraw.
     */
    public void setOnItemClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentGroup) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_secretary_adapter_item, null);
            vh = new ViewHolder();
            vh.timeContainer = (RelativeLayout) convertView
                    .findViewById(R.id.chat_secretary_time_relativelayout);
            vh.timeText = (TextView) convertView.findViewById(R.id.chat_secretary_time_line);
            vh.contentText = (TextView) convertView
                    .findViewById(R.id.chat_secretary_item_receive_message);
            vh.contentText.setOnLongClickListener(longClickListener);
            vh.actionButton = (Button) convertView.findViewById(R.id.chat_secretary_btn);
            vh.bubbleContainer = (RelativeLayout) convertView
                    .findViewById(R.id.chat_secretary_item_receive_message_layout);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        SecretaryMessage secretaryMessage = messages.get(position);

        // bind action
        vh.actionButton.setOnClickListener(activity);
        // The message is stored in the button's tag so a shared click listener can tell which row
        // was tapped.
        vh.actionButton.setTag(secretaryMessage);
        vh.actionButton.setOnClickListener(clickListener);
        int res = SecretaryNotifier.getButtonText(secretaryMessage.buttonType);
        // getButtonText returns -1 when there is no button. Both branches set visibility because a
        // recycled row may still carry the previous row's state.
        if (res == -1) {
            vh.actionButton.setVisibility(View.GONE);
        } else {
            vh.actionButton.setText(res);
            vh.actionButton.setVisibility(View.VISIBLE);
        }

        // bind tag
        vh.contentText.setTag(secretaryMessage);
        // bind data
        if (position == 0) {
            // The first row has no previous message, so the empty previous time forces its header
            // to show.
            bindTime(secretaryMessage.time, vh, "");
        } else {
            SecretaryMessage preMessage = messages.get(position - 1);
            bindTime(secretaryMessage.time, vh, preMessage.time);
        }
        bindBubble(vh, secretaryMessage);
        bindContent(vh, secretaryMessage);
        return convertView;
    }

    private void bindTime(String currentTime, ViewHolder vh, String preTime) {
        // The header shows for the first row, or when minutesBetween reports a gap of 5 or more
        // from the previous message. A 4-minute gap hides it and a 5-minute gap shows it. Every
        // path sets visibility, so a recycled row never keeps a stale header.
        if (StringUtil.isEmpty(preTime)) {
            vh.timeContainer.setVisibility(View.VISIBLE);
            vh.timeText.setText(DateTimeUtil.formatDateTimeAmPm(currentTime, activity));
        } else {
            long minutes = DateTimeUtil.minutesBetween(preTime, currentTime);
            if (minutes >= 5) {
                vh.timeContainer.setVisibility(View.VISIBLE);
                vh.timeText.setText(DateTimeUtil.formatDateTimeAmPm(currentTime, activity));
            } else {
                vh.timeContainer.setVisibility(View.GONE);
            }
        }
    }

    private void bindContent(ViewHolder vh, SecretaryMessage secretaryMessage) {
        vh.contentText.setText(secretaryMessage.getContent());
    }

    private void bindBubble(ViewHolder vh, SecretaryMessage secretaryMessage) {
        TextPaint textPaint = vh.contentText.getPaint();
        BubbleMeasurer measurer = new BubbleMeasurer();
        measurer.measure(secretaryMessage.getContent(), textPaint);

        // Whatever measure() chose, bubbleWidth is replaced here by maxWidth plus spacing, so only
        // maxWidth from the measurer reaches the layout. On a 720 px screen that is 480 + 13 =
        // 493, and the text width set below is 493 - 13 = 480.
        measurer.bubbleWidth = measurer.maxWidth + spacing;
        float actualWidth = measurer.bubbleWidth + margin;
        RelativeLayout.LayoutParams receiverLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        receiverLayoutParams.setMargins(margin, 0, 0, 0);
        vh.bubbleContainer.setLayoutParams(receiverLayoutParams);
        vh.bubbleContainer.setBackgroundResource(R.drawable.chat_box_dialogue_receiver);

        // content text width follows the bubble
        RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(
                (int) (measurer.bubbleWidth - margin), LayoutParams.WRAP_CONTENT);
        vh.contentText.setLayoutParams(leftLayoutParams);
    }

    /**
     * Derives a text width, a bubble width and a text height from screen-relative limits;
     * bindBubble makes a new instance on every bind.
     */
    class BubbleMeasurer {
        /**
         * The division runs before the multiply: with screenWidth 720, minWidth = 144 * 2 = 288
         * and maxWidth = 240 * 2 = 480, and padding comes to about 30.
         */
        int minWidth = screenWidth / 5 * 2;
        int maxWidth = screenWidth / 3 * 2;
        int padding = (int) (0.041666666666667f * screenWidth);

        float textWidth = 0f;
        float bubbleWidth = 0f;
        int textHeight = 0;

        public void measure(String content, Paint paint) {
            int textStartHeight = (int) (0.04875f * screenHeight);
            int textLineSpace = (int) (0.0375f * screenHeight);
            int rightViewWideWidth = maxWidth
                    - (int) (0.016666666666667f * screenWidth);

            textWidth = paint.measureText(content);

            // Text containing a newline always gets the full maxWidth and a multi-line height.
            // Single-line text is sorted by its measured width: at 720 px, 200 gives 288 +
            // padding, 600 gives wrapped maxWidth, 470 gives maxWidth + padding, and 400 gives 400
            // + padding.
            if (content.contains("\n")) {
                bubbleWidth = maxWidth;
                int lines = ScreenScale.countTextLines(content, ScreenScale.scaleHeight(
                        33.0f, screenWidth),
                        paint, (int) (bubbleWidth - (int) (screenWidth * 0.004166667f)));
                // Height is the first-line height plus one line spacing per extra line; with
                // screenHeight 1000 that is 48 + (lines - 1) * 37, so 3 lines give 122.
                textHeight = lines * textLineSpace - textLineSpace + textStartHeight;
            } else if (textWidth < minWidth) {
                bubbleWidth = minWidth + padding;
                textHeight = textStartHeight;
            } else if (textWidth > maxWidth || textWidth < minWidth) {
                bubbleWidth = maxWidth;
                int lines = ScreenScale.countTextLines(content, ScreenScale.scaleHeight(
                        33.0f, screenWidth),
                        paint, (int) (bubbleWidth - (int) (screenWidth * 0.004166667f)));
                textHeight = lines * textLineSpace - textLineSpace + textStartHeight;
            } else if (textWidth + padding > maxWidth) {
                bubbleWidth = maxWidth + padding;
                textHeight = textStartHeight;
            } else {
                bubbleWidth = textWidth + padding;
                textHeight = textStartHeight;
            }
        }

    }// end of message size measurer

    /**
     * Caches the row's child views, so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        public RelativeLayout timeContainer;
        public RelativeLayout bubbleContainer;
        public TextView timeText;
        public TextView contentText;
        public Button actionButton;
    }
}// end of adapter
