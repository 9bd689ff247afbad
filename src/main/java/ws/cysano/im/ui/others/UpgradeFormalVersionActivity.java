/*
 * Lets the user download and install a newer APK of the app. Tapping upgrade shows a spinner and
 * starts a background thread. That thread reads an address, then a JSON list from that address,
 * picks the entry for this build's channel, and posts a numbered code (101 to 105) to a
 * main-thread Handler. Code 102 offers a choice between opening the market page and enqueuing a
 * DownloadManager download, whose id and file name are saved in preferences. A receiver registered
 * in onCreate installs the file when the download with that saved id completes, and code 104
 * installs an APK already on disk.
 */
package ws.cysano.im.ui.others;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class UpgradeFormalVersionActivity extends BasePrivateActivity implements View.OnClickListener {

    /**
     * Prefix for every log line written by this screen.
     */
    private final String TAG = "UpgradeFormalVersionActivity";
    private Button upgradeButton;
    private Button backButton;
    private AppDataManager appConfig;
    /**
     * Spinner shown from the upgrade tap until the Handler receives any result code; touching
     * outside it does not cancel it.
     */
    private LoadingDialog progressDialog3;

    private Jucore jucore;

    /**
     * These three fields are set only by Handler code 102 and read by downloadMethodListener. They
     * stay empty strings until then, and the listener enqueues nothing unless all three are
     * non-empty.
     */
    String filePath = "";
    String fileName = "";
    String downloadUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is not initialized, onCreate returns before the layout, views, Jucore
        // instance and receiver are set up.
        boolean isInit = super.isAppInitialized();
        if (!isInit) {
            return;
        }
        // The no-title feature is requested before setContentView, since Android rejects window
        // features requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.upgrade_formal_version);

        jucore = Jucore.getInstance();
        initViews();
        initAppConfig();
        // The receiver stays registered for the activity's whole life, so a download finishing
        // while this screen exists triggers installation.
        registerDownloadReceiver();
    }

    private void initViews() {
        upgradeButton = (Button) this.findViewById(R.id.btn_upgrade_version);
        upgradeButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.upgrade_back_button);
        backButton.setOnClickListener(this);

        progressDialog3 = new LoadingDialog(UpgradeFormalVersionActivity.this);
        progressDialog3.setCanceledOnTouchOutside(false);
    }

    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, intentFilter);
    }

    private void showProgressDialog() {
        // Skipped while the activity is finishing, so no dialog is shown over a window that is
        // going away; the isShowing check prevents a second show.
        if (progressDialog3 != null && !progressDialog3.isShowing() && !this.isFinishing()) {
            progressDialog3.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog3 != null && progressDialog3.isShowing() && !this.isFinishing()) {
            progressDialog3.dismiss();
        }
    }

    private void initAppConfig() {
        appConfig = AppDataManager.getInstance(UpgradeFormalVersionActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // This throws when onCreate returned early and never registered the receiver; the
            // catch only logs that case.
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Logger.log(TAG, "unregist " + e.toString());
        }

    }

    /**
     * Flag values match the Handler codes: 101 means timeout or no channel entry, 103 a download
     * still in progress, and 105 a download error or low space. Any other flag shows a dialog with
     * a title and OK button but no message.
     */
    private void showMessageDialog(int flag) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        switch (flag) {
        case 101:
            dialog.setMessage(R.string.upgrade_time_out);
            break;
        case 103:
            dialog.setMessage(R.string.upgrade_download_ing);
            break;
        case 105:
            dialog.setMessage(R.string.upgrade_download_error);
            break;
        }
        dialog.setSinglePositiveButton(R.string.ok, null);
        dialog.show();
    }

    private void openDownloadManagerSettings() {
        Intent intent = new Intent();
        // Opens the system list of installed apps so the user can turn the download manager back
        // on; if nothing handles the action, only a log line is written.
        intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.log(TAG, "open settings " + e.toString());
        }
    }

    private void showDownloadManagerDisabledDialog() {

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.main_system_tip);
        dialog.setMessage(R.string.upgrade_turn_on_download_manager);
        dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDownloadManagerSettings();
            }
        });
        dialog.show();
    }

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Completion broadcasts for other downloads carry other ids and fail the
                // comparison with the id saved when this screen enqueued its download.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                long localDownId = PreferenceKeys.getLong2("upgrade_formal_version_download_id", UpgradeFormalVersionActivity.this);
                if (downloadId == localDownId) {
                    int status = getDownloadStatus(downloadId);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // The name is read from preferences rather than the field, so it belongs
                        // to the same download as the stored id even if the field was never set in
                        // this instance.
                        String fileName = PreferenceKeys.getString2("upgrade_formal_version_download_name",
                            UpgradeFormalVersionActivity.this);
                        installApk(fileName);
                    }
                }

            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so messages posted by the
     * checkForUpdate thread are handled on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every code, whatever its value, first hides the spinner shown by the upgrade tap and
            // resets the double-click guard.
            dismissProgressDialog();
            DoubleClickGuard.resetLastButton();
            switch (msg.what) {
            case 101:
                showMessageDialog(101);
                break;
            case 102: {
                Bundle bundle = msg.getData();
                filePath = bundle.getString("filePath");
                fileName = bundle.getString("fileName");
                downloadUrl = bundle.getString("downLoadUrl");
                // Before a new download is offered, every file in the download directory whose
                // name starts with the app prefix is deleted, so older APKs do not accumulate.
                File dir = new File(DownloadHelper.getDownloadDir());
                for (File file : dir.listFiles()) {
                    if (file.getName().startsWith(DownloadHelper.getAppFilePrefix())) {
                        file.delete();
                    }
                }
                String[] downloadMethod = UpgradeFormalVersionActivity.this.getResources().getStringArray(R.array.upgrade_formal_download_way);
                // Item order in the string array must match downloadMethodListener: index 0 opens
                // the market and index 1 starts a DownloadManager download.
                AlertDialog.Builder downloadMethodDialog = new AlertDialog.Builder(UpgradeFormalVersionActivity.this).setTitle(R.string.upgrade_download_method)
                    .setItems(downloadMethod, downloadMethodListener);
                downloadMethodDialog.show();

            }
                break;
            case 103:
                showMessageDialog(103);
                break;
            case 104: {
                // Code 104 means the APK for this version already exists and its recorded download
                // succeeded, so it is installed without downloading again.
                Bundle bundle = msg.getData();
                String fileName = bundle.getString("fileName");
                installApk(fileName);
            }
                break;
            case 105:
                showMessageDialog(105);
                break;
            }
        }
    };

    //下载方式的选择
    private DialogInterface.OnClickListener downloadMethodListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
            case 0://market
                openMarket();
                break;
            case 1:// DownloadManager
                if (!StringUtil.isEmpty(filePath) && !StringUtil.isEmpty(fileName) && !StringUtil.isEmpty(downloadUrl)) {
                    try {
                        // The id and name are saved so that both the completion receiver and the
                        // next checkForUpdate can recognise this download, even in a new activity
                        // instance.
                        long localDownId = DownloadHelper.enqueueVisibleDownload(UpgradeFormalVersionActivity.this, downloadUrl, fileName);
                        PreferenceKeys.putLong2("upgrade_formal_version_download_id", localDownId, UpgradeFormalVersionActivity.this);
                        PreferenceKeys.putString2("upgrade_formal_version_download_name", fileName, UpgradeFormalVersionActivity.this);
                    } catch (Exception e) {
                        // Only an exception whose text names IllegalArgumentException brings up
                        // the prompt to turn on the download manager; every failure is logged.
                        if (e.toString().contains("java.lang.IllegalArgumentException")) {
                            showDownloadManagerDisabledDialog();
                        }
                        Logger.log(TAG, "download formal exception:" + e.toString());
                    }
                }
                break;
            }
        }

    };

    /**
     * Builds the path as download dir + fileName + ".apk" with no separator added; for example,
     * the name app_5_1048576 gives <dir>app_5_1048576.apk. If that file is absent, nothing happens
     * and no message is shown.
     */
    private void installApk(String fileName) {
        String filePath = DownloadHelper.getDownloadDir();
        File file1 = new File(filePath);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        filePath = filePath + fileName + ".apk";
        File file = new File(filePath);
        if (file.exists()) {
            DownloadHelper.installApk(this, filePath);
            FileUtil.onApkInstallLaunched(this);
        }

    }

    @Override
    public void onClick(View v) {
        // A second tap within the guard's window is dropped, so one tap starts only one check
        // thread.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.upgrade_back_button:
            finish();
            break;
        case R.id.btn_upgrade_version:
            // The spinner is shown before the thread starts, and the Handler hides it on whichever
            // code comes back.
            AnalyticsReporter.trackOnce(this, "download_upgrade_ga", "Vault Upgrade", "download_upgrade", null);
            showProgressDialog();
            checkForUpdate();
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Jucore callbacks are unregistered on every pause, including when the market or the
        // installer is opened over this screen.
        jucore.unRegistInstCallback();
    }

    public Intent buildMarketIntent(Context appContext) {
        // Market details URI built from a fixed package id rather than from the context passed in.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "ws.cysano.im"));
    }

    public boolean isActivityMissing(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // Returns true when no installed activity resolves the intent, so openMarket skips
        // startActivity instead of risking ActivityNotFoundException.
        final List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if (resolveInfo == null || resolveInfo.size() <= 0) {
            return true;
        }
        return false;
    }

    private void openMarket() {
        Intent intent = buildMarketIntent(this);
        if (!isActivityMissing(this, intent)) {
            startActivity(intent);
        }
    }

    /**
     * Reads the status column of the row for this id. Any status outside the five known ones, or
     * no row at all (for example a download removed from the manager), is reported as
     * STATUS_FAILED.
     */
    private int getDownloadStatus(long downloadId) {
        int result;
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            switch (status) {
            case DownloadManager.STATUS_FAILED:
                result = DownloadManager.STATUS_FAILED;
                break;
            case DownloadManager.STATUS_PAUSED:
                result = DownloadManager.STATUS_PAUSED;
                break;
            case DownloadManager.STATUS_PENDING:
                result = DownloadManager.STATUS_PENDING;
                break;
            case DownloadManager.STATUS_RUNNING:
                result = DownloadManager.STATUS_RUNNING;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                result = DownloadManager.STATUS_SUCCESSFUL;
                break;
            default:
                result = DownloadManager.STATUS_FAILED;
                break;
            }
        } else {
            result = DownloadManager.STATUS_FAILED;
        }
        return result;
    }

    private void checkForUpdate() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Two network reads are made: the first returns the address of the version
                    // list, the second the list itself. An empty first result posts 101.
                    String vaultUrl = FileUtil.getUrlContent(DownloadHelper.getSimpleVersionUpdateUrl());
                    if (StringUtil.isEmpty(vaultUrl)) {
                        Message msg = handler.obtainMessage();
                        msg.what = 101;
                        handler.sendMessage(msg);
                        return;
                    }
                    String resp = FileUtil.getUrlContent(vaultUrl);

                    // A response that lacks the list key text is treated like a network failure
                    // and posts 101.
                    if (StringUtil.isEmpty(resp) || !resp.contains("cysaNo")) {
                        //抛网络异常啦
                        Message msg = handler.obtainMessage();
                        msg.what = 101;
                        handler.sendMessage(msg);
                        return;
                    }

                    // Only the entry whose channel equals this build's channel is used; all others
                    // are skipped.
                    String channelId = FileUtil.getChannel(AppDataManager.peekInstance().getContext());
                    JSONTokener jsonParser = new JSONTokener(resp);
                    JSONObject jsonload = (JSONObject) jsonParser.nextValue();
                    JSONArray jsonInfos = jsonload.getJSONArray("cysaNo");
                    String filePath = DownloadHelper.getDownloadDir();
                    File file1 = new File(filePath);
                    if (!file1.exists()) {
                        file1.mkdirs();
                    }
                    // The first matching entry ends the loop with exactly one message or a bare
                    // return, and a non-matching last entry posts 101. An empty array runs no
                    // iteration and posts nothing.
                    for (int i = 0; i < jsonInfos.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsonInfos.get(i);
                        String responseChannelId = jsonObject.optString("channel");

                        if (channelId.equals(responseChannelId)) {
                            Logger.log(TAG, " update formal channel  : " + responseChannelId);
                            //是正式版的下载
                            String versionCode = jsonObject.optString("version");
                            String fileName = jsonObject.optString("name");
                            long size = jsonObject.optLong("size");
                            String downLoadUrl = jsonObject.optString("url");
                            // The local name joins name, version and size; for example, app, 5 and
                            // 1048576 give app_5_1048576. A change in version or size therefore
                            // means a different file and a fresh download.
                            String localDownFileName = fileName + "_" + versionCode + "_" + size;

                            File apkFile = new File(filePath + localDownFileName + ".apk");
                            // When that file exists, the stored download id decides the outcome. A
                            // successful status posts 104 with the name to install, and pending or
                            // running posts 103. A failed or paused status falls through to
                            // offering a new download.
                            if (apkFile.exists()) {
                                Logger.log(TAG, " update self apkFile.exists");
                                long localDownId = PreferenceKeys.getLong2("upgrade_formal_version_download_id",
                                    UpgradeFormalVersionActivity.this);
                                if (localDownId > 0) {
                                    int status = getDownloadStatus(localDownId);
                                    if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                                        || status == DownloadManager.STATUS_SUCCESSFUL) {
                                        Logger.log(TAG, " update self localDownId status" + status);
                                        Message msg = handler.obtainMessage();
                                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                            msg.what = 104;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("fileName", localDownFileName);
                                            msg.setData(bundle);
                                        } else {
                                            msg.what = 103;
                                        }

                                        handler.sendMessage(msg);
                                        return;

                                    }
                                } else {
                                    // file exists but no download id recorded: nothing to do
                                    return;
                                }

                            }

                            // The threshold is 30 * 1024 * 1024 = 31,457,280 bytes; available
                            // space at or below it posts 105 instead of offering the download.
                            if (FileUtil.getAvailableSpace(AppDataManager.peekInstance().getContext()) <= 30 * 1024 * 1024L) {
                                //剩余空间小于30M 不下载
                                Message msg = handler.obtainMessage();
                                msg.what = 105;
                                handler.sendMessage(msg);
                                return;
                            }

                            Message msg = handler.obtainMessage();
                            msg.what = 102;
                            Bundle bundle = new Bundle();
                            // filePath carries the full APK path, while fileName is the base name
                            // without extension, which installApk and the receiver extend with
                            // .apk.
                            bundle.putString("filePath", filePath + localDownFileName + ".apk");
                            bundle.putString("fileName", localDownFileName);
                            bundle.putString("downLoadUrl", downLoadUrl);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                            return;

                        } else {
                            if (i == jsonInfos.length() - 1) {
                                //最后一个都过了，还没正式版，出错啦
                                Message msg = handler.obtainMessage();
                                msg.what = 101;
                                handler.sendMessage(msg);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception, including JSON parse errors or a missing array, posts 105 and
                    // shows the download-error dialog.
                    Logger.log(TAG, "exception:" + e.toString());
                    Message msg = handler.obtainMessage();
                    msg.what = 105;
                    handler.sendMessage(msg);
                }
            }

        };

        // All network and file work runs off the main thread, and its results reach the UI only
        // through handler.
        thread.start();
    }

}
