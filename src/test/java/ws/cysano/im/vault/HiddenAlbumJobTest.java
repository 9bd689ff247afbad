package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.AlbumDataListActivity;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.albums.ImportPhotosGridActivity;
import ws.cysano.privatecall.R;

/**
 * Hidden albums: a photo of the device's gallery is imported into the default hidden album. It is
 * kept encrypted (with its thumbnails) and decrypts back to the same picture for viewing.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenAlbumJobTest {
    private int userId;
    private Application app;
    private File photo;

    /** The device's media store: the one photo of the Camera bucket. */
    public static class GalleryProvider extends ContentProvider {
        static String photoPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME });
            cursor.addRow(new Object[] { 1, 1700000000L, photoPath, "beach", "Camera" });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        File camera = new File(StoragePaths.SDCARD_ROOT + "/DCIM/Camera");
        camera.mkdirs();
        photo = new File(camera, "beach.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        GalleryProvider.photoPath = photo.getPath();
        Robolectric.buildContentProvider(GalleryProvider.class).create("media");
    }

    /** The import grid of the camera folder, importing into the given album. */
    private Intent importGridIntent(String albumId) {
        return new Intent(app, ImportPhotosGridActivity.class)
                .putExtra("albumId", albumId)
                .putExtra("data", photo.getParent())
                .putExtra("ducketId", "1")
                .putExtra("hiddenName", "Default Album");
    }

    @Test
    public void galleryPhotoIsImportedEncrypted() throws Exception {
        String albumId = String.valueOf(AlbumDao.getAlbumId(String.valueOf(userId), 1, app));
        Intent start = importGridIntent(albumId);
        ImportPhotosGridActivity grid = Robolectric.buildActivity(ImportPhotosGridActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        GridView photos = (GridView) grid.findViewById(R.id.importphotosgrid_select_gridview);
        assertEquals(1, photos.getAdapter().getCount());

        Shadows.shadowOf(photos).performItemClick(0);
        VaultTestAccount.waitPastDoubleTapGuard();
        grid.findViewById(R.id.importphotosgrid_import_btn).performClick();

        final String album = albumId;
        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AlbumDataDao.queryAlbumsByType(app, album, "1").size() == 1;
            }
        });
        AlbumData item = AlbumDataDao.queryAlbumsByType(app, albumId, "1").get(0);
        File hidden = new File(item.title);
        assertTrue(hidden.exists());
        byte[] original = PrivateDocDropboxJobTest.readBytes(photo);
        assertFalse(Arrays.equals(original, PrivateDocDropboxJobTest.readBytes(hidden)));
        File shown = new File(app.getCacheDir(), "shown.png");
        assertTrue(new LocalCrypto().decryptFile(hidden.getPath(), shown.getPath(), userId));
        assertTrue(Arrays.equals(original, PrivateDocDropboxJobTest.readBytes(shown)));
        assertTrue(new File(StoragePaths.hiddenThumbnailsDir, hidden.getName()).exists());

        // opened from the hidden albums (storage mounted, with room), a slideshow stopped by a tap on
        // the picture shows the grid again
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        AlbumsActivity1 albums = Robolectric.buildActivity(AlbumsActivity1.class, new Intent(app, AlbumsActivity1.class)
                .putExtra("currentId", "hidden").putExtra("dropbox", 1)).setup().get();
        ListView albumList = (ListView) albums.findViewById(R.id.albums_hidden_listview);
        Shadows.shadowOf(albumList).populateItems();
        VaultTestAccount.waitPastDoubleTapGuard();
        Shadows.shadowOf(albumList).performItemClick(0);
        AlbumDataListActivity albumPage = Robolectric.buildActivity(AlbumDataListActivity.class,
                VaultTestAccount.next(albums, AlbumDataListActivity.class)).setup().get();
        VaultTestAccount.waitPastDoubleTapGuard();
        albumPage.findViewById(R.id.albumdatalist_play_btn).performClick();
        VaultTestAccount.waitPastDoubleTapGuard();
        albumPage.findViewById(R.id.dataswitcher).performClick();
        assertEquals(View.VISIBLE, albumPage.findViewById(R.id.albumdatalist_hidden_gridview).getVisibility());
    }

    @Test
    public void photoGoneFromTheDeviceLeavesTheGrid() {
        Intent start = importGridIntent(String.valueOf(AlbumDao.getAlbumId(String.valueOf(userId), 1, app)));
        ActivityController<ImportPhotosGridActivity> screen =
                Robolectric.buildActivity(ImportPhotosGridActivity.class, start).setup();
        ShadowLooper.idleMainLooper();
        GridView photos = (GridView) screen.get().findViewById(R.id.importphotosgrid_select_gridview);
        assertEquals(1, photos.getChildCount());

        // the photo is deleted on the device while the grid is in the background
        screen.pause().stop();
        assertTrue(photo.delete());
        screen.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, photos.getChildCount());
    }
}
