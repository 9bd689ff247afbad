/*
 * Screen listing premium settings pages with a buy button. On buy, FileUtil.getNetState chooses
 * between opening the payment-method dialog, or showing a loading dialog, starting registration or
 * a connection, and arming a timeout task. statusReceiver picks up the connect broadcast,
 * dismisses the loader and opens the dialog if a purchase was waiting. Purchase state is read
 * again from PremiumFeatures on create, on broadcasts, on the card activity's result and on
 * handler messages. messageHandler stores the trade number and product from one message, and uses
 * them when a later payment-result message reports success. onDestroy clears the shared payment
 * flags and cancels timers.
 */
package ws.cysano.im.ui.others.vault;

import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.IntPair;
import ws.cysano.im.model.purchase.PayMainActivity;
import ws.cysano.im.model.purchase.alipay.AlipayResult;
import ws.cysano.im.model.purchase.billing.Base64Encoder;
import ws.cysano.im.model.purchase.billing.ParamUtil;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.purchase.vault.VaultBrainTreePurchaseActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.RegisterUtil;
import ws.cysano.privatecall.R;

public class VaultAdvancedVersionActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Used as the log tag and as the "from" extra for the card purchase activity.
	 */
	public static String logTag9 = "VaultAdvancedVersionActivity";

	private RelativeLayout hideLayout;
	private ImageView dividerLine;
	private Button buyButton;
	private TextView pendingText;
	private TextView titleView;
	/**
	 * Created in initViews and cancelled and nulled by cancelPendingTasks. A cancelled Timer
	 * cannot schedule again, which is why onClick makes a new one when the field is null.
	 */
	private Timer timer;
	private LoadingDialog progressDialog;
	MyVaultClientInstCallback vaultCallback;
	/**
	 * needsPurchaseCheck is cleared once a purchase or pending state is seen, and onCreate reads
	 * it to decide whether to connect. pendingDialogEnabled allows one pending notice.
	 * waitingForPayment marks a buy tap made while offline, which the connect broadcast then
	 * resumes.
	 */
	private boolean needsPurchaseCheck = true,
			pendingDialogEnabled = true, waitingForPayment = false;
	private PayTimeoutTask timeoutTask;
	/**
	 * Static, so it is shared by every instance of this screen: set false in onCreate and true in
	 * onDestroy, and checked by messageHandler before refreshing.
	 */
	private static boolean isDestroyed = false;
	/**
	 * Filled by message 21000/101 and read when a later payment-result message arrives.
	 */
	private String tradeNo, productId;

	/**
	 * Runs on the Timer's thread. It acts only while the loader is still showing, so if a connect
	 * broadcast has already dismissed it, the task does nothing.
	 */
	class PayTimeoutTask extends TimerTask {

		@Override
		public void run() {
			if (null != progressDialog && progressDialog.isShowing()
					&& !isFinishing()) {
				progressDialog.dismiss();
				waitingForPayment = false;
				Logger.info(logTag9, "task time out");
				showPayTimeoutDialog();
			}
		}
	}

	private void showPayTimeoutDialog() {
		// Posted to the UI thread because PayTimeoutTask calls this from the Timer thread.
		runOnUiThread(new Runnable() {
			public void run() {
				MessageDialog timeOutDialog = new MessageDialog(
						VaultAdvancedVersionActivity.this);
				timeOutDialog
						.setTitle(R.string.private_credit_card_pay_time_out_title);
				timeOutDialog
						.setMessage(R.string.private_credit_card_pay_time_out_content);
				timeOutDialog.setSinglePositiveButton(R.string.ok,
						null);
				timeOutDialog.show();
			}
		});
	}

	private void showNetErrorDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				MessageDialog netErrorDialog = new MessageDialog(
						VaultAdvancedVersionActivity.this);
				netErrorDialog.setTitle(R.string.net_error_title);
				netErrorDialog.setMessage(R.string.net_error);
				netErrorDialog.setSinglePositiveButton(R.string.ok,
						null);
				netErrorDialog.show();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isDestroyed = false;
		setContentView(R.layout.vault_advanced_version_layout);
		initViews();

		// refreshPremiumState runs before the check below because it may clear needsPurchaseCheck,
		// and then no connection is started.
		FileUtil.attach();
		refreshPremiumState();

		if (needsPurchaseCheck) {
			FileUtil.connect(true);
		}

		// The receiver is unregistered in onDestroy. The line after this makes messageHandler the
		// application's handler.
		registerStatusReceiver();
		((KexinApp) getApplication()).setHandler(messageHandler);

		// Must exist before onResume, which registers messageHandler on it.
		vaultCallback = new MyVaultClientInstCallback(this);
	}

	private void showProgressDialog() {
		if (null != progressDialog && !progressDialog.isShowing()
				&& !isFinishing()) {
			progressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (null != progressDialog && progressDialog.isShowing()
				&& !isFinishing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Timer.cancel drops every scheduled task. The task is also cancelled on its own, with
	 * failures only logged.
	 */
	private void cancelPendingTasks() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timeoutTask != null)
			try {
				timeoutTask.cancel();
				timeoutTask = null;
			} catch (Exception e) {
				Logger.info(logTag9, "task canceled:" + e.toString());
			}
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.mid_text_view);
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.filter_layout).setOnClickListener(this);
		findViewById(R.id.voicemail_layout).setOnClickListener(this);
		findViewById(R.id.emoji_layout).setOnClickListener(this);
		findViewById(R.id.vault_layout).setOnClickListener(this);
		findViewById(R.id.psw_layout).setOnClickListener(this);
		findViewById(R.id.applock_layout).setOnClickListener(this);
		findViewById(R.id.locksrcn_layout).setOnClickListener(this);
		findViewById(R.id.hide_layout).setOnClickListener(this);
		hideLayout = (RelativeLayout) findViewById(R.id.hide_layout);
		hideLayout.setOnClickListener(this);
		dividerLine = (ImageView) findViewById(R.id.line_4);
		buyButton = (Button) findViewById(R.id.buy_button);
		buyButton.setOnClickListener(this);
		pendingText = (TextView) findViewById(R.id.transaction_pending);
		progressDialog = new LoadingDialog(this);
		timer = new Timer();

		// When the feature is disabled, the hide row and its divider are removed.
		if (AppPackageUtil.isFeatureDisabled(this)) {
			hideLayout.setVisibility(View.GONE);
			dividerLine.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the PART1 setting first and falls back to the NEW PART1 setting. state is taken only
	 * when the first value matches one of the two listed values; otherwise it stays -1 and only
	 * the tips update runs. Example: a pair (0x7, 2) gives state 7 and numState 2, which leads to
	 * the pending branch and a one-time notice.
	 */
	private void refreshPremiumState() {
		updateAdvancedVersionTips();
		int state = -1, numState = 0;
		IntPair settingInfo = new IntPair();
		settingInfo = PremiumFeatures
				.getSettingInfo("CM_AND_IAP_PREMIUM_FEATURES_PART1");
		if (settingInfo.first == 0x7
				|| settingInfo.first == 96125487) {
			state = settingInfo.first;
			numState = settingInfo.second;
		} else {
			settingInfo = PremiumFeatures
					.getSettingInfo("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
			if (settingInfo.first == 0x7
					|| settingInfo.first == 96125487) {
				state = settingInfo.first;
				numState = settingInfo.second;
			}
		}
		if (state == 4) {// ========== failed ================//
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.transaction_failed);
			messageDialog.setMessage(R.string.transaction_fail_content);
			messageDialog.setSinglePositiveButton(R.string.ok,
					null);
			messageDialog.show();
			buyButton.setVisibility(View.VISIBLE);
			pendingText.setVisibility(View.GONE);
		} else if (state == 0x7
				|| state == 96125487) { // ========== pending ================//
			// Pending: the buy button and the pending label are hidden, and the title turns red to
			// show the pending text.
			showPendingDialog(numState);
			needsPurchaseCheck = false;
			buyButton.setVisibility(View.GONE);
			pendingText.setVisibility(View.GONE);
			titleView.setText(R.string.transaction_pending);
			titleView.setTextColor(Color.RED);
		}
	}

	private void registerStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ws.cysano.im.model.constant.WAIT_PREMIUM");
		filter.addAction(BroadcastActions.actionConnectState);
		filter.addAction("ws.cysano.im.model.constant.QUERY_MM_BROADCAST");
		filter.addAction("notifyActivityRegisterFailed");
		registerReceiver(statusReceiver, filter);
	}

	/**
	 * Runs on the main thread, so it can touch views and dialogs directly.
	 */
	BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ws.cysano.im.model.constant.WAIT_PREMIUM")) {
				refreshPremiumState();
			} else if (intent.getAction().equals(
					"notifyActivityRegisterFailed")) {
				// A failed registration ends the wait the same way a timeout does: cancel the
				// task, dismiss the loader, show the timeout dialog.
				if (timeoutTask != null)
					try {
						timeoutTask.cancel();
						timeoutTask = null;
					} catch (Exception e) {
						Logger.info(logTag9, "task cancell:" + e.toString());
					}

				dismissProgressDialog();
				showPayTimeoutDialog();
			} else if (intent.getAction().equals(
					BroadcastActions.actionConnectState)) {
				// Acts only when AppDataManager reports connected. The pay dialog opens only if
				// the buy tap happened while offline.
				if (AppDataManager.peekInstance().connected) {
					if (timeoutTask != null)
						try {
							timeoutTask.cancel();
							timeoutTask = null;
						} catch (Exception e) {
							Logger.info(logTag9, "task cancell:" + e.toString());
						}

					dismissProgressDialog();
					if (waitingForPayment == true) {
						showPayMethodDialog();
					}
				}

			} else if (intent.getAction().equals(
					"ws.cysano.im.model.constant.QUERY_MM_BROADCAST")) {
				intent.getIntExtra("errCode", 0);
			}
		}
	};

	/**
	 * Once any purchase is seen, the buy button goes and needsPurchaseCheck is cleared, so
	 * onCreate starts no connection.
	 */
	private void updateAdvancedVersionTips() {
		if (PremiumFeatures.isAnyPurchasedExt()) {
			needsPurchaseCheck = false;
			buyButton.setVisibility(View.GONE);
			titleView.setText(R.string.advan_ver_tip1);
			titleView.setTextColor(getResources().getColor(R.color.micro_black));
			pendingText.setVisibility(View.GONE);
		} else {
			titleView.setText(R.string.advan_ver_tip3);
			titleView.setTextColor(getResources().getColor(R.color.micro_black));
		}
	}

	@Override
	public void onClick(View v) {
		// Global guard against quick repeat taps. The buy button also has its own 3000 ms guard
		// below.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.buy_button:
			if (DoubleClickGuard.isFastDoubleClickOnButton(3000L,
					R.id.buy_button))
				return;

			// Per the log text: 1 is online and opens the dialog at once; 2 is not registered,
			// starts registration and times out after 20000 ms; 3 is registered but offline,
			// connects and times out after 15000 ms; 4 has no network. Any other value does
			// nothing.
			switch (FileUtil.getNetState()) {
			case 1:
				Logger.info("AdvancedVersionActivity", "pay btn clicked! server is on line");
				showPayMethodDialog();

				break;

			case 2:
				Logger.info("AdvancedVersionActivity",
						"pay btn clicked，not online, not regist");
				waitingForPayment = true;
				this.showProgressDialog();
				// Each offline tap replaces timeoutTask with a new task, so only the latest one
				// can be cancelled through the field.
				timeoutTask = new PayTimeoutTask();

				if (timer == null) {
					timer = new Timer();
				}

				timer.schedule(timeoutTask, 20000);
				Logger.info("AdvancedVersionActivity", "registerProcess");
				RegisterUtil.startRegister(VaultAdvancedVersionActivity.this);

				break;

			case 3:
				Logger.info("AdvancedVersionActivity",
						"pay btn clicked，not online, but has regist");
				waitingForPayment = true;
				this.showProgressDialog();
				timeoutTask = new PayTimeoutTask();

				if (timer == null) {
					timer = new Timer();
				}

				timer.schedule(timeoutTask, 15000);
				FileUtil.connect(true);

				break;

			case 4:

				Logger.info("AdvancedVersionActivity",
						"pay btn clicked! has not net work");
				showNetErrorDialog();

				break;
			}

			break;

		// PageIndex tells AdvancedVerSetActivity which page to open.
		case R.id.vault_layout:
			openSettingsPage(4);
			break;
		case R.id.psw_layout:
			openSettingsPage(5);
			break;
		case R.id.applock_layout:
			Intent intent = new Intent();
			intent.setClass(VaultAdvancedVersionActivity.this,
					AppLockManagerActivity.class);
			startActivity(intent);
			break;
		case R.id.locksrcn_layout:
			openSettingsPage(0);
			break;
		case R.id.hide_layout:
			openSettingsPage(1);
			break;
		}

	}

	/**
	 * waitingForPayment is cleared even when the dialog is disabled, so a later connect broadcast
	 * does not open it again.
	 */
	private void showPayMethodDialog() {
		if (!FileUtil.isPayDialogDisabled(this)) {
			String payMethods[] = getResources().getStringArray(
					R.array.private_paymethod_choose);
			new AlertDialog.Builder(this)
					.setTitle(R.string.private_payment_method)
					.setItems(payMethods, payMethodListener).show();
		}

		this.waitingForPayment = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the per-button guard so the buy button reacts at once after the user comes back.
		DoubleClickGuard.resetLastButton();
	}

	private DialogInterface.OnClickListener payMethodListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Indexes follow the order of the private_paymethod_choose array resource.
			switch (which) {
			case 0:
				// credit card payment
				startCreditCardPayment();
				break;
			case 1:
				// paypal payment
				startPaypalPayment();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Request code 101 lets onActivityResult refresh the state on RESULT_OK. Build type 1 sends a
	 * fixed price of "0.01"; other builds use the price string resource.
	 */
	private void startCreditCardPayment() {
		AnalyticsReporter.trackOnce(this, "pay_credit_card_ga", "Vault Pay", "pay_credit_card", null);
		Intent intent = new Intent(this, VaultBrainTreePurchaseActivity.class);
		intent.putExtra("planId",
				"CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
		if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
			intent.putExtra("price", "0.01");
		} else {
			intent.putExtra("price",
					getString(R.string.advan_ver_new_part1_price));
		}
		intent.putExtra("from", logTag9);
		startActivityForResult(intent, 101);
	}

	/**
	 * Started without a result code, so the state for this path updates only through broadcasts or
	 * handler messages.
	 */
	private void startPaypalPayment() {
		AnalyticsReporter.trackOnce(this, "pay_paypal_ga", "Vault Pay", "pay_paypal_card", null);
		Intent intent = new Intent(this, PayMainActivity.class);
		intent.putExtra("planId",
				"CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
		if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
			intent.putExtra("price", "0.01");
		} else {
			intent.putExtra("price",
					getString(R.string.advan_ver_new_part1_price));
		}
		intent.putExtra("receiver_user_id", "");
		intent.putExtra("tag", 0);
		intent.putExtra("orderAction", "");
		startActivity(intent);
	}

	private void openSettingsPage(int index) {
		Intent intent = new Intent(this, AdvancedVerSetActivity.class);
		intent.putExtra("PageIndex", index);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 101:
			if (resultCode == RESULT_OK) {
				refreshPremiumState();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		vaultCallback.registHandler(messageHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The try block logs a failure instead of crashing during teardown. If detach throws,
		// unregisterReceiver is not reached.
		isDestroyed = true;
		AppDataManager.peekInstance().alipayInProgress = false;
		AppDataManager.peekInstance().alipayResultPending = false;
		AppDataManager.peekInstance().purchaseInProgress = false;
		cancelPendingTasks();
		try {
			FileUtil.detach();
			unregisterReceiver(statusReceiver);
		} catch (Exception e) {
			Logger.info(logTag9, "unregist " + e.toString());
		}
	}

	// Shows the pending-transaction notice at most once per screen
	private void showPendingDialog(int pendingState) {
		// Only pendingState 2 shows the notice, but the flag is cleared after any call. A first
		// call with another state therefore stops the notice for good.
		if (pendingDialogEnabled && pendingState == 2) {
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.pn_pending_trans_title);
			messageDialog.setMessage(R.string.pn_pending_trans_content);
			messageDialog.setSinglePositiveButton(R.string.ok,
					null);
			messageDialog.show();
		}
		pendingDialogEnabled = false;
	}

	/**
	 * Built with no Looper argument while the activity is constructed, so it handles messages on
	 * the main thread and may touch views.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 21000:
				// arg1 101 Base64-decodes "dataString", pulls out_trade_no from it and marks a
				// result as pending in AppDataManager. 102 records the purchase before refreshing;
				// 103 and 104 only refresh, and only while isDestroyed is false.
				if (msg.arg1 == 101) {
					Bundle data = msg.getData();
					String jucoreResultStr = data.getString("dataString");
					productId = data.getString("productId");
					String result = new String(
							Base64Encoder.decodeBase64(jucoreResultStr));
					tradeNo = ParamUtil.getParamValue(result, "out_trade_no");
					AppDataManager.peekInstance().alipayInProgress = true;
					AppDataManager.peekInstance().alipayResultPending = true;

					Thread queryThread = new Thread() {
						@Override
						public void run() {
						}
					};
					queryThread.start();

				} else if (msg.arg1 == 102) {
					PremiumFeatures.setFeaturePurchased(true, VaultAdvancedVersionActivity.this, "PremiumPart1FeatursPurchase");
					if (!isDestroyed) {
						refreshPremiumState();
					}

				} else if (msg.arg1 == 103) {
					if (!isDestroyed) {
						refreshPremiumState();
					}

				} else if (msg.arg1 == 104) {
					if (!isDestroyed) {
						refreshPremiumState();
					}
				}
				break;

			case 1:
			case 2:
				// The pending flags are cleared before parsing. If statusCode is not numeric,
				// break leaves the switch with no notify and no log.
				AppDataManager.peekInstance().alipayInProgress = false;
				refreshLockTimer();
				AppDataManager.peekInstance().alipayResultPending = false;
				String resultStr = (String) msg.obj;
				AlipayResult payResult = new AlipayResult(resultStr);
				payResult.parse();

				long numStatus;
				try {
					numStatus = Long.parseLong(payResult.statusCode);
				} catch (Exception e) {
					Logger.error("Alipay - get numberStatus", "Exception! "
							+ e.getMessage());
					break;
				}

				// 交易成功
				if (numStatus == 9000 && payResult.verified) {
					// Runs only when the status is 9000 and the result verified. The content is
					// Base64-encoded and sent with the product from ProductCatalog and the tradeNo
					// from message 21000/101, and a local purchase row is saved.
					String b64 = Base64Encoder.encodeBase64(payResult.getContent().getBytes());
					Jucore.getInstance().getClientInstance()
							.NotifyAlixpayPurchaseResult(new ProductCatalog().getProductId(productId), 0, b64, numStatus, tradeNo);
					PurchaseTableOperation.insertAlipayPurchaseSimple(tradeNo,
							96125487, b64,
							productId, VaultAdvancedVersionActivity.this);
				}

				// Logged for every numeric status, successful or not.
				Logger.info("Alipay - get resultStatus", "resultStatus = "
						+ payResult.resultStatus + ", tradeNo:" + tradeNo);
				break;

			default:
				break;
			}
		}
	};
}
