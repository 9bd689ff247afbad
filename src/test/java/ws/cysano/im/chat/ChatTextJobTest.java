package ws.cysano.im.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text in a one-to-one chat: typed and sent from the chat screen it reaches the friend's device
 * sealed with the friend's key and turns from sending to delivered; the friend's answer shows in
 * the open chat, and one that comes while the chat is closed is counted unread and notified.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTextJobTest {
    private long me;
    private long carol;
    private KeyPair carolKeys;
    private ws.cysano.im.service.CMCoreService core;

    @Before
    public void online() throws Exception {
        ChatTestSupport.freshSession();
        me = ChatTestSupport.online();
        carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        carolKeys = ChatTestSupport.friendKeys(carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        // this device's own key pair, as sign-up makes it
        new CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        core = ChatTestSupport.startCoreService(String.valueOf(carol));
    }

    private List<CysanoServer.Envelope> textsTo(long userId) {
        List<CysanoServer.Envelope> texts = new ArrayList<CysanoServer.Envelope>();
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(userId)) {
            if (e.msgType == 1 && e.msgSubType == 30) {
                texts.add(e);
            }
        }
        return texts;
    }

    @Test
    public void typedTextReachesTheFriendAndIsDelivered() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        textsTo(carol);
        ((EditText) chat.findViewById(R.id.chat_message)).setText("Hello Carol");
        ChatTestSupport.pause();
        chat.findViewById(R.id.chat_send).performClick();

        List<CysanoServer.Envelope> sent = textsTo(carol);
        assertEquals(1, sent.size());
        assertEquals(me, sent.get(0).fromUserId);
        assertEquals("Hello Carol", ChatTestSupport.open(carolKeys, sent.get(0).content));
        // stored as sending until the core confirms delivery
        assertEquals(Integer.valueOf(10), ChatTestSupport.storedState(sent.get(0).msgId));
        ChatTestSupport.settle();
        assertEquals(Integer.valueOf(3), ChatTestSupport.storedState(sent.get(0).msgId));
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_message)).getText().toString());
    }

    @Test
    public void answerShowsInTheOpenChat() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        ChatTestSupport.sendTextToMe(carol, me, "Hi back", 9001);
        ChatTestSupport.settle();
        ListAdapter rows = ((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter();
        boolean shown = false;
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof ChatGroupMessage && "Hi back".equals(((ChatGroupMessage) row).message)) {
                shown = ((ChatGroupMessage) row).isSelf == 0;
            }
        }
        assertTrue(shown);
        // the open chat acknowledges it to Carol's device at once
        boolean acked = false;
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
            acked |= e.msgType == 12 && e.msgSubType == 1 && new String(e.meta, "UTF-8").startsWith("[9001]");
        }
        assertTrue(acked);
    }

    @Test
    public void answerWhileAwayIsUnreadAndNotified() throws Exception {
        ChatTestSupport.sendTextToMe(carol, me, "Are you there?", 9002);
        ChatTestSupport.settle();
        assertEquals(Integer.valueOf(-2), ChatTestSupport.storedState(9002));
        assertEquals(1, ws.cysano.im.model.AppDataManager.peekInstance().getFriends().findByUserId(carol).unReadMsg);
        assertTrue(ws.cysano.im.database3.ChatGroupMessageTableOperation.getUnreadCounts(RuntimeEnvironment.getApplication())
                .containsValue(1));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void ownKeysOutliveARestart() throws Exception {
        // once registered, the sign-up stores this device's keys; Carol seals with the public one
        new CryptoKeyManager().initRsaKeys(RuntimeEnvironment.getApplication());
        byte[] sealed = ChatTestSupport.sealForMe("Still readable");
        // the process ends; the next sign-in opens the stored key pair
        new CryptoKeyManager().clearKeys();
        new CryptoKeyManager().initRsaKeyStore(RuntimeEnvironment.getApplication());
        assertEquals("Still readable", new String(new CryptoKeyManager().decryptWithPrivateKey(sealed), "UTF-8"));
    }

    @Test
    public void emptyInputSendsNothing() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        textsTo(carol);
        ChatTestSupport.pause();
        // with nothing typed the button is the microphone: it opens voice input, no text goes out
        chat.findViewById(R.id.chat_send).performClick();
        ChatTestSupport.settle();
        assertTrue(textsTo(carol).isEmpty());
    }
}
