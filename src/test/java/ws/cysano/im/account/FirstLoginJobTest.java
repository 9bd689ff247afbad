package ws.cysano.im.account;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.my_account.FirstLoginActivity;
import ws.cysano.im.ui.my_account.FirstLoginAlertActivity;
import ws.cysano.im.ui.my_account.SetAccountPasswordActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Signing in on a new phone to an account made on another: from the welcome screen's "log in",
 * the e-mail and app password of the account; a wrong password is warned about, the right one
 * activates this device for the account, the server verifies the account, and once the password
 * is kept on this phone the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen; below 320 x 480 pixels the welcome screen first warns about the display.
@Config(qualifiers = "w360dp-h640dp")
public class FirstLoginJobTest {

    @Test
    public void wrongPasswordWarnedThenRightOneOpensMain() throws InterruptedException {
        // A device with its storage mounted and free space; without it the welcome screen closes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        // The account made on the other phone as sign-up leaves it: its e-mail, and its app password
        // set as the super password, which the server keeps hashed beside the secure cookie that
        // phone made; the app password is checked in the double MD5 form this app sends.
        long me = ShadowJucoreAdpApi.registerAccount("Me");
        IClientInstance client = Jucore.getInstance().getClientInstance();
        String doubleMd5 = client.MD5Digest(client.MD5Digest("2468"));
        ShadowJucoreAdpApi.linkEmail(me, "me@example.com", doubleMd5);
        ShadowJucoreAdpApi.setSuperPassword(me, client.MD5Digest(doubleMd5), "version2.100.sealed.algver1.salt.key");

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup().get();
        AccountTestSupport.settle();
        welcome.findViewById(R.id.login_2_textview).performClick();
        FirstLoginAlertActivity alert = Robolectric.buildActivity(FirstLoginAlertActivity.class,
                AccountTestSupport.started(welcome, FirstLoginAlertActivity.class)).setup().get();
        // Each tap within 0.7 s of the last one is ignored.
        Thread.sleep(800);
        alert.findViewById(R.id.first_login_alert_btn).performClick();
        FirstLoginActivity login = Robolectric.buildActivity(FirstLoginActivity.class,
                AccountTestSupport.started(alert, FirstLoginActivity.class)).setup().get();

        ((EditText) login.findViewById(R.id.first_login_email_input)).setText("me@example.com");
        EditText password = (EditText) login.findViewById(R.id.first_login_pin_input);
        password.setText("1357");
        Thread.sleep(800);
        login.findViewById(R.id.btn_fist_login_next_step).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        AccountTestSupport.settle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.my_account_first_login_fail),
                ((TextView) warning.findViewById(R.id.kexin_dialog_title)).getText().toString());
        warning.findViewById(R.id.kexin_dialog_single_positive_button).performClick();

        password.setText("2468");
        Thread.sleep(800);
        login.findViewById(R.id.btn_fist_login_next_step).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        AccountTestSupport.settle();
        SetAccountPasswordActivity setPassword = Robolectric.buildActivity(SetAccountPasswordActivity.class,
                AccountTestSupport.started(login, SetAccountPasswordActivity.class)).setup().get();
        Thread.sleep(800);
        setPassword.findViewById(R.id.set_account_password_continue_btn).performClick();
        // The account's data loads on a background thread before the main screen opens.
        // Signed in, the server's bound e-mail is confirmed on a screen of its own on the way.
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            AccountTestSupport.settle();
            Thread.sleep(20);
            main = Shadows.shadowOf(setPassword).getNextStartedActivity();
            if (main != null && !MainActivity.class.getName().equals(main.getComponent().getClassName())) {
                main = null;
            }
        }
        assertNotNull(main);
        assertNotNull(new CryptoIdentifier().resolveEntity("2468"));
    }
}
