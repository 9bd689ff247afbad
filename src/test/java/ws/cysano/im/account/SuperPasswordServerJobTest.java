package ws.cysano.im.account;

import android.app.Activity;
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

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.security.ChangeSuperPassword;
import ws.cysano.im.model.security.SuperPasswordSetup;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Super password job on the server: resetting a forgotten one starts from the bound e-mail, and
 * changing it needs the old one.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperPasswordServerJobTest {
    private static final String SUPER_PASSWORD = "abc12345";

    /**
     * Resetting a forgotten super password starts from the bound e-mail: another address is
     * refused here, and without a bound address here the server's check refuses an address of
     * another account.
     */
    @Test
    public void resetRefusesAnotherAccountsEmail() throws InterruptedException {
        AccountTestSupport.signedInAccount("2468");
        AccountTestSupport.connect();
        AccountTestSupport.online();
        long carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.linkEmail(carol, "carol@example.com", "carol-pw");
        SettingDao.saveSetting(PreferenceKeys.bindedEmailKey, "me@example.com", RuntimeEnvironment.getApplication());
        ReSetSuperPasswordFirstActivity reset = Robolectric.buildActivity(ReSetSuperPasswordFirstActivity.class,
                new Intent()).setup().get();
        EditText email = (EditText) reset.findViewById(R.id.reset_super_password_email_first_step_edittext);
        String notYours = reset.getString(R.string.Key_5251_not_your_email);

        email.setText("carol@example.com");
        reset.findViewById(R.id.reset_super_password_first_step_next_step).performClick();
        assertEquals(notYours, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_message_text))
                .getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        SettingDao.saveSetting(PreferenceKeys.bindedEmailKey, "", RuntimeEnvironment.getApplication());
        Thread.sleep(800);
        reset.findViewById(R.id.reset_super_password_first_step_next_step).performClick();
        AccountTestSupport.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(notYours, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_message_text))
                .getText().toString());
        assertNull(Shadows.shadowOf(reset).getNextStartedActivity());
    }

    /** Changing the super password needs the old one; once changed, the old one no longer counts. */
    @Test
    public void changeNeedsTheOldSuperPassword() {
        AccountTestSupport.signedInAccount("2468");
        IClientInstance client = AccountTestSupport.connect().getClientInstance();
        AccountTestSupport.online();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The super password as its setup leaves it, here and on the server.
        SuperPasswordSetup.setupSuperPassword(client, Jucore.getInstance(), SUPER_PASSWORD, activity);
        AccountTestSupport.settle();

        new ChangeSuperPassword().changeSuperPassword("new12345", "wrong999", activity, client);
        AccountTestSupport.settle();
        assertRefused(lastModifyResult());
        new ChangeSuperPassword().changeSuperPassword("new12345", SUPER_PASSWORD, activity, client);
        AccountTestSupport.settle();
        assertEquals(0, lastModifyResult());
        new ChangeSuperPassword().changeSuperPassword("other123", SUPER_PASSWORD, activity, client);
        AccountTestSupport.settle();
        assertRefused(lastModifyResult());
    }

    private static void assertRefused(int result) {
        assertTrue(result != 0 && result != -1);
    }

    private static int lastModifyResult() {
        int result = -1;
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE".equals(sent.getAction())) {
                result = sent.getIntExtra("errCode", -1);
            }
        }
        return result;
    }
}
