/*
 * Lists the MediaStore videos of one folder bucket in a grid, and either hands a single tapped
 * video back to the caller or encrypts several selected videos into a hidden album. onStart reads
 * the folder path, bucket id and album id from the intent extras and calls loadVideos, which
 * queries MediaStore and posts message 3 so the handler gives the list to VideoGridAdapter. Taps
 * toggle entries in selectedVideoMap. The done button starts a worker thread that, for each video,
 * checks its size and the free space, saves an encrypted thumbnail, transcodes .3gp files,
 * encrypts the video and inserts an AlbumData row. The worker and the LocalCrypto progress
 * callbacks report through handler messages 2, 4 and 5; when processedCount reaches selectedCount,
 * the handler shows the result and offers to delete the imported originals.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Media;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.ffmpeg.FfmpegHelper;
import ws.cysano.im.legacy.LegacyTracking;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.albums.video.VideoUtils;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * the activity for importing. when importing several videos, we will show progresses.
 */
public class ImportVideosGridActivity extends BaseActivity implements OnClickListener, OnItemClickListener,
        LocalCrypto.ProgressListener2 {

    private GridView videoGrid;
    private TextView selectedCountText;

    private Button doneButton;
    private Button photosButton;
    private VideoGridAdapter adapter;

    /**
     * Set by updateGridColumns from the display size; getView uses shortSide / 4 - 5 as the
     * thumbnail height, which is the same column width the landscape layout is built from.
     */
    public int shortSide;
    public int longSide;

    /**
     * A non-empty chatId switches the screen into single-pick mode: the bottom bar and the done
     * button are hidden, and a tap returns one video instead of toggling the selection.
     */
    private String chatId; // chatId
    private String albumId;// albumId
    private String bucketId;
    /**
     * Used as the LIKE prefix on the DATA column in loadVideos, and its last path segment is the
     * folder name shown in the header.
     */
    private String folderPath;
    /**
     * Inserted into the progress dialog's message while importing.
     */
    public String hiddenName;
    private TextView folderNameText;

    // this map will contain selected videos, key is the video id, value is the video data.
    private HashMap<Integer, Object> selectedVideoMap = new HashMap<Integer, Object>();
    /**
     * Kept in step with selectedVideoMap by onItemClick; the handler compares it with
     * processedCount to detect the end of an import.
     */
    private int selectedCount = 0;// the count of selected videos
    /**
     * Rebuilt in place by loadVideos; grid positions index straight into it.
     */
    private ArrayList<VisibleAlbumData> videoList = null;// the videos of the bucket

    private HashMap<String, String> pathMap = new HashMap<String, String>();

    /**
     * Taken from the progress dialog when an import starts; its max is the block total and message
     * 4 moves its value.
     */
    public ProgressBar progressBar;
    private MessageDialog progressDialog;
    /**
     * True while an import runs. The cancel button clears it, the worker checks it before each
     * video, and isCancelled reports its negation to LocalCrypto.
     */
    private boolean importing = false;

    /**
     * Counts videos the worker has finished with, whether imported, skipped or failed.
     */
    private int processedCount = 0;// the count of the processed
    /**
     * Replaced by the block count of the selected files before the worker's loop starts.
     */
    private int totalCount = 100;// the total count of size for all selected videos
    /**
     * Counts onProgress callbacks; it is reset to zero at the start of each import.
     */
    private int progressCount = 0;// the current progress value
    private int successCount = 0;// the count of success video import the hiden album
    /**
     * Snapshot of the selected entries, kept after the import so the delete-originals dialog can
     * find the entries marked imported == 1.
     */
    private ArrayList<VisibleAlbumData> importingVideos;

    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes; larger files are skipped.
     */
    private static int maxFileSize = 500 * 1024 * 1024;

    /**
     * Hidden import button click.
     */
    @Override
    public void onClick(View v) {

        // Ignores a second tap that comes too soon, so one click cannot start two import threads.
        if (DoubleClickGuard.isFastDoubleClick())
            return;

        switch (v.getId()) {
            case R.id.importvideosgrid_done_btn: {
                ContentResolver cr = getContentResolver();

                // With nothing selected, a toast is shown instead of starting an import.
                if (selectedVideoMap.size() > 0) {
                    importing = true;

                    String message = getString(R.string.importing_videos_to_album, hiddenName);
                    progressDialog = new MessageDialog(this, true);
                    progressDialog.setTitle(R.string.select_album_dialog_move_videos);
                    progressDialog.setMessage(message);
                    progressBar = progressDialog.showProgressBar();
                    // The dialog cannot be dismissed by touch or back; only its cancel button ends
                    // the import early.
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    // Clearing importing makes the worker stop before its next video and makes
                    // LocalCrypto see isCancelled. showImportResult runs before selectedCount is
                    // reset, so the failure count still uses the size of the selection. Passing
                    // false means the grid reloads afterwards instead of the activity finishing.
                    progressDialog.setSinglePositiveButton(R.string.cancel, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            importing = false;

                            progressDialog.dismiss();
                            progressDialog = null;

                            if (selectedVideoMap != null) {
                                selectedVideoMap.clear();
                            }

                            showImportResult();
                            selectedCount = 0;
                            processedCount = 0;
                            selectedCountText.setText(getString(R.string.videos_selected, String
                                    .valueOf(selectedCount)));
                            showDeleteOriginalsDialog(false);
                        }
                    });
                    progressDialog.show();

                    // All file work runs off the main thread; every UI update goes back through
                    // handler messages.
                    Thread t = new Thread() {
                        public void run() {
                            importingVideos = new ArrayList<VisibleAlbumData>();
                            // Copies the selected values into importingVideos and collects their
                            // paths for the size count.
                            Set entrySet = selectedVideoMap.entrySet();
                            LocalCrypto localCrypto = new LocalCrypto();

                            List<String> sizeList = new ArrayList<String>();
                            for (Iterator it = entrySet.iterator(); it.hasNext();) {
                                Map.Entry mapentry = (Map.Entry) it.next();
                                VisibleAlbumData videoData = (VisibleAlbumData) mapentry.getValue();
                                importingVideos.add(videoData);

                                sizeList.add(videoData.path);
                            }

                            // The bar's max is the block count from FileUtil.countBlocks with 64 *
                            // 1024 = 65,536-byte blocks; onProgress moves the bar one step per
                            // callback.
                            totalCount = FileUtil.countBlocks(sizeList, 64 * 1024);
                            processedCount = 0;
                            progressCount = 0;
                            progressBar.setMax(totalCount);

                            for (VisibleAlbumData musicInfo : importingVideos) {
                                // Checked before each video, so a cancel takes effect between
                                // files or through isCancelled during encryption.
                                if (!importing) {
                                    break;
                                }

                                // Free space is measured again for each file, because earlier
                                // imports in the same run use it up.
                                long freeSpace = FileUtil.getAvailableSpace(ImportVideosGridActivity.this);
                                String originPath = musicInfo.path;
                                String time = String.valueOf(System.currentTimeMillis());
                                String encryptPath = "";

                                File file = new File(originPath);
                                // A missing file still counts as processed and sends message 5, so
                                // the completion check can still be reached.
                                if (!file.exists()) {
                                    processedCount++;
                                    handler.obtainMessage(5).sendToTarget();
                                    continue;
                                }

                                Long fileLen = file.length();
                                if (fileLen > maxFileSize) {
                                    // With a single selection, message 2 closes the dialog and
                                    // shows a size toast. processedCount is not incremented in
                                    // that branch, so message 5's completion check is not reached
                                    // for that video. With several selected videos, the oversized
                                    // one is just counted and skipped.
                                    if (importingVideos.size() == 1) {
                                        handler.obtainMessage(2).sendToTarget();
                                        continue;
                                    } else {
                                        processedCount++;
                                        handler.obtainMessage(5).sendToTarget();
                                        continue;
                                    }
                                } else if (fileLen * 2 > freeSpace) {
                                    processedCount++;
                                    handler.obtainMessage(5).sendToTarget();
                                    continue;
                                }

                                // If no thumbnail can be made, the video is not encrypted; it
                                // still counts as processed but not as a success.
                                Bitmap encodeBitmap = VideoUtils.getMicroThumbnail(ImportVideosGridActivity.this,
                                        originPath);
                                // The thumbnail and the encrypted video share the same time-based
                                // name in two different directories.
                                String thumbnailPath = StoragePaths.hiddenVideoThumbnailsDir + time + ".dat";
                                if (encodeBitmap != null) {
                                    byte[] buffer = BitmapUtil.compressToJpeg(encodeBitmap);
                                    localCrypto.saveEncryptedThumb(buffer, thumbnailPath, AppDataManager.peekInstance()
                                            .getCurrentUserId());
                                    BitmapUtils.recycleBitmap(encodeBitmap);
                                    encryptPath = StoragePaths.hiddenVideoDir
                                            + time + ".dat";

                                    // The transcode target is one fixed temporary file; it is
                                    // reused for each .3gp video and deleted after that video is
                                    // encrypted.
                                    String destPath = StoragePaths.hiddenVideoDir
                                            + "tmp.mp4";
                                    String encryptingPath = originPath;
                                    boolean transcoded = false;
                                    // The extension check is case-insensitive, so .3GP files are
                                    // transcoded too.
                                    if (originPath.toLowerCase().endsWith(".3gp")) {
                                        FfmpegHelper.transcodeToMpeg4(originPath, destPath);
                                        encryptingPath = destPath;
                                        transcoded = true;
                                    }

                                    Logger.info("ImportVideosGridActivity",  "test lost -> save import video original hidden path: " + encryptPath);
                                    // Passes this activity as the listener, so encryption drives
                                    // onProgress and can stop early through isCancelled.
                                    boolean encrypt = localCrypto.encryptFile(encryptingPath, encryptPath,
                                            AppDataManager.peekInstance().getCurrentUserId(), ImportVideosGridActivity.this);
                                    if (transcoded) {
                                        FileUtil.deleteFile(new File(destPath));
                                    }
                                    if (encrypt) {
                                        // Stores the row in the hidden album: type is the numeric
                                        // album id, name is the formatted duration, thumbnail is
                                        // the encrypted video path and url is the file extension.
                                        AlbumData album = new AlbumData();
                                        album.type = Integer.parseInt(albumId);
                                        album.name = CallPlusManager.formatDuration(musicInfo.duration);
                                        album.thumbnail = encryptPath;
                                        album.flags = 0;
                                        album.url = PrivateDocUtils.getFileExtension(musicInfo.path);
                                        album.position = 4;
                                        album.state = 0;
                                        album.order = 1;
                                        album.visible = AppDataManager.peekInstance().getCurrentUserId();

                                        AlbumDataDao.insertAlbum(album, ImportVideosGridActivity.this);

                                        // marks the original as imported, so it may be deleted afterwards
                                        musicInfo.imported = 1;
                                        successCount += 1;
                                    } else {
                                        // A failed encryption removes the encrypted thumbnail that
                                        // was already written for this video.
                                        FileUtil.deleteFile(new File(thumbnailPath));
                                    }
                                }

                                // Counted and reported for every video that reaches here, whether
                                // it succeeded or not.
                                processedCount++;
                                handler.obtainMessage(5).sendToTarget();
                            }
                        }
                    };
                    t.start();

                } else {
                    FileUtil.showToast(this,
                            R.string.choose_video_item, Toast.LENGTH_SHORT);
                }

                break;
            }
            case R.id.importvideosgrid_photos_btn:
                finish();
                break;
            default:
                break;
        }
    }

    // show the import result
    private void showImportResult() {
        // Failures are selectedCount - successCount, so skipped and cancelled videos count as
        // failed. For example, 5 selected and 3 succeeded shows 3 successes and 2 failures.
        String info = getString(R.string.album_import_success, successCount) + " ";
        Toast.makeText(this, info + getString(R.string.album_import_fail, (selectedCount - successCount)),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks whether the original files of the imported videos should be deleted.
     */
    private void showDeleteOriginalsDialog(final boolean finishToVideos) {

        // The dialog is only offered when at least one video was imported, and successCount is
        // reset here. Otherwise the grid is just refreshed.
        if (successCount > 0) {
            successCount = 0;

            String message = getString(R.string.confirm_save_videos);
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.delete_origin_videos);
            dialog.setMessage(message);
            dialog.setCancelable(false);
            // The negative button is labelled yes and deletes the originals; the positive button
            // is labelled no.
            dialog.setNegativeButton(R.string.yes, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentResolver cr = getContentResolver();
                    StringBuffer where = new StringBuffer();
                    where.append(Video.Thumbnails.VIDEO_ID).append("  = ?");

                    StringBuffer where2 = new StringBuffer();
                    where2.append(Media._ID).append("  = ?");

                    if (importingVideos != null) {
                        for (VisibleAlbumData albumData : importingVideos) {
                            // Only entries that the worker marked as imported are deleted: first
                            // the file, then the thumbnail rows by VIDEO_ID, then the media row by
                            // _ID.
                            if (albumData.imported != 1) {
                                continue;
                            }
                            FileUtil.deleteFile(new File(albumData.path));
                            cr.delete(Video.Thumbnails.EXTERNAL_CONTENT_URI, where.toString(),
                                    new String[]{String.valueOf(albumData.id)});
                            cr.delete(Media.EXTERNAL_CONTENT_URI, where2.toString(),
                                    new String[]{String.valueOf(albumData.id)});
                        }

                        Toast.makeText(ImportVideosGridActivity.this, R.string.albums_original_deleted,
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();

                        // finishToVideos is false after a cancel, which reloads the grid; it is
                        // true after a completed import, which returns RESULT_OK and closes the
                        // screen.
                        if (!finishToVideos) {
                            loadVideos();
                        } else {
                            Intent intent = new Intent(ImportVideosGridActivity.this, VideosActivity.class);
                            setResult(Activity.RESULT_OK, intent);
                            importingVideos.clear();
                            importingVideos = null;
                            finish();
                        }
                    }
                }
            });
            dialog.setPositiveButton(R.string.no, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (!finishToVideos) {
                        loadVideos();
                    } else {
                        Intent intent = new Intent(ImportVideosGridActivity.this, VideosActivity.class);
                        setResult(Activity.RESULT_OK, intent);
                        importingVideos.clear();
                        importingVideos = null;
                        finish();
                    }
                }
            });
            dialog.show();
            AppDataManager.peekInstance().unregisterReceivers();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hidden progress bar update handle.
     */
    Handler handler = new Handler() {
        // Runs on the main thread. Message 5 means one video is done, 2 means a single oversized
        // video, 3 means the list is loaded, and 4 carries a progress value in arg1.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5: {
                    Logger.info("ImportVideosGridActivity", "index:" + processedCount + " ,count的值:" + selectedCount + "success的值:"
                            + successCount);
                    LegacyTracking.stopTracking(getApplicationContext());

                    // The import is complete once every selected video has been processed.
                    if (selectedCount == processedCount) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        importing = false;
                        processedCount = 0;
                        showImportResult();
                        // Skips the follow-up dialog and the reset when the activity is already
                        // closing.
                        if (!ImportVideosGridActivity.this.isFinishing()) {
                            // Must run before successCount is reset on the next line, because the
                            // dialog only appears while successCount is greater than zero.
                            showDeleteOriginalsDialog(true);
                            successCount = 0;
                            if (selectedVideoMap != null) {
                                selectedVideoMap.clear();
                            }
                            selectedCount = 0;
                        }
                    }
                    break;
                }
                // Only the single-video oversize case sends this message; it closes the progress
                // dialog without running the completion path.
                case 2: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Toast.makeText(ImportVideosGridActivity.this, R.string.video_size_overload, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                // Hands the loaded list to the adapter; after the first call the adapter holds the
                // same list object that loadVideos refills.
                case 3: {
                    if (videoList != null) {
                        adapter.setVideos(videoList);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                // Progress is only applied while the dialog is still showing, so late callbacks
                // after a cancel are ignored.
                case 4: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressBar.setProgress(msg.arg1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    protected void onStop() {
        super.onStop();
    }

    /**
     * Recycle local variable memory.
     */
    protected void onDestroy() {
        // Releases the lists and maps, closes any progress dialog and clears the image cache.
        super.onDestroy();

        videoList.clear();
        videoList = null;

        selectedVideoMap.clear();
        selectedVideoMap = null;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        pathMap.clear();
        pathMap = null;

        ImageLoader.getInstance(this).clearCache();
        System.gc();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.importvideosgrid);
        videoGrid = (GridView) findViewById(R.id.importvideosgrid_select_gridview);

        // Runs after videoGrid is assigned, because it sets the column count on the grid.
        updateGridColumns();

        adapter = new VideoGridAdapter(this);
        videoGrid.setAdapter(adapter);
        videoGrid.setOnItemClickListener(this);
        videoGrid.setOnScrollListener(adapter);

        selectedCountText = (TextView) findViewById(R.id.importvideosgrid_selected_textveiw);
        selectedCountText.setText(getString(R.string.videos_selected, String.valueOf(selectedCount)));
        // Registers the item click listener again; the call at 455 has already done this.
        videoGrid.setOnItemClickListener(this);

        doneButton = (Button) findViewById(R.id.importvideosgrid_done_btn);
        doneButton.setOnClickListener(this);
        // The done button stays disabled until a video is selected.
        doneButton.setEnabled(false);

        photosButton = (Button) findViewById(R.id.importvideosgrid_photos_btn);
        photosButton.setOnClickListener(this);
        folderNameText = (TextView) findViewById(R.id.importvideosgrid_name_textveiw);

        // Starts empty; the list is filled by loadVideos when onStart runs.
        videoList = new ArrayList<VisibleAlbumData>();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the columns and thumbnail size after a rotation.
        updateGridColumns();
    }

    /**
     * Hidden from the previous activity to get the selected bucket id and hidden album id.
     */
    protected void onStart() {
        super.onStart();

        Intent intent = this.getIntent();
        if (intent != null) {
            chatId = intent.getStringExtra("chat");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                folderPath = extras.getString("data");
                albumId = extras.getString("albumId");
                // Reads the bucket id under the key spelled "ducketId".
                bucketId = extras.getString("ducketId");

                hiddenName = extras.getString("hiddenName");
            }

            // Chat mode hides the import controls; taps then return a single video.
            if (chatId != null && !chatId.equals("")) {
                RelativeLayout below = (RelativeLayout) findViewById(R.id.importvideosgrid_below_relativelayout);
                below.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }
        }

        StringBuffer selection = new StringBuffer();
        selection.append(Media.BUCKET_DISPLAY_NAME).append("  = ?");

        // The header shows the last path segment, for example "/sdcard/Movies" gives "Movies".
        String[] pathSplit = folderPath.split("/");
        String name = pathSplit[pathSplit.length - 1];
        folderNameText.setText(name);

        // Runs on every onStart, so returning to this screen reloads the bucket.
        loadVideos();
    }

    // load videos from the bucket
    private void loadVideos() {
        // get all videos from the current bucket
        ContentResolver cr = getContentResolver();
        // Matches rows under the folder path in the given bucket and only mp4 or 3gpp types,
        // newest first by _ID.
        String selection = Images.Media.DATA + " LIKE ?" + " AND " + Media.BUCKET_ID + " = ?" + " AND " +
                Media.MIME_TYPE + " IN ('video/mp4', 'video/3gpp')";
        Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, null, selection,
                new String[]{folderPath + "%", String.valueOf(bucketId)},
                Images.Media._ID + " desc");
        // The list object is reused rather than replaced, because the adapter keeps a reference to
        // it.
        if (videoList != null) {
            videoList.clear();
        } else {
            videoList = new ArrayList<VisibleAlbumData>();
        }

        VisibleAlbumData videoData = null;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            videoData = new VisibleAlbumData();
            videoData.id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            videoData.path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            videoData.title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
            videoData.bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
            int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
            // Milliseconds are converted to whole seconds, for example 95,400 ms gives 95. Clips
            // shorter than 1,000 ms also give 0 and take the fallback below.
            videoData.duration = (duration / 1000);

            // A zero duration is looked up again from the video's content URI through VideoUtils.
            if (videoData.duration == 0) {
                Uri uri = Uri.parse("content://media/external/video/media");
                uri = Uri.withAppendedPath(uri, "" + videoData.id);
                int intDuration = VideoUtils.getVideoDuration(
                        ImportVideosGridActivity.this, uri);
                videoData.duration = (intDuration);
            }

            videoList.add(videoData);
        }
        cursor.close();

        // A non-empty list is handed over through message 3. An empty one only needs a refresh,
        // since the adapter's shared list is already cleared.
        if (videoList.size() > 0) {
            Message message = handler.obtainMessage();
            message.what = 3;
            handler.sendMessage(message);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void updateGridColumns() {
        Display display = getWindowManager().getDefaultDisplay();
        // In landscape the column width is shortSide / 4 - 5 and the column count fills the long
        // side. For example, on 1920x1080 the width is 265 and 1920 / 265 gives 7 columns.
        // Portrait always uses 4.
        if (display.getWidth() > display.getHeight()) {
            shortSide = display.getHeight();
            longSide = display.getWidth();
            int gridColumnWidth = (shortSide / 4) - 5;
            int numColumns = longSide / gridColumnWidth;

            videoGrid.setNumColumns(numColumns);
        } else {
            shortSide = display.getWidth();
            longSide = display.getHeight();

            int numColumns = 4;

            videoGrid.setNumColumns(numColumns);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (chatId != null && !chatId.equals("")) {
            VisibleAlbumData videoData = videoList.get(position);
            File file = new File(videoData.path);
            if (!file.exists()) {
                ToastUtil.show(ImportVideosGridActivity.this, R.string.video_share_losed);
                return;
            }
            // Durations are in seconds, so videos of 2 minutes or longer cannot be sent to a chat.
            if (videoData.duration >= 120) {
                ToastUtil.show(ImportVideosGridActivity.this, R.string.video_unable_send);
                return;
            }
            Intent intent = new Intent();
            ArrayList<VisibleAlbumData> data = new ArrayList<VisibleAlbumData>();
            data.add(videoList.get(position));
            // Returns a one-element list under "datas" and finishes with RESULT_OK.
            intent.putParcelableArrayListExtra("datas", data);
            intent.putExtra("albumType", "albumType");
            ImportVideosGridActivity.this.setResult(Activity.RESULT_OK, intent);

            ImportVideosGridActivity.this.finish();
        } else {
            RelativeLayout relativeLayout = (RelativeLayout) view;
            ImageView cancelImage = (ImageView) relativeLayout.findViewById(R.id.select_grid_item_cancel_image);

            // The selection is keyed by MediaStore id, so tapping the same video again removes it
            // and decrements the count.
            Integer key = videoList.get(position).id;
            if (selectedVideoMap.get(key) == null) {
                selectedVideoMap.put(key, videoList.get(position));
                selectedCount++;
                selectedCountText
                        .setText(getString(R.string.videos_selected, String.valueOf(selectedCount)));
                adapter.notifyDataSetChanged();
            } else {
                selectedVideoMap.remove(key);
                selectedCount--;
                selectedCountText.setText(getString(R.string.videos_selected, String.valueOf(selectedCount)));
                adapter.notifyDataSetChanged();
            }

            // The done button is enabled only while at least one video is selected.
            if (selectedVideoMap.size() > 0) {
                doneButton.setEnabled(true);
            } else {
                doneButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onFinished(int result) {

    }

    @Override
    public boolean isCancelled() {
        // LocalCrypto polls this to stop encryption once importing has been cleared.
        return !importing;
    }

    @Override
    public void onProgress(int pos, int size) {
        // Ignores pos and size and adds one step per callback; the value goes to the main thread
        // through message 4, because the bar cannot be updated from the worker.
        progressCount++;
        int progress = progressCount;
        Message message = handler.obtainMessage(4);
        message.arg1 = progress;
        message.sendToTarget();
    }

    /**
     * Renders each grid cell from the activity's videoList and shows the selection overlay from
     * selectedVideoMap.
     */
    class VideoGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

        private ArrayList<VisibleAlbumData> videos;
        private Context context;

        public VideoGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reports zero items until setVideos has been called through message 3.
            return videos != null ? videos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position; selection uses the MediaStore id instead.
            return position;
        }

        public void setVideos(ArrayList<VisibleAlbumData> videos) {
            this.videos = videos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.video_grid_item, null);
                viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.select_video_item_image);
                viewHolder.durationText = (TextView) convertView.findViewById(R.id.video_item_duration);
                viewHolder.cancelImage = (ImageView) convertView.findViewById(R.id.select_video_item_cancel_image);

                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) viewHolder.thumbnail
                        .getLayoutParams();

                // A new cell gets the same square-ish height as the grid column width computed in
                // updateGridColumns.
                relativeParams.height = shortSide / 4 - 5;

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) viewHolder.thumbnail
                        .getLayoutParams();
                // A recycled cell has its height reset too, because shortSide can change after a
                // rotation.
                relativeParams.height = shortSide / 4 - 5;
            }

            VisibleAlbumData videoData = null;

            // Data is read from the activity's videoList, which is the same list that setVideos
            // gave this adapter.
            if (videoList != null && videoList.size() > 0) {
                videoData = videoList.get(position);
            }

            String originPath = videoData.path;
            // Tags the thumbnail view with the path it is about to load into it.
            viewHolder.thumbnail.setTag(originPath);

            String durationStr = CallPlusManager.formatDuration(videoData.duration);
            viewHolder.durationText.setText(durationStr);

            ImageLoader.getInstance(context).loadImage(viewHolder.thumbnail, originPath, "visibleVideo",
                    R.drawable.nophoto);

            // The overlay image marks videos whose MediaStore id is in the current selection.
            if (selectedVideoMap.get(this.videos.get(position).id) != null) {
                viewHolder.cancelImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.cancelImage.setVisibility(View.GONE);
            }

            return convertView;
        }

        public class ViewHolder {
            ImageView thumbnail;
            TextView durationText;
            ImageView cancelImage;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

    }
}
