package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.util.AvatarFiles;

/**
 * Head pictures kept in the cloud: a backup uploads a hidden contact's head picture, and a restore
 * fetches it back into the hidden contact folder once the local copy is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadPicCloudJobTest {

    @Test
    public void headPictureGoesToTheCloudAndComesBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudTestSupport.freshSession();
        CloudTestSupport.deviceReady();
        long me = CloudTestSupport.newAccount();
        ShadowJucoreAdpApi.grantCloudPackage(me, "PREMIUM_VAULT", System.currentTimeMillis() / 1000 + 86400L * 30);
        CloudTestSupport.online(me);

        // a hidden contact with a head picture, kept encrypted as the contact screens keep it
        Contact ann = new Contact();
        long id = AppDataManager.peekInstance().getGroups().addContact("Ann", null, "Lee", null, ann,
                new ContactDetails(), ctx);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String avatar = AvatarFiles.getAvatarPath(String.valueOf(id));
        assertTrue(AvatarFiles.saveAvatarFile(png.toByteArray(), avatar, ctx));

        final CMCoreService core = CloudTestSupport.startCoreService();
        core.startBackup(1);
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertEquals(0, core.backupState);
                assertEquals(5, BackupTaskDao.getLatestTask(RuntimeEnvironment.getApplication()).msgType);
            }
        });
        String key = "contact/" + new Md5Hasher().md5Hex(String.valueOf(id).getBytes()) + ".png";
        assertNotNull(ShadowJucoreAdpApi.cloudFilesOf(me).get(key));

        // the local picture is lost; a restore fetches it
        assertTrue(new File(avatar).delete());
        CloudTestSupport.settle();
        core.startRestore(false);
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertEquals(4, core.cloudState);
            }
        });
        core.startRestore();
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertEquals(0, core.cloudState);
            }
        });
        assertTrue(new File(avatar).exists());
        Bitmap restored = ann.loadBitmap(String.valueOf(id));
        assertNotNull(restored);
        assertEquals(8, restored.getWidth());
    }
}
