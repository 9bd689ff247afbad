/*
 * Routes taps on the help screen's rows to feedback, tips, FAQ, app rating, privacy policy, terms
 * and about screens. The privacy-policy row opens GdprPrivacyPolicyActivity only for users in
 * Europe whose consent was requested and whose super-password status is 0; everyone else gets the
 * policy web page. Results from the feedback and tips screens are received but not acted on.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.consent.RequestConsentManager;
import ws.cysano.im.model.consent.ConsentPrefs;
import ws.cysano.im.model.chat.SettingsNavigator;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.others.AboutActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.ChannelAddressReader;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Fast repeat taps are ignored, so a screen cannot be launched twice from one double tap.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.back_button:

			finish();
			break;
		case R.id.help_feedback_relativelayout:
			i.setClass(HelpActivity.this, IssueTypeActivity.class);
			i.putExtra("issue_only_get_issueId", false);
			// Feedback and tips are started for a result with request codes 101 and 102, which
			// onActivityResult receives.
			startActivityForResult(i, 101);
			break;
		case R.id.help_tips_relativelayout:
			i.setClass(HelpActivity.this, TipsTricksActivity.class);
			startActivityForResult(i, 102);
			break;
		case R.id.help_faq_relativelayout:
			SettingsNavigator settingsNavigator = new SettingsNavigator();
			settingsNavigator.openSettingsPage(HelpActivity.this, 19, "");
			break;

		case R.id.setting_rate_relativelayout:
			// The rate address is looked up for the app's channel. Any "ws.cysano.im" in it is
			// replaced with the running package name, so the link targets this installed app.
			String tmpUrl = FileUtil.getChannel(this);
			ChannelAddressReader reader = new ChannelAddressReader();
			String rateUrl = reader.getRateAddress(this, tmpUrl);
			// An empty address means no rating link for this channel, and the tap does nothing.
			if (!"".equals(rateUrl)) {
				Uri uri = Uri.parse(rateUrl.replace("ws.cysano.im",
						getPackageName()));
				i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
			break;
		case R.id.help_privacy_policy_relativelayout:
			AppDataManager appDataManager = AppDataManager.peekInstance();
			int passwordStatus = appDataManager.checkSuperPasswordStatus(appDataManager.getCurrentAccount(), HelpActivity.this);
			// All three conditions are needed for the GDPR screen. Failing any one opens
			// WebViewActivity with type "3", the same page the GDPR screen's policy link opens.
			if (RequestConsentManager.getInstance().isInEurope() && ConsentPrefs.isRequestConsent()
                    && passwordStatus == 0) {
                i.setClass(HelpActivity.this, GdprPrivacyPolicyActivity.class);
                startActivity(i);
            } else {
                i.putExtra("type", "3");
                i.setClass(HelpActivity.this, WebViewActivity.class);
                startActivity(i);
            }
			break;
		case R.id.help_terms_relativelayout:
			i.putExtra("type", "4");
			i.setClass(HelpActivity.this, WebViewActivity.class);
			startActivity(i);
			break;
		case R.id.help_about_relativelayout:
			i.setClass(HelpActivity.this, AboutActivity.class);
			startActivity(i);
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results return early. Successful results with any request code also
		// pass through with no effect.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		default:
			break;
		}
	}

}
