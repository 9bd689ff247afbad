/*
 * Drives the cloud restore screen. It binds to CMCoreService, mirrors the service's numeric
 * cloudState in the layout, and passes the user's start, pause, resume and cancel taps back to the
 * service and to the S3 storage instance. The service and the Jucore client callback both post to
 * messageHandler: 501 messages carry a state bundle and 502 messages carry transfer progress,
 * while a broadcast receiver feeds exception actions into the same loading spinner. The layout
 * switches among a ready view, a download view with progress and speed, a restoring view with four
 * stage indicators, and a completed view. On destroy, the progress text and percentage are parked
 * in static BackupUtils fields so a reopened screen can show them before fresh numbers arrive.
 */
package ws.cysano.im.ui.cloud;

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
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.block.BlockItem;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.helper.DialogShowState;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Implements OnClickListener itself, so the restore, pause and cancel buttons share one onClick
 * that dispatches on view id.
 */
public class CloudRestoreOperationActivity extends BaseActivity implements View.OnClickListener {
	private static String TAG="CloudRestoreOperationActivity";
	
	private RelativeLayout topLeftLayout;
	private TextView leftText;
	private RelativeLayout restoreStartLayout;
	private RelativeLayout downloadLayout;
	private TextView restoreIcon;
	private TextView restoreButton;
	private TextView restoreTitle;
	private ProgressBar prepareProgress;
	private TextView processText;
	private TextView cancelButton;
	private TextView sizeText;
	private TextView speedText;
	private ImageView pauseButton;
	private ChatTalkSeekBar progressBar;
	private View itemList;
	private TextView basicInfoOkText;
	private TextView noteOkText;
	private TextView attachmentOkText;
	private TextView vaultOkText;
	private TextView durationSizeText;
	private ProgressBar basicInfoProgress;
	private ProgressBar noteProgress;
	private ProgressBar attachmentProgress;
	private ProgressBar vaultProgress;
	private LinearLayout backupHistoryLayout;
	private LinearLayout basicInfoLayout;
	private LinearLayout textInVaultLayout;
	private LinearLayout attachmentLayout;
	private LinearLayout mediaInVaultLayout;
	private TextView basicInfoBackupTime;
	private TextView textInVaultBackupTime;
	private TextView attachmentBackupTime;
	private TextView mediaInVaultBackupTime;
	
	/**
	 * The connection, binder and service reference are filled in by onServiceConnected.
	 * cloudService stays null until then, which is why every click path and onBackPressed check it
	 * first.
	 */
	private ServiceConnection serviceConnection;
	private CMCoreService.LocalBinder serviceBinder;
	private CMCoreService cloudService;
	private Intent serviceIntent;
	private AppDataManager userSettings;
	/**
	 * The previous speed sample: the KB count and wall-clock milliseconds at the last updateSpeed
	 * call, so each call reports only what moved since the previous progress message.
	 */
	private long lastDealtKb = 0, lastSampleTime = 0;
	/**
	 * Set only when a state-6 bundle arrives; from then on the restore button closes the screen
	 * instead of starting anything.
	 */
	private boolean restoreFinished = false;
	
	private Jucore jucore;
	private IClientInstance clientInstance;
	private ClientInstCallback clientCallback;
	
	/**
	 * One shared spinner shown while waiting on the service. showLoading and hideLoading skip it
	 * when it is already in the wanted state or when the activity is finishing.
	 */
	private LoadingDialog loadingDialog = null;
	/**
	 * The bound email setting, read in initServices and digested into the account id by
	 * verifyPassword.
	 */
	private String accountKey;
	
	/**
	 * Module codes used as case labels in showModuleState. They must stay compile-time constants
	 * (final and initialised with a literal) for that switch to compile.
	 */
	private final int noteModuleId=7;
	private final int basicInfoModuleId=8;
	private final int vaultModuleId=9;

	/**
	 * The last progress position in KB, written from both state bundles and live transfer updates.
	 */
	private long dealtKb = 0;
	
	/**
	 * Applies a state bundle from a 501 message, choosing the view from the int under "state". 4
	 * shows the download view with the pause icon and its progress; 0 shows the ready view; 5
	 * shows the restoring view at the stage given by "module"; 6 shows the completed view; 8 shows
	 * the download view with the resume icon; 9 only hides the spinner. Other values and a null
	 * bundle change nothing.
	 */
	private void applyStateFromBundle(Bundle data) {
		if (data != null) {
			int state = data.getInt("state");
			switch (state) {
			case 4:
				hideLoading();
				showDownloadingState();
				showPauseButton();
				updateProgressFromBundle(data);
				break;
			case 0:
				showReadyState();
				break;
			case 5:
				showRestoringState();
				showModuleState(data.getInt("module"));
				break;
			case 6:
				// The flag is set first so that a later tap on the restore button finishes the
				// activity. sumTime and sumSize feed the completion text, then the service's
				// resetRestoreState(true) is called, the same call onBackPressed makes in state 6.
				restoreFinished = true;
				showCompleteState(data.getLong("sumTime"),
						data.getLong("sumSize"));
				cloudService.resetRestoreState(true);
				break;
			case 8:
				showDownloadingState();
				showResumeButton();
				break;
			case 9:
				hideLoading();
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_restore_operate);
		
		bindViews();
		initServices();
		registerListeners();
		createServiceConnection();
		bindCloudService();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(cloudService!=null)
			cloudService.setUiHandler(messageHandler);
		clientCallback.registHandler(messageHandler);
		jucore.registInstCallback(clientCallback);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		saveProgressState();
		hideLoading();
		if(cloudService!=null)
			cloudService.setUiHandler(null);
		if(exceptionReceiver!=null){
			unregisterReceiver(exceptionReceiver);
		}
		unbindCloudService();
		jucore.unRegistInstCallback();

	}
	
	/**
	 * Copies the seek bar percentage and the size text into the static BackupUtils.backupStatus
	 * and backupDir, but only while the download view is showing. refreshProgressDisplay reads
	 * them back when a later instance reconnects during a download.
	 */
	private void saveProgressState() {
		if (downloadLayout != null && downloadLayout.getVisibility() == View.VISIBLE) {
			if (progressBar != null) {
				BackupUtils.backupStatus = progressBar.getProgress();
			}
			if (sizeText != null) {
				BackupUtils.backupDir = sizeText.getText().toString();
			}
		}
	}

	private void bindViews() {
		topLeftLayout=(RelativeLayout) findViewById(R.id.restore_operate_top_layout_left);
		leftText=(TextView) findViewById(R.id.restore_operate_left_tv);
		restoreStartLayout=(RelativeLayout) findViewById(R.id.restore_start_rl);
		downloadLayout=(RelativeLayout) findViewById(R.id.download_rl);
		restoreIcon=(TextView) findViewById(R.id.restore_imageview);
		restoreButton=(TextView) findViewById(R.id.restore_tv);
		restoreTitle=(TextView) findViewById(R.id.restore_textview);
		prepareProgress=(ProgressBar) findViewById(R.id.restore_prepare_data_pb);
		processText=(TextView) findViewById(R.id.process_textview);
		cancelButton=(TextView) findViewById(R.id.process_cancel);
		sizeText=(TextView) findViewById(R.id.process_size_tv);
		speedText=(TextView) findViewById(R.id.process_speed_tv);
		pauseButton=(ImageView) findViewById(R.id.process_pause);
		progressBar=(ChatTalkSeekBar) findViewById(R.id.process_progressbar);
		itemList=(View) findViewById(R.id.restore_item_list);
		basicInfoOkText=(TextView) findViewById(R.id.basic_info_state_ok);
		noteOkText=(TextView) findViewById(R.id.note_pm_diary_state_ok);
		attachmentOkText=(TextView) findViewById(R.id.attachment_state_ok);
		vaultOkText=(TextView) findViewById(R.id.vault_state_ok);
		durationSizeText=(TextView) findViewById(R.id.duration_size_tv);
		basicInfoProgress=(ProgressBar) findViewById(R.id.basic_info_state_pb);
		noteProgress=(ProgressBar) findViewById(R.id.note_pm_diary_state_pb);
		attachmentProgress=(ProgressBar) findViewById(R.id.attachment_state_pb);
		vaultProgress=(ProgressBar) findViewById(R.id.vault_state_pb);
		backupHistoryLayout=(LinearLayout) findViewById(R.id.backup_history_ll);
		basicInfoLayout=(LinearLayout) findViewById(R.id.basic_infor_ll);
		textInVaultLayout=(LinearLayout) findViewById(R.id.text_in_vault_ll);
		attachmentLayout=(LinearLayout) findViewById(R.id.attachment_ll);
		mediaInVaultLayout=(LinearLayout) findViewById(R.id.media_in_vault_ll);
		basicInfoBackupTime=(TextView) findViewById(R.id.basic_infor_backup_time);
		textInVaultBackupTime=(TextView) findViewById(R.id.text_in_vault_backup_time);
		attachmentBackupTime=(TextView) findViewById(R.id.attachment_backup_time);
		mediaInVaultBackupTime=(TextView) findViewById(R.id.media_in_vault_backup_time);
	}
	
	/**
	 * Gathers shared singletons, creates the Jucore callback tied to this activity (registered in
	 * onResume), fixes the progress scale at 0 to 100 and reads the bound email setting. It needs
	 * bindViews to have run, since it touches progressBar and the history rows.
	 */
	private void initServices(){
		userSettings=AppDataManager.peekInstance();
		
		jucore = Jucore.getInstance();
		clientInstance=jucore.getClientInstance();
		clientCallback = new ClientInstCallback(this);
		
		progressBar.setMax(100);
		accountKey=SettingDao.getSetting(PreferenceKeys.bindedEmailKey, CloudRestoreOperationActivity.this);

		loadingDialog=new LoadingDialog(this);
		loadBackupHistory();
	}

	/**
	 * Shows the history block only when BackupTaskDao returns a latest task. The single formatted
	 * status string goes into all four rows, so they always show the same text.
	 */
	private void loadBackupHistory() {
		BlockItem latestItem = BackupTaskDao.getLatestTask(this);

		if (latestItem != null) {
			backupHistoryLayout.setVisibility(View.VISIBLE);
			String text = BackupUtils.formatBackupStatus(this, latestItem);
			basicInfoBackupTime.setText(text);
			textInVaultBackupTime.setText(text);
			attachmentBackupTime.setText(text);
			mediaInVaultBackupTime.setText(text);
		} else {
			backupHistoryLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the UI from the service once binding completes. Codes 0, 6 and 9 give the ready
	 * view. Code 4 gives the download view with the pause icon and code 8 the same view with the
	 * resume icon, both filling progress from the service byte counts divided by 1024. Code 5
	 * gives the restoring view at stage one. Codes 1 to 3 give the ready view plus the spinner,
	 * which stays until a later message hides it. The only caller passes cloudService as the
	 * argument.
	 */
	private void syncStateWithService(CMCoreService service) {
		switch (cloudService.cloudState) {
		case 0:
		case 6:
		case 9:
			showReadyState();
			break;
		case 4:
			showDownloadingState();
			showPauseButton();
			refreshProgressDisplay(service.dealtSize
					/ 1024, service.totalSize
					/ 1024);
			break;
		case 8:
			showDownloadingState();
			showResumeButton();
			refreshProgressDisplay(service.dealtSize
					/ 1024, service.totalSize
					/ 1024);
			break;
		case 5:
			showRestoringState();
			showStageOne();
			break;
		case 1:
		case 2:
		case 3:
			showReadyState();
			showLoading();
			break;
		default:
			break;
		}
	}

	/**
	 * The three buttons share onClick. The receiver is registered here with a single-action filter
	 * and unregistered in onDestroy.
	 */
	private void registerListeners(){
		restoreButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION");
		registerReceiver(exceptionReceiver, filter);
	}
	
	private void createServiceConnection() {
		serviceIntent = new Intent(CloudRestoreOperationActivity.this, CMCoreService.class);
		// The data URI takes part in Intent.filterEquals, so this bind intent is kept distinct
		// from other CMCoreService intents that lack it.
		Uri data = Uri.parse("CloudOperationClass");
		serviceIntent.setData(data);

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Only an in-process LocalBinder is accepted; any other binder is ignored and
				// cloudService stays null. An existing service reference is kept when the
				// connection is re-established.
				if (service instanceof CMCoreService.LocalBinder) {
					serviceBinder = (CMCoreService.LocalBinder) service;
					if (cloudService == null)
						cloudService = serviceBinder.getService();
					cloudService.setUiHandler(messageHandler);
					syncStateWithService(cloudService);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.debug(TAG, "service connection disconnected");
			}
		};
	}
	
	private void bindCloudService() {
		if (serviceIntent != null && serviceConnection != null) {
			// BIND_AUTO_CREATE creates the service if it is not running. Binding goes through the
			// application context, so unbinding must use that same context.
			getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void unbindCloudService() {
		if (serviceConnection != null) {
			getApplicationContext().unbindService(serviceConnection);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.restore_tv:
			if (restoreFinished) {
				finish();
				return;
			}
			if(cloudService==null)
				return;
			switch (cloudService.cloudState) {
			case 0:
				// Any connectState other than 2 shows network dialog 15 instead of starting.
				// Otherwise the spinner shows until the service's next message, and
				// startCloudOperation(false) begins the operation; the 601 message makes the same
				// call.
				if (userSettings.connectState != 2) {
					showDialog(15, 0);
				} else {
					showLoading();
					cloudService.startCloudOperation(false);
					AnalyticsReporter.sendEvent(CloudRestoreOperationActivity.this, "Cloud Storage", "manual_restore_start", null,0);
				}
				break;
			default:
				break;
			}
			break;
		case R.id.restore_operate_top_layout_left:
		case R.id.restore_operate_left_tv:
			onBackPressed();
			break;
		case R.id.process_pause:
			if(cloudService==null)
				return;
			switch (cloudService.cloudState) {
			// State 4 pauses. downloadCancelled is set and the S3 transfer is cancelled before the
			// service is told to pause, and the icon switches to resume at once rather than
			// waiting for the service.
			case 4:
				showLoading();
				userSettings.downloadCancelled = true;
				jucore.getS3StorageInstance().CloudCancelDownload();
				showResumeButton();
				Logger.debug(TAG, "pause***********");
				cloudService.pauseDownload();
				break;
			case 8:
					// State 8 resumes under the same connectState check used for starting. The
					// speed text shows 0KB/S until the next progress message.
					if (userSettings.connectState != 2) {
						showDialog(15,0);
					} else {
						showLoading();
						userSettings.downloadCancelled = false;
						showPauseButton();
						Logger.debug(TAG, "resume+++++++++++");
						cloudService.resumeDownload();
						resetSpeedText();
					}
					break;
			default:
				break;
			}
			break;
		case R.id.process_cancel:
			if(cloudService==null)
				return;
			switch (cloudService.cloudState) {
			// For codes 1 to 4 the download is paused before asking, so dialog 12 can either
			// cancel it for good or resume it. In state 8 it is already paused, and dialog 13 only
			// offers cancelling.
			case 1:
			case 2:
			case 3:
			case 4:
				userSettings.downloadCancelled = true;
				jucore.getS3StorageInstance().CloudCancelDownload();
				showResumeButton();
				cloudService.pauseDownload();
				showDialog(12,0);
				break;
			case 8:
				showDialog(13,0);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if(cloudService==null)
			finish();
		else
		switch (cloudService.cloudState) {
		case 0:
			finish();
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			finish();
			break;
		case 5:
			showDialog(10,0);
			break;
		case 6:
			cloudService.resetRestoreState(true);
			finish();
			break;
		case 8:
			finish();
			break;
		case 9:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Converts the bundle's byte counts to KB by integer division before scaling. For example,
	 * dealtSize 5242880 and sumSize 10485760 give 5120 and 10240 KB, and the bar shows 50.
	 */
	private void updateProgressFromBundle(Bundle bundle) {
		long curr = bundle.getLong("dealtSize") / 1024;
		long max = bundle.getLong("sumSize") / 1024;
		dealtKb = curr;
		updateProgressBar(curr, max);
	}

	/**
	 * Handles 502 progress messages. Only state 4 updates the bar; any other state, or a null
	 * service or bundle, just resets the speed text. The position is the double "ulnow" truncated
	 * to long plus the service's dealtSize. For example, ulnow 1536.0 plus dealtSize 1048576 gives
	 * 1050112 bytes, which is 1025 KB after integer division.
	 */
	public void onTransferUpdate(CMCoreService service, Bundle bundle) {
		if(service==null||bundle==null){
			resetSpeedText();
			return;
		}
		if (service.cloudState != 4) {
			resetSpeedText();
			return;
		}
		long curr;
		long max;
		curr = (long) bundle.getDouble("ulnow") + service.dealtSize;

		max = service.totalSize;
		curr = curr / 1024;
		max = max / 1024;
		dealtKb = curr;
		updateProgressBar(curr,max);
		updateSpeed(curr, max);
	}

	/**
	 * Speed is formatted from the KB moved since the previous sample and the milliseconds elapsed
	 * since it. Reaching or passing max resets the text to 0KB/S instead, and the stored sample is
	 * then left unchanged.
	 */
	private void updateSpeed(long curr, long max) {
		if (curr >= max) {
			resetSpeedText();
		} else {
			speedText.setVisibility(View.VISIBLE);
			long currTime = System.currentTimeMillis();
			long newDealt = curr - lastDealtKb;

			speedText.setText(BackupUtils.formatSpeed(this, newDealt, currTime - lastSampleTime));
			lastDealtKb = curr;
			lastSampleTime = currTime;
		}
	}

	private void resetSpeedText() {
		speedText.setText("0KB/S");
	}

	/**
	 * Does nothing when max is 0, which avoids a division by zero. The percentage is computed in
	 * long arithmetic before the int cast; for example, 512 of 2048 KB gives 100*512/2048 = 25.
	 */
	private void updateProgressBar(long curr, long max) {
		if (max > 0) {
			progressBar.setProgress((int) (100 * curr / max));
			sizeText.setText(BackupUtils.formatSizeProgress(this, curr, max));
		}
	}

	/**
	 * Used when reconnecting during a download. If a previous screen saved a non-empty size text
	 * and a non-zero percentage, those are shown unchanged; otherwise the values are computed as
	 * in updateProgressBar. Nothing here clears the saved values, so they keep taking precedence
	 * on later reconnects.
	 */
	private void refreshProgressDisplay( long curr, long max) {
		if (max > 0) {
			if (!StringUtil.isEmpty(BackupUtils.backupDir) && BackupUtils.backupStatus != 0) {
				progressBar.setProgress(BackupUtils.backupStatus);
				sizeText.setText(BackupUtils.backupDir);
			} else {
				progressBar.setProgress((int) (100 * curr / max));
				sizeText.setText(BackupUtils.formatSizeProgress(this, curr, max));
			}
		}
	}
	
	/**
	 * Maps a module code to how many stage rows are finished. 8 leaves only the first spinning; 7
	 * finishes the first and spins the second; 10 finishes two and spins the third; 1 to 6 and 9
	 * finish three and spin the vault row. Other codes leave the rows as they are.
	 */
	private void showModuleState(int module){
		switch (module) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case vaultModuleId:
			showStageFour();
			break;
		case noteModuleId:
			showStageTwo();
			break;
		case basicInfoModuleId:
			showStageOne();
			break;
		case 10:
			showStageThree();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Resets the start layout for a new restore. It shows the icon and start button, hides the
	 * download and stage views, reapplies the button's background and 10 by 5 dp padding, and
	 * reloads the history rows.
	 */
	private void showReadyState(){
		enableBackNavigation();
		downloadLayout.setVisibility(View.GONE);
		restoreStartLayout.setVisibility(View.VISIBLE);
		itemList.setVisibility(View.GONE);
		restoreIcon.setVisibility(View.VISIBLE);
		prepareProgress.setVisibility(View.GONE);
		restoreTitle.setText(R.string.Key_6236_restore);
		restoreButton.setVisibility(View.VISIBLE);
		restoreButton.setText(R.string.Key_6267_start);
		restoreButton.setBackgroundResource(R.drawable.btn_invite_friend_add_bg);
		restoreButton.setGravity(Gravity.CENTER);
		restoreButton.setPadding(
				dpToPx(10),
				dpToPx(5),
				dpToPx(10),
				dpToPx(5));
		loadBackupHistory();
	}
	
	/**
	 * Only swaps layouts and the caption. The pause icon is set separately by showPauseButton or
	 * showResumeButton, and the callers set the progress.
	 */
	private void showDownloadingState(){
		enableBackNavigation();
		restoreStartLayout.setVisibility(View.GONE);
		itemList.setVisibility(View.GONE);
		downloadLayout.setVisibility(View.VISIBLE);
		processText.setText(R.string.Key_6288_restore_downloading);
		backupHistoryLayout.setVisibility(View.GONE);
	}
	
	/**
	 * The pause drawable is shown while transferring, so a tap means pause; showResumeButton swaps
	 * in the other drawable for the paused state.
	 */
	private void showPauseButton() {
		pauseButton.setBackgroundResource(R.drawable.icon_process_pause_selector);
		backupHistoryLayout.setVisibility(View.GONE);
	}

	private void showResumeButton() {
		pauseButton.setBackgroundResource(R.drawable.icon_process_ing_selector);
		backupHistoryLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Disables back navigation, matching onBackPressed's refusal in state 5. The start button is
	 * hidden, so nothing on the page can be tapped until completion.
	 */
	private void showRestoringState(){
		disableBackNavigation();
		restoreStartLayout.setVisibility(View.VISIBLE);
		downloadLayout.setVisibility(View.GONE);
		itemList.setVisibility(View.VISIBLE);
		restoreIcon.setVisibility(View.GONE);
		prepareProgress.setVisibility(View.VISIBLE);
		restoreTitle.setText(R.string.Key_6292_restoring);
		restoreButton.setVisibility(View.GONE);
		backupHistoryLayout.setVisibility(View.GONE);
	}
	
	/**
	 * curr and sum arrive as the bundle's sumTime and sumSize and are passed to
	 * formatDurationAndSize. All four stage rows are marked done and back navigation is
	 * re-enabled.
	 */
	private void showCompleteState(long curr ,long sum){
		enableBackNavigation();
		restoreStartLayout.setVisibility(View.VISIBLE);
		itemList.setVisibility(View.VISIBLE);
		downloadLayout.setVisibility(View.GONE);
		restoreTitle.setText(R.string.Key_6296_restore_complete);
		restoreTitle.setTextColor(getResources().getColor(R.color.color_5dc68f));
		restoreButton.setVisibility(View.GONE);
		showAllStagesDone();
		restoreIcon.setVisibility(View.VISIBLE);
		prepareProgress.setVisibility(View.GONE);
		durationSizeText.setVisibility(View.VISIBLE);
		durationSizeText.setText(BackupUtils.formatDurationAndSize(this, curr, sum));
		backupHistoryLayout.setVisibility(View.GONE);
		
	}
	
	/**
	 * Makes both back targets unclickable and swaps the background. Only showRestoringState calls
	 * this, and each of the other view states re-enables navigation.
	 */
	private void disableBackNavigation(){
		topLeftLayout.setClickable(false);
		leftText.setClickable(false);
		leftText.setBackgroundResource(R.drawable.bt_back_on);
	}

	private void enableBackNavigation(){
		topLeftLayout.setClickable(true);
		leftText.setClickable(true);
		leftText.setBackgroundResource(R.drawable.bt_back);
	}
	
	/**
	 * Converts dp to pixels using the display density and truncates the result; for example, 10 dp
	 * at density 2.0 gives 20 px.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
		return px;
	}
	
	/**
	 * Each stage helper marks every earlier row done and its own row in progress, leaving later
	 * rows untouched.
	 */
	private void showStageOne(){
		setStageState(basicInfoProgress,basicInfoOkText,false);
	}
	
	private void showStageTwo(){
		setStageState(basicInfoProgress,basicInfoOkText,true);
		setStageState(noteProgress,noteOkText,false);
	}
	
	private void showStageThree(){
		setStageState(basicInfoProgress,basicInfoOkText,true);
		setStageState(noteProgress,noteOkText,true);
		setStageState(attachmentProgress,attachmentOkText,false);
	}
	
	private void showStageFour(){
		setStageState(basicInfoProgress,basicInfoOkText,true);
		setStageState(noteProgress,noteOkText,true);
		setStageState(attachmentProgress,attachmentOkText,true);
		setStageState(vaultProgress,vaultOkText,false);
	}
	
	private void showAllStagesDone(){
		setStageState(basicInfoProgress, basicInfoOkText, true);
		setStageState(noteProgress, noteOkText, true);
		setStageState(attachmentProgress, attachmentOkText, true);
		setStageState(vaultProgress, vaultOkText, true);
	}
	
	/**
	 * Shows exactly one view of the pair: the ok text when done, the spinner otherwise.
	 */
	private void setStageState(View progress, View ok, boolean isDone) {
		if (isDone) {
			ok.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		} else {
			ok.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * The account id is clientInstance.MD5Digest of the bound email setting. Each loop round
	 * digests the previous round's output, so the value sent is MD5Digest applied three times to
	 * the entered text.
	 */
	protected void verifyPassword(String pwd){
		String accountId = clientInstance.MD5Digest(accountKey);
		// the password is sent hashed three times
		int count = 3;
		String temp = pwd;
		while (count > 0) {
			pwd = clientInstance.MD5Digest(temp);
			temp = pwd;
			--count;
		}
		
		clientInstance.VeryfyEmailAccount(0, 10, accountId, pwd, 0);
	}

	/**
	 * Guards against showing twice and against showing on a finishing activity.
	 */
	private void showLoading(){
		if(loadingDialog!=null&&!loadingDialog.isShowing()&&!isFinishing()){
			loadingDialog.show();
		}
	}
	
	private void hideLoading(){
		if(loadingDialog!=null&&loadingDialog.isShowing()&&!isFinishing())
		loadingDialog.dismiss();
	}
	
	/**
	 * Builds one MessageDialog per id. 9 asks for confirmation: yes calls startRestore, no cancels
	 * the download and returns to the ready view. 10 warns that the restore cannot be cancelled,
	 * 12 and 13 ask about cancelling, 15 reports poor network, 16 asks for the master password,
	 * and 17 reports a network problem and closes the screen. An unknown id builds a dialog but
	 * never shows it.
	 */
	private void showDialog(int dialogId, long param1) {
		MessageDialog dialog = new MessageDialog(this);
		switch(dialogId){
		case 9:
			dialog.setTitle(R.string.password_confirm);
			dialog.setMessage(R.string.Key_6287_restore_make_sure);
			dialog.setPositiveButton(R.string.yes,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cloudService != null) {
						AnalyticsReporter.sendEvent(CloudRestoreOperationActivity.this, "Cloud Storage", "Cloud_Restore_View_Click_Confirm_Restore", null,0);
						cloudService.startRestore();
					}
				}
			});
			dialog.setNegativeButton(R.string.no, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cloudService != null) {
						AnalyticsReporter.sendEvent(CloudRestoreOperationActivity.this, "Cloud Storage", "Cloud_Restore_View_Click_Cancel", null,0);
						jucore.getS3StorageInstance().CloudCancelDownload();
						cloudService.cancelDownload();
						showReadyState();
					}
				}
			});
			dialog.setOnCancelListener(null);
			dialog.show();
			break;
		case 10:
			dialog.setTitle(R.string.warning);
			dialog.setMessage(R.string.Key_6293_restore_can_not_cancel);
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.setOnCancelListener(null);
			dialog.show();
			break;
		case 12:
			dialog.setTitle(R.string.Key_6291_restore_cancel_ask);
			dialog.setMessage(R.string.Key_6290_restore_cancel);
			dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cloudService != null) {
						AnalyticsReporter.sendEvent(CloudRestoreOperationActivity.this, "Cloud Storage", "Cloud_Restore_View_Click_Cancel", null,0);
						jucore.getS3StorageInstance().CloudCancelDownload();
						cloudService.cancelDownload();
						showReadyState();
					}
				}
			});
			dialog.setNegativeButton(R.string.no, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining the cancel resumes the paused download, but only when connectState
					// is 2; otherwise the network dialog shows and the download stays paused.
					// Cancelling the dialog behaves the same way.
					if (userSettings.connectState != 2) {
						showDialog(15, 0);

					} else {
						userSettings.downloadCancelled = false;
						showPauseButton();
						cloudService.resumeDownload();
						resetSpeedText();
					}
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (userSettings.connectState != 2) {
						showDialog(15, 0);
					} else {
						userSettings.downloadCancelled = false;
						showPauseButton();
						cloudService.resumeDownload();
						resetSpeedText();
					}
				}
			});
			dialog.show();
			break;
		case 13:
			dialog.setTitle(R.string.Key_6291_restore_cancel_ask);
			dialog.setMessage(R.string.Key_6290_restore_cancel);
			dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cloudService != null) {
						AnalyticsReporter.sendEvent(CloudRestoreOperationActivity.this, "Cloud Storage", "Cloud_Restore_View_Click_Cancel", null,0);
						jucore.getS3StorageInstance().CloudCancelDownload();
						cloudService.cancelDownload();
						showReadyState();
					}
				}
			});
			// Declining or cancelling leaves the download paused.
			dialog.setNegativeButton(R.string.no, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
			break;
		case 15:
			dialog.setTitle(R.string.net_error_title2);
			dialog.setMessage(R.string.Key_6280_poor_network_when_backup);
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.setOnCancelListener(null);
			dialog.show();
			break;
		case 16:
			final MessageDialog mDialog = new MessageDialog(CloudRestoreOperationActivity.this);
			// The title and link text come from one of two string sets, depending on
			// SuperPassword.isSuperPasswordActive.
			if (SuperPassword.isSuperPasswordActive()) {
				mDialog.setTitleSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
				mDialog.setUnderlinedMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
			} else {
				mDialog.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
				mDialog.setUnderlinedMessage(getString(R.string.Key_5216_forget_master_password));
			}
			final EditText editText = mDialog.showPasswordEditText();
			// Tapping the underlined message opens the reset screen with request code 2 and closes
			// this dialog.
			mDialog.messageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(CloudRestoreOperationActivity.this, ReSetSuperPasswordFirstActivity.class);
					i.putExtra("from","resetpwd");
					startActivityForResult(i, 2);
					mDialog.dismiss();
				}
			});
			// The dialog is not cancelable, so only the two buttons or the reset link close it.
			mDialog.setCancelable(false);
			mDialog.setPositiveButton(R.string.yes,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String pwd = editText.getText().toString();
					// A non-empty entry shows the spinner, starts verification and force-dismisses
					// the dialog. An empty one calls markDialogHidden instead.
					if (!StringUtil.isEmpty(pwd)) {
						loadingDialog.show();
						verifyPassword(pwd);
						DialogShowState.forceDismissDialog(mDialog);
					} else {
						DialogShowState.markDialogHidden(mDialog);
					}
				}
			});
			mDialog.setNegativeButton(R.string.no, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogShowState.forceDismissDialog(mDialog);
				}
			});
			mDialog.show();
			break;
		case 17:
			dialog.setTitle(R.string.net_error_title2);
			dialog.setMessage(R.string.Key_6280_poor_network_when_backup);
			// Retry only finishes the activity, and the dialog cannot be cancelled or dismissed by
			// touching outside, so this path always closes the screen.
			dialog.setSinglePositiveButton(R.string.retry, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reacts to exception broadcasts. Only action id mediaTypeTwo with state 4 or 8 shows the
	 * spinner; other ids and states are ignored. The spinner stays until a 501, 502 or 314 message
	 * hides it.
	 */
	private void handleCloudAction(Bundle bundle) {
		if (bundle != null) {
			int id = bundle.getInt("cloud_action");
			int state = bundle.getInt("cloud_action_state");
			if (id == StorageConstants.mediaTypeOne) {
				switch (state) {
				default:
					break;
				}
			} else if (id == StorageConstants.mediaTypeTwo) {
				switch (state) {
				case 4:
					showLoading();
					break;
				case 8:
					showLoading();
					break;
				default:
					break;
				}
			} else if (id == StorageConstants.mediaTypeThree) {
				switch (state) {
				default:
					break;
				}
			}
		}
	}

	/**
	 * Initialised with the activity, so registerListeners always registers a non-null receiver.
	 * The action is checked again before the extras are read.
	 */
	BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION".equals(action)) {

				Bundle b = intent.getExtras();
				handleCloudAction(b);
			}
		}
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so messages run on the main
	 * looper and may touch views. 501 and 502 hide the spinner before applying state or progress.
	 * 601 calls startCloudOperation(false) again, 602 shows a fixed toast, 206 opens confirmation
	 * dialog 9, 208 opens the closing network dialog 17, and 314 only hides the spinner.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b;
			switch (msg.what) {
			case 501:
				b = msg.getData();
				hideLoading();
				applyStateFromBundle(b);
				
				break;
			case 502:
				b = msg.getData();
				hideLoading();
				onTransferUpdate(cloudService, b);
				
				break;
			case 601:
				if (cloudService != null)
					cloudService.startCloudOperation(false);
				break;
			case 602:
				ToastUtil.show(CloudRestoreOperationActivity.this, "获取CloudEncrypt AES key失败，稍后再试！");
				break;
			case 206:
				showDialog(9, 0);
				break;
			case 208:
				showDialog(17, 0);
				break;
			case 314:
				hideLoading();
				break;
			default:
				break;
			}

		}
	};

}
