package ws.cysano.im.vault;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.ui.KexinApp;

/**
 * The account the vault jobs start from: made the way the first sign-up makes it (a stored
 * password, the account's local keys, its default albums and folders) and signed in.
 */
final class VaultTestAccount {
    static final String PASSWORD = "1357";

    private VaultTestAccount() {
    }

    static int signUp() {
        Context context = RuntimeEnvironment.getApplication();
        LocalKeyManager keys = new LocalKeyManager();
        keys.generateOwnerKey();
        ProfileDetail user = new ProfileDetail();
        user.sortOrder = 1;
        user.name = new CryptoIdentifier().computeDoubleHash(PASSWORD);
        user.thumbnail = keys.encryptSaltedPassword(PASSWORD);
        user.displayName = "main";
        if (!AccountStore.saveAccount(user, context) || user.groupId == 0) {
            throw new AssertionError("account not stored");
        }
        keys.addFirstUserKey(user.groupId);
        AppDataManager.getInstance().loadUserData(String.valueOf(user.groupId));
        // the welcome screen has run the app's start (screens finish at once otherwise)
        KexinApp.isStartupDone = true;

        Album photos = new Album();
        photos.albumName = "Default Album";
        photos.albumType = 1;
        photos.authorityId = user.groupId;
        photos.defaultFlag = 1;
        AlbumDao.insertAlbum(photos, context);
        Album videos = new Album();
        videos.albumName = "Default Video Album";
        videos.albumType = 4;
        videos.authorityId = user.groupId;
        videos.defaultFlag = 1;
        AlbumDao.insertAlbum(videos, context);

        new File(StoragePaths.docDir + user.groupId + "/My Document").mkdirs();
        new File(StoragePaths.docDir + user.groupId + "/temp").mkdirs();
        new File(StoragePaths.hiddenImagesDir).mkdirs();
        new File(StoragePaths.hiddenThumbnailsDir).mkdirs();
        new File(StoragePaths.hiddenVideoDir).mkdirs();
        new File(StoragePaths.hiddenVideoThumbnailsDir).mkdirs();
        return user.groupId;
    }

    /** A second tap within 700 ms (wall clock) is taken as a double tap and dropped (DoubleClickGuard). */
    static void waitPastDoubleTapGuard() {
        try {
            Thread.sleep(750);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen the given one started, which must be of the expected class. */
    static android.content.Intent next(android.app.Activity from, Class<?> expected) {
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("nothing started from " + from, intent);
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
