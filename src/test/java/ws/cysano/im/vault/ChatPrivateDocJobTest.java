package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.concurrent.Callable;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.chat.nativechat.ChatMessageOpener;
import ws.cysano.im.ui.private_document.ChatPrivateDocInfoActivity;
import ws.cysano.im.ui.private_document.PrivateDocFile;
import ws.cysano.im.ui.private_document.PrivateDocFolderActivity;
import ws.cysano.im.ui.private_document.PrivateDocLister;
import ws.cysano.privatecall.R;

/**
 * A private document received in a chat: its message opens the document's details, and "save"
 * copies it into the vault's "My Document".
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPrivateDocJobTest {
    private int userId;
    private Application app;
    private ChatGroupMessage received;

    @Before
    public void setUp() throws Exception {
        userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        // the chat keeps a document as <name> (its data) and <name>.manifest
        File chatDocs = new File(StoragePaths.chatDocumentDir);
        chatDocs.mkdirs();
        File plain = new File(app.getCacheDir(), "contract.txt");
        FileOutputStream out = new FileOutputStream(plain);
        out.write("terms and conditions".getBytes("UTF-8"));
        out.close();
        new PrivateDocFile(app, chatDocs + "/1700000000000.dat").saveLocal(plain.getPath(), "contract.txt", userId);
        assertTrue(new File(chatDocs, "1700000000000.dat").renameTo(new File(chatDocs, "1700000000000")));

        ChatGroup chat = new ChatGroup();
        chat.groupType = 1;
        chat.groupId = "5001";
        chat.authorityId = userId;
        chat.id = ChatGroupDao.insertChatGroup(chat, app);
        received = new ChatGroupMessage();
        received.chatGroupId = chat.id;
        received.messageType = 61;
        received.message = chatDocs + "/1700000000000.manifest";
        received.kexinId = "5001";
        received.jucoreMsgId = 9001;
        received.isSelf = 0;
    }

    @Test
    public void receivedDocumentIsSavedIntoTheVault() throws Exception {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        ChatMessageOpener.openMessage(received, chat, false, 0);
        Intent details = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatPrivateDocInfoActivity.class.getName(), details.getComponent().getClassName());
        ChatPrivateDocInfoActivity info = Robolectric.buildActivity(ChatPrivateDocInfoActivity.class, details)
                .setup().get();
        assertEquals("contract.txt", ((TextView) info.findViewById(R.id.chat_privatedoc_info_title_textview)).getText());
        assertEquals("contract", ((TextView) info.findViewById(R.id.chat_privatedoc_info_name)).getText());

        VaultTestAccount.waitPastDoubleTapGuard();
        info.findViewById(R.id.chat_privatedoc_info_save_btn).performClick();
        Intent save = Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(PrivateDocFolderActivity.class.getName(), save.getComponent().getClassName());
        PrivateDocFolderActivity folders = Robolectric.buildActivity(PrivateDocFolderActivity.class, save).setup().get();
        ListView list = (ListView) folders.findViewById(R.id.private_docfolder_listview);
        Shadows.shadowOf(list).performItemClick(
                PrivateDocJobTest.rowNamed(list, app.getString(R.string.privatedoc_my_folder)));
        VaultTestAccount.waitPastDoubleTapGuard();
        folders.findViewById(R.id.private_docfolder_opt_btn).performClick();

        final String myDocs = StoragePaths.docDir + userId + "/My Document";
        PrivateDocDropboxJobTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new PrivateDocLister(app, myDocs).renameAndList().size() == 1;
            }
        });
        ShadowLooper.idleMainLooper();
        PrivateDocData saved = new PrivateDocLister(app, myDocs).renameAndList().get(0);
        assertEquals("contract.txt", saved.name);
        assertEquals(20, saved.size);
    }
}
