package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.backup.CloudAutoBackupUtil;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.cloud.CloudBackupSettingActivity;
import ws.cysano.privatecall.R;

/**
 * Backup on schedule: with auto backup turned on in the cloud settings, signing in starts a backup
 * in the core service; a second sign-in within a day does not start another.
 */
@RunWith(RobolectricTestRunner.class)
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
        CloudTestSupport.freshSession();
        CloudTestSupport.deviceReady();
        long me = CloudTestSupport.newAccount();
        ShadowJucoreAdpApi.grantCloudPackage(me, "PREMIUM_VAULT", System.currentTimeMillis() / 1000 + 86400L * 30);
        // what opening the cloud storage leaves: the bound e-mail, the space url and the cloud key
        SettingDao.saveSetting(PreferenceKeys.bindedEmailKey, "me@example.com", ctx);
        SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, "space-1", ctx);
        SettingDao.saveSetting(StorageConstants.cloudEncryptKeyKey, "cloud-key", ctx);

        Intent open = new Intent(ctx, CloudBackupSettingActivity.class).putExtra("productId", "CM_AND_IAP_PREMIUM_VAULT");
        CloudBackupSettingActivity settings = Robolectric.buildActivity(CloudBackupSettingActivity.class, open).setup().get();
        settings.findViewById(R.id.cloud_settings_auto_backup_checkbox_checkbox).performClick();
        assertTrue(SettingDao.getBooleanSetting(PreferenceKeys.autoBackupCheckboxStateKey, ctx));

        final CMCoreService core = CloudTestSupport.startCoreService();
        CloudTestSupport.online(me);
        Intent auto = nextAutoBackup();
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
