package ws.cysano.im.account;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.my_account.SetSuperPasswordActivity;
import ws.cysano.im.ui.my_account.SuperPasswordSecurityQuestionActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Super password job, its first step: the two entries must match before the security question
 * step opens with the new super password kept.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperPasswordJobTest {
    private static final String SUPER_PASSWORD = "abc12345";

    @Test
    public void mismatchRefusedThenSecurityQuestionOpens() throws InterruptedException {
        KexinApp.isStartupDone = true;
        SetSuperPasswordActivity activity = Robolectric.buildActivity(SetSuperPasswordActivity.class, new Intent()).setup().get();
        EditText password = (EditText) activity.findViewById(R.id.set_super_password_edittext);
        EditText confirm = (EditText) activity.findViewById(R.id.set_super_password_confirm_edit);

        password.setText(SUPER_PASSWORD);
        confirm.setText(SUPER_PASSWORD + "9");
        activity.findViewById(R.id.set_super_password_next_step).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        // A second tap within 0.7 s counts as a double tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(800);
        password.setText(SUPER_PASSWORD);
        confirm.setText(SUPER_PASSWORD);
        activity.findViewById(R.id.set_super_password_next_step).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SuperPasswordSecurityQuestionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SUPER_PASSWORD, AppDataManager.pendingSuperPassword);
    }
}
