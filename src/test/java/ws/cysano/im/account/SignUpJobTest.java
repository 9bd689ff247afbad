package ws.cysano.im.account;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.ui.login_registe.SetupPasswordActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Sign-up job, first step: on the welcome screen "sign up" connects to the server (the native
 * core stand-in) and, once connected, opens the password setup.
 */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen; below 320 x 480 pixels the welcome screen first warns about the display.
@Config(qualifiers = "w360dp-h640dp")
public class SignUpJobTest {

    @Test
    public void signUpConnectsThenOpensPasswordSetup() {
        // A device with its storage mounted and free space; without it the welcome screen closes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        welcome.findViewById(R.id.activation_signup_btn).performClick();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = Shadows.shadowOf(welcome).getNextStartedActivity();
            if (next != null && !SetupPasswordActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = null;
            }
        }
        assertNotNull(next);
        assertEquals(SetupPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("WelcomeActivity", next.getStringExtra("activity"));
    }
}
