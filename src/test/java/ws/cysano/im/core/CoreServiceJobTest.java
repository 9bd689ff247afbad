package ws.cysano.im.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.MessageDispatcher;
import ws.cysano.im.ui.login_registe.LauncherActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Core service: the app's start (launcher, then the welcome screen) starts it; started as the
 * system starts it, it connects its message dispatcher, whose listener then takes the core's
 * incoming messages.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceJobTest {

    @Test
    public void serviceStartsAndListensForMessages() throws Exception {
        // the phone's storage card is in, with room on it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent welcome = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();

        // the start also registers for push (GCMIntentService)
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (start != null && !CMCoreService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(start);
        Robolectric.buildService(CMCoreService.class, start).create().startCommand(0, 1);

        for (int i = 0; i < 100 && MessageDispatcher.messageListener == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(MessageDispatcher.messageListener);
    }
}
