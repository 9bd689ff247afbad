/*
 * Shows the About screen. It displays the app name as an image or as text depending on the package
 * variant, and a version string built from the version name and the port. It reveals an ad entry
 * when the channel check passes, and opens a fixed web address in a viewer app when the address
 * text is tapped.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.push.JPushManager;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Assigned at the end of initViews, so showAdEntry must run after it.
	 */
	RelativeLayout adLayout;
	Button backButton;
	TextView webAddressTextView;
	ImageView nameImageView;
	TextView nameTextView;
	TextView versionTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		initViews();
		showAdEntry();
	}

	/**
	 * Shows the ad entry when the channel matches.
	 */
	private void showAdEntry() {
		// Unless these two channel values are equal, the layout keeps the visibility set in the
		// XML.
		if(AdActivity.channel91.equals(AdActivity.emptyChannel)) {
			adLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.about_settings_top_back_button);
		backButton.setOnClickListener(this);

		webAddressTextView = (TextView) findViewById(R.id.about_web_address_textview);
		webAddressTextView.setOnClickListener(this);
		// setFlags replaces every paint flag with underline alone, so anti-aliasing has to be
		// turned back on in the next line.
		webAddressTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		webAddressTextView.getPaint().setAntiAlias(true);

		nameImageView = (ImageView) findViewById(R.id.about_name_imageview);
		nameTextView = (TextView) findViewById(R.id.about_name_textview);
		// Vault and Sentry variants hide the image but keep its space (INVISIBLE), and show the
		// text name instead.
		if (AppPackageUtil.isVaultApp(this) || AppPackageUtil.isSentryApp(this)) {
			nameImageView.setVisibility(View.INVISIBLE);
			nameTextView.setVisibility(View.VISIBLE);
		}

		versionTextView = (TextView) findViewById(R.id.about_version_textview);
		/*
		 * get current version
		 */
		String currentVersion = JPushManager.getVersionName(this);
		/*
		 * get port
		 */
		versionTextView.setText(currentVersion + "." + AppDataManager.port);
		
		adLayout = (RelativeLayout)findViewById(R.id.ad_relativelayout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.about_settings_top_back_button:
				finish();
				break;
			case R.id.about_web_address_textview:
				// ACTION_VIEW hands the address to whichever installed app handles it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse("http://www.app.example");
				intent.setData(uri);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
}
