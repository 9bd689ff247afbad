package ws.cysano.im.account;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Forgot-the-main-password job, its first screen: the bound e-mail and the super password are
 * checked before anything goes to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotMainPasswordJobTest {

    @Test
    public void badEmailAndShortSuperPasswordAreRefused() {
        KexinApp.isStartupDone = true;
        ForgotMainPasswordActivity activity = Robolectric.buildActivity(ForgotMainPasswordActivity.class,
                new Intent().putExtra("from", "SignInActivity")).setup().get();
        EditText email = (EditText) activity.findViewById(R.id.forgot_main_password_email);
        EditText superPassword = (EditText) activity.findViewById(R.id.forgot_main_password_super_password);

        email.setText("not an address");
        superPassword.setText("secret123");
        activity.findViewById(R.id.forget_main_password_next_tv).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.my_account_login_email_tip), ShadowToast.getTextOfLatestToast());

        // The next button ignores a second tap within 1.5 s.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(1600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        email.setText("user@example.com");
        superPassword.setText("1");
        activity.findViewById(R.id.forget_main_password_next_tv).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
