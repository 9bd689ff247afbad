package ws.cysano.im.ui.login_registe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.update.UpdateEntry;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.service.NetWorkManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.adapter.NumberGridAdapter;
import ws.cysano.im.ui.callsession.CallSessionHolder;
import ws.cysano.im.ui.chat.date.LocationHelper;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.others.RemindCommentUtil;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.NumberGridView;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Sign-in with the main password, shown at start once an account exists on the device and after
 * a logout. The password picks the account it opens: its key bundle must decrypt under it. Five
 * wrong passwords in a row lock sign-in for an hour. Every attempt, good or bad, is recorded in
 * the login logs with the place it was made from.
 */
public class SignInActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = "SignInActivity";

	/** Wrong passwords allowed before sign-in is locked. */
	private static final int MAX_WRONG_LOGINS = 4;
	/** How long a lock lasts, in hours. */
	private static final double LOCK_HOURS = 1;

	private EditText passwordEdit;
	private Button switchButton;
	private TextView forgetPasswordView;
	private RelativeLayout unlockLayout;
	private NumberGridView numberGrid;
	private NumberGridAdapter numberAdapter;
	private LoadingDialog progressDialog;

	private AppDataManager appState;
	private CallSessionHolder locationStarter;
	private LocationHelper gpsHelper;

	private boolean hasSuperPassword;
	private boolean strongPassword;
	private boolean differentAccount;
	private boolean systemKilled;
	private int savedUserId;
	private String inputPassword;
	/** The account the password opened. */
	private ProfileDetail signedInAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			// BaseActivity finishes every screen but the welcome one until the app has started;
			// the welcome screen starts it and comes back here with any parked push.
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		}
		setContentView(R.layout.lockout);

		appState = AppDataManager.getInstance(this);
		systemKilled = getIntent().getBooleanExtra("popInvalidateKillCysanoDialog", false);
		locationStarter = new CallSessionHolder();

		initViews();
		initData();
	}

	private void initViews() {
		passwordEdit = (EditText) findViewById(R.id.lockout_password_editview);
		passwordEdit.setTypeface(Typeface.SANS_SERIF);
		switchButton = (Button) findViewById(R.id.switch_btn);
		switchButton.setOnClickListener(this);
		forgetPasswordView = (TextView) findViewById(R.id.lockout_forget_password_tv);
		forgetPasswordView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forgetPasswordView.setOnClickListener(this);
		unlockLayout = (RelativeLayout) findViewById(R.id.lockout_unlock_relativelayout);
		numberGrid = (NumberGridView) findViewById(R.id.lockout_number_gridview);
		findViewById(R.id.rl_signin_help).setOnClickListener(this);

		findViewById(R.id.lockout_ok_btn).setOnClickListener(this);
		progressDialog = new LoadingDialog(this);
	}

	private void initData() {
		savedUserId = appState.getCurrentUserId();
		// The data stays locked until a password opens an account.
		appState.isLocked = true;
		appState.localLogin = false;

		hasSuperPassword = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, this);
		updateForgetPasswordView(SettingDao.getIntSetting("wrongLoginTime", this));

		// The password panel shows at once, with the number pad unless a strong password is set.
		unlockLayout.setVisibility(View.VISIBLE);
		numberAdapter = new NumberGridAdapter(this, numberClickListener, numberLongClickListener);
		numberGrid.setAdapter(numberAdapter);
		strongPassword = SettingDao.getBooleanSetting("StrongPassword", this);
		if (strongPassword) {
			numberGrid.setVisibility(View.GONE);
			switchButton.setVisibility(View.VISIBLE);
		} else {
			KeyboardUtil.disableSoftInput(this, passwordEdit);
			numberGrid.setVisibility(View.VISIBLE);
			switchButton.setVisibility(View.GONE);
		}
		passwordEdit.requestFocus();
	}

	/**
	 * The forgot-password link shows from the fourth wrong password on, and only with a super
	 * password that may still be used.
	 */
	private void updateForgetPasswordView(int wrongLoginCount) {
		if (hasSuperPassword && wrongLoginCount >= MAX_WRONG_LOGINS && !AccountStore.isLoginRestricted(this)) {
			forgetPasswordView.setVisibility(View.VISIBLE);
		} else {
			forgetPasswordView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lockout_ok_btn:
			if (!DoubleClickGuard.isFastClickWithin(3000L)) {
				signIn(passwordEdit.getText().toString().trim());
			}
			break;
		case R.id.switch_btn:
			// Back to the number pad.
			switchButton.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && imm.isActive()) {
				imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
			}
			SettingDao.saveSetting("StrongPassword", false, this);
			KeyboardUtil.disableSoftInput(this, passwordEdit);
			numberGrid.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_signin_help:
			startActivityForResult(new Intent(this, SignInFeedBackActivity.class), 1);
			break;
		case R.id.lockout_forget_password_tv:
			if (!DoubleClickGuard.isFastClickWithin(3000L)) {
				openForgotPassword();
			}
			break;
		default:
			break;
		}
	}

	private void openForgotPassword() {
		if (SuperPassword.isSuperPasswordEnabled()) {
			startActivity(new Intent(this, ReSetSuperPasswordFirstActivity.class));
		} else {
			Intent intent = new Intent(this, ForgotMainPasswordActivity.class);
			intent.putExtra("from", TAG);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * An empty entry is ignored. While sign-in is locked, the warning shows instead; the lock ends
	 * an hour after the fifth wrong password.
	 */
	public void signIn(String password) {
		inputPassword = password;
		if (StringUtil.isEmpty(password)) {
			return;
		}
		int wrongCount = SettingDao.getIntSetting("wrongLoginTime", this);
		if (wrongCount > MAX_WRONG_LOGINS) {
			long lockTime = SettingDao.getLongSetting(PreferenceKeys.lockTimeKey, this);
			double hours = (double) (System.currentTimeMillis() - lockTime) / (double) (3600 * 1000);
			if (hours > LOCK_HOURS) {
				SettingDao.saveSetting("wrongLoginTime", 0, this);
			} else {
				MasterPasswordDialogs.showLoginWarning(this, hasSuperPassword, TAG);
				return;
			}
		}
		if (localLogin(password)) {
			onSignInSucceeded();
		} else {
			onSignInFailed();
		}
	}

	/**
	 * Opens the account whose key bundle decrypts under the password, and makes it the current
	 * user.
	 */
	private boolean localLogin(String password) {
		CryptoIdentifier identifier = new CryptoIdentifier();
		ProfileDetail profile = identifier.resolveEntity(password);
		if (profile == null) {
			return false;
		}
		LocalKeyManager keyManager = new LocalKeyManager();
		if (!keyManager.verifyAndLoadSalt(password, profile.thumbnail)) {
			return false;
		}
		Logger.info(TAG, "localLogin success");
		keyManager.reloadKeys(profile.groupId);
		signedInAccount = profile;
		PreferenceKeys.putInt2("currentUserId", profile.groupId, this);
		appState.localLogin = true;
		appState.savedPassword = password;
		appState.cloudPassword = Jucore.getInstance().getClientInstance()
				.MD5Digest(Jucore.getInstance().getClientInstance().MD5Digest(password));
		String passwordType = PrivateNumberUtils.isDigitsOnly(password) ? "digit" : "mix";
		PreferenceKeys.putString2(PreferenceKeys.loginPasswordTypeKey, passwordType, this);
		return true;
	}

	private void onSignInSucceeded() {
		appState.isLocked = false;
		SettingDao.saveSetting("wrongLoginTime", 0, this);
		if (appState.getCurrentUserId() == savedUserId) {
			differentAccount = false;
		} else {
			PrivateDocUtils.resetDocumentStates(savedUserId);
			differentAccount = true;
		}

		progressDialog.setCancelable(false);
		progressDialog.show();

		// The server login follows once the connection is up; the heartbeat keeps it up.
		appState.needLoginServer = true;
		appState.reconnectEnabled = true;
		AppDataManager.resetCounter();
		MessageDispatcher.sendStartMessages();

		new Thread() {
			@Override
			public void run() {
				if (differentAccount) {
					Logger.info(TAG, "Login different account");
					appState.clearAllData(false);
					appState.init();
				}
				Jucore.myUserId = appState.getOrCreateUserSettings().userId;
				saveLoginRecord(true);
				// Already connected: connect again, so that the connection brings the login.
				if (appState.connectState == 2) {
					NetWorkManager.switchConnection();
				}
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	private void onSignInFailed() {
		passwordEdit.setText("");
		int wrongLoginCount = SettingDao.getIntSetting("wrongLoginTime", this) + 1;
		SettingDao.saveSetting("wrongLoginTime", wrongLoginCount, this);
		if (wrongLoginCount <= MAX_WRONG_LOGINS) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.Key_5207_login_page_warning_1_title);
			dialog.setMessage(getString(R.string.Key_5208_login_page_warning_1_content, "" + (MAX_WRONG_LOGINS + 1 - wrongLoginCount)));
			dialog.setPositiveButton(R.string.ok, null);
			dialog.show();
		} else {
			SettingDao.saveSetting(PreferenceKeys.lockTimeKey, System.currentTimeMillis(), this);
			MasterPasswordDialogs.showLoginWarning(this, hasSuperPassword, TAG);
		}
		updateForgetPasswordView(wrongLoginCount);
		saveLoginRecord(false);
	}

	/**
	 * Writes the attempt to the login logs; the place is filled in when the location arrives.
	 */
	private void saveLoginRecord(boolean success) {
		long logId;
		if (success) {
			UsageStats session = new UsageStats();
			session.deviceId = DateUtil.getCurrentDateTime();
			session.messageSendNum = 0;
			session.photoSendNum = 0;
			session.phoneCallTime = 0.0;
			session.callCount = signedInAccount.sortOrder;
			session.smsCount = appState.getCurrentUserId();
			logId = SuccessLoginTable.saveSuccessLogin(session, this);
			session.userId = logId;
			appState.setGroupSession(session);
		} else {
			UpdateEntry entry = new UpdateEntry();
			entry.channel = DateUtil.getCurrentDateTime();
			entry.version = inputPassword;
			logId = FailedLoginTable.saveFailedLogin(entry, this);
		}
		final long id = logId;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!ChannelRegion.isRegionAllowed(SignInActivity.this)) {
					gpsHelper = new LocationHelper(id, success);
					gpsHelper.startLocationUpdates();
				} else {
					locationStarter.startLocating(id, success, ChannelRegion.getChannel(getApplicationContext()),
							ChannelRegion.getCountryCode(getApplicationContext()));
				}
			}
		});
	}

	/**
	 * After the account's data is loaded: its keys are set up and the main screen opens in place
	 * of every screen before it.
	 */
	private void openMainScreen() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (AppDataManager.signInPending) {
			RemindCommentUtil.updateVersionInfo();
			AppDataManager.signInPending = false;
		}
		CryptoKeyManager keyManager = new CryptoKeyManager();
		keyManager.initRsaKeyStore(this);
		keyManager.initAesKeys(this);

		ActivityStack.getInstance().finishAll();
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("cysanoSystemKilled", systemKilled);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The help screen answers 1 for a forgotten password and 2 for feedback.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			int type = data.getIntExtra("type", -1);
			if (type == 1) {
				openForgotPassword();
			} else if (type == 2) {
				Intent intent = new Intent(this, FeedbackActivity.class);
				intent.putExtra("feedback_issue_id", 0);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (gpsHelper != null) {
			gpsHelper.stopLocationUpdates();
		}
		if (locationStarter != null) {
			locationStarter.stopLocating();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (handler != null) {
			handler.removeMessages(0);
		}
		super.onDestroy();
	}

	private Handler handler = new SignInHandler(this);

	private static class SignInHandler extends Handler {
		private SoftReference<SignInActivity> activityRef;

		public SignInHandler(SignInActivity activity) {
			activityRef = new SoftReference<SignInActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SignInActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			if (msg.what == 0) {
				activity.openMainScreen();
			}
		}
	}

	private OnClickListener numberClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = (String) v.getTag();
			String current = passwordEdit.getText().toString();
			int position = passwordEdit.getSelectionEnd();
			if (position < 0 || position > current.length()) {
				position = current.length();
			}
			String left = current.substring(0, position);
			String right = current.substring(position);

			if ("down".equals(text)) {
				// To the soft keyboard, kept for the next sign-in.
				numberGrid.setVisibility(View.GONE);
				switchButton.setVisibility(View.VISIBLE);
				SettingDao.saveSetting("StrongPassword", true, SignInActivity.this);
				KeyboardUtil.enableSoftInput(SignInActivity.this, passwordEdit);
				KeyboardUtil.showKeyboard(passwordEdit, SignInActivity.this);
				return;
			} else if ("delete".equals(text)) {
				if (left.length() > 0) {
					left = left.substring(0, left.length() - 1);
					position--;
				}
			} else if (FileUtil.getMaxLength(passwordEdit) > current.length()) {
				left = left + text;
				position++;
			}
			passwordEdit.setText(left + right);
			passwordEdit.setSelection(Math.max(0, Math.min(position, passwordEdit.getText().length())));
		}
	};

	private OnLongClickListener numberLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if ("delete".equals(v.getTag())) {
				passwordEdit.setText("");
			}
			return false;
		}
	};
}
