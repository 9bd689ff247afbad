package ws.cysano.im.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.cmn.rss2.MigrationState;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.login_registe.LauncherActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Start job: the app starts from the launcher, shows its logo sized from the screen and, once
 * consent is given, with no account on the device routes to the welcome screen. Opened by the
 * other edition after its move, it takes over the files left in the migrate folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void launcherShowsLogoThenRoutesToWelcomeWithoutAccount() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();

        ImageView logo = (ImageView) launcher.findViewById(R.id.laucher_iv);
        assertNotNull(logo);
        DisplayMetrics dm = launcher.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels / 3, logo.getLayoutParams().width);
        assertEquals(dm.widthPixels / 3, logo.getLayoutParams().height);

        // Where consent is asked for, agreeing goes on with the start.
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            consent.findViewById(R.id.gdpr_agree_btn).performClick();
        }

        // Routing is posted 100 ms after the layout.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        // The welcome screen takes the confirmed-address reply from the app alone.
        Robolectric.buildActivity(WelcomeActivity.class, next).setup();
        assertTrue(AccountTestSupport.receiverNotExported(WelcomeActivity.class,
                "ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL"));
    }

    /**
     * With the companion CMN app also on the device, the start asks it for its account; when
     * that screen closes without an answer (the user backs out), the start goes on to the welcome
     * screen.
     */
    @Test
    public void companionQueryClosedWithoutAnswerRoutesToWelcome() {
        PackageInfo cmn = new PackageInfo();
        cmn.packageName = "ws.cysano.cmn";
        cmn.applicationInfo = new ApplicationInfo();
        cmn.applicationInfo.packageName = cmn.packageName;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cmn);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            consent.findViewById(R.id.gdpr_agree_btn).performClick();
        }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent query = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull(query);
        assertEquals("ws.cysano.cmn", query.getComponent().getPackageName());

        Shadows.shadowOf(launcher).receiveResult(query, Activity.RESULT_CANCELED, null);
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A push notification or a dialled code opens the app through AdActivity, which goes on to the welcome screen. */
    @Test
    public void adEntryRoutesToWelcome() {
        Activity ad = Robolectric.buildActivity(AdActivity.class, new Intent()).setup().get();
        ImageView logo = (ImageView) ad.findViewById(R.id.laucher_iv);
        assertEquals(ad.getResources().getDisplayMetrics().widthPixels / 3, logo.getLayoutParams().width);

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = Shadows.shadowOf(ad).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ad.isFinishing());
    }

    /**
     * After its move the other edition opens this app through AdActivity; the files it left in
     * the shared migrate folder are taken over.
     */
    @Test
    public void adEntryFromTheOtherEditionTakesOverItsFiles() throws Exception {
        File left = new File(StoragePaths.migrateDir, "files" + File.separator + "moved.txt");
        left.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(left);
        out.write("moved".getBytes("UTF-8"));
        out.close();

        Intent open = new Intent().putExtra(PreferenceKeys.dataMigrateCallerKey, "ws.cysano.cmn");
        Activity ad = Robolectric.buildActivity(AdActivity.class, open).setup().get();
        File taken = new File(ad.getFilesDir(), "moved.txt");
        for (int i = 0; i < 100 && !taken.exists(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(taken.exists());
    }

    /**
     * Opened after an unfinished import of the other edition's data, the welcome screen only
     * warns; its button leaves the app, closing its screens.
     */
    @Test
    public void unfinishedImportWarningLeavesTheApp() {
        Intent open = new Intent().putExtra(MigrationState.message, 5);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, open).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_single_positive_button).performClick();
        assertTrue(welcome.isFinishing());
    }
}
