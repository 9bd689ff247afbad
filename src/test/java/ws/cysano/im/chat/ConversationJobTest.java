package ws.cysano.im.chat;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.messages.ChatGroupMessageItem;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Conversation list: a friend's message makes a conversation row on the messages screen; tapping
 * the row opens that friend's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobTest {
    private long me;
    private long carol;

    @Before
    public void online() throws Exception {
        ChatTestSupport.freshSession();
        me = ChatTestSupport.online();
        carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        ChatTestSupport.friendKeys(carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        new CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        ChatTestSupport.startCoreService(String.valueOf(carol));
    }

    @Test
    public void rowOpensTheChat() throws Exception {
        ChatTestSupport.sendTextToMe(carol, me, "Lunch today?", 9101);
        ChatTestSupport.settle();

        // the main screen's tab grid, which the messages screen shows again when it is not editing
        ws.cysano.im.model.AppDataManager.peekInstance().setMainGridView(
                new ws.cysano.im.ui.view.MainGridView(RuntimeEnvironment.getApplication()));
        ChatActivity messages = Robolectric.buildActivity(ChatActivity.class, new Intent()).setup().get();
        ChatTestSupport.settle();
        ListView list = (ListView) messages.findViewById(R.id.messages_listview);
        ListAdapter rows = list.getAdapter();
        int position = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof ChatGroupMessageItem
                    && String.valueOf(carol).equals(((ChatGroupMessageItem) row).group.groupId)) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        View rowView = rows.getView(position, null, list);
        ChatTestSupport.pause();
        list.performItemClick(rowView, position, rows.getItemId(position));
        Intent opened = shadowOf(messages).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(ChatListViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(String.valueOf(carol), opened.getStringExtra("groupId"));
        assertEquals(0, opened.getIntExtra("groupType", -1));

        // the chat opens on the message, which counts as read from then on
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, opened)
                .setup().windowFocusChanged(true).get();
        ChatTestSupport.settle();
        ListAdapter shown = ((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter();
        boolean found = false;
        for (int i = 0; i < shown.getCount(); i++) {
            Object row = shown.getItem(i);
            found |= row instanceof ws.cysano.im.model.messages.ChatGroupMessage
                    && "Lunch today?".equals(((ws.cysano.im.model.messages.ChatGroupMessage) row).message);
        }
        assertTrue(found);
        assertEquals(Integer.valueOf(-1), ChatTestSupport.storedState(9101));
    }
}
