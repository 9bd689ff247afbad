package ws.cysano.im.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts job: a contact entered on the add-contact screen is saved into the hidden contact
 * store and handed back to the contacts screen; a blank form saves nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    @Before
    public void freshSession() throws Exception {
        SocialTestSupport.freshSession();
    }

    @Test
    public void addContactSavesHiddenContact() throws Exception {
        final AddContactsActivity activity = Robolectric.buildActivity(AddContactsActivity.class, new Intent()).setup().get();
        ((EditText) activity.findViewById(R.id.add_contact_fullname_textview)).setText("Alice Hidden");
        SocialTestSupport.pause();
        activity.findViewById(R.id.add_contact_save_button).performClick();

        // The first hidden contact is confirmed in a warning first.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertEquals(0, AppDataManager.peekInstance().getGroups().size());
        warning.findViewById(R.id.kexin_dialog_single_positive_button).performClick();

        SocialTestSupport.waitFor(new Runnable() {
            public void run() {
                assertTrue(activity.isFinishing());
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        long id = shadowOf(activity).getResultIntent().getLongExtra("contactId", 0);
        assertTrue(id > 0);
        Contact stored = AppDataManager.peekInstance().getGroups().getById(id);
        assertNotNull(stored);
        assertEquals("Alice Hidden", stored.displayName);
        assertTrue(stored.isLocal);
    }

    @Test
    public void blankFormSavesNothing() throws Exception {
        AddContactsActivity activity = Robolectric.buildActivity(AddContactsActivity.class, new Intent()).setup().get();
        SocialTestSupport.pause();
        activity.findViewById(R.id.add_contact_save_button).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(0, AppDataManager.peekInstance().getGroups().size());
    }
}
