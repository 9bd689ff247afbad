/*
 * Collects a numeric vault password twice, checks it, asks the user to confirm it, and then
 * creates the local account and its first data before it opens the main screen. The continue
 * button reads both fields and runs validatePasswords. The confirm dialog then calls startSetup,
 * which calls saveUser and registerUser on the UI thread. On success, startRegisterThread runs
 * appData.init() on a worker thread and posts message 5 to uiHandler, which starts MainActivity
 * and finishes. The password fields set by the click listener are read later by the dialog
 * callback, and appData.isVaultSetup stays true from initData until onDestroy.
 */
package ws.cysano.im.ui.login_registe.vault;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto2.LargeFileCrypto;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.local_crypto.Sha1Hasher;
import ws.cysano.im.model.geo.GeoPoint;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.adapter.NumberGridAdapter;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.NumberGridView;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.RegisterUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class VaultSetupPasswordActivity extends BaseActivity {
	private static final String	TAG				= "SetupPasswordActivity";
	private Button				continueButton;
	private String				password;
	private String				confirmPassword;
	private String				vaultName;
	private Country				domainInfo;
	private LoadingDialog		progressDialog	= null;
	MessageDialog				dialog;
	private ProfileDetail		userInfo		= null;
	private AppDataManager		appData			= null;
	private Jucore				jucore			= null;
	private IClientInstance		clientInstance	= null;
	private UserProfile			userSession		= null;
	private NumberGridView		numberGrid;
	private EditText			passwordEdit;
	private EditText			confirmEdit;
	private EditText			nameEdit;
	private boolean				passwordSet		= false;
	private RelativeLayout		nameLayout;
	private ImageView			lineView;
	private int					retryCount		= 0;
	private NumberGridAdapter	numberAdapter;
	private String				lastActivityName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android accepts window features only before content is added, so this call must come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		lastActivityName = this.getIntent().getStringExtra("activity");
		Logger.debug("lastActivityName", "lastActivityName========" + lastActivityName);
		setContentView(R.layout.setup_login_password);

		// initViews must run first, because initData sets the adapter on numberGrid, which
		// initViews finds.
		initViews();
		initData();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back press sends the user to the home screen. The event still reaches super below, so
		// the default back handling also runs, and any failure to launch home is ignored.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			try {
				Intent i = new Intent(Intent.ACTION_MAIN, null);
				i.addCategory(Intent.CATEGORY_HOME);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(i);
			} catch (Throwable e) {
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void initViews() {
		passwordEdit = (EditText) findViewById(R.id.password_edittext);
		confirmEdit = (EditText) findViewById(R.id.password_confirm_edit);
		nameEdit = (EditText) findViewById(R.id.password_name_edittext);
		// Turning off long click on both password fields blocks the long-press text menu, so text
		// cannot be pasted or copied through it.
		passwordEdit.setLongClickable(false);
		confirmEdit.setLongClickable(false);
		continueButton = (Button) findViewById(R.id.password_continue_btn);
		continueButton.setOnClickListener(continueClickListener);
		progressDialog = new LoadingDialog(this);
		numberGrid = (NumberGridView) findViewById(R.id.password_number_gridview);
		// The on-screen number keypad and the name row start hidden, and nothing here makes them
		// visible.
		numberGrid.setVisibility(View.GONE);
		nameLayout = (RelativeLayout) findViewById(R.id.password_name_relativelayout);
		lineView = (ImageView) findViewById(R.id.line_0);
		nameLayout.setVisibility(View.GONE);
		lineView.setVisibility(View.GONE);
	}

	private void initData() {
		lastActivityName = this.getIntent().getStringExtra("activity");
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		appData = AppDataManager.getInstance(this);
		userSession = appData.getOrCreateUserSettings();
		// The flag stays set for the lifetime of this screen and is cleared again in onDestroy.
		appData.isVaultSetup = true;
		numberAdapter = new NumberGridAdapter(this, numberClickListener, numberLongClickListener);
		numberGrid.setAdapter(numberAdapter);
		loadDomainInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new callback is registered on each resume and removed in onPause, so callbacks reach
		// this screen only while it is in the foreground.
		MyVaultClientInstCallback callback = new MyVaultClientInstCallback(
				VaultSetupPasswordActivity.this);
		callback.registHandler(uiHandler);
		jucore.registInstCallback(callback);
	}

	@Override
	protected void onDestroy() {
		appData.isVaultSetup = false;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		jucore.unRegistInstCallback();
	}


	private void startSetup() {
		saveUser(password, confirmPassword);
	}

	/**
	 * 添加用户的具体逻辑
	 */
	private void saveUser(String password, String confirmPassword) {
		// domainInfo comes from loadDomainInfo in initData. Concatenating with "" stores a null
		// field as the text "null" rather than failing.
		PreferenceKeys.putString2("domainName",
				domainInfo.domainName + "", this);
		PreferenceKeys.putString2("phoneCode",
				domainInfo.phoneCode + "", this);
		userSession.setRegion(domainInfo);
		// register user
		if (registerUser(password, confirmPassword)) {
			// These steps run only after registerUser has saved the account and stored its id
			// under "currentUserId", so every directory and record below is keyed to the new user.
			saveUserInfo();
			// create default albums
			createDefaultAlbums(AppDataManager.peekInstance().getCurrentUserId());
			// create document dirs
			createDocumentDirs(AppDataManager.peekInstance().getCurrentUserId());
			// create cache dirs
			createCacheDirs(AppDataManager.peekInstance().getCurrentUserId());
			ChatPersonalSetDao.insertDefaultSet(this, AppDataManager.peekInstance().getCurrentUserId());
			// 将登录状态初始化
			PreferenceKeys.putBoolean2("directLogin", false, this);
			PreferenceKeys.putBoolean2("enterValut", false, this);
			PreferenceKeys.putInt2("audioNumber", 0, this);
			PreferenceKeys.putBoolean2("showTip", false, this);
			LockScreenTable.clearLockScreenImages(this);
			LockScreenTable.insertDefaultLockScreenImages(this);

			LargeFileCrypto.createAppDir();

			// The progress dialog stays up until the worker thread posts message 5.
			startRegisterThread();

			// clear temp files
			FileUtil.clearCache(this);
		} else {
			Logger.info(TAG, "saveUser fail");
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	private void startRegisterThread() {
		new Thread() {
			@Override
			public void run() {
				// appData.init() runs off the UI thread. uiHandler was created with the activity
				// on the main thread, so the follow-up in handleMessage runs there.
				appData.init();
				uiHandler.sendEmptyMessage(5);
			}
		}.start();
	}

	private void loadDomainInfo() {
		domainInfo = PhoneUtil.getLocalCountry(this);
	}

	// 显示提示框
	protected void showErrorDialog(int taskId) {
		// Any dialog already open is closed first, so only one message dialog shows at a time.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		// No new dialog is shown once the activity is finishing, because a window cannot be
		// attached to an activity that is going away.
		if (isFinishing()) {
			return;
		}
		dialog = new MessageDialog(this);
		switch (taskId) {
			case 2:
				// The confirmation message is formatted with the trimmed text of the password
				// field.
				String name = passwordEdit.getText().toString().trim();
				dialog.setTitle(R.string.setup_password_confirm_title);
				dialog.setMessage(getString(R.string.setup_password_confirm_message, name));
				dialog.setNegativeButton(R.string.cancel, null);
				dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps on the positive button within 2000 ms of each other are dropped, so
						// the account setup cannot start twice.
						if (DoubleClickGuard.isFastDoubleClickOnButton(2000L,
								R.id.kexin_dialog_positive_button)) {
							return;
						}
						Logger.debug(TAG, "onClick()");
						// The dialog cannot be cancelled while setup runs. Message 5 in uiHandler
						// or the failure branch of saveUser dismisses it.
						progressDialog.show();
						progressDialog.setCancelable(false);
						startSetup();
					}
				});
				dialog.show();
				break;
			case 6:// 网络错误提示
				dialog.setTitle(R.string.net_error_title2);
				dialog.setMessage(R.string.net_error3);
				dialog.setNegativeButton(R.string.ok, null);
				dialog.setPositiveButton(R.string.report, null);
				dialog.show();
				break;
			case 7:
				dialog.setTitle(R.string.warning);
				dialog.setMessage(R.string.password_acitivity_password_error_tip);
				dialog.setSinglePositiveButton(R.string.ok, null);
				dialog.show();
				break;
			case 8:
				dialog.setTitle(R.string.info);
				dialog.setMessage(R.string.password_lenght_error_content1);
				dialog.setSinglePositiveButton(R.string.ok, null);
				dialog.show();
				break;
			case 9:
				dialog.setTitle(R.string.warning);
				dialog.setMessage(R.string.password_acitivity_password_match_not);
				dialog.setSinglePositiveButton(R.string.ok, null);
				dialog.show();
				break;
			case 10:
				dialog.setTitle(R.string.timeout_title);
				dialog.setMessage(R.string.timeout_content);
				dialog.setSinglePositiveButton(R.string.ok, null);
				dialog.show();
				break;
			case 11:
				dialog.setTitle(R.string.warning);
				dialog.setMessage(R.string.password_name_error);
				dialog.setSinglePositiveButton(R.string.ok, null);
				dialog.show();
				break;
			case 12:
				dialog.setTitle(R.string.warning);
				dialog.setMessage(R.string.password_email_error);
				dialog.setSinglePositiveButton(R.string.ok, null);
				dialog.show();
				break;
			default:
				break;
		}
	}

	private void startNextActivity() {
		SecretaryNotifier.triggerFirstUseReminders(this);

		// 添加首次开机并成功激活的GA分析
		AnalyticsReporter.trackFirstRun(this, "Active");
		AnalyticsReporter
				.trackOnce(
						this,
						"AllMarkets_Activate_ga",
						"Activation",
						"success_acivate_start_main_activity", null);

		KeyboardUtil.hideKeyboard(this);
		// All tracked activities are closed before MainActivity starts, and uiHandler then
		// finishes this one too.
		ActivityStack.getInstance().finishAll();
		// Both login flags are set before MainActivity is started.
		appData.isLoggedIn = true;
		AppDataManager.mainStarted = true;
		Logger.debug(TAG, "startNextActivity()");
		startActivity(new Intent(VaultSetupPasswordActivity.this, MainActivity.class));
		PinyinHelper.loadPinyinIndex(this.getApplicationContext());
	}


	private boolean registerUser(String password, String confirmPassword) {
		// 注册帐号

		LocalKeyManager kd = new LocalKeyManager();
		// The owner key is generated on kd before the same instance encrypts the salted password.
		// The encrypted bytes are kept in thumbnail, and a SHA-1 digest of the password bytes, in
		// the platform default charset, is kept in name.
		kd.generateOwnerKey();
		byte[] keyC = kd.encryptSaltedPassword(password);
		Sha1Hasher sd = new Sha1Hasher();
		String passwordDigest = sd.digestToString(password.getBytes());
		ProfileDetail pd = new ProfileDetail();
		pd.sortOrder = 1;
		pd.name = passwordDigest;
		pd.thumbnail = keyC;

		boolean result = AccountStore.saveAccount(pd, this);
		Logger.info("SetupPasswordActivity", "result=======" + result);
		// groupId is read after saveAccount. A zero id counts as failure even when the save
		// reported true.
		if (result && pd.groupId != 0) {
			Logger.debug("SetupPasswordActivity", "user.id=======" + pd.groupId);
			// The new id is stored as the current user and then passed to addFirstUserKey, so the
			// first user key is tied to this account.
			PreferenceKeys.putInt2("currentUserId", pd.groupId, this);// 初始化currentUserId
			kd.addFirstUserKey(pd.groupId);
			userSession.nickName = vaultName;
			userSession.saveIfAbsent(this);
			// The plain password is kept in memory on appData for the rest of the session.
			appData.mainPassword = password;
			return true;
		}
		return false;
	}

	// after we create a new account, we need to create the default 2 albums
	public void createDefaultAlbums(int currentMainUserId) {
		// Two default albums are created for the user: type 1 and type 4, both with defaultFlag 1.
		// Each insert is followed by a reset of a LargeFileCrypto directory.
		Album picAlbum = new Album();
		picAlbum.albumName = "Default Album";
		picAlbum.albumType = 1;
		picAlbum.authorityId = currentMainUserId;
		picAlbum.defaultFlag = 1;
		AlbumDao.insertAlbum(picAlbum, this);
		LargeFileCrypto.resetDir();

		Album videoAlbum = new Album();
		videoAlbum.albumName = "Default Video Album";
		videoAlbum.albumType = 4;
		videoAlbum.authorityId = currentMainUserId;
		videoAlbum.defaultFlag = 1;
		AlbumDao.insertAlbum(videoAlbum, this);
		LargeFileCrypto.resetSecondaryDir();
	}

	/**
	 * 创建${userId}/temp缓存目录
	 */
	public void createCacheDirs(int currentUserId) {
		String rootRec = StoragePaths.recordDir;
		File rootDirRec = new File(rootRec);
		// An existing recordDir is deleted as a whole, with every user's content under it. mkdirs
		// below then rebuilds the parents, so for user 7 the result is recordDir/7/temp.
		if (rootDirRec.exists()) {
			FileUtil.deleteFile(new File(rootRec));
		} else {
			rootDirRec.mkdirs();
		}
		File file = new File(rootRec + "/" + currentUserId + "/temp");
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 创建${userId}/My Document目录
	 */
	public void createDocumentDirs(int currentUserId) {
		String rootDir = StoragePaths.docDir;
		File rootDirFile = new File(rootDir);
		if (rootDirFile.exists()) {
			// The whole docDir tree is removed first. Then, for user 7, docDir/7/My Document and
			// docDir/7/temp are created, with mkdirs making the missing parents.
			FileUtil.deleteFile(new File(rootDir));
		}
		new File(rootDir + "/" + currentUserId + "/My Document").mkdirs();
		File file = new File(rootDir + "/" + currentUserId + "/temp");
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	// 验证密码是否合规
	private boolean validatePasswords(String password, String confirmPassword) {
		// The toast appears only when both fields are empty. If just one is empty, for example ""
		// and "12", the next branch reports a mismatch with dialog 9 instead.
		if (StringUtil.isEmpty(password) && StringUtil.isEmpty(confirmPassword)) {
			Toast.makeText(this, R.string.password_acitivity_password_notnull, Toast.LENGTH_SHORT).show();
		} else if (!password.equals(confirmPassword)) {
			showErrorDialog(9);
		} else if (!StringUtil.isValidLength(password) || !StringUtil.isValidLength(confirmPassword)) {
			showErrorDialog(7);
		} else {
			return true;
		}
		return false;
	}

	// 保存用户新注册时的用户信息
	private void saveUserInfo() {
		Logger.debug(TAG, "kexinData.getUserInfo().isNULL" + (appData.getUserSettings() == null));
		UsageStats userInfo = new UsageStats();
		// The record gets the current date-time string in deviceId, the current user id in
		// smsCount and a zero point as location. The id returned by saveSuccessLogin becomes its
		// userId.
		userInfo.deviceId = DateUtil.getCurrentDateTime();
		userInfo.status = 0;
		userInfo.type = 0;
		userInfo.duration = 0.0;
		userInfo.address = "";
		userInfo.nickName = appData.getUserSettings().nickName;
		userInfo.smsCount = appData.getCurrentUserId();
		userInfo.location = new GeoPoint("(0.0,0.0)");

		userInfo.userId = SuccessLoginTable.saveSuccessLogin(userInfo, this);
		appData.setUsageStats(userInfo);
	}

	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 5, the end of appData.init(), is handled. It first checks that the
			// screen is still alive before it navigates.
			switch (msg.what) {
				case 5:
					if (isFinishing()) {
						return;
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					Logger.debug(TAG, "registerProcess");
					RegisterUtil.startRegister(VaultSetupPasswordActivity.this);
					startNextActivity();
					finish();
					break;
				default:
					break;
			}
		}
	};
	private View.OnClickListener continueClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.password_continue_btn:
					// Clicks that come within 2000 ms of the last one are ignored.
					if (DoubleClickGuard.isFastClickWithin(2000L)) {
						return;
					}
					password = passwordEdit.getText().toString();
					confirmPassword = confirmEdit.getText().toString();
					// A fixed name is used; registerUser later stores it as the session nickName.
					vaultName = "cysanoValut";
					if (validatePasswords(password, confirmPassword)) {
						showErrorDialog(2);
					}
					break;
			}
		}
	};

	/**
	 * 绑定数字键盘的单击事件
	 */
	private View.OnClickListener numberClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each keypad view carries its label as a tag: "down", "delete", or the characters to
			// insert.
			String labelString = (String) v.getTag();
			StringBuffer beforeCursorBuffer = new StringBuffer();
			View view = getCurrentFocus();
			// Keys act only while one of the two password fields has focus. Otherwise the click is
			// logged and dropped.
			if ((view != passwordEdit) && (view != confirmEdit)) {
				Logger.warn("VaultSetupPasswordActivity", "number Click onClick wrong");
				return;
			} else {
				String afterCursorStr = "";
				// The text is split at the selection end. For example, "1234" with the cursor at 2
				// gives "12" before and "34" after.
				int cursor = ((EditText) view).getSelectionEnd();
				int totalCount = ((EditText) view).getText().length();
				String beforeCursorStr = ((EditText) view).getText().toString().substring(0, cursor);
				if (totalCount > cursor) {
					afterCursorStr = ((EditText) view).getText().toString().substring(cursor, totalCount);
				}
				beforeCursorBuffer.append(beforeCursorStr);

				// "down" leaves the text unchanged and only sets the cursor again.
				if (labelString.equals("down")) {

				} else if (labelString.equals("delete")) { // delete the character before the cursor
					// Delete removes the character before the cursor. "12" and "34" become "134"
					// with the cursor at 1, and nothing changes when the cursor is at 0.
					if (beforeCursorStr.length() > 0) {
						String preStr = beforeCursorBuffer.substring(0, beforeCursorBuffer.length() - 1);
						beforeCursorBuffer.setLength(0);
						beforeCursorBuffer.append(preStr);
						cursor = cursor > 0 ? cursor - 1 : cursor;
						beforeCursorBuffer.append(afterCursorStr);
						((EditText) view).setText(beforeCursorBuffer.toString());
					}
				} else {
					// Inserting happens only while the field is under its maximum length. With a
					// limit of 6, "1234", the cursor at 2 and the key "5", the result is "12534"
					// with the cursor at 3.
					int allowedMaxLength = FileUtil.getMaxLength((EditText) view);
					int currentLength = beforeCursorStr.length() + afterCursorStr.length();
					if (allowedMaxLength > currentLength) {
						beforeCursorBuffer.append(labelString).append(afterCursorStr);
						cursor = cursor + 1;
						((EditText) view).setText(beforeCursorBuffer.toString());
					}
				}
				((EditText) view).setSelection(cursor);
			}
		}
	};

	private View.OnLongClickListener numberLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			String labelString = (String) v.getTag();
			View view = getCurrentFocus();
			// A long press on delete clears the focused field. Returning false leaves the event
			// unconsumed, so the delete click then runs on an empty field and changes nothing.
			if (labelString.equals("delete")) {
				((EditText) view).setText("");
			}
			return false;
		}
	};
}
