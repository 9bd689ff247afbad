/*
 * Lets a user who has forgotten the login password prove who they are with an account email plus
 * the super password, then moves on to the second reset step. Tapping next checks the input, then
 * either pings and connects to the server first or sends the verification request at once,
 * depending on the shared connectState. Server callbacks reach uiHandler as numbered messages, and
 * the verification outcome arrives as a broadcast to superPasswordReceiver. The receiver either
 * opens the step-two activity or shows attempt, reset-link or lockout dialogs. The receiver and
 * the server callback are set up in onResume, and the receiver is removed in onPause, so each
 * resume/pause cycle registers the receiver once.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.login_registe.ForgotMainPasswordStep2Activity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/***
 * Forget login password activity
 * 
 *
 */
public class ForgotMainPasswordActivity extends BaseActivity {

	private EditText emailInputEditText, spInputEditText;

	private Button backBtn;
	private TextView nextTv;

	private String email, superPassword;

	private TextView forgotSuperPasswordTV, forgetEmailTv, passwordInput1TV;

	private MessageDialog alertDialog;
	private Jucore jucore;
	private IClientInstance clientInstance;

	private LoadingDialog progressDialog = null;

	/**
	 * Counts connection failures across retries: the first and second failures offer a retry
	 * dialog, and the third and later show the final error dialog.
	 */
	private int count = 0;
	/**
	 * Remaining attempts from the last wrong-password broadcast; it picks which warning dialog to
	 * show and fills its message.
	 */
	private int leftTimes;
	/**
	 * Whole hours left on a lockout, rounded up from the seconds sent in the broadcast.
	 */
	private int lockedHours;

	/**
	 * Dialog type codes for showAlertDialog; that method also handles the literal types 5 and 6
	 * used for network errors.
	 */
	private static final int ATTENTIONS_WARNING = 7;
	private static final int RESET_LINK_WARNING = 8;
	private static final int LOCKED_OUT_WARNING = 9;
	private static final int EMAIL_HELP = 10;

	private AppDataManager appSettings = null;
	/**
	 * The "from" extra of the starting intent, passed on unchanged to the step-two activity.
	 */
	private String from;
	
	private boolean cancelled = false;

	private static final String LOG = "ForgotMainPasswordActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgot_main_password);

		initViews();

	}

	private void initViews() {

		nextTv = (TextView) findViewById(R.id.forget_main_password_next_tv);
		nextTv.setOnClickListener(forgetMainPasswordOnClickListener);
		backBtn = (Button) findViewById(R.id.forget_main_password_back_btn);
		backBtn.setOnClickListener(forgetMainPasswordOnClickListener);

		emailInputEditText = (EditText) findViewById(R.id.forgot_main_password_email);
		spInputEditText = (EditText) findViewById(R.id.forgot_main_password_super_password);
		spInputEditText.setTypeface(Typeface.DEFAULT);
		spInputEditText.setTransformationMethod(new PasswordTransformationMethod());

		forgotSuperPasswordTV = (TextView) findViewById(R.id.forgot_super_password_textview);
		forgotSuperPasswordTV.setOnClickListener(forgetMainPasswordOnClickListener);
		forgotSuperPasswordTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forgetEmailTv = (TextView) findViewById(R.id.forgot_email_textview);
		forgetEmailTv.setOnClickListener(forgetMainPasswordOnClickListener);
		forgetEmailTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		SpannableString styledAccountCreateText = new SpannableString(getString(R.string.Key_5190_forget_master_password_tip_2));
		// Sizes the whole hint to 14 dp (the true flag means device-independent pixels), so the
		// hint is smaller than typed text.
		styledAccountCreateText.setSpan(new AbsoluteSizeSpan(14, true), 0, styledAccountCreateText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		emailInputEditText.setHint(new SpannedString(styledAccountCreateText));

		SpannableString styledPasswordText;
		// The same switch on SuperPassword.isSuperPasswordActive() picks the rewrite_ or plain
		// string variants throughout this class.
		if (SuperPassword.isSuperPasswordActive()) {
			styledPasswordText = new SpannableString(getString(R.string.rewrite_Key_5107_master_password_login_box_title1));
		} else {
			styledPasswordText = new SpannableString(getString(R.string.Key_5107_master_password_login_box_title1));
		}

		styledPasswordText.setSpan(new AbsoluteSizeSpan(14, true), 0, styledPasswordText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spInputEditText.setHint(new SpannedString(styledPasswordText));

		passwordInput1TV = (TextView) findViewById(R.id.password_explain_1);
		if (SuperPassword.isSuperPasswordActive()) {
			passwordInput1TV.setText(getString(R.string.rewrite_Key_5213_forget_login_password_note));
			forgotSuperPasswordTV.setText(getString(R.string.rewrite_Key_5216_forget_master_password));
		} else {
			passwordInput1TV.setText(getString(R.string.Key_5213_forget_login_password_note));
			forgotSuperPasswordTV.setText(getString(R.string.Key_5216_forget_master_password));
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// initData runs before the callback setup because it assigns jucore, which is used just
		// below, and it also registers the broadcast receiver that onPause unregisters.
		initData();

		// The vault build and the regular build each use their own callback class, but both
		// forward server events to uiHandler.
		if (AppPackageUtil.isVaultApp(ForgotMainPasswordActivity.this)) {
			MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(this);
			clientInstCallback.registHandler(uiHandler);
			jucore.registInstCallback(clientInstCallback);
		} else {
			MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
			clientInstCallback.registHandler(uiHandler);
			jucore.registInstCallback(clientInstCallback);
		}

		vaultClientInstance = jucore.getClientInstance();

	}

	/**
	 * This method is used to handle message in Ui
	 * 
	 */
	Handler uiHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			// A successful connect only goes on to verification when a ping started by the next
			// button left connectPending set; retryRunnable turns this into message 5 instead of
			// calling verifyEmailAccount directly.
			case 100000: // connect result
				Bundle data = msg.getData();
				ClientConnectedIndication connectRet = (ClientConnectedIndication) data.getSerializable("connect");
				if (connectRet.result == 0) { // connect success
					if (connectPending) {
						uiHandler.postDelayed(retryRunnable, 0);
					}
				} else {
					MessageDialog connectFailDialog = new MessageDialog(ForgotMainPasswordActivity.this);
					connectFailDialog.setTitle(R.string.timeout_title);
					connectFailDialog.setMessage(R.string.timeout_content);
					connectFailDialog.setSinglePositiveButton(R.string.ok, null);
					connectFailDialog.show();

				}
				break;

			case 100002: // connection error
				Bundle dataError = msg.getData();
				int errorCode = dataError.getInt("errorCode");
				// Only error codes -1, -2 and -99 count as connection failures here; any other
				// code is ignored.
				if (isFinishing() == false && (errorCode == -1 || errorCode == -2 || errorCode == -99)) {
					handleConnectFailure();
				}
				break;
			case 2:
				// Keeps the server text in serverResponse, mails an intruder alert when that alert
				// setting is on, and always saves a failed "super" attempt record.
				serverResponse = (String) msg.obj;
				if (appSettings.getAlertSettings().emailIntruder) {
					SecureStorageHelper.sendPasswordWrongEmail(ForgotMainPasswordActivity.this, superPassword, serverResponse);
				}
				SecureStorageHelper.saveRecord(false, superPassword, "super", ForgotMainPasswordActivity.this, serverResponse);
				break;
			case 5:
				if(connectPending){
					verifyEmailAccount();
				}
				break;
			case 16:
				// ping server end
				if (isFinishing() == false) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					MessageDialog mDialog = new MessageDialog(ForgotMainPasswordActivity.this);
					mDialog.setTitle(R.string.timeout_title);
					mDialog.setMessage(R.string.timeout_content);
					mDialog.setSinglePositiveButton(R.string.ok, null);
					mDialog.show();
				}
				break;

			case 19: // connecting failed
				if (isFinishing() == false) {
					handleConnectFailure();
				}
				break;
			}
		}
	};

	Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = uiHandler.obtainMessage();
			msg.what = 5;
			uiHandler.sendMessage(msg);
		}
	};

	/**
	 * Called on every resume, so the settings, client instance, loading dialog and receiver are
	 * refreshed each time the screen comes back.
	 */
	private void initData() {
		appSettings = AppDataManager.getInstance(this);
		userInfo = appSettings.getCurrentAccount();

		jucore = Jucore.getInstance();
		Intent it = getIntent();
		from = it.getStringExtra("from");
		clientInstance = jucore.getClientInstance();
		progressDialog = new LoadingDialog(this);
		// Sets a shared flag on AppDataManager marking that a forgotten-password flow is under
		// way.
		appSettings.forgotPasswordInProgress = true;
		registerSuperPasswordReceiver();
	}

	/**
	 * Sends hashes rather than raw values: the email is digested once, and the super password goes
	 * through MD5Digest three times in a row. The reply comes back as a VERIFY.SUPER_PASSWORD
	 * broadcast, which dismisses the loading dialog shown here.
	 */
	protected void verifyEmailAccount() {
		progressDialog.show();
		String emailMd5 = clientInstance.MD5Digest(email);
		String pwd = clientInstance.MD5Digest(superPassword);
		String pwdMd5 = clientInstance.MD5Digest(pwd);
		String pwdMd6 = clientInstance.MD5Digest(pwdMd5);
		clientInstance.VeryfyEmailAccount(0, 10, emailMd5, pwdMd6, 0);

	}

	private View.OnClickListener forgetMainPasswordOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.forget_main_password_back_btn:
				finish();
				break;
			case R.id.forget_main_password_next_tv:
				// Taps within 1500 ms of the last one are ignored, so one press cannot send two
				// verification requests.
				if (!DoubleClickGuard.isFastClickWithin(1500)) {
					email = emailInputEditText.getText().toString().trim();
					superPassword = spInputEditText.getText().toString().trim();
					if (validateInput(email, superPassword)) {
							// connectState 0 means no session is up, so the app pings and connects
							// first and sets connectPending so that the connect callback triggers
							// verification. Any other state sends the request right away.
							if (isConnectionIdle()) {
								Logger.log(LOG, "connectToServer");
								Log.e("hohe", "1");
								connectPending = true;
								pingServer();

							} else {
								Log.e("hohe", "2");
								verifyEmailAccount();
							}
					}
				}
				break;
			case R.id.forgot_super_password_textview:
				intent = new Intent(ForgotMainPasswordActivity.this, ReSetSuperPasswordFirstActivity.class);
				// Request code 1; a RESULT_OK from the reset screen also closes this one through
				// onActivityResult.
				startActivityForResult(intent, 1);
				break;
			case R.id.forgot_email_textview:
				showAlertDialog(EMAIL_HELP);
				break;

			}
		}

	};

	// check input is valid
	private boolean validateInput(String email, String mainPassword) {
		// Checks the email first, so a bad email shows only the toast and the password length is
		// not checked.
		if (isValidEmail(email)) {
			if (!StringUtil.isValidLength(mainPassword)) {
				MessageDialog mDialog = new MessageDialog(ForgotMainPasswordActivity.this);
				mDialog.setTitle(R.string.Key_5156_set_master_password_1_warning_1_title);
				mDialog.setMessage(R.string.Key_5157_set_master_password_1_warning_1_content);
				mDialog.setSinglePositiveButton(R.string.ok, null);
				mDialog.show();
			} else {
				return true;
			}
		} else {
			ToastUtil.show(ForgotMainPasswordActivity.this, R.string.my_account_login_email_tip);
		}
		return false;
	}

	private boolean isValidEmail(String email) {
		String regex = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	private boolean isConnectionIdle() {
		if (appSettings.connectState == 0) {
			return true;
		}
		return false;
	}

	private ProfileDetail userInfo = null;

	private IClientInstance vaultClientInstance;
	private String serverResponse;
	private boolean connectPending;


	/**
	 * Used by the retry button of network dialog 5. It waits up to 10000 ms, whereas pingServer
	 * waits 12000 ms.
	 */
	private void pingVaultServer() {
		progressDialog.show();
		// 3: pinging, 1: connecting, 0: idle
		AppDataManager.peekInstance().connectState = 3;
		PingRespond pingRet = vaultClientInstance.Ping(10000);
		// errorCode 0 connects to the best server and port the ping reports; -1 or -2 resets the
		// state to idle and counts a failure; any other code leaves the state at 3.
		if (pingRet.errorCode == 0) {
			vaultClientInstance.Connect(pingRet.bestServerPing, pingRet.nPort);
			AppDataManager.peekInstance().connectState = 1;
		} else if (pingRet.errorCode == -1 || pingRet.errorCode == -2) {
			AppDataManager.peekInstance().connectState = 0;
			handleConnectFailure();
		}
	}

	private void pingServer() {

		AppDataManager.peekInstance().connectState = 3;
		PingRespond pingRet = clientInstance.Ping(12000);
		if (pingRet.errorCode == 0) {
			// Here the state moves to 1 before Connect is called, while pingVaultServer sets it
			// after.
			AppDataManager.peekInstance().connectState = 1;
			clientInstance.Connect(pingRet.bestServerPing, pingRet.nPort);
		} else if (pingRet.errorCode == -1 || pingRet.errorCode == -2) {
			AppDataManager.peekInstance().connectState = 0;
			handleConnectFailure();
		}

	}

	protected void showAlertDialog(int type) {

		// Only one alertDialog is kept, so a dialog already on screen is dismissed before a new
		// one replaces it.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		// Skipped while the activity is finishing, so no dialog is shown on a window that is
		// closing.
		if (isFinishing() == false) {
			alertDialog = new MessageDialog(ForgotMainPasswordActivity.this);
			switch (type) {
			case ATTENTIONS_WARNING:
				alertDialog = new MessageDialog(ForgotMainPasswordActivity.this);
				if (SuperPassword.isSuperPasswordActive()) {
					alertDialog.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);

					alertDialog.setMessage(getString(R.string.rewrite_Key_5102_master_password_login_box_warning_1_content, leftTimes));
				} else {
					alertDialog.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);

					alertDialog.setMessage(getString(R.string.Key_5102_master_password_login_box_warning_1_content, leftTimes));
				}

				alertDialog.setSinglePositiveButton(R.string.ok, null);
				alertDialog.show();
				break;
			case RESET_LINK_WARNING:

				alertDialog = new MessageDialog(ForgotMainPasswordActivity.this);
				int warning, linkTextId;
				if (SuperPassword.isSuperPasswordActive()) {
					warning = R.string.rewrite_Key_5101_master_password_login_box_warning_1_title;
					linkTextId = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
					alertDialog.setTitle(warning);

					String content3 = getString(R.string.rewrite_Key_5103_master_password_login_box_warning_2_content, leftTimes);
					alertDialog.setMessage(content3);
				} else {
					warning = R.string.Key_5101_master_password_login_box_warning_1_title;
					linkTextId = R.string.Key_5104_master_password_login_box_warning_2_link;
					alertDialog.setTitle(warning);

					String content3 = getString(R.string.Key_5103_master_password_login_box_warning_2_content, leftTimes);
					alertDialog.setMessage(content3);
				}

				// The negative button is the link to the super-password reset screen and passes
				// "from" = "resetpwd"; the positive button only cancels.
				alertDialog.setNegativeButton(linkTextId, new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(ForgotMainPasswordActivity.this, ReSetSuperPasswordFirstActivity.class);
						intent.putExtra("from", "resetpwd");
						startActivityForResult(intent, 1);
					}
				});
				alertDialog.setPositiveButton(R.string.cancel, null);
				alertDialog.show();
				break;
			case LOCKED_OUT_WARNING:
				alertDialog = new MessageDialog(ForgotMainPasswordActivity.this);
				alertDialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
				// lockedHours is turned into a string before it is put into the message.
				alertDialog.setMessage(getString(R.string.Key_5106_master_password_login_box_warning_3_content, "" + lockedHours));
				alertDialog.setSinglePositiveButton(R.string.cancel, null);
				alertDialog.show();
				break;
			case 5:
				alertDialog.setTitle(R.string.net_error_title2);
				alertDialog.setMessage(R.string.net_error2);
				alertDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pingVaultServer();
					}
				});
				alertDialog.show();
				break;
			case 6:
				alertDialog.setTitle(R.string.net_error_title2);
				alertDialog.setMessage(R.string.net_error3);
				alertDialog.setPositiveButton(R.string.ok, null);
				alertDialog.setNegativeButton(R.string.report, null);
				alertDialog.show();
				break;
			case EMAIL_HELP:
				alertDialog.setTitle(R.string.Key_5298_what_email);
				alertDialog.setMessage(R.string.Key_5297_that_email);
				alertDialog.setSinglePositiveButton(R.string.ok, null);
				alertDialog.show();
			}
		}
	}

	/**
	 * Worked count: first failure gives count 1 and dialog 5, second gives 2 and dialog 5, third
	 * gives 3 and sets connectState to 4 with dialog 6.
	 */
	private void handleConnectFailure() {
		if (!isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			count += 1;
			if (count > 2) {
				// connection failed state
				AppDataManager.peekInstance().connectState = 4;
				showAlertDialog(6);
			} else {
				showAlertDialog(5);
			}
		}
	}

	private void registerSuperPasswordReceiver() {
		
		IntentFilter superPasswordIntentFilter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
		superPasswordIntentFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
		// From Android 13 (TIRAMISU) a receiver registered at runtime must say whether it is
		// exported; older releases instead restrict senders with a permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(superPasswordReceiver, superPasswordIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(superPasswordReceiver, superPasswordIntentFilter,
					BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration made in initData during onResume.
		unregisterReceiver(superPasswordReceiver);
	}

	private BroadcastReceiver superPasswordReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// If the extra is missing, the default -1 matches no case, so only the loading
				// dialog is dismissed.
				int errCode = intent.getIntExtra("errCode", -1);
				switch (errCode) {
				case 0:
					Base64AesCodec base64AesCodec = new Base64AesCodec();
					String superPw1;
					Intent intent1 = new Intent(ForgotMainPasswordActivity.this,ForgotMainPasswordStep2Activity.class);
					// Decrypts the value returned by AccountStore.getProtectedPassword, using the
					// super password run twice through MD5Digest as the key. The result is stored
					// as the shared mainKey before step two opens with request code 0.
					String curUsername = AccountStore.getProtectedPassword(ForgotMainPasswordActivity.this);
					String superPwMd5 = clientInstance.MD5Digest(superPassword);
					superPw1 = clientInstance.MD5Digest(superPwMd5);
					AppDataManager.peekInstance().mainKey = base64AesCodec.decryptFromBase64(superPw1, curUsername);

					intent1.putExtra("from", from);
					startActivityForResult(intent1, 0);
					break;
				case 80853:
					leftTimes = intent.getIntExtra("extra_left_time", -1);
					// Three or more attempts left shows a plain warning, one or two offer the
					// reset link, and zero or the -1 default shows nothing.
					if (leftTimes >= 3) {
						showAlertDialog(ATTENTIONS_WARNING);
					} else if (leftTimes >= 1) {
						showAlertDialog(RESET_LINK_WARNING);
					}
					break;
				case 80866:
					int leftSecond = intent.getIntExtra("extra_left_hour", -1);
					// Seconds are rounded up to whole hours: 5400 s is 1.5, which becomes 2 hours,
					// and 3600 s stays 1 hour.
					lockedHours = (int) Math.ceil(leftSecond/3600.0);
					showAlertDialog(LOCKED_OUT_WARNING);
					break;
				case 80854:
					alertDialog = new MessageDialog(ForgotMainPasswordActivity.this);
					alertDialog.setTitle(R.string.warning);
					if (SuperPassword.isSuperPasswordActive()) {
						alertDialog.setMessage(R.string.rewrite_Key_5234_restore_account_warning_2);
					} else {
						alertDialog.setMessage(R.string.Key_5234_restore_account_warning_2);
					}
					alertDialog.setSinglePositiveButton(R.string.ok, null);
					alertDialog.show();
					break;

				}

			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Either child activity (request 0 or 1) reporting RESULT_OK passes RESULT_OK up to this
		// activity's caller and closes this screen; other results leave it open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}

	}
}
