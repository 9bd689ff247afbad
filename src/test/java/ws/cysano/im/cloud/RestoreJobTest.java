package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import java.io.File;
import java.nio.file.Files;

import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.cloud.CloudRestoreOperationActivity;
import ws.cysano.im.util.AvatarFiles;
import ws.cysano.privatecall.R;

/**
 * Restore: what a backup from the backup screen put in the cloud (call history with a friend, a
 * hidden contact's head picture, a private document) comes back from the restore screen once lost
 * locally.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobTest {

    @Test
    public void restoreBringsCallHistoryBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudTestSupport.freshSession();
        CloudTestSupport.deviceReady();
        final CMCoreService core = CloudTestSupport.startCoreService();
        // a hidden contact with a head picture, kept encrypted as the contact screens keep it
        Contact ann = new Contact();
        long id = AppDataManager.peekInstance().getGroups().addContact("Ann", null, "Lee", null, ann,
                new ContactDetails(), ctx);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File avatar = new File(AvatarFiles.getAvatarPath(String.valueOf(id)));
        assertTrue(AvatarFiles.saveAvatarFile(png.toByteArray(), avatar.getPath(), ctx));
        // a private document of the account
        File doc = new File(StoragePaths.docDir + AppDataManager.getInstance().getCurrentUserId()
                + "/My Document/1700000000002.dat");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "private document".getBytes("UTF-8"));
        long bob = CloudTestSupport.backedUpCallWithBob(core);

        // the local data is lost
        DatabaseSchema.getInstance().getWritableDatabase().execSQL("delete from calllog");
        assertEquals(0, CloudTestSupport.queryInt("select count(*) from calllog"));
        assertTrue(avatar.delete());
        assertTrue(doc.delete());

        CloudRestoreOperationActivity screen = Robolectric.buildActivity(CloudRestoreOperationActivity.class).setup().get();
        CloudTestSupport.settle();
        screen.findViewById(R.id.restore_tv).performClick();
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertNotNull(ShadowDialog.getLatestDialog());
                assertEquals(4, core.cloudState);
            }
        });
        // "restore?" - yes
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertEquals(0, core.cloudState);
            }
        });
        assertEquals(1, CloudTestSupport.queryInt("select count(*) from calllog where isVoipCall = 1 and kId = "
                + bob + " and callTime = '00:42'"));
        assertEquals(1, CloudTestSupport.queryInt("select count(*) from friend where kID = " + bob));
        assertEquals(8, ann.loadBitmap(String.valueOf(id)).getWidth());
        assertEquals("private document", new String(Files.readAllBytes(doc.toPath()), "UTF-8"));
        assertEquals(screen.getString(R.string.Key_6296_restore_complete),
                ((TextView) screen.findViewById(R.id.restore_textview)).getText().toString());
    }
}
