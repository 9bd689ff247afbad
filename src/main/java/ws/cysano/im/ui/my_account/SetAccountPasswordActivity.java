/*
 * An Android screen that finishes account setup. It reads ids, a region, a registration flag and a
 * password from the launching intent, and shows a numeric keypad that edits whichever EditText has
 * focus. The continue button stores a local account record derived from that intent password, not
 * from the keypad fields. Once the record is saved, it creates keys, albums, folders, default
 * settings and lock-screen images, then sends a login command. It then runs AppDataManager.init()
 * on a worker thread, which posts message 5; the handler answers it by clearing the activity stack
 * and opening MainActivity.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.EditText;

import java.io.File;
import java.util.Date;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.crypto2.LargeFileCrypto;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.AccountCleaner;
import ws.cysano.im.singleton.SingletonHelper;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.adapter.NumberGridAdapter;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SetAccountPasswordActivity extends BaseActivity implements
		OnClickListener {
	private static final String TAG = "SetAccountPasswordActivity";

	private LoadingDialog loadingDialog = null;
	private UserProfile userProfile;
	private AppDataManager accountManager = null;
	private EditText passwordEdit;
	private EditText confirmEdit;

	/**
	 * Filled from the "hasRegist" extra. When true, a successful save also calls startUserService
	 * with the profile's userId.
	 */
	private boolean hasRegistered = false;
	/**
	 * Filled from the "pwd" extra and is null when that extra is absent. The continue button
	 * passes this one value as both arguments to saveAccountAndLogin.
	 */
	private String password = "";
	NumberGridView numberGrid;
	NumberGridAdapter keypadAdapter;

	/**
	 * Created on the thread that builds the activity, so goToMain runs there. Only message code 5
	 * does anything, and only initAccountInBackground sends it, after init has returned.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				goToMain();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Finishes every activity tracked by ActivityStack before starting MainActivity, so the setup
	 * screens are not left behind it. The pinyin index is loaded with the application context
	 * because this activity has just been finished.
	 */
	private void goToMain() {
		SecretaryNotifier.triggerFirstUseReminders(SetAccountPasswordActivity.this);
		KeyboardUtil.hideKeyboard(this);
		SettingDao.saveSetting(PreferenceKeys.clickInAccountViewFlag, true,
				SetAccountPasswordActivity.this);
		ActivityStack.getInstance().finishAll();
		AppDataManager.peekInstance().activated = true;
		AppDataManager.justRegistered = true;
		SingletonHelper.getInstance().trackEvent(this, "Activation");

		SuperPassword.setLoginPasswordAsSuperPassword(true);

		Intent intent = new Intent(SetAccountPasswordActivity.this,
				MainActivity.class);
		startActivity(intent);

		PinyinHelper.loadPinyinIndex(this.getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// remove title bar
		setContentView(R.layout.set_account_password);
		initViews();
		// Must run after initViews, because it sets the keypad adapter on numberGrid, which is
		// still null before findViewById.
		loadAccountData();

	}

	private void initViews() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(getString(R.string.loading));
		numberGrid = (NumberGridView) findViewById(R.id.set_account_password_number_gridview);
	}

	private void loadAccountData() {
		this.accountManager = AppDataManager
				.getInstance(SetAccountPasswordActivity.this);
		userProfile = this.accountManager.getOrCreateUserSettings();
		// Absent extras give 0 for the ids and false for the flag. The values are written into the
		// profile from getOrCreateUserSettings, which saveIfAbsent stores later.
		long kexinId = getIntent().getLongExtra("kexinId", 0);
		long userID = getIntent().getLongExtra("userID", 0);
		Country country = (Country) getIntent().getSerializableExtra("country");
		this.hasRegistered = getIntent().getBooleanExtra("hasRegist", false);
		this.password = getIntent().getStringExtra("pwd");
		userProfile.kexinId = kexinId;
		userProfile.userId = userID;
		userProfile.region = country;
		keypadAdapter = new NumberGridAdapter(this, keypadClickListener,
				keypadLongClickListener);
		numberGrid.setAdapter(keypadAdapter);

	}

	/**
	 * Inserts or deletes at the cursor of the focused EditText by splitting its text at
	 * selectionEnd. Example: text "1234" with the cursor after "12" and key "5" gives "12" + "5" +
	 * "34" = "12534", with the cursor moved to 3. Delete instead gives "1" + "34" = "134", with
	 * the cursor at 1. The "down" key changes nothing and only re-applies the cursor.
	 */
	private OnClickListener keypadClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String number = (String) v.getTag();
			StringBuffer phoneNumberBuffer = new StringBuffer();
			View focusView = getCurrentFocus();
			String tmp = "";
			if (focusView instanceof EditText) {
				int pointBefore = ((EditText) focusView).getSelectionEnd(); // 获取光标前的点
				int pointAll = ((EditText) focusView).getText().length(); // 获取文本的总长度
				String tmpBefore = ((EditText) focusView).getText().toString()
						.substring(0, pointBefore); // 获取光标前的文本
				if (pointAll > pointBefore) {
					tmp = ((EditText) focusView).getText().toString()
							.substring(pointBefore, pointAll); // 获取光标后的文本
				}
				phoneNumberBuffer.append(tmpBefore);
				// 点击下载键
				if (number.equals("down")) {

					// 点击删除键
				} else if (number.equals("delete")) {

					// With the cursor at position 0 there is nothing to delete, so the text and
					// cursor stay as they are.
					if (tmpBefore.length() > 0) {
						String trimmed = phoneNumberBuffer.substring(0,
								phoneNumberBuffer.length() - 1);
						phoneNumberBuffer.setLength(0);

						phoneNumberBuffer.append(trimmed);
						pointBefore = pointBefore > 0 ? pointBefore - 1
								: pointBefore;
						phoneNumberBuffer.append(tmp);

						((EditText) focusView).setText(phoneNumberBuffer
								.toString());
					}
					// 点击其它数字按钮
				} else {
					// A digit is inserted only while the current length is below the value
					// FileUtil.getMaxLength reports for the field. For example, with a limit of 6
					// and six characters already present, the key is ignored.
					if (FileUtil.getMaxLength((EditText) focusView) > tmpBefore
							.length() + tmp.length()) {
						phoneNumberBuffer.append(number).append(tmp);
						pointBefore += 1;

						((EditText) focusView).setText(phoneNumberBuffer
								.toString());
					}
				}
				((EditText) focusView).setSelection(pointBefore);
			} else {
				Logger.error(TAG, "number Click onClick wrong");
			}
		}
	};

	/**
	 * A long press on the delete key empties the focused field in one step. It returns false, so
	 * the long press is not reported as consumed.
	 */
	private OnLongClickListener keypadLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			String number = (String) v.getTag();

			View focusView = getCurrentFocus();
			if (number.equals("delete") && focusView instanceof EditText) {
				((EditText) focusView).setText("");
			}

			return false;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_account_password_back_btn:
			finish();
			break;

		case R.id.set_account_password_continue_btn:
			// Repeated taps that DoubleClickGuard treats as a fast double click are dropped, so a
			// quick second tap does not start a second save and login.
			if (!DoubleClickGuard.isFastDoubleClick()) {
				saveAccountAndLogin(password, password);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
		// Clears the manager's activatePageOpen flag whenever this screen is destroyed, whether by
		// the back button or by finishAll in goToMain.
		AppDataManager.peekInstance().activatePageOpen = false;
		super.onDestroy();
	}

	/**
	 * Inserts two default albums owned by userId, type 1 and type 4, both with defaultFlag 1.
	 * After each insert it resets a LargeFileCrypto directory.
	 */
	public void createDefaultAlbums(int userId) {
		Album album = new Album();
		album.albumName = "Default Album";
		album.albumType = 1;
		album.authorityId = userId;
		album.defaultFlag = 1;
		AlbumDao.insertAlbum(album, this);

		LargeFileCrypto.resetDir();

		// create default video album
		Album vad = new Album();
		vad.albumName = "Default Video Album";
		vad.albumType = 4;
		vad.authorityId = userId;
		vad.defaultFlag = 1;
		AlbumDao.insertAlbum(vad, this);

		LargeFileCrypto.resetSecondaryDir();
	}

	/**
	 * If the record directory already exists, it is removed through FileUtil.deleteFile; otherwise
	 * it is created. The per-user temp folder is then made with mkdirs, which also creates missing
	 * parents. For example, user 7 gets recordDir/7/temp.
	 */
	public void createUserCacheDirs(int userId) {
		String recordDir = StoragePaths.recordDir;

		File file = new File(recordDir);
		if (file.exists()) {
			File record = new File(recordDir);
			FileUtil.deleteFile(record);
		} else {
			file.mkdirs();
		}

		File folder = new File(recordDir + "/" + String.valueOf(userId)
				+ "/temp");
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	/**
	 * Any existing document directory is removed first. The two mkdirs calls then recreate docDir
	 * along with docDir/<id>/My Document and docDir/<id>/temp.
	 */
	public void createUserDocumentDirs(int userId) {
		String docDir = StoragePaths.docDir;

		File file = new File(docDir);
		if (file.exists()) {
			File doc = new File(docDir);
			FileUtil.deleteFile(doc);
		}

		File defaultFolder = new File(docDir + "/" + String.valueOf(userId)
				+ "/My Document");
		defaultFolder.mkdirs();

		File folder = new File(docDir + "/" + String.valueOf(userId) + "/temp");
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	/**
	 * Creates an owner key, an encrypted salted form of password1 and a double hash of it, and
	 * stores them in a ProfileDetail through AccountStore. The result is true only when the save
	 * succeeds and leaves a nonzero groupId. That id then becomes currentUserId and receives the
	 * first user key and a 2048-bit RSA key pair.
	 */
	private boolean loginWithPassword(String password1, String password2) {
		LocalKeyManager keyManager = new LocalKeyManager();
		keyManager.generateOwnerKey();

		byte[] encryptedKey = keyManager.encryptSaltedPassword(password1);

		CryptoIdentifier identifier = new CryptoIdentifier();
		String doubleHash = identifier.computeDoubleHash(password1);

		ProfileDetail profile = new ProfileDetail();
		profile.sortOrder = 1;
		// The long id is cast to int, so only its low 32 bits are kept.
		profile.flags = (int) userProfile.kexinId;
		profile.name = doubleHash;
		profile.thumbnail = encryptedKey;
		profile.displayName = "main";

		boolean result = AccountStore.saveAccount(profile, this);
		Logger.info(TAG, "result=======" + result);
		// A save that returns true but leaves groupId at 0 is still reported as a failure, and
		// none of the key setup below runs.
		if (result && profile.groupId != 0) {
			Logger.debug(TAG, "user.id=======" + profile.groupId);
			PreferenceKeys.putInt2("currentUserId", profile.groupId, this);

			keyManager.addFirstUserKey(profile.groupId);

			AppDataManager.mainPassword = password1;

			// Generate key pair and init keys
			CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
			// Ensures a 2048-bit RSA key pair exists, then loads the keys through a fresh manager
			// instance.
			cryptoKeyManager.ensureRsaKeyPair(2048, this);
			cryptoKeyManager = new CryptoKeyManager();
			cryptoKeyManager.initRsaKeys(this);
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Encrypts the stored super-password MD5 as Base64 AES, using the key bytes of the current
	 * user id, and saves it under the current account's groupId. It is called only after
	 * loginWithPassword has succeeded, which added the user key for that group id.
	 */
	private void updateSuperPassword() {
		Base64AesCodec aesCodec = new Base64AesCodec();
		LocalKeyManager keyManager = new LocalKeyManager();
		byte[] key = keyManager.getKeyBytes(AppDataManager.peekInstance()
				.getCurrentUserId());
		String superPassword = AppDataManager.peekInstance().superPasswordMd5;
		String encryptedSuperPassowrd = aesCodec.encryptToBase64(superPassword,
				key);
		AccountStore.saveEncryptedSuperPassword(AppDataManager.peekInstance().getCurrentAccount().groupId,
				this, encryptedSuperPassowrd);
	}

	// pwd & confirmPwd
	private void saveAccountAndLogin(String passwd, String confirmPasswd) {
		// Every step below depends on the account having been saved. On failure the method only
		// logs, and the user stays on this screen.
		boolean result = loginWithPassword(passwd, confirmPasswd);
		if (result) {
			this.userProfile.saveIfAbsent(this);
			if (hasRegistered) {
				startUserService(this.userProfile.userId);
			}

			boolean hasSuperPassword = SettingDao.getBooleanSetting(
					PreferenceKeys.hasSuperPasswordKey, this);
			if (hasSuperPassword) {
				updateSuperPassword();
			}

			createDefaultAlbums(AppDataManager.peekInstance()
					.getCurrentUserId());
			createUserDocumentDirs(AppDataManager.peekInstance()
					.getCurrentUserId());
			createUserCacheDirs(AppDataManager.peekInstance()
					.getCurrentUserId());
			// insert default records
			ChatPersonalSetDao.insertDefaultSet(this, AppDataManager
					.peekInstance().getCurrentUserId());

			// Sets the post-registration defaults for the new account and records the registration
			// time as formatted by DateUtil.
			PreferenceKeys.putBoolean2("directLogin", false, this);
			PreferenceKeys.putBoolean2("enterValut", false, this);
			PreferenceKeys.putInt2("audioNumber", 0, this);
			PreferenceKeys.putString2("RegistTime",
					DateUtil.formatDate(new Date(System.currentTimeMillis())),
					this);
			PreferenceKeys.putBoolean2("showTip", false, this);

			// Existing lock-screen images are cleared before the defaults are inserted, so the
			// defaults are not added twice.
			LockScreenTable.clearLockScreenImages(this);
			LockScreenTable.insertDefaultLockScreenImages(this);

			LargeFileCrypto.createAppDir();

			String content = this.getIntent().getStringExtra("content");
			String photoStr = this.getIntent().getStringExtra("photoStr");
			// The optional "content" and "photoStr" extras are saved only when they are non-empty.
			if (!StringUtil.isEmpty(content)) {
				Logger.debug(TAG, "save send email content");
				SettingDao.saveSetting(PreferenceKeys.emailContentKey, content,
						this);
			}
			if (!StringUtil.isEmpty(photoStr)) {
				SettingDao.saveSetting(PreferenceKeys.photoStrKey, photoStr,
						this);
			}
			SettingDao.saveSetting(PreferenceKeys.loginBindEmailAccountKey,
					true, this);

			// login
			LoginCmd cmd = new LoginCmd();
			// Logs in with presence value 2 and an empty presence message, and marks the local
			// profile as not visible.
			cmd.enum_PRESENCE = 2;
			cmd.presenceMessage = "";
			userProfile.isVisible = false;
			Jucore.getInstance().getClientInstance().Login(0l, 0, cmd);

			// Send google analytics event
			AnalyticsReporter.sendEvent(SetAccountPasswordActivity.this,
					"Login", "Login", null, 0L);

			// The move to MainActivity happens later, when message 5 arrives. clearCache runs
			// right after the thread starts and does not wait for init.
			initAccountInBackground();

			FileUtil.clearCache(this);

		} else {
			Logger.info("SetupPasswordActivity", "saveUser fail");
		}
	}

	/**
	 * Runs accountManager.init() off the calling thread so that work does not block it.
	 */
	private void initAccountInBackground() {
		new Thread() {

			public void run() {
				accountManager.init();
				// Posted only after accountManager.init() returns on the worker thread, so
				// goToMain() runs on the handler's thread once init has finished.
				handler.sendEmptyMessage(5);
			}
		}.start();
	}

	/**
	 * Passes the profile's userId to AccountCleaner together with this activity.
	 */
	private void startUserService(long current) {
		AccountCleaner.sendSwitchAccountMessages(current,
				SetAccountPasswordActivity.this);
	}
}
