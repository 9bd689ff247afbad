/*
 * Lets the user buy, as a gift for the friend whose id arrives in the receiver_user_id extra,
 * either a premium unlock or one of four calling plans. On creation it loads five product prices
 * from comma-separated string resources and marks products that already have a pending gift
 * purchase in the local tables. It also asks the server for product lists, whose prices replace
 * the local ones once both a premium entry and a plan entry have arrived. A click on a product is
 * blocked if that product is pending; otherwise it opens a payment-method dialog whose choice
 * starts a Braintree, PayPal or PayMain activity with the price, plan id and a gift order JSON.
 * Results come back through resultReceiver broadcasts and onActivityResult, and a successful gift
 * opens the chat group and closes this screen.
 */
package ws.cysano.im.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.premium.PremiumFeatures;
import ws.cysano.im.model.premium.ProductInfo;
import ws.cysano.im.model.billing2.CouponItem;
import ws.cysano.im.model.billing2.PaymentMethodDialog;
import ws.cysano.im.model.purchase.PayMainActivity;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.VirtualProductBean;
import ws.cysano.im.ui.chat.gift.GiftGroupHelper;
import ws.cysano.im.ui.listener.Callback;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.ui.privatenumber.PrivatePackagePaypalActivity;
import ws.cysano.im.ui.privatenumber.StatusHandler;
import ws.cysano.im.ui.purchase.BrainTreePurchaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * The index page of choose gift
 */
public class GiftChooseActivity extends BasePrivateActivity implements View.OnClickListener, Callback {
	/**
	 * Created in initData and given purchaseHandler on every onResume, so onResume relies on
	 * onCreate having already run initData.
	 */
	private MyClientInstCallback clientInstCallback;
	/**
	 * Read from the receiver_user_id extra and passed to every payment activity and to the gift
	 * JSON; the premium click also parses it as a long.
	 */
	private String friendUserId = "";
	/**
	 * Set in queryPendingGiftReceipts to the quantity of the last pending row of the two special
	 * product types.
	 */
	private int payMethod = 0;
	private int purchaseStep = 0;
	/**
	 * Maps each product id to a pending value, where 0 means nothing is pending. A positive value
	 * grays the price in updatePriceViews and makes handlePendingNotice block the click, passing
	 * the value to the pending dialog; the log there labels 1 as ali, 2 as paypal and 3 as
	 * braintree. All five ids must be present, because every lookup unboxes the result for the > 0
	 * test.
	 */
	private Map<String, Integer> pendingPurchases = new HashMap<>();

	// key: productId, value: price
	private Map<String, String> productPrices = new HashMap<>();
	/**
	 * Set once any of the four plan ids appears in a product-list broadcast, and together with
	 * hasPremiumPrice it gates the price redraw. Neither flag is ever cleared, so the tag 17 and
	 * tag 18 responses can each supply half.
	 */
	private boolean hasPlanPrices = false;
	private boolean hasPremiumPrice = false;

	private RelativeLayout unlockAdvanceVersionLayout;
	private TextView unlockAdvanceVersionPriceTv;
	private TextView miniPlanPriceTv;
	private TextView smallPlanPriceTv;
	private TextView mediumPlanPriceTv;
	private TextView largePlanPriceTv;
	private TextView miniEnddate;
	private TextView oldSixEnddate;
	private TextView mediumEnddate;
	private TextView largeEnddate;
	private TextView miniDetailTv;
	private TextView oldSixDetailTv;
	private TextView mediumDetailTv;
	private TextView largeDetailTv;

	/**
	 * Passed to the payment-method dialog and the Braintree intent; it stays null until an
	 * ACTION_CREDIT_CARD_DISCOUNT_MAX broadcast arrives with errCode 0.
	 */
	private CouponItem creditCardDiscount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_choose_gift_entrance);

		// Views are bound before initData, because loadPlanDescriptions and updatePriceViews write
		// into them.
		initViews();
		// Registered before initData sends its product-list requests, whose results the receiver
		// handles under command tags 17 and 18.
		registerResultReceiver();
		initData();
		PaymentMethodDialog pmd = new PaymentMethodDialog();
		pmd.requestCoupons();
	}

	private void initViews() {
		unlockAdvanceVersionPriceTv = (TextView) findViewById(R.id.gift_unlock_advance_version_price_tv);
		// Shows the premium price from resources until updatePriceViews replaces it.
		unlockAdvanceVersionPriceTv.setText(this.getResources().getString(R.string.private_pay_money_show, getString(R.string.advan_ver_price)));

		miniPlanPriceTv = (TextView) findViewById(R.id.gift_mini_plan_price_tv);
		smallPlanPriceTv = (TextView) findViewById(R.id.gift_small_plan_price_tv);
		mediumPlanPriceTv = (TextView) findViewById(R.id.gift_medium_plan_price_tv);
		largePlanPriceTv = (TextView) findViewById(R.id.gift_large_plan_price_tv);
		unlockAdvanceVersionLayout = (RelativeLayout) findViewById(R.id.gift_unlock_advance_version_layout);
		miniEnddate = (TextView) findViewById(R.id.gift_mini_enddate);
		oldSixEnddate = (TextView) findViewById(R.id.gift_old_six_enddate);
		mediumEnddate = (TextView) findViewById(R.id.gift_medium_enddate);
		largeEnddate = (TextView) findViewById(R.id.gift_large_enddate);
		miniDetailTv = (TextView) findViewById(R.id.gift_mini_detail);
		oldSixDetailTv = (TextView) findViewById(R.id.gift_old_six_detail);
		mediumDetailTv = (TextView) findViewById(R.id.gift_medium_detail);
		largeDetailTv = (TextView) findViewById(R.id.gift_large_detail);
	}

	private void registerResultReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
		filter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
		filter.addAction("ws.cysano.im.model.constant.WAIT_ALIPAY");
		filter.addAction("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM");
		filter.addAction("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
		filter.addAction("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
		// Paired with the unregister call in onDestroy, so the receiver stays active for the
		// activity's whole lifetime.
		registerBroadcastReceiver(resultReceiver, filter);
	}

	/**
	 * Seeds every product with 0 (not pending). This must run before updatePriceViews and
	 * handlePendingNotice, which unbox these values and would throw a NullPointerException on a
	 * missing key.
	 */
	private void initPendingStatus() {
		pendingPurchases.put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", 0);
		pendingPurchases.put("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE", 0);
		pendingPurchases.put("CM_AND_IAP_CALLINGPLAN_06", 0);
		pendingPurchases.put("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE", 0);
		pendingPurchases.put("CM_AND_IAP_CALLINGPLAN_11", 0);
	}

	private void initProductPrices() {
		productPrices.put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", "");
		productPrices.put("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE", "");
		productPrices.put("CM_AND_IAP_CALLINGPLAN_06", "");
		productPrices.put("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE", "");
		productPrices.put("CM_AND_IAP_CALLINGPLAN_11", "");
	}

	/**
	 * Each plan tag resource is a comma-separated list read by position: field 0 is the price
	 * stored in productPrices, fields 1 and 2 fill the detail text, and field 3 is parsed as the
	 * count of valid days. For a tag such as 4.99,A,B,30 the price becomes 4.99 and the end-date
	 * text gets 30. A tag with fewer than four fields throws ArrayIndexOutOfBoundsException, and a
	 * non-integer fourth field throws NumberFormatException.
	 */
	private void loadPlanDescriptions() {
		// premium
		productPrices.put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", getString(R.string.advan_ver_price));

		// one month
		String[] oneMonthPakageString;
		String oneMonthDays = "";
		if ("privatecall".equals("sentry")) {
			oneMonthPakageString = getString(R.string.private_one_desc_package_tag).split(",");
			oneMonthDays = oneMonthPakageString[3];
		} else {
			oneMonthPakageString = getString(R.string.private_one_desc_package_upgrade_tag).split(",");
			oneMonthDays = oneMonthPakageString[3];
		}

		// These resource prices are a fallback only; a product-list broadcast carrying a positive
		// price for the same id overwrites them.
		productPrices.put("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE", oneMonthPakageString[0]);
		miniDetailTv.setText(getString(R.string.private_nomal_desc_package, oneMonthPakageString[1], oneMonthPakageString[2]));
		miniEnddate.setText(getString(R.string.private_text_valid_days, Integer.parseInt(oneMonthDays)));

		// old six month
		String[] sixMonthPakageString = getString(R.string.private_six_desc_package_old_tag).split(",");
		String sixMonthPakageDays = sixMonthPakageString[3];
		productPrices.put("CM_AND_IAP_CALLINGPLAN_06", sixMonthPakageString[0]);
		oldSixDetailTv.setText(getString(R.string.private_nomal_desc_package, sixMonthPakageString[1], sixMonthPakageString[2]));
		oldSixEnddate.setText(getString(R.string.private_text_valid_days, Integer.parseInt(sixMonthPakageDays)));

		// six month
		String[] sixMonthPakageString2;
		if ("privatecall".equals("sentry")) {
			sixMonthPakageString2 = getString(R.string.private_six_desc_package_tag).split(",");
			sixMonthPakageDays = sixMonthPakageString2[3];
		} else {
			sixMonthPakageString2 = getString(R.string.private_six_desc_package_upgrade_tag).split(",");
			sixMonthPakageDays = sixMonthPakageString2[3];
		}

		productPrices.put("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE", sixMonthPakageString2[0]);
		mediumDetailTv.setText(getString(R.string.private_nomal_desc_package, sixMonthPakageString2[1], sixMonthPakageString2[2]));
		mediumEnddate.setText(getString(R.string.private_text_valid_days, Integer.parseInt(sixMonthPakageDays)));

		// whole year
		String[] wholeYearPakageString = getString(R.string.private_year_desc_package_tag).split(",");
		String wholeYearPakageDays = wholeYearPakageString[3];

		productPrices.put("CM_AND_IAP_CALLINGPLAN_11", wholeYearPakageString[0]);
		largeDetailTv.setText(getString(R.string.private_best_notice_desc_package, sixMonthPakageString2[1]));
		largeEnddate.setText(getString(R.string.private_text_valid_days, Integer.parseInt(wholeYearPakageDays)));

	}

	/**
	 * Built in initData with status 15. That is the same value the receiver matches as the command
	 * tag for order results, and the tag extra sent to each payment activity.
	 */
	private StatusHandler purchaseHandler;

	private void initData() {
		// Order matters here: prices are filled and pending flags seeded before the local receipt
		// query overwrites flags, and before updatePriceViews reads both maps.
		initProductPrices();
		loadPlanDescriptions();
		initPendingStatus();

		// Null if the extra is absent; the premium-result branch checks it with
		// StringUtil.isEmpty.
		friendUserId = getIntent().getStringExtra("receiver_user_id");
		Logger.debug("GiftChooseActivity", "friendUserId:" + friendUserId);
		purchaseHandler = PrivateNumberUtils.createAlipayHandler(String.valueOf(AppDataManager.getInstance(this).getCurrentUserId()), this, this, new CodeBean(), false, friendUserId);
		purchaseHandler.setStatus(15);
		clientInstCallback = new MyClientInstCallback(this);

		// Local pending state is applied first, so pending products show as soon as the screen
		// opens; the two server requests later refresh prices through the receiver.
		queryPendingGiftReceipts();
		updatePriceViews(pendingPurchases);
		// The two requests differ in command tag (17 and 18) and in their fourth argument (2 and
		// 100); the receiver treats both tags alike.
		loadVirtualProducts();
		loadVirtualProductsAndRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hands purchaseHandler to the client callback on each resume; both objects come from
		// initData.
		clientInstCallback.registHandler(purchaseHandler);
	}

	private void queryPendingGiftReceipts() {

		// Reads the local purchase rows for this friend and the current user's trade numbers from
		// the private-number table. The trade numbers are turned into strings so they can be
		// compared with each row's price field.
		final List<ProductInfo> pendingNotValidTradeNo = PurchaseTableOperation.listPurchases(this, friendUserId);
		final List<Long> pendingValidTradeNo = PrivateNumberTableOperation.queryNotValidTradeNos(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
		List<String> notValidTradeNo = new ArrayList<String>();
		for (Long tradeNo : pendingValidTradeNo) {
			notValidTradeNo.add(tradeNo + "");
		}

		if (pendingNotValidTradeNo != null && pendingNotValidTradeNo.size() > 0) {
			Logger.debug("GiftChooseActivity", "query gift friend receipt list size:" + pendingNotValidTradeNo.size());
			for (ProductInfo productInfo : pendingNotValidTradeNo) {
				// A row whose price field equals one of those trade-number strings is marked
				// pending, with its quantity as the value. For example, trade number 123 becomes
				// "123" and matches a row whose price is "123".
				if (notValidTradeNo.contains(productInfo.price)) {
					pendingPurchases.put(productInfo.productName, productInfo.quantity);
				}
				// Rows of either of these two product types are marked pending whatever their
				// trade number, and their quantity also becomes payMethod. With several such rows
				// the last one wins, and a quantity of 0 still reads as not pending.
				if (productInfo.productType == 0x00000007 || productInfo.productType == 96125487) {
					pendingPurchases.put(productInfo.productName, productInfo.quantity);
					payMethod = productInfo.quantity;
					Logger.debug("GiftChooseActivity", " gift friend receipt has pending, productId:" + productInfo.productName + ", payId:" + productInfo.price + ", paymethod:" + productInfo.quantity);
				}

			}
		}
	}

	private void updatePriceViews(Map<String, Integer> pendingPurchases) {
		// Each of the five products shows either the pending text in gray or its current
		// productPrices value formatted through private_pay_money_show. The parameter shadows the
		// field, but every call passes the field itself.
		if (pendingPurchases.get("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT") > 0) {
			unlockAdvanceVersionPriceTv.setText(R.string.gift_friend_pending);
			unlockAdvanceVersionPriceTv.setTextColor(getResources().getColor(R.color.gray));
		} else {
			unlockAdvanceVersionPriceTv.setText(getResources().getString(R.string.private_pay_money_show, productPrices.get("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")));
		}

		if (pendingPurchases.get("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") > 0) {
			miniPlanPriceTv.setText(R.string.gift_friend_pending);
			miniPlanPriceTv.setTextColor(getResources().getColor(R.color.gray));
		} else {
			miniPlanPriceTv.setText(getResources().getString(R.string.private_pay_money_show, productPrices.get("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")));
		}

		if (pendingPurchases.get("CM_AND_IAP_CALLINGPLAN_06") > 0) {
			smallPlanPriceTv.setText(R.string.gift_friend_pending);
			smallPlanPriceTv.setTextColor(getResources().getColor(R.color.gray));
		} else {
			smallPlanPriceTv.setText(getResources().getString(R.string.private_pay_money_show, productPrices.get("CM_AND_IAP_CALLINGPLAN_06")));
		}

		if (pendingPurchases.get("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE") > 0) {
			mediumPlanPriceTv.setText(R.string.gift_friend_pending);
			mediumPlanPriceTv.setTextColor(getResources().getColor(R.color.gray));
		} else {
			mediumPlanPriceTv.setText(getResources().getString(R.string.private_pay_money_show, productPrices.get("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")));
		}

		if (pendingPurchases.get("CM_AND_IAP_CALLINGPLAN_11") > 0) {
			largePlanPriceTv.setText(R.string.gift_friend_pending);
			largePlanPriceTv.setTextColor(getResources().getColor(R.color.gray));
		} else {
			largePlanPriceTv.setText(getResources().getString(R.string.private_pay_money_show, productPrices.get("CM_AND_IAP_CALLINGPLAN_11")));
		}
	}

	/**
	 * Dispatches server results by action. Each branch filters on the command_tag extra, so only
	 * results tagged 1, 15, 17 or 18 are acted on.
	 */
	BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM")) {
				dismissLoading();
				long cmdCookie = intent.getLongExtra("cmdCookie", 0);
				int commandTag = intent.getIntExtra("command_tag", 0);
				// Tag 1 is the value passed as the second argument of QueryFriendProductPurchased
				// in onClick. If the result is false, the payment chooser opens at the resource
				// premium price; otherwise the gift-premium dialog is shown.
				if (commandTag == 1 && !StringUtil.isEmpty(friendUserId)) {
					boolean hasAdvanceVer = intent.getBooleanExtra("result", false);
					if (!hasAdvanceVer) {
						showPaymentChooser("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", getString(R.string.advan_ver_price), "");
					} else {
						PrivateNumberUtils.showGiftPremiumDialog(GiftChooseActivity.this);
					}
				}
			} else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_ORDER_RESULT")) {
				int commandTag = intent.getIntExtra("command_tag", 0);
				// Tag 15 matches purchaseHandler's status and the tag extra of the payment
				// intents.
				if (commandTag == 15) {
					dismissLoading();
					boolean queryAliGiftResult = intent.getBooleanExtra("query_ali_gift_result", false);
					// When query_ali_gift_result is set, errCode 0 with a chat group that has an
					// id opens that chat and closes this screen, 34 shows the gift-failed dialog,
					// and any other code leaves the screen as it is. When the flag is not set, the
					// local pending state is reread and redrawn.
					if (queryAliGiftResult) {
						int errorCode = intent.getIntExtra("orderNumberErrCode", -1);
						if (errorCode == 0) {
							ChatGroup chatGroup = (ChatGroup) intent.getSerializableExtra("get_chatgroup");
							if (chatGroup != null && !StringUtil.isEmpty(chatGroup.groupId)) {
								GiftGroupHelper.openChatView(chatGroup, GiftChooseActivity.this);
								finish();
							}
						} else if (errorCode == 34) {
							PrivateNumberUtils.showGiftFailedDialog(GiftChooseActivity.this);
						}
					} else {
						queryPendingGiftReceipts();
						updatePriceViews(pendingPurchases);
					}
				}
			} else if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(intent.getAction())) {
				int commandTag = intent.getIntExtra("command_tag", 0);
				// Both product-list requests from initData land here and are handled the same way.
				if (commandTag == 17 || commandTag == 18) {
					int errorCode = intent.getIntExtra("errCode", -1);
					if (errorCode == 0) {
						Logger.debug("GiftChooseActivity", "get virtual product list errorCode:" + errorCode);
						ArrayList<VirtualProductBean> productList = intent.getParcelableArrayListExtra("product_list");
						if (productList != null && productList.size() > 0) {
							for (VirtualProductBean virtualProductBean : productList) {
								if (virtualProductBean.productId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
									hasPlanPrices = true;
									// Only a positive price replaces the resource fallback, but
									// the id's presence alone sets the flag. For example, a plan
									// listed with price 0 keeps its resource price yet still
									// counts toward hasPlanPrices.
									if (virtualProductBean.price > 0) {
										productPrices.put("CM_AND_IAP_CALLINGPLAN_11", PrivateNumberUtils.formatDecimal(virtualProductBean.price));
									}
								} else if (virtualProductBean.productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
									hasPlanPrices = true;
									if (virtualProductBean.price > 0) {
										productPrices.put("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE", PrivateNumberUtils.formatDecimal(virtualProductBean.price));
									}
								} else if (virtualProductBean.productId.equals("CM_AND_IAP_CALLINGPLAN_06")) {
									hasPlanPrices = true;
									if (virtualProductBean.price > 0) {
										productPrices.put("CM_AND_IAP_CALLINGPLAN_06", PrivateNumberUtils.formatDecimal(virtualProductBean.price));
									}
								} else if (virtualProductBean.productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
									hasPlanPrices = true;
									if (virtualProductBean.price > 0) {
										productPrices.put("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE", PrivateNumberUtils.formatDecimal(virtualProductBean.price));
									}
								} else if (virtualProductBean.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
									hasPremiumPrice = true;
									if (virtualProductBean.price > 0) {
										productPrices.put("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", PrivateNumberUtils.formatDecimal(virtualProductBean.price));
									}
								}

							}
						}
					} else {
						// On a failed response, loading is dismissed and a timeout toast is shown.
						dismissLoading();
						ToastUtil.show(context, R.string.timeout_content);
					}

					// Prices are redrawn only after both a premium entry and a plan entry have
					// been seen, possibly across the two responses. A successful response that
					// does not complete the pair still dismisses loading.
					if (hasPremiumPrice && hasPlanPrices) {
						updatePriceViews(pendingPurchases);
						dismissLoading();
					} else if (errorCode == 0) {
						dismissLoading();
					}
				}
			} else if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())) {
				// Only a broadcast with errCode 0 replaces the stored coupon; any other status
				// leaves the previous value.
				int status = intent.getIntExtra("errCode", -1);
				if (status == 0) {
					creditCardDiscount = (CouponItem) intent.getSerializableExtra("CreditCardDiscount");
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Taps that DoubleClickGuard reports as too fast are ignored.
		if (!DoubleClickGuard.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.gift_unlock_advance_version_layout:
				// unlock premium
				showLoading();
				// Premium is not offered straight away. If nothing is pending and the device is
				// online, the server is asked whether the friend already has premium, and the
				// QUERY_FRIEND_PREMIUM branch of the receiver decides what to show. The loading
				// shown here is dismissed there, by the offline dialog path, or when a pending
				// purchase blocks the click.
				if (!handlePendingNotice("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
					boolean isOnline = AppDataManager.peekInstance().connected;
					if (isOnline) {
						Logger.debug("GiftChooseActivity", "FiendPremium local no data : so need query server");
						// friendUserId must be a decimal id here, or Long.parseLong throws
						// NumberFormatException.
						Jucore.getInstance().getClientInstance().QueryFriendProductPurchased(0L, 1, 6754958L, Long.parseLong(friendUserId), PremiumFeatures.premiumFeatures);
					} else {
						dismissLoading();
						MessageDialog messageDialog = new MessageDialog(this);
						messageDialog.setTitle(R.string.net_error_title);
						messageDialog.setMessage(R.string.net_error2);
						messageDialog.setSinglePositiveButton(R.string.ok, null);
						messageDialog.show();
					}
				} else {
					dismissLoading();
				}
				break;
			case R.id.gift_mini_plan_layout:
				// Each plan layout's tag holds a comma-separated string whose first field becomes
				// the price; the product id is fixed per layout.
				onPlanClicked(R.string.small_package, v.getTag().toString(), "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE");
				break;
			case R.id.gift_old_six_plan_layout:
				onPlanClicked(R.string.Key_5066_Medium_Plan, v.getTag().toString(), "CM_AND_IAP_CALLINGPLAN_06");
				break;
			case R.id.gift_medium_plan_layout:
				onPlanClicked(R.string.Key_5031_call_plan_180day, v.getTag().toString(), "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE");
				break;
			case R.id.gift_one_year_plan_layout:
				onPlanClicked(R.string.Key_5065_Unlimited_Plan, v.getTag().toString(), "CM_AND_IAP_CALLINGPLAN_11");
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the gift flags held on the shared AppDataManager instance and unregisters the
		// receiver added in onCreate.
		AppDataManager.peekInstance().inGiftFlow = false;
		AppDataManager.peekInstance().inGiftPayment = false;
		unregisterBroadcastReceiver(resultReceiver);
	}

	private boolean handlePendingNotice(String productId) {
		// Returns true and shows the pending-transaction dialog with the stored value when the
		// product's entry is positive. An id missing from pendingPurchases would throw on
		// unboxing.
		boolean isPending = false;
		if (pendingPurchases.get(productId) > 0) {
			Logger.debug("GiftChooseActivity", "pending notice: productId:" + productId + ", buyWay(1:ali;2:paypal;3:braintree):" + pendingPurchases.get(productId));
			PrivateNumberUtils.showPendingTransactionDialog(this, pendingPurchases.get(productId));
			isPending = true;
		} else {
			Logger.debug("GiftChooseActivity", "pending notice: productId:" + productId + ", buy not pending");
		}
		return isPending;
	}

	private void onPlanClicked(int productNameId, String detailInfoStr, String productId) {
		// For a tag such as 4.99,A,B,30, only 4.99 is used as the price; the display name comes
		// from the given string resource.
		if (!handlePendingNotice(productId)) {
			String productPrice = detailInfoStr.split(",")[0];
			String productName = getString(productNameId);
			showPaymentChooser(productId, productPrice, productName);
		} else {
			dismissLoading();
		}
	}

	private void startPaypalPurchase(String planId, String price, String packageName) {
		// An empty price or plan id ends the flow here and only dismisses loading.
		if (StringUtil.isEmpty(price)) {
			dismissLoading();
			return;
		}
		if (StringUtil.isEmpty(planId)) {
			dismissLoading();
			return;
		}

		purchaseStep = 2;
		Intent intent = new Intent(GiftChooseActivity.this, PrivatePackagePaypalActivity.class);
		intent.putExtra("planId", planId);
		// Build type 1 sends a fixed price of 0.01 in place of the real one.
		if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
			intent.putExtra("price", "0.01");
		} else {
			intent.putExtra("price", price);
		}
		intent.putExtra("packageName", packageName);
		intent.putExtra("orderAction", PrivateNumberUtils.buildGiftJson(friendUserId));
		intent.putExtra("receiver_user_id", friendUserId);
		intent.putExtra("tag", 15);
		// Launched with request code 3, which onActivityResult does not match, so any result falls
		// to its default branch.
		startActivityForResult(intent, 3);
	}

	private void startPayMainPurchase(String price, String planId) {
		// Takes the price before the plan id, the reverse of the other two starters, so callers
		// must keep this argument order.
		if (StringUtil.isEmpty(price)) {
			dismissLoading();
			return;
		}

		if (StringUtil.isEmpty(planId)) {
			dismissLoading();
			return;
		}

		purchaseStep = 2;
		Intent intent = new Intent(GiftChooseActivity.this, PayMainActivity.class);
		intent.putExtra("planId", planId);
		if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
			intent.putExtra("price", "0.01");
		} else {
			intent.putExtra("price", price);
		}

		intent.putExtra("receiver_user_id", friendUserId);
		intent.putExtra("tag", 15);
		intent.putExtra("orderAction", PrivateNumberUtils.buildGiftJson(friendUserId));
		// Started without requesting a result, so onActivityResult never sees this flow.
		startActivity(intent);
	}

	private void startBraintreePurchase(String planId, String price, String packageName) {
		if (StringUtil.isEmpty(price) || StringUtil.isEmpty(planId)) {
			return;
		}
		// The Braintree flow also receives the coupon, which may be null, and a from extra naming
		// this screen; its result returns to onActivityResult under request code 102.
		Intent nIntent = new Intent(GiftChooseActivity.this, BrainTreePurchaseActivity.class);
		nIntent.putExtra("planId", planId);
		nIntent.putExtra("from", "GiftChooseActivity");
		if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
			// Build type 1 uses the shared test price from ActivityHolder in place of the real
			// one.
			nIntent.putExtra("price", ActivityHolder.testPrice);
		} else {
			nIntent.putExtra("price", price);
		}
		nIntent.putExtra("packageName", packageName);
		nIntent.putExtra("receiver_user_id", friendUserId);
		nIntent.putExtra("orderAction", PrivateNumberUtils.buildGiftJson(friendUserId));
		nIntent.putExtra("tag", 15);
		nIntent.putExtra("CreditCardDiscount", creditCardDiscount);
		startActivityForResult(nIntent, 102);
	}

	private void showPaymentChooser(String pid, String price, String packageName) {
		// When offline, a network-error dialog is shown. When online and outside the China region,
		// the payment-method dialog opens with the coupon, and the listener carries the product
		// into the chosen flow; within the China region this method opens no dialog.
		boolean isOnline = AppDataManager.peekInstance().connected;
		if (isOnline) {
			getResources().getStringArray(R.array.private_paymethod_choose);

			boolean isInChina = FileUtil.isChinaRegion(this);

			if (!isInChina) {
				PaymentMethodDialog.showPaymentMethodsWithoutAndroidPay(this, creditCardDiscount, new PaymentChoiceListener(pid, price, packageName));
			}

		} else {
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.net_error_title);
			messageDialog.setMessage(R.string.net_error2);
			messageDialog.setSinglePositiveButton(R.string.ok, null);
			messageDialog.show();
		}
	}

	/**
	 * Captures the product id, price and name when the chooser opens, so the later dialog choice
	 * can start the matching flow.
	 */
	class PaymentChoiceListener implements android.content.DialogInterface.OnClickListener {
		private String productId;
		private String price;
		private String packageName;

		public PaymentChoiceListener(String pid, String price, String pname) {
			this.packageName = pname;
			this.price = price;
			this.productId = pid;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Choice 0 is Braintree. Choice 1 is PayPal, where premium goes through
			// PayMainActivity and plans through PrivatePackagePaypalActivity; any other choice
			// does nothing.
			switch (which) {
			// Braintree
			case 0:
				startBraintreePurchase(productId, price, packageName);
				break;
			// Paypal
			case 1:
				if (productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
					startPayMainPurchase(price, productId);
				} else {
					startPaypalPurchase(productId, price, packageName);
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void isCancelled() {
		// In the Callback methods, isCancelled shows loading and the network error, while onFailed
		// and onCancelled only dismiss loading.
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

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Only successful results are read, and only request 102 (Braintree) is handled, using the
		// same error codes as the tag 15 order-result broadcast: 0 with a chat group id opens the
		// chat and finishes, and 34 shows the gift-failed dialog.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 102:
				if (data != null) {
					int errorCode = data.getIntExtra("orderNumberErrCode", -1);
					if (errorCode == 0) {
						final ChatGroup chatGroup = (ChatGroup) data.getSerializableExtra("get_chatgroup");
						if (chatGroup != null && !StringUtil.isEmpty(chatGroup.groupId)) {
							GiftGroupHelper.openChatView(chatGroup, this);
							finish();
						}
					} else if (errorCode == 34) {
						PrivateNumberUtils.showGiftFailedDialog(this);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private void loadVirtualProducts() {
		// Requests the product list under tag 17 with country code CN in the China region and US
		// elsewhere; when offline, no request is sent.
		showLoading();
		boolean isOnline = AppDataManager.peekInstance().connected;
		if (isOnline) {
			boolean isInChina = FileUtil.isChinaRegion(this);
			String countryCode = "US";
			if (isInChina)
				countryCode = "CN";
			Jucore.getInstance().getVirtualNumberInst().GetVirtualProductList(0L, 17, 2, 2, countryCode, "com.cysano.cysanoAdhoc", "");
		}
	}

	private void loadVirtualProductsAndRefresh() {
		// Sends the same request as loadVirtualProducts but tagged 18, with 100 instead of 2 as
		// the fourth argument; it also calls showNetworkError after the request.
		showLoading();
		boolean isOnline = AppDataManager.peekInstance().connected;
		if (isOnline) {
			boolean isInChina = FileUtil.isChinaRegion(this);
			String countryCode = "US";
			if (isInChina)
				countryCode = "CN";
			Jucore.getInstance().getVirtualNumberInst().GetVirtualProductList(0L, 18, 2, 100, countryCode, "com.cysano.cysanoAdhoc", "");
		}
		showNetworkError();
	}

}
