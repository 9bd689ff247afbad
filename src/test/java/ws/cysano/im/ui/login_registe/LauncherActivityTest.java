package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.privatecall.R;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * KexinApp comes up from the manifest; the launcher shows its logo sized from the screen and,
     * in a country that needs it (Germany here) with no consent given yet, the consent dialog.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void startShowsLogoAndConsentDialog() {
        assertSame(RuntimeEnvironment.getApplication(), KexinApp.getInstance());
        assertTrue(AppDataManager.isAppStarted);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();

        ImageView logo = (ImageView) activity.findViewById(R.id.laucher_iv);
        assertNotNull(logo);
        int side = activity.getResources().getDisplayMetrics().widthPixels / 3;
        assertEquals(side, logo.getLayoutParams().width);
        assertEquals(side, logo.getLayoutParams().height);

        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        assertTrue(consent.isShowing());
    }
}
