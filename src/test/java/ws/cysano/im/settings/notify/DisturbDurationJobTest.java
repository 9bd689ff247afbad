package ws.cysano.im.settings.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.notification_set.DisturbDurationActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.others.MoreActivity;
import ws.cysano.privatecall.R;

/**
 * Notifications, do-not-disturb duration: from the settings tab the user opens notifications,
 * turns on the timed do-not-disturb and sets its hours; the window is saved when the screen
 * closes, shown on the notifications screen, and a friend's message inside it gives no alert.
 */
@RunWith(RobolectricTestRunner.class)
public class DisturbDurationJobTest {

    @Before
    public void startedApp() throws Exception {
        SettingsTestSupport.freshSession();
    }

    private static String hhmm(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    @Test
    public void durationIsSavedAndSilencesAlertsInsideIt() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent()).setup().get();
        NotificationsActivity notifications = SettingsTestSupport.follow(more,
                R.id.setting_notification_relativelayout, NotificationsActivity.class);
        SettingsTestSupport.tap(notifications, R.id.notifications_timer_wurao_checkbox);
        DisturbDurationActivity duration = SettingsTestSupport.follow(notifications,
                R.id.notifications_duration_wurao_relativelayout, DisturbDurationActivity.class);

        // A window from the start of this hour to the end of the next one.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        TimePicker picker = (TimePicker) duration.findViewById(R.id.wurao_duration_timeset);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(0);
        SettingsTestSupport.tap(duration, R.id.wurao_duration_to_textview);
        picker.setCurrentHour((hour + 1) % 24);
        picker.setCurrentMinute(59);
        SettingsTestSupport.tap(duration, R.id.wurao_duration_back_btn);

        assertTrue(duration.isFinishing());
        NotificationSettings settings = new NotificationSettings(RuntimeEnvironment.getApplication());
        assertEquals(hhmm(hour, 0), settings.getWuraoStartTime());
        assertEquals(hhmm((hour + 1) % 24, 59), settings.getWuraoEndTime());
        NotificationsActivity shown = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        assertEquals(hhmm(hour, 0) + " - " + hhmm((hour + 1) % 24, 59),
                ((TextView) shown.findViewById(R.id.notifications_duration_wurao_textview)).getText().toString());
        // type 2: a friend's message (no own setting for this friend, so the global switches rule)
        assertFalse(settings.needNotification("123", 2));
    }

    @Test
    public void alertsOutsideTheWindowStillSound() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        NotificationSettings settings = new NotificationSettings(RuntimeEnvironment.getApplication());
        settings.setWuraoNotification(1, true);
        settings.setWuraoTime(hhmm((hour + 2) % 24, 0), hhmm((hour + 3) % 24, 0));
        assertTrue(settings.needNotification("123", 2));
        // the manual switch silences everything and turns the timed one off
        settings.setWuraoNotification(0, true);
        assertFalse(settings.needNotification("123", 2));
    }
}
