package ws.cysano.im.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.model.purchase.alipay.AlipayResult;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.purchase.BrainTreeCVVExplanationActivity;
import ws.cysano.im.ui.purchase.BrainTreePurchaseActivity;
import ws.cysano.privatecall.R;

/**
 * Pay by card or other ways: the card form explains the CVV, refuses a card number it cannot be,
 * sends a valid card to the server, which refuses it, and an Alipay result that is not signed by
 * Alipay does not count as paid.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPayJobTest {

    private Intent premiumByCard() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrainTreePurchaseActivity.class);
        intent.putExtra("planId", "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
        intent.putExtra("price", "9.99");
        intent.putExtra("from", AdvancedVersionActivity.ACTIVITY_TAG);
        return intent;
    }

    @Test
    public void cardFormExplainsCvvAndRefusesShortCardNumber() {
        BrainTreePurchaseActivity form = Robolectric.buildActivity(BrainTreePurchaseActivity.class, premiumByCard()).setup().get();

        form.findViewById(R.id.cvv_code_text).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(BrainTreeCVVExplanationActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(BrainTreeCVVExplanationActivity.class, next).setup();

        ((EditText) form.findViewById(R.id.card_num_edittext)).setText("4111 11");
        ((EditText) form.findViewById(R.id.expiration_date_edittext)).setText("12/40");
        ((EditText) form.findViewById(R.id.cvv_code_edittext)).setText("123");
        ((EditText) form.findViewById(R.id.full_name_edittext)).setText("Ann Lee");
        form.findViewById(R.id.btn_buy_package).performClick();

        TextView error = (TextView) form.findViewById(R.id.show_error_text);
        assertEquals(form.getString(R.string.private_card_show_error_text), error.getText().toString());
        assertFalse(PremiumFeatures.isPremiumPurchased());
    }

    /**
     * Signed in and online, a valid card on the form that the upgrade screen's card entry opens
     * (this build's pay dialog offers the app store alone, so no tap reaches it): the request goes
     * to the server sealed with its key, and the server's refusal shows.
     */
    @Test
    public void cardRequestReachesTheServerAndIsRefused() {
        AccountTestSupport.signedInAccount("2468");
        AccountTestSupport.connect();
        AccountTestSupport.online();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent upgradeByCard = new Intent(ctx, BrainTreePurchaseActivity.class)
                .putExtra("planId", "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")
                .putExtra("price", ctx.getString(R.string.advan_ver_price))
                .putExtra("from", AdvancedVersionActivity.ACTIVITY_TAG)
                .putExtra("receiver_user_id", "")
                .putExtra("tag", 16)
                .putExtra("orderAction", "");
        BrainTreePurchaseActivity form = Robolectric.buildActivity(BrainTreePurchaseActivity.class, upgradeByCard).setup().get();

        form.findViewById(R.id.country_show_text).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(CountryListActivity.class.getName(), pick.getComponent().getClassName());
        CountryListActivity countries = Robolectric.buildActivity(CountryListActivity.class, pick).setup().get();
        countries.findViewById(R.id.country_list_back_button).performClick();
        shadowOf(form).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());

        ((EditText) form.findViewById(R.id.card_num_edittext)).setText("4111 1111 1111 1111");
        ((EditText) form.findViewById(R.id.expiration_date_edittext)).setText("12/40");
        ((EditText) form.findViewById(R.id.cvv_code_edittext)).setText("123");
        ((EditText) form.findViewById(R.id.full_name_edittext)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.postal_code_edittext)).setText("10001");
        form.findViewById(R.id.btn_buy_package).performClick();
        AccountTestSupport.settle();

        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.private_credit_card_pay_fail_title),
                ((TextView) refusal.findViewById(R.id.kexin_dialog_title)).getText().toString());
        assertEquals(form.getString(R.string.private_credit_card_pay_fail_content)
                        + form.getString(R.string.private_credit_card_errorcode, 1),
                ((TextView) refusal.findViewById(R.id.kexin_dialog_message_text)).getText().toString());
        assertFalse(PremiumFeatures.isPremiumPurchased());
    }

    @Test
    public void unsignedAlipaySuccessIsNotVerified() {
        AlipayResult result = new AlipayResult("resultStatus={9000};memo={};result={partner=\"2088\"&out_trade_no=\"77\""
                + "&subject=\"premium\"&total_fee=\"9.99\"&success=\"true\"&sign_type=\"RSA\"&sign=\"bm90IHNpZ25lZA==\"}");
        result.parse();
        assertEquals("9000", result.statusCode);
        assertFalse(result.verified);
    }
}
