package ws.cysano.im.chat;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import ws.cysano.im.database3.SecretaryDao;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryMessage;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.chat.secretary.SecretaryStartActivity;
import ws.cysano.im.ui.chat.secretary.ServerSecretaryActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Secretary: notices the app schedules reach the secretary list when their alarm fires, and the
 * list's top-right control turns the secretary switch off and on, each time noting it in the list;
 * the secretary's row on the chats tab opens the list.
 * In the background a notice is also notified, and its tap opens the app through
 * SecretaryStartActivity; a server notice opens ServerSecretaryActivity.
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
    public void secretaryRowOnTheChatsTabOpensTheList() throws Exception {
        // a friend's text and a secretary notice, each a row on the chats tab
        long me = ChatTestSupport.online();
        long carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        new ws.cysano.im.model.crypto2.CryptoKeyManager().ensureRsaKeyPair(1024, context);
        ChatTestSupport.startCoreService(String.valueOf(carol));
        ChatTestSupport.sendTextToMe(carol, me, "Lunch today?", 9401);
        SecretaryNotifier.sendPremiumNotice(context);
        fireAlarm();

        Intent opened = ChatTestSupport.tapChatsRow(ChatTestSupport.chatsTab(),
                item -> item.group != null && item.group.id == -1);
        assertEquals(SecretaryListViewActivity.class.getName(), opened.getComponent().getClassName());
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

    /** The process and the task on top, as the system reports them. */
    private void device(int importance, ComponentName top) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** The next screen of the given class the app started (from its application context), or null. */
    private Intent started(Class<?> screen) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void tappedNotificationOpensTheMainScreen() throws Exception {
        // the app started from its welcome screen, then signed in
        ChatTestSupport.storageCardIn();
        Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup();
        ChatTestSupport.online();
        // the user leaves the secretary list for the home screen: the app goes to the background
        org.robolectric.android.controller.ActivityController<SecretaryListViewActivity> list =
                Robolectric.buildActivity(SecretaryListViewActivity.class, new Intent()).setup();
        device(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND, new ComponentName("com.android.launcher", "Launcher"));
        list.pause().stop();
        SecretaryNotifier.sendPremiumNotice(context);
        // leaving the app checked for root (su): 117 where it runs, else 115
        int type = fireAlarm();
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(type);
        assertEquals(context.getString(type == 117 ? R.string.secretary_msg13_applock_root_push
                : R.string.secretary_msg13_applock_unroot_push), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        SecretaryStartActivity start = Robolectric.buildActivity(SecretaryStartActivity.class, tapped).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void serverNoticeShowsAndOpensItsLink() throws Exception {
        long me = ChatTestSupport.online();
        device(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, new ComponentName(context, MainActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowJucoreAdpApi.sendNotice(me, 1, "Guard your apps with <inapplink>App lock</inapplink> today", "{\"link\":\"23\"}");
        ChatTestSupport.settle();

        ServerSecretaryActivity notice = Robolectric.buildActivity(ServerSecretaryActivity.class,
                started(ServerSecretaryActivity.class)).setup().get();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Guard your apps with App lock today",
                ((TextView) dialog.findViewById(R.id.server_push_textview)).getText().toString());
        dialog.findViewById(R.id.server_push_btn).performClick();
        assertEquals(AppLockManagerActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notice.isFinishing());
    }

    @Test
    public void serverNoticeDoesNotOpenWhileTheAppIsNotInFront() throws Exception {
        long me = ChatTestSupport.online();
        device(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND, new ComponentName("com.android.launcher", "Launcher"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowJucoreAdpApi.sendNotice(me, 2, "", "{\"loc-key\":\"p2\",\"link\":\"21\"}");
        ChatTestSupport.settle();
        assertNull(started(ServerSecretaryActivity.class));
    }
}
