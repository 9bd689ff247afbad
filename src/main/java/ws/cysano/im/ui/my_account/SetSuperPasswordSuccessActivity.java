/*
 * Shows the confirmation after a master password is set or reset, and decides where the user goes
 * next. Texts are set in two passes: initViews sets a default title, then applyResultTexts on
 * every resume replaces the title, heading and button label. It uses the first matching case among
 * a "modifypwd" caller, a pending reset and a pending reactivation held in AppDataManager. The
 * confirm button checks finishOnSuccess first and then the same cases, clearing the pending flag
 * it acts on and returning RESULT_OK. The "modifypwd" case instead signs the user out to the
 * sign-in screen.
 */
package ws.cysano.im.ui.my_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class SetSuperPasswordSuccessActivity extends BaseActivity implements OnClickListener {
	public static String activityTag = "SetSuperPasswordSuccessActivity";
	private TextView titleTextView;
	private TextView bottomTextView;
	private Button confirmButton;

	private AppDataManager userSettings;
	/**
	 * Static, so all instances share it; it is rewritten from the launching intent's "from" extra
	 * on each resume and read again by onClick.
	 */
	public static String fromSource;
	private Jucore jucore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the app is not initialized, onCreate returns before any layout or view is set.
		if (!isAppInitialized()) return;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_super_password_success);
		initViews();
	}
	private void initViews() {
		confirmButton = (Button) findViewById(R.id.set_super_password_success_btn);
		confirmButton.setOnClickListener(this);
		titleTextView = (TextView) findViewById(R.id.set_super_password_success_title);
		bottomTextView = (TextView) findViewById(R.id.set_super_password_alert_bottom);
		// This is only a default title; applyResultTexts may replace it when the activity resumes.
		if (SuperPassword.isSuperPasswordActive()) {
			titleTextView.setText(getString(R.string.rewrite_Key_5266_master_password_title));
		} else {
			titleTextView.setText(getString(R.string.Key_5266_master_password_title));
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Because this runs on every resume, flags changed while another screen was on top are
		// shown when the user returns.
		applyResultTexts();
	}

	private void applyResultTexts() {
		fromSource = getIntent().getStringExtra("from");

		// userSettings is first assigned here, so onClick relies on onResume having run, which the
		// activity lifecycle ensures before any tap.
		userSettings = AppDataManager
				.peekInstance();
		// The cases are checked in this order and only the first match applies; if none matches,
		// the initViews title and the layout's heading and button text stay.
		if ("modifypwd".equals(fromSource)) {
			if (SuperPassword.isSuperPasswordActive()) {
				titleTextView.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
				bottomTextView.setText(getString(R.string.rewrite_Key_5201_reset_master_password_success));
			} else {
				titleTextView.setText(getString(R.string.Key_5104_master_password_login_box_warning_2_link));
				bottomTextView.setText(getString(R.string.Key_5170_set_master_password_done));
			}

			confirmButton.setText(getString(R.string.Key_5202_reset_master_password_success_button_1));
		} else if (userSettings.resetSuperPasswordPending) {
			titleTextView.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
			bottomTextView.setText(getString(R.string.rewrite_Key_5201_reset_master_password_success));

			confirmButton.setText(getString(R.string.Key_5203_reset_master_password_success_button_2));
		} else if (userSettings.reActivatePending) {
			if (SuperPassword.isSuperPasswordActive()) {
				titleTextView.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
				bottomTextView.setText(getString(R.string.rewrite_Key_5201_reset_master_password_success));
			} else {
				titleTextView.setText(getString(R.string.Key_5104_master_password_login_box_warning_2_link));
				bottomTextView.setText(getString(R.string.Key_5201_reset_master_password_success));
			}
			confirmButton.setText(getString(R.string.Key_5203_reset_master_password_success_button_2));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.set_super_password_alert_back_btn:
			KeyboardUtil.hideKeyboard(this);
			finish();
			break;
		case R.id.set_super_password_success_btn:
			if (!DoubleClickGuard.isFastDoubleClick()) {

				// finishOnSuccess is checked first, so when it is set the pending flags below are
				// left as they are and the caller just gets RESULT_OK.
				if (userSettings.finishOnSuccess) {
					setResult(Activity.RESULT_OK);
					finish();
				} else if ("modifypwd"
						.equals(fromSource)) {
					if (SuperPassword.isSuperPasswordActive()) {
						titleTextView.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
					} else {
						titleTextView.setText(getString(R.string.Key_5104_master_password_login_box_warning_2_link));
					}

					confirmButton.setText(getString(R.string.Key_5202_reset_master_password_success_button_1));
					// This case sets no result; logoutToSignIn finishes the stacked activities and
					// opens sign-in.
					logoutToSignIn();
				} else if (userSettings.resetSuperPasswordPending) {
					if (SuperPassword.isSuperPasswordActive()) {
						titleTextView.setText(getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
					} else {
						titleTextView.setText(getString(R.string.Key_5104_master_password_login_box_warning_2_link));
					}

					confirmButton
							.setText(getString(R.string.Key_5203_reset_master_password_success_button_2));

					// The flag is cleared before finishing, so a later visit to this screen does
					// not repeat the reset texts or action.
					userSettings.resetSuperPasswordPending = false;
					setResult(Activity.RESULT_OK);
					finish();
				} else if (userSettings.reActivatePending) {
					userSettings.reActivatePending = false;
					// FirstLoginActivity is started with "ReActive" set to true before this screen
					// finishes, so the user goes on into it rather than back to the caller.
					Intent intent = new Intent(this, FirstLoginActivity.class);
					intent.putExtra("ReActive", true);
					startActivity(intent);
					setResult(Activity.RESULT_OK);
					finish();

				} else {
					setResult(Activity.RESULT_OK);
					finish();
				}
				
			}
			break;
		default:
			break;
		}
	}



	/**
	 * Signs out locally in a fixed order: cancel notifications, reset private document state for
	 * the current user, disconnect the client, clear the session flags in AppDataManager, zero the
	 * stored user id, finish all activities and start the sign-in screen.
	 */
	private void logoutToSignIn() {
		Logger.log("appStatus", "logout");
		// cancelAll runs only when GenericService holds a notification manager; a null manager is
		// skipped.
		if (GenericService.notificationManager != null) {
			GenericService.notificationManager.cancelAll();
		}
		// This runs before clearAllData and before the stored currentUserId is set to 0.
		PrivateDocUtils.resetDocumentStates(userSettings.getCurrentUserId());
		new NoOpHelper().noOp();

		jucore = Jucore.getInstance();
		// The breadcrumb is written before Disconnect, so it is already in the log if the
		// disconnect fails.
		Crashlytics.log("SetSuperPasswordSuccessActivity Disconnect");
		jucore.getClientInstance().Disconnect();

		userSettings.connectState = 0;
		userSettings.restoreInProgress = false;
		userSettings.cloudExpired = false;
		userSettings.cloudPackageEnded = false;
		userSettings.pendingSuperPasswordSetup = false;
		// The flags are reset one by one before clearAllData(false) is called.
		userSettings.clearAllData(false);
		PreferenceKeys.putInt2("currentUserId", 0, this);
		// The stacked activities are finished before SignInActivity starts, so sign-in opens with
		// the old session's screens closed.
		ActivityStack.getInstance().finishAll();
		startActivity(new Intent(this, SignInActivity.class));
	}
}
