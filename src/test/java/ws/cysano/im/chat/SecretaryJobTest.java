package ws.cysano.im.chat;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;

import ws.cysano.im.database3.SecretaryDao;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryMessage;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Secretary: notices the app schedules reach the secretary list when their alarm fires, and the
 * list's top-right control turns the secretary switch off and on, each time noting it in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class SecretaryJobTest {
    private Context context;

    @Before
    public void session() throws Exception {
        ChatTestSupport.freshSession();
        context = RuntimeEnvironment.getApplication();
        // the account has logged in once, which marks the app active (secretary notices wait for it)
        ws.cysano.im.util.AppLaunchUtil.markGaActive(context);
    }

    /** Fires the scheduled secretary alarm as the system would: its broadcast to SecretaryReceiver. */
    private int fireAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if ("ACTION_SECRETARY".equals(fired.getAction())) {
                alarms.cancel(alarm.operation);
                context.sendBroadcast(fired);
                ChatTestSupport.settle();
                return fired.getIntExtra("type", 0);
            }
        }
        throw new AssertionError("no secretary alarm scheduled");
    }

    @Test
    public void premiumNoticeArrivesInTheList() throws Exception {
        SecretaryNotifier.sendPremiumNotice(context);
        // not rooted: the app lock notice for a device without root
        assertEquals(115, fireAlarm());
        ArrayList<SecretaryMessage> stored = SecretaryDao.listSecretary(context);
        assertEquals(1, stored.size());
        assertEquals(context.getString(R.string.secretary_msg12_applock_unroot), stored.get(0).content);

        SecretaryListViewActivity list = Robolectric.buildActivity(SecretaryListViewActivity.class, new Intent())
                .setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.chat_secretary_list_view)).getAdapter().getCount());
    }

    @Test
    public void couponNoticeNamesThePlan() throws Exception {
        SecretaryNotifier.sendCouponNotice(context, "Six months plan");
        assertEquals(130, fireAlarm());
        ArrayList<SecretaryMessage> stored = SecretaryDao.listSecretary(context);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).content.contains("Six months plan"));
    }

    @Test
    public void topRightControlTogglesTheSwitch() throws Exception {
        assertTrue(SecretaryNotifier.isSecretarySwitchOn(context));
        SecretaryListViewActivity list = Robolectric.buildActivity(SecretaryListViewActivity.class, new Intent())
                .setup().get();
        list.findViewById(R.id.chat_secretary_top_right_btn_relativelayout).performClick();
        ChatTestSupport.settle();
        assertFalse(SecretaryNotifier.isSecretarySwitchOn(context));
        list.findViewById(R.id.chat_secretary_top_right_btn_relativelayout).performClick();
        ChatTestSupport.settle();
        assertTrue(SecretaryNotifier.isSecretarySwitchOn(context));
        // one tip for "off", one for "on"
        assertEquals(2, SecretaryDao.listSecretary(context).size());
        assertEquals(2, ((ListView) list.findViewById(R.id.chat_secretary_list_view)).getAdapter().getCount());
    }
}
