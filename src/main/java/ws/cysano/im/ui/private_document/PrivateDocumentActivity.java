/*
 * Drives the document vault screen, a three-tab browser over the encrypted vault folder (module
 * 0), a linked Dropbox account (module 1) and the device's external storage (module 2). A tab
 * click sets currentModule, and the matching loader then fills one of three lists: navigateTo
 * fills currentItems, loadDropboxFolder/onDropboxResult fill dropboxItems, and
 * loadDirectory/loadFiles fill localItems. Each loader applies the per-module sort state and ends
 * in showList, which rebinds the single adapter. Long clicks open per-module option dialogs whose
 * listeners delete, move, rename, import or download the item stored in selectedData. Dropbox
 * calls and file imports run off the UI thread and report back through uiHandler message codes,
 * each callback checking the destroyed flag first.
 */
package ws.cysano.im.ui.private_document;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.db.PrivateDocTransferLogTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.DocListItem;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.vault.doc.CreateFolderTask;
import ws.cysano.im.ui.vault.doc.DeleteFilesTask;
import ws.cysano.im.ui.vault.doc.DropboxDownloadTask;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.vault.doc.DropboxHelper;
import ws.cysano.im.ui.vault.doc.GetFolderInfoTask;
import ws.cysano.im.ui.vault.doc.SearchFilesTask;
import ws.cysano.im.ui.vault.doc.TransferManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/*
 * 文档库主页
 */
public class PrivateDocumentActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private HeadHolder headHolder;
    private View headView; // headview
    private ListView listView;
    private RelativeLayout docTab; // 文档
    private RelativeLayout dropboxTab; // dropbox
    private RelativeLayout saveTab; // 本地存储
    private Button backButton;
    private Button guideButton;
    private PrivateDocAdapter listAdapter;
    /**
     * List behind the vault module. navigateTo, both sort methods and the search watcher replace
     * it. The long-click and item-click bounds checks for module 0 read its size, so it must be
     * set before the list is shown.
     */
    private List<PrivateDocData> currentItems;
    private AlertDialog operationDialog;
    private TextView topRightText; // 右上角的text
    private TextView titleText;
    private int userId;
    private EditText folderNameInput;
    private LoadingDialog progressDialog;

    /**
     * Set in initState to StoragePaths.docDir followed by the user id, so user 42 gets docDir +
     * "42". It is static, so every instance of this activity shares it. It is the stop point for
     * the back button and the reference for root-only rules in sorting and showList.
     */
    private static String rootPath; // 文档库根文件夹路径
    /**
     * 200 * (1 << 20) = 200 * 1,048,576 = 209,715,200 bytes.
     */
    private static int maxStorageBytes = 200 * (1 << 20); // 存放文件最大存储空间,以字节为单位
    /**
     * Static, so it is shared across instances. initState clears it and onDestroy sets it. Every
     * background Dropbox callback checks it before posting to uiHandler, so no result is delivered
     * once the activity is torn down.
     */
    private static boolean destroyed = false;
    private BroadcastReceiver updownReceiver;

    private DropboxAPI<AndroidAuthSession> dropboxApi;
    /**
     * Rebuilt by splitFolderAndFileNames from whichever list was passed last. The create-folder
     * dialog checks folderNames for duplicates, and importFiles picks a unique name from
     * fileNames, so both reflect the most recently split listing rather than any fixed module.
     */
    private ArrayList<String> folderNames = new ArrayList<String>(); // 当前目录下的所有文件夹名称
    private ArrayList<String> fileNames = new ArrayList<String>();
    private String currentPath; // 当前路径
    /**
     * Both sort arrays are indexed by currentModule (0 vault, 1 Dropbox, 2 local). All modules
     * start sorted by name ascending and with no date sort. Clicking one header clears the other's
     * entry, so after any header click at most one of the two is non-zero for that module.
     */
    private int[] nameSortState = { 1, 1, 1 }; // 名称排序图标状态，0,1,2分别表示没有箭头，箭头向上，箭头向下
    private int[] dateSortState = { 0, 0, 0 }; // 日期排序图标状态，0,1,2分别表示没有箭头，箭头向上，箭头向下
    /**
     * Set before launching screens that can change the vault or Dropbox contents. onResume
     * consumes it by reloading the current module's listing and then clearing it.
     */
    private boolean needRefresh = true; // 是否需要重新刷新当前路径下的列表，初始时默认需要刷新
    private PrivateDocData selectedData; // 当前选中的documentdata对象
    /**
     * Set whenever Dropbox authentication is started. onResume clears it once
     * DropboxHelper.isAuthenticated reports success, and then continues the pending action.
     */
    private boolean waitingDropboxAuth = false; // 正在申请dropbox权限

    private RelativeLayout noDropboxLayout;
    private RelativeLayout dropboxAuthLayout;
    private List<PrivateDocData> dropboxItems = new ArrayList<PrivateDocData>();
    /**
     * Only the auth-layout button sets this, unlike waitingDropboxAuth. The next handler message 1
     * clears it and makes the list visible again, replacing the "not linked" layout.
     */
    private boolean dropboxAuthPending = false; // 从授权界面发起了dropbox授权，收到结果后需显示列表

    private String dropboxPath = "/"; // dropbox当前路径

    /**
     * Values are 0 (vault), 1 (Dropbox) and 2 (local storage). They index the sort-state arrays
     * and select the branch in nearly every handler.
     */
    private int currentModule = 0; // 当前选中的模块
                                   // （0[文档]/1[dropbox]/2[本地存储]）

    private File sdcardDir = null; // sdcard当前路径
    private List<PrivateDocData> localItems = new ArrayList<PrivateDocData>();

    /**
     * importFiles sets pendingImports to 1 and increments finishedImports when its worker ends.
     * Handler code 3 resets both to zero only when they match. updateHintIcon also keeps the
     * transfer icon visible while pendingImports is non-zero.
     */
    private int pendingImports = 0; // 导入任务个数
    private int finishedImports = 0; // 已完成导入任务个数

    /**
     * Request codes for startActivityForResult. BASE is used for the property page and the
     * check-list screen; a RESULT_OK from either finishes this activity. FOLDER is used for the
     * move-within-vault picker and triggers a vault refresh on return.
     */
    private static final int BASE_ACTIVITY_RESULT_CODE = 0;
    private static final int FOLDER_ACTIVITY_RESULT_CODE = 1;

    /**
     * Moves worker-thread results onto the UI thread. Codes: 1 is a Dropbox entry result, with
     * arg1 as the request kind (5 means folder creation); 2 is a Dropbox search result list; 3 is
     * an import finished; 4 only dismisses the progress dialog; 5 shows the soft keyboard for the
     * folder-name field.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // 显示dropbox的请求结果
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (dropboxAuthPending) {
                        dropboxAuthPending = false;
                        setListVisible(View.VISIBLE);
                    }

                    // A non-null entry is a listing or operation result and is converted into
                    // dropboxItems. A null entry with arg1 5 comes from CreateFolderTask and is
                    // reported to the user as a duplicate folder name. A null entry with any other
                    // arg1 only dismisses the progress dialog.
                    if (msg.obj != null) {
                        DropboxAPI.Entry entry = (DropboxAPI.Entry) msg.obj;
                        onDropboxResult(entry, msg.arg1);
                    } else {
                        if (msg.arg1 == 5) {// 当前发生错误为新建文件夹
                            MessageDialog finishDialog = new MessageDialog(
                                    PrivateDocumentActivity.this);
                            finishDialog.setTitle(R.string.privatedoc_duplicated_folder_name);
                            Spanned message = Html.fromHtml(getResources().getString(
                                    R.string.privatedoc_enter_different_folder_name));
                            finishDialog.setMessageSpanned(message);
                            finishDialog.setSinglePositiveButton(R.string.ok, null);
                            finishDialog.show();
                        }
                    }
                    break;
                case 2:
                    // 显示dropbox的搜索结果
                    if (msg.obj != null) {
                        @SuppressWarnings("unchecked")
                        List<DropboxAPI.Entry> list = (List<DropboxAPI.Entry>) msg.obj;
                        dropboxItems.clear();
                        DropboxHelper.convertEntries(list, dropboxItems);
                        showList(dropboxItems);
                    }
                    break;
                case 3:
                    // The progress dialog and the success toast wait until every pending import
                    // has finished. With one import, pendingImports 1 and finishedImports 1 match,
                    // so both counters return to zero.
                    if (pendingImports == finishedImports) {
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        finishedImports = 0;
                        pendingImports = 0;
                        if (PrivateDocumentActivity.this != null
                                && !PrivateDocumentActivity.this.isFinishing())
                            Toast.makeText(PrivateDocumentActivity.this,
                                    R.string.privatedoc_import_success, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4:
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 5:
                    // Sent from the 300 ms Timer in showCreateFolderDialog. The Timer fires on its
                    // own thread, and the keyboard request has to be made on the UI thread, so it
                    // goes through this handler.
                    InputMethodManager imm = (InputMethodManager) folderNameInput.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(folderNameInput, 0);
                    break;
            }

        }
    };

    // 本地存储文件操作监听器，包括导入和删除
    private DialogInterface.OnClickListener localFileListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Items of R.array.sdfile_operate for a local-storage file: 0 imports it into the
            // vault and 1 deletes it from external storage.
            switch (which) {
            // 导入本地存储的文件
                case 0:
                    operationDialog.dismiss();
                    TransferManager manager = TransferManager.getInstance();

                    // The free-use limit applies unless premium is in use and the trial has not
                    // expired. increment counts the vault-minus-temp manifest difference, plus
                    // queued downloads, plus this new file. For example, delta 3 + downloads 2 + 1
                    // = 6, which is above 5, so without a purchase the premium guide opens instead
                    // of the import.
                    if (!PremiumFeatures.isPremiumInUse() || PremiumFeatures.isTrialExpired()) {
                        int increment = getFileCountDelta() + manager.getDownloadCount() + 1; // 当前已上传或以上传的文件个数+
                                                                                              // 下载文件个数+
                                                                                              // 加入的新文件个数
                        if (increment > 5 && !PremiumFeatures.isPremiumPurchased()) {
                            // 付费引导
                            GuideManager.startPremiumGuide("", PrivateDocumentActivity.this);
                            break;
                        }
                    }

                    importFiles();
                    break;
                case 1:
                    operationDialog.dismiss();
                    MessageDialog dialog2 = new MessageDialog(PrivateDocumentActivity.this);
                    dialog2.setTitle(R.string.privatedoc_single_deletefile_title);
                    dialog2.setMessage(R.string.privatedoc_delete_file);
                    dialog2.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!DoubleClickGuard.isFastDoubleClick()) {
                                // 删除本地存储中的文件
                                File dir = new File(selectedData.path);
                                FileUtil.deleteFile(dir);
                                loadDirectory(sdcardDir);
                            }
                        }
                    });
                    dialog2.show();
                    break;
            }
        }
    };
    // dropbox文件操作选项，包含删除和下载
    private DialogInterface.OnClickListener dropboxFileListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Items of R.array.dropboxfile_operate for a Dropbox file: 0 downloads it into the
            // vault and 1 deletes it from Dropbox. Case 0 applies the same five-file free limit as
            // the local import.
            switch (which) {
            // 下载功能
                case 0:
                    operationDialog.dismiss();
                    TransferManager manager = TransferManager.getInstance();

                    if (PremiumFeatures.isPremiumInUse() && !PremiumFeatures.isTrialExpired()) {
                        // do nothing
                    } else {
                        int increment = getFileCountDelta() + manager.getDownloadCount() + 1; // 当前已上传或以上传的文件个数+
                                                                                              // 下载文件个数+
                                                                                              // 加入的新文件个数
                        if (increment > 5 && !PremiumFeatures.isPremiumPurchased()) {
                            // 付费引导
                            GuideManager.startPremiumGuide("", PrivateDocumentActivity.this);
                            break;
                        }
                    }

                    // 创建下载任务，并创建一条底层数据信息
                    String name = String.valueOf(System.currentTimeMillis());
                    // Downloads land in the user's temp folder under a millisecond timestamp name,
                    // for example docDir + "42/temp/1700000000000". addToDatabase records the
                    // Dropbox path, local path, size and revision, and returns the id the download
                    // task carries.
                    String path = StoragePaths.docDir + String.valueOf(userId) + "/temp/" + name;
                    int fid = PrivateDocUtils.addToDatabase(selectedData.path, path, true,
                            selectedData.size, selectedData.rev, "");
                    DropboxDownloadTask task = new DropboxDownloadTask(dropboxApi, selectedData.path,
                            selectedData.rev, fid, selectedData.size, path, null);
                    // TransferManager runs the queued task. The transfer screen opens immediately
                    // in download mode so progress is visible.
                    manager.addDownloadTask(task);

                    Intent intent = new Intent(PrivateDocumentActivity.this,
                            DownloadUploadInfoActivity.class);
                    intent.putExtra("isDownload", true);
                    intent.putExtra("dropboxtype", 0);
                    PrivateDocumentActivity.this.startActivity(intent);
                    break;
                // 删除功能
                case 1:
                    operationDialog.dismiss();
                    MessageDialog dialog1 = new MessageDialog(PrivateDocumentActivity.this);
                    dialog1.setTitle(R.string.privatedoc_single_deletefile_title);
                    dialog1.setMessage(R.string.privatedoc_delete_file);
                    dialog1.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!DoubleClickGuard.isFastDoubleClick()) {
                                ArrayList<String> paths = new ArrayList<String>();
                                paths.add(selectedData.path); // 加入需要删除的文件
                                DeleteFilesTask task = new DeleteFilesTask(
                                        new DropboxHelper.DropboxEntryCallback() {
                                            @Override
                                            public void onEntry(DropboxAPI.Entry entry) {
                                                // The DeleteFilesTask callback posts code 1 with
                                                // arg1 1, so the entry it returns is shown the same
                                                // way as a folder listing.
                                                if (!destroyed) {
                                                    Message msg = uiHandler.obtainMessage(1);
                                                    msg.obj = entry;
                                                    msg.arg1 = 1;
                                                    uiHandler.sendMessage(msg);
                                                }
                                            }
                                        }, dropboxApi, dropboxPath);
                                // The execute call passes a one-element array holding a one-path
                                // list, so a single delete reuses the multi-path task.
                                task.execute(new ArrayList[] { paths });
                            }

                        }
                    });
                    dialog1.show();
                    break;
            }
        }
    };
    // 文档库选项
    private DialogInterface.OnClickListener docFileListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Items of R.array.docfile_operate for a vault file: 0 moves within the vault, 1 moves
            // to Dropbox, 2 renames, 3 deletes.
            Intent intent = new Intent();
            switch (which) {
            // 打开文件夹选择界面
                case 0:
                    operationDialog.dismiss();
                    List<PrivateDocData> selectedDatas = new ArrayList<PrivateDocData>();
                    selectedDatas.add(selectedData);

                    Bundle bundle = new Bundle();
                    // openModule 0 with operation 4 asks the folder picker to move the selected
                    // vault data. It is started for FOLDER_ACTIVITY_RESULT_CODE, so
                    // onActivityResult refreshes the vault listing on return.
                    bundle.putInt("openModule", 0);
                    bundle.putInt("operation", 4);
                    bundle.putParcelableArrayList("datas",
                            (ArrayList<PrivateDocData>) selectedDatas);
                    intent.setClass(PrivateDocumentActivity.this, PrivateDocFolderActivity.class);
                    intent.putExtra("dropboxtype", 0);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, FOLDER_ACTIVITY_RESULT_CODE);
                    break;
                // 移动到dropbox
                case 1:
                    operationDialog.dismiss();
                    // With an existing link the move picker opens at once. Otherwise
                    // authentication starts and waitingDropboxAuth is set, so that onResume, still
                    // in module 0, calls openMoveFolder after a successful login.
                    if (DropboxHelper.isLinked(PrivateDocumentActivity.this, AppDataManager
                            .peekInstance().getCurrentUserId())) {
                        openMoveFolder();
                    } else {
                        DropboxHelper.startAuthentication(PrivateDocumentActivity.this,
                                dropboxApi, AppDataManager.peekInstance().getCurrentUserId());
                        waitingDropboxAuth = true;
                    }

                    break;
                // 重命名功能
                case 2:
                    operationDialog.dismiss();
                    List<PrivateDocData> datas1 = new ArrayList<PrivateDocData>();
                    datas1.add(selectedData);
                    needRefresh = true;

                    Bundle bundle1 = new Bundle();
                    // openModule 2 with operation 1 asks the folder activity for a rename. It is
                    // started without a result code, so the refresh relies on needRefresh being
                    // consumed in onResume.
                    bundle1.putInt("openModule", 2);
                    bundle1.putInt("operation", 1);
                    bundle1.putParcelableArrayList("datas",
                            (ArrayList<PrivateDocData>) datas1);
                    intent.setClass(PrivateDocumentActivity.this, PrivateDocFolderActivity.class);
                    intent.putExtra("dropboxtype", 0);
                    intent.putExtras(bundle1);
                    startActivity(intent);
                    break;
                // 删除功能
                case 3:
                    operationDialog.dismiss();
                    MessageDialog dialog2 = new MessageDialog(PrivateDocumentActivity.this);
                    dialog2.setTitle(R.string.privatedoc_single_deletefile_title);
                    dialog2.setMessage(R.string.privatedoc_delete_file);
                    dialog2.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!DoubleClickGuard.isFastDoubleClick()) {
                                // PrivateDocFile removes the selected vault file. navigateTo then
                                // relists currentPath so the deleted entry disappears.
                                PrivateDocFile docFile = new PrivateDocFile(
                                        PrivateDocumentActivity.this, selectedData.path);
                                docFile.deleteFiles();
                                navigateTo(currentPath);
                            }
                        }
                    });
                    dialog2.show();
                    break;
            }
        }
    };
    // 文档库文件夹操作监听
    private DialogInterface.OnClickListener dropboxFolderListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Attached by showFolderMenu to vault folders other than My Document: 0 deletes the
            // folder and 1 moves it within the vault.
            switch (which) {
            // 删除文件夹
                case 0:
                    operationDialog.dismiss();
                    MessageDialog dialog2 = new MessageDialog(PrivateDocumentActivity.this);
                    dialog2.setTitle(R.string.privatedoc_single_deletefolder_title);
                    dialog2.setMessage(R.string.privatedoc_delete_folder);
                    dialog2.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!DoubleClickGuard.isFastDoubleClick()) {
                                // Deletes the whole vault directory through PrivateDocLister, then
                                // relists the current path.
                                PrivateDocLister docLister = new PrivateDocLister(
                                        PrivateDocumentActivity.this, selectedData.path);
                                docLister.deleteDirectory();
                                navigateTo(currentPath);
                            }
                        }
                    });
                    dialog2.show();
                    break;
                // 打开文件夹选择界面
                case 1:
                    operationDialog.dismiss();
                    List<PrivateDocData> datas1 = new ArrayList<PrivateDocData>();
                    datas1.add(selectedData);
                    // Unlike the file move, this is a plain startActivity. The listing is
                    // refreshed through needRefresh in onResume rather than onActivityResult.
                    needRefresh = true;
                    Intent intent = new Intent();

                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("openModule", 0);
                    bundle1.putInt("operation", 4);
                    bundle1.putParcelableArrayList("datas",
                            (ArrayList<PrivateDocData>) datas1);
                    intent.setClass(PrivateDocumentActivity.this, PrivateDocFolderActivity.class);
                    intent.putExtra("dropboxtype", 0);
                    intent.putExtras(bundle1);
                    startActivity(intent);
                    break;
            }
        }
    };

    // 监听上传下载的线程管理器发回的信息以及PIN校验结果
    private void registerUpdownReceiver() {
        // One receiver serves two broadcasts. Transfer progress updates the header icon. A PIN
        // result whose input_correct extra is false, or missing (default false), closes this
        // screen.
        updownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if ("action_privatedoc_updownload_msg".equals(intentAction)) {
                    updateHintIcon();

                } else if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intentAction)) {
                    boolean inputCorrect;
                    inputCorrect = intent.getBooleanExtra("input_correct", false);
                    if (!inputCorrect) {
                        finish();
                    }
                }

            }
        };

        // onDestroy unregisters the receiver and ignores the exception thrown when it is not
        // registered.
        IntentFilter filter = new IntentFilter("action_privatedoc_updownload_msg");
        filter.addAction("ws.cysano.im.model.constant.ACTION_PIN");
        registerReceiver(updownReceiver, filter);
    }

    // 更新下载图标
    private void updateHintIcon() {
        // The icon choice runs in a fixed order, so later rules override earlier ones. Transfers
        // in progress show the option hint. No transfers and no pending imports hide it. Any
        // pending entry in the transfer log switches to the fail hint and forces it visible. For
        // example, 2 in progress plus a pending entry ends with the fail icon.
        int inProgressCount = PrivateDocTransferLogTable.findInProgress(userId, this).size(); // 正在进行中的上传下载
        if (inProgressCount > 0) {
            headHolder.downloadHint.setBackgroundResource(R.drawable.icon_option_hint); // 设置对应的图标
            headHolder.downloadHint.setVisibility(View.VISIBLE);
        }
        if (pendingImports == 0 && inProgressCount == 0) // 当前没有需要传输的目标
            headHolder.downloadHint.setVisibility(View.GONE); // 设置图标的可见性

        if (PrivateDocTransferLogTable.hasPending(userId, this)) {
            headHolder.downloadHint.setBackgroundResource(R.drawable.icon_fail_hint);// 选用另一张图标作为背景显示
            headHolder.downloadHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initState, because initState and updateHintIcon use
        // headHolder. initState sets userId, which createDirs then uses. The Dropbox API is
        // created last; nothing before it touches dropboxApi.
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.document);
        initViews();
        initState();
        createDirs(userId); // 创建文件夹
        registerUpdownReceiver(); // 注册对线程管理器的监听
        dropboxApi = DropboxHelper.getApi(this); // 创建dropbox接口

    }

    /**
     * 将输入的文件列表中包含的文件夹与文件分开，对应文件夹名称存入folderNames,对应文件名称存入fileNames
     * 
     * @param list
     */
    private void splitFolderAndFileNames(List<PrivateDocData> list) {
        // Both name lists are cleared first, so a null or empty list leaves them empty rather than
        // stale. Type "folder" is matched without regard to case; any other type counts as a file.
        folderNames.clear();
        fileNames.clear();

        if (list != null && list.size() > 0) {
            for (PrivateDocData data : list) {
                if (data.type.equalsIgnoreCase("folder")) {
                    folderNames.add(data.name);
                } else {
                    fileNames.add(data.name);
                }
            }
        }
    }

    /**
     * 初始化函数
     */
    private void initState() {
        // Reads the current user id and derives rootPath, and starts navigation at that root. The
        // date header is cleared, matching the initial date sort state of 0.
        destroyed = false;
        userId = AppDataManager.peekInstance().getCurrentUserId(); // 获取当前用户id
        rootPath = StoragePaths.docDir + String.valueOf(userId);
        currentPath = rootPath;
        headHolder.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
        updateHintIcon();
    }

    /**
     * 创建文件夹，包括/My Document，/temp文件夹
     * 
     * @param userId
     */
    public void createDirs(int userId) {
        // Ensures two folders exist under the user's vault root, My Document and temp. mkdirs also
        // creates missing parents, so a first run for a new user builds the whole chain.
        String path = StoragePaths.docDir;

        String fname = path + String.valueOf(userId) + "/My Document";
        File f = new File(fname);
        if (!f.exists()) {
            f.mkdirs();
        }

        String fname1 = path + "/" + String.valueOf(userId) + "/temp";
        File f1 = new File(fname1);
        if (!f1.exists()) {
            f1.mkdirs();
        }
    }

    /***
     * 按名称排序
     */
    private void sortByName() {
        // Re-sorts the current module's list by name according to nameSortState: 1 is ascending
        // with the up arrow, 2 is the same sort reversed with the down arrow, and 0 does nothing.
        // It also calls showList and sets the header arrow.
        if (nameSortState[currentModule] == 1) {
            if (currentModule == 0) {
                // At the vault root the first row is kept in place when it is the My Document
                // entry. If that first row has another name, the root list is left unsorted.
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if ((currentItems != null) && (currentItems.size() > 0)) {
                        if (currentItems.get(0).name.equals(this
                                .getString(R.string.privatedoc_my_folder))) { // 当前列表的第一个对象是/My
                                                                              // Document文件夹
                            PrivateDocData data = currentItems.get(0);
                            // subList is a view over currentItems, so sorting it reorders the
                            // backing list from index 1 onward. The first entry is then added at
                            // the view's front, and the view itself becomes currentItems.
                            List<PrivateDocData> list = currentItems.subList(1,
                                    currentItems.size());// 对其余项按名称排序
                            Collections.sort(list, new NameComparator());
                            list.add(0, data);
                            currentItems = list;
                        }
                    }
                } else {
                    Collections.sort(currentItems, new NameComparator()); // 对当前目录下的文件按名称排序
                }

                headHolder.nameSortButton.setBackgroundResource(R.drawable.arrow_up);
                showList(currentItems);
            } else if (currentModule == 2) {// 本地列表排序
                Collections.sort(localItems, new NameComparator());
                headHolder.nameSortButton.setBackgroundResource(R.drawable.arrow_up);
                showList(localItems);
            } else {// dropbox列表排序
                Collections.sort(dropboxItems, new NameComparator());
                headHolder.nameSortButton.setBackgroundResource(R.drawable.arrow_up);
                showList(dropboxItems);
            }

        } else if (nameSortState[currentModule] == 2) {
            // Descending order is obtained by sorting ascending and then reversing, so ties keep
            // the reverse of their ascending relative order.
            if (currentModule == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if ((currentItems != null) && (currentItems.size() > 0)) {
                        if (currentItems.get(0).name.equals(this
                                .getString(R.string.privatedoc_my_folder))) {
                            PrivateDocData data = currentItems.get(0);
                            List<PrivateDocData> list = currentItems.subList(1,
                                    currentItems.size());
                            Collections.sort(list, new NameComparator());
                            Collections.reverse(list);
                            list.add(0, data);
                            currentItems = list;
                        }
                    }
                } else {
                    Collections.sort(currentItems, new NameComparator());
                    Collections.reverse(currentItems);
                }

                headHolder.nameSortButton.setBackgroundResource(R.drawable.arrow_down);
                showList(currentItems);
            } else if (currentModule == 2) {
                Collections.sort(localItems, new NameComparator());
                Collections.reverse(localItems);
                headHolder.nameSortButton.setBackgroundResource(R.drawable.arrow_down);
                showList(localItems);
            } else {
                Collections.sort(dropboxItems, new NameComparator());
                Collections.reverse(dropboxItems);
                headHolder.nameSortButton.setBackgroundResource(R.drawable.arrow_down);
                showList(dropboxItems);
            }
        }
    }

    /**
     * 按日期进行排序
     */

    private void sortByDate() {
        // Mirrors sortByName using DateComparator on the formatted createTime strings. It keeps
        // the root My Document row first, and state 0 does nothing.
        if (dateSortState[currentModule] == 1) {
            if (currentModule == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if ((currentItems != null) && (currentItems.size() > 0)) {
                        if (currentItems.get(0).name.equals(this
                                .getString(R.string.privatedoc_my_folder))) {
                            PrivateDocData data = currentItems.get(0);
                            List<PrivateDocData> list = currentItems.subList(1,
                                    currentItems.size());
                            Collections.sort(list, new DateComparator());
                            list.add(0, data);
                            currentItems = list;
                        }
                    }
                } else {
                    Collections.sort(currentItems, new DateComparator());
                }
                showList(currentItems);
                headHolder.dateSortButton.setBackgroundResource(R.drawable.arrow_up);
            } else if (currentModule == 2) {
                Collections.sort(localItems, new DateComparator());
                showList(localItems);
                headHolder.dateSortButton.setBackgroundResource(R.drawable.arrow_up);
            } else {
                Collections.sort(dropboxItems, new DateComparator());
                showList(dropboxItems);
                headHolder.dateSortButton.setBackgroundResource(R.drawable.arrow_up);
            }

        } else if (dateSortState[currentModule] == 2) {
            if (currentModule == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if ((currentItems != null) && (currentItems.size() > 0)) {
                        if (currentItems.get(0).name.equals(this
                                .getString(R.string.privatedoc_my_folder))) {
                            PrivateDocData data = currentItems.get(0);
                            List<PrivateDocData> list = currentItems.subList(1,
                                    currentItems.size());
                            Collections.sort(list, new DateComparator());
                            Collections.reverse(list);
                            list.add(0, data);
                            currentItems = list;
                        }
                    }
                } else {
                    Collections.sort(currentItems, new DateComparator());
                    Collections.reverse(currentItems);
                }
                showList(currentItems);
                headHolder.dateSortButton.setBackgroundResource(R.drawable.arrow_down);
            } else if (currentModule == 2) {
                Collections.sort(localItems, new DateComparator());
                Collections.reverse(localItems);
                showList(localItems);
                headHolder.dateSortButton.setBackgroundResource(R.drawable.arrow_down);
            } else {
                Collections.sort(dropboxItems, new DateComparator());
                Collections.reverse(dropboxItems);
                showList(dropboxItems);
                headHolder.dateSortButton.setBackgroundResource(R.drawable.arrow_down);
            }
        }
    }

    /**
     * 跳转到某个目录
     * 
     * @param directory
     */
    private void navigateTo(String directory) {
        // Switches the vault module to a directory. renameAndList supplies the entries. The title
        // becomes the vault title at the root, the My Document label for that folder, and the
        // folder's own name elsewhere.
        File f = new File(directory);
        PrivateDocLister docLister = new PrivateDocLister(this, directory);
        currentPath = directory;
        currentItems = docLister.renameAndList(); // 文件列表

        if (currentPath.equals(rootPath)) {
            titleText.setText(R.string.privatedoc_title);
        } else if (currentPath.equals(rootPath + "/My Document")) {
            titleText.setText(R.string.privatedoc_my_folder);
        } else {
            titleText.setText(f.getName());
        }

        // Refreshes folderNames and fileNames so the create-folder duplicate check sees this
        // directory's contents.
        splitFolderAndFileNames(currentItems); // 更新两个列表，用
                                               // folderNames
                                               // fileNames
                                               // 分别保存文件夹和文件的名字

        KeyboardUtil.hideKeyboard(this);

        // The stored sort state is reapplied after each navigation. Date is applied first, then
        // name. When the name state is 0, showList is called directly, so the list is always
        // rebound even with no sort active.
        if (dateSortState[currentModule] == 0) {
            headHolder.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
        } else {
            sortByDate();
        }

        if (nameSortState[currentModule] == 0) {
            headHolder.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
            showList(currentItems);
        } else {
            sortByName();
        }
    }

    /**
     * 为listview设置内容并刷新 PrivateDocAdapter继承BaseAdapter，并定义了文件的显示
     * 
     * @param doucuments
     */
    private void showList(List<PrivateDocData> doucuments) {
        // A single adapter is created once and reused. Later calls only swap its documents.
        // setAdapter is still called each time, which rebinds the list view to the current data.
        if (listAdapter == null) {
            listAdapter = new PrivateDocAdapter(this, doucuments); // adapter为空则创建adapter关联文件列表，再在下面把listAdapter与listView关联起来
        } else {
            listAdapter.setDocuments(doucuments);
        }
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

        // 搜索框获取焦点
        headHolder.searchEdit.requestFocus();
        // Top-right select button rules. In Dropbox it shows only for a non-empty list. At the
        // vault root a list with exactly one entry hides it and shows the guide button instead. In
        // vault subfolders it follows emptiness and keeps the guide hidden. Local storage is
        // untouched here.
        if (currentModule == 1) // 在dropbox模块时，列表为空则隐藏右上角按钮
        {
            if (doucuments.size() == 0) {
                topRightText.setVisibility(View.GONE);
            } else {
                topRightText.setVisibility(View.VISIBLE);
            }
        } else if (currentModule == 0) { // 如果当前在文档模块中，需要进行判断
            if (currentPath.equals(rootPath)) { // 根目录下分情况讨论,进入文档库模块后，默认所在的目录为根目录
                if ((doucuments == null) || (doucuments.size() != 1)) {
                    topRightText.setVisibility(View.VISIBLE);
                    guideButton.setVisibility(View.GONE);
                } else { // 根目录下只有一项时，隐藏右上角按钮并显示介绍按钮
                    topRightText.setVisibility(View.GONE);
                    guideButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (doucuments.size() == 0) {
                    topRightText.setVisibility(View.GONE);
                    guideButton.setVisibility(View.GONE);
                } else {
                    topRightText.setVisibility(View.VISIBLE);
                    guideButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 打开外部sdcard根目录
     */
    private void openSdcardRoot() {
        // Starts the local-storage module at the external storage directory reported by the
        // platform.
        File dir = Environment.getExternalStorageDirectory();
        loadDirectory(dir);
    }

    /**
     * 打开dir文件夹中的内容，dir应为文件夹
     * 
     * @param dir
     */
    private void loadDirectory(File dir) {
        // A null directory does nothing. Reaching StoragePaths.SDCARD_ROOT shows the sdcard title
        // and hides the back button. The listing changes only for a readable directory; otherwise
        // a warning is logged and the previous list stays on screen.
        if (dir != null) {
            if (dir.getPath().equals(StoragePaths.SDCARD_ROOT)) {
                titleText.setText(R.string.privatedoc_sdcard);
                backButton.setVisibility(View.GONE);
            } else {
                titleText.setText(dir.getName());
                backButton.setVisibility(View.VISIBLE);
            }
            KeyboardUtil.hideKeyboard(this);

            if (dir.isDirectory()) {
                if (dir.canRead()) {
                    sdcardDir = dir; // 记录下当前的目录
                    loadFiles(sdcardDir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String fileName) {
                                    // Names starting with '.' are skipped, so hidden files and
                                    // folders never appear in the local listing.
                                    if (fileName.charAt(0) == '.') // 跳过以.开头的隐藏文件
                                    {
                                        return false;
                                    }
                                    return true;
                                }
                            }));

                    if (dateSortState[currentModule] == 0) {
                        headHolder.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        sortByDate();
                    }

                    if (nameSortState[currentModule] == 0) {
                        headHolder.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
                        showList(localItems);
                    } else {
                        sortByName();
                    }
                } else {
                    Logger.logWarning("PrivateDocumentActivity", "sdcard dir can't read");
                }
            }

        }
    }

    // 把外部文件列表转换为localItems
    private void loadFiles(File[] items) {
        // Rebuilds localItems from a File array. A null array, as listFiles returns for an
        // unreadable directory, leaves the list empty. Folders get type "folder"; files get a size
        // and a type taken from the path.
        localItems.clear();
        if (items != null) {
            for (File file : items) {
                PrivateDocData pds = new PrivateDocData();
                if (file.isDirectory()) // 如果是文件夹的话，分别设置名字，路径，类型，最后修改时间
                {
                    pds.name = file.getName();
                    pds.path = file.getAbsolutePath(); // 获取绝对路径
                    pds.type = "folder";
                    Date date = new Date(file.lastModified());
                    pds.createTime = DateUtil.formatDate(date);
                } else {
                    pds.name = file.getName();
                    pds.path = file.getAbsolutePath();
                    if (pds.path.contains(".")) {
                        // The type is the suffix from the last '.' in the absolute path, dot
                        // included: "/sdcard/notes.txt" gives ".txt". A path with no dot gives an
                        // empty type.
                        pds.type = pds.path.substring(pds.path.lastIndexOf("."), pds.path.length());
                    } else {
                        pds.type = "";
                    }

                    pds.size = file.length(); // 设定文件长度
                    if (file.exists()) {
                        Date date = new Date(file.lastModified());
                        pds.createTime = DateUtil.formatDate(date);
                    }
                }
                localItems.add(pds); // 文件加入列表
            }
        }
        splitFolderAndFileNames(localItems); // 文件夹名字和文件名字
    }

    /**
     * 初始化
     */
    private void initViews() {
        // Binds the top bar, list and bottom tabs, all routed to this activity's onClick. The
        // vault tab starts highlighted, matching currentModule 0. The loading dialog is created
        // here so later code can show it without null checks.
        backButton = (Button) findViewById(R.id.document_top_back_btn);
        topRightText = (TextView) findViewById(R.id.document_top_right_text);
        guideButton = (Button) findViewById(R.id.document_guider_btn); // 对应介绍的i按钮

        backButton.setOnClickListener(this);
        topRightText.setOnClickListener(this);
        guideButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.document_top_title);
        listView = (ListView) findViewById(R.id.document_listview);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        headView = findViewById(R.id.document_headview);
        headHolder = new HeadHolder(headView); // 创建将headview作为参数的HeadHolder对象

        docTab = (RelativeLayout) findViewById(R.id.document_bottom_doc_relativelayout);
        dropboxTab = (RelativeLayout) findViewById(R.id.document_bottom_dropbox_relativelayout);
        saveTab = (RelativeLayout) findViewById(R.id.document_bottom_save_relativelayout);

        docTab.setOnClickListener(this);
        docTab.setPressed(true);
        docTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
        dropboxTab.setOnClickListener(this);
        saveTab.setOnClickListener(this);

        noDropboxLayout = (RelativeLayout) this.findViewById(R.id.no_dropbox_authen);
        dropboxAuthLayout = (RelativeLayout) this.findViewById(R.id.dropbox_start_authen_layout);
        dropboxAuthLayout.setOnClickListener(this);

        progressDialog = new LoadingDialog(this);

        // 点阵密码检测
        DotLockHelper.checkDotLock(this, 255, 8);
    }

    /**
     * 获取vault与temp中manifest个数差值
     * 
     * @return
     */
    private int getFileCountDelta() {
        // Counts ".manifest" files under the vault root and under temp, and returns vault minus
        // temp. For example, 7 under root and 2 in temp give 5. The free-limit checks use this as
        // the number of stored files.
        int vCount, tCount;
        File dir = new File(rootPath);
        vCount = FileUtil.countFilesWithSuffix(dir, ".manifest");
        dir = new File(StoragePaths.docDir + String.valueOf(userId) + "/temp");
        tCount = FileUtil.countFilesWithSuffix(dir, ".manifest");

        return vCount - tCount;
    }

    // 复制外部文件到内部的My Document
    private void importFiles() {
        // The progress dialog opens on the UI thread. The copy runs on a plain worker thread,
        // which reports through handler code 3, where the dialog closes.
        progressDialog.show();
        Thread worker = new Thread() {
            @Override
            public void run() { // 处理外部文件的导入
                LocalCrypto crypto = new LocalCrypto();
                List<String> pathList = new ArrayList<String>();
                pathList.add(selectedData.path);
                // Exactly one file is imported per call, so the counter is set rather than
                // incremented.
                pendingImports = 1;

                // 列出My Document中已有的文件名
                String directory = rootPath + "/My Document/";
                PrivateDocLister lister = new PrivateDocLister(PrivateDocumentActivity.this,
                        directory);
                ArrayList<PrivateDocData> items = lister.renameAndList();
                splitFolderAndFileNames(items);
                // fileNames is first refilled from My Document, so the new display name is made
                // unique against that folder's files.
                String uniqueName = PrivateDocUtils.uniqueName(selectedData.name, fileNames); // 起一个不重复的名字
                long startTime = System.currentTimeMillis();
                // The stored file is named by the start time in milliseconds plus ".dat", for
                // example My Document/1700000000000.dat. The user-visible name is passed
                // separately to saveLocal.
                String destPath = String.valueOf(startTime);
                PrivateDocFile docFile = new PrivateDocFile(PrivateDocumentActivity.this, directory
                        + destPath + ".dat");
                try {
                    docFile.saveLocal(selectedData.path, uniqueName, userId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                splitFolderAndFileNames(localItems);
                // finishedImports is incremented even when saveLocal throws, so the handler still
                // closes the dialog.
                finishedImports++;
                Message msg = uiHandler.obtainMessage(3);
                msg.sendToTarget();
            }
        };
        worker.start();

    }

    /**
     * 本地存储的操作菜单
     * 
     * @param index
     */
    private boolean showDocFileMenu(int index) {
        // Offers the local-file menu for files only. A folder row gets no dialog and returns
        // false. selectedData is set before the check, so the listeners always act on the pressed
        // row.
        boolean showed = false;
        DocListItem item = (DocListItem) listAdapter.getItem(index);
        PrivateDocData data = (PrivateDocData) item.data;
        selectedData = data;
        if (!data.type.equalsIgnoreCase("folder")) {
            String[] operations;
            operations = getResources().getStringArray(R.array.sdfile_operate);
            operationDialog = new AlertDialog.Builder(PrivateDocumentActivity.this)
                    .setTitle(data.name).setItems(operations, localFileListener)
                    .setNegativeButton(R.string.cancel, null).show();
            showed = true;
        }
        return showed;
    }

    /**
     * 打开文件夹选择界面，把选中文件移动到dropbox
     */
    private void openMoveFolder() {
        // openModule 1 with operation 3 asks the folder picker to move the selected vault data
        // into a Dropbox folder.
        Intent intent = new Intent();
        List<PrivateDocData> datas = new ArrayList<PrivateDocData>();
        datas.add(selectedData);

        Bundle bundle = new Bundle();
        bundle.putInt("openModule", 1);
        bundle.putInt("operation", 3);
        bundle.putParcelableArrayList("datas",
                (ArrayList<PrivateDocData>) datas);
        intent.setClass(PrivateDocumentActivity.this, PrivateDocFolderActivity.class);
        intent.putExtra("dropboxtype", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * dropbox文件操作菜单
     * 
     * @param index
     */

    private boolean showDropboxFileMenu(int index) {
        // Same pattern as showDocFileMenu, but with the Dropbox file actions. Dropbox folders get
        // no menu.
        boolean showed = false;
        DocListItem item = (DocListItem) listAdapter.getItem(index);
        PrivateDocData data = (PrivateDocData) item.data;
        selectedData = data;
        if (!data.type.equalsIgnoreCase("folder")) {
            String[] operations;
            operations = getResources().getStringArray(R.array.dropboxfile_operate);
            operationDialog = new AlertDialog.Builder(PrivateDocumentActivity.this)
                    .setTitle(data.name).setItems(operations, dropboxFileListener)
                    .setNegativeButton(R.string.cancel, null).show();
            showed = true;
        }
        return showed;
    }

    /**
     * 文档库操作
     * 
     * @param index
     */
    private boolean showFolderMenu(int index) {
        // Vault files get the file menu. Vault folders get the folder menu, except My Document,
        // which gets none. The method returns true in every case.
        DocListItem item = (DocListItem) listAdapter.getItem(index);
        PrivateDocData data = (PrivateDocData) item.data;
        selectedData = data;

        if (!data.type.equalsIgnoreCase("folder")) {
            String[] operations;
            operations = getResources().getStringArray(R.array.docfile_operate);
            operationDialog = new AlertDialog.Builder(PrivateDocumentActivity.this)
                    .setTitle(data.name).setItems(operations, docFileListener)
                    .setNegativeButton(R.string.cancel, null).show();
        } else if (!data.path.equals(rootPath + "/My Document")) {
            String[] operations;
            operations = getResources().getStringArray(R.array.docfolder_operate);
            operationDialog = new AlertDialog.Builder(PrivateDocumentActivity.this)
                    .setTitle(data.name).setItems(operations, dropboxFolderListener)
                    .setNegativeButton(R.string.cancel, null).show();
        }
        return true;
    }

    /**
     * 列表项的长按事件，输出操作菜单
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches a long press to the menu for the current module after a bounds check against
        // that module's list. It always returns true, so the press is consumed and no click
        // follows it.
        switch (parent.getId()) {
            case R.id.document_listview:
                Logger.logWarning("PrivateDocumentActivity", "start onItemLongClick, position ="
                        + position + " ,mInModule =" + currentModule);
                if (currentModule == 2) {
                    if ((position >= 0) && (position < localItems.size())) {
                        showDocFileMenu(position);
                    }
                } else if (currentModule == 0) {
                    if ((position >= 0) && (position < currentItems.size())) {
                        showFolderMenu(position);
                    }
                } else {
                    if ((position >= 0) && (position < dropboxItems.size())) {
                        showDropboxFileMenu(position);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    // 点击列表项，进入相应文件夹
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches a tap by module. Dropbox folders load in place and Dropbox files open the
        // property page. Vault folders navigate and vault files open the property page. Local
        // folders open, and local files do nothing.
        if (!DoubleClickGuard.isFastDoubleClick()) {
            switch (parent.getId()) {
                case R.id.document_listview:
                    Logger.logDebug("PrivateDocumentActivity", "start onItemClick, position ="
                            + position + " ,mInModule =" + currentModule);
                    if (currentModule == 1) {
                        if (position < dropboxItems.size()) {
                            DocListItem item = (DocListItem) listAdapter.getItem(position);
                            PrivateDocData data = (PrivateDocData) item.data;
                            if (data.type.equalsIgnoreCase("folder")) {
                                loadDropboxFolder(data.path);
                            } else {
                                Intent intent = new Intent();
                                List<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                                datas.add(data);

                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("datas", (ArrayList<PrivateDocData>) datas);
                                bundle.putInt("openModule", 1);
                                intent.setClass(PrivateDocumentActivity.this,
                                        PrivateDocPropertyActivity.class);
                                intent.putExtra("dropboxtype", 0);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    } else if (currentModule == 0) {
                        if (position <= currentItems.size()) {
                            DocListItem item = (DocListItem) listAdapter.getItem(position);
                            PrivateDocData data = (PrivateDocData) item.data;
                            if (data.type.equalsIgnoreCase("folder")) {
                                // currentPath is set here and set again inside navigateTo, so back
                                // navigation starts from the opened folder.
                                currentPath = data.path;
                                navigateTo(currentPath);
                            } else {
                                Intent intent = new Intent();
                                List<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                                datas.add(data);
                                // The property page is started for BASE_ACTIVITY_RESULT_CODE, so a
                                // RESULT_OK from it finishes this screen. Otherwise onResume
                                // relists the folder because needRefresh is set.
                                needRefresh = true; // 设定需要更新，返回后在onResume中navigateTo

                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList(
                                        "datas",
                                        (ArrayList<PrivateDocData>) datas);
                                bundle.putInt("openModule",
                                        0);
                                intent.setClass(PrivateDocumentActivity.this,
                                        PrivateDocPropertyActivity.class);
                                intent.putExtras(bundle);
                                intent.putExtra("dropboxtype", 0);
                                startActivityForResult(intent, BASE_ACTIVITY_RESULT_CODE);
                            }
                        }
                    } else if (currentModule == 2) {// 本地
                        if (position <= localItems.size()) {
                            DocListItem item = (DocListItem) listAdapter.getItem(position);
                            PrivateDocData data = (PrivateDocData) item.data;
                            if (data.type.equalsIgnoreCase("folder")) {
                                loadDirectory(new File(data.path));
                            }
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /***
     * 创建文件夹编辑框管理，当文件编辑框为空时，禁止创建文件夹，否则可创建。
     */
    private void showCreateFolderDialog() {
        // The OK button stays disabled until the trimmed input is non-empty, so a blank or
        // all-space name can never reach the create branch.
        final MessageDialog dialog = new MessageDialog(this);
        folderNameInput = dialog.showEditText();
        folderNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                if (text.length() > 0) {
                    dialog.setPositiveEnabled(true);
                } else {
                    dialog.setPositiveEnabled(false);
                }
            }
        });
        dialog.setTitle(R.string.privatedoc_create_folder);
        dialog.setEditHint(R.string.privatedoc_enter_folder_name);
        dialog.setPositiveEnabled(false);
        dialog.alignMessageLeft();

        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                KeyboardUtil.hideKeyboard(PrivateDocumentActivity.this);
            }
        });
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String folderName = folderNameInput.getText().toString().trim();
                // The duplicate check uses folderNames from the last split listing and is
                // case-sensitive. On a duplicate the dialog stays open so the user can change the
                // name.
                if (folderNames.contains(folderName)) {
                    MessageDialog finishDialog = new MessageDialog(PrivateDocumentActivity.this);
                    finishDialog.setTitle(R.string.privatedoc_duplicated_folder_name);
                    Spanned message = Html.fromHtml(getResources().getString(
                            R.string.privatedoc_enter_different_folder_name));
                    finishDialog.setMessageSpanned(message);
                    finishDialog.setSinglePositiveButton(R.string.ok, null);
                    finishDialog.show();
                } else {
                    if (currentModule == 0) {
                        // Vault and local folders are created synchronously through
                        // PrivateDocLister.ensureDirectory, and the same directory is then
                        // relisted.
                        String filePath = currentPath + "/" + folderName;
                        PrivateDocLister docLister = new PrivateDocLister(
                                PrivateDocumentActivity.this, filePath);
                        docLister.ensureDirectory();
                        navigateTo(currentPath);
                    } else if (currentModule == 2) {
                        String filePath = sdcardDir + "/" + folderName;
                        PrivateDocLister docLister = new PrivateDocLister(
                                PrivateDocumentActivity.this, filePath);
                        docLister.ensureDirectory();
                        loadDirectory(sdcardDir);
                    } else if (currentModule == 1) {
                        // Dropbox creation is asynchronous. The callback posts code 1 with arg1 5,
                        // so a null entry is reported as a duplicate name, while a real entry
                        // refreshes the list.
                        String path = dropboxPath + "/" + folderName;
                        CreateFolderTask task = new CreateFolderTask(new DropboxHelper.DropboxEntryCallback() {
                            @Override
                            public void onEntry(DropboxAPI.Entry entry) {
                                if (!destroyed) {
                                    Message msg = uiHandler.obtainMessage(1);
                                    msg.obj = entry;
                                    msg.arg1 = 5;
                                    uiHandler.sendMessage(msg);
                                }
                            }
                        }, dropboxApi);
                        task.execute(path);
                    }

                    KeyboardUtil.hideKeyboard(PrivateDocumentActivity.this);
                    dialog.dismiss();
                }

            }
        });
        dialog.show();

        folderNameInput.requestFocus();

        // The 300 ms delay gives the dialog time to show before the keyboard is requested through
        // handler code 5.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = uiHandler.obtainMessage(5);
                msg.sendToTarget();
            }
        }, 300);

    }

    // 设定dropbox列表是否可见
    private void setListVisible(int visibility) {
        // VISIBLE shows the list and header and hides the "Dropbox not linked" layout. Any other
        // value does the reverse.
        if (visibility == View.VISIBLE) {
            noDropboxLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            headView.setVisibility(View.VISIBLE);
        } else {
            noDropboxLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            headView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // All clicks pass through DoubleClickGuard, so a fast second tap on any control is
        // ignored.
        if (!DoubleClickGuard.isFastDoubleClick()) {
            Intent intent;
            switch (view.getId()) {
                case R.id.document_top_back_btn: // 返回上一级目录，已在根目录时退出
                    // Back moves up one level in the current module, and closes the activity when
                    // that module's top is already shown: the vault root, SDCARD_ROOT, or "/" in
                    // Dropbox.
                    if (currentModule == 0) {
                        if (currentPath.equalsIgnoreCase(rootPath)) {
                            finish();
                        } else {
                            File file = new File(currentPath);
                            currentPath = file.getParent(); // 返回父文件夹目录
                            navigateTo(currentPath);
                        }
                    } else if (currentModule == 2) {
                        if (sdcardDir.getPath().equals(StoragePaths.SDCARD_ROOT)) {
                            finish();
                        } else {
                            loadDirectory(sdcardDir.getParentFile());
                        }
                    } else if (currentModule == 1) {
                        if ("/".equals(dropboxPath)) {
                            finish();
                        } else {
                            String path = new File(dropboxPath).getParent();
                            loadDropboxFolder(path);
                        }
                    }
                    break;
                case R.id.document_top_right_text:
                    // The check-list screen receives every item of the current vault or Dropbox
                    // list together with the current title. Only the vault version is started for
                    // a result, so only it can finish this screen.
                    if ((currentModule == 0)
                            && (currentItems.size() > 0)) {
                        // 进入选择项模式
                        List<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                        datas.addAll(currentItems);
                        needRefresh = true;
                        intent = new Intent();

                        Bundle bundle = new Bundle();
                        bundle.putInt("openModule", 0);
                        bundle.putString("title",
                                titleText.getText().toString());
                        bundle.putParcelableArrayList("datas",
                                (ArrayList<PrivateDocData>) datas);
                        intent.setClass(PrivateDocumentActivity.this, PrivateDocCheckListActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, BASE_ACTIVITY_RESULT_CODE);
                    } else if ((currentModule == 1)
                            && (dropboxItems.size() > 0)) {
                        // 进入选择项模式
                        List<PrivateDocData> datas = new ArrayList<PrivateDocData>();
                        datas.addAll(dropboxItems);
                        needRefresh = true;
                        intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("openModule", 1);
                        bundle.putString("title", titleText.getText().toString());
                        bundle.putParcelableArrayList("datas", (ArrayList<PrivateDocData>) datas);
                        intent.setClass(PrivateDocumentActivity.this,PrivateDocCheckListActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    break;
                case R.id.document_guider_btn:// 介绍
                    intent = new Intent();
                    intent.setClass(this, PrivateDocIntroductionActivity.class);
                    startActivity(intent);
                    break;
                case R.id.document_bottom_doc_relativelayout:// 文档区域
                    docTab.setPressed(true);
                    docTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
                    dropboxTab.setPressed(false);
                    dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                    saveTab.setPressed(false);
                    saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                    // Tapping the vault tab while already on it returns to the root. Coming from
                    // another tab keeps the last vault folder.
                    if (currentModule == 0) {
                        currentPath = rootPath; // 回到根目录
                    }
                    currentModule = 0;
                    KeyboardUtil.hideKeyboard(this);
                    topRightText.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);

                    setListVisible(View.VISIBLE);
                    navigateTo(currentPath); // 跳转到当前目录

                    headHolder.searchEdit.setText(""); // 删除head中的输入字符
                    break;
                case R.id.document_bottom_dropbox_relativelayout:
                    docTab.setPressed(false);
                    docTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                    dropboxTab.setPressed(true);
                    dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
                    saveTab.setPressed(false);
                    saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                    // The same rule applies to Dropbox: a repeated tap resets dropboxPath to "/",
                    // while a switch from another tab reopens the last Dropbox folder.
                    if (currentModule == 1) { // 当前已经在dropbox模块，将当前目录设定为根目录
                                              // "/"
                        dropboxPath = "/";
                    }

                    KeyboardUtil.hideKeyboard(this);

                    currentModule = 1;
                    guideButton.setVisibility(View.GONE);
                    if (DropboxHelper.isLinked(this, AppDataManager.peekInstance()
                            .getCurrentUserId())) {
                        setListVisible(View.VISIBLE);
                        // The adapter is cleared before the asynchronous load, so the previous
                        // module's rows are not shown while Dropbox answers.
                        listAdapter.setDocuments(null);// 清空列表，避免显示之前的页面再自动刷新
                        listAdapter.notifyDataSetChanged();
                        loadDropboxFolder(dropboxPath); // 进入dropbox主页面
                        headHolder.searchEdit.setText(""); // 清空输入数据
                    } else {
                        // Without a link, only the auth prompt is shown. The top-right and back
                        // buttons are hidden, because there is no list to act on.
                        titleText.setText(R.string.privatedoc_dropbox);
                        setListVisible(View.GONE);
                        topRightText.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                    }

                    break;
                case R.id.document_bottom_save_relativelayout:
                    docTab.setPressed(false);
                    docTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                    dropboxTab.setPressed(false);
                    dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                    saveTab.setPressed(true);
                    saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);

                    // Clearing sdcardDir on a repeated tap sends the branch below back to the
                    // external storage root.
                    if (currentModule == 2) {// 当前已在本地存储模块，回到sdcard根目录
                        sdcardDir = null;
                    }
                    currentModule = 2;
                    topRightText.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    guideButton.setVisibility(View.GONE);
                    KeyboardUtil.hideKeyboard(this);
                    setListVisible(View.VISIBLE);
                    // 如果sdcardDir为空，需要重新读取
                    if (sdcardDir == null) {
                        openSdcardRoot();
                    } else {
                        loadDirectory(sdcardDir);
                    }
                    headHolder.searchEdit.setText(""); // 清空搜索输入
                    break;
                case R.id.document_head_cancel_btn:
                    headHolder.searchEdit.setText("");// 清空text栏
                    break;

                case R.id.document_head_add_img:
                    showCreateFolderDialog();
                    break;
                case R.id.document_head_add_name_relativelayout:
                    // 状态为0或1时切换为2（箭头向下），否则切换为1（箭头向上）
                    if ((nameSortState[currentModule] == 1) || (nameSortState[currentModule] == 0)) {
                        nameSortState[currentModule] = 2;
                    } else {
                        nameSortState[currentModule] = 1;
                    }
                    // Toggles the name sort for this module (0 or 1 becomes 2, and 2 becomes 1)
                    // and clears the date sort, so only the name order applies.
                    dateSortState[currentModule] = 0; // 清除日期排序状态
                    headHolder.dateSortButton.setBackgroundColor(Color.TRANSPARENT);

                    sortByName();
                    break;
                case R.id.document_head_add_date_relativelayout:
                    // The date header toggles the same way and clears the name sort for this
                    // module.
                    if ((dateSortState[currentModule] == 1) || (dateSortState[currentModule] == 0)) {
                        dateSortState[currentModule] = 2;
                    } else {
                        dateSortState[currentModule] = 1;
                    }
                    nameSortState[currentModule] = 0;
                    headHolder.nameSortButton.setBackgroundColor(Color.TRANSPARENT);

                    sortByDate();
                    break;
                case R.id.document_head_xiazai_img:// icon
                    intent = new Intent(PrivateDocumentActivity.this,
                            DownloadUploadInfoActivity.class);
                    intent.putExtra("isDownload", true);
                    intent.putExtra("dropboxtype", 0);
                    startActivity(intent);
                    break;
                case R.id.dropbox_start_authen_layout:
                    DropboxHelper.startAuthentication(this, dropboxApi, AppDataManager
                            .peekInstance().getCurrentUserId());
                    // dropboxAuthPending is set only here, so the next code 1 result also reveals
                    // the list that was hidden behind the auth layout.
                    waitingDropboxAuth = true;
                    dropboxAuthPending = true;
                    break;
            }
        }
    }

    /**
     * 打开一个dropbox目录
     */
    private void loadDropboxFolder(String path) {
        // Shows the loading dialog, records the Dropbox path and sets the title, with the back
        // button hidden at "/". GetFolderInfoTask then fetches the folder, and its callback posts
        // code 1 with arg1 1. An empty path returns before any request is made.
        progressDialog.show();
        if (StringUtil.isEmpty(path))
            return;
        dropboxPath = path;
        File file = new File(path);
        if (file.getPath().equals("/")) {
            titleText.setText(R.string.privatedoc_dropbox);
            backButton.setVisibility(View.GONE);
        } else {
            titleText.setText(file.getName());
            backButton.setVisibility(View.VISIBLE);
        }

        GetFolderInfoTask task = new GetFolderInfoTask(new DropboxHelper.DropboxEntryCallback() {
            @Override
            public void onEntry(DropboxAPI.Entry entry) {
                if (!destroyed) {
                    Message msg = uiHandler.obtainMessage(1);
                    msg.obj = entry;
                    msg.arg1 = 1;
                    uiHandler.sendMessage(msg);
                }
            }
        }, dropboxApi);
        task.execute(path);
    }

    // 得到dropbox目录信息后刷新列表
    private void onDropboxResult(DropboxAPI.Entry entry, int requestCode) {
        // Replaces dropboxItems with the fetched entry's contents and refreshes the name lists for
        // duplicate checks. It then applies the date sort inline before handing off to sortByName
        // or showList.
        dropboxItems.clear();
        DropboxHelper.convertEntry(entry, dropboxItems);

        splitFolderAndFileNames(dropboxItems);
        if (dateSortState[currentModule] == 2) {
            Collections.sort(dropboxItems, new DateComparator());
            Collections.reverse(dropboxItems);
            headHolder.dateSortButton.setBackgroundResource(R.drawable.arrow_down);
        } else if (dateSortState[currentModule] == 1) {
            Collections.sort(dropboxItems, new DateComparator());
            headHolder.dateSortButton.setBackgroundResource(R.drawable.arrow_up);
        } else {
            headHolder.dateSortButton.setBackgroundColor(Color.TRANSPARENT);
        }

        if (nameSortState[currentModule] == 0) {
            headHolder.nameSortButton.setBackgroundColor(Color.TRANSPARENT);
            showList(dropboxItems);
        } else {
            sortByName();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first condition continues a pending authentication. The second reloads Dropbox when
        // returning to the Dropbox tab with needRefresh set. In module 0 a successful
        // authentication can only come from the "move to Dropbox" menu, so that move picker opens
        // next.
        if ((waitingDropboxAuth && DropboxHelper.isAuthenticated(this, dropboxApi))
                || ((currentModule == 1)
                        && (DropboxHelper.isLinked(this, AppDataManager.peekInstance()
                                .getCurrentUserId())) && needRefresh)) {
            if (currentModule == 0) { // 从文档库中长按点击移动到Dropbox
                openMoveFolder();
                waitingDropboxAuth = false;
            } else { // 从Dropbox授权界面返回
                topRightText.setVisibility(View.VISIBLE);
                setListVisible(View.VISIBLE);
                loadDropboxFolder(dropboxPath);
                waitingDropboxAuth = false;
                needRefresh = false;
            }
        }

        // needRefresh set by a child screen relists the vault folder or local directory on return,
        // and is then cleared.
        if ((currentModule == 0) && needRefresh) {
            navigateTo(currentPath);
            needRefresh = false;
        } else if ((currentModule == 2) && needRefresh) {
            loadDirectory(sdcardDir);
            needRefresh = false;
        }

    }

    @Override
    protected void onDestroy() {
        // Setting the flag first stops any late background callback from posting. The user's temp
        // folder is then emptied, which removes downloaded temp copies.
        destroyed = true;
        // 清空temp目录
        String path = StoragePaths.docDir + String.valueOf(AppDataManager.peekInstance().getCurrentUserId()) + "/temp";
        FileUtil.deleteDirectory(path);

        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            unregisterReceiver(updownReceiver);
        } catch (IllegalArgumentException e) {
            // 接收器未注册时忽略
        }
        super.onDestroy();
    }

    // 从选择列表、属性页或文件夹选择界面返回时回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the property or check-list screen closes this activity. The folder
        // picker result relists the vault, but only while the vault module is active.
        switch (requestCode) {
            case BASE_ACTIVITY_RESULT_CODE:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case FOLDER_ACTIVITY_RESULT_CODE:
                if (currentModule == 0) {
                    navigateTo(currentPath);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 控制点击空白处键盘消失
     */

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch-down hides the soft keyboard when a focused view has a window, which gives
        // tap-outside-to-dismiss behaviour.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        boolean ret = false;
        // An IllegalArgumentException thrown while dispatching is printed and the touch is
        // reported as unhandled, instead of ending the app.
        try {
            ret = super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected void onPause() {
        // StoragePaths.docTempDir is deleted each time the activity leaves the foreground.
        super.onPause();
        FileUtil.deleteDirectory(StoragePaths.docTempDir);
    }

    // 文档头信息
    private class HeadHolder {
        /**
         * Holds the list header controls. Every clickable one routes to the activity's onClick.
         * The search field drives live filtering for whichever module is current.
         */
        ImageView addImage; // 添加文件夹按钮
        RelativeLayout nameSortButton; // 名称排序
        RelativeLayout dateSortButton; // 日期排序
        ImageView downloadImage; // 下载
        ImageView downloadHint; // 提示下载的图标
        ImageView cancelImage; // 清空text中的内容
        EditText searchEdit; // text

        HeadHolder(View headView) {
            // 绑定ID
            addImage = (ImageView) headView.findViewById(R.id.document_head_add_img);
            addImage.setOnClickListener(PrivateDocumentActivity.this);
            nameSortButton = (RelativeLayout) headView
                    .findViewById(R.id.document_head_add_name_relativelayout);
            dateSortButton = (RelativeLayout) headView
                    .findViewById(R.id.document_head_add_date_relativelayout);
            nameSortButton.setOnClickListener(PrivateDocumentActivity.this);
            dateSortButton.setOnClickListener(PrivateDocumentActivity.this);

            downloadImage = (ImageView) headView.findViewById(R.id.document_head_xiazai_img);
            downloadImage.setOnClickListener(PrivateDocumentActivity.this);
            downloadHint = (ImageView) headView.findViewById(R.id.document_head_xiazai_hint);

            cancelImage = (ImageView) headView.findViewById(R.id.document_head_cancel_btn);
            cancelImage.setOnClickListener(PrivateDocumentActivity.this);

            searchEdit = (EditText) headView.findViewById(R.id.document_head_search_edittext); // 搜索
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(final Editable s) {// 搜索过程中触发
                    // Clearing the search field restores the full, sorted listing for the current
                    // module. Non-empty text filters instead.
                    final String fileName = s.toString().trim(); // 剔除字符串的首尾空格
                    if (fileName.length() == 0) {
                        cancelImage.setVisibility(View.GONE); // 重新加载页面
                        if (currentModule == 0) { // 文档库模块
                            navigateTo(currentPath); // 跳转到当前页面
                        } else if (currentModule == 2) {
                            loadDirectory(sdcardDir);
                        } else if (currentModule == 1) {
                            loadDropboxFolder(dropboxPath);
                        }
                    } else { // 获取到内容后，清除按钮可见并搜索
                        cancelImage.setVisibility(View.VISIBLE);
                        if (currentModule == 0) {
                            PrivateDocLister docLister = new PrivateDocLister(
                                    PrivateDocumentActivity.this, currentPath);
                            // Vault search goes through PrivateDocLister.listDocuments for the
                            // typed text within currentPath. No sort is applied to the result.
                            currentItems = docLister.listDocuments(fileName); // 获取文件列表
                            showList(currentItems); // 为listview设置内容并刷新
                        } else if (currentModule == 2) {
                            loadFiles(sdcardDir.listFiles(new FilenameFilter() {
                                        @Override
                                        public boolean accept(File dir, String filename) {
                                            // Local search keeps names containing the text,
                                            // matched case-sensitively. Hidden entries are not
                                            // excluded here, unlike loadDirectory.
                                            return filename.contains(fileName); // 文件名包含搜索内容
                                        }
                                    }));

                            showList(localItems);
                        } else {
                            // Dropbox search is asynchronous. Results come back as handler code 2
                            // and replace dropboxItems without any sort.
                            SearchFilesTask task = new SearchFilesTask(new DropboxHelper.EntryListCallback() {
                                @Override
                                public void onEntries(List<DropboxAPI.Entry> results) {
                                    if (!destroyed) {
                                        Message msg = uiHandler.obtainMessage(2);
                                        msg.obj = results;
                                        msg.arg1 = 1;
                                        uiHandler.sendMessage(msg);
                                    }
                                }
                            }, dropboxApi, dropboxPath);
                            task.execute(fileName);

                        }
                    }
                }
            });
        }
    }

    // 按名称排序
    private class NameComparator implements Comparator
    {
        /**
         * A raw Comparator that casts both arguments to PrivateDocData. Names are compared without
         * regard to case, so "abc" and "ABC" count as equal and keep their relative order under
         * Collections.sort.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByName((PrivateDocData) lhs, (PrivateDocData) rhs);
        }

        public int compareByName(PrivateDocData a, PrivateDocData b) {
            return a.name.compareToIgnoreCase(b.name);
        }
    }

    /**
     * 按日期进行排序
     */
    private class DateComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByDate((PrivateDocData) lhs, (PrivateDocData) rhs);
        }

        public int compareByDate(PrivateDocData a, PrivateDocData b) {
            // Compares the formatted createTime strings without regard to case. When the left
            // value has no time it always reports "less", so such entries drift toward the front
            // of an ascending sort.
            if (a.createTime != null) {
                return a.createTime.compareToIgnoreCase(b.createTime);
            }
            return -1;
        }
    }

}
