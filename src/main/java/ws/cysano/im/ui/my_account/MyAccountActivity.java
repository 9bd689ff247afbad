/*
 * Shows the signed-in account's profile, bound email, mobile number and master password state, and
 * runs account or decoy deletion behind a password check. onResume rebuilds all view state through
 * initData and registers a client-instance callback tied to ActivityHandler plus a broadcast
 * receiver; onPause removes both, so they are live only while the screen is in front. Passwords
 * are checked locally through CryptoIdentifier or remotely through the client instance, whose
 * reply arrives as a broadcast. Wrong entries are counted in a stored setting, locked for an hour
 * after the fifth, and logged as failed logins, possibly with a front-camera photo. Deletion posts
 * message 9 to the handler, which starts CMCoreService; handler message 8 ends the logout.
 */
package ws.cysano.im.ui.my_account;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.callsession.CallSessionHolder;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.ack.DeliverAckStore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.update.UpdateEntry;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.service.AccountCleaner;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.friends.ManageNumberActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;
import ws.cysano.im.ui.my_account.helper.DialogShowState;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.im.ui.superaccount.SetSuperAccountAlertActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.CameraCallbackHolder;
import ws.cysano.im.util.CameraHelper;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Handles every row and button click itself in onClick, switching on the view id; the fields below
 * hold view references plus state shared between the dialogs, the broadcast receiver and the
 * handler.
 */
public class MyAccountActivity extends BaseActivity implements OnClickListener {


	private final static String TAG = "MyAccountActivity";
	/**
	 * Compared with accountType: TYPE_ZERO gets the destroy-account wording and the
	 * DestroyAccountActivity path, while TYPE_ONE and TYPE_TWO get the delete-decoy wording and
	 * end in confirm dialog 3.
	 */
	private static int TYPE_ZERO = 0;
	private static int TYPE_ONE = 1;
	private static int TYPE_TWO = 2;
	private Bitmap profileBitmap;
	private ImageView profilePhoto;
	private TextView userNameText;
	private ImageView line1Image;
	private TextView emailText;
	private TextView emailTipText;
	private TextView superPasswordModifyTip;
	private TextView superPasswordTipText;
	private RelativeLayout superPasswordAlertLayout;
	private RelativeLayout emailAlertLayout;
	private RelativeLayout profileLayout;
	private RelativeLayout emailLayout;
	private Button logoutButton;
	private TextView logoutTipText;
	private Jucore jucore;
	private IClientInstance clientInstance;
	private RelativeLayout superPasswordLayout;
	private RelativeLayout mainPasswordLayout;
	private RelativeLayout modifySuperPasswordLayout;
	private RelativeLayout createSubPasswordLayout;
	private SecuritySettings settings;
	private AppDataManager accountManager;
	private LoadingDialog loadingDialog;
	private LoadingDialog progressDialog;
	/**
	 * Re-read on every initData from AppDataManager.getAccountType for the current account.
	 */
	private int accountType;
	private TextView kexinIdText;
	private TextView mobileText;
	private String emailAddress;
	/**
	 * Copied from the hasSuperPasswordKey setting; it picks dialog 1 (master password) or dialog 2
	 * (login password) when the delete button is pressed with no local data.
	 */
	private boolean superPasswordSet = false;

	private int albumCount;
	private ArrayList<AlbumData> albumList;

	RelativeLayout mobileLayout;
	private boolean deactivated = false;

	/**
	 * Together with logoutPending, combined by getMoveType into the moveType extra passed to
	 * CMCoreService; clearAccountData sets both to false.
	 */
	private boolean dataPending;
	private boolean logoutPending;
	private UserProfile userProfile;
	private final int warningLevel1Id = 7;
	private final int warningLevel2Id = 8;
	private final int warningLevel3Id = 9;
	private SurfaceView cameraPreview;
	private CameraCallbackHolder cameraParams;
	/**
	 * Set by the handler once the preview display and camera parameters succeed, and reset by the
	 * surface callback; recordWrongPassword takes an intruder photo only while it is true.
	 */
	private boolean cameraOpened = false;
	private boolean sdCardMounted;
	/**
	 * Last typed password, kept in a field so the broadcast reply, handler message 2 and
	 * handleWrongPassword can still log it after the dialog is gone.
	 */
	private String enteredPassword;
	/**
	 * Filled from broadcast extras just before dialogs 7, 8 and 9 format them into their messages.
	 */
	private int leftDays;
	private int leftHours;

	/**
	 * Set only by dialog 1 before a remote check; on errCode 0 the receiver uses it to choose
	 * deletion over opening the modify-password screen, and clears it.
	 */
	private boolean verifyingSuperPassword = false;
	private boolean emailUncompleted;
	/**
	 * The "from" intent extra; the back button compares it with
	 * SetSuperAccountAlertActivity.activityTag to decide whether to reopen MainActivity before
	 * finishing.
	 */
	private String fromSource;
	private ImageView emailUnbindImage;
    private CallSessionHolder locationStarter;

	/**
	 * Taken from the obj of handler message 2 and written into failed-login and success records.
	 */
	private String authorityValue;
	private String passwordType;

	/**
	 * Starts true and is only ever cleared by checkLocalData, so once any local data has been seen
	 * this instance keeps refusing deletion with dialog 10.
	 */
	private boolean noLocalData = true;
	private boolean emailPromptShown = false;

	/**
	 * Created with the activity so it exists before onResume registers it with the client-instance
	 * callback and before the camera callback posts to it.
	 */
	private Handler handler = new ActivityHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_account);

		// Sets the analytics prefix for number-purchase events started from this screen.
		AnalyticsTracker.setPrefix("ppnBuy_from_my_account");
		// Records that the account view was opened; written on every creation.
		SettingDao.saveSetting(PreferenceKeys.clickInAccountViewFlag, true, this);
		// Only finds views here; their contents are filled in onResume through initData, so the
		// screen shows account data only after it resumes.
		initWidget();
        // Must exist before saveLoginRecord and onDestroy use it.
        locationStarter = new CallSessionHolder();
		showGuide();
	}

	/**
	 * Looks up views once and makes this activity the click listener for the rows it handles; the
	 * storage check runs only here, so sdCardMounted is not re-read on resume.
	 */
	private void initWidget() {
		profileLayout = (RelativeLayout) findViewById(R.id.my_account_profile_relativelayout);
		userNameText = (TextView) findViewById(R.id.my_account_ueser_name_tv);
		kexinIdText = (TextView) findViewById(R.id.my_account_kexin_id_tv);
		profilePhoto = (ImageView) findViewById(R.id.my_profile_edit_add_photo_img);
		emailLayout = (RelativeLayout) findViewById(R.id.my_account_email_relativelayout);
		emailLayout.setOnClickListener(this);
		superPasswordLayout = (RelativeLayout) findViewById(R.id.my_account_super_password_relativelayout);
		superPasswordLayout.setOnClickListener(this);
		superPasswordAlertLayout = (RelativeLayout) findViewById(R.id.my_account_super_password_alert_rl);
		emailAlertLayout = (RelativeLayout) findViewById(R.id.my_account_email_alert_rl);
		superPasswordTipText = (TextView) findViewById(R.id.my_account_super_password_tip_tv);
		emailTipText = (TextView) findViewById(R.id.my_account_email_tip_tv);
		modifySuperPasswordLayout = (RelativeLayout) findViewById(R.id.my_account_modify_super_password_relativelayout);
		createSubPasswordLayout = (RelativeLayout) findViewById(R.id.my_account_create_subpassword_relativelayout);
		createSubPasswordLayout.setOnClickListener(this);
		modifySuperPasswordLayout.setOnClickListener(this);
		logoutButton = (Button) findViewById(R.id.setting_logout_button);
		logoutButton.setOnClickListener(this);
		mainPasswordLayout = (RelativeLayout) findViewById(R.id.my_account_main_password_rl);
		logoutTipText = (TextView) findViewById(R.id.my_account_logout_tip);
		superPasswordModifyTip = (TextView) findViewById(R.id.my_account_super_password_modify_tip);
		emailText = (TextView) findViewById(R.id.my_account_email);
		line1Image = (ImageView) findViewById(R.id.iv_line1);
		// get camera component
		cameraParams = new CameraCallbackHolder();
		cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
		// get sdcard state
		String state = Environment.getExternalStorageState();
		// sdCardMounted stays false unless external storage reports MEDIA_MOUNTED; both the camera
		// preview setup in onResume and the intruder photo need it.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			sdCardMounted = true;
		}

		mobileLayout = (RelativeLayout) findViewById(R.id.my_profile_edit_mobile_layout);
		mobileLayout.setOnClickListener(this);
		mobileText = (TextView) findViewById(R.id.my_profile_edit_link_text);
		emailUnbindImage = (ImageView) findViewById(R.id.my_account_login_email_unbind_iv);

	}

	private void showGuide() {
		// When GuideManager asks for it, starts SetSuperPasswordAlertActivity on top of this
		// screen with a close button enabled.
		if(GuideManager.shouldShowBuyNumberGuide(this)) {
			final Intent intent = new Intent(this, SetSuperPasswordAlertActivity.class);
			intent.putExtra("showCloseBtn", true);
			startActivity(intent);
		}
	}

	/**
	 * Reloads all account state and rebuilds row visibility and labels; it runs on every onResume,
	 * so changes made in child screens show on return. accountManager and userProfile are set
	 * first because loadProfilePhoto and checkLocalData read them.
	 */
	private void initData() {
		accountManager = AppDataManager.peekInstance();
		userProfile = accountManager.getUserProfile();
		accountType = accountManager.getAccountType(
				accountManager.getCurrentAccount(), this);
		settings = accountManager.getAppSettings();
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		// A new progress dialog is created on each resume and replaces the previous reference.
		progressDialog = new LoadingDialog(MyAccountActivity.this);
		deactivated = userProfile.loadHasDeactivate(this);

		fromSource = this.getIntent().getStringExtra("from");

		superPasswordSet = SettingDao.getBooleanSetting(
				PreferenceKeys.hasSuperPasswordKey, this);

		emailAddress = SettingDao.getSetting(PreferenceKeys.bindedEmailKey,
				this);

		loadProfilePhoto();

		if (!StringUtil.isEmpty(userProfile.mobile)) {
			mobileText.setText(userProfile.mobile);
		}

		if (0 != userProfile.kexinId) {
			kexinIdText.setText(getString(R.string.cysano_id,
					String.valueOf(userProfile.kexinId)));
		}

		userNameText.setText(userProfile.nickName);
		// Visibility comes from three sources: the stored hasSuperPasswordKey flag,
		// SuperPassword.hasSuperPassword and SuperPassword.isSuperPasswordEnabled. For example,
		// flag set, password present and enabled, with an email bound: the email row shows the
		// masked address and takes no clicks.
		if (!superPasswordSet) {
			// superPassword has not been set, show alert layout
			superPasswordModifyTip.setVisibility(View.GONE);
			emailLayout.setVisibility(View.GONE);
			superPasswordAlertLayout.setVisibility(View.VISIBLE);
			superPasswordModifyTip.setVisibility(View.GONE);
			superPasswordLayout.setVisibility(View.GONE);
			updateEmailVisibility();
		} else {
			if (SuperPassword.hasSuperPassword()) {
				if (SuperPassword.isSuperPasswordEnabled()) {// service enabled
					// show email layout, no superpassword layout
					emailLayout.setVisibility(View.VISIBLE);
					superPasswordLayout.setVisibility(View.GONE);
					// Removing the listener means onClick's email case is reached only while no
					// email is bound.
					if (!StringUtil.isEmpty(emailAddress)) {
						emailLayout.setOnClickListener(null);
						emailText.setText(maskEmail(emailAddress));
						emailUnbindImage.setVisibility(View.GONE);
					} else {
						findViewById(R.id.my_account_login_arrow_imageview).setVisibility(View.VISIBLE);
						emailText.setText(getResources().getString(R.string.Key_6542_not_set));
						emailUnbindImage.setVisibility(View.VISIBLE);
					}
					// Only account type 0 has the mobile row moved under the main password row.
					if (accountType == 0) {
						adjustMobileLayout();
					}
				} else {
					// contain email but inactivate
					superPasswordModifyTip.setVisibility(View.VISIBLE);
					emailLayout.setVisibility(View.VISIBLE);
					superPasswordAlertLayout.setVisibility(View.GONE);

					// show email
					emailText.setText(maskEmail(emailAddress));
					updateEmailVisibility();
				}
			} else {
				// The stored flag says set but SuperPassword reports none, so both the email and
				// master password rows are hidden.
				Logger.info(TAG, "eppp or");
				emailLayout.setVisibility(View.GONE);
				superPasswordLayout.setVisibility(View.GONE);
			}
		}

		// Any accountType other than the three constants keeps the button and tip text from the
		// layout.
		if (accountType == TYPE_ONE) {
			mainPasswordLayout.setVisibility(View.GONE);
			createSubPasswordLayout.setVisibility(View.GONE);
			logoutButton.setText(getString(R.string.Key_5121_delete_decoy));
			logoutTipText
					.setText(getString(R.string.Key_5122_delete_decoy_note));
		} else if (accountType == TYPE_ZERO) {
			logoutButton
					.setText(getString(R.string.Key_5119_destroy_account));
			logoutTipText
					.setText(getString(R.string.Key_5120_destroy_account_note));
		} else if (accountType == TYPE_TWO) {
			logoutButton.setText(getString(R.string.Key_5121_delete_decoy));
			logoutTipText
					.setText(getString(R.string.Key_5122_delete_decoy_note));

		}

		// Overrides the label chosen above; onClick then sends the button to reActivity instead of
		// a deletion dialog.
		if (deactivated)
			logoutButton.setText(R.string.friend_deactivated_activation);

		emailUncompleted = SettingDao.getBooleanSetting(
				PreferenceKeys.settingSuperPasswordFlag, this);
		emailPromptShown = SettingDao.getBooleanSetting(
				PreferenceKeys.superPasswordUnfinishedMsgFlag, this);
		// With setup unfinished, the alert row shows the unfinished text, and the secretary notice
		// is sent only once because superPasswordUnfinishedMsgFlag is saved straight after.
		if (emailUncompleted) {
			superPasswordAlertLayout.setVisibility(View.VISIBLE);
			superPasswordTipText
					.setText(getText(R.string.Key_5254_email_uncompleted));
			superPasswordModifyTip.setVisibility(View.GONE);
			if (!emailPromptShown) {
				SecretaryNotifier.triggerMasterPasswordUncompleted(this);
				SettingDao.saveSetting(
						PreferenceKeys.superPasswordUnfinishedMsgFlag,
						true,
						this);
			}
		} else {
			superPasswordTipText.setText(getString(R.string.Key_6542_not_set));
		}

		// Runs last because it needs accountManager assigned above.
		checkLocalData();
	}

	/**
	 * Places the mobile layout directly below the main password layout.
	 */
	private void adjustMobileLayout() {

		// Replaces the row's layout params outright, so any rules the row had from XML are dropped
		// and only BELOW the main password row with a height of space_46 remains.
		int mobileLayoutHeight = getResources().getDimensionPixelSize(
				R.dimen.space_46);
		RelativeLayout.LayoutParams mobileLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, mobileLayoutHeight);
		mobileLP.addRule(RelativeLayout.BELOW,
				R.id.my_account_main_password_rl);
		mobileLayout.setLayoutParams(mobileLP);

	}

	/**
	 * The email row and its divider line are shown together only when an email is bound, and
	 * hidden together otherwise.
	 */
	private void updateEmailVisibility() {
		if (!StringUtil.isEmpty(emailAddress)) {
			emailLayout.setVisibility(View.VISIBLE);
			line1Image.setVisibility(View.VISIBLE);
			emailText.setText(maskEmail(emailAddress));
		} else {
			emailLayout.setVisibility(View.GONE);
			line1Image.setVisibility(View.GONE);
		}
	}

	/**
	 * Called on each onResume and matched by unregisterReceiver in onPause. On Android 13 and
	 * later the receiver is registered not-exported by flag; before that a permission string
	 * limits who may send to it.
	 */
	private void initBroadCast() {
		// start listen service
		IntentFilter myFilter = new IntentFilter(
				"ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
		myFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
		myFilter.addAction(BroadcastActions.actionBeDeactivated);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, myFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, myFilter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
	}

	/**
	 * Counts data stored under the current user id: hidden contacts, albums of type "1" and "4",
	 * ".manifest" files under docDir plus the id, saved passwords and an active private number.
	 * Any non-zero result clears noLocalData; for example two type-1 albums and one type-4 album
	 * give albumCount 3.
	 */
	private void checkLocalData() {
		int userId = accountManager.getCurrentUserId();
		// get message list
		accountManager.getMessageList().size();
		// get friend list
		boolean haveContact = HiddenContactDao2.hasContactWithAuthority(this, userId);
		// get album list of types 1 and 4
		albumList = AlbumDataDao.queryAlbumsByAuthority("" + userId, "1", this);
		List<AlbumData> mVideoList = AlbumDataDao.queryAlbumsByAuthority("" + userId, "4", this);
		// Appends the type-4 results to the type-1 list, so albumList and albumCount cover both
		// kinds.
		albumList.addAll(mVideoList);
		albumCount = albumList.size();
		// get pin file list
		String existedPinfilesPath = StoragePaths.docDir + String.valueOf(userId);
		File file = new File(existedPinfilesPath);
		int pinCount = FileUtil.countFilesWithSuffix(file, ".manifest");
		// get password count
		int passwordCount = PasswordTableOperation.queryPasswordCount(
				String.valueOf(userId), this);
		// get phone number list
		boolean havePhoneNumber = PrivateNumberTableOperation
				.hasActivePhoneNumber(String.valueOf(userId));
		// if anything has been saved
		if (albumCount > 0 || pinCount > 0 || havePhoneNumber
				|| haveContact || passwordCount > 0)
			noLocalData = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initData must run first because it assigns jucore, which the registration below uses.
		initData();
		// Vault builds use the vault callback class; both branches register the same handler,
		// which receives the client messages.
		if (AppPackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback instCallBack = new MyVaultClientInstCallback(
					this);
			instCallBack.registHandler(handler);
			jucore.registInstCallback(instCallBack);
		} else {
			MyClientInstCallback instCallBack = new MyClientInstCallback(this);
			instCallBack.registHandler(handler);
			jucore.registInstCallback(instCallBack);
		}
		// Applied after initData so this hiding is not undone by the layout changes made there.
		if (AppPackageUtil.isSentryApp(this))
			mobileLayout.setVisibility(View.GONE);

		initBroadCast();
		// needsRefresh is cleared before launching, so the follow-up screen opens once per
		// request; ConfirmEmailActivity is chosen while email setup is unfinished, otherwise the
		// alert screen.
		if (AppDataManager.peekInstance().needsRefresh) {
			accountManager.needsRefresh = false;
			emailUncompleted = SettingDao.getBooleanSetting(
					PreferenceKeys.settingSuperPasswordFlag, this);
			if (emailUncompleted) {
				startActivityForResult(new Intent(this,
						ConfirmEmailActivity.class), 1);
			} else {
				startActivity(new Intent(this, SetSuperPasswordAlertActivity.class));
			}
		}
		// Without mounted storage or a front camera no preview surface callback is added,
		// cameraOpened stays false, and wrong passwords are logged without a photo.
		if(sdCardMounted && CameraHelper.hasFrontCamera()) {
			SurfaceHolder surfaceHolder = cameraPreview.getHolder();
			surfaceHolder.addCallback(new CameraSurfaceCallback());
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes what onResume registered; unregisterReceiver throws if the receiver was not
		// registered, so it relies on onResume having run first.
		jucore.unRegistInstCallback();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
        // Stops location tracking that saveLoginRecord may have started, before the activity is
        // torn down.
        locationStarter.stopLocating();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Drops a second tap that comes too soon after the first.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.my_account_back_btn:
			if (SetSuperAccountAlertActivity.activityTag.equals(fromSource)) {
				startActivity(new Intent(MyAccountActivity.this,
						MainActivity.class));
			}
			finish();
			break;
		case R.id.my_account_profile_relativelayout:
			Intent intent = new Intent();
			intent.setClass(this, MyProfileEditActivity.class);
			intent.putExtra("fromMyAccount", true);
			startActivity(intent);
			break;
		case R.id.my_account_email_relativelayout:
			// Acts only while the stored flag is set, the service is enabled and no email is
			// bound; a RESULT_OK from request 2 closes this screen in onActivityResult.
			if (superPasswordSet && SuperPassword.isSuperPasswordEnabled()) {
				// email available, but not bound yet
				if (StringUtil.isEmpty(emailAddress)) {
					// show linkemail page
					Intent intent2 = new Intent(this,
							GuidePageLinkEmailActivity.class);
					startActivityForResult(intent2, 2);
				}
			}
			break;
		case R.id.my_account_super_password_relativelayout:
			// Set and finished: dialog 5 checks the old master password. Unfinished:
			// ConfirmEmailActivity if the same account name started the setup, otherwise dialog 4.
			// Not set: dialog 6 when the message list has more than one entry and the account type
			// is non-zero, otherwise the alert screen.
			if (superPasswordSet && !emailUncompleted) {
				showMainPasswordDialog(5);
			} else if (emailUncompleted) {
				String whoestheInputer = SettingDao.getSetting(
						PreferenceKeys.passwordOnSettingSuperPasswordKey,
						this);
				if (accountManager.getCurrentAccount().name.equals(whoestheInputer)) {
					startActivityForResult(new Intent(this,
							ConfirmEmailActivity.class), 1);
				} else {
					showMainPasswordDialog(4);
				}
			} else {
				if (accountManager.getMessageList().size() > 1 && accountType != 0) {
					showMainPasswordDialog(6);
				} else {
					startActivityForResult(new Intent(this, SetSuperPasswordAlertActivity.class),
							1);
				}
			}
			break;
		case R.id.my_profile_edit_mobile_layout:
			if (StringUtil.isEmpty(userProfile.mobile)) {
				Intent intent1 = new Intent();
				intent1.putExtra("linkPhone", "linkPhone");
				intent1.setClass(this, SetupActivity.class);
				startActivity(intent1);
			} else {
				Intent showMobileIntent = new Intent();
				showMobileIntent.setClass(this, ManageNumberActivity.class);
				startActivity(showMobileIntent);
			}
			break;
		case R.id.my_account_modify_super_password_relativelayout:
			Intent sendIntent = new Intent();
			sendIntent.setClass(this, PasswordActivity.class);
			startActivity(sendIntent);
			break;
		case R.id.my_account_create_subpassword_relativelayout:
			Intent newPwdIntent = new Intent();
			newPwdIntent.setClass(this, NewPasswordActivity.class);
			startActivity(newPwdIntent);
			break;
		case R.id.setting_logout_button:
			// Deactivated accounts go to reactivation. Otherwise, with no local data, dialog 1
			// opens when a master password is set and dialog 2 when not, for every account type;
			// with local data, dialog 10 refuses the deletion.
			if (deactivated) {
				reActivity();
			} else {
				if (noLocalData) {
					if (accountType == TYPE_ZERO) {
						if (superPasswordSet) {
							showMainPasswordDialog(1);
						} else {
							showMainPasswordDialog(2);
						}
					} else {
						if (superPasswordSet) {
							showMainPasswordDialog(1);
						} else {
							showMainPasswordDialog(2);
						}
					}
				} else {
					showMainPasswordDialog(10);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the dialog of the given type.
	 */
	protected void showMainPasswordDialog(int enterMasterpassword) {
		// Nothing is shown once the activity is finishing, since a dialog on a finishing activity
		// has no usable window.
		if (!this.isFinishing()) {
			switch (enterMasterpassword) {
			case 0: {
				MessageDialog netErrorDialog = new MessageDialog(
						MyAccountActivity.this);
				netErrorDialog.setTitle(R.string.net_error_title);
				netErrorDialog.setMessage(R.string.net_error);
				netErrorDialog.setSinglePositiveButton(R.string.ok, null);
				netErrorDialog.show();
				break;
			}
			case 1: {
				final MessageDialog dialog = new MessageDialog(
						MyAccountActivity.this);
				// isSuperPasswordActive picks between the "rewrite_" string variants and the plain
				// ones; dialogs 5, 7, 8 and 9 make the same choice.
				if (SuperPassword.isSuperPasswordActive()) {
					dialog.setTitleSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
					dialog.setUnderlinedMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
				} else {
					dialog.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
					dialog.setUnderlinedMessage(getString(R.string.Key_5216_forget_master_password));
				}
				final EditText showPasswordEditText1 = dialog
						.showPasswordEditText();
				// Tapping the underlined forgot-password text opens the reset flow under request 2
				// and closes this dialog.
				dialog.messageLayout
						.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(MyAccountActivity.this,
										ReSetSuperPasswordFirstActivity.class);
								i.putExtra("from", "resetpwd");
								startActivityForResult(i, 2);

								dialog.dismiss();
							}
						});
				dialog.setCancelable(false);
				dialog.setPositiveButton(R.string.yes,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String s = showPasswordEditText1.getText()
										.toString();
								// Empty input keeps the dialog up through markDialogHidden. With
								// no network nothing is sent and the dialog stays. The flags are
								// set before verifyPassword so the reply broadcast knows the check
								// came from deletion.
								if (!StringUtil.isEmpty(s)) {
									if (NetworkChecker.checkNetwork(MyAccountActivity.this)) {
										passwordType = "super";
										enteredPassword = s;
										verifyingSuperPassword = true;
										progressDialog.show();
										verifyPassword(s);
										DialogShowState.forceDismissDialog(dialog);
									}
								} else {
									DialogShowState.markDialogHidden(dialog);
								}

							}
						});
				dialog.setNegativeButton(R.string.no,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DialogShowState.forceDismissDialog(dialog);
							}
						});
				dialog.show();
				break;
			}
			case 2: {
				final MessageDialog dialog11 = new MessageDialog(
						MyAccountActivity.this);
				dialog11.setTitle(R.string.Key_5173_login_password_box_title);
				final EditText showPasswordEditText = dialog11
						.showPasswordEditText();
				// Keeps the OK button enabled only while the trimmed text is non-empty; it starts
				// disabled.
				showPasswordEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s.toString().trim().length() > 0) {
							dialog11.setPositiveEnabled(true);
						} else {
							dialog11.setPositiveEnabled(false);
						}
					}
				});
				dialog11.setCancelable(false);
				dialog11.setPositiveEnabled(false);
				dialog11.setPositiveButton(R.string.yes,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String s = showPasswordEditText.getText()
										.toString();
								String passWord = s;
								// checkLocalPassword does not touch the stored failure counter. A
								// wrong entry is logged with type "local" and a warning is shown,
								// while this dialog stays open for another try.
								if (checkLocalPassword(passWord)) {
									dialog11.dismiss();
									if (accountType == TYPE_ZERO) {
										Intent intent = new Intent();
										intent.setClass(
												MyAccountActivity.this,
												DestroyAccountActivity.class);
										startActivity(intent);
									} else {
										showMainPasswordDialog(3);
									}
								} else {
									// wrong password operation
									MessageDialog dialog1 = new MessageDialog(
											MyAccountActivity.this);
									dialog1.setTitle(R.string.info);
									dialog1.setMessage(getString(R.string.Key_5174_login_password_box_warning));
									enteredPassword = s;
									passwordType = "local";
									recordWrongPassword(s, passwordType);
									dialog1.setSinglePositiveButton(
											R.string.more_activity_rate_ok, null);
									dialog1.show();
								}
							}
						});
				dialog11.setNegativeButton(R.string.no,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog11.dismiss();
							}
						});
				dialog11.show();
				break;
			}
			case 3: {
				final MessageDialog dialog = new MessageDialog(
						MyAccountActivity.this);
				dialog.setTitle(R.string.Key_5177_delete_decoy_confirm_title);
				dialog.setMessage(R.string.Key_5178_delete_decoy_confirm_warning);
				dialog.setSinglePositiveButton(R.string.pwd_confirm,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Starts the cleanup chain: message 9 on the handler, then
								// CMCoreService.
								clearAccountData();
								dialog.dismiss();
							}
						});
				dialog.show();
				break;
			}
			case 4: {
				final MessageDialog alertWillDeleteEmailDialog = new MessageDialog(
						this);
				alertWillDeleteEmailDialog.setTitle(R.string.Key_5166_tips);
				alertWillDeleteEmailDialog
						.setMessage(R.string.Key_5255_different_password);
				alertWillDeleteEmailDialog.setPositiveButton(R.string.ok,
						new OnClickListener() {
							Intent intent = null;

							@Override
							public void onClick(View v) {
								// Saves the current account name as the one who entered the
								// password, so the next tap on the master password row matches it
								// and goes straight to ConfirmEmailActivity.
								SettingDao.saveSetting(
										PreferenceKeys.passwordOnSettingSuperPasswordKey,
										accountManager.getCurrentAccount().name,
										MyAccountActivity.this);

								intent = new Intent(MyAccountActivity.this,
										ConfirmEmailActivity.class);
								startActivityForResult(intent, 1);
							}
						});
				alertWillDeleteEmailDialog.show();
				break;
			}
			case 5: {
				final MessageDialog modifyPsswdDialog = new MessageDialog(
						MyAccountActivity.this);
				final EditText showPasswordEditText = modifyPsswdDialog
						.showPasswordEditText();
				if (SuperPassword.isSuperPasswordActive()) {
					modifyPsswdDialog
							.setTitleSpanned(Html
									.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
					modifyPsswdDialog
							.setUnderlinedMessage(getString(R.string.rewrite_Key_5216_forget_master_password));

					showPasswordEditText
							.setHint(getResources()
									.getString(
											R.string.rewrite_Key_6103_old_master_password));
				} else {
					modifyPsswdDialog
							.setTitleSpanned(Html
									.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
					modifyPsswdDialog
							.setUnderlinedMessage(getString(R.string.Key_5216_forget_master_password));

					showPasswordEditText
							.setHint(getResources().getString(
									R.string.Key_6103_old_master_password));
				}

				showPasswordEditText.setHintTextColor(getResources()
						.getColor(R.color.contact_text_color_light_gray));
				showPasswordEditText.setTextSize(15.0F);
				modifyPsswdDialog.messageLayout
						.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(MyAccountActivity.this,
										ReSetSuperPasswordFirstActivity.class);
								i.putExtra("from", "resetpwd");

								startActivityForResult(i, 2);

								modifyPsswdDialog.dismiss();

							}
						});
				modifyPsswdDialog.setCancelable(false);
				modifyPsswdDialog.setPositiveButton(R.string.ok,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Empty input opens an info dialog whose OK reopens dialog 5. This
								// path leaves verifyingSuperPassword as it is, so while it is
								// false a success reply opens SetSuperPasswordActivity with
								// "modifypwd".
								String passWord = showPasswordEditText
										.getText().toString();
								enteredPassword = passWord;
								if (StringUtil.isEmpty(enteredPassword)) {
									MessageDialog md = new MessageDialog(
											MyAccountActivity.this);
									md.setTitleText(getString(R.string.info));
									if (SuperPassword.isSuperPasswordActive()) {
										md.setMessage(getString(R.string.rewrite_Key_6116_old_master_password_empty));
									} else {
										md.setMessage(getString(R.string.Key_6116_old_master_password_empty));
									}
									md.setSinglePositiveButton(
											R.string.ok,
											new android.view.View.OnClickListener() {
												@Override
												public void onClick(View v) {
													showMainPasswordDialog(5);
												}
											});
									md.show();
								} else {
									if (NetworkChecker.checkNetwork(MyAccountActivity.this)) {
										progressDialog.show();
										verifyPassword(passWord);
										modifyPsswdDialog.dismiss();
									}
								}
							}
						});

				modifyPsswdDialog.setNegativeButton(R.string.cancel,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								modifyPsswdDialog.dismiss();
							}
						});
				modifyPsswdDialog.setCancelable(false);
				modifyPsswdDialog.show();
				break;
			}
			case 6: {
				MessageDialog moreThanOneIntentDialog = new MessageDialog(
						MyAccountActivity.this);
				moreThanOneIntentDialog.setTitle(R.string.attention);
				moreThanOneIntentDialog
						.setMessage(R.string.Key_5265_choose_password);
				moreThanOneIntentDialog.setNegativeButton(R.string.cancel, null);
				moreThanOneIntentDialog.setPositiveButton(
						R.string.setup_continue, new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										MyAccountActivity.this,
										SetSuperPasswordAlertActivity.class);
								startActivityForResult(intent, 1);
							}

						});
				moreThanOneIntentDialog.show();
				break;
			}
			// Uses leftDays, which the receiver sets before calling this case; OK only closes the
			// dialog.
			case 7: {
				final MessageDialog dialog1 = new MessageDialog(
						MyAccountActivity.this);
				if (SuperPassword.isSuperPasswordActive()) {
					dialog1.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
					dialog1.setMessage(this
							.getString(
									R.string.rewrite_Key_5102_master_password_login_box_warning_1_content,
									leftDays + ""));
				} else {
					dialog1.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
					dialog1.setMessage(this
							.getString(
									R.string.Key_5102_master_password_login_box_warning_1_content,
									leftDays + ""));
				}
				dialog1.setSinglePositiveButton(R.string.ok, null);
				dialog1.show();
				break;
			}
			// Like case 7, but its positive button opens the reset flow under request 2.
			case 8: {
				final MessageDialog dialog2 = new MessageDialog(
						MyAccountActivity.this);
				int rId;
				if (SuperPassword.isSuperPasswordActive()) {
					dialog2.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
					dialog2.setMessage(this
							.getString(
									R.string.rewrite_Key_5103_master_password_login_box_warning_2_content,
									leftDays + ""));
					rId = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
				} else {
					dialog2.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
					dialog2.setMessage(this
							.getString(
									R.string.Key_5103_master_password_login_box_warning_2_content,
									leftDays + ""));
					rId = R.string.Key_5104_master_password_login_box_warning_2_link;
				}

				dialog2.setPositiveButton(rId,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(MyAccountActivity.this,
										ReSetSuperPasswordFirstActivity.class);
								i.putExtra("from", "resetpwd");
								startActivityForResult(i, 2);
							}
						});

				dialog2.setNegativeButton(R.string.cancel, null);
				dialog2.show();
				break;
			}
			// Reports leftHours instead of days; its positive button also opens the reset flow.
			case 9: {
				final MessageDialog dialog3 = new MessageDialog(
						MyAccountActivity.this);
				dialog3.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
				dialog3.setMessage(this
						.getString(
								R.string.Key_5106_master_password_login_box_warning_3_content,
								leftHours + ""));
				int rId1;
				if (SuperPassword.isSuperPasswordActive()) {
					rId1 = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
				} else {
					rId1 = R.string.Key_5104_master_password_login_box_warning_2_link;
				}
				dialog3.setPositiveButton(rId1,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(MyAccountActivity.this,
										ReSetSuperPasswordFirstActivity.class);
								i.putExtra("from", "resetpwd");
								startActivityForResult(i, 2);
							}
						});

				dialog3.setNegativeButton(R.string.cancel, null);
				dialog3.show();
				break;
			}
			case 10: { // local data remains, account can't be deleted
				MessageDialog moreThanOneIntentDialog1 = new MessageDialog(
						MyAccountActivity.this);
				moreThanOneIntentDialog1.setTitle(R.string.Key_6094_deactivate_last_1);
				moreThanOneIntentDialog1.setMessage(R.string.Key_6095_deactivate_last_2);
				moreThanOneIntentDialog1.setSinglePositiveButton(R.string.password_confirm, null);
				moreThanOneIntentDialog1.show();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Checks locally when the service is enabled and no email is bound; otherwise it checks
	 * remotely. The remote path leaves progressDialog showing, and the receiver's
	 * VERIFY.SUPER_PASSWORD branch dismisses it.
	 */
	protected void verifyPassword(String passWord) {
		// no email bound while superPassword enabled: verify locally
		if (SuperPassword.isSuperPasswordEnabled() && StringUtil.isEmpty(emailAddress)) {
				if (!StringUtil.isEmpty(passWord)) {
				    // The same literal key is used by verifyLocalPassword and handleWrongPassword
				    // as the failure counter.
				    final String settingSuperPasswordFailTime = "deactivewrongLoginTime";
				    // More than 4 failures locks the check for an hour after lockTimeKey. For
				    // example, an interval of 1,800,000 ms gives lockHours 0.5 and shows the
				    // warning; 3,900,000 ms gives about 1.08, which resets the counter to 0 and
				    // lets the check run.
				    if (SettingDao.getIntSetting(settingSuperPasswordFailTime,
							this) > 4) {
					long preLockTime = SettingDao.getLongSetting(
							PreferenceKeys.lockTimeKey, this);
					long lockInterval = System.currentTimeMillis()
							- preLockTime;
					double lockHours = lockInterval * 1.0 / (1000 * 60 * 60);
					if (lockHours > 1) {
						SettingDao.saveSetting(settingSuperPasswordFailTime,
								0, this);
						verifyLocalPassword(passWord);
					} else {
						dismissProgressDialog();
						MasterPasswordDialogs.showLoginWarning(this,
								superPasswordSet, TAG);
					}
				    } else {
					verifyLocalPassword(passWord);
				    }
				}
		} else {
			// The email is hashed once and the password three times in a row; the double hash and
			// the plain password are kept on accountManager, and the email hash and triple hash go
			// to VeryfyEmailAccount.
			String md5Digest2 = clientInstance.MD5Digest(emailAddress);
			String md5Digest = clientInstance.MD5Digest(passWord);
			String md5Digest1 = clientInstance.MD5Digest(md5Digest);
			String md5Digest3 = clientInstance.MD5Digest(md5Digest1);
			accountManager.hashedPassword = md5Digest1;
			accountManager.plainPassword = passWord;
			clientInstance.VeryfyEmailAccount(0L, 10,
					md5Digest2, md5Digest3, 0L);

		}
	}

	/**
	 * Succeeds only when resolveEntity finds an entity and matchHashedName returns the current
	 * account's name. Type 0 then opens DestroyAccountActivity, and other types get confirm dialog
	 * 3; both reset the counter. The progress dialog is dismissed whatever the outcome.
	 */
	private void verifyLocalPassword(String passWord) {
		ProfileDetail accountInformation = new CryptoIdentifier()
				.resolveEntity(passWord);

		ProfileDetail currentUser = accountManager.getCurrentAccount();
		String authorityIdentity = new CryptoIdentifier().matchHashedName(passWord, currentUser.name);

		if (accountInformation == null || authorityIdentity == null) {
			handleWrongPassword(passWord);
		} else {
			int authorityType = accountManager.getAccountType(
					accountInformation, this);
			if (authorityType == 0) {
				String type0EffectiveIdentity = authorityIdentity;
				if (type0EffectiveIdentity.equals(
						currentUser.name)) {
					// successfully logged into account 0
					// clear failure number
					SettingDao.saveSetting("deactivewrongLoginTime", 0, this);
					Intent intent = new Intent();
					intent.setClass(this, DestroyAccountActivity.class);
					startActivity(intent);
				} else {
					// no, then failed to log into account 0
					handleWrongPassword(passWord);
				}
			} else {
				// not account 0, check the password against the current account
				String type3EffectiveIdentity = authorityIdentity;
				if (type3EffectiveIdentity.equals(
						currentUser.name)) {
					// clear failed number
					SettingDao.saveSetting("deactivewrongLoginTime", 0, this);
					showMainPasswordDialog(3);
				} else {
					handleWrongPassword(passWord);
				}
			}
		}
		dismissProgressDialog();
	}

	/**
	 * Raises the stored counter and logs the attempt as type "super" using the enteredPassword
	 * field rather than the argument. For example, the third failure shows 5 - 3 = 2 tries left;
	 * the fifth saves lockTimeKey, which starts the hour checked in verifyPassword.
	 */
	private void handleWrongPassword(String password) {
		int failedAttempts = SettingDao
				.getIntSetting("deactivewrongLoginTime", this) + 1;
		SettingDao.saveSetting("deactivewrongLoginTime", failedAttempts, this);
		passwordType = "super";
		recordWrongPassword(enteredPassword, passwordType);
		if (failedAttempts <= 4) {
			MessageDialog dialog = new MessageDialog(MyAccountActivity.this);
			dialog.setTitle(R.string.Key_5207_login_page_warning_1_title);
			dialog.setMessage(getString(R.string.Key_5208_login_page_warning_1_content,
					(5 - failedAttempts) + ""));
			dialog.setSinglePositiveButton(R.string.ok,
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
			dialog.show();
		} else if (failedAttempts > 4) {
			// record current time into preference
			long lockTime = System.currentTimeMillis();
			SettingDao.saveSetting(PreferenceKeys.lockTimeKey, lockTime, this);
			MasterPasswordDialogs.showLoginWarning(this, superPasswordSet, TAG);
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Only request 2 with RESULT_OK acts here: it passes the result to this activity's caller and
	 * finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1://my account setting supper password /set supper account alert
			if(data != null && resultCode == RESULT_OK && !StringUtil.isEmpty(data.getStringExtra("question"))) {
			}
			break;
		case 2: //my account email relativelayout re-set
			if(resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True when matchHashedName finds the current account name for this password; unlike
	 * verifyLocalPassword it skips resolveEntity and leaves the failure counter alone.
	 */
	public boolean checkLocalPassword(String passWord) {
		String authorityIdentity = new CryptoIdentifier().matchHashedName(passWord,
				AppDataManager.peekInstance().getCurrentAccount().name);
		return authorityIdentity != null;
	}

	/**
	 * Stops GPS updates first, then writes either a success row (UsageStats) or a failed row
	 * (UpdateEntry), and starts location tracking with the new row id and the success flag.
	 */
	private void saveLoginRecord(boolean isSuccess, String channelStr, String userString) {
		locationStarter.stopGpsUpdates();
		if (isSuccess) {
			UsageStats stats = new UsageStats();
			// Stores the current date-time in deviceId, the current account's sortOrder in
			// callCount and the current user id in smsCount; callCount falls back to 1 when
			// getCurrentUser returns null.
			stats.deviceId = DateUtil.getCurrentDateTime();
			stats.messageSendNum = 0;
			stats.photoSendNum = 0;
			stats.phoneCallTime = 0.0;
			stats.accountName = authorityValue;
			// save current used account
			if (accountManager.getCurrentUser() != null) {
				stats.callCount = accountManager.getCurrentAccount().sortOrder;
			} else {
				stats.callCount = 1;
				Logger.warn(TAG, "Can't get userInfo");
			}

			stats.smsCount = accountManager.getCurrentUserId();

			long id = SuccessLoginTable.saveSuccessLogin(stats, this);
        	locationStarter.startLocating(id, true, ChannelRegion.getChannel(getApplicationContext()), ChannelRegion.getCountryCode(getApplicationContext()));
			stats.userId = id;
			accountManager.setGroupSession(stats);
			Logger.info(TAG, "CurrentAuthorityId = " + stats.smsCount);
		} else {
			// Through recordWrongPassword, channelStr is the entered password and userString the
			// password type, stored in version and name beside the current time and
			// authorityValue.
			UpdateEntry info = new UpdateEntry();
			info.channel = DateUtil.getCurrentDateTime();
			info.version = channelStr;
			info.url = authorityValue;
			info.name = userString;
			long id = FailedLoginTable.saveFailedLogin(info, this);
            locationStarter.startLocating(id, false, ChannelRegion.getChannel(getApplicationContext()), ChannelRegion.getCountryCode(getApplicationContext()));
		}
	}

	/**
	 * When a photo is possible, only the picture is taken and this method writes no login record
	 * and sends no email itself; otherwise it saves a failed record and, if enabled, sends the
	 * wrong-password email with no name.
	 */
	public void recordWrongPassword(String val, String passwordType) {
		if (settings.photoIntruder && sdCardMounted
				&& CameraHelper.hasFrontCamera() && cameraOpened) {
			CameraHelper.takePicture(cameraParams.pictureCallback,
					cameraParams.shutterCallback);
		} else {
			saveLoginRecord(false, val, passwordType);
			if (settings.emailIntruder) {
				SecureStorageHelper.sendPasswordWrongEmail(this,
						enteredPassword, null);
			}
		}
	}

	/**
	 * A static nested class with a soft reference, so it holds no implicit reference to the
	 * activity; messages are dropped once the activity is gone or finishing.
	 */
	private static class ActivityHandler extends Handler {
		private SoftReference<MyAccountActivity> activityRef;

		public ActivityHandler(MyAccountActivity activity) {
			activityRef = new SoftReference<MyAccountActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final MyAccountActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
				case 65312: // camera opened
					// obj carries the SurfaceHolder. cameraOpened becomes the result of
					// setCameraParameters, and any exception while attaching the preview leaves it
					// false.
					if (CameraHelper.camera != null) {
						SurfaceHolder surfaceHolder = (SurfaceHolder) msg.obj;
						try {
							CameraHelper.camera.setPreviewDisplay(surfaceHolder);
							activity.cameraOpened = CameraHelper
									.setCameraParameters(surfaceHolder);
						} catch (Exception e) {
							e.printStackTrace();
							activity.cameraOpened = false;
						}
					}
					Logger.info(TAG,
							"open camera resulst " + activity.cameraOpened);
					break;

				case 8:
					activity.finishLogout();
					break;

				// Resets the dispatcher mode and clears delivery acks for the current user before
				// starting the clear service with the move type.
				case 9:
					MessageDispatcher.resetMode(activity.accountManager
							.getCurrentUserId());
					DeliverAckStore
							.clearForUser(activity.accountManager
									.getCurrentUserId());
					activity.startClearService(activity.getMoveType());
					break;

				case 5:
					if (null != activity.loadingDialog)
						activity.loadingDialog
								.setMessage(activity
										.getString(R.string.more_activity_deactivateing));
					break;
				// obj carries a name string; it is stored in authorityValue before saveLoginRecord
				// so the failed record includes it, and it is also passed to the wrong-password
				// email.
				case 2:
				{
					String name = (String) msg.obj;
					activity.authorityValue = name;
					activity.saveLoginRecord(false, activity.enteredPassword,
							activity.passwordType);
					if (activity.accountManager.getAppSettings().emailIntruder) {
						SecureStorageHelper.sendPasswordWrongEmail(activity,
								activity.enteredPassword, name);
					}
				}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * surfaceCreated resets cameraOpened and opens the camera off the UI thread, and the result
	 * arrives at the handler. surfaceDestroyed releases the camera and removes this callback only
	 * if the camera was opened, so the next resume adds a fresh one.
	 */
	public class CameraSurfaceCallback implements Callback {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			cameraOpened = false;
			Logger.info(TAG, "surfaceCallback====");
			CameraHelper.openCameraAsync(holder, handler, sdCardMounted);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (cameraOpened) {
				Logger.info("Camera", "camera----------------surfaceDestroyed");
				holder.removeCallback(this);
				CameraHelper.releaseCamera();
				cameraOpened = false;
			}
		}
	}

	/**
	 * Shows the stored photo rounded with a radius of 2000, or the default contact drawable when
	 * the profile has none.
	 */
	private void loadProfilePhoto() {
		profileBitmap = userProfile.loadPhoto();
		if (profileBitmap != null) {
			profilePhoto.setVisibility(View.VISIBLE);
			profilePhoto.setImageBitmap(BitmapUtil.toRoundedBitmap(
					profileBitmap, 2000));
		} else {
			profilePhoto.setVisibility(View.VISIBLE);
			profilePhoto.setImageResource(R.drawable.contact_friend_bg);
		}

	}

	/**
	 * clear all data when the account is deleted.
	 */
	public void clearAccountData() {
		// Because the handler runs message 9 after this method returns, loadingDialog is already
		// assigned by the time startClearService checks it.
		dataPending = false;
		logoutPending = false;
		Message message = handler.obtainMessage();
		message.what = 9;
		handler.sendMessage(message);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(false);

	}

	/**
	 * Starts the core service to clear the account data.
	 */
	protected void startClearService(int temp) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.show();
		AccountCleaner.uiHandler = handler;
		Intent intent = new Intent(this, CMCoreService.class);
		intent.putExtra("moveType", temp);
		intent.putExtra("service_access", 2);
		startService(intent);
	}

	/**
	 * Both pending flags give 3, data only 2, logout only 1, neither 0; after clearAccountData the
	 * result is 0.
	 */
	private int getMoveType() {
		int symbol = 0;
		if (dataPending && logoutPending) {
			symbol = 3;
		} else if (dataPending) {
			symbol = 2;
		} else if (logoutPending) {
			symbol = 1;
		}
		return symbol;
	}

	/**
	 * Dismisses the loading dialog, cancels notification 0, stops CMCoreService and closes all
	 * activities. More than one message-list entry clears data with false and opens sign-in.
	 * Otherwise the backup directory is deleted, data is cleared with true, the client
	 * disconnects, and the welcome screen opens.
	 */
	private void finishLogout() {
		loadingDialog.dismiss();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		Intent intent = new Intent();
		intent.setClass(this, CMCoreService.class);
		stopService(intent);
		Intent intent2;
		// The count is read before clearAllData runs.
		int onCount = accountManager.getMessageList().size();
		accountManager.logoutFlag = false;
		ActivityStack.getInstance().finishAll();
		if (onCount > 1) {
			accountManager.clearAllData(false);
			intent2 = new Intent(this, SignInActivity.class);
		} else {
			FileUtil.deleteDirectory(StoragePaths.backupDir);
			accountManager.clearAllData(true);
			Crashlytics.log("MyAccountActivity Disconnect");
			Jucore.getInstance().getClientInstance().Disconnect();
			intent2 = new Intent(this, WelcomeActivity.class);

		}
		startActivity(intent2);
	}

	/**
	 * Masks the second half of the part before "@".
	 * 
	 * @param email
	 * @return the masked email, or null if it has no "@"
	 */
	public String maskEmail(String email) {
		// With '@' at index 6, the loop adds ceil(6/2) - 1 = 2 stars to the first one, giving 3,
		// and start is 3, so "abcdef@..." becomes "abc***@...". With index 5, "abcde@..." becomes
		// "ab***@...". Empty input or no '@' returns null, which TextView.setText shows as empty
		// text.
		String showedEmail = null;
		if (!StringUtil.isEmpty(email)) {
			if (email.contains("@")) {
				int index = email.indexOf("@");
				String temp = "*";
				for (int i = 0; i < (int) (Math.ceil(index / 2.0) - 1); i++) {
					temp = temp + "*";
				}
				int start = (int) (Math.floor(index / 2.0));
				showedEmail = email.substring(0, start) + temp
						+ email.substring(index);
			}
		}
		return showedEmail;
	}

	/**
	 * Opens the first login page to reactivate the account.
	 */
	private void reActivity() {
		// Opens FirstLoginActivity with ReActive set to true.
		Intent intent_SuperPassword = new Intent(this,
				FirstLoginActivity.class);
		intent_SuperPassword.putExtra("ReActive", true);
		startActivity(intent_SuperPassword);
	}

	/**
	 * Reacts to the remote password-check reply and to deactivation. A missing errCode reads as -1
	 * and does nothing beyond closing the progress dialog.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(action)) {
				if (progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				int responseInfo = intent.getIntExtra("errCode", -1);
				switch (responseInfo) {
				case 0:
					if (verifyingSuperPassword) {
						verifyingSuperPassword = false;
						if (accountType == TYPE_ZERO) {
							Intent intent_account_destroy = new Intent();
							intent_account_destroy
									.setClass(
											MyAccountActivity.this,
											DestroyAccountActivity.class);
							startActivity(intent_account_destroy);
						} else {
							showMainPasswordDialog(3);
						}
					} else {
						Intent intent2 = new Intent(MyAccountActivity.this,
								SetSuperPasswordActivity.class);
						intent2.putExtra("from", "modifypwd");
						startActivity(intent2);
					}
					break;

				case 80866:
 {
					// The extra is converted to hours and rounded up: 5400 becomes 1.5, shown as
					// 2. A missing extra (-1) becomes 0.
					leftHours = (int) (Math.ceil(intent
							.getIntExtra("extra_left_hour", -1) / 3600.0));
					showMainPasswordDialog(9);
					passwordType = "super";
					recordWrongPassword(enteredPassword, passwordType);
				}

					break;
				case 80853:
 {
					leftDays = intent.getIntExtra("extra_left_time", -1);
					// Three days or more shows dialog 7; one or two days shows dialog 8; below one
					// no dialog appears, but the wrong attempt is still logged.
					if (leftDays >= 3) {
						showMainPasswordDialog(7);
					} else if (leftDays >= 1) {
						showMainPasswordDialog(8);
					}
					passwordType = "super";
					recordWrongPassword(enteredPassword, passwordType);
				}
					break;
				default:
					break;
				}

			}

			// Reloads the deactivated flag so the next button press goes to reactivation, and
			// relabels the button to match.
			if (BroadcastActions.actionBeDeactivated.equals(intent.getAction())) {
				Logger.info(TAG, "---------------------be deactivate---------------");
				deactivated = userProfile.loadHasDeactivate(MyAccountActivity.this);
				logoutButton.setText(R.string.friend_deactivated_activation);
			}
		}
	};

}
