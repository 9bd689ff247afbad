/*
 * Last step of turning hidden mode on. On entry it clears the hideTestMode, callLaunched and
 * directLogin preferences and reads the "isSetted" extra that earlier screens pass. The start
 * button hides the app and records hideMode in both the stored settings and the in-memory
 * AppDataManager settings, but only when a key was set. The back button discards a key that was
 * set, and either button closes the screen.
 */
package ws.cysano.im.ui.hidemode;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.hide_app.HideAppUtil;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class HideSetActivity extends BaseActivity implements
		View.OnClickListener {
	// whether has set hide password
	private boolean hasSetPassword = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hide_set);

		initViews();

		// reset the hide test flags
		PreferenceKeys.putBoolean2("hideTestMode", false, this);
		// Clearing these flags ensures TestDialActivity.onResume does not send the user back here
		// again from a stale test run.
		PreferenceKeys.putBoolean2("callLaunched", false, this);
		// turn off direct login
		if (PreferenceKeys.getBooleanDefaultFalse("directLogin",
				this)) {
			PreferenceKeys.putBoolean2("directLogin", false,
					this);
		}

		Intent intent = getIntent();
		if (null != intent) {
			hasSetPassword = intent.getBooleanExtra("isSetted", false);
		}
	}

	private void initViews() {
		Button backBtn = (Button) findViewById(R.id.hide_set_back_btn);
		Button startBtn = (Button) findViewById(R.id.hide_set_btn);

		backBtn.setOnClickListener(this);
		startBtn.setOnClickListener(this);

		TextView hideHintView = (TextView) findViewById(R.id.hide_set_hint);
		String attentionStr = getString(R.string.hiddenmode_attention);
		SpannableString builder = new SpannableString(attentionStr);
		String attentionStr2 = getString(R.string.hiddenmode_attention2);
		// Only the part of the attention text that equals hiddenmode_attention2 is coloured; if
		// that text is not found inside it, indexOf returns -1 and the plain string is shown.
		int start2 = attentionStr.indexOf(attentionStr2);
		if (-1 != start2) {
			ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(
					getResources().getColor(R.color.chat_item_listview_item_time));
			// The span runs from start2 to start2 plus the substring length, so if attention2
			// starts at 10 and is 5 characters long, characters 10 to 14 get the colour.
			builder.setSpan(colorSpan2, start2,
					(start2 + attentionStr2.length()), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

			hideHintView.setText(builder);
		} else {
			hideHintView.setText(attentionStr);
		}

	}

	private void enableHideMode() {
		AppDataManager appDataManager = AppDataManager.peekInstance();
		SecuritySettings securitySettings = appDataManager.getAppSettings();
		securitySettings.hideMode = true;
		// The flag is written both through the static setter and back into AppDataManager, so the
		// stored value and the in-memory settings agree.
		SecuritySettings
				.setHideMode(securitySettings.hideMode, this);
		appDataManager.setAppSettings(securitySettings);
	}

	@Override
	public void onClick(View v) {

		HideAppUtil hideAppModel = new HideAppUtil();

		int id = v.getId();

		switch (id) {
		case R.id.hide_set_back_btn:
			// Backing out after a key was set clears it, so the key does not stay saved once the
			// user leaves.
			if (hasSetPassword) {
				hideAppModel.clearLaunchKey(this);
			}
			 
			finish();
			break;
		case R.id.hide_set_btn:
			// Without a set key nothing is hidden; the user only gets the "try over" toast, and
			// the screen closes in both cases.
			if (hasSetPassword) {
				hideAppModel.hideApp(this);
				enableHideMode();

				ToastUtil.show(this, R.string.hiddenmode_has_on);
			} else {
				ToastUtil.show(this, R.string.hiddenmode_try_over);
			}

			finish();
			break;
		}
	}
}
