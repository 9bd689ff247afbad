package ws.cysano.im.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.model.purchase.alipay.AlipayResult;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.purchase.BrainTreeCVVExplanationActivity;
import ws.cysano.im.ui.purchase.BrainTreePurchaseActivity;
import ws.cysano.privatecall.R;

/**
 * Pay by card or other ways: the card form explains the CVV, refuses a card number it cannot be,
 * and an Alipay result that is not signed by Alipay does not count as paid.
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

    @Test
    public void unsignedAlipaySuccessIsNotVerified() {
        AlipayResult result = new AlipayResult("resultStatus={9000};memo={};result={partner=\"2088\"&out_trade_no=\"77\""
                + "&subject=\"premium\"&total_fee=\"9.99\"&success=\"true\"&sign_type=\"RSA\"&sign=\"bm90IHNpZ25lZA==\"}");
        result.parse();
        assertEquals("9000", result.statusCode);
        assertFalse(result.verified);
    }
}
