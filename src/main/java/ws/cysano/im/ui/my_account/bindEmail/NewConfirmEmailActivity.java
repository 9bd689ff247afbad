/*
 * Drives the confirm step after a super password has been requested: it shows the saved email and
 * lets the user confirm, resend the link, change the email or quit. Each onResume runs loadData,
 * which creates progressDialog, registers resultReceiver and marks the setup as in progress in
 * settings. onResume then starts SuperPasswordQueryTimer and registers a client callback that
 * forwards messages to handler, and onPause undoes the callback, the timer and the receiver.
 * Confirm sends CheckSuperPasswordSetup and change sends CancelSetupSuperPassword. Their results
 * arrive as the CHECK and CANCEL broadcasts in resultReceiver, which saves the final state or
 * returns to the guide page.
 */
package ws.cysano.im.ui.my_account.bindEmail;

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
import android.widget.Toast;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.account.SuperPasswordQueryTimer;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.SecureParams;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.my_account.EmailReceiveActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.privatecall.R;

/**
 * 设置superpassword之后，绑定email的第一个界面
 */
public class NewConfirmEmailActivity extends BaseActivity implements View.OnClickListener {

	private TextView emailTextView;
	private Button resendButton;
	private Button changeEmailButton;
	private Button confirmButton;

	/**
	 * Read again from settings on each onResume; resultReceiver stores this value as the bound
	 * email on success.
	 */
	private String email;
	/**
	 * PinCode extra from the starting intent, passed unchanged to LinkEmailAccount; it is null
	 * when the extra is absent.
	 */
	private String pinCode;
	private Country localCountry;

	private Jucore jucore;
	private IClientInstance clientInstance;

	private boolean dialogShowing = false;
	private LoadingDialog progressDialog = null;
	/**
	 * Set only by the confirm button, so a failed CHECK broadcast shows the error dialog once and
	 * only after the user asked for the check; later failures are ignored until the next click.
	 */
	private boolean waitingForCheck = false;

	/**
	 * Ids passed to showTipDialog to choose which dialog it builds.
	 */
	private static final int DIALOG_DUPLICATE_EMAIL = 1;
	private static final int DIALOG_NETWORK_ERROR = 2;
	private static final int DIALOG_LINK_EMAIL_ERROR = 3;
	private static final int DIALOG_GOTO_CANCEL = 4;
	private static final int DIALOG_GOTO_CANCEL_ERROR = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.super_password_account_confirm_email_new);
		initViews();
	}

	/**
	 * This only binds views. progressDialog is not created until onResume runs
	 * loadData, so the click paths that show it depend on that.
	 */
	private void initViews() {
		emailTextView = (TextView) this.findViewById(R.id.account_confirm_email_tv);
		resendButton = (Button) this.findViewById(R.id.account_confirm_email_resend_btn);
		changeEmailButton = (Button) this.findViewById(R.id.my_login_account_change_btn);
		confirmButton = (Button) this.findViewById(R.id.account_confirm_email_btn);

		TextView newLinkEmailBack = (TextView) findViewById(R.id.new_link_email_top_close_textview);
		newLinkEmailBack.setOnClickListener(this);
	}

	private void loadData() {
		progressDialog = new LoadingDialog(this);
		email = SettingDao.getSetting(PreferenceKeys.linkEmailFlag, NewConfirmEmailActivity.this);
		emailTextView.setText(email);
		// Registered here and unregistered in onPause, so each resume and pause pair adds and
		// removes one registration.
		registerResultReceiver();

		pinCode = this.getIntent().getStringExtra("PinCode");
		localCountry = PhoneUtil.getLocalCountry(NewConfirmEmailActivity.this);

		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();

		// Marks the setup as in progress and stores the current account name.
		// GuidePageLinkEmailActivity reads this flag to send the user straight here, and a
		// successful check or cancel clears it again.
		SettingDao.saveSetting(PreferenceKeys.settingSuperPasswordFlag, true, this);

		SettingDao.saveSetting(PreferenceKeys.passwordOnSettingSuperPasswordKey, AppDataManager.peekInstance()
				.getCurrentAccount().name, this);

	}

	private void registerResultReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
		filter.addAction("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(resultReceiver, filter);
		}
	}

	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(intent.getAction())) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Any code other than 0, including -1 when the extra is missing, only closes the
				// loading dialog and keeps the user on this screen.
				int errCode = intent.getIntExtra("errCode", -1);
				switch (errCode) {
				case 0:
					SettingDao.saveSetting(PreferenceKeys.settingSuperPasswordFlag, false, NewConfirmEmailActivity.this);
					// Goes back to the guide page with 'fromConfirm', whose onStart then opens
					// NewSetupEmailActivity for a new email; CLEAR_TOP closes activities above an
					// existing guide page in the task.
					Intent intent1 = new Intent(NewConfirmEmailActivity.this, GuidePageLinkEmailActivity.class);
					intent1.putExtra("fromConfirm", "fromConfirmChangeBtn");
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent1);
					finish();
					break;
				default:
					break;
				}
			} else if ("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD".equals(intent.getAction())) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				int errCode = intent.getIntExtra("errCode", -1);
				if (errCode == 0) {

					// On success the account is renamed, and the super password, the bound email
					// and the cleared in-progress values are stored before the password hash is
					// saved.
					SecretaryNotifier.triggerMasterPasswordNotSet(NewConfirmEmailActivity.this);
					ProfileDetail currentUser = AppDataManager.peekInstance().getCurrentAccount();
					currentUser.displayName = "main";
					AccountStore.saveUser(currentUser, context);
					SettingDao.saveSetting(PreferenceKeys.hasSuperPasswordKey, true, context);// 保存已经设置了SuperPassword.
					SettingDao.saveSetting(PreferenceKeys.bindedEmailKey, email, context);// 保存已经设置了绑定的email.
					SettingDao.saveSetting(PreferenceKeys.passwordOnSettingSuperPasswordKey, null, context);
					SettingDao.saveSetting(PreferenceKeys.settingSuperPasswordFlag, false, context);

					// The double-MD5 password loaded under 'setSuperPasswordCmd' is encrypted by
					// codec with the key bytes for the current user id and saved for the account's
					// groupId.
					Base64AesCodec codec = new Base64AesCodec();
					LocalKeyManager localKeyManager = new LocalKeyManager();
					byte[] initKey = localKeyManager.getKeyBytes(AppDataManager.peekInstance().getCurrentUserId());
					SecureParams secureParams = (SecureParams) SecureStorageHelper.loadObject(NewConfirmEmailActivity.this,
							"setSuperPasswordCmd");
					String doubleMD5Superpassword = secureParams.doubleMd5Password;
					String cipherKey = codec.encryptToBase64(doubleMD5Superpassword, initKey);
					AccountStore.saveEncryptedSuperPassword(AppDataManager.peekInstance().getCurrentAccount().groupId,
							NewConfirmEmailActivity.this, cipherKey);
					// The result is set before finish so that a caller which started this screen
					// for a result sees RESULT_OK.
					NewConfirmEmailActivity.this.setResult(RESULT_OK);

					FileUtil.finishPasswordSetup(NewConfirmEmailActivity.this);

					Toast.makeText(NewConfirmEmailActivity.this, R.string.Key_6782, Toast.LENGTH_SHORT).show();
					AnalyticsReporter.sendEvent(NewConfirmEmailActivity.this, "bind email", "绑定邮箱成功", null, 0L);
					NewConfirmEmailActivity.this.finish();
				} else {
					if (waitingForCheck) {
						waitingForCheck = false;
						showTipDialog(DIALOG_GOTO_CANCEL_ERROR);
					}
				}
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_confirm_email_btn:
			// The check is sent only while connected, and the loading dialog stays up until a
			// CHECK or CANCEL broadcast dismisses it.
			if (AppDataManager.peekInstance().connected) {
				progressDialog.show();
				waitingForCheck = true;
				checkSuperPassword();
				AnalyticsReporter.sendEvent(NewConfirmEmailActivity.this, "bind email", "确认邮箱-点击ok", null, 0L);
			} else {
				showTipDialog(DIALOG_NETWORK_ERROR);
			}

			break;
		case R.id.my_login_account_change_btn:
			showTipDialog(DIALOG_GOTO_CANCEL);
			AnalyticsReporter.sendEvent(NewConfirmEmailActivity.this, "bind email", "修改邮箱", null, 0L);
			break;
		case R.id.account_confirm_email_back_btn:
			showTipDialog(DIALOG_GOTO_CANCEL);
			break;
		// Resend first asks for confirmation in DIALOG_LINK_EMAIL_ERROR; the link itself is sent
		// from that dialog's positive button.
		case R.id.account_confirm_email_resend_btn:

			if (AppDataManager.peekInstance().connected) {
				showTipDialog(DIALOG_LINK_EMAIL_ERROR);
			} else {
				showTipDialog(DIALOG_NETWORK_ERROR);
			}

			break;
		case R.id.account_confirm_email_not_receive_relativelayout:
			/*
			 * 邮箱未收到帮助界面
			 */
			Intent notReceiveEmailtent = new Intent();
			notReceiveEmailtent.setClass(this, EmailReceiveActivity.class);
			notReceiveEmailtent.putExtra("exit", true);
			// Request code 0 matches onActivityResult, which closes this screen with RESULT_OK
			// when the help screen returns OK.
			startActivityForResult(notReceiveEmailtent, 0);
			AnalyticsReporter.sendEvent(NewConfirmEmailActivity.this, "bind email", "没有收到link邮件按钮事件", null, 0L);
			break;
		case R.id.new_link_email_top_close_textview:
			AnalyticsReporter.sendEvent(NewConfirmEmailActivity.this, "bind email", "退出绑定邮箱", null, 0L);
			// Quitting also reports RESULT_OK, without sending any command.
			setResult(RESULT_OK);
			finish();
		default:
			break;
		}
	}

	private void showTipDialog(int id) {
		MessageDialog dialogTip = null;
		// A new MessageDialog is built on each call, so repeated calls stack separate dialogs.
		dialogTip = new MessageDialog(this);
		switch (id) {
		case DIALOG_DUPLICATE_EMAIL:
			dialogTip.setTitle(R.string.info);
			dialogTip.setMessage(R.string.my_account_login_duplicate_email);
			dialogTip.setSinglePositiveButton(R.string.ok, null);
			dialogTip.show();
			break;
		case DIALOG_NETWORK_ERROR:
			dialogTip.setTitle(R.string.my_account_login_connection_out);
			dialogTip.setMessage(R.string.my_account_login_connection_check);
			dialogTip.setSinglePositiveButton(R.string.ok, null);
			dialogTip.show();
			break;
		case DIALOG_LINK_EMAIL_ERROR:

			dialogTip.setTitle(R.string.my_account_email_confirm_not_receive_title);
			String content1 = getString(R.string.my_account_email_confirm_not_receive_content1);
			String content2 = getString(R.string.my_account_email_confirm_not_receive_content2);
			String message = content1 + "\n" + content2;
			dialogTip.alignMessageLeft();
			dialogTip.setMessage(message);
			// The loading dialog is shown here and dismissed when the link answer (handler message
			// 29) arrives.
			dialogTip.setPositiveButton(R.string.setup_continue, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// show loading dialog
					progressDialog.show();
					linkEmailAccount();
				}
			});
			dialogTip.setNegativeButton(R.string.cancel, null);
			dialogTip.show();

			break;
		case DIALOG_GOTO_CANCEL:
			dialogTip.setTitleText(getString(R.string.attention));
			dialogTip.setMessage(getString(R.string.Key_5138_set_email_confirm_warning_1));
			// Confirming the warning cancels the pending super password setup; a CANCEL broadcast
			// with code 0 then sends the user back to the guide page.
			dialogTip.setPositiveButton(R.string.more_activity_rate_ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (AppDataManager.peekInstance().connected) {
						progressDialog.show();
						cancelSuperPassword();
					} else {
						showTipDialog(DIALOG_NETWORK_ERROR);
					}
				}
			});
			dialogTip.setNegativeButton(R.string.cancel, null);
			dialogTip.show();

			break;
		case DIALOG_GOTO_CANCEL_ERROR:
			// Shown after a failed check the user asked for; it only informs and has no action.
			dialogTip.setTitleText(getString(R.string.Key_5130_set_email_confirm_title));
			dialogTip.setMessage(getString(R.string.Key_5139_set_email_confirm_warning_content));
			dialogTip.setSinglePositiveButton(R.string.more_activity_rate_ok, null);
			dialogTip.show();

			break;
		default:
			break;
		}
	}

	/*
	 * 发送 cmd
	 */
	private void checkSuperPassword() {
		// The check carries the device id, user id and login token read from the client instance
		// at send time.
		String deviceId = clientInstance.CopyDeviceID();
		long userId = clientInstance.GetUserID();
		String token = clientInstance.GetLoginToken();
		clientInstance.CheckSuperPasswordSetup(0, 6, token, deviceId, userId);

	}

	private void cancelSuperPassword() {
		String deviceId = clientInstance.CopyDeviceID();
		clientInstance.CancelSetupSuperPassword(0, 5, deviceId, 0L);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
		// Started on each resume and stopped in onPause, so the timer runs only while this screen
		// is in front.
		SuperPasswordQueryTimer.getInstance().start();
		// The vault build and the common build use different callback classes, but both forward to
		// the same handler; onPause removes whichever one was registered.
		if (AppPackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback vaultClientInstCallback = new MyVaultClientInstCallback(NewConfirmEmailActivity.this);
			vaultClientInstCallback.registHandler(handler);

			jucore.registInstCallback(vaultClientInstCallback);
		} else {
			MyClientInstCallback commonClientInstCallback = new MyClientInstCallback(NewConfirmEmailActivity.this);
			commonClientInstCallback.registHandler(handler);

			jucore.registInstCallback(commonClientInstCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		jucore.unRegistInstCallback();

		// 停止定时send SuperPasswordQuery
		SuperPasswordQueryTimer.getInstance().stop();
		unregisterReceiver(resultReceiver);

	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the loading dialog from outliving the activity's window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Only the answer to a resent link (29, whatever its code) is handled: it closes the
			// loading dialog shown for the resend.
			switch (message.what) {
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

	private void linkEmailAccount() {
		String country = getResources().getConfiguration().locale.getCountry();
		String emailAddress = emailTextView.getText().toString().trim().toLowerCase();
		// The flag is 1 for a CN locale and 0 otherwise; for example, en_US gives 0 and zh_CN
		// gives 1.
		int iCountryFlag = 0;
		if (country.equalsIgnoreCase("CN")) {
			iCountryFlag = 1;
		}

		// Each send takes a fresh cookie and tag from CmdCookieAndTag; localCountry.phoneCode must
		// be numeric text or parseInt throws.
		clientInstance.LinkEmailAccount(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), emailAddress, pinCode, Integer.parseInt(localCountry.phoneCode),
				iCountryFlag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 屏蔽返回键
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
