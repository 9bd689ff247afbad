package ws.cysano.im.calls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.privatenumber.PrivateRenewDetailActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Keeping a private number: its details show the days, minutes and texts left; renewing goes to
 * the renew screen for that number, whose purchase asks for a payment method and hands the
 * number's plan to the app store's payment screen, where it stays unpaid. A number whose plan
 * has ended shows as expired, and a number the user does not have closes the details.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepPrivateNumberJobTest {
    private static final String NUMBER = "12125550111";

    @Before
    public void freshSession() throws Exception {
        CallsTestSupport.freshSession();
    }

    private PrivatePhoneNumberDetailsActivity details(String number) {
        Intent intent = new Intent().putExtra("phone_number", number);
        return Robolectric.buildActivity(PrivatePhoneNumberDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void renewFromDetailsReachesPayment() {
        CallsTestSupport.addNumber(NUMBER, 10);
        PrivatePhoneNumberDetailsActivity details = details(NUMBER);
        assertFalse(details.isFinishing());
        assertEquals("Work", ((TextView) details.findViewById(R.id.tv_name)).getText().toString());
        String expire = ((TextView) details.findViewById(R.id.tv_expire_time)).getText().toString();
        assertTrue(expire, expire.equals(details.getString(R.string.private_text_expireTime, "9"))
                || expire.equals(details.getString(R.string.private_text_expireTime, "10")));
        // the plan's 100 minutes and 50 texts, none used
        assertEquals(details.getString(R.string.private_text_remain_mins, "100"),
                ((TextView) details.findViewById(R.id.tv_remain_mins)).getText().toString());
        assertEquals(details.getString(R.string.private_text_remain_texts, "50"),
                ((TextView) details.findViewById(R.id.tv_remain_texts)).getText().toString());

        details.findViewById(R.id.private_details_renew_layout).performClick();
        Intent renew = shadowOf(details).getNextStartedActivity();
        assertEquals(PrivateRenewDetailActivity.class.getName(), renew.getComponent().getClassName());
        assertEquals(NUMBER, renew.getStringExtra("phone_number"));
        CodeBean code = renew.getParcelableExtra("code_bean");
        assertEquals(NUMBER, code.phoneNumber);

        PrivateRenewDetailActivity renewScreen = Robolectric.buildActivity(PrivateRenewDetailActivity.class, renew)
                .setup().get();
        assertFalse(renewScreen.isFinishing());
        CallsTestSupport.pause();

        // offline the purchase only shows the network error
        AppDataManager.peekInstance().hasNetwork = false;
        renewScreen.findViewById(R.id.btn_renew).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppDataManager.peekInstance().hasNetwork = true;
        CallsTestSupport.pause();
        renewScreen.findViewById(R.id.btn_renew).performClick();
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(methods);
        // the private call app offers Android Pay, item 0
        shadowOf(methods).clickOnItem(0);
        Intent pay = shadowOf(renewScreen).getNextStartedActivityForResult().intent;
        assertEquals(AndroidPayMainActivity.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getBooleanExtra("is_renew", false));
        assertEquals(NUMBER, ((CodeBean) pay.getParcelableExtra("code_bean")).phoneNumber);
        // the number's own plan is renewed; the app store screen opens on it and nothing is bought
        assertEquals("CM_AND_IAP_NEW_CALLINGPLAN_06", pay.getStringExtra("planId"));
        AndroidPayMainActivity store = Robolectric.buildActivity(AndroidPayMainActivity.class, pay).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(store.isFinishing());
        assertNull(ws.cysano.im.database3.PurchaseTableOperation.findAndroidPayPurchase(store,
                "CM_AND_IAP_NEW_CALLINGPLAN_06", 13));
    }

    @Test
    public void endedPlanShowsExpiredAndUnknownNumberCloses() {
        CallsTestSupport.addNumber(NUMBER, -2);
        PrivatePhoneNumberDetailsActivity details = details(NUMBER);
        assertEquals(details.getString(R.string.private_text_expired),
                ((TextView) details.findViewById(R.id.tv_expire_time)).getText().toString());

        PrivatePhoneNumberDetailsActivity unknown = details("12125550999");
        assertTrue(unknown.isFinishing());
    }
}
