package ws.cysano.im.account;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.login_registe.ForgotMainPasswordStep2Activity;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Forgot-the-main-password job to its end: the bound e-mail and super password are verified by
 * the server, the main key kept under the super password is opened, and the new main password of
 * step 2 opens the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotMainPasswordStep2JobTest {
    private static final String SUPER_PASSWORD = "abc12345";

    @Test
    public void verifiedSuperPasswordLetsANewMainPasswordSignIn() throws InterruptedException {
        int account = AccountTestSupport.signedInAccount("2468");
        IClientInstance client = AccountTestSupport.connect().getClientInstance();
        // The super password as its setup leaves it: on the server beside the linked e-mail, and
        // here the main key kept under it.
        long me = ShadowJucoreAdpApi.registerAccount("Me");
        ShadowJucoreAdpApi.linkEmail(me, "me@example.com", "app-pw");
        ShadowJucoreAdpApi.setSuperPasswordToken(me,
                client.MD5Digest(client.MD5Digest(client.MD5Digest(SUPER_PASSWORD))));
        SettingDao.saveSetting(PreferenceKeys.hasSuperPasswordKey, true, RuntimeEnvironment.getApplication());
        SuperPassword.protectMainPassword(SUPER_PASSWORD, client);

        ForgotMainPasswordActivity step1 = Robolectric.buildActivity(ForgotMainPasswordActivity.class,
                new Intent().putExtra("from", "SignInActivity")).setup().get();
        ((EditText) step1.findViewById(R.id.forgot_main_password_email)).setText("me@example.com");
        ((EditText) step1.findViewById(R.id.forgot_main_password_super_password)).setText(SUPER_PASSWORD);
        step1.findViewById(R.id.forget_main_password_next_tv).performClick();
        AccountTestSupport.settle();
        Intent next = Shadows.shadowOf(step1).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ForgotMainPasswordStep2Activity.class.getName(), next.getComponent().getClassName());

        ForgotMainPasswordStep2Activity step2 = Robolectric.buildActivity(ForgotMainPasswordStep2Activity.class, next)
                .setup().get();
        ((EditText) step2.findViewById(R.id.password_edittext)).setText("97531");
        ((EditText) step2.findViewById(R.id.password_confirm_edit)).setText("97531");
        // The continue button ignores a tap within 0.7 s of the last one.
        Thread.sleep(800);
        step2.findViewById(R.id.password_continue_tv).performClick();
        ProfileDetail opened = new CryptoIdentifier().resolveEntity("97531");
        assertNotNull(opened);
        assertEquals(account, opened.groupId);

        // Same account: back to the sign-in screen with the account open.
        for (int i = 0; i < 100 && !step2.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(step2).getResultCode());
    }
}
