package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import ws.cysano.im.db.PrivateDocTransferLogTable;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.DocListItem;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.private_document.PrivateDocCheckListActivity;
import ws.cysano.im.ui.private_document.PrivateDocFolderActivity;
import ws.cysano.im.ui.private_document.PrivateDocIntroductionActivity;
import ws.cysano.im.ui.private_document.PrivateDocLister;
import ws.cysano.im.ui.private_document.PrivateDocPropertyActivity;
import ws.cysano.im.ui.private_document.PrivateDocumentActivity;
import ws.cysano.im.ui.vault.doc.DownloadUploadInfoActivity;
import ws.cysano.privatecall.R;

/**
 * Private documents kept on the device: a file of the SD card is imported into "My Document"
 * (encrypted), listed there, opened (decrypted for a viewer), exported to Dropbox and back to the
 * device's storage (decrypted); the introduction and the transfer screens on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateDocJobTest {
    private static final String TEXT = "minutes of the meeting";
    private int userId;
    private Application app;

    @Before
    public void setUp() throws IOException {
        userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        FileOutputStream out = new FileOutputStream(new File(StoragePaths.SDCARD_ROOT, "minutes.txt"));
        out.write(TEXT.getBytes("UTF-8"));
        out.close();
    }

    public static int rowNamed(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((PrivateDocData) ((DocListItem) adapter.getItem(i)).data).name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** A finger held on the row past the long-press time, then lifted. */
    public static void longClick(ListView list, int position) {
        Shadows.shadowOf(list).populateItems();
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 200,
                java.util.concurrent.TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void chooseMenuItem(int which) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(menu).clickOnItem(which);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void documentIsImportedListedOpenedAndExported() throws Exception {
        ActivityController<PrivateDocumentActivity> controller =
                Robolectric.buildActivity(PrivateDocumentActivity.class).setup();
        PrivateDocumentActivity docs = controller.get();
        final ListView list = (ListView) docs.findViewById(R.id.document_listview);

        // an empty vault offers its introduction
        docs.findViewById(R.id.document_guider_btn).performClick();
        Intent intro = Shadows.shadowOf(docs).getNextStartedActivity();
        assertEquals(PrivateDocIntroductionActivity.class.getName(), intro.getComponent().getClassName());
        PrivateDocIntroductionActivity introduction = Robolectric.buildActivity(PrivateDocIntroductionActivity.class, intro)
                .setup().get();
        introduction.findViewById(R.id.doc_introduce_top_back_btn).performClick();
        assertTrue(introduction.isFinishing());

        VaultTestAccount.waitPastDoubleTapGuard();
        // import from the device's storage tab
        docs.findViewById(R.id.document_bottom_save_relativelayout).performClick();
        longClick(list, rowNamed(list, "minutes.txt"));
        chooseMenuItem(0);
        final File myDocs = new File(StoragePaths.docDir + userId + "/My Document");
        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new PrivateDocLister(app, myDocs.getPath()).renameAndList().size() == 1;
            }
        });

        // listed in "My Document"
        VaultTestAccount.waitPastDoubleTapGuard();
        docs.findViewById(R.id.document_bottom_doc_relativelayout).performClick();
        VaultTestAccount.waitPastDoubleTapGuard();
        Shadows.shadowOf(list).performItemClick(rowNamed(list, app.getString(R.string.privatedoc_my_folder)));
        int row = rowNamed(list, "minutes.txt");
        PrivateDocData doc = (PrivateDocData) ((DocListItem) list.getAdapter().getItem(row)).data;
        assertEquals(TEXT.length(), doc.size);
        assertFalse(TEXT.equals(new String(PrivateDocDropboxJobTest.readBytes(new File(doc.path)), "UTF-8")));

        // opened: decrypted for a viewer
        VaultTestAccount.waitPastDoubleTapGuard();
        Shadows.shadowOf(list).performItemClick(row);
        Intent property = Shadows.shadowOf(docs).getNextStartedActivity();
        assertEquals(PrivateDocPropertyActivity.class.getName(), property.getComponent().getClassName());
        PrivateDocPropertyActivity details = Robolectric.buildActivity(PrivateDocPropertyActivity.class, property)
                .setup().get();
        VaultTestAccount.waitPastDoubleTapGuard();
        details.findViewById(R.id.private_doc_property_open_btn).performClick();
        Intent view = Shadows.shadowOf(details).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TEXT, new String(PrivateDocDropboxJobTest.readBytes(new File(view.getData().getPath())), "UTF-8"));
        // the decrypted copy lies in the account's own temp folder, the one the app empties when it locks
        assertEquals(new File(StoragePaths.docDir + userId, "temp"), new File(view.getData().getPath()).getParentFile());

        // exported to Dropbox: sign in, pick the Dropbox folder, upload
        longClick(list, row);
        chooseMenuItem(1);
        controller.pause().resume();
        Intent move = Shadows.shadowOf(docs).getNextStartedActivity();
        assertEquals(PrivateDocFolderActivity.class.getName(), move.getComponent().getClassName());
        PrivateDocFolderActivity folder = Robolectric.buildActivity(PrivateDocFolderActivity.class, move).setup().get();
        ShadowLooper.idleMainLooper();
        VaultTestAccount.waitPastDoubleTapGuard();
        folder.findViewById(R.id.private_docfolder_opt_btn).performClick();
        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PrivateDocTransferLogTable.getRecords(1, userId, app, true).size() == 1;
            }
        });
        File remote = new File(app.getFilesDir(), "dropbox/files/minutes.txt");
        assertEquals(TEXT, new String(PrivateDocDropboxJobTest.readBytes(remote), "UTF-8"));

        // the transfer screen lists the finished upload
        Intent transfers = Shadows.shadowOf(folder).getNextStartedActivity();
        assertEquals(DownloadUploadInfoActivity.class.getName(), transfers.getComponent().getClassName());
        DownloadUploadInfoActivity info = Robolectric.buildActivity(DownloadUploadInfoActivity.class, transfers)
                .setup().get();
        ListView done = (ListView) info.findViewById(R.id.load_info_log_listView);
        assertEquals(1, done.getAdapter().getCount());

        // exported to the device's storage: picked in the selection list, decrypted there
        VaultTestAccount.waitPastDoubleTapGuard();
        docs.findViewById(R.id.document_top_right_text).performClick();
        Intent select = Shadows.shadowOf(docs).getNextStartedActivity();
        assertEquals(PrivateDocCheckListActivity.class.getName(), select.getComponent().getClassName());
        PrivateDocCheckListActivity checkList = Robolectric.buildActivity(PrivateDocCheckListActivity.class, select)
                .setup().get();
        ListView rows = (ListView) checkList.findViewById(R.id.doc_checklist_listview);
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(rows).performItemClick(rowNamed(rows, "minutes.txt"));
        VaultTestAccount.waitPastDoubleTapGuard();
        checkList.findViewById(R.id.doc_checklist_export_btn).performClick();
        ListView exportMenu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog);
        Shadows.shadowOf(exportMenu).performItemClick(1);
        Intent toDevice = Shadows.shadowOf(checkList).getNextStartedActivity();
        assertEquals(PrivateDocFolderActivity.class.getName(), toDevice.getComponent().getClassName());
        PrivateDocFolderActivity sdFolder = Robolectric.buildActivity(PrivateDocFolderActivity.class, toDevice)
                .setup().get();
        VaultTestAccount.waitPastDoubleTapGuard();
        sdFolder.findViewById(R.id.private_docfolder_opt_btn).performClick();
        final File exported = new File(StoragePaths.SDCARD_ROOT, "minutes(1).txt");
        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return exported.exists() && exported.length() == TEXT.length();
            }
        });
        assertEquals(TEXT, new String(PrivateDocDropboxJobTest.readBytes(exported), "UTF-8"));
    }
}
