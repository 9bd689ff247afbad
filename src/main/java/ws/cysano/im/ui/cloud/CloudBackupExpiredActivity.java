/*
 * Shows the user's expired cloud backup plan and offers to refill, upgrade or cancel it. onCreate
 * finds the views, then loadData reads the vault type from CloudPackageSettings, fills in the
 * plan's name, icon, space left and days left, and may disable the upgrade button. Refill and
 * upgrade are launched for a result with request code 101; on success the returned productId goes
 * on to CloudOperationChooseActivity and this screen closes. Cancel is launched with code 102, and
 * this screen closes only when the cancel screen reports success.
 */
package ws.cysano.im.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.model.backup.CloudSpaceQuota;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class CloudBackupExpiredActivity extends BaseActivity implements View.OnClickListener {
    private ImageView packageIcon;
    private TextView packageName;
    private TextView packageSpace;
    private TextView packageExpiration;

    private Button refillButton;
    private Button upgradeButton;
    private Button cancelButton;


    /**
     * The vault type is read once in loadData; it is sent to the refill and upgrade screens and
     * decides the upgrade button's state.
     */
    private String productId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                if (RESULT_OK == resultCode) {
                    Intent intent = new Intent(this, CloudOperationChooseActivity.class);
                    // The product id comes from the returned intent rather than from the field, so
                    // whichever plan the refill or upgrade screen settled on is carried forward.
                    intent.putExtra("productId", data.getStringExtra("productId"));
                    startActivity(intent);
                    this.finish();
                }
                break;
            case 102:
                if (RESULT_OK == resultCode) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_backup_expired);
        initViews();
        // loadData writes into the views, so it must run after initViews.
        loadData();
    }

    private void initViews() {
        packageIcon = (ImageView) findViewById(R.id.expired_package_icon_iv);
        packageName = (TextView) findViewById(R.id.expired_package_name);
        packageSpace = (TextView) findViewById(R.id.expired_package_space);
        packageExpiration = (TextView) findViewById(R.id.expired_package_expiration);

        refillButton = (Button) findViewById(R.id.expired_package_refill);
        upgradeButton = (Button) findViewById(R.id.expired_package_upgrade);
        cancelButton = (Button) findViewById(R.id.expired_package_cancel_backup_service);
    }

    private void loadData() {
        productId = CloudPackageSettings.getVaultType(this);

        showProductInfo(productId);
        setupUpgradeButton(productId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Matches the plan by suffix with endsWith, so an id such as X_CM_AND_IAP_PREMIUM_VAULT still
     * selects the premium name and icon. An unmatched id leaves the name empty and the icon
     * unchanged, while the space and days-left text are set in every case.
     */
    private void showProductInfo(String productId) {
        String name = "";
        CloudSpaceQuota quota = new CloudSpaceQuota();
        String space = quota.getSpaceLeftForPlan(this, productId);
        // Days left come from the vault status of a freshly built CloudSpaceQuota, not from
        // anything stored on this activity.
        long expire = quota.getVaultStatus().daysLeft;
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            name = getString(R.string.Key_6609_product_1g_online_vault);
            packageIcon.setImageResource(R.drawable.cloud_icon_basic);
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            name = getString(R.string.Key_6219_standard_plan);
            packageIcon.setImageResource(R.drawable.cloud_icon_standard);
        } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            name = getString(R.string.Key_6610_product_4g_online_vault);
            packageIcon.setImageResource(R.drawable.cloud_icon_premium);
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            name = getString(R.string.Key_6611_product_16g_online_vault);
            packageIcon.setImageResource(R.drawable.cloud_icon_super);
        }
        packageName.setText(name);
        packageSpace.setText(getString(R.string.Key_6343_vault_space_left, space));
        packageExpiration.setText(getString(R.string.Key_6557_expired, expire));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backup_expired_top_layout_left:
            case R.id.backup_expired_left_tv:
                this.finish();
                break;
            case R.id.expired_package_refill:
                Intent intent = new Intent(this, CloudPackageRefillUpgradeNewActivity.class);
                intent.putExtra("productId", productId);
                // The same id is sent under two extra keys, productId and cloud_upgrade_productId.
                intent.putExtra("cloud_upgrade_productId", productId);
                startActivityForResult(intent, 101);
                break;
            case R.id.expired_package_upgrade:
                Intent upgradeIntent = new Intent(this, CloudPlanSubscribeActivity.class);
                upgradeIntent.putExtra("productId", productId);
                startActivityForResult(upgradeIntent, 101);
                break;
            case R.id.expired_package_cancel_backup_service:
                Intent i = new Intent(this, CloudBackupExpiredCancelBackupActivity.class);
                // Code 102 makes onActivityResult finish this screen once the cancel flow returns
                // RESULT_OK.
                startActivityForResult(i, 102);
                break;
        }
    }

    /**
     * Uses an exact equals rather than the suffix match in showProductInfo, so only the bare
     * CM_AND_IAP_SUPER_VAULT id greys the button and stops it taking clicks.
     */
    private void setupUpgradeButton(String productId) {
        if (productId.equals("CM_AND_IAP_SUPER_VAULT")) {
            upgradeButton.setBackgroundResource(R.drawable.icon_large_white_on);
            upgradeButton.setClickable(false);
        }
    }
}
