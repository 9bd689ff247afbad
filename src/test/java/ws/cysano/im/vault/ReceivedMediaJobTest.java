package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.ReceivedActivity;
import ws.cysano.im.ui.albums.SelectPhotosActivity;
import ws.cysano.privatecall.R;

/**
 * Photos received in chats ("my received" of a chat): listed by sender, picked in the selection
 * screen and deleted with their files.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedMediaJobTest {
    private static final long SENDER = 5001;
    private int userId;
    private Application app;
    private File photo;

    @Before
    public void setUp() throws Exception {
        userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        // a photo a chat has received and stored (encrypted) in its received album
        File chatPhotos = new File(StoragePaths.chatImagesDir, "fcompress");
        chatPhotos.mkdirs();
        photo = new File(chatPhotos, "7001.dat");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[] { 1, 2, 3, 4 });
        out.close();
        AlbumDataDao.saveChatMessageAlbum(SENDER, 1, photo.getPath(), 7001, app, userId, SENDER, 0, 2);
    }

    /** In the selection screen that edit opens, ticks the first photo and deletes it. */
    private static SelectPhotosActivity deleteFirstPhoto(Intent edit) {
        SelectPhotosActivity select = Robolectric.buildActivity(SelectPhotosActivity.class, edit).setup().get();
        GridView grid = (GridView) select.findViewById(R.id.selectphoto_select_gridview);
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(grid).performItemClick(0);
        VaultTestAccount.waitPastDoubleTapGuard();
        select.findViewById(R.id.selectphoto_receivedelete_btn).performClick();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog);
        Shadows.shadowOf(items).performItemClick(0);
        ShadowLooper.idleMainLooper();
        return select;
    }

    @Test
    public void receivedPhotoIsListedAndDeleted() {
        Intent start = new Intent(app, ReceivedActivity.class).putExtra("entry", 1);
        ReceivedActivity received = Robolectric.buildActivity(ReceivedActivity.class, start).setup().get();
        GridView photos = (GridView) received.findViewById(R.id.receive_gridview);
        assertEquals(1, photos.getAdapter().getCount());

        VaultTestAccount.waitPastDoubleTapGuard();
        received.findViewById(R.id.received_edit_btn).performClick();
        Intent edit = Shadows.shadowOf(received).getNextStartedActivity();
        assertEquals(SelectPhotosActivity.class.getName(), edit.getComponent().getClassName());
        SelectPhotosActivity select = deleteFirstPhoto(edit);

        assertFalse(photo.exists());
        assertEquals(0, AlbumDataDao.queryType2Albums(app).size());
        assertTrue(select.isFinishing());
    }

    @Test
    public void senderWithNoPhotoLeftLeavesTheList() throws Exception {
        // a second sender's photo in its own received album
        File other = new File(photo.getParentFile(), "7002.dat");
        FileOutputStream out = new FileOutputStream(other);
        out.write(new byte[] { 5, 6, 7, 8 });
        out.close();
        AlbumDataDao.saveChatMessageAlbum(5002, 1, other.getPath(), 7002, app, userId, 5002, 0, 2);

        Intent start = new Intent(app, ReceivedActivity.class).putExtra("entry", 1);
        ActivityController<ReceivedActivity> screen = Robolectric.buildActivity(ReceivedActivity.class, start).setup();
        ReceivedActivity received = screen.get();
        ListView senders = (ListView) received.findViewById(R.id.received_leftlistview);
        ShadowLooper.idleMainLooper();
        // "all" and the two senders
        assertEquals(3, senders.getChildCount());

        // the newest photo (the second sender's) is deleted in the selection screen
        VaultTestAccount.waitPastDoubleTapGuard();
        received.findViewById(R.id.received_edit_btn).performClick();
        Intent edit = Shadows.shadowOf(received).getNextStartedActivity();
        screen.pause().stop();
        SelectPhotosActivity select = deleteFirstPhoto(edit);
        assertFalse(other.exists());
        VaultTestAccount.waitPastDoubleTapGuard();
        select.findViewById(R.id.selectphoto_back_btn).performClick();

        // back on the received screen, which reloads as it starts
        screen.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(2, senders.getChildCount());
        assertEquals(1, ((GridView) received.findViewById(R.id.receive_gridview)).getAdapter().getCount());
    }
}
