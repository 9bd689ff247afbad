/*
 * Lets the user pick a friend to receive a premium gift and drives the purchase through broadcasts
 * from the native client. onCreate wires the list and receiver, shows the default price, loads
 * friends and requests the product list and coupons, whose broadcasts may update the price and the
 * card discount. Tapping a friend checks local purchase records first and only asks the server
 * about the friend's premium when none decides the case; a negative reply opens the payment-method
 * dialog. Success arrives as an order-result broadcast or through onActivityResult, and both open
 * the gift chat and finish.
 */
package ws.cysano.im.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.billing2.CouponItem;
import ws.cysano.im.model.billing2.PaymentMethodDialog;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.premium.PremiumFeatures;
import ws.cysano.im.model.premium.ProductInfo;
import ws.cysano.im.model.purchase.PayMainActivity;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.VirtualProductBean;
import ws.cysano.im.ui.chat.gift.GiftGroupHelper;
import ws.cysano.im.ui.gift.choosefriend.ChooseFriendAdapter;
import ws.cysano.im.ui.listener.Callback;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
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

public class ChooseFriendToUseActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener, Callback {
	private ListView friendListView;
	private ChooseFriendAdapter friendsAdapter;
	private FriendList friendData;
	MyClientInstCallback clientCallback;
	private StatusHandler codeDialog;
	/**
	 * Filled only by the credit-card discount broadcast, so it stays null until that arrives; it
	 * is forwarded as-is to the payment-method dialog and the card payment screen.
	 */
	private CouponItem creditCardDiscount;
	/**
	 * Values returned by queryNotValidTradeNos for the current user, handed to the adapter
	 * together with the friend list.
	 */
	List<Long> friendIds = new ArrayList<Long>();
	/**
	 * Set when a friend is tapped; the premium-query broadcast is ignored while this is empty, so
	 * a reply arriving before any selection does nothing.
	 */
	private String selectedUserId = "";
	/**
	 * Starts as the resource price and may be replaced by the server product price; this text is
	 * what the payment dialog and pay screens receive.
	 */
	private String priceText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_choose_friend_to_use);
		// bindListView must run before initListAndReceiver, which sets the adapter on
		// friendListView, and the adapter must exist before loadFriends fills it.
		bindListView();
		initListAndReceiver();
		showPriceNotice();
		loadFriends();
		queryVirtualProducts();
		new PaymentMethodDialog().requestCoupons();
	}

	private void bindListView() {
		friendListView = (ListView) findViewById(R.id.choose_friends_to_use_listview);
	}

	private void showPriceNotice() {
		priceText = getString(R.string.advan_ver_price);

		TextView priceTV = (TextView) findViewById(R.id.gift_notice_price);
		priceTV.setText(getString(R.string.Key_5068_price, priceText));
	}

	private void initListAndReceiver() {
		friendListView.setOnItemClickListener(this);
		friendsAdapter = new ChooseFriendAdapter(this);
		friendListView.setAdapter(friendsAdapter);

		IntentFilter mFilter = new IntentFilter("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM");
		mFilter.addAction("ws.cysano.im.model.constant.GET_ORDER_RESULT");
		mFilter.addAction("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
		mFilter.addAction("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");

		// Registered here and unregistered only in onDestroy, so broadcasts are still handled
		// while the activity is paused.
		this.registerReceiver(purchaseReceiver, mFilter);
	}

	private void loadFriends() {
		friendData = AppDataManager.peekInstance().getFriends();
		friendIds = PrivateNumberTableOperation.queryNotValidTradeNos(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
		friendsAdapter.updateFriends(friendData, friendIds);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recreated on every resume; showPayMethodDialog registers its payment handler on this
		// instance, so that dialog relies on onResume having run.
		clientCallback = new MyClientInstCallback(this);
	}

	@Override
	public void onClick(View v) {
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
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
		unregisterReceiver(purchaseReceiver);
	}

	BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM")) {
				intent.getLongExtra("cmdCookie", 0);
				int command_tag = intent.getIntExtra("command_tag", 0);
				int commandId = 1;
				// Command tag 1 is the value handleQueryStatus passes as the second argument of
				// QueryFriendProductPurchased.
				if (command_tag == commandId && !StringUtil.isEmpty(selectedUserId)) {
					boolean queryFriendsResult = intent.getBooleanExtra("result", false);
					if (queryFriendsResult == false) {// friend does not have premium
						dismissLoading();
						showPayMethodDialog(selectedUserId, "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", priceText);
					} else {
						dismissLoading();
						PrivateNumberUtils.showGiftPremiumDialog(ChooseFriendToUseActivity.this);
					}
				}
			} else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_ORDER_RESULT")) {
				int command_tag = intent.getIntExtra("command_tag", 0);
				// Tag 16 matches the status set on the payment handler and the tag sent to
				// PayMainActivity; a false query_ali_gift_result reloads the friends and trade
				// list instead of reporting an error.
				if (command_tag == 16) {
					dismissLoading();
					boolean result = intent.getBooleanExtra("query_ali_gift_result", false);
					if (result) {
						int market_Result = intent.getIntExtra("orderNumberErrCode", -1);
						// Only code 0 with a group whose id is non-empty opens the chat and closes
						// this screen; 34 shows the failure dialog and any other code shows
						// nothing.
						if (market_Result == 0) {// ok
							ChatGroup group = (ChatGroup) intent.getSerializableExtra("get_chatgroup");
							if (group != null && !StringUtil.isEmpty(group.groupId)) {
								// go chat
								GiftGroupHelper.openChatView(group, ChooseFriendToUseActivity.this);
								finish();
							}
						} else if (market_Result == 34) {// error
							PrivateNumberUtils.showGiftFailedDialog(ChooseFriendToUseActivity.this);
						}
					} else {
						loadFriends();
					}
				}
			} else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST")) {
				int commandTag = intent.getIntExtra("command_tag", 0);
				// 19 is the command value queryVirtualProducts passes to GetVirtualProductList.
				// Only the first entry with the gift product id is used, a non-positive price
				// keeps the current text, and loading is dismissed on success and failure alike.
				if (commandTag == 19) {
					int errorCode = intent.getIntExtra("errCode", -1);
					if (errorCode == 0) {
						Logger.log("ChooseFriendToUseActivity", "get virtual product list errorCode:" + errorCode);
						ArrayList<VirtualProductBean> proList = intent.getParcelableArrayListExtra("product_list");

						if (proList != null && proList.size() > 0) {
							for (VirtualProductBean proBean : proList) {
								if (proBean.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
									float proRawPrice = proBean.price;
									if (proRawPrice > 0) {
										priceText = PrivateNumberUtils.formatDecimal(proRawPrice);
										TextView priceTV = (TextView) findViewById(R.id.gift_notice_price);
										priceTV.setText(getString(R.string.Key_5068_price, priceText));
									}

									break;
								}
							}
						}
					} else {
						ToastUtil.show(context, R.string.timeout_content);
					}

					dismissLoading();
				}
			} else if ("ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX".equals(intent.getAction())) {
				int errCode = intent.getIntExtra("errCode", -1);
				if (errCode == 0) {
					creditCardDiscount = (CouponItem) intent.getSerializableExtra("CreditCardDiscount");
				}
			}
		}
	};

	// list item click events
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without network nothing is queried and selectedUserId keeps its previous value.
		if (AppDataManager.peekInstance().hasNetwork) {
			Friend f = (Friend) friendsAdapter.getItem(position);
			if (f == null || StringUtil.isEmpty("" + f.userId)) {
				return;
			}

			// This loading indicator is dismissed by handleQueryStatus for results 1 and 2, or by
			// the premium-query broadcast when the result is 0.
			showLoading();
			selectedUserId = "" + f.userId;
			Logger.log("ChooseFriendToUseActivity", "selectUserId: " + selectedUserId);

			// check local purchased receipt
			int result = checkPendingReceipts(selectedUserId);
			handleQueryStatus(result);
		} else {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.net_error_title);
			dialog.setMessage(R.string.net_error2);
			dialog.setPositiveButton(R.string.ok, null);
			dialog.show();
		}
	}

	/**
	 * Result 0 sends the server query and leaves loading visible until the matching broadcast; for
	 * 1 and 2 checkPendingReceipts has already shown its dialog, so only loading is dismissed.
	 */
	private void handleQueryStatus(int queryResult) {
		// query and purchase flow
		switch (queryResult) {
		// 0: not have premium;1:have premium;2:has pending purchase
		case 0:
			// query has premium
			Jucore.getInstance().getClientInstance().QueryFriendProductPurchased(0L, 1, 6754958L, Long.parseLong(selectedUserId), PremiumFeatures.premiumFeatures);
			break;
		case 1:
			// has gift friend premium
			dismissLoading();
			break;
		case 2:
			// has pending purchase
			dismissLoading();
			break;
		default:
			break;
		}
	}

	/**
	 * check purchase record
	 * 
	 * @param friendUserId
	 * @return 0:no matching receipt;1:friend already has premium;2:a pending receipt exists
	 */
	private int checkPendingReceipts(String friendUserId) {
		// Scans this friend's stored purchases for the gift product in order: the first record
		// whose price field appears among the not-yet-valid trade numbers, or whose productType is
		// 7 or 96125487, counts as pending, and one with productType 0 counts as already gifted.
		// Records matching none are skipped, and an empty or null list gives 0.
		List<Long> orderList = PrivateNumberTableOperation.queryNotValidTradeNos(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
		List<ProductInfo> list = PurchaseTableOperation.listPurchases(this, friendUserId);

		// Trade numbers are turned into strings so contains can compare them with each record's
		// price field.
		List<String> giftFriendList = new ArrayList<String>();
		for (Long uid : orderList) {
			giftFriendList.add(uid + "");
		}

		if (list != null && list.size() > 0) {
			Logger.log("ChooseFriendToUseActivity", "query gift friend receipt list size:" + list.size());
			for (ProductInfo orderInfo : list) {
				if (orderInfo.productName.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
					if (giftFriendList.contains(orderInfo.price)) {
						PrivateNumberUtils.showPendingTransactionDialog(this, orderInfo.quantity);
						Logger.log("ChooseFriendToUseActivity", " gift friend receipt has pending, productId:" + orderInfo.productName + ", payId:" + orderInfo.price + ", paymethod:"
								+ orderInfo.quantity);
						return 2;
					} else if (orderInfo.productType == 7 || orderInfo.productType == 96125487) {
						PrivateNumberUtils.showPendingTransactionDialog(this, orderInfo.quantity);
						Logger.log("ChooseFriendToUseActivity", " gift friend receipt has pending, productId:" + orderInfo.productName + ", payId:" + orderInfo.price + ", paymethod:"
								+ orderInfo.quantity);
						return 2;
					} else if (orderInfo.productType == 0) {
						PrivateNumberUtils.showGiftPremiumDialog(this);
						Logger.log("ChooseFriendToUseActivity", " has gift friend premium, productId:" + orderInfo.productName + ", payId:" + orderInfo.price + ", paymethod: "
								+ orderInfo.quantity);
						return 1;
					}
				}
			}
		}

		return 0;
	}

	private void startPayActivity(String receiverId, String price, String productId) {
		// An empty price or product id aborts without opening the payment screen and dismisses the
		// loading started by the friend tap.
		if (StringUtil.isEmpty(price) || StringUtil.isEmpty(productId)) {
			dismissLoading();
			return;
		}

		Intent intent = new Intent(this, PayMainActivity.class);
		intent.putExtra("planId", productId);
		// Build type 1 sends a fixed test amount instead of the real price.
		if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
			intent.putExtra("price", "0.01");
		} else {
			intent.putExtra("price", price);
		}
		intent.putExtra("receiver_user_id", receiverId);
		// Tag 16 is the command tag the GET_ORDER_RESULT branch of the receiver waits for.
		intent.putExtra("tag", 16);
		intent.putExtra("orderAction", PrivateNumberUtils.buildGiftJson(receiverId));
		startActivity(intent);
	}

	/**
	 * Started for result with request code 101 so onActivityResult handles its outcome; it also
	 * carries the stored credit-card discount, which may still be null.
	 */
	private void startBrainTreePayActivity(String receiverId, String price, String productId) {
		if (StringUtil.isEmpty(price) || StringUtil.isEmpty(productId)) {
			dismissLoading();
			return;
		}

		Intent intent = new Intent(this, BrainTreePurchaseActivity.class);
		intent.putExtra("planId", productId);
		intent.putExtra("from", "ChooseFriendToUseActivity");
		if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
			intent.putExtra("price", ActivityHolder.testPrice);
		} else {
			intent.putExtra("price", price);
		}
		intent.putExtra("receiver_user_id", receiverId);
		intent.putExtra("orderAction", PrivateNumberUtils.buildGiftJson(receiverId));
		intent.putExtra("tag", 15);
		intent.putExtra("CreditCardDiscount", creditCardDiscount);
		startActivityForResult(intent, 101);
	}

	/*
	 * Pay method choosing
	 */
	private void showPayMethodDialog(String friendUserId, String productId, String price) {
		// The handler is registered on the clientCallback created in onResume and given status 16,
		// the same tag the order-result receiver checks.
		codeDialog = PrivateNumberUtils.createAlipayHandler(String.valueOf(AppDataManager.getInstance(this).getCurrentUserId()), this, this, new CodeBean(), false, friendUserId);
		clientCallback.registHandler(codeDialog);
		codeDialog.setStatus(16);

		// check network
		if (AppDataManager.peekInstance().hasNetwork) {
			getResources().getStringArray(R.array.private_paymethod_choose);
			// The payment-method dialog is shown only outside the China region.
			if (!FileUtil.isChinaRegion(this)) {
				PaymentMethodDialog.showPaymentMethodsWithoutAndroidPay(this, creditCardDiscount, new PurchaseChoiceListener(friendUserId, productId, price));
			}
		} else {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.net_error_title);
			dialog.setMessage(R.string.net_error2);
			dialog.setPositiveButton(R.string.ok, null);
			dialog.show();
		}
	}

	@Override
	public void isCancelled() {
		// show loading and network tips
		showLoading();
		showNetworkError();
	}

	@Override
	public void onCancelled() {
		// dismiss loading
		dismissLoading();
	}

	@Override
	public void onFailed() {
		// dismiss loading
		dismissLoading();
	}

	/**
	 * Holds the receiver, plan and price captured when the dialog opened; choice 0 opens the card
	 * payment screen, 1 the other payment screen, and other choices do nothing.
	 */
	class PurchaseChoiceListener implements android.content.DialogInterface.OnClickListener {
		private String receiverUserId;
		private String planId;
		private String price;

		PurchaseChoiceListener(String receiverUserId, String planId, String price) {
			this.receiverUserId = receiverUserId;
			this.planId = planId;
			this.price = price;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:// credit card
				startBrainTreePayActivity(receiverUserId, price, planId);
				break;
			case 1:
				startPayActivity(receiverUserId, price, planId);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 comes from startBrainTreePayActivity; results other than RESULT_OK are
		// ignored, and its error codes are handled as in the order-result broadcast.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 101:
				if (data != null) {
					int market_Result = data.getIntExtra("orderNumberErrCode", -1);
					if (market_Result == 0) {// ok
						ChatGroup group = (ChatGroup) data.getSerializableExtra("get_chatgroup");
						if (group != null && !StringUtil.isEmpty(group.groupId)) {
							// go chat
							GiftGroupHelper.openChatView(group, ChooseFriendToUseActivity.this);
							finish();
						}
					} else if (market_Result == 34) {// error
						PrivateNumberUtils.showGiftFailedDialog(ChooseFriendToUseActivity.this);
					}
				}
				break;
			}
		}
	}

	private void queryVirtualProducts() {
		showLoading();

		if (AppDataManager.peekInstance().hasNetwork) {
			// Defaults to US with currency id 2 and switches to CN only in the China region;
			// without network no request is sent, and the reply arrives as the product-list
			// broadcast with tag 19.
			String countryCode = "US";
			int currencyId = 2;

			if (FileUtil.isChinaRegion(ChooseFriendToUseActivity.this)) {
				countryCode = "CN";
			}

			Jucore.getInstance().getVirtualNumberInst().GetVirtualProductList(0L, 19, currencyId, 100, countryCode, "com.cysano.cysanoAdhoc", "");
		}

		showNetworkError();
	}
}
