/*
 * Shows a settings menu with a back button and three rows, each row opening its own screen
 * (password setup, security settings, appearance). The activity itself is the single click
 * listener for all four views. onClick dispatches on view id, starts the matching activity with an
 * explicit Intent, or finishes on back.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class SafeBoxSettingActivity extends BaseActivity implements
		OnClickListener {

	private Button backButton;
	private RelativeLayout setPasswordLayout;
	private RelativeLayout securityLayout;
	private RelativeLayout appearanceLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class reports the app is not initialized, onCreate returns before any
		// layout is set, so no views are bound and no listeners are attached.
		if (!super.isAppInitialized()) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.safebox_setting);
		initViews();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.top_back_button);
		setPasswordLayout = (RelativeLayout) findViewById(R.id.setting_setpassword_relativelayout);
		securityLayout = (RelativeLayout) findViewById(R.id.setting_security_relativelayout);
		appearanceLayout = (RelativeLayout) findViewById(R.id.setting_appearance_relativelayout);

		// Every view shares this activity as listener, so onClick must tell them apart by view id.
		backButton.setOnClickListener(this);
		setPasswordLayout.setOnClickListener(this);
		securityLayout.setOnClickListener(this);
		appearanceLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each row starts its screen on top of this one without finishing it, so back from that
		// screen returns here.
		switch (v.getId()) {
		case R.id.top_back_button:
			finish();
			break;
		case R.id.setting_setpassword_relativelayout:
			intent = new Intent();
			intent.setClass(this, SetPasswordsActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_security_relativelayout:
			intent = new Intent();
			intent.setClass(this, SecuritySettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_appearance_relativelayout:
			intent = new Intent();
			intent.setClass(this, AppearanceActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
