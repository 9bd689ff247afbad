/*
 * Runs the first cloud restore after sign-in. It binds to CMCoreService, starts the restore, and
 * turns the service's handler messages into download progress, per-module status rows and, at the
 * end, a logout that returns the user to SignInActivity. The extras read in initData seed the user
 * settings and are passed on unchanged when a message opens SetAccountPasswordActivity. The
 * handler is the shared channel: onServiceConnected and onStart attach it to the service, onResume
 * registers it on the client-instance callback, and onStop detaches both. A Timer started in each
 * onResume reconnects the client whenever the shared connectState is 0.
 */
package ws.cysano.im.ui.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.AccountCleaner;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.chat.date.LocationHelper;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.SetAccountPasswordActivity;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class CloudFirstRestoreOperationActivity extends BaseActivity {
    private RelativeLayout restoreStartLayout, downloadLayout;
    private TextView restoreImageView, restoreTextView, restoreLabel;
    private ProgressBar preparePb;
    private LinearLayout backupHistoryLayout;
    private StretchListView restoreHistoryList;

    private TextView processTextView, processSizeView, processSpeedView;
    private ChatTalkSeekBar processSeekBar;

    private String storedUser;
    private View restoreItemList;
    private TextView basicInfoStateView;
    private TextView notePmDiaryStateView;
    private TextView attachmentStateView;
    private TextView vaultStateView;
    private TextView durationSizeView;
    private ProgressBar basicInfoProgress;
    private ProgressBar notePmDiaryProgress;
    private ProgressBar attachmentProgress;
    private ProgressBar vaultProgress;
    private LoadingDialog progressDialog = null;

    /**
     * Client instance from Jucore, used here for MD5 digests in restoreEncryptKey and for ping,
     * connect and disconnect in pingAndConnect.
     */
    private IClientInstance clientInstance;
    private AppDataManager appSettings;
    private Jucore jucore;
    private ClientInstCallback instCallback;

    /**
     * userId and kexinId default to -1 when the launching intent lacks them; initData only writes
     * user settings when userId is set.
     */
    private long userId;
    private long kexinId;
    private boolean hasRegistered;
    private Country country;
    /**
     * Password from the "pwd" extra; it keys the main-key decryption in restoreEncryptKey and is
     * forwarded to SetAccountPasswordActivity.
     */
    private String password;

    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    private CMCoreService.LocalBinder serviceBinder;
    private CMCoreService coreService;
    /**
     * Last size in KB and time in milliseconds seen by updateSpeedText; both start at 0 and each
     * call measures speed against them.
     */
    private long lastDealtSize = 0;
    private long lastSpeedTime = 0;

    /**
     * Replaced on every onResume; onStop cancels the Timer it runs on.
     */
    private TimerTask pollTask;
    public LocationHelper locationHelper;
    /**
     * A cancelled java.util.Timer cannot schedule again, so onStop nulls this one and onResume
     * always builds a new Timer.
     */
    Timer timer = new Timer();

    /**
     * Built with the default constructor on the thread that created the activity, so service and
     * callback messages are handled on the UI thread where the views can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Restore-state message; its bundle holds "state" and, depending on state,
                // "module" or sizes.
                case 501:
                    Bundle bundle = msg.getData();
                    handleRestoreState(bundle);
                    break;
                // Download progress from the service; the running totals come from coreService
                // itself, not only from the bundle.
                case 502:
                    Bundle downData = msg.getData();
                    updateDownloadProgress(coreService, downData);
                    break;
                // Hides the loading dialog shown in onServiceConnected and keeps the download view
                // up.
                case 601:
                    dismissProgressDialog();
                    showDownloadView();
                    break;
                case 209:
                    showPoorNetworkDialog();
                    break;
                case 602:
                    ToastUtil.show(CloudFirstRestoreOperationActivity.this, "获取CloudEncrypt AES key失败，稍后再试！");
                    break;
                case 208:
                // All three codes open the set-password screen with the bound email and a freshly
                // built login-alert body; the photo string is always empty here.
                case 301:
                case 503:
                    String email = SettingDao.getSetting(PreferenceKeys.bindedEmailKey,
                            CloudFirstRestoreOperationActivity.this);
                    String content = buildLoginEmailContent();
                    openSetPasswordScreen(content, email, "");
                    break;
                case 100000:
                    Bundle data = msg.getData();
                    ClientConnectedIndication connected = (ClientConnectedIndication) data
                            .getSerializable("connect");
                    // The indication is only logged, and only when the activity is still alive and
                    // result is 0; other results are ignored.
                    if (!isFinishing()) {
                        if (connected.result == 0) {
                            Logger.log("connect", "connect ok");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Non-cancelable, so the user must pick one. Retry asks the service to start the restore
     * again. Cancel closes all databases, deletes the cloud temp folder and kills the process, so
     * nothing after that runs.
     */
    private void showPoorNetworkDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.net_error_title2);
        dialog.setMessage(R.string.Key_6280_poor_network_when_backup);
        dialog.setPositiveButton(R.string.retry, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (coreService != null) {
                    // Skipped if the service has not connected yet, leaving the dialog closed with
                    // no retry started.
                    coreService.startRestore(true);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatabaseManager.getInstance().closeAll();
                PrivateNumberUtils.deleteFolder(StoragePaths.cloudTempDir);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Drives the screen from the restore state. State 4 moves to the download view and sizes,
     * state 5 marks a module row, state 6 finishes the restore. Other states and a null bundle do
     * nothing.
     */
    private void handleRestoreState(Bundle bundle) {
        if (bundle != null) {
            int state = bundle.getInt("state");
            switch (state) {
                case 4:
                    dismissProgressDialog();
                    showDownloadView();
                    updateRestoreProgress(bundle);
                    break;
                case 5:
                    int module = bundle.getInt("module");
                    showModuleState(module);
                    break;
                case 6:
                    // Re-derives the main key while the password field is still set and before
                    // logoutUser disconnects the client and finishes the activities.
                    if (SuperPassword.isSuperPasswordEnabled()) {
                        restoreEncryptKey();
                    }

                    logoutUser();

                    // Clears the in-progress flag that each onResume sets to true, and records
                    // that a cloud recovery finished.
                    SettingDao.saveSetting(
                            PreferenceKeys.inRecoverCloudSuperAccountFlag, false,
                            this);
                    SettingDao.saveSetting(PreferenceKeys.cloudRecoverKey, true, this);
                    appSettings.cloudRestoreAlert = true;
                    LockScreenTable.clearLockScreenImages(this);
                    LockScreenTable.insertDefaultLockScreenImages(this);

                    // Wipes the password that initData copied into appSettings before the sign-in
                    // screen opens.
                    appSettings.loginPassword = "";
                    startActivity(new Intent(this, SignInActivity.class));
                    AnalyticsReporter.sendEvent(this, "Cloud Storage", "auto_restore_end", null, 0L);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Re-creates the stored main key from the password. It returns early when the resolved profile
     * uses encryptBy 0, when no protected password is stored, or when decryption gives null,
     * logging each case. On success the key is saved as the super password, re-encrypted with the
     * same derived key and stored again.
     */
    private void restoreEncryptKey() {
        CryptoIdentifier identifier = new CryptoIdentifier();
        ProfileDetail profileDetail = identifier.resolveEntity(password);

        int encryptBy = appSettings.getEncryptBy(profileDetail, this);
        boolean isSuperPassword = (encryptBy == 0 && profileDetail != null);
        if (isSuperPassword) {
            Logger.log("CloudFirstRestoreOperationActivity", "mainpwd ==== super password");
            return;
        }
        Base64AesCodec base64AesCodec = new Base64AesCodec();
        String oldEncryptMainKey = AccountStore
                .getProtectedPassword(this);
        if (StringUtil.isEmpty(oldEncryptMainKey)) {
            Logger.log("CloudFirstRestoreOperationActivity", "maybe restore encryptMainKey null");
            return;
        }
        // The AES key is MD5(MD5(password)); the same derived key encrypts the value again a few
        // lines below, so the stored copy stays readable with this password.
        AppDataManager.peekInstance().mainKey = base64AesCodec.decryptFromBase64(
                clientInstance.MD5Digest(clientInstance
                        .MD5Digest(password)), oldEncryptMainKey);
        if (AppDataManager.peekInstance().mainKey == null) {
            Logger.log("CloudFirstRestoreOperationActivity", "mainKey null");
            return;
        } else {
            SuperPassword.saveSuperPassword(this, password,
                    AppDataManager.peekInstance().mainKey);
            String oldMainKey = base64AesCodec.encryptToBase64(clientInstance
                    .MD5Digest(clientInstance.MD5Digest(password)), AppDataManager.peekInstance().mainKey);
            // An empty encryption result is not saved, leaving the previously stored value in
            // place.
            if (!StringUtil.isEmpty(oldMainKey)) {
                AccountStore.saveEncryptedSuperPassword(this, oldMainKey);
            }
            SuperPassword.setLoginPasswordAsSuperPassword(true);
        }
    }

    /**
     * findViews must run before initData, and both must run before any handler message, because
     * the handler updates these views and reads appSettings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_cloud_first_restore_operate);
        findViews();
        initData();
        AnalyticsReporter.sendEvent(this, "Cloud Storage", "auto_restore_start", null, 0L);
    }

    /**
     * The first start creates the connection and binds. Later starts reattach the handler that
     * onStop removed. A second bind is never made, because serviceConnection stays non-null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (serviceConnection == null) {
            initServiceConnection();
            bindCoreService();
        } else if (coreService != null) {
            coreService.setCallbackHandler(handler);
        }
    }

    /**
     * Detaches the handler so the service stops posting to a stopped screen, stops polling, and
     * unregisters the client callback; onResume and onStart undo each of these.
     */
    @Override
    protected void onStop() {
        super.onStop();
        super.onStop();
        if (coreService != null) {
            coreService.setCallbackHandler(null);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        jucore.unRegistInstCallback();
    }

    /**
     * Polling starts at once and repeats every 3000 ms on the Timer thread. Any earlier task is
     * cancelled first so two polls never share connectState.
     */
    @Override
    protected void onResume() {
        super.onResume();
        instCallback.registHandler(handler);
        jucore.registInstCallback(instCallback);
        if (pollTask != null) {
            pollTask.cancel();
        }
        pollTask = new StatusPollTask();
        timer = new Timer();
        timer.schedule(pollTask, 0, 3000);

        // Set on every resume and cleared only at restore state 6, so it stays true if the restore
        // is interrupted.
        SettingDao.saveSetting(PreferenceKeys.inRecoverCloudSuperAccountFlag, true, this);
    }

    /**
     * Unbinds through the application context, which is the context the binding was made with.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindCoreService();
        jucore.unRegistInstCallback();
    }

    /**
     * The intent gets a data Uri. Intent.filterEquals compares data, so this binding intent
     * differs from other intents for CMCoreService that lack it.
     */
    private void initServiceConnection() {
        serviceIntent = new Intent(this, CMCoreService.class);
        String className4Pro = "CloudOperationClass";
        Uri data = Uri.parse(className4Pro);
        serviceIntent.setData(data);
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof CMCoreService.LocalBinder) {
                    serviceBinder = (CMCoreService.LocalBinder) service;
                    if (coreService == null) {
                        coreService = serviceBinder.getService();
                    }
                    coreService.setCallbackHandler(handler);
                    if (coreService != null) {
                        progressDialog.show();
                        showDownloadView();
                        coreService.startRestore(true);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.log("CloudFirstRestoreOperationActivity",
                        "service connection disconnected");
            }
        };
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE, so the service is created if it
     * isn't running. Nothing happens if initServiceConnection has not run.
     */
    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            getApplicationContext().bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindCoreService() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    private void findViews() {
        restoreStartLayout = (RelativeLayout) findViewById(R.id.restore_start_rl);
        downloadLayout = (RelativeLayout) findViewById(R.id.download_rl);
        restoreImageView = (TextView) findViewById(R.id.restore_imageview);
        restoreTextView = (TextView) findViewById(R.id.restore_tv);
        restoreLabel = (TextView) findViewById(R.id.restore_textview);
        preparePb = (ProgressBar) findViewById(R.id.restore_prepare_data_pb);
        backupHistoryLayout = (LinearLayout) findViewById(R.id.backup_history_ll);
        restoreHistoryList = (StretchListView) findViewById(R.id.restore_history_lv);

        // Also stores the screen size in static AppDataManager fields. The launcher image is made
        // square at a third of the width: a 1080-pixel-wide screen gives a 360×360 image.
        ImageView launcherImageView = (ImageView) findViewById(R.id.laucher_iv);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        AppDataManager.screenWidth = displayMetrics.widthPixels;
        AppDataManager.screenHeight = displayMetrics.heightPixels;
        ViewGroup.LayoutParams viewParams = launcherImageView.getLayoutParams();
        viewParams.width = AppDataManager.screenWidth / 3;
        viewParams.height = AppDataManager.screenWidth / 3;
        launcherImageView.setLayoutParams(viewParams);

        processTextView = (TextView) findViewById(R.id.process_textview);
        processSizeView = (TextView) findViewById(R.id.process_size_tv);
        processSpeedView = (TextView) findViewById(R.id.process_speed_tv);
        processSeekBar = (ChatTalkSeekBar) findViewById(R.id.process_progressbar);
        processSpeedView = (TextView) findViewById(R.id.process_speed_tv);

        restoreItemList = findViewById(R.id.restore_item_list);
        basicInfoStateView = (TextView) findViewById(R.id.basic_info_state_ok);
        notePmDiaryStateView = (TextView) findViewById(R.id.note_pm_diary_state_ok);
        attachmentStateView = (TextView) findViewById(R.id.attachment_state_ok);
        vaultStateView = (TextView) findViewById(R.id.vault_state_ok);
        durationSizeView = (TextView) findViewById(R.id.duration_size_tv);

        basicInfoProgress = (ProgressBar) findViewById(R.id.basic_info_state_pb);
        notePmDiaryProgress = (ProgressBar) findViewById(R.id.note_pm_diary_state_pb);
        attachmentProgress = (ProgressBar) findViewById(R.id.attachment_state_pb);
        vaultProgress = (ProgressBar) findViewById(R.id.vault_state_pb);
    }

    /**
     * appSettings and the Jucore references must be set here because onResume, the handler and the
     * poll task use them without re-checking (pingAndConnect alone re-reads appSettings).
     */
    private void initData() {
        appSettings = AppDataManager.peekInstance();
        clientInstance = Jucore.getInstance().getClientInstance();
        jucore = Jucore.getInstance();
        instCallback = new ClientInstCallback(this);

        storedUser = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
        progressDialog = new LoadingDialog(this);

        country = (Country) getIntent().getSerializableExtra("country");
        userId = getIntent().getLongExtra("userID", -1);
        kexinId = getIntent().getLongExtra("kexinId", -1);
        hasRegistered = getIntent().getBooleanExtra("hasRegist", false);
        password = getIntent().getStringExtra("pwd");
        // May be null when the "pwd" extra is absent.
        appSettings.loginPassword = password;

        // With a user id present, the region and ids go into the current user settings, which are
        // saved if absent, and switch-account messages are sent for that user.
        if (userId != -1) {
            AppDataManager.getInstance(this).getOrCreateUserSettings().region = country;
            UserProfile currentSettings = AppDataManager.peekInstance().getOrCreateUserSettings();
            currentSettings.kexinId = kexinId;
            currentSettings.userId = userId;
            currentSettings.saveIfAbsent(this);
            startUserService(userId);
        }
    }

    /**
     * Left empty so Back does nothing and the user cannot leave while the restore runs.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Sizes are turned into KB before the percentage, and the multiplication comes before the
     * division so integer math does not truncate to 0. For example, 5,242,880 of 10,485,760 bytes
     * gives 5120 and 10240 KB, then 100*5120/10240 = 50. A zero total leaves the bar unchanged but
     * still sets the size text.
     */
    private void updateRestoreProgress(Bundle bundle) {
        long dealtSize = bundle.getLong("dealtSize") / 1024;
        long sumSize = bundle.getLong("sumSize") / 1024;
        processSeekBar.setMax(100);
        if (sumSize > 0) {
            int progress = (int) (100 * dealtSize / sumSize);
            processSeekBar.setProgress(progress);
        }
        processSizeView.setText(BackupUtils.formatSizeProgress(this, dealtSize, sumSize));
    }

    /**
     * Modules 1–6 and 9 all show the vault row as current. Any other value is ignored.
     */
    private void showModuleState(int module) {
        switch (module) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
                showVaultState();
                break;
            case 7:
                showNotePmDiaryState();
                break;
            case 8:
                showBasicInfoState();
                break;
            case 10:
                showAttachmentState();
                break;
            default:
                break;
        }
    }

    private void showDownloadView() {
        restoreStartLayout.setVisibility(View.GONE);
        restoreItemList.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        processTextView.setText(R.string.Key_6288_restore_downloading);
    }

    /**
     * Each show method marks the earlier rows done and the named row in progress. The rows run
     * basic info, then notes, then attachments, then vault.
     */
    private void showBasicInfoState() {
        setStateVisible(basicInfoProgress, basicInfoStateView, false);
    }

    private void showNotePmDiaryState() {
        setStateVisible(basicInfoProgress, basicInfoStateView, true);
        setStateVisible(notePmDiaryProgress, notePmDiaryStateView, false);
    }

    private void showAttachmentState() {
        setStateVisible(basicInfoProgress, basicInfoStateView, true);
        setStateVisible(notePmDiaryProgress, notePmDiaryStateView, true);
        setStateVisible(attachmentProgress, attachmentStateView, false);
    }

    private void showVaultState() {
        setStateVisible(basicInfoProgress, basicInfoStateView, true);
        setStateVisible(notePmDiaryProgress, notePmDiaryStateView, true);
        setStateVisible(attachmentProgress, attachmentStateView, true);
        setStateVisible(vaultProgress, vaultStateView, false);
    }

    /**
     * When show is true, the second view (the state text) appears and the first (the progress bar)
     * is removed. When false, the reverse happens.
     */
    private void setStateVisible(View visible, View hidden, boolean show) {
        if (show) {
            hidden.setVisibility(View.VISIBLE);
            visible.setVisibility(View.GONE);
        } else {
            hidden.setVisibility(View.GONE);
            visible.setVisibility(View.VISIBLE);
        }
    }

    private void dismissProgressDialog() {
        // The isFinishing check avoids dismissing a dialog whose window is being torn down.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    private void startUserService(long userId) {
        AccountCleaner.sendSwitchAccountMessages(userId, this);
    }

    /**
     * Cancels notifications, resets document states for the current user, disconnects the client,
     * clears the shared login and connection flags, sets the stored current user to 0, and
     * finishes every activity in ActivityStack. The caller starts SignInActivity afterwards.
     */
    private void logoutUser() {
        Logger.log("appStatus", "logout");
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }
        PrivateDocUtils.resetDocumentStates(appSettings.getCurrentUserId());
        NoOpHelper noOpHelper = new NoOpHelper();
        noOpHelper.noOp();
        jucore = Jucore.getInstance();
        Crashlytics.log("CloudFirstRestoreOperationActivity exit() Disconnect");
        jucore.getClientInstance().Disconnect();
        appSettings.connectState = 0;
        appSettings.isLoggedIn = false;
        appSettings.connected = false;
        appSettings.connected = false;
        appSettings.active = false;
        appSettings.setSignedIn(false);
        PreferenceKeys.putInt2("currentUserId", 0, this);
        ws.cysano.im.model.ActivityStack.getInstance().finishAll();
    }

    /**
     * Public and fed from the handler with coreService. It only acts while service.cloudState is
     * 4. The bundle's "ulnow" is added to the service's dealtSize, then both are turned into KB.
     * For example, 2048.0 plus 1,046,528 gives 1024 KB against a 2,097,152 total of 2048 KB, which
     * is 50%.
     */
    public void updateDownloadProgress(CMCoreService service, Bundle data) {
        if ((service != null) && (data != null)) {
            if (service.cloudState == 4) {
                long dealtSize = (long) data.getDouble("ulnow") + service.dealtSize;
                dealtSize /= 1024;
                long totalSize = service.totalSize / 1024;
                updateProgressBar(dealtSize, totalSize);
                updateSpeedText(dealtSize, totalSize);
            }
        }
    }

    /**
     * A zero or negative total updates neither the bar nor the size text.
     */
    private void updateProgressBar(long dealtSize, long totalSize) {
        if (totalSize > 0) {
            int progress = (int) (100 * dealtSize / totalSize);
            processSeekBar.setProgress(progress);
            processSizeView.setText(BackupUtils.formatSizeProgress(this, dealtSize, totalSize));
        }
    }

    /**
     * Speed is the KB change divided over the milliseconds since the previous call, both measured
     * against the stored last values. Once dealt reaches the total, the last speed text stays as
     * it was.
     */
    private void updateSpeedText(long dealtSize, long totalSize) {
        if (dealtSize < totalSize) {
            processSpeedView.setVisibility(View.VISIBLE);

            long currentTime = System.currentTimeMillis();
            long dealtSizeDelta = dealtSize - lastDealtSize;
            long timeStamp = currentTime - lastSpeedTime;
            String speedText = BackupUtils.formatSpeed(this, dealtSizeDelta, timeStamp);
            processSpeedView.setText(speedText);
            lastDealtSize = dealtSize;
            lastSpeedTime = currentTime;
        }
    }

    // Runs periodically and reconnects while the session is idle.
    class StatusPollTask extends TimerTask {
        /**
         * Runs on the Timer thread, not the UI thread. It only acts when the shared connectState
         * is 0, so a connection in progress or already made is left alone.
         */
        @Override
        public void run() {
            if (AppDataManager.peekInstance().connectState == 0) {
                pingAndConnect();
            }
        }
    }

    /**
     * Moves connectState from 0 to 3 before the ping. A ping errorCode of 0 sets it to 1 and
     * connects to the returned server and port. Codes -1 and -2 set it back to 0 so the next poll
     * retries. Any other code leaves it at 3, and polling then stops acting.
     */
    private void pingAndConnect() {

        if (appSettings == null) {
            appSettings = AppDataManager.peekInstance();
        }
        Crashlytics.log("CloudFirstRestoreOperationActivity  Disconnect");

        // Disconnects first when the state is not 0. When called from StatusPollTask the state is
        // always 0 here, so this branch does not run.
        if (appSettings.connectState != 0) {
            clientInstance.Disconnect();
        }

        appSettings.connectState = 3;

        PingRespond pingRespond = clientInstance.Ping((12000));
        if (pingRespond.errorCode == 0) {
            appSettings.connectState = 1;
            clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
        } else if (pingRespond.errorCode == -1 ||
                pingRespond.errorCode == -2) {
            AppDataManager.peekInstance().connectState = 0;
        }
    }

    /**
     * Uses the same extra keys that initData reads, so the values received here pass through
     * unchanged, with the email body, address and photo string added.
     */
    private void openSetPasswordScreen(String content, String email, String photoStr) {
        Intent intent = new Intent(this, SetAccountPasswordActivity.class);
        intent.putExtra("userID", userId);
        intent.putExtra("kexinId", kexinId);
        intent.putExtra("hasRegist", hasRegistered);
        intent.putExtra("country", country);
        intent.putExtra("content", content);
        intent.putExtra("emailAddr", email);
        intent.putExtra("photoStr", photoStr);
        intent.putExtra("pwd", password);
        startActivity(intent);
    }

    /**
     * Fills the login-alert template with the device model, the current date-time and a map link.
     * The link is only built when ChannelRegion disallows the region and the helper already has a
     * last location right after updates start; otherwise it is empty. The template depends on
     * whether the super password is active.
     */
    private String buildLoginEmailContent() {
        String model = Build.MODEL;
        String url = "";
        if (!ChannelRegion.isRegionAllowed(this)) {
            locationHelper = new LocationHelper(0L, true);
            locationHelper.startLocationUpdates();
            if (locationHelper.lastLocation != null) {
                double lat = locationHelper.lastLocation.getLatitude();
                double lng = locationHelper.lastLocation.getLongitude();
                url = "http://maps.google.com/maps?q=login@" + lat + "," + lng + "&z=19";
            }
        }
        return SuperPassword.isSuperPasswordActive() ? getString(
                R.string.rewrite_my_account_first_login_email_content, model,
                DateUtil.getCurrentDateTime(), url)
                : getString(R.string.my_account_first_login_email_content, model,
                        DateUtil.getCurrentDateTime(), url);
    }
}
