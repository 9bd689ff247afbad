/*
 * Drives a single-screen browser over three file sources: the account's local document folder, a
 * Dropbox account and external storage. The field currentModule (0, 1, 2) picks the source, and
 * each source keeps its own sort state while all three share one list adapter. Local listings come
 * from PrivateDocLister and are sorted on the main thread. Dropbox listings, searches, deletes and
 * folder creation run in background tasks whose callbacks post Messages to the handler, which
 * turns the entries into PrivateDocData and redraws. Item clicks and option-menu listeners either
 * launch sibling activities with bundles keyed "openModule", "operation" and "datas", or queue
 * Dropbox downloads through TransferManager. onResume always ends by switching to the Dropbox
 * view, and onDestroy raises the static destroyed flag that each Dropbox task callback checks
 * before posting.
 */
package ws.cysano.im.ui.private_document;

import android.annotation.SuppressLint;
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
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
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
import ws.cysano.im.ui.albums.DropboxSinglePhotoActivity;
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

/**
 * The activity is its own click, item-click and long-click listener. onClick dispatches on the
 * view id, and onItemClick dispatches on currentModule, so each new header or tab view must be
 * given a case in onClick by its id.
 */
public class DropboxListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Static, so every instance shares it. initRootPath sets it to StoragePaths.docDir followed by
     * the account id, with no separator. It marks the top of the local tree: back finishes the
     * activity there, and sorting keeps the My Document entry first only at this path.
     */
    private static String rootPath;
    private static int maxFileSize = 200 * 1024 * 1024;
    /**
     * Static flag read by every Dropbox task callback before it posts to the handler. onDestroy
     * sets it true so late results are dropped, and initRootPath clears it when the next instance
     * is created.
     */
    private static boolean destroyed = false;

    /**
     * Receives transfer-progress and PIN broadcasts. It is registered in onCreate through
     * registerUpdateReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver updateReceiver;
    /**
     * Id of the current user, taken by initRootPath. It names the per-account folder under
     * StoragePaths.docDir, including its "My Document" and "temp" children, and keys the
     * transfer-log queries that drive the header hint icon.
     */
    private int accountId;
    private ListView listView;
    private Button backButton;
    private TextView rightText;
    private Button guideButton;
    private TextView titleView;
    /**
     * Edit field of the most recently built create-folder dialog. It is a field so that handler
     * message 5, posted from a Timer thread, can ask the input method to open the keyboard on it.
     */
    private EditText folderNameEdit;

    // headview
    private View headView;
    /**
     * Holds the header views: add button, sort tabs, download icon and hint, and search field. It
     * must be built before initRootPath, which clears the date tab and refreshes the hint through
     * it.
     */
    private HeaderHolder headHolder;

    private RelativeLayout docTab;
    private RelativeLayout dropboxTab;
    private RelativeLayout saveTab;
    /**
     * Option dialog closed by each menu listener before it acts on selectedData.
     */
    private AlertDialog optionDialog;
    private LoadingDialog loadingDialog;
    /**
     * One adapter serves all three modules. showDocs creates it on first use and afterwards only
     * swaps its document list, so switching modules never builds a new adapter.
     */
    private PrivateDocAdapter listAdapter;
    // per module: 0 none, 1 ascending, 2 descending
    private int[] nameSortMode = {
            1, 1, 1
    };
    /**
     * Indexed like nameSortMode by currentModule, with the same 0/1/2 meaning. It starts at 0 in
     * every module, so at first only ascending name order applies. Tapping either sort tab zeroes
     * the other array's entry for the current module, so normally at most one of the two is
     * non-zero.
     */
    private int[] dateSortMode = {
            0, 0, 0
    };
    /**
     * Replaced by showFolder, by the root branches of the sort methods and by local search. Its
     * names feed folderNames and fileNames through splitFolderAndFileNames.
     */
    private List<PrivateDocData> currentDocs; // items of the current document folder
    /**
     * Absolute path of the local folder shown in module 0. It starts at rootPath, item clicks
     * descend into folders, and back climbs one parent per press until it equals rootPath.
     */
    private String currentPath;
    /**
     * Rebuilt by splitFolderAndFileNames from whichever listing was split last. folderNames backs
     * the duplicate check in the create-folder dialog, and fileNames feeds
     * PrivateDocUtils.uniqueName when a storage file is copied into My Document.
     */
    private ArrayList<String> folderNames = new ArrayList<String>();
    private ArrayList<String> fileNames = new ArrayList<String>();
    /**
     * Item that the option menus and their confirm dialogs act on. Listeners read it after the
     * menu has closed, so it must still point at the item the menu was opened for.
     */
    private PrivateDocData selectedData;
    /**
     * Set before launching screens that can change the listing, so that onResume reloads the
     * current module afterwards. It starts true, so the first onResume lists the local root before
     * switching to Dropbox.
     */
    private boolean needRefresh = true;
    /**
     * Set whenever Dropbox authentication is started, from the folder menu or from the auth
     * layout. onResume acts on it only once DropboxHelper reports the session authenticated, then
     * clears it.
     */
    private boolean waitingAuth = false;

    /**
     * noAuthLayout replaces the list and header while Dropbox is not linked, through
     * setListVisible. A tap on startAuthLayout starts authentication.
     */
    private RelativeLayout noAuthLayout, startAuthLayout;
    private LinearLayout bottomBar;

    /**
     * Obtained once in onCreate from DropboxHelper and handed to every Dropbox task and to
     * authentication.
     */
    private DropboxAPI<AndroidAuthSession> dropboxApi;
    /**
     * Listing of the current Dropbox folder, or the last search results. Handler messages 1 and 2
     * clear and refill it, and the Dropbox sort branches reorder it in place.
     */
    private List<PrivateDocData> dropboxDocs = new ArrayList<PrivateDocData>();
    /**
     * Set only by a tap on the start-auth layout. The next handler message 1 clears it and swaps
     * the no-auth layout for the list.
     */
    private boolean authPending = false;
    /**
     * Current Dropbox folder. "/" is the root, where the title shows the Dropbox name and back
     * finishes the activity.
     */
    private String dropboxPath = "/";
    /**
     * Read from the launching intent with a default of 1 and forwarded to each launched screen as
     * "dropboxtype". Value 1 builds listings through DropboxHelper.fillPhotos and opens files in
     * DropboxSinglePhotoActivity. Any other value uses convertEntry and the property screen.
     */
    private int dropboxType;

    // 0: documents, 1: Dropbox, 2: sdcard
    private int currentModule = 0;

    /**
     * Current external-storage folder. Null means the next tap on the storage tab starts again
     * from the storage root.
     */
    private File sdcardDir = null;
    /**
     * Listing of sdcardDir built by loadSdcardFiles. The storage search replaces it with matches
     * only.
     */
    private List<PrivateDocData> sdcardDocs = new ArrayList<PrivateDocData>();

    /**
     * Counters for background copies. copyToMyDocument sets pendingTasks to 1 and raises
     * finishedTasks when done. Handler message 3 compares the two and, when they match, closes the
     * dialog, resets both to 0 and shows the import toast. Example: pending 1, finished 1, so the
     * toast shows and both return to 0.
     */
    private int pendingTasks = 0;
    private int finishedTasks = 0;

    /**
     * Created as a field while the activity is constructed on the main thread, so it runs on the
     * main looper. Messages from task callbacks, the copy thread and the keyboard Timer are all
     * handled here on the UI thread. Codes: 1 is a folder entry (arg1 1 for a listing, 5 for a
     * created folder), 2 is search results, 3 is a finished copy, 4 closes the loading dialog, 5
     * opens the keyboard.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Entry entry;

            switch (msg.what) {
                case 1:
                    // The loading dialog shown by loadDropboxFolder is closed on every entry
                    // result, whether or not an entry arrived.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The first result after the auth layout was tapped replaces the no-auth
                    // layout with the list and header.
                    if (authPending) {
                        authPending = false;
                        setListVisible(View.VISIBLE);
                    }
                    if (msg.obj != null) {
                        entry = (Entry) msg.obj;
                        showDropboxEntries(entry, msg.arg1);
                    }
                    else if (msg.arg1 == 5) {
                        // A null entry tagged 5 comes from CreateFolderTask and is shown as a
                        // duplicate folder name. A null entry tagged 1 only closes the loading
                        // dialog and leaves the old listing in place.
                        MessageDialog dialog = new MessageDialog(DropboxListActivity.this);
                        dialog.setTitle(R.string.privatedoc_duplicated_folder_name);
                        dialog.setMessageSpanned(Html.fromHtml(getResources().getString(R.string.privatedoc_enter_different_folder_name)));
                        dialog.setSinglePositiveButton(R.string.ok, null);
                        dialog.show();
                    }
                    break;
                case 2:
                    if (msg.obj != null) {
                        List<Entry> entries = (List<Entry>) msg.obj;
                        // Search results replace the listing and are drawn in the order received.
                        // Neither sort mode is applied to them.
                        dropboxDocs.clear();
                        DropboxHelper.convertEntries(entries, dropboxDocs);

                        showDocs(dropboxDocs);
                    }
                    break;
                case 3:
                    // Sent after each finished copy. While the counts differ, the dialog stays up
                    // and nothing is reset, so the toast appears once, after the last counted
                    // task.
                    if (pendingTasks == finishedTasks) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        finishedTasks = 0;
                        pendingTasks = 0;
                        // The toast is shown only while the activity is not finishing, since the
                        // copy thread can complete after the user has left.
                        if (DropboxListActivity.this != null && !DropboxListActivity.this.isFinishing()) {
                            Toast.makeText(DropboxListActivity.this, R.string.privatedoc_import_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 4:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 5:
                    // Reached about 300 ms after the create-folder dialog opens, through the Timer
                    // in showCreateFolderDialog, once the edit field is on screen and has focus.
                    InputMethodManager im = (InputMethodManager) folderNameEdit.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    im.showSoftInput(folderNameEdit, 0);
                    break;
            }
        }

    };

    /**
     * Menu for an external-storage file. Choice 0 copies it into My Document, subject to the free
     * download limit; choice 1 asks for confirmation and deletes the file from storage.
     */
    private DialogInterface.OnClickListener localMenuListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MessageDialog dlg;
            switch (which) {
                case 0:
                    optionDialog.dismiss();
                    TransferManager task = TransferManager.getInstance();
                    // The limit applies only when premium is not in use or its trial has expired.
                    // Queued downloads plus the manifest delta plus this file must then stay
                    // within 5 unless premium was purchased. Example: 3 downloads and a delta of 1
                    // gives 3+1+1 = 5, which is allowed; with 4 downloads the sum is 6, and the
                    // premium guide opens instead.
                    if (!PremiumFeatures.isPremiumInUse() || PremiumFeatures.isTrialExpired()) {
                        int pendingFiles = getPendingSizeDelta();
                        if (task.getDownloadCount() + pendingFiles + 1 > 5
                                && !PremiumFeatures.isPremiumPurchased()) {
                            GuideManager.startPremiumGuide("B5", DropboxListActivity.this);
                            break;
                        }
                    }
                    copyToMyDocument();
                    break;
                case 1:
                    optionDialog.dismiss();
                    dlg = new MessageDialog(DropboxListActivity.this);

                    dlg.setTitle(R.string.privatedoc_single_deletefile_title);
                    dlg.setMessage(R.string.privatedoc_delete_file);
                    dlg.setPositiveButton(R.string.ok, new Button.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (DoubleClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            // Deletes the file at the selected path, then lists the current
                            // storage folder again so the file drops out of the list.
                            File phone = new File(selectedData.path);
                            FileUtil.deleteFile(phone);
                            showSdcardFolder(sdcardDir);

                        }

                    });
                    dlg.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Menu for a Dropbox file. Choice 0 queues a download into the account temp folder and opens
     * the transfer screen; choice 1 asks for confirmation and deletes the file on Dropbox.
     */
    private DialogInterface.OnClickListener dropboxFileMenuListener = new DialogInterface.OnClickListener() {

        @SuppressLint("InlinedApi")
        @Override
        public void onClick(DialogInterface dialog, int which) {
            MessageDialog dlg;
            switch (which) {
                case 0:
                    optionDialog.dismiss();
                    TransferManager task = TransferManager.getInstance();

                    // The same quota as the local copy, written as an allow condition. Premium in
                    // use and not expired, or a total of at most 5, or a purchase, each lets the
                    // download start; otherwise the premium guide opens.
                    if ((PremiumFeatures.isPremiumInUse() && !PremiumFeatures.isTrialExpired())
                            || (getPendingSizeDelta() + task.getDownloadCount() + 1 <= 5)
                            || PremiumFeatures.isPremiumPurchased()) {
                        String timestamp = String.valueOf(System.currentTimeMillis());
                        // The target is named by the current time in milliseconds, inside the
                        // account temp folder. onDestroy deletes that folder with its contents.
                        String saveTo = StoragePaths.docDir + accountId + "/temp/" + timestamp;
                        // The transfer record is written first, so its id can be handed to the
                        // DropboxDownloadTask.
                        int downloadId = PrivateDocUtils.addToDatabase(selectedData.path, saveTo, true, selectedData.size,
                                selectedData.hash, String.valueOf(dropboxType));
                        // Queued only after the record exists, so the task carries its id. The
                        // transfer screen then opens on its download list.
                        task.addDownloadTask(new DropboxDownloadTask(dropboxApi, selectedData.path, selectedData.hash, downloadId, selectedData.size, saveTo, null));
                        Intent intent = new Intent(DropboxListActivity.this, DownloadUploadInfoActivity.class);
                        intent.putExtra("dropboxtype", dropboxType);
                        intent.putExtra("isDownload", true);
                        startActivity(intent);
                    }
                    else {
                        GuideManager.startPremiumGuide("B5", DropboxListActivity.this);
                    }
                    break;
                case 1:
                    optionDialog.dismiss();
                    dlg = new MessageDialog(DropboxListActivity.this);

                    dlg.setTitle(R.string.privatedoc_single_deletefile_title);
                    dlg.setMessage(R.string.privatedoc_delete_file);
                    dlg.setPositiveButton(R.string.ok, new Button.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (DoubleClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            // Deletes one path. The resulting entry returns through handler
                            // message 1 tagged 1, the same route as a folder listing, so the list
                            // redraws when it arrives.
                            ArrayList<String> deleteFiles = new ArrayList<String>();
                            deleteFiles.add(selectedData.path);

                            new DeleteFilesTask(new DropboxHelper.DropboxEntryCallback() {
                                @Override
                                public void onEntry(Entry entry) {
                                    if (!destroyed) {
                                        Message msg = handler.obtainMessage(1);
                                        msg.obj = entry;
                                        msg.arg1 = 1;
                                        handler.sendMessage(msg);
                                    }
                                }
                            }, dropboxApi, dropboxPath).execute(deleteFiles);
                        }

                    });
                    dlg.show();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Menu for a local document. Choice 0 opens the folder chooser for a result; 1 moves it to
     * Dropbox, authenticating first when not linked; 2 exports it to external storage; 3 asks for
     * confirmation and deletes it.
     */
    private DialogInterface.OnClickListener folderMenuListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MessageDialog dlg;
            Intent intent = new Intent();
            switch (which) {
                case 0:
                    optionDialog.dismiss();
                    List<PrivateDocData> list = new ArrayList<PrivateDocData>();
                    list.add(selectedData);
                    // PrivateDocFolderActivity receives openModule 0 and operation 4 with the
                    // selected item. It is started for result under request 1, so returning
                    // re-lists the current local folder in onActivityResult.
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putInt("operation", 4);
                    bundle.putParcelableArrayList("datas", (ArrayList<? extends Parcelable>) list);
                    intent.setClass(DropboxListActivity.this, PrivateDocFolderActivity.class);
                    intent.putExtra("dropboxtype", dropboxType);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                    break;
                case 1:
                    optionDialog.dismiss();

                    // When the account is not linked, authentication starts and waitingAuth is
                    // set, so that onResume opens the move target once the session reports
                    // authenticated.
                    if (DropboxHelper.isLinked(DropboxListActivity.this, AppDataManager.peekInstance().getCurrentUserId())) {
                        openMoveTargetActivity();
                    }
                    else {
                        DropboxHelper.startAuthentication(DropboxListActivity.this, dropboxApi, AppDataManager.peekInstance().getCurrentUserId());
                        waitingAuth = true;
                    }

                    break;
                case 2:
                    optionDialog.dismiss();
                    List<PrivateDocData> exportData = new ArrayList<PrivateDocData>();
                    exportData.add(selectedData);
                    // needRefresh makes onResume re-list the current module after the export
                    // screen closes.
                    needRefresh = true;
                    bundle = new Bundle();

                    bundle.putInt("openModule", 2);
                    bundle.putInt("operation", 1);
                    bundle.putParcelableArrayList("datas", (ArrayList<? extends Parcelable>) exportData);

                    intent.setClass(DropboxListActivity.this, PrivateDocFolderActivity.class);
                    intent.putExtra("dropboxtype", dropboxType);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case 3:
                    optionDialog.dismiss();
                    dlg = new MessageDialog(DropboxListActivity.this);
                    dlg.setTitle(R.string.privatedoc_single_deletefile_title);
                    dlg.setMessage(R.string.privatedoc_delete_file);
                    dlg.setPositiveButton(R.string.ok, new Button.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (DoubleClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            // PrivateDocFile removes the selected document's stored files, then
                            // the current folder is listed again so the entry disappears.
                            PrivateDocFile pdf = new PrivateDocFile(DropboxListActivity.this, selectedData.path);
                            pdf.deleteFiles();
                            showFolder(currentPath);
                        }

                    });
                    dlg.show();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Folder menu. Choice 0 confirms, deletes the selected folder locally through PrivateDocLister
     * and re-lists currentPath. Choice 1 opens PrivateDocFolderActivity with openModule 0 and
     * operation 4 for that folder and sets needRefresh.
     */
    private DialogInterface.OnClickListener dropboxFolderMenuListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MessageDialog dlg;
            switch (which) {
                case 0:
                    optionDialog.dismiss();
                    dlg = new MessageDialog(DropboxListActivity.this);
                    dlg.setTitle(R.string.privatedoc_single_deletefolder_title);
                    dlg.setMessage(R.string.privatedoc_delete_folder);
                    dlg.setPositiveButton(R.string.ok, new Button.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (DoubleClickGuard.isFastDoubleClick()) {
                                return;
                            }
                            PrivateDocLister dl = new PrivateDocLister(DropboxListActivity.this, selectedData.path);
                            dl.deleteDirectory();
                            showFolder(currentPath);
                        }

                    });

                    dlg.show();
                    break;
                case 1:
                    optionDialog.dismiss();
                    List<PrivateDocData> exportData = new ArrayList<PrivateDocData>();
                    exportData.add(selectedData);
                    needRefresh = true;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putInt("operation", 4);
                    bundle.putParcelableArrayList("datas", (ArrayList<? extends Parcelable>) exportData);
                    intent.setClass(DropboxListActivity.this, PrivateDocFolderActivity.class);
                    intent.putExtra("dropboxtype", dropboxType);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * register receiver to receive download/upload task
     */
    private void registerUpdateReceiver() {
        // Transfer broadcasts update the header hint. A PIN broadcast with input_correct false
        // closes the activity; an absent extra counts as false, so it closes it too.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("action_privatedoc_updownload_msg".equals(intent.getAction())) {
                    refreshHintIcons();
                }
                else if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
                    boolean inputCorrect = intent.getBooleanExtra("input_correct", false);
                    if (!inputCorrect) {
                        finish();
                    }
                }
            }
        };
        // One filter carries both actions, so a single receiver serves them. It is registered here
        // and removed in onDestroy.
        IntentFilter filter = new IntentFilter("action_privatedoc_updownload_msg");
        filter.addAction("ws.cysano.im.model.constant.ACTION_PIN");
        registerReceiver(updateReceiver, filter);
    }

    /**
     * The checks run in an order that lets the failure icon win. Any transfer in progress shows
     * the option hint; no pending copies and nothing in progress hides it; then hasPending shows
     * the failure icon. Example: 2 in progress plus a pending log entry ends with the failure icon
     * visible.
     */
    private void refreshHintIcons() {
        int size = PrivateDocTransferLogTable.findInProgress(accountId, this).size();

        if (size > 0) {
            headHolder.downloadHint.setBackgroundResource(R.drawable.icon_option_hint);
            headHolder.downloadHint.setVisibility(View.VISIBLE);
        }

        // hide the hint when nothing is in progress
        if (pendingTasks == 0 && size == 0) {
            headHolder.downloadHint.setVisibility(View.GONE);
        }

        // download error
        if (PrivateDocTransferLogTable.hasPending(accountId, this)) {
            headHolder.downloadHint.setBackgroundResource(R.drawable.icon_fail_hint);
            headHolder.downloadHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.document);

        // Views come first because initRootPath and refreshHintIcons use headHolder.
        initViews();

        initRootPath();
        // Uses the accountId that initRootPath has just set, so the per-account folders exist
        // before any listing or copy.
        createUserDirs(accountId);
        registerUpdateReceiver();

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to 1, the photo handling, when the launching intent has no "dropboxtype"
            // extra.
            dropboxType = intent.getIntExtra("dropboxtype", 1);
        }

        dropboxApi = DropboxHelper.getApi(this);
    }

    /**
     * collect all folders and files in "current document(not recursive)"
     */
    private void splitFolderAndFileNames(List<PrivateDocData> docs) {
        // Clearing first means a null or empty list leaves both name lists empty. An entry typed
        // "folder" in any letter case goes to folderNames, and every other type goes to fileNames.
        folderNames.clear();
        fileNames.clear();

        if (docs != null && docs.size() > 0) {
            for (PrivateDocData dt : docs) {
                if (dt.type.equalsIgnoreCase("folder")) {
                    folderNames.add(dt.name);
                }
                else {
                    fileNames.add(dt.name);
                }
            }
        }
    }

    private void initRootPath() {
        // The static flag is reset here because an earlier instance's onDestroy may have left it
        // true, which would mute every Dropbox callback.
        destroyed = false;

        accountId = AppDataManager.peekInstance().getCurrentUserId();
        rootPath = StoragePaths.docDir + accountId;
        currentPath = rootPath;
        // The date tab starts without an arrow because date sorting is off in every module at
        // start.
        headHolder.dateSortTab.setBackgroundColor(Color.TRANSPARENT);
        refreshHintIcons();
    }

    /**
     * Creates "My Document" and "temp" under StoragePaths.docDir and the account id, each only
     * when it is missing. mkdirs also creates any missing parent folders.
     */
    @SuppressLint("SdCardPath")
    public void createUserDirs(int accontId) {
        String path = StoragePaths.docDir;
        File myDocsDir = new File(path + "/" + accontId + "/My Document");
        if (!myDocsDir.exists()) {
            myDocsDir.mkdirs();
        }

        File tempDocsDir = new File(path + "/" + accontId + "/temp");
        if (!tempDocsDir.exists()) {
            tempDocsDir.mkdirs();
        }
    }

    /**
     * Sorts the active module's list in place by case-insensitive name, reversed for mode 2, sets
     * the arrow and redraws through showDocs. Mode 0 does nothing at all. At the local root, only
     * an entry first in the list and named like the My Document string is held on top while the
     * rest is sorted. Otherwise nothing is reordered at the root, but the list is still drawn.
     */
    private void sortByName() {
        if (nameSortMode[currentModule] == 1) {
            if (currentModule == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if (currentDocs != null && currentDocs.size() > 0 && currentDocs.get(0).name.equals(this.getString(R.string.privatedoc_my_folder))) {
                        PrivateDocData myData = currentDocs.get(0);
                        // A subList view of the entries after the first. Sorting it reorders those
                        // positions of currentDocs, then the held entry is inserted at the front
                        // of the view, which becomes currentDocs.
                        List<PrivateDocData> temList = currentDocs.subList(1, currentDocs.size());
                        Collections.sort(temList, new NameComparator());
                        temList.add(0, myData);
                        currentDocs = temList;
                    }
                }
                else {
                    Collections.sort(currentDocs, new NameComparator());
                }
                headHolder.nameSortTab.setBackgroundResource(R.drawable.arrow_up);
                showDocs(currentDocs);
            }
            else if (currentModule == 2) {
                Collections.sort(sdcardDocs, new NameComparator());
                headHolder.nameSortTab.setBackgroundResource(R.drawable.arrow_up);
                showDocs(sdcardDocs);
            }
            else {
                Collections.sort(dropboxDocs, new NameComparator());
                headHolder.nameSortTab.setBackgroundResource(R.drawable.arrow_up);
                showDocs(dropboxDocs);
            }
        }
        else if (nameSortMode[currentModule] == 2) {
            if (currentModule == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if (currentDocs != null && currentDocs.size() > 0 && currentDocs.get(0).name.equals(this.getString(R.string.privatedoc_my_folder))) {
                        PrivateDocData myData = currentDocs.get(0);
                        List<PrivateDocData> temList = currentDocs.subList(1, currentDocs.size());
                        Collections.sort(temList, new NameComparator());
                        // Descending order is built by sorting ascending and then reversing, so
                        // names equal apart from case also come out in reversed order.
                        Collections.reverse(temList);
                        temList.add(0, myData);
                        currentDocs = temList;
                    }
                }
                else {
                    Collections.sort(currentDocs, new NameComparator());
                    Collections.reverse(currentDocs);
                }

                headHolder.nameSortTab.setBackgroundResource(R.drawable.arrow_down);
                showDocs(currentDocs);
            }
            else if (currentModule == 2) {
                Collections.sort(sdcardDocs, new NameComparator());
                Collections.reverse(sdcardDocs);
                headHolder.nameSortTab.setBackgroundResource(R.drawable.arrow_down);
                showDocs(sdcardDocs);
            }
            else {
                Collections.sort(dropboxDocs, new NameComparator());
                Collections.reverse(dropboxDocs);
                headHolder.nameSortTab.setBackgroundResource(R.drawable.arrow_down);
                showDocs(dropboxDocs);
            }
        }
    }

    /**
     * Works like sortByName but uses DateComparator on the createTime strings. Here the list is
     * drawn before the arrow is set, and mode 0 does nothing.
     */
    private void sortByDate() {
        if (dateSortMode[currentModule] == 1) {
            if (currentModule == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if (currentDocs != null && currentDocs.size() > 0 && currentDocs.get(0).name.equals(this.getString(R.string.privatedoc_my_folder))) {
                        PrivateDocData myData = currentDocs.get(0);
                        List<PrivateDocData> temList = currentDocs.subList(1, currentDocs.size());
                        Collections.sort(temList, new DateComparator());
                        temList.add(0, myData);
                        currentDocs = temList;
                    }
                }
                else {
                    Collections.sort(currentDocs, new DateComparator());
                }
                showDocs(currentDocs);
                headHolder.dateSortTab.setBackgroundResource(R.drawable.arrow_up);
            }
            else if (currentModule == 2) {
                Collections.sort(sdcardDocs, new DateComparator());
                showDocs(sdcardDocs);
                headHolder.dateSortTab.setBackgroundResource(R.drawable.arrow_up);
            }
            else {
                Collections.sort(dropboxDocs, new DateComparator());
                showDocs(dropboxDocs);
                headHolder.dateSortTab.setBackgroundResource(R.drawable.arrow_up);
            }
        }
        else if (dateSortMode[currentModule] == 2) {
            if (currentModule == 0) {
                if (currentPath.equalsIgnoreCase(rootPath)) {
                    if (currentDocs != null && currentDocs.size() > 0 && currentDocs.get(0).name.equals(this.getString(R.string.privatedoc_my_folder))) {
                        PrivateDocData myData = currentDocs.get(0);
                        List<PrivateDocData> temList = currentDocs.subList(1, currentDocs.size());
                        Collections.sort(temList, new DateComparator());
                        Collections.reverse(temList);
                        temList.add(0, myData);
                        currentDocs = temList;
                    }
                }
                else {
                    Collections.sort(currentDocs, new DateComparator());
                    Collections.reverse(currentDocs);
                }
                showDocs(currentDocs);
                headHolder.dateSortTab.setBackgroundResource(R.drawable.arrow_down);
            }
            else if (currentModule == 2) {
                Collections.sort(sdcardDocs, new DateComparator());
                Collections.reverse(sdcardDocs);
                showDocs(sdcardDocs);
                headHolder.dateSortTab.setBackgroundResource(R.drawable.arrow_down);
            }
            else {
                Collections.sort(dropboxDocs, new DateComparator());
                Collections.reverse(dropboxDocs);
                showDocs(dropboxDocs);
                headHolder.dateSortTab.setBackgroundResource(R.drawable.arrow_down);
            }
        }
    }

    /**
     * Lists the folder through PrivateDocLister.renameAndList, makes it currentPath, titles it and
     * rebuilds the name lists. It then applies date and then name sorting. Name sorting runs last
     * and redraws, so name order wins when both modes are set, and with neither set the list is
     * drawn as listed.
     */
    private void showFolder(String path) {
        File folder = new File(path);
        PrivateDocLister dl = new PrivateDocLister(this, path);
        currentPath = path;

        currentDocs = dl.renameAndList();

        // The root gets the documents title, rootPath plus "/My Document" gets the My Document
        // title, and any other folder shows its own name.
        if (currentPath.equals(rootPath)) {
            titleView.setText(R.string.privatedoc_title);
        }
        else if (currentPath.equals(rootPath + "/My Document")) {
            titleView.setText(R.string.privatedoc_my_folder);
        }
        else {
            titleView.setText(folder.getName());
        }

        splitFolderAndFileNames(currentDocs);

        KeyboardUtil.hideKeyboard(this);
        if (dateSortMode[currentModule] == 0) {
            headHolder.dateSortTab.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            sortByDate();
        }
        if (nameSortMode[currentModule] == 0) {
            headHolder.nameSortTab.setBackgroundColor(Color.TRANSPARENT);
            showDocs(currentDocs);
        }
        else {
            sortByName();
        }
    }

    /**
     * Sets the adapter on the list every time and notifies it. For Dropbox, the select text shows
     * only when there are entries. For local folders it also chooses between the select text and
     * the guide button. The storage module leaves both as they are.
     */
    private void showDocs(List<PrivateDocData> docDatas) {
        if (listAdapter == null) {
            listAdapter = new PrivateDocAdapter(this, docDatas);
        }
        else {
            listAdapter.setDocuments(docDatas);
        }

        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

        if (currentModule == 1) {
            if (docDatas.size() == 0) {
                rightText.setVisibility(View.GONE);
            }
            else {
                rightText.setVisibility(View.VISIBLE);
            }
        }
        else if (currentModule == 0) {
            if (currentPath.equals(rootPath)) {
                // At the local root, a single entry hides the select text and shows the guide
                // button instead. Two or more entries reverse this.
                if (docDatas != null && docDatas.size() == 1) {
                    rightText.setVisibility(View.GONE);
                    guideButton.setVisibility(View.VISIBLE);
                }
                else {
                    rightText.setVisibility(View.VISIBLE);
                    guideButton.setVisibility(View.GONE);
                }
            }
            else {
                if (docDatas.size() == 0) {
                    rightText.setVisibility(View.GONE);
                    guideButton.setVisibility(View.GONE);
                }
                else {
                    rightText.setVisibility(View.VISIBLE);
                    guideButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showSdcardRoot() {
        File f = Environment.getExternalStorageDirectory();
        showSdcardFolder(f);
    }

    /**
     * A null parent does nothing. A path that is not a readable directory only updates the title
     * and back button, leaving the old listing and sdcardDir in place; the unreadable case also
     * logs a warning.
     */
    private void showSdcardFolder(File parent) {
        if (parent != null) {
            if (parent.getPath().equals(StoragePaths.SDCARD_ROOT)) {
                titleView.setText(R.string.privatedoc_sdcard);
                backButton.setVisibility(View.VISIBLE);
            }
            else {
                titleView.setText(parent.getName());
                backButton.setVisibility(View.VISIBLE);
            }
            KeyboardUtil.hideKeyboard(this);

            if (parent.isDirectory()) {
                if (parent.canRead()) {
                    sdcardDir = parent;
                    // Names starting with "." are left out, so hidden entries never show in the
                    // normal listing. The storage search uses its own filter, which does not skip
                    // them.
                    File[] files = sdcardDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename.charAt(0) == '.') {
                                return false;
                            }
                            else {
                                return true;
                            }
                        }
                    });
                    loadSdcardFiles(files);

                    // Same order as in showFolder: date sort first, then name sort, which draws
                    // last.
                    if (dateSortMode[currentModule] == 0) {
                        headHolder.dateSortTab.setBackgroundColor(Color.TRANSPARENT);
                    }
                    else {
                        sortByDate();
                    }
                    if (nameSortMode[currentModule] == 0) {
                        headHolder.nameSortTab.setBackgroundColor(Color.TRANSPARENT);
                        showDocs(sdcardDocs);
                    }
                    else {
                        sortByName();
                    }
                }
                else {
                    Logger.warn("DropboxListActivity", "sdcard dir can't read");
                }
            }
        }
    }

    /**
     * Rebuilds sdcardDocs from the given array. A null array, such as listFiles returns on
     * failure, gives an empty list. Folders get type "folder". Files get the text from the last
     * "." of the whole path onward, plus their size; for example "/sdcard/a/report.pdf" gives
     * ".pdf".
     */
    private void loadSdcardFiles(File[] files) {
        sdcardDocs.clear();
        if (files != null) {
            for (File f : files) {
                PrivateDocData d = new PrivateDocData();
                if (f.isDirectory()) {
                    d.name = f.getName();
                    d.path = f.getAbsolutePath();
                    d.type = "folder";
                    d.createTime = DateUtil.formatDate(new Date(f.lastModified()));
                }
                else {
                    d.name = f.getName();
                    d.path = f.getAbsolutePath();
                    // A path with no "." gives the file an empty type, so it is never mistaken for
                    // a folder.
                    if (d.path.contains(".")) {
                        d.type = d.path.substring(d.path.lastIndexOf("."), d.path.length());
                    }
                    else {
                        d.type = "";
                    }
                    d.size = f.length();
                    if (f.exists()) {
                        d.createTime = DateUtil.formatDate(new Date(f.lastModified()));
                    }
                }
                sdcardDocs.add(d);
            }
        }
        // Splitting storage names here means the create-folder duplicate check is made against
        // this storage folder.
        splitFolderAndFileNames(sdcardDocs);
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.document_top_back_btn);
        rightText = (TextView) findViewById(R.id.document_top_right_text);
        guideButton = (Button) findViewById(R.id.document_guider_btn);

        backButton.setOnClickListener(this);
        rightText.setOnClickListener(this);
        guideButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.document_top_title);

        listView = (ListView) findViewById(R.id.document_listview);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        headView = findViewById(R.id.document_headview);
        headHolder = new HeaderHolder(headView);

        docTab = (RelativeLayout) findViewById(R.id.document_bottom_doc_relativelayout);
        dropboxTab = (RelativeLayout) findViewById(R.id.document_bottom_dropbox_relativelayout);
        saveTab = (RelativeLayout) findViewById(R.id.document_bottom_save_relativelayout);
        docTab.setOnClickListener(this);
        // The document tab starts selected. All three tabs and the bottom bar are hidden, so the
        // module changes through code such as switchToDropboxTab from onResume, rather than
        // through tab taps.
        docTab.setPressed(true);
        docTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);

        dropboxTab.setOnClickListener(this);
        saveTab.setOnClickListener(this);
        docTab.setVisibility(View.GONE);
        saveTab.setVisibility(View.GONE);
        dropboxTab.setVisibility(View.GONE);

        noAuthLayout = (RelativeLayout) findViewById(R.id.no_dropbox_authen);
        bottomBar = (LinearLayout) findViewById(R.id.document_bottom_relative);
        bottomBar.setVisibility(View.GONE);
        startAuthLayout = (RelativeLayout) findViewById(R.id.dropbox_start_authen_layout);
        startAuthLayout.setOnClickListener(this);

        loadingDialog = new LoadingDialog(DropboxListActivity.this);
        DotLockHelper.checkDotLock(this, 255, 8);
    }

    /**
     * Does the same as a tap on the Dropbox tab. Choosing Dropbox again while already in it resets
     * the path to "/". An unlinked account gets the no-auth layout; a linked one gets an emptied
     * list, a reload and a cleared search field.
     */
    private void switchToDropboxTab() {
        docTab.setPressed(false);
        docTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
        dropboxTab.setPressed(true);
        dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
        saveTab.setPressed(false);
        saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
        if (currentModule == 1) {
            dropboxPath = "/";
        }
        KeyboardUtil.hideKeyboard(this);
        currentModule = 1;
        guideButton.setVisibility(View.GONE);
        if (!DropboxHelper.isLinked(this, AppDataManager.peekInstance().getCurrentUserId())) {
            titleView.setText(R.string.privatedoc_dropbox);
            setListVisible(View.GONE);
            rightText.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }
        else {
            setListVisible(View.VISIBLE);
            // The adapter exists by this point because the first onResume lists the local root
            // through showFolder before it calls this method.
            listAdapter.setDocuments(null);
            listAdapter.notifyDataSetChanged();
            loadDropboxFolder(dropboxPath);
            headHolder.searchEdit.setText("");
        }
    }

    /**
     * Counts ".manifest" files under rootPath through FileUtil and subtracts those under the
     * account temp folder. Example: 4 under the root and 1 under temp gives 3. The result is added
     * to the TransferManager download count in the free-limit checks.
     */
    private int getPendingSizeDelta() {
        return FileUtil.countFilesWithSuffix(new File(rootPath), ".manifest")
                - FileUtil.countFilesWithSuffix(new File(StoragePaths.docDir + accountId + "/temp"), ".manifest");
    }

    /**
     * Copies the selected storage file on a plain background thread while the loading dialog is
     * up. It reports completion through handler message 3, which closes the dialog and shows the
     * toast.
     */
    private void copyToMyDocument() {
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                LocalCrypto local = new LocalCrypto();
                List<String> fileList = new ArrayList<String>();
                fileList.add(selectedData.path);
                pendingTasks = 1;

                // The stored file is named by the current time with ".dat" inside My Document. The
                // visible name is made unique against the names of files already in My Document
                // through uniqueName.
                String toPath = rootPath + "/My Document/";
                PrivateDocLister dl = new PrivateDocLister(DropboxListActivity.this, toPath);
                ArrayList<PrivateDocData> dataList = dl.renameAndList();
                // Fills fileNames with My Document's files for the uniqueness check. Afterwards
                // the name lists are rebuilt from sdcardDocs so they again match the storage
                // listing on screen.
                splitFolderAndFileNames(dataList);
                String newName = PrivateDocUtils.uniqueName(selectedData.name, fileNames);
                String timestamp = String.valueOf(System.currentTimeMillis());
                PrivateDocFile pdf = new PrivateDocFile(DropboxListActivity.this, toPath + timestamp + ".dat");

                // A failed save is only printed. The finished count and message 3 follow either
                // way, so the success toast shows in both cases.
                try {
                    pdf.saveLocal(selectedData.path, newName, accountId);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                splitFolderAndFileNames(sdcardDocs);
                finishedTasks++;
                handler.obtainMessage(3).sendToTarget();
            }
        }.start();
    }

    /**
     * Opens PrivateDocFolderActivity with openModule 1, operation 3 and the selected item. It is
     * called directly when Dropbox is linked, or from onResume once authentication has completed.
     */
    private void openMoveTargetActivity() {
        Intent intent = new Intent();
        List<PrivateDocData> list = new ArrayList<PrivateDocData>();
        list.add(selectedData);
        Bundle bundle = new Bundle();
        bundle.putInt("openModule", 1);
        bundle.putInt("operation", 3);
        bundle.putParcelableArrayList("datas", (ArrayList<? extends Parcelable>) list);
        intent.setClass(DropboxListActivity.this, PrivateDocFolderActivity.class);
        intent.putExtra("dropboxtype", dropboxType);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Returns true, so long presses are consumed with no action and no item click follows them.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // Ignores a repeated tap that DoubleClickGuard reports as too fast.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        switch (arg0.getId()) {
            case R.id.document_listview:
                PrivateDocData data;
                Logger.info("DropboxListActivity", "start onItemClick, position =" + position + " ,mInModule =" + currentModule);
                // The Dropbox branch checks the position against dropboxDocs before reading the
                // adapter item.
                if (currentModule == 1) {
                    if (position < dropboxDocs.size()) {
                        DocListItem item = (DocListItem) listAdapter.getItem(position);
                        data = (PrivateDocData) item.data;

                        if (data.type.equalsIgnoreCase("folder")) {
                            loadDropboxFolder(data.path);
                        }
                        else {
                            // When dropboxType is 1, a file opens in the single-photo view with
                            // the current Dropbox path. Any other type opens the property screen
                            // with filetype 1 and openModule 1.
                            if (dropboxType == 1) {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("data", data);
                                bundle.putString("mCurDropboxPath", dropboxPath);
                                intent.setClass(this, DropboxSinglePhotoActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                            else {
                                Intent intent = new Intent();
                                List<PrivateDocData> docList = new ArrayList<PrivateDocData>();
                                Bundle bundle;
                                docList.add(data);
                                bundle = new Bundle();

                                bundle.putParcelableArrayList("datas", (ArrayList<? extends Parcelable>) docList);
                                bundle.putInt("openModule", 1);
                                bundle.putInt("filetype", 1);
                                intent.setClass(this, PrivateDocPropertyActivity.class);
                                intent.putExtra("dropboxtype", dropboxType);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    }
                }
                else if (currentModule == 0) {
                    // A local file opens the property screen for result under request 0. If it
                    // returns RESULT_OK, onActivityResult finishes this activity.
                    if (position <= currentDocs.size()) {
                        DocListItem item = (DocListItem) listAdapter.getItem(position);
                        data = (PrivateDocData) item.data;
                        if (data.type.equalsIgnoreCase("folder")) {
                            currentPath = data.path;
                            showFolder(currentPath);
                        }
                        else {
                            Intent intent = new Intent();
                            List<PrivateDocData> docList = new ArrayList<PrivateDocData>();
                            docList.add(data);
                            needRefresh = true;
                            Bundle bundle = new Bundle();

                            bundle.putParcelableArrayList("datas", (ArrayList<? extends Parcelable>) docList);
                            bundle.putInt("openModule", 0);
                            intent.setClass(this, PrivateDocPropertyActivity.class);
                            intent.putExtras(bundle);
                            intent.putExtra("dropboxtype", dropboxType);
                            startActivityForResult(intent, 0);
                        }
                    }
                }
                else if (currentModule == 2) {
                    // The storage module only moves into folders; tapping a file does nothing.
                    if (position <= sdcardDocs.size()) {
                        DocListItem item = (DocListItem) listAdapter.getItem(position);
                        data = (PrivateDocData) item.data;
                        if (data.type.equalsIgnoreCase("folder")) {
                            File parent = new File(data.path);
                            showSdcardFolder(parent);
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Opens the create-folder dialog. OK is enabled only for non-blank text. The trimmed name is
     * checked against folderNames of the current listing, then the folder is created locally, on
     * storage, or on Dropbox through CreateFolderTask, depending on the module.
     */
    @SuppressLint("InlinedApi")
    private void showCreateFolderDialog() {
        final MessageDialog dialog = new MessageDialog(DropboxListActivity.this);
        folderNameEdit = dialog.showEditText();
        folderNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a name made only of spaces keeps OK disabled.
                String folderName = s.toString().trim();
                if (folderName.length() > 0) {
                    dialog.setPositiveEnabled(true);
                }
                else {
                    dialog.setPositiveEnabled(false);
                }
            }
        });
        dialog.setTitle(R.string.privatedoc_create_folder);
        dialog.setEditHint(R.string.privatedoc_enter_folder_name);
        dialog.setPositiveEnabled(false);
        dialog.alignMessageLeft();
        dialog.setNegativeButton(R.string.cancel, new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                KeyboardUtil.hideKeyboard(DropboxListActivity.this);
            }
        });
        dialog.setPositiveButton(R.string.ok, new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = folderNameEdit.getText().toString().trim();
                String path;
                // The match is exact, so "Docs" and "docs" count as different names. On a match
                // the create dialog stays open behind the warning so the name can be changed.
                if (folderNames.contains(newName)) {
                    MessageDialog dialog = new MessageDialog(DropboxListActivity.this);
                    dialog.setTitle(R.string.privatedoc_duplicated_folder_name);
                    dialog.setMessageSpanned(Html.fromHtml(getResources().getString(R.string.privatedoc_enter_different_folder_name)));
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();
                }
                else {
                    if (currentModule == 0) {
                        // The folder is created under currentPath, and the parent is listed again
                        // so it appears.
                        path = currentPath + "/" + newName;
                        PrivateDocLister mgr = new PrivateDocLister(DropboxListActivity.this, path);
                        mgr.ensureDirectory();
                        showFolder(currentPath);
                    }
                    else if (currentModule == 2) {
                        path = sdcardDir + "/" + newName;
                        PrivateDocLister mgr = new PrivateDocLister(DropboxListActivity.this, path);
                        mgr.ensureDirectory();
                        showSdcardFolder(sdcardDir);
                    }
                    else if (currentModule == 1) {
                        // The Dropbox result comes back as handler message 1 tagged 5. A null
                        // entry there brings up the duplicate-name dialog; otherwise the returned
                        // entry is shown.
                        path = dropboxPath + "/" + newName;
                        new CreateFolderTask(new DropboxHelper.DropboxEntryCallback() {
                            @Override
                            public void onEntry(Entry entry) {
                                if (!destroyed) {
                                    Message msg = handler.obtainMessage(1);
                                    msg.obj = entry;
                                    msg.arg1 = 5;
                                    handler.sendMessage(msg);
                                }
                            }
                        }, dropboxApi).execute(path);
                    }
                    KeyboardUtil.hideKeyboard(DropboxListActivity.this);
                    dialog.dismiss();
                }
            }

        });

        dialog.show();
        folderNameEdit.requestFocus();
        // A Timer thread waits 300 ms and then posts message 5. The keyboard request therefore
        // runs on the main thread, after the dialog is showing and the field has focus.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.obtainMessage(5).sendToTarget();
            }
        }, 300L);
    }

    /**
     * VISIBLE shows the list and header and hides the no-auth layout. Any other flag does the
     * reverse.
     */
    private void setListVisible(int flag) {
        if (flag == View.VISIBLE) {
            noAuthLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            headView.setVisibility(View.VISIBLE);
        }
        else {
            noAuthLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            headView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        List<PrivateDocData> list;
        if (DoubleClickGuard.isFastDoubleClick()) {return;}
        switch (v.getId()) {
            case R.id.document_top_back_btn:
                // In each module back goes up one level, or finishes the activity at that module's
                // top: rootPath, StoragePaths.SDCARD_ROOT or "/".
                if (currentModule == 0) {
                    if (currentPath.equalsIgnoreCase(rootPath)) {
                        finish();
                    }
                    else {
                        File parent = new File(currentPath);
                        showFolder(parent.getParent());
                    }
                }
                else if (currentModule == 2) {
                    if (sdcardDir.getPath().equals(StoragePaths.SDCARD_ROOT)) {
                        finish();
                    }
                    else {
                        showSdcardFolder(sdcardDir.getParentFile());
                    }
                }
                else if (currentModule == 1) {
                    if ("/".equals(dropboxPath)) {
                        finish();
                    }
                    else {
                        // Uses File only to cut the last segment: "/a/b" gives "/a", and "/a"
                        // gives "/".
                        File parent = new File(dropboxPath);
                        loadDropboxFolder(parent.getParent());
                    }
                }
                break;
            case R.id.document_top_right_text:
                // Opens the multi-select screen with a copy of the current listing. The local case
                // uses request 0, so a RESULT_OK return finishes this activity. An empty listing
                // opens nothing.
                if (currentModule == 0 && currentDocs.size() > 0) {
                    list = new ArrayList<PrivateDocData>();
                    list.addAll(currentDocs);
                    needRefresh = true;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putString("title", titleView.getText().toString());
                    bundle.putParcelableArrayList("datas", (ArrayList<? extends Parcelable>) list);
                    intent.setClass(this, PrivateDocCheckListActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                }
                else if (currentModule == 1 && dropboxDocs.size() > 0) {
                    list = new ArrayList<PrivateDocData>();
                    list.addAll(dropboxDocs);
                    needRefresh = true;
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 1);
                    bundle.putString("title", titleView.getText().toString());
                    bundle.putParcelableArrayList("datas", (ArrayList<? extends Parcelable>) list);
                    // Only the values 1 and 2 are written into the bundle. Other types leave
                    // "dropboxtype" out.
                    if (dropboxType == 1) {
                        bundle.putInt("dropboxtype", 1);
                    }
                    else if (dropboxType == 2) {
                        bundle.putInt("dropboxtype", 2);
                    }
                    intent.setClass(this, PrivateDocCheckListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.document_guider_btn:
                // guide button
                Intent intent = new Intent();
                intent.setClass(this, PrivateDocIntroductionActivity.class);
                startActivity(intent);
                break;
            case R.id.document_bottom_doc_relativelayout:
                docTab.setPressed(true);
                docTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
                dropboxTab.setPressed(false);
                dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                saveTab.setPressed(false);
                saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                // Tapping the document tab while already in documents returns to rootPath. Coming
                // from another module keeps the last local folder.
                if (currentModule == 0) {
                    currentPath = rootPath;
                }
                currentModule = 0;
                KeyboardUtil.hideKeyboard(this);

                rightText.setVisibility(View.VISIBLE);

                backButton.setVisibility(View.VISIBLE);

                setListVisible(View.VISIBLE);
                showFolder(currentPath);
                headHolder.searchEdit.setText("");
                break;
            case R.id.document_bottom_dropbox_relativelayout:
                docTab.setPressed(false);
                docTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                dropboxTab.setPressed(true);
                dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
                saveTab.setPressed(false);
                saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                if (currentModule == 1) {
                    dropboxPath = "/";
                }
                KeyboardUtil.hideKeyboard(this);
                currentModule = 1;
                guideButton.setVisibility(View.GONE);
                if (!DropboxHelper.isLinked(DropboxListActivity.this, AppDataManager.peekInstance().getCurrentUserId())) {
                    titleView.setText(R.string.privatedoc_dropbox);
                    setListVisible(View.GONE);
                    rightText.setVisibility(View.GONE);

                    backButton.setVisibility(View.VISIBLE);
                }
                else {
                    setListVisible(View.VISIBLE);
                    listAdapter.setDocuments(null);
                    listAdapter.notifyDataSetChanged();
                    loadDropboxFolder(dropboxPath);
                    headHolder.searchEdit.setText("");
                }

                break;
            case R.id.document_bottom_save_relativelayout:
                docTab.setPressed(false);
                docTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                dropboxTab.setPressed(false);
                dropboxTab.setBackgroundResource(R.drawable.doc_bottom_bg_normal);
                saveTab.setPressed(true);
                saveTab.setBackgroundResource(R.drawable.doc_bottom_bg_select);
                // Tapping the storage tab while already on storage clears sdcardDir, so the
                // listing restarts at the storage root.
                if (currentModule == 2) {
                    sdcardDir = null;
                }
                currentModule = 2;
                rightText.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                guideButton.setVisibility(View.GONE);
                KeyboardUtil.hideKeyboard(this);
                setListVisible(View.VISIBLE);
                if (sdcardDir == null) {
                    showSdcardRoot();
                }
                else {
                    showSdcardFolder(sdcardDir);
                }
                headHolder.searchEdit.setText("");
                break;
            case R.id.document_head_cancel_btn:
                headHolder.searchEdit.setText("");
                break;
            case R.id.document_head_add_img:
                // add Folder
                showCreateFolderDialog();
                break;
            case R.id.document_head_add_name_relativelayout:
                // Toggle cycle: mode 0 or 1 becomes 2 (descending), and 2 becomes 1. Example: the
                // default is 1, so the first tap gives descending and the second ascending. The
                // date mode for this module is cleared so that only name order applies.
                if (nameSortMode[currentModule] == 1 || nameSortMode[currentModule] == 0) {
                    nameSortMode[currentModule] = 2;
                }
                else {
                    nameSortMode[currentModule] = 1;
                }

                dateSortMode[currentModule] = 0;
                headHolder.dateSortTab.setBackgroundColor(Color.TRANSPARENT);
                sortByName();
                break;
            case R.id.document_head_add_date_relativelayout:
                // Same cycle for dates. The first tap on a fresh module gives 0 to 2, descending,
                // and the name mode is cleared.
                if (dateSortMode[currentModule] == 1 || dateSortMode[currentModule] == 0) {
                    dateSortMode[currentModule] = 2;
                }
                else {
                    dateSortMode[currentModule] = 1;
                }
                nameSortMode[currentModule] = 0;
                headHolder.nameSortTab.setBackgroundColor(Color.TRANSPARENT);
                sortByDate();
                break;
            case R.id.document_head_xiazai_img:
                Intent intent1 = new Intent(this, DownloadUploadInfoActivity.class);
                intent1.putExtra("dropboxtype", dropboxType);
                intent1.putExtra("isDownload", true);
                startActivity(intent1);
                break;
            // authPending makes the next listing replace the no-auth layout with the list.
            // waitingAuth lets onResume reload Dropbox once the session reports authenticated.
            case R.id.dropbox_start_authen_layout:
                DropboxHelper.startAuthentication(DropboxListActivity.this, dropboxApi, AppDataManager.peekInstance().getCurrentUserId());
                waitingAuth = true;
                authPending = true;
                break;
        }
    }

    /**
     * Shows the loading dialog, records the path, sets the title and lists the folder through
     * GetFolderInfoTask. The result returns as handler message 1 tagged 1. When StringUtil.isEmpty
     * reports the path empty, no task starts and dropboxPath keeps its value.
     */
    private void loadDropboxFolder(String dp) {
        loadingDialog.show();
        if (!StringUtil.isEmpty(dp)) {
            dropboxPath = dp;
            File current = new File(dropboxPath);
            // The Dropbox root "/" gets the Dropbox title; deeper folders show their last path
            // segment.
            if (current.getPath().equals("/")) {
                titleView.setText(R.string.privatedoc_dropbox);
                backButton.setVisibility(View.VISIBLE);
            }
            else {
                titleView.setText(current.getName());
                backButton.setVisibility(View.VISIBLE);
            }

            new GetFolderInfoTask(new DropboxHelper.DropboxEntryCallback() {
                @Override
                public void onEntry(Entry entry) {
                    if (!destroyed) {
                        Message msg = handler.obtainMessage(1);
                        msg.obj = entry;
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                    }
                }
            }, dropboxApi).execute(dp);
        }
    }

    /**
     * Refills dropboxDocs from the entry, as photos when dropboxType is 1, and rebuilds the name
     * lists. It applies the date mode directly without a redraw, then either draws the list or
     * hands it to sortByName, which draws. The operation argument is not read here.
     */
    private void showDropboxEntries(Entry entry, int operation) {
        dropboxDocs.clear();
        if (dropboxType == 1) {
            DropboxHelper.fillPhotos(entry, dropboxDocs);
        }
        else {
            DropboxHelper.convertEntry(entry, dropboxDocs);
        }

        splitFolderAndFileNames(dropboxDocs);
        if (dateSortMode[currentModule] == 2) {
            Collections.sort(dropboxDocs, new DateComparator());
            Collections.reverse(dropboxDocs);
            headHolder.dateSortTab.setBackgroundResource(R.drawable.arrow_down);
        }
        else if (dateSortMode[currentModule] == 1) {
            Collections.sort(dropboxDocs, new DateComparator());
            headHolder.dateSortTab.setBackgroundResource(R.drawable.arrow_up);
        }
        else {
            headHolder.dateSortTab.setBackgroundColor(Color.TRANSPARENT);
        }

        if (nameSortMode[currentModule] == 0) {
            headHolder.nameSortTab.setBackgroundColor(Color.TRANSPARENT);
            showDocs(dropboxDocs);
        }
        else {
            sortByName();
        }
    }

    /**
     * First, it reloads Dropbox after authentication or a pending refresh, or opens the move
     * target when authentication came from the local folder menu. Then it refreshes the local or
     * storage listing if needRefresh is set. Last, it always switches to the Dropbox view, so
     * currentModule is 1 after every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ((waitingAuth && DropboxHelper.isAuthenticated(this, dropboxApi))
                || (currentModule == 1
                        && DropboxHelper.isLinked(this, AppDataManager.peekInstance().getCurrentUserId()) && needRefresh)) {
            // Module 0 here means authentication was started from the local folder menu, so the
            // move target opens instead of a Dropbox listing.
            if (currentModule == 0) {
                openMoveTargetActivity();
                waitingAuth = false;
            }
            else {
                rightText.setVisibility(View.VISIBLE);
                setListVisible(View.VISIBLE);
                loadDropboxFolder(dropboxPath);
                waitingAuth = false;
                needRefresh = false;
            }
        }
        if (currentModule == 0 && needRefresh) {
            showFolder(currentPath);
            needRefresh = false;
        }
        else {
            if (currentModule == 2 && needRefresh) {
                showSdcardFolder(sdcardDir);
                needRefresh = false;
            }
        }

        // Runs on every resume. When the module was already 1, it resets dropboxPath to "/" and
        // reloads from the root.
        switchToDropboxTab();

    }

    @Override
    protected void onDestroy() {
        // Set first, so that callbacks from tasks still running stop posting to the handler.
        destroyed = true;
        // Removes the account temp folder, including every download target created under it.
        FileUtil.deleteDirectory(StoragePaths.docDir + AppDataManager.peekInstance().getCurrentUserId() + "/temp");
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That case is ignored so that destruction completes.
            unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {}
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case 1:
                if (currentModule == 0) {
                    showFolder(currentPath);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch-down hides the soft keyboard from the focused view's window before the event
        // is dispatched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null) {
                IBinder token = v.getWindowToken();
                if (token != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        boolean result = false;
        // An IllegalArgumentException from normal dispatch is printed, and the event is reported
        // as not handled.
        try {
            result = super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Binds the header views. Clicks on them go to the activity's onClick by view id, and the
     * search field filters the current module as the user types.
     */
    private class HeaderHolder {
        ImageView addImage;
        RelativeLayout nameSortTab;
        RelativeLayout dateSortTab;
        ImageView downloadImage;
        ImageView downloadHint;
        ImageView cancelButton;
        EditText searchEdit;

        HeaderHolder(View view) {
            addImage = (ImageView) view.findViewById(R.id.document_head_add_img);
            addImage.setOnClickListener(DropboxListActivity.this);

            nameSortTab = (RelativeLayout) view.findViewById(R.id.document_head_add_name_relativelayout);
            dateSortTab = (RelativeLayout) view.findViewById(R.id.document_head_add_date_relativelayout);
            nameSortTab.setOnClickListener(DropboxListActivity.this);
            dateSortTab.setOnClickListener(DropboxListActivity.this);

            downloadImage = (ImageView) view.findViewById(R.id.document_head_xiazai_img);
            downloadImage.setOnClickListener(DropboxListActivity.this);
            downloadHint = (ImageView) view.findViewById(R.id.document_head_xiazai_hint);

            cancelButton = (ImageView) view.findViewById(R.id.document_head_cancel_btn);
            cancelButton.setOnClickListener(DropboxListActivity.this);

            searchEdit = (EditText) view.findViewById(R.id.document_head_search_edittext);
            searchEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty query reloads the module's normal listing. Otherwise local search
                    // uses PrivateDocLister.listDocuments and draws unsorted, storage keeps names
                    // containing the query, and Dropbox runs SearchFilesTask, whose results return
                    // as handler message 2.
                    final String queryStr = s.toString().trim();
                    if (queryStr.length() == 0) {
                        cancelButton.setVisibility(View.GONE);
                        if (currentModule == 0) {
                            showFolder(currentPath);
                        }
                        else if (currentModule == 2) {
                            showSdcardFolder(sdcardDir);
                        }
                        else if (currentModule == 1) {
                            loadDropboxFolder(dropboxPath);
                        }
                    }
                    else {
                        cancelButton.setVisibility(View.VISIBLE);
                        if (currentModule == 0) {
                            PrivateDocLister mgr = new PrivateDocLister(DropboxListActivity.this, currentPath);
                            currentDocs = mgr.listDocuments(queryStr);
                            showDocs(currentDocs);
                        }
                        else if (currentModule == 2) {
                            // The storage filter is a case-sensitive substring match and does not
                            // skip dot-prefixed names. The matches replace sdcardDocs until the
                            // query is cleared.
                            loadSdcardFiles(sdcardDir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    return filename.contains(queryStr);
                                }
                            }));
                            showDocs(sdcardDocs);
                        }
                        else {
                            new SearchFilesTask(new DropboxHelper.EntryListCallback() {
                                @Override
                                public void onEntries(List<Entry> entries) {
                                    if (!destroyed) {
                                        Message msg = handler.obtainMessage(2);
                                        msg.obj = entries;
                                        msg.arg1 = 1;
                                        handler.sendMessage(msg);
                                    }
                                }
                            }, dropboxApi, dropboxPath).execute(queryStr);
                        }
                    }
                }

            });
        }
    }

    /**
     * Raw Comparator that casts both items to PrivateDocData and compares their names without
     * regard to case.
     */
    private class NameComparator implements Comparator {

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareByName((PrivateDocData) obj1, (PrivateDocData) obj2);
        }

        public int compareByName(PrivateDocData data1, PrivateDocData data2) {
            return data1.name.compareToIgnoreCase(data2.name);
        }
    }

    private class DateComparator implements Comparator {

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareByDate((PrivateDocData) obj1, (PrivateDocData) obj2);
        }

        /**
         * Compares the formatted createTime strings without regard to case, so the order follows
         * the text made by DateUtil.formatDate. A null createTime on the first item returns -1.
         */
        public int compareByDate(PrivateDocData data1, PrivateDocData data2) {
            if (data1.createTime != null) {
                return data1.createTime.compareToIgnoreCase(data2.createTime);
            }
            else {
                return -1;
            }
        }
    }
}
