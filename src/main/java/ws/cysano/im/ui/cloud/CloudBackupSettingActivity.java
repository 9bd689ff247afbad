/*
 * Shows the current cloud-vault plan (name, icon, space left, days to expiry) and lets the user
 * toggle auto-backup and cellular backup, open the refill, upgrade and question screens, or erase
 * the vault. The plan id comes from the "productId" intent extra, and the screen closes at once
 * without it. Results come back asynchronously through two channels. One is a BroadcastReceiver
 * for the space-url and package-details actions. The other is a Handler handed to the bound
 * CMCoreService, whose message 312 ends the progress dialog. Checkbox state lives in SettingDao
 * under PreferenceKeys, and every click decides from the stored value rather than from the widget.
 */
package ws.cysano.im.ui.cloud;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database2.SettingTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.backup.CloudSpaceQuota;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class CloudBackupSettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView packageName;
    private TextView packageSpaceExpiration;
    private ImageView packageIcon;
    private RelativeLayout questionLayout;
    private Button refillButton;
    private Button upgradeButton;
    private TextView hideOnlineInfoText;
    private CMCheckBox autoBackupCheckBox;
    private CMCheckBox cellular3g4gCheckBox;
    private Button clearVaultButton;
    /**
     * Created in initViews; shown once the key upload from the erase dialog starts, and dismissed
     * either by handler message 312 or by the SET_SPACEURL broadcast.
     */
    private LoadingDialog progressDialog;

    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    /**
     * Filled in by onServiceConnected; coreService is assigned only while still null, so a
     * reconnect keeps the first service reference.
     */
    private CMCoreService.LocalBinder serviceBinder;
    private CMCoreService coreService;

    /**
     * Current plan id: read from the intent, replaced by any id returned from the refill, upgrade
     * or question screens, and sent on to each of them.
     */
    private String productId;
    /**
     * Both the refill and the upgrade screens are started with this code, so onActivityResult
     * treats their results the same way.
     */
    private final int requestCodeRefill = 101;
    private final int requestCodeQuestion = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.view_backup_setting);
        // Views must be looked up before initProduct, because showProductInfo and
        // restoreCheckBoxes write into them.
        initViews();
        initProduct();

        registerSpaceReceiver();
    }

    private void initViews() {
        packageIcon = (ImageView) findViewById(R.id.package_icon_iv);
        packageName = (TextView) findViewById(R.id.package_name);
        packageSpaceExpiration = (TextView) findViewById(R.id.package_space_expiration);
        questionLayout = (RelativeLayout) findViewById(R.id.package_question);

        hideOnlineInfoText = (TextView) findViewById(R.id.security_settings_hide_online_info_textview);
        progressDialog = new LoadingDialog(this);

        refillButton = (Button) findViewById(R.id.package_refill);
        upgradeButton = (Button) findViewById(R.id.package_upgrade);
        clearVaultButton = (Button) findViewById(R.id.btn_clear_vault);

        autoBackupCheckBox = (CMCheckBox) findViewById(R.id.cloud_settings_auto_backup_checkbox_checkbox);
        cellular3g4gCheckBox = (CMCheckBox) findViewById(R.id.cloud_settings_3g_4g_checkbox_checkbox);
    }

    private void initProduct() {
        productId = getIntent().getStringExtra("productId");
        // When the extra is missing or empty the activity finishes, and the views are left
        // unfilled.
        if (StringUtil.isEmpty(productId)) {
            finish();
        } else {
            showProductInfo(productId);
            restoreCheckBoxes();
        }
    }

    /**
     * Chooses name and icon by the suffix of the id, testing basic, standard, premium and super in
     * that order; an id matching none leaves the name empty and the layout's icon in place. For an
     * id ending in "CM_AND_IAP_SUPER_VAULT" the online-info text becomes visible and the upgrade
     * button is greyed and made unclickable. Space left comes from CloudSpaceQuota for this plan,
     * while days left comes from its vault status regardless of the id.
     */
    private void showProductInfo(String productId) {
        String productNameString = "";
        CloudSpaceQuota cloudSpaceQuota = new CloudSpaceQuota();
        String spaceLeftString = cloudSpaceQuota.getSpaceLeftForPlan(this, productId);
        long expireInDays = cloudSpaceQuota.getVaultStatus().daysLeft;
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            productNameString = getString(R.string.Key_6609_product_1g_online_vault);
            packageIcon.setImageResource(R.drawable.cloud_icon_basic);
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            productNameString = getString(R.string.Key_6219_standard_plan);
            packageIcon.setImageResource(R.drawable.cloud_icon_standard);
        } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            hideOnlineInfoText.setVisibility(View.VISIBLE);
            productNameString = getString(R.string.Key_6610_product_4g_online_vault);
            packageIcon.setImageResource(R.drawable.cloud_icon_premium);
        } else if (productId.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            hideOnlineInfoText.setVisibility(View.VISIBLE);
            productNameString = getString(R.string.Key_6611_product_16g_online_vault);
            packageIcon.setImageResource(R.drawable.cloud_icon_super);

            // the largest plan cannot be upgraded any further
            upgradeButton.setBackgroundResource(R.drawable.icon_large_white_on);
            upgradeButton.setClickable(false);
        }
        // Two lines joined by a newline, space left above and days to expiry below, both filled in
        // through string-resource format arguments.
        String spaceText = getString(R.string.Key_6343_vault_space_left, spaceLeftString) + "\n"
                             + getString(R.string.Key_6334_expiration_365, expireInDays);
        packageName.setText(productNameString);
        packageSpaceExpiration.setText(spaceText);
    }

    /**
     * Makes both checkboxes mirror the stored settings, so the screen opens in the persisted
     * state.
     */
    private void restoreCheckBoxes() {
        boolean isAuthoBackup = SettingDao.getBooleanSetting(PreferenceKeys.autoBackupCheckboxStateKey,
                this);
        autoBackupCheckBox.setChecked(isAuthoBackup);

        boolean backupOn3g4g = SettingDao.getBooleanSetting(PreferenceKeys.backupOn3g4gCheckboxStateKey,
                this);
        cellular3g4gCheckBox.setChecked(backupOn3g4g);
    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * uses the main looper and handleMessage may touch views. Only message 312 is acted on: it
     * closes the progress dialog if open and shows result dialog 2; every other code is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 312:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showResultDialog(2);
                break;
            default:
                break;
            }
        }
    };

    /**
     * register for receiving broadcast.
     */
    private void registerSpaceReceiver() {
        // Both actions are dispatched in receiver below; this method is called from onCreate and
        // from onResume.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        intentFilter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Initialize bind service.
     */
    private void initServiceConnection() {
        serviceIntent = new Intent(this, CMCoreService.class);
        // The data Uri takes part in Intent.filterEquals, so this bind intent differs from a plain
        // intent for the same service class.
        Uri dataUri = Uri.parse("CloudOperationClass");
        serviceIntent.setData(dataUri);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only an in-process LocalBinder can give the service object; any other binder is
                // ignored and the handler is not installed.
                if (service instanceof CMCoreService.LocalBinder) {
                    serviceBinder = (CMCoreService.LocalBinder) service;
                    if (coreService == null) {
                        coreService = serviceBinder.getService();
                    }

                    if (coreService != null) {
                        // Installing the handler is what lets the service post message 312 back to
                        // this screen.
                        coreService.setCallbackHandler(handler);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            // Binding through the application context means the same context has to be used to
            // unbind, as unbindCoreService does; BIND_AUTO_CREATE starts the service if it is not
            // running.
            getApplicationContext().bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first onStart creates the connection and binds once. A later onStart, after onStop,
        // keeps the existing binding and only hands the handler to the service again.
        if (serviceConnection == null) {
            initServiceConnection();
            bindCoreService();
        } else if (coreService != null) {
            coreService.setCallbackHandler(handler);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerSpaceReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void unbindCoreService() {
        if (serviceConnection != null) {
            this.getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (coreService != null) {
                coreService.setCallbackHandler(null);
            }

            unbindCoreService();
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For SET_SPACEURL the progress dialog is closed whatever the result. Only errCode 0 (a
     * missing extra reads as -1) notifies the service and marks the restore alert shown, and only
     * while the service is bound. For package details, errCode 0 re-reads the vault type from
     * CloudPackageSettings and redraws the plan info with it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                hideProgress();
                int errorCode = intent.getIntExtra("errCode", -1);
                switch (errorCode) {
                case 0:
                    if (coreService != null) {
                        coreService.onSpaceUrlSet();
                        BackupUtils.markRestoreAlertShown(CloudBackupSettingActivity.this);
                    }
                    break;
                }
            } else if (intent.getAction().equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
                int errorCode = intent.getIntExtra("errCode", -1);
                switch (errorCode) {
                case 0:
                    String productId = CloudPackageSettings.getVaultType(CloudBackupSettingActivity.this);
                    showProductInfo(productId);
                    break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on view id; both back-style ids simply go back.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backup_setting_top_layout_left:
        case R.id.backup_history_left_tv:
            onBackPressed();
            break;
        case R.id.package_question:
            Intent intent = new Intent(this, CloudPackageRefillUpgradeActivity.class);
            intent.putExtra("productId", productId);
            startActivityForResult(intent, requestCodeQuestion);
            break;
        case R.id.package_refill:
            // The refill screen gets the same plan id under two extra keys.
            Intent intent2 = new Intent(this, CloudPackageRefillUpgradeNewActivity.class);
            intent2.putExtra("productId", productId);
            intent2.putExtra("cloud_upgrade_productId", productId);
            startActivityForResult(intent2, requestCodeRefill);
            break;
        case R.id.package_upgrade:
            Intent intent3 = new Intent(this, CloudPlanSubscribeActivity.class);
            intent3.putExtra("productId", productId);
            startActivityForResult(intent3, requestCodeRefill);
            break;
        case R.id.cloud_settings_auto_backup_checkbox_checkbox: {
            // Toggles from the stored value, not the widget: stored false checks the box, saves
            // true and then shows the auto-backup warning. Stored true unchecks the box and saves
            // false without a dialog. The warning does not undo the change.
            boolean backupCheck = SettingDao.getBooleanSetting(
                    PreferenceKeys.autoBackupCheckboxStateKey, this);
            autoBackupCheckBox.setChecked(!backupCheck);

            if (backupCheck) {
                SettingDao
                        .saveSetting(PreferenceKeys.autoBackupCheckboxStateKey, !backupCheck, this);
            } else {
                SettingDao
                        .saveSetting(PreferenceKeys.autoBackupCheckboxStateKey, !backupCheck, this);
                showAutoBackupWarning();
            }
        }
            break;
        case R.id.cloud_settings_3g_4g_checkbox_checkbox:

            // Turning cellular backup off takes effect at once. Turning it on waits for OK in
            // show4gWarning, so cancelling leaves the stored value false.
            boolean is3g4gOn = SettingDao.getBooleanSetting(
                    PreferenceKeys.backupOn3g4gCheckboxStateKey, this);
            if (is3g4gOn) {
                cellular3g4gCheckBox.setChecked(!is3g4gOn);
                SettingDao
                        .saveSetting(PreferenceKeys.backupOn3g4gCheckboxStateKey, !is3g4gOn, this);
            } else {
                show4gWarning();
            }
            break;
        case R.id.btn_clear_vault:
            // Restore state is read from SettingTable against the kexin.db file in the cloud temp
            // directory, a different store from the SettingDao used for the upload state below.
            int restoreState = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey,
                    StoragePaths.cloudTempDir
                            + "kexin.db");
            // the vault may only be erased while no restore and no upload is running
            if (0 == restoreState
                    || restoreState == 6
                    || restoreState == 9
                    || 8 == restoreState) {
                // Example: restore state 6 with upload state 5 opens the erase dialog; restore
                // state 6 with upload state 3 is blocked, and the click does nothing, with no
                // message.
                int eraseReady = SettingDao.getIntSetting(
                        PreferenceKeys.uploadStateKey, this);
                if (!isEraseBlocked(eraseReady)) {
                    showEraseVaultDialog();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Informational only, with a single OK button and no listener; the setting has already been
     * saved when this appears.
     */
    private void showAutoBackupWarning() {
        MessageDialog autoBackupDialog = new MessageDialog(this);
        autoBackupDialog.setTitle(R.string.warning);
        autoBackupDialog.setMessage(R.string.Key_6256_not_supported_auto_backup_content);
        autoBackupDialog.setSinglePositiveButton(R.string.ok, null);
        autoBackupDialog.show();
    }

    private void show4gWarning() {
        MessageDialog warning4gDialog = new MessageDialog(this);
        warning4gDialog.setTitle(R.string.warning);
        warning4gDialog.setMessage(R.string.Key_6244_backup_on_4g_intro);
        // OK both checks the box and saves true; Cancel has no listener, so box and setting stay
        // unchanged.
        warning4gDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cellular3g4gCheckBox.setChecked(true);
                SettingDao.saveSetting(PreferenceKeys.backupOn3g4gCheckboxStateKey, true,
                        CloudBackupSettingActivity.this);
            }
        });
        warning4gDialog.setNegativeButton(R.string.cancel, null);
        warning4gDialog.show();
    }

    /**
     * The button roles are swapped: the negative button is labelled OK and carries the erase
     * action, while the positive button is labelled Cancel and only closes the dialog.
     */
    private void showEraseVaultDialog() {
        MessageDialog eraseMessageDialog = new MessageDialog(this);
        eraseMessageDialog.setTitle(R.string.warning);
        eraseMessageDialog.setMessage(R.string.Key_6520_erase_backup_1);
        eraseMessageDialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a ready AppDataManager nothing is changed and result dialog 1, the
                // connection message, is shown instead.
                if (AppDataManager.peekInstance().ready) {
                    // The stored cloud space URL is cleared before the key upload starts.
                    SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, "", CloudBackupSettingActivity.this);
                    String myEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, CloudBackupSettingActivity.this);
                    String kexinDataEncryped = SecureStorageHelper.loadSecureString(CloudBackupSettingActivity.this);
                    // The secure string is split on literal dots (the regex needs the escape), and
                    // the part at ActivityHolder.keyPartIndex is decoded as URL-safe Base64
                    // without line wrapping.
                    String[] kexinDatas = kexinDataEncryped.split("\\.");
                    String kexinDataBase64 = kexinDatas[ActivityHolder.keyPartIndex];
                    byte[] kexinDataResult = Base64.decode(kexinDataBase64, Base64.URL_SAFE | Base64.NO_WRAP);

                    AesCipher aesCipher = new AesCipher();
                    // The decrypted bytes become a String with the platform default charset, and
                    // that string's MD5 digest from the Jucore client is stored in
                    // AppDataManager.kexinData before the upload thread reads it.
                    byte[] kexinDataResultDecrypted = aesCipher.decrypt(kexinDataResult, KexinApp.encodedKeyData);
                    String kk = new String(kexinDataResultDecrypted);
                    String kexinDataTempHash = Jucore.getInstance().getClientInstance().MD5Digest(kk);
                    AppDataManager.peekInstance().kexinData = kexinDataTempHash;
                    KeysUploadThread uploadThread = new KeysUploadThread(
                            CloudBackupSettingActivity.this, AppDataManager.peekInstance().kexinData,
                            myEmail);
                    // The progress dialog is shown after the thread starts and stays up until
                    // message 312 or the SET_SPACEURL broadcast closes it.
                    uploadThread.start();
                    showProgress();
                } else {
                    showResultDialog(1);
                }
            }
        });
        eraseMessageDialog.setPositiveButton(R.string.cancel, null);
        eraseMessageDialog.show();
    }

    protected void showResultDialog(int result) {
        // A dialog shown over a finishing activity cannot attach to its window, so the call
        // returns early. Result 1 shows the connection message, result 2 an info message, and any
        // other value shows nothing.
        if (isFinishing()) {
            return;
        }
        MessageDialog imageDetailDialog = new MessageDialog(this);
        switch (result) {
        case 1:
            imageDetailDialog.setTitle(R.string.my_account_login_connection_out);
            imageDetailDialog.setMessage(R.string.my_account_login_connection_check);
            imageDetailDialog.setSinglePositiveButton(R.string.ok, null);
            imageDetailDialog.show();
            break;
        case 2:
            imageDetailDialog.setTitle(R.string.info);
            imageDetailDialog.setMessage(R.string.pn_add_blacklist_success);
            imageDetailDialog.setSinglePositiveButton(R.string.ok, null);
            imageDetailDialog.show();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case requestCodeRefill:
            if (resultCode == RESULT_OK) {
                if (data.getStringExtra("productId") != null) {
                    productId = data.getStringExtra("productId");
                    showProductInfo(productId);
                }
            }
            break;
        case requestCodeQuestion:
            if (resultCode == RESULT_OK) {
                if (data.getStringExtra("productId") != null) {
                    productId = data.getStringExtra("productId");
                    showProductInfo(productId);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * show progress.
     */
    private void showProgress() {
        // Guarded so the dialog is never shown twice or over a finishing activity.
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * hide progress.
     */
    private void hideProgress() {
        // Same guards as showProgress, so a stray broadcast with no dialog open does nothing.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Blocks the erase for any upload state except 0, 5, 6 and 7; for example 7 gives false (erase
     * allowed) and 1 gives true.
     */
    public boolean isEraseBlocked(int eraseReady) {
        return (eraseReady != 0
                && eraseReady != 5
                && eraseReady != 7
                && 6 != eraseReady);
    }
}
