package ws.cysano.im.social;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import ws.cysano.im.ui.friends.SMSInviteFriendActivity;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Invite job: the SMS invite screen lists the hidden contacts; done without a choice asks for
 * one, and a tapped contact is the one chosen for the invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteJobTest {

    @Before
    public void freshSession() throws Exception {
        SocialTestSupport.freshSession();
    }

    @Test
    public void contactIsChosenForInvitation() throws Exception {
        SocialTestSupport.addHiddenContact("Erin Private", "13800000009");
        SMSInviteFriendActivity activity = Robolectric.buildActivity(SMSInviteFriendActivity.class, new Intent()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.contcats_listview);
        SmsInviteFriendAdapter adapter = (SmsInviteFriendAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(1, adapter.getCount());

        // Nothing chosen: done asks for a contact and starts nothing.
        SocialTestSupport.pause();
        activity.findViewById(R.id.select_contacts_done_button).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Tapping the row checks it.
        shadowOf(list).populateItems();
        list.getChildAt(list.getHeaderViewsCount()).performClick();
        assertEquals(1, adapter.getSelectedCount());
        ArrayList<SmsInviteFriendAdapter.ListItem> chosen = adapter.getSelectedItems();
        assertEquals("13800000009", chosen.get(0).contact.numbers.get(0).value);
    }
}
