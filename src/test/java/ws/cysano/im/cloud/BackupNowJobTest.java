package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.ZipInputStream;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.block.BlockItem;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.cloud.CloudBackupOperationActivity;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.privatecall.R;

/**
 * Back up now: from the cloud screen, the backup screen packs the account's data and uploads it to
 * its cloud store, and records the run in the backup history.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupNowJobTest {

    /** Opens the backup database that a backup zip holds. */
    private static SQLiteDatabase openBackupDb(Context ctx, byte[] zip) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        assertEquals("miliao.db", in.getNextEntry().getName());
        File db = new File(ctx.getCacheDir(), "uploaded-miliao.db");
        Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /** The core service that backs up takes pause, cancel and resume of a backup from the app alone. */
    @Test
    public void backupControlsComeFromTheAppAlone() {
        CloudTestSupport.deviceReady();
        CloudTestSupport.startCoreService();
        assertTrue(AccountTestSupport.receiverNotExported(CMCoreService.class,
                "ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION"));
    }

    @Test
    public void backupNowUploadsToTheCloud() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudTestSupport.freshSession();
        // the account's RSA key pair, as sign-in makes it
        new CryptoKeyManager().initRsaKeyStore(ctx);
        CloudTestSupport.deviceReady();
        long me = CloudTestSupport.newAccount();
        ShadowJucoreAdpApi.grantCloudPackage(me, "PREMIUM_VAULT", System.currentTimeMillis() / 1000 + 86400L * 30);
        CloudTestSupport.online(me);
        assertEquals("CM_AND_IAP_PREMIUM_VAULT", CloudPackageSettings.getVaultType(ctx));
        long bob = ShadowJucoreAdpApi.registerAccount("Bob");
        CloudTestSupport.addFriend(bob, ShadowJucoreAdpApi.publicIdOf(bob), "Bob");
        // a photo in the default hidden album, as the album import keeps it
        int userId = AppDataManager.peekInstance().getCurrentUserId();
        Album album = new Album();
        album.albumName = "Default Album";
        album.albumType = 1;
        album.authorityId = userId;
        album.defaultFlag = 1;
        AlbumDao.insertAlbum(album, ctx);
        File photo = new File(StoragePaths.hiddenImagesDir, "1700000000000.dat");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "hidden photo".getBytes("UTF-8"));
        AlbumData data = new AlbumData();
        data.type = AlbumDao.getAlbumId(String.valueOf(userId), 1, ctx);
        data.title = photo.getPath();
        data.visible = userId;
        AlbumDataDao.insertAlbum(data, ctx);

        final CMCoreService core = CloudTestSupport.startCoreService();
        CloudOperationChooseActivity choose = Robolectric.buildActivity(CloudOperationChooseActivity.class).setup().get();
        CloudTestSupport.settle();
        choose.findViewById(R.id.backup_operate_rl).performClick();
        Intent next = Shadows.shadowOf(choose).getNextStartedActivity();
        assertEquals(CloudBackupOperationActivity.class.getName(), next.getComponent().getClassName());
        CloudBackupOperationActivity screen = Robolectric.buildActivity(CloudBackupOperationActivity.class, next).setup().get();
        CloudTestSupport.settle();
        screen.findViewById(R.id.backup_tv).performClick();
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertEquals(0, core.backupState);
                assertEquals(5, BackupTaskDao.getLatestTask(RuntimeEnvironment.getApplication()).msgType);
            }
        });
        // the backup database (the account's RSA key pair, its users and their keys) and the two
        // archives of the app database
        Map<String, byte[]> cloud = ShadowJucoreAdpApi.cloudFilesOf(me);
        SQLiteDatabase backup = openBackupDb(ctx, cloud.get("other/miliao_db.zip"));
        Cursor keys = backup.rawQuery("select count(*) from KeyChain where Keychain_field1 in (2, 3)", null);
        keys.moveToFirst();
        assertEquals(2, keys.getInt(0));
        keys.close();
        backup.close();
        assertTrue(cloud.containsKey("bcl.zip"));
        assertNotNull(cloud.get("picture/1700000000000.dat"));
        assertTrue(cloud.containsKey("btl_2015.zip"));
        assertEquals(screen.getString(R.string.Key_6285_backup_completed_up),
                ((TextView) screen.findViewById(R.id.backup_textview)).getText().toString());
        BlockItem latest = BackupTaskDao.getLatestTask(ctx);
        assertNotNull(latest);
        assertEquals(5, latest.msgType);
        assertTrue(latest.size > 0);
        // the backed-up photo is marked so in its album
        assertEquals(1, CloudTestSupport.queryInt("select backupState from albumdata"));
    }
}
