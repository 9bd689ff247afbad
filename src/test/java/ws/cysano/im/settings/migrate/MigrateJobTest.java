package ws.cysano.im.settings.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.ChangeLogoSetActivity;
import ws.cysano.im.ui.others.MigrateFirstStepActivity;
import ws.cysano.im.ui.others.MigrateSecondStepActivity;
import ws.cysano.im.ui.others.MigrateThirdStepActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.privatecall.R;

/**
 * Move to the news edition: from appearance the user starts the move; once the other app is
 * installed the second step signs out and the third copies the settings, databases and files to
 * the shared folder the other app reads, and offers to open it.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrateJobTest {
    private Context context;

    @Before
    public void signedIn() throws Exception {
        SettingsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
        context = RuntimeEnvironment.getApplication();
        PremiumFeatures.setFeaturePurchased(true, context, "premiunFeatursPurchase");
    }

    private MigrateFirstStepActivity openFirstStep() throws Exception {
        AppearanceActivity appearance = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        ChangeLogoSetActivity logo = SettingsTestSupport.follow(appearance,
                R.id.appear_changeLogo_relativelayout, ChangeLogoSetActivity.class);
        return SettingsTestSupport.follow(logo, R.id.change_logo_go_ahead_button, MigrateFirstStepActivity.class);
    }

    @Test
    public void dataIsCopiedForTheOtherAppAfterSigningOut() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "ws.cysano.cmn";
        shadowOf(context.getPackageManager()).installPackage(other);
        MigrateFirstStepActivity first = openFirstStep();
        MigrateSecondStepActivity second = SettingsTestSupport.follow(first,
                R.id.migrate_first_step_has_download_button, MigrateSecondStepActivity.class);
        MigrateThirdStepActivity third = SettingsTestSupport.follow(second,
                R.id.migrate_second_step_migrate_button, MigrateThirdStepActivity.class);

        assertEquals(0, AppDataManager.peekInstance().getCurrentUserId());
        TextView progress = (TextView) third.findViewById(R.id.migrate_third_step_progress_textview);
        String done = context.getString(R.string.migrate_third_step_progress_done);
        for (int i = 0; i < 100 && !done.contentEquals(progress.getText()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(done, progress.getText().toString());
        assertEquals(View.VISIBLE, third.findViewById(R.id.migrate_third_step_enter_invisible_button).getVisibility());
        String[] databases = new File(StoragePaths.migrateDir, "databases").list();
        assertTrue(databases != null && databases.length > 0);
    }

    @Test
    public void withoutTheOtherAppTheMoveStopsAtTheFirstStep() throws Exception {
        MigrateFirstStepActivity first = openFirstStep();

        SettingsTestSupport.tap(first, R.id.migrate_first_step_has_download_button);

        assertNull(shadowOf(first).getNextStartedActivity());
        assertEquals(context.getString(R.string.please_download_cmn), ShadowToast.getTextOfLatestToast());
    }
}
