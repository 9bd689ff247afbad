/*
 * Shows a renewal screen for one stored private phone number and its calling plan, and lets the
 * user pay for a refill. onCreate reads the package figures from intent extras, loads the number
 * and its plan from the local private-number tables, draws them, and registers one broadcast
 * receiver. The renew button opens a payment-method dialog, whose listener starts a payment screen
 * for a result. Payment results come back through onActivityResult or the receiver's order-result
 * branch, which write the order state into the stored PhoneBean and Callplan rows, ask for the
 * balance and usually close the screen. Most of the shared fields are filled by extras or by
 * broadcasts and read later by the payment steps.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.billing2.CouponItem;
import ws.cysano.im.model.billing2.PaymentMethodDialog;
import ws.cysano.im.model.purchase.PurchaseConstants;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.privatenumber.bean.VirtualProductBean;
import ws.cysano.im.ui.listener.Callback;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.ui.purchase.BrainTreePurchaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Acts as its own click listener and as the Callback handed to the status handler, so isCancelled,
 * onFailed and onCancelled only switch the loading dialog and the network-error prompt.
 */
public class PrivateRenewDetailActivity extends BasePrivateActivity implements View.OnClickListener, Callback {
	private TextView delayText;
	private CodeBean codeBean;
	private PhoneBean phoneBean;
	private Callplan callPlan;
	private MyClientInstCallback clientCallback;
	/**
	 * Built in initRenewData with status 5, and also used as the Handler that runs the delayed
	 * Alipay check on every resume.
	 */
	private StatusHandler renewHandler;

	private String planName;
	private String planId;
	private String productId;
	private String paymentId;
	private String price;
	private int callPlanId;
	/**
	 * Filled from the order-result broadcast, with -1 when the broadcast carries no order number.
	 */
	private long orderNo;

	/**
	 * Compared against orderStatus, which starts at 1, becomes 2 when an order arrives with a
	 * coupon, and otherwise takes the broadcast's orderStatus extra (-1 when absent).
	 */
	private final int optionOne = 1;
	private final int optionTwo = 2;
	private final int optionThree = 3;
	private int orderStatus = 1;

	/**
	 * The credit-card screen reports back under 101, while PayPal and Android Pay both use 103, so
	 * onActivityResult handles those two alike.
	 */
	private int creditCardRequestCode = 101;
	private int paypalRequestCode = 102;
	private int payRequestCode = 103;
	private int selectPackageRequestCode = 104; // select other package request code
	/**
	 * Set to 2 for PayPal and 5 for Android Pay and stored in PhoneBean.extra by savePhoneBean;
	 * the credit-card path leaves the last value, 0 at first.
	 */
	private int paymentType;
	/**
	 * Set from the credit-card result; when true, the next package-details broadcast tagged 5 or
	 * 11 closes this screen with RESULT_OK.
	 */
	private boolean needFinish = false;

	private String minutes;
	private String texts;
	private String expiration;
	private String coupon;
	private boolean needRecommend = false;
	private boolean multiCountry = false;
	/**
	 * Stays null until a discount broadcast with errCode 0 arrives; it is passed to the payment
	 * dialog and to the credit-card screen.
	 */
	private CouponItem creditCardDiscount;
	private String productPrice = "";

	private int spareCounterI = 0;
	private int spareCounterJ = 0;
	private int spareCounterK = 0;
	private boolean firstResume = true;

	/**
	 * Copied from extras: missing ints become 0, and the two strings can be null.
	 */
	private int refillMin = 0;
	private int refillMinTotal = 0;
	private int refillText = 0;
	private int refillTextTotal = 0;
	private int refillExpiration = 0;
	private int refillExpirationTotal = 0;
	private String refillPackageName = "";
	private String refillPackageMoney = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_renew_detail);

		// Must run before initRenewData, because refreshPackageViews writes to delayText.
		initViews();
		initRenewData(1);
		// Still runs when refreshPackageViews has called finish, because finish does not stop
		// onCreate; onDestroy unregisters the receiver either way.
		registerReceivers();
		PaymentMethodDialog paymentMethodDialog = new PaymentMethodDialog();
		paymentMethodDialog.requestCoupons();
	}

	private void initViews() {
		delayText = (TextView) findViewById(R.id.tv_delay);

		progressDialog = new LoadingDialog(this);
		progressDialog.setIndeterminate(true);
	}

	private void initRenewData(int tag) {
		// codeBean is required: multiCountry reads it a few lines down without a null check.
		codeBean = (CodeBean) getIntent().getParcelableExtra("code_bean");
		// 提取套餐详情
		refillText = getIntent().getIntExtra("extra_private_number_refill_text", 0);
		refillMin = getIntent().getIntExtra("extra_private_number_refill_min", 0);
		refillExpiration = getIntent().getIntExtra("extra_private_number_refill_expiration", 0);
		refillTextTotal = getIntent().getIntExtra("extra_private_number_refill_text_total", 0);
		refillMinTotal = getIntent().getIntExtra("extra_private_number_refill_min_total", 0);
		refillExpirationTotal = getIntent().getIntExtra("extra_private_number_refill_expiration_total", 0);
		refillPackageName = getIntent().getStringExtra("extra_private_number_refill_package_name");
		refillPackageMoney = getIntent().getStringExtra("extra_private_number_refill_package_money");
		// 获取套餐详情
		planId = getIntent().getStringExtra("extra_private_number_refill_package_planid");
		planName = getIntent().getStringExtra("extra_private_number_refill_package_planname");

		multiCountry = codeBean.isForeign();
		// The activity is passed both as context and as the Callback, and the current user id is
		// passed as text.
		renewHandler = PrivateNumberUtils.createAlipayHandler(String.valueOf(AppDataManager.getInstance(PrivateRenewDetailActivity.this).getCurrentUserId()),
		PrivateRenewDetailActivity.this, PrivateRenewDetailActivity.this, codeBean, true, "");
		renewHandler.setStatus(5);
		clientCallback = new MyClientInstCallback(this);
		// May finish the activity when the number is not stored.
		refreshPackageViews();
	}

	private void refreshPackageViews() {
		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(userId, getIntent().getStringExtra("phone_number"));
		// With no stored row, or a row without a number, the screen closes; the return keeps the
		// later dereferences of phoneBean from running.
		if (phoneBean == null || phoneBean != null && StringUtil.isEmpty(phoneBean.phoneNumber)) {
			finish();
			return;
		}

		// A stored plan is needed: callPlan is read below without a null check.
		callPlan = PrivateNumberTableOperation.findCallplanByUserAndPhone(userId, phoneBean.phoneNumber);
		// The plan renewed is the number's own plan: no screen that opens this one hands it in.
		if (planId == null) {
			planId = callPlan.productId;
			planName = callPlan.planName;
		}
		TextView tvPackageMinuteExpiration = (TextView) findViewById(R.id.tv_package_expiration_text);
		TextView tvPackageTextsText = (TextView) findViewById(R.id.tv_package_text_text);
		TextView tvPackageMinuteText = (TextView) findViewById(R.id.tv_package_min_text);

		TextView tvPackageMinuteExpirationTotal = (TextView) findViewById(R.id.tv_package_expiration_total);
		TextView tvPackageTextsTextTotal = (TextView) findViewById(R.id.tv_package_text_total);
		TextView tvPackageMinuteTextTotal = (TextView) findViewById(R.id.tv_package_min_total);

		// Only the three total figures are drawn in this color.
		tvPackageMinuteExpirationTotal.setTextColor(getResources().getColor(R.color.color_ff3b30));
		tvPackageTextsTextTotal.setTextColor(getResources().getColor(R.color.color_ff3b30));
		tvPackageMinuteTextTotal.setTextColor(getResources().getColor(R.color.color_ff3b30));

		tvPackageMinuteText.setText(String.valueOf(refillMin));
		tvPackageTextsText.setText(String.valueOf(refillText));
		tvPackageMinuteExpiration.setText(String.valueOf(refillExpiration));
		// The total days go through a format string; for example, 30 becomes the
		// private_text_days_brackets text with "30" filled in.
		tvPackageMinuteExpirationTotal.setText(getString(R.string.private_text_days_brackets, "" + refillExpirationTotal));
		tvPackageTextsTextTotal.setText(String.valueOf(refillTextTotal));

		// These two plans show "unlimited" texts, which overwrites the numbers set just above, so
		// this check must stay after them.
		if ("CM_AND_IAP_CALLINGPLAN_11".equals(callPlan.productId) || "CM_AND_NEWCALLINGPLAN_01".equals(
		callPlan.productId)) {
			tvPackageTextsTextTotal.setText(R.string.private_unlimited_text);
			tvPackageTextsText.setText(R.string.private_unlimited_text);
		}

		tvPackageMinuteTextTotal.setText(String.valueOf(refillMinTotal));

		// The delay note shows only while the number is still present in the local table.
		delayText.setVisibility(PrivateNumberTableOperation.hasPhoneNumber(userId, phoneBean.phoneNumber) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.tv_package_number_text)).setText(phoneBean.formatLocalNumber());

		// 套餐名称
		TextView packageTitle = (TextView) findViewById(R.id.renew_package_name);
		packageTitle.setText(refillPackageName);
		Button purchaseButton = (Button) findViewById(R.id.btn_renew);
		// refillPackageMoney is both the button label and, outside build type 1, the price sent to
		// every payment screen.
		purchaseButton.setText(getString(R.string.Key_5030_purchase_call_plan_button, refillPackageMoney));
	}

	private void onPackageRefresh(boolean success, int tag, boolean multiCountry) {
	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
		intentFilter.addAction("ws.cysano.im.model.constant.WAIT_ALIPAY");
		intentFilter.addAction("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
		intentFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
		intentFilter.addAction("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
		intentFilter.addAction("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
		registerBroadcastReceiver(receiver, intentFilter);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action, the discount one included, is dropped while the app-wide manager
			// reports no network.
			if (!AppDataManager.peekInstance().hasNetwork) {
				return;
			}
			// A discount broadcast is stored here and then falls through; with no command_tag its
			// tag reads as 0 and it returns at the tag check.
			if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())) {
				if (intent.getIntExtra("errCode", -1) == 0) {
					creditCardDiscount = (CouponItem) intent.getSerializableExtra("CreditCardDiscount");
				}
			}
			String action = intent.getAction();

			// A WAIT_ALIPAY broadcast only hides the loading dialog, whatever its tag.
			if ("ws.cysano.im.model.constant.WAIT_ALIPAY".equals(action)) {
				dismissLoading();
			} else {
				int tag = intent.getIntExtra("command_tag", 0);
				// Only tag 5 (renewal results) and tag 11 (product list) go on; everything else is
				// ignored.
				if (tag != 5 && tag != 11) {
					return;
				}
				if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
					// needFinish closes the screen first, and the tag-5 branch below can call
					// finish again for the same broadcast.
					if (needFinish) {
						dismissLoading();
						Intent finishIntent = new Intent();
						PrivateRenewDetailActivity.this.setResult(RESULT_OK, finishIntent);
						finish();
					}
					// Tag 5 maps to (true, 1) and tag 11 to (false, 2).
					onPackageRefresh(tag == 5, tag == 5 ? 1 : 2,
					multiCountry);
					// A tag-5 package-details broadcast always ends the screen with RESULT_OK.
					if (tag == 5) {
						dismissLoading();
						Intent finishIntent = new Intent();
						PrivateRenewDetailActivity.this.setResult(RESULT_OK, finishIntent);
						finish();
					}
				} else if ("ws.cysano.im.model.constant.GET_ORDER_RESULT".equals(action)) {
					// Order results count only for the renewal tag; a tag-11 order result is
					// ignored.
					if (tag != 5) {
						return;
					}
					Logger.info("PrivateRenewActivity", "EXTRA_PHONE_NUMBER2 : " + getIntent().getStringExtra("phone_number") + ", coupon : " + intent.getIntExtra("coupon", -1));
					coupon = intent.getStringExtra("coupon");
					productId = intent.getStringExtra("productId");
					paymentId = intent.getStringExtra("paymentId");
					callPlanId = intent.getIntExtra("callPlanId", 0);
					orderNo = intent.getLongExtra("orderNO", -1);

					// An order with a coupon keeps its details in the stored row as status 2 and
					// hands over to the interim screen, which also closes this one.
					if (!StringUtil.isEmpty(coupon)) {
						orderStatus = optionTwo;
						savePhoneBean();
						openInterimActivity(String.valueOf(coupon));
					} else {
						Logger.info("PrivateRenewActivity", "test_errorCode2 : " + intent.getBooleanExtra("result", false));
						boolean isOrderSuccess = intent.getBooleanExtra("result", false);
						orderStatus = intent.getIntExtra("orderStatus", -1);
						// Status 5 resets the number's get time and hides the loading dialog
						// before the success flag is read.
						if (orderStatus == 5) {
							resetPhoneStatus();
							dismissLoading();
						}
						// On success, status 1 stores a trade record and tells this app's own
						// screens to refresh, status 0 resets the get time, and every success
						// extends the plan through updateCallPlan.
						if (isOrderSuccess) {
							resetPhoneStatus();
							if (orderStatus == PrivateRenewDetailActivity.this.optionOne) {
								saveRefreshedPhone();
								Intent orderSuccessIntent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
								orderSuccessIntent.setPackage(getPackageName());
								sendBroadcast(orderSuccessIntent);
							} else if (orderStatus == 0) {
								updatePhoneGetTime();
							}
							updateCallPlan();
						} else {
							dismissLoading();
						}
					}
				} else if ("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL".equals(action)) {
					if (tag == 5) {
						// The phone_number extra of this screen must be present, because equals is
						// called on it.
						if (getIntent().getStringExtra("phone_number").equals(intent.getStringExtra("phone_number"))) {
							onPackageRefresh(true, 1, multiCountry);
							dismissLoading();
						}
					}
				} else if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
					int errorCode = intent.getIntExtra("errCode", -1);
					// The product list is used only for tag 11; a tag-5 list just hides the
					// loading dialog at the end.
					if (tag == 11) {
						if (errorCode == 0) {
							Logger.info("PrivateRenewActivity", "get virtual product list errorCode:" + errorCode);
							@SuppressWarnings("unchecked")
							ArrayList<VirtualProductBean> productList = intent.getParcelableArrayListExtra("product_list");
							if (productList != null && productList.size() > 0) {
								for (VirtualProductBean vpb : productList) {
									if (multiCountry) {
										// The country's position in the product's scope picks
										// matching entries from the parallel minutes and texts
										// arrays; for example, scope {1, 44, 86} with country code
										// 44 gives index 1, so minutesArrays[1] is used.
										int index = findCountryIndex(codeBean.countryCode, vpb.countryCodeScope);
										if (index >= 0) {
											price = PrivateNumberUtils.formatDecimal(vpb.price);
											minutes = String.valueOf(vpb.minutesArrays[index]);
											texts = String.valueOf(vpb.textsArrays[index]);
											expiration = String.valueOf(vpb.expiration);
											// The loop stops at the plan's own product, so the
											// fields end up holding that product's values, or the
											// last in-scope product's values when no product
											// matches.
											if (callPlan.productId.equals(vpb.productId)) {
												// A price of 0 or less leaves productPrice at its
												// previous value, "" at first.
												if (vpb.price > 0) {
													productPrice = String.valueOf(vpb.price);
												}
												break;
											}
										}
									} else {
										// Single-country numbers only look for the plan's product
										// price; minutes, texts and expiration are left as they
										// were.
										if (callPlan.productId.equals(vpb.productId)) {
											if (vpb.price > 0) {
												productPrice = String.valueOf(vpb.price);
											}
											break;
										}
									}
								}
							}
						} else {
							// 网络错误提示
							ToastUtil.show(context, R.string.timeout_content);
						}
					}
					// Reached for every product-list broadcast tagged 5 or 11, success or not.
					dismissLoading();
				}
			}
		}
	};

	private void savePhoneBean() {
		// 设置号码时状态
		PhoneBean e = PrivateNumberTableOperation.getFirstPhoneBean(String.valueOf(AppDataManager.peekInstance()
		.getCurrentUserId()), getIntent().getStringExtra("phone_number"));
		// Fields of the stored row are reused to hold the pending order: sortIndex holds the
		// status, updateTime the order number, greetingUrl the coupon, planCode the product,
		// planName the payment id, and extra the payment type. The row must exist, because e is
		// used without a null check.
		e.primaryFlag = false;
		e.sortIndex = orderStatus;
		e.updateTime = orderNo;
		e.greetingUrl = coupon;
		e.planCode = productId;
		e.planName = paymentId;
		e.extra = paymentType;
		e.provision = 15;
		e.voicemailTime = System.currentTimeMillis();
		e.voicemailLimit = callPlanId;
		e.serviceFlag = 0;
		// These three values come from phoneBean, as loaded when the screen was drawn, not from
		// the row read just above.
		e.hidden = phoneBean.hidden;
		e.providerId = phoneBean.providerId;
		e.packageServiceId = phoneBean.packageServiceId;

		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		PrivateNumberTableOperation.updatePhoneBean(userId, e);
	}

	private void openInterimActivity(String coupon) {
		Intent intent = new Intent(this, PrivateInterimActivity.class); // 跳到临时界面
		intent.putExtra("coupon", coupon);
		intent.putExtra("callPlanId", callPlanId);
		intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
		// A number counts as pretty when it is hidden or its plan is one of these four plan ids.
		boolean isPrettyNumber = phoneBean.hidden || "CM_AND_IAP_CALLINGPLAN_06".equals(planId)
		|| "CM_AND_IAP_NEW_CALLINGPLAN_06".equals(planId) || "CM_AND_IAP_CALLINGPLAN_11".equals(planId)
		|| "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(planId);
		intent.putExtra("is_pretty_number", isPrettyNumber);
		startActivity(intent);
		// Finishing right after the start means that Back from the interim screen does not return
		// here.
		finish();
		dismissLoading();
	}

	private void resetPhoneStatus() {
		// Status 0 skips the reset entirely; otherwise only a stored row whose sortIndex is 4 has
		// its get time reset.
		if (orderStatus != 0) {
			PhoneBean e = PrivateNumberTableOperation.getFirstPhoneBean(String.valueOf(AppDataManager.peekInstance()
			.getCurrentUserId()), getIntent().getStringExtra("phone_number"));
			if (e != null) {
				if (e.sortIndex == 4) {
					PrivateNumberTableOperation.resetGetNumberTime(String.valueOf(AppDataManager.peekInstance()
					.getCurrentUserId()), getIntent().getStringExtra("phone_number"));
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume after creation only clears firstResume; the check acts from the second
		// resume on.
		checkAlipayInstalled();
	}

	@Override
	public void onClick(View view) {
		// A second tap within 400 ms of the previous one is ignored.
		if (DoubleClickGuard.isFastClickWithin(400L)) {
			return;
		}

		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;

		case R.id.select_other_package_relativelayout:
			selectOtherPackage();
			break;

		case R.id.btn_renew:
			purchaseRenewal();
			break;
		}
	}

	private void purchaseRenewal() {
		// The handler is registered on every tap, before the network check, so it is registered
		// even when offline.
		clientCallback.registHandler(renewHandler);
		if (AppDataManager.peekInstance().hasNetwork) {
			// When shouldBlockRefill returns true, nothing else happens here, and neither the
			// analytics event nor the dialog is sent.
			if (PrivateNumberUtils.shouldBlockRefill(this)) {
				return;
			}
			AnalyticsReporter.sendEvent(this, "private_number_refill", "私密号码—直接续费最终点击购买", null, 0);

			// Alipay users get no payment dialog from this button.
			if (!FileUtil.isAlipayUser(this)) {
				// The private-call app gets the listener that maps index 0 to Android Pay; other
				// builds get the three-way listener.
				if (AppPackageUtil.isPrivateCallApp(this)) {
					PaymentMethodDialog.showPaymentMethodsWithAndroidPay(this, creditCardDiscount, androidPayListener);
				} else {
					PaymentMethodDialog.showPaymentMethodsWithAndroidPay(this, creditCardDiscount, payMethodListener);
				}
			}
		} else {
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.net_error_title);
			messageDialog.setMessage(R.string.net_error2);
			messageDialog.setSinglePositiveButton(R.string.ok, null);
			messageDialog.show();
		}
	}

	// 0: credit card, 1: paypal, 2: android pay
	private DialogInterface.OnClickListener payMethodListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any index other than 0, 1 or 2 does nothing.
			switch (which) {
			case 0:
				purchaseWithCreditCard();
				break;

			case 1:
				purchaseWithPaypal();
				break;

			case 2:
				purchaseWithAndroidPay();
				break;
			}
		}
	};

	// only android pay is offered
	private DialogInterface.OnClickListener androidPayListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only index 0 starts a payment; other indexes are ignored.
			switch (which) {

			case 0:
				purchaseWithAndroidPay();
				break;
			}
		}
	};

	/**
	 * 开启信用卡界面
	 */
	private void purchaseWithCreditCard() {
		// The loading dialog stays up until onActivityResult decides whether to hide it.
		showLoading();
		Intent intent = new Intent(this, BrainTreePurchaseActivity.class);
		intent.putExtra("planId", planId);
		intent.putExtra("from", "PrivateRenewActivity");
		// Build type 1 sends the test price instead of the package price.
		if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
			intent.putExtra("price", PurchaseConstants.TEST_PRICE);
		} else {
			intent.putExtra("price", refillPackageMoney);
		}
		intent.putExtra("packageName", planName);
		// The code bean is read again from this screen's intent, not from the codeBean field, for
		// both the order JSON and the extra.
		intent.putExtra("orderAction", PrivateNumberUtils.buildPhoneJson((CodeBean) getIntent().getParcelableExtra("code_bean"), true));// 订单
		intent.putExtra("tag", 3);
		intent.putExtra("is_renew", true);
		intent.putExtra("code_bean", (Parcelable) getIntent().getParcelableExtra("code_bean"));
		intent.putExtra("CreditCardDiscount", creditCardDiscount);
		startActivityForResult(intent, creditCardRequestCode);

		AnalyticsTracker.trackEvent("Private Number Renew", "click_buy_btn_creditcard", planId, 0);
	}

	/**
	 * 开启paypal界面
	 */
	private void purchaseWithPaypal() {
		showLoading();
		// Recorded so that savePhoneBean can store which payment method produced the order.
		paymentType = 2;
		Intent intent = new Intent(this, PrivatePackagePaypalActivity.class);
		intent.putExtra("planId", planId);
		// Build type 1 charges "0.01" instead of the package price.
		if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
			intent.putExtra("price", "0.01");
		} else {
			intent.putExtra("price", refillPackageMoney);
		}
		intent.putExtra("packageName", planName);
		intent.putExtra("orderAction", PrivateNumberUtils.buildPhoneJson((CodeBean) getIntent().getParcelableExtra("code_bean"), true));// 订单
		intent.putExtra("tag", 5); // 使用套餐
		intent.putExtra("is_renew", true);
		intent.putExtra("code_bean", (Parcelable) getIntent().getParcelableExtra("code_bean"));
		intent.putExtra("receiver_user_id", "");
		// Uses the same request code as Android Pay, so their results are handled by the same
		// branch.
		startActivityForResult(intent, payRequestCode);

		AnalyticsTracker.trackEvent("Private Number Renew", "click_buy_btn_paypal", planId, 0);
	}

	/**
	 * 开启android pay界面
	 */
	private void purchaseWithAndroidPay() {
		showLoading();
		// Recorded in the same way as for PayPal, so savePhoneBean can store it.
		paymentType = 5;
		Intent intent = new Intent(this, AndroidPayMainActivity.class);
		intent.putExtra("planId", planId);
		if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
			intent.putExtra("price", "0.01");
		} else {
			intent.putExtra("price", refillPackageMoney);
		}
		intent.putExtra("packageName", planName);
		intent.putExtra("orderAction", PrivateNumberUtils.buildPhoneJson((CodeBean) getIntent().getParcelableExtra("code_bean"), true));// 订单
		intent.putExtra("tag", 5); // 使用套餐
		intent.putExtra("is_renew", true);
		intent.putExtra("code_bean", (Parcelable) getIntent().getParcelableExtra("code_bean"));
		intent.putExtra("receiver_user_id", "");
		startActivityForResult(intent, payRequestCode);

		AnalyticsReporter.sendEvent(this, "private_number_refill", "私密号码—直接续费android pay购买", planId, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the app-wide purchasing and renewing flags however the screen ends.
		AppDataManager.peekInstance().privateNumberPurchasing = false;
		AppDataManager.peekInstance().privateNumberRenewing = false;
		unregisterBroadcastReceiver(receiver);
	}

	private void saveRefreshedPhone() {
		// A new bean holding only the number and the order fields is passed to insertTradeNo2, not
		// the stored row.
		PhoneBean e = new PhoneBean();
		e.phoneNumber = getIntent().getStringExtra("phone_number");
		e.updateTime = orderNo;
		e.planCode = productId;
		e.planName = paymentId;
		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		PrivateNumberTableOperation.insertTradeNo2(userId, e);
	}

	private void updatePhoneGetTime() {
		// phoneBean must be loaded, because its number is logged here.
		Logger.info("PrivateRenewActivity", phoneBean.phoneNumber + ", updatePhoneGetTime");
		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		PrivateNumberTableOperation.resetGetNumberTime(userId, getIntent().getStringExtra("phone_number"));
	}

	private void updateCallPlan() {
		// The new end time counts from now, not from the old end time: now in seconds plus the
		// plan's expiration days times 86400, so 30 days adds 2,592,000 seconds.
		callPlan.endTime = System.currentTimeMillis() / 1000L + callPlan.expiration * 24 * 60 * 60;
		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		PrivateNumberTableOperation.insertCallPlan(userId, callPlan);
		try {
			// A failure here hides the loading dialog; the network-error prompt below runs in both
			// cases.
			Jucore.getInstance().getVirtualNumberInst().GetMyBalance(0L, 5);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateRenewActivity", e.getMessage());
			dismissLoading();
		}
		showNetworkError();
	}

	private void selectOtherPackage() {
		Intent intent = new Intent();
		// Multi-country numbers use their own package picker.
		if (multiCountry) {
			intent.setClass(this, PrivateMultiCountrySelectPackageActivity.class);
		} else {
			intent.setClass(this, PrivateSelectPackageActivity.class);
		}
		// All extras of this screen are copied first, so the phone fields set next override the
		// copied ones.
		intent.putExtras(getIntent());
		intent.putExtra("phone_number_format", phoneBean.formatLocalNumber());
		intent.putExtra("phone_number", phoneBean.phoneNumber);
		// 续费标志
		intent.putExtra("is_renew", true);
		intent.putExtra("extra_private_number_renew_ex_planid", planId);
		intent.putExtra("select_package_need_recommend", needRecommend);
		startActivityForResult(intent, selectPackageRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// a paypal result keeps the loading dialog open
		if (resultCode != RESULT_OK || data != null && !data.getBooleanExtra("is_paypal", false)) {
			dismissLoading();
		}
		if (creditCardRequestCode == requestCode && resultCode == RESULT_OK && data != null) {
			// A failed card payment that asks for Android Pay starts that flow at once, which
			// reports back under the PayPal/Android Pay request code.
			if (data.getBooleanExtra("AndroidPayAlert", false)) {
				AnalyticsReporter.sendEvent(this, "Purchase", "purchase_brainTree_fail_pop_AndroidPay", null, 0);
				purchaseWithAndroidPay();
			} else {
				// 刷新套餐界面
				Intent refreshIntent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
				refreshIntent.setPackage(getPackageName());
				sendBroadcast(refreshIntent);
				showLoading();
				// Read before updateCallPlan so that the next package-details broadcast can close
				// the screen.
				needFinish = data.getBooleanExtra("needToFinish", false);
				updateCallPlan();
			}
		}
		// A package chosen on the picker screen ends this screen as well, with RESULT_OK.
		if (requestCode == selectPackageRequestCode && resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent());
			finish();
		}

		// PayPal and Android Pay results ask this app's screens to refresh and extend the plan,
		// but leave the screen open.
		if (payRequestCode == requestCode && resultCode == RESULT_OK && data != null) {
			Intent refreshIntent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
			refreshIntent.setPackage(getPackageName());
			sendBroadcast(refreshIntent);
			updateCallPlan();
		}
	}

	@Override
	public void isCancelled() {
		// Shows the loading dialog and then the network-error prompt.
		showLoading();
		showNetworkError();
	}

	@Override
	public void onFailed() {
		dismissLoading();
	}

	@Override
	public void onCancelled() {
		dismissLoading();
	}

	private synchronized void checkAlipayInstalled() {
		StatusHandler billingHandler = renewHandler;
		// The check runs 200 ms later on the handler's thread, so synchronized covers only the
		// posting of the check.
		billingHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (firstResume) {
					firstResume = false;
				} else {
					// For Alipay users, the whole installed-package list is scanned for the Alipay
					// package; when it is not found, the plan is extended.
					if (FileUtil.isAlipayUser(PrivateRenewDetailActivity.this)) {
						PackageManager m = getPackageManager();
						List<PackageInfo> packs = m.getInstalledPackages(0);
						boolean haveAlipay = false;
						for (PackageInfo p : packs) {
							if (p.applicationInfo.packageName.equals("com.alipay.android.app")) {
								haveAlipay = true;
							}
						}
						if (!haveAlipay) {
							updateCallPlan();
						}
					}
				}
			}
		}, 200L);
	}

	private int findCountryIndex(int code, int[] scopeCodes) {
		// Does a linear search and returns -1 for a null or empty scope or for a code that is not
		// in it; for example, code 7 in {1, 44} runs the index up to 2, equal to the length, so
		// the result is -1.
		int index = -1;
		if (scopeCodes != null && scopeCodes.length != 0) {
			index = 0;
			while (index < scopeCodes.length) {
				if (scopeCodes[index] == code) {
					break;
				}
				index++;
			}
			if (index == scopeCodes.length) {
				index = -1;
			}
		}
		return index;
	}
}
