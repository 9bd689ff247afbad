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

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Edit and forward: a message picked in the chat's edit mode and forwarded to another friend
 * reaches that friend's device as a new message of this account; a sent text edited from its
 * long-press menu (a premium feature) goes out again with the new words, and without premium the
 * menu offers the upgrade instead.
 */
@RunWith(RobolectricTestRunner.class)
public class EditForwardJobTest {
    private long me;
    private long carol;
    private long dave;
    private KeyPair carolKeys;
    private KeyPair daveKeys;
    private ws.cysano.im.service.CMCoreService core;

    @Before
    public void online() throws Exception {
        ChatTestSupport.freshSession();
        me = ChatTestSupport.online();
        carol = ShadowJucoreAdpApi.registerAccount("Carol");
        dave = ShadowJucoreAdpApi.registerAccount("Dave");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        ShadowJucoreAdpApi.makeFriends(me, dave);
        carolKeys = ChatTestSupport.friendKeys(carol);
        daveKeys = ChatTestSupport.friendKeys(dave);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        ChatTestSupport.addFriend(dave, ShadowJucoreAdpApi.publicIdOf(dave), "Dave");
        new CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        new CryptoKeyManager().saveFriendPubKey(dave, ChatTestSupport.publicKeyBase64(daveKeys),
                RuntimeEnvironment.getApplication());
        core = ChatTestSupport.startCoreService(String.valueOf(carol));
    }

    private static List<CysanoServer.Envelope> textsTo(long userId) {
        List<CysanoServer.Envelope> texts = new ArrayList<CysanoServer.Envelope>();
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(userId)) {
            if (e.msgType == 1 && e.msgSubType == 30) {
                texts.add(e);
            }
        }
        return texts;
    }

    /** The list row showing the given item, as the list would draw it. */
    private static View rowOf(ListView list, Object item) {
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (item.equals(rows.getItem(i))) {
                View row = rows.getView(i, null, list);
                list.performItemClick(row, i, rows.getItemId(i));
                return row;
            }
        }
        return null;
    }

    /** Opens the chat with Carol and sends her the text; returns the chat screen. */
    private ChatListViewActivity chatWithSentText(String text) {
        return send(ChatTestSupport.openChat(core, carol), text);
    }

    /** Types the text in the open chat with Carol and sends it. */
    private ChatListViewActivity send(ChatListViewActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message)).setText(text);
        ChatTestSupport.pause();
        chat.findViewById(R.id.chat_send).performClick();
        ChatTestSupport.settle();
        assertEquals(1, textsTo(carol).size());
        return chat;
    }

    /**
     * Long-presses the sent text in the chat and returns the menu it opens. The screen asks for
     * its menu with showDialog(id, args); the platform then calls onCreateDialog(id, args), which
     * Robolectric leaves out (it calls onCreateDialog(id) only), so that step is done here.
     */
    private static android.app.AlertDialog longPress(ChatListViewActivity chat, String text) throws Exception {
        ListView list = (ListView) chat.findViewById(R.id.chat_list_view);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof ChatGroupMessage && text.equals(((ChatGroupMessage) item).message)) {
                ChatGroupMessage msg = (ChatGroupMessage) item;
                rows.getView(i, null, list).findViewById(R.id.chat_item_send_message).performLongClick();
                android.os.Bundle args = new android.os.Bundle();
                args.putLong("msgId", msg.jucoreMsgId);
                args.putString("msg", msg.message);
                args.putSerializable("cgm", msg);
                java.lang.reflect.Method create = android.app.Activity.class.getDeclaredMethod("onCreateDialog",
                        int.class, android.os.Bundle.class);
                create.setAccessible(true);
                create.invoke(chat, shadowOf(chat).getLastShownDialogId(), args);
            }
        }
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void sentTextIsEditedAndGoesOutAgain() throws Exception {
        ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures.setFeaturePurchased(true,
                RuntimeEnvironment.getApplication(), "premiunFeatursPurchase");
        ChatListViewActivity chat = chatWithSentText("See you at 5");
        shadowOf(longPress(chat, "See you at 5")).clickOnItem(3);
        Intent edit = shadowOf(chat).getNextStartedActivity();
        assertEquals(ws.cysano.im.ui.chat.nativechat.ChatEditMsgActivity.class.getName(), edit.getComponent().getClassName());
        ws.cysano.im.ui.chat.nativechat.ChatEditMsgActivity editor = Robolectric.buildActivity(
                ws.cysano.im.ui.chat.nativechat.ChatEditMsgActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.chat_edit_msg_content)).setText("See you at 6");
        ChatTestSupport.pause();
        editor.findViewById(R.id.chat_edit_msg_btn).performClick();
        ChatTestSupport.settle();

        // it goes out again as an edit (type 101) of the same message
        List<CysanoServer.Envelope> again = new ArrayList<CysanoServer.Envelope>();
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
            if (e.msgType == 101 && e.msgSubType == 30) {
                again.add(e);
            }
        }
        assertEquals(1, again.size());
        assertEquals("See you at 6", ChatTestSupport.open(carolKeys, again.get(0).content));
    }

    @Test
    public void editWithoutPremiumOffersTheUpgrade() throws Exception {
        ChatListViewActivity chat = chatWithSentText("See you at 5");
        android.app.AlertDialog menu = longPress(chat, "See you at 5");
        shadowOf(menu).clickOnItem(3);
        assertEquals(null, shadowOf(chat).getNextStartedActivity());
        android.app.Dialog upgrade = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(upgrade != menu && upgrade.isShowing());
        assertEquals(0, textsTo(carol).size());
    }

    @Test
    public void pickedMessageIsForwardedToAnotherFriend() throws Exception {
        // Carol's text puts her conversation on the chats tab, whose row opens the chat
        ChatTestSupport.sendTextToMe(carol, me, "Lunch?", 9301);
        ChatTestSupport.settle();
        ChatListViewActivity chat = send(ChatTestSupport.openFromChatsTab(core, carol), "Meet at noon");

        // edit mode from the side menu, the message ticked, then forward
        chat.findViewById(R.id.chat_slide_menu_edit_relativelayout).performClick();
        ChatTestSupport.settle();
        ListView list = (ListView) chat.findViewById(R.id.chat_list_view);
        ChatGroupMessage sent = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof ChatGroupMessage && "Meet at noon".equals(((ChatGroupMessage) row).message)) {
                sent = (ChatGroupMessage) row;
            }
        }
        assertNotNull(sent);
        rowOf(list, sent);
        ChatTestSupport.pause();
        chat.findViewById(R.id.chat_btn_forward).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChooseFriendActivity.class.getName(), pick.getComponent().getClassName());

        ChooseFriendActivity chooser = Robolectric.buildActivity(ChooseFriendActivity.class, pick).setup().get();
        ListView friends = (ListView) chooser.findViewById(R.id.messages_choose_friends_listview);
        Friend daveRow = null;
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            Object row = friends.getAdapter().getItem(i);
            if (row instanceof Friend && ((Friend) row).userId == dave) {
                daveRow = (Friend) row;
            }
        }
        assertNotNull(daveRow);
        ListAdapter rows = friends.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (daveRow.equals(rows.getItem(i))) {
                rows.getView(i, null, friends).performClick();
            }
        }
        ChatTestSupport.pause();
        chooser.findViewById(R.id.messages_choose_done_btn).performClick();
        ChatTestSupport.settle();

        List<CysanoServer.Envelope> forwarded = textsTo(dave);
        assertEquals(1, forwarded.size());
        assertEquals(me, forwarded.get(0).fromUserId);
        assertEquals("Meet at noon", ChatTestSupport.open(daveKeys, forwarded.get(0).content));
        // nothing more goes to Carol
        assertEquals(0, textsTo(carol).size());
    }
}
