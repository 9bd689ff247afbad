package ws.cysano.im.social;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.invite.InviteFriendResult;
import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.friends.SearchResultActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Friend requests: a request another account sends shows on the friends page; opened and
 * accepted there, the sender becomes a friend here and on the server, and its device gets the
 * acceptance; declined, it is dropped and the sender told. Offline, accepting only warns and
 * keeps the request.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestJobTest {
    private AppDataManager data;
    private long me;
    private long bob;
    private String bobKey;

    @Before
    public void online() throws Exception {
        data = SocialTestSupport.signedInSession();
        me = SocialTestSupport.online();
        bob = ShadowJucoreAdpApi.registerAccount("Bob");
        bobKey = SocialTestSupport.registerPublicKey(bob);
    }

    /** The request as Bob's device sends it (FriendInviteSender.sendInviteMessageWithContent). */
    private void bobSendsRequest(String note) throws Exception {
        SocialTestSupport.sendFriendRequest(bob, "Bob", bobKey, me, note);
    }

    @SuppressWarnings("unchecked")
    private boolean serverFriends(long a, long b) throws Exception {
        Object account = SocialTestSupport.serverAccount(a);
        java.lang.reflect.Field friends = account.getClass().getDeclaredField("friends");
        friends.setAccessible(true);
        return ((java.util.Collection<Long>) friends.get(account)).contains(b);
    }

    @Test
    public void acceptedRequestMakesBothFriends() throws Exception {
        bobSendsRequest("I am Bob");
        assertNotNull(data.getContactList().findByUserId(bob));

        // The friends page lists the request; its check button opens it.
        FriendActivity page = Robolectric.buildActivity(FriendActivity.class, new Intent()).setup().get();
        ListView list = (ListView) page.findViewById(R.id.contcats_listview);
        shadowOf(list).populateItems();
        View check = null;
        for (int i = 0; i < list.getChildCount() && check == null; i++) {
            View button = list.getChildAt(i).findViewById(R.id.friends_child_item_check_info);
            if (button.getVisibility() == View.VISIBLE && Long.valueOf(bob).equals(button.getTag())) {
                check = button;
            }
        }
        assertNotNull(check);
        check.performClick();
        Intent open = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(SearchResultActivity.class.getName(), open.getComponent().getClassName());

        SearchResultActivity request = Robolectric.buildActivity(SearchResultActivity.class, open).setup().get();
        assertEquals("Bob", ((TextView) request.findViewById(R.id.new_friend_line_1_name_textview)).getText().toString());
        assertTrue(((TextView) request.findViewById(R.id.notes_textview)).getText().toString().startsWith("I am Bob"));
        ShadowJucoreAdpApi.takeMessages(bob);
        SocialTestSupport.pause();
        request.findViewById(R.id.new_friend_search_accept_button).performClick();
        SocialTestSupport.settle();

        assertTrue(request.isFinishing());
        assertNull(data.getContactList().findByUserId(bob));
        assertNotNull(data.getFriends().findByUserId(bob));
        assertTrue(serverFriends(me, bob));
        assertTrue(serverFriends(bob, me));
        boolean accepted = false;
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(bob)) {
            if (e.msgType == 10 && e.msgSubType == 66) {
                accepted = InviteFriendResult.fromJson(new String(e.meta, "UTF-8").trim()).getFriendId() == me;
            }
        }
        assertTrue(accepted);
    }
    @Test
    public void offlineAcceptKeepsRequest() throws Exception {
        bobSendsRequest("I am Bob");
        data.hasNetwork = false;
        // the request as the friends page opens it
        Intent open = new Intent().putExtra("from", "inviteFriend").putExtra("kID", ShadowJucoreAdpApi.publicIdOf(bob))
                .putExtra("userID", bob).putExtra("name", "Bob");
        SearchResultActivity request = Robolectric.buildActivity(SearchResultActivity.class, open).setup().get();
        ShadowJucoreAdpApi.takeMessages(bob);
        SocialTestSupport.pause();
        request.findViewById(R.id.new_friend_search_accept_button).performClick();
        SocialTestSupport.settle();

        assertFalse(request.isFinishing());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(request.getString(R.string.net_error2),
                ((TextView) warning.findViewById(R.id.kexin_dialog_message_text)).getText().toString());
        assertNotNull(data.getContactList().findByUserId(bob));
        assertNull(data.getFriends().findByUserId(bob));
        assertFalse(serverFriends(me, bob));
        assertTrue(ShadowJucoreAdpApi.takeMessages(bob).isEmpty());
    }
    @Test
    public void declinedRequestIsDropped() throws Exception {
        bobSendsRequest("I am Bob");
        Intent open = new Intent().putExtra("from", "inviteFriend").putExtra("kID", ShadowJucoreAdpApi.publicIdOf(bob))
                .putExtra("userID", bob).putExtra("name", "Bob");
        SearchResultActivity request = Robolectric.buildActivity(SearchResultActivity.class, open).setup().get();
        ShadowJucoreAdpApi.takeMessages(bob);
        SocialTestSupport.pause();
        request.findViewById(R.id.new_friend_search_decline_button).performClick();
        SocialTestSupport.settle();

        assertTrue(request.isFinishing());
        assertNull(data.getContactList().findByUserId(bob));
        assertNull(data.getFriends().findByUserId(bob));
        assertFalse(serverFriends(me, bob));
        // Bob's device gets the refusal with this account's ids
        boolean refused = false;
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(bob)) {
            if (e.msgType == 10 && e.msgSubType == 67) {
                refused = InviteFriendResult.fromJson(new String(e.meta, "UTF-8").trim()).getFriendId() == me;
            }
        }
        assertTrue(refused);
    }
}
