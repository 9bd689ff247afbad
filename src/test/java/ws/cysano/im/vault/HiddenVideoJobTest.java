package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.AlbumDataListActivity;
import ws.cysano.im.ui.albums.ImportVideosGridActivity;
import ws.cysano.im.ui.albums.PlayVideoActivity;
import ws.cysano.im.ui.albums.SinglePhotoActivity1;
import ws.cysano.im.ui.albums.VideosActivity;
import ws.cysano.privatecall.R;

/**
 * Hidden videos: a video of the device's Camera folder is imported (or one is recorded) into the
 * default hidden video album, kept encrypted, listed in the album and decrypted for the player.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenVideoJobTest {
    private int userId;
    private Application app;
    private File video;

    /** The device's media store: the one video of the Camera bucket. */
    public static class VideoStore extends ContentProvider {
        static String videoPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] columns = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.DURATION };
            Object[] row = { 7, videoPath, "video/mp4", "holiday", "Camera", "42", 5000 };
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (int i = 0; i < columns.length; i++) {
                builder.add(columns[i], row[i]);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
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

    /** A 100 kB video in the device's Camera folder, in its media store, with a frame to show. */
    static File cameraVideo() throws Exception {
        File camera = new File(StoragePaths.SDCARD_ROOT + "/DCIM/Camera");
        camera.mkdirs();
        File video = new File(camera, "holiday.mp4");
        byte[] content = new byte[100000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        FileOutputStream out = new FileOutputStream(video);
        out.write(content);
        out.close();
        VideoStore.videoPath = video.getPath();
        Robolectric.buildContentProvider(VideoStore.class).create("media");
        // the device's storage is mounted and has room (about 400 MB free)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        decodable(video.getPath());
        return video;
    }

    /** The frame the device's decoder gives for the video's thumbnail (mid-video), its size and duration. */
    public static void decodable(String path) {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(path, 2500000L, frame);
    }

    @Before
    public void setUp() throws Exception {
        userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        video = cameraVideo();
    }

    @Test
    public void cameraVideoIsImportedEncryptedListedAndPlayed() throws Exception {
        final String albumId = String.valueOf(AlbumDao.getAlbumId(String.valueOf(userId), 2, app));
        Intent start = new Intent(app, VideosActivity.class)
                .putExtra("albumId", albumId)
                .putExtra("hiddenName", "Default Video Album");
        VideosActivity folders = Robolectric.buildActivity(VideosActivity.class, start).setup().get();
        ListView folderList = (ListView) folders.findViewById(R.id.video_listview);
        assertEquals(1, folderList.getAdapter().getCount());
        VaultTestAccount.waitPastDoubleTapGuard();
        Shadows.shadowOf(folderList).performItemClick(0);
        Intent gridIntent = Shadows.shadowOf(folders).getNextStartedActivity();
        assertEquals(ImportVideosGridActivity.class.getName(), gridIntent.getComponent().getClassName());

        ImportVideosGridActivity grid = Robolectric.buildActivity(ImportVideosGridActivity.class, gridIntent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        GridView videos = (GridView) grid.findViewById(R.id.importvideosgrid_select_gridview);
        assertEquals(1, videos.getAdapter().getCount());
        Shadows.shadowOf(videos).performItemClick(0);
        VaultTestAccount.waitPastDoubleTapGuard();
        grid.findViewById(R.id.importvideosgrid_done_btn).performClick();
        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AlbumDataDao.queryAlbumsByType(app, albumId, "4").size() == 1;
            }
        });
        AlbumData item = AlbumDataDao.queryAlbumsByType(app, albumId, "4").get(0);
        File hidden = new File(item.thumbnail);
        assertTrue(hidden.exists());
        byte[] original = PrivateDocDropboxJobTest.readBytes(video);
        assertFalse(Arrays.equals(original, PrivateDocDropboxJobTest.readBytes(hidden)));

        // listed in the hidden video album, opened and played decrypted
        Intent albumIntent = new Intent(app, AlbumDataListActivity.class)
                .putExtra("albumId", albumId).putExtra("albumName", "Default Video Album").putExtra("entryType", "4");
        AlbumDataListActivity.needsDataLoad = true;
        AlbumDataListActivity album = Robolectric.buildActivity(AlbumDataListActivity.class, albumIntent).setup().get();
        listedAndPlayed(album, original);
    }

    @Test
    public void recordedVideoIsListedAndPlayed() throws Exception {
        String albumId = String.valueOf(AlbumDao.getAlbumId(String.valueOf(userId), 2, app));
        Intent albumIntent = new Intent(app, AlbumDataListActivity.class)
                .putExtra("albumId", albumId).putExtra("albumName", "Default Video Album").putExtra("entryType", "4");
        AlbumDataListActivity.needsDataLoad = true;
        AlbumDataListActivity album = Robolectric.buildActivity(AlbumDataListActivity.class, albumIntent).setup().get();
        VaultTestAccount.waitPastDoubleTapGuard();
        album.findViewById(R.id.albumdatalist_video_btn).performClick();
        Intent record = Shadows.shadowOf(album).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // the camera app records the clip into the file the app named
        Uri output = record.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] recorded = PrivateDocDropboxJobTest.readBytes(video);
        Files.write(Paths.get(output.getPath()), recorded);
        decodable(output.getPath());
        Shadows.shadowOf(album).receiveResult(record, Activity.RESULT_OK, new Intent().setData(output));
        listedAndPlayed(album, recorded);
    }

    /** The album lists one video; tapped, then tapped in the viewer, it plays a file equal to the original. */
    private static void listedAndPlayed(AlbumDataListActivity album, byte[] original) throws Exception {
        GridView grid2 = (GridView) album.findViewById(R.id.albumdatalist_hidden_gridview);
        assertEquals(1, grid2.getAdapter().getCount());
        VaultTestAccount.waitPastDoubleTapGuard();
        Shadows.shadowOf(grid2).performItemClick(0);
        Intent single = VaultTestAccount.next(album, SinglePhotoActivity1.class);
        final SinglePhotoActivity1 viewer = Robolectric.buildActivity(SinglePhotoActivity1.class, single).setup().get();
        VaultTestAccount.waitPastDoubleTapGuard();
        viewer.findViewById(R.id.singlephoto_photo_imgeview).performClick();
        final Intent[] play = new Intent[1];
        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                play[0] = Shadows.shadowOf(viewer).getNextStartedActivity();
                return play[0] != null;
            }
        });
        assertEquals(PlayVideoActivity.class.getName(), play[0].getComponent().getClassName());
        File played = new File(play[0].getStringExtra("path"));
        assertTrue(Arrays.equals(original, PrivateDocDropboxJobTest.readBytes(played)));
        ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class, play[0]).setup();
        // briefly covered by another window, the video plays on once the player is back in front
        player.pause().resume();
        VideoView videoView = (VideoView) player.get().findViewById(R.id.videoView);
        assertEquals(ShadowVideoView.START, Shadows.shadowOf(videoView).getCurrentVideoState());
    }
}
