/*
 * Confirms a selected phone number and runs the server steps that follow: locking the number, or
 * rebinding it to an existing call plan when a coupon is present. It then stores the number
 * locally and moves to the next screen. onCreate reads a CodeBean and flags from the launching
 * intent and registers privateNumberReceiver. Button clicks start asynchronous requests through
 * Jucore's virtual-number instance, and their replies arrive as broadcasts that the receiver
 * handles. The click path and the receiver share codeBean, displayName and primaryFlag. After a
 * settings reply, navigateAfterSuccess picks the next screen once, based on GuideKeys.entrySource.
 */
package ws.cysano.im.ui.privatenumber;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivateNumberSettingParam;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.model.virtual_number.gift.GiftPhoneNumberManager;
import ws.cysano.im.model.virtual_number.trial.TrialNumberChecker;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.others.ThreeButtonDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class PrivateConfirmPhoneNumberActivity extends BasePrivateActivity
		implements OnClickListener {
	/**
	 * Starts true and is cleared by the first navigateAfterSuccess call, so repeated settings
	 * replies navigate at most once.
	 */
	private boolean navigationPending = true;
	/**
	 * True when no primary phone is stored yet. It is sent as 1 or 0 in the settings request and
	 * copied into codeBean.verified before the bean is passed on or saved.
	 */
	private boolean primaryFlag;
	/**
	 * Default display name read in initData; submitNumberSetting sends it, and the receiver also
	 * stores it in codeBean.verifyCode.
	 */
	private String displayName;
	/**
	 * Parcelable from the "code_bean" extra; if it is missing, initData finishes the activity.
	 */
	private CodeBean codeBean;
	/**
	 * Dashed form of the number, shown in tv_phone and reused as the title of the confirm dialog.
	 */
	private String formattedPhoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_confirm_phone_number);
		// The loading dialog must exist before the receiver is registered, because several
		// receiver branches call dismissLoading.
		initProgressDialog();
		registerPrivateNumberReceiver();
		// initData runs last; if it finishes for a missing bean, the receiver is already
		// registered and onDestroy still has something to unregister.
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A US number that is not special (enabled false) and has a positive status is recorded in
		// the GiftPhoneNumberManager singleton as the selected, pending code.
		if (usPhone && !codeBean.enabled && codeBean.status > 0) {
			GiftPhoneNumberManager.getInstance().selectedEntered = true;
			GiftPhoneNumberManager.getInstance().pendingCode = codeBean;
		}

		// The screen event label depends only on codeBean.enabled; the tracker event below is sent
		// in both cases.
		if (codeBean.enabled) {
			AnalyticsReporter.sendEvent(this, "Private Number",
					"\u79c1\u5bc6\u53f7\u7801-\u9753\u53f7\u786e\u8ba4\u754c\u9762", null, 0);
		} else {
			AnalyticsReporter.sendEvent(this, "Private Number",
					"\u79c1\u5bc6\u53f7\u7801-\u53f7\u7801\u786e\u8ba4\u754c\u9762", null, 0);
		}

		AnalyticsTracker.trackEvent("Private Number",
				"PrivateConfirmPhoneNumberActivity", null, 0);
	}

	/**
	 * Read from the "isUsPhone" extra in initData, defaulting to false; onStart reads it
	 * afterwards.
	 */
	private boolean usPhone = false;

	private void initProgressDialog() {
		// Assigns the progressDialog field inherited from BasePrivateActivity; showLoading and
		// dismissLoading act on it.
		progressDialog = new LoadingDialog(this);
		progressDialog.setIndeterminate(true);
	}

	private void initData() {
		codeBean = (CodeBean) getIntent().getParcelableExtra("code_bean");
		usPhone = getIntent().getBooleanExtra("isUsPhone", false);
		if (codeBean == null) {
			Logger.info("PrivateConfirmPhoneNumberActivity", "codeBean is null");
			AnalyticsReporter.sendEvent(this, "Private Number",
					"private_number_codebean_null", null, 0);
			finish();
		} else {
			formattedPhoneNumber = codeBean.formatNumberWithDashes();
			((TextView) findViewById(R.id.tv_phone)).setText(formattedPhoneNumber);
			displayName = PrivateNumberTableOperation.getDefaultDisplayName();
			primaryFlag = !PrivateNumberTableOperation.hasPrimaryPhone();
			// && binds tighter than ||, so the test is status > 0 and (usPhone or (enabled and a
			// trial number exists)). Example: status 3, usPhone false, enabled true, trial number
			// present passes the test. The button then appears only if the user has no trial call
			// on record.
			if (codeBean.status > 0
					&& (usPhone || codeBean.enabled && TrialNumberChecker.hasTrialNumber())) {
				UserProfile profile = AppDataManager.peekInstance().getUserProfile();
				Logger.info("TAG", "phoneCode----" + PreferenceKeys.getString2("phoneCode", this));
				Logger.info("TAG", "mobie-----" + profile.mobile);
				// the trial is offered only once
				if (!PrivateNumberTableOperation.hasTrialCall(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()))) {
					findViewById(R.id.btn_try).setVisibility(View.VISIBLE);
				}
			}
			// A non-empty "coupon" extra relabels the continue button and sets hasCoupon; onClick
			// then rebinds instead of confirming.
			if (!StringUtil.isEmpty(getIntent().getStringExtra("coupon"))) {
				((Button) findViewById(R.id.btn_continue)).setText(R.string.ok);
				hasCoupon = true;
			}
			// Reads the trial button's visibility set above, so this report must stay after the
			// trial check.
			if (codeBean.enabled) {
				if (findViewById(R.id.btn_try).getVisibility() == View.VISIBLE) {
					AnalyticsReporter.sendEvent(this, "Feature Number Trial",
							"feature_number_trial_qualified", null, 0);
				} else {
					AnalyticsReporter.sendEvent(this, "Feature Number Trial",
							"feature_number_trial_qualified_no", null, 0);
				}
			}
		}
	}

	/**
	 * Listens for the lock, order and settings reply actions. On API 33 and later the receiver is
	 * registered as not exported; on older versions only senders holding the given permission can
	 * deliver.
	 */
	private void registerPrivateNumberReceiver() {
		IntentFilter filter = new IntentFilter(
				"ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
		filter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
		filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(privateNumberReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(privateNumberReceiver, filter,
					BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				onBackPressed();
				break;
			case R.id.btn_try:
				openTrialPackage();
				break;
			case R.id.btn_continue:
				// With a coupon, the loading dialog is made non-cancelable so it cannot be
				// dismissed during the rebind; the order reply dismisses it.
				if (!StringUtil.isEmpty(getIntent().getStringExtra("coupon"))) {
					progressDialog.setCancelable(false);
					rebindPhoneNumber(codeBean);
				} else {
					confirmNumber();
				}
				break;
			default:
				break;
		}
	}

	BroadcastReceiver privateNumberReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies are dropped entirely when the inherited isDialogAllowed check fails, so the
			// loading dialog is left as it is.
			if (!isDialogAllowed()) {
				return;
			}
			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
				boolean result = intent.getBooleanExtra("lock_phone_number",
						false);
				// On success, displayName and primaryFlag are written into codeBean so that the
				// package screen receives them in the parcel. Country code 1 opens the
				// single-country package screen; any other code opens the multi-country screen.
				if (result) {
					codeBean.verifyCode = displayName;
					codeBean.verified = primaryFlag;

					switch (codeBean.countryCode) {
						case 1:
							openSelectPackage();
							break;
						default:
							openMultiCountrySelectPackage();
							break;
					}
				} else {
					// A missing errCode reads as -1 and, like -2, shows the timeout toast. 0 shows
					// nothing, 660 reports the number as unavailable, and any other code shows a
					// server failure. Loading is dismissed after every outcome.
					int errCode = intent.getIntExtra("errCode", -1);
					switch (errCode) {
						case -1:
						case -2:
							Toast.makeText(context, R.string.timeout_content,
									Toast.LENGTH_LONG).show();
							break;
						case 0:
							// nothing to show
							break;
						case 660:
							Toast.makeText(context,
									R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG)
									.show();
							break;
						default:
							Toast.makeText(context,
									R.string.private_toast_server_failure,
									Toast.LENGTH_LONG).show();
					}
				}
				dismissLoading();
			}
			else if ("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER".equals(action)) {
				boolean result = intent.getBooleanExtra("result", false);
				// On success, loading stays visible until the settings reply arrives in the
				// SET_PRIVATE_NUMBER_PARAM branch.
				if (result) {
					submitNumberSetting();
				} else {
					Toast.makeText(context,
							R.string.private_toast_server_failure,
							Toast.LENGTH_LONG).show();
					dismissLoading();
				}
			}
			else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
				int commandTag = intent.getIntExtra("command_tag", 0);
				// Only command tag 2 is handled, the tag the rebind request passes. Replies with
				// other tags leave the loading dialog showing.
				if (commandTag == 2) {
					int errCode = intent.getIntExtra("errCode", -1);
					switch (errCode) {
						case -2:
							Toast.makeText(context, R.string.timeout_content,
									Toast.LENGTH_LONG).show();
							dismissLoading();
							break;
						case 0:
							// errCode 0 alone is not success: "result" must also be exactly 0 (a
							// missing extra reads as -1) and the reply's "coupon" extra must be
							// empty.
							int size = intent.getIntExtra("result", -1);
							if (size != 0) {
								Toast.makeText(context,
										R.string.private_toast_server_failure,
										Toast.LENGTH_LONG).show();
								dismissLoading();
								break;
							}

							String coupon = intent.getStringExtra("coupon");
							if (!StringUtil.isEmpty(coupon)) {
								Toast.makeText(context,
										R.string.private_toast_server_failure,
										Toast.LENGTH_LONG).show();
								dismissLoading();
								break;
							}

							int callplanId = intent.getIntExtra("callPlanId", 0);
							Logger.info("PrivateConfirmPhoneNumberActivity", "has confirm rebind phonenumber:" + codeBean.phoneNumber + ", callplanid:" + callplanId);
							Callplan giftCallPlan = PrivateNumberTableOperation.findCallplanById(callplanId);

							// giftCallPlan is not null and id is gift plan ,
							// update message with no msgId
							if (giftCallPlan != null && giftCallPlan.giftFlag == 1
									&& !StringUtil.isEmpty(giftCallPlan.productId)
									&& giftCallPlan.giftSender > 0) {
								Logger.info("PrivateConfirmPhoneNumberActivity", "giftCallPlan , update msg with no msgId , productId:" + giftCallPlan.productId + ", giftSender:" + giftCallPlan.giftSender);
								ChatGroupMessageTableOperation.updateGiftMessage(null,
										1,
										"messageHigh",
										giftCallPlan.giftSender,
										new ProductCatalog()
												.getPlanGroup(giftCallPlan.productId));
							}
							// Removes the call plan the number was rebound to and clears the
							// session token. It then tells the reselect screen, within this
							// package only, to close.
							PrivateNumberTableOperation.deleteCallPlan(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), callplanId);
							AppDataManager.peekInstance().setSessionToken(null);
							Intent closeOldActivityIntent = new Intent(
									"ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
							closeOldActivityIntent
									.setPackage(getPackageName());
							sendBroadcast(closeOldActivityIntent);

							// The local save happens before the list and balance refreshes and the
							// settings request. Loading stays up until the settings reply
							// dismisses it.
							saveLocalPhoneNumber();

							requestPrivateNumberList();
							requestBalance();

							submitNumberSetting();
							break;
						default:
							Toast.makeText(context,
									R.string.private_toast_server_failure,
									Toast.LENGTH_LONG).show();
							dismissLoading();
					}
				}
			} else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM"
					.equals(action)) {
				int commandTag = intent.getIntExtra("command_tag", 0);
				// Only tag 2 saves the number, but loading is dismissed for any tag. The extra key
				// "param_staus" must match the sender's spelling exactly.
				if (commandTag == 2) {
					boolean paramStatus = intent
							.getBooleanExtra("param_staus", false);
					saveManagedNumber(paramStatus);
				}
				dismissLoading();
			}
		}
	};

	private void requestPrivateNumberList() {
		// Sends the request and ignores its reply here; a failure is only logged and does not
		// affect the loading dialog.
		try {
			Jucore.getInstance().getVirtualNumberInst().GetPrivateNumberList(0, 2);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateConfirmPhoneNumberActivity", e.getMessage());
		}
	}

	private void requestBalance() {
		// Same pattern as requestPrivateNumberList: sends the request without waiting, and only
		// logs failures.
		try {
			Jucore.getInstance().getVirtualNumberInst().GetMyBalance(0, 2);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateConfirmPhoneNumberActivity", e.getMessage());
		}
	}

	/**
	 * Builds a PhoneBean from codeBean; voicemailLimit holds the "callPlanId" extra, and
	 * primaryFlag takes whatever codeBean.verified holds at this point. Rows are keyed by the old
	 * "phone_number" extra. The old row is first updated to the new number, then the row with the
	 * old number is deleted, and finally the new bean is inserted.
	 */
	private void saveLocalPhoneNumber() {
		PhoneBean pb = new PhoneBean();
		pb.countryCode = codeBean.countryCode;
		pb.areaCode = codeBean.areaCode;
		pb.phoneNumber = codeBean.phoneNumber;
		pb.payType = 1;
		pb.primaryFlag = codeBean.verified;
		pb.displayName = displayName;
		pb.hidden = codeBean.enabled;
		pb.voicemailTime = System.currentTimeMillis();
		pb.serviceFlag = 0;
		pb.sortIndex = 0;
		pb.providerId = codeBean.providerId;
		// Numbers with the ISO country "CA" get a fixed package service id; other countries take
		// the bean's id, or an empty string when it is null.
		if (codeBean.isoCountryName != null
				&& codeBean.isoCountryName.equals("CA")) {
			pb.packageServiceId = "CM00001";// always fixed value
		} else {
			pb.packageServiceId = (codeBean.packageServiceId != null ? codeBean.packageServiceId
					: "");
		}
		pb.voicemailLimit = getIntent().getIntExtra("callPlanId", 0);
		Logger.info("TAG", "phone2--" + getIntent().getStringExtra("phone_number"));
		Logger.info("TAG", "phone3--" + pb.phoneNumber);
		PrivateNumberTableOperation.updatePhoneNumber(String.valueOf(AppDataManager
				.peekInstance().getCurrentUserId()), getIntent().getStringExtra(
				"phone_number"), pb.phoneNumber);
		PrivateNumberTableOperation.deletePhoneNumber(String.valueOf(AppDataManager
				.peekInstance().getCurrentUserId()), getIntent().getStringExtra(
				"phone_number"));
		PrivateNumberTableOperation.insertPhoneBean(String.valueOf(AppDataManager
				.peekInstance().getCurrentUserId()), pb);
	}

	private void confirmNumber() {
		// Type 2 numbers must be locked on the server first, and the reply returns through the
		// LOCK_PRIVATE_NUMBER branch. Any other type goes straight to a package screen chosen by
		// country code.
		if (codeBean.phoneType == 2) {
			showLoading();
			try {
				Jucore.getInstance().getVirtualNumberInst().LockSelectedNumber(
						0,
						0,
						codeBean.countryCode,
						codeBean.areaCode,
						codeBean.phoneNumber,
						0);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PrivateConfirmPhoneNumberActivity", e.getMessage());
				dismissLoading();
			}
			showNetworkError();
		} else {
			switch (codeBean.countryCode) {
				case 1:
					openSelectPackage();
					break;
				default:
					openMultiCountrySelectPackage();
					break;
			}
		}
	}

	private void submitNumberSetting() {
		// Command tag 2 makes the reply match the branch in the receiver that saves the number. If
		// the call throws, loading is dismissed here because no reply will come.
		PrivateNumberSettingParam settingParam = new PrivateNumberSettingParam();
		settingParam.phoneNumber = codeBean.phoneNumber;
		settingParam.displayName = this.displayName;
		settingParam.primaryFlag = this.primaryFlag ? 1 : 0;
		try {
			Jucore.getInstance().getVirtualNumberInst().PrivateNumberSetting(0,
					2,
					settingParam);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateConfirmPhoneNumberActivity", e.getMessage());
			dismissLoading();
		}
		showNetworkError();
	}

	/**
	 * The parameter shadows the field. Both calls pass command tag 2 and the "callPlanId" extra,
	 * which defaults to 0.
	 */
	private void rebindPhoneNumber(CodeBean codeBean) {
		if (codeBean != null) {
			showLoading();
			try {
				Logger.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum:" + codeBean.isoCountryName);
				// The "CA" path additionally sends the fixed package service id and the provider
				// id; the other path omits both.
				if (codeBean.isoCountryName != null
						&& codeBean.isoCountryName.equals("CA")) {
					Logger.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum_CA:"+ codeBean.phoneNumber);
					Jucore.getInstance().getVirtualNumberInst().RebindPhoneNumToCallPlan(
							0,
							2,
							codeBean.countryCode,
							codeBean.areaCode,
							codeBean.phoneNumber,
							codeBean.phoneType,
							getIntent().getIntExtra("callPlanId", 0),
							codeBean.enabled,
							"CM00001",
							codeBean.providerId);
				} else {
					Logger.info("PrivateConfirmPhoneNumberActivity",
							"RebindPhoneNum: cmdCookie--0commandTag--2countryCode--" + codeBean.countryCode +
							"areaCode--" + codeBean.areaCode +
							"phoneNumber--" + codeBean.phoneNumber +
							"phoneType--" + codeBean.phoneType +
							"rebindToCallPlanId--" + getIntent().getIntExtra("callPlanId", 0) +
							"specialNumber--" + codeBean.enabled);
					Jucore.getInstance().getVirtualNumberInst().RebindPhoneNumToCallPlan(
							0,
							2,
							codeBean.countryCode,
							codeBean.areaCode,
							codeBean.phoneNumber,
							codeBean.phoneType,
							getIntent().getIntExtra("callPlanId", 0),
							codeBean.enabled);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PrivateConfirmPhoneNumberActivity", e.getMessage());
				dismissLoading();
			}
			showNetworkError();
		}
	}

	private void openSelectPackage() {
		if (codeBean.enabled) {
			AnalyticsReporter.sendEvent(this, "Private Number",
					"\u79c1\u5bc6\u53f7\u7801\u2014\u9009\u4e2d\u9753\u53f7\u9009\u62e9\u5957\u9910", null, 0);
		} else {
			AnalyticsReporter.sendEvent(this, "Private Number",
					"\u79c1\u5bc6\u53f7\u7801\u2014\u9009\u4e2d\u53f7\u7801\u9009\u62e9\u5957\u9910", null, 0);
		}
		// Passes the dashed number, the raw number and the bean. This activity stays on the back
		// stack, so its receiver keeps running.
		Intent intent = new Intent(this, PrivateSelectPackageActivity.class);
		intent.putExtra("phone_number_format",
				codeBean.formatNumberWithDashes());
		intent.putExtra("phone_number", codeBean.phoneNumber);
		intent.putExtra("code_bean", codeBean);
		startActivity(intent);
	}

	private void openMultiCountrySelectPackage() {
		Intent intent = new Intent(this,
				PrivateMultiCountrySelectPackageActivity.class);
		intent.putExtra("phone_number_format",
				codeBean.formatNumberWithDashes());
		intent.putExtra("phone_number", codeBean.phoneNumber);
		intent.putExtra("code_bean", codeBean);
		startActivity(intent);
	}

	private void openTrialPackage() {
		if (codeBean.enabled) {
			AnalyticsReporter.sendEvent(this, "Feature Number Trial",
					"feature_number_trial_go_trial_view", null, 0);
		} else {
			AnalyticsReporter.sendEvent(this, "Private Number",
					"\u79c1\u5bc6\u53f7\u7801\u2014\u70b9\u51fbtrial\u5957\u9910", null, 0);
		}
		// Unlike the package screens, this screen is finished after the trial details screen
		// opens.
		Intent intent = new Intent(this,
				PrivateTrialPackageDetailsActivity.class);
		intent.putExtra("code_bean", codeBean);
		startActivity(intent);
		finish();
	}

	/**
	 * The primary flag is copied only when the settings reply reports success; otherwise
	 * codeBean.verified keeps its earlier value. The bean is inserted directly, without the update
	 * and delete done in saveLocalPhoneNumber.
	 */
	private void saveManagedNumber(boolean paramStatus) {
		codeBean.verifyCode = displayName;
		if (paramStatus) {
			codeBean.verified = primaryFlag;
		}
		PhoneBean pb = new PhoneBean();
		pb.countryCode = codeBean.countryCode;
		pb.areaCode = codeBean.areaCode;
		pb.phoneNumber = codeBean.phoneNumber;
		pb.payType = 1;
		pb.primaryFlag = codeBean.verified;
		pb.displayName = codeBean.verifyCode;
		pb.hidden = codeBean.enabled;
		pb.voicemailTime = System.currentTimeMillis();
		pb.serviceFlag = 0;
		pb.sortIndex = 0;
		pb.voicemailLimit = getIntent().getIntExtra("callPlanId", 0);
		pb.providerId = codeBean.providerId;
		if (codeBean.isoCountryName != null
				&& codeBean.isoCountryName.equals("CA")) {
			pb.packageServiceId = "CM00001";// always fixed value
		} else {
			pb.packageServiceId = (codeBean.packageServiceId != null ? codeBean.packageServiceId
					: "");
		}
		PrivateNumberTableOperation.insertPhoneBean(String.valueOf(AppDataManager
				.getInstance(this).getCurrentUserId()), pb);
		Logger.info("PrivateConfirmPhoneNumberActivity", "success，managerPhoneNumber, displayName:"
				+ displayName + ", phoneNumber:" + pb.phoneNumber);
		navigateAfterSuccess();
	}

	private void openPhoneNumberDetails() {
		Intent intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
		// Uses the "phone_number" extra when it is non-empty, falling back to codeBean's number.
		// When a coupon is present, codeBean's number overrides both.
		String phone =  getIntent().getStringExtra("phone_number");
		if (!StringUtil.isEmpty(phone)) {
			intent.putExtra("phone_number", phone);
		} else if (codeBean != null) {
			intent.putExtra("phone_number", codeBean.phoneNumber);
		}
		if (hasCoupon && codeBean != null) {
			intent.putExtra("phone_number", codeBean.phoneNumber);
		}
		// go_to 1 is sent on every path, together with the number chosen above.
		intent.putExtra("go_to", 1);
		startActivity(intent);
		finish();
	}

	/**
	 * Set in initData when a coupon extra is present; openPhoneNumberDetails then prefers
	 * codeBean's number.
	 */
	private boolean hasCoupon = false;

	private void navigateAfterSuccess() {
		if (navigationPending) {
			navigationPending = false;
			// Maps the entry source to a target: the two "show" sources open MainActivity
			// directly, and the three "ask cancel" sources show the dialog with flag 0, 1 or 2.
			// Any other value opens the number details screen.
			if (GuideKeys.SOURCE_SHOW_NUMBER.equals(GuideKeys.entrySource)) {
				openMainWithNumber();
			} else if (GuideKeys.SOURCE_SHOW_FEATURE.equals(GuideKeys.entrySource)) {
				openMainFeatureResult();
			} else if (GuideKeys.SOURCE_ASK_CANCEL_FIRST.equals(GuideKeys.entrySource)) {
				showConfirmDialog(this, 0);
			} else if (GuideKeys.SOURCE_ASK_CANCEL_SECOND.equals(GuideKeys.entrySource)) {
				showConfirmDialog(this, 1);
			} else if (GuideKeys.SOURCE_ASK_CANCEL_DETAILS.equals(GuideKeys.entrySource)) {
				showConfirmDialog(this, 2);
			} else {
				openPhoneNumberDetails();
			}
			// The source is cleared after use, so a later flow with no new source falls through to
			// the details screen.
			GuideKeys.entrySource = "";
		}
	}

	private void openMainWithNumber() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(GuideKeys.EXTRA_ACTION, GuideKeys.ACTION_SHOW_NUMBER);
		intent.putExtra(GuideKeys.EXTRA_PHONE_NUMBER, codeBean.phoneNumber);
		// CLEAR_TOP removes activities above an existing MainActivity instance, and this screen
		// finishes itself as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void openMainFeatureResult() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(GuideKeys.EXTRA_ACTION, GuideKeys.ACTION_SHOW_FEATURE);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void openMainCancelResultA() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(GuideKeys.EXTRA_ACTION, GuideKeys.ACTION_CANCEL_FIRST);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void openMainCancelResultB() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(GuideKeys.EXTRA_ACTION, GuideKeys.ACTION_CANCEL_SECOND);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * The first two buttons open the feature or number result in MainActivity. Cancel uses flag 0
	 * for cancel result A, 1 for result B and 2 for the details screen. The dialog is shown only
	 * while the activity is not finishing.
	 */
	public void showConfirmDialog(final Activity activity, final int flag) {
		if (activity != null) {
			ThreeButtonDialog alertDialog = new ThreeButtonDialog(activity);
			alertDialog.setTitleText(formattedPhoneNumber);
			alertDialog.setMessageResource(R.string.Key_6856);
			alertDialog.setFirstButton(R.string.Key_6857,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							openMainFeatureResult();
						}
					});
			alertDialog.setSecondButton(R.string.Key_6858,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							openMainWithNumber();
						}
					});
			alertDialog.setThirdButton(R.string.cancel,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (0 == flag) {
								openMainCancelResultA();
							} else if (1 == flag) {
								openMainCancelResultB();
							} else if (2 == flag) {
								openPhoneNumberDetails();
							}
						}
					});
			if (!activity.isFinishing()) {
				Logger.info("PrivateConfirmPhoneNumberActivity", "!((Activity)context).isFinishing(): true");
				alertDialog.show();
			} else {
				Logger.info("PrivateConfirmPhoneNumberActivity", "!((Activity)context).isFinishing(): false");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Coming from MyProfileEditActivity adds no extra step. A coupon equal to "100000"
		// finishes this screen, and any other non-empty coupon opens the interim screen with that
		// coupon. super.onBackPressed runs in all cases.
		if ("MyProfileEditActivity".equals(getIntent().getStringExtra("from"))) {

		} else if (!StringUtil.isEmpty(getIntent().getStringExtra("coupon"))) {
			if (getIntent().getStringExtra("coupon").equals("100000")) {
				finish();
			} else {
				Intent intent1 = new Intent(this, PrivateInterimActivity.class);
				intent1.putExtra("coupon", getIntent().getStringExtra("coupon"));
				startActivity(intent1);
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver stops when the activity is
		// destroyed.
		unregisterReceiver(privateNumberReceiver);
	}
}
