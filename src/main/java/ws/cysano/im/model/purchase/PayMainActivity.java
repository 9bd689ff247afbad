package ws.cysano.im.model.purchase;

import android.os.Bundle;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.purchase.billing.Base64Encoder;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * PayPal payment of one product (extras planId, price), for the user or, with receiver_user_id,
 * as a gift. After PayPal's checkout returns a proof of payment, the proof is stored as a pending
 * "paypal" purchase and sent to the server (NotifyPaypalPurchaseResult); the server's answer
 * comes back through the client callbacks, and PurchaseManager resends a pending one later.
 * Without a proof nothing is stored or sent and the screen reports the payment as failed.
 */
public class PayMainActivity extends BaseActivity {
    private static final String TAG = "PayMainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_pay_main);

        String planId = getIntent().getStringExtra("planId");
        String price = getIntent().getStringExtra("price");
        String receiverUserId = getIntent().getStringExtra("receiver_user_id");
        int tag = getIntent().getIntExtra("tag", 0);
        if (StringUtil.isEmpty(planId) || StringUtil.isEmpty(price)) {
            Logger.log(TAG, "no product or price");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        AppDataManager.getInstance().paypalInProcess = true;
        String proof = PaypalCheckout.checkout(planId, price, "USD");
        String payId = paymentIdOf(proof);
        if (StringUtil.isEmpty(payId)) {
            Logger.log(TAG, "paypal checkout returned no payment for " + planId);
            AppDataManager.getInstance().paypalInProcess = false;
            showFailedDialog();
            return;
        }

        String receipt = Base64Encoder.encodeBase64(proof.getBytes());
        PurchaseTableOperation.insertPaypalPurchase(payId, "", 96125487, receipt, planId, "",
                receiverUserId == null ? "" : receiverUserId, this);
        AppDataManager.getInstance().paypalPaymentId = payId;
        AppDataManager.getInstance().paypalProductId = planId;
        AppDataManager.getInstance().paypalPayInfo = receipt;
        AppDataManager.getInstance().commandTag = tag;
        Jucore.getInstance().getClientInstance().NotifyPaypalPurchaseResult(
                new ProductCatalog().getProductId(planId), tag, receipt, 2, 0, "");
        AppDataManager.getInstance().paypalInProcess = false;
        setResult(RESULT_OK);
        finish();
    }

    // PayPal's confirmation: {"response":{"id":"PAY-...","state":"approved"}, ...}
    private static String paymentIdOf(String proof) {
        if (StringUtil.isEmpty(proof)) {
            return null;
        }
        try {
            JSONObject response = new JSONObject(proof).getJSONObject("response");
            if (!"approved".equals(response.optString("state"))) {
                return null;
            }
            return response.optString("id");
        } catch (JSONException e) {
            Logger.log(TAG, "bad paypal confirmation: " + e.getMessage());
            return null;
        }
    }

    private void showFailedDialog() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.transaction_failed);
        messageDialog.setMessage(R.string.transaction_fail_content);
        messageDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        messageDialog.show();
    }
}
