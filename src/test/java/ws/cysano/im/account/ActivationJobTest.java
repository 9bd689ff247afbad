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
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.login_registe.ActivateActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.login_registe.SetupPasswordActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-up job, the activation code: the phone number is registered with the server, a wrong code
 * is refused, the code the server sent by SMS activates the device, and with no account stored yet
 * the password setup follows.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {

    @Test
    public void wrongCodeRefusedThenSmsCodeActivates() {
        AccountTestSupport.connect();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, new Intent()).setup().get();
        setup.submitNumber("5551234");
        AccountTestSupport.settle();
        Intent next = Shadows.shadowOf(setup).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivateActivity.class.getName(), next.getComponent().getClassName());
        int code = ShadowJucoreAdpApi.sentActivationCode();
        assertTrue(code > 0);

        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class, next).setup().get();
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
    }
}
