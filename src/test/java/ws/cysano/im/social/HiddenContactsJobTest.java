package ws.cysano.im.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.EditHiddenContactsActivity;
import ws.cysano.im.ui.contacts.EditHiddenContactsPopActivity;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hidden contacts job: on the edit screen a hidden contact is checked and deleted, after the
 * delete menu screen and the confirmation; it is gone from the list and from the store. A hidden
 * contact added from the friends tab opens from its row there, also after the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenContactsJobTest {

    @Before
    public void freshSession() throws Exception {
        SocialTestSupport.freshSession();
    }

    @Test
    public void deleteCheckedHiddenContact() throws Exception {
        final long id = SocialTestSupport.addHiddenContact("Bob Private", "13800000001");
        SocialTestSupport.addHiddenContact("Carol Private", "13800000002");
        assertEquals(2, AppDataManager.peekInstance().getGroups().size());

        final EditHiddenContactsActivity activity = Robolectric.buildActivity(EditHiddenContactsActivity.class, new Intent()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.contcats_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(activity.findViewById(R.id.delete_btn).isEnabled());

        // Rows are sorted by name: Bob first.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertTrue(activity.findViewById(R.id.delete_btn).isEnabled());

        SocialTestSupport.pause();
        activity.findViewById(R.id.delete_btn).performClick();
        Intent menu = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditHiddenContactsPopActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(2, menu.getIntExtra("type", 0));

        // The delete menu offers delete and cancel; its first item answers OK.
        EditHiddenContactsPopActivity pop = Robolectric.buildActivity(EditHiddenContactsPopActivity.class, menu).setup().get();
        Dialog menuDialog = ShadowDialog.getLatestDialog();
        ListView items = (ListView) menuDialog.findViewById(R.id.lv_dialog);
        assertEquals(2, items.getAdapter().getCount());
        shadowOf(items).performItemClick(0);
        assertTrue(pop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pop).getResultCode());
        shadowOf(activity).receiveResult(menu, shadowOf(pop).getResultCode(), shadowOf(pop).getResultIntent());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        SocialTestSupport.pause();
        confirm.findViewById(R.id.kexin_dialog_positive_button).performClick();

        // The delete runs on a worker thread: once it has taken Bob out of the store, and before its
        // result reaches the main thread, the list view's rows are still the ones it was told of.
        for (int i = 0; i < 50 && HiddenContactDao2.countHiddenContacts(activity) > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, HiddenContactDao2.countHiddenContacts(activity));
        assertEquals(list.getCount(), list.getAdapter().getCount());

        SocialTestSupport.waitFor(new Runnable() {
            public void run() {
                assertNull(AppDataManager.peekInstance().getGroups().getById(id));
            }
        });
        assertEquals(1, AppDataManager.peekInstance().getGroups().size());
        assertEquals("Carol Private", AppDataManager.peekInstance().getGroups().get(0).displayName);
        // when the delete is done the list shows Carol alone
        SocialTestSupport.waitFor(new Runnable() {
            public void run() {
                assertEquals(1, list.getAdapter().getCount());
            }
        });
    }

    @Test
    public void hiddenContactOpensFromFriendsTab() throws Exception {
        MainActivity main = SocialTestSupport.openFriendsTab();
        ListView friends = SocialTestSupport.friendsList(main);
        // the last row adds a contact
        shadowOf(friends).performItemClick(friends.getAdapter().getCount() - 1);
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        final AddContactsActivity form = Robolectric.buildActivity(AddContactsActivity.class, add).setup().get();
        ((android.widget.EditText) form.findViewById(R.id.add_contact_fullname_textview)).setText("Dora Hidden");
        ((android.widget.EditText) form.findViewById(R.id.add_contact_item_nickname_edittext)).setText("Dee");
        SocialTestSupport.pause();
        form.findViewById(R.id.add_contact_save_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_single_positive_button).performClick();
        SocialTestSupport.waitFor(new Runnable() {
            public void run() {
                assertTrue(form.isFinishing());
            }
        });
        shadowOf(main).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("Dora Hidden", ((android.widget.TextView) openLastHiddenContact(main)
                .findViewById(R.id.friends_child_item_name_textview)).getText().toString());

        // the app starts again: the contact comes from the store
        SocialTestSupport.freshSession();
        openLastHiddenContact(SocialTestSupport.openFriendsTab());
    }

    /** Taps the hidden contact row (just above the add row) and opens the screen it starts. */
    private PrivateContactDetailActivity openLastHiddenContact(MainActivity main) {
        ListView friends = SocialTestSupport.friendsList(main);
        shadowOf(friends).populateItems();
        shadowOf(friends).performItemClick(friends.getAdapter().getCount() - 2);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PrivateContactDetailActivity.class.getName(), open.getComponent().getClassName());
        PrivateContactDetailActivity details = Robolectric.buildActivity(PrivateContactDetailActivity.class, open).setup().get();
        assertFalse(details.isFinishing());
        return details;
    }
}
