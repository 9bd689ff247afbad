package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.cloud.CloudBackupOperationActivity;
import ws.cysano.im.ui.cloud.CloudExceptionDialogActivity;
import ws.cysano.privatecall.R;

/**
 * On mobile data (the 3G/4G option off) a backup pauses before it uploads anything; the backup
 * screen opened again shows it paused; "retry" in the backup-failed dialog resumes it, and on
 * wi-fi it completes.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRetryTest {

    @Test
    public void pausedBackupResumesFromTheFailureDialog() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudTestSupport.freshSession();
        CloudTestSupport.deviceReady();
        CloudTestSupport.network(ConnectivityManager.TYPE_MOBILE);
        final long me = CloudTestSupport.newAccount();
        CloudTestSupport.online(me);

        final CMCoreService core = CloudTestSupport.startCoreService();
        CloudBackupOperationActivity screen = Robolectric.buildActivity(CloudBackupOperationActivity.class).setup().get();
        CloudTestSupport.settle();
        screen.findViewById(R.id.backup_tv).performClick();
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertEquals(6, core.backupState);
            }
        });
        assertTrue(ShadowJucoreAdpApi.cloudFilesOf(me).isEmpty());
        // the service asks about mobile data through the exception dialog
        Intent asked;
        do {
            asked = shadowOf((Application) ctx).getNextStartedActivity();
        } while (asked != null && !CloudExceptionDialogActivity.class.getName().equals(asked.getComponent().getClassName()));
        assertEquals(7, asked.getIntExtra("cloud_exception_id", 0));

        // the backup screen opened again while the backup waits shows it paused where it stands
        CloudBackupOperationActivity reopened = Robolectric.buildActivity(CloudBackupOperationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reopened.getString(R.string.Key_6279_uploading),
                ((TextView) reopened.findViewById(R.id.process_textview)).getText().toString());

        // on wi-fi again, the dialog the service shows for a failed backup: retry
        CloudTestSupport.network(ConnectivityManager.TYPE_WIFI);
        Intent failed = new Intent(ctx, CloudExceptionDialogActivity.class).putExtra("cloud_exception_id", 1);
        CloudExceptionDialogActivity dialog = Robolectric.buildActivity(CloudExceptionDialogActivity.class, failed).setup().get();
        assertEquals(dialog.getString(R.string.Key_6253_backup_failed),
                ((TextView) dialog.findViewById(R.id.kexin_dialog_title)).getText().toString());
        dialog.findViewById(R.id.kexin_dialog_negative_button).performClick();
        assertTrue(dialog.isFinishing());
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertEquals(0, core.backupState);
                assertEquals(5, BackupTaskDao.getLatestTask(RuntimeEnvironment.getApplication()).msgType);
                assertTrue(ShadowJucoreAdpApi.cloudFilesOf(me).containsKey("other/miliao_db.zip"));
            }
        });
    }
}
