/*
 * Shows four calling-plan packages for a multi-country private number and lets the user open the
 * details of one plan. On create it reads a CodeBean and renew flags from the launch intent. It
 * fills each plan card from values cached in preferences under a key built from the product id and
 * country code, then asks Jucore for the virtual product list. The broadcast receiver takes the
 * reply and keeps the products whose country scope holds the current country code. It refreshes
 * the cards, rewrites the cache and fills four maps keyed by product id. A tap on a card passes
 * those map values to the package details screen, and an OK result from that screen closes this
 * one.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.VirtualProductBean;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Holds four groups of text views, one per plan card: the setup methods fill them from the cache
 * first, and the receiver writes them again when the product list arrives.
 */
public class PrivateMultiCountrySelectPackageActivity extends BasePrivateActivity implements
        OnClickListener {
    private static String TAG = "PrivateSelectPackageActivity";
    private String extraValueC = "";
    private String extraValueD = "";
    private String extraValueE = "";
    private String extraValueF = "";
    private TextView miniPlanName;
    private TextView miniPlanTexts;
    private TextView miniPlanMins;
    private TextView miniPlanPrice;
    private TextView mediumPlanName;
    private TextView mediumPlanTexts;
    private TextView mediumPlanMins;
    private TextView mediumPlanPrice;

    private TextView sixPlanName;
    private TextView sixPlanTexts;
    private TextView sixPlanMins;
    private TextView sixPlanPrice;

    private TextView yearPackageName;
    private TextView yearPackageTexts;
    private TextView yearPackageMins;
    private TextView yearPackagePrice;

    /**
     * Set from the launch intent in initData. The setup methods read isRenew, renewPlanId and
     * refillThreeDays to decide which plan cards stay visible, so these must be assigned before
     * setupPlans runs.
     */
    private boolean isRenew;
    private String renewPlanId;
    private boolean refillThreeDays;
    private CodeBean codeBean;
    /**
     * Plan details keyed by product id, filled only by the receiver for products that match the
     * country code. Until a reply arrives the maps are empty, so openPackageDetails then sends
     * null extras.
     */
    private HashMap<String, String> productPrices;
    private HashMap<String, String> productMinutes;
    private HashMap<String, String> productTexts;
    private HashMap<String, String> productValidity;
    /**
     * Holds the formatted price of the most recent matched product in the receiver loop; each
     * match overwrites it.
     */
    private String currentPrice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which adds the window content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_multi_country_select_package);

        // These three calls must stay in this order: initData reads codeBean, which the plan setup
        // and loadProductList both dereference, and registerProductListReceiver registers the
        // receiver before the product list request goes out, so a quick reply is not missed.
        initData();
        registerProductListReceiver();
        loadProductList(codeBean);
        GuideManager.noOp();
    }

    // Reads the intent extras and sets up the plan views.
    private void initData() {
        codeBean = getIntent().getParcelableExtra("code_bean");
        boolean needRecommend = getIntent().getBooleanExtra("select_package_need_recommend", false);
        isRenew = getIntent().getBooleanExtra("is_renew", false);
        renewPlanId = getIntent().getStringExtra("extra_private_number_renew_ex_planid");
        refillThreeDays = getIntent().getBooleanExtra(
                "extra_private_number_refill_one_year_package_refill_3_days", false);
        // codeBean must not be null here, because each setup method dereferences it. enabled is
        // passed as hidePackage, and of the four setup methods only the mini plan uses it.
        setupPlans(codeBean.enabled, needRecommend);
        // The maps are created after setupPlans; the card listeners only read them on a tap, so
        // this order holds as long as no setup method reads them directly.
        productPrices = new HashMap<>();
        productMinutes = new HashMap<>();
        productTexts = new HashMap<>();
        productValidity = new HashMap<>();
    }

    private void setupPlans(boolean hidePackage, boolean needRecommend) {
        setupMiniPlan(hidePackage, needRecommend);
        setupMediumPlan(hidePackage, needRecommend);
        setupSixPlan(hidePackage, needRecommend);
        setupYearPlan(hidePackage, needRecommend);
    }

    private void setupMiniPlan(boolean hidePackage, boolean needRecommend) {
        // Each of the four cards holds views with the same ids, so every lookup starts from the
        // card view to reach that card's own fields.
        LinearLayout miniPlanView = (LinearLayout) findViewById(R.id.rl_one);
        miniPlanName = (TextView) miniPlanView.findViewById(R.id.tv_package_name);
        miniPlanTexts = (TextView) miniPlanView.findViewById(R.id.tv_package_texts_number);
        miniPlanMins = (TextView) miniPlanView.findViewById(R.id.tv_package_mins_number);
        miniPlanPrice = (TextView) miniPlanView.findViewById(R.id.tv_package_price);
        TextView mediumPlanTextsDesText = (TextView) miniPlanView
                .findViewById(R.id.tv_package_texts);
        mediumPlanTextsDesText.setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
        TextView mediumPlanMinsDesText = (TextView) miniPlanView.findViewById(R.id.tv_package_mins);
        mediumPlanMinsDesText
                .setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));
        miniPlanName.getPaint().setFakeBoldText(true);
        miniPlanPrice.getPaint().setFakeBoldText(true);

        // The cached value has the form price,minutes,texts,expiration. For example
        // "4.99,100,50,30" gives realValue[0] 4.99, shown through private_pay_money_show,
        // realValue[1] 100 as minutes and realValue[2] 50 as texts. An empty cache leaves the
        // layout's own text until the product list arrives.
        String productId = "CM_AND_NEWCALLINGPLAN_04";
        String value = PreferenceKeys.getString2(PreferenceKeys.multiCountryPrivateNumberKey
                + productId + codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        if (!StringUtil.isEmpty(value)) {
            String[] realValue = value.split(",");
            miniPlanName.setText(getString(R.string.Key_5065_Mini_Plan));
            miniPlanTexts.setText(realValue[2]);
            miniPlanMins.setText(realValue[1]);
            String price = getString(R.string.private_pay_money_show, realValue[0]);
            miniPlanPrice.setText(price);
        }

        RelativeLayout miniPlanRevdivw = (RelativeLayout) findViewById(R.id.rl_one)
                .findViewById(R.id.package_relative);
        // When codeBean.enabled is true the mini card's tappable area is removed, so the mini plan
        // cannot be opened from this screen.
        if (hidePackage) {
            miniPlanRevdivw.setVisibility(View.GONE);
        } else {
            miniPlanRevdivw.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPackageDetails(R.string.Key_5065_Mini_Plan, "CM_AND_NEWCALLINGPLAN_04");
                }
            });
        }

        // Renewing plan 01, 02 or 03 hides the mini card, but plan 01 with refillThreeDays set
        // shows it again. For example, renewPlanId 02 hides it, while renewPlanId 01 with
        // refillThreeDays true leaves it visible.
        if (isRenew && !StringUtil.isEmpty(renewPlanId)) {
            if (renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")
                    || renewPlanId.equals("CM_AND_NEWCALLINGPLAN_02")
                    || renewPlanId.equals("CM_AND_NEWCALLINGPLAN_03")) {
                miniPlanView.setVisibility(View.GONE);
            }

            if (refillThreeDays && renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                miniPlanView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupMediumPlan(boolean hidePackage, boolean needRecommend) {
        LinearLayout mediumPlanView = (LinearLayout) findViewById(R.id.rl_old_six);
        mediumPlanName = (TextView) mediumPlanView.findViewById(R.id.tv_package_name);
        mediumPlanTexts = (TextView) mediumPlanView.findViewById(R.id.tv_package_texts_number);
        mediumPlanMins = (TextView) mediumPlanView.findViewById(R.id.tv_package_mins_number);
        mediumPlanPrice = (TextView) mediumPlanView.findViewById(R.id.tv_package_price);
        TextView mediumPlanTextsDesText = (TextView) mediumPlanView
                .findViewById(R.id.tv_package_texts);
        mediumPlanTextsDesText.setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
        TextView mediumPlanMinsDesText = (TextView) mediumPlanView
                .findViewById(R.id.tv_package_mins);
        mediumPlanMinsDesText
                .setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));
        mediumPlanName.getPaint().setFakeBoldText(true);
        mediumPlanPrice.getPaint().setFakeBoldText(true);

        String productId = "CM_AND_NEWCALLINGPLAN_03";
        String value = PreferenceKeys.getString2(PreferenceKeys.multiCountryPrivateNumberKey
                + productId + codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        if (!StringUtil.isEmpty(value)) {
            String[] realValue = value.split(",");
            mediumPlanName.setText(getString(R.string.Key_5066_Medium_Plan));
            mediumPlanTexts.setText(realValue[2]);
            mediumPlanMins.setText(realValue[1]);
            String price = getString(R.string.private_pay_money_show, realValue[0]);
            mediumPlanPrice.setText(price);
        }

        RelativeLayout mediumPlanRevdivw = (RelativeLayout) findViewById(R.id.rl_old_six)
                .findViewById(R.id.package_relative);

        mediumPlanRevdivw.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openPackageDetails(R.string.Key_5066_Medium_Plan, "CM_AND_NEWCALLINGPLAN_03");
            }
        });

        // The medium card is hidden when renewing plan 01 or 02, with the same refillThreeDays
        // exception for plan 01. Renewing 03 or 04 keeps it shown.
        if (isRenew && !StringUtil.isEmpty(renewPlanId)) {
            if (renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")
                    || renewPlanId.equals("CM_AND_NEWCALLINGPLAN_02")) {
                mediumPlanView.setVisibility(View.GONE);
            }

            if (refillThreeDays && renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                mediumPlanView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupSixPlan(boolean hidePackage, boolean needRecommend) {
        LinearLayout sixPlanView = (LinearLayout) findViewById(R.id.rl_six);
        sixPlanName = (TextView) sixPlanView.findViewById(R.id.tv_package_name);
        sixPlanTexts = (TextView) sixPlanView.findViewById(R.id.tv_package_texts_number);
        sixPlanMins = (TextView) sixPlanView.findViewById(R.id.tv_package_mins_number);
        sixPlanPrice = (TextView) sixPlanView.findViewById(R.id.tv_package_price);
        TextView packageRecommend = (TextView) sixPlanView
                .findViewById(R.id.tv_package_recommend);
        TextView mediumPlanTextsDesText = (TextView) sixPlanView
                .findViewById(R.id.tv_package_texts);
        mediumPlanTextsDesText.setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
        TextView mediumPlanMinsDesText = (TextView) sixPlanView.findViewById(R.id.tv_package_mins);
        mediumPlanMinsDesText
                .setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));
        sixPlanName.getPaint().setFakeBoldText(true);
        sixPlanPrice.getPaint().setFakeBoldText(true);

        String productId = "CM_AND_NEWCALLINGPLAN_02";
        String value = PreferenceKeys.getString2(PreferenceKeys.multiCountryPrivateNumberKey
                + productId + codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        if (!StringUtil.isEmpty(value)) {
            String[] realValue = value.split(",");
            sixPlanName.setText(getString(R.string.Key_5031_call_plan_180day));
            sixPlanTexts.setText(realValue[2]);
            sixPlanMins.setText(realValue[1]);
            String price = getString(R.string.private_pay_money_show, realValue[0]);
            sixPlanPrice.setText(price);
        }

        // The recommend label appears only on this card, and only when the launch intent asked for
        // it.
        if (needRecommend) {
            packageRecommend.setVisibility(View.VISIBLE);
            packageRecommend.setText(R.string.Key_5042_refill_recommend_label);
        }

        RelativeLayout sixPlanRevdivw = (RelativeLayout) findViewById(R.id.rl_six)
                .findViewById(R.id.package_relative);

        sixPlanRevdivw.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openPackageDetails(R.string.Key_5031_call_plan_180day, "CM_AND_NEWCALLINGPLAN_02");
            }
        });

        // This card is hidden only when renewing plan 01 without refillThreeDays.
        if (isRenew && !StringUtil.isEmpty(renewPlanId)) {
            if (renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                sixPlanView.setVisibility(View.GONE);
            }

            if (refillThreeDays && renewPlanId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                sixPlanView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupYearPlan(boolean hidePackage, boolean needRecommend) {
        LinearLayout yearPlanView = (LinearLayout) findViewById(R.id.rl_year);
        yearPackageName = (TextView) yearPlanView.findViewById(R.id.tv_package_name);
        yearPackageTexts = (TextView) yearPlanView.findViewById(R.id.tv_package_texts_number);
        yearPackageMins = (TextView) yearPlanView.findViewById(R.id.tv_package_mins_number);
        yearPackagePrice = (TextView) yearPlanView.findViewById(R.id.tv_package_price);
        TextView yearPlanTextsDesText = (TextView) yearPlanView.findViewById(R.id.tv_package_texts);
        yearPlanTextsDesText.setText(getString(R.string.Key_5043_call_plan_remainder_texts_new));
        TextView yearPlanMinsDesText = (TextView) yearPlanView.findViewById(R.id.tv_package_mins);
        yearPlanMinsDesText.setText(getString(R.string.Key_5044_call_plan_remainder_minutes_new));

        ImageView iv_packege_ultimate = (ImageView) yearPlanView
                .findViewById(R.id.iv_packege_ultimate);
        iv_packege_ultimate.setVisibility(View.VISIBLE);
        yearPackageName.getPaint().setFakeBoldText(true);
        yearPackagePrice.getPaint().setFakeBoldText(true);

        String productId = "CM_AND_NEWCALLINGPLAN_01";
        String value = PreferenceKeys.getString2(PreferenceKeys.multiCountryPrivateNumberKey
                + productId + codeBean.countryCode, PrivateMultiCountrySelectPackageActivity.this);
        // Unlike the other cards, the texts field always shows the unlimited string, and the
        // cached texts entry realValue[2] is not read.
        if (!StringUtil.isEmpty(value)) {
            String[] realValue = value.split(",");
            yearPackageName.setText(getString(R.string.Key_5065_Unlimited_Plan));
            yearPackageTexts.setText(getString(R.string.private_unlimited_text));
            yearPackageMins.setText(realValue[1]);
            String price = getString(R.string.private_pay_money_show, realValue[0]);
            yearPackagePrice.setText(price);
        }

        RelativeLayout year = (RelativeLayout) findViewById(R.id.rl_year).findViewById(
                R.id.package_relative);

        // The year card has no renew rule and no hidePackage check, so it stays visible and
        // tappable in every case.
        year.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openPackageDetails(R.string.Key_5065_Unlimited_Plan, "CM_AND_NEWCALLINGPLAN_01");
            }
        });
    }

    // Registers the receiver for the product list result and locale changes.
    private void registerProductListReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        filter.addAction("android.intent.action.LOCALE_CHANGED");
        // On Android 13 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so other
        // apps cannot deliver the product list action to it. Older versions register without the
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that DoubleClickGuard reports as a fast double click are dropped. Only the iv_back
        // id is acted on, and every other id is ignored.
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

    private void openPackageDetails(int titleId, String planId) {
        // The map null checks cover calls made before initData has created the maps. The card
        // listeners call this method directly, so the double click guard runs once per tap.
        if (DoubleClickGuard.isFastDoubleClick() || productPrices == null || productTexts == null
                || productValidity == null || productMinutes == null) {
            return;
        }
        Intent intent = new Intent(this, PrivatePackageDetailsActivity.class);
        // Each value comes from the maps the receiver fills, so these extras are null when the
        // list has not arrived yet.
        intent.putExtra("price", productPrices.get(planId));
        intent.putExtra("planId", planId);
        intent.putExtra("title", titleId);

        intent.putExtra("tel_time", productMinutes.get(planId));
        intent.putExtra("sms_count", productTexts.get(planId));
        intent.putExtra("valid", productValidity.get(planId));
        intent.putExtra("multi_country_number_tag", true);
        // All launch-intent extras, code_bean and the renew flags included, are copied after the
        // plan values. An incoming extra with the same key replaces the one set above.
        intent.putExtras(getIntent());
        // Request code 0, which onActivityResult does not check.
        startActivityForResult(intent, 0);
        this.overridePendingTransition(R.anim.translate_left_in, R.anim.scale_center_out);
    }

    private void loadProductList(CodeBean codeBean) {
        showLoading();

        // showLoading has already run, so when the user is not logged in no request is sent but
        // the timeout below still closes the dialog after 5 seconds.
        if (AppDataManager.peekInstance().isLoggedIn) {
            String countryName;
            // The region name sent with the request is CN when FileUtil reports the China region,
            // and US in every other case.
            if (FileUtil.isChinaRegion(this)) {
                countryName = "CN";
            } else {
                countryName = "US";
            }

            // Command tag 9 is echoed back in the result broadcast.
            Jucore.getInstance().getVirtualNumberInst().GetVirtualProductList(0L,
                    9, 2, 2, countryName, "com.cysano.cysanoAdhoc", "");

        }

        startLoadingTimeout();
    }

    /**
     * Closes the loading dialog after 5 seconds when no product list has closed it before.
     */
    private void startLoadingTimeout() {
        // Handler() binds to the looper of the calling thread, which is the main thread here
        // because it is reached from onCreate. The runnable runs even when a reply has already
        // dismissed the dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        }, 5000);
    }

    /**
     * Built with the activity instance, so registerProductListReceiver can pass it in onCreate.
     * Registered without a handler, it runs on the main thread, where it writes the plan text
     * views and maps.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int commandTag = intent.getIntExtra("command_tag", 0);

            // Both actions are acted on only when command_tag is 9. A broadcast without that extra
            // reads 0 and is ignored.
            switch (commandTag) {
            case 9:
                if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
                    PrivateMultiCountrySelectPackageActivity.this.finish();
                } else if ("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST".equals(action)) {
                    // A missing errCode reads as -1 and takes the timeout toast branch, the same
                    // as any other non-zero code.
                    int errorCode = intent.getIntExtra("errCode", -1);
                    if (errorCode == 0) {
                        Logger.info(TAG, "get virtual product list errorCode:" + errorCode);
                        ArrayList<VirtualProductBean> products = intent.getParcelableArrayListExtra("product_list");
                        // An empty or missing list only shows a fixed toast and leaves the cached
                        // card values in place.
                        if (products == null
                                || products.size() <= 0) {
                            ToastUtil.show(context, "did not get multi country product list.");
                        } else {
                            int count = 0;
                            for (VirtualProductBean product : products) {
                                // countryCodeScope is searched for the current country code, and
                                // the position found is used in both minutesArrays and
                                // textsArrays. For example, scope {1, 44} with country code 44
                                // gives index 1, so the second minutes and texts entries are used.
                                // Products not covering the code are skipped.
                                int index = indexOf(codeBean.countryCode, product.countryCodeScope);
                                if (index >= 0) {
                                    currentPrice = PrivateNumberUtils.formatDecimal(product.price);
                                    String price = getString(R.string.private_pay_money_show, currentPrice);
                                    String planName = product.subject;
                                    String planMins = "" + product.minutesArrays[index];
                                    String planTexts = "" + product.textsArrays[index];

                                    // This string is the cache the setup methods read when the
                                    // screen next opens, so the field order must match their
                                    // realValue indexes 0, 1 and 2.
                                    String value = currentPrice
                                            + "," + product.minutesArrays[index]
                                            + "," + product.textsArrays[index]
                                            + "," + product.expiration;
                                    PreferenceKeys.putString2(PreferenceKeys.multiCountryPrivateNumberKey + product.productId + codeBean.countryCode, value,
                                            AppDataManager.peekInstance().getContext());
                                    // The maps are filled for every matched product, including
                                    // those with a negative price that the card updates below
                                    // skip.
                                    productPrices.put(product.productId, currentPrice);
                                    productMinutes.put(product.productId, ""+product.minutesArrays[index]);
                                    productTexts.put(product.productId, ""+product.textsArrays[index]);
                                    productValidity.put(product.productId, ""+product.expiration);

                                    // Only the four known product ids update a card, but other
                                    // matched ids are still cached and put in the maps. count
                                    // grows only when a card is updated, which needs a price of
                                    // zero or more.
                                    if (product.productId.equals("CM_AND_NEWCALLINGPLAN_04")) {
                                        if (product.price >= 0) {
                                            miniPlanPrice.setText(price);
                                            miniPlanName.setText(getString(R.string.Key_5065_Mini_Plan));
                                            miniPlanTexts.setText(planTexts);
                                            miniPlanMins.setText(planMins);
                                            count++;
                                        }
                                    } else if (product.productId.equals("CM_AND_NEWCALLINGPLAN_03")) {
                                        if (product.price >= 0) {
                                            mediumPlanPrice.setText(price);
                                            mediumPlanName.setText(getString(R.string.Key_5066_Medium_Plan));
                                            mediumPlanTexts.setText(planTexts);
                                            mediumPlanMins.setText(planMins);
                                            count++;
                                        }
                                    } else if (product.productId.equals("CM_AND_NEWCALLINGPLAN_02")) {
                                        if (product.price >= 0) {
                                            sixPlanPrice.setText(price);
                                            sixPlanName.setText(getString(R.string.Key_5031_call_plan_180day));
                                            sixPlanTexts.setText(planTexts);
                                            sixPlanMins.setText(planMins);
                                            count++;
                                        }
                                    } else if (product.productId.equals("CM_AND_NEWCALLINGPLAN_01")) {
                                        if (product.price >= 0) {
                                            yearPackagePrice.setText(price);
                                            yearPackageName.setText(getString(R.string.Key_5065_Unlimited_Plan));
                                            yearPackageTexts.setText(R.string.private_unlimited_text);
                                            yearPackageMins.setText(planMins);
                                            count++;
                                        }
                                    }
                                }
                            }

                            // count stays 0 when no product matched the country code, or none of
                            // the matches had a known id and a non-negative price.
                            if (count == 0) {
                                ToastUtil.show(context, "NO multi country product...");
                            }
                        }
                    } else {
                        ToastUtil.show(context, R.string.timeout_content);
                    }

                    // The dialog is dismissed after success, an empty list or an error alike; the
                    // locale branch closes the screen instead.
                    dismissLoading();
                }

                break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result from the details screen closes this screen. A result for the caller is set
        // only when go_to is 1; otherwise the caller gets the default canceled result.
        if (resultCode == RESULT_OK) {
            // Pass the result on to the renew screen.
            if (data != null && 1 == data.getIntExtra("go_to", -1)) {
                setResult(RESULT_OK, new Intent(PrivateMultiCountrySelectPackageActivity.this,
                        PrivateRenewDetailActivity.class));
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate through registerProductListReceiver.
        unregisterReceiver(receiver);
    }

    /**
     * Linear search that returns the first position of target, or -1 when the array is null, empty
     * or lacks the value. For example, 44 in {1, 44, 44} gives 1.
     */
    private int indexOf(int target, int[] array) {
        int index = -1;
        if (array == null || array.length == 0) {
            return index;
        } else {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == target) {
                    index = i;
                    break;
                }
            }

            return index;
        }
    }
}
