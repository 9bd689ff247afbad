package ws.cysano.im.account;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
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
        KexinApp.isStartupDone = true;
        DestroyAccountActivity activity = Robolectric.buildActivity(DestroyAccountActivity.class, new Intent()).setup().get();
        // Set by the app's network receiver while a network is up.
        AppDataManager.peekInstance().hasNetwork = true;

        // The destroy button reaches onClick through the layout's android:onClick, as in the app.
        View button = activity.findViewById(R.id.destroy_account_btn);
        if (button == null) {
            button = new View(activity);
            button.setId(R.id.destroy_account_btn);
        }
        activity.onClick(button);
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
