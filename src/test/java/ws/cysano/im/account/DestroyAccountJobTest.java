package ws.cysano.im.account;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.my_account.DestroyAccountActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Destroy-the-account job: the destroy button hands the work to the core service, asking it to
 * destroy (service_access 2).
 */
@RunWith(RobolectricTestRunner.class)
public class DestroyAccountJobTest {

    @Test
    public void destroyButtonStartsTheServiceWork() {
        // The app's start on a device with its storage mounted: the welcome screen listens for
        // network changes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup();
        ShadowLooper.idleMainLooper();
        // The device's network comes up.
        AccountTestSupport.network(true);

        DestroyAccountActivity activity = Robolectric.buildActivity(DestroyAccountActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.destroy_account_btn).performClick();
        ShadowLooper.idleMainLooper();

        // Other services (push) may have been started by the app's own start before.
        Intent destroy = null;
        for (Intent service = Shadows.shadowOf(activity).getNextStartedService(); service != null;
                service = Shadows.shadowOf(activity).getNextStartedService()) {
            if (CMCoreService.class.getName().equals(service.getComponent().getClassName())) {
                destroy = service;
            }
        }
        assertNotNull(destroy);
        assertEquals(2, destroy.getIntExtra("service_access", -1));
    }
}
