package ws.cysano.im.chat;

import android.util.Base64;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Walkie-talkie voice: in the chat's voice input a tap on the talk pad starts recording and a
 * second tap ends it; the recording streams up while it is made and the friend's device is told
 * of the voice message and where it is stored. A talk from the friend is stored and shown in the
 * open chat, fetched, turned into its local voice and played when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkieTalkieJobTest {
    private long me;
    private long carol;
    private ws.cysano.im.service.CMCoreService core;

    @Before
    public void online() throws Exception {
        ChatTestSupport.freshSession();
        me = ChatTestSupport.online();
        carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        ChatTestSupport.friendKeys(carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        new CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        ChatTestSupport.realTimeMicrophone();
        ChatTestSupport.storageCardIn();
        core = ChatTestSupport.startCoreService(String.valueOf(carol));
    }

    @Test
    public void talkReachesTheFriend() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        ShadowJucoreAdpApi.takeMessages(carol);
        ChatTestSupport.talk(chat);
        ChatTestSupport.settle();

        JSONArray first = null;
        JSONArray last = null;
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
            JSONArray meta = e.meta == null ? null : new JSONArray(new String(e.meta, "UTF-8").replace("\0", ""));
            if (e.msgType == 18 && e.msgSubType == 52) {
                first = meta;
            } else if (e.msgType == 18 && e.msgSubType == 82) {
                last = meta;
            }
        }
        // told while recording where the voice is stored, then its length and time once done
        assertNotNull(first);
        assertNotNull(last);
        long objectId = last.getLong(0);
        assertTrue(objectId > 0);
        assertEquals(objectId, first.getLong(4));
        assertEquals(chat.chatModel.contentLength, last.getInt(1));
        assertTrue(last.getInt(1) > 0);
        assertTrue(last.getInt(2) > 1000);
        // the talk is kept in the chat
        assertNotNull(ChatTestSupport.storedState(chat.chatModel.taskKey));
    }

    @Test
    public void talkFromTheFriendIsFetchedAndPlays() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        // Carol's device sends its key for the chat, sealed for this device
        byte[] chatKey = "carol's chat key".getBytes("UTF-8");
        String sealedKey = Base64.encodeToString(ChatTestSupport.sealForMe(Base64.encodeToString(chatKey, Base64.NO_WRAP)),
                Base64.NO_WRAP);
        ShadowJucoreAdpApi.sendMessage(carol, me, 12, 34, new byte[0],
                ("[\"3_0_2\"," + carol + ",0,\"" + sealedKey + "\"]\0").getBytes("UTF-8"));
        // and records 1.6 s, sealed with that key, and stores it
        final ByteArrayOutputStream said = new ByteArrayOutputStream();
        ChatTestSupport.knownSound(said);
        long objectId = ShadowJucoreAdpApi.recordTalk(carol, chatKey, 1600);
        // then sends the first part of the talk, as the talk side does: where it is stored, with
        // the provisional length
        String meta = "[0," + ShadowJucoreAdpApi.publicIdOf(carol) + ",0,0," + objectId
                + ",614400,0,0,\"4_0_6\",9102,\"1_\",0,0,\"\",5]\0";
        ShadowJucoreAdpApi.sendMessage(carol, me, 18, 52, new byte[0], meta.getBytes("UTF-8"));
        ChatTestSupport.settle();

        // fetched (fileProgress -2) and turned into its local voice: the chat marks it playable
        ChatTestSupport.waitFor(() -> {
            assertEquals(18, ChatTestSupport.shownMessage(chat, 9102).messageType);
            assertEquals(-2, ChatTestSupport.shownMessage(chat, 9102).fileProgress);
            assertEquals(1, ChatTestSupport.shownMessage(chat, 9102).talkCanPlay);
        });
        // a tap on the voice plays its local voice: what Carol said
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        tapTalk(chat, 9102);
        assertArrayEquals(said.toByteArray(), played.toByteArray());

        // after a restart (the core no longer holds the voice) the stored message names its local
        // voice, and a fresh chat plays it from there
        java.lang.reflect.Field voices = ShadowJucoreAdpApi.class.getDeclaredField("wtVoices");
        voices.setAccessible(true);
        ((java.util.Map<?, ?>) voices.get(null)).clear();
        ChatListViewActivity fresh = ChatTestSupport.openChat(core, carol);
        assertTrue(new java.io.File(ChatTestSupport.shownMessage(fresh, 9102).message).isFile());
        played.reset();
        tapTalk(fresh, 9102);
        assertArrayEquals(said.toByteArray(), played.toByteArray());
    }

    private static void tapTalk(ChatListViewActivity chat, long jucoreMsgId) {
        ChatTestSupport.rowView(chat, ChatTestSupport.shownMessage(chat, jucoreMsgId))
                .findViewById(R.id.chat_item_receive_message_talk_first_img).performClick();
        ChatTestSupport.settle();
    }
}
