/*
 * Collects the answer to a super password security question, stores it and starts linking the
 * account's email, then waits for broadcasts to continue. Clicking next step saves the question
 * and answer on the shared AppDataManager, saves a double MD5 of the question index, shows a
 * progress dialog and calls SuperPasswordSetup.linkEmail. A LINK_EMAIL_REWRITE broadcast with
 * errCode 0 starts a KeysUploadThread, and a SET_SPACEURL broadcast with errCode 0 opens
 * NewConfirmEmailActivity. When that screen returns RESULT_OK, the result is passed back and this
 * screen finishes. The receiver is registered in onCreate and unregistered either after
 * SET_SPACEURL success or in onDestroy.
 */
package ws.cysano.im.ui.my_account.bindEmail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.security.SuperPasswordSetup;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

/**
 * It is the super password security question view.
 */
public class NewSuperPasswordSecurityQuestionActivity extends BaseActivity
	implements OnClickListener {
	private TextView questionLabel;
	private EditText answerEditText;
	private TextView nextStepView;
	private Button backButton;

	/**
	 * Index of the chosen question in security_question_array, kept as a decimal string; it is
	 * empty until a question is restored or picked, and can be "-1" if the picker returns no
	 * index.
	 */
	private String questionIndex;
	private String[] questions;

	private RelativeLayout chooseLayout;

	/**
	 * Request codes are compile-time constants, so they can be used as case labels in
	 * onActivityResult.
	 */
	private final int selectQuestionRequest = 1;
	private final int confirmEmailRequest = 2;
	AppDataManager accountInfo;
	private Jucore jucore;
	private IClientInstance clientInstance;
	private String fromSource;
	private LoadingDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_super_password_security_question_layout_new);
		bindViews();
		initData();
		registerReceivers(); // regist receivers
	}

	/**
	 * register receivers
	 */
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter(
										"ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
		intentFilter.addAction("ws.cysano.im.model.constant.LINK_EMAIL_REWRITE");
		intentFilter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
		// From Android 13 the receiver is marked not exported; on older versions only senders
		// holding the app's permission can deliver these actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, intentFilter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
	}

	/**
	 * unregister receivers
	 */
	private void unregisterReceivers() {
		try {
			// This runs both after SET_SPACEURL success and in onDestroy, so the second call
			// throws for an unknown receiver; the catch swallows that.
			this.unregisterReceiver(receiver);
		} catch (Exception ignored) {

		}
	}

	/**
	 * receiver
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(intent
					.getAction())) {
				switch (intent.getIntExtra("errCode", -1)) {
					default:
						break;
				}
			}
			else if ("ws.cysano.im.model.constant.LINK_EMAIL_REWRITE".equals(intent.getAction())) {
				// errCode 0 means the email link step succeeded; the progress dialog stays up
				// while the key upload runs, and only a failure closes it here.
				if (intent.getIntExtra("errCode", -1) == 0) {
					new KeysUploadThread(
						NewSuperPasswordSecurityQuestionActivity.this,
						AppDataManager.peekInstance().kexinData,
						accountInfo.email.toLowerCase()).start();
				} else {
					dismissProgress();
					showNetworkError();
				}
			}
			else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
				int errorCode = intent.getIntExtra("errCode", -1);
				switch (errorCode) {
					case 0:
						dismissProgress();
						// The link email flag is saved before the confirm screen opens, and the
						// receiver is then unregistered, so later SET_SPACEURL broadcasts are
						// ignored.
						SettingDao.saveSetting(PreferenceKeys.linkEmailFlag,
							accountInfo.email,
							NewSuperPasswordSecurityQuestionActivity.this);
						Intent intentConfirm = new Intent(
							NewSuperPasswordSecurityQuestionActivity.this,
							NewConfirmEmailActivity.class);
						startActivityForResult(intentConfirm,
							confirmEmailRequest);

						unregisterReceivers();
						break;

					default:
						dismissProgress();
						break;
				}
			}

		}
	};

	/**
	 * dismiss progress.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
	}

	/**
	 * bind views.
	 */
	private void bindViews() {
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		chooseLayout = (RelativeLayout) findViewById(R.id.choose_layout);
		chooseLayout.setOnClickListener(this);

		answerEditText = (EditText) findViewById(R.id.set_super_password_answer_edit_text);
		nextStepView = (TextView) findViewById(R.id.set_super_pwd_qusetion_next_step_tv);
		nextStepView.setOnClickListener(this);

		questionLabel = (TextView) findViewById(R.id.label);
	}

	/**
	 * init data.
	 */
	private void initData() {
		accountInfo = AppDataManager.peekInstance();
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		fromSource = getIntent().getStringExtra("from");
		questions = getResources().getStringArray(
			R.array.security_question_array);
		String question = SettingDao
			.getSetting("question", this);
		// The stored setting holds only a hash, so the index is recovered by trying every
		// candidate; -1 leaves the label at its layout text.
		int index = findQuestionIndex(question);
		if (questions != null && index >= 0 && index < questions.length) {
			questionIndex = "" + index;
			questionLabel.setText(questions[index]);
		}

		// With no question shown, the answer field stays disabled until onActivityResult
		// re-enables it after a pick.
		if (StringUtil.isEmpty(questionLabel.getText().toString().trim())) {
			answerEditText.setEnabled(false);
		}

		progressDialog = new LoadingDialog(this);
	}

	@Override
	public void onClick(View v) {
		if (!DoubleClickGuard.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.back_button:

					finish();
					break;

				case R.id.choose_layout:
					Intent intent = new Intent(this,
						SelectSecurityQuestionActivity.class);
					// The picker receives the current index, or -1 when none is chosen, so it can
					// mark the current selection.
					int index = !StringUtil.isEmpty(questionIndex) ? Integer
						.valueOf(questionIndex) : -1;
					intent.putExtra("index", index);
					startActivityForResult(intent, selectQuestionRequest);

					break;
				case R.id.set_super_pwd_qusetion_next_step_tv:
					String answer = answerEditText.getText().toString().trim()
						.toLowerCase();
					int strLength = answer.length();
					int answerLength = strLength;
					byte[] bytes = null;
					// Answers under four characters are measured in bytes of the default charset
					// (UTF-8 on Android): "abc" gives 3 and is rejected, while two characters of
					// three bytes each give 6 and pass.
					if (strLength < 4) {
						bytes = answer.getBytes();
						answerLength = bytes.length;
					}

					if (answerLength >= 4) {// the constraint condition.
						if (FileUtil.isSdcardMounted(this)) {
							accountInfo.securityQuestion = questionIndex;
							accountInfo.securityAnswer = answer;

							IClientInstance clientInstance = Jucore
								.getInstance().getClientInstance();
							// The index is stored as MD5(MD5(index)), the same form
							// findQuestionIndex compares against when the screen is reopened.
							SettingDao
								.saveSetting(
									"question",
									clientInstance.MD5Digest(clientInstance
										.MD5Digest(questionIndex)), this);
							progressDialog.show();

							SuperPasswordSetup.linkEmail(
								clientInstance, jucore,
								NewSuperPasswordSecurityQuestionActivity.this,
								accountInfo.email);
						} else {
							showNetworkError();
						}

					} else {
						Toast.makeText(
							NewSuperPasswordSecurityQuestionActivity.this,
							R.string.shape_psw_answer_too_short,
							Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
		}
	}

	private void showNetworkError() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.net_error_title);
		dialog.setMessage(R.string.net_error2);
		dialog.setSinglePositiveButton(R.string.ok, null);
		dialog.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent receives only touches that no view consumed, so tapping empty
		// space hides the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case selectQuestionRequest:// choose question activity.
				if (data != null) {
					if (resultCode == Activity.RESULT_OK) {
						String question = data.getStringExtra("question");
						if (!StringUtil.isEmpty(question)) {
							questionLabel.setText(question);
							// A new question makes the old answer meaningless, so it is cleared
							// and the field enabled.
							answerEditText.setText("");
							if (!answerEditText.isEnabled())
								answerEditText.setEnabled(true);
							questionIndex = "" + data.getIntExtra("index", -1);
						}
					}
				}
				break;
			case confirmEmailRequest:
				// Only RESULT_OK is forwarded; a cancelled confirm screen leaves this screen open
				// for another try.
				if (resultCode == Activity.RESULT_OK) {
					setResult(Activity.RESULT_OK, data);
					finish();
				}
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		KeyboardUtil.hideKeyboard(this);
	}

	/**
	 * Tries indexes 0 through 19, returning the first whose MD5(MD5(decimal string)) equals
	 * question; a stored hash of "3" returns 3, and null or no match returns -1.
	 */
	protected int findQuestionIndex(String question) {
		IClientInstance clientInstance = Jucore.getInstance()
			.getClientInstance();
		for (int i = 0; i < 20; i++) {
			if (clientInstance.MD5Digest(clientInstance.MD5Digest("" + i))
				.equals(question)) {
				return i;
			}
		}
		return -1;
	}
}
