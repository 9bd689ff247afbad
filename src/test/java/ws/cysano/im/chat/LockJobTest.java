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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Locked messages: the lock on the chat screen opens the lock chooser; the level picked there
 * (destroy after reading, or copy-protected for a time) goes with the next message, in the code
 * the other device reads. A friend's destroy-after-reading text, opened from the chats tab and
 * tapped, is destroyed two seconds later: marked so in the store, shown no more, and the friend's
 * device told to delete it. A friend's read alert is notified, naming the friend, while the app is
 * in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobTest {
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
        core = ChatTestSupport.startCoreService(String.valueOf(carol));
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
    public void friendsDestroyAfterReadingTextGoesOnceRead() throws Exception {
        // this device's own key pair, as sign-up makes it; Carol's text is locked destroy-after-reading
        new ws.cysano.im.model.crypto2.CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        ChatTestSupport.sendTextToMe(carol, me, "Burn after reading", 9601, 8);
        ChatTestSupport.settle();
        ChatListViewActivity chat = ChatTestSupport.openFromChatsTab(core, carol);
        ws.cysano.im.model.messages.ChatGroupMessage shown = ChatTestSupport.shownMessage(chat, 9601);
        android.view.View row = ChatTestSupport.rowView(chat, shown);
        assertTrue(shows(row, "Burn after reading"));
        ShadowJucoreAdpApi.takeMessages(carol);

        ChatTestSupport.pause();
        row.findViewById(R.id.chat_item_receive_message).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.SECONDS);
        ChatTestSupport.settle();

        // destroyed: marked so in the store (isDeleteFromRemote 10) and no longer shown
        android.database.Cursor c = ws.cysano.im.database3.DatabaseSchema.getInstance().getReadableDatabase().rawQuery(
                "select isDeleteFromRemote from chatgroupmessage where jucoreMsgId = ?", new String[] {"9601"});
        assertTrue(c.moveToFirst());
        assertEquals(10, c.getInt(0));
        c.close();
        shown = ChatTestSupport.shownMessage(chat, 9601);
        assertFalse(shows(ChatTestSupport.rowView(chat, shown), "Burn after reading"));
        // Carol's device is told to delete it
        boolean deleted = false;
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
            deleted |= e.msgType == 12 && e.msgSubType == 8 && new String(e.meta, "UTF-8").contains("9601");
        }
        assertTrue(deleted);
        // nor is it shown on the chats tab
        android.widget.ListView tab = (android.widget.ListView) ChatTestSupport.chatsTab().findViewById(R.id.messages_listview);
        for (int i = 0; i < tab.getAdapter().getCount(); i++) {
            assertFalse(shows(tab.getAdapter().getView(i, null, tab), "Burn after reading"));
        }
    }

    /** Whether a row shows the text: a visible text view holding it, within visible views. */
    private static boolean shows(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return false;
        }
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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
