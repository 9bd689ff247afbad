/*
 * Shows four calling-plan rows (one, old six, six, year) and opens a details screen for the plan
 * the user taps. Each row's name, counts and starting price come from comma-separated string
 * resources. A broadcast with the fetched product list then replaces any price above zero, and
 * openPackageDetails forwards whichever price is current. Intent extras decide which rows show
 * when renewing a plan and whether the one-plan row can be tapped. When the details screen returns
 * RESULT_OK, this screen may set its own result and then closes.
 */
package ws.cysano.im.ui.privatenumber;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.VirtualProductBean;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class PrivateSelectPackageActivity extends BasePrivateActivity implements View.OnClickListener {
	private static String TAG = PrivateSelectPackageActivity.class.getSimpleName();
	/**
	 * Read from the launch intent in initData. They decide which rows the setup methods hide
	 * during a renewal and which analytics label openPackageDetails sends.
	 */
	private boolean isRenew;
	private String renewPlanId;
	private boolean refillOneYearPackage;
	/**
	 * Prices as text, first taken from field 0 of each plan's resource string and later
	 * overwritten by the product-list receiver. openPackageDetails reads them when a row is
	 * tapped, so a tap made before the list arrives forwards the resource price.
	 */
	private String onePrice = "";
	private String oldSixPrice = "";
	private String sixPrice = "";
	private String yearPrice = "";
	
	/**
	 * Must arrive in the "code_bean" extra: initData, onStart and openPackageDetails all read its
	 * enabled flag without a null check in the first two call paths.
	 */
	CodeBean codeBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_select_package);
		// initData has to run before the request, since it fills the price fields that the
		// receiver may later replace. The receiver is registered before the request so a reply
		// broadcast is not missed.
		initData();
		registerProductListReceiver();
		requestProductList();


		GuideManager.noOp();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sends one of two screen-view labels depending on codeBean.enabled; a null codeBean sends
		// only the tracker event below.
		if (codeBean != null) {
			if (codeBean.enabled) {
				AnalyticsReporter.sendEvent(this,
						"Private Number", "私密号码-靓号选择套餐界面", null, 0);
			} else {
				AnalyticsReporter.sendEvent(this,
						"Private Number", "私密号码-号码选择套餐界面", null, 0);
			}
		}
		AnalyticsTracker.trackEvent("Private Number", "PrivateSelectPackageActivity", null, 0L);
	}

	private void initData() {
		codeBean = getIntent().getParcelableExtra("code_bean");
		boolean needRecommend = getIntent().getBooleanExtra("select_package_need_recommend", false);
		isRenew = getIntent().getBooleanExtra("is_renew", false);
		renewPlanId = getIntent().getStringExtra("extra_private_number_renew_ex_planid");
		refillOneYearPackage = getIntent().getBooleanExtra("extra_private_number_refill_one_year_package_refill_3_days", false);
		// Fills all four rows in a fixed order; each setup method reads isRenew, renewPlanId and
		// refillOneYearPackage, so those are assigned first.
		setupPackages(codeBean.enabled, needRecommend);
	}
	
	private void setupPackages(boolean enabled, boolean needRecommend) {
		setupOnePackage(enabled, needRecommend);
		setupOldSixPackage(enabled, needRecommend);
		setupSixPackage(enabled, needRecommend);
		setupYearPackage(enabled, needRecommend);
	}

	/**
	 * Fills the one-plan row from a resource string split on commas: field 0 is the price, 1 the
	 * minutes and 2 the texts. For "p,m,t", the price is p, the minutes m and the texts t; fewer
	 * than three fields throws.
	 */
	private void setupOnePackage(boolean enabled, boolean needRecommend) {
		LinearLayout rePackageOne = (LinearLayout) findViewById(R.id.rl_one);
		TextView tvPackageOneName = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_package_name);
		
		String[] onePackageTags;
		if ("privatecall".equals("sentry")) {
			onePackageTags = getResources().getString(R.string.private_one_desc_package_tag).split(",");
			tvPackageOneName.setText(getString(R.string.Key_5065_Mini_Plan));
		} else {
			onePackageTags = getResources().getString(R.string.private_one_desc_package_upgrade_tag).split(",");
			tvPackageOneName.setText(getString(R.string.small_package));
		}
		TextView tvPackageOneTextNumber = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_package_texts_number);
		TextView tvPackageOneMinNumber = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_package_mins_number);
		TextView tvPackageOnePrice = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_package_price);
		ImageView imPackageText = (ImageView) findViewById(R.id.rl_one).findViewById(R.id.img_package_text);
		ImageView imPackageMin = (ImageView) findViewById(R.id.rl_one).findViewById(R.id.img_package_min);
		TextView tvRightArrow = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_right_arrow);
		tvPackageOneTextNumber.setText(onePackageTags[2]);
		tvPackageOneMinNumber.setText(onePackageTags[1]);
        onePrice = onePackageTags[0];
		tvPackageOnePrice.setText(getString(R.string.private_pay_money_show, onePrice));
		((TextView)rePackageOne.findViewById(R.id.tv_package_texts)).setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
		((TextView)rePackageOne.findViewById(R.id.tv_package_mins)).setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));
		tvPackageOneName.getPaint().setFakeBoldText(true);
		tvPackageOnePrice.getPaint().setFakeBoldText(true);
		RelativeLayout rlOnePackage = (RelativeLayout) findViewById(R.id.rl_one).findViewById(R.id.package_relative);
		// When codeBean.enabled is true, the tappable part of this row is removed, so the one plan
		// cannot be opened; the other rows are unaffected.
		if (enabled) {
			rlOnePackage.setVisibility(View.GONE);
		} else {
			if ("privatecall".equals("sentry")) {
				rlOnePackage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPackageDetails(R.string.Key_5065_Mini_Plan, getString(R.string.private_one_desc_package_tag), "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE");
					}
				});
			} else {
				rlOnePackage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPackageDetails(R.string.small_package, getString(R.string.private_one_desc_package_upgrade_tag), "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE");
					}
				});
			}
		}
		// During a renewal of plan 11, NEW_06, 06 or NEW_06_UPGRADE, the one-plan row is hidden.
		// An empty or null renewPlanId skips all renewal rules, so the row stays visible.
		if(isRenew && !StringUtil.isEmpty(renewPlanId)) {
			if(renewPlanId.equals("CM_AND_IAP_CALLINGPLAN_11")
					|| renewPlanId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")
					|| renewPlanId.equals("CM_AND_IAP_CALLINGPLAN_06")
					|| renewPlanId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
				rePackageOne.setVisibility(View.GONE);
			}
			// Runs after the hiding rule so it can undo it: renewing plan 11 with the refill flag
			// set shows the row again, even though the check above hid it.
			if(refillOneYearPackage) {
				if(renewPlanId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
					rePackageOne.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	/**
	 * Same field layout as the one plan (price, minutes, texts), read from the old-six tag string,
	 * and the row always opens plan CM_AND_IAP_CALLINGPLAN_06.
	 */
	private void setupOldSixPackage(boolean enabled, boolean needRecommend) {
		LinearLayout rePackageOldSix = (LinearLayout) findViewById(R.id.rl_old_six);
		String[] oldSixPackageTags = getResources().getString(R.string.private_six_desc_package_old_tag).split(",");
		TextView tvPackageOldSixName = (TextView) findViewById(R.id.rl_old_six).findViewById(R.id.tv_package_name);
		TextView tvPackageOldSixTextNumber = (TextView) findViewById(R.id.rl_old_six).findViewById(R.id.tv_package_texts_number);
		TextView tvPackageOldSixMinNumber = (TextView) findViewById(R.id.rl_old_six).findViewById(R.id.tv_package_mins_number);
		TextView tvPackageOldSixPrice = (TextView) findViewById(R.id.rl_old_six).findViewById(R.id.tv_package_price);
		tvPackageOldSixName.setText(getString(R.string.Key_5066_Medium_Plan));
		tvPackageOldSixTextNumber.setText(oldSixPackageTags[2]);
		tvPackageOldSixMinNumber.setText(oldSixPackageTags[1]);
        oldSixPrice = oldSixPackageTags[0];
		tvPackageOldSixPrice.setText(getString(R.string.private_pay_money_show, oldSixPrice));
		((TextView)rePackageOldSix.findViewById(R.id.tv_package_texts)).setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
		((TextView)rePackageOldSix.findViewById(R.id.tv_package_mins)).setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));
		tvPackageOldSixName.getPaint().setFakeBoldText(true);
		tvPackageOldSixPrice.getPaint().setFakeBoldText(true);
		RelativeLayout rlOldSixPackage = (RelativeLayout) findViewById(R.id.rl_old_six).findViewById(R.id.package_relative);
		//老六个月：CM_AND_IAP_CALLINGPLAN_06
		//六个月：CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE
		rlOldSixPackage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPackageDetails(R.string.Key_5066_Medium_Plan, getString(R.string.private_six_desc_package_old_tag), "CM_AND_IAP_CALLINGPLAN_06");
			}
		});
		// Hidden when renewing plan 11, NEW_06 or NEW_06_UPGRADE. Renewing 06 itself keeps it, and
		// the refill flag with plan 11 shows it again.
		if(isRenew && !StringUtil.isEmpty(renewPlanId)) {
			if(renewPlanId.equals("CM_AND_IAP_CALLINGPLAN_11")
					|| renewPlanId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")
					|| renewPlanId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
				rePackageOldSix.setVisibility(View.GONE);
			}
			if(refillOneYearPackage) {
				if(renewPlanId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
					rePackageOldSix.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Both branches set the same name and click plan id and differ only in which tag string
	 * supplies price, minutes and texts.
	 */
	private void setupSixPackage(boolean enabled, boolean needRecommend) {
		LinearLayout rePackageSix = (LinearLayout) findViewById(R.id.rl_six);
		TextView tvPackageSixName = (TextView) findViewById(R.id.rl_six).findViewById(R.id.tv_package_name);
		TextView tvPackageSixTextNumber = (TextView) findViewById(R.id.rl_six).findViewById(R.id.tv_package_texts_number);
		TextView tvPackageSixMinNumber = (TextView) findViewById(R.id.rl_six).findViewById(R.id.tv_package_mins_number);
		TextView tvPackageSixPrice = (TextView) findViewById(R.id.rl_six).findViewById(R.id.tv_package_price);
		
		String[] sixPackageTags;
		if ("privatecall".equals("sentry")) {
			sixPackageTags = getResources().getString(R.string.private_six_desc_package_tag).split(",");
			tvPackageSixName.setText(getString(R.string.Key_5031_call_plan_180day));
		} else {
			sixPackageTags = getResources().getString(R.string.private_six_desc_package_upgrade_tag).split(",");
			tvPackageSixName.setText(getString(R.string.Key_5031_call_plan_180day));
		}
		tvPackageSixTextNumber.setText(sixPackageTags[2]);
		tvPackageSixMinNumber.setText(sixPackageTags[1]);
        sixPrice = sixPackageTags[0];
		tvPackageSixPrice.setText(getString(R.string.private_pay_money_show, sixPrice));
		((TextView)rePackageSix.findViewById(R.id.tv_package_texts)).setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
		((TextView)rePackageSix.findViewById(R.id.tv_package_mins)).setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));
		tvPackageSixName.getPaint().setFakeBoldText(true);
		tvPackageSixPrice.getPaint().setFakeBoldText(true);
		RelativeLayout rlSixPackage = (RelativeLayout) findViewById(R.id.rl_six).findViewById(R.id.package_relative);
		if ("privatecall".equals("sentry")) {
			rlSixPackage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPackageDetails(R.string.Key_5031_call_plan_180day, getString(R.string.private_six_desc_package_tag), "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE");
				}
			});
		} else {
			rlSixPackage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPackageDetails(R.string.Key_5031_call_plan_180day, getString(R.string.private_six_desc_package_upgrade_tag), "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE");
				}
			});
		}
		//老六个月：CM_AND_IAP_CALLINGPLAN_06
		//六个月：CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE
		if(isRenew && !StringUtil.isEmpty(renewPlanId)) {
			// Hidden only for a plan-11 renewal, and shown again when the refill flag is set, so
			// with that flag all rows stay visible for plan 11.
			if(renewPlanId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
				rePackageSix.setVisibility(View.GONE);
			}
			if(refillOneYearPackage) {
				if(renewPlanId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
					rePackageSix.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * The year row is never hidden here, so it is the one row visible for every renewal plan id.
	 */
	private void setupYearPackage(boolean enabled, boolean needRecommend) {
		LinearLayout rePackageYear = (LinearLayout) findViewById(R.id.rl_year);
		String[] yearPackageTags = getResources().getString(R.string.private_year_desc_package_tag).split(",");
		TextView tvPackageYearName = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_name);
		TextView tvPackageYearTextNumber = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_texts_number);
		TextView tvPackageYearMinNumber = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_mins_number);
		TextView tvPackageYearPrice = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_price);
		TextView tvPackageYearRecommend = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_recommend);
		tvPackageYearName.setText(getString(R.string.Key_5065_Unlimited_Plan));//无限制套餐
		// Texts show a fixed unlimited label instead of a tag field, so only fields 0 (price) and
		// 1 (minutes) of this tag string are used here.
		tvPackageYearTextNumber.setText(R.string.private_unlimited_text);
		tvPackageYearMinNumber.setText(yearPackageTags[1]);
        yearPrice = yearPackageTags[0];
        tvPackageYearPrice.setText(getString(R.string.private_pay_money_show, yearPrice));
        ((TextView)rePackageYear.findViewById(R.id.tv_package_texts)).setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
		((TextView)rePackageYear.findViewById(R.id.tv_package_mins)).setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));
		((ImageView)rePackageYear.findViewById(R.id.iv_packege_ultimate)).setVisibility(View.VISIBLE);
		tvPackageYearName.getPaint().setFakeBoldText(true);
		tvPackageYearPrice.getPaint().setFakeBoldText(true);
		RelativeLayout rlYearPackage = (RelativeLayout) findViewById(R.id.rl_year).findViewById(R.id.package_relative);
		rlYearPackage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPackageDetails(R.string.Key_5065_Unlimited_Plan, getString(R.string.private_year_desc_package_tag), "CM_AND_IAP_CALLINGPLAN_11");		
			}
		});
	}
	
	/**
	 * Listens for the product-list reply and for locale changes; the matching unregister is in
	 * onDestroy, so each onCreate pairs with one onDestroy.
	 */
	private void registerProductListReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onClick(View v) {
		// Ignores a second tap in quick succession so back is not handled twice.
		if (DoubleClickGuard.isFastDoubleClick())
			return;
		switch (v.getId()) {
			case R.id.iv_back:
				AnalyticsReporter.sendEvent(this,
						"Private Number", "private_number_select_package_back", null, 0);
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Sends a renew or buy analytics event, with a separate label when codeBean.enabled, then
	 * opens the details screen with the plan's price, counts and validity. It has its own
	 * double-tap guard, since row listeners call it directly rather than through onClick.
	 */
	private void openPackageDetails(int titleId, String desc, String planId) {
		if (DoubleClickGuard.isFastDoubleClick())
			return;

		if (isRenew) {
			if (codeBean.enabled) {
				AnalyticsReporter.sendEvent(this,
						"private_number_refill", "私密号码—选择套餐续费(靓号)", null, 0);
			} else {
				AnalyticsReporter.sendEvent(this,
						"private_number_refill", "私密号码—选择套餐续费", null, 0);
			}
		} else {
			if (codeBean.enabled) {
				AnalyticsReporter.sendEvent(this,
						"Private Number", "私密号码—选择套餐购买(靓号)(点击总数)", null, 0);
			} else {
				AnalyticsReporter.sendEvent(this,
						"Private Number", "私密号码—选择套餐购买(点击总数)", null, 0);
			}
		}
		
		// desc is the resource tag string, not fetched data, so it needs at least four comma
		// fields; field 3 is sent as the validity.
		String[] tags = desc.split(",");
		Intent intent = new Intent(PrivateSelectPackageActivity.this, PrivatePackageDetailsActivity.class);
		
		// Picks the current price field by plan id. For example, a tap on the six row passes
		// CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE and sends sixPrice. A plan id matching none of
		// these branches sends no price extra.
		if (planId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
			intent.putExtra("price", yearPrice);
		} else if (planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")
        		|| planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
			intent.putExtra("price", sixPrice);
		} else if (planId.equals("CM_AND_IAP_CALLINGPLAN_06")) {
			intent.putExtra("price", oldSixPrice);
		} else if (planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") || planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
			intent.putExtra("price", onePrice);
		}
		intent.putExtra("planId", planId);
		intent.putExtra("title", titleId);
		intent.putExtra("tel_time", tags[1]);
		intent.putExtra("sms_count", tags[2]);
		intent.putExtra("valid", tags[3]);
		// Copies every extra from this screen's launch intent into the new one, so an incoming
		// extra with the same key, such as "price" or "planId", replaces the value set above.
		intent.putExtras(getIntent());
		// onActivityResult does not check the request code, so 0 is not compared anywhere shown.
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.translate_left_in,R.anim.scale_center_out);
	}
	
	/**
	 * Fetches the product list only when the shared AppDataManager says it is needed. The country
	 * code is "US" unless FileUtil reports a China region, then "CN". Loading is dismissed right
	 * away when no fetch is made; otherwise the receiver dismisses it.
	 */
	private void requestProductList() {
		showLoading();
		final AppDataManager app = AppDataManager.peekInstance();
		if (app.needVirtualProductList) {
			String countryIso = "US";
			if (FileUtil.isChinaRegion(this)) {
				countryIso = "CN";
			}
			Jucore.getInstance().getVirtualNumberInst()
			.GetVirtualProductList(0, 
					9, 
					2, 
					2, 
					countryIso, 
					"com.cysano.cysanoAdhoc",
					"");
		} else {
			dismissLoading();
		}
		showNetworkError();
	}
	
	/**
	 * Created as a field initializer, so it exists before onCreate registers it.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();			
			int bundleCommand = intent.getIntExtra("command_tag", 0);
			// Both actions are handled only when the "command_tag" extra is 9; a broadcast without
			// that extra reads 0 and is ignored.
			if (bundleCommand == 9) {
				if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
					finish();
				} else if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
					int errorCode = intent.getIntExtra("errCode",-1);
					if (errorCode == 0) {
						Logger.log(TAG, "get virtual product list errorCode:" + errorCode);
						ArrayList<VirtualProductBean> productList = intent.getParcelableArrayListExtra("product_list");
						if (null != productList && productList.size() > 0) {
							for (VirtualProductBean product:productList) {
    							if (product.productId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
    								// A price of zero or less leaves the resource price in place.
    								// A positive price is formatted, stored in the field
    								// openPackageDetails reads, and written into that row's price
    								// view.
    								if(product.price > 0f) {
    									yearPrice = PrivateNumberUtils.formatDecimal(product.price);
    									TextView tvPackageYearPrice = (TextView) findViewById(R.id.rl_year).findViewById(R.id.tv_package_price);
    									tvPackageYearPrice.setText(getString(R.string.private_pay_money_show, yearPrice));
    								}
    							} else if (product.productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
    								if (product.price > 0f) {
        								sixPrice = PrivateNumberUtils.formatDecimal(product.price);
        								TextView tvPackageSixPrice = (TextView) findViewById(R.id.rl_six).findViewById(R.id.tv_package_price);
        								tvPackageSixPrice.setText(getString(R.string.private_pay_money_show, sixPrice));
    								}
    							} else if (product.productId.equals("CM_AND_IAP_CALLINGPLAN_06")) {
									if (product.price > 0f) {
										oldSixPrice = PrivateNumberUtils.formatDecimal(product.price);
										TextView tvPackageOldSixPrice = (TextView) findViewById(R.id.rl_old_six).findViewById(R.id.tv_package_price);
										tvPackageOldSixPrice.setText(getString(R.string.private_pay_money_show, oldSixPrice));
									}
								} else if (product.productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
    								if(product.price > 0f) {
    									onePrice = PrivateNumberUtils.formatDecimal(product.price);
    									TextView tvPackageOnePrice = (TextView) findViewById(R.id.rl_one).findViewById(R.id.tv_package_price);
    									tvPackageOnePrice.setText(getString(R.string.private_pay_money_show, onePrice));
    								}
    							}
    						}
						}
					} else {
						// A nonzero error code keeps the resource prices and shows a timeout
						// message; either way the loading indicator is dismissed below.
						ToastUtil.show(context, R.string.timeout_content);
					}
					dismissLoading();
				}
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK closes this screen. A "go_to" value of 1 also returns RESULT_OK to the
		// caller, while any other value closes without setting a result. A missing data intent
		// still closes the screen.
		if (resultCode == Activity.RESULT_OK) {
			if(data != null) {
				int ret = data.getIntExtra("go_to", -1);
				if(ret == 1) {
					setResult(Activity.RESULT_OK, new Intent(PrivateSelectPackageActivity.this, PrivateRenewDetailActivity.class));
				}
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Logs the back key on key-down only, so one press is counted once, then hands the event
		// on so back still closes the screen.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					AnalyticsReporter.sendEvent(this,
							"Private Number", "private_number_select_package_back", null, 0);
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
