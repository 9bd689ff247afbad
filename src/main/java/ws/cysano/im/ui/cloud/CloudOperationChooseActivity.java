/*
 * Drives the cloud storage home screen: it shows the remaining storage space, the backup and
 * restore entries with their progress text, the last backup row and a settings button. Backup,
 * restore, upload and message-sync states are read from stored settings when the screen is built,
 * and live updates arrive from a bound CMCoreService through messageHandler (what 401 for backup,
 * 501 for restore). The service is bound in onStart and unbound in onStop. onCreate may start a
 * background thread that downloads a zip from cloud storage, unzips it and copies the database it
 * holds into the app's databases folder, then posts what 11 (failure) or 12 (success) to the same
 * handler so the loading dialog is closed on the UI thread.
 */
package ws.cysano.im.ui.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database2.SettingTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.backup.CloudSpaceQuota;
import ws.cysano.im.model.block.BlockItem;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.ZipUtil;
import ws.cysano.privatecall.R;

public class CloudOperationChooseActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = "CloudOperationChooseActivity";

    private TextView backupStateTextView;
    private TextView restoreStateTextView;
    private TextView lastBackupTimeTextView;
    private TextView restoreExplainTextView;
    private TextView restoreTitleTextView;
    private ProgressBar restoreProgressBar;
    private RelativeLayout lastBackupLayout;
    private RelativeLayout restoreOperateLayout;
    private LoadingDialog progressDialog;

    private ServiceConnection serviceConnection;
    private CMCoreService.LocalBinder coreServiceBinder;
    /**
     * Set on the first service connection and never cleared, so after onStop unbinds, onResume
     * still reads the last backupType, backupState and cloudState from this reference.
     */
    private CMCoreService coreService;
    private Intent serviceIntent;

    // 云存储，第一层的存储空间view.
    private TextView leftStorageTextView;
    private Button operateButton;

    private ImageView backupImageView; // 只在第一层有效
    private ImageView restoreImageView;// 只在第一层有效
    private TextView backupTextView;
    private TextView restoreTextView;

    private RelativeLayout backupOperateLayout;
    private RelativeLayout restoreClickLayout;

    private String pendingProductId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.view_backup_restore_operate);

        bindViews();

        //判断BTL是否下载完成,没下载完成开始下载
        initState();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        freshStorageInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initServiceConnection();
        bindCoreService();//绑定Service
        refreshOperateIcons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLastBackup();
        if(coreService!=null){
            if(coreService.backupType==1){
                handleCoreState(coreService.backupState);
            }else if(coreService.backupType==0){
                hideBackupText();
            }
            updateRestoreView(coreService.cloudState);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (coreService != null) {
            coreService.setCallbackHandler(null);
        }
        unbindCoreService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 当回到云存储主页面时刷新图标
     */
    private void refreshOperateIcons() {
        int backupStatus = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, StoragePaths.cloudTempDir
                + "kexin.db");
        if (backupStatus == 0 || backupStatus == 6
                || backupStatus == 9) {
            backupImageView.setBackgroundResource(R.drawable.backup_icon);
            backupTextView.setTextColor(getResources().getColor(R.color.color_333333));
            backupOperateLayout.setClickable(true);
        } else {
            backupImageView.setBackgroundResource(R.drawable.backup_icon_no);
            backupTextView.setTextColor(getResources().getColor(R.color.contact_text_color_gray));
            backupOperateLayout.setClickable(false);
        }
        int restoreState = SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, this);// 云存储状态值
        if (restoreState == 0 || restoreState == 5 || restoreState == 7) {
            restoreImageView.setBackgroundResource(R.drawable.restore_icon);
            restoreTextView.setTextColor(getResources().getColor(R.color.color_333333));
            restoreClickLayout.setClickable(true);
        } else {
            restoreImageView.setBackgroundResource(R.drawable.restore_icon_no);
            restoreTextView.setTextColor(getResources().getColor(R.color.contact_text_color_gray));
            restoreClickLayout.setClickable(false);
        }
    }

    // 初始化控件
    private void bindViews() {
        backupStateTextView = (TextView) findViewById(R.id.backup_state_textview);
        restoreStateTextView = (TextView) findViewById(R.id.restore_state_textview);
        restoreTitleTextView = (TextView) findViewById(R.id.restore_textview);
        restoreImageView = (ImageView) findViewById(R.id.restore_imageview);
        restoreProgressBar = (ProgressBar) findViewById(R.id.restore_data_pb);
        lastBackupTimeTextView = (TextView) findViewById(R.id.last_backup_time_textview);
        lastBackupLayout = (RelativeLayout) findViewById(R.id.last_backup_rl);
        restoreOperateLayout = (RelativeLayout) findViewById(R.id.restore_operate_rl);
        restoreExplainTextView = (TextView) findViewById(R.id.restore_explain_tv);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // 显示剩余的存储空间
        leftStorageTextView = (TextView) findViewById(R.id.cloud_package_left_storage_textview);

        operateButton = (Button) findViewById(R.id.backup_restore_operate_right_btn);

        backupImageView = (ImageView) findViewById(R.id.backup_imageview);//只在第一层有效
        backupTextView = (TextView) findViewById(R.id.backup_textview);
        restoreTextView = (TextView) findViewById(R.id.restore_textview);

        backupOperateLayout = (RelativeLayout) findViewById(R.id.backup_operate_rl);//只在第一层有用
        restoreClickLayout = (RelativeLayout) findViewById(R.id.restore_operate_rl);//只在第一层有用
    }

    // 按需下载BTL并刷新存储空间
    private void initState() {
        boolean isStorageAvailable = isStorageAvailable();
        boolean canRestoreData = canRestoreData();
        boolean isDataSyncNeeded = isDataSyncNeeded();
        // 上传、恢复、消息同步均不在进行中时，重新下载btl文件库
        if (!isStorageAvailable && !canRestoreData && !isDataSyncNeeded) {
            showProgressDialog();
            BtlDownloadThread btlDownloadThread = new BtlDownloadThread();
            btlDownloadThread.start();
        }

        //刷新显示页面的存储空间
        freshStorageInfo();
    }

    /**
     * 刷新存储空间的页面信息
     */
    private void freshStorageInfo() {
        String vaulueType = CloudPackageSettings.getVaultType(this);
        CloudSpaceQuota quota = new CloudSpaceQuota();
        final String spaceLeft = quota.getSpaceLeftForPlan(this, vaulueType);//格式化剩余存储后的空间大小

        //如果剩余存储空间小于1M,显示提示对话框.
        if (spaceLeft.contains("KB")) {
            leftStorageTextView.setTextColor(getResources().getColor(R.color.text_red));
            showInsufficientSpaceDialog(vaulueType);
        }
        //如果剩余存储空间小于 100M,显示提示对话框.
        if (spaceLeft.contains("MB")) {
            // Everything before "MB" must parse as a double, or Double.parseDouble throws
            // NumberFormatException.
            double d = Double.parseDouble(spaceLeft.substring(0, spaceLeft.indexOf("MB")));
            if (d < 100) {
                leftStorageTextView.setTextColor(getResources().getColor(R.color.text_red));
                showInsufficientSpaceDialog(vaulueType);
            }
        }
        leftStorageTextView.setText(spaceLeft);
    }

    /**
     * 剩余空间显示提示对话框
     */
    private void showInsufficientSpaceDialog(String productId) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Key_6660_insufficient_space);
        dialog.setMessage(getResources().getString(R.string.Key_6661_upgrade_to_get_more_space));
        dialog.setPositiveButton(R.string.Key_6667_upgrade_now, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CloudOperationChooseActivity.this, CloudPlanSubscribeActivity.class);
                intent.putExtra("productId", productId);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Only builds the intent and callback; nothing is bound until bindCoreService runs, which
     * onStart calls straight after this.
     */
    private void initServiceConnection() {
        serviceIntent = new Intent(CloudOperationChooseActivity.this, CMCoreService.class);
        // The data URI becomes part of the bind intent, so the service receives this intent with
        // that data and Intent.filterEquals treats it as different from a bind intent without it.
        Uri fKey = Uri.parse("CloudOperationClass");
        serviceIntent.setData(fKey);

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof CMCoreService.LocalBinder) {
                    coreServiceBinder = (CMCoreService.LocalBinder) service;
                    if (coreService == null) {
                        coreService = coreServiceBinder.getService();
                    }

                    if (coreService != null) {
                        coreService.setCallbackHandler(messageHandler);
                        handleCoreState(coreService.backupState);
                        updateRestoreView(coreService.cloudState);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(TAG, "service connection disconnected");
            }
        };
    }

    /**
     * Binding goes through the application context, so it is not released with the activity;
     * onStop has to unbind it through the same context.
     */
    private void bindCoreService() {
        if (serviceIntent != null && serviceConnection != null) {
            getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindCoreService() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    /**
     * When backupType is 0, only state 5 is handled; any other state returns without touching the
     * views. For example, backupType 0 with state 3 leaves the screen as it is. States without a
     * case, such as 8 or 9, also change nothing.
     */
    private void handleCoreState(int coreState) {
        if (coreService != null) {
            if (coreService.backupType == 0 && 5 != coreState) {
                return;
            }
            switch (coreState) {
                case 1:
                    setOperateEnabled(false);
                    break;
                case 2:
                case 3:
                case 4:
                    showUploadingText();
                    setOperateEnabled(false);
                    break;
                case 6:
                    showPausedBackupText();
                    setOperateEnabled(true);
                    break;
                case 0:
                case 5:
                case 7:
                    hideBackupText();
                    setOperateEnabled(true);
                    break;
            }

        }
    }

    /**
     * 云存储第一层跳转第二三层是否可以点击
     */
    private void setOperateEnabled(boolean enable) {
        if (enable) {
            operateButton.setClickable(true);
            operateButton.setBackgroundResource(R.drawable.safebox_set_btn);
        } else {
            operateButton.setClickable(false);
            operateButton.setBackgroundResource(R.drawable.safebox_setting_gray);
        }
    }

    /**
     * 显示正在备份的标志
     */
    private void showUploadingText() {
        backupStateTextView.setVisibility(View.VISIBLE);
        backupStateTextView.setText(R.string.privatedoc_upload_list);
    }

    /**
     * 显示备份暂停的标志
     */
    private void showPausedBackupText() {
        backupStateTextView.setVisibility(View.VISIBLE);
        backupStateTextView.setText(R.string.Key_6238_paused);
    }

    /**
     * 关停 备份暂停的状态显示文字
     */
    private void hideBackupText() {
        backupStateTextView.setVisibility(View.GONE);
    }

    /**
     * Uses cloudState values, which are numbered differently from the backup states in
     * handleCoreState: 5 here means a restore is running and shows the progress bar. Values
     * without a case, such as 7, leave the restore views unchanged.
     */
    private void updateRestoreView(int coreState) {
        switch (coreState) {
            case 1:
            case 2:
            case 3:
            case 4:
                showDownloadingRestore();
                setOperateEnabled(false);
                break;
            case 8:
                showPausedRestore();
                setOperateEnabled(true);
                break;
            case 0:
            case 6:
            case 9:
                showRestoreReady();
                setOperateEnabled(true);
                break;
            case 5:
                showRestoringView();
                setOperateEnabled(false);
                break;
        }


    }

    private void showDownloadingRestore() {
        restoreImageView.setVisibility(View.VISIBLE);
        restoreStateTextView.setVisibility(View.VISIBLE);
        restoreProgressBar.setVisibility(View.GONE);
        restoreTitleTextView.setText(R.string.Key_6236_restore);
        restoreStateTextView.setText(R.string.Key_6297_downloading_3_point);
    }

    private void showPausedRestore() {
        restoreImageView.setVisibility(View.VISIBLE);
        restoreStateTextView.setVisibility(View.VISIBLE);
        restoreProgressBar.setVisibility(View.GONE);
        restoreTitleTextView.setText(R.string.Key_6236_restore);
        restoreStateTextView.setText(R.string.Key_6238_paused);
    }

    /**
     * Replaces the restore icon and status text with the progress bar while a restore runs; the
     * other restore views put the icon back and hide the bar.
     */
    private void showRestoringView() {
        restoreImageView.setVisibility(View.GONE);
        restoreProgressBar.setVisibility(View.VISIBLE);
        restoreStateTextView.setVisibility(View.GONE);
        restoreTitleTextView.setText(R.string.Key_6292_restoring);
    }

    private void showRestoreReady() {
        restoreStateTextView.setVisibility(View.GONE);
        restoreImageView.setVisibility(View.VISIBLE);
        restoreProgressBar.setVisibility(View.GONE);
        restoreTitleTextView.setText(R.string.Key_6236_restore);

    }

    private void setRestoringFlag(boolean isRestoring) {
    }

    /**
     * 刷新上次备份的层
     */
    private void refreshLastBackup() {
        BlockItem lastBackupTask = BackupTaskDao.getLatestPendingTask(this);
        if (lastBackupTask != null) {

            lastBackupLayout.setVisibility(View.VISIBLE);
            String lastBackTimeText = BackupUtils.getLastBackupText(this, lastBackupTask);
            lastBackupTimeTextView.setText(lastBackTimeText);
            restoreOperateLayout.setVisibility(View.VISIBLE);
            restoreExplainTextView.setVisibility(View.VISIBLE);
        } else {
            Logger.debug(TAG, "lastBackupTask non-exist");
            lastBackupLayout.setVisibility(View.GONE);
            restoreOperateLayout.setVisibility(View.GONE);
            restoreExplainTextView.setVisibility(View.GONE);
        }
    }

    /**
     * 判断上传状态是否处于进行中
     */
    private boolean isStorageAvailable() {
        boolean isStorageAvailable = true;

        int uploadState = SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, this);

        switch (uploadState) {
            case 0:
            case 5:
                isStorageAvailable = false;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
                break;
            default:
                isStorageAvailable = false;
        }
        return isStorageAvailable;
    }

    /**
     * 判断恢复的状态
     */
    private boolean canRestoreData() {
        boolean canRestoreData = true;
        int restoreState = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, StoragePaths.cloudTempDir
                + "kexin.db");

        setRestoringFlag(restoreState == 5);

        switch (restoreState) {
            case 0:
            case 6:
            case 7:
                canRestoreData = false;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                canRestoreData = false;
        }

        return canRestoreData;
    }

    /**
     * 判断通信同步的数据状态
     */
    private boolean isDataSyncNeeded() {
        boolean isDataSyncNeeded = false;
        int msgBackupState = SettingDao.getIntSetting(PreferenceKeys.msgBackupStateKey, this);

        switch (msgBackupState) {
            case 0:
            case 7:
            case 6:
                isDataSyncNeeded = false;
                break;
            default:
                isDataSyncNeeded = true;
        }

        return isDataSyncNeeded;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backup_operate_rl:
                // While the recover alert is flagged as shown but the restore alert is not, the
                // unfinished-restore dialog is shown instead of opening the backup screen.
                if (BackupUtils.isRecoverAlertShown(this) && !BackupUtils.isRestoreAlertShown(this)) {
                    BackupUtils.showRestoreNotFinishedDialog(this);
                    break;
                }
                // 备份分支
                int backupStatus = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, StoragePaths.cloudTempDir
                        + "kexin.db");
                // Uses the same values, 0, 6 or 9, that refreshOperateIcons checks, so the backup
                // screen opens only when the entry is drawn as enabled; otherwise the click does
                // nothing.
                if (backupStatus == 0 || backupStatus == 6
                        || backupStatus == 9) {
                    AnalyticsReporter.sendEvent(this, "Cloud Storage", "Cloud_Choose_Operation_Click_Backup", null, 0L);

                    Intent intent = new Intent();
                    intent.setClass(this, CloudBackupOperationActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.backup_restore_operate_left_tv:
            case R.id.backup_restore_operate_top_layout_left:
                AnalyticsReporter.sendEvent(this, "Cloud Storage", "Cloud_Choose_Operation_Back", null, 0L);
                finish();
                break;
            case R.id.backup_restore_operate_right_btn: {
                AnalyticsReporter.sendEvent(this, "Cloud Storage", "Cloud_Choose_Operation_Click_Setting", null, 0L);
                //云存储设置的 Intent
                Intent intent = new Intent();
                intent.setClass(this, CloudBackupSettingActivity.class);
                // Copies all extras this activity was started with onto the settings intent.
                intent.putExtras(getIntent());
                startActivity(intent);
                break;
            }
            case R.id.restore_operate_rl:
                // 恢复分支：
                int uploadState = SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, this);
                // The upload state must be 0, 5 or 7, and the restore state must not be 5, before
                // the restore screen opens; otherwise the click is ignored.
                if ((uploadState == 0
                        || uploadState == 5 || uploadState == 7)) {
                    int restoreState = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, StoragePaths.cloudTempDir
                            + "kexin.db");
                    if (restoreState != 5) {
                        AnalyticsReporter.sendEvent(this, "Cloud Storage", "Cloud_Choose_Operation_Click_Restore", null, 0L);

                        Intent intent = new Intent();
                        intent.setClass(this, CloudRestoreOperationActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the thread that created the activity, the UI thread, so the download thread can
     * safely close the dialog by posting 11 or 12 here.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 401: // 备份状态变化
                    if (coreService == null)
                        return;
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        int state = bundle.getInt("state");
                        // Applies the same backupType-0 filter as handleCoreState, so when
                        // backupType is 0 only state 5 gets through.
                        if (coreService.backupType != 0 || 5 == state) {
                            handleCoreState(state);
                        }
                    }
                    break;
                case 501: // 恢复状态变化
                    Bundle restoreBundle = msg.getData();
                    if (restoreBundle != null) {
                        int restoreState = restoreBundle.getInt("state");
                        setRestoringFlag(restoreState == 5);
                        updateRestoreView(restoreState);
                    }
                    break;
                case 11:
                    // Failure only closes the loading dialog. The last backup row is refreshed
                    // only on success (what 12).
                    dismissProgressDialog();
                    break;
                case 12:
                    dismissProgressDialog();
                    refreshLastBackup();
                    break;
                default:
                    break;
            }
        }
    };

    // ============ 用于初始化BTL ================
    private boolean downloadBtlFile(String btlPath, String targetDir, String targetName, String btlName) {
        boolean result = false;

        int connectStatus = AppDataManager.peekInstance().connectState;

        if (connectStatus != 2) {
            Logger.debug(TAG, "connect status = " + connectStatus);
            dismissProgressDialog();
            return false;
        }

        String filePath = btlPath + btlName;
        String cloudName = StorageConstants.otherDir + btlName;

        result = Jucore.getInstance().getS3StorageInstance()
                .DownloadFileFromCloud(filePath, cloudName, "", "", "", StorageConstants.emptyTextB,
                        StorageConstants.emptyTextA);
        // A reported success with a zero-length or missing file still counts as a failure, and
        // nothing is extracted.
        result = result && new File(filePath).length() > 0;
        // After unzipping, the database named targetName is copied from the temp folder into
        // targetDir and the temp copy is deleted, so only the databases-folder copy is kept.
        if (result) {
            //解压下载好的zip并删除zip文件
            if (extractBtlFile(btlPath, targetName, btlName) == null) {
                return false;
            }
            //移动解压出的数据库文件到应用的databases目录下
            PrivateNumberUtils.copyFile(btlPath + targetName, targetDir + targetName);
            //移除临时目录下的数据库文件
            new File(btlPath + targetName).delete();
        }
        return result;
    }

    /**
     * 解压下载好的BTL zip文件,并移除zip文件
     */
    private String extractBtlFile(String btlPath, String targetName, String btlName) {
        String absoluteName = btlPath + btlName;
        String targetBtl = btlPath + targetName;

        try {
            File btlFile = new File(absoluteName);
            ZipUtil.unzipFile(btlFile, btlPath);//解压下载好的zip文件到同一目录下
            // remove btl zip file
            btlFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return targetBtl;
    }

    /**
     * Runs the download off the UI thread and reports back only through messageHandler.
     */
    class BtlDownloadThread extends Thread {
        public BtlDownloadThread() {

        }

        @Override
        public void run() {
            super.run();

            String targetDir = StoragePaths.cloudTempDir;
            String ROOT_PATH = "/data/data/";
            // getDatabasePath gives the path this name would have in the app's databases folder;
            // taking its parent gives that folder, and a trailing slash is added so file names can
            // be appended.
            String databasePath = getDatabasePath("BTL_2015.db").getParent() + "/";

            PrivateNumberUtils.ensureDirectory(targetDir);
            // If the activity is already finishing, no download runs and no message is posted.
            if (!CloudOperationChooseActivity.this.isFinishing()) {
                boolean eb = downloadBtlFile(targetDir, databasePath, "BTL_2015.db", StorageConstants.btlZipName);

                if (!eb) {
                    Logger.debug(TAG, "btl zip download error");
                    messageHandler.sendEmptyMessage(11);
                } else {
                    messageHandler.sendEmptyMessage(12);
                }
            }
        }
    }
    // =================================================

    private void showProgressDialog() {
        // Both dialog helpers check isShowing and isFinishing first, so calling them twice or
        // after finish does nothing.
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // This can be reached twice for one failed download, once inside downloadBtlFile and once
        // from message 11; the isShowing check makes the second call do nothing.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }
}
