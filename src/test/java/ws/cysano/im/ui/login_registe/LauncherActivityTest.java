package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.privatecall.R;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * KexinApp comes up from the manifest; in a country that needs it (Germany here), with no
     * consent given yet, the launcher shows the consent dialog over its logo and routes nowhere.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void startShowsLogoAndConsentDialog() {
        assertSame(RuntimeEnvironment.getApplication(), KexinApp.getInstance());
        assertTrue(AppDataManager.isAppStarted);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();

        // The logo and the routing without consent: account.StartJobTest.
        assertNotNull(activity.findViewById(R.id.laucher_iv));
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        assertTrue(consent.isShowing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
