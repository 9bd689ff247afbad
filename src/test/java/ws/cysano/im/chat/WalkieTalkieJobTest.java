package ws.cysano.im.chat;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Walkie-talkie voice: in the chat's voice input a tap on the talk pad starts recording and a
 * second tap ends it; the recording streams up while it is made and the friend's device is told
 * of the voice message and where it is stored. A talk from the friend is stored and shown in the
 * open chat.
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

    @Test
    public void talkReachesTheFriend() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatListViewActivity.class);
        intent.putExtra("groupType", 0);
        intent.putExtra("groupId", String.valueOf(carol));
        intent.putExtra("from", false);
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        ChatTestSupport.bind(core, String.valueOf(carol));
        ChatTestSupport.settle();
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
    public void talkFromTheFriendIsStoredAndShown() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatListViewActivity.class);
        intent.putExtra("groupType", 0);
        intent.putExtra("groupId", String.valueOf(carol));
        intent.putExtra("from", false);
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        ChatTestSupport.bind(core, String.valueOf(carol));
        ChatTestSupport.settle();
        // the first part of Carol's talk, as the talk side sends it: where the voice is stored
        String meta = "[0," + ShadowJucoreAdpApi.publicIdOf(carol) + ",0,0,7001,4096,0,0,\"4_0_6\",9101,\"1_\",0,0,\"\",5]\0";
        ShadowJucoreAdpApi.sendMessage(carol, me, 18, 52, new byte[0], meta.getBytes("UTF-8"));
        ChatTestSupport.settle();

        assertNotNull(ChatTestSupport.storedState(9101));
        android.widget.ListAdapter rows = ((android.widget.ListView) chat.findViewById(R.id.chat_list_view)).getAdapter();
        boolean shown = false;
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof ws.cysano.im.model.messages.ChatGroupMessage) {
                ws.cysano.im.model.messages.ChatGroupMessage m = (ws.cysano.im.model.messages.ChatGroupMessage) row;
                shown |= m.messageType == 18 && m.isSelf == 0 && m.jucoreMsgId == 9101;
            }
        }
        assertTrue(shown);
        // the voice is queued for download under its stored object, not discarded
        ChatTestSupport.settle();
        boolean queued = false;
        for (ws.cysano.im.model.download.DownloadTask t : new java.util.ArrayList<ws.cysano.im.model.download.DownloadTask>(
                ws.cysano.im.model.download.DownloadManager2.taskQueue)) {
            queued |= t.type == 5 && t.objectId == 7001 && t.friendId == carol;
        }
        assertTrue(queued);
    }
}
