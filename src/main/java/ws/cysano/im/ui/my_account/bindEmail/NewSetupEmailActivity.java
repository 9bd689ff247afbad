/*
 * Lets the user enter an email address and uses it to set up a super password for the signed-in
 * account. A confirm tap checks the email's format and connectivity, then sends an activation
 * check through the client instance. Replies reach ActivityHandler through the callback registered
 * in onResume, and the callback is removed in onPause, so replies are only handled while the
 * screen is in the foreground. On success, submitSuperPassword builds a SetupSuperPasswordCmd from
 * the password, email, location and security Q&A. resultReceiver then reacts to the setup and
 * space-URL result broadcasts by uploading keys, showing errors or opening ConfirmEmailActivity.
 */
package ws.cysano.im.ui.my_account.bindEmail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.crypto2.AesKeyManager;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.SecureParams;
import ws.cysano.im.model.account.TokenGenerator;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.my_account.ConfirmEmailActivity;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class NewSetupEmailActivity extends BaseActivity implements
		OnClickListener {

	private boolean dialogShowing = false;

	private LoadingDialog progressDialog = null;

	/**
	 * Handed to the client-instance callback in every onResume. Server replies arrive as Messages
	 * whose what selects the step and whose arg1 carries the result.
	 */
	Handler handler = new ActivityHandler(this);
	private TextView timeView;
	private String tempCode;
	private Button confirmButton;
	private EditText emailEdit;
	private Country accountInfo;

	private String savedEmail;

	private Jucore jucore;

	private IClientInstance clientInstance;

	/**
	 * Copied once from the application in initData. submitSuperPassword truncates it to a whole
	 * number before using it.
	 */
	private double latitude;

	private double longitude;

	private TextView closeTextView;
	private Button backButton;

	/**
	 * Holds the activity through a SoftReference, so a pending message does not by itself keep the
	 * activity strongly reachable.
	 */
	private static class ActivityHandler extends Handler {
		private SoftReference<NewSetupEmailActivity> activityRef;

		public ActivityHandler(NewSetupEmailActivity activity) {
			activityRef = new SoftReference<NewSetupEmailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewSetupEmailActivity activity = activityRef.get();
			// A message that arrives after the activity is gone or finishing is dropped, so no
			// dialog or view is touched on a dead screen.
			if (activity == null || activity.isFinishing()) {
				return;
			}

			switch (msg.what) {
			// Reply to the activation check sent by sendActivationRequest. The loading dialog is
			// dismissed first in either branch.
			case 27:
				if (activity.progressDialog != null
						&& activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
				}
				// An arg1 of 0 shows the duplicate-email dialog and stops. Any other value
				// continues the flow.
				if (msg.arg1 == 0) {

					activity.showTipDialog(1);
					AnalyticsReporter.sendEvent(activity, "bind email",
							"已经绑定到其他用户", null, 0L);

				} else {
					// Stores the trimmed, lower-cased email for the next screen. Request code 5
					// routes that screen's result into onActivityResult.
					AppDataManager.peekInstance().email =activity.emailEdit.getText().toString().trim().toLowerCase();
					activity.startActivityForResult(new Intent(activity,NewSuperPasswordSecurityQuestionActivity.class),5);
				}
				break;
			// Reply that leads on to submitSuperPassword when arg1 is 0. An arg1 of 60320 shows
			// dialog 6, and any other failure shows the generic failure dialog 7.
			case 32:
				if (activity.progressDialog != null
						&& activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
				}

				if (msg.arg1 == 0) {
					// The stored bound email is cleared to an empty string before the super
					// password is submitted.
					SettingDao.saveSetting(PreferenceKeys.bindedEmailKey, "",
							activity);
					activity.submitSuperPassword();

				} else {
					if (msg.arg1 == 60320) {
						activity.showTipDialog(6);
					} else {

						activity.showTipDialog(7);
					}
				}
				break;
			// arg1 carries the number to show as plain text, for example 42 shows "42".
			case 60:
				int count = msg.arg1;
				activity.timeView.setText(String.valueOf(count));
				break;
			// Shows the confirm button again. Nothing in this class ever hides it.
			case 50:
				activity.confirmButton.setVisibility(View.VISIBLE);
				break;
			case 30:
				/* FINISH ACTIVITY */
				activity.finish();
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Builds and shows one MessageDialog per alert type. An alert type with no matching case
	 * creates the dialog but never shows it. It returns early while finishing, because showing a
	 * dialog on a finishing activity can fail.
	 */
	private void showTipDialog(int alertType) {
		if (isFinishing()) {
			return;
		}
		MessageDialog dialog = new MessageDialog(this);
		switch (alertType) {
		case 0:
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.Key_5267_new_email_set_note);
			dialog.setNegativeButton(R.string.cancel,
					null);
			dialog.setPositiveButton(R.string.private_continue,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Connectivity is checked again when Continue is pressed, because it
							// may have changed while the dialog was open.
							if (AppDataManager.peekInstance().connected) {
							progressDialog.show();
							clientInstance.UnregisterEmail(
											CmdCookieAndTag.getIncCmdCookie(),
										CmdCookieAndTag.getIncCmdTag(),
										savedEmail);
							} else {
								showTipDialog(4);
						}
						}
					});
			dialog.show();
			break;
		case 1:
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.my_account_login_duplicate_email);
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.show();
			break;
		case 2:
			dialog.setTitle(R.string.Key_5166_tips);
			dialog.setMessage(R.string.my_account_login_duplicate_email);
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.show();
			break;
		case 4:
			dialog.setTitle(R.string.my_account_login_connection_out);
			dialog.setMessage(R.string.my_account_login_connection_check);
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.show();
			break;
		case 6:
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.my_account_show_protect);
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.show();
			break;
		case 7:
			/* showing fail dialog */
			dialog.setTitle(R.string.error);
			dialog.setMessage(R.string.my_account_show_operate_fail);
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.show();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When the screen was opened with a "fromConfirm" extra, the close text replaces the back
		// button. The null checks cover onStart running before views are bound.
		if (getIntent().hasExtra("fromConfirm") && closeTextView != null
				&& backButton != null) {
			closeTextView.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_link_email_new);
		bindViews();
		initData();
	}

	private void bindViews() {
		emailEdit = (EditText) findViewById(R.id.set_login_link_email);
		confirmButton = (Button) findViewById(R.id.set_login_link_email_confirm_btn);

		timeView = (TextView) findViewById(R.id.set_login_accout_time_tv);

		closeTextView = (TextView) findViewById(R.id.new_link_email_first_top_close_textview);
		backButton = (Button) findViewById(R.id.set_login_account_back_btn);

	}

	/**
	 * Loads the location, the saved bound email and the client instance. It must run after
	 * bindViews, because it writes into emailEdit.
	 */
	private void initData() {
		KexinApp application = (KexinApp) getApplication();
		latitude = application.latitude;
		longitude = application.longitude;
		// A previously saved bound email pre-fills the field. An empty or missing setting leaves
		// the field blank.
		savedEmail = SettingDao
				.getSetting(PreferenceKeys.bindedEmailKey, this);
		if (!StringUtil.isEmpty(savedEmail)) {
			emailEdit.setText(savedEmail);
		}
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		progressDialog = new LoadingDialog(this);
		accountInfo = PhoneUtil.getLocalCountry(this);
		SettingDao.saveSetting(PreferenceKeys.clickInAccountViewFlag, true, this);
	}

	/* CHECK THE USER'S EMAIL */
	private boolean isValidEmail(String string) {
		String check = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(string);
		return matcher.matches();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Vault builds register the vault callback variant, and other builds register the standard
		// one. Both forward replies to the same handler.
		if (AppPackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback callback = new MyVaultClientInstCallback(
					this);
			callback.registHandler(handler);
			jucore.registInstCallback(callback);
		} else {
			MyClientInstCallback callback = new MyClientInstCallback(this);
			callback.registHandler(handler);
			jucore.registInstCallback(callback);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// After this, replies no longer reach the handler until onResume registers a callback
		// again.
		jucore.unRegistInstCallback();
	}

	@Override
	protected void onDestroy() {

		// Dismissed before super.onDestroy, so the dialog window does not outlive the activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_login_account_back_btn:
			KeyboardUtil.hideKeyboard(this);
			finish();
			break;
		case R.id.set_login_link_email_confirm_btn:
			// The format check uses the trimmed text with its original case. Lower-casing happens
			// only when the email is sent or stored.
			if (isValidEmail(emailEdit.getText().toString().trim())) {
				if (AppDataManager.peekInstance().connected) {
					/* CONNECTION IS NORMAL */
					progressDialog.show();
					// A fresh token is generated on every confirm tap.
					tempCode = new TokenGenerator().generate();
					sendActivationRequest();
				} else {

					showTipDialog(4);

				}
			} else {
				ToastUtil.show(this, R.string.my_account_login_email_tip);
			}
			break;

		// Broadcasts the close action before finishing, so any listener for that action can also
		// close.
		case R.id.new_link_email_first_top_close_textview:
			BroadcastActions.sendBroadcast(
					"action_new_link_email_activity_close_btn",
					this);
			finish();
			break;
		}
	}

	/* ACTIVATION REQUEST INTERFACE */
	private void sendActivationRequest() {
		// Sends the device id, the lower-cased email and the numeric phone code of the local
		// country with the activation check. The reply comes back as handler message 27.
		String deviceId = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
		String email = emailEdit.getText().toString().trim().toLowerCase();
		// Integer.parseInt throws NumberFormatException if phoneCode is not a plain integer, and
		// that exception is not caught here.
		int callCode = Integer.parseInt(accountInfo.phoneCode);
		clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), 1, callCode, deviceId,
				"com.kexing.im", email);
	}
	
	
	/**
	 * Assembles and sends the SetupSuperPasswordCmd. It reads the password, security question and
	 * answer, GPS secret and salts from AppDataManager, so those must already be filled in by the
	 * earlier screens.
	 */
	private void submitSuperPassword() {
		KexinApp application = (KexinApp) getApplication();
		AppDataManager appData = AppDataManager.peekInstance();
		SetupSuperPasswordCmd setSuperPasswordCmd = new SetupSuperPasswordCmd();

		/* set super password cmd */
		String password = AppDataManager.password;
		/* 三次MD5密码 */
		String passWordMD5 = clientInstance
				.MD5Digest(clientInstance
						.MD5Digest(clientInstance.MD5Digest(password)));

		setSuperPasswordCmd.deviceId = clientInstance.CopyDeviceID();
		setSuperPasswordCmd.userId = clientInstance.GetUserID();
		setSuperPasswordCmd.token = clientInstance.GetLoginToken();
		setSuperPasswordCmd.noCode = "0";
		String json = null;
		String securityQuestions = null;
		String passToken = null;

		// If UTF-8 encoding fails, json, secureQAs and passwordToken stay unset and passwordHash
		// is not updated.
		try {
			json = URLEncoder.encode(buildEmailInfoJson(), "utf-8");
			securityQuestions = URLEncoder
					.encode(buildSecureQuestionsJson(), "utf-8");
			passToken = URLEncoder.encode(passWordMD5, "utf-8");

			setSuperPasswordCmd.secureQAs = securityQuestions;
			setSuperPasswordCmd.json = json;
			setSuperPasswordCmd.passwordToken = passToken;
			AppDataManager.peekInstance().passwordHash = passWordMD5;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The casts to long truncate toward zero. For example 39.98 becomes "39" and -0.7 becomes
		// "0". These strings are reused in keyDataB, so the key derivation sees the same values.
		setSuperPasswordCmd.latitude = String.valueOf((long) latitude);
		setSuperPasswordCmd.longitude = String.valueOf((long) longitude);
		setSuperPasswordCmd.radius = 1;

		/* gpsHint加密set */
		String gpsSecret = appData.gpsSecret;
		// The GPS secret is AES-encrypted with the app key and Base64-encoded as URL-safe text
		// without line breaks.
		AesCipher c = new AesCipher();
		byte[] encryptFileData = c.encrypt(gpsSecret.getBytes(),
				KexinApp.encodedKeyData);
		String gpsHint = Base64.encodeToString(encryptFileData, Base64.URL_SAFE
				| Base64.NO_WRAP);
		setSuperPasswordCmd.gpsHint = gpsHint;
		setSuperPasswordCmd.clientIP = jucore.getSystemContext()
				.getLocalIpAddress();

		// Generates one random AES key and wraps it twice. Key A comes from the password, and key
		// B comes from the email, location and security Q&A. Either one can recover it.
		try {
			AesKeyManager aesKeyManager = new AesKeyManager();
			byte[] randomAesKey = aesKeyManager.generateKey();
			String perUserSalt = StringUtil.randomString(16);
			String aesKeyEncryptedA = null;
			String aesKeyEncryptedB = null;
			String cloudAesKey = null;
			String keyFileEncrypted = null;
			String deviceEncrypted = null;

			LocalKeyManager localKeyManager = new LocalKeyManager();
			/* 拼接keyA , c里需要发送 */
			String keyDataA = clientInstance
					.MD5Digest(clientInstance.MD5Digest(password));
			// Key A is derived from the double-MD5 of the password, salted with a random
			// 16-character per-user salt plus saltA, producing 256 bits.
			byte[] derivedKeyA = localKeyManager.deriveKey(keyDataA,
					(perUserSalt + appData.saltA).getBytes(),
					appData.iterationsA, 256);
			AesCipher aesCipher = new AesCipher();
			byte[] encryptAesKeyA = aesCipher.encrypt(randomAesKey, derivedKeyA);
			aesKeyEncryptedA = Base64.encodeToString(encryptAesKeyA,
					Base64.URL_SAFE | Base64.NO_WRAP);

			/* 拼接keyB , c里需要发送 */
			String keyDataB = emailEdit.getText().toString().trim().toLowerCase() + "_"
					+ setSuperPasswordCmd.latitude + "_"
					+ setSuperPasswordCmd.longitude + "_"
					+ appData.securityQuestion + "_" + appData.securityAnswer;

			appData.derivedKeyHash = clientInstance.MD5Digest(keyDataB);

			byte[] derivedKeyB = localKeyManager.deriveKey(appData.derivedKeyHash,
					(perUserSalt + appData.saltB).getBytes(),
					appData.iterationsB, 256);
			AesCipher aesCipherKeyB = new AesCipher();
			byte[] encryptAesKeyB = aesCipherKeyB
					.encrypt(randomAesKey, derivedKeyB);
			aesKeyEncryptedB = Base64.encodeToString(encryptAesKeyB,
					Base64.URL_SAFE | Base64.NO_WRAP);

			// A new key file is encrypted under key C, which is derived from the Base64 text of
			// the random key and saltC. The result is later written to keys.txt.
			byte[] cloudKeyFile = aesKeyManager.generateKeyFile();

			String randomAesKey64decode = Base64.encodeToString(randomAesKey,
					Base64.NO_WRAP);
			byte[] derivedKeyC = localKeyManager.deriveKey(randomAesKey64decode,
					(perUserSalt + appData.saltC).getBytes(),
					appData.iterationsC, 256);
			AesCipher aesCipherKeyC = new AesCipher();
			byte[] encryptkeyFile = aesCipherKeyC
					.encryptFile(cloudKeyFile, derivedKeyC);
			cloudAesKey = Base64.encodeToString(encryptkeyFile,
					Base64.NO_WRAP);

			String passWordEncrypted = Base64.encodeToString(
					new AesCipher().encrypt(clientInstance.MD5Digest(clientInstance.MD5Digest(password)).getBytes(),
							KexinApp.encodedKeyData),
					Base64.URL_SAFE | Base64.NO_WRAP);

			deviceEncrypted = passWordEncrypted;
			// The cookie is a dot-separated string: fixed prefix, encrypted password digest,
			// algorithm tag, per-user salt, then wrapped keys A and B. None of these parts may
			// contain a dot. The URL-safe Base64 and the alphanumeric salt satisfy this.
			setSuperPasswordCmd.secureCookie = "version2.200." + deviceEncrypted
					+ ".algver1." + perUserSalt + "."
					+ aesKeyEncryptedA + "." + aesKeyEncryptedB;

			KeyFileWriter keyFileWriter = new KeyFileWriter();
			// Any exception in this block skips the rest of it, including this write and the token
			// save. The command is still sent afterwards, without secureCookie.
			keyFileWriter.writeFile(StoragePaths.cloudDir, "keys.txt", cloudAesKey);

			// The double-MD5 password digest is stored under the app key for later use.
			SettingDao.saveSetting("encryptpasswordtoken",
					Base64.encodeToString(
							new AesCipher().encrypt(keyDataA.getBytes(), KexinApp.encodedKeyData),
							Base64.URL_SAFE | Base64.NO_WRAP),
					this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.debug("SetupSuperPassword",
				"deviceId =" + setSuperPasswordCmd.deviceId + ", userId="
						+ setSuperPasswordCmd.userId + ", json="
						+ setSuperPasswordCmd.json + ", gpsHint="
						+ setSuperPasswordCmd.gpsHint);
		// Persists the command's fields together with the double-MD5 password digest, and
		// separately persists the secure cookie.
		SecureStorageHelper.saveObject(this, "setSuperPasswordCmd",
				new SecureParams(setSuperPasswordCmd.json,
						setSuperPasswordCmd.gpsHint,
						setSuperPasswordCmd.secureCookie,
						setSuperPasswordCmd.passwordToken,
						setSuperPasswordCmd.secureQAs,
						setSuperPasswordCmd.latitude,
						setSuperPasswordCmd.longitude,
						clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.password))));
		SecureParams paramsSecure = (SecureParams) SecureStorageHelper
				.loadObject(this, "setSuperPasswordCmd");
		SecureStorageHelper.saveSecureString(this,
				setSuperPasswordCmd.secureCookie);

		// The command's outcome is reported through resultReceiver's SET_SUPERPASSWORD branch.
		clientInstance.SetupSuperPassword(0L, 4, setSuperPasswordCmd, 0L);
	}

	/* 验证问题及答案 */
	private String buildSecureQuestionsJson() {
		// Builds a one-element JSON array holding double-MD5 digests of the question ("q") and the
		// answer ("a"). It returns null if anything throws.
		AppDataManager appData = AppDataManager.peekInstance();
		String security = null;

		try {
			JSONObject jsonObj = new JSONObject();
			String question = clientInstance.MD5Digest(clientInstance.MD5Digest(appData.securityQuestion));
			String answer = clientInstance.MD5Digest(clientInstance.MD5Digest(appData.securityAnswer));
			jsonObj.put("q", question);
			jsonObj.put("a", answer);
			List<JSONObject> qaList = new ArrayList<JSONObject>();
			qaList.add(jsonObj);
			JSONArray qaArray = new JSONArray();
			qaArray.addAll(qaList);
			security = qaArray.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return security;
	}

	/* 验证邮箱 */
	private String buildEmailInfoJson() {
		// Builds the email JSON with the plain, encrypted and MD5 forms of the lower-cased email,
		// plus language, phone country code and client core version.
		String json = null;
		Locale locale = getResources().getConfiguration().locale;
		String countryCode = locale.getCountry();
		int localCountryCode = Integer.parseInt(accountInfo.phoneCode);
		long clientVersion = clientInstance.GetClientCoreVersion();

		String email = emailEdit.getText().toString().trim().toLowerCase();
		String emailEncrypt = clientInstance.Encrypt(email);
		
		Logger.debug("setsuperpassword---email", emailEncrypt);
		String emailMd5 = clientInstance.MD5Digest(email);
		// Language is 1 only when the device locale's country is CN, case-insensitively. Any other
		// country, including an empty one, gives 0.
		boolean localIsZH = countryCode
				.equalsIgnoreCase("CN");
		int language = 0;
		if (localIsZH) {
			language = 1;
		}

		// Any exception while building the JSON leaves json null, and null is what the caller
		// receives.
		try {
			org.json.JSONObject jsonObj = new org.json.JSONObject();
			jsonObj.put("Email", email);
			try {
				URLEncoder.encode(emailEncrypt, "utf-8");
				jsonObj.put("EmailEncrypt", emailEncrypt);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			jsonObj.put("EmailMd5", emailMd5);
			jsonObj.put("Language", language);
			jsonObj.put("CountryCode", localCountryCode);
			jsonObj.put("ClientVersion", clientVersion);
			Log.i("JsonString :", jsonObj.toString());
			json = jsonObj.toString();
		} catch (Exception e) {
		}

		return json;
	}


	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 5 is used both for the security-question screen and for
		// ConfirmEmailActivity.
		if (requestCode == 5) {
			
			// RESULT_OK passes success up to this screen's caller and closes it. Result code 3
			// only clears the email field so the user can enter another address.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else if(resultCode == 3){
				emailEdit.setText("");
			}
		}
	}
	
	/**
	 * Handles the setup and space-URL result broadcasts by their errCode extra. A broadcast
	 * without that extra reads as -1 and falls into the default branch.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD".equals(intent.getAction())) {
				int errCode = intent.getIntExtra("errCode", -1);
				switch (errCode) {
				// On success the loading dialog stays open while KeysUploadThread uploads keys
				// with the stored password hash and the lower-cased email.
				case 0:
					new KeysUploadThread(
							NewSetupEmailActivity.this,
							AppDataManager.peekInstance().passwordHash,
							emailEdit.getText().toString().trim()
									.toLowerCase()).start();

					break;
				case 80301:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showTipDialog(1);

					break;
				case 80303:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showTipDialog(2);
					break;
				case 80860:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showTipDialog(3);
					break;
				default:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showTipDialog(7);
					break;
				}
			} else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
				// The loading dialog is always dismissed for this action. Only errCode 0 acts, and
				// any other code is silently ignored.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				int errCode = intent.getIntExtra("errCode", -1);
				switch (errCode) {
				case 0:

					// Records the linked email, then opens ConfirmEmailActivity with request code
					// 5, whose result onActivityResult handles.
					SettingDao.saveSetting(
							PreferenceKeys.linkEmailFlag,
							emailEdit.getText().toString().trim()
									.toLowerCase(),
							NewSetupEmailActivity.this);
					Intent intent2 = new Intent();
					intent2.setClass(NewSetupEmailActivity.this,
							ConfirmEmailActivity.class);
					NewSetupEmailActivity.this.startActivityForResult(intent2,
							5);
					break;

				default:
					break;
				}
			}
		}
	};
	
}
