package ws.cysano.im.account;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ws.cysano.im.cloud.CloudTestSupport;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.cloud.CloudFirstRestoreOperationActivity;
import ws.cysano.im.ui.my_account.FirstLoginActivity;
import ws.cysano.im.ui.my_account.SetAccountPasswordActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Signing in on a new phone to an account made on another by sign-up and an e-mail link: from
 * the welcome screen's "log in", the e-mail and app password; a wrong password is warned about,
 * the right one activates this device for the account and the server verifies it. The cloud key
 * the e-mail link left starts the first restore, which with no backup made goes on to keep the
 * password on this phone, and the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen; below 320 x 480 pixels the welcome screen first warns about the display.
@Config(qualifiers = "w360dp-h640dp")
public class FirstLoginJobTest {

    @Test
    public void wrongPasswordWarnedThenRightOneOpensMain() throws Exception {
        // A device with its storage mounted and free space; without it the welcome screen closes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        // The other phone leaves the server the e-mail, the super password token, the secure
        // cookie and the cloud key, and no app password.
        AccountTestSupport.signUp("57913");
        AccountTestSupport.linkEmail("lia@example.com");
        AccountTestSupport.newPhone();
        CloudTestSupport.startCoreService();

        FirstLoginActivity login = AccountTestSupport.firstLogin("lia@example.com");
        AccountTestSupport.firstLoginPassword(login, "1357");
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.my_account_first_login_fail),
                ((TextView) warning.findViewById(R.id.kexin_dialog_title)).getText().toString());
        warning.findViewById(R.id.kexin_dialog_single_positive_button).performClick();

        AccountTestSupport.firstLoginPassword(login, "57913");
        ActivityController<CloudFirstRestoreOperationActivity> restore = Robolectric.buildActivity(
                CloudFirstRestoreOperationActivity.class,
                AccountTestSupport.awaitStarted(login, CloudFirstRestoreOperationActivity.class)).setup();
        // With no backup made the download fails, and the screen goes on to keep the password here.
        Intent keep = AccountTestSupport.awaitStarted(restore.get(), SetAccountPasswordActivity.class);
        restore.pause().stop();
        SetAccountPasswordActivity setPassword = Robolectric.buildActivity(SetAccountPasswordActivity.class, keep)
                .setup().get();
        Thread.sleep(800);
        setPassword.findViewById(R.id.set_account_password_continue_btn).performClick();
        // The account's data loads on a background thread before the main screen opens.
        AccountTestSupport.awaitStarted(setPassword, MainActivity.class);
        assertNotNull(new CryptoIdentifier().resolveEntity("57913"));
    }
}
