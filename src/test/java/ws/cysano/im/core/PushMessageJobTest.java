package ws.cysano.im.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import ws.cysano.im.model.push.GCMIntentService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Push: a message pushed through GCM while the app is not connected becomes a notification
 * under the sender's id, its text taken from the push content; a pushed private-number call,
 * which names no sender, becomes the call notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageJobTest {

    @Test
    public void pushedMessageIsNotified() throws Exception {
        KexinApp.isStartupDone = true;
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("msgType", "1");
        push.putExtra("dingtoneId", "5005");
        push.putExtra("content", "see you at noon");
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            shown = Shadows.shadowOf(manager).getAllNotifications();
        }
        assertEquals(1, shown.size());
        assertEquals("see you at noon", Shadows.shadowOf(shown.get(0)).getContentText().toString());
        assertEquals(shown.get(0), Shadows.shadowOf(manager).getNotification(5005));
    }

    @Test
    public void pushedPrivateCallWithoutSenderIsNotified() throws Exception {
        KexinApp.isStartupDone = true;
        Context context = RuntimeEnvironment.getApplication();
        // a call to a private number names no sender
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("msgType", "252");
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && Shadows.shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Notification call = Shadows.shadowOf(manager).getNotification(200);
        assertNotNull(call);
        assertEquals(context.getString(R.string.Key_6207_cysano_private_call),
                Shadows.shadowOf(call).getContentText().toString());
    }
}
