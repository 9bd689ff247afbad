package ws.cysano.im.account;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.ActivateActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.login_registe.SetupPasswordActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-up job by phone number: the number is registered with the server, a wrong code is refused,
 * the code the server sent by SMS activates the device, and with no account stored yet the
 * password setup follows; once the name and password are confirmed the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {

    @Test
    public void wrongCodeRefusedThenSmsCodeActivatesThenPasswordOpensMain() throws InterruptedException {
        AccountTestSupport.connect();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, new Intent()).setup().get();
        ((EditText) setup.findViewById(R.id.setup_phone_edittext)).setText("5551234");
        setup.findViewById(R.id.setup_continue_btn).performClick();
        AccountTestSupport.settle();
        Intent next = Shadows.shadowOf(setup).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivateActivity.class.getName(), next.getComponent().getClassName());
        int code = ShadowJucoreAdpApi.sentActivationCode();
        assertTrue(code > 0);

        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class, next).setup().get();
        // Each of these screens ignores a tap within 1 s (here) or 2 s (password) of the last one.
        Thread.sleep(1100);
        ((EditText) activate.findViewById(R.id.activate_code_editview)).setText(String.valueOf(code + 1));
        activate.findViewById(R.id.activate_continue_btn).performClick();
        AccountTestSupport.settle();
        Dialog wrong = ShadowDialog.getLatestDialog();
        assertEquals(activate.getString(R.string.activate_wrong_code_tip),
                ((TextView) wrong.findViewById(R.id.kexin_dialog_title)).getText().toString());

        // The SMS watcher hands the code on as a broadcast, which the screen submits itself.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BroadcastActions.ACTION_ACTIVE_CODE).putExtra("code", String.valueOf(code)));
        AccountTestSupport.settle();
        assertEquals(ShadowJucoreAdpApi.selfUserId(), AppDataManager.peekInstance().getUserProfile().userId);
        assertEquals(ShadowJucoreAdpApi.publicIdOf(ShadowJucoreAdpApi.selfUserId()),
                AppDataManager.peekInstance().getUserProfile().kexinId);

        // No account on the device yet: a note on restoring, then the password setup.
        Dialog restore = ShadowDialog.getLatestDialog();
        assertEquals(activate.getString(R.string.Key_6569_phone_restore),
                ((TextView) restore.findViewById(R.id.kexin_dialog_title)).getText().toString());
        restore.findViewById(R.id.kexin_dialog_single_positive_button).performClick();
        Intent password = Shadows.shadowOf(activate).getNextStartedActivity();
        assertEquals(SetupPasswordActivity.class.getName(), password.getComponent().getClassName());
        assertEquals("ActivateActivity", password.getStringExtra("activity"));

        // The name and app password, confirmed: the account is stored and the main screen opens.
        SetupPasswordActivity setupPassword = Robolectric.buildActivity(SetupPasswordActivity.class, password).setup().get();
        ((EditText) setupPassword.findViewById(R.id.password_name_edittext)).setText("Me");
        ((EditText) setupPassword.findViewById(R.id.password_edittext)).setText("2468");
        ((EditText) setupPassword.findViewById(R.id.password_confirm_edit)).setText("2468");
        Thread.sleep(2100);
        setupPassword.findViewById(R.id.password_recover_account_done_textview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            AccountTestSupport.settle();
            Thread.sleep(20);
            main = Shadows.shadowOf(setupPassword).getNextStartedActivity();
        }
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(new CryptoIdentifier().resolveEntity("2468"));
    }
}
