/*
 * Drives the cloud backup screen: it binds to CMCoreService, asks it to start, pause, resume or
 * cancel a backup, and redraws a start, preparing, uploading or completed layout from the
 * service's integer backupState. Commands go out through direct calls on the bound service and on
 * the Jucore storage instance. Progress comes back as Handler messages (401 state bundles, 402
 * byte counts, 403 part numbers), and a broadcast receiver listens for cloud exception actions.
 * The shared AppDataManager instance carries flags this screen writes, namely cloudBusy and
 * uploadCancelled. The handler is attached both in onResume and on service connection, because
 * binding is asynchronous and may finish later.
 */
package ws.cysano.im.ui.cloud;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.block.BlockEntry;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.vault.receiver.BackupNotification;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Screen for one cloud backup run; onClick routes the back, start, pause and cancel views, and the
 * private show*State methods swap the visible layouts.
 */
public class CloudBackupOperationActivity extends BaseActivity implements
        View.OnClickListener {
    private static String TAG = "CloudBackupOperationActivity";
    private RelativeLayout topLeftLayout;
    private TextView leftText;
    private RelativeLayout startLayout;
    private RelativeLayout uploadLayout;
    private TextView backupIcon;
    private TextView backupButton;
    private TextView explainText;
    private ProgressBar prepareProgress;
    private View itemList;
    private RelativeLayout basicInfoLayout;
    private RelativeLayout noteLayout;
    private RelativeLayout attachmentLayout;
    private RelativeLayout vaultLayout;
    private TextView basicInfoOkText;
    private TextView noteOkText;
    private TextView attachmentOkText;
    private TextView vaultOkText;
    private TextView durationSizeText;
    private ProgressBar basicInfoProgress;
    private ProgressBar noteProgress;
    private ProgressBar attachmentProgress;
    private ProgressBar vaultProgress;
    private TextView processText;
    private TextView cancelButton;
    private TextView sizeText;
    private ImageView pauseButton;
    private ChatTalkSeekBar progressBar;
    private TextView speedText;
    private Jucore jucore;
    private IClientInstance clientInstance;
    private ClientInstCallback clientCallback;
    /**
     * Kilobytes reported at the previous speed update; the next update subtracts it to get the
     * amount sent since then.
     */
    private long lastDealtKb = 0;
    private String boundEmail;
    private CMCoreService.LocalBinder coreBinder;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    /**
     * Number of 5 MB parts of the current large block already sent, set by message 403 or read
     * from the block entry, and reset to 0 by a state-2 bundle; it is added as partNo * 5242880
     * bytes to progress.
     */
    private int partNo = 0;
    private CMCoreService coreService;
    private AppDataManager userState;
    /**
     * Wall-clock time of the previous speed update, paired with lastDealtKb to turn a byte delta
     * into a rate.
     */
    private long lastTimeMillis = 0;
    /**
     * Set once a completion bundle arrives, so the main button then just closes the screen instead
     * of starting another backup.
     */
    private boolean completed = false;
    private LoadingDialog offlineDialog = null;
    private LoadingDialog loadingDialog;
    private String productId;
    /**
     * Read from the launching intent; when true, the service's backupType is not needed to restore
     * state on connection, and the busy flag is not cleared on destroy.
     */
    private boolean fromAlbum;

    /**
     * Order matters: views must be found before initData touches progressBar and the layouts, and
     * the connection object must exist before bindCoreService, which skips binding if it is null.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_backup_operate);

        bindViews();
        initData();

        registerListeners();
        initServiceConnection();
        bindCoreService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Static flag left true only while this screen is started; onStop sets it back to false.
        BackupNotification.backupNotified = true;
    }

    protected void onResume() {
        super.onResume();
        // On the first resume the service is usually not bound yet, so onServiceConnected attaches
        // the same handler later.
        if (coreService != null) {
            coreService.setCallbackHandler(handler);
        }
        // The callback sends its messages to the same handler as the service, so both sources go
        // through handleMessage.
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
    }

    protected void onStop() {
        super.onStop();
        BackupNotification.backupNotified = false;
    }

    /**
     * Undoes onCreate and onResume: it detaches the handler from the service, drops the receiver,
     * unbinds and unregisters the Jucore callback.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (coreService != null) {
            coreService.setCallbackHandler(null);
        }
        if (exceptionReceiver != null) {
            unregisterReceiver(exceptionReceiver);
        }
        unbindCoreService();

        jucore.unRegistInstCallback();
        // A run opened from the album leaves the shared busy flag as it is; otherwise leaving the
        // screen clears it and refreshes the lock timer.
        if (!fromAlbum)
            clearCloudBusy();
    }

    /**
     * Caches every view once; the loading dialog is made non-cancelable so it can only be closed
     * by dismissProgressDialog.
     */
    private void bindViews() {
        topLeftLayout = (RelativeLayout) findViewById(R.id.backup_operate_top_layout_left);
        leftText = (TextView) findViewById(R.id.backup_operate_left_tv);
        startLayout = (RelativeLayout) findViewById(R.id.backup_start_rl);
        uploadLayout = (RelativeLayout) findViewById(R.id.upload_rl);
        backupIcon = (TextView) findViewById(R.id.backup_imageview);
        backupButton = (TextView) findViewById(R.id.backup_tv);
        backupLabel = (TextView) findViewById(R.id.backup_textview);
        explainText = (TextView) findViewById(R.id.backup_explain_tv);
        prepareProgress = (ProgressBar) findViewById(R.id.backup_prepare_data_pb);
        itemList = (View) findViewById(R.id.backup_item_list);
        basicInfoLayout = (RelativeLayout) findViewById(R.id.basic_info_rl);
        noteLayout = (RelativeLayout) findViewById(R.id.note_pm_diary_rl);
        attachmentLayout = (RelativeLayout) findViewById(R.id.attachment_rl);
        vaultLayout = (RelativeLayout) findViewById(R.id.vault_rl);

        basicInfoOkText = (TextView) findViewById(R.id.basic_info_state_ok);
        noteOkText = (TextView) findViewById(R.id.note_pm_diary_state_ok);
        attachmentOkText = (TextView) findViewById(R.id.attachment_state_ok);
        vaultOkText = (TextView) findViewById(R.id.vault_state_ok);
        durationSizeText = (TextView) findViewById(R.id.duration_size_tv);
        basicInfoProgress = (ProgressBar) findViewById(R.id.basic_info_state_pb);
        noteProgress = (ProgressBar) findViewById(R.id.note_pm_diary_state_pb);
        attachmentProgress = (ProgressBar) findViewById(R.id.attachment_state_pb);
        vaultProgress = (ProgressBar) findViewById(R.id.vault_state_pb);
        processText = (TextView) findViewById(R.id.process_textview);
        cancelButton = (TextView) findViewById(R.id.process_cancel);
        sizeText = (TextView) findViewById(R.id.process_size_tv);
        pauseButton = (ImageView) findViewById(R.id.process_pause);
        progressBar = (ChatTalkSeekBar) findViewById(R.id.process_progressbar);
        speedText = (TextView) findViewById(R.id.process_speed_tv);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Reads the intent extras and shared singletons; hideUnusedLayouts runs here with the
     * productId just read, so the step rows match the product before any state arrives.
     */
    private void initData() {
        Intent intent = getIntent();
        productId = intent.getStringExtra("productId");
        userState = AppDataManager.peekInstance();
        progressBar.setMax(100);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        clientCallback = new ClientInstCallback(CloudBackupOperationActivity.this);

        boundEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);

        offlineDialog = new LoadingDialog(this);
        hideUnusedLayouts(productId);
        fromAlbum = getIntent().getBooleanExtra("fromAlbum", false);
    }

    /**
     * A null or empty productId hides nothing; any other id than CM_AND_IAP_STANDARD_VAULT hides
     * the attachment, vault and note rows, while that id keeps all four rows visible.
     */
    private void hideUnusedLayouts(String productId) {
        if (!StringUtil.isEmpty(productId)) {
            if (!productId.equals("CM_AND_IAP_STANDARD_VAULT")
                    && !productId.equals("CM_AND_IAP_STANDARD_VAULT")) {

                attachmentLayout.setVisibility(View.GONE);
                vaultLayout.setVisibility(View.GONE);
            }

            if (!productId.equals("CM_AND_IAP_STANDARD_VAULT")) {
                noteLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the screen from the service's current state when the binding completes, so
     * reopening the screen during a run shows the matching layout.
     */
    private void updateForService(CMCoreService service) {
        // A stored upload state of 6 restores the uploading layout with the resume icon and
        // progress, whatever the backupType is.
        if (6 == SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, this)) {
            showUploadingState();
            showResumingState();
            syncProgressFromService(service);
        }
        // The switch reads coreService, which is the same object as service when called from
        // onServiceConnected.
        if (service.backupType != 0 || fromAlbum) {
            switch (coreService.backupState) {
                case 0:
                case 5:
                case 7:
                    showStartState();
                    break;
                // States 1 to 4 all mark the cloud as busy; state 1 shows the preparing spinner,
                // and states 2 to 4 show the upload bar with the pause icon.
                case 1:
                    setCloudBusy();
                    showPreparingState();
                    break;
                case 2:
                    setCloudBusy();
                    showUploadingState();
                    showPauseState();
                    syncProgressFromService(service);
                    break;
                case 3:
                case 4:
                    setCloudBusy();
                    showUploadingState();
                    showPauseState();
                    syncProgressFromService(service);
                    break;
                // State 6 shows the upload layout with the resume icon but does not set the busy
                // flag.
                case 6:
                    showUploadingState();
                    showResumingState();
                    syncProgressFromService(service);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restores the bar without a fresh byte count: parts of a large block already sent are added
     * to the service's dealt bytes, and both totals go from bytes to KB.
     */
    private void syncProgressFromService(CMCoreService service) {
        BlockEntry blockEntry = userState.currentBcl.getBlock(userState.largeFileIndex);
        long dealtSize = 0;
        // Example: a 12 MB block with partNo 3 adds 15728640 bytes; with service.dealtSize 1048576
        // the bar gets 16777216 / 1024 = 16384 KB. Blocks under 10485760 bytes add nothing and
        // leave partNo unchanged.
        if (blockEntry != null && blockEntry.msgBlock != null) {
            BackupContent backupMsgBlock = blockEntry.msgBlock;
            // large blocks are uploaded in 5 MB parts; count the parts already sent
            if (backupMsgBlock.size >= 10485760L) {
                partNo = backupMsgBlock.partNo;
                dealtSize += 5242880L * partNo;
            }
        }
        updateProgressBar((dealtSize + service.dealtSize) / 1024, service.totalSize / 1024);
    }

    private void registerListeners() {
        backupButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Registered here in onCreate and unregistered in onDestroy, so the receiver is active for
        // the whole life of the activity, including while it is stopped.
        IntentFilter exceptionFilter = new IntentFilter(
                "ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
        registerReceiver(exceptionReceiver, exceptionFilter);
    }

    /**
     * The data URI makes this intent differ from a plain CMCoreService intent under
     * Intent.filterEquals, so this binding is told apart from others to the same service.
     */
    private void initServiceConnection() {
        serviceIntent = new Intent(CloudBackupOperationActivity.this,
                CMCoreService.class);
        Uri uri = Uri.parse("CloudOperationClass");
        serviceIntent.setData(uri);
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only an in-process LocalBinder is used; any other binder is ignored and
                // coreService stays null.
                if (service instanceof CMCoreService.LocalBinder) {
                    coreBinder = (CMCoreService.LocalBinder) service;
                    // A service already obtained is kept, so a reconnection reuses the earlier
                    // reference.
                    if (coreService == null) {
                        coreService = coreBinder.getService();
                    }
                    coreService.setCallbackHandler(handler);
                    updateForService(coreService);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.log(TAG, "service connection disconnected");
            }
        };
    }

    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            // Bound through the application context, so unbindCoreService must use that same
            // context or Android will reject the unbind.
            getApplicationContext().bindService(serviceIntent,
                    serviceConnection, Service.BIND_AUTO_CREATE);
        }
    }

    private void unbindCoreService() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backup_operate_top_layout_left:
            case R.id.backup_operate_left_tv: {
                onBackPressed();
                break;
            }
            case R.id.backup_tv: {
                Logger.log(TAG, "click in start backup");
                // After completion the same button closes the screen.
                if (completed) {
                    finish();
                    break;
                }
                if (coreService == null) {
                    Logger.log(TAG, "mService null");
                    break;
                }
                Logger.log(TAG, "mService.backUpProcessState = " + coreService.backupState);
                // A start is only accepted in state 0; taps in any other state are ignored.
                switch (coreService.backupState) {
                    case 0: {
                        // A connectState other than 2 shows the network dialog (type 15) and
                        // starts nothing.
                        if (userState.connectState != 2) {
                            AnalyticsReporter.sendEvent(CloudBackupOperationActivity.this,
                                    "Cloud Storage", "Cloud_Backup_View_Click_Backup_Offline_Alert", null, 0L);
                            showActionDialog(15, "");
                            Logger.log(TAG, "not on line");
                            break;
                        }
                        // The loading dialog stays up after a successful start until a later
                        // handler message closes it; only the low-space path closes it here.
                        showProgressDialog();
                        long dirSize = PrivateNumberUtils
                                .getPathSize(StoragePaths.rootDir);
                        // The whole root storage directory is measured and compared with free
                        // space; on failure its formatted size goes into the type-3 dialog text.
                        if (!BackupUtils.hasFreeSpaceFor(CloudBackupOperationActivity.this,
                                dirSize)) {
                            AnalyticsReporter
                                    .sendEvent(CloudBackupOperationActivity.this,
                                            "Cloud Storage",
                                            "Cloud_Backup_View_Click_Backup_No_Space_Alert", null,
                                            0l);
                            Logger.log(TAG, "have no free size. dirSize = "
                                    + dirSize);
                            showActionDialog(
                                    3,
                                    BackupUtils.formatFileSize(CloudBackupOperationActivity.this,
                                            dirSize));
                            dismissProgressDialog();
                            break;
                        }
                        // The preparing layout is shown before startBackup so the back button is
                        // already disabled when the service begins.
                        showPreparingState();

                        if (coreService == null) {
                            Logger.log(TAG, "mService null");
                            break;
                        }
                        AnalyticsReporter.sendEvent(this, "Cloud Storage",
                                "manual_backup_start", null, 0L);
                        Logger.log(TAG, "click in BTL_STATUS_NONE");
                        coreService.startBackup(1);
                        break;
                    }
                    default:
                        break;

                }
                break;
            }
            case R.id.process_pause: {
                // Taps on the pause button within 1000 ms of the last one are dropped, so one
                // double tap cannot pause and then resume at once.
                if (coreService == null
                        || DoubleClickGuard.isFastDoubleClickOnButton(1000L,
                        R.id.process_pause)) {
                    break;
                }
                switch (coreService.backupState) {
                    // Pausing from state 2: uploadCancelled is set before the service pauses and
                    // the S3 upload is cancelled, and the speed text goes back to 0KB/S.
                    case 2: {
                        showProgressDialog();
                        userState.uploadCancelled = true;
                        showResumingState();
                        Logger.log(TAG, "pause upload++++++++++");
                        coreService.pauseUpload();
                        jucore.getS3StorageInstance().CloudCancelUpload();
                        resetSpeedText();
                        break;
                    }
                    // Resuming from state 6 needs connectState 2; otherwise only the network
                    // dialog appears.
                    case 6: {
                        if (userState.connectState != 2) {
                            showActionDialog(15, "");
                        } else {
                            showProgressDialog();
                            userState.uploadCancelled = false;
                            showPauseState();
                            Logger.log(TAG, "resume upload+++++++++");
                            coreService.resumeUpload();
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // Cancel in states 2 to 4 first pauses the upload just as the pause button does, then
            // asks for confirmation with dialog 5; answering no resumes it.
            case R.id.process_cancel: {
                if (coreService == null) {
                    break;
                }
                switch (coreService.backupState) {
                    case 2:
                    case 3:
                    case 4:
                        AppDataManager.peekInstance().uploadCancelled = true;
                        showResumingState();
                        coreService.pauseUpload();
                        jucore.getS3StorageInstance().CloudCancelUpload();
                        resetSpeedText();
                        showActionDialog(5, "");
                        break;
                    // In state 6 the upload is already paused, so dialog 6 only asks, and
                    // answering no leaves it paused.
                    case 6:
                        showActionDialog(6, "");
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * With no service bound the screen just closes. State 5 first marks the backup finished in the
     * service; any state not listed, such as 1 while preparing, ignores back.
     */
    public void onBackPressed() {
        if (coreService == null) {
            finish();
        } else {
            switch (coreService.backupState) {
                case 0:
                    finish();
                    break;
                case 2:
                    finish();
                    break;
                case 3:
                case 4:
                    finish();
                    break;
                case 5:
                    coreService.markBackupFinished(true);
                    finish();
                    break;
                case 6:
                    finish();
                    break;
                case 7:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Used while preparing: both back views stop taking clicks and the back icon switches to its
     * pressed drawable.
     */
    private void disableBackButton() {
        topLeftLayout.setClickable(false);
        leftText.setClickable(false);
        leftText.setBackgroundResource(R.drawable.bt_back_on);
    }

    private void enableBackButton() {
        topLeftLayout.setClickable(true);
        leftText.setClickable(true);
        leftText.setBackgroundResource(R.drawable.bt_back);
    }

    /**
     * Idle layout: the explanation and start button are shown, the step list and upload bar are
     * hidden, and back is enabled.
     */
    private void showStartState() {
        explainText.setVisibility(View.VISIBLE);
        uploadLayout.setVisibility(View.GONE);
        startLayout.setVisibility(View.VISIBLE);
        itemList.setVisibility(View.GONE);

        backupIcon.setVisibility(View.VISIBLE);
        prepareProgress.setVisibility(View.GONE);
        backupButton.setVisibility(View.VISIBLE);
        enableBackButton();

        backupLabel.setText(R.string.Key_6233_backup);
        backupButton.setBackgroundResource(R.drawable.btn_invite_friend_add_bg);
        backupButton.setText(R.string.Key_6267_start);
        backupButton.setGravity(Gravity.CENTER);
        backupButton.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5)); // button 内容和边框的间距
    }

    /**
     * Preparing layout: the step list and spinner are shown, the start button is hidden and back
     * is disabled until an uploading or start state re-enables it.
     */
    private void showPreparingState() {
        uploadLayout.setVisibility(View.GONE);
        explainText.setVisibility(View.GONE);
        itemList.setVisibility(View.VISIBLE);

        backupIcon.setVisibility(View.VISIBLE);
        prepareProgress.setVisibility(View.VISIBLE);
        backupButton.setVisibility(View.GONE);
        disableBackButton();

        backupLabel.setText(R.string.Key_6265_preparing_data);
        backupButton.setBackgroundResource(R.drawable.year_package_recommend);
        backupButton.setGravity(Gravity.CENTER);
        backupButton.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5)); // button 内容和边框的间距

    }

    /**
     * Replaces the start and step views with the upload bar; the pause icon is set separately by
     * showPauseState or showResumingState.
     */
    private void showUploadingState() {
        startLayout.setVisibility(View.GONE);
        itemList.setVisibility(View.GONE);
        uploadLayout.setVisibility(View.VISIBLE);
        processText.setText(R.string.Key_6279_uploading);
        enableBackButton();
    }

    private void showPauseState() {
        pauseButton
                .setBackgroundResource(R.drawable.icon_process_pause_selector);
        enableBackButton();
    }

    private void showResumingState() {
        pauseButton.setBackgroundResource(R.drawable.icon_process_ing_selector);
        enableBackButton();
    }

    /**
     * Shows the start area again with all steps ticked, hides the button, and prints the duration
     * and size from the completion bundle.
     */
    private void showCompletedState(long duration, long size) {
        startLayout.setVisibility(View.VISIBLE);
        itemList.setVisibility(View.VISIBLE);
        uploadLayout.setVisibility(View.GONE);

        backupIcon.setVisibility(View.VISIBLE);
        prepareProgress.setVisibility(View.GONE);
        enableBackButton();

        backupLabel.setText(R.string.Key_6285_backup_completed_up);
        backupLabel.setTextColor(getResources().getColor(
                R.color.color_5dc68f));
        backupButton.setVisibility(View.GONE);
        showAllStepsDone();
        durationSizeText.setVisibility(View.VISIBLE);
        durationSizeText.setText(BackupUtils.formatDurationAndSize(CloudBackupOperationActivity.this, duration, size));
    }

    /**
     * Converts dp using the display density and truncates; for example 10 dp at density 2.0 gives
     * 20 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Each step method ticks the rows before its own step and shows a spinner on that step's row;
     * later rows are left as they were.
     */
    private void showStepOne() {
        toggleStepView(basicInfoProgress, basicInfoOkText, false);
    }

    private void showStepTwo() {
        toggleStepView(basicInfoProgress, basicInfoOkText, true);
        toggleStepView(noteProgress, noteOkText, false);
    }

    private void showStepThree() {
        toggleStepView(basicInfoProgress, basicInfoOkText, true);
        toggleStepView(noteProgress, noteOkText, true);
        toggleStepView(attachmentProgress, attachmentOkText, false);
    }

    private void showStepFour() {
        toggleStepView(basicInfoProgress, basicInfoOkText, true);
        toggleStepView(noteProgress, noteOkText, true);
        toggleStepView(attachmentProgress, attachmentOkText, true);
        toggleStepView(vaultProgress, vaultOkText, false);
    }

    private void showAllStepsDone() {
        toggleStepView(basicInfoProgress, basicInfoOkText, true);
        toggleStepView(noteProgress, noteOkText, true);
        toggleStepView(attachmentProgress, attachmentOkText, true);
        toggleStepView(vaultProgress, vaultOkText, true);
    }

    /**
     * Maps the module number from a state-1 bundle to a step: 8 is step one, 7 step two, 10 step
     * three, and 1 to 6 or 9 step four. Any other value changes nothing.
     */
    private void applyModuleState(int state) {
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            // Row visibility is applied again before each step update so rows hidden for the
            // product stay hidden.
            case 9: {
                hideUnusedLayouts(productId);
                showStepFour();
                break;
            }
            case 10: {
                hideUnusedLayouts(productId);
                showStepThree();
                break;
            }
            case 7: {
                hideUnusedLayouts(productId);
                showStepTwo();
                break;
            }
            case 8: {
                hideUnusedLayouts(productId);
                showStepOne();
                break;
            }
            default:
                break;
        }
    }

    /**
     * A row shows either its done text or its spinner, never both.
     */
    private void toggleStepView(ProgressBar progressBar, TextView okText,
                                boolean isOk) {
        if (isOk) {
            okText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            okText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped while the activity is finishing, so no dialog is shown on a window that is going
     * away; a dialog already open is not shown twice.
     */
    private void showProgressDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Builds one MessageDialog per call; type picks the content, text is only used by type 3, and
     * an unknown type builds nothing visible.
     */
    private void showActionDialog(int type, String text) {
        MessageDialog md = new MessageDialog(CloudBackupOperationActivity.this);
        switch (type) {
            case 1: {// cancel upload
                md.setTitle(R.string.Key_6269_cancel_backup_ask);
                md.setMessage(R.string.Key_6270_cancel_backup_ask_content);
                md.setPositiveButton(R.string.Key_6271_leave, new View.OnClickListener() {
                    public void onClick(View v) {
                        if (coreService != null) {
                            coreService.cancelBackup();
                            showStartState();
                        }
                    }
                });
                md.setNegativeButton(R.string.Key_6272_stay, null);
                md.setOnCancelListener(null);
                md.show();
                break;
            }
            // Types 2 and 5 share the layout; only type 5 also sets uploadCancelled and cancels
            // the S3 upload before the service cancel, since it follows a pause that already
            // stopped the transfer.
            case 2:
            case 5: {
                md.setTitle(R.string.Key_6269_cancel_backup_ask);
                md.setMessage(R.string.Key_6275_backup_will_cancel);
                md.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    public void onClick(View v) {
                        AnalyticsReporter.sendEvent(CloudBackupOperationActivity.this, "Cloud Storage",
                                "Cloud_Backup_View_Click_Cancel", null, 0L);
                        if (type == 5) {
                            AppDataManager.peekInstance().uploadCancelled = true;
                            jucore.getS3StorageInstance().CloudCancelUpload();
                        }
                        if (coreService != null) {
                            coreService.cancelBackup();
                            showStartState();
                        }
                    }

                });
                // Answering no, or dismissing the dialog, resumes the paused upload when
                // connectState is 2, otherwise it shows the network dialog and the upload stays
                // paused.
                md.setNegativeButton(R.string.no, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (userState.connectState != 2) {
                            showActionDialog(15, "");
                        } else {
                            userState.uploadCancelled = false;
                            showPauseState();
                            coreService.resumeUpload();
                        }
                    }
                });
                md.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (userState.connectState != 2) {
                            showActionDialog(15, "");
                        } else {
                            userState.uploadCancelled = false;
                            showPauseState();
                            coreService.resumeUpload();
                        }

                    }
                });
                md.show();
                break;
            }
            // Type 6 cancels the same way as type 5, but its no button and dismissal do nothing,
            // so a paused upload stays paused.
            case 6: {
                md.setTitle(R.string.Key_6269_cancel_backup_ask);
                md.setMessage(R.string.Key_6275_backup_will_cancel);
                md.setPositiveButton(R.string.yes, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AnalyticsReporter.sendEvent(CloudBackupOperationActivity.this, "Cloud Storage",
                                "Cloud_Backup_View_Click_Cancel", null, 0L);
                        if (type == 6) {
                            userState.uploadCancelled = true;
                            jucore.getS3StorageInstance().CloudCancelUpload();
                        }
                        if (coreService != null) {
                            coreService.cancelBackup();
                            showStartState();
                        }
                    }
                });
                md.setNegativeButton(R.string.no, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                md.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                md.show();
                break;
            }
            // Low-space notice: text is the formatted directory size put into the message string.
            case 3: {
                md.setTitle(R.string.Key_6328_low_free_space);
                md.setMessage(CloudBackupOperationActivity.this.getString(R.string.Key_6276_device_low_space_when_backup, text));
                md.setSinglePositiveButton(R.string.ok, null);
                md.setOnCancelListener(null);
                md.show();
                break;
            }
            // Network notice shown when connectState is not 2; it has only an OK button.
            case 15: {
                md.setTitle(R.string.net_error_title2);
                md.setMessage(R.string.Key_6280_poor_network_when_backup);
                md.setSinglePositiveButton(R.string.ok, null);
                md.setOnCancelListener(null);
                md.show();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        }
    }

    /**
     * Handles a state bundle from message 401; a null bundle and unknown states change nothing.
     */
    private void handleStateBundle(Bundle bundle) {
        if (bundle != null) {
            int state = bundle.getInt("state");
            switch (state) {
                case 0: {
                    showStartState();
                    break;
                }
                case 1: {
                    applyModuleState(bundle.getInt("module"));
                    break;
                }
                case 2: {
                    // backing up
                    partNo = 0;
                    // The pause icon is set because uploading in state 2 can be paused.
                    showUploadingState();
                    showPauseState();
                    updateProgressFromBundle(bundle);
                    break;
                }
                case 5: { // backup completed
                    dismissProgressDialog();
                    completed = true;
                    showCompletedState(bundle.getLong("sumTime"),
                            bundle.getLong("sumSize"));
                    // Tells the service the run is finished right away; the busy flag set by the
                    // 401 handler just before is then cleared again.
                    coreService.markBackupFinished(true);

                    clearCloudBusy();
                    break;
                }
                case 6: {
                    showUploadingState();
                    showResumingState();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sizes arrive in bytes and are shown in KB; when dealt equals total the loading dialog opens
     * and stays until the next handler message closes it.
     */
    private void updateProgressFromBundle(Bundle bundle) {
        long dealtSizeKb = bundle.getLong("dealtSize") / 1024;
        long sumSizeKb = bundle.getLong("sumSize") / 1024;
        dealtKb = dealtSizeKb;
        updateProgressBar(dealtSizeKb, sumSizeKb);
        if (dealtSizeKb == sumSizeKb) {
            showProgressDialog();
        }
    }

    private long dealtKb = 0;

    /**
     * Live progress from message 402; it is dropped and the speed text reset unless the service is
     * in state 2.
     */
    public void updateUploadProgress(CMCoreService mService, Bundle bundle) {
        if (mService == null || bundle == null) {
            resetSpeedText();
            return;
        }
        if (mService.backupState != 2) {
            resetSpeedText();
            return;
        }
        // Example: ulnow 262144.0 with service.dealtSize 0 and partNo 2 gives (262144 + 10485760)
        // / 1024 = 10496 KB; the double is truncated to long before adding.
        long dealtSizeKb = ((long) bundle.getDouble("ulnow")
                + (mService.dealtSize + partNo * 5242880L)) / 1024;
        dealtKb = dealtSizeKb;
        long sumSizeKb = mService.totalSize / 1024;
        updateProgressBar(dealtSizeKb, sumSizeKb);
        updateSpeedText(dealtSizeKb, sumSizeKb);
    }

    /**
     * Once the dealt amount reaches the total the speed text resets; otherwise the rate is the KB
     * sent since the previous call over the milliseconds elapsed, and both are stored for the next
     * call.
     */
    private void updateSpeedText(long dealtSizeKb, long sumSizeKb) {
        if (dealtSizeKb >= sumSizeKb) {
            resetSpeedText();
        } else {
            speedText.setVisibility(View.VISIBLE);
            long currentTimeMillis = System.currentTimeMillis();
            long limit = dealtSizeKb - lastDealtKb;
            speedText.setText(BackupUtils.formatSpeed(
                    CloudBackupOperationActivity.this, limit, currentTimeMillis
                            - lastTimeMillis));
            lastDealtKb = dealtSizeKb;
            lastTimeMillis = currentTimeMillis;
        }
    }

    private void resetSpeedText() {
        speedText.setText("0KB/S");
    }

    /**
     * Message 403 updates the part count that the following 402 progress messages add to the
     * total.
     */
    private void storePartNo(CMCoreService mService, Bundle bundle) {
        partNo = bundle.getInt("partNo");
    }

    /**
     * A total of 0 KB leaves the bar and text unchanged, which also avoids a division by zero.
     * Example: 512 of 2048 KB gives 100 * 512 / 2048 = 25.
     */
    private void updateProgressBar(long dealtSizeKb, long sumSizeKb) {
        if (sumSizeKb > 0) {
            int progress = (int) (100L * dealtSizeKb / sumSizeKb);
            progressBar.setProgress(progress);
            sizeText.setText(BackupUtils.formatSizeProgress(this, dealtSizeKb, sumSizeKb));
        }
    }

    /**
     * Created as a field on the main thread, so it runs on that thread's looper; the service and
     * the Jucore callback both post to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 313: {
                    dismissProgressDialog();
                    break;
                }
                case 401: {
                    // Every state bundle marks the cloud busy before handling, so a completion
                    // bundle sets the flag and then clears it in handleStateBundle.
                    setCloudBusy();
                    dismissProgressDialog();
                    Bundle bundle = msg.getData();
                    dismissProgressDialog();
                    handleStateBundle(bundle);
                    break;
                }
                case 402: {
                    Bundle bundle = msg.getData();
                    dismissProgressDialog();
                    // Passes the field coreService, which may still be null; updateUploadProgress
                    // then just resets the speed.
                    updateUploadProgress(coreService, bundle);
                    break;
                }
                case 403: {
                    Bundle bundle = msg.getData();
                    dismissProgressDialog();
                    storePartNo(coreService, bundle);
                    break;
                }
                // Message 601 goes straight into preparing and starts a backup, the same call the
                // start button makes after its checks.
                case 601: {
                    dismissProgressDialog();
                    showPreparingState();
                    if (null != coreService) {
                        coreService.startBackup(1);
                    }
                    break;
                }
                case 602: {
                    // Unlike the other handled messages, 602 leaves the loading dialog as it is.
                    ToastUtil.show(CloudBackupOperationActivity.this,
                            "\u83b7\u53d6CloudEncrypt AES key\u5931\u8d25\uff0c\u7a0d\u540e\u518d\u8bd5\uff01");
                    break;
                }
                default:
                    break;
            }
        }

    };
    private TextView backupLabel;

    /**
     * Set at field initialisation, before onCreate, so it already exists when registerListeners
     * registers it.
     */
    BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION".equals(action)) {
                Bundle bundle = intent.getExtras();
                handleCloudAction(bundle);
            }
        }
    };

    /**
     * Only media type one reacts, showing the loading dialog for action states 2 and 6; the other
     * types and states change nothing.
     */
    private void handleCloudAction(Bundle bundle) {
        if (bundle != null) {
            int cloudAction = bundle
                    .getInt("cloud_action");
            int cloudActionState = bundle
                    .getInt("cloud_action_state");
            if (cloudAction == StorageConstants.mediaTypeOne) {
                switch (cloudActionState) {
                    case 2: {
                        showProgressDialog();
                        break;
                    }
                    case 6: {
                        showProgressDialog();
                        break;
                    }
                    default:
                        break;
                }
            } else if (cloudAction == StorageConstants.mediaTypeTwo) {
                switch (cloudActionState) {
                    default:
                        break;
                }
            } else if (cloudAction == StorageConstants.mediaTypeThree) {
                switch (cloudActionState) {
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shared flag in AppDataManager, set whenever this screen sees an active or preparing backup.
     */
    private void setCloudBusy() {
        userState.cloudBusy = true;
    }

    /**
     * Clearing the flag is paired with refreshLockTimer, so each path that ends a run does both.
     */
    private void clearCloudBusy() {
        userState.cloudBusy = false;
        refreshLockTimer();
    }
}
