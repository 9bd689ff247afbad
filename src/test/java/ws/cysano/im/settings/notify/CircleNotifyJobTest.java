package ws.cysano.im.settings.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.notification_set.CircleNotifyActivity;
import ws.cysano.im.ui.notification_set.NotifySwitchActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.privatecall.R;

/**
 * Notifications, per group: in a group's notification settings the user sets its messages to
 * "never"; the choice is kept with the group and its messages give no alert from then on.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleNotifyJobTest {
    private Context context;
    private long circleId;

    @Before
    public void groupStored() throws Exception {
        SettingsTestSupport.freshSession();
        int user = SettingsTestSupport.signUp("1357");
        context = RuntimeEnvironment.getApplication();
        // stored as the group list stores a group: the row, then the server's group id
        Circle family = new Circle();
        family.rowId = CircleDao.insertCircle("Family", user, context);
        family.circleId = 5001L;
        family.circleName = "Family";
        family.sortType = user;
        CircleDao.updateCircle(family, context);
        circleId = family.circleId;
        PremiumFeatures.setFeaturePurchased(true, context, "premiunFeatursPurchase");
    }

    @Test
    public void neverSilencesTheGroup() throws Exception {
        NotificationSettings settings = new NotificationSettings(context);
        assertTrue(settings.needNotification(String.valueOf(circleId), 4));
        CircleNotifyActivity group = Robolectric.buildActivity(CircleNotifyActivity.class,
                new Intent().putExtra("CID", circleId)).setup().get();

        NotifySwitchActivity messages = SettingsTestSupport.follow(group,
                R.id.notifications_circle_message_relativelayout, NotifySwitchActivity.class);
        SettingsTestSupport.tap(messages, R.id.notification_switch_never_relativelayout);
        SettingsTestSupport.tap(messages, R.id.notifications_switch_back_btn);

        assertEquals(2, CircleDao.getCircle(circleId, context).msgNotifyOn);
        assertFalse(settings.needNotification(String.valueOf(circleId), 4));
    }
}
