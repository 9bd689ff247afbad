package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeMap;

import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

/**
 * The photos of password cards travel with the backup database under each card's id there, and a
 * restore gives them back to the card they belong to.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordPhotoBackupTest {

    @Test
    public void cardPhotosComeBackWithTheCard() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudTestSupport.freshSession();
        CloudTestSupport.deviceReady();
        long me = CloudTestSupport.newAccount();
        ShadowJucoreAdpApi.grantCloudPackage(me, "STANDARD_VAULT", System.currentTimeMillis() / 1000 + 86400L * 30);
        CloudTestSupport.online(me);

        // two cards, the older one with a photo, as the password manager saves them
        PasswordTableOperation.initPasswordItems(
                String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), ctx);
        int category = PasswordTableOperation.queryPasswordManagerItems(ctx).get(0).passwordId;
        int bank = addCard(ctx, category, "Bank card");
        Thread.sleep(5);
        addCard(ctx, category, "Library card");
        File photo = new File(StoragePaths.passwordImgOriginalDir, "1700000000000.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "card photo".getBytes("UTF-8"));
        ArrayList<String> photos = new ArrayList<String>();
        photos.add(photo.getPath());
        PasswordTableOperation.savePasswordPhotos(bank, photos, ctx);

        final CMCoreService core = CloudTestSupport.startCoreService();
        core.startBackup(1);
        CloudTestSupport.waitFor(30, new Runnable() {
            @Override
            public void run() {
                assertEquals(0, core.backupState);
                assertEquals(5, BackupTaskDao.getLatestTask(RuntimeEnvironment.getApplication()).msgType);
            }
        });

        // the cards lose their photo lists; a restore gives them back
        DatabaseSchema.getInstance().getWritableDatabase().execSQL("update tb_password_child set data1 = ''");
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
        assertEquals(photos, PasswordTableOperation.queryPasswordPhotos(cardId("Bank card"), ctx));
        assertEquals(0, PasswordTableOperation.queryPasswordPhotos(cardId("Library card"), ctx).size());
        // both cards are listed again
        ArrayList<String> listed = new ArrayList<String>();
        for (PasswordItem card : PasswordTableOperation.queryAllChildPasswords(ctx)) {
            listed.add(card.title);
        }
        assertTrue(listed.contains("Bank card") && listed.contains("Library card"));
        // and a card's detail comes back with its text
        ArrayList<String> texts = new ArrayList<String>();
        for (ArrayList<PasswordItem> group : PasswordTableOperation.queryPasswordDetails(cardId("Bank card"), ctx).values()) {
            for (PasswordItem field : group) {
                texts.add(field.title + "=" + field.content);
            }
        }
        assertEquals("[Name=Bank card]", texts.toString());
    }

    /** The id a card has in the app database now (a restore gives cards their backup ids). */
    private static int cardId(String title) {
        Cursor c = DatabaseSchema.getInstance().getReadableDatabase().rawQuery(
                "select id from tb_password_child where title = ?", new String[] {title});
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private static int addCard(Context ctx, int category, String name) {
        PasswordItem card = new PasswordItem();
        card.passwordId = -1;
        card.category = category;
        card.iconName = "bank";
        PasswordItem field = new PasswordItem();
        field.title = "Name";
        field.content = name;
        ArrayList<PasswordItem> group = new ArrayList<PasswordItem>();
        group.add(field);
        TreeMap<Integer, ArrayList<PasswordItem>> details = new TreeMap<Integer, ArrayList<PasswordItem>>();
        details.put(0, group);
        PasswordTableOperation.insertPasswordDetails(details, card, ctx);
        return card.passwordId;
    }
}
