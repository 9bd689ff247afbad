package ws.cysano.im.social;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.ui.contacts.ContactNavigationActivity;
import ws.cysano.im.ui.contacts.ContactsActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts tips: the first time the contacts screen opens, its tips follow in four pages; the
 * close button of a page closes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTipsJobTest {

    @Test
    public void tipsShowFirstAndCloseByTheirButton() throws Exception {
        SocialTestSupport.freshSession();
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        Intent tips = shadowOf(contacts).getNextStartedActivity();
        assertNotNull(tips);
        assertEquals(ContactNavigationActivity.class.getName(), tips.getComponent().getClassName());

        ContactNavigationActivity navigation = Robolectric.buildActivity(ContactNavigationActivity.class, tips)
                .setup().get();
        ViewGroup pages = (ViewGroup) navigation.findViewById(R.id.navigation_pager_layout);
        assertEquals(4, pages.getChildCount());
        pages.getChildAt(0).findViewById(R.id.navigation_del_btn).performClick();
        assertTrue(navigation.isFinishing());
    }
}
