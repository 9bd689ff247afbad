/*
 * Shows the Dropbox transfer screen with a download tab and an upload tab, each listing finished
 * records (log) and pending ones (present) read from PrivateDocTransferLogTable. When it opens in
 * download mode, it fetches listings for the folders passed in the intent, creates a local album
 * for each non-empty folder and hands each listing to DropboxHelper for downloading, counting the
 * replies through the handler. It registers itself as listener on the head task of
 * TransferManager's download or upload queue, and progress and completion callbacks update the
 * present list in place. refreshViews redraws both lists after each change, and dialogs let the
 * user clear the log or delete, stop or restart one pending record.
 */
package ws.cysano.im.ui.vault.doc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.db.PrivateDocTransferLogTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.private_doc.TransferLog;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.ui.vault.adapter.TransferAdapter;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * DropboxLoadListener is what brings onProgress and onComplete from the transfer task this
 * activity is registered on.
 */
public class DownloadUploadInfoActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, DropboxHelper.DropboxLoadListener {
    private Button uploadButton;// 上传按钮
    private Button downloadButton;// 下载按钮
    private Button backButton;// 返回按钮
    private TextView logTextView;// 日志记录textView
    private Button logDeleteButton;// 日志记录删除按钮
    private ListView logListView;// 日志记录列表
    private RelativeLayout logItemLayout;// 日志记录大布局
    private TextView presentTextView;// 正在记录textView
    private ListView presentListView;// 正在记录列表
    private ScrollView scrollView;// 包含两个列表的滚动视图
    /**
     * Static, so it is shared by every instance of this activity; the folder callbacks started in
     * showDownloadRecords return early once onDestroy has set it, and onResume clears it again.
     */
    private static boolean destroyed = false; // 判断本Activity是否已销毁

    private TransferAdapter logAdapter;
    private TransferAdapter presentAdapter;
    private RelativeLayout emptyBackground;// 空数据的背景控件
    private TextView emptyTextView;// 空数据的提示信息控件

    private DropboxAPI<AndroidAuthSession> dropboxApi;

    /**
     * Starts true, so an intent without extras opens the download tab; both tab methods set it as
     * well.
     */
    private boolean isDownload = true;// 判断是显示上传功能还是下载功能
    /**
     * Read from the intent extra "dropboxtype", default 0. With 1, each synced folder becomes an
     * album of type 1 and its images are downloaded; with 2, an album of type 4 and its video; any
     * other value syncs nothing.
     */
    private int dropboxType; // 判断是否是进入相册/相集状态
    /**
     * Both lists are replaced by new objects on every tab switch, and refreshViews hands the
     * current ones to the adapters.
     */
    private ArrayList<TransferLog> logRecords = null; // 历史数据
    private ArrayList<TransferLog> presentRecords = null; // 正在进行数据

    /**
     * Replaced by the intent's "datas" list, which is null when that extra is absent;
     * showDownloadRecords checks for that before counting.
     */
    private ArrayList<PrivateDocData> datas = new ArrayList<PrivateDocData>();

    /**
     * folderCount is fixed before any folder task starts, and completedCount rises by one for each
     * message 4; when they meet, the download lists are reloaded.
     */
    private int folderCount = 0; // 相册中文件夹的个数
    private int completedCount = 0; // 相册中文件夹同步完成的个数

    /**
     * The pending record last tapped, which the item dialog acts on; onComplete swaps it for the
     * reloaded record when the ids match.
     */
    private TransferLog selectedRecord;

    /**
     * Built on the first tap of the log delete button and reused through showAgain; itemDialog is
     * rebuilt on every row tap because its options depend on the record's state.
     */
    private MenuListDialog logDialog;// 删除历史记录对话框
    private MenuListDialog itemDialog;// 选择项目对话框

    /**
     * Created on the main thread, so list edits from messages 3 and 4 run there. Message 3 carries
     * in arg1 the index a finished record had in presentRecords; message 4 carries an album id in
     * arg1 and a folder listing in obj, or neither for an empty folder.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    // 任务完成，从正在进行中移到日志记录
                    if (msg.arg1 < presentRecords.size()) {
                        TransferLog doc = presentRecords.remove(msg.arg1);
                        // Records moved to the log get state 1 and go to its top.
                        doc.state = 1;
                        logRecords.add(0, doc);
                    }
                    refreshViews();
                    break;
                case 4:
                    // 文件夹信息获取完成，开始同步文件夹内容
                    // This counts folders whose listing has arrived. Once every counted folder
                    // is in, the lists are reloaded with argument 1, which does not start the
                    // folder sync again.
                    completedCount++;
                    if (msg.obj != null) {
                        DropboxAPI.Entry entry = (DropboxAPI.Entry) msg.obj;
                        int albumId = msg.arg1;
                        if (dropboxType == 1) {
                            // The shorter screen side is passed as the image size, so a 1080 by
                            // 1920 display gives 1080.
                            Display display = getWindowManager().getDefaultDisplay();
                            int size = display.getWidth() > display.getHeight() ? display.getHeight()
                                    : display.getWidth();
                            // The trailing "1" here and "2" for video are the same strings
                            // ItemMenuListener looks for in a record's data1 when it restarts a
                            // download.
                            DropboxHelper.downloadImageFolder(entry, DownloadUploadInfoActivity.this, albumId, size,
                                    "1");
                        } else if (dropboxType == 2) {
                            DropboxHelper.downloadVideoFolder(entry, DownloadUploadInfoActivity.this, albumId, "2");
                        }
                    }
                    if (completedCount >= folderCount) {
                        showDownloadRecords(1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.load_info_layout);
        bindViews();
        // Runs after bindViews because it ends by filling the lists through one of the tab
        // methods.
        readIntentAndInit(); // 读取Intent寄放数据
    }

    /**
     * Only the four buttons and the present list get listeners; the log list takes no taps.
     */
    private void bindViews() {
        uploadButton = (Button) findViewById(R.id.load_info_upload_btn);
        uploadButton.setOnClickListener(this);
        downloadButton = (Button) findViewById(R.id.load_info_download_btn);
        downloadButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.load_info_back_btn);
        backButton.setOnClickListener(this);

        presentTextView = (TextView) findViewById(R.id.load_info_present_textview);
        logListView = (ListView) findViewById(R.id.load_info_log_listView);
        logItemLayout = (RelativeLayout) findViewById(R.id.load_info_log_item_relativelayout);
        logTextView = (TextView) findViewById(R.id.load_info_log_textview);
        logDeleteButton = (Button) findViewById(R.id.load_info_log_delbtn);
        logDeleteButton.setOnClickListener(this);
        presentListView = (ListView) findViewById(R.id.load_info_present_listView);
        presentListView.setOnItemClickListener(this);

        emptyBackground = (RelativeLayout) findViewById(R.id.load_info_mid_null_bg);
        emptyTextView = (TextView) findViewById(R.id.load_info_listnull_textview);
        scrollView = (ScrollView) findViewById(R.id.load_info_mid_scrollview);
    }

    /**
     * 读取传过来的初始化值
     */
    private void readIntentAndInit() {
        Intent intent = getIntent();
        if (intent != null) {
            // Expects the starting intent to carry the extras "isDownload", "datas" and
            // "dropboxtype".
            Bundle bundle = intent.getExtras();
            isDownload = bundle.getBoolean("isDownload");
            // 获取传入的文件数据集合
            datas = bundle.getParcelableArrayList("datas");
            // dropbox相册类型参数
            dropboxType = bundle.getInt("dropboxtype", 0);
        }

        // 获取dropbox API的实例对象
        dropboxApi = DropboxHelper.getApi(this);

        // Only this first download load passes 0, which is what starts the folder sync.
        if (isDownload) {
            showDownloadRecords(0);
        } else {
            showUploadRecords();
        }
    }

    /***************************** begin 按钮的事件监听相关方法 ******************************/

    /**
     * 显示上传任务，在日志记录中加载数据，在正在进行中读取线程的上传进度
     */
    private void showUploadRecords() {
        // The tab colours mark upload as selected; both lists are then loaded with operation 1,
        // true giving finished log records and false pending ones.
        int mBlue = getResources().getColor(R.color.title_blue);
        int mWhite = getResources().getColor(R.color.text_white);
        uploadButton.setTextColor(mBlue);
        uploadButton.setBackgroundResource(R.drawable.friend_top_tab2_on);
        downloadButton.setTextColor(mWhite);
        downloadButton.setBackgroundResource(R.drawable.friend_top_tab1);
        isDownload = false;

        logTextView.setText(R.string.privatedoc_upload_record);
        logRecords = PrivateDocTransferLogTable.getRecords(1, AppDataManager.getInstance().getUserId(), this, true);
        presentTextView.setText(R.string.privatedoc_upload_list);
        presentRecords = PrivateDocTransferLogTable.getRecords(1, AppDataManager.getInstance().getUserId(), this, false);
        emptyTextView.setText(R.string.privatedoc_no_upload_task);

        // Only the task at the head of the upload queue gets this activity as listener, so
        // progress arrives for that one alone; onDestroy detaches it.
        DropboxUploadTask task = TransferManager.getInstance().peekUpload();
        if (task != null) {
            task.setListener(this);
        }

        refreshViews();
        // Posted so that the scroll to the top runs after the list heights set in refreshViews
        // have been laid out.
        presentListView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * 显示下载任务，如果是在相册中，则获取相册文件下载，以及正在进行线程的下载进度
     * 
     * @param i 为0时同步传入的相册文件夹
     */
    private void showDownloadRecords(int i) {
        // Mirrors showUploadRecords with operation 0. A value of 1 for i, passed by tab switches
        // and by the end of a folder sync, skips the folder fetch, so folders are never fetched
        // twice.
        int mBlue = getResources().getColor(R.color.title_blue);
        int mWhite = getResources().getColor(R.color.text_white);
        downloadButton.setTextColor(mBlue);
        downloadButton.setBackgroundResource(R.drawable.friend_top_tab1_on);
        uploadButton.setTextColor(mWhite);
        uploadButton.setBackgroundResource(R.drawable.friend_top_tab2);
        isDownload = true;

        logTextView.setText(R.string.privatedoc_download_record);
        logRecords = PrivateDocTransferLogTable.getRecords(0, AppDataManager.getInstance().getUserId(), this, true);
        presentTextView.setText(R.string.privatedoc_download_list);
        presentRecords = PrivateDocTransferLogTable.getRecords(0, AppDataManager.getInstance().getUserId(), this, false);
        // 获取相册中下载的线程
        if (i == 0) {
            // Both counters are reset and the full folder total is known before any task starts,
            // so message 4 always compares against the final total.
            folderCount = 0;
            completedCount = 0;
            if (datas != null) {
                for (PrivateDocData data : datas) {
                    if (data.type.equals("folder")) {
                        folderCount++;
                    }
                }
            }

            if (folderCount > 0) {
                int count = 0;
                for (final PrivateDocData doc : datas) {
                    if (doc.type.equals("folder")) {
                        count++;
                        // One listing task per folder, started with that folder's path; the
                        // callback captures doc so the album is named after the remote folder.
                        GetFolderInfoTask task = new GetFolderInfoTask(new DropboxHelper.DropboxEntryCallback() {
                            @Override
                            public void onEntry(DropboxAPI.Entry entry) {
                                // activity销毁，不继续执行
                                if (destroyed) {
                                    return;
                                }
                                String remoteFolderName = doc.name;
                                // An empty remote folder creates no album; it only reports that its
                                // listing has arrived.
                                if (entry.contents.size() > 0) {
                                    if (dropboxType == 1 || dropboxType == 2) {
                                        int userId = AppDataManager.getInstance().getUserId();
                                        Album album = new Album();
                                        album.albumName = remoteFolderName;
                                        if (dropboxType == 1) {
                                            // 更新相册先、相夹操作
                                            album.albumType = 1;
                                        } else if (dropboxType == 2) {
                                            // 更新相集操作
                                            album.albumType = 4;
                                        }
                                        album.defaultFlag = 0;
                                        album.authorityId = userId;
                                        // album.id is read right after insertAlbum and sent in
                                        // arg1, so the handler downloads the folder's files into
                                        // that album.
                                        AlbumDao.insertAlbum(album, getApplicationContext());
                                        int albumId = album.id;
                                        Message msg = handler.obtainMessage(4);
                                        msg.obj = entry;
                                        msg.arg1 = albumId;
                                        handler.sendMessage(msg);
                                    }
                                } else {
                                    handler.sendEmptyMessage(4);
                                }
                            }
                        }, dropboxApi);
                        task.execute(new String[] {
                            doc.path
                        });
                    }
                }
            }
        }
        emptyTextView.setText(R.string.privatedoc_no_download_task);

        // Same head-of-queue registration as in showUploadRecords, here for the download queue.
        DropboxDownloadTask task = TransferManager.getInstance().peekDownload();
        if (task != null) {
            task.setListener(this);
        }

        refreshViews();
        presentListView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }

    /*************************** end 按钮事件监听相关方法 **********************************/

    /*************************** begin 动态设置ListView的高度 ***************************/
    public void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        // Gives the list its full content height so that both lists can sit inside one ScrollView.
        // For 3 rows of 60 px with a 2 px divider the height is 180 + 2 × 2 = 184 px.
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
                // No recycled view is passed, so every row is inflated afresh just to be measured
                // with an unspecified size.
                View listItem = listAdapter.getView(i, null, listView);
                // 计算子项View 的宽高
                listItem.measure(0, 0);
                // 统计所有子项的总高度
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            ((ViewGroup.MarginLayoutParams) params).setMargins(0, 10, 0, 10); // 设置view之间的间隔
            listView.setLayoutParams(params);
        }
    }

    /************************ end 动态设置ListView的高度 **********************/

    /************************* begin 显示单个item的listView ********************/
    private void refreshViews() {
        // The adapters are created on the first call; after that they are only given the current
        // lists, since the tab methods replace logRecords and presentRecords with new objects.
        if (logAdapter != null) {
            logAdapter.setItems(logRecords);
            setListViewHeight(logListView);
        } else {
            logAdapter = new TransferAdapter(getApplicationContext(), logRecords);
            logListView.setAdapter(logAdapter);
            setListViewHeight(logListView);
        }
        // 如果logRecords数据不为空则显示
        if (logRecords.size() == 0) {
            logItemLayout.setVisibility(View.GONE);
        } else {
            logItemLayout.setVisibility(View.VISIBLE);
        }

        if (presentAdapter != null) {
            presentAdapter.setItems(presentRecords);
            setListViewHeight(presentListView);
        } else {
            presentAdapter = new TransferAdapter(getApplicationContext(), presentRecords);
            presentListView.setAdapter(presentAdapter);
            setListViewHeight(presentListView);
        }

        // 如果记录位空的话，则隐藏正在记录
        if (presentRecords.size() == 0) {
            presentTextView.setVisibility(View.GONE);
        } else {
            presentTextView.setVisibility(View.VISIBLE);
        }

        // The empty-state background shows only when both lists are empty; otherwise the scroll
        // view holding both sections is shown.
        if (presentRecords.size() == 0 && logRecords.size() == 0) {
            emptyBackground.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        } else {
            emptyBackground.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
        // Every redraw also sends the "action_privatedoc_updownload_msg" broadcast through
        // BroadcastActions.
        BroadcastActions.sendBroadcast("action_privatedoc_updownload_msg", this);
    }

    /************************** end 显示单个item的listView ********************/
    private class ClearRecordsListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped dialog row: 0 is delete, 1 is cancel. Delete clears the finished
            // records of the shown tab in the table (operation 0 for download, 1 for upload) and
            // the in-memory log, and leaves the pending ones alone.
            switch (which) {
                case 0:
                    if (isDownload) {
                        PrivateDocTransferLogTable.clearRecords(0, DownloadUploadInfoActivity.this,
                                AppDataManager.getInstance().getUserId());
                    } else {
                        PrivateDocTransferLogTable.clearRecords(1, DownloadUploadInfoActivity.this,
                                AppDataManager.getInstance().getUserId());
                    }
                    logRecords.clear();
                    refreshViews();
                    break;
                case 1:
                    break;
                default:
                    break;
            }

        }

    }

    @Override
    public void onClick(View v) {
        // 防止快速点击
        if (DoubleClickGuard.isFastDoubleClick()) {
            // 如果是快速点击则不执行按钮的触发事件
            return;
        }
        // A tab button acts only when switching away from the shown tab, so tapping the current
        // tab reloads nothing.
        switch (v.getId()) {
            case R.id.load_info_upload_btn:
                // 上传按钮的功能
                if (isDownload) {
                    showUploadRecords();
                }
                break;
            case R.id.load_info_download_btn:
                // 下载按钮的功能
                if (!isDownload) {
                    // Passes 1, so switching to downloads never fetches the intent's folders
                    // again.
                    showDownloadRecords(1);
                }
                break;
            case R.id.load_info_back_btn:
                // 返回按钮的功能
                finish();
                break;
            case R.id.load_info_log_delbtn:
                // 删除按钮的功能
                if (logDialog != null) {
                    logDialog.showAgain();
                    return;
                }

                // The order of these items fixes the indexes ClearRecordsListener switches on.
                String[] items = new String[] {
                        getString(R.string.contacts_context_menu_delete), getString(R.string.cancel)
                };
                logDialog = new MenuListDialog(this, new ClearRecordsListener());
                logDialog.setItems(items);
                logDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(int id, int percent) {
        Logger.debug("DownloadUploadInfoActivity", "Id=" + id + " percent=" + percent);
        // 正在进行的任务
        for (int i = 0; i < presentRecords.size(); i++) {
            if (id == presentRecords.get(i).id) {
                presentRecords.get(i).handleSize = ((presentRecords.get(i).totalSize / 100L) * percent);
                presentRecords.get(i).state = 3;
            }
        }
        // Only the adapter is refreshed, not list heights or visibility, since a progress tick
        // changes no row count.
        presentAdapter.setItems(presentRecords);
    }

    @Override
    public void onComplete(int id, int result) {
        Logger.debug("DownloadUploadInfoActivity", "Id=" + id + " is over!");
        // 正在进行的任务
        for (int i = 0; i < presentRecords.size(); i++) {
            if (id == presentRecords.get(i).id) {
                // Result 2 counts as finished: the row is first drawn full, and message 3 moves it
                // to the log 800 ms later.
                if (result == 2) {
                    presentRecords.get(i).handleSize = presentRecords.get(i).totalSize;
                    presentRecords.get(i).state = 3;
                    presentAdapter.setItems(presentRecords);
                    Message msg = handler.obtainMessage(3);
                    msg.arg1 = i;
                    handler.sendMessageDelayed(msg, 800);
                } else {
                    // Any other result reloads the record from the table so that the row shows the
                    // stored state, and selectedRecord is swapped so that an open item dialog acts
                    // on the fresh copy.
                    TransferLog record = PrivateDocTransferLogTable.getRecord(id, this);
                    if (selectedRecord != null && selectedRecord.id == id) {
                        selectedRecord = record;
                    }
                    presentRecords.set(i, record);
                    refreshViews();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here rather than in onCreate, so the flag left by an earlier destroyed instance
        // is reset once this one resumes.
        destroyed = false;
    }

    @Override
    protected void onDestroy() {
        // 本Activity销毁，将不执行后台下载监听事务
        destroyed = true;
        // The head tasks are detached so that they no longer call back into this finishing
        // activity.
        TransferManager tManager = TransferManager.getInstance();
        DropboxDownloadTask task = tManager.peekDownload();
        if (task != null) {
            task.setListener((DropboxHelper.DropboxLoadListener) null);
        }
        DropboxUploadTask uploadTask = tManager.peekUpload();
        if (uploadTask != null) {
            uploadTask.setListener((DropboxHelper.DropboxLoadListener) null);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.load_info_present_listView:
                // 获取下载或上传的实例对象
                selectedRecord = presentRecords.get(position);

                String[] present_items = new String[] {
                        getString(R.string.contacts_context_menu_delete), getString(R.string.chat_talk_stop),
                        getString(R.string.cancel)
                };
                String[] download_items = new String[] {
                        getString(R.string.contacts_context_menu_delete), getString(R.string.cancel)
                };
                String[] stop_download_items = new String[] {
                        getString(R.string.contacts_context_menu_delete),
                        getString(R.string.privatedoc_download_again), getString(R.string.cancel)
                };
                String[] stop_upload_item = new String[] {
                        getString(R.string.contacts_context_menu_delete), getString(R.string.privatedoc_upload_again),
                        getString(R.string.cancel)
                };
                itemDialog = new MenuListDialog(this, new ItemMenuListener());
                // State 2 (queued) offers delete and cancel; state 0 (stopped) offers delete,
                // start again for the current tab, and cancel; any other state offers delete, stop
                // and cancel. In every set, index 0 is delete, and ItemMenuListener uses index 1
                // as stop or start again.
                if (selectedRecord.state == 2) {
                    itemDialog.setItems(download_items);
                } else if (selectedRecord.state == 0) {
                    if (isDownload) {
                        itemDialog.setItems(stop_download_items);
                    } else {
                        itemDialog.setItems(stop_upload_item);
                    }
                } else {
                    itemDialog.setItems(present_items);
                }
                itemDialog.show();
                break;
            default:
                break;
        }
    }

    /*******************************************************
     * <pre>
     * 每一个Item的监听事件
     * </pre>
     
     *******************************************************/
    private class ItemMenuListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the dialog row; case 1 acts only for states 0 and 3, so the Cancel at index
            // 1 of the queued dialog does nothing.
            switch (which) {
                case 0:
                    // 删除item的功能
                    TransferManager manager = TransferManager.getInstance();
                    // A stopped record needs no cancel. A queued one is removed from its queue by
                    // id, while a running one cancels whichever task is at the head of its queue.
                    // Operation 0 is download, any other value upload.
                    if (selectedRecord.state != 0) {
                        if (selectedRecord.state == 2) {// 队列中的
                            if (selectedRecord.operation == 0) {
                                manager.cancelDownload(String.valueOf(selectedRecord.id));
                            } else {
                                manager.cancelUpload(String.valueOf(selectedRecord.id));
                            }
                        } else if (selectedRecord.state == 3) { // 正在进行的
                            if (selectedRecord.operation == 0) {
                                DropboxDownloadTask task = manager.peekDownload();
                                if (task != null) {
                                    task.cancelDownload();
                                }
                            } else {
                                DropboxUploadTask uploadTask = manager.peekUpload();
                                if (uploadTask != null) {
                                    uploadTask.cancelUpload();
                                }
                            }
                        }
                    }
                    // 删除记录
                    PrivateDocTransferLogTable.deleteRecord(selectedRecord.id, DownloadUploadInfoActivity.this);
                    presentRecords.remove(selectedRecord);
                    refreshViews();
                    break;
                case 1:
                    // 停止item/重新开始的功能
                    Logger.debug("DownloadUploadInfoActivity", "down again doclog_item_operation current result="
                            + selectedRecord.state);
                    TransferManager managers = TransferManager.getInstance();
                    // Restart rebuilds a task from the stored record and queues it under the same
                    // id, so progress and completion reach the same row.
                    if (selectedRecord.state == 0) {
                        // 重新开始
                        if (selectedRecord.operation == 0) {
                            DropboxDownloadTask task = new DropboxDownloadTask(DropboxHelper.getApi(DownloadUploadInfoActivity.this),
                                    selectedRecord.inputPath, selectedRecord.revision, selectedRecord.id,
                                    selectedRecord.totalSize, selectedRecord.outputPath,
                                    DownloadUploadInfoActivity.this);
                            // data1 picks the download type: "1" gives 3, "2" gives 2 and any
                            // other string 0; a null data1 leaves the task's own default.
                            String type = selectedRecord.data1;

                            if (type != null) {
                                if (type.equals("1")) {
                                    // 原图重新下载
                                    task.setDownloadType(3);
                                } else if (type.equals("2")) {
                                    // 视频重新下载
                                    task.setDownloadType(2);
                                } else {
                                    // 正常情况下下载
                                    task.setDownloadType(0);
                                }
                            }
                            managers.addDownloadTask(task);
                        } else {
                            PrivateDocData docData = new PrivateDocData();
                            // Hidden image and video files are rebuilt from the record itself.
                            // decryptedPath points to the same file name in the folder that is not
                            // hidden.
                            if (selectedRecord.inputPath.contains("/images/hidden/")
                                    || selectedRecord.inputPath.contains("/video/hidden/")) {
                                docData.path = selectedRecord.inputPath;
                                docData.name = selectedRecord.name;
                                docData.size = selectedRecord.totalSize;
                                docData.id = selectedRecord.id;
                                if (selectedRecord.inputPath.contains("/images/hidden/")) {
                                    docData.decryptedPath = docData.path.replace("/images/hidden/", "/images/");
                                }
                                if (selectedRecord.inputPath.contains("/video/hidden/")) {
                                    docData.decryptedPath = docData.path.replace("/video/hidden/", "/video/");
                                }
                                docData.aes = "-1";
                            } else {
                                // The extension after the last '.' of the file name is replaced, so
                                // "/sd/docs/a.b.txt" becomes "/sd/docs/a.b.manifest".
                                String inputPath = selectedRecord.inputPath;
                                int dot = inputPath.lastIndexOf('.');
                                // If the last dot lies before the last slash, or there is none
                                // (lastIndexOf gives -1, never above the slash index), the whole
                                // path is kept, so "/sd/docs/readme" becomes
                                // "/sd/docs/readme.manifest".
                                if (dot <= inputPath.lastIndexOf('/')) {
                                    dot = inputPath.length();
                                }
                                String manifestFileName = inputPath.substring(0, dot) + ".manifest";
                                // For an ordinary file the upload data comes from that manifest
                                // file next to it, not from the record.
                                docData = PrivateDocUtils.readDocData(new File(manifestFileName));
                            }
                            // 已传输的大小
                            int presentsize = (int) selectedRecord.handleSize;
                            // 避免出现负数的情况
                            if (presentsize < 0) {
                                presentsize = 0;
                            }
                            managers.addUploadTask(new DropboxUploadTask(
                                    DropboxHelper.getApi(DownloadUploadInfoActivity.this), selectedRecord.outputPath,
                                    docData, selectedRecord.revision, presentsize, selectedRecord.id,
                                    DownloadUploadInfoActivity.this));
                        }
                        // Matched by id in presentRecords as well, so the list shows state 2 even
                        // if it holds a different object with that id.
                        selectedRecord.state = 2;
                        for (int index = 0; index < presentRecords.size(); index++) {
                            if (selectedRecord.id == presentRecords.get(index).id) {
                                presentRecords.get(index).state = 2;
                            }
                        }
                        refreshViews();
                    } else if (selectedRecord.state == 3) {
                        // 停止
                        if (selectedRecord.operation == 0) {
                            DropboxDownloadTask task = managers.peekDownload();
                            if (task != null) {
                                Logger.debug("DownloadUploadInfoActivity", "doclog_item_operation abortDownload");
                                task.cancelDownload();
                            }
                        } else {
                            DropboxUploadTask uploadTask = managers.peekUpload();
                            if (uploadTask != null) {
                                Logger.debug("DownloadUploadInfoActivity", "doclog_item_operation abortUpload");
                                uploadTask.cancelUpload();
                            }
                        }
                        // Stop marks state 0 in memory, so the next tap on the row offers start
                        // again.
                        selectedRecord.state = 0;
                        for (int index = 0; index < presentRecords.size(); index++) {
                            if (selectedRecord.id == presentRecords.get(index).id) {
                                presentRecords.get(index).state = 0;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }
}
