package ws.cysano.im.social;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.friends.FriendChangeName;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Friend details: the alias given on the rename screen, opened from a friend's details, is stored
 * with the friend and shown on the details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendDetailsJobTest {

    @Before
    public void freshSession() throws Exception {
        SocialTestSupport.signedInSession();
    }

    @Test
    public void renamedFriendKeepsAlias() throws Exception {
        Friend dave = new Friend(8000005L, 100005L, "13900000005", 0);
        dave.nickName = "Dave";
        dave.authorityId = AppDataManager.peekInstance().getCurrentUserId();
        AppDataManager.peekInstance().getFriends().saveFriend(dave, RuntimeEnvironment.getApplication());
        AppDataManager.peekInstance().getFriends().addToCache(dave);

        Intent open = new Intent().putExtra("friendUserId", 100005L);
        FriendDetailsActivity details = Robolectric.buildActivity(FriendDetailsActivity.class, open).setup().get();
        assertEquals("Dave", ((TextView) details.findViewById(R.id.friend_info_fullname_textview)).getText().toString());
        SocialTestSupport.pause();
        details.findViewById(R.id.friend_info_modify_alias_relativelayout).performClick();
        ShadowActivity.IntentForResult rename = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(FriendChangeName.class.getName(), rename.intent.getComponent().getClassName());

        FriendChangeName change = Robolectric.buildActivity(FriendChangeName.class, rename.intent).setup().get();
        ((EditText) change.findViewById(R.id.friend_change_name_edittext)).setText(" Davey ");
        SocialTestSupport.pause();
        change.findViewById(R.id.friend_change_name_search_btn).performClick();
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("Davey", FriendDao.getFriendByUserId(100005L, RuntimeEnvironment.getApplication()).reserveName);

        shadowOf(details).receiveResult(rename.intent, Activity.RESULT_OK, null);
        assertEquals("Davey", ((TextView) details.findViewById(R.id.friend_info_fullname_textview)).getText().toString());
    }
}
