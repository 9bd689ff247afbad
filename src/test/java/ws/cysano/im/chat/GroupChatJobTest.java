package ws.cysano.im.chat;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendGroupCreator;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.InfoFriendListActivity;
import ws.cysano.im.ui.chat.TranslucentCircleMessageActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Group chat in a circle: opened from the circle's message dialog, a text typed in the group chat
 * reaches the other member sealed with the group key the chat hands out; the member's answer to
 * the group shows in the chat. The member list screen lists the group's members.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobTest {
    private long me;
    private long carol;
    private KeyPair carolKeys;
    private ws.cysano.im.service.CMCoreService core;
    private long circleId;

    @Before
    public void online() throws Exception {
        ChatTestSupport.freshSession();
        me = ChatTestSupport.online();
        carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        carolKeys = ChatTestSupport.friendKeys(carol);
        final Friend friend = ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        new CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        // Carol's key, kept as the friend list's sync keeps a friend's key
        new CryptoKeyManager().saveFriendPubKey(carol, ChatTestSupport.publicKeyBase64(carolKeys),
                RuntimeEnvironment.getApplication());
        // a circle with Carol, made on the server as the friend picker makes one
        final long[] made = new long[1];
        new FriendGroupCreator(RuntimeEnvironment.getApplication()).createGroup(Collections.singletonList(friend),
                new FriendGroupCreator.GroupCreateCallback() {
                    public void onGroupNameReady(String groupName) {
                    }

                    public void onGroupUserAdded(long groupKid) {
                        made[0] = groupKid;
                    }

                    public void onGroupCreated() {
                    }
                });
        ChatTestSupport.settle();
        circleId = made[0];
        assertTrue(circleId != 0);
        // kept in the circle list as the group's download keeps it
        Vector<GroupContact> members = new Vector<GroupContact>();
        GroupContact c = new GroupContact();
        c.userID = carol;
        c.publicUserId = friend.kID;
        c.displayName = "Carol";
        members.add(c);
        AppDataManager data = AppDataManager.peekInstance();
        data.getCircles().updateOrAddFriend("Hikers", circleId, 0, me, data.getCurrentUserId(), members);
        core = ChatTestSupport.startCoreService(String.valueOf(circleId));
    }

    private ChatListViewActivity openGroupChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranslucentCircleMessageActivity.class);
        intent.putExtra("circleId", circleId);
        TranslucentCircleMessageActivity dialog = Robolectric.buildActivity(TranslucentCircleMessageActivity.class, intent)
                .setup().get();
        dialog.findViewById(R.id.circle_message_group_button).performClick();
        Intent chatIntent = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ChatListViewActivity.class.getName(), chatIntent.getComponent().getClassName());
        assertEquals(3, chatIntent.getIntExtra("groupType", -1));
        return ChatTestSupport.openChat(core, circleId, chatIntent);
    }

    private static Cipher groupCipher(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest("com.example.im".getBytes("UTF-8"))));
        return cipher;
    }

    @Test
    public void groupTextReachesTheMemberAndTheAnswerShows() throws Exception {
        ChatListViewActivity chat = openGroupChat();
        ((EditText) chat.findViewById(R.id.chat_message)).setText("Hello group");
        ChatTestSupport.pause();
        chat.findViewById(R.id.chat_send).performClick();
        ChatTestSupport.settle();

        byte[] groupKey = null;
        CysanoServer.Envelope text = null;
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
            if (e.msgType == 12 && e.msgSubType == 34) {
                JSONArray meta = new JSONArray(new String(e.meta, "UTF-8").replace("\0", ""));
                groupKey = android.util.Base64.decode(ChatTestSupport.open(carolKeys,
                        android.util.Base64.decode(meta.getString(3), android.util.Base64.NO_WRAP)), android.util.Base64.NO_WRAP);
            } else if (e.msgType == 1 && e.msgSubType == 31) {
                text = e;
            }
        }
        assertNotNull(groupKey);
        assertNotNull(text);
        assertEquals(circleId, text.groupId);
        assertEquals("Hello group", new String(groupCipher(Cipher.DECRYPT_MODE, groupKey).doFinal(text.content), "UTF-8"));

        // Carol answers to the group with the same key
        String meta = "[\"3_0_0\"," + ShadowJucoreAdpApi.publicIdOf(carol) + "," + circleId + ",0,1,1,7001,\"1_\",\"\",0,5]\0";
        ShadowJucoreAdpApi.sendGroupMessage(carol, circleId, 1, 31,
                groupCipher(Cipher.ENCRYPT_MODE, groupKey).doFinal("Hi all".getBytes("UTF-8")), meta.getBytes("UTF-8"));
        ChatTestSupport.settle();
        ListAdapter rows = ((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter();
        boolean shown = false;
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof ChatGroupMessage && "Hi all".equals(((ChatGroupMessage) row).message)) {
                shown = ((ChatGroupMessage) row).isSelf == 0;
            }
        }
        assertTrue(shown);
    }

    @Test
    public void memberListShowsTheMembers() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoFriendListActivity.class);
        intent.putExtra("ids", carol + ", " + (carol + 999));
        InfoFriendListActivity list = Robolectric.buildActivity(InfoFriendListActivity.class, intent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.chat_info_friendlist_listview);
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(carol, details.getLongExtra("friendUserId", 0));
    }
}
