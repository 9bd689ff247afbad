/*
 * Shows a multi-select list of documents passed in through the intent, either local files or
 * Dropbox entries, and runs bulk actions on the checked rows. Checked rows live in checkedMap,
 * keyed by list position. onItemClick and the select-all button edit that map, then updateButtons
 * rebuilds selectedDocs through collectSelected and enables the matching action buttons. Share,
 * move, export and Dropbox upload hand selectedDocs to other activities for a result, and
 * onActivityResult closes this screen when they report success. Delete works locally or through a
 * background Dropbox task, download queues tasks on the shared TransferManager, and needsRefresh
 * lets onResume continue an upload after Dropbox authentication.
 */
package ws.cysano.im.ui.private_document;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.DocListItem;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.vault.doc.DeleteFilesTask;
import ws.cysano.im.ui.vault.doc.DropboxDownloadTask;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.vault.doc.DropboxHelper;
import ws.cysano.im.ui.vault.doc.TransferManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.privatecall.R;

public class PrivateDocCheckListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Documents received under the "datas" extra; the adapter shows them in this order, and
     * positions in this list are the keys of checkedMap.
     */
    private List<PrivateDocData> documents;
    private DocumentListAdapter adapter;
    private ListView listView;
    private Button selectAllButton;
    private Button cancelButton;
    private TextView titleView;
    /**
     * Read from the "title" extra; refreshList may overwrite the shown title for the user's
     * top-level local folder.
     */
    private String title;
    private RelativeLayout bottomBar;
    private Button exportButton;
    private Button shareButton;
    private Button moveButton;
    private Button deleteButton;
    private Button downloadButton;
    /**
     * Created on the first delete tap and then only toggled, so both delete buttons share one
     * dialog.
     */
    private MenuListDialog deleteDialog;
    /**
     * Created on the first export tap in local mode and reused afterwards through
     * toggleVisibility.
     */
    private MenuListDialog exportDialog;

    /**
     * True when every selectable row is checked; decides whether the select-all button checks or
     * clears rows, and which label it shows.
     */
    private boolean allSelected = false;
    private int userId;
    /**
     * Rebuilt from checkedMap by collectSelected; it is what gets passed to other activities and
     * what delete and download act on.
     */
    private ArrayList<PrivateDocData> selectedDocs = new ArrayList<>();
    /**
     * Number of rows that can be checked, set by refreshList and compared with checkedMap's size
     * to decide allSelected.
     */
    private int selectableCount = 0;
    private int openModule = 0;                                 // 0:local; 1:dropbox
    /**
     * Holds true only for checked positions; unchecked rows are removed instead of stored as
     * false, so size() is the number of checked rows.
     */
    private HashMap<Integer, Boolean> checkedMap = new HashMap<>();
    /**
     * Forwarded unchanged to every activity started here; it also picks the download type and
     * whether folders block download, share and export.
     */
    private int dropboxType;
    private LoadingDialog loadingDialog;
    /**
     * Set when export starts Dropbox authentication, so the next onResume can carry the upload on.
     */
    private boolean needsRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView adds content, otherwise
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_doc_cheklist);

        // Views are bound before the extras are read because titleView is used just below.
        initViews();

        userId = AppDataManager.peekInstance().getCurrentUserId();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Only 0 and 1 are handled by refreshList; any other value leaves selectableCount at 0
            // and the default bottom bar.
            openModule = bundle.getInt("openModule", 0);
            documents = bundle.getParcelableArrayList("datas");
            title = bundle.getString("title");
            dropboxType = bundle.getInt("dropboxtype", 0);
        }

        titleView.setText(title);
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume, rebuilding the adapter but reapplying checkedMap so selections
        // survive a return from another activity.
        refreshList();
        if (needsRefresh) {
            DropboxHelper.isAuthenticated(this, DropboxHelper.getApi(this));
            // Cleared right away so a later resume does not repeat the check or open the folder
            // picker a second time.
            needsRefresh = false;
            // Same extras as the upload branch of ExportChoiceListener with request code 1; if the
            // account is still not linked, nothing else happens.
            if (DropboxHelper.isLinked(this, AppDataManager.peekInstance().getCurrentUserId())) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("openModule", 1);     // 1:dropbox
                bundle.putInt("operation", 3);
                bundle.putParcelableArrayList("datas", selectedDocs);
                intent.setClass(this, PrivateDocFolderActivity.class);
                intent.putExtra("dropboxtype", dropboxType);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Every action button starts disabled, and updateButtons enables them once a row is checked.
     * The delete button bound here is the local one; refreshList swaps in the Dropbox one in
     * Dropbox mode.
     */
    private void initViews() {
        selectAllButton = (Button) findViewById(R.id.doc_checklist_selectall_btn);
        selectAllButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.doc_checklist_cancel_btn);
        cancelButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.doc_checklist_title_textview);
        bottomBar = (RelativeLayout) findViewById(R.id.doc_checklist_below_relativelayout);

        exportButton = (Button) findViewById(R.id.doc_checklist_export_btn);
        exportButton.setOnClickListener(this);
        exportButton.setEnabled(false);

        shareButton = (Button) findViewById(R.id.doc_checklist_share_btn);
        shareButton.setOnClickListener(this);
        shareButton.setEnabled(false);

        moveButton = (Button) findViewById(R.id.doc_checklist_move_btn);
        moveButton.setOnClickListener(this);
        moveButton.setEnabled(false);

        deleteButton = (Button) findViewById(R.id.doc_checklist_del_btn);
        deleteButton.setOnClickListener(this);
        deleteButton.setEnabled(false);

        downloadButton = (Button) findViewById(R.id.dropbox_checklist_download_btn);
        downloadButton.setOnClickListener(this);
        downloadButton.setEnabled(false);

        listView = (ListView) findViewById(R.id.doc_checklist_listview);
        listView.setOnItemClickListener(this);

        loadingDialog = new LoadingDialog(this);
    }

    private void refreshList() {
        // Dropbox mode hides the local action bar and shows the Dropbox one instead.
        if (openModule == 1) {      // dropbox文件管理
            LinearLayout localLayout = (LinearLayout) bottomBar.findViewById(R.id.doc_checklist_linearlayout);
            localLayout.setVisibility(View.GONE);
            LinearLayout dropboxLayout = (LinearLayout) bottomBar.findViewById(R.id.dropbox_checklist_linearlayout);
            dropboxLayout.setVisibility(View.VISIBLE);

            // Rebinding the field makes updateButtons and the click switch act on the visible
            // Dropbox delete button rather than the hidden local one.
            deleteButton = (Button) findViewById(R.id.dropbox_checklist_del_btn);   // dropbox的删除按钮
            deleteButton.setOnClickListener(this);
            deleteButton.setEnabled(false);

            // In Dropbox mode every row can be checked.
            selectableCount = documents.size();

        } else if (openModule == 0) {   // 文件列表多选
            // Decides from the first document's parent directory whether this listing is the
            // user's top-level folder, so documents must hold at least one entry here.
            PrivateDocData pdd = documents.get(0);
            File file = new File(pdd.path);
            String parentPath = file.getParent();

            String userDirPath = StoragePaths.docDir + String.valueOf(userId);
            // Plain string comparison, so the parent path has to match docDir followed by the user
            // id exactly; for user 42 that is docDir + "42".
            if (parentPath.equals(userDirPath)) {   // 一级目录
                titleView.setText(R.string.privatedoc_title);
                // Select-all later skips rows by this display name, so this rename and that skip
                // must use the same string.
                documents.get(0).displayName = getString(R.string.privatedoc_my_folder);
                // For example, 6 rows give 5 selectable, so checking the fifth non-folder row sets
                // allSelected.
                selectableCount = documents.size() - 1; //一级目录下的"我的文档"列表项不可选
            } else {
                selectableCount = documents.size();
            }
        }

        // A new adapter on every refresh; positions stay valid because documents itself is never
        // reordered here.
        adapter = new DocumentListAdapter(this, documents);
        listView.setAdapter(adapter);

        adapter.setCheckedStates(checkedMap);
        adapter.notifyDataSetChanged();

        updateButtons();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.doc_checklist_listview:
                // Takes the adapter's current states before toggling, so the toggle works on what
                // the list actually shows.
                checkedMap = adapter.getCheckedStates();

                ImageView checkView = (ImageView) view.findViewById(R.id.document_item_checkView);
                // Only rows whose check icon is visible can be toggled; taps on the other rows are
                // ignored.
                if (checkView.getVisibility() == View.VISIBLE) {
                    // The icon's tag carries the row position, which is the key used in checkedMap
                    // and collectSelected.
                    Integer key = (Integer) checkView.getTag();

                    boolean isChecked = false;
                    if (!adapter.isChecked(key)) {
                        isChecked = true;
                    }

                    if (isChecked) {
                        checkedMap.put(key, isChecked);
                    } else {
                        // Removing instead of storing false keeps checkedMap's size equal to the
                        // checked count, which the comparison below relies on.
                        checkedMap.remove(key);
                    }

                    adapter.setCheckIcon(checkView, isChecked);

                    // Reloaded after setCheckIcon so the count below matches the adapter's state.
                    checkedMap = adapter.getCheckedStates();

                    // With selectableCount 5, checking the fifth row switches the button to
                    // Unselect, so the next tap clears everything.
                    if (checkedMap.size() == selectableCount) {
                        allSelected = true;
                        selectAllButton.setText(R.string.Unselect);
                    } else {
                        allSelected = false;
                        selectAllButton.setText(R.string.albums_select_all);
                    }

                    updateButtons();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Delete and move turn on as soon as anything is checked. Download and export also need no
     * folder in the selection, and share further needs exactly one checked row.
     */
    private void updateButtons() {
        if (checkedMap.size() > 0) {         // 执行选中
            deleteButton.setEnabled(true);
            deleteButton.setBackgroundResource(R.drawable.icon_del);

            moveButton.setEnabled(true);
            moveButton.setBackgroundResource(R.drawable.icon_move);


            // Refreshing selectedDocs here keeps it current after every selection change; download
            // and Dropbox upload rely on this, since they do not collect it themselves.
            collectSelected();
            boolean hasDirectory = false;
            for (PrivateDocData doc : selectedDocs) {
                // Folders only block download, share and export when dropboxType is 0; for other
                // types a selected folder leaves them enabled.
                if (doc.type.equals("folder") && dropboxType == 0) {
                    hasDirectory = true;
                    break;
                }
            }
            if (hasDirectory) {
                downloadButton.setEnabled(false);
                downloadButton.setBackgroundResource(R.drawable.icon_download_no);

                shareButton.setEnabled(false);
                shareButton.setBackgroundResource(R.drawable.icon_phonto_no);

                exportButton.setEnabled(false);
                exportButton.setBackgroundResource(R.drawable.icon_upload_no);
            } else {
                downloadButton.setEnabled(true);
                downloadButton.setBackgroundResource(R.drawable.icon_download);

                exportButton.setEnabled(true);
                exportButton.setBackgroundResource(R.drawable.icon_upload);

                // Sharing takes a single document, so two or more checked rows keep share off.
                if (checkedMap.size() == 1) {
                    shareButton.setEnabled(true);
                    shareButton.setBackgroundResource(R.drawable.icon_phonto);
                } else {
                    shareButton.setEnabled(false);
                    shareButton.setBackgroundResource(R.drawable.icon_phonto_no);
                }
            }

        } else {    // 未执行选中
            shareButton.setEnabled(false);
            shareButton.setBackgroundResource(R.drawable.icon_phonto_no);

            deleteButton.setEnabled(false);
            deleteButton.setBackgroundResource(R.drawable.icon_del_no);

            moveButton.setEnabled(false);
            moveButton.setBackgroundResource(R.drawable.icon_move_no);

            exportButton.setEnabled(false);
            exportButton.setBackgroundResource(R.drawable.icon_upload_no);

            downloadButton.setEnabled(false);
            downloadButton.setBackgroundResource(R.drawable.icon_download_no);
        }
    }

    /**
     * Walks positions in list order, so selectedDocs follows list order rather than tap order. A
     * position missing from checkedMap counts as unchecked, and each checked row's adapter item is
     * a DocListItem wrapping the PrivateDocData.
     */
    private void collectSelected() {
        selectedDocs.clear();

        DocListItem item;
        for (int i = 0; i < documents.size(); i++) {
            Boolean isChecked = checkedMap.get(i);
            if (isChecked == null)  isChecked = false;

            if (isChecked) {
                item = (DocListItem) adapter.getItem(i);
                PrivateDocData doc = (PrivateDocData) item.data;

                selectedDocs.add(doc);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.doc_checklist_selectall_btn:
                if (!allSelected) {
                    selectAllButton.setText(R.string.Unselect);
                    for (int i = 0; i < documents.size(); i++) {
                        // Skips any row whose display name equals the "my folder" label, which
                        // refreshList gives only to row 0 of the top-level listing; elsewhere
                        // every row is checked.
                        if (!this.getString(R.string.privatedoc_my_folder).equals(
                                documents.get(i).displayName)) {   //一级目录下的"我的文档"列表项不需选中
                            checkedMap.put(i, true);
                        }
                    }
                    adapter.setCheckedStates(checkedMap);
                    adapter.notifyDataSetChanged();

                    allSelected = true;
                } else {
                    selectAllButton.setText(R.string.albums_select_all);
                    // An empty map makes updateButtons switch every action button off.
                    checkedMap.clear();
                    adapter.setCheckedStates(checkedMap);
                    adapter.notifyDataSetChanged();

                    allSelected = false;
                }

                updateButtons();
                break;

            case R.id.doc_checklist_cancel_btn:
                finish();
                break;

            case R.id.doc_checklist_share_btn:
                // Share is enabled only with one checked row, so the share screen gets a single
                // document; its result comes back under request code 6.
                collectSelected();
                Intent shareIntent = new Intent();
                Bundle shareBundle = new Bundle();
                shareBundle.putParcelableArrayList("datas", selectedDocs);

                shareIntent.setClass(this, PrivateDocShareActivity.class);
                shareIntent.putExtras(shareBundle);
                startActivityForResult(shareIntent, 6);
                break;

            case R.id.doc_checklist_move_btn:
                // Opens the local folder picker with operation 4; the result returns under request
                // code 4.
                collectSelected();

                Intent moveIntent = new Intent();
                Bundle moveBundle = new Bundle();
                moveBundle.putInt("openModule", 0);     // 0:local
                moveBundle.putInt("operation", 4);
                moveBundle.putParcelableArrayList("datas", selectedDocs);
                moveIntent.setClass(this, PrivateDocFolderActivity.class);
                moveIntent.putExtra("dropboxtype", dropboxType);
                moveIntent.putExtras(moveBundle);
                startActivityForResult(moveIntent, 4);
                break;

            case R.id.doc_checklist_del_btn:
            case R.id.dropbox_checklist_del_btn:
                // The dialog's listener receives the tapped index: 0 deletes, 1 (cancel) falls to
                // the default case.
                if (null != deleteDialog) {
                    deleteDialog.toggleVisibility();
                } else {
                    String[] items = new String[]{getString(R.string.contacts_context_menu_delete),
                                                  getString(R.string.cancel)};
                    deleteDialog = new MenuListDialog(this, new DeleteConfirmListener());
                    deleteDialog.setItems(items);
                    deleteDialog.show();
                }
                break;

            case R.id.doc_checklist_export_btn:
                // Export only reacts in local mode; in Dropbox mode this tap does nothing.
                if (openModule == 0) {
                    if (null != exportDialog) {
                        exportDialog.toggleVisibility();
                    } else {
                        String[] exportItems = new String[] {getString(R.string.privatedoc_upload_dropbox),
                                                             getString(R.string.privatedoc_export_sd),
                                                             getString(R.string.cancel)};
                        exportDialog = new MenuListDialog(this, new ExportChoiceListener());
                        exportDialog.setItems(exportItems);
                        exportDialog.show();
                    }
                }
                break;

            case R.id.dropbox_checklist_download_btn:
                // Shadows the userId field with a freshly read value of the same user.
                int userId = AppDataManager.peekInstance().getCurrentUserId();
                TransferManager tm = TransferManager.getInstance();
                // Only dropboxType 0 faces the limit. With count 4, count2 1, one queued download
                // and 2 selected docs, the total is 6 > 5. Without premium in use or with an
                // expired trial, and no purchase, the guide opens instead of any download.
                int count = FileUtil.countFilesWithSuffix(new File(StoragePaths.docDir + String.valueOf(userId)),
                                                         ".manifest");
                int count2 = FileUtil.countFilesWithSuffix(new File(StoragePaths.docDir + String.valueOf(userId) + "/" + "temp"),
                                                          ".manifest");
                if ((dropboxType == 0 && ((count - count2 + tm.getDownloadCount() + selectedDocs.size()) > 5) &&
                        (!PremiumFeatures.isPremiumInUse() || PremiumFeatures.isTrialExpired()) && !PremiumFeatures.isPremiumPurchased())) {
                    // No task is queued on this path, but the finish() below still closes the
                    // screen.
                    GuideManager.startPremiumGuide("B5", this);
                } else {
                    for (PrivateDocData pdd : selectedDocs) {
                        // Folders are skipped; only files get a download task.
                        if (!pdd.type.equals("folder")) {
                            // The current time in milliseconds names a fresh directory under the
                            // user's temp folder for this file.
                            String tempName = String.valueOf(System.currentTimeMillis());
                            String localFileDir = StoragePaths.docDir + String.valueOf(userId) + "/" + "temp"
                                                  + "/" + tempName;
                            // The manifest record is added before the task is built, and its id is
                            // handed to the task.
                            int manifestId = PrivateDocUtils.addToDatabase(pdd.path, localFileDir, true, pdd.size,
                                                                           pdd.name, dropboxType + "");
                            DropboxDownloadTask task = new DropboxDownloadTask(DropboxHelper.getApi(this), pdd.path,
                                    pdd.name, manifestId, pdd.size, localFileDir, null);
                            // Type 1 downloads with type 3 and a thumbnail sized to the screen's
                            // shorter side, e.g. 1080 on a 1080x1920 display. Type 2 uses download
                            // type 2, and type 0 keeps the task's default.
                            if (dropboxType == 1) {
                                Display display = getWindowManager().getDefaultDisplay();
                                int thumbSize;
                                if (display.getWidth() > display.getHeight()) {
                                    thumbSize = display.getHeight();
                                } else {
                                    thumbSize = display.getWidth();
                                }
                                task.setDownloadType(3);
                                task.setContext(this);
                                task.setThumbSize(thumbSize);
                            } else if (dropboxType == 2) {
                                task.setDownloadType(2);
                                task.setContext(this);
                            }
                            tm.addDownloadTask(task);
                        }
                    }

                    // Opens the transfer progress screen for the same selection, flagged as a
                    // download.
                    Intent downloadIntent = new Intent(this, DownloadUploadInfoActivity.class);
                    Bundle downloadBundle = new Bundle();
                    downloadBundle.putParcelableArrayList("datas", selectedDocs);
                    downloadBundle.putBoolean("isDownload", true);
                    downloadBundle.putInt("dropboxtype", dropboxType);
                    downloadIntent.putExtras(downloadBundle);
                    startActivity(downloadIntent);
                }

                // Runs on both paths, so this screen closes whether downloads were queued or the
                // premium guide was shown.
                finish();
                break;
        }
    }

    /**
     * Receives the index tapped in the export dialog: 0 uploads to Dropbox, 1 exports to SD, and 2
     * (cancel) matches no case.
     */
    private class ExportChoiceListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:     // Upload to Dropbox
                    // When Dropbox is not linked, authentication starts and needsRefresh lets
                    // onResume open the picker afterwards; otherwise the picker opens at once with
                    // selectedDocs already kept current by updateButtons.
                    if (!DropboxHelper.isLinked(PrivateDocCheckListActivity.this,
                            AppDataManager.peekInstance().getCurrentUserId())) {
                        DropboxHelper.startAuthentication(PrivateDocCheckListActivity.this,
                                DropboxHelper.getApi(PrivateDocCheckListActivity.this),
                                AppDataManager.peekInstance().getCurrentUserId());
                        needsRefresh = true;
                    } else {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("openModule", 1);     // 1:dropbox
                        bundle.putInt("operation", 3);
                        bundle.putParcelableArrayList("datas", selectedDocs);
                        intent.setClass(PrivateDocCheckListActivity.this, PrivateDocFolderActivity.class);
                        intent.putExtra("dropboxtype", dropboxType);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, 1);
                    }
                    break;

                case 1:     // Export to SD
                    // Export uses openModule 2 and request code 1, the same code as upload, so
                    // both close this screen on RESULT_OK.
                    collectSelected();
                    Intent intent2 = new Intent();
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("openModule", 2);    // 2:export
                    bundle2.putInt("operation", 1);
                    bundle2.putParcelableArrayList("datas", selectedDocs);
                    intent2.setClass(PrivateDocCheckListActivity.this, PrivateDocFolderActivity.class);
                    intent2.putExtra("dropboxtype", dropboxType);
                    intent2.putExtras(bundle2);

                    startActivityForResult(intent2, 1);
                    break;
            }
        }
    }

    /**
     * Runs the delete chosen in the shared delete dialog, for local files or Dropbox entries
     * depending on openModule.
     */
    private class DeleteConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:     // Delete
                    collectSelected();
                    // Local delete removes folders through PrivateDocLister and files through
                    // PrivateDocFile, then closes the screen.
                    if (openModule == 0) {  // 本地文件删除
                        for (PrivateDocData pdd : selectedDocs) {

                            if (pdd.type.equals("folder")) {
                                PrivateDocLister lister = new PrivateDocLister(PrivateDocCheckListActivity.this, pdd.path);
                                lister.deleteDirectory();
                            } else {
                                PrivateDocFile docFile = new PrivateDocFile(PrivateDocCheckListActivity.this, pdd.path);
                                docFile.deleteFiles();
                            }
                        }
                        finish();
                    } else if (openModule == 1) {   // dropbox文件删除
                        // Dropbox delete shows a non-cancellable loading dialog, gathers the
                        // selected paths and runs DeleteFilesTask; its callback closes the
                        // activity.
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        ArrayList<String> paths = new ArrayList<>();
                        for (PrivateDocData pdd : selectedDocs) {
                            paths.add(pdd.path);
                        }
                        DeleteFilesTask deleteTask = new DeleteFilesTask(new DropboxHelper.DropboxEntryCallback() {
                            @Override
                            public void onEntry(DropboxAPI.Entry result) {
                                finish();
                            }
                        }, DropboxHelper.getApi(PrivateDocCheckListActivity.this), "/");

                        deleteTask.execute(paths);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Request 1 (upload or export) and 4 (move) close the screen on RESULT_OK, and 6 (share) also
     * passes RESULT_OK back to the caller. Any other result keeps the screen open with its
     * selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            case 4:     // 移动到某一选定的目录中
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            case 6: // 分享
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }
}
