package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.cloud.CloudBackupOperationActivity;
import ws.cysano.im.util.AvatarFiles;
import ws.cysano.privatecall.R;

/**
 * Rules a backup rests on: none starts while offline, and without a paid plan only the basic
 * backup database goes up (no head pictures, which need the premium plan).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {

    @Test
    public void offlineOrUnpaidBackupsAreLimited() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudTestSupport.freshSession();
        CloudTestSupport.deviceReady();
        long me = CloudTestSupport.newAccount();
        Contact ann = new Contact();
        long id = AppDataManager.peekInstance().getGroups().addContact("Ann", null, "Lee", null, ann,
                new ContactDetails(), ctx);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AvatarFiles.saveAvatarFile(png.toByteArray(), AvatarFiles.getAvatarPath(String.valueOf(id)), ctx);

        final CMCoreService core = CloudTestSupport.startCoreService();
        CloudBackupOperationActivity screen = Robolectric.buildActivity(CloudBackupOperationActivity.class).setup().get();
        // offline: the poor network dialog, no backup
        screen.findViewById(R.id.backup_tv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(screen.getString(R.string.net_error_title2),
                ((TextView) dialog.findViewById(R.id.kexin_dialog_title)).getText().toString());
        assertEquals(0, core.backupState);
        dialog.dismiss();

        // online without a cloud plan
        CloudTestSupport.online(me);
        assertEquals("", CloudPackageSettings.getVaultType(ctx));
        screen.findViewById(R.id.backup_tv).performClick();
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertEquals(0, core.backupState);
                assertEquals(5, BackupTaskDao.getLatestTask(RuntimeEnvironment.getApplication()).msgType);
            }
        });
        assertTrue(ShadowJucoreAdpApi.cloudFilesOf(me).containsKey("other/miliao_db.zip"));
        for (String key : ShadowJucoreAdpApi.cloudFilesOf(me).keySet()) {
            assertFalse(key, key.startsWith("contact/"));
        }
    }
}
