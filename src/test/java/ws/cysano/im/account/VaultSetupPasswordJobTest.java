package ws.cysano.im.account;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Sign-up job, the vault build's password step (opened after activation there): the two entries
 * must match; once confirmed the account is stored under that password and the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultSetupPasswordJobTest {

    @Test
    public void mismatchRefusedThenAccountStored() throws InterruptedException {
        KexinApp.isStartupDone = true;
        VaultSetupPasswordActivity activity = Robolectric.buildActivity(VaultSetupPasswordActivity.class,
                new Intent().putExtra("activity", "ActivateActivity")).setup().get();
        EditText password = (EditText) activity.findViewById(R.id.password_edittext);
        EditText confirm = (EditText) activity.findViewById(R.id.password_confirm_edit);

        password.setText("2468");
        confirm.setText("2469");
        activity.findViewById(R.id.password_continue_btn).performClick();
        Dialog mismatch = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.password_acitivity_password_match_not),
                ((TextView) mismatch.findViewById(R.id.kexin_dialog_message_text)).getText().toString());
        assertNull(new CryptoIdentifier().resolveEntity("2468"));

        // The button ignores presses within 2 s of the last one.
        Thread.sleep(2100);
        confirm.setText("2468");
        activity.findViewById(R.id.password_continue_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        ProfileDetail account = new CryptoIdentifier().resolveEntity("2468");
        assertNotNull(account);
        assertEquals(account.groupId, AppDataManager.peekInstance().getCurrentUserId());

        // The account's data loads on a background thread before the main screen opens.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
