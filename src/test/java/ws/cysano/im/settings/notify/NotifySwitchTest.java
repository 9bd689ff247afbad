package ws.cysano.im.settings.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.notification_set.NotifySwitchActivity;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.privatecall.R;

/**
 * Notifications: the switch screen of a private number's calls; the row the user picks is saved
 * for that number when the screen closes, and the do-not-disturb row leads to the notification
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifySwitchTest {

    @Before
    public void startedApp() throws Exception {
        SettingsTestSupport.freshSession(); // a new session; the launcher has run
    }

    private NotifySwitchActivity open(String phone) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, NotifySwitchActivity.class)
                .putExtra("enterType", 8).putExtra("phone_number", phone).putExtra("selection", 0);
        return Robolectric.buildActivity(NotifySwitchActivity.class, intent).setup().get();
    }

    /** A tap on a row of the screen (the rows are wired through the layout's onClick). */
    private static void tap(NotifySwitchActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void pickedRowIsSavedForTheNumberOnClose() {
        // The number's settings are stored (with their defaults) once its settings are first read.
        NotificationSettings settings = new NotificationSettings(RuntimeEnvironment.getApplication());
        assertEquals("0", settings.getPrivateNumberValue("+15550001", "cm:private_phone"));
        NotifySwitchActivity activity = open("+15550001");

        tap(activity, R.id.notification_switch_never_relativelayout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notification_switch_never_imageview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.notification_switch_wurao_imageview).getVisibility());
        tap(activity, R.id.notifications_switch_back_btn);

        assertTrue(activity.isFinishing());
        assertEquals("2", settings.getPrivateNumberValue("+15550001", "cm:private_phone"));
    }

    @Test
    public void doNotDisturbRowOpensNotificationSettings() {
        NotifySwitchActivity activity = open("+15550002");

        tap(activity, R.id.notification_switch_setwurao_relativelayout);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(false, next.getBooleanExtra("fromMore", true));
    }
}
