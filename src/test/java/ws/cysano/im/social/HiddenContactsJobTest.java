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

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.contacts.EditHiddenContactsActivity;
import ws.cysano.im.ui.contacts.EditHiddenContactsPopActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hidden contacts job: on the edit screen a hidden contact is checked and deleted, after the
 * delete menu screen and the confirmation; it is gone from the list and from the store.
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

        SocialTestSupport.waitFor(new Runnable() {
            public void run() {
                assertNull(AppDataManager.peekInstance().getGroups().getById(id));
            }
        });
        assertEquals(1, AppDataManager.peekInstance().getGroups().size());
        assertEquals("Carol Private", AppDataManager.peekInstance().getGroups().get(0).displayName);
    }
}
