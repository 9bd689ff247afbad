/*
 * Confirms and carries out the cancelling of an expired cloud backup service, then reports the
 * outcome. After confirmation, a logged-in user's request goes out through removeAllCloudPackage
 * while a loading dialog shows, and the result arrives as a broadcast. On success,
 * checkCancelBackup checks that no restore or backup is running, clears the stored space URL,
 * rebuilds the password digest from secure storage and starts a KeysUploadThread. CMCoreService,
 * bound on the first start, posts message 312 to uiHandler, which refreshes the balance and shows
 * a success dialog that returns RESULT_OK. onDestroy releases the receiver, the binding and the
 * service's callback handler.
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
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database2.SettingTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.CloudSpaceQuota;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.privatecall.R;

public class CloudBackupExpiredCancelBackupActivity extends BaseActivity implements View.OnClickListener {
    private ImageView packageIcon;
    private TextView packageName;
    private TextView packageSpace;
    private TextView packageExpiration;

    private Jucore jucore;
    /**
     * The client instance is fetched once in initData; its removeAllCloudPackage call starts the
     * cancel flow.
     */
    private IClientInstance clientInstance;


    // connect to CMCoreService
    private Intent serviceIntent;
    /**
     * Stays null until the first onStart, so it also marks whether binding has been tried;
     * unbindCoreService checks it before unbinding.
     */
    private ServiceConnection serviceConnection;
    private CMCoreService.LocalBinder coreServiceBinder;
    /**
     * Set from the binder on the first connection and kept afterwards; onServiceDisconnected does
     * not clear it.
     */
    private CMCoreService coreService;

    // progress dialog
    private LoadingDialog progressDialog = null;

    /**
     * Handed to CMCoreService as its callback handler on connect and again on every later start.
     * Only message 312 is acted on; any other message is ignored. Built with the no-argument
     * constructor, it uses the looper of the thread that creates the activity.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 312:
                    refreshBalance();
                    dismissProgressDialog();
                    showResultDialog(2);
                    break;
            }
        }
    };

    /**
     * receives the results of removing all cloud packages and of setting the space url
     */
    private BroadcastReceiver cloudReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_REMOVE_ALL_CLOUD_PACKAGE".equals(action)) {
                // A missing errCode reads as -1, so it is treated as a failure.
                int result = intent.getIntExtra("errCode", -1);
                if (result == 0) {
                    // Success keeps the loading dialog up; checkCancelBackup decides what happens
                    // next.
                    checkCancelBackup();
                } else {
                    Logger.logDebug("CloudBackupExpiredCancelBackupActivity", "remove all cloud package fail");
                    dismissProgressDialog();
                    showResultDialog(1);
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(action)) {
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0:
                        // Binding may not have finished yet, so the refresh is skipped while
                        // coreService is null; other error codes are ignored.
                        if (coreService != null) {
                            coreService.refreshSpaceUrl();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Called once from initData; the matching unregisterReceiver call is in onDestroy.
     */
    private void registerCloudReceiver() {
        IntentFilter intentFilter1 = new IntentFilter("ws.cysano.im.model.constant.ACTION_REMOVE_ALL_CLOUD_PACKAGE");
        intentFilter1.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        registerReceiver(cloudReceiver, intentFilter1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_backup_expired_cancel_backup);
        initViews();
        // initData fills the views through showProductInfo, so it must run after initViews.
        initData();
    }

    private void initViews() {
        packageIcon = (ImageView) findViewById(R.id.expired_package_icon_iv);
        packageName = (TextView) findViewById(R.id.expired_package_name);
        packageSpace = (TextView) findViewById(R.id.expired_package_space);
        packageExpiration = (TextView) findViewById(R.id.expired_package_expiration);
    }

    private void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        registerCloudReceiver();
        String productId = CloudPackageSettings.getVaultType(this);
        showProductInfo(productId);
    }

    private void showProgressDialog() {
        // Each call builds a new dialog and overwrites the reference, so only the latest dialog
        // can later be dismissed.
        progressDialog = new LoadingDialog(this);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // A null or hidden dialog, or an activity that is already finishing, makes this a no-op.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens on the first start through the application context, so unbinding must use
        // the same context.
        if (serviceConnection == null) {
            createServiceConnection();
            bindCoreService();
        } else if (coreService != null) {
            // On later starts the binding already exists, so only the callback handler is attached
            // again.
            coreService.setCallbackHandler(uiHandler);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();

        // Errors from these steps, such as unregistering a receiver that isn't registered, are
        // printed so that super.onDestroy still runs.
        try {
            if (coreService != null) {
                // The handler is detached first so the service no longer holds this activity's
                // uiHandler.
                coreService.setCallbackHandler(null);
            }
            unbindCoreService();
            unregisterReceiver(cloudReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private void unbindCoreService() {
        if (serviceConnection != null) {
            // Uses the application context because bindCoreService bound through it.
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    private void createServiceConnection() {
        serviceIntent = new Intent(this, CMCoreService.class);
        Uri uri = Uri.parse("CloudOperationClass");
        // The data URI takes part in Intent.filterEquals, so this bind intent differs from
        // CMCoreService intents that carry other data.
        serviceIntent.setData(uri);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only a LocalBinder is accepted; any other binder leaves coreService untouched.
                if (service instanceof CMCoreService.LocalBinder) {
                    coreServiceBinder = (CMCoreService.LocalBinder) service;
                    if (coreService == null) {
                        coreService = coreServiceBinder.getService();
                    }

                    if (coreService != null) {
                        coreService.setCallbackHandler(uiHandler);
                    }
                }
            }

            // Left empty, so coreService keeps its last reference after a disconnect.
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
    }

    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            // BIND_AUTO_CREATE starts CMCoreService if it isn't already running.
            getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Uses the same suffix-based plan lookup as the expired-plan screen. An id ending in a known
     * vault name picks that plan's string and icon, an unknown id leaves the name blank, and the
     * space and days-left text are always set.
     */
    private void showProductInfo(String productId) {
        String name = "";
        CloudSpaceQuota quota = new CloudSpaceQuota();
        String space = quota.getSpaceLeftForPlan(this, productId);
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
            case R.id.expired_package_cancel_backup:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.Key_6257_cancel_backup_warning);
                dialog.setPositiveButton(R.string.Key_6258_i_am_sure, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the user is logged in, show the loading dialog and send the request,
                        // whose result comes back through cloudReceiver. If not, show the
                        // connection-error dialog at once.
                        if (AppDataManager.peekInstance().isLoggedIn) {
                            showProgressDialog();
                            clientInstance.removeAllCloudPackage(0, 20, 0);
                        } else {
                            dismissProgressDialog();
                            showResultDialog(1);
                        }
                    }
                });
                dialog.setNegativeButton(R.string.no, null);
                dialog.show();
                break;
        }
    }

    /**
     * Runs only after a successful removal broadcast. It goes on only when the restore state, read
     * from the database in the cloud temp directory, is 0, 6 or 9; any other state is only logged
     * and the loading dialog stays up. A backup in progress, or a user no longer logged in, closes
     * the dialog and shows the connection-error dialog.
     */
    private void checkCancelBackup() {
        int state = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, StoragePaths.cloudTempDir + "kexin.db");
        if (state == 0 || state == 6 || state == 9) {
            if (!isBackupInProgress(SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, this))) {
                if (AppDataManager.peekInstance().isLoggedIn) {
                    // Clears the saved cloud space URL before the keys are uploaded again.
                    SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, "", this);

                    String bindedEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
                    String password = SecureStorageHelper.loadSecureString(this);
                    // The stored string is split on literal dots, and the segment at
                    // ActivityHolder.splitIndex is kept. The regex escape is needed because a bare
                    // dot matches any character.
                    password = password.split("\\.")[ActivityHolder.splitIndex];
                    // That segment is URL-safe Base64 without line wraps; it is decoded to bytes
                    // and then decrypted with AesCipher.
                    byte[] pe = Base64.decode(password, Base64.URL_SAFE | Base64.NO_WRAP);
                    AesCipher ac = new AesCipher();
                    byte[] p = ac.decrypt(pe, KexinApp.encodedKeyData);
                    // new String uses the platform's default charset to turn the decrypted bytes
                    // back into the PIN text.
                    String pinString = new String(p);

                    // The digest is stored on AppDataManager before the upload thread starts, and
                    // is also passed to that thread.
                    AppDataManager.peekInstance().passwordMd5 = Jucore.getInstance().getClientInstance().MD5Digest(pinString);
                    new KeysUploadThread(this, AppDataManager.peekInstance().passwordMd5, bindedEmail).start();
                } else {
                    dismissProgressDialog();
                    showResultDialog(1);
                }
            } else {
                Logger.logDebug("CloudBackupExpiredCancelBackupActivity", "cancel backup? in backup process");
                dismissProgressDialog();
                showResultDialog(1);
            }
        } else {
            Logger.logDebug("CloudBackupExpiredCancelBackupActivity", "cancel backup? in restore process");
        }
    }

    /**
     * Does nothing once the activity is finishing. Type 1 shows the connection-error dialog. Type
     * 2 shows the success dialog, whose OK button sets RESULT_OK and finishes; the expired-plan
     * screen answers that under request code 102 by closing too. Any other type shows nothing.
     */
    protected void showResultDialog(final int type) {
        if (!isFinishing()) {
            switch (type) {
                case 1: // server not reachable
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.my_account_login_connection_out);
                    dialog.setMessage(R.string.my_account_login_connection_check);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();
                    break;
                case 2: // cloud packages removed
                    MessageDialog doalog = new MessageDialog(this);
                    doalog.setTitle(R.string.info);
                    doalog.setMessage(R.string.pn_add_blacklist_success);
                    doalog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            CloudBackupExpiredCancelBackupActivity.this.setResult(RESULT_OK, intent);
                            CloudBackupExpiredCancelBackupActivity.this.finish();
                        }
                    });
                    doalog.show();
                    break;
            }
        }
    }

    /**
     * refresh balance information after removing all cloud backups
     */
    private void refreshBalance() {
        try {
            // Any exception is logged and swallowed, so the handler still goes on to close the
            // loading dialog and show the success dialog.
            Jucore.getInstance().getVirtualNumberInst().GetMyBalance(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("CloudBackupExpiredCancelBackupActivity", e.getMessage());
        }
    }

    /*
     * check if in backup process
     */
    public boolean isBackupInProgress(int state) {
        // Upload states 0, 5 and 7 count as idle; any other state, for example 3, counts as a
        // backup that is running and blocks cancelling.
        return state != 0 && state != 5 && state != 7;
    }
}
