package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.albums.SelectSendPhotosActivity;
import ws.cysano.im.ui.passwordmanager.PasswordAddPhotoActivity;
import ws.cysano.im.ui.passwordmanager.PasswordChildManagerActivity;
import ws.cysano.im.ui.passwordmanager.PasswordDetalisActivity;
import ws.cysano.im.ui.passwordmanager.PasswordManagerActivity;
import ws.cysano.im.ui.passwordmanager.PasswordSelectActivity;
import ws.cysano.privatecall.R;

/**
 * Password card photo: on a new card, "add photo" offers the hidden album; the photo tapped there
 * is ticked, Done hands it back, and the card shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordCardPhotoJobTest {

    private static ShadowActivity.IntentForResult nextForResult(android.app.Activity from, Class<?> expected) {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started from " + from, started);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void hiddenPhotoIsAddedToTheCard() throws Exception {
        int userId = VaultTestAccount.signUp();
        Application app = RuntimeEnvironment.getApplication();
        // a photo in the device's gallery, and one kept (encrypted) in the default hidden album
        File camera = new File(StoragePaths.SDCARD_ROOT + "/DCIM/Camera");
        camera.mkdirs();
        File plain = new File(camera, "dune.png");
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        FileOutputStream out = new FileOutputStream(plain);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        HiddenAlbumJobTest.GalleryProvider.photoPath = plain.getPath();
        Robolectric.buildContentProvider(HiddenAlbumJobTest.GalleryProvider.class).create("media");
        String hiddenPath = StoragePaths.hiddenImagesDir + "1700000000001.dat";
        assertTrue(new LocalCrypto().encryptFile(plain.getPath(), hiddenPath, userId));
        AlbumData photo = new AlbumData();
        photo.type = AlbumDao.getAlbumId(String.valueOf(userId), 1, app);
        photo.title = hiddenPath;
        photo.position = 1;
        photo.visible = userId;
        AlbumDataDao.insertAlbum(photo, app);

        // a new card, from the second category's template list
        PasswordManagerActivity manager = Robolectric.buildActivity(PasswordManagerActivity.class).setup().get();
        LinearLayout categories = (LinearLayout) manager.findViewById(R.id.ll_all_group);
        VaultTestAccount.waitPastDoubleTapGuard();
        categories.getChildAt(1).findViewById(R.id.ll_layout).performClick();
        PasswordChildManagerActivity child = Robolectric.buildActivity(PasswordChildManagerActivity.class,
                VaultTestAccount.next(manager, PasswordChildManagerActivity.class)).setup().get();
        VaultTestAccount.waitPastDoubleTapGuard();
        child.findViewById(R.id.btn_edit).performClick();
        PasswordSelectActivity select = Robolectric.buildActivity(PasswordSelectActivity.class,
                VaultTestAccount.next(child, PasswordSelectActivity.class)).setup().get();
        Shadows.shadowOf((ListView) select.findViewById(R.id.lv_select)).performItemClick(1);
        PasswordDetalisActivity card = Robolectric.buildActivity(PasswordDetalisActivity.class,
                VaultTestAccount.next(select, PasswordDetalisActivity.class)).setup().get();

        VaultTestAccount.waitPastDoubleTapGuard();
        card.findViewById(R.id.btn_add_photo).performClick();
        ShadowActivity.IntentForResult toOptions = nextForResult(card, PasswordAddPhotoActivity.class);
        PasswordAddPhotoActivity options = Robolectric.buildActivity(PasswordAddPhotoActivity.class,
                toOptions.intent).setup().get();
        // the hidden album, second of the offered sources
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog)).performItemClick(null, 1, 1);
        Shadows.shadowOf(card).receiveResult(toOptions.intent, Shadows.shadowOf(options).getResultCode(),
                Shadows.shadowOf(options).getResultIntent());

        ShadowActivity.IntentForResult toAlbums = nextForResult(card, AlbumsActivity1.class);
        AlbumsActivity1 albums = Robolectric.buildActivity(AlbumsActivity1.class, toAlbums.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView albumList = (ListView) albums.findViewById(R.id.albums_hidden_listview);
        Shadows.shadowOf(albumList).populateItems();
        VaultTestAccount.waitPastDoubleTapGuard();
        Shadows.shadowOf(albumList).performItemClick(0);
        ShadowActivity.IntentForResult toPicker = nextForResult(albums, SelectSendPhotosActivity.class);
        SelectSendPhotosActivity picker = Robolectric.buildActivity(SelectSendPhotosActivity.class,
                toPicker.intent).setup().get();
        ShadowLooper.idleMainLooper();

        // tapping the photo ticks its box
        GridView grid = (GridView) picker.findViewById(R.id.select_sendphoto_select_gridview);
        View cell = grid.getChildAt(0);
        VaultTestAccount.waitPastDoubleTapGuard();
        cell.findViewById(R.id.select_photo_item_image).performClick();
        assertTrue(((CheckBox) cell.findViewById(R.id.select_photo_item_check_image)).isChecked());
        VaultTestAccount.waitPastDoubleTapGuard();
        picker.findViewById(R.id.select_sendphoto_send_btn).performClick();
        assertTrue(picker.isFinishing());
        Shadows.shadowOf(albums).receiveResult(toPicker.intent, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        assertTrue(albums.isFinishing());
        Shadows.shadowOf(card).receiveResult(toAlbums.intent, Shadows.shadowOf(albums).getResultCode(),
                Shadows.shadowOf(albums).getResultIntent());

        View gallery = card.findViewById(R.id.photo_gallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(1, ((android.view.ViewGroup) gallery).getChildCount());
    }
}
