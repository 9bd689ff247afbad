package ws.cysano.im.settings.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;
import ws.cysano.im.ui.notification_set.MsgNotificationsRingtonActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.notification_set.NotificationsRingtonActivity;
import ws.cysano.im.ui.notification_set.NotifyContentSetActivity;
import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.privatecall.R;

/**
 * Notifications, per friend: from the notification settings the user opens the personal
 * settings, picks a friend and sets the text shown for the friend's messages, or the sounds of
 * their messages and calls; each
 * is kept with the friend. Without premium the friend's rows lead to the premium guide instead.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendNotifyJobTest {
    private Context context;

    @Before
    public void friendStored() throws Exception {
        SettingsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
        context = RuntimeEnvironment.getApplication();
        Friend friend = new Friend(8000002L, 100002L, "1390000100002", 0);
        friend.nickName = "Carol";
        AppDataManager.peekInstance().getFriends().saveFriend(friend, context);
        AppDataManager.peekInstance().getFriends().addToCache(friend);
    }

    private FriendNotifyActivity openFriend() throws Exception {
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        NotifyPersonalizeActivity personalize = SettingsTestSupport.follow(notifications,
                R.id.notifications_personlize_relativelayout, NotifyPersonalizeActivity.class);
        ListView friends = (ListView) personalize.findViewById(R.id.notify_personalize_friend_listView);
        assertEquals(1, friends.getAdapter().getCount());
        friends.performItemClick(null, 0, 0);
        Intent intent = shadowOf(personalize).getNextStartedActivity();
        assertEquals(FriendNotifyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FriendNotifyActivity.class, intent).setup().get();
    }

    @Test
    public void messageTextIsKeptWithTheFriend() throws Exception {
        PremiumFeatures.setFeaturePurchased(true, context, "premiunFeatursPurchase");
        FriendNotifyActivity friend = openFriend();

        NotifyContentSetActivity content = SettingsTestSupport.follow(friend,
                R.id.notifications_friend_msgcontent_relativelayout, NotifyContentSetActivity.class);
        SettingsTestSupport.tap(content, R.id.notification_content_custom_relativelayout);
        ((EditText) content.findViewById(R.id.notification_content_custom_edittext)).setText("You have mail");
        SettingsTestSupport.tap(content, R.id.notifications_content_back_btn);

        assertTrue(content.isFinishing());
        Friend stored = FriendDao.getFriendByKId(8000002L, context);
        assertEquals("You have mail", stored.msgAlert);
        assertEquals(1, stored.msgChoice);
    }

    @Test
    public void soundsAreKeptWithTheFriend() throws Exception {
        PremiumFeatures.setFeaturePurchased(true, context, "premiunFeatursPurchase");
        FriendNotifyActivity friend = openFriend();

        MsgNotificationsRingtonActivity sounds = SettingsTestSupport.follow(friend,
                R.id.notifications_friend_msgsound_relativelayout, MsgNotificationsRingtonActivity.class);
        ListView list = (ListView) sounds.findViewById(R.id.notification_rington_listview);
        list.performItemClick(null, 3, 3);
        SettingsTestSupport.tap(sounds, R.id.notification_rington_top_back_button);

        NotificationsRingtonActivity rings = SettingsTestSupport.follow(friend,
                R.id.notifications_friend_incomering_relativelayout, NotificationsRingtonActivity.class);
        ((ListView) rings.findViewById(R.id.notification_rington_listview)).performItemClick(null, 4, 4);

        assertEquals(3, FriendDao.getFriendByKId(8000002L, context).msgRingOn);
        assertEquals("brisk", FriendDao.getFriendByKId(8000002L, context).incomeRing);
        FriendNotifyActivity again = Robolectric.buildActivity(FriendNotifyActivity.class,
                new Intent().putExtra("KID", 8000002L)).setup().get();
        assertEquals(context.getResources().getStringArray(R.array.msg_rington_array)[3],
                ((TextView) again.findViewById(R.id.notifications_friend_msgsound_set_textview)).getText().toString());
        assertEquals(context.getResources().getStringArray(R.array.notification_rington_items)[4],
                ((TextView) again.findViewById(R.id.notifications_friend_incomering_set_textview)).getText().toString());
    }

    @Test
    public void withoutPremiumTheRowsLeadToThePremiumGuide() throws Exception {
        FriendNotifyActivity friend = openFriend();

        SettingsTestSupport.tap(friend, R.id.notifications_friend_msgcontent_relativelayout);

        Intent next = shadowOf(friend).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(next.getComponent().getClassName(),
                !NotifyContentSetActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(0, FriendDao.getFriendByKId(8000002L, context).msgChoice);
    }
}
