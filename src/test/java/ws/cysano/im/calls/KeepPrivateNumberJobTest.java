package ws.cysano.im.calls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.billing.IabHelper;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.privatenumber.PrivateRenewDetailActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Keeping a private number: its details show the days, minutes and texts left; renewing goes to
 * the renew screen for that number, whose purchase shows the network error while the device is
 * offline; online it asks for a payment method and hands the number's plan to the app store's
 * payment screen, which orders it and shows the store's refusal; nothing is bought. A number
 * whose plan has ended shows as expired, and a number the user does not have closes the details.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepPrivateNumberJobTest {
    private static final String NUMBER = "12125550111";

    private PrivatePhoneNumberDetailsActivity details(String number) {
        Intent intent = new Intent().putExtra("phone_number", number);
        return Robolectric.buildActivity(PrivatePhoneNumberDetailsActivity.class, intent).setup().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void renewFromDetailsEndsInStoreRefusal() throws Exception {
        // a new account made from the app's start, on a device with its storage ready and online
        CallsTestSupport.newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        AccountTestSupport.signUp("2468");
        ws.cysano.im.account.AccountTestSupport.network(true);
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
        PrivateRenewDetailActivity renewScreen = Robolectric.buildActivity(PrivateRenewDetailActivity.class, renew)
                .setup().get();
        assertFalse(renewScreen.isFinishing());

        // offline the purchase only shows the network error
        ws.cysano.im.account.AccountTestSupport.network(false);
        CallsTestSupport.pause();
        renewScreen.findViewById(R.id.btn_renew).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(renewScreen.getString(R.string.net_error2), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.kexin_dialog_message_text)).getText().toString());

        ws.cysano.im.account.AccountTestSupport.network(true);
        CallsTestSupport.pause();
        renewScreen.findViewById(R.id.btn_renew).performClick();
        // the private call app offers the app store alone
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(methods).clickOnItem(0);
        Intent pay = shadowOf(renewScreen).getNextStartedActivityForResult().intent;
        assertEquals(AndroidPayMainActivity.class.getName(), pay.getComponent().getClassName());
        // the number's own plan is renewed: the order is made, the app store refuses the purchase
        assertEquals("CM_AND_IAP_NEW_CALLINGPLAN_06", pay.getStringExtra("planId"));
        AndroidPayMainActivity store = Robolectric.buildActivity(AndroidPayMainActivity.class, pay).setup().get();
        AccountTestSupport.settle();
        Dialog refusal = ShadowDialog.getLatestDialog();
        String message = ((TextView) refusal.findViewById(R.id.kexin_dialog_message_text)).getText().toString();
        assertTrue(message, message.contains(IabHelper.getResponseDesc(IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE)));
        refusal.findViewById(R.id.kexin_dialog_positive_button).performClick();
        assertTrue(store.isFinishing());
        // nothing is recorded as bought
        assertNull(PurchaseTableOperation.findAndroidPayPurchase(store, "CM_AND_IAP_NEW_CALLINGPLAN_06", 96125487));
    }

    @Test
    public void endedPlanShowsExpiredAndUnknownNumberCloses() throws Exception {
        CallsTestSupport.freshSession();
        CallsTestSupport.addNumber(NUMBER, -2);
        PrivatePhoneNumberDetailsActivity details = details(NUMBER);
        assertEquals(details.getString(R.string.private_text_expired),
                ((TextView) details.findViewById(R.id.tv_expire_time)).getText().toString());

        PrivatePhoneNumberDetailsActivity unknown = details("12125550999");
        assertTrue(unknown.isFinishing());
    }
}
