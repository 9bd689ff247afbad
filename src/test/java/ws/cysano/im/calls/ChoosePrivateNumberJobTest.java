package ws.cysano.im.calls;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.privatenumber.PrivateConfirmPhoneNumberActivity;
import ws.cysano.im.ui.privatenumber.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.privatenumber.PrivateSelectPhoneNumberActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing a private number: the number screen lists the numbers the server offers; the number
 * tapped is checked with the server and its confirmation opens; back from it, Continue goes on
 * with the same number.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoosePrivateNumberJobTest {

    @Test
    public void offeredNumberIsCheckedThenConfirmed() throws Exception {
        CallsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
        SettingsTestSupport.online();
        PrivateGetAPhoneNumberActivity hub = Robolectric.buildActivity(PrivateGetAPhoneNumberActivity.class,
                new Intent()).setup().get();
        hub.findViewById(R.id.btn_apply).performClick();
        PrivateSelectPhoneNumberActivity select = Robolectric.buildActivity(PrivateSelectPhoneNumberActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        final ListView numbers = (ListView) select.findViewById(R.id.lv_phone);
        CallsTestSupport.waitFor(new Runnable() {
            public void run() {
                assertTrue(numbers.getAdapter().getCount() > 1);
            }
        });

        shadowOf(numbers).populateItems();
        CodeBean chosen = (CodeBean) numbers.getAdapter().getItem(0);
        SettingsTestSupport.pause();
        shadowOf(numbers).performItemClick(0);
        ShadowActivity.IntentForResult confirm = confirmationOf(select);
        assertEquals(chosen.phoneNumber, ((CodeBean) confirm.intent.getParcelableExtra("code_bean")).phoneNumber);

        // back from the confirmation, Continue checks the same number again
        shadowOf(select).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        SettingsTestSupport.pause();
        select.findViewById(R.id.btn_continue).performClick();
        confirm = confirmationOf(select);
        assertEquals(chosen.phoneNumber, ((CodeBean) confirm.intent.getParcelableExtra("code_bean")).phoneNumber);
    }

    /** The confirmation the number screen opens once the server has checked the number. */
    private static ShadowActivity.IntentForResult confirmationOf(final PrivateSelectPhoneNumberActivity select)
            throws InterruptedException {
        CallsTestSupport.waitFor(new Runnable() {
            public void run() {
                assertNotNull(shadowOf(select).peekNextStartedActivityForResult());
            }
        });
        ShadowActivity.IntentForResult confirm = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(PrivateConfirmPhoneNumberActivity.class.getName(), confirm.intent.getComponent().getClassName());
        return confirm;
    }
}
