/*
 * Gates the logo change. Go-ahead may first warn when several suites are installed, then either
 * offers premium or starts the migration screen for a result. The hasLogout flag returned by
 * migration is passed back to the caller as result code 65284, which AppearanceActivity reads.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.privatecall.R;

/**
 * Change logo settings screen.
 */
public class ChangeLogoSetActivity extends BaseActivity implements View.OnClickListener {

	private Button backButton;
	private Button goAheadButton;
	
	/**
	 * Filled in from the migration screen's result and passed back to the caller with the result.
	 */
	private boolean hasLogout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_logo_set);

		findViews();
		setListeners();
	}

	private void findViews() {
		backButton = (Button) findViewById(R.id.change_logo_back_btn);
		goAheadButton = (Button) findViewById(R.id.change_logo_go_ahead_button);
	}
	
	private void setListeners() {
		backButton.setOnClickListener(this);
		goAheadButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_logo_back_btn:
			// The back button always sets the result, even when hasLogout is false.
			Intent data = new Intent();
			data.putExtra("hasLogout", hasLogout);
			setResult(65284, data);
			finish();
			break;
		case R.id.change_logo_go_ahead_button:
			// The warning is shown in addition to the next step, so it and the premium dialog or
			// migration screen can appear together.
			if (AppPackageUtil.isCmnInstalled(this)) {
				if (AppPackageUtil.hasMultipleSuites(this)) {
					MasterPasswordDialogs.showDeleteWarning(this);
				}
			}
			if (!PremiumFeatures.isPremiumPurchased()) {
				showPremiumDialog();
			} else {
				Intent intent = new Intent(this, MigrateFirstStepActivity.class);
				startActivityForResult(intent, 65283);
			}
			break;
		default:
			break;
		}
	}

	private void showPremiumDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.premium_feature);
		dialog.setMessage(R.string.private_premium_tip);
		// Not cancelable, so the user has to pick one of the two buttons.
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.secretary_msg13_applock_trial_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Vault variant gets its own upgrade screen. This screen then finishes, and
				// finish() still passes back any logout.
				Intent intent = null;
				if (AppPackageUtil.isVaultApp(ChangeLogoSetActivity.this)) {
					intent = new Intent(ChangeLogoSetActivity.this, VaultAdvancedVersionActivity.class);
				} else {
					intent = new Intent(ChangeLogoSetActivity.this, AdvancedVersionActivity.class);
				}
				startActivity(intent);
				finish();
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted; a missing extra resets the flag to false, and a null
		// Intent leaves it unchanged.
		if (data != null) {
			hasLogout = data.getBooleanExtra("hasLogout", false);
		}
	}
	
	@Override
	public void finish() {
		// The result is set here only for a logout; otherwise the caller gets whatever result the
		// back button set, or the default cancelled result with no data, which AppearanceActivity
		// ignores.
		if (hasLogout) {
			Intent data = new Intent();
			data.putExtra("hasLogout", hasLogout);
			setResult(65284, data);
		}
		super.finish();
	}

}
