package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import ws.cysano.im.db.PrivateDocTransferLogTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.PrivateDocCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.private_doc.TransferLog;
import ws.cysano.im.ui.private_document.DropboxListActivity;
import ws.cysano.im.ui.private_document.PrivateDocCheckListActivity;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.privatecall.R;

/**
 * Private documents through Dropbox (the stand-in keeps the account's files under
 * filesDir/dropbox/files): the Dropbox tab is linked, its folder listed, a document chosen and
 * downloaded, and it lands encrypted in "My Document" with its manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateDocDropboxJobTest {
    private int userId;
    private Application app;

    @Before
    public void setUp() throws IOException {
        userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        File remote = new File(app.getFilesDir(), "dropbox/files/Report.txt");
        remote.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(remote);
        out.write("quarterly figures".getBytes("UTF-8"));
        out.close();
    }

    static byte[] readBytes(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void dropboxDocumentIsDownloadedIntoTheVault() throws Exception {
        Intent start = new Intent(app, DropboxListActivity.class).putExtra("dropboxtype", 0);
        ActivityController<DropboxListActivity> controller = Robolectric.buildActivity(DropboxListActivity.class, start).setup();
        final DropboxListActivity list = controller.get();

        // not linked yet: the Dropbox tab asks to sign in
        list.findViewById(R.id.document_bottom_dropbox_relativelayout).performClick();
        VaultTestAccount.waitPastDoubleTapGuard();
        list.findViewById(R.id.dropbox_start_authen_layout).performClick();
        // back from the Dropbox sign-in page
        controller.pause().resume();

        final ListView listView = (ListView) list.findViewById(R.id.document_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listView.getAdapter() != null && listView.getAdapter().getCount() == 1;
            }
        });

        VaultTestAccount.waitPastDoubleTapGuard();
        list.findViewById(R.id.document_top_right_text).performClick();
        Intent select = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(PrivateDocCheckListActivity.class.getName(), select.getComponent().getClassName());
        ArrayList<PrivateDocData> offered = select.getExtras().getParcelableArrayList("datas");
        assertEquals("Report.txt", offered.get(0).name);

        PrivateDocCheckListActivity checkList = Robolectric.buildActivity(PrivateDocCheckListActivity.class, select).setup().get();
        ListView rows = (ListView) checkList.findViewById(R.id.doc_checklist_listview);
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(rows).performItemClick(0);
        VaultTestAccount.waitPastDoubleTapGuard();
        checkList.findViewById(R.id.dropbox_checklist_download_btn).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ArrayList<TransferLog> done = PrivateDocTransferLogTable.getRecords(0, userId, app, true);
                return done != null && done.size() == 1;
            }
        });
        TransferLog log = PrivateDocTransferLogTable.getRecords(0, userId, app, true).get(0);
        assertEquals("Report.txt", log.name);
        assertEquals(17, log.totalSize);

        // the document is kept encrypted, its manifest gives name, size and key
        File myDocs = new File(StoragePaths.docDir + userId + "/My Document");
        File[] manifests = myDocs.listFiles((dir, name) -> name.endsWith(".manifest"));
        assertEquals(1, manifests.length);
        PrivateDocData doc = PrivateDocUtils.readManifest(manifests[0], String.valueOf(userId));
        assertNotNull(doc);
        assertEquals("Report.txt", doc.name);
        assertEquals(17, doc.size);
        File encrypted = new File(manifests[0].getPath().replace(".manifest", ".dat"));
        assertTrue(encrypted.exists());
        assertTrue(!"quarterly figures".equals(new String(readBytes(encrypted), "UTF-8")));
        File plain = new File(app.getCacheDir(), "Report.txt");
        assertTrue(new PrivateDocCrypto(Base64.decode(doc.aes, Base64.NO_WRAP))
                .decryptFile(encrypted.getPath(), plain.getPath()));
        assertEquals("quarterly figures", new String(readBytes(plain), "UTF-8"));
    }
}
