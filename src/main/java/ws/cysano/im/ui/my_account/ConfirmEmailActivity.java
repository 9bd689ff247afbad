/*
 * Runs the email-confirmation step of super password setup: it shows the link email from settings
 * and lets the user resend the link, confirm, or cancel the setup. Confirm and cancel send
 * commands through the Jucore client instance. Their outcomes come back as two broadcast actions
 * handled by resultReceiver, which closes the shared loading dialog and then either finishes the
 * flow or warns the user. onResume registers the receiver, the client callback and the query
 * timer, and onPause undoes each one, so they are active only while the screen is in the
 * foreground.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.account.SuperPasswordQueryTimer;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.SecureParams;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.privatecall.R;

public class ConfirmEmailActivity extends BaseActivity implements  android.view.View.OnClickListener {
	private boolean linking = false;
	private TextView emailText;
	private Button resendButton, changeButton, confirmButton;
	private IClientInstance clientInstance;
	private Jucore core;
	private String pinCode;
	private Country accountInfo;
	private String email;
	private LoadingDialog progressDialog = null;

	/**
	 * Set only when the confirm button is pressed and cleared by the first failed CHECK result, so
	 * that result shows the warning once; other failed CHECK results are ignored.
	 */
	private boolean pendingSetup = false;

	/**
	 * resid is a case code (1 to 5), not a string resource; any other value builds a dialog that
	 * is never shown.
	 */
	private void showAlert(int resid) {
		MessageDialog alert = new MessageDialog(this);

		switch (resid) {
			case 1:
				alert.setTitle(R.string.info);
				alert.setMessage(R.string.my_account_login_duplicate_email);
				alert.setSinglePositiveButton(R.string.ok, null);
				alert.show();
				break;
			//alert for network status error
			case 2:
				alert.setTitle(R.string.my_account_login_connection_out);
				alert.setMessage(R.string.my_account_login_connection_check);
				alert.setSinglePositiveButton(R.string.ok, null);
				alert.show();
				break;
			case 3: {
				// alert for explain why email have no receive
				alert.setTitle(R.string.my_account_email_confirm_not_receive_title);
				String alertContent = getString(R.string.my_account_email_confirm_not_receive_content1)
						+ "\n" + getString(R.string.my_account_email_confirm_not_receive_content2);
				alert.alignMessageLeft();
				alert.setMessage(alertContent);
				alert.setPositiveButton(R.string.setup_continue, new View.OnClickListener() {
					public void onClick(View v) {
						// progressDialog exists here because loadData creates it on every onResume
						// before any dialog can be clicked.
						progressDialog.show();
						linkEmailAccount();
					}
				});
				alert.setNegativeButton(R.string.cancel, null);
				alert.show();

			}
			break;
			case 4:
				alert.setTitleText(getString(R.string.info));
				alert.setMessage(getString(R.string.Key_5138_set_email_confirm_warning_1));
				alert.setPositiveButton(R.string.more_activity_rate_ok, new View.OnClickListener() {
					public void onClick(View v) {
						if (AppDataManager.peekInstance().connected) {
							progressDialog.show();
							cancelSuperPassword();
						} else {
							showAlert(2);
						}
					}
				});
				alert.setNegativeButton(R.string.cancel, null);
				alert.show();
				break;
			case 5:
				alert.setTitleText(getString(R.string.Key_5130_set_email_confirm_title));
				alert.setMessage(getString(R.string.Key_5139_set_email_confirm_warning_content));
				alert.setSinglePositiveButton(R.string.more_activity_rate_ok, null);
				alert.show();
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The window feature is requested before setContentView because Android rejects feature
		// requests once content has been added.
		setContentView(R.layout.super_password_account_confirm_email);

		findViews();
	}

	private void findViews() {
		emailText = (TextView) findViewById(R.id.account_confirm_email_tv);
		resendButton = (Button) findViewById(R.id.account_confirm_email_resend_btn);
		changeButton = (Button) findViewById(R.id.my_login_account_change_btn);
		confirmButton = (Button) findViewById(R.id.account_confirm_email_btn);
	}

	/**
	 * Runs on each onResume, so the receiver registered here is matched by the unregisterReceiver
	 * in onPause. The loading dialog is created once and reused.
	 */
	private void loadData() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		// The same value is later stored as the bound email when the check succeeds.
		email = SettingDao.getSetting(PreferenceKeys.linkEmailFlag, this);
		emailText.setText(email);
		registerResultReceiver();

		// May be null if the launching intent has no "PinCode" extra; it is passed unchanged to
		// LinkEmailAccount.
		pinCode = getIntent().getStringExtra("PinCode");
		accountInfo = PhoneUtil.getLocalCountry(this);

		core = Jucore.getInstance();
		clientInstance = core.getClientInstance();

		// Marks setup as in progress and stores the current account name; a successful cancel or
		// check later clears the flag.
		SettingDao.saveSetting(PreferenceKeys.settingSuperPasswordFlag, true, this);
		SettingDao.saveSetting(PreferenceKeys.passwordOnSettingSuperPasswordKey, AppDataManager
				.peekInstance().getCurrentAccount().name, this);
	}


	private void registerResultReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
		filter.addAction("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33, the NOT_EXPORTED flag stops other apps from sending these actions to
			// this receiver.
			registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(resultReceiver, filter);
		}
	}

	@Override
	public void onClick(View view) {
		// Confirm and resend need a connection and show alert 2 when offline. Both the change and
		// back buttons open the cancel confirmation (alert 4).
		switch (view.getId()) {
			case R.id.account_confirm_email_btn:
				if (AppDataManager.peekInstance().connected) {
					progressDialog.show();
					pendingSetup=true;
					checkSuperPassword();
				} else {
					showAlert(2);
				}
				break;
			case R.id.my_login_account_change_btn:
				showAlert(4);
				break;
			case R.id.account_confirm_email_back_btn:
				showAlert(4);
				break;
			case R.id.account_confirm_email_resend_btn:

				if (AppDataManager.peekInstance().connected) {
					showAlert(3);
				} else {
					showAlert(2);
				}
				break;
			case R.id.account_confirm_email_not_receive_relativelayout:
				Intent intent = new Intent();
				intent.setClass(this, EmailReceiveActivity.class);
				// Request code 0 is matched in onActivityResult, where RESULT_OK from that screen
				// ends this one too.
				startActivityForResult(intent, 0);
				break;
		}
	}

	/**
	 * Sends the device ID, user ID and login token with cookie 0 and tag 6. The CHECK branch of
	 * resultReceiver dismisses the dialog shown before this call.
	 */
	private void checkSuperPassword() {
		String devId = clientInstance.CopyDeviceID();
		long nUserId = clientInstance.GetUserID();
		String token = clientInstance.GetLoginToken();
		clientInstance.CheckSuperPasswordSetup(0l, 6, token,
				devId, nUserId);
	}

	/**
	 * Sends only the device ID, with user ID 0, cookie 0 and tag 5. The CANCEL branch of
	 * resultReceiver handles the outcome.
	 */
	private void cancelSuperPassword() {
		String strDevId = clientInstance.CopyDeviceID();
		long nUserId = 0;
		clientInstance.CancelSetupSuperPassword(0L, 5, strDevId,
				nUserId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// loadData must run first because it assigns core, which is used just below.
		loadData();
		SuperPasswordQueryTimer.getInstance().start();
		// Vault builds register a different callback class, but both forward to the same handler.
		if (AppPackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback callBack = new MyVaultClientInstCallback(this);
			callBack.registHandler(handler);
			core.registInstCallback(callBack);
		} else {
			MyClientInstCallback callBack = new MyClientInstCallback(this);
			callBack.registHandler(handler);
			core.registInstCallback(callBack);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		core.unRegistInstCallback();
		SuperPasswordQueryTimer.getInstance().stop();
		// unregisterReceiver throws if the receiver is not registered, so this relies on the
		// registration made in onResume.
		unregisterReceiver(resultReceiver);
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void linkEmailAccount() {

		// This reads the locale's country code, not its language. It sends 1 for "CN"
		// (case-insensitive) and 0 for anything else.
		String languange = getResources().getConfiguration().locale.getCountry();
		String strEmail = emailText.getText().toString().trim().toLowerCase();
		boolean isCN = false;

		if (languange.equalsIgnoreCase("CN")) {

			isCN = true;

		}

		// Uses a fresh cookie and tag from CmdCookieAndTag. A phone code such as "86" becomes 86,
		// but a non-numeric code would throw NumberFormatException.
		clientInstance.LinkEmailAccount(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), strEmail, pinCode, Integer
						.parseInt(accountInfo.phoneCode), isCN ? 1 : 0);

	}

	/**
	 * callback handler: the answer to a resent link (29) closes its loading dialog
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any code other than 29 is ignored, so its loading dialog stays open.
			switch (msg.what) {
				case 29:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * result receiver
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// handle result of action CANCEL_SUPER_PASSWORD
			String action = intent.getAction();

			if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(action)) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A missing extra reads as -1. Any code other than 0 only closes the dialog and
				// leaves this screen open.
				int errCode = intent.getIntExtra("errCode", -1);

				switch (errCode) {
					case 0:// cancel successfully
						// Result 3 tells the caller that setup was cancelled rather than
						// completed.
						ConfirmEmailActivity.this.setResult(3);
						SettingDao.saveSetting(PreferenceKeys.settingSuperPasswordFlag, false,
								ConfirmEmailActivity.this);
						finish();
						break;
				}

			} else if ("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD".equals(action)) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				int errcode = intent.getIntExtra("errCode", -1);
				// The success path updates the profile and settings, stores the encrypted
				// password, then moves to the success screen.
				if (errcode == 0) {// check successfully

					SecretaryNotifier.setSecurityLevelChanged(ConfirmEmailActivity.this);

					// change the main account name to "main"
					ProfileDetail profile = AppDataManager.peekInstance().getCurrentAccount();
					profile.displayName = "main";
					AccountStore.saveUser(profile, context);

					SettingDao.saveSetting(PreferenceKeys.hasSuperPasswordKey, true, context);
					SettingDao.saveSetting(PreferenceKeys.bindedEmailKey, email, context);
					// Clears the account name that loadData stored when setup started.
					SettingDao.saveSetting(PreferenceKeys.passwordOnSettingSuperPasswordKey, null,
							context);
					SettingDao.saveSetting(PreferenceKeys.settingSuperPasswordFlag, false, context);

					// save the super password
					Base64AesCodec base64AesCodec = new Base64AesCodec();


					LocalKeyManager localKeyManager = new LocalKeyManager();
					// The per-user device key becomes the AES key for the stored password.
					byte[] deviceKee = localKeyManager.getKeyBytes(AppDataManager.peekInstance()
							.getCurrentUserId());


					// Reads the parameters kept in secure storage under "setSuperPasswordCmd". Its
					// double-MD5 password is encrypted and saved for the account's groupId.
					SecureParams params = (SecureParams) SecureStorageHelper.loadObject(
							ConfirmEmailActivity.this, "setSuperPasswordCmd");

					String encryptpass = base64AesCodec.encryptToBase64(params.doubleMd5Password,
							deviceKee);

					AccountStore.saveEncryptedSuperPassword(
							AppDataManager.peekInstance().getCurrentAccount().groupId,
							ConfirmEmailActivity.this, encryptpass);

					// setting email and super password is finished, start new
					// activity
					Intent nextIntent = new Intent();
					nextIntent.setClass(ConfirmEmailActivity.this,
							SetSuperPasswordSuccessActivity.class);
					// The success screen starts before this activity reports RESULT_OK, clears the
					// cache and finishes.
					startActivity(nextIntent);
					ConfirmEmailActivity.this.setResult(RESULT_OK);
					FileUtil.clearCache(ConfirmEmailActivity.this);

					finish();

				} else {
					// show alert dialog
					if (pendingSetup) {
						pendingSetup = false;
						showAlert(5);
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the not-received screen (request 0) is handled here; other results are ignored.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The hardware back key is consumed, so the user leaves through the cancel dialog or a
		// completed result instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
