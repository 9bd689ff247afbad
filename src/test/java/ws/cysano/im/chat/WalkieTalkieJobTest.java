package ws.cysano.im.chat;

import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.messages.ChatGroupMessage;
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
@Config(shadows = ShadowForegroundService.class)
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

    private static void touch(View pad, int action) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
        pad.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The voice message shown in the chat for this core message id, null if none. */
    private static ChatGroupMessage shownTalk(ChatListViewActivity chat, long jucoreMsgId) {
        android.widget.ListAdapter rows = ((android.widget.ListView) chat.findViewById(R.id.chat_list_view)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof ChatGroupMessage && ((ChatGroupMessage) row).messageType == 18
                    && ((ChatGroupMessage) row).jucoreMsgId == jucoreMsgId) {
                return (ChatGroupMessage) row;
            }
        }
        return null;
    }

    @Test
    public void talkReachesTheFriend() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        ShadowJucoreAdpApi.takeMessages(carol);
        // with nothing typed the send button turns the input to voice
        ChatTestSupport.pause();
        chat.findViewById(R.id.chat_send).performClick();
        ChatTestSupport.settle();

        View pad = chat.findViewById(R.id.talk_relativelayout);
        // a short tap starts the talk and leaves it running; the next tap ends it
        touch(pad, MotionEvent.ACTION_DOWN);
        touch(pad, MotionEvent.ACTION_UP);
        for (int i = 0; i < 16; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // the time recorded reaches the chat through the upload's worker: a talk ended before
        // it is over a second is dropped
        final ChatListViewActivity talking = chat;
        ChatTestSupport.waitFor(() -> assertTrue(talking.chatType > 1000));
        touch(pad, MotionEvent.ACTION_DOWN);
        touch(pad, MotionEvent.ACTION_UP);
        ChatTestSupport.settle();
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
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++) {
                    data[i] = (byte) (said.size() + i * 31);
                }
                said.write(data, offset, size);
                return size;
            }
        });
        long objectId = ShadowJucoreAdpApi.recordTalk(carol, chatKey, 1600);
        // then sends the first part of the talk, as the talk side does: where it is stored, with
        // the provisional length
        String meta = "[0," + ShadowJucoreAdpApi.publicIdOf(carol) + ",0,0," + objectId
                + ",614400,0,0,\"4_0_6\",9102,\"1_\",0,0,\"\",5]\0";
        ShadowJucoreAdpApi.sendMessage(carol, me, 18, 52, new byte[0], meta.getBytes("UTF-8"));
        ChatTestSupport.settle();

        // fetched (fileProgress -2) and turned into its local voice: the chat marks it playable
        ChatTestSupport.waitFor(() -> {
            assertEquals(-2, shownTalk(chat, 9102).fileProgress);
            assertEquals(1, shownTalk(chat, 9102).talkCanPlay);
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
        assertTrue(new java.io.File(shownTalk(fresh, 9102).message).isFile());
        played.reset();
        tapTalk(fresh, 9102);
        assertArrayEquals(said.toByteArray(), played.toByteArray());
    }

    private static void tapTalk(ChatListViewActivity chat, long jucoreMsgId) {
        ListView list = (ListView) chat.findViewById(R.id.chat_list_view);
        ChatGroupMessage talk = shownTalk(chat, jucoreMsgId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == talk) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.chat_item_receive_message_talk_first_img).performClick();
            }
        }
        ChatTestSupport.settle();
    }
}
