package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

/**
 * Super password alert activity (second time).
 */
public class MasterPasswordSecondAlertActivity extends BaseActivity implements View.OnClickListener {

	private Button backBtn;
	private TextView dontCareText, setUpText, titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.master_password_second_alert_layout);
		initViews();
		setClickListeners();
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.set_super_password_alert_back_btn);
		dontCareText = (TextView) findViewById(R.id.i_dont_care);
		setUpText = (TextView) findViewById(R.id.set_up);
		titleText = (TextView) findViewById(R.id.safe_dot_lock_alert__title);
		if (SuperPassword.isSuperPasswordActive()) {
			titleText.setText(R.string.rewrite_Key_5155_set_master_password_1_title);
		} else {
			titleText.setText(R.string.Key_5155_set_master_password_1_title);
		}

		// Sent on every creation, including when the activity is recreated.
		AnalyticsReporter.sendEvent(MasterPasswordSecondAlertActivity.this, "master password", "show second alert activity", null, 0);
	}

	private void setClickListeners() {
		backBtn.setOnClickListener(this);
		dontCareText.setOnClickListener(this);
		setUpText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!DoubleClickGuard.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.set_super_password_alert_back_btn:
				finish();
				break;
			case R.id.set_up:
				// Request code 1 is the only one that onActivityResult acts on.
				startActivityForResult(new Intent(this, SetSuperPasswordActivity.class), 1);
				AnalyticsReporter.sendEvent(MasterPasswordSecondAlertActivity.this, "master password", "second alert setup", null, 0);
				break;
			case R.id.i_dont_care:
				// storage the click "i don't care" times
				int clickTimes = PreferenceKeys.getInt2(PreferenceKeys.masterPasswordClickDoNotCareTimesKey, MasterPasswordSecondAlertActivity.this);
				PreferenceKeys.putInt2(PreferenceKeys.masterPasswordClickDoNotCareTimesKey, ++clickTimes, MasterPasswordSecondAlertActivity.this);
				setResult(RESULT_OK);
				AnalyticsReporter.sendEvent(MasterPasswordSecondAlertActivity.this, "master password", "i do not care", null, 0);
				finish();
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Closes without calling setResult, so the caller gets RESULT_CANCELED, the Android
			// default.
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs when the user comes back from the setup screen, so this check can close the
		// activity before any other handling.
		boolean shouldShow = GuideManager.shouldShowBuyNumberGuide(this);
		if (false == shouldShow) {
			finish();
		}
	}

}
