package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.ImportVideosGridActivity;
import ws.cysano.privatecall.R;

/**
 * A video is imported only while the device has room for twice its size (the plain and the
 * encrypted copy): with 40 kB free a 100 kB video is counted as failed and nothing is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenVideoSpaceRuleTest {
    private Application app;
    private String albumId;
    private File video;

    @Before
    public void setUp() throws Exception {
        int userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        video = HiddenVideoJobTest.cameraVideo();
        ShadowStatFs.registerStats(StoragePaths.SDCARD_ROOT, 10, 10, 10);
        albumId = String.valueOf(AlbumDao.getAlbumId(String.valueOf(userId), 2, app));
    }

    @Test
    public void videoIsNotImportedWithoutRoomForIt() throws Exception {
        Intent start = new Intent(app, ImportVideosGridActivity.class).putExtra("albumId", albumId)
                .putExtra("data", video.getParent()).putExtra("ducketId", "42")
                .putExtra("hiddenName", "Default Video Album");
        ImportVideosGridActivity grid = Robolectric.buildActivity(ImportVideosGridActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        GridView videos = (GridView) grid.findViewById(R.id.importvideosgrid_select_gridview);
        Shadows.shadowOf(videos).performItemClick(0);
        VaultTestAccount.waitPastDoubleTapGuard();
        grid.findViewById(R.id.importvideosgrid_done_btn).performClick();
        final String result = app.getString(R.string.album_import_success, 0) + " "
                + app.getString(R.string.album_import_fail, 1);
        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(0, AlbumDataDao.queryAlbumsByType(app, albumId, "4").size());
        assertEquals(0, new File(StoragePaths.hiddenVideoDir).listFiles(File::isFile).length);
        assertTrue(video.exists());
    }
}
