package ws.cysano.im.settings.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.my_account.DestroyAccountActivity;
import ws.cysano.im.ui.others.help.GdprPrivacyPolicyActivity;
import ws.cysano.privatecall.R;

/**
 * Privacy policy (GDPR): turning off the collection of information means leaving; after the
 * warnings the user's own password leads on to deleting the account, a wrong one does not.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyJobTest {

    @Before
    public void signedIn() throws Exception {
        SettingsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
    }

    private GdprPrivacyPolicyActivity passwordAsked(String password) throws Exception {
        GdprPrivacyPolicyActivity policy = Robolectric.buildActivity(GdprPrivacyPolicyActivity.class).setup().get();
        SettingsTestSupport.tap(policy, R.id.gdpr_pp_collect_info_checkbox);
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.kexin_dialog_edittext)).setText(password);
        ask.findViewById(R.id.kexin_dialog_positive_button).performClick();
        return policy;
    }

    @Test
    public void ownPasswordLeadsToDeletingTheAccount() throws Exception {
        GdprPrivacyPolicyActivity policy = passwordAsked("1357");

        Intent next = shadowOf(policy).getNextStartedActivity();
        assertEquals(DestroyAccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordGoesNoFurther() throws Exception {
        GdprPrivacyPolicyActivity policy = passwordAsked("2468");

        assertNull(shadowOf(policy).getNextStartedActivity());
        assertEquals(policy.getString(R.string.Key_5174_login_password_box_warning),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_message_text))
                        .getText().toString());
    }
}
