package ws.cysano.im.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.ui.contacts.SendSmsActivity;
import ws.cysano.im.ui.friends.SMSInviteFriendActivity;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Invite job: the SMS invite screen lists the hidden contacts; done without a choice asks for
 * one, and a tapped contact is the one chosen for the invitation. With two chosen, done gets an
 * invitation code from the invite server (its stand-in) and opens the send screen, which texts the
 * invitation with that code to the chosen numbers and keeps them as invited.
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
    /** Ticks the first count rows of the invite list, taps done, and gives the screen it opens. */
    private static Intent inviteFirstRows(int count) throws Exception {
        final SMSInviteFriendActivity invite = Robolectric.buildActivity(SMSInviteFriendActivity.class, new Intent()).setup().get();
        ListView list = (ListView) invite.findViewById(R.id.contcats_listview);
        shadowOf(list).populateItems();
        for (int i = 0; i < count; i++) {
            list.getChildAt(list.getHeaderViewsCount() + i).performClick();
        }
        SocialTestSupport.pause();
        invite.findViewById(R.id.select_contacts_done_button).performClick();
        final Intent[] started = new Intent[1];
        SocialTestSupport.waitFor(new Runnable() {
            public void run() {
                started[0] = shadowOf(invite).getNextStartedActivity();
                assertNotNull(started[0]);
            }
        });
        return started[0];
    }

    @Test
    public void invitationSmsGoesToChosenNumbers() throws Exception {
        SocialTestSupport.addHiddenContact("Erin", "13800000009");
        SocialTestSupport.addHiddenContact("Finn", "13800000010");
        // the invitation code comes back from the invite server, and the send screen opens with it
        Intent started = inviteFirstRows(2);
        assertEquals(SendSmsActivity.class.getName(), started.getComponent().getClassName());
        String code = started.getStringExtra("deviceID");
        assertTrue(code, code.matches("[0-9A-Z]{8}"));

        SendSmsActivity activity = Robolectric.buildActivity(SendSmsActivity.class, started).setup().get();
        assertEquals("Erin<13800000009>,Finn<13800000010>",
                ((EditText) activity.findViewById(R.id.send_message_phones_value_edittext)).getText().toString());
        String text = activity.getString(R.string.invite_message_content, code);
        assertEquals(text, ((EditText) activity.findViewById(R.id.send_message_bottom_content_edittext)).getText().toString());

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // the start screen allows sending once it finds the SIM ready
        PhoneUtil.simSelectionEnabled = true;
        SocialTestSupport.pause();
        activity.findViewById(R.id.send_message_send_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("13800000010", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(text, sms.getLastSentTextMessageParams().getText());
        assertEquals("[\"13800000009\",\"13800000010\"]",
                SettingDao.getSetting(GuideKeys.recordContactsPhoneNumberJsonArray, activity));
    }

    @Test
    public void editedInvitationTextIsWhatIsSent() throws Exception {
        SocialTestSupport.addHiddenContact("Erin", "13800000009");
        Intent started = inviteFirstRows(1);

        // the user rewrites the invitation before sending it
        SendSmsActivity activity = Robolectric.buildActivity(SendSmsActivity.class, started).setup().get();
        ((EditText) activity.findViewById(R.id.send_message_bottom_content_edittext)).setText("Join me here, Erin");
        PhoneUtil.simSelectionEnabled = true;
        SocialTestSupport.pause();
        activity.findViewById(R.id.send_message_send_btn).performClick();
        assertEquals("Join me here, Erin",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}
