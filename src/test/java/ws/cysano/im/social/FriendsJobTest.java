package ws.cysano.im.social;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.friends.SearchFriendActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Friends job: searching by id refuses a too short id and one's own id.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobTest {

    @Before
    public void freshSession() throws Exception {
        SocialTestSupport.freshSession();
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((android.widget.TextView) dialog.findViewById(R.id.kexin_dialog_message_text)).getText().toString();
    }

    @Test
    public void searchByIdRefusesShortAndOwnId() throws Exception {
        AppDataManager.peekInstance().getOrCreateUserSettings().kexinId = 1234567L;
        SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class, new Intent()).setup().get();
        EditText id = (EditText) search.findViewById(R.id.new_search_firend_edittext);

        id.setText("12345");
        SocialTestSupport.pause();
        search.findViewById(R.id.iv_new_search_firend_search).performClick();
        assertEquals(search.getString(R.string.Key_6117_invalid_id), dialogMessage());

        id.setText("1234567");
        SocialTestSupport.pause();
        search.findViewById(R.id.iv_new_search_firend_search).performClick();
        assertEquals(search.getString(R.string.find_friends_cannot_invite_self), dialogMessage());
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
