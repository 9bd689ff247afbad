package ws.cysano.im.account;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.my_account.ConfirmEmailActivity;
import ws.cysano.im.ui.my_account.SetupAccountActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewSetupEmailActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * E-mail job, linking an address: a malformed address is refused; a good one needs the server
 * connection, and without it a warning shows.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailJobTest {

    @Test
    public void malformedAddressRefusedAndOfflineWarned() {
        KexinApp.isStartupDone = true;
        NewSetupEmailActivity activity = Robolectric.buildActivity(NewSetupEmailActivity.class, new Intent()).setup().get();
        EditText email = (EditText) activity.findViewById(R.id.set_login_link_email);

        email.setText("no-at-sign");
        activity.findViewById(R.id.set_login_link_email_confirm_btn).performClick();
        assertEquals(activity.getString(R.string.my_account_login_email_tip), ShadowToast.getTextOfLatestToast());

        email.setText("user@example.com");
        activity.findViewById(R.id.set_login_link_email_confirm_btn).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    /**
     * The account's own form, signed in and online: a good address goes to the server, and its
     * confirmation opens; the mail asked for again there, the loading dialog goes once the server answers.
     */
    @Test
    public void accountFormSendsTheAddress() throws Exception {
        // a session of its own: the confirmation reads the account list, which the test before may have loaded
        AccountTestSupport.newPhone();
        AccountTestSupport.signedInAccount("2468");
        AccountTestSupport.connect();
        AccountTestSupport.online();
        SetupAccountActivity setup = Robolectric.buildActivity(SetupAccountActivity.class, new Intent()).setup().get();

        ((EditText) setup.findViewById(R.id.set_login_account_email)).setText("me.new@example.com");
        setup.findViewById(R.id.set_login_account_confirm_btn).performClick();
        AccountTestSupport.settle();
        ConfirmEmailActivity confirm = Robolectric.buildActivity(ConfirmEmailActivity.class,
                AccountTestSupport.started(setup, ConfirmEmailActivity.class)).setup().get();

        confirm.findViewById(R.id.account_confirm_email_resend_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        AccountTestSupport.settle();
        assertFalse(loading.isShowing());
    }
}
