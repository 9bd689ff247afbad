package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.SelectSendPhotosActivity;
import ws.cysano.im.ui.albums.SelectSendSinglePhotoActivity;
import ws.cysano.privatecall.R;

/**
 * Sending hidden photos to a chat: the chat's picker lists the hidden album, a photo is previewed,
 * checked and sent back to the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SendHiddenPhotoJobTest {
    private Application app;
    private String albumId;
    private String hiddenPath;

    @Before
    public void setUp() throws Exception {
        int userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        // a photo kept (encrypted) in the default hidden album
        File plain = new File(app.getCacheDir(), "dune.png");
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        FileOutputStream out = new FileOutputStream(plain);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        hiddenPath = StoragePaths.hiddenImagesDir + "1700000000001.dat";
        assertTrue(new LocalCrypto().encryptFile(plain.getPath(), hiddenPath, userId));
        albumId = String.valueOf(AlbumDao.getAlbumId(String.valueOf(userId), 1, app));
        AlbumData photo = new AlbumData();
        photo.type = Integer.parseInt(albumId);
        photo.title = hiddenPath;
        photo.position = 1;
        photo.visible = userId;
        AlbumDataDao.insertAlbum(photo, app);
    }

    @Test
    public void hiddenPhotoIsPickedAndSentToTheChat() {
        Intent start = new Intent(app, SelectSendPhotosActivity.class)
                .putExtra("albumId", albumId).putExtra("selecttype", "hidden").putExtra("chat", "5001");
        SelectSendPhotosActivity picker = Robolectric.buildActivity(SelectSendPhotosActivity.class, start).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.select_sendphoto_select_gridview);
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid.getAdapter().getCount());

        VaultTestAccount.waitPastDoubleTapGuard();
        grid.getChildAt(0).findViewById(R.id.select_photo_item_image).performClick();
        Intent preview = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(SelectSendSinglePhotoActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(hiddenPath, preview.getStringExtra("imgurl"));

        VaultTestAccount.waitPastDoubleTapGuard();
        grid.getChildAt(0).findViewById(R.id.select_photo_item_check_image).performClick();
        VaultTestAccount.waitPastDoubleTapGuard();
        picker.findViewById(R.id.select_sendphoto_send_btn).performClick();
        ShadowActivity shadow = Shadows.shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("1", shadow.getResultIntent().getStringExtra("entryType"));
        @SuppressWarnings("unchecked")
        ArrayList<AlbumData> sent = (ArrayList<AlbumData>) shadow.getResultIntent().getSerializableExtra("albumData");
        assertEquals(1, sent.size());
        assertEquals(hiddenPath, sent.get(0).title);
        assertTrue(picker.isFinishing());
    }
}
