package ws.cysano.im.chat;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.messages.ChatGroupMessageItem;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.nativechat.ChatActivitySearchActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching the chat records: a word typed on the search screen lists the messages holding it;
 * tapping a hit opens its chat at that message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowForegroundService.class)
public class SearchJobTest {
    private long me;
    private long carol;

    @Before
    public void messages() throws Exception {
        ChatTestSupport.freshSession();
        me = ChatTestSupport.online();
        carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        ChatTestSupport.friendKeys(carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        new CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        ChatTestSupport.startCoreService(String.valueOf(carol));
        ChatTestSupport.sendTextToMe(carol, me, "Lunch today?", 9201);
        ChatTestSupport.sendTextToMe(carol, me, "See you at noon", 9202);
        ChatTestSupport.settle();
    }

    @Test
    public void hitOpensItsChat() throws Exception {
        ChatActivitySearchActivity search = Robolectric.buildActivity(ChatActivitySearchActivity.class, new Intent())
                .setup().get();
        ((EditText) search.findViewById(R.id.messages_search_edittext)).setText("noon");
        final ListView results = (ListView) search.findViewById(R.id.chat_search_listview);
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                assertEquals(1, results.getAdapter().getCount());
            }
        });
        ListAdapter rows = results.getAdapter();
        ChatGroupMessageItem hit = (ChatGroupMessageItem) rows.getItem(0);
        assertEquals("See you at noon", hit.chatMessage.message);

        View row = rows.getView(0, null, results);
        ChatTestSupport.pause();
        results.performItemClick(row, 0, rows.getItemId(0));
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(ChatListViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(String.valueOf(carol), opened.getStringExtra("groupId"));
        assertEquals(hit.chatMessage.id, opened.getLongExtra("searchCgmId", -1));
        assertEquals("noon", opened.getStringExtra("searchContent"));

        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, opened)
                .setup().windowFocusChanged(true).get();
        ChatTestSupport.settle();
        assertTrue(((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter().getCount() > 0);
    }

    @Test
    public void wordInNoMessageListsNothing() throws Exception {
        ChatActivitySearchActivity search = Robolectric.buildActivity(ChatActivitySearchActivity.class, new Intent())
                .setup().get();
        ((EditText) search.findViewById(R.id.messages_search_edittext)).setText("dinner");
        ChatTestSupport.settle();
        assertEquals(0, ((ListView) search.findViewById(R.id.chat_search_listview)).getAdapter().getCount());
    }
}
