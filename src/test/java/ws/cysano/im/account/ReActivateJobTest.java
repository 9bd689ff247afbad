package ws.cysano.im.account;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.login_registe.AppDefenderActivity;
import ws.cysano.im.ui.login_registe.ReActivateActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-up job, reactivating a deactivated account on this device: a wrong app password is warned
 * about; the right one registers the device again, takes the code the server answers with and
 * opens the main screen with the new ids; from then on the defender screen restarts the core
 * service. With the server out of reach, the wait under the loading dialog ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ReActivateJobTest {

    @Test
    public void wrongPasswordWarnedThenDeviceActivatedAgain() throws InterruptedException {
        AccountTestSupport.signedInAccount("2468");
        AccountTestSupport.connect();
        // The profile of the deactivated account, as sign-up stored it.
        UserProfile old = AppDataManager.peekInstance().getUserSettings();
        old.userId = 7L;
        old.kexinId = 70L;
        old.saveIfAbsent(RuntimeEnvironment.getApplication());
        Intent intent = new Intent().putExtra("activate", true).putExtra("myUserId", 7L);
        ReActivateActivity activity = Robolectric.buildActivity(ReActivateActivity.class, intent).setup().get();
        EditText password = (EditText) activity.findViewById(R.id.reactive_password_editview);

        password.setText("1357");
        activity.findViewById(R.id.reactive_btn).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.signin_activity_warning),
                ((TextView) warning.findViewById(R.id.kexin_dialog_title)).getText().toString());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        // The button ignores presses within 3 s of the last one.
        Thread.sleep(3100);
        password.setText("2468");
        activity.findViewById(R.id.reactive_btn).performClick();
        AccountTestSupport.settle();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        long userId = ShadowJucoreAdpApi.selfUserId();
        assertTrue(userId > 0);
        // The stored profile moved to the new ids.
        UserProfile stored = AppDataManager.peekInstance().getUserSettings(true);
        assertEquals(userId, stored.userId);
        assertEquals(ShadowJucoreAdpApi.publicIdOf(userId), stored.kexinId);

        // Once logged in, the defender screen (started by the system's defender) keeps the core
        // service running.
        AccountTestSupport.settle();
        AppDefenderActivity defender = Robolectric.buildActivity(AppDefenderActivity.class, new Intent()).create().get();
        assertTrue(defender.isFinishing());
        // Other services (push) were started by the sign-in before.
        Intent service = Shadows.shadowOf(defender).getNextStartedService();
        while (service != null && !CMCoreService.class.getName().equals(service.getComponent().getClassName())) {
            service = Shadows.shadowOf(defender).getNextStartedService();
        }
        assertNotNull(service);
        assertEquals("startOnDefender", service.getStringExtra("startReason"));
    }

    /** Not connected yet and the server the ping names cannot be reached: the wait ends. */
    @Test
    public void serverNotReachedClosesTheLoadingDialog() throws Exception {
        AccountTestSupport.newPhone();
        AccountTestSupport.signedInAccount("2468");
        AccountTestSupport.coreUp();
        System.setProperty("cysano.core.host", "");
        try {
            Intent intent = new Intent().putExtra("activate", true);
            ReActivateActivity activity = Robolectric.buildActivity(ReActivateActivity.class, intent).setup().get();
            ((EditText) activity.findViewById(R.id.reactive_password_editview)).setText("2468");
            // The button ignores presses within 3 s of the last one.
            Thread.sleep(3100);
            activity.findViewById(R.id.reactive_btn).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            // the ping runs on a worker thread
            for (int i = 0; i < 50 && loading.isShowing(); i++) {
                Thread.sleep(20);
                AccountTestSupport.settle();
            }
            assertFalse(loading.isShowing());
        } finally {
            System.clearProperty("cysano.core.host");
        }
    }
}
