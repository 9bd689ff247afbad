package ws.cysano.im.social;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.ui.friends.ManageNumberActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Blocking search: on the manage-number screen, hiding this account blocks others from finding it
 * on the server, and the choice is kept; showing it again lifts the block.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockSearchJobTest {
    private long me;

    @Before
    public void online() throws Exception {
        SocialTestSupport.signedInSession();
        me = SocialTestSupport.online();
    }

    private boolean searchable() throws Exception {
        Object account = SocialTestSupport.serverAccount(me);
        java.lang.reflect.Field searchable = account.getClass().getDeclaredField("searchable");
        searchable.setAccessible(true);
        return searchable.getBoolean(account);
    }

    private CMCheckBox hideBox() {
        ManageNumberActivity screen = Robolectric.buildActivity(ManageNumberActivity.class, new Intent()).setup().get();
        return (CMCheckBox) screen.findViewById(R.id.manage_phoneno_hide_number_button);
    }

    @Test
    public void hidingBlocksSearchUntilShownAgain() throws Exception {
        assertTrue(searchable());
        CMCheckBox hide = hideBox();
        assertFalse(hide.isChecked());
        hide.performClick();
        SocialTestSupport.settle();
        assertFalse(searchable());
        assertTrue(PreferenceKeys.getBooleanDefaultFalse("BlockSearchMe", RuntimeEnvironment.getApplication()));

        // the screen opened again shows the block, and lifts it
        hide = hideBox();
        assertTrue(hide.isChecked());
        hide.performClick();
        SocialTestSupport.settle();
        assertTrue(searchable());
        assertFalse(PreferenceKeys.getBooleanDefaultFalse("BlockSearchMe", RuntimeEnvironment.getApplication()));
    }
}
