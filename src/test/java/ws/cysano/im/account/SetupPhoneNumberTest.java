package ws.cysano.im.account;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.SetupActivity;

import static org.junit.Assert.assertNull;

/**
 * The phone number step refuses an empty or malformed number without asking the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupPhoneNumberTest {

    @Test
    public void emptyAndMalformedNumbersGoNowhere() {
        KexinApp.isStartupDone = true;
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class, new Intent()).setup().get();
        activity.submitNumber("");
        activity.submitNumber("12a");
        activity.submitNumber("12");
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
