package ws.cysano.im.ui.chat.nativechat.unread;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.EmojiSpanHelper;
import ws.cysano.im.ui.chat.state.VoiceProgressHandler;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;

/**
 * The unread messages of one chat, opened from the unread tip of the chat screen (extras
 * "chatGroup", "friend", "name"). A tap opens a message the way the chat does
 * (UnreadMsgClickHandler); a text or voice message is marked read in place.
 */
public class ChatListViewActivityUnreadMsg extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = ChatListViewActivityUnreadMsg.class.getSimpleName();

    /** Shorter and longer side of the display, for the background of the list. */
    public static int screenShortSide;
    public static int screenLongSide;

    private ChatGroup chatGroup;
    private final ChatGroupMessageList unreadMessages = new ChatGroupMessageList();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        screenShortSide = Math.min(width, height);
        screenLongSide = Math.max(width, height);

        chatGroup = (ChatGroup) getIntent().getSerializableExtra("chatGroup");
        String name = getIntent().getStringExtra("name");

        ChatListViewUnreadMsgRelativelayout root = new ChatListViewUnreadMsgRelativelayout(this);
        root.setChatListViewActivity(this);
        TextView title = new TextView(this);
        title.setId(View.generateViewId());
        title.setText(name == null ? "" : name);
        root.addView(title);
        ListView listView = new ListView(this);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.BELOW, title.getId());
        root.addView(listView, listParams);
        setContentView(root);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return unreadMessages.size();
            }

            @Override
            public ChatGroupMessage getItem(int position) {
                return unreadMessages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return getItem(position).id;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView instanceof TextView ? (TextView) convertView
                        : new TextView(ChatListViewActivityUnreadMsg.this);
                ChatGroupMessage message = getItem(position);
                String time = message.time == null ? "" : DateTimeUtil.formatChatTime(message.time,
                        ChatListViewActivityUnreadMsg.this);
                String text = message.message == null ? "" : message.message;
                row.setText(EmojiSpanHelper.buildEmojiSpans(ChatListViewActivityUnreadMsg.this, time + "\n" + text));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadUnread();
    }

    private void loadUnread() {
        unreadMessages.clear();
        if (chatGroup != null) {
            ChatGroupMessageTableOperation.loadUnreadMessages(chatGroup.id, unreadMessages, this,
                    chatGroup.authorityId);
        }
        Logger.log(TAG, "unread messages: " + unreadMessages.size());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChatGroupMessage message = unreadMessages.get(position);
        switch (message.messageType) {
            case 0:
            case 9:
            case 18:
            case 100:
                VoiceProgressHandler.markVoiceRead(message, this);
                break;
            default:
                UnreadMsgClickHandler.handleClick(message, this, true, position);
                break;
        }
        loadUnread();
    }

    /**
     * Stops the voice of the message with this id.
     */
    public void stopTalkPlayback(long messageId) {
        IWalkieTalkieInstance walkieTalkie = Jucore.getInstance().getWalkieTalkie();
        if (walkieTalkie != null) {
            walkieTalkie.WTStopVoice(messageId);
        }
    }
}
