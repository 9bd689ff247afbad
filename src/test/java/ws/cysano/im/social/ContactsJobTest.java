package ws.cysano.im.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ContactsActivity;
import ws.cysano.im.ui.contacts.ImportContactsActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts job: a contact entered on the add-contact screen is saved into the hidden contact
 * store and handed back to the contacts screen; a blank form saves nothing. A phone contact
 * long-clicked after a search on the hidden tab opens its menu under its own name.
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

    /** The phone's address book: one contact, Anna. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "photo_id", "display_name", "sort_key" });
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor.addRow(new Object[] { 1, 0, "Anna", "Anna" });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneContactLongClickedAfterHiddenSearchShowsItsMenu() throws Exception {
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        SocialTestSupport.addHiddenContact("Bob Private", "13800000001");
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, new Intent()).setup().get();
        final ListView list = (ListView) contacts.findViewById(R.id.contcats_listview);

        // a search on the hidden tab finds no one; the text stays as the phone tab opens
        ((EditText) contacts.findViewById(R.id.contacts_search_edittext)).setText("Ann");
        SocialTestSupport.waitFor(new Runnable() {
            public void run() {
                assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
            }
        });
        SocialTestSupport.pause();
        contacts.findViewById(R.id.contacts_visible).performClick();
        shadowOf(list).populateItems();
        SocialTestSupport.pause();
        list.getChildAt(0).performLongClick();

        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        assertEquals("Anna", shadowOf(menu).getTitle().toString());
    }

    @Test
    public void importScreenSearchBarTapKeepsScreenOpen() throws Exception {
        ImportContactsActivity activity = Robolectric.buildActivity(ImportContactsActivity.class,
                new Intent().putExtra("Contacts", false)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.contcats_listview);
        shadowOf(list).populateItems();
        // row 0 is the search bar
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(activity.isFinishing());
    }
}
