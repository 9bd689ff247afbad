package ws.cysano.im.calls;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.virtual_number.call.PstnCallLogger;
import ws.cysano.im.model.virtual_number.protocol.records.SessionRecord;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.privatenumber.PrivateHistoryActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A caller kept as a hidden contact opens in the contact editor: on the calls tab the missed call
 * on the private number opens the number's history, where the caller is added to the contacts;
 * the caller's photo then opens the contact's details, and edit opens the editor, which works with
 * the contacts manager of the core service that the main screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerContactEditJobTest {
    private static final String LOCAL = "12125550133";
    private static final String CALLER = "13105550177";

    @Test
    public void hiddenContactWhoCalledOpensInTheEditor() throws Exception {
        CallsTestSupport.freshSession();
        // Dora called the private number and nobody answered
        CallsTestSupport.addNumber(LOCAL, 30);
        SessionRecord missed = new SessionRecord();
        missed.mode = 2;
        missed.hostName = LOCAL;
        missed.token = CALLER;
        missed.flags = 1;
        missed.protocol = 1;
        new PstnCallLogger().saveCallHistory(missed);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // the system starts the core service the main screen asks for
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (start != null && !CMCoreService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(start);
        Robolectric.buildService(CMCoreService.class, start).create().startCommand(0, 1);

        GridView tabs = (GridView) main.findViewById(R.id.main_gridview);
        shadowOf(tabs).populateItems();
        tabs.performItemClick(tabs.getChildAt(1), 1, 1);
        final ListView calls = (ListView) main.findViewById(R.id.call_history_manager_listView);
        CallsTestSupport.waitFor(() -> assertEquals(1, calls.getCount() - calls.getHeaderViewsCount()
                - calls.getFooterViewsCount()));
        shadowOf(calls).populateItems();
        shadowOf(calls).performItemClick(calls.getHeaderViewsCount());
        Intent history = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PrivateHistoryActivity.class.getName(), history.getComponent().getClassName());

        ActivityController<PrivateHistoryActivity> historyScreen = Robolectric.buildActivity(
                PrivateHistoryActivity.class, history).setup();
        PrivateHistoryActivity numberHistory = historyScreen.get();
        // the caller is added to the contacts from the history screen
        numberHistory.findViewById(R.id.rl_add_contact_rl).performClick();
        Intent add = shadowOf(numberHistory).getNextStartedActivityForResult().intent;
        historyScreen.pause().stop();
        final AddContactsActivity form = Robolectric.buildActivity(AddContactsActivity.class, add).setup().get();
        ((EditText) form.findViewById(R.id.add_contact_fullname_textview)).setText("Dora Hidden");
        form.findViewById(R.id.add_contact_save_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_single_positive_button).performClick();
        CallsTestSupport.waitFor(() -> assertTrue(form.isFinishing()));
        shadowOf(numberHistory).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // back on the history screen, which reloads as it resumes
        historyScreen.restart().start().resume();

        numberHistory.findViewById(R.id.friend_info_add_photo_img).performClick();
        Intent details = shadowOf(numberHistory).getNextStartedActivityForResult().intent;
        assertEquals(PrivateContactDetailActivity.class.getName(), details.getComponent().getClassName());

        PrivateContactDetailActivity contact = Robolectric.buildActivity(PrivateContactDetailActivity.class, details)
                .setup().get();
        // the details screen drops a tap within 700 ms of the last one
        Thread.sleep(750);
        contact.findViewById(R.id.contacts_details_show_top_edit_button).performClick();
        Intent edit = shadowOf(contact).getNextStartedActivityForResult().intent;
        assertEquals(ContactsDetailsEditActivity1.class.getName(), edit.getComponent().getClassName());

        ContactsDetailsEditActivity1 editor = Robolectric.buildActivity(ContactsDetailsEditActivity1.class, edit)
                .setup().get();
        assertFalse(editor.isFinishing());
        assertEquals("Dora Hidden", ((EditText) editor.findViewById(R.id.contacts_details_edit_nickname_textview))
                .getText().toString());
    }
}
