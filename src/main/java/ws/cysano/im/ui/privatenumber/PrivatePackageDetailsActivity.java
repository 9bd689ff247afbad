package ws.cysano.im.ui.privatenumber;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.model.billing2.PaymentMethodDialog;
import ws.cysano.im.model.purchase.PurchaseConstants;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.purchase.BrainTreePurchaseActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * One calling plan before it is bought for a number: extras "planId", "price", "title" (a string
 * resource), "tel_time", "sms_count" and "valid", plus those of the plan list ("code_bean",
 * "phone_number", "is_renew", "go_to", "multi_country_number_tag" for a number outside US and
 * Canada). The buy button goes to the chosen payment screen with all of them; a payment that
 * ends with RESULT_OK is handed back to the plan list, which then closes too.
 */
public class PrivatePackageDetailsActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_PAY = 1;

    private String planId;
    private String price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_package_details);

        planId = getIntent().getStringExtra("planId");
        price = getIntent().getStringExtra("price");

        int titleId = getIntent().getIntExtra("title", 0);
        TextView titleText = (TextView) findViewById(R.id.tv_package_title);
        if (titleId != 0) {
            titleText.setText(titleId);
        }
        ((TextView) findViewById(R.id.tv_package_price)).setText(textOf(price));
        ((TextView) findViewById(R.id.tv_package_min_text)).setText(textOf(getIntent().getStringExtra("tel_time")));
        ((TextView) findViewById(R.id.tv_package_text_text)).setText(textOf(getIntent().getStringExtra("sms_count")));
        ((TextView) findViewById(R.id.tv_package_expiration_text)).setText(textOf(getIntent().getStringExtra("valid")));

        TextView numberText = (TextView) findViewById(R.id.tv_package_number_text);
        String numberFormat = getIntent().getStringExtra("phone_number_format");
        CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
        if (!StringUtil.isEmpty(numberFormat)) {
            numberText.setText(numberFormat);
        } else if (codeBean != null && !StringUtil.isEmpty(codeBean.phoneNumber)) {
            numberText.setText(codeBean.formatNumberWithDashes());
        }

        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(this);
        Button buyButton = (Button) findViewById(R.id.btn_buy);
        buyButton.setOnClickListener(this);
    }

    private String textOf(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_buy:
                if (PrivateNumberUtils.showNetErrorDialog(this)) {
                    return;
                }
                if (StringUtil.isEmpty(planId) || StringUtil.isEmpty(price)) {
                    return;
                }
                PaymentMethodDialog.showPaymentMethodsWithAndroidPay(this, null, payMethodListener);
                break;
            default:
                break;
        }
    }

    /**
     * The private call app offers Android Pay alone, as item 0; otherwise 0 is the credit card,
     * 1 PayPal and 2 Android Pay.
     */
    private DialogInterface.OnClickListener payMethodListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (ws.cysano.im.util.AppPackageUtil.isPrivateCallApp(PrivatePackageDetailsActivity.this)) {
                pay(AndroidPayMainActivity.class);
                return;
            }
            switch (which) {
                case 0:
                    pay(BrainTreePurchaseActivity.class);
                    break;
                case 1:
                    pay(PrivatePackagePaypalActivity.class);
                    break;
                case 2:
                    pay(AndroidPayMainActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    private void pay(Class<?> paymentScreen) {
        Intent intent = new Intent(this, paymentScreen);
        intent.putExtras(getIntent());
        intent.putExtra("from", "PrivatePackageDetailsActivity");
        if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
            intent.putExtra("price", PurchaseConstants.TEST_PRICE);
        }
        CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
        if (codeBean != null) {
            intent.putExtra("orderAction", PrivateNumberUtils.buildPhoneJson(codeBean,
                    getIntent().getBooleanExtra("is_renew", false)));
        }
        intent.putExtra("receiver_user_id", "");
        // 5: the bought plan is used for the number, as on the renew screen
        intent.putExtra("tag", 5);
        startActivityForResult(intent, REQUEST_PAY);
        AnalyticsTracker.trackEvent("Private Number", "click_buy_btn_" + paymentScreen.getSimpleName(), planId, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PAY && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data != null ? data : new Intent());
            finish();
        }
    }
}
