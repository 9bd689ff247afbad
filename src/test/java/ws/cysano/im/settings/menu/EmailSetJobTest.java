package ws.cysano.im.settings.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.others.EmailSetActivity;
import ws.cysano.im.ui.others.EmailSetConfirmActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;
import ws.cysano.privatecall.R;

/**
 * Settings menu, notification e-mail: from security settings the user enters an e-mail address
 * and confirms it; the profile update goes to the server (the native-core stand-in) and, once it
 * is accepted, the address is kept in the profile. A malformed address is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSetJobTest {
    private Context context;

    @Before
    public void signedIn() throws Exception {
        SettingsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
        context = RuntimeEnvironment.getApplication();
    }

    private EmailSetActivity openEmailScreen() throws Exception {
        SecuritySettingsActivity security = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        return SettingsTestSupport.follow(security, R.id.security_settings_emailset_relativelayout,
                EmailSetActivity.class);
    }

    @Test
    public void confirmedAddressIsKeptInTheProfile() throws Exception {
        SettingsTestSupport.online();
        EmailSetActivity email = openEmailScreen();
        ((EditText) email.findViewById(R.id.email_set_show_email)).setText("carol@example.com");
        EmailSetConfirmActivity confirm = SettingsTestSupport.follow(email, R.id.email_set_button,
                EmailSetConfirmActivity.class);

        SettingsTestSupport.tap(confirm, R.id.email_set_confirm_button_layout);
        for (int i = 0; i < 30 && !confirm.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals("carol@example.com", AppDataManager.peekInstance().getOrCreateUserSettings().email);
    }

    @Test
    public void malformedAddressIsRefused() throws Exception {
        EmailSetActivity email = openEmailScreen();
        ((EditText) email.findViewById(R.id.email_set_show_email)).setText("carol@example");

        SettingsTestSupport.tap(email, R.id.email_set_button);

        assertNull(shadowOf(email).getNextStartedActivity());
        assertEquals(context.getString(R.string.security_settings_email_set_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(email.isFinishing());
    }
}
