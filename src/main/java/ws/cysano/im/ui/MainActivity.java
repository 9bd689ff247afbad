/*
 * Hosts the app's main screen: a five-column bottom grid drives a ViewPager of tab fragments (0
 * chat, 1 call history, 2 friends, 3 safebox, 4 more), with a right slide menu revealed by
 * shifting the main layout left. onCreate builds views, then data, then the pager, and registers
 * broadcast receivers; onResume picks the tab to show from intent extras, unread counts and saved
 * preferences, then calls selectTab. Super-password checks run through dialogs that send a hashed
 * verification request; the verification result comes back as a broadcast handled only while
 * awaitingVerify is set. Several static flags on AppDataManager, PreferenceKeys and GuideKeys
 * carry state between this activity, its receivers and other screens.
 */
package ws.cysano.im.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.ref.SoftReference;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.CountryCodeDatabase;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.database3.SecretaryDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.ack.DeliverAckStore;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.billing2.PaymentMethodDialog;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.security.SuperPasswordSetup;
import ws.cysano.im.model.virtual_number.gift.GiftPhoneNumberManager;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.adapter.MainBottomAdapter;
import ws.cysano.im.ui.albums.bitmapfun.AsyncTaskBase;
import ws.cysano.im.ui.call.CallHistoryManagerFragment;
import ws.cysano.im.ui.chat.sms.ChatMessageMigrator;
import ws.cysano.im.ui.chat.nativechat.ChatFragment;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.guide_page_new.GuidePageAllActivity;
import ws.cysano.im.ui.hidemode.HideSetActivity;
import ws.cysano.im.ui.main.MainPagerAdapter;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewConfirmEmailActivity;
import ws.cysano.im.ui.my_account.helper.DialogShowState;
import ws.cysano.im.ui.newfriends.FriendFragment;
import ws.cysano.im.ui.newfriends.PendingResult;
import ws.cysano.im.ui.others.DownloadHelper;
import ws.cysano.im.ui.others.MigrateFourthStepActivity;
import ws.cysano.im.ui.others.MoreFragment;
import ws.cysano.im.ui.others.RemindCommentUtil;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.vault.SafeboxFragment;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.BaseFragment;
import ws.cysano.im.ui.view.BaseMainActivity;
import ws.cysano.im.ui.view.MainGridView;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.ContactSaver;
import ws.cysano.im.model.push.JPushManager;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class MainActivity extends BaseMainActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Static so other code can set it before this activity starts; onStart resets it to 0 together
	 * with pendingStartFlag.
	 */
	public static int startupFlag = 0;
	/**
	 * Static and shared by every instance: set by registerMainReceiver, then cleared by the first
	 * "action_query_email_finish" broadcast, so checkBindEmailAlert runs at most once per
	 * registration.
	 */
	private static boolean waitingEmailQuery = false;
	/**
	 * Filled from the verification broadcast and shown in the warning dialogs' messages.
	 */
	private int superPasswordLeftTimes;
	private int superPasswordLeftHours;
	private String accountName;
	private MessageDialog updateDialog;

	private LinearLayout mainLayout;
	private LinearLayout rightMenuLayout;
	private LayoutParams mainLayoutParams;
	private LayoutParams rightMenuLayoutParams;
	/**
	 * Read from the right menu's layout params in initViews; toggleSlideMenu uses its negative as
	 * the main layout's left margin to reveal the menu.
	 */
	private int rightMenuWidth;

	String email;

	private MainGridView gridView;
	private MainBottomAdapter gridAdapter;
	private Button migrateCheckButton;

	private int screenOffTimeout;

	private AppDataManager session;

	private ViewPager pager;

	private MainPagerAdapter pagerAdapter;

	private Jucore core;

	/**
	 * Index of the selected page, from 0 to 4; recordTab updates it before switchTab reads it
	 * through canEnterTab, and onResume rewrites it from several sources before calling selectTab.
	 */
	private int currentTab;

	private IClientInstance clientInstance;

	/**
	 * Loaded from settings in checkMainPasswordAlert and set true after a successful password
	 * rewrite; checkBindEmailAlert requires it for both of its prompts.
	 */
	private boolean superPasswordSet;

	/**
	 * Holds the text typed into the password dialog so the verify receiver can hash and store it
	 * once the server answers.
	 */
	private String superPassword;

	private LoadingDialog progressDialog;
	/**
	 * Set to 1 at the end of receiver setup in onCreate and cleared in onStart.
	 */
	private int pendingStartFlag = 0;

	String[] bottomTitles = null;

	/**
	 * Equal to the number of pages, so the ViewPager keeps all five fragments alive instead of
	 * recreating far pages.
	 */
	private int pageLimit = 5;

	/**
	 * True only between a password submission and the matching verify broadcast; the receiver
	 * clears it first, so a repeated broadcast is ignored.
	 */
	private boolean awaitingVerify = false;

	/**
	 * Runs the email-binding setup and email query off the UI thread; the SoftReference keeps the
	 * task from holding the activity strongly while it waits to run.
	 */
	public static class BackgroundLoadTask extends AsyncTaskBase<Void, Void, Void> {
		private SoftReference<MainActivity> activityRef;

		public BackgroundLoadTask(MainActivity activity) {
			activityRef = new SoftReference<MainActivity>(activity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The reference may already be cleared, and a finishing activity is skipped, so both
			// calls run only for a live activity.
			MainActivity activity = activityRef.get();
			if (null != activity && !activity.isFinishing()) {
				activity.verifyEmailBinding();
				activity.queryBindedEmail();
			}
			return null;
		}
	}

	/**
	 * Handles taps on the bottom grid; a tap while the slide menu is open only closes the menu and
	 * does not change the tab.
	 */
	class GridItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (menuOpen) {
				// Passing true also broadcasts the album slide-menu action before the menu closes.
				toggleSlideMenu(true);
			} else {
				// Guide flags are marked before selectTab, so the tab's fragment sees them as
				// shown when it becomes current.
				markGuideShown(position);
				selectTab(position);

				refreshCurrentFragment();

				// Each tab tap asks for coupons and starts a new background task; the
				// requestCouponsOnce name suggests the coupon request itself is limited inside
				// PaymentMethodDialog.
				new PaymentMethodDialog().requestCouponsOnce(clientInstance);
				new BackgroundLoadTask(MainActivity.this).execute(new Void[0]);
			}
		}
	}

	/**
	 * These values are compile-time constants because showMainDialog uses them as switch case
	 * labels; changing them to non-constant values would stop that switch from compiling.
	 */
	private final int loginDialogType = 7;
	private final int warningDialogType = 8;
	private final int warningDialogType2 = 9;
	private final int loginDialogType2 = 0;
	private final int noticeDialogType = 10;
	private final int guideDialogType = 2;
	private final int bindEmailDialogType = 11;

	/**
	 * Set when the account is deactivated; the next onResume consumes it and forces the friends
	 * tab (index 2).
	 */
	private boolean needsRefresh = false;

	/**
	 * Mirrors a counter persisted in settings; checkMainPasswordAlert increments it and shows the
	 * login dialog only while it is at most 3.
	 */
	private int mainPasswordAlertTimes = 0;
	/**
	 * Public so other code can check whether the slide menu is showing; toggleSlideMenu flips it
	 * and moves the layout to match.
	 */
	public boolean menuOpen = false;

	/**
	 * Registered in onResume and unregistered in onPause, so verification results and the notice
	 * action are handled only while the activity is in the foreground.
	 */
	private BroadcastReceiver superPasswordReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The verify branch needs both the action and awaitingVerify; without the flag, a
			// verify broadcast meant for another screen would open dialogs here.
			if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction()) && awaitingVerify) {
				Bundle bundle = new Bundle();
				awaitingVerify = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A missing errCode extra becomes -1 and falls to the default branch, which does
				// nothing after the progress dialog is closed.
				switch (intent.getIntExtra("errCode", -1)) {
				case 0:
					saveProtectedSuperPassword();
					break;
				case 80853:
					// With the default of -1, neither dialog opens; 3 or more shows the login
					// warning, while 1 or 2 shows the warning with a reset link.
					superPasswordLeftTimes = intent.getIntExtra("extra_left_time", -1);
					bundle.putInt("superpasswordTryLoginleftTimes", superPasswordLeftTimes);
					if (superPasswordLeftTimes >= 3) {
						showMainDialog(loginDialogType);
					} else if (superPasswordLeftTimes >= 1) {
						showMainDialog(warningDialogType);
					}
					// Both failure codes save the typed password with false as the first argument,
					// so a failed attempt is recorded the same way in either case.
					SecureStorageHelper.saveRecord(false, superPassword, "super", MainActivity.this, accountName);
					break;
				case 80866:
					// the server reports the lock time in seconds
					superPasswordLeftHours = (int) Math.ceil(intent.getIntExtra("extra_left_hour", -1) / 3600.0);
					bundle.putInt("leftSuperpasswordLoginHours", superPasswordLeftHours);
					showMainDialog(warningDialogType2);
					SecureStorageHelper.saveRecord(false, superPassword, "super", MainActivity.this, accountName);
					break;
				default:
					break;
				}
			} else if (intent.getAction().equals("action_notice_chinese_update")) {
				showMainDialog(noticeDialogType);
			}
		}
	};

	// used for handling msg from local server in background
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				// The message comes from handleGuideAction's delayed path, which puts the contact
				// id in obj; an empty id sends nothing.
				String contactId = (String) msg.obj;
				if (!StringUtil.isEmpty(contactId)) {
					sendOpenCallBroadcast(contactId);
				}
			}
		}
	};

	/**
	 * One receiver registered under several filters in onCreate and registerMainReceiver; a single
	 * unregisterReceiver in onDestroy removes all of those registrations.
	 */
	private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The secretary update and bottom count actions share the final else branch, which
			// only redraws the grid; every other action is handled by the chain below.
			if (!"action_update_secretary".equals(intent.getAction())
					&& !BroadcastActions.actionUpdateBottomCount.equals(intent.getAction())) {
				if (BroadcastActions.actionBeDeactivated.equals(intent.getAction())) {
					// Self-update builds skip the badge change and the forced tab switch on the
					// next resume.
					if (!AppPackageUtil.isSelfUpdateBuild(MainActivity.this)) {
						gridAdapter.hideUnreadBadge();
						needsRefresh = true;
					}
				} else if (BroadcastActions.actionUpdateFriendsData.equals(intent.getAction())) {
					// Only operate code 10000 is acted on, and then only when the extras mark a
					// deletion; the grid is redrawn so counts reflect the removed friend.
					switch (intent.getIntExtra("operate", 0)) {
					case 10000:
						Bundle extras = intent.getExtras();
						boolean isDelete = extras.getBoolean("isDelete");
						extras.getLong("kexinId");
						if (isDelete && !AppPackageUtil.isSelfUpdateBuild(MainActivity.this)) {
							gridAdapter.notifyDataSetChanged();
						}
						break;
					default:
						break;
					}
				} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.endsWith(intent.getAction())) {
					Logger.debug(TAG, "Receive DownloadManager complete");
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
					long savedId = PreferenceKeys.getLong2("download_apk_id", context);
					// The id of the download this app started is kept in preferences; completions
					// of other downloads are ignored.
					if (downloadId == savedId) {
						Logger.debug(TAG, " DownloadManager broadcase id = " + downloadId + ", in sp id2 = " + savedId);
						DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(savedId);
						Cursor cursor = downloadManager.query(query);
						// An empty cursor means the download record is gone, and nothing is shown.
						if (cursor.moveToFirst()) {
							int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
							String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							Logger.debug(TAG, " DownloadManager status is :" + status + ", local url :" + localUri);
							switch (status) {
							case DownloadManager.STATUS_SUCCESSFUL:
								showUpdateDialog(localUri.replace("file://", ""));
								break;
							default:
								break;
							}
						}
					}
				} else if (GuideKeys.broadcastSwitchTabHost.equals(intent.getAction())) {
					// Goes through selectTab, so the preference and broadcast side effects of a
					// grid tap apply here too.
					selectTab(2);
				} else if ("ws.cysano.im.model.constant.ACTION_MAIN_MOVE_SLIDE_MENU".equals(intent.getAction())) {
					toggleSlideMenu(false);
				} else if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE".equals(intent.getAction())) {
					int errCode = intent.getIntExtra("errCode", -1);
					switch (errCode) {
					case 0:
						// Only a rewrite started elsewhere (superPasswordPending) is completed
						// here, and clearing the flag first makes a repeated success broadcast a
						// no-op.
						if (AppDataManager.superPasswordPending) {
							AppDataManager.superPasswordPending = false;
							superPasswordSet = true;
							SettingDao.saveSetting(PreferenceKeys.hasSuperPasswordKey, true,
									AppDataManager.get().getContext());
							SuperPassword.setRewriteDone(true);
							SuperPassword.setSuperPasswordEnabled(true);
							// The upload happens after the local flags are saved, so the app
							// treats the password as enabled even before the upload call returns.
							SuperPassword.uploadMainPassword(AppDataManager.mainPassword, clientInstance);
						}
						break;
					default:
						Logger.debug(TAG, "errorCode = " + errCode);
						break;
					}
				} else if ("action_query_email_finish".equals(intent.getAction()) && waitingEmailQuery) {
					waitingEmailQuery = false;
					checkBindEmailAlert();
				}
			} else if (!AppPackageUtil.isSelfUpdateBuild(MainActivity.this)) {
				gridAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Registered twice in registerLockReceiver with different filters and unregistered once in
	 * onDestroy.
	 */
	private BroadcastReceiver lockScreenReceiver = new BaseActivity.LockScreenReceiver();

	/**
	 * Flips the slide menu between open and closed; the flag only controls whether the album
	 * slide-menu broadcast is sent first.
	 */
	private void toggleSlideMenu(boolean flag) {
		if (flag)
			BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.ACTION_ALBUM_MOVE_SLIDE_MENU", this);
		if (menuOpen) {
			menuOpen = false;
			mainLayoutParams.leftMargin = 0;
			mainLayout.setLayoutParams(mainLayoutParams);
		} else {
			menuOpen = true;
			// For example, a 240-pixel menu gives a left margin of -240, sliding the full-width
			// main layout off to the left so the menu comes into view.
			mainLayoutParams.leftMargin = -rightMenuWidth;
			mainLayout.setLayoutParams(mainLayoutParams);
		}
	}

	/**
	 * Copies the open action and contact id into the original intent, because onResume and
	 * handleGuideAction read getIntent() and would otherwise miss what the new intent carried.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String action = intent.getStringExtra(GuideKeys.extraOpenAction);
		if (!StringUtil.isEmpty(action)) {
			getIntent().putExtra(GuideKeys.extraOpenAction, action);
			// The contact id is copied only for the open-call action, the one case where
			// handleGuideAction reads it.
			if (GuideKeys.chatOpenCall.equals(action)) {
				String contactId = intent.getStringExtra(GuideKeys.extraContactId);
				if (!StringUtil.isEmpty(contactId)) {
					getIntent().putExtra(GuideKeys.extraContactId, contactId);
				}
			}
		}
	}

	/**
	 * Builds the screen in a fixed order: views first so gridView exists, then data, which sets
	 * session and bottomTitles, then the pager, which needs bottomTitles.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate pid:" + Process.myPid());

		KexinApp app = (KexinApp) getApplication();
		// If app startup has not finished, the activity closes before registering anything;
		// onDestroy has the same check and returns early for that case.
		if (!KexinApp.isStartupDone) {
			Logger.debug(TAG, "app not initialized, skip");
			finish();
			return;
		}
		// Kept in the shared activity stack until onDestroy removes it.
		ActivityStack.getInstance().add(this);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_test);

		// The first-run flag is cleared on the first launch and stays false afterwards.
		if (PreferenceKeys.getBooleanDefaultTrue("firstTimeRun", this)) {
			PreferenceKeys.putBoolean2("firstTimeRun", false, this);
		}

		core = Jucore.getInstance();

		initViews();
		initData();

		initPager();
		setCrashlyticsUser();

		registerLockReceiver();

		session.setMainGridView(gridView);

		if (session != null) {
			DeliverAckStore.setUserId(AppDataManager.get().getUserId());
		}
		// The user id must be set before pending acks are loaded so they are read for the current
		// user.
		DeliverAckStore.loadPending();

		// These flags allow the next onResume to pick a tab from unread chats or calls; onResume
		// clears both, so only the first resume after creation does this.
		AppDataManager.chatCheckPending = true;
		AppDataManager.callCheckPending = true;

		// Friends is the default tab until onResume chooses another.
		currentTab = 2;

		Intent ci = new Intent(MainActivity.this, CMCoreService.class);
		// The extra tells the service the start came from this screen.
		ci.putExtra("service_access", 1);// for jucore check
		this.startService(ci);

		IntentFilter filter = new IntentFilter(BroadcastActions.actionUpdateBottomCount);
		filter.addAction("action_update_secretary");
		filter.addAction("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE");

		// Download completions matter only to self-update builds, which install their own APK
		// updates.
		if (AppPackageUtil.isSelfUpdateBuild(this)) {
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		}
		registerReceiver(mainReceiver, filter);
		IntentFilter filter3 = new IntentFilter(BroadcastActions.actionBeDeactivated);
		registerReceiver(mainReceiver, filter3);
		IntentFilter filter4 = new IntentFilter(BroadcastActions.actionUpdateFriendsData);
		registerReceiver(mainReceiver, filter4);
		// Cleared again in onStart, so it marks only the period between creation and the first
		// start.
		pendingStartFlag = 1;

		IntentFilter filter5 = new IntentFilter(GuideKeys.broadcastSwitchTabHost);
		registerReceiver(mainReceiver, filter5);

		registerMainReceiver();

		ChatMessageMigrator.migrate();
		CountryCodeDatabase.getInstance();

		// Self-update builds skip the account data load, number refresh and cleanup check.
		if (!AppPackageUtil.isSelfUpdateBuild(this)) {
			session.loadUserData(null);
			// When a phone number refresh is flagged, balance and number list requests go to the
			// core and other screens get a refresh broadcast limited to this package.
			if (session.needsPhoneNumberRefresh) {
				getVirtualBalance();
				getPrivateNumbers(0L, 0);

				Intent i = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
				i.setPackage(AppDataManager.get().getContext().getPackageName());
				sendBroadcast(i);
			}

			checkDeletedAppCleanup();
		}
		// Counts launches that reach this point, for example a stored 4 becomes 5; the first
		// launch stores 1 if the stored default is 0.
		PreferenceKeys.putInt2(PreferenceKeys.masterPasswordGuideCountLauncherTimesKey,
				PreferenceKeys.getInt2(PreferenceKeys.masterPasswordGuideCountLauncherTimesKey, this) + 1, this);
	}

	/**
	 * Shows the cleanup warning on migration builds while a migration caller is stored; that
	 * dialog's OK button clears it, so the warning stops after it is acknowledged.
	 */
	private void checkDeletedAppCleanup() {
		if (AppPackageUtil.isMigrationBuild(this)) {
			String caller = PreferenceKeys.getString2(PreferenceKeys.dataMigrateCallerKey, this);

			if (caller != null && !"".equals(caller)) {
				showMainDialog(65284);
			}
		}
	}

	/**
	 * Stores the verified password as a double MD5 digest, AES-encrypted with the per-user local
	 * key and Base64-encoded, under the current account's group id.
	 */
	protected void saveProtectedSuperPassword() {
		Base64AesCodec encrypter = new Base64AesCodec();
		LocalKeyManager keyManager = new LocalKeyManager();
		byte[] lk = keyManager.getKeyBytes(AppDataManager.get().getUserId());
		// This runs after a successful verification, so superPassword still holds the text the
		// user typed.
		String doubleMd5Superpassword = clientInstance.MD5Digest(clientInstance.MD5Digest(superPassword));
		Logger.debug("doubleMd5Superpassword", "computed");
		String protectedPasswordHolder = encrypter.encryptToBase64(doubleMd5Superpassword, lk);
		AccountStore.saveEncryptedSuperPassword(AppDataManager.get().getCurrentAccount().groupId, this, protectedPasswordHolder);
		Logger.debug("protected", "has protected");
	}

	/**
	 * Asks the core for the balance without waiting; errors are logged, and any result must come
	 * back through the core's own callbacks.
	 */
	private void getVirtualBalance() {

		try {
			Jucore.getInstance().getVirtualNumberInst().GetMyBalance(0L, 0);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Same fire-and-forget pattern as getVirtualBalance; peer id 0 and domain 0 are passed from
	 * onCreate.
	 */
	private void getPrivateNumbers(long peerId, int domainId) {
		try {
			Jucore.getInstance().getVirtualNumberInst().GetPrivateNumberList(peerId, domainId);// 请求用户虚拟号码列表
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Finds the views and sizes the main layout; it must run before initData, which attaches the
	 * adapter to gridView.
	 */
	private void initViews() {
		migrateCheckButton = (Button) findViewById(R.id.data_migrate_check_button);
		migrateCheckButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result comes back as request code 65283 in onActivityResult, which hides
				// this button once the check is reported done.
				Intent nextIntent = new Intent(MainActivity.this, MigrateFourthStepActivity.class);
				startActivityForResult(nextIntent, 65283);
			}
		});

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		mainLayout = (LinearLayout) findViewById(R.id.main_linearlayout);
		mainLayoutParams = (LayoutParams) mainLayout.getLayoutParams();
		// The main layout keeps the full screen width, so a negative left margin slides it partly
		// off screen instead of shrinking it.
		mainLayoutParams.width = screenWidth;
		rightMenuLayout = (LinearLayout) findViewById(R.id.main_right_menu_linearlayout);
		rightMenuLayoutParams = (LayoutParams) rightMenuLayout.getLayoutParams();
		// Read once here; a later change to the menu's width would not update this value.
		rightMenuWidth = rightMenuLayoutParams.width;

		gridView = (MainGridView) findViewById(R.id.main_gridview);
		// Five columns, one for each page in the pager.
		gridView.setNumColumns(5);// 设置每行列数
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去除选中颜色
		gridView.setGravity(Gravity.CENTER);// 位置居中
		gridView.setVerticalSpacing(50);// 垂直间隔
		gridView.setHorizontalSpacing(0);// 水平间隔

		progressDialog = new LoadingDialog(this);
		updateDialog = new MessageDialog(this);

		AppDataManager.get().setMainGridView(gridView);
	}

	/**
	 * Needs bottomTitles from initData; the offscreen limit keeps all pages in memory, so
	 * fragments keep their state across tab switches.
	 */
	private void initPager() {
		pager = (ViewPager) findViewById(R.id.main_pagers);
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), bottomTitles);
		pager.setAdapter(pagerAdapter);
		pager.setOffscreenPageLimit(pageLimit);
	}

	/**
	 * Tags crash reports with the numeric user id when a session exists.
	 */
	private void setCrashlyticsUser() {
		if (session != null) {
			Crashlytics.setUserIdentifier(String.valueOf(session.getUserInfo().userId));
		}
	}

	/**
	 * Sets up the session, core, checks and the bottom grid; session must be assigned before
	 * checkMainPasswordAlert, which reads it.
	 */
	private void initData() {
		session = AppDataManager.getInstance(this);
		core = Jucore.getInstance();
		clientInstance = core.getClientInstance();
		// Runs before the password alert and grid setup; it only records whether a SIM is ready.
		checkSimState();
		FileUtil.initStorage(this);
		this.checkMainPasswordAlert();

		// The same titles array feeds both the grid and, later, the pager adapter, so their counts
		// match.
		bottomTitles = this.getResources().getStringArray(R.array.main_bottom_array);
		gridAdapter = new MainBottomAdapter(this, bottomTitles);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new GridItemClickListener());

		// Reads the system timeout into a field; 0 means the setting could not be read.
		screenOffTimeout = this.readScreenTimeout();
		Intent sIntent = new Intent("android.intent.action.SENSOR_START");
		sIntent.setPackage(AppDataManager.get().getContext().getPackageName());
		sendBroadcast(sIntent);

		ContactSaver.init(this);

		// The hide tip goes out as a secretary message, and a broadcast then refreshes the
		// secretary badge; the on-screen tip also needs reminders enabled.
		if (!AppPackageUtil.isSecretaryDisabled(this) && RemindCommentUtil.shouldShowHideTip()) {
			SecretaryNotifier.sendSecretaryMessage(this, 8);
			BroadcastActions.sendBroadcast("action_update_secretary", this);

			if (AppPackageUtil.isReminderEnabled(this)) {
				RemindCommentUtil.showHideTip(this);
			}
		}

		// check self update
		if (AppPackageUtil.isSelfUpdateBuild(this)) {
			checkSelfUpdate();
		}

		// A separate reminder path from the hide tip above; both can fire in the same onCreate.
		if (AppPackageUtil.isReminderEnabled(this) && RemindCommentUtil.shouldShowSecretaryTip(this)) {
			SecretaryNotifier.triggerOnlinePush(this);
			RemindCommentUtil.showOnlinePushTip(this);
		}

		// The warning appears only when the launcher passed "cysanoSystemKilled" and the build is
		// not a self-update build.
		boolean isSystemKilled = getIntent().getBooleanExtra("cysanoSystemKilled", false);
		if (!AppPackageUtil.isSelfUpdateBuild(this) && isSystemKilled) {
			showKilledWarning();
		}
	}

	/**
	 * Reads a stored name of the form "label_version_size", for example "app_2.1.0_1048576", and
	 * offers to install the APK when that version is newer and the file has at least that many
	 * bytes.
	 */
	private void checkSelfUpdate() {
		try {
			String name = PreferenceKeys.getString2("download_apk_name", this);
			if (!StringUtil.isEmpty(name)) {
				// A name with fewer than three parts throws ArrayIndexOutOfBoundsException, and
				// the catch below turns that into a log line.
				String[] v = name.split("_");
				String showName = v[0];
				String id = v[1];// version name
				String size = v[2];
				String localVer = JPushManager.getVersionName(AppDataManager.get().getContext());
				// A plain string comparison: "2.1.0" beats "2.0.9", but "10.0" is less than "9.0",
				// so versions are compared character by character.
				if (id.compareTo(localVer) > 0) {
					String dir = DownloadHelper.getDownloadDir();
					File dirFile = new File(dir);
					if (!dirFile.exists()) {
						dirFile.mkdirs();
					}
					String apkUrl = dir + name + ".apk";
					File file = new File(apkUrl);
					long currSize = file.length();
					// A partial download is smaller than the stored size and is not offered; a
					// missing file has length 0 and also fails the exists check.
					if (file.exists() && currSize >= Long.parseLong(size)) {
						showUpdateDialog(apkUrl);
					}
				}
			}
		} catch (Exception e) {
			// Any parse or file error only logs, so a bad stored name never blocks onCreate.
			Logger.debug(TAG, "mainAct getVaultSelfUpDateInfoLocal e: " + e.toString());
		}
	}

	/**
	 * Runs after the email query finishes; with the super password enabled it may prompt to bind
	 * an email, otherwise it sends a one-time secretary reminder.
	 */
	public void checkBindEmailAlert() {
		boolean needEmailAlert = SettingDao.getBooleanSetting(PreferenceKeys.settingSuperPasswordFlag, this);
		String emailBinded = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
		if (SuperPassword.isSuperPasswordEnabled()) {
			int regType = session.getRegisterType(session.getCurrentAccount(), this);
			email = SettingDao.getSetting(PreferenceKeys.linkEmailFlag, this);

			// Needs a pending email (linkEmailFlag) but no bound email, a set password and
			// register type 0; the dialog text uses the email field set above.
			if (needEmailAlert && superPasswordSet && regType == 0
					&& StringUtil.isEmpty(emailBinded) && !StringUtil.isEmpty(email)) {
				showMainDialog(bindEmailDialogType);
				AnalyticsReporter.sendEvent(this, "bind email", "继续绑定邮箱alert", null, 0L);
			} else if (!needEmailAlert && superPasswordSet && regType == 0
					&& StringUtil.isEmpty(emailBinded) && SuperPassword.shouldSendEmailAlert()) {
				// This path needs the setting flag off and the time check in shouldSendEmailAlert
				// to pass; the extra tells the guide page which reminder interval triggered it.
				Intent intent = new Intent(this, GuidePageLinkEmailActivity.class);
				intent.putExtra("3DaysOr7Days", true);
				startActivity(intent);
			}
		} else {
			// The unfinished-message flag is saved right after sending, so this reminder goes out
			// at most once.
			boolean needSendDecoyMessage = SettingDao.getBooleanSetting(
					PreferenceKeys.superPasswordUnfinishedMsgFlag, this);
			if (needEmailAlert && !needSendDecoyMessage) {
				// send a Decoy reminder msg to the user
				SecretaryNotifier.triggerMasterPasswordUncompleted(this);
				SettingDao.saveSetting(PreferenceKeys.superPasswordUnfinishedMsgFlag, true, this);
			}
		}
	}

	/**
	 * Shows a non-cancelable install prompt for a downloaded APK path; it does nothing for an
	 * empty path, a finishing activity or a dialog already showing.
	 */
	private void showUpdateDialog(final String url) {
		Logger.debug(TAG, " showupdate dialog url " + url);
		if (!StringUtil.isEmpty(url)) {
			// Reusing the single updateDialog with the isShowing check stops a second completion
			// broadcast from stacking another prompt.
			if (!this.isFinishing() && updateDialog != null && !updateDialog.isShowing()) {
				updateDialog.setTitle(R.string.main_system_tip);
				updateDialog.setCancelable(false);
				updateDialog.setCanceledOnTouchOutside(false);

				updateDialog.setMessage(getResources().getString(R.string.main_new_version_content));

				updateDialog.setSinglePositiveButton(R.string.main_new_version_ok, new OnClickListener() {

					@Override
					public void onClick(View v) {
						DownloadHelper.installApk(MainActivity.this, url);
					}
				});
				updateDialog.show();
			}
		}
	}

	/**
	 * Counts how many times the password login prompt was due and shows it for the first three; it
	 * also refreshes superPasswordSet, which other checks read.
	 */
	public void checkMainPasswordAlert() {
		int regType = session.getRegisterType(session.getCurrentAccount(), this);
		mainPasswordAlertTimes = SettingDao.getIntSetting("checkMainpasswordRequireProtectalertTimes",
				MainActivity.this);
		superPasswordSet = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, this);
		boolean flag = SettingDao.getBooleanSetting(PreferenceKeys.settingSuperPasswordFlag, this);
		// The prompt is due only when the setting flag is off, a super password exists, the
		// register type is 0 and no protected password is stored for this user.
		if (!flag && superPasswordSet && regType == 0
				&& StringUtil.isEmpty(AccountStore.getProtectedPassword(session.getUserId(), this))) {
			mainPasswordAlertTimes++;
			SettingDao.saveSetting("checkMainpasswordRequireProtectalertTimes", mainPasswordAlertTimes,
					MainActivity.this);
			// For example, stored counts 0, 1 and 2 become 1, 2 and 3 and show the dialog; a
			// stored 3 becomes 4 and shows nothing, although the counter keeps rising.
			if (mainPasswordAlertTimes <= 3) {
				showMainDialog(loginDialogType2);
			}
		}

	}

	/**
	 * Runs on the background task's thread; it requests the bound email only when none is stored
	 * locally and both conditions hold, so later calls skip the network once an email is saved.
	 */
	private void queryBindedEmail() {
		String emailBinded = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
		boolean linkEmail = SettingDao.getBooleanSetting(PreferenceKeys.settingSuperPasswordFlag, this);
		if (StringUtil.isEmpty(emailBinded) && SuperPassword.isSuperPasswordEnabled() && linkEmail) {
			Jucore.getInstance().getClientInstance().QueryBindedEmail(0L, 0);
		}
	}

	/**
	 * Runs on the background thread and completes a pending password setup with the stored main
	 * password; the server's answer returns as the rewrite broadcast handled in mainReceiver.
	 */
	private void verifyEmailBinding() {
		if (AppDataManager.superPasswordPending) {
			SuperPasswordSetup.setupSuperPassword(clientInstance, core,
					AppDataManager.mainPassword, this);
		}
	}

	/**
	 * Positions 2 and 4 have no guide flag.
	 */
	private void markGuideShown(int position) {
		if (0 == position) {
			GuideKeys.guideShownL = true;
		} else if (1 == position) {
			GuideKeys.guideShownM = true;
		} else if (3 == position) {
			GuideKeys.guideShownK = true;
		}
	}

	/**
	 * recordTab must run first because switchTab's canEnterTab reads the currentTab it sets.
	 */
	private void selectTab(int position) {
		recordTab(position);
		switchTab(position);
		broadcastTabSwitch(position);
	}

	/**
	 * The switch broadcast is sent for every tab except 1 (call history); only the safebox tab can
	 * add the cloud-restore alert.
	 */
	private void broadcastTabSwitch(int position) {
		if (position != 1) {
			Intent intent = new Intent();
			intent.setAction("ws.cysano.im.model.constant.ACTION_SWITCH_MAIN_TAB_HOST");
			intent.putExtra("tabHostId", position);
			intent.setPackage(AppDataManager.get().getContext().getPackageName());
			sendBroadcast(intent);
		}

		if (position == 3 && session.cloudRestoreAlert) {
			Intent intent = new Intent();
			intent.setAction("ws.cysano.im.model.constant.ACTION_CLOUD_RESTORE_ALERT_IN_SAFEBOX");
			intent.setPackage(AppDataManager.get().getContext().getPackageName());
			sendBroadcast(intent);
		}
	}

	/**
	 * When the safebox tab lacks enough free space, the pager and grid stay on the previous page
	 * even though currentTab already holds 3.
	 */
	private void switchTab(int position) {
		if (canEnterTab()) {
			pager.setCurrentItem(position, false);
			gridAdapter.setSelectedPosition(position);
			// Invalidating rather than only notifying makes the grid rebuild its views so the
			// selected highlight moves.
			gridAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Saves which tab was entered so onResume can restore the message or vault tab later; entering
	 * the vault is recorded only when there is enough free space.
	 */
	private void recordTab(int position) {
		if (0 == position) {
			PreferenceKeys.putBoolean2("enterMsgTab", true, this);
		} else {
			PreferenceKeys.putBoolean2("enterMsgTab", false, this);
		}
		if (3 == position) {
			if (FileUtil.hasEnoughSpace(this, true)) {
				PreferenceKeys.putBoolean2("enterValut", true, this);
			}
		} else {
			PreferenceKeys.putBoolean2("enterValut", false, this);
		}
		// Updated even when switchTab later refuses the change.
		currentTab = position;
	}

	/**
	 * Every tab other than 3 is always allowed; the vault also needs the free space check from
	 * FileUtil.
	 */
	private boolean canEnterTab() {
		return currentTab != 3 || FileUtil.hasEnoughSpace(this, true);
	}

	/**
	 * Skips cleanup when startup had not finished, matching onCreate's early return before any
	 * receiver was registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy:" + Process.myPid());

		KexinApp app = (KexinApp) getApplication();
		if (!KexinApp.isStartupDone) {
			Logger.debug(TAG, "app not initialized, skip //and restart WelcomeActivity");
			return;
		}
		ActivityStack.getInstance().remove(this);

		// If the first unregister throws, the catch also skips the second one.
		try {
			unregisterReceiver(mainReceiver);
			unregisterReceiver(lockScreenReceiver);
		} catch (IllegalArgumentException e) {
		}

		// Lets a migration build run its startup sequence again the next time.
		if (AppPackageUtil.isMigrationBuild(this)) {
			AppDataManager.get().startupComplete = false;
		}
	}

	/**
	 * Back-key presses send the user to the home screen instead of leaving the app stack; every
	 * other key event resets the screen-lock timer.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down half is handled here; the key-up and every other key reach the else
		// branch and send the reset broadcast.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			try {
				Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
				mHomeIntent.addCategory(Intent.CATEGORY_HOME);
				mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(mHomeIntent);

				// Cleared after launching home, so a home-key flag set elsewhere does not apply to
				// this navigation.
				AppDataManager.get().homeKeyPressed = false;
			} catch (Throwable e) {
			}
		} else {
			Intent intent = new Intent("android.intent.action.RESET_SCREEN_LOCK_TIMER");
			intent.setPackage(AppDataManager.get().getContext().getPackageName());
			sendBroadcast(intent);
		}

		// The event still goes to the default handling after the home screen is launched.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * A plain warning with one OK button; it is built fresh each time and is not guarded against a
	 * finishing activity.
	 */
	public void showKilledWarning() {
		MessageDialog alertDialog = new MessageDialog(MainActivity.this);
		alertDialog.setTitle(R.string.warning);
		alertDialog.setMessage(getResources().getString(R.string.system_killed_cysano_dialog_content));
		alertDialog.setSinglePositiveButton(R.string.ok, null);
		alertDialog.show();
	}

	/**
	 * Clears the bundle and does not call super, so no view or fragment state is saved and the
	 * activity starts fresh after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.clear();
	}

	/**
	 * Returns 0 when the setting is missing or unreadable, because the exception is swallowed.
	 */
	private int readScreenTimeout() {

		int timeout = 0;
		try {
			timeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Exception e) {
		}

		return timeout;
	}

	/**
	 * Only sets the static flag to true when the SIM is ready; it never sets it back to false
	 * here.
	 */
	private void checkSimState() {
		// 检测SIM卡状态
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			PhoneUtil.simSelectionEnabled = true;
		}
	}

	/**
	 * True when there are unread group chat or secretary messages, but only while chatCheckPending
	 * is still set from onCreate.
	 */
	private boolean hasPendingCalls() {
		return (ChatGroupMessageTableOperation.hasUnreadMessage() || SecretaryDao.countUnreadSecretary(this) > 0)
				&& AppDataManager.chatCheckPending;
	}

	/**
	 * Counts missed calls and private-number history for the current user; it is gated by
	 * callCheckPending the same way.
	 */
	private boolean hasUnreadCalls() {
		int userId = session.getUserId();

		return (CallLogDb.getUnreadMissedCount(this, userId) > 0
				|| PrivateHistoryTable.countUserHistory("" + userId) > 0) && AppDataManager.callCheckPending;
	}

	/**
	 * Chooses the tab to show from the intent and saved state, then selects it, clears the
	 * one-shot flags and runs the secretary reminders.
	 */
	@Override
	protected void onResume() {

		// Priority runs top to bottom: deactivation, then the vault extra, unread calls, unread
		// chats and the saved message or vault preference; if none applies, the previous tab
		// stays.
		Intent intent = getIntent();
		if (intent != null) {
			boolean enterValut = intent.getBooleanExtra("valut", false);
			intent.removeExtra("valut");
			// For example, after a deactivation broadcast the friends tab wins even if calls are
			// unread.
			if (needsRefresh) {
				needsRefresh = false;
				currentTab = 2;
			} else if (enterValut) {
				currentTab = 3;
			} else if (hasUnreadCalls()) {
				currentTab = 1;
			} else if (hasPendingCalls()) {
				currentTab = 0;
			} else if (PreferenceKeys.getBooleanDefaultFalse("enterMsgTab", this)) {
				currentTab = 0;
			} else if (PreferenceKeys.getBooleanDefaultFalse("enterValut", this)) {
				currentTab = 3;
			}
			// Both extras are removed so a later resume with the same intent does not repeat the
			// jump.
			boolean toFriends = intent.getBooleanExtra("toFriends", false);
			boolean toMyAccount = intent.getBooleanExtra("enterMyAccountActivity", false);
			intent.removeExtra("toFriends");
			intent.removeExtra("enterMyAccountActivity");
			if (toFriends) {
				if (toMyAccount) {
					currentTab = 4;
					// From here the local intent points to the new MyAccountActivity intent, so
					// the two helpers below read that intent's extras rather than the activity's.
					intent = new Intent(this, MyAccountActivity.class);
					this.startActivity(intent);
				} else {
					currentTab = 2;
				}
			}
			// A deactivated tab lock removes the grid's click listener, so the user stays on the
			// friends tab.
			if (session.tabLock.loadHasDeactivate(this)) {
				gridView.setOnItemClickListener(null);
				currentTab = 2;
			}

			// Switch-index and guide-action extras are applied last, so they override every choice
			// made above.
			applySwitchIndex(intent);
			handleGuideAction(intent);
			selectTab(currentTab);
		}

		// Reset after selectTab, so the vault preference only brings back a vault tab chosen by a
		// grid tap since the last resume.
		PreferenceKeys.putBoolean2("enterValut", false, this);
		// Clearing both flags makes unread counts affect tab choice only on the first resume after
		// onCreate.
		AppDataManager.chatCheckPending = false;
		AppDataManager.callCheckPending = false;
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
		// Runs before super.onResume, so a guide started here begins while this activity is
		// resuming.
		checkNewCustomerGuide(intent);
		super.onResume();

		SecretaryNotifier.recordFirstLoginTime(this);
		SecretaryNotifier.triggerDecoyReminder(this);
		SecretaryNotifier.triggerVibrateReminder();
		SecretaryNotifier.recordLoginTime(this);
		// With the premium features in use, the reminder alarm with id 104 is cancelled.
		if (PremiumFeatures.isPremiumInUse()) {
			SecretaryNotifier.cancelAlarm(this, 104);
		}
		// The hide settings page opens only when both preference flags are set; neither flag is
		// cleared here.
		boolean hideTestMode = PreferenceKeys.getBooleanDefaultFalse("hideTestMode", this);
		boolean isFromCall = PreferenceKeys.getBooleanDefaultFalse("callLaunched", this);
		if (hideTestMode && isFromCall) {
			Intent hideIntent = new Intent(this, HideSetActivity.class);
			hideIntent.putExtra("isSetted", true);
			startActivity(hideIntent);

		}
		// Paired with the unregister in onPause.
		registerSuperPasswordReceiver();
	}

	/**
	 * Opens the full guide once, for an intent marked as a new customer; the saved setting blocks
	 * it afterwards, and the result returns with request code 2.
	 */
	private void checkNewCustomerGuide(Intent intent) {
		if (intent.getBooleanExtra("newCustomer", false)
				&& !SettingDao.getBooleanSetting(GuideKeys.newCustomerShowAllActivity, this)) {
			intent.removeExtra("newCustomer");
			SettingDao.saveSetting(GuideKeys.newCustomerShowAllActivity, true, this);
			Intent guideAllIntent = new Intent(this, GuidePageAllActivity.class);
			startActivityForResult(guideAllIntent, 2);
		}
	}

	/**
	 * The index is stored in the intent by onActivityResult after the guide returns; -1 or a
	 * missing extra leaves the tab unchanged.
	 */
	private void applySwitchIndex(Intent intent) {
		int index = intent.getIntExtra("gp_switchActivityIndex", -1);
		if (index >= 0) {
			currentTab = index;
			intent.removeExtra("gp_switchActivityIndex");
		}
	}

	/**
	 * Broadcasts the contact id so the call screen can open it.
	 */
	private void sendOpenCallBroadcast(String s) {
		Bundle bundle = new Bundle();
		bundle.putString(GuideKeys.extraContactId, s);
		BroadcastActions.sendBroadcast(GuideKeys.broadcastOpenCall, this, bundle);
	}

	/**
	 * Maps a guide or notification action to a tab and removes the extras so a later resume does
	 * not repeat it.
	 */
	private void handleGuideAction(Intent intent) {
		String action = intent.getStringExtra(GuideKeys.extraOpenAction);
		intent.removeExtra(GuideKeys.extraOpenAction);

		if (GuideKeys.chatOpenCall.equals(action)) {
			currentTab = 1;

			String contactId = intent.getStringExtra(GuideKeys.extraContactId);
			intent.removeExtra(GuideKeys.extraContactId);
			// In the foreground the broadcast goes out now; otherwise the message handler sends it
			// after 200 ms.
			if (AppDataManager.inForeground) {
				sendOpenCallBroadcast(contactId);

			} else {
				if (messageHandler != null) {
					Message msg = messageHandler.obtainMessage();
					msg.obj = contactId;
					messageHandler.sendMessageDelayed(msg, 200L);
				}
			}
		} else if (GuideKeys.chatOpenSecretary.equals(action)) {
			currentTab = 0;
			BroadcastActions.sendBroadcast(GuideKeys.broadcastOpenSecretary, this);
		} else if (GuideKeys.chatOpenChat.equals(action)) {
			currentTab = 0;
		} else if (GuideKeys.historyOpenCall.equals(action)) {
			currentTab = 1;
		}
	}

	/**
	 * On Android 13 and later the receiver is marked not exported; older versions require the
	 * app's permission instead, so only holders of that permission can deliver these actions.
	 */
	private void registerSuperPasswordReceiver() {
		IntentFilter filter3 = new IntentFilter("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
		filter3.addAction("action_notice_chinese_update");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(superPasswordReceiver, filter3, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(superPasswordReceiver, filter3, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
	}

	/**
	 * Adds the slide-menu and email-query-finished actions to mainReceiver and arms
	 * waitingEmailQuery so the next query result triggers checkBindEmailAlert.
	 */
	private void registerMainReceiver() {
		IntentFilter filter4 = new IntentFilter("ws.cysano.im.model.constant.ACTION_MAIN_MOVE_SLIDE_MENU");
		filter4.addAction("action_query_email_finish");
		registerReceiver(mainReceiver, filter4);
		waitingEmailQuery = true;
	}

	/**
	 * Stops verify handling while paused, applies one pending transition animation and resets the
	 * soft input mode.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		try {
			unregisterReceiver(superPasswordReceiver);
		} catch (IllegalArgumentException e) {
		}

		// for pop-down and pop-up animations
		if (PendingResult.pendingRequestCode != 0 && PendingResult.pendingResultCode != 0) {
			// The two stored values are passed as enter and exit animations, then cleared so the
			// animation pair applies only once.
			super.overridePendingTransition(PendingResult.pendingRequestCode, PendingResult.pendingResultCode);
			PendingResult.clearPending();
		}
		// onStart sets ADJUST_PAN again, so the two callbacks switch the mode back and forth.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	}

	/**
	 * Closes an open slide menu so the screen comes back with the menu shut.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (menuOpen)
			toggleSlideMenu(true);
	}

	/**
	 * Clears the start flags, sets the input mode and shows the legal notice dialog on every start
	 * until its OK button clears the setting.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		GiftPhoneNumberManager.getInstance().onBackPressed();
		AnalyticsTracker.setPrefix("ppnBuy_from_other");

		if (startupFlag == 1 || pendingStartFlag == 1) {
			startupFlag = 0;
			pendingStartFlag = 0;
		}
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Read from settings on each start, so the notice and its secretary message repeat until
		// the dialog is accepted.
		boolean needNoticeLegal = SettingDao.getBooleanSetting(PreferenceKeys.needNoticeUpdateForChineseKey, this);
		if (needNoticeLegal) {
			showMainDialog(noticeDialogType);
			SecretaryNotifier.sendLegalNotice(this);
		}
	}

	/**
	 * Handles this activity's own request codes and passes all others to the fragment on the
	 * current page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (65283 == requestCode) {
			if (data != null) {
				boolean isMigrateChecked = data.getBooleanExtra("DATA_MIGRATE_CHECKED", false);
				if (isMigrateChecked) {
					migrateCheckButton.setVisibility(View.GONE);
				}
			}
		} else if (1 == requestCode) {
		} else if (2 == requestCode) {
			// The reset password screen is also started with code 2 from the password dialogs, so
			// its results pass through this branch too.
			if (RESULT_OK == resultCode) {
				int index = data.getIntExtra("switchActivityIndex", -1);
				if (index >= 0) {
					Intent startIntent = getIntent();
					startIntent.putExtra("gp_switchActivityIndex", index);
				}
			}
		} else {
			// Keeps the low 16 bits, for example 65539 (0x10003) becomes 3, so a fragment gets
			// back the request code it used.
			int requestMask = 0xFFFF;
			int appRequestCode = requestCode & requestMask;
			dispatchActivityResult(appRequestCode, resultCode, data);
		}
	}

	/**
	 * The casts follow the page order in MainPagerAdapter; a different order there would throw
	 * ClassCastException here.
	 */
	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		if (pager != null) {
			switch (pager.getCurrentItem()) {
			case 0:
				ChatFragment cf = (ChatFragment) getCurrentFragment();
				if (cf != null) {
					cf.onActivityResult(requestCode, resultCode, data);
				}
				break;
			case 1:
				CallHistoryManagerFragment chf = (CallHistoryManagerFragment) getCurrentFragment();
				if (chf != null) {
					chf.onActivityResult(requestCode, resultCode, data);
				}
				break;
			case 2:
				FriendFragment ff = (FriendFragment) getCurrentFragment();
				if (ff != null) {
					ff.onActivityResult(requestCode, resultCode, data);
				}
				break;
			case 3:
				SafeboxFragment sbf = (SafeboxFragment) getCurrentFragment();
				if (sbf != null) {
					sbf.onActivityResult(requestCode, resultCode, data);
				}
				break;
			case 4:
				MoreFragment mf = (MoreFragment) getCurrentFragment();
				if (mf != null) {
					mf.onActivityResult(requestCode, resultCode, data);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Tells the current fragment about every touch before normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		BaseFragment bf = getCurrentFragment();
		if (bf != null) {
			bf.onUserTouch(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Builds and shows the dialog for a code; a finishing activity gets nothing, and unknown codes
	 * are ignored.
	 */
	protected void showMainDialog(int code) {
		if (!this.isFinishing()) {
			switch (code) {
			// Asks for the super password; the message text switches to the rewrite strings when a
			// password has already been rewritten.
			case loginDialogType2:
				final MessageDialog dialog = new MessageDialog(this);
				if (SuperPassword.hasSuperPassword()) {
					dialog.setMessageSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
					dialog.setUnderlinedMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
				} else {
					dialog.setMessageSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
					dialog.setUnderlinedMessage(getString(R.string.Key_5216_forget_master_password));
				}
				final EditText edit = dialog.showPasswordEditText();

				// Tapping the underlined message opens the reset page, using request code 2.
				dialog.messageLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, ReSetSuperPasswordFirstActivity.class);
						intent.putExtra("from", "resetpwd");
						startActivityForResult(intent, 2);
					}
				});
				dialog.setCancelable(false);
				dialog.setPositiveButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(View v) {
						superPassword = edit.getText().toString();

						// An empty entry only marks the dialog hidden, and without network nothing
						// happens, so the dialog stays for another try.
						if (!StringUtil.isEmpty(superPassword)) {
							if (NetworkChecker.checkNetwork(MainActivity.this)) {
								// The flag is set before the request, so the receiver's check
								// passes even if the answer arrives quickly.
								awaitingVerify = true;
								progressDialog.show();
								verifyEmailAccount(superPassword);
								DialogShowState.forceDismissDialog(dialog);
							}
						} else {
							DialogShowState.markDialogHidden(dialog);
						}
					}
				});
				dialog.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogShowState.forceDismissDialog(dialog);
					}
				});

				dialog.show();
				break;
			// Warns about the remaining attempts; OK runs the login check again, which may reopen
			// the password dialog while its counter is at most 3.
			case loginDialogType:
				MessageDialog warningDialog1 = new MessageDialog(this);
				if (SuperPassword.hasSuperPassword()) {
					warningDialog1.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
					warningDialog1.setMessage(getString(R.string.rewrite_Key_5102_master_password_login_box_warning_1_content, ""
							+ superPasswordLeftTimes));
				} else {
					warningDialog1.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
					warningDialog1.setMessage(getString(R.string.Key_5102_master_password_login_box_warning_1_content, ""
							+ superPasswordLeftTimes));
				}
				warningDialog1.setSinglePositiveButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(View v) {
						checkMainPasswordAlert();
					}
				});
				warningDialog1.show();
				break;

			// Shown for 1 or 2 remaining attempts, with a reset link; cancel reruns the login
			// check just like the first warning.
			case warningDialogType:
				MessageDialog warningDialog2 = new MessageDialog(this);
				int titleId;
				if (SuperPassword.hasSuperPassword()) {
					warningDialog2.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
					warningDialog2.setMessage(getString(R.string.rewrite_Key_5103_master_password_login_box_warning_2_content, ""
							+ superPasswordLeftTimes));
					titleId = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;

				} else {
					warningDialog2.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
					warningDialog2.setMessage(getString(R.string.Key_5103_master_password_login_box_warning_2_content, ""
							+ superPasswordLeftTimes));
					titleId = R.string.Key_5104_master_password_login_box_warning_2_link;
				}
				warningDialog2.setPositiveButton(titleId, new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, ReSetSuperPasswordFirstActivity.class);
						intent.putExtra("from", "resetpwd");
						startActivityForResult(intent, 2);
					}
				});
				warningDialog2.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(View v) {
						checkMainPasswordAlert();
					}
				});
				warningDialog2.show();
				break;

			// Shown when entries are locked, with the remaining hours; only the button text
			// depends on hasSuperPassword.
			case warningDialogType2:
				MessageDialog warningDialog3 = new MessageDialog(this);
				warningDialog3.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
				warningDialog3.setMessage(getString(R.string.Key_5106_master_password_login_box_warning_3_content, ""
						+ superPasswordLeftHours));
				warningDialog3.setPositiveButton(SuperPassword.hasSuperPassword() ? R.string.rewrite_Key_5104_master_password_login_box_warning_2_link
						: R.string.Key_5104_master_password_login_box_warning_2_link, new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, ReSetSuperPasswordFirstActivity.class);
						intent.putExtra("from", "resetpwd");
						startActivityForResult(intent, 2);

					}
				});
				warningDialog3.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(View v) {
						checkMainPasswordAlert();
					}
				});
				warningDialog3.show();
				break;
			case noticeDialogType:
				// The notice shows only under Chinese; other languages get nothing and the setting
				// stays true, so onStart checks again on each start.
				if (FileUtil.isChineseLanguage(this)) {
					MessageDialog noticeDialog = new MessageDialog(MainActivity.this);
					noticeDialog.setTitle(R.string.timeout_title);
					noticeDialog.setMessage("尊敬的SafeTalk用户，由于SafeTalk的部分功能与中国（大陆）的法律法规有冲突，SafeTalk可能会因为网络受到限制而无法正常使用，您可以使用VPN代理解决网络问题，也可以下载并安装“密语——中国（大陆）专版“作为代替。详情请访问www.app-info.example ，对此为您带来的不便，我们深表歉意。");
					noticeDialog.setCancelable(false);
					noticeDialog.setCanceledOnTouchOutside(false);
					noticeDialog.setSinglePositiveButton(R.string.ok, new OnClickListener() {

						@Override
						public void onClick(View v) {
							SettingDao.saveSetting(PreferenceKeys.needNoticeUpdateForChineseKey, false, MainActivity.this);
						}
					});
					noticeDialog.show();
				}
				break;
			// Uses the email field that checkBindEmailAlert loaded just before calling this.
			case bindEmailDialogType:
				MessageDialog bindEmailDialog = new MessageDialog(this);
				bindEmailDialog.setTitle(R.string.Key_6914);
				bindEmailDialog.setMessage(getString(R.string.Key_6915, email));

				bindEmailDialog.setPositiveButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, NewConfirmEmailActivity.class);
						startActivity(intent);
						AnalyticsReporter.sendEvent(MainActivity.this, "bind email", "继续绑定邮箱－确定", null, 0L);
					}
				});

				bindEmailDialog.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(View v) {
						AnalyticsReporter.sendEvent(MainActivity.this, "bind email", "继续绑定邮箱－取消", null, 0L);
					}
				});

				bindEmailDialog.show();
				break;
			// OK stores an empty caller, which checkDeletedAppCleanup treats as none.
			case 65284:
				String message;
				MessageDialog cleanupDialog = new MessageDialog(MainActivity.this);
				cleanupDialog.setTitle(R.string.warning);
				message = getString(R.string.Key_6151_app_delete_clean_up);
				cleanupDialog.setMessage(message);

				cleanupDialog.setSinglePositiveButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(View v) {
						PreferenceKeys.putString2(PreferenceKeys.dataMigrateCallerKey, "", MainActivity.this);
					}
				});
				cleanupDialog.show();
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Sends the MD5 of the bound email and a triple MD5 of the password to the server, and keeps
	 * the double MD5 in the session.
	 */
	protected void verifyEmailAccount(String supapassword) {
		String email = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
		String emailMD5 = clientInstance.MD5Digest(email);
		String superPasswordMD5 = clientInstance.MD5Digest(clientInstance.MD5Digest(supapassword));
		// Each digest feeds the next, so the value sent is one more round than the one stored in
		// the session.
		String mainPasswordMD5 = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(supapassword)));
		session.superPasswordMd5 = superPasswordMD5;
		clientInstance.VeryfyEmailAccount(0L, 10, emailMD5, mainPasswordMD5, 0L);
	}

	/**
	 * Falls back to page 0 when the pager is not yet set; pagerAdapter must already exist, so this
	 * relies on initPager having run.
	 */
	public BaseFragment getCurrentFragment() {
		int index = 0;
		if (pager != null) {
			index = pager.getCurrentItem();
		}
		return pagerAdapter.getFragment(R.id.main_pagers, index);
	}

	/**
	 * Each return after a stop calls the current page fragment's pause hook.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		refreshCurrentFragment();
	}

	/**
	 * Despite the name, it only calls onPauseHook on the current fragment; grid taps and onRestart
	 * use it.
	 */
	private void refreshCurrentFragment() {
		BaseFragment bf = getCurrentFragment();
		if (bf != null) {
			bf.onPauseHook();
		}
	}

	/**
	 * Back presses that reach here first call the fragment's pause hook, and any exception from
	 * the default handling is swallowed.
	 */
	@Override
	public void onBackPressed() {
		BaseFragment bf = getCurrentFragment();
		if (bf != null) {
			bf.onPauseHook();
		}
		try {
			super.onBackPressed();
		} catch (Exception e) {
		}

	}

	/**
	 * Marks the base activity as resumed and registers the shared lock receiver for the prize
	 * action and, as not exported, for the sensor start and lock-timer reset actions.
	 */
	private void registerLockReceiver() {
		BaseActivity.resumed = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SENSOR_START");
		filter.addAction("android.intent.action.RESET_SCREEN_LOCK_TIMER");
		IntentFilter filter2 = new IntentFilter("action_friend_get_prize_msg");
		// This filter is registered without the export restriction used for the other filter
		// below.
		registerReceiver(lockScreenReceiver, filter2);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(lockScreenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(lockScreenReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
	}
}
