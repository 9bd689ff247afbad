package ws.cysano.im.settings.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.im.ui.others.SafeBoxSettingActivity;
import ws.cysano.im.ui.others.SetPasswordsActivity;
import ws.cysano.im.ui.others.VaultMenuActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.privatecall.R;

/**
 * Settings menu, passwords: from the vault's settings the user opens the passwords screen and
 * changes the main password; the new password opens the account and the old one no longer does.
 * From the vault's menu, a decoy password (premium) is stored as a second account beside the
 * main one.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobTest {

    @Before
    public void signedIn() throws Exception {
        SettingsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
    }

    private PasswordActivity openPasswordScreen() throws Exception {
        SafeBoxSettingActivity settings = Robolectric.buildActivity(SafeBoxSettingActivity.class, new Intent())
                .setup().get();
        SetPasswordsActivity passwords = SettingsTestSupport.follow(settings,
                R.id.setting_setpassword_relativelayout, SetPasswordsActivity.class);
        return SettingsTestSupport.follow(passwords,
                R.id.set_passwords_mainpassword_relativelayout, PasswordActivity.class);
    }

    private static void fill(PasswordActivity screen, String old, String neu, String confirm) throws Exception {
        ((EditText) screen.findViewById(R.id.password_old_edittext)).setText(old);
        ((EditText) screen.findViewById(R.id.password_new_edittext)).setText(neu);
        ((EditText) screen.findViewById(R.id.password_confirm_edittext)).setText(confirm);
        SettingsTestSupport.tap(screen, R.id.password_continue_btn);
    }

    @Test
    public void newMainPasswordIsSaved() throws Exception {
        PasswordActivity screen = openPasswordScreen();

        fill(screen, "1357", "abcd2468", "abcd2468");
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.kexin_dialog_positive_button).performClick();

        assertTrue(screen.isFinishing());
        assertNotNull(new CryptoIdentifier().resolveString("abcd2468"));
        assertNull(new CryptoIdentifier().resolveString("1357"));
    }

    @Test
    public void wrongOldPasswordOrMismatchChangesNothing() throws Exception {
        PasswordActivity screen = openPasswordScreen();

        fill(screen, "9999", "abcd2468", "abcd2468");
        assertEquals("", ((EditText) screen.findViewById(R.id.password_new_edittext)).getText().toString());
        fill(screen, "1357", "abcd2468", "abcd2469");
        fill(screen, "1357", "ab_2468", "ab_2468");

        assertTrue(!screen.isFinishing());
        assertNotNull(new CryptoIdentifier().resolveString("1357"));
        assertNull(new CryptoIdentifier().resolveString("abcd2468"));
    }

    private NewPasswordActivity openDecoyScreen() throws Exception {
        VaultMenuActivity menu = Robolectric.buildActivity(VaultMenuActivity.class, new Intent()).setup().get();
        SetPasswordsActivity passwords = SettingsTestSupport.follow(menu,
                R.id.setting_setpassword_relativelayout, SetPasswordsActivity.class);
        SettingsTestSupport.tap(passwords, R.id.set_passwords_decoypassword_relativelayout);
        // the first time, a note on decoy passwords comes first
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        Intent intent = shadowOf(passwords).getNextStartedActivity();
        assertEquals(NewPasswordActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewPasswordActivity.class, intent).setup().get();
    }

    @Test
    public void decoyPasswordIsSavedAsASecondAccount() throws Exception {
        PremiumFeatures.setFeaturePurchased(true, RuntimeEnvironment.getApplication(), "premiunFeatursPurchase");
        NewPasswordActivity decoy = openDecoyScreen();

        ((EditText) decoy.findViewById(R.id.password_edittext)).setText("wxyz9753");
        ((EditText) decoy.findViewById(R.id.password_confirm_edit)).setText("wxyz9753");
        SettingsTestSupport.tap(decoy, R.id.password_continue_btn);

        String decoyName = new CryptoIdentifier().resolveString("wxyz9753");
        assertNotNull(decoyName);
        assertTrue(!decoyName.equals(new CryptoIdentifier().resolveString("1357")));
    }

    @Test
    public void decoyPasswordNeedsPremium() throws Exception {
        NewPasswordActivity decoy = openDecoyScreen();

        assertTrue(decoy.isFinishing());
        assertNotNull(shadowOf(decoy).getNextStartedActivity());
    }
}
