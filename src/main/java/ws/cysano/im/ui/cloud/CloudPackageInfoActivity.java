/*
 * Shows the details of one cloud vault plan, chosen by the product id passed in the intent, and
 * lets the user buy it. onCreate binds the views first, then reads the intent extras, which fill
 * those views, then registers messageHandler with the client callback that readIntentExtras
 * created. A tap on Buy opens a payment-method dialog, whose listener starts a BrainTree, PayPal
 * or Android Pay activity for a result. Server and Alipay outcomes arrive as messages on
 * messageHandler, while coupon data arrives through a broadcast receiver. All these paths share
 * upgradeProductId, planTag, tradeNo, paymentMethod and creditCardDiscount.
 */
package ws.cysano.im.ui.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.purchase.alipay.AlipayResult;
import ws.cysano.im.model.purchase.billing.Base64Encoder;
import ws.cysano.im.model.purchase.billing.ParamUtil;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.model.billing2.CouponItem;
import ws.cysano.im.model.billing2.PaymentMethodDialog;
import ws.cysano.im.ui.listener.Callback;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.ui.privatenumber.PrivatePackagePaypalActivity;
import ws.cysano.im.ui.purchase.BrainTreePurchaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

public class CloudPackageInfoActivity extends BasePrivateActivity implements View.OnClickListener, Callback {
    /**
     * Also sent as the "from" extra to BrainTreePurchaseActivity and used as the analytics label
     * on back presses.
     */
    public static String TAG = "CloudPackageInfoActivity";
    private TextView packageNameView;
    private TextView expirationView;
    private TextView priceView;
    private TextView contentDetailView;
    private ImageView iconView;
    private Button buyButton;

    /**
     * Both ids default to "" so they stay non-null when an intent extra is missing; display and
     * purchase logic are driven by upgradeProductId alone.
     */
    private String productId = "";
    private String upgradeProductId = "";

    /**
     * Filled from the decoded receipt in message 101, then sent with the Alipay result and used as
     * the key of the stored purchase row.
     */
    private String tradeNo = "";
    /**
     * Second comma-separated field of the chosen plan's tag string; the payment starters receive
     * it as their price argument and do nothing while it is still empty.
     */
    private String planTag = "";
    private MyClientInstCallback clientInstCallback;

    /**
     * Request codes matched in onActivityResult; the Android Pay flow reuses paypalRequestCode, so
     * its result is handled like PayPal's.
     */
    private final int startRequestCode = 101;
    private final int paypalRequestCode = 102;
    /**
     * Set to 2 by the PayPal flow and 5 by the Android Pay flow, left unchanged by BrainTree, and
     * passed to the pending-transaction dialog.
     */
    private int paymentMethod = 0;
    /**
     * Null until discountReceiver gets a broadcast with errCode 0; it is then forwarded to the
     * payment dialog and BrainTree.
     */
    private CouponItem creditCardDiscount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_cloud_plan_info);

        bindViews();

        readIntentExtras();

        registerCallbacks();

        // Register Confirm CCDiscount Broadcast Receiver
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
        // On API 33 and above RECEIVER_NOT_EXPORTED keeps the receiver app-only; older versions
        // instead require senders to hold the app-scoped permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(discountReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(discountReceiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }

        // Starts a coupon request through a fresh PaymentMethodDialog; nothing here reads a return
        // value.
        new PaymentMethodDialog().requestCoupons();
    }


    private void bindViews() {
        packageNameView = (TextView) findViewById(R.id.package_name);
        expirationView = (TextView) findViewById(R.id.package_space_expiration);
        priceView = (TextView) findViewById(R.id.package_price);
        contentDetailView = (TextView) findViewById(R.id.package_content_detail);
        iconView = (ImageView) findViewById(R.id.package_icon_iv);
        buyButton = (Button) findViewById(R.id.package_buy);
    }

    /**
     * When upgradeProductId ends up empty the activity finishes, but onCreate still goes on and
     * registers the receiver, which onDestroy then unregisters; clientInstCallback stays null in
     * that case.
     */
    private void readIntentExtras() {
        if (getIntent().getStringExtra("productId") != null)
            productId = getIntent().getStringExtra("productId");
        if (getIntent().getStringExtra("cloud_upgrade_productId") != null)
            upgradeProductId = getIntent().getStringExtra("cloud_upgrade_productId");
        if (StringUtil.isEmpty(upgradeProductId)) {
            finish();
        } else {
            updateBuyButton(productId, upgradeProductId);
            showPlanDetails(productId, upgradeProductId);
            clientInstCallback = new MyClientInstCallback(this);
        }
    }

    private void registerCallbacks() {
        // the callback is not created when the activity finishes early
        if (clientInstCallback != null) {
            clientInstCallback.registHandler(messageHandler);
        }
    }

    /**
     * Picks the plan by the suffix of the id, e.g. "X_CM_AND_IAP_STANDARD_VAULT" leads to
     * showStandardPlan. An id with none of the four suffixes leaves the layout defaults and an
     * empty planTag, so Buy then starts nothing.
     */
    private void showPlanDetails(String productId, String upgradeProductId) {
        if (StringUtil.isEmpty(upgradeProductId)) upgradeProductId = "";
        if (upgradeProductId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            showBasicPlan();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            showStandardPlan();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            showPremiumPlan();
        } else if (upgradeProductId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            showSuperPlan();
        }
    }

    /**
     * Hides Buy when the id equals the vault type already stored, so the plan in use cannot be
     * bought again; an empty id leaves visibility unchanged.
     */
    private void updateBuyButton(String productId, String upgradeProductId) {
        if (!StringUtil.isEmpty(upgradeProductId)) {
            if (upgradeProductId.equals(CloudPackageSettings.getVaultType(this))) {
                buyButton.setVisibility(View.GONE);
            } else {
                buyButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showBasicPlan() {
        String[] priceAndTag;
        // The tag string must hold at least two comma-separated fields: for "a,b", "a" is shown as
        // the price and "b" becomes planTag. With fewer fields, index 1 throws
        // ArrayIndexOutOfBoundsException.
        priceAndTag = this.getResources().getString(R.string.cloud_package_basic_tag).split(",");

        iconView.setImageResource(R.drawable.cloud_icon_basic);
        packageNameView.setText(R.string.Key_6609_product_1g_online_vault);
        String spaceAndExpiration = getString(R.string.Key_6223_1g_space) + "\n" + getString(R.string.Key_6334_expiration_365, 365);
        expirationView.setText(spaceAndExpiration);
        priceView.setText(priceAndTag[0]);
        String contentDetail = getString(R.string.Key_6227_backup_content1);
        contentDetailView.setText(contentDetail);
        String buyString = getString(R.string.buy) + " " + priceAndTag[0];
        planTag = priceAndTag[1];
        buyButton.setText(buyString);
    }

    /**
     * Same steps as showBasicPlan, with the standard resources and two backup-content lines.
     */
    private void showStandardPlan() {
        String[] priceAndTag;
        priceAndTag = this.getResources().getString(R.string.cloud_package_standard_tag).split(",");

        iconView.setImageResource(R.drawable.cloud_icon_standard);
        packageNameView.setText(R.string.Key_6219_standard_plan);
        String spaceAndExpiration = getString(R.string.Key_6224_4g_space) + "\n" + getString(R.string.Key_6334_expiration_365, 365);
        expirationView.setText(spaceAndExpiration);
        priceView.setText(priceAndTag[0]);
        String contentDetail = getString(R.string.Key_6227_backup_content1) + "\n" + getString(R.string.Key_6228_backup_content2);
        contentDetailView.setText(contentDetail);
        String buyString = getString(R.string.buy) + " " + priceAndTag[0];
        planTag = priceAndTag[1];
        buyButton.setText(buyString);
    }

    /**
     * Same steps as showBasicPlan, with the premium resources and three backup-content lines.
     */
    private void showPremiumPlan() {
        String[] priceAndTag;
        priceAndTag = this.getResources().getString(R.string.cloud_package_premium_tag).split(",");

        iconView.setImageResource(R.drawable.cloud_icon_premium);
        packageNameView.setText(R.string.Key_6610_product_4g_online_vault);
        String spaceAndExpiration = getString(R.string.Key_6224_4g_space) + "\n" + getString(R.string.Key_6334_expiration_365, 365);
        expirationView.setText(spaceAndExpiration);
        priceView.setText(priceAndTag[0]);
        String contentDetail = getString(R.string.Key_6227_backup_content1) + "\n" + getString(R.string.Key_6228_backup_content2) + "\n" + getString(R.string.Key_6229_backup_content3);
        contentDetailView.setText(contentDetail);
        String buyString = getString(R.string.buy) + " " + priceAndTag[0];
        planTag = priceAndTag[1];
        buyButton.setText(buyString);
    }

    /**
     * Same steps as showBasicPlan, with the super resources and three backup-content lines.
     */
    private void showSuperPlan() {
        String[] priceAndTag;
        priceAndTag = this.getResources().getString(R.string.cloud_package_super_tag).split(",");

        iconView.setImageResource(R.drawable.cloud_icon_super);
        packageNameView.setText(R.string.Key_6611_product_16g_online_vault);
        String spaceAndExpiration = getString(R.string.Key_6225_16g_space) + "\n" + getString(R.string.Key_6334_expiration_365, 365);
        expirationView.setText(spaceAndExpiration);
        priceView.setText(priceAndTag[0]);
        String contentDetail = getString(R.string.Key_6227_backup_content1) + "\n" + getString(R.string.Key_6228_backup_content2) + "\n" + getString(R.string.Key_6229_backup_content3);
        contentDetailView.setText(contentDetail);
        String buyString = getString(R.string.buy) + " " + priceAndTag[0];
        planTag = priceAndTag[1];
        buyButton.setText(buyString);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume points the static CommonRestCallback.uiHandler at this screen's handler, so
        // REST results are delivered here; nothing here resets it on stop or destroy.
        CommonRestCallback.uiHandler = messageHandler;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the purchase flags set by message 101 so they do not outlive this screen.
        AppDataManager.peekInstance().purchaseInProgress = false;
        AppDataManager.peekInstance().purchaseWaiting = false;
        unregisterReceiver(discountReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on. The BrainTree result also dismisses the loading shown before
        // that launch; the PayPal and Android Pay results only refresh.
        switch (requestCode) {
            case startRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    dismissLoading();
                    refreshPlan();
                }
                break;
            case paypalRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    refreshPlan();
                }
                break;
        }
    }

    /**
     * Re-renders the plan and Buy button, then shows the success dialog only if the stored vault
     * type now equals upgradeProductId.
     */
    private void refreshPlan() {
        showPlanDetails(productId, upgradeProductId);
        updateBuyButton(productId, upgradeProductId);
        showPurchaseSuccess(upgradeProductId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnalyticsReporter.sendEvent(this, "Cloud Storage", "click_back_btn", TAG, 0);
    }

    @Override
    public void onClick(View view) {
        // Both back views go through onBackPressed so its analytics event fires for them too.
        switch (view.getId()) {
            case R.id.without_plan_top_layout_left:
            case R.id.without_plan_left_tv:
                onBackPressed();
                break;
            case R.id.package_buy:
                if (!StringUtil.isEmpty(upgradeProductId)) {
                    startPayment(upgradeProductId);
                }
                break;
        }
    }

    /**
     * what 21000 carries a sub-code in arg1 (101 to 104); what 1 or 2 carries an Alipay result
     * string in obj.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 21000: {
                    switch (msg.arg1) {
                        case 101: {
                            Bundle b = msg.getData();
                            String dataString = b.getString("dataString");
                            // Replaces upgradeProductId with the id from the bundle, then decodes
                            // the Base64 receipt and reads its out_trade_no parameter into
                            // tradeNo.
                            upgradeProductId = b.getString("productId");

                            String receiptDec = new String(Base64Encoder.decodeBase64(dataString));
                            tradeNo = ParamUtil.getParamValue(receiptDec, "out_trade_no");

                            AppDataManager.peekInstance().purchaseInProgress = true;
                            AppDataManager.peekInstance().purchaseWaiting = true;

                            new Thread() {
                                public void run() {
                                }
                            }.start();
                        }
                        break;
                        case 102:
                            // Stores the id from obj as the vault type when non-empty, so
                            // refreshPlan then finds a match, hides Buy and shows the success
                            // dialog.
                            upgradeProductId = (String) msg.obj;
                            if (!StringUtil.isEmpty(upgradeProductId))
                                CloudPackageSettings.setVaultType(CloudPackageInfoActivity.this, upgradeProductId);
                            dismissLoading();
                            refreshPlan();
                            break;
                        // Codes 103 and 104 are handled the same way: loading off, Buy visibility
                        // refreshed and the pending-transaction dialog shown.
                        case 103: {
                            dismissLoading();
                            updateBuyButton(productId, upgradeProductId);
                            showPaymentResultDialog();
                            break;
                        }
                        case 104: {
                            dismissLoading();
                            updateBuyButton(productId, upgradeProductId);
                            showPaymentResultDialog();
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
                case 1:
                case 2: {
                    // purchaseInProgress is cleared before refreshLockTimer runs and
                    // purchaseWaiting after it.
                    AppDataManager.peekInstance().purchaseInProgress = false;
                    refreshLockTimer();
                    AppDataManager.peekInstance().purchaseWaiting = false;
                    AlipayResult alipayResult = new AlipayResult((String) msg.obj);

                    alipayResult.parse();
                    long numberStatus = 0;

                    // A non-numeric status code is logged and breaks out of the switch, skipping
                    // the rest of this case, including the final info log.
                    try {
                        numberStatus = Long.parseLong(alipayResult.statusCode);
                    } catch (Exception e) {
                        Logger.error("Alipay - get numberStatus", "Exception! " + e.getMessage());
                        break;
                    }

                    // Only status 9000 with a verified result is reported to the client, stored as
                    // a purchase row keyed by tradeNo and sent to analytics with the plan price in
                    // cents; any other status just dismisses loading.
                    if (numberStatus == 9000 && alipayResult.verified) {
                        String encodedResult = Base64Encoder.encodeBase64(alipayResult.getContent().getBytes());
                        Jucore.getInstance().getClientInstance().NotifyAlixpayPurchaseResult(new ProductCatalog().getProductId(upgradeProductId), 0, encodedResult, numberStatus, tradeNo);
                        PurchaseTableOperation.insertAlipayPurchase(tradeNo, 96125487, encodedResult, upgradeProductId, "", CloudPackageInfoActivity.this);

                        AnalyticsReporter.sendEvent(CloudPackageInfoActivity.this, "Purchase", "purchase_cloud_buy_success_payway_alipay", upgradeProductId, new ProductCatalog().getPlanPriceCents(CloudPackageInfoActivity.this, upgradeProductId));
                    } else {
                        dismissLoading();
                    }
                    Logger.info("Alipay - get resultStatus", "resultStatus = " + alipayResult.resultStatus + ", tradeNo:" + tradeNo);
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void showPurchaseSuccess(final String productId) {
        showPurchaseSuccessDialog(productId);
    }

    private void showPurchaseSuccessDialog(String productId) {
        // The dialog appears only when productId matches the stored vault type and the activity is
        // not finishing.
        if (productId.equals(CloudPackageSettings.getVaultType(this)) && (this != null) && (!this.isFinishing())) {
            MessageDialog confirmDialog = new MessageDialog(this);
            confirmDialog.setTitle(R.string.Key_6337_purchase_succeed);
            confirmDialog.setMessage(getString(R.string.Key_6338_vault_purchase_succeed, new ProductCatalog().getVaultName(this, productId)));
            confirmDialog.setCancelable(false);
            confirmDialog.setCanceledOnTouchOutside(false);
            // The dialog cannot be cancelled, so OK is its only exit; it returns upgradeProductId
            // with RESULT_OK and closes the screen.
            confirmDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("productId", upgradeProductId);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
            confirmDialog.show();
        }
    }

    private void startPayment(String vaultId) {
        // Taps on Buy that fall within the guard's 4000 window of the previous one are ignored.
        if (DoubleClickGuard.isFastDoubleClickOnButton(4000, R.id.package_buy))
            return;
        // When not connected, only a network error dialog is shown and no payment starts.
        if (AppDataManager.peekInstance().connected) {
            Logger.info(TAG, "pay btn clicked!");
            AnalyticsReporter.sendEvent(this, "Cloud Storage", "click_buy_cloud_storage_" + vaultId, null, 0);
            // The payment dialog opens only when isSdcardMounted and isKexinApp both return false;
            // otherwise the tap only logs and sends analytics. A private-call app gets
            // fallbackClickListener, any other app gets cardClickListener.
            if (!FileUtil.isSdcardMounted(this) && !AppPackageUtil.isKexinApp(this)) {
                if (AppPackageUtil.isPrivateCallApp(this)) {
                    PaymentMethodDialog.showPaymentMethodsWithAndroidPay(this, creditCardDiscount, fallbackClickListener);
                } else {
                    PaymentMethodDialog.showPaymentMethodsWithAndroidPay(this, creditCardDiscount, cardClickListener);
                }
            }
        } else {
            Logger.info(TAG, "kexin is not online");
            MessageDialog confirmDialog = new MessageDialog(this);
            confirmDialog.setTitle(R.string.net_error_title);
            confirmDialog.setMessage(R.string.net_error2);
            confirmDialog.setSinglePositiveButton(R.string.ok, null);
            confirmDialog.show();
        }
    }

    /**
     * Shows loading and returns on startRequestCode. When GetBuildType returns 1, the price sent
     * is ActivityHolder.price instead of the planTag passed in.
     */
    private void startBrainTreePurchase(String price, String plan) {
        if (!StringUtil.isEmpty(price) && !StringUtil.isEmpty(plan)) {
            showLoading();
            Intent intent = new Intent(this, BrainTreePurchaseActivity.class);
            intent.putExtra("planId", plan);
            if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
                intent.putExtra("price", ActivityHolder.price);
            } else {
                intent.putExtra("price", price);
            }
            intent.putExtra("packageName", new ProductCatalog().getVaultName(this, plan));
            intent.putExtra("receiver_user_id", "");
            intent.putExtra("orderAction", "");
            intent.putExtra("tag", 21);
            intent.putExtra("from", TAG);
            intent.putExtra("CreditCardDiscount", creditCardDiscount);

            startActivityForResult(intent, startRequestCode);
        }
    }

    /**
     * When GetBuildType returns 1, the price sent is fixed at "0.01"; loading is shown until the
     * result arrives.
     */
    private void startPaypalPurchase(String price, String plan) {
        if (!StringUtil.isEmpty(price) && !StringUtil.isEmpty(plan)) {
            showLoading();
            paymentMethod = 2;
            Intent intent = new Intent(this, PrivatePackagePaypalActivity.class);
            intent.putExtra("planId", plan);
            if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
                intent.putExtra("price", "0.01");
            } else {
                intent.putExtra("price", price);
            }
            intent.putExtra("packageName", new ProductCatalog().getVaultName(this, plan));
            intent.putExtra("receiver_user_id", "");
            intent.putExtra("tag", 21);
            intent.putExtra("orderAction", "");

            startActivityForResult(intent, paypalRequestCode);
        }
    }

    /**
     * Unlike the other two starters this one shows no loading; its result comes back on
     * paypalRequestCode.
     */
    private void startAndroidPay(String price, String plan) {
        if (!StringUtil.isEmpty(price) && !StringUtil.isEmpty(plan)) {
            paymentMethod = 5;
            Intent intent = new Intent(this, AndroidPayMainActivity.class);
            intent.putExtra("planId", plan);
            if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
                intent.putExtra("price", "0.01");
            } else {
                intent.putExtra("price", price);
            }
            intent.putExtra("packageName", new ProductCatalog().getVaultName(this, plan));
            intent.putExtra("receiver_user_id", "");
            intent.putExtra("tag", 21);
            intent.putExtra("orderAction", "");

            startActivityForResult(intent, paypalRequestCode);
        }
    }

    /**
     * which is the position picked in the dialog: 0 starts BrainTree, 1 PayPal and 2 Android Pay,
     * each with planTag as price and upgradeProductId as plan.
     */
    private DialogInterface.OnClickListener cardClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    startBrainTreePurchase(planTag, upgradeProductId);
                    break;

                case 1:
                    startPaypalPurchase(planTag, upgradeProductId);
                    break;

                case 2:
                    startAndroidPay(planTag, upgradeProductId);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Only position 0, Android Pay, does anything; other positions are ignored.
     */
    private DialogInterface.OnClickListener fallbackClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    startAndroidPay(planTag, upgradeProductId);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * All three Callback methods only dismiss loading.
     */
    @Override
    public void isCancelled() {
        dismissLoading();
    }

    @Override
    public void onFailed() {
        dismissLoading();
    }

    @Override
    public void onCancelled() {
        dismissLoading();
    }

    /**
     * OK returns upgradeProductId with RESULT_OK and closes the screen, the same result the
     * success dialog gives.
     */
    private void showPaymentResultDialog() {
        PrivateNumberUtils.showPendingTransactionDialogWithListener(this, paymentMethod, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("productId", upgradeProductId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * creditCardDiscount is replaced only when errCode is 0; a missing errCode defaults to -1 and
     * is ignored, and each later valid broadcast overwrites the earlier discount.
     */
    BroadcastReceiver discountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(action)) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    creditCardDiscount = (CouponItem) intent.getSerializableExtra("CreditCardDiscount");
                }
            }
        }
    };
}
