package ws.cysano.im.ui.others.advancedversion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.billing2.PaymentMethodDialog;
import ws.cysano.im.model.chat.IntPair;
import ws.cysano.im.model.purchase.PayMainActivity;
import ws.cysano.im.model.purchase.PurchaseConstants;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.purchase.BrainTreePurchaseActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * "Upgrade to Premium" screen: shows whether the premium features are purchased or pending,
 * opens their settings pages, and starts the payment of the premium product in the pay method
 * the user picks (app store, credit card or PayPal).
 */
public class AdvancedVersionActivity extends BaseActivity implements View.OnClickListener {
    public static final String ACTIVITY_TAG = "AdvancedVersionActivity";
    private static final String PREMIUM_PRODUCT = "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT";

    private Button buyButton;
    private TextView pendingText;
    private TextView titleView;
    private boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vault_advanced_version_layout);
        initViews();
        refreshPremiumState();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ws.cysano.im.model.constant.WAIT_PREMIUM");
        registerReceiver(statusReceiver, filter);
        ((KexinApp) getApplication()).setHandler(messageHandler);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.mid_text_view);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.vault_layout).setOnClickListener(this);
        findViewById(R.id.psw_layout).setOnClickListener(this);
        findViewById(R.id.locksrcn_layout).setOnClickListener(this);
        findViewById(R.id.hide_layout).setOnClickListener(this);
        buyButton = (Button) findViewById(R.id.buy_button);
        buyButton.setOnClickListener(this);
        pendingText = (TextView) findViewById(R.id.transaction_pending);
        if (AppPackageUtil.isFeatureDisabled(this)) {
            findViewById(R.id.hide_layout).setVisibility(View.GONE);
            findViewById(R.id.line_4).setVisibility(View.GONE);
        }
    }

    /**
     * Purchased: no buy button. A payment still waiting for the server (7 or 96125487): no buy
     * button, the title says pending. Otherwise the buy button shows.
     */
    private void refreshPremiumState() {
        pendingText.setVisibility(View.GONE);
        if (PremiumFeatures.isPremiumPurchased()) {
            buyButton.setVisibility(View.GONE);
            titleView.setText(R.string.advan_ver_tip1);
            titleView.setTextColor(getResources().getColor(R.color.micro_black));
            return;
        }
        IntPair settingInfo = PremiumFeatures.getSettingInfo(PREMIUM_PRODUCT);
        if (settingInfo.first == 0x7 || settingInfo.first == 96125487) {
            buyButton.setVisibility(View.GONE);
            titleView.setText(R.string.transaction_pending);
            titleView.setTextColor(Color.RED);
        } else {
            buyButton.setVisibility(View.VISIBLE);
            titleView.setText(R.string.advan_ver_tip3);
            titleView.setTextColor(getResources().getColor(R.color.micro_black));
        }
    }

    @Override
    public void onClick(View v) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.buy_button:
                if (AppDataManager.peekInstance().connected) {
                    showPayMethodDialog();
                } else {
                    Logger.info(ACTIVITY_TAG, "pay btn clicked, server not on line");
                    MessageDialog netErrorDialog = new MessageDialog(this);
                    netErrorDialog.setTitle(R.string.net_error_title);
                    netErrorDialog.setMessage(R.string.net_error);
                    netErrorDialog.setSinglePositiveButton(R.string.ok, null);
                    netErrorDialog.show();
                }
                break;
            case R.id.locksrcn_layout:
                openSettingsPage(0);
                break;
            case R.id.hide_layout:
                openSettingsPage(1);
                break;
            case R.id.vault_layout:
                openSettingsPage(4);
                break;
            case R.id.psw_layout:
                openSettingsPage(5);
                break;
        }
    }

    private void showPayMethodDialog() {
        PaymentMethodDialog.showPaymentMethodsWithAndroidPay(this, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In the private call app the only entry (0) is the app store; otherwise 0 is
                // credit card, 1 PayPal and 2 the app store.
                if (AppPackageUtil.isPrivateCallApp(AdvancedVersionActivity.this)) {
                    which = 2;
                }
                switch (which) {
                    case 0:
                        startPayment(BrainTreePurchaseActivity.class, 101);
                        break;
                    case 1:
                        startPayment(PayMainActivity.class, 102);
                        break;
                    case 2:
                        startPayment(AndroidPayMainActivity.class, 103);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void startPayment(Class<?> payActivity, int requestCode) {
        Intent intent = new Intent(this, payActivity);
        intent.putExtra("planId", PREMIUM_PRODUCT);
        if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
            intent.putExtra("price", PurchaseConstants.TEST_PRICE);
        } else {
            intent.putExtra("price", getString(R.string.advan_ver_price));
        }
        intent.putExtra("from", ACTIVITY_TAG);
        intent.putExtra("receiver_user_id", "");
        intent.putExtra("tag", 16);
        intent.putExtra("orderAction", "");
        startActivityForResult(intent, requestCode);
    }

    private void openSettingsPage(int index) {
        Intent intent = new Intent(this, AdvancedVerSetActivity.class);
        intent.putExtra("PageIndex", index);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            refreshPremiumState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DoubleClickGuard.resetLastButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            Logger.info(ACTIVITY_TAG, "unregist " + e.toString());
        }
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.WAIT_PREMIUM".equals(intent.getAction())) {
                refreshPremiumState();
            }
        }
    };

    // 21000: a payment of the premium product was delivered (102) or its state changed (103, 104)
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 21000 && !isDestroyed) {
                refreshPremiumState();
            }
        }
    };
}
