/*
 * Shows a cloud vault plan screen that compares the current plan with the plan being bought, and
 * starts the purchase through a payment-method dialog. Equal product IDs mean a refill and
 * different IDs mean an upgrade. onCreate reads both IDs from the intent and fills the "now" and
 * "future" panes by matching ID suffixes and asking CloudSpaceQuota. It then registers
 * resultHandler and a discount broadcast receiver. The buy button leads through startPurchase to
 * one of three payment activities launched for result, and their results, like resultHandler's
 * messages, end in refreshPlans and a dialog that finishes with RESULT_OK and the product ID.
 */
package ws.cysano.im.ui.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.CloudSpaceQuota;
import ws.cysano.im.model.billing2.CouponItem;
import ws.cysano.im.model.billing2.PaymentMethodDialog;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.purchase.alipay.AlipayResult;
import ws.cysano.im.model.purchase.billing.Base64Encoder;
import ws.cysano.im.model.purchase.billing.ParamUtil;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.ui.listener.Callback;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.ui.privatenumber.PrivatePackagePaypalActivity;
import ws.cysano.im.ui.purchase.BrainTreePurchaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Serves as its own click listener for the back and buy views, and as a Callback whose cancel and
 * failure hooks only hide the loading indicator.
 */
public class CloudPackageRefillUpgradeNewActivity extends BasePrivateActivity implements View.OnClickListener,
	Callback {
    public static String TAG = "CloudPackageRefillUpgradeNewActivity";

    private TextView contentText;
    /**
     * Null until discountReceiver gets a broadcast with errCode 0. It is passed as-is to the
     * payment dialog and the Braintree intent, so they see null if no discount has arrived yet.
     */
    private CouponItem creditCardDiscount;

    private TextView nowPlanName;

    private TextView nowPlanSpace;

    private TextView nowPlanExpiration;

    private TextView futurePlanName;

    private TextView futurePlanSpace;

    private TextView futurePlanExpiration;

    private ImageView nowPlanIcon;

    private ImageView futurePlanIcon;

    private Button buyButton;

    private TextView topTitle;

    private MyClientInstCallback clientCallback;

    /**
     * True when the current and target IDs are equal. It picks the title, the space text colour,
     * whether backup notes show, which CloudSpaceQuota status is loaded and the success dialog
     * wording.
     */
    private boolean isRefill;

    private RelativeLayout contentLayout;

    /**
     * Empty by default, so initData's emptiness check also covers a missing extra.
     */
    private String nowProductId = "";

    /**
     * The target plan. resultHandler codes 101 and 102 can replace it, after which refreshPlans
     * and the returned intent use the new value.
     */
    private String upgradeProductId = "";

    private String tradeNo = "";

    /**
     * The second comma-separated field of the target plan's tag resource, set by a setXPlan
     * method. It stays empty if the target ID matches no known suffix, and then every
     * start*Purchase method returns at once.
     */
    private String planPrice = "";

    /**
     * Braintree is launched under requestCodeRefill, while PayPal and Android Pay use
     * requestCodeUpgrade, whatever isRefill is.
     */
    private final int requestCodeRefill = 101;
    private final int requestCodeUpgrade = 102;

    /**
     * Set to 2 before PayPal and to 5 before Android Pay, and otherwise left at 0. It is handed to
     * the pending-transaction dialog.
     */
    private int payType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.view_cloud_plan_refill_upgrade_new);
	// The order matters: initViews finds the views that initData writes into, and initData creates
	// clientCallback, which registerListeners then uses.
	initViews();
	initData();
	registerListeners();
	// request coupons
	PaymentMethodDialog paymentMethodDialog = new PaymentMethodDialog();
	// The coupon request's result is not read here; the only discount this screen uses is what
	// discountReceiver stores in creditCardDiscount.
	paymentMethodDialog.requestCoupons();
    }

    private void initViews() {
	// now plan
	nowPlanIcon = (ImageView) findViewById(R.id.cloud_plan_now_icon_iv);
	nowPlanName = (TextView) findViewById(R.id.cloud_plan_now_name);
	nowPlanSpace = (TextView) findViewById(R.id.cloud_plan_now_space);
	nowPlanExpiration = (TextView) findViewById(R.id.cloud_plan_now_expiration);

	// future plan
	futurePlanIcon = (ImageView) findViewById(R.id.cloud_plan_future_icon_iv);
	futurePlanName = (TextView) findViewById(R.id.cloud_plan_future_name);
	futurePlanSpace = (TextView) findViewById(R.id.cloud_plan_future_space);
	futurePlanExpiration = (TextView) findViewById(R.id.cloud_plan_future_expiration);

	topTitle = (TextView) findViewById(R.id.cloud_plan_refill_upgrade_top_title_tv);
	buyButton = (Button) findViewById(R.id.cloud_plan_refill_upgrade_buy);

	contentLayout = (RelativeLayout) findViewById(R.id.cloud_plan_upgrade_new_content);
	contentText = (TextView) findViewById(R.id.cloud_plan_upgrade_new_content_c);
    }

    /**
     * Null extras keep the empty defaults, and either ID being empty finishes the screen. Example:
     * productId ending STANDARD_VAULT and cloud_upgrade_productId ending PREMIUM_VAULT give
     * isRefill false and the upgrade title.
     */
    private void initData() {
	if (getIntent().getStringExtra("productId") != null) {
	    nowProductId = getIntent().getStringExtra("productId");
	}
	if (getIntent().getStringExtra("cloud_upgrade_productId") != null) {
	    upgradeProductId = getIntent().getStringExtra("cloud_upgrade_productId");
	}
	if (StringUtil.isEmpty(upgradeProductId) || StringUtil.isEmpty(nowProductId)) {
	    // missing product id, finish this activity.
	    this.finish();
	    return;
	}
	if (nowProductId.equals(upgradeProductId)) {
	    isRefill = true;
	    topTitle.setText(R.string.Key_6556_refill_online_vault);
	} else {
	    // upgrade
	    isRefill = false;
	    topTitle.setText(R.string.Key_6230_upgrade_online_vault);
	}
	// Must follow the isRefill assignment, since updateFuturePlan, loadVaultInfo and
	// updateBackupContent read it.
	updateNowPlan(nowProductId);
	updateFuturePlan(nowProductId, upgradeProductId);
	clientCallback = new MyClientInstCallback(CloudPackageRefillUpgradeNewActivity.this);
    }

    private void registerListeners() {
	clientCallback.registHandler(resultHandler);
	// discountReceiver checks this same action string again.
	IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
	registerReceiver(discountReceiver, filter);
    }

    /**
     * Matches the ID by suffix, so any prefix in front of the vault name is accepted. An ID
     * matching none leaves the icon and name as the layout set them. Space left and expiry come
     * from a new CloudSpaceQuota, not from the ID.
     */
    private void updateNowPlan(String nowProductId) {
	if (nowProductId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
	    nowPlanIcon.setImageResource(R.drawable.cloud_icon_basic);
	    nowPlanName.setText(R.string.Key_6609_product_1g_online_vault);
	} else if (nowProductId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
	    nowPlanIcon.setImageResource(R.drawable.cloud_icon_standard);
	    nowPlanName.setText(R.string.Key_6219_standard_plan);
	} else if (nowProductId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
	    nowPlanIcon.setImageResource(R.drawable.cloud_icon_premium);
	    nowPlanName.setText(R.string.Key_6610_product_4g_online_vault);
	} else if (nowProductId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
	    nowPlanIcon.setImageResource(R.drawable.cloud_icon_super);
	    nowPlanName.setText(R.string.Key_6611_product_16g_online_vault);
	}

	CloudSpaceQuota cloudSpaceQuota = new CloudSpaceQuota();
	String spaceLeft = cloudSpaceQuota.getFormattedSpaceLeft(this);
	nowPlanSpace.setText(getString(R.string.Key_6343_vault_space_left, spaceLeft));

	CloudSpaceQuota.QuotaInfo info = cloudSpaceQuota.getVaultStatus();
	// The expired flag only picks the string; both strings are filled with daysLeft.
	if (info.expired) {
	    nowPlanExpiration.setText(getString(R.string.Key_6557_expired, info.daysLeft));
	} else {
	    nowPlanExpiration.setText(getString(R.string.Key_6562_expired_in, info.daysLeft));
	}
    }

    /**
     * Sets the icon, name, button text and planPrice through one setXPlan method, then the target
     * plan's space, expiry and backup notes.
     */
    private void updateFuturePlan(String nowProductId, String futureProductId) {
	if (futureProductId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
	    setBasicPlan();
	} else if (futureProductId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
	    setStandardPlan();
	} else if (futureProductId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
	    setPremiumPlan();
	} else if (futureProductId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
	    setSuperPlan();
	}

	CloudSpaceQuota cloudSpaceQuota = new CloudSpaceQuota();
	String spaceLeft = cloudSpaceQuota.getSpaceLeftForPlan(this, futureProductId);
	// Upgrades show the future space line in red, and refills show it in grey.
	if (!isRefill) {
	    futurePlanSpace.setTextColor(getResources().getColor(R.color.text_red));
	} else {
	    futurePlanSpace.setTextColor(getResources().getColor(R.color.color_aaaaaa));
	}
	futurePlanSpace.setText(getString(R.string.Key_6343_vault_space_left, spaceLeft));

	// loadVaultInfo only fills expiryInfo while it is null, so later calls, such as refreshPlans
	// after a purchase, show the expiry computed the first time.
	loadVaultInfo(cloudSpaceQuota, futureProductId);
	if (expiryInfo.expired) {
	    futurePlanExpiration.setText(getString(R.string.Key_6557_expired, expiryInfo.daysLeft));
	} else {
	    futurePlanExpiration.setText(getString(R.string.Key_6562_expired_in, expiryInfo.daysLeft));
	}

	updateBackupContent(nowProductId, futureProductId);
    }

    /**
     * Acts only for upgrades. From basic, a standard target shows content2, and a premium or super
     * target shows content2 and content3 on two lines. From standard, a premium or super target
     * shows content3. Any other current plan leaves contentLayout untouched.
     */
    private void updateBackupContent(String nowProductId, String futureProductId) {
	if (!isRefill) {
	    if (nowProductId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
		contentLayout.setVisibility(View.VISIBLE);
		if (futureProductId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
		    contentText.setText(getString(R.string.Key_6228_backup_content2));
		} else if (futureProductId.endsWith("CM_AND_IAP_PREMIUM_VAULT")
			|| futureProductId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
		    contentText.setText(getString(R.string.Key_6228_backup_content2) + "\n"
			    + getString(R.string.Key_6229_backup_content3));
		}
	    } else if (nowProductId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
		contentLayout.setVisibility(View.VISIBLE);
		if (futureProductId.endsWith("CM_AND_IAP_PREMIUM_VAULT")
			|| futureProductId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
		    contentText.setText(getString(R.string.Key_6229_backup_content3));
		}
	    }
	}
    }

    /**
     * The target plan's quota status, cached by loadVaultInfo and read by updateFuturePlan and
     * showSuccessDialog.
     */
    CloudSpaceQuota.QuotaInfo expiryInfo = null;

    /**
     * A refill uses getRenewalStatus; an upgrade uses getUpgradeStatus for the target ID.
     */
    private void loadVaultInfo(CloudSpaceQuota cloudSpaceQuota, String futureProductId) {
	if (expiryInfo == null) {
	    if (isRefill) { // renew
		expiryInfo = cloudSpaceQuota.getRenewalStatus();
	    } else { // upgrade
		expiryInfo = cloudSpaceQuota.getUpgradeStatus(futureProductId, this);
	    }
	}
    }

    private void setBasicPlan() {
	// The tag resource must hold at least two comma-separated fields: field 0 follows the buy
	// label on the button, and field 1 becomes planPrice.
	String[] infoArrays = getResources().getString(R.string.cloud_package_basic_tag).split(",");
	futurePlanIcon.setImageResource(R.drawable.cloud_icon_basic);
	futurePlanName.setText(R.string.Key_6609_product_1g_online_vault);
	String name = getString(R.string.buy) + " " + infoArrays[0];
	planPrice = infoArrays[1];
	buyButton.setText(name);
    }

    private void setStandardPlan() {
	// Same two-field layout as setBasicPlan, read from the standard tag.
	String[] infoArrays = getResources().getString(R.string.cloud_package_standard_tag).split(",");
	futurePlanIcon.setImageResource(R.drawable.cloud_icon_standard);
	futurePlanName.setText(R.string.Key_6219_standard_plan);
	String name = getString(R.string.buy) + " " + infoArrays[0];
	planPrice = infoArrays[1];
	buyButton.setText(name);
    }

    private void setPremiumPlan() {
	// Same two-field layout as setBasicPlan, read from the premium tag.
	String[] infoArrays = getResources().getString(R.string.cloud_package_premium_tag).split(",");
	futurePlanIcon.setImageResource(R.drawable.cloud_icon_premium);
	futurePlanName.setText(R.string.Key_6610_product_4g_online_vault);
	String name = getString(R.string.buy) + " " + infoArrays[0];
	planPrice = infoArrays[1];
	buyButton.setText(name);
    }

    private void setSuperPlan() {
	// Same two-field layout as setBasicPlan, read from the super tag.
	String[] infoArrays = getResources().getString(R.string.cloud_package_super_tag).split(",");
	futurePlanIcon.setImageResource(R.drawable.cloud_icon_super);
	futurePlanName.setText(R.string.Key_6611_product_16g_online_vault);
	String name = getString(R.string.buy) + " " + infoArrays[0];
	planPrice = infoArrays[1];
	buyButton.setText(name);
    }

    // **********Activity Life Cycle START*************
    @Override
    protected void onResume() {
	super.onResume();
	// Reassigned on every resume. Because the field is static, it is shared across the process and
	// holds whichever handler was assigned last.
	CommonRestCallback.uiHandler = resultHandler;
    }

    @Override
    protected void onStop() {
	super.onStop();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Clears the shared flags that resultHandler code 101 sets, so they don't outlive this screen.
	AppDataManager.peekInstance().isAlipayPurchasing = false;
	AppDataManager.peekInstance().isPurchaseInProgress = false;
	// Pairs with the registerReceiver call in registerListeners.
	unregisterReceiver(discountReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Only RESULT_OK leads to refreshPlans; the request code only decides whether loading is
	// dismissed first.
	switch (requestCode) {
	case requestCodeRefill:
	    if (resultCode == RESULT_OK) {
		dismissLoading();
		refreshPlans();
	    }
	    break;
	case requestCodeUpgrade:
	    if (resultCode == RESULT_OK) {
		refreshPlans();
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Redraws both panes and then offers the success dialog, which appears only if the stored
     * vault type already equals upgradeProductId.
     */
    private void refreshPlans() {
	updateNowPlan(nowProductId);
	updateFuturePlan(nowProductId, upgradeProductId);
	onPurchaseSuccess(upgradeProductId);
    }

    // **********Activity Life Cycle END*************

    @Override
    public void onBackPressed() {
	super.onBackPressed();
	AnalyticsReporter.sendEvent(this, "Cloud Storage", "click_back_btn", TAG, 0l);
    }

    @Override
    public void onClick(View view) {
	switch (view.getId()) {
	// Both back views route through onBackPressed, so either one sends the back analytics event.
	case R.id.cloud_plan_refill_upgrade_top_layout_left:
	case R.id.cloud_plan_refill_upgrade_left_tv:
	    onBackPressed();
	    break;
	case R.id.cloud_plan_refill_upgrade_buy: {
	    if (!StringUtil.isEmpty(upgradeProductId)) {
		startPurchase(upgradeProductId);
	    }
	}
	    break;
	default:
	    break;
	}
    }

    private void onPurchaseSuccess(String productId) {
	showSuccessDialog(productId);
    }

    private void showSuccessDialog(String productId) {
	// Returns without a dialog unless CloudPackageSettings already records productId as the vault
	// type, for example after resultHandler code 102 stored it. It also returns while finishing,
	// or when no expiry status can be loaded.
	if (!productId.equals(CloudPackageSettings.getVaultType(this))) {
	    return;
	}
	if (isFinishing()) {
	    return;
	}
	if (null == expiryInfo) {
	    loadVaultInfo(new CloudSpaceQuota(), productId);
	}
	if (null == expiryInfo) {
	    return;
	}
	ProductCatalog catalog = new ProductCatalog();
	String name = catalog.getVaultName(this, productId);
	final MessageDialog dialog = new MessageDialog(this);
	if (isRefill) {
	    dialog.setTitle(R.string.Key_6581_refill_succeed);
	    dialog.setMessage(getString(R.string.Key_6561_refill_some_online_vault, name, expiryInfo.daysLeft));
	} else {
	    dialog.setTitle(R.string.Key_6337_purchase_succeed);
	    dialog.setMessage(getString(R.string.Key_6580_purchase_succeed2, name, expiryInfo.daysLeft));
	}
	// Can't be dismissed by back or an outside touch, so OK is the only exit: it returns RESULT_OK
	// with upgradeProductId and finishes.
	dialog.setCancelable(false);
	dialog.setCanceledOnTouchOutside(false);
	dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		Intent intent = new Intent();
		intent.putExtra("productId", upgradeProductId);
		CloudPackageRefillUpgradeNewActivity.this.setResult(RESULT_OK, intent);
		CloudPackageRefillUpgradeNewActivity.this.finish();
	    }
	});
	dialog.show();
    }

    private void startPurchase(final String productId) {
	// Ignores another tap on the buy button within 4000 ms of the last one.
	if (DoubleClickGuard.isFastDoubleClickOnButton(4000L, R.id.cloud_plan_refill_upgrade_buy)) {
	    return;
	}
	// When not connected, only a network error dialog is shown and no payment starts.
	if (AppDataManager.peekInstance().connected) {
	    Logger.d(TAG, "pay btn clicked!");
	    AnalyticsReporter.sendEvent(this, "Cloud Storage", "click_buy_cloud_storage_" + productId, null, 0L);

	    if (FileUtil.isSdcardMounted(this) || (AppPackageUtil.isKexinApp(this))) {
		return;
	    } else {
		// show payment selection dialog
		if (AppPackageUtil.isPrivateCallApp(this)) {
		    PaymentMethodDialog.showPaymentMethodsWithAndroidPay(this, creditCardDiscount,
			    androidPayListener);
		} else {
		    PaymentMethodDialog.showPaymentMethodsWithAndroidPay(this, creditCardDiscount,
			    payMethodListener);
		}
	    }
	} else {
	    Logger.d(TAG, "kexin is not online");
	    MessageDialog messageDialog = new MessageDialog(this);
	    messageDialog.setTitle(R.string.net_error_title);
	    messageDialog.setMessage(R.string.net_error2);
	    messageDialog.setSinglePositiveButton(R.string.ok, null);
	    messageDialog.show();
	}
    }

    /**
     * which is the index of the tapped row. Each branch reads planPrice and upgradeProductId when
     * the row is tapped, not when the dialog opens.
     */
    private DialogInterface.OnClickListener payMethodListener = new DialogInterface.OnClickListener() {

	@Override
	public void onClick(DialogInterface dialog, int which) {

	    switch (which) {
	    case 0:
		startBraintreePurchase(planPrice, upgradeProductId);
		break;
	    case 1:
		startPaypalPurchase(planPrice, upgradeProductId);
		break;
	    case 2:
		startAndroidPay(planPrice, upgradeProductId);// AndroidPay
		break;
	    default:
		break;
	    }
	}
    };

    private DialogInterface.OnClickListener androidPayListener = new DialogInterface.OnClickListener() {

	@Override
	public void onClick(DialogInterface dialog, int which) {

	    switch (which) {
	    case 0:
		startAndroidPay(planPrice, upgradeProductId);
		break;
	    default:
		break;
	    }
	}
    };

    /**
     * use braintree
     */
    private void startBraintreePurchase(String price, String productId) {
	// Returns silently when planPrice is empty, as it is after an unmatched target ID.
	if (StringUtil.isEmpty(price) || StringUtil.isEmpty(productId)) {
	    return;
	}
	showLoading();
	Intent intent = new Intent(this, BrainTreePurchaseActivity.class);
	intent.putExtra("planId", productId);
	// Build type 1 replaces the plan price with ActivityHolder.testPrice here, and with the
	// literal "0.01" in the PayPal and Android Pay paths.
	if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
	    intent.putExtra("price", ActivityHolder.testPrice);
	} else {
	    intent.putExtra("price", price);
	}
	ProductCatalog catalog = new ProductCatalog();
	intent.putExtra("packageName", catalog.getVaultName(this, productId));
	intent.putExtra("receiver_user_id", "");
	intent.putExtra("orderAction", "");
	intent.putExtra("tag", 21);
	intent.putExtra("from", TAG);
	intent.putExtra("CreditCardDiscount", creditCardDiscount);
	// The result comes back to onActivityResult under requestCodeRefill, which dismisses loading
	// before redrawing.
	startActivityForResult(intent, requestCodeRefill);
    }

    /**
     * use Paypal
     */
    private void startPaypalPurchase(String price, String productId) {
	if (StringUtil.isEmpty(price) || StringUtil.isEmpty(productId)) {
	    return;
	}
	showLoading();
	// Recorded so showFinishDialog can tell the pending-transaction dialog which method was used.
	payType = 2;
	Intent intent1 = new Intent(this, PrivatePackagePaypalActivity.class);
	intent1.putExtra("planId", productId);
	if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
	    intent1.putExtra("price", "0.01");
	} else {
	    intent1.putExtra("price", price);
	}
	ProductCatalog catalog = new ProductCatalog();
	intent1.putExtra("packageName", catalog.getVaultName(this, productId));
	intent1.putExtra("receiver_user_id", "");
	intent1.putExtra("tag", 21);
	intent1.putExtra("orderAction", "");
	// The result arrives under requestCodeUpgrade, which redraws without dismissing loading
	// itself.
	startActivityForResult(intent1, requestCodeUpgrade);
    }

    /**
     * start android Pay
     */
    private void startAndroidPay(String price, String productId) {

	if (StringUtil.isEmpty(price) || StringUtil.isEmpty(productId)) {
	    return;
	}
	// Unlike the Braintree and PayPal paths, no loading indicator is shown before launch.
	payType = 5;
	Intent intent = new Intent(this, AndroidPayMainActivity.class);
	intent.putExtra("planId", productId);
	if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
	    intent.putExtra("price", "0.01");
	} else {
	    intent.putExtra("price", price);
	}
	ProductCatalog catalogue = new ProductCatalog();
	intent.putExtra("packageName", catalogue.getVaultName(this, productId));
	intent.putExtra("receiver_user_id", "");
	intent.putExtra("tag", 21);
	intent.putExtra("orderAction", "");
	startActivityForResult(intent, requestCodeUpgrade);
    }

    private void showFinishDialog() {
	// Shown for handler codes 103 and 104. Its button returns RESULT_OK with upgradeProductId and
	// finishes, as the success dialog does.
	PrivateNumberUtils.showPendingTransactionDialogWithListener(this, payType, new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		Intent intent = new Intent();
		intent.putExtra("productId", upgradeProductId);
		CloudPackageRefillUpgradeNewActivity.this.setResult(RESULT_OK, intent);
		CloudPackageRefillUpgradeNewActivity.this.finish();

	    }
	});
    }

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
     * Made with the no-argument Handler constructor on the thread that builds the activity, so
     * messages run there. It is given to clientCallback and to CommonRestCallback.uiHandler.
     */
    Handler resultHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case 1:
	    case 2: {
		// The shared flags are cleared before parsing, so a parse failure below still releases
		// them.
		AppDataManager.peekInstance().isAlipayPurchasing = false;
		refreshLockTimer();
		AppDataManager.peekInstance().isPurchaseInProgress = false;

		AlipayResult aliResult = new AlipayResult((String) msg.obj);
		aliResult.parse();
		long numberStatus = 0;
		// A statusCode that won't parse as a long is logged, and the switch is left before any
		// report or logging.
		try {
		    numberStatus = Long.parseLong(aliResult.statusCode);
		} catch (Exception e) {
		    Logger.e("Alipay - get numberStatus", "Exception! " + e.getMessage());
		    break;
		}

		// Only status 9000 with a verified result is reported. The content is Base64-encoded and
		// sent to the client with tradeNo, stored in the purchase table and sent to analytics. Any
		// other result just hides loading.
		if ((numberStatus == 9000) && aliResult.verified) {
		    String doAndroidPurchaseResult = Base64Encoder.encodeBase64(aliResult.getContent().getBytes());
		    Jucore.getInstance().getClientInstance().NotifyAlixpayPurchaseResult(
			    new ProductCatalog().getProductId(upgradeProductId), 0, doAndroidPurchaseResult,
			    numberStatus, tradeNo);
		    PurchaseTableOperation.insertAlipayPurchase(tradeNo, 96125487, doAndroidPurchaseResult,
			    upgradeProductId, "", CloudPackageRefillUpgradeNewActivity.this);
		    AnalyticsReporter.sendEvent(CloudPackageRefillUpgradeNewActivity.this, "Purchase",
			    "purchase_cloud_refill_buy_success_payway_alipay", upgradeProductId,
			    new ProductCatalog().getPlanPriceCents(CloudPackageRefillUpgradeNewActivity.this,
				    upgradeProductId));
		} else {
		    dismissLoading();
		}
		Logger.d("Alipay - get resultStatus",
			"resultStatus = " + aliResult.resultStatus + ", tradeNo:" + tradeNo);
		break;
	    }
	    default:
		break;
	    }
	    // Checked after the first switch and separately from it: message 21000 carries its outcome
	    // in arg1.
	    if (msg.what == 21000) {
		switch (msg.arg1) {
		case 102: {
		    // Code 102 takes the purchased ID from obj and stores it as the vault type, so
		    // showSuccessDialog's check passes when refreshPlans runs.
		    upgradeProductId = (String) msg.obj;
		    if (!StringUtil.isEmpty(upgradeProductId)) {
			CloudPackageSettings.setVaultType(CloudPackageRefillUpgradeNewActivity.this,
				upgradeProductId);
		    }
		    dismissLoading();
		    refreshPlans();
		    break;
		}
		case 103:
		    dismissLoading();
		    showFinishDialog();
		    break;
		case 104:
		    dismissLoading();
		    showFinishDialog();
		    break;

		// Code 101 starts an Alipay purchase: it decodes the Base64 dataString, pulls out_trade_no
		// into tradeNo for the later what 1 or 2 report, and sets both shared flags.
		case 101: {
		    Bundle dataBundle = msg.getData();
		    String doAndroidPurchaseResult = dataBundle.getString("dataString");
		    upgradeProductId = dataBundle.getString("productId");
		    String purcharseStr = new String(Base64Encoder.decodeBase64(doAndroidPurchaseResult));
		    tradeNo = ParamUtil.getParamValue(purcharseStr, "out_trade_no");
		    AppDataManager.peekInstance().isAlipayPurchasing = true;
		    AppDataManager.peekInstance().isPurchaseInProgress = true;
		    new Thread() {
			public void run() {

			}
		    }.start();
		    break;
		}
		default:
		    break;
		}
	    }
	}
    };

    BroadcastReceiver discountReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())) {
		// A missing errCode defaults to -1 and is ignored. A later broadcast with errCode 0
		// replaces the stored discount.
		int errCode = intent.getIntExtra("errCode", -1);
		if (errCode == 0) {
		    creditCardDiscount = (CouponItem) intent.getSerializableExtra("CreditCardDiscount");
		}
	    }
	}
    };
}
