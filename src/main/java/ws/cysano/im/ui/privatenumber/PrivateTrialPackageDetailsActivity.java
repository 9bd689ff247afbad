/*
 * Walks the user through claiming a free trial phone number shown from the "code_bean" intent
 * extra. A button click places an order, and one broadcast receiver handles the results. An order
 * result with code 0 requests the trial call plan. A successful trial result stores the number
 * locally, sends a setting request tagged 7 and broadcasts a package refresh. The tag-7 result
 * then stores the number again and navigates once, to a target chosen by
 * GuideKeys.navigationTarget. The loading dialog stays up across these steps and is dismissed when
 * a step fails or the sequence ends.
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
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderPrivateNumberParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivateNumberSettingParam;
import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.others.ThreeButtonDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class PrivateTrialPackageDetailsActivity extends BasePrivateActivity implements OnClickListener {
	private String phoneNumber;
	private String displayName;
	/**
	 * True when no primary phone is stored yet, so the trial number becomes primary; it is sent as
	 * 1 or 0 in both the order and the setting request.
	 */
	private boolean primaryFlag;
	private TextView limitDaysView;
	private CodeBean codeBean;
	/**
	 * Starts true and is cleared on the first navigateNext call, so only the first tag-7 result
	 * leads anywhere.
	 */
	private boolean navigationPending = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews runs before registerReceivers, so codeBean, displayName and primaryFlag are
		// set before any result broadcast can reach the receiver.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_trial_package_details);
		initLoadingDialog();
		initViews();
		registerReceivers();
	}

	private void initLoadingDialog() {
		progressDialog = new LoadingDialog(this);
		progressDialog.setIndeterminate(true);
	}

	/**
	 * 初始化布局控件
	 */
	private void initViews() {
		// The same value fills both format strings, giving a line for texts and a line for
		// minutes.
		int days = 20;
		TextView texts_Mins_Nums = (TextView) findViewById(R.id.texts_and_mins_nums);
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.Key_6739, days) + "\n");
		sb.append(getString(R.string.Key_6740, days));
		texts_Mins_Nums.setText(sb.toString());

		// formatNumberWithDashes is called on this bean directly, so the activity needs the
		// "code_bean" extra to start.
		codeBean = getIntent().getParcelableExtra("code_bean");
		phoneNumber = codeBean.formatNumberWithDashes();
		TextView phoneNumberTV = (TextView) findViewById(R.id.tv_phone);
		phoneNumberTV.setText(phoneNumber);

		displayName = PrivateNumberTableOperation.getDefaultDisplayName();
		primaryFlag = !PrivateNumberTableOperation.hasPrimaryPhone();

		limitDaysView = (TextView) findViewById(R.id.private_number_trial_limit_days);
		// Shows the limit-days line only when the setting holds a non-empty value; otherwise the
		// view is removed from the layout.
		String limitDays = SettingDao.getSetting("privateNumberLimitDays", this);
		if (!StringUtil.isEmpty(limitDays)) {
			limitDaysView.setText(getString(R.string.Key_6917, limitDays));
		} else {
			limitDaysView.setVisibility(View.GONE);
		}
	}

	/**
	 * 注册监听器
	 */
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER");
		filter.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
		filter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
		// From API 33 the receiver can be registered as not exported, so broadcasts from other
		// apps cannot reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(trialResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(trialResultReceiver, filter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			// The analytics label depends on codeBean.enabled. The order is placed even when the
			// field is null, because orderPrivateNumber reads the bean from the intent again.
			case R.id.btn_buy_package:
				if(codeBean != null) {
					if(codeBean.enabled) {
						AnalyticsReporter.sendEvent(this,
								"Feature Number Trial", "feature_number_trial_detail_view_click_trial", null, 0);
					} else {
						AnalyticsReporter.sendEvent(this, "Private Number",
								"私密号码—试用trial套餐", null, 0);
					}
				}
				orderPrivateNumber();
				break;
		}
	}

	/**
	 * Handles the three result broadcasts in sequence: order, then trial, then setting. Branches
	 * that continue the sequence return early, so the loading dialog stays shown; every other path
	 * falls through to dismissLoading.
	 */
	BroadcastReceiver trialResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When isDialogAllowed is false, the broadcast is dropped entirely, including the
			// dismissLoading at the end.
			if (!isDialogAllowed())
				return;

			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER".equals(action)) {
				boolean result = intent.getBooleanExtra("result", false);
				// On success, the number is saved and the tag-7 setting request is sent before
				// returning. The loading dialog remains until the setting result arrives.
				if (result) {
					/* if trial successful, save phone number to local */
					saveTrialPhoneNumber();
					/* set private number param */
					setPrivateNumberSetting();
					/* send broadcast to update package details */
					sendPackageDetailsBroadcast();
					if(FileUtil.isChinaRegion(PrivateTrialPackageDetailsActivity.this)) {
						AppEventTracker.checkInputs("CNY", "trial_phonenumber", "");
						AnalyticsReporter.sendEvent(PrivateTrialPackageDetailsActivity.this, "Private Number Trial", "cn", null, 0);
					} else {
						AppEventTracker.checkInputs("USD", "trial_phonenumber", "");
						AnalyticsReporter.sendEvent(PrivateTrialPackageDetailsActivity.this, "Private Number Trial", "us", null, 0);
					}
					if(codeBean != null) {
						if(codeBean.enabled) {
							AnalyticsReporter.sendEvent(PrivateTrialPackageDetailsActivity.this,
									"Feature Number Trial", "feature_number_trial_ok", null, 0);
							// Records which kind of trial succeeded: 1 when the bean is enabled, 2
							// otherwise.
							SettingDao.saveSetting("trialPhoneNumberOrFeatureNumber", 1, PrivateTrialPackageDetailsActivity.this);
						} else {
							AnalyticsReporter.sendEvent(PrivateTrialPackageDetailsActivity.this, "Private Number",
									"私密号码—试用trial套餐成功", null, 0);
							SettingDao.saveSetting("trialPhoneNumberOrFeatureNumber", 2, PrivateTrialPackageDetailsActivity.this);
						}
					}
					return;
				} else {
					if(codeBean != null) {
						if(codeBean.enabled) {
							AnalyticsReporter.sendEvent(PrivateTrialPackageDetailsActivity.this,
									"Feature Number Trial", "feature_number_trial_fail", null, 0);
						} else {
							AnalyticsReporter.sendEvent(PrivateTrialPackageDetailsActivity.this, "Private Number",
									"私密号码—试用trial套餐失败", null, 0);
						}
					}
					// A missing errCode reads as -1 and is shown as a timeout. A code of 0 shows
					// no toast, and any other code reports the number as unavailable.
					int errorCode = intent.getIntExtra("errCode", -1);
					switch (errorCode) {
						case -1:
						case -2:
							Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
							break;
						case 0:
							break;
						default:
							Toast.makeText(context, R.string.private_toast_phone_number_unavailable,
									Toast.LENGTH_LONG).show();
							break;
					}
				}
			} else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
				// Only code 0 continues the flow; every other code shows a toast and then closes
				// the activity below.
				int errCode = intent.getIntExtra("errCode", -1);
				switch (errCode) {
					case -1:
					case -2:
						Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
						break;
					case 630:
						/* invalid phone number */
						Toast.makeText(context, R.string.private_toast_phone_number_unavailable,
								Toast.LENGTH_LONG).show();
						break;
					case 631:
						/* no free trial chance */
						Toast.makeText(context, R.string.private_toast_no_freechance, Toast.LENGTH_LONG).show();
						break;
					case 0:
						/* order ok, then request the trial call plan */
						requestTrialCallPlan();
						// Returning here skips both closeActivity and dismissLoading, so the
						// loading dialog stays up while the trial call plan is requested.
						return;
					default:
						Toast.makeText(context, R.string.private_toast_phone_number_unavailable,
								Toast.LENGTH_LONG).show();
						break;
				}

				/* fail, then close current activity */
				closeActivity();
			} else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
				// Tag 7 is the command tag passed in setPrivateNumberSetting, which ties this
				// result to that request; the default of 0 never matches.
				int tag = intent.getIntExtra("command_tag", 0);
				/* 7: private number setting request */
				if (tag == 7) {
					// The extra key is spelled "param_staus" and must match the sender exactly.
					boolean status = intent.getBooleanExtra("param_staus", false);
					handleSetParamResult(status);
				}
			}

			/* cancel progress */
			dismissLoading();
		}
	};

	/**
	 * Builds the local record from the intent's bean rather than the field: pay type 1, primary,
	 * hidden when the bean is enabled, timestamped now. It is inserted under the current user id,
	 * given as a string.
	 */
	private void saveTrialPhoneNumber() {
		CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
		PhoneBean bean = new PhoneBean();
		bean.countryCode = codeBean.countryCode;
		bean.areaCode = codeBean.areaCode;
		bean.phoneNumber = codeBean.phoneNumber;
		bean.payType = 1;
		bean.sortIndex = 0;
		bean.primaryFlag = true;
		bean.displayName = displayName;
		bean.voicemailTime = System.currentTimeMillis();
		bean.serviceFlag = 0;
		bean.hidden = codeBean.enabled;
		bean.providerId = codeBean.providerId;

		// For example, isoCountryName "CA" gives package service id "CM00001", while "US" or null
		// gives an empty id.
		if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
			bean.packageServiceId = "CM00001";
		} else {
			bean.packageServiceId = "";
		}

		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		PrivateNumberTableOperation.insertPhoneBean(userId, bean);
	}

	/**
	 * Sends the display name and primary flag for the number with command tag 7. If the call
	 * throws, the loading dialog is dismissed here, because no tag-7 result will arrive to dismiss
	 * it.
	 */
	private void setPrivateNumberSetting() {
		PrivateNumberSettingParam param = new PrivateNumberSettingParam();
		param.phoneNumber = codeBean.phoneNumber;
		param.displayName = displayName;
		param.primaryFlag = primaryFlag ? 1 : 0;
		try {
			Jucore.getInstance().getVirtualNumberInst().PrivateNumberSetting(0, 7,
					param);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateTrialPackageDetailsActivity", e.getMessage());
			dismissLoading();
		}
		showNetworkError();
	}

	private void sendPackageDetailsBroadcast() {
		Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
		// Setting the package limits delivery of the refresh broadcast to this app.
		intent.setPackage(getPackageName());
		intent.putExtra("result", true);
		sendBroadcast(intent);
	}

	/**
	 * Requests the trial call plan for the bean's number. If there is no bean, or the call throws,
	 * the loading dialog is dismissed here.
	 */
	private void requestTrialCallPlan() {
		CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
		if (codeBean != null) {
			try {
				Jucore.getInstance().getVirtualNumberInst().TrialCallPlan(0, 0, codeBean.phoneNumber);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PrivateTrialPackageDetailsActivity", e.getMessage());
				dismissLoading();
			}
		} else {
			dismissLoading();
		}

		showNetworkError();
	}

	/**
	 * Without a bean nothing happens: no loading dialog is shown and no order is sent.
	 */
	private void orderPrivateNumber() {
		CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
		if (codeBean != null) {
			showLoading();

			try {
				OrderPrivateNumberParam param = new OrderPrivateNumberParam();
				param.countryCode = codeBean.countryCode;
				param.areaCode = codeBean.areaCode;
				param.phoneNumber = codeBean.phoneNumber;
				param.phoneType = codeBean.phoneType;
				// A trial order is always pay type 1 with zero paid years.
				param.payType = 1;
				param.payYears = 0;
				param.primaryFlag = primaryFlag == true ? 1 : 0;
				param.displayName = displayName;

				Jucore.getInstance().getVirtualNumberInst().OrderPrivateNumber(0, 0, param);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PrivateTrialPackageDetailsActivity", e.getMessage());
				dismissLoading();
			}
			showNetworkError();
		}
	}

	/**
	 * Inserts the same record that saveTrialPhoneNumber built, getting the user id through
	 * getInstance(this) instead of peekInstance, and then navigates.
	 */
	private void handleSetParamResult(boolean status) {
		CodeBean codeBean = getIntent().getParcelableExtra("code_bean");
		PhoneBean bean = new PhoneBean();
		bean.countryCode = codeBean.countryCode;
		bean.areaCode = codeBean.areaCode;
		bean.phoneNumber = codeBean.phoneNumber;
		bean.payType = 1;
		bean.sortIndex = 0;
		bean.primaryFlag = true;
		bean.displayName = displayName;
		bean.voicemailTime = System.currentTimeMillis();
		bean.serviceFlag = 0;
		bean.hidden = codeBean.enabled;
		bean.providerId = codeBean.providerId;
		if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
			bean.packageServiceId = "CM00001";
		} else {
			bean.packageServiceId = "";
		}
		String userId = String.valueOf(AppDataManager.getInstance(PrivateTrialPackageDetailsActivity.this)
				.getCurrentUserId());
		PrivateNumberTableOperation.insertPhoneBean(userId, bean);
		navigateNext();
	}

	/**
	 * open private phone details
	 */
	private void openPhoneNumberDetails() {
		Intent intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
		// Forwards the "phone_number" extra from this activity's own intent, not the number in
		// codeBean.
		String number = getIntent().getStringExtra("phone_number");
		intent.putExtra("phone_number", number);
		intent.putExtra("go_to", 1);
		startActivity(intent);
		finish();
	}

	/*
	 * navigate once, according to the pending navigation target
	 */
	private void navigateNext() {
		// For example, with navigationTarget set to TARGET_DIALOG_SECOND, the dialog opens with
		// index 1. Any unmatched target, including the empty string, opens the phone number
		// details.
		if (navigationPending) {
			navigationPending = false;
			if (GuideKeys.TARGET_PHONE_NUMBER.equals(GuideKeys.navigationTarget)) {
				openMainWithPhoneNumber();
			} else if (GuideKeys.TARGET_MAIN.equals(GuideKeys.navigationTarget)) {
				openMainWithTrialFlag();
			} else if (GuideKeys.TARGET_DIALOG_FIRST.equals(GuideKeys.navigationTarget)) {
				showTrialDialog(this, 0);
			} else if (GuideKeys.TARGET_DIALOG_SECOND.equals(GuideKeys.navigationTarget)) {
				showTrialDialog(this, 1);
			} else if (GuideKeys.TARGET_DIALOG_THIRD.equals(GuideKeys.navigationTarget)) {
				showTrialDialog(this, 2);
			} else {
				openPhoneNumberDetails();
			}
			// The target is cleared after any branch, so a later screen does not reuse it.
			GuideKeys.navigationTarget = "";
		}
	}

	/**
	 * open main activity
	 */
	private void openMainWithPhoneNumber() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(GuideKeys.EXTRA_PAGE, GuideKeys.PAGE_PHONE_NUMBER);
		intent.putExtra(GuideKeys.EXTRA_PHONE_NUMBER, codeBean.phoneNumber);
		// CLEAR_TOP brings back an existing MainActivity instead of stacking a new one; this
		// activity then finishes.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * open main activity
	 */
	private void openMainWithTrialFlag() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(GuideKeys.EXTRA_PAGE, GuideKeys.PAGE_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * open main activity
	 */
	private void openMainWithFlagG() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(GuideKeys.EXTRA_PAGE, GuideKeys.PAGE_FIRST);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * open main activity
	 */
	private void openMainWithFlagH() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(GuideKeys.EXTRA_PAGE, GuideKeys.PAGE_SECOND);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Shows the three-button dialog for the trial number.
	 *
	 * @param context
	 * @param index   decides where the cancel button leads: 0, 1 or 2
	 */
	public void showTrialDialog(Activity context, final int index) {

		// The first two buttons open the main screen, either plainly or on the phone number page
		// for codeBean's number. Only the cancel button depends on index.
		if (context != null) {
			final ThreeButtonDialog dialog = new ThreeButtonDialog(context);
			dialog.setTitleText(phoneNumber);
			dialog.setMessageResource(R.string.Key_6856);
			dialog.setFirstButton(R.string.Key_6857, new OnClickListener() {
				@Override
				public void onClick(View view) {
					openMainWithTrialFlag();
				}
			});

			dialog.setSecondButton(R.string.Key_6858, new OnClickListener() {

				@Override
				public void onClick(View view) {
					openMainWithPhoneNumber();
				}
			});

			dialog.setThirdButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Index 0 opens the first page and index 1 the second page; index 2 opens the
					// number details. Any other index leaves the dialog's click without effect.
					if (0 == index) {
						openMainWithFlagG();
					} else if (1 == index) {
						openMainWithFlagH();
					} else if (2 == index) {
						openPhoneNumberDetails();
					}
				}
			});

			// The dialog is shown only while the activity is not finishing, because a dialog
			// cannot attach to a window that is being torn down.
			if (!((Activity) context).isFinishing()) {
				Logger.info("PrivateTrialPackageDetailsActivity", "!((Activity)context).isFinishing(): " + true);
				dialog.show();
			} else {
				Logger.info("PrivateTrialPackageDetailsActivity", "!((Activity)context).isFinishing(): " + false);
			}
		}
	}

	private void closeActivity() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate, so the receiver does not outlive the
		// activity.
		unregisterReceiver(trialResultReceiver);
	}
}
