package ws.cysano.im.account;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.ActivateActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Linking a phone number to the account, from My account: the number is sent to the server, a
 * wrong code is refused, the code the server sent by SMS links it, and My account shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkPhoneJobTest {

    @Test
    public void smsCodeLinksNumberShownInMyAccount() throws InterruptedException {
        AccountTestSupport.signedInAccount("2468");
        AccountTestSupport.connect();
        AccountTestSupport.online();
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent()).setup().get();
        account.findViewById(R.id.my_profile_edit_mobile_layout).performClick();
        Intent setupIntent = AccountTestSupport.started(account, SetupActivity.class);

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, setupIntent).setup().get();
        ((EditText) setup.findViewById(R.id.setup_phone_edittext)).setText("5551234");
        // Taps within 0.7 s of the last one are ignored.
        Thread.sleep(800);
        setup.findViewById(R.id.setup_continue_btn).performClick();
        AccountTestSupport.settle();
        Intent next = AccountTestSupport.started(setup, ActivateActivity.class);
        int code = ShadowJucoreAdpApi.sentActivationCode();
        assertTrue(code > 0);

        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class, next).setup().get();
        EditText codeEdit = (EditText) activate.findViewById(R.id.activate_code_editview);
        // The code screen ignores a tap within 1 s of the last one.
        Thread.sleep(1100);
        codeEdit.setText(String.valueOf(code + 1));
        activate.findViewById(R.id.activate_continue_btn).performClick();
        AccountTestSupport.settle();
        Dialog wrong = ShadowDialog.getLatestDialog();
        assertEquals(activate.getString(R.string.activate_wrong_code_tip),
                ((TextView) wrong.findViewById(R.id.kexin_dialog_title)).getText().toString());
        wrong.dismiss();

        Thread.sleep(1100);
        codeEdit.setText(String.valueOf(code));
        activate.findViewById(R.id.activate_continue_btn).performClick();
        AccountTestSupport.settle();
        Intent main = AccountTestSupport.started(activate, MainActivity.class);

        // The main screen goes on to My account, which shows the linked number.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent mine = AccountTestSupport.started(mainActivity, MyAccountActivity.class);
        MyAccountActivity shown = Robolectric.buildActivity(MyAccountActivity.class, mine).setup().get();
        assertEquals("5551234", ((TextView) shown.findViewById(R.id.my_profile_edit_link_text)).getText().toString());
    }
}
