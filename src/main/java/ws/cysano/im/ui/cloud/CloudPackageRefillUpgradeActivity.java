/*
 * Shows the user's current cloud backup plan for the product id given in the launching intent,
 * with its icon, name, storage, days left, price and included content, and offers refill and
 * upgrade actions. onCreate binds the views, reads the id, renders the matching plan and registers
 * a broadcast receiver. A package-details broadcast with errCode 0 re-renders the plan from the
 * vault type stored in CloudPackageSettings. Refill and upgrade each open a child screen under
 * request code 101, and a RESULT_OK from either is passed back to this activity's caller before it
 * closes.
 */
package ws.cysano.im.ui.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Serves as its own click listener: onClick routes the refill, upgrade and two back-control view
 * ids.
 */
public class CloudPackageRefillUpgradeActivity extends BaseActivity implements View.OnClickListener {
    private TextView packageName, spaceExpiration, price, contentDetail;
    private ImageView packageIcon;
    private Button refillButton, upgradeButton;
    /**
     * Starts empty and is set from the launch intent in initData; onClick passes this value to
     * both child screens.
     */
    private String productId = "";
    /**
     * Used for both child launches, while onActivityResult matches the literal 101, so the two
     * values must stay equal.
     */
    private final int requestCode = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_cloud_plan_refill_upgrade);
        initViews();
        // Views must be bound first, because initData renders straight into them.
        initData();
        // Runs even when initData has called finish(), since finish() does not end onCreate;
        // onDestroy unregisters it in either case.
        registerPackageReceiver();
    }

    private void initViews() {
        packageName = (TextView) findViewById(R.id.package_name);
        spaceExpiration = (TextView) findViewById(R.id.package_space_expiration);
        price = (TextView) findViewById(R.id.package_price);
        contentDetail = (TextView) findViewById(R.id.package_content_detail);
        packageIcon = (ImageView) findViewById(R.id.package_icon_iv);
        refillButton = (Button) findViewById(R.id.package_refill);
        upgradeButton = (Button) findViewById(R.id.package_upgrade);
    }

    private void initData() {
        // A missing extra and an empty one both close the screen without rendering anything.
        if (getIntent().getStringExtra("productId") == null) {
            finish();
        } else {
            productId = getIntent().getStringExtra("productId");
            if (StringUtil.isEmpty(productId)) {
                finish();
            } else {
                showPackageDetails(productId);
                updateUpgradeButton(productId);
            }
        }
    }

    /**
     * Uses exact equality, whereas showPackageDetails matches by suffix; any other id leaves the
     * upgrade button as the layout defines it.
     */
    private void updateUpgradeButton(String productId) {
        // The super vault is the largest plan, so there is nothing to upgrade to
        if (productId.equals("CM_AND_IAP_SUPER_VAULT")) {
            upgradeButton.setBackgroundResource(R.drawable.icon_large_white_on);
            upgradeButton.setClickable(false);
        }
    }

    private void registerPackageReceiver() {
        // The receiver must be unregistered with the same instance in onDestroy, or the
        // registration outlives the activity.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
                // A broadcast without errCode reads as -1 and falls to the default branch, so it
                // is ignored.
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0:
                        // Re-renders from the stored vault type rather than the id the screen was
                        // launched with.
                        String productId = CloudPackageSettings.getVaultType(CloudPackageRefillUpgradeActivity.this);
                        showPackageDetails(productId);
                        updateUpgradeButton(productId);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void showPackageDetails(String productId) {

        // Matches on the end of the id; the four suffixes differ, so at most one branch runs, and
        // an id matching none leaves the views as laid out.
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            showBasicPlan();
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            showStandardPlan();
        } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            showPremiumPlan();
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            showSuperPlan();
        }
    }

    @SuppressWarnings("deprecation")
    private void showBasicPlan() {
        // The tag resource is a comma-separated list, and only its first element is shown as the
        // price.
        String[] priceTag = getResources().getString(R.string.cloud_package_basic_tag).split(",");
        packageIcon.setImageResource(R.drawable.cloud_icon_basic);
        packageName.setText(R.string.Key_6609_product_1g_online_vault);

        // End time is in seconds; the current day counts as a remaining day
        long endTime = CloudPackageSettings.getEndTime(CloudPackageRefillUpgradeActivity.this);
        long currentTime = System.currentTimeMillis() / 1000;
        // Integer division truncates toward zero: 100000 s left gives 1+1=2 days, a plan expired
        // one hour ago gives 0+1=1, and one expired three days ago gives -3+1=-2, which is clamped
        // to 0.
        long leftDays = (endTime - currentTime) / 60 / 60 / 24 + 1;
        if (leftDays < 0) {
            leftDays = 0;
        }

        StringBuilder con = new StringBuilder();
        // Two lines: the plan's storage label, then "valid: N" followed by the days suffix.
        con.append(getString(R.string.Key_6223_1g_space)).append("\n");
        con.append(getString(R.string.private_tab_valid)).append(": ").append(leftDays).append(getString(R.string.chat_days_s));
        spaceExpiration.setText(con.toString());
        price.setText(priceTag[0]);

        StringBuilder sb = new StringBuilder();
        // The basic plan lists one content line; standard lists two, premium and super list three.
        sb.append(getString(R.string.Key_6227_backup_content1));
        contentDetail.setText(sb.toString());
        StringBuilder purchasePrice = new StringBuilder();
        purchasePrice.append(getString(R.string.Key_5025_purchase_call_plan_purchase)).append(priceTag[0]);
    }

    @SuppressWarnings("deprecation")
    private void showStandardPlan() {
        // Same steps as showBasicPlan, with the standard tag, icon and name, the 4G space label
        // and two content lines.
        String[] priceTag = getResources().getString(R.string.cloud_package_standard_tag).split(",");
        packageIcon.setImageResource(R.drawable.cloud_icon_standard);
        packageName.setText(R.string.Key_6219_standard_plan);

        long endTime = CloudPackageSettings.getEndTime(CloudPackageRefillUpgradeActivity.this);
        long currentTime = System.currentTimeMillis() / 1000;
        long leftDays = (endTime - currentTime) / 60 / 60 / 24 + 1;
        if (leftDays < 0) {
            leftDays = 0;
        }
        StringBuilder con = new StringBuilder();
        con.append(getString(R.string.Key_6224_4g_space)).append("\n");
        con.append(getString(R.string.private_tab_valid)).append(": ").append(leftDays).append(getString(R.string.chat_days_s));
        spaceExpiration.setText(con.toString());
        price.setText(priceTag[0]);

        StringBuilder sb = new StringBuilder();
        // Lines are joined with "\n", with no trailing newline after the last one.
        sb.append(getString(R.string.Key_6227_backup_content1)).append("\n");
        sb.append(getString(R.string.Key_6228_backup_content2));
        contentDetail.setText(sb.toString());
        StringBuilder purchasePrice = new StringBuilder();
        purchasePrice.append(getString(R.string.Key_5025_purchase_call_plan_purchase)).append(priceTag[0]);
    }

    @SuppressWarnings("deprecation")
    private void showPremiumPlan() {
        // Uses the same 4G space label as the standard plan and differs from it in tag, icon, name
        // and a third content line.
        String[] priceTag = getResources().getString(R.string.cloud_package_premium_tag).split(",");
        packageIcon.setImageResource(R.drawable.cloud_icon_premium);
        packageName.setText(R.string.Key_6610_product_4g_online_vault);

        long endTime = CloudPackageSettings.getEndTime(CloudPackageRefillUpgradeActivity.this);
        long currentTime = System.currentTimeMillis() / 1000;
        long leftDays = (endTime - currentTime) / 60 / 60 / 24 + 1;
        if (leftDays < 0) {
            leftDays = 0;
        }
        StringBuilder con = new StringBuilder();
        con.append(getString(R.string.Key_6224_4g_space)).append("\n");
        con.append(getString(R.string.private_tab_valid)).append(": ").append(leftDays).append(getString(R.string.chat_days_s));
        spaceExpiration.setText(con.toString());

        price.setText(priceTag[0]);

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.Key_6227_backup_content1)).append("\n");
        sb.append(getString(R.string.Key_6228_backup_content2)).append("\n");
        sb.append(getString(R.string.Key_6229_backup_content3));

        contentDetail.setText(sb.toString());
        StringBuilder purchasePrice = new StringBuilder();
        purchasePrice.append(getString(R.string.Key_5025_purchase_call_plan_purchase)).append(priceTag[0]);
    }

    @SuppressWarnings("deprecation")
    private void showSuperPlan() {
        // Same layout as the premium plan but with the super tag, icon and name and the 16G space
        // label.
        String[] priceTag = getResources().getString(R.string.cloud_package_super_tag).split(",");
        packageIcon.setImageResource(R.drawable.cloud_icon_super);
        packageName.setText(R.string.Key_6611_product_16g_online_vault);

        long endTime = CloudPackageSettings.getEndTime(CloudPackageRefillUpgradeActivity.this);
        long currentTime = System.currentTimeMillis() / 1000;
        long leftDays = (endTime - currentTime) / 60 / 60 / 24 + 1;
        if (leftDays < 0) {
            leftDays = 0;
        }
        StringBuilder con = new StringBuilder();
        con.append(getString(R.string.Key_6225_16g_space)).append("\n");
        con.append(getString(R.string.private_tab_valid)).append(": ").append(leftDays).append(getString(R.string.chat_days_s));
        spaceExpiration.setText(con.toString());

        price.setText(priceTag[0]);

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.Key_6227_backup_content1)).append("\n");
        sb.append(getString(R.string.Key_6228_backup_content2)).append("\n");
        sb.append(getString(R.string.Key_6229_backup_content3));
        contentDetail.setText(sb.toString());
        StringBuilder purchasePrice = new StringBuilder();
        purchasePrice.append(getString(R.string.Key_5025_purchase_call_plan_purchase)).append(priceTag[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and here that is printed and ignored so onDestroy always completes.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 101 are handled; a cancelled child result leaves this screen
        // open.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    // Copies the child's result extras into a new intent so the caller sees the
                    // same data.
                    intent.putExtras(data);
                    setResult(RESULT_OK, intent);
                    // Closing here returns the user past this screen straight to the caller.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.package_refill:
                // Refill passes the current id under two keys, "productId" and
                // "cloud_upgrade_productId".
                Intent intent = new Intent(CloudPackageRefillUpgradeActivity.this, CloudPackageRefillUpgradeNewActivity.class);
                intent.putExtra("productId", productId);
                intent.putExtra("cloud_upgrade_productId", productId);
                startActivityForResult(intent, requestCode);
                break;
            case R.id.package_upgrade:
                // Upgrade hands the current id to the subscription screen so it knows the plan
                // being left.
                Intent intent1 = new Intent(CloudPackageRefillUpgradeActivity.this, CloudPlanSubscribeActivity.class);
                intent1.putExtra("productId", productId);
                startActivityForResult(intent1, requestCode);
                break;
            // Both back controls from the layout behave like the system back key.
            case R.id.without_plan_top_layout_left:
            case R.id.without_plan_left_tv:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Keeps the default behaviour, which finishes the activity without setting a result.
        super.onBackPressed();
    }
}
