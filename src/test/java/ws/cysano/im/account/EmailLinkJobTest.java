package ws.cysano.im.account;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewConfirmEmailActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewSetupEmailActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewSuperPasswordSecurityQuestionActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * E-mail job, linking an address on the server for a new account: an address of another account
 * is refused; a free one goes on to the security question, the server links it, the confirmation
 * screen opens (where the mail can be asked for again), and once confirmed the address is the
 * account's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EmailLinkJobTest {

    @Test
    public void otherAccountsAddressRefusedThenFreeOneLinked() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        // a new account, its super password set by sign-up
        AccountTestSupport.signUp("2468");
        long carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.linkEmail(carol, "carol@example.com", "carol-pw");

        NewSetupEmailActivity setup = Robolectric.buildActivity(NewSetupEmailActivity.class, new Intent()).setup().get();
        EditText email = (EditText) setup.findViewById(R.id.set_login_link_email);
        email.setText("carol@example.com");
        setup.findViewById(R.id.set_login_link_email_confirm_btn).performClick();
        AccountTestSupport.settle();
        Dialog duplicate = ShadowDialog.getLatestDialog();
        assertEquals(setup.getString(R.string.my_account_login_duplicate_email),
                ((TextView) duplicate.findViewById(R.id.kexin_dialog_message_text)).getText().toString());

        email.setText("Me.New@example.com");
        Thread.sleep(800);
        setup.findViewById(R.id.set_login_link_email_confirm_btn).performClick();
        AccountTestSupport.settle();
        Intent questionIntent = Shadows.shadowOf(setup).getNextStartedActivity();
        assertNotNull(questionIntent);
        assertEquals(NewSuperPasswordSecurityQuestionActivity.class.getName(), questionIntent.getComponent().getClassName());

        NewSuperPasswordSecurityQuestionActivity question = Robolectric.buildActivity(
                NewSuperPasswordSecurityQuestionActivity.class, questionIntent).setup().get();
        // the space address reply reaches the question step from the app alone
        assertTrue(AccountTestSupport.receiverNotExported(NewSuperPasswordSecurityQuestionActivity.class,
                "ws.cysano.im.model.constant.SET_SPACEURL"));
        question.findViewById(R.id.choose_layout).performClick();
        Intent choose = Shadows.shadowOf(question).getNextStartedActivity();
        SelectSecurityQuestionActivity select = Robolectric.buildActivity(SelectSecurityQuestionActivity.class, choose)
                .setup().get();
        ((ListView) select.findViewById(R.id.security_question_listview)).performItemClick(null, 1, 1);
        Shadows.shadowOf(question).receiveResult(choose, Shadows.shadowOf(select).getResultCode(),
                Shadows.shadowOf(select).getResultIntent());
        ((EditText) question.findViewById(R.id.set_super_password_answer_edit_text)).setText("Blue house");
        Thread.sleep(800);
        question.findViewById(R.id.set_super_pwd_qusetion_next_step_tv).performClick();
        // The keys go up to the cloud space on a background thread before the space is registered.
        for (int i = 0; i < 50 && Shadows.shadowOf(question).peekNextStartedActivity() == null; i++) {
            AccountTestSupport.settle();
            Thread.sleep(100);
        }

        Intent confirm = Shadows.shadowOf(question).getNextStartedActivity();
        assertNotNull(confirm);
        assertEquals(NewConfirmEmailActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("me.new@example.com",
                SettingDao.getSetting(PreferenceKeys.linkEmailFlag, RuntimeEnvironment.getApplication()));

        // the mail asked for again: the loading dialog goes once the server answers
        NewConfirmEmailActivity confirmScreen = Robolectric.buildActivity(NewConfirmEmailActivity.class, confirm)
                .setup().get();
        confirmScreen.findViewById(R.id.account_confirm_email_resend_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        AccountTestSupport.settle();
        assertFalse(loading.isShowing());

        // the link in the mail opened, the user confirms: the address is the account's
        confirmScreen.findViewById(R.id.account_confirm_email_btn).performClick();
        AccountTestSupport.settle();
        assertTrue(confirmScreen.isFinishing());
        assertEquals("me.new@example.com",
                SettingDao.getSetting(PreferenceKeys.bindedEmailKey, RuntimeEnvironment.getApplication()));
    }
}
