package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.database3.HiddenContactDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.passwordmanager.PasswordChildManagerActivity;
import ws.cysano.im.ui.passwordmanager.PasswordDetalisActivity;
import ws.cysano.im.ui.passwordmanager.PasswordManagerActivity;
import ws.cysano.im.ui.passwordmanager.PasswordSelectActivity;
import ws.cysano.im.ui.private_document.PrivateDocumentActivity;
import ws.cysano.im.vault.PrivateDocJobTest;
import ws.cysano.privatecall.R;

/**
 * Restore: an account made by sign-up backs up from the cloud screen what it made on the app's
 * screens (a call to a friend, a contact with a number and an e-mail, a hidden contact with a head
 * picture, a password card, an imported document); once these are lost from the phone, the restore
 * screen brings them back. A restore tried before the first backup stops at its failure notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RestoreJobTest {

    @Test
    public void restoreBringsBackWhatTheBackupTook() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudTestSupport.deviceReady();
        AccountTestSupport.signUp("2468");
        final CMCoreService core = CloudTestSupport.startedCore();
        Intent cloud = CloudTestSupport.cloudAfterSignUp();
        long bob = ShadowJucoreAdpApi.registerAccount("Bob");
        long bobId = ShadowJucoreAdpApi.publicIdOf(bob);
        CloudTestSupport.befriend(bob);
        CloudTestSupport.callFirstFriend();
        File avatar = new File(CloudTestSupport.hiddenContactWithPicture("Ann Lee"));
        long contactId = addContact();
        addCard();
        importDocument();
        CloudOperationChooseActivity choose = Robolectric.buildActivity(CloudOperationChooseActivity.class, cloud)
                .setup().get();
        // a restore while the cloud holds no backup yet stops at one notice of its failed download
        final android.app.Activity early = CloudTestSupport.openRestore(choose);
        early.findViewById(R.id.restore_tv).performClick();
        CloudTestSupport.waitFor(30, () -> assertEquals(1, failureNotices(early)));
        CloudTestSupport.settle();
        assertEquals(1, failureNotices(early));
        assertEquals(0, core.cloudState);
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_single_positive_button).performClick();
        CloudTestSupport.backUp(choose, core);

        // the local data is lost
        for (String table : new String[] {"calllog", "hiddencontacts", "hiddencontactsdetail", "tb_password_child"}) {
            DatabaseSchema.getInstance().getWritableDatabase().execSQL("delete from " + table);
        }
        assertTrue(avatar.delete());
        File[] docs = new File(StoragePaths.docDir + AppDataManager.getInstance().getCurrentUserId() + "/My Document").listFiles();
        for (File doc : docs) {
            assertTrue(doc.delete());
        }

        android.app.Activity screen = CloudTestSupport.restoreFrom(choose, core);
        assertEquals(screen.getString(R.string.Key_6296_restore_complete),
                ((TextView) screen.findViewById(R.id.restore_textview)).getText().toString());
        assertEquals(1, CloudTestSupport.queryInt("select count(*) from calllog where isVoipCall = 1 and kId = " + bobId));
        ContactDetails contact = new ContactDetails();
        contact.regionId = AppDataManager.getInstance().getCurrentUserId();
        HiddenContactDao.loadHiddenContact(contactId, contact, ctx);
        assertEquals("13800000001", contact.numbers.get(0).value);
        assertEquals("dora@example.com", contact.emails.get(0).value);
        assertEquals(2, CloudTestSupport.queryInt("select count(*) from hiddencontacts"));
        assertTrue(avatar.exists());
        assertEquals(1, CloudTestSupport.queryInt("select count(*) from tb_password_child"));
        for (File doc : docs) {
            assertTrue(doc.getPath(), doc.exists());
        }
    }

    /** The shown notices of a restore that failed on a poor network. */
    private static int failureNotices(android.app.Activity screen) {
        int count = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(R.id.kexin_dialog_message_text);
            if (dialog.isShowing() && text != null && screen.getString(R.string.Key_6280_poor_network_when_backup)
                    .equals(text.getText().toString())) {
                count++;
            }
        }
        return count;
    }

    /** A contact with a number, added on the contact form; returns its id. */
    private static long addContact() throws Exception {
        AddContactsActivity form = Robolectric.buildActivity(AddContactsActivity.class, new Intent()).setup().get();
        ((EditText) form.findViewById(R.id.add_contact_fullname_textview)).setText("Dora Hidden");
        ((EditText) ((ViewGroup) form.findViewById(R.id.add_contact_phone_linearlayout)).getChildAt(0)
                .findViewById(R.id.add_contact_item_mobile_edittext)).setText("13800000001");
        ((EditText) ((ViewGroup) form.findViewById(R.id.add_contact_email_linearlayout)).getChildAt(0)
                .findViewById(R.id.add_contact_item_mobile_edittext)).setText("dora@example.com");
        Thread.sleep(800);
        form.findViewById(R.id.add_contact_save_button).performClick();
        for (int i = 0; i < 50 && !form.isFinishing(); i++) {
            CloudTestSupport.settle();
        }
        return shadowOf(form).getResultIntent().getLongExtra("contactId", 0);
    }

    /** A card made from a template in the password manager's first category. */
    private static void addCard() throws Exception {
        PasswordManagerActivity manager = Robolectric.buildActivity(PasswordManagerActivity.class).setup().get();
        Thread.sleep(800);
        ((ViewGroup) manager.findViewById(R.id.ll_all_group)).getChildAt(1).findViewById(R.id.ll_layout).performClick();
        PasswordChildManagerActivity child = Robolectric.buildActivity(PasswordChildManagerActivity.class,
                AccountTestSupport.started(manager, PasswordChildManagerActivity.class)).setup().get();
        Thread.sleep(800);
        child.findViewById(R.id.btn_edit).performClick();
        PasswordSelectActivity select = Robolectric.buildActivity(PasswordSelectActivity.class,
                AccountTestSupport.started(child, PasswordSelectActivity.class)).setup().get();
        shadowOf((ListView) select.findViewById(R.id.lv_select)).performItemClick(1);
        PasswordDetalisActivity details = Robolectric.buildActivity(PasswordDetalisActivity.class,
                AccountTestSupport.started(select, PasswordDetalisActivity.class)).setup().get();
        ((EditText) details.findViewById(R.id.layout_title).findViewById(R.id.edt_value)).setText("Bank card");
        details.findViewById(R.id.btn_edit).performClick();
    }

    /** A file of the device's storage imported on the documents screen. */
    private static void importDocument() throws Exception {
        Files.write(new File(StoragePaths.SDCARD_ROOT, "minutes.txt").toPath(), "minutes".getBytes("UTF-8"));
        PrivateDocumentActivity docs = Robolectric.buildActivity(PrivateDocumentActivity.class).setup().get();
        ListView list = (ListView) docs.findViewById(R.id.document_listview);
        Thread.sleep(800);
        docs.findViewById(R.id.document_bottom_save_relativelayout).performClick();
        PrivateDocJobTest.longClick(list, PrivateDocJobTest.rowNamed(list, "minutes.txt"));
        PrivateDocJobTest.chooseMenuItem(0);
        final File myDocs = new File(StoragePaths.docDir + AppDataManager.getInstance().getCurrentUserId() + "/My Document");
        CloudTestSupport.waitFor(10, new Runnable() {
            @Override
            public void run() {
                assertTrue(myDocs.list() != null && myDocs.list().length == 2);
            }
        });
    }
}
