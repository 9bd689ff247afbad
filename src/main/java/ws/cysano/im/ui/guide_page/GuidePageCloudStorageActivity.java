/*
 * Shows a cloud backup introduction and routes the user onward from it. loadSettings reads the
 * everyShow extra and stored flags and closes the page when it should not show. initViews picks
 * the tip and button text by whether a master password exists. The main button either goes to
 * master password setup, or checks the stored cloud URL and encryption key, verifying keys in the
 * background when one is missing. It then opens the operation screen when a product ID exists, or
 * the subscription screen otherwise. The handler and onActivityResult finish the verification and
 * purchase paths with the same product-ID routing.
 */
package ws.cysano.im.ui.guide_page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.cloud.CloudKeyVerifier;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GuidePageCloudStorageActivity extends BaseActivity implements OnClickListener {
    public static String TAG = "GuidePageCloudStorageActivity";
    private TextView closeTextView;
    private TextView noMasterPasswordTip;
    private Button alertButton;
    private boolean hasMasterPassword;
    private boolean everyShow;
    private LoadingDialog progressDialog;
    /**
     * This is the request code for the subscription screen; onActivityResult matches it by its
     * literal value 101.
     */
    private final int requestCode = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Inside this method, the parameter requestCode hides the field of the same name.
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    //选购成功
                    String productId = getProductId();
                    if (!StringUtil.isEmpty(productId)) {
                        AnalyticsReporter.sendEvent(this, "Cloud Storage", "buy_ok_cloud_storage_" + productId, null, 0L);
                        Intent intentForward = new Intent(this, CloudOperationChooseActivity.class);
                        intentForward.putExtra("productId", productId);
                        startActivity(intentForward);
                        finish();
                    }
                }
                break;
        }
    }

    private String getProductId() {
        return CloudPackageSettings.getVaultType(this);
    }

    /**
     * Message 601 closes the progress dialog shown before key verification, then routes by product
     * ID the same way the button does.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // key verification finished
                case 601:
                    dismissProgress();
                    String vault = getProductId();
                    if (!StringUtil.isEmpty(vault)) {
                        Intent intent1 = new Intent(GuidePageCloudStorageActivity.this, CloudOperationChooseActivity.class);

                        intent1.putExtra("productId", vault);
                        startActivity(intent1);
                        finish();
                    } else {
                        Intent intent = new Intent(GuidePageCloudStorageActivity.this, CloudPlanSubscribeActivity.class);
                        startActivityForResult(intent, GuidePageCloudStorageActivity.this.requestCode);
                    }
                default:
                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the app is not initialized, the method returns before any layout is set, so no view
        // fields are assigned.
        if (!super.isAppInitialized())
            return;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_cloud_storage_introduce_alert);
        loadSettings();
        initViews();
    }

    private void loadSettings() {
        everyShow = getIntent().getBooleanExtra("everyShow", false);

        hasMasterPassword = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, this);

        // The page closes when the stored show-on-login flag is off, unless the caller asked for
        // it through everyShow. finish() only schedules closing, so initViews still runs
        // afterwards.
        if (!SettingDao.getBooleanSetting(GuideKeys.cloudStorageEveryLoginShow, this) && !everyShow) {
            finish();
        }

        progressDialog = new LoadingDialog(this);
    }

    private void initViews() {
        closeTextView = (TextView) findViewById(R.id.new_cloud_storage_top_close_textview);
        closeTextView.setOnClickListener(this);

        noMasterPasswordTip = (TextView) findViewById(R.id.new_cloud_storage_tip_no_master_password);

        alertButton = (Button) findViewById(R.id.new_cloud_storage_alert_btn);

        if (hasMasterPassword) {
            noMasterPasswordTip.setVisibility(View.GONE);
            alertButton.setText(R.string.Key_6503_backup_now);
        } else {
            noMasterPasswordTip.setVisibility(View.VISIBLE);
            alertButton.setText(R.string.Key_5155_set_master_password_1_title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_cloud_storage_top_close_textview:
                KeyboardUtil.hideKeyboard(this);

                // Clearing the flag after a normal display makes loadSettings close the page on
                // later automatic opens. A page opened with everyShow leaves the flag alone.
                if (!everyShow)
                    SettingDao.saveSetting(GuideKeys.cloudStorageEveryLoginShow, false, this);
                AnalyticsReporter.sendEvent(this, "Guide Page Cloud Storage", "close btn", null, 0L);

                finish();
                break;

            case R.id.new_cloud_storage_alert_btn:
                if (!everyShow)
                    SettingDao.saveSetting(GuideKeys.cloudStorageEveryLoginShow, false, this);

                if (hasMasterPassword) {
                    AnalyticsReporter.sendEvent(this, "Guide Page Cloud Storage", "backup now btn", null, 0L);
                    GuideManager.markCloudGuideShown();
                    // The bound email, space URL and encryption key are read fresh on each click.
                    // The key is kept in a static field of StorageConstants, so it is shared
                    // across the process.
                    String emailaddress = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
                    String spaceUrl = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, this);
                    StorageConstants.cloudEncryptValue = SettingDao.getSetting(StorageConstants.cloudEncryptKeyKey, this);
                    // Example: with a stored URL but an empty encryption key, the stored random
                    // key is loaded and verified. If no random key is stored, or verifyKeys
                    // returns false, the login error dialog is shown and nothing is opened.
                    if (StringUtil.isEmpty(spaceUrl) || StringUtil.isEmpty(StorageConstants.cloudEncryptValue)) {
                        String randomKey = SecureStorageHelper.loadSecureString(this);
                        if (randomKey == null) {
                            MasterPasswordDialogs.showLoginError(16, this, null);
                            return;
                        }
                        // The progress dialog is shown before verifying so that message 601 can
                        // dismiss it. The method returns here, and routing continues in the
                        // handler.
                        showProgress();
                        CloudKeyVerifier verifier = new CloudKeyVerifier(this, handler, emailaddress);
                        if (!verifier.verifyKeys(randomKey)) {
                            Logger.log(TAG, "random key null . dialog again .Let user set again");
                            MasterPasswordDialogs.showLoginError(16, this, null);
                        }
                        return;
                    }
                    // When both values are present, the email and URL are stored in static fields
                    // of StorageConstants before leaving.
                    StorageConstants.emptyTextB = emailaddress;
                    StorageConstants.emptyTextA = spaceUrl;
                    String productId = getProductId();
                    if (!StringUtil.isEmpty(productId)) {

                        Intent intent1 = new Intent(this, CloudOperationChooseActivity.class);

                        intent1.putExtra("productId", productId);

                        startActivity(intent1);

                    } else {
                        AnalyticsReporter.sendEvent(this, "Cloud Storage", "enter_buy_cloud_storage_view", null, 0L);
                        Intent intent1 = new Intent(this, CloudPlanSubscribeActivity.class);
                        startActivityForResult(intent1, requestCode);
                    }
                    finish();
                } else {
                    AnalyticsReporter.sendEvent(this, "Guide Page Cloud Storage", "set up master password btn", null, 0L);
                    Intent intent = new Intent(this, SetSuperPasswordAlertActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void dismissProgress() {
        // Both progress helpers do nothing while the activity is finishing, and they act only when
        // the dialog's current state calls for it, so repeated calls are harmless.
        if (progressDialog != null && progressDialog.isShowing() && !this.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing() && !this.isFinishing())
            progressDialog.show();
    }
}
