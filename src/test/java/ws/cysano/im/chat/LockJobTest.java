package ws.cysano.im.chat;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.nativechat.ChatChooseLockActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Locked messages: the lock on the chat screen opens the lock chooser; the level picked there
 * (destroy after reading, or copy-protected for a time) goes with the next message, in the code
 * the other device reads. A friend's read alert is notified, naming the friend, while the app is in
 * the background.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobTest {
    private long me;
    private long carol;
    private KeyPair carolKeys;

    @Before
    public void online() throws Exception {
        ChatTestSupport.freshSession();
        me = ChatTestSupport.online();
        carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        carolKeys = ChatTestSupport.friendKeys(carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        ChatTestSupport.startCoreService(String.valueOf(carol));
    }

    /** Opens the chat, picks a lock with the given choices, sends text; returns Carol's envelope. */
    private CysanoServer.Envelope sendLocked(int... choices) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatListViewActivity.class);
        intent.putExtra("groupType", 0);
        intent.putExtra("groupId", String.valueOf(carol));
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        ChatTestSupport.settle();
        ChatTestSupport.pause();
        chat.findViewById(R.id.chat_lock).performClick();
        Intent chooserIntent = shadowOf(chat).getNextStartedActivity();
        assertNotNull(chooserIntent);
        assertEquals(ChatChooseLockActivity.class.getName(), chooserIntent.getComponent().getClassName());

        ChatChooseLockActivity chooser = Robolectric.buildActivity(ChatChooseLockActivity.class, chooserIntent)
                .setup().get();
        for (int id : choices) {
            ChatTestSupport.pause();
            chooser.findViewById(id).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(chat).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        ShadowJucoreAdpApi.takeMessages(carol);
        ((EditText) chat.findViewById(R.id.chat_message)).setText("Burn this");
        ChatTestSupport.pause();
        chat.findViewById(R.id.chat_send).performClick();
        List<CysanoServer.Envelope> texts = new ArrayList<CysanoServer.Envelope>();
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
            if (e.msgType == 1 && e.msgSubType == 30) {
                texts.add(e);
            }
        }
        assertEquals(1, texts.size());
        assertEquals("Burn this", ChatTestSupport.open(carolKeys, texts.get(0).content));
        return texts.get(0);
    }

    private static int lockCode(CysanoServer.Envelope e) throws Exception {
        String meta = new String(e.meta, "UTF-8").trim().replace("\0", "");
        // [kind, sender, 0, lock code, ...]
        return new JSONArray(meta).getInt(3);
    }

    @Test
    public void destroyAfterReadingGoesWithTheMessage() throws Exception {
        CysanoServer.Envelope sent = sendLocked(R.id.pop_lock_destory_relativelayout);
        assertEquals(8, lockCode(sent));
    }

    @Test
    public void copyProtectedForFiveMinutes() throws Exception {
        CysanoServer.Envelope sent = sendLocked(R.id.pop_lock_copy_relativelayout, R.id.pop_lock_time_5mins);
        assertEquals(1, lockCode(sent));
    }

    @Test
    public void readAlertFromTheFriendIsNotified() throws Exception {
        // the app runs in the background, as when the phone is in the pocket
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(process));
        // Carol as the friend list keeps her: a friend of the signed-in account
        ws.cysano.im.model.AppDataManager data = ws.cysano.im.model.AppDataManager.peekInstance();
        data.getFriends().findByUserId(carol).authorityId = data.getCurrentUserId();
        // Carol's device tells that she read a message, as MsgSendUtil.sendReadAlert does
        ShadowJucoreAdpApi.sendMessage(carol, me, 40, 0x67, null, "[4242]\0".getBytes("UTF-8"));
        ChatTestSupport.settle();
        android.app.NotificationManager notifications = (android.app.NotificationManager) RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        boolean named = false;
        for (android.app.Notification n : shadowOf(notifications).getAllNotifications()) {
            named |= String.valueOf(n.tickerText).contains("Carol");
        }
        org.junit.Assert.assertTrue(named);
    }
}
