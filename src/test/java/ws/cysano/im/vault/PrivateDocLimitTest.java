package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.private_document.PrivateDocCheckListActivity;
import ws.cysano.im.ui.private_document.PrivateDocFile;
import ws.cysano.im.ui.private_document.PrivateDocumentActivity;
import ws.cysano.im.ui.vault.doc.TransferManager;
import ws.cysano.privatecall.R;

/**
 * An account that has not paid keeps at most five private documents: a sixth, imported from the
 * device or downloaded from Dropbox, leads to the premium offer instead and nothing is stored or
 * queued.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateDocLimitTest {
    private int userId;
    private Application app;
    private File myDocs;

    @Before
    public void setUp() throws Exception {
        userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        myDocs = new File(StoragePaths.docDir + userId + "/My Document");
        File plain = new File(StoragePaths.SDCARD_ROOT, "sixth.txt");
        FileOutputStream out = new FileOutputStream(plain);
        out.write("six".getBytes("UTF-8"));
        out.close();
        for (int i = 0; i < 5; i++) {
            new PrivateDocFile(app, myDocs.getPath() + "/10" + i + ".dat").saveLocal(plain.getPath(), "doc" + i + ".txt", userId);
        }
    }

    private int storedDocuments() {
        return myDocs.listFiles((dir, name) -> name.endsWith(".manifest")).length;
    }

    @Test
    public void sixthDocumentLeadsToThePremiumOffer() {
        assertEquals(5, storedDocuments());
        PrivateDocumentActivity docs = Robolectric.buildActivity(PrivateDocumentActivity.class).setup().get();
        ListView list = (ListView) docs.findViewById(R.id.document_listview);
        VaultTestAccount.waitPastDoubleTapGuard();
        docs.findViewById(R.id.document_bottom_save_relativelayout).performClick();
        PrivateDocJobTest.longClick(list, PrivateDocJobTest.rowNamed(list, "sixth.txt"));
        PrivateDocJobTest.chooseMenuItem(0);
        Intent offer = Shadows.shadowOf(docs).getNextStartedActivity();
        assertEquals(PremiumFeaturesChlidActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(5, storedDocuments());

        // the same from the Dropbox list
        PrivateDocData remote = new PrivateDocData();
        remote.name = "report.txt";
        remote.path = "/report.txt";
        remote.type = "txt";
        remote.size = 10;
        ArrayList<PrivateDocData> offered = new ArrayList<PrivateDocData>();
        offered.add(remote);
        Intent select = new Intent(app, PrivateDocCheckListActivity.class).putExtra("openModule", 1)
                .putExtra("dropboxtype", 0).putParcelableArrayListExtra("datas", offered);
        PrivateDocCheckListActivity checkList = Robolectric.buildActivity(PrivateDocCheckListActivity.class, select)
                .setup().get();
        ListView rows = (ListView) checkList.findViewById(R.id.doc_checklist_listview);
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(rows).performItemClick(0);
        VaultTestAccount.waitPastDoubleTapGuard();
        checkList.findViewById(R.id.dropbox_checklist_download_btn).performClick();
        offer = Shadows.shadowOf(checkList).getNextStartedActivity();
        assertEquals(PremiumFeaturesChlidActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(0, TransferManager.getInstance().getDownloadCount());
    }
}
