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
import java.util.Arrays;
import java.util.concurrent.Callable;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.ui.albums.DropboxSinglePhotoActivity;
import ws.cysano.im.ui.private_document.DropboxListActivity;
import ws.cysano.privatecall.R;

/**
 * A photo in Dropbox: opened from the Dropbox photo list, downloaded and shown, then saved into
 * the default hidden album, encrypted.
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

    @Test
    public void dropboxPhotoIsShownAndHidden() throws Exception {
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
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
            }
        });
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
}
