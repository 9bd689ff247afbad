/*
 * Lets the user browse folders in the per-user private document store, a Dropbox account or
 * external storage, and use the current folder as the target for an operation on documents passed
 * in by the calling screen. readIntentExtras picks the module and operation and opens that
 * module's root. Each load method fills docList, splits it into folderNames and fileNames for
 * name-collision checks, and binds it to one shared PrivateDocAdapter. Item clicks enter folders,
 * and the back button climbs to the parent or finishes at the module root. The operation button
 * runs export, upload, move or save on a background thread, which reports through numbered
 * messages to the main-thread handler; the handler refreshes the list, shows feedback and usually
 * finishes with RESULT_OK.
 */
package ws.cysano.im.ui.private_document;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.crypto2.PrivateDocCrypto;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.private_doc.DocListItem;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.im.ui.vault.doc.DropboxHelper;
import ws.cysano.im.ui.vault.doc.DropboxUploadTask;
import ws.cysano.im.ui.vault.doc.GetFolderInfoTask;
import ws.cysano.im.ui.vault.doc.TransferManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * select exist folder
 * 
 * openModule: 0 private documents, 1 Dropbox, 2 SD card.
 * operation: 1 export to SD card, 3 upload to Dropbox, 4 move, 5 save.
 */
public class PrivateDocFolderActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private TextView rightTextView;
    private TextView titleTextView;
    private Button backButton;
    private TextView optTextView;
    private Button optButton;

    /**
     * Created on the first load in selection mode; later loads in any module swap its documents
     * instead of making a new adapter.
     */
    private PrivateDocAdapter adapter;
    private ListView listView;
    private LoadingDialog loadingDialog;

    /**
     * Entries of the folder now shown; private listings replace the list object, while SD and
     * Dropbox listings clear and refill it in place.
     */
    private List<PrivateDocData> docList = new ArrayList<PrivateDocData>();

    /**
     * Names in the current folder, rebuilt by splitNames after every load; uniqueName checks
     * against these, and the move thread checks folderNames for duplicate folders.
     */
    private ArrayList<String> folderNames = new ArrayList<String>();
    private ArrayList<String> fileNames = new ArrayList<String>();

    /**
     * Current location for each module; only the one matching openModule is read.
     */
    private File currentSdFolder = null;
    private String currentDropboxPath = null;
    private String currentFolderPath;

    private int openModule = 0;
    private int operation = 0;
    /**
     * Documents passed in under the "datas" extra; these are the operands of export, upload, move
     * and save.
     */
    private ArrayList<PrivateDocData> selectedData;
    private int privateUserId;

    /**
     * Cleared by the first upload thread, so further taps of the operation button queue nothing
     * more.
     */
    private boolean uploadPending = true;
    private DropboxAPI<AndroidAuthSession> dropboxApi;
    /**
     * Read from the "dropboxtype" extra and passed as a string to addToDatabase for each upload.
     */
    private int dropboxType;

    /**
     * Export progress: the copy thread sets the total and counts successes, and handler messages 3
     * and 7 read these values and reset them to zero.
     */
    private int processedCount = 0;
    private int successCount = 0;

    /**
     * When true, Dropbox folder listings are dropped instead of being posted to the handler.
     */
    private static boolean dropboxCancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_docfolder);

        // Views must exist first, because readIntentExtras sets the operation button and title and
        // loads a folder into listView.
        initViews();

        readIntentExtras();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.private_docfolder_back_btn);
        backButton.setOnClickListener(this);

        rightTextView = (TextView) findViewById(R.id.private_docfolder_right_text);
        rightTextView.setOnClickListener(this);

        titleTextView = (TextView) findViewById(R.id.private_docfolder_title);

        optButton = (Button) findViewById(R.id.private_docfolder_opt_btn);
        optButton.setOnClickListener(this);
        optTextView = (TextView) findViewById(R.id.private_docfolder_opt_textView);

        listView = (ListView) findViewById(R.id.private_docfolder_listview);
        listView.setOnItemClickListener(this);

        loadingDialog = new LoadingDialog(this);
    }

    private void readIntentExtras() {
        // The user id forms the private root path, docDir followed directly by the id.
        privateUserId = AppDataManager.peekInstance().getCurrentUserId();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (intent != null) {
            dropboxType = intent.getIntExtra("dropboxtype", 0);
            // indicate the open module
            openModule = bundle.getInt("openModule", 0);
            operation = bundle.getInt("operation", 0);
            // Operation 1 keeps the layout's default button; 3, 4 and 5 swap its icon and label
            // below.
            selectedData = bundle.getParcelableArrayList("datas");
            // operation
            if (operation == 4) {
                optButton.setBackgroundResource(R.drawable.icon_move2);
                optTextView.setText(R.string.move);
            } else if (operation == 5) {
                optButton.setBackgroundResource(R.drawable.icon_save2);
                optTextView.setText(R.string.save);
            } else if (operation == 3) {
                optButton.setBackgroundResource(R.drawable.icon_upload2);
                optTextView.setText(R.string.privatedoc_upload);
            }
        }

        // 2 opens external storage, 0 the private store, and any other value falls through to
        // Dropbox.
        if (openModule == 2) {
            openSdCardRoot();
        } else if (openModule == 0) {
            openPrivateRoot();
        } else {
            openDropboxRoot();
        }
    }

    private void openDropboxRoot() {
        currentDropboxPath = "/";
        dropboxApi = DropboxHelper.getApi(this);
        loadDropboxFolder(currentDropboxPath);
    }

    private void loadDropboxFolder(String path) {
        // The dialog stays up until handler message 1 arrives with the listing.
        loadingDialog.show();
        if (!StringUtil.isEmpty(path)) {
            currentDropboxPath = path;
            // File is used only to split the path: "/" gets the Dropbox title, and "/Photos/Trips"
            // is titled "Trips".
            File target = new File(path);
            if (target.getPath().equals("/")) {
                titleTextView.setText(R.string.privatedoc_dropbox);
            } else {
                titleTextView.setText(target.getName());
            }

            // The task fetches the folder entry; the callback posts message 1 so the dialog is
            // dismissed and the list is rebuilt on the handler's thread.
            GetFolderInfoTask task = new GetFolderInfoTask(new DropboxHelper.DropboxEntryCallback() {

                @Override
                public void onEntry(DropboxAPI.Entry entry) {
                    // send the loaded entry to the handler to list the dropbox files
                    if (!dropboxCancelled) {
                        Message message = handler.obtainMessage(1);
                        message.obj = entry;
                        message.arg1 = 1;
                        handler.sendMessage(message);
                    }
                }
            }, dropboxApi);
            task.execute(new String[]{path});
        }
    }

    private void openPrivateRoot() {
        currentFolderPath = StoragePaths.docDir + String.valueOf(privateUserId);
        loadPrivateFolder(currentFolderPath);
    }

    private void loadPrivateFolder(String folderPath) {
        File folder = new File(folderPath);
        PrivateDocLister lister = new PrivateDocLister(this, folderPath);
        currentFolderPath = folderPath;
        // Case-insensitive match: the root and its "My Document" child get fixed titles, and any
        // other folder shows its own name.
        if (currentFolderPath.equalsIgnoreCase(StoragePaths.docDir + String.valueOf(privateUserId))) {
            titleTextView.setText(R.string.privatedoc_title);
        } else if (currentFolderPath.equalsIgnoreCase(StoragePaths.docDir + String.valueOf(privateUserId)
                + "/My Document")) {
            titleTextView.setText(R.string.privatedoc_my_folder);
        } else {
            titleTextView.setText(folder.getName());
        }
        // For a move, the selected items are dropped from the listing of their own folder so they
        // are not shown as targets; only the first item's parent is compared, so all selected
        // items are assumed to share one folder.
        if (operation == 4) {
            docList = lister.renameAndList();
            File tempFile1 = new File(selectedData.get(0).path);
            String parentPath = tempFile1.getParent();
            // if the selected files are in this folder, leave them out of the list
            if (parentPath.equals(currentFolderPath)) {
                for (Iterator<PrivateDocData> iter = docList.iterator(); iter.hasNext();) {
                    PrivateDocData data = iter.next();
                    for (int i = 0; i < selectedData.size(); i++) {
                        if (data.path.equals(selectedData.get(i).path)) {
                            iter.remove();
                            break;
                        }
                    }
                }
            }
        } else {
            docList = lister.renameAndList();
        }
        // Names are split after filtering, so uniqueName and the duplicate check see exactly the
        // listed entries.
        splitNames(docList);

        if (adapter == null) {
            adapter = new PrivateDocAdapter(this, docList);
            adapter.setSelectionMode(true);
        } else {
            adapter.setDocuments(docList);
        }
        // The adapter is set again even when it is reused, then refreshed to draw the new
        // documents.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void openSdCardRoot() {
        File sdCardRoot = Environment.getExternalStorageDirectory();
        loadLocalFolder(sdCardRoot);
    }

    private void loadLocalFolder(File target) {
        
        // The root title needs an exact string match with StoragePaths.SDCARD_ROOT.
        if (target.getPath().equals(StoragePaths.SDCARD_ROOT)) {
            titleTextView.setText(R.string.privatedoc_sdcard);
        } else {
            titleTextView.setText(target.getName());
        }
        // For a non-directory, the title changes but the list and currentSdFolder stay as they
        // were.
        if (target.isDirectory()) {
            currentSdFolder = target;
            // Names starting with '.' are hidden, so ".nomedia" is not listed.
            File[] files = target.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.charAt(0) == '.') {
                        return false;
                    }
                    return true;
                }
            });
            showLocalFiles(files);
        }
    }

    private void showLocalFiles(File[] files) {
        // docList is cleared in place because the adapter may hold this same list object.
        docList.clear();
        for (File file : files) {
            PrivateDocData data = new PrivateDocData();
            if (file.isDirectory()) {
                data.name = file.getName();
                data.path = file.getAbsolutePath();
                // "folder" is the marker that splitNames and onItemClick test for.
                data.type = "folder";
            } else {
                data.name = file.getName();
                data.path = file.getAbsolutePath();
                if(data.path.contains(".")){
                    // Type is the text from the path's last dot, so "/sdcard/Docs/report.pdf"
                    // gives ".pdf"; a path without a dot gives "".
                    data.type = data.path.substring(data.path.lastIndexOf("."), data.path.length());
                }else {
                    data.type = "";
                }
                
                // Size is recorded only for files.
                data.size = file.length();
            }
            docList.add(data);
        }
        splitNames(docList);

        if (adapter == null) {
            adapter = new PrivateDocAdapter(this, docList);
            adapter.setSelectionMode(true);
        } else {
            adapter.setDocuments(docList);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void splitNames(List<PrivateDocData> list) {
        folderNames.clear();
        fileNames.clear();
        if (list != null && list.size() > 0) {
            for (PrivateDocData data : list) {
                // Case-insensitive "folder" types go to folderNames and every other type to
                // fileNames; a null or empty list leaves both empty.
                if (data.type.equalsIgnoreCase("folder")) {
                    folderNames.add(data.name);
                } else {
                    fileNames.add(data.name);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed so the dialog is not left attached to a destroyed activity while a background
        // thread is still running.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.private_docfolder_listview: {
            Logger.debug("PrivateDocFolderActivity", "start onItemClick, position =" + position);
            // In every module only folder rows react; tapping a file does nothing.
            if (openModule == 2) {// if open sdcard doc is clicked
                DocListItem item = (DocListItem) adapter.getItem(position);
                PrivateDocData data = (PrivateDocData) item.data;
                if (data.type.equalsIgnoreCase("folder")) {
                    loadLocalFolder(new File(data.path));
                }
                return;
            } else if (openModule == 0) {
                DocListItem item = (DocListItem) adapter.getItem(position);
                PrivateDocData data = (PrivateDocData) item.data;
                if (data.type.equalsIgnoreCase("folder")) {
                    currentFolderPath = data.path;
                    loadPrivateFolder(currentFolderPath);
                }
                return;
            } else {// if open dropbox doc is clicked
                DocListItem item = (DocListItem) adapter.getItem(position);
                PrivateDocData data = (PrivateDocData) item.data;
                if (data.type.equalsIgnoreCase("folder")) {
                    // Loading is asynchronous; the list changes when message 1 arrives.
                    loadDropboxFolder(data.path);
                }

            }
        }
            break;
        default:
            break;
        }

    }

    @Override
    public void onClick(View view) {
        // Taps in quick succession are ignored, so an operation is not started twice.
        if (DoubleClickGuard.isFastDoubleClick())
            return;
        switch (view.getId()) {
        case R.id.private_docfolder_back_btn:
            if (openModule == 2) {
                // At SDCARD_ROOT, found by exact string match, back closes the screen; otherwise
                // it lists the parent.
                if (currentSdFolder.getPath().equals(StoragePaths.SDCARD_ROOT) ) {
                    
                    finish();
                    return;
                }
                loadLocalFolder(currentSdFolder.getParentFile());
            } else if (openModule == 0) {
                // At the user's private root, back closes the screen; otherwise it lists the
                // parent folder.
                if (currentFolderPath.equalsIgnoreCase(StoragePaths.docDir + String.valueOf(privateUserId))) {// if root path
                    finish();
                    return;
                }
                File tempFile = new File(currentFolderPath);
                loadPrivateFolder(tempFile.getParent());
            } else {
                if ("/".equals(currentDropboxPath)) {
                    finish();
                    return;
                }
                File tempFile = new File(currentDropboxPath);
                // The parent comes from File.getParent, so "/A/B" goes to "/A" and "/A" goes to
                // "/".
                loadDropboxFolder(tempFile.getParent());
            }

            break;
        case R.id.private_docfolder_right_text:
            // Only the supported pairs (private and move, Dropbox and upload, SD and export)
            // report RESULT_OK; any other pair finishes with the default canceled result.
            if ((openModule == 0
                    && operation == 4)
                    || (openModule == 1
                            && operation == 3)
                    || (openModule == 2
                            && operation == 1)) {
                setResult(RESULT_OK);
            }
            finish();

            break;
        case R.id.private_docfolder_opt_btn:
            // Export decrypts each selected document, using its Base64 "aes" key, into the current
            // SD folder under a name that is unique there.
            if (operation == 1
                    && openModule == 2) {
                loadingDialog.show();
                Thread copyThread = new Thread() {
                    @Override
                    public void run() {
                        new LocalCrypto();
                        ArrayList<String> keys = new ArrayList<String>();
                        for (PrivateDocData curData : selectedData) {
                            keys.add(curData.path);
                        }

                        // The total is set before the loop so message 3 can tell when all exports
                        // have succeeded, e.g. after the third success when three are selected.
                        processedCount = selectedData.size();
                        successCount = 0;
                        for (PrivateDocData privateDocData : selectedData) {
                            String desFileName = PrivateDocUtils.uniqueName(privateDocData.name, fileNames);
                            String desFilePath = currentSdFolder.getAbsolutePath() + File.separator + desFileName;
                            byte[] key = Base64.decode(privateDocData.aes, Base64.NO_WRAP);
                            PrivateDocCrypto crypto = new PrivateDocCrypto(key);
                            if (crypto.decryptFile(privateDocData.path, desFilePath)) {
                                successCount++;
                                // One message per successful export; the handler acts only once
                                // successCount equals the total.
                                Message message = handler.obtainMessage(3);
                                message.sendToTarget();
                            }
                        }
                        // Any failed decrypt sends message 7, which resets the counters and keeps
                        // the screen open.
                        if (successCount != processedCount) {
                            handler.obtainMessage(7).sendToTarget();
                        }
                    }
                };
                copyThread.start();

            } else if (openModule == 1
                    && operation == 3) {// continue to export file logic
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        if (uploadPending) {// avoid multiple upload
                            uploadPending = false;
                            new LocalCrypto();
                            for (PrivateDocData curData : selectedData) {
                                String fileName = PrivateDocUtils.uniqueName(curData.name, fileNames);
                                String des = currentDropboxPath + File.separator + fileName;
                                // The transfer is recorded in the database first, because its id
                                // goes into the upload task.
                                int fileId = PrivateDocUtils.addToDatabase(curData.path, des, false, curData.size, null, dropboxType
                                        + "");
                                DropboxUploadTask task = new DropboxUploadTask(dropboxApi, des, curData, null, 0,
                                        fileId, null);
                                // Uploads are only queued here; message 2 then opens the transfer
                                // screen.
                                TransferManager.getInstance().addUploadTask(task);

                            }
                            handler.obtainMessage(2).sendToTarget();
                        }

                    }
                };
                thread.start();

            } else if (openModule == 0
                    && operation == 4) {// move select files to current folder
                loadingDialog.show();
                Thread moveThread = new Thread() {
                    @Override
                    public void run() {
                        boolean allowToContinue = true;
                        for (PrivateDocData data : selectedData) {
                            // Files get a unique name and are moved one by one; a folder whose
                            // name already exists here stops the loop with message 5, and items
                            // moved before it stay moved.
                            if (!data.type.equals("folder")) {
                                data.name = PrivateDocUtils.uniqueName(data.name, fileNames);
                                PrivateDocFile docFile = new PrivateDocFile(PrivateDocFolderActivity.this, data.path);
                                docFile.moveTo(currentFolderPath);
                            } else {
                                if (folderNames.contains(data.name)) {
                                    allowToContinue = false;
                                    handler.obtainMessage(5).sendToTarget();
                                    break;
                                } else {
                                    PrivateDocUtils.moveFolder(data.path, currentFolderPath);
                                }

                            }
                        }
                        if (allowToContinue) {
                            handler.obtainMessage(4).sendToTarget();
                        }
                    }
                };
                moveThread.start();

            } else if (operation == 5
                    && openModule == 0) {// save copies of the selected files into the current folder
                // Save copies each document's data to a new file in the current folder. Its unique
                // display name is written with writeManifest.
                loadingDialog.show();
                Thread moveThread = new Thread() {
                    @Override
                    public void run() {
                        for (PrivateDocData data : selectedData) {
                            String desFileName = PrivateDocUtils.uniqueName(data.name, fileNames);
                            // The new file is named from the current time in milliseconds plus
                            // ".dat", and the source path loses a trailing ".dat", so "/x/abc.dat"
                            // is copied from "/x/abc".
                            String desFilePath = currentFolderPath + File.separator + System.currentTimeMillis();
                            String sourcePath = data.path.endsWith(".dat") ? data.path.substring(0, data.path.length() - 4)
                                    : data.path;
                            try {
                                FileUtil.copyFile(new File(sourcePath), new File(desFilePath + ".dat"));
                                // The name changes only when uniqueName had to alter it to avoid a
                                // clash.
                                if (!desFileName.equals(data.name)) {
                                    data.name = desFileName;
                                }
                                PrivateDocFile docfile = new PrivateDocFile(AppDataManager.peekInstance().getContext(),
                                        desFilePath + ".dat");
                                docfile.writeManifest(data);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        handler.obtainMessage(6).sendToTarget();
                    }
                };
                moveThread.start();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Messages: 1 Dropbox entries loaded, 2 uploads queued, 3 one export finished, 4 move done, 5
     * duplicate folder name, 6 save done, 7 export incomplete.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1: {
                // A listing that arrives after the screen began finishing is ignored.
                if (!isFinishing()) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        DropboxAPI.Entry entry = (DropboxAPI.Entry) msg.obj;
                        showDropboxEntries(entry, msg.arg1);
                    }
                }
            }
                break;
            // The transfer screen opens in upload mode, and this screen returns RESULT_OK.
            case 2: {
                Intent intent = new Intent(PrivateDocFolderActivity.this, DownloadUploadInfoActivity.class);
                intent.putExtra("isDownload", false);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();

            }
                break;
            case 3:
                // Acts once every export has succeeded: it resets the counters, reloads the SD
                // folder, shows a toast and finishes with RESULT_OK.
                if (processedCount == successCount) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    successCount = 0;
                    processedCount = 0;

                    if (openModule == 2) {
                        loadLocalFolder(currentSdFolder);
                    }
                    // While the activity is finishing, the toast and result are skipped.
                    if (PrivateDocFolderActivity.this == null || isFinishing()) {
                        return;
                    }
                    Toast.makeText(PrivateDocFolderActivity.this, R.string.privatedoc_export_success, Toast.LENGTH_SHORT)
                            .show();
                    setResult(RESULT_OK);
                    finish();

                }
                break;
            case 4:
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Reloading shows the moved items before the screen closes.
                if (openModule == 0) {
                    loadPrivateFolder(currentFolderPath);
                }
                if (PrivateDocFolderActivity.this == null || isFinishing()) {
                    return;
                }
                Toast.makeText(PrivateDocFolderActivity.this, R.string.privatedoc_move_success, Toast.LENGTH_SHORT)
                        .show();
                setResult(RESULT_OK);
                finish();
                break;
            case 5: {
                // Reloaded because items handled before the duplicate folder were already moved;
                // the dialog's OK closes the screen without setting a result.
                if (openModule == 0) {
                    loadPrivateFolder(currentFolderPath);
                }
                if (PrivateDocFolderActivity.this == null || isFinishing()) {
                    return;
                }
                final MessageDialog dialog = new MessageDialog(PrivateDocFolderActivity.this);
                dialog.setTitle(R.string.privatedoc_duplicated_folder_name);
                dialog.setMessage(R.string.privatedoc_enter_different_folder_name);
                dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        finish();
                    }
                });
                dialog.show();

            }
                break;
            case 6:
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Reloading shows the saved copies before the screen closes.
                if (openModule == 0) {
                    loadPrivateFolder(currentFolderPath);
                }
                if (PrivateDocFolderActivity.this == null || isFinishing()) {
                    return;
                }
                Toast.makeText(PrivateDocFolderActivity.this, R.string.privatedoc_save_success, Toast.LENGTH_SHORT)
                        .show();
                setResult(RESULT_OK);
                finish();
                break;
            case 7:
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Counters reset so a later export starts from zero; unlike message 3, the screen
                // stays open after the toast.
                successCount = 0;
                processedCount = 0;
                if (openModule == 2) {
                    loadLocalFolder(currentSdFolder);
                }
                if (isFinishing()) {
                    return;
                }
                Toast.makeText(PrivateDocFolderActivity.this, "Some files could not be exported.", Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                break;
            }
        };
    };

    private void showDropboxEntries(DropboxAPI.Entry entry, int from) {
        docList.clear();

        // The helper converts the entry into docList rows, which are then split and bound like the
        // other modules.
        DropboxHelper.convertEntry(entry, docList);
        splitNames(docList);

        if (adapter == null) {
            adapter = new PrivateDocAdapter(this, docList);
            adapter.setSelectionMode(true);
        } else {
            adapter.setDocuments(docList);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
