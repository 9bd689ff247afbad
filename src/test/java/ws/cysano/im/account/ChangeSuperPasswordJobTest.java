package ws.cysano.im.account;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Changing the password of a new account (it is also its super password): from My account the
 * old and the new one are typed, the server takes the change, the account keeps its own key and
 * opens with the new password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ChangeSuperPasswordJobTest {

    @Test
    public void changedPasswordKeepsTheAccountsKey() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        AccountTestSupport.signUp("2468");
        byte[] accountKey = AppDataManager.peekInstance().aesKey;
        assertNotNull(accountKey);

        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent()).setup().get();
        // a tap within 700 ms of the sign-up's last one is ignored
        Thread.sleep(800);
        account.findViewById(R.id.my_account_modify_super_password_relativelayout).performClick();
        Intent open = Shadows.shadowOf(account).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), open.getComponent().getClassName());
        PasswordActivity change = Robolectric.buildActivity(PasswordActivity.class, open).setup().get();
        ((EditText) change.findViewById(R.id.password_old_edittext)).setText("2468");
        ((EditText) change.findViewById(R.id.password_new_edittext)).setText("1357");
        ((EditText) change.findViewById(R.id.password_confirm_edittext)).setText("1357");
        // the double-tap window of the last tap
        Thread.sleep(800);
        change.findViewById(R.id.password_continue_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        for (int i = 0; i < 50 && !change.isFinishing(); i++) {
            AccountTestSupport.settle();
        }
        assertTrue(change.isFinishing());
        assertArrayEquals(accountKey, AppDataManager.peekInstance().aesKey);
        assertNull(new CryptoIdentifier().resolveEntity("2468"));

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent()).setup().get();
        ((EditText) signIn.findViewById(R.id.lockout_password_editview)).setText("1357");
        // sign-in ignores a tap within 3 s of the last one
        Thread.sleep(3100);
        signIn.findViewById(R.id.lockout_ok_btn).performClick();
        Intent main = null;
        // the account's data loads on a background thread first
        for (int i = 0; i < 100 && main == null; i++) {
            AccountTestSupport.settle();
            Thread.sleep(50);
            main = Shadows.shadowOf(signIn).getNextStartedActivity();
        }
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
