/*
 * Lets the user try the hidden-app launch key by dialing it before hiding the app. The turn-on
 * button sets the hideTestMode preference and opens a dialer with "##" plus the saved key. When
 * the screen resumes and both hideTestMode and callLaunched are true, it forwards to
 * HideSetActivity with "isSetted" set to true and closes. The back button and the hardware back
 * key both clear the two flags, and the key text is shown only when the intent says a key was set.
 */
package ws.cysano.im.ui.hidemode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ws.cysano.im.model.hide_app.HideAppUtil;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class TestDialActivity extends BaseActivity implements
		View.OnClickListener {

	// whether has set hide password
	private boolean hasSetPassword = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.test_dial);

		initViews();

		Intent intent = getIntent();
		if (null != intent) {
			hasSetPassword = intent.getBooleanExtra("isSetted", false);
			if (hasSetPassword) {
				showAppLaunchKey();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean callLaunched = PreferenceKeys.getBooleanDefaultFalse(
				"callLaunched", this);
		boolean openLauncher = PreferenceKeys.getBooleanDefaultFalse(
				"hideTestMode", this);

		// Both flags must be true: hideTestMode alone only means the dialer was opened, so the
		// user stays here until callLaunched is also set.
		if (callLaunched && openLauncher) {
			Intent intent = new Intent(this, HideSetActivity.class);
			intent.putExtra("isSetted", true);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		Button backBtn = (Button) findViewById(R.id.test_dial_back_btn);
		Button showHideAppBtn = (Button) findViewById(R.id.test_dial_turnon_btn);

		backBtn.setOnClickListener(this);
		showHideAppBtn.setOnClickListener(this);
	}

	private void showAppLaunchKey() {
		String launchString = HideAppUtil.getLaunchKey(this);
		TextView textView = (TextView) findViewById(R.id.test_dial_try);
		// The key is put into the hiddenmode_dial format string so the user sees which digits to
		// dial.
		String oriStr = getString(R.string.hiddenmode_dial, "" + launchString);
		textView.setText(oriStr);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// set 'hideTestMode' to false when back
				PreferenceKeys.putBoolean2("hideTestMode",
						false, this);
				PreferenceKeys.putBoolean2("callLaunched", false,
						this);
				break;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.test_dial_back_btn:
			// set 'hideTestMode' to false when back
			PreferenceKeys.putBoolean2("hideTestMode", false,
					this);
			PreferenceKeys.putBoolean2("callLaunched", false,
					this);
			finish();
			break;
		case R.id.test_dial_turnon_btn:
			// set 'hideTestMode' to true before pull up dialer
			PreferenceKeys.putBoolean2("hideTestMode", true,
					this);

			String launchKey = HideAppUtil.getLaunchKey(this);
			if (launchKey == null) {
				Logger.error("launchDialer", "appLaunchKey is null!");
				break;
			}
			// With a saved key of 1234 the number dialed is ##1234.
			String orStr = "##" + launchKey;

			dialNumber(orStr);
			break;
		}
	}

	/***
	 * opens the dialer with the given number, falling back to the default dialer
	 */
	private void dialNumber(String number) {
		
		String phoneNumber;
        try {
            // Encoding turns each '#' into %23; a raw '#' in a tel: URI would begin a fragment and
            // cut the number. For example, ##1234 becomes tel:%23%231234.
            phoneNumber = URLEncoder.encode(number, "UTF-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            Logger.error("launchDialer", "get url phoneNumber error!");
            return;
        }
        
		boolean isFind = false;
		// Below KitKat the explicit dialer activity is looked for in the contacts package, and
		// from KitKat on in the dialer package; devices whose brand is "mi" skip the explicit
		// activity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (!FileUtil.getDeviceBrand(this).equals("mi")) {
				
				if (FileUtil.isActivityAvailable("com.android.contacts", "com.android.contacts.DialtactsActivity", this)) {

					try {
						Uri uri = Uri.parse("tel:" + phoneNumber);
						Intent localIntent = new Intent(
								"android.intent.action.DIAL", uri);
						localIntent.setClassName("com.android.contacts",
								"com.android.contacts.DialtactsActivity");
						startActivity(localIntent);
						isFind = true;
						
					}catch (Exception e) {
						
					}
				}
			}
			if (!isFind) {
				Uri uri = Uri.parse("tel:" + phoneNumber);
				startActivity(new Intent("android.intent.action.DIAL", uri));
			}

		} else {
			if (!FileUtil.getDeviceBrand(this).equals("mi")) {
				if (FileUtil.isActivityAvailable("com.android.dialer", "com.android.dialer.DialtactsActivity", this)) {

					try {
						Uri uri = Uri.parse("tel:" + phoneNumber);
						Intent localIntent = new Intent(
								"android.intent.action.DIAL", uri);
						localIntent.setClassName("com.android.dialer",
								"com.android.dialer.DialtactsActivity");
						startActivity(localIntent);
						isFind = true;
						
					}catch (Exception e) {
						
					}
				}
			}
			if (!isFind) {
				Uri uri = Uri.parse("tel:" + phoneNumber);
				startActivity(new Intent("android.intent.action.DIAL", uri));
			}

		}
	}

	// Catches the dial-launch broadcast; it is not registered here.
	private BroadcastReceiver launchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if (actionString
					.equals("ws.cysano.im.action.APP_LAUNCH_CALL_CATCHED")
					&& PreferenceKeys.getBooleanDefaultFalse(
							"hideTestMode", TestDialActivity.this)) {
				Intent writeIntent = new Intent(TestDialActivity.this,
						HideSetActivity.class);
				writeIntent.putExtra("isSetted", true);
				startActivity(writeIntent);
				finish();
			}

		}
	};
}
