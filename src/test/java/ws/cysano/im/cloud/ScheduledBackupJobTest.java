package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.backup.CloudAutoBackupUtil;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.cloud.CloudBackupSettingActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.privatecall.R;

/**
 * Backup on schedule: a new account links its e-mail, which opens its cloud space; with auto
 * backup turned on in the cloud settings, signing in starts a backup in the core service; a second
 * sign-in within a day does not start another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScheduledBackupJobTest {

    /** The next start of the core service for an automatic backup, null if none was asked for. */
    private static Intent nextAutoBackup() {
        for (Intent i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
                i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            if ("startAutoBackup".equals(i.getStringExtra("startReason"))) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void signInStartsTheDailyBackup() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudTestSupport.deviceReady();
        // a new account from the app's start, on the premium plan
        AccountTestSupport.signUp("2468");
        long me = ShadowJucoreAdpApi.selfUserId();
        ShadowJucoreAdpApi.grantCloudPackage(me, "PREMIUM_VAULT", System.currentTimeMillis() / 1000 + 86400L * 30);
        // its e-mail linked while the main screen shows its "more" tab
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ((GridView) main.findViewById(R.id.main_gridview)).performItemClick(null, 4, 4);
        CloudTestSupport.settle();
        AccountTestSupport.linkEmail("me@example.com");

        Intent open = new Intent(ctx, CloudBackupSettingActivity.class).putExtra("productId", "CM_AND_IAP_PREMIUM_VAULT");
        CloudBackupSettingActivity settings = Robolectric.buildActivity(CloudBackupSettingActivity.class, open).setup().get();
        settings.findViewById(R.id.cloud_settings_auto_backup_checkbox_checkbox).performClick();
        assertTrue(SettingDao.getBooleanSetting(PreferenceKeys.autoBackupCheckboxStateKey, ctx));

        final CMCoreService core = CloudTestSupport.startCoreService();
        // signed in again
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent()).setup().get();
        ((EditText) signIn.findViewById(R.id.lockout_password_editview)).setText("2468");
        Thread.sleep(3100);
        signIn.findViewById(R.id.lockout_ok_btn).performClick();
        Intent auto = null;
        for (int i = 0; i < 100 && auto == null; i++) {
            CloudTestSupport.settle();
            Thread.sleep(50);
            auto = nextAutoBackup();
        }
        assertNotNull(auto);
        // the system delivers the start to the running service
        core.onStart(auto, 2);
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertEquals(0, core.backupState);
                assertEquals(5, BackupTaskDao.getLatestTask(RuntimeEnvironment.getApplication()).msgType);
            }
        });
        assertEquals(0, BackupTaskDao.getLatestTask(ctx).count);
        assertTrue(ShadowJucoreAdpApi.cloudFilesOf(me).containsKey("other/miliao_db.zip"));

        // signed in again the same day: no second backup
        CloudAutoBackupUtil.checkAutoBackup(ctx);
        assertNull(nextAutoBackup());
    }
}
