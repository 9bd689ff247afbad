/*
 * Lists the images of one media-store bucket in a selectable grid. It copies the chosen ones into
 * encrypted files, each with two encrypted thumbnails and an album record, then offers to delete
 * the originals. loadPhotos fills photoList and posts message 3 so the adapter redraws, and taps
 * and the select-all button edit selectedPhotos. The import button starts a worker thread that
 * walks the selection oldest first and posts message 5 per item, which the handler turns into
 * progress until the last one. Completion and cancel both reach handleImportFinished, whose delete
 * thread posts 7 to close the screen or 8 to reload it.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.legacy.LegacyTracking;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/*****************************************************************************
 * 导入照片页面
 ****************************************************************************/
public class ImportPhotosGridActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ImportPhotosGridActivity";
    private PhotoGridAdapter photoAdapter;
    private Button backButton, importButton;
    private String albumPath;
    /**
     * Set by setupGridColumns from the display size; shortSide / 4 - 5 is the cell edge in pixels,
     * used for the grid layout, the item views and the decoded thumbnail size.
     */
    public int shortSide, longSide; //屏幕的宽的短边和长边
    private GridView gridView;
    /**
     * Keyed by the media-store _ID of each image with its VisibleAlbumData as value, so a key
     * present means selected; the import worker thread reads this map after the button press.
     */
    private HashMap<Integer, Object> selectedPhotos = new HashMap<Integer, Object>(); // 记录选中的图片
    /**
     * Kept equal to selectedPhotos.size() by every code path that edits the map, and only shown
     * through selectedCountText.
     */
    private int selectedCount = 0;
    private TextView selectedCountText, selectAllText, albumNameText;
    /**
     * Parsed with Integer.parseInt by the worker thread and stored as AlbumData.type, so a
     * non-numeric value throws there.
     */
    private String albumId;// 导入到的相册id
    /**
     * Passed as the only argument of the bucket_id query in loadPhotos; if it is null,
     * String.valueOf turns it into the text "null".
     */
    private String bucketId; // 获得这组图片所属的文件夹	
    private MessageDialog importProgressDialog; // 导入进度对话框
    /**
     * Taken from importProgressDialog.showProgressBar(); its maximum is importMax and its value is
     * importIndex.
     */
    public ProgressBar progressBar;
    private LoadingDialog deleteProgressDialog;
    /**
     * The same list object is handed to the adapter by message 3, so clearing or refilling it
     * changes what the adapter sees.
     */
    private ArrayList<VisibleAlbumData> photoList = null; // 图片列表
    /**
     * Built by the worker thread from the selection and sorted by date; importState 1 marks
     * entries encrypted successfully, which the delete thread later removes from the device.
     */
    public ArrayList<VisibleAlbumData> itemsToImport; // 要导入的图片列表
    public String hiddenName;
    /**
     * Filled with each path the adapter shows and emptied in onDestroy; nothing in this class
     * reads its values.
     */
    private HashMap<String, String> thumbPaths = new HashMap<String, String>();
    /**
     * Set true when an import starts; the worker checks it before each item and before posting
     * progress, so the cancel button stops the loop after the current item.
     */
    private boolean importing = false;
    /**
     * Incremented by the worker thread per encrypted image, used for the result toast, and reset
     * to zero in handleImportFinished once the delete prompt is shown.
     */
    private int successCount = 0;
    /**
     * importIndex counts progress messages received; importMax is the number of selected images at
     * import start.
     */
    private int importIndex = 0;
    private int importMax = 100;

    // 这里的handler处理所有的消息
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5: {// 导入photo
                    Logger.d(TAG, "index:" + importIndex + " ,max:" + importMax + " , successCount:" + successCount);

                    LegacyTracking.stopTracking(getApplicationContext());

                    // The message that arrives with importIndex at importMax - 1 ends the import.
                    // With importMax 3, the first two messages move importIndex 0→1→2 and the
                    // progress bar with it. The third sees 2 >= 2, closes the dialog, resets state
                    // and goes on to the delete prompt.
                    if (importIndex >= (importMax - 1)) {
                        if (importProgressDialog != null && importProgressDialog.isShowing()) {
                            importProgressDialog.dismiss();
                            importProgressDialog = null;
                        }
                        importing = false;
                        importIndex = 0;

                        if (selectedPhotos != null)
                            selectedPhotos.clear();
                        selectedCount = 0;

                        // A closing activity skips the toast and prompt, since
                        // handleImportFinished would open a dialog on it.
                        if (!isFinishing()) {
                            showImportResultToast();
                            // true marks a normal completion, so the delete prompt will close the
                            // screen rather than reload the grid.
                            handleImportFinished(true);
                        }
                    } else {
                        importIndex += 1;
                        if (importProgressDialog != null && importProgressDialog.isShowing()) {
                            progressBar.setProgress(importIndex);
                        }
                    }
                    break;
                }
                case 3: // 加载所有的图片
                    photoAdapter.setPhotos(photoList);
                    photoAdapter.notifyDataSetChanged();
                    break;
                // Sent after originals were deleted following a full import; returns RESULT_OK to
                // the caller with an intent naming PhotosActivity and closes the screen.
                case 7: // 原图已删除，结束页面
                    if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
                        deleteProgressDialog.dismiss();
                    }
                    Toast.makeText(ImportPhotosGridActivity.this, R.string.albums_original_deleted, Toast.LENGTH_SHORT).show();
                    Intent mIntent = new Intent(ImportPhotosGridActivity.this, PhotosActivity.class);
                    ImportPhotosGridActivity.this.setResult(Activity.RESULT_OK, mIntent);
                    itemsToImport.clear();
                    itemsToImport = null;
                    finish();
                    break;
                // Sent after originals were deleted following a cancelled import; the screen stays
                // open and reloads so removed images disappear.
                case 8: // 原图已删除，重新加载图片
                    if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
                        deleteProgressDialog.dismiss();
                    }
                    Toast.makeText(ImportPhotosGridActivity.this, R.string.albums_original_deleted, Toast.LENGTH_SHORT).show();
                    if (photoList != null) {
                        loadPhotos();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Counts every image not encrypted as failed, including ones skipped after a cancel: with 10
     * selected, a cancel after 4 successes reports 4 imported and 6 failed.
     */
    private void showImportResultToast() {
        StringBuilder resultText = new StringBuilder();
        resultText.append(getString(R.string.album_import_success, successCount));
        resultText.append(" ");

        resultText.append(getString(R.string.album_import_fail, importMax - successCount));
        Toast.makeText(ImportPhotosGridActivity.this, resultText, Toast.LENGTH_SHORT).show();
    }

    /**
     * In portrait the grid has 4 columns; in landscape, as many cells of the portrait size as fit
     * along the long side. Example: 1920x1080 landscape gives shortSide 1080, cell 1080 / 4 - 5 =
     * 265, and 1920 / 265 = 7 columns.
     */
    private void setupGridColumns() {
        Display display = getWindowManager().getDefaultDisplay();
        int columns = 1;
        if (display.getWidth() > display.getHeight()) {
            shortSide = display.getHeight();
            longSide = display.getWidth();
            columns = longSide / (shortSide / 4 - 5);
        } else {
            columns = 4;
            shortSide = display.getWidth();
            longSide = display.getHeight();
        }
        gridView.setNumColumns(columns);
    }

    /**
     * Builds the grid, wires the buttons and starts with an empty photoList; the bucket is read
     * and loaded in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.importphotosgrid);
        gridView = (GridView) findViewById(R.id.importphotosgrid_select_gridview);

        // Must run before any item view is built, since getView sizes cells from shortSide.
        setupGridColumns();

        photoAdapter = new PhotoGridAdapter(this);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(photoAdapter);
        selectedCountText = (TextView) findViewById(R.id.importphotosgrid_selected_textveiw);
        selectedCountText.setText(getString(R.string.images_selected,
                String.valueOf(selectedCount)));

        selectAllText = (TextView) findViewById(R.id.importphotosgrid_select_btn);
        selectAllText.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
        importButton = (Button) findViewById(R.id.importphotosgrid_import_btn);
        importButton.setOnClickListener(this);
        // Stays disabled until onItemClick or select-all puts at least one image in
        // selectedPhotos.
        importButton.setEnabled(false); // 一开始设置导入按钮不可点击
        backButton = (Button) findViewById(R.id.importphotosgrid_back_btn);
        backButton.setOnClickListener(this);
        albumNameText = (TextView) findViewById(R.id.importphotosgrid_name_textveiw);
        photoList = new ArrayList<VisibleAlbumData>();
        deleteProgressDialog = new LoadingDialog(this);
    }

    /**
     * Releases lists, dialogs and the shared ImageLoader cache; photoList and selectedPhotos are
     * null afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoList.clear();
        photoList = null;
        selectedPhotos.clear();
        selectedPhotos = null;
        if (photoAdapter != null) {
            photoAdapter.release();
        }
        if (importProgressDialog != null && importProgressDialog.isShowing()) {
            importProgressDialog.dismiss();
            importProgressDialog = null;
        }
        if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
            deleteProgressDialog.dismiss();
            deleteProgressDialog = null;
        }
        thumbPaths.clear();
        thumbPaths = null;
        ImageLoader.getInstance(this).clearCache();
        System.gc();
    }

    /**
     * Reads the extras and reloads the bucket each time the activity starts, so images changed
     * while it was in the background show up again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            albumPath = bundle.getString("data");
            albumId = bundle.getString("albumId");
            bucketId = bundle.getString("ducketId");
            hiddenName = bundle.getString("hiddenName");
        }
        StringBuffer whereBuf = new StringBuffer();
        whereBuf.append(ImageColumns.BUCKET_DISPLAY_NAME).append("  = ?");
        // Shows only the last path segment as the title, so "/storage/emulated/0/DCIM/Camera" is
        // shown as "Camera"; albumPath must be present or split fails.
        String[] list = albumPath.split("/");
        String fileName = list[list.length - 1];
        albumNameText.setText(fileName);
        loadPhotos();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /*
     * 加载所有的图片 获取图片的路径，id，...所有图片的信息
     */
    private void loadPhotos() {
        // Queries the media store synchronously on the calling thread and rebuilds photoList
        // newest-modified first; the grid only redraws when message 3 is handled.
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, null,
                "bucket_id =  ?", new String[]{String.valueOf(bucketId)}, "date_modified desc");
        photoList.clear();
        if (cursor != null) {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and photoList stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                VisibleAlbumData photoExtra = new VisibleAlbumData();
                photoExtra.id = cursor.getInt(cursor.getColumnIndex(Media._ID));
                photoExtra.dateModified = cursor.getLong(cursor.getColumnIndex(ImageColumns.DATE_MODIFIED));
                photoExtra.path = cursor.getString(cursor.getColumnIndex(Media.DATA));
                photoExtra.title = cursor.getString(cursor.getColumnIndex(ImageColumns.TITLE));
                photoExtra.bucketName = cursor.getString(cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME)); // 所属文件夹名称
                // Rows whose file no longer exists on disk are dropped, so the grid and the
                // select-all count cover only real files.
                if (photoExtra.path != null && new File(photoExtra.path).exists()) {
                    photoList.add(photoExtra);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // The grid is refreshed whether or not any photo was found.
        Message msg = handler.obtainMessage();
        msg.what = 3;
        handler.sendMessage(msg);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupGridColumns();
    }

    /**
     * Toggles one image in or out of the selection and updates its check icon directly on the
     * tapped view, without a full adapter refresh.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ImageView viewCheckBox = ((ImageView) ((RelativeLayout) view)
                .findViewById(R.id.select_grid_item_cancel_image));
        // Selection is keyed by media-store id, not by grid position, so it stays tied to the same
        // image across a reload.
        Integer key = photoList.get(position).id;
        if (selectedPhotos.get(key) == null) {
            selectedPhotos.put(key, photoList.get(position)); // 存放选中了Item对象
            viewCheckBox.setVisibility(View.VISIBLE);
            selectedCount++;
        } else {
            selectedPhotos.remove(key);// 删除key对应的对象
            viewCheckBox.setVisibility(View.GONE);
            selectedCount--;
        }
        selectedCountText.setText(getString(R.string.images_selected,
                String.valueOf(selectedCount)));
        // Resets the label to "select all" first and flips it to "Deselect" only when every listed
        // image is selected.
        selectAllText.setText(R.string.albums_select_all);
        if (selectedPhotos.size() > 0) {
            importButton.setEnabled(true);
            if (selectedPhotos.size() == photoList.size()) {
                selectAllText.setText(R.string.Deselect);
            }
        } else {
            importButton.setEnabled(false);
        }
    }

    /**
     * Shows the images of photoList with their check icons; the scroll callbacks and release are
     * empty.
     */
    class PhotoGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
        private Context context;
        private ArrayList<VisibleAlbumData> photos;

        public PhotoGridAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list, before message 3 is first handled, shows as an empty grid.
            return photos != null ? photos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Uses the position itself as the item id.
            return id;
        }

        /**
         * Keeps a reference to the caller's list rather than a copy, so later edits to photoList
         * reach the adapter.
         */
        public void setPhotos(ArrayList<VisibleAlbumData> photos) {
            this.photos = photos;
        }

        public void release() {
        }

        // gridView的滚动状态监听
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }

        /**
         * Reuses convertView through its GridViewHolder when possible, and reapplies the cell size
         * in both branches so a recycled view picks up a new shortSide after rotation.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder holder = null;
            if (convertView == null) {
                holder = new GridViewHolder();
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.select_grid_item, null);
                holder.cancelIcon = (ImageView) convertView
                        .findViewById(R.id.select_grid_item_cancel_image);
                holder.thumbnail = (ImageView) convertView
                        .findViewById(R.id.select_grid_item_image);
                // 修改大小
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                // A square cell of shortSide / 4 - 5 pixels, matching the column count chosen in
                // setupGridColumns.
                params.height = shortSide / 4 - 5;
                params.width = shortSide / 4 - 5;
                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
                // 修改大小
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                params.height = shortSide / 4 - 5;
                params.width = shortSide / 4 - 5;
            }
            // 获取当前图片
            VisibleAlbumData item = null;
            // With an empty photoList, item stays null here.
            if (photoList != null && photoList.size() > 0) {
                item = photoList.get(position);
            }

            thumbPaths.put(item.path, item.path);
            String currentPath = item.path;
            // The image view is tagged with the path before ImageLoader fills it, with
            // R.drawable.nophoto as the placeholder.
            holder.thumbnail.setTag(currentPath);
            ImageLoader cacheTask = ImageLoader.getInstance(context);
            cacheTask.loadImage(holder.thumbnail, currentPath, "visible", R.drawable.nophoto);
            // 检查是否选中
            if (selectedPhotos.get(photos.get(position).id) != null) {
                holder.cancelIcon.setVisibility(View.VISIBLE);
            } else {
                holder.cancelIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class GridViewHolder {
            ImageView thumbnail;
            ImageView cancelIcon;
        }
    }

    /**
     * Handles the back, select-all and import buttons; a click within DoubleClickGuard's
     * fast-click window is ignored.
     */
    @Override
    public void onClick(View v) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.importphotosgrid_back_btn:
                finish();
                break;
            case R.id.importphotosgrid_select_btn:
                // If everything is selected this clears the selection, otherwise it selects every
                // image in photoList; an empty list counts as all selected and stays empty.
                if (selectedPhotos.size() == photoList.size()) {
                    selectAllText.setText(R.string.albums_select_all);
                    selectedPhotos.clear();
                    importButton.setEnabled(false);
                } else {
                    selectAllText.setText(R.string.Deselect);
                    importButton.setEnabled(true);
                    selectedPhotos.clear();
                    for (VisibleAlbumData photo : photoList) {
                        selectedPhotos.put(photo.id, photo);
                    }
                }
                selectedCount = selectedPhotos.size();
                selectedCountText.setText(getString(R.string.images_selected,
                        String.valueOf(selectedCount)));
                photoAdapter.notifyDataSetChanged();

                break;
            case R.id.importphotosgrid_import_btn:
                // Without the premium purchase, the selected count must fit under the limit
                // AlbumDataDao checks for the current user, or the premium guide opens and nothing
                // is imported.
                int ni = selectedPhotos.size();
                if (ni <= 0) {
                    FileUtil.showToast(this, R.string.choose_data_item, Toast.LENGTH_SHORT);
                } else {
                    if (!PremiumFeatures.isPremiumPurchased()) {
                        String mUserMame = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
                        if (!AlbumDataDao.hasRoomForType1(this, mUserMame, ni)) {
                            GuideManager.startPremiumGuide("B5", this);
                            return;
                        }
                    }
                    importing = true;
                    String message = getString(R.string.importing_photos_to_album, hiddenName);
                    // 创建一个显示进度条的Dialog
                    importProgressDialog = new MessageDialog(this, true);
                    importProgressDialog.setTitle(R.string.select_album_dialog_move_photos);
                    importProgressDialog.setMessage(message);
                    progressBar = importProgressDialog.showProgressBar();
                    importProgressDialog.setCanceledOnTouchOutside(false);
                    importProgressDialog.setCancelable(false);
                    // Cancel stops the worker at its next check, clears the selection and UI,
                    // reports results, and calls handleImportFinished(false) so the prompt reloads
                    // the grid instead of closing the screen.
                    importProgressDialog.setSinglePositiveButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            importing = false;
                            importProgressDialog.dismiss();
                            importProgressDialog = null;
                            selectedPhotos.clear();
                            selectAllText.setText(R.string.albums_select_all);
                            selectedCount = 0;
                            importButton.setEnabled(false);
                            selectedCountText.setText(getString(R.string.images_selected,
                                    String.valueOf(selectedCount)));
                            showImportResultToast();
                            handleImportFinished(false);
                            importIndex = 0;
                        }
                    });
                    // Fixed before the worker starts; the handler compares importIndex against
                    // this to detect the last item.
                    importMax = selectedPhotos.size();
                    progressBar.setMax(importMax);
                    importProgressDialog.show();
                    // The import runs off the main thread and reports each item only through
                    // handler messages; successCount and importState are written here and read on
                    // the main thread after completion.
                    new Thread() {
                        @Override
                        public void run() {
                            AnalyticsReporter.trackOnce(ImportPhotosGridActivity.this,
                                    "importphoto_ga",
                                    "Vault Photo",
                                    "import_photo",
                                    null);
                            // Every selected image starts with importState 0, so only images
                            // encrypted in this run are later removed from the device.
                            itemsToImport = new ArrayList<VisibleAlbumData>();
                            Set<Map.Entry<Integer, Object>> set = selectedPhotos.entrySet();
                            LocalCrypto crypto = new LocalCrypto();
                            for (Map.Entry<Integer, Object> next : set) {
                                VisibleAlbumData item = (VisibleAlbumData) next.getValue();
                                item.importState = 0;
                                itemsToImport.add(item);
                            }
                            Logger.d(TAG, "import photo number is:" + itemsToImport.size());

                            // 按修改时间排序，早的在前面
                            DateComparator comparator = new DateComparator();
                            // Sorts by dateModified ascending, so the oldest image is encrypted
                            // first; equal dates keep the map's iteration order.
                            Collections.sort(itemsToImport, comparator);

                            // 导入内容结合一个thumbnail
                            for (VisibleAlbumData ph : itemsToImport) {
                                if (!importing)
                                    break;
                                String filePath = ph.path;
                                if (new File(filePath).exists()) {
                                    // The current time in milliseconds names all three output
                                    // files of this image, for example 1700000000000.dat and
                                    // 1700000000000_2.dat in the thumbnail folder and
                                    // 1700000000000.dat in the image folder.
                                    String hiddenFilename = String.valueOf(System.currentTimeMillis());
                                    // Two thumbnails are decoded at the grid cell size, one
                                    // through decodeRotatedFile and one through
                                    // decodeFileThumbnail.
                                    Bitmap image = BitmapUtils.decodeRotatedFile(filePath, shortSide / 4 - 5);
                                    if (image == null) {
                                        Logger.e(TAG, "get thumbnail bmp fail " + filePath);
                                    }
                                    Bitmap image2 = BitmapUtils.decodeFileThumbnail(filePath, shortSide / 4 - 5);
                                    if (image2 == null) {
                                        Logger.e(TAG, "get thumbnail bmp2 fail " + filePath);
                                    }
                                    // If both decodes fail, the image is skipped: no file is
                                    // written, it is not counted as a success, and only the
                                    // progress message below is sent.
                                    if (image == null && image2 == null) {
                                        Logger.d(TAG, "get thumb photo fail!" + filePath);
                                    } else {
                                        byte[] thumbnail = BitmapUtil.compressToJpeg(image);
                                        byte[] thumbnail2 = BitmapUtil.compressToJpeg(image2);
                                        String thumbfileName = StoragePaths.hiddenThumbnailsDir + hiddenFilename + ".dat";
                                        String thumbfileName2 = StoragePaths.hiddenThumbnailsDir + hiddenFilename + "_2.dat";
                                        if (!crypto.saveEncryptedThumb(thumbnail, thumbfileName, AppDataManager.peekInstance().getCurrentUserId())) {
                                            Logger.e(TAG, "encryptThumb thumbnail fail " + filePath);
                                        }
                                        if (!crypto.saveEncryptedThumb(thumbnail2, thumbfileName2, AppDataManager.peekInstance().getCurrentUserId())) {
                                            Logger.e(TAG, "encryptThumb thumbnail2 fail " + filePath);
                                        }
                                        BitmapUtils.recycleBitmap(image);
                                        BitmapUtils.recycleBitmap(image2);
                                        String hiddenPath = StoragePaths.hiddenImagesDir + hiddenFilename + ".dat";
                                        Logger.d(TAG, "test lost -> save image original hidden path: " + hiddenPath);
                                        // 图片加密
                                        if (crypto.encryptFile(filePath, hiddenPath, AppDataManager.peekInstance().getCurrentUserId())) {
                                            AlbumData aData = new AlbumData();// 插入相册，设置成加密文件的路径
                                            aData.type = Integer.parseInt(albumId);
                                            // The record's title holds the encrypted file's path,
                                            // and visible holds the current user id.
                                            aData.title = StoragePaths.hiddenImagesDir + hiddenFilename + ".dat";
                                            aData.state = 0;
                                            aData.position = 1;
                                            aData.flags = 0;
                                            aData.visible = AppDataManager.peekInstance().getCurrentUserId();
                                            AlbumDataDao.insertAlbum(aData, ImportPhotosGridActivity.this);
                                            successCount += 1;
                                            ph.importState = 1; // 标记ph已经导入成功
                                        } else {
                                            Logger.e(TAG, "encrypt photo fail!" + filePath);
                                            // On failed encryption the two thumbnails just written
                                            // are removed, so no thumbnails are left without an
                                            // image.
                                            FileUtil.deleteFile(new File(thumbfileName));
                                            FileUtil.deleteFile(new File(thumbfileName2));
                                        }
                                    }
                                } else {
                                    Logger.d(TAG, "photo not exist:" + filePath);
                                    // A missing file still posts one progress message, so the
                                    // handler's count reaches importMax and the import ends.
                                    handler.obtainMessage(5).sendToTarget();
                                    continue;
                                }
                                // After a cancel no further message is posted, so the completion
                                // branch of message 5 is not reached for this run.
                                if (importing)
                                    handler.obtainMessage(5).sendToTarget();
                            }
                        }
                    }.start();
                }
                break;
        }
    }

    /**
     * Orders VisibleAlbumData by dateModified ascending: a value of 100 sorts before 200, and
     * equal values return 0.
     */
    public class DateComparator implements Comparator {
        public int compare(Object album1, Object album2) {
            return compareByDate(((VisibleAlbumData) album1), ((VisibleAlbumData) album2));
        }

        public int compareByDate(VisibleAlbumData album1, VisibleAlbumData album2) {
            if (album1.dateModified > album2.dateModified) {
                return 1;
            } else if (album1.dateModified < album2.dateModified) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * With at least one success, it asks whether to delete the originals that were encrypted.
     * deleteOriginal decides the outcome: true closes the screen with RESULT_OK, false reloads the
     * grid. With no success it only posts message 3 to redraw.
     */
    private void handleImportFinished(boolean deleteOriginal) {
        if (successCount > 0) {
            if (!isFinishing()) {
                // Cleared before the prompt so a later import counts from zero.
                successCount = 0;
                String confirmText = getString(R.string.confirm_save_photos);
                MessageDialog confirmDlg = new MessageDialog(this);
                confirmDlg.setTitle(R.string.delete_origin_photos);
                confirmDlg.setMessage(confirmText);
                confirmDlg.setCancelable(false);
                // The button labelled "yes" is registered as the negative button and "no" as the
                // positive one; "yes" starts deletion.
                confirmDlg.setNegativeButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        DoubleClickGuard.isFastDoubleClick();
                        deleteProgressDialog.setCancelable(false);
                        deleteProgressDialog.show();

                        new Thread() {
                            public void run() {
                                ContentResolver cr = getContentResolver();
                                StringBuffer whereBuf = new StringBuffer();
                                whereBuf.append(Thumbnails.IMAGE_ID).append("  = ?");
                                StringBuffer whereBuf2 = new StringBuffer();
                                whereBuf2.append(Media._ID).append("  = ?");
                                // Only entries with importState 1 are removed: the file itself,
                                // its media-store thumbnail rows matched by image id, and its
                                // media row matched by _ID.
                                for (VisibleAlbumData vd : itemsToImport) {
                                    if (vd.importState == 1) { // 如果已经导入成功则删除
                                        // 删除文件
                                        FileUtil.deleteFile(new File(vd.path));
                                        cr.delete(Thumbnails.EXTERNAL_CONTENT_URI, whereBuf.toString(), new String[]{
                                                String.valueOf(vd.id),});
                                        cr.delete(Media.EXTERNAL_CONTENT_URI, whereBuf2.toString(), new String[]{
                                                String.valueOf(vd.id),});
                                    }
                                }
                                // Posts 7 to close the screen or 8 to reload it, each after
                                // dismissing the loading dialog on the main thread.
                                if (deleteOriginal) {
                                    handler.obtainMessage(7).sendToTarget();
                                } else {
                                    handler.obtainMessage(8).sendToTarget();
                                }
                            }
                        }.start();
                    }
                });
                confirmDlg.setPositiveButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        DoubleClickGuard.isFastDoubleClick();
                        // Keeping the originals after a cancel reloads the grid; after a full
                        // import it returns RESULT_OK and closes, like message 7 but without
                        // deletion.
                        if (!deleteOriginal)
                            loadPhotos();
                        else {
                            Intent mIntent = new Intent(ImportPhotosGridActivity.this, PhotosActivity.class);
                            ImportPhotosGridActivity.this.setResult(Activity.RESULT_OK, mIntent);
                            itemsToImport.clear();
                            itemsToImport = null;
                            finish();
                        }
                    }
                });
                confirmDlg.show();
                AppDataManager.peekInstance().registerReceivers();
            }
        } else {
            // Nothing to delete, so the grid is only redrawn from the current photoList.
            handler.obtainMessage(3).sendToTarget();
        }
    }
}
