/*
 * Entry screen that decides whether the app starts at all, restores a lost database, shows a
 * migration notice, or routes the user to sign-in, cloud restore or registration. onCreate either
 * shows only the dialog picked by the launch intent, restores a backup, or runs full startup:
 * storage and SD-card checks, consent, screen metrics, then initApp, which creates the native
 * client instance through initJucore. onResume registers the email-confirmation receiver and a
 * client callback carrying the WelcomeHandler, then judgeToStartNextActivity picks the next
 * screen. When no user exists the screen stays for registration: Continue pings and connects, and
 * the handler's connection messages lead to goToSetupPassword or to handleConnectFailure. State is
 * shared through the AppDataManager singleton (kexinData), the static isSupportedDevice flag and
 * the counters and flags held in fields, and onPause undoes what onResume registered.
 */
package ws.cysano.im.ui.login_registe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MessageCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.CbImplement.VirtualNumberCallback;
import ws.cysano.im.JucoreAdp.CbImplement.WalkieTalkieCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.VaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.SystemContext.SystemContext;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.DatabaseManager;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.ffmpeg.FfmpegHelper;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.ActivityHistory;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.AppDefender;
import ws.cysano.im.model.HeartbeatManager;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.consent.ConsentDialog;
import ws.cysano.im.model.consent.RequestConsentManager;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.messages.cache.MessageIdCache;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.service.NetWorkManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.cloud.CloudFirstRestoreOperationActivity;
import ws.cysano.im.ui.cmn.rss2.MigrationState;
import ws.cysano.im.ui.cmn.rss2.RssLauncher;
import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.my_account.FirstLoginAlertActivity;
import ws.cysano.im.ui.my_account.ModifySuperPasswordConfirmEmailActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordSuccessActivity;
import ws.cysano.im.ui.others.vaultfirstguide.VaultFirstGuideActivity;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileLogger;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * This activity will show some introduction about the whole program
 */
public class WelcomeActivity extends BaseActivity implements OnClickListener {
	/**
	 * Used as the log tag and also sent as the "activity" extra when opening the password setup
	 * screen.
	 */
	private static String TAG = "WelcomeActivity";
	/**
	 * Static, so it outlives this instance within the process; it is only assigned in the
	 * full-startup branch of onCreate, and onResume and onPause do nothing while it is false.
	 */
	private static boolean isSupportedDevice = false;
	/**
	 * Result of the SD-card check: 1 lets startup continue, 2 and 3 show their own toast before
	 * finishing, and any other value finishes silently.
	 */
	private static int sdcardState = -1;
	private Button signUpButton;
	private TextView termsTextView;
	private TextView privacyTextView;
	private TextView andTextView;
	private TextView byTappingTextView;
	private RelativeLayout bottomLayout;
	private TextView firstTextView;
	private TextView secondTextView;

	private TextView loginTextView;
	/**
	 * Push context taken from the launching intent; judgeToStartNextActivity replaces all three
	 * with AppDataManager's pendingPush when one is pending, and a non-null msgType changes which
	 * screen opens.
	 */
	public String msgType;
	public String kexinId;
	public String meta;
	/**
	 * True while a found backup waits to be restored; it stops the vault routing in
	 * judgeToStartNextActivity and is reset when the user declines the restore in dialog 3.
	 */
	private boolean dbRestoreDone = false;

	private Jucore jucore;
	private AppDataManager kexinData;
	private IClientInstance clientInstance;
	/**
	 * Created by bindViews, so it stays null on paths that never bind the views.
	 */
	private LoadingDialog connectDialog;
	/**
	 * Stays true until goToSetupPassword runs once; after that onContinue goes straight to
	 * password setup without connecting again.
	 */
	private boolean showTerms = true;
	/**
	 * Created in initApp; startBackgroundTimer schedules its task on it only if initApp has run.
	 */
	private Timer backgroundTimer;
	private TimerTask backgroundTimerTask;
	/**
	 * Counts failed connection attempts for the life of this instance and is never reset, so the
	 * third and each later failure show the no-retry dialog.
	 */
	private int connectFailCount = 0;
	private String fromAnotherApp = null;
	/**
	 * Backup file name; checkDataMigration reads the text before its first space as a yyyy-MM-dd
	 * date.
	 */
	private String latestBackupFile = null;
	/**
	 * Set by onContinue; goToSetupPassword does nothing until it is true, so a connection result
	 * arriving before Continue opens nothing.
	 */
	private boolean continueClicked = false;
	private boolean migrationPending = false;
	/**
	 * Computed from isRunningLong during startup and passed to SignInActivity as an extra.
	 */
	private boolean popInvalidateKillDialog = false;
	/**
	 * Set when the sign-up or login control is tapped; the background timer only tears the process
	 * down while this is true.
	 */
	private boolean inRegister = false;
	/**
	 * The migration message extra from the intent, or -1 when there is none.
	 */
	private int launchType = -1;
	/**
	 * Read with a default of true, so it counts as a first run until some other code stores false;
	 * this class never writes it.
	 */
	private boolean firstTimeRun;
	private TextView welcomeNameTextView;
	private LinearLayout llExplanation;

	/**
	 * Runs one of three exclusive paths: a non-default launchType shows only that dialog, a
	 * missing user database with a backup either asks or restores at once, and otherwise full
	 * startup runs. Startup stops early on an unsupported device, an unusable SD card or consent
	 * that is neither forced nor pending.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KexinApp app = (KexinApp) getApplication();
		Logger.info(TAG, "WelcomActivity.onCreate, app.newAppInited == " + KexinApp.isStartupDone);
		firstTimeRun = PreferenceKeys.getBooleanDefaultTrue("firstTimeRun", WelcomeActivity.this);
		dbRestoreDone = false;
		Intent intent = getIntent();
		if (intent != null) {
			fromAnotherApp = intent.getStringExtra("fromAnotherApp");
			// Only a non-empty value is persisted; judgeToStartNextActivity reads it back in the
			// cmn app and clears it.
			if (fromAnotherApp != null && !"".equals(fromAnotherApp)) {
				PreferenceKeys.putString2("fromAnotherApp", fromAnotherApp, this);
			}
			Logger.info("DataMigrate", getPackageName() + " welcomeactivity get intent params with from:" + fromAnotherApp);
		}

		// Any launchType other than -1 skips all initialization; an id that showWelcomeDialog does
		// not know binds the views and shows nothing.
		launchType = getLaunchType();
		if (-1 != launchType) {
			setContentView(R.layout.activation);
			bindViews();
			showWelcomeDialog(launchType);
		} else {
			/**
			 * 解决DB突然丢失的一个特殊情况
			 */
			if (AccountStore.getUserCount(this) <= 0) {
				// No stored user but a backup exists: on first run the user is asked through
				// dialog 3, which lets startup carry on behind it; otherwise the restore runs at
				// once and returns, because restoreDatabase finishes this instance and launches a
				// fresh one.
				latestBackupFile = FileUtil.getLatestBackupFile();
				if (latestBackupFile != null) {
					dbRestoreDone = true;
					if (firstTimeRun) {
						showWelcomeDialog(3);
					} else {
						//非首次运行恢复
						Logger.info(TAG, "DB corrupted, Restore " + latestBackupFile);
						restoreDatabase();
						return;
					}
				}
			}

			// This may also call restoreDatabase and finish the activity; onCreate still carries
			// on with the lines below afterwards.
			checkDataMigration();
			// Android requires requestWindowFeature before setContentView, or it throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activation);
			FileUtil.initStorage(this);
			//检查支持设备
			isSupportedDevice = FileUtil.isDeviceSupported();
			//检测SD卡的状态
			sdcardState = FileUtil.checkSdcardState(100, WelcomeActivity.this);
			// On an unsupported device the views are bound so that taps can show the chipset
			// warning, but initApp never runs, and with isSupportedDevice false onResume and
			// onPause skip all their work.
			if (!isSupportedDevice) {
				bindViews();
				AnalyticsReporter.trackOnce(WelcomeActivity.this, "Device_not_supported_ga", "Activation", "Device_not_supported", null);
			} else {
				if (sdcardState != 1) {
					if (sdcardState == 2)
						FileUtil.showToast(WelcomeActivity.this, R.string.not_have_the_sdcard, Toast.LENGTH_LONG);
					else if (sdcardState == 3)
						FileUtil.showToast(WelcomeActivity.this, R.string.sdcard_in_your_device_runs_out_of_space, Toast.LENGTH_LONG);
					finish();
				} else {
					if (!KexinApp.isStartupDone)
						AnalyticsReporter.trackFirstRun(WelcomeActivity.this, "Download");

					// A forced consent shows the dialog and lets startup continue behind it; when
					// consent is neither forced nor pending, the activity finishes before any
					// initialization.
					if (RequestConsentManager.getInstance().forceConsent) {
						final ConsentDialog dialog = new ConsentDialog(WelcomeActivity.this);
						dialog.setListener(new ConsentDialog.ConsentListener() {
							@Override
							public void onAgree() {
								RequestConsentManager.getInstance().setConsent(true);
								RequestConsentManager.getInstance().forceConsent = false;
								dialog.dismiss();
							}
						}).show();
					} else if (!RequestConsentManager.getInstance().isConsentPending()) {
						Logger.info(TAG, "Consent unGranted at WelcomeActivity");
						finish();
						return;
					}

					// Screen size is stored statically; screenSize joins the height and width
					// digits, so 1920 by 1080 pixels gives "19201080".
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					AppDataManager.screenWidth = dm.widthPixels;
					AppDataManager.screenHeight = dm.heightPixels;
					AppDataManager.screenSize = String.valueOf(dm.heightPixels) + String.valueOf(dm.widthPixels);

					FileUtil.initDirectories();
					FfmpegHelper.removeLegacyFfmpeg();
					AppDefender.removeDefender();

					Logger.info(TAG, "WelcomActivity init!");
					// bindViews must come before initApp, because initApp sets the background of
					// bottomLayout.
					bindViews();
					initApp();
					Logger.info(TAG, "WelcomActivity init finished!");

					// Set only after initApp, so initJucore still sees false on the first start in
					// this process and builds the native instance; later instances skip that work.
					KexinApp.isStartupDone = true;
					Intent intent2 = getIntent();
					msgType = intent2.getStringExtra("msgType");
					kexinId = intent2.getStringExtra("kexinId");
					meta = intent2.getStringExtra("meta");

					popInvalidateKillDialog = isRunningLong();

					// Starts the core service with a startReason extra that the service can read.
					Intent kexinIntent = new Intent(WelcomeActivity.this, CMCoreService.class);
					kexinIntent.putExtra("startReason", "startOnBootCompleted");
					startService(kexinIntent);

					// The network receiver is given the context held by AppDataManager rather than
					// this activity's context.
					NetWorkManager.setContext(AppDataManager.peekInstance().getContext());
					NetWorkManager.registerNetworkReceiver();
				}
				Logger.info(TAG, "WelcomActivity onCreate finished!");

				new Thread() {
					@Override
					public void run() {
					}
				}.start();
				Debug.stopMethodTracing();
			}
		}
	}

	/**
	 * Handles the confirmed-email broadcast. errCode is -1 when the extra is missing, and only 0
	 * counts as success. On success it decrypts the stored account password with the protected
	 * password, passes it to encryptToBase64 together with the double MD5 digest of the super
	 * password, saves the result and opens the success screen. It relies on kexinData and
	 * clientInstance having been set by initApp.
	 */
	private BroadcastReceiver emailReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL".equals(intent.getAction())) {
				if (connectDialog != null && connectDialog.isShowing()) {
					connectDialog.dismiss();
				}
				int errCode = intent.getIntExtra("errCode", -1);
				if (errCode == 0) {
					// Falls back to the stored forgot-password value when the in-memory super
					// password is empty.
					if (StringUtil.isEmpty(AppDataManager.peekInstance().superPassword)) {
						AppDataManager.peekInstance().superPassword = SettingDao.getSetting("forgetnewSuperPassword", WelcomeActivity.this);
					}
					// Clears the resetting flag so that judgeToStartNextActivity stops sending the
					// user to the confirm-email screen.
					SettingDao.saveSetting(PreferenceKeys.reSettingSuperPasswordFlag, false, context);

					Intent intentSet = new Intent();
					intentSet.putExtra("from", "modifypwd");
					Base64AesCodec codec = new Base64AesCodec();
					String keyfoHuman = AccountStore.getProtectedPassword(WelcomeActivity.this);
					byte[] decryptText = codec.decryptFromBase64(kexinData.password, keyfoHuman);
					String encryptData = codec.encryptToBase64(
							clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.peekInstance().superPassword)),
							decryptText);
					AccountStore.saveEncryptedSuperPassword(WelcomeActivity.this, encryptData);
					intentSet.setClass(WelcomeActivity.this, SetSuperPasswordSuccessActivity.class);
					startActivity(intentSet);
					WelcomeActivity.this.finish();
				} else {
					// Any other error code sends the user back to the confirm-email screen.
					Intent intentSetPassword = new Intent(WelcomeActivity.this, ModifySuperPasswordConfirmEmailActivity.class);
					startActivity(intentSetPassword);

					WelcomeActivity.this.finish();
				}
			}
		}
	};

	/**
	 * Called on every onResume and paired with unregisterReceiver in onPause. API 33 and later
	 * need an explicit not-exported flag; older versions limit senders with a permission instead.
	 */
	private void registerEmailReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(emailReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(emailReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
	}

	private int getLaunchType() {
		Intent intent = getIntent();
		return intent != null ? intent.getIntExtra(MigrationState.message, -1) : -1;
	}

	/**
	 * Skipped in the cmn and vault apps. When a migration date is stored, a user exists and the
	 * newest backup is dated strictly after that date, the date is cleared first, so this runs
	 * only once, and then the backup is restored. It expects the backup name to contain a space
	 * after its date.
	 */
	private void checkDataMigration() {
		if (!AppPackageUtil.isCmnApp(this) && !AppPackageUtil.isVaultApp(this)) {
			String migrateDate = SettingDao.getSetting(PreferenceKeys.dataMigrateTimeKey, this);
			if (migrateDate != null && !"".equals(migrateDate)) {
				if (AccountStore.getUserCount(this) > 0) {
					latestBackupFile = FileUtil.getLatestBackupFile();
					if (latestBackupFile != null) {
						Logger.info(TAG, "cysano data is:" + migrateDate + ",latestFile data is:" + latestBackupFile);
						if (isLaterThan(latestBackupFile.substring(0, latestBackupFile.indexOf(" ")), migrateDate)) {
							SettingDao.saveSetting(PreferenceKeys.dataMigrateTimeKey, "", this);
							restoreDatabase();
						}
					}
				}
			} else {
				Logger.info(TAG, "The phone only install CysaNo,data not migrate,so CysaNo work normal!");
			}
		}
	}

	/**
	 * Returns true only when date falls strictly after reference. The same day, an earlier day or
	 * a parse failure all return false, and the exception is only printed. The formatter uses the
	 * default locale.
	 */
	private boolean isLaterThan(String date, String reference) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date parsedDate = format.parse(date);
			if (format.parse(reference).getTime() < parsedDate.getTime()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Closes the database helper so the backup can replace the files, waits one second on the
	 * calling thread, finishes, and starts a new WelcomeActivity. Two seconds later, through a
	 * Handler on the calling thread's looper, it reloads the shared data when present and starts
	 * the core service with the "startOnInitLock" reason.
	 */
	public void restoreDatabase() {
		DatabaseManager.helper.close();
		FileUtil.restoreBackup(this, latestBackupFile);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finish();
		Intent intent = new Intent();
		intent.setClass(this, WelcomeActivity.class);
		startActivity(intent);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (kexinData != null) {
					kexinData.setStateListener(null);
					kexinData.reload();
				}
				Intent serviceIntent = new Intent(WelcomeActivity.this, CMCoreService.class);
				Bundle bundle = new Bundle();
				bundle.putString("startReason", "startOnInitLock");
				serviceIntent.putExtras(bundle);
				startService(serviceIntent);
			}
		}, 2000);
	}

	/**
	 * Returns true when the stored running-time mark lies more than 240000 ms in the past. For a
	 * mark of 1,000,000 and a current time of 1,300,000 the difference is 300,000, so the result
	 * is true. A missing mark or one in the future gives false.
	 */
	private boolean isRunningLong() {
		boolean result = false;
		String timeMark = PreferenceKeys.getString2("cysano_app_normal_running_time_mark", this);
		if (!StringUtil.isEmpty(timeMark)) {
			long nowTime = new Date().getTime();
			long markTime = Long.parseLong(timeMark);
			if (markTime < nowTime) {
				long differValue = nowTime - markTime;
				// more than four minutes since the last running-time mark
				if (differValue > 240000) {
					Logger.info(TAG, "differValue=" + differValue + " nowTime = " + nowTime + " timeMark=" + timeMark);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Shows one of the fixed dialogs by id and does nothing for an unknown id. Ids 0 and 2 only
	 * inform, 1 offers a retry, 3 asks about restoring the backup, 4 and 5 end in exitApp, and the
	 * three large ids end in exitAppSimple.
	 */
	protected void showWelcomeDialog(int id) {

		switch (id) {
			case 0: {
				MessageDialog builder = new MessageDialog(this);
				builder.setTitle(R.string.net_error_title);
				builder.setMessage(R.string.net_error);
				builder.setSinglePositiveButton(R.string.ok, null);
				builder.show();
			}
				break;
			// The only dialog that retries: its OK button calls reconnect.
			case 1:
				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setTitle(R.string.net_error_title2);
				messageDialog.setMessage(R.string.net_error2);
				messageDialog.setSinglePositiveButton(R.string.ok, new OnClickListener() {
					@Override
					public void onClick(View view) {
						reconnect();
					}

				});
				messageDialog.show();
				break;
			case 2: {
				MessageDialog socketDialog = new MessageDialog(this);
				socketDialog.setTitle(R.string.net_error_title2);
				socketDialog.setMessage(R.string.net_error3);
				socketDialog.setPositiveButton(R.string.ok, null);
				socketDialog.setNegativeButton(R.string.report, null);
				socketDialog.show();

			}
				break;
			// Yes restores and relaunches the activity; No keeps the current empty database and
			// unblocks vault routing.
			case 3: {
				MessageDialog builder = new MessageDialog(this);
				builder.setTitle(R.string.info);
				builder.setMessage(R.string.dbrestore_backup_prompt);
				builder.setPositiveButton(R.string.yes, new OnClickListener() {
					@Override
					public void onClick(View view) {
						Logger.info(TAG, "user agree DB Restore " + latestBackupFile);
						restoreDatabase();
						return;
					}

				});
				builder.setNegativeButton(R.string.no, new OnClickListener() {
					@Override
					public void onClick(View view) {
						dbRestoreDone = false;
						Logger.info(TAG, "user refuse DB Restore " + latestBackupFile);
					}

				});
				builder.show();
			}
				break;
			// Only the positive button acts, by running the full exitApp teardown; the negative
			// button closes the dialog.
			case 4:
				MessageDialog migrateFinishedDialog = new MessageDialog(this);
				migrateFinishedDialog.setTitle(R.string.warning);

				migrateFinishedDialog.setMessage(R.string.cmn_data_migrate_content);
				migrateFinishedDialog.setNegativeButton(R.string.cmn_data_migrate_positive, new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
				migrateFinishedDialog.setPositiveButton(R.string.main_cancle, new OnClickListener() {

					@Override
					public void onClick(View v) {
						exitApp();
					}
				});
				migrateFinishedDialog.show();
				break;
			case 5:
				MessageDialog unCompletedDialog = new MessageDialog(this);
				unCompletedDialog.setTitle(R.string.warning);
				unCompletedDialog.setMessage(R.string.Key_6119_import_failed);
				unCompletedDialog.setSinglePositiveButton(R.string.main_sure, new OnClickListener() {
					@Override
					public void onClick(View view) {
						Logger.info(TAG, "DIALOG_MIGRATE_DATA_UNCOMPLETED user refuse DB Restore " + latestBackupFile);
						exitApp();
					}

				});
				unCompletedDialog.show();
				break;
			// These three dialogs cannot be cancelled, so the button is the only way out, and it
			// kills the process without disconnecting the client.
			case 65290:
				MessageDialog alreadyInstallCmnDialog = new MessageDialog(this);
				alreadyInstallCmnDialog.setTitle(R.string.warning);
				alreadyInstallCmnDialog.setMessage(R.string.Key_6149_already_install_cmn);
				alreadyInstallCmnDialog.setCancelable(false);
				alreadyInstallCmnDialog.setSinglePositiveButton(R.string.main_sure, new OnClickListener() {
					@Override
					public void onClick(View v) {
						exitAppSimple();
					}
				});
				alreadyInstallCmnDialog.show();
				break;
			case 65287:
				MessageDialog installTipsDialog = new MessageDialog(this);
				installTipsDialog.setTitle(R.string.Key_6146_thanks_install_cmn);
				installTipsDialog.setMessage(R.string.Key_6145_please_import_data_to_cmn);
				installTipsDialog.setCancelable(false);
				installTipsDialog.setSinglePositiveButton(R.string.main_sure, new OnClickListener() {
					@Override
					public void onClick(View v) {
						exitAppSimple();
					}
				});
				installTipsDialog.show();
				break;
			case 65292:
				MessageDialog deleteDialog = new MessageDialog(this);
				deleteDialog.setTitle(R.string.warning);
				deleteDialog.setMessage(R.string.Key_6150_3_app_delete_one);
				deleteDialog.setCancelable(false);
				deleteDialog.setSinglePositiveButton(R.string.main_sure, new OnClickListener() {
					@Override
					public void onClick(View v) {
						exitAppSimple();
					}
				});
				deleteDialog.show();
				break;
			case 65289:
				MessageDialog cleanUpDialog = new MessageDialog(this);
				cleanUpDialog.setTitle(R.string.warning);
				cleanUpDialog.setMessage(R.string.Key_6151_app_delete_clean_up);
				cleanUpDialog.setCancelable(false);
				cleanUpDialog.setSinglePositiveButton(R.string.main_sure, new OnClickListener() {
					@Override
					public void onClick(View v) {
						exitAppSimple();
					}
				});
				cleanUpDialog.show();
				break;
			default:
				break;
		}
	}

	/**
	 * Chooses the next screen. Vault builds wait while a restore is pending or show the guide on
	 * first run. With a stored user it opens sign-in, the RSS screen or the confirm-email screen.
	 * A cloud-recovery flag leads to cloud restore. Otherwise the user stays here to register
	 * while the background timer watches the process.
	 */
	private void judgeToStartNextActivity() {
		if (AppPackageUtil.isVaultApp(this)) {
			if (dbRestoreDone) {
				return;
			}
			if (firstTimeRun) {
				startActivity(new Intent(this, VaultFirstGuideActivity.class));
				finish();
				return;
			}
		}
		int iCount = AccountStore.getUserCount(this);
		Logger.debug(TAG, "judgeToStartNextActivity  iCount=" + iCount);
		if (iCount > 0) {
			if (kexinData == null) {
				kexinData = AppDataManager.peekInstance();
			}
			kexinData.inRegistering = false;
			// A pending push overrides the push fields read from the launching intent.
			if (AppDataManager.peekInstance().pendingPush != null) {
				msgType = AppDataManager.peekInstance().pendingPush.msgType;
				kexinId = AppDataManager.peekInstance().pendingPush.kexinId;
				meta = AppDataManager.peekInstance().pendingPush.meta;
			}
			if (msgType != null) {
				// Outside the cmn app, or for msgType "6" or "252", sign-in opens; otherwise the
				// RSS intent is used when RssLauncher provides one.
				if (!AppPackageUtil.isCmnApp(this) || msgType.equals("6") || msgType.equals("252")) {
					Intent intent = new Intent(WelcomeActivity.this, SignInActivity.class);
					intent.putExtra("popInvalidateKillCysanoDialog", popInvalidateKillDialog);
					startActivity(intent);
				} else {
					Intent intent = RssLauncher.getRssIntent(this);
					if (intent != null) {
						Logger.info("DataMigrate", "start RssNewsListActivity with msgType:" + msgType + ",and launcher desktop click");
					} else {
						intent = new Intent(WelcomeActivity.this, SignInActivity.class);
					}
					startActivity(intent);
				}
				finish();
			} else {
				// With no push, a password reset in progress wins over normal sign-in, unless the
				// isShowLogin setting is on.
				Intent intent = new Intent(WelcomeActivity.this, SignInActivity.class);
				intent.putExtra("popInvalidateKillCysanoDialog", popInvalidateKillDialog);
				boolean isMonitorShake = SettingDao.getBooleanSetting("isShowLogin", this);
				boolean isInResettingSuperPassword = SettingDao.getBooleanSetting(PreferenceKeys.reSettingSuperPasswordFlag, this);
				if (isInResettingSuperPassword && !isMonitorShake) {
					Intent passwordIntent = new Intent(this, ModifySuperPasswordConfirmEmailActivity.class);
					startActivity(passwordIntent);
					finish();
				} else {
					// In the cmn app, a launch from another app clears that marker and turns off
					// the stored login-gesture settings before sign-in opens. A normal launch
					// prefers the RSS screen, and its sign-in fallback lacks the
					// popInvalidateKillCysanoDialog extra.
					if (AppPackageUtil.isCmnApp(this)) {
						fromAnotherApp = PreferenceKeys.getString2("fromAnotherApp", this);
						if (fromAnotherApp != null && !"".equals(fromAnotherApp)) {
							PreferenceKeys.putString2("fromAnotherApp", null, this);
							SettingDao.saveSetting("isShowLogin", false, this);
							SettingDao.saveSetting("login_Pwd_corner", false, this);
							SettingDao.saveSetting("login_Pwd_tap", false, this);
							SettingDao.saveSetting("login_Pwd_hold", false, this);
							SettingDao.saveSetting("login_Pwd_pinch", false, this);
							Logger.info("DataMigrate", "start SignInActivity with msgType is null, " + "isInResettingSuperPassword:" + isInResettingSuperPassword
									+ ",isMonitorShake:" + isMonitorShake + ",and launcher by:" + fromAnotherApp);
						} else {
							intent = RssLauncher.getRssIntent(this);
							if (intent != null) {
								Logger.info("DataMigrate", "start RssNewsListActivity with msgType is null, "
										+ "isInResettingSuperPassword:" + isInResettingSuperPassword + ",isMonitorShake:" + isMonitorShake + ","
										+ "and launcher desktop click");
							} else {
								intent = new Intent(WelcomeActivity.this, SignInActivity.class);
							}
						}
					}
					startActivity(intent);
					finish();
				}
			}
		} else if (SettingDao.getBooleanSetting(PreferenceKeys.inRecoverCloudSuperAccountFlag, this)) {
			// When kexinData was still null it is only looked up here, and the cloud restore
			// screen opens on a later call. A saved password is needed for it to open.
			if (kexinData == null) {
				kexinData = AppDataManager.peekInstance();
			} else if (!StringUtil.isEmpty(kexinData.savedPassword)) {
				kexinData.inRegistering = true;
				StorageConstants.emptyTextB = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
				StorageConstants.emptyTextA = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, this);
				Intent intent = new Intent(this, CloudFirstRestoreOperationActivity.class);
				intent.putExtra("pwd", kexinData.savedPassword);
				startActivity(intent);
				finish();
			}
		} else {
			// No user and no recovery: mark registration in progress and start the timer that may
			// kill the process if the user leaves.
			if (kexinData == null) {
				kexinData = AppDataManager.peekInstance();
			}
			kexinData.inRegistering = true;
			AnalyticsReporter.sendEvent(this, "Register", "Register_Welcome_View", null, 0);

			startBackgroundTimer();
		}
	}

	/**
	 * Skipped when isOnlyOneSuite is true. The task is created only once, and scheduled only if
	 * initApp created backgroundTimer; it then runs killProcess right away and every 500 ms on the
	 * timer thread.
	 */
	private void startBackgroundTimer() {
		if (!AppPackageUtil.isOnlyOneSuite(this) && backgroundTimerTask == null) {
			backgroundTimerTask = new TimerTask() {
				@Override
				public void run() {
					killProcess();
				}
			};

			if (backgroundTimer != null) {
				backgroundTimer.schedule(backgroundTimerTask, 0, 500);
				Logger.info(TAG, "startBackgroundTimer to decide whether kill process");
			}
		}
	}

	/**
	 * Does nothing until Continue has been tapped. It clears showTerms so that a later Continue
	 * skips the connection step, and opens the vault or the standard password setup.
	 */
	private void goToSetupPassword() {
		if (continueClicked) {
			showTerms = false;
			Intent intent = new Intent();
			intent.putExtra("activity", TAG);
			if (AppPackageUtil.isVaultApp(this)) {
				intent.setClass(WelcomeActivity.this, VaultSetupPasswordActivity.class);
			} else {
				intent.setClass(WelcomeActivity.this, SetupPasswordActivity.class);
			}
			startActivity(intent);

			AnalyticsReporter.sendEvent(this, "Register", "Register_Into_Setup_Password_Activity", null, 0);
			AnalyticsReporter.sendEvent(this, "bind email", "welcome页面点击登录进入注册页面", null, 0);
		}
	}

	private void goToLoginAlert() {
		Intent intent = new Intent();
		intent.setClass(WelcomeActivity.this, FirstLoginAlertActivity.class);
		startActivity(intent);

		AnalyticsReporter.sendEvent(this, "bind email", "welcome页面点击登录", null, 0);
	}

	/**
	 * Only on supported devices: registers the receiver, checks SIM and network, routes, and then
	 * registers a client callback wired to the handler. The callback is registered even when
	 * routing has already finished the activity; onPause removes it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isSupportedDevice) {
			AppDataManager.peekInstance().inForeground = true;

			registerEmailReceiver();
			checkSimState();
			checkNetwork();
			judgeToStartNextActivity();
			jucore = Jucore.getInstance();
			if (AppPackageUtil.isVaultApp(this)) {
				MyVaultClientInstCallback callback = new MyVaultClientInstCallback(WelcomeActivity.this);
				callback.registHandler(handler);
				jucore.registInstCallback(callback);
			} else {
				MyClientInstCallback callback = new MyClientInstCallback(WelcomeActivity.this);
				callback.registHandler(handler);
				jucore.registInstCallback(callback);
			}
		}

	}

	/**
	 * Cancelling the task stops later killProcess runs; the dialog is dismissed so that a
	 * destroyed window does not keep it.
	 */
	@Override
	protected void onDestroy() {
		inRegister = false;

		if (backgroundTimerTask != null) {
			backgroundTimerTask.cancel();
		}
		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.dismiss();
		}

		super.onDestroy();
	}

	/**
	 * Undoes onResume's registrations; unregisterReceiver throws IllegalArgumentException when the
	 * receiver is not registered, and that is ignored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (isSupportedDevice) {
			fromAnotherApp = null;
			// jucore is assigned in onResume, so this assumes onResume ran on a supported device
			// first.
			jucore.unRegistInstCallback();
			if (emailReceiver != null) {
				try {
					unregisterReceiver(emailReceiver);
				} catch (IllegalArgumentException e) {
				}
			}
		}
	}

	/**
	 * Sets up the shared data singleton and the application fields, creates the background timer,
	 * initializes the native layer, and starts the heartbeat and message services. clientInstance
	 * is fetched after initJucore, so it is the instance created there.
	 */
	private void initApp() {
		kexinData = AppDataManager.getInstance(this);

		KexinApp app = (KexinApp) getApplication();
		app.globalState = kexinData;
		app.imageData = LocalKeyManager.salt1;
		kexinData.setStringTable(false);
		kexinData.uiReady = true;

		backgroundTimer = new Timer();
		jucore = Jucore.getInstance();
		initJucore();
		HeartbeatManager.start();
		MessageDispatcher.startMessageServices();
		// No screen takes the transfer progress yet, so it goes straight to the database.
		MessageDispatcher.attachHandler(null);

		clientInstance = jucore.getClientInstance();
		Logger.info("Welcome", "deviceLocale : " + getResources().getConfiguration().locale.getCountry());
		// Requires bindViews to have run, since bottomLayout is found there.
		bottomLayout.setBackgroundResource(R.drawable.welcome_bg);

		kexinData.appInitialized = true;
		FileUtil.initDirectories();

	}

	/**
	 * Only sets networkChecked to true; it never clears it when there is no connection.
	 */
	private void checkNetwork() {
		//检测网络连接
		boolean hasNetworkConnection = FileUtil.hasNetworkConnection(this, true);
		if (hasNetworkConnection) {
			if (kexinData == null) {
				kexinData = AppDataManager.peekInstance();
				Logger.info("checkNetWork", "kexinData==null");
			}
			kexinData.networkChecked = true;
		}
	}

	/**
	 * Only enables SIM selection when the SIM is ready and never turns it off.
	 */
	private void checkSimState() {
		int readyState = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimState();
		if (readyState == TelephonyManager.SIM_STATE_READY) {
			PhoneUtil.simSelectionEnabled = true;
		}
	}

	/**
	 * Finds the views, underlines the terms, privacy and login links and makes this activity their
	 * click listener. The cmn app then recolors the controls and hides the name and explanation.
	 * connectDialog is created last, so every path that binds views has it.
	 */
	private void bindViews() {
		bottomLayout = (RelativeLayout) findViewById(R.id.activation_bottom_relativelayout);
		termsTextView = (TextView) findViewById(R.id.activation_termsofservice_textview);
		termsTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		termsTextView.getPaint().setAntiAlias(true);
		termsTextView.setOnClickListener(this);
		andTextView = (TextView) findViewById(R.id.activation_and_textview);
		privacyTextView = (TextView) findViewById(R.id.activation_privacypolicy_textview);
		privacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		privacyTextView.getPaint().setAntiAlias(true);
		privacyTextView.setOnClickListener(this);
		andTextView = (TextView) findViewById(R.id.activation_bytapping_textview);
		byTappingTextView = (TextView) findViewById(R.id.activation_and_textview);
		firstTextView = (TextView) findViewById(R.id.tv_cmn_text_first);
		secondTextView = (TextView) findViewById(R.id.tv_cmn_text_second);
		signUpButton = (Button) findViewById(R.id.activation_signup_btn);
		llExplanation = (LinearLayout) findViewById(R.id.ll_activation_explation);

		welcomeNameTextView = (TextView) findViewById(R.id.tv_welcome_name);

		loginTextView = (TextView) findViewById(R.id.login_2_textview);
		loginTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		loginTextView.getPaint().setAntiAlias(true);
		loginTextView.setOnClickListener(this);

		if (AppPackageUtil.isCmnApp(this)) {
			welcomeNameTextView.setVisibility(View.INVISIBLE);
			signUpButton.setTextColor(getResources().getColor(R.color.contact_text_color_white));
			signUpButton.setBackgroundResource(R.drawable.welcome_cmn_btn);
			andTextView.setTextColor(getResources().getColor(R.color.contact_text_color_black));
			byTappingTextView.setTextColor(getResources().getColor(R.color.contact_text_color_black));
			termsTextView.setTextColor(getResources().getColor(R.color.contact_text_color_blue));
			termsTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			termsTextView.getPaint().setAntiAlias(true);
			privacyTextView.setTextColor(getResources().getColor(R.color.contact_text_color_blue));
			privacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			privacyTextView.getPaint().setAntiAlias(true);

			llExplanation.setVisibility(View.INVISIBLE);
			loginTextView.setTextColor(getResources().getColor(R.color.contact_text_color_blue));
			loginTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			loginTextView.getPaint().setAntiAlias(true);

		}

		// The main family and sentry apps hide both explanatory text lines.
		if (AppPackageUtil.isMainFamilyApp(this) || AppPackageUtil.isSentryApp(this)) {
			firstTextView.setVisibility(View.GONE);
			secondTextView.setVisibility(View.GONE);
		}
		connectDialog = new LoadingDialog(this);

	}

	/**
	 * Records analytics, enables the vault in vault builds and prepares registration before
	 * marking Continue as tapped. The first pass connects when the network is available and shows
	 * the network error otherwise; once showTerms is false it goes straight to password setup.
	 */
	private void onContinue() {
		AnalyticsReporter.trackOnce(WelcomeActivity.this, "continue_ga", "Activation", "welcome_continue", null);
		AnalyticsReporter.sendEvent(this, "Register", "Register_Continue", null, 0);

		if (AppPackageUtil.isVaultApp(this)) {
			FileUtil.setVaultEnabled(true);
		}
		FileUtil.prepareRegistration();

		continueClicked = true;
		if (showTerms) {
			if (FileUtil.isNetworkAvailable(this) == true) {
				AnalyticsReporter.sendEvent(this, "Register", "Register_Connect_Network", null, 0);
				connect();
			} else {
				AnalyticsReporter.sendEvent(this, "Register", "Register_Connect_Network_Poor_Alert", null, 0);
				FileUtil.showNetworkError(this);
			}
		} else {
			goToSetupPassword();
		}
	}

	/**
	 * The fast-double-click guard drops repeated taps. Sign-up and login share the chipset and
	 * display checks; on a display warning the action goes ahead after OK. Terms and privacy open
	 * WebViewActivity with type "0" or "1".
	 */
	@Override
	public void onClick(View v) {
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		Intent intent;

		switch (v.getId()) {
			case R.id.activation_signup_btn:

				inRegister = true;
				if (!isSupportedDevice) {
					AnalyticsReporter.sendEvent(this, "Register", "不支持的设备", null, 0);

					MessageDialog builder = new MessageDialog(this);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.check_device_chipset);
					builder.setSinglePositiveButton(R.string.ok, null);
					builder.show();
					break;
				}

				if (!FileUtil.isDisplayOk(this)) {
					MessageDialog builder = new MessageDialog(this);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.check_device_display);
					builder.setSinglePositiveButton(R.string.ok, new OnClickListener() {
						@Override
						public void onClick(View view) {
							onContinue();
						}
					});
					builder.show();
				} else {
					onContinue();
				}
				break;
			case R.id.login_2_textview:
				inRegister = true;
				if (!isSupportedDevice) {
					AnalyticsReporter.sendEvent(this, "bind email", "不支持的设备", null, 0);
					MessageDialog builder = new MessageDialog(this);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.check_device_chipset);
					builder.setSinglePositiveButton(R.string.ok, null);
					builder.show();
					break;
				}

				if (!FileUtil.isDisplayOk(this)) {
					MessageDialog builder = new MessageDialog(this);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.check_device_display);
					builder.setSinglePositiveButton(R.string.ok, new OnClickListener() {
						@Override
						public void onClick(View view) {
							goToLoginAlert();
						}
					});
					builder.show();
				} else {
					goToLoginAlert();
				}
				break;
			case R.id.activation_termsofservice_textview:
				intent = new Intent();
				intent.putExtra("type", "0");
				intent.setClass(WelcomeActivity.this, WebViewActivity.class);
				startActivity(intent);
				break;
			case R.id.activation_privacypolicy_textview:
				intent = new Intent();
				intent.putExtra("type", "1");
				intent.setClass(WelcomeActivity.this, WebViewActivity.class);
				startActivity(intent);
				break;
		}
	}

	/**
	 * Shows the loading dialog, disconnects unless connectState is 0, marks state 3 and pings with
	 * a 12000 ms limit. On success it marks state 1 and connects to the best server and port, and
	 * the result comes back through the handler. Errors -1 and -2 reset the state and count a
	 * failure; any other code leaves state 3 with the dialog showing.
	 */
	private void connect() {
		connectDialog.show();
		if (kexinData == null) {
			kexinData = AppDataManager.peekInstance();
		}
		Crashlytics.log(TAG + " connect()  Disconnect");
		if (kexinData.connectState != 0) {
			clientInstance.Disconnect();
		}
		kexinData.connectState = 3;

		PingRespond ping = clientInstance.Ping(12000);
		if (ping.errorCode == 0) {
			AnalyticsReporter.sendEvent(this, "Register", "Register_Connect_Ping_Success", null, 0);
			kexinData.connectState = 1;
			clientInstance.Connect(ping.bestServerPing, ping.nPort);
		} else if (ping.errorCode == -1 || ping.errorCode == -2) {// unreachable or Time out
			AnalyticsReporter.sendEvent(this, "Register", "Register_Connect_Ping_Error", String.valueOf(ping.errorCode), 0);
			AppDataManager.peekInstance().connectState = 0;
			handleConnectFailure();
		}
	}

	/**
	 * Same sequence as connect, with a 10000 ms ping, no analytics, and state 1 set after Connect
	 * is called.
	 */
	private void reconnect() {
		connectDialog.show();
		if (kexinData == null) {
			kexinData = AppDataManager.peekInstance();
		}
		Crashlytics.log(TAG + " reconnect()  Disconnect");
		if (kexinData.connectState != 0) {
			clientInstance.Disconnect();
		}
		kexinData.connectState = 3;
		PingRespond ping = clientInstance.Ping(10000);
		if (ping.errorCode == 0) {
			clientInstance.Connect(ping.bestServerPing, ping.nPort);
			AppDataManager.peekInstance().connectState = 1;
		} else if (ping.errorCode == -1 || ping.errorCode == -2) {// unreachable or Time out
			AppDataManager.peekInstance().connectState = 0;
			handleConnectFailure();
		}
	}

	/**
	 * Dismisses the loading dialog and counts the failure. The first two failures offer a retry
	 * with dialog 1. From the third one connectState becomes 4 and dialog 2 has no retry, so
	 * counts 1 and 2 show dialog 1 and count 3 shows dialog 2.
	 */
	private void handleConnectFailure() {
		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.dismiss();
		}
		AnalyticsReporter.sendEvent(this, "bind email", "注册网络连接失败", null, 0);
		connectFailCount++;
		if (connectFailCount > 2) {
			AppDataManager.peekInstance().connectState = 4;
			showWelcomeDialog(2);
		} else {
			showWelcomeDialog(1);
		}
	}

	/**
	 * Called from the timer thread every 500 ms. It returns while one of this app's activities is
	 * on top or while registration has not started. Otherwise it disconnects, clears shared data
	 * and the current user id, finishes all tracked activities, destroys the client instance and
	 * kills the process.
	 */
	private void killProcess() {
		if (AppStateUtil.isTopActivityInOwnPackage(this)) {
			return;
		}

		if (!inRegister) {
			return;
		}

		Logger.info(TAG, "welcome activity is in register and is in background,so kill it!");
		MessageDispatcher.resume();
		if (GenericService.notificationManager != null) {
			GenericService.notificationManager.cancelAll();
		}
		new NoOpHelper().noOp();
		Crashlytics.log(TAG + " killProcess() Disconnect");
		IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
		clientInstance.Disconnect();
		AppDataManager appData = AppDataManager.peekInstance();
		PrivateDocUtils.resetDocumentStates(appData.getCurrentUserId());

		appData.connectState = 0;
		appData.connected = false;
		appData.sessionActive = false;
		appData.reconnecting = false;
		appData.dataSynced = false;
		appData.contactsSynced = false;
		appData.clearAllData(false);
		PreferenceKeys.putInt2("currentUserId", 0, this);

		ActivityStack.getInstance().finishAll();
		ActivityHistory.getInstance().finishAll();

		clientInstance.DestroyClientInstance();
		android.os.Process.killProcess(android.os.Process.myPid());
		appData.appInitialized = false;
	}

	/**
	 * Ends the process without disconnecting the client or clearing any data.
	 */
	private void exitAppSimple() {
		ActivityStack.getInstance().finishAll();
		ActivityHistory.getInstance().finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Full teardown like killProcess without its checks. It returns early when AppDataManager
	 * already marks the app as exiting.
	 */
	private void exitApp() {
		kexinData = AppDataManager.peekInstance();
		clientInstance = Jucore.getInstance().getClientInstance();
		if (kexinData.isExiting)
			return;
		Logger.info(TAG, "exit app");
		MessageDispatcher.resume();
		if (GenericService.notificationManager != null) {
			GenericService.notificationManager.cancelAll();
		}

		new NoOpHelper().noOp();
		PrivateDocUtils.resetDocumentStates(kexinData.getCurrentUserId());
		Crashlytics.log(TAG + " exit() Disconnect");
		clientInstance.Disconnect();

		kexinData.connectState = 0;
		kexinData.connected = false;
		kexinData.sessionActive = false;
		kexinData.reconnecting = false;
		kexinData.dataSynced = false;
		kexinData.contactsSynced = false;
		kexinData.clearAllData(false);
		PreferenceKeys.putInt2("currentUserId", 0, this);

		ActivityStack.getInstance().finishAll();
		ActivityHistory.getInstance().finishAll();

		clientInstance.DestroyClientInstance();
		android.os.Process.killProcess(android.os.Process.myPid());
		kexinData.appInitialized = false;
	}

	/**
	 * Holds the activity through a SoftReference so that queued messages do not keep it alive, and
	 * drops every message once it is gone or finishing.
	 */
	static class WelcomeHandler extends Handler {
		private SoftReference<WelcomeActivity> activityRef;

		public WelcomeHandler(WelcomeActivity activity) {
			activityRef = new SoftReference<WelcomeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final WelcomeActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			switch (msg.what) {
				// Connect timeout is counted as a failure, which shows the retry or the final
				// dialog.
				case 19:
					AnalyticsReporter.sendEvent(activity, "Register", "Register_Connect_Timeout", null, 0);
					if (!activity.isFinishing()) {
						activity.handleConnectFailure();
					}
					break;
				// Reads the ClientConnectedIndication stored under "connect". Result 0 closes the
				// dialog and opens password setup; any other result is only reported, and the
				// loading dialog stays open.
				case 100000:
					ClientConnectedIndication connect = (ClientConnectedIndication) msg.getData()
							.getSerializable("connect");
					if (connect.result == 0) {
						AnalyticsReporter.sendEvent(activity, "Register", "Register_Connect_Success", null, 0);
						if (activity.connectDialog != null && activity.connectDialog.isShowing()) {
							activity.connectDialog.dismiss();
						}

						activity.goToSetupPassword();
					} else {
						AnalyticsReporter.sendEvent(activity, "Register", "Register_Connect_Fail", String.valueOf(connect.result), 0);
					}
					break;
				// Ping response: the dialog is always dismissed, and only -1, -2 and -99 count as
				// a failure.
				case 100002:
					int errCode = msg.getData().getInt("errorCode");
					Logger.warning(TAG, "HandlerConstans.WHAT_OnPingResponse: errCode=" + errCode);
					if (activity.connectDialog != null && activity.connectDialog.isShowing()) {
						activity.connectDialog.dismiss();
					}
					if (errCode == -1 || errCode == -2 || errCode == -99) {
						AnalyticsReporter.sendEvent(activity, "Register", "Register_Connect_Ping_Error", String.valueOf(errCode), 0);
						if (!activity.isFinishing()) {
							activity.handleConnectFailure();
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Built when the activity is constructed and handed to the client callback on every onResume.
	 */
	Handler handler = new WelcomeHandler(this);

	/**
	 * Returns true when the path is already a directory or mkdirs creates it; initJucore ignores
	 * the result.
	 */
	private boolean ensureDirectory(String dir) {
		boolean exists = false;
		if (!(new File(dir)).isDirectory()) {
			exists = (new File(dir)).mkdirs();
		} else
			exists = true;
		return exists;
	}

	/**
	 * Runs only before the first completed startup in the process. It installs the base callbacks,
	 * the system context and the message id cache, destroys any existing native client instance
	 * and creates a new one under the root directory. Its log file in logDir is named after the
	 * current date in US locale. A result of 1 is logged as an instance that already exists.
	 */
	private void initJucore() {
		KexinApp app = (KexinApp) getApplication();
		if (!KexinApp.isStartupDone) {
			Logger.info(TAG, "Start Init Jucore!");

			FileLogger.log("\n");
			FileLogger.close();
			jucore = Jucore.getInstance();
			if (AppPackageUtil.isVaultApp(this)) {
				jucore.setBaseInstCallback(new VaultClientInstCallback(this));
			} else {
				jucore.setBaseInstCallback(new ClientInstCallback());
			}

			jucore.setBaseSessionCallback(new SessionCallback());
			jucore.setBaseMessageCallback(new MessageCallback());
			jucore.setBaseUploaderCallback(new ContentObjectUploadCallback());
			jucore.setBaseDownloaderCallback(new ContentObjectDownloadCallback());
			jucore.setSystemContext(new SystemContext());
			jucore.setBaseWalkieTalkieCallback(new WalkieTalkieCallback());
			jucore.setBaseVirtualNumberCallback(new VirtualNumberCallback());

			jucore.getMessageInstance().SetMessageIDCache(new MessageIdCache());

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String curDate = sdf.format(new Date());
			ensureDirectory(StoragePaths.logDir);

			AppVersion version = FileUtil.getAppVersion(this);
			Crashlytics.log(TAG + " initJucore() destory client Instance");
			Jucore.getInstance().getClientInstance().DestroyClientInstance();
			int result = Jucore
					.getInstance()
					.getClientInstance()
					.CreateClientInstance(StoragePaths.rootDir, true,
							StoragePaths.logDir + curDate + ".log", version);
			Jucore.initDone = true;
			if (result == 1) {
				Logger.info(TAG, "native ClientInstance already exist!");
			}
		}
	}
}
