package ws.cysano.im.calls;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.call.CallActivity;
import ws.cysano.im.ui.call.ChooseVoipDialFriendActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calling a friend: the friend picked on the dial list is called on the call screen, which puts
 * an unanswered call to that friend in the call log and marks the user as in a call.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallJobTest {

    @Before
    public void freshSession() throws Exception {
        CallsTestSupport.freshSession();
    }

    @Test
    public void friendChosenFromDialListIsCalled() {
        Friend friend = new Friend(3003L, 6006L, "13900000003", 0);
        friend.nickName = "Carol";
        friend.authorityId = AppDataManager.peekInstance().getCurrentUserId();
        AppDataManager.peekInstance().getFriends().saveFriend(friend, RuntimeEnvironment.getApplication());
        AppDataManager.peekInstance().getFriends().addToCache(friend);
        assertNotNull(AppDataManager.peekInstance().getFriends().getFriendById(3003L));

        ChooseVoipDialFriendActivity chooser = Robolectric.buildActivity(ChooseVoipDialFriendActivity.class, new Intent())
                .setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.friend_listView);
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        row.findViewById(R.id.friends_child_dial_relativelayout).performClick();
        Intent call = shadowOf(chooser).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(3003L, call.getLongExtra("friendKId", 0));

        Robolectric.buildActivity(CallActivity.class, call).setup();
        assertTrue(AppDataManager.peekInstance().getNetworkSettings().inCall);
        assertEquals(6006L, AppDataManager.peekInstance().getNetworkSettings().peerUserId);
        CallRecord record = CallLogDb.getLatestVoipCall(3003L, friend.authorityId, RuntimeEnvironment.getApplication());
        assertNotNull(record);
        assertEquals("Unanswered", record.durationText);
    }
}
