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

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.messages.ChatGroupMessageItem;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.nativechat.ChatActivitySearchActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChatRecordInputSearchActivity;
import ws.cysano.im.ui.chat.nativechat.ChatRecordSearchActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching the chat records: a word typed on the search screen lists the messages holding it;
 * tapping a hit opens its chat at that message. The same from an open chat: its slide menu's
 * record search lists the chat's messages by time range and searches them by a typed word.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    private long me;
    private long carol;
    private ws.cysano.im.service.CMCoreService core;

    @Before
    public void messages() throws Exception {
        ChatTestSupport.freshSession();
        me = ChatTestSupport.online();
        carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        ChatTestSupport.friendKeys(carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        new CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        core = ChatTestSupport.startCoreService(String.valueOf(carol));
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
        EditText word = (EditText) search.findViewById(R.id.messages_search_edittext);
        final ListView results = (ListView) search.findViewById(R.id.chat_search_listview);
        word.setText("noon");
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                assertEquals(1, results.getAdapter().getCount());
            }
        });
        // the earlier hit goes once the word is in no message
        word.setText("dinner");
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                assertEquals(0, results.getAdapter().getCount());
            }
        });
    }

    /** The texts the chat shows. */
    private static java.util.List<String> shownTexts(ChatListViewActivity chat) {
        ListAdapter rows = ((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter();
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof ws.cysano.im.model.messages.ChatGroupMessage) {
                texts.add(((ws.cysano.im.model.messages.ChatGroupMessage) rows.getItem(i)).message);
            }
        }
        return texts;
    }

    @Test
    public void chatRecordsListAndFindTheirMessages() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        ChatTestSupport.pause();
        chat.findViewById(R.id.chat_slide_menu_msg_record_relativelayout).performClick();
        Intent records = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatRecordSearchActivity.class.getName(), records.getComponent().getClassName());
        ChatRecordSearchActivity ranges = Robolectric.buildActivity(ChatRecordSearchActivity.class, records)
                .setup().get();

        // the first range, the last day, opens the chat with the messages since then
        ListView rangeList = (ListView) ranges.findViewById(R.id.chat_record_search_listview);
        assertEquals(5, rangeList.getAdapter().getCount());
        rangeList.performItemClick(rangeList.getAdapter().getView(0, null, rangeList), 0, 0);
        Intent sinceYesterday = shadowOf(ranges).getNextStartedActivity();
        assertNotNull(sinceYesterday.getStringExtra("searchTimePoint"));
        java.util.List<String> listed = shownTexts(ChatTestSupport.openChat(core, carol, sinceYesterday));
        assertTrue(listed.contains("Lunch today?") && listed.contains("See you at noon"));

        // a typed word finds its message only; the hit opens the chat at it
        ranges.findViewById(R.id.chat_record_search_search_relativelayout).performClick();
        ChatRecordInputSearchActivity search = Robolectric.buildActivity(ChatRecordInputSearchActivity.class,
                shadowOf(ranges).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.messages_search_edittext)).setText("noon");
        final ListView results = (ListView) search.findViewById(R.id.chat_search_listview);
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                assertEquals(1, results.getAdapter().getCount());
            }
        });
        ChatGroupMessageItem hit = (ChatGroupMessageItem) results.getAdapter().getItem(0);
        assertEquals("See you at noon", hit.chatMessage.message);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(hit.chatMessage.id, opened.getLongExtra("searchCgmId", -1));
        // the chat marks the hit's row, and only it, with the step to the previous match
        ListView shown = (ListView) ChatTestSupport.openChat(core, carol, opened).findViewById(R.id.chat_list_view);
        java.util.List<String> marked = new java.util.ArrayList<String>();
        for (int i = 0; i < shown.getAdapter().getCount(); i++) {
            if (shown.getAdapter().getItem(i) instanceof ws.cysano.im.model.messages.ChatGroupMessage && shown.getAdapter()
                    .getView(i, null, shown).findViewById(R.id.chat_item_receive_back_btn).getVisibility() == View.VISIBLE) {
                marked.add(((ws.cysano.im.model.messages.ChatGroupMessage) shown.getAdapter().getItem(i)).message);
            }
        }
        assertEquals(java.util.Collections.singletonList("See you at noon"), marked);
    }
}
