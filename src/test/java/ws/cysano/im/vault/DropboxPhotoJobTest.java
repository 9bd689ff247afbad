package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.db.PrivateDocTransferLogTable;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.private_doc.TransferLog;
import ws.cysano.im.ui.albums.DropboxSinglePhotoActivity;
import ws.cysano.im.ui.private_document.DropboxListActivity;
import ws.cysano.im.ui.private_document.PrivateDocCheckListActivity;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.privatecall.R;

/**
 * A photo in Dropbox: opened from the Dropbox photo list, downloaded and shown, then saved into
 * the default hidden album, encrypted. A Dropbox folder downloaded from the photo list brings its
 * pictures, and nothing else, into a new hidden album.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxPhotoJobTest {
    private int userId;
    private Application app;
    private File remote;

    @Before
    public void setUp() throws Exception {
        userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        remote = new File(app.getFilesDir(), "dropbox/files/sea.png");
        remote.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.CYAN);
        FileOutputStream out = new FileOutputStream(remote);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The photo list's Dropbox tab, linked to the account, once it lists rowCount entries. */
    private DropboxListActivity openDropboxTab(final int rowCount) throws Exception {
        Intent start = new Intent(app, DropboxListActivity.class).putExtra("dropboxtype", 1);
        ActivityController<DropboxListActivity> controller = Robolectric.buildActivity(DropboxListActivity.class, start).setup();
        DropboxListActivity list = controller.get();
        list.findViewById(R.id.document_bottom_dropbox_relativelayout).performClick();
        VaultTestAccount.waitPastDoubleTapGuard();
        list.findViewById(R.id.dropbox_start_authen_layout).performClick();
        controller.pause().resume();
        final ListView rows = (ListView) list.findViewById(R.id.document_listview);
        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == rowCount;
            }
        });
        return list;
    }

    @Test
    public void dropboxPhotoIsShownAndHidden() throws Exception {
        DropboxListActivity list = openDropboxTab(1);
        ListView rows = (ListView) list.findViewById(R.id.document_listview);
        VaultTestAccount.waitPastDoubleTapGuard();
        Shadows.shadowOf(rows).performItemClick(PrivateDocJobTest.rowNamed(rows, "sea.png"));
        Intent open = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(DropboxSinglePhotoActivity.class.getName(), open.getComponent().getClassName());

        DropboxSinglePhotoActivity single = Robolectric.buildActivity(DropboxSinglePhotoActivity.class, open).setup().get();
        final ImageView photo = (ImageView) single.findViewById(R.id.select_sendphoto_select_imageview);
        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return photo.getDrawable() instanceof BitmapDrawable;
            }
        });
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        single.findViewById(R.id.singlephoto_down_btn).performClick();
        String albumId = String.valueOf(AlbumDao.getAlbumId(String.valueOf(userId), 1, app));
        assertEquals(1, AlbumDataDao.queryAlbumsByType(app, albumId, "1").size());
        AlbumData item = AlbumDataDao.queryAlbumsByType(app, albumId, "1").get(0);
        byte[] original = PrivateDocDropboxJobTest.readBytes(remote);
        File hidden = new File(item.title);
        assertFalse(Arrays.equals(original, PrivateDocDropboxJobTest.readBytes(hidden)));
        File shown = new File(app.getCacheDir(), "shown.png");
        assertTrue(new LocalCrypto().decryptFile(hidden.getPath(), shown.getPath(), userId));
        assertTrue(Arrays.equals(original, PrivateDocDropboxJobTest.readBytes(shown)));
        ShadowLooper.idleMainLooper();
        assertTrue(single.isFinishing());
    }

    @Test
    public void dropboxFolderBringsOnlyItsPicturesIntoAnAlbum() throws Exception {
        File trip = new File(app.getFilesDir(), "dropbox/files/Trip");
        trip.mkdirs();
        java.nio.file.Files.copy(remote.toPath(), new File(trip, "beach.png").toPath());
        FileOutputStream notes = new FileOutputStream(new File(trip, "notes.txt"));
        notes.write("packing list".getBytes("UTF-8"));
        notes.close();

        DropboxListActivity list = openDropboxTab(2);

        // the folder is chosen on the select screen and downloaded
        VaultTestAccount.waitPastDoubleTapGuard();
        list.findViewById(R.id.document_top_right_text).performClick();
        Intent select = Shadows.shadowOf(list).getNextStartedActivity();
        PrivateDocCheckListActivity checkList = Robolectric.buildActivity(PrivateDocCheckListActivity.class, select).setup().get();
        ListView choices = (ListView) checkList.findViewById(R.id.doc_checklist_listview);
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(choices).populateItems();
        Shadows.shadowOf(choices).performItemClick(PrivateDocJobTest.rowNamed(choices, "Trip"));
        VaultTestAccount.waitPastDoubleTapGuard();
        checkList.findViewById(R.id.dropbox_checklist_download_btn).performClick();
        Intent transfers = Shadows.shadowOf(checkList).getNextStartedActivity();
        assertEquals(DownloadUploadInfoActivity.class.getName(), transfers.getComponent().getClassName());
        Robolectric.buildActivity(DownloadUploadInfoActivity.class, transfers).setup();

        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PrivateDocTransferLogTable.getRecords(0, userId, app, true).size() > 0
                        && PrivateDocTransferLogTable.getRecords(0, userId, app, false).isEmpty();
            }
        });
        // only the picture came, into a new album named after the folder
        ArrayList<TransferLog> done = PrivateDocTransferLogTable.getRecords(0, userId, app, true);
        assertEquals(1, done.size());
        assertEquals("beach.png", done.get(0).name);
        Album album = null;
        for (Album a : AlbumDao.listAlbums("1", String.valueOf(userId), app)) {
            if ("Trip".equals(a.albumName)) {
                album = a;
            }
        }
        assertEquals(1, AlbumDataDao.queryAlbumsByType(app, String.valueOf(album.id), "1").size());
    }
}
