package ws.cysano.im.ui.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageItem;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.ui.chat.date.ChatTitleResolver;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.EmojiSpanHelper;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * The conversation list: one row per chat with its title, the text and time of its latest
 * message and the number of unread messages (unread counts are keyed by chat group id). The same
 * adapter shows search results, with the searched text marked. In edit mode each row has a check
 * box (id messages_item_checkbox, tagged with the row's item) and the checked chats are kept by
 * chat group id. Row views carry the id message_item_layout and, under the ids of the row's text
 * views, the tags the screens' click handlers read.
 */
public class ChatSearchAdapter extends BaseAdapter {

    private final Context context;
    private Map<Integer, Integer> unreadCounts;
    private ChatGroupMessageList messageList;
    private final int authorityId;
    private final Handler handler;
    private List<ChatGroupMessageItem> items;
    private ConcurrentHashMap<Integer, ChatGroupMessageItem> checkedItems = new ConcurrentHashMap<Integer, ChatGroupMessageItem>();
    private final HashMap<String, String> titles = new HashMap<String, String>();
    private String keyword;
    private boolean searching;
    private boolean headerEnabled;
    private boolean selectMode;
    private boolean paused;

    public ChatSearchAdapter(Context context, Map<Integer, Integer> unreadCounts, ChatGroupMessageList messageList,
            int authorityId, Handler handler, List<ChatGroupMessageItem> items) {
        this.context = context;
        this.unreadCounts = unreadCounts;
        this.messageList = messageList;
        this.authorityId = authorityId;
        this.handler = handler;
        this.items = items == null ? new ArrayList<ChatGroupMessageItem>() : items;
    }

    public void setMessages(List<ChatGroupMessageItem> items) {
        this.items = items == null ? new ArrayList<ChatGroupMessageItem>() : items;
    }

    public void setResults(List<ChatGroupMessageItem> results) {
        setMessages(results);
    }

    public void setUnreadCounts(Map<Integer, Integer> unreadCounts) {
        this.unreadCounts = unreadCounts;
    }

    public void setMessageList(ChatGroupMessageList messageList) {
        this.messageList = messageList;
    }

    public void updateData(Map<Integer, Integer> unreadCounts, ChatGroupMessageList messageList,
            List<ChatGroupMessageItem> items) {
        setUnreadCounts(unreadCounts);
        setMessageList(messageList);
        setMessages(items);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    public void setSearchMode(boolean searchMode) {
        setSearching(searchMode);
    }

    /** Shows the chat's title above each result row. */
    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public ConcurrentHashMap<Integer, ChatGroupMessageItem> getSelectedItems() {
        return checkedItems;
    }

    public void setSelectedItems(ConcurrentHashMap<Integer, ChatGroupMessageItem> items) {
        checkedItems = items == null ? new ConcurrentHashMap<Integer, ChatGroupMessageItem>() : items;
    }

    public ConcurrentHashMap<Integer, ChatGroupMessageItem> getCheckedMessages() {
        return getSelectedItems();
    }

    public void setCheckedMessages(ConcurrentHashMap<Integer, ChatGroupMessageItem> items) {
        setSelectedItems(items);
    }

    /**
     * The name shown for the chat whose id (a phone number for SMS and private-number chats) is
     * groupId: the title resolved for its row, else the formatted number.
     */
    public String getContactName(String groupId) {
        String title = titles.get(groupId);
        return StringUtil.isEmpty(title) ? PhoneNumberUtils.formatDisplay(groupId) : title;
    }

    public String getContactVirtualNumberName(String groupId) {
        return getContactName(groupId);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        if (paused) {
            paused = false;
            notifyDataSetChanged();
        }
    }

    public void release() {
        titles.clear();
        checkedItems.clear();
    }

    public void destroy() {
        release();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChatGroupMessageItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        ChatGroupMessageItem item = getItem(position);
        return item.group != null ? item.group.id : position;
    }

    private static class RowHolder {
        CheckBox checkBox;
        TextView headerText;
        TextView titleText;
        TextView timeText;
        TextView messageText;
        TextView unreadText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof RowHolder)) {
            holder = new RowHolder();
            convertView = buildRow(holder);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        ChatGroupMessageItem item = getItem(position);
        ChatGroup group = item.group;
        ChatGroupMessage message = item.chatMessage;

        String title = titleOf(item);
        holder.headerText.setVisibility(headerEnabled ? View.VISIBLE : View.GONE);
        holder.headerText.setText(title);
        holder.titleText.setText(title);
        holder.timeText.setText(message == null || message.time == null ? ""
                : DateTimeUtil.formatChatTime(message.time, context));

        // a friend's message destroyed after reading (isDeleteFromRemote 10) is not shown
        String text = message == null || message.message == null
                || (0 == message.isSelf && 10 == message.isDeleteFromRemote) ? "" : message.message;
        SpannableString span = EmojiSpanHelper.buildEmojiSpans(context, text);
        if (searching && !StringUtil.isEmpty(keyword)) {
            String plain = span.toString();
            int start = plain.indexOf(keyword);
            while (start >= 0) {
                span.setSpan(new ForegroundColorSpan(Color.BLUE), start, start + keyword.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = plain.indexOf(keyword, start + keyword.length());
            }
        }
        holder.messageText.setText(span);

        Integer unread = (unreadCounts == null || group == null) ? null : unreadCounts.get(group.id);
        if (!searching && unread != null && unread > 0) {
            holder.unreadText.setVisibility(View.VISIBLE);
            holder.unreadText.setText(unread > 99 ? "99+" : String.valueOf(unread));
        } else {
            holder.unreadText.setVisibility(View.GONE);
        }

        // what the screens' row clicks read: the chat group id for a search hit (0 for a
        // conversation row, -1 for the secretary's row), the message id, the row's item and its title
        convertView.setTag(R.id.messages_item_count_textView,
                group != null && (searching || group.id == -1) ? group.id : 0);
        convertView.setTag(R.id.messages_item_message_textView, message == null ? 0L : message.id);
        convertView.setTag(R.id.messages_item_icon_imageView, item);
        convertView.setTag(R.id.messages_item_name_textView, title);

        holder.checkBox.setTag(item);
        holder.checkBox.setVisibility(selectMode || !checkedItems.isEmpty() ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(group != null && checkedItems.containsKey(group.id));
        return convertView;
    }

    private View buildRow(RowHolder holder) {
        LinearLayout root = new LinearLayout(context);
        root.setId(R.id.message_item_layout);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(12, 8, 12, 8);
        holder.headerText = new TextView(context);
        root.addView(holder.headerText);

        LinearLayout line = new LinearLayout(context);
        line.setGravity(Gravity.CENTER_VERTICAL);
        holder.checkBox = new CheckBox(context);
        holder.checkBox.setId(R.id.messages_item_checkbox);
        holder.checkBox.setFocusable(false);
        holder.checkBox.setClickable(false);
        line.addView(holder.checkBox);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        holder.titleText = new TextView(context);
        holder.messageText = new TextView(context);
        holder.messageText.setSingleLine(true);
        texts.addView(holder.titleText);
        texts.addView(holder.messageText);
        line.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout side = new LinearLayout(context);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setGravity(Gravity.RIGHT);
        holder.timeText = new TextView(context);
        holder.unreadText = new TextView(context);
        holder.unreadText.setTextColor(Color.WHITE);
        holder.unreadText.setBackgroundColor(Color.RED);
        side.addView(holder.timeText);
        side.addView(holder.unreadText);
        line.addView(side);
        root.addView(line);
        return root;
    }

    private String titleOf(ChatGroupMessageItem item) {
        ChatGroup group = item.group;
        if (group == null) {
            return "";
        }
        String title = titles.get(group.groupId);
        if (title == null) {
            List<ChatGroupMessage> messages = new ArrayList<ChatGroupMessage>();
            if (item.chatMessage != null) {
                messages.add(item.chatMessage);
            }
            title = ChatTitleResolver.resolveTitle(group, messages, context, "");
            if (StringUtil.isEmpty(title)) {
                title = !StringUtil.isEmpty(group.groupName) ? group.groupName
                        : PhoneNumberUtils.formatDisplay(group.groupId);
            }
            titles.put(group.groupId, title);
        }
        return title;
    }
}
