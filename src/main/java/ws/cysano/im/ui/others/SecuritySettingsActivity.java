/*
 * Shows the security settings screen and keeps it in step with a shared SecuritySettings object
 * taken from AppDataManager. onCreate binds views, loads settings and preferences, registers a
 * receiver that closes the screen on a failed PIN broadcast, and turns hide mode off when premium
 * is not active. onResume reloads the master-password flag and redraws every checkbox from the
 * settings object. Each checkbox click toggles the box, copies its state into the settings object,
 * writes it as a string preference and stores the settings again; some toggles also call the
 * client instance. Numbered dialog ids in showSettingDialog cover the auto-lock picker,
 * hide-number tips, the master-password prompt and the email-binding prompt.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.hide_app.HideAppUtil;
import ws.cysano.im.model.gesture.ClientConfigBuilder;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper;
import ws.cysano.im.ui.hidemode.HideModifyPwActivity;
import ws.cysano.im.ui.hidemode.HideSetPasswordActivity;
import ws.cysano.im.ui.login_registe.LoginFailedListActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class SecuritySettingsActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Shared settings object from AppDataManager; the save methods change it in place and store it
	 * again with setUserSettings.
	 */
	private SecuritySettings settings;
	/**
	 * Runs parallel to autoLockLabels: the label at index i stands for the minutes at index i, and
	 * 0 is shown as "never" by updateAutoLockText.
	 */
	private int[] autoLockValues;
	private String[] autoLockLabels;
	/**
	 * Holds the stored state before a hide-number click; onClick branches on this old value before
	 * saveBlockSearchMe overwrites it.
	 */
	private boolean blockSearchMe;

	private CMCheckBox autoLockCheckBox, photoIntruderCheckBox,
			hideModeCheckBox, hideNumCheckBox, emailIntruderCheckBox,
			hideOnlineCheckBox, shakeToCloseCheckBox;
	private TextView autoLockText, hideModeText, emailSetText,
			hideOnlineInfoText, emailIntruderInfoText;
	private RelativeLayout autoLockLayout, hideModeLayout, emailSetLayout,
			hideNumCheckLayout, photoIntruderLayout, hideNumLayout,
			intruderLogsLayout, emailIntruderLayout, hideOnlineLayout;
	private Button backButton;
	private String emailAddress;
	/**
	 * Reloaded in every onResume, so a master password set on another screen unlocks the
	 * email-intruder toggle on return.
	 */
	private boolean masterPasswordSet;

	private final int pinRequestCode = 10;

	/**
	 * Stays null until loadSettings runs in onCreate; onResume and the save methods depend on that
	 * call having come first.
	 */
	private AppDataManager accountManager = null;

	/**
	 * A compile-time constant, so it can serve as a case label in onActivityResult.
	 */
	private final int emailRequestCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.security_settings);
		// bindViews must come first because loadSettings and updateHideModeState change the
		// visibility of views it looks up, and updateHideModeState needs the settings that
		// loadSettings loads.
		bindViews();
		loadSettings();
		registerPinReceiver();
		updateHideModeState();

		DotLockHelper.checkDotLock(this, 255, 15);
	}

	BroadcastReceiver pinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// A failed PIN entry closes this screen; a missing "input_correct" extra counts as
			// failed because the default is false.
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
				boolean suc = intent.getBooleanExtra("input_correct", false);
				if (!suc) {
					finish();
				}
			}
		}
	};

	private void registerPinReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
		// Registered on every onCreate and unregistered in onDestroy, so the two calls stay paired
		// over the activity's life.
		registerReceiver(pinReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(pinReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserProfile u = accountManager.getOrCreateUserSettings();
		masterPasswordSet = SettingDao.getBooleanSetting(
				PreferenceKeys.hasSuperPasswordKey, this);
		// Only an empty email changes the label; a non-empty one leaves whatever text the layout
		// already shows.
		if (StringUtil.isEmpty(u.email)) {
			emailSetText.setText(R.string.security_settings_email_unsettled);
		}
		// Redrawing here rather than only in onCreate picks up changes made by the screens this
		// activity opens.
		refreshViews();

	}

	private void bindViews() {
		intruderLogsLayout = (RelativeLayout) findViewById(R.id.usage_login_logs_intruder_relativelayout);
		intruderLogsLayout.setOnClickListener(this);

		backButton = (Button) findViewById(R.id.security_settings_top_back_button);
		backButton.setOnClickListener(this);

		hideModeLayout = (RelativeLayout) findViewById(R.id.security_settings_hidemode_relativelayout);
		hideModeLayout.setOnClickListener(this);

		autoLockText = (TextView) findViewById(R.id.security_settings_autolock_2minutes_textview);
		autoLockLayout = (RelativeLayout) findViewById(R.id.security_settings_autolock_relativelayout);
		autoLockLayout.setOnClickListener(this);

		emailSetLayout = (RelativeLayout) findViewById(R.id.security_settings_emailset_relativelayout);
		emailSetLayout.setOnClickListener(this);
		emailSetText = (TextView) findViewById(R.id.security_settings_emailset_setting_textview);

		autoLockCheckBox = (CMCheckBox) findViewById(R.id.security_settings_autolock_checkbox_checkbox);
		autoLockCheckBox.setOnClickListener(this);

		photoIntruderCheckBox = (CMCheckBox) findViewById(R.id.security_settings_photo_intruder_checkbox);
		photoIntruderCheckBox.setOnClickListener(this);

		emailIntruderCheckBox = (CMCheckBox) findViewById(R.id.security_settings_email_intruder_checkbox);
		emailIntruderCheckBox.setOnClickListener(this);

		shakeToCloseCheckBox = (CMCheckBox) findViewById(R.id.security_settings_shake_to_close_checkbox);
		shakeToCloseCheckBox.setOnClickListener(this);

		hideModeCheckBox = (CMCheckBox) findViewById(R.id.security_settings_hidemode_checkbox_checkbox);
		hideModeCheckBox.setOnClickListener(this);

		hideNumCheckBox = (CMCheckBox) findViewById(R.id.security_settings_hidenum_checkbox_checkbox);
		hideNumCheckBox.setOnClickListener(this);
		hideNumLayout = (RelativeLayout) findViewById(R.id.security_settings_hidenum_checkbox_relativelayout);

		photoIntruderLayout = (RelativeLayout) findViewById(R.id.security_settings_photo_intruder_relativelayout);

		hideModeText = (TextView) findViewById(R.id.security_settings_hidemode_checkbox_textview);
		hideNumCheckLayout = (RelativeLayout) findViewById(R.id.security_settings_hidemode_checkbox_relativelayout);

		hideOnlineCheckBox = (CMCheckBox) findViewById(R.id.security_settings_hide_online_checkbox);
		hideOnlineCheckBox.setOnClickListener(this);

		hideOnlineInfoText = (TextView) findViewById(R.id.security_settings_hide_online_info_textview);
		emailIntruderInfoText = (TextView) findViewById(R.id.security_settings_email_intruder_info_textview);
		emailIntruderLayout = (RelativeLayout) findViewById(R.id.security_settings_email_intruder_relativelayout);
		hideOnlineLayout = (RelativeLayout) findViewById(R.id.security_settings_hide_online_relativelayout);

		// Photo-intruder row is hidden when no front camera is found.
		hidePhotoIntruderIfNoCamera();

		// The vault app hides online-status, email-intruder and hide-number rows outright;
		// refreshViews never shows hideNumLayout again in that app.
		if (AppPackageUtil.isVaultApp(SecuritySettingsActivity.this)) {
			hideOnlineInfoText.setVisibility(View.GONE);
			emailIntruderInfoText.setVisibility(View.GONE);
			emailIntruderLayout.setVisibility(View.GONE);
			hideNumLayout.setVisibility(View.GONE);
			hideOnlineLayout.setVisibility(View.GONE);
		}

		// Hide-mode rows are removed in this case; refreshViews also keeps hideModeLayout gone
		// while isVersionAbove is true.
		if (AppPackageUtil.isVersionAbove(this)) {
			hideNumCheckLayout.setVisibility(View.GONE);
			hideModeLayout.setVisibility(View.GONE);
		}
	}

	private void loadSettings() {
		accountManager = AppDataManager.getInstance(this);
		settings = accountManager.getAppSettings();
		// Order matches the label array by index; for example a stored time of 5 selects index 2
		// in the auto-lock dialog.
		autoLockValues = new int[] { 2, 3, 5, 10, 0 };
		autoLockLabels = this.getResources().getStringArray(
				R.array.setting_auto_lock_time);
		// Stored as a boolean preference, unlike most settings here, which are written as strings.
		blockSearchMe = PreferenceKeys
				.getBooleanDefaultFalse(
						"BlockSearchMe",
						SecuritySettingsActivity.this);

		if (AppPackageUtil.isCmnApp(this)) {
			hideNumCheckLayout.setVisibility(View.GONE);
		}

		emailAddress = SettingDao.getSetting(PreferenceKeys.bindedEmailKey,
				this);
	}

	private void updateHideModeState() {
		// Java binds && before ||, so this reads (in use and trial not expired) or purchased; only
		// when neither holds does the else branch run.
		if (PremiumFeatures.isPremiumInUse()
				&& !PremiumFeatures.isTrialExpired()
				|| PremiumFeatures.isPremiumPurchased()) {
		} else {
			// Turning hide mode off here changes only the in-memory settings; it reaches storage
			// when saveSecuritySettings later writes the now unchecked box.
			if (settings.hideMode) {
				settings.hideMode = false;
				HideAppUtil hideAppUtil = new HideAppUtil();
				hideAppUtil.showApp(this);
				hideAppUtil.clearLaunchKey(SecuritySettingsActivity.this);
				Toast.makeText(this, R.string.hiddenmode_has_off,
						Toast.LENGTH_LONG).show();
			}
			hideModeText.setTextColor(getResources().getColor(
					R.color.security_hint));
			hideModeCheckBox.setChecked(false);
			// Clearing the listener means taps on the hide-mode box no longer reach onClick, so it
			// can't be switched back on without premium.
			hideModeCheckBox.setOnClickListener(null);
		}

		// In the vault app the hide-number row is shown only while hide mode is on.
		if (AppPackageUtil.isVaultApp(this)) {
			if (settings.hideMode) {
				hideNumCheckLayout.setVisibility(View.VISIBLE);
			} else {
				hideNumCheckLayout.setVisibility(View.GONE);
			}
		}
	}

	private void hidePhotoIntruderIfNoCamera() {
		if (!hasFrontCamera()) {
			photoIntruderLayout.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean hasFrontCamera() {
		boolean result = false;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// getNumberOfCameras runs outside the try, so only errors from getCameraInfo fall into the
		// catch.
		int noOfCameras = Camera.getNumberOfCameras();
		try {
			for (int i = 0; i < noOfCameras; ++i) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					result = true;
					break;
				}
			}
		} catch (RuntimeException e) {
			Logger.error("SecuritySettingsActivity", e.getMessage());
			result = false;
		}

		return result;
	}

	// save all fields in settings, and write to database
	private void saveSecuritySettings() {
		// Copies three checkbox states into settings; booleans are stored as "true" or "false" and
		// the auto-lock time as its decimal text, for example "5".
		settings.autoLockInBackground = autoLockCheckBox.isChecked();
		settings.photoIntruder = photoIntruderCheckBox.isChecked();
		settings.hideMode = hideModeCheckBox.isChecked();

		PreferenceKeys.putString2("securitysettings_auto_lock",
				"" + settings.autoLockTime, this);
		PreferenceKeys.putString2(
				"securitysettings_auto_lock_in_background",
				"" + settings.autoLockInBackground, this);
		PreferenceKeys.putString2("securitysettings_photo_intruder",
				"" + settings.photoIntruder, this);
		// Hide mode is stored through SecuritySettings rather than a string preference like the
		// other fields.
		SecuritySettings.setHideMode(settings.hideMode, this);
		accountManager.setUserSettings(settings);

	}

	private void saveHideOnline() {
		// Reads the box after onClick has toggled it, so the stored value is the new state.
		settings.hideOnlineStatus = hideOnlineCheckBox.isChecked();
		PreferenceKeys.putString2(
				"securitysettings_hide_online_status",
				"" + settings.hideOnlineStatus, this);
		accountManager.setUserSettings(settings);
	}

	private void refreshViews() {
		// All boxes are set from the settings object, so a change that was not saved will show its
		// stored value after resume.
		updateAutoLockText();

		photoIntruderCheckBox.setChecked(settings.photoIntruder);
		hideOnlineCheckBox.setChecked(settings.hideOnlineStatus);
		autoLockCheckBox.setChecked(settings.autoLockInBackground);
		hideModeCheckBox.setChecked(settings.hideMode);
		hideNumCheckBox.setChecked(blockSearchMe);
		emailIntruderCheckBox.setChecked(settings.emailIntruder);
		shakeToCloseCheckBox.setChecked(settings.shakeToClose);

		// hiding the number only makes sense once a mobile number is bound
		if (accountManager.getOrCreateUserSettings().mobile == null) {
			// An unbound mobile hides the hide-number row everywhere; a bound one shows it only
			// outside the vault app.
			hideNumLayout.setVisibility(View.GONE);
		} else if (!AppPackageUtil.isVaultApp(this)) {
			hideNumLayout.setVisibility(View.VISIBLE);
		}

		// The change-password row for hide mode appears only while hide mode is on and
		// isVersionAbove is false.
		if (settings.hideMode && !AppPackageUtil.isVersionAbove(this)) {
			hideModeLayout.setVisibility(View.VISIBLE);
		} else {
			hideModeLayout.setVisibility(View.GONE);
		}
	}

	private void updateAutoLockText() {
		int value = settings.autoLockTime;
		// Zero (the last auto-lock option) and any negative value show the "never" text instead of
		// a minute count.
		if (value > 0) {

			String minutes = getResources().getString(R.string.settings_minute);
			autoLockText.setText(value + " " + minutes);
		} else {
			autoLockText.setText(R.string.notification_set_never);
		}
	}

	private void saveAutoLock() {
		PreferenceKeys.putString2("securitysettings_auto_lock",
				"" + settings.autoLockTime, this);
		accountManager.setUserSettings(settings);

		// refreshLockTimer runs after the new time is written, so it sees the stored value.
		refreshLockTimer();
	}

	private void saveAutoLockInBackground() {

		settings.autoLockInBackground = autoLockCheckBox.isChecked();
		PreferenceKeys.putString2(
				"securitysettings_auto_lock_in_background",
				"" + settings.autoLockInBackground, this);
		accountManager.setUserSettings(settings);
	}

	private void saveBlockSearchMe() {
		blockSearchMe = hideNumCheckBox.isChecked();
		// Stores the new state locally; the server call is made in onClick before this runs.
		PreferenceKeys.putBoolean2("BlockSearchMe", blockSearchMe, this);
	}

	private void savePhotoIntruder() {
		// Like the other single-toggle savers, this writes one field at once instead of waiting
		// for the back button.
		settings.photoIntruder = photoIntruderCheckBox.isChecked();
		PreferenceKeys.putString2("securitysettings_photo_intruder",
				"" + settings.photoIntruder, this);
		accountManager.setUserSettings(settings);
	}

	private void saveShakeToClose() {
		settings.shakeToClose = shakeToCloseCheckBox.isChecked();
		PreferenceKeys.putString2("securitysettings_shake_to_close",
				"" + settings.shakeToClose, this);
		accountManager.setUserSettings(settings);
	}

	private void saveEmailIntruder() {
		// onClick reaches this only after the master-password and bound-email checks pass.
		settings.emailIntruder = emailIntruderCheckBox.isChecked();
		PreferenceKeys.putString2(
				"securitysettings_email_intruder", "" + settings.emailIntruder,
				this);
		accountManager.setUserSettings(settings);
	}

	private void setHideMode(boolean value) {
		// Only switching off is handled here: the app is shown again, its launch key cleared and
		// the off state saved; switching on is left to HideSetPasswordActivity.
		if (!value) {
			settings.hideMode = value;
			HideAppUtil hideAppUtil = new HideAppUtil();
			hideAppUtil.showApp(this);
			hideAppUtil.clearLaunchKey(SecuritySettingsActivity.this);
			SecuritySettings.setHideMode(value, this);
			accountManager.setUserSettings(settings);
			ToastUtil.show(SecuritySettingsActivity.this, R.string.hiddenmode_has_off);
			hideModeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.security_settings_top_back_button:
			// Only the top back button writes every field at once; each toggle has already saved
			// itself, so this pass rewrites the same values before refreshLockTimer and finish.
			saveSecuritySettings();
			refreshLockTimer();
			finish();
			break;
		// CMCheckBox is toggled by hand before its state is read; blockSearchMe still holds the
		// old value, so false turns blocking on and shows tip 4, true turns it off and shows tip
		// 5.
		case R.id.security_settings_hidenum_checkbox_checkbox:
			((CMCheckBox) v).toggle();
			IClientInstanceBase clientInstance = Jucore.getInstance()
					.getClientInstance();
			if (!blockSearchMe) {
				clientInstance.BlockSearchMe(0L, 0, true);
				showSettingDialog(4);
			} else {
				clientInstance.BlockSearchMe(0L, 0, false);
				showSettingDialog(5);
			}
			saveBlockSearchMe();
			break;
		case R.id.security_settings_hide_online_checkbox:
			// Without a network the click is ignored and the box stays as it was.
			if (!NetworkChecker.checkNetwork(this))
				break;
			// Without a purchase the box is not toggled; a trial in use is not enough here, unlike
			// the hide-mode check.
			if (!PremiumFeatures.isPremiumPurchased()) { // premium not purchased
				showHideOnlineUpgradeDialog();
				break;
			}
			((CMCheckBox) v).toggle();
			saveHideOnline();
			ClientConfigBuilder clientConfigBuilder = new ClientConfigBuilder();
			String content = "";
			// On a JSONException content stays empty, and SetPresence is still called with that
			// empty string.
			try {
				content = clientConfigBuilder.toJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Jucore.getInstance().getClientInstance()
					.SetPresence(2, content);
			Logger.info("SecuritySettingsActivity",
					"SetPresence: " + content.toString());
			break;
		case R.id.security_settings_hidemode_checkbox_checkbox:
			((CMCheckBox) v).toggle();
			// Read after toggling, so a click on an unchecked box yields true and opens password
			// setup, while false is handled by setHideMode.
			boolean hideModeIsChecked = hideModeCheckBox.isChecked();
			setHideMode(hideModeIsChecked);
			if (hideModeIsChecked) {
				intent = new Intent(this, HideSetPasswordActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.security_settings_hidemode_relativelayout:
			intent = new Intent(this, HideModifyPwActivity.class);
			startActivity(intent);
			break;
		case R.id.security_settings_autolock_relativelayout:
			showSettingDialog(2);
			break;
		case R.id.security_settings_autolock_checkbox_checkbox:
			((CMCheckBox) v).toggle();
			saveAutoLockInBackground();
			SecretaryNotifier.setAutoLockScreen();
			break;
		case R.id.security_settings_email_intruder_checkbox:
			// Enabling the email intruder needs a master password first (dialog 6), then, when the
			// super password is enabled, a bound email (dialog 10); only then does the box toggle.
			if (!masterPasswordSet) {
				showSettingDialog(6);
			} else {
				if (SuperPassword.isSuperPasswordEnabled()
						&& StringUtil.isEmpty(emailAddress)) {
					showSettingDialog(10);
				} else {
					((CMCheckBox) v).toggle();
					saveEmailIntruder();
				}
			}
			break;
		case R.id.security_settings_shake_to_close_checkbox:
			((CMCheckBox) v).toggle();
			saveShakeToClose();
			break;
		case R.id.security_settings_emailset_relativelayout:
			intent = new Intent(this, EmailSetActivity.class);
			startActivity(intent);
			break;
		case R.id.security_settings_photo_intruder_checkbox:
			((CMCheckBox) v).toggle();
			savePhotoIntruder();
			break;
		case R.id.usage_login_logs_intruder_relativelayout:
			intent = new Intent(this, LoginFailedListActivity.class);
			this.startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void showHideOnlineUpgradeDialog() {
		// Not cancelable, so it closes only through its upgrade or cancel button.
		MessageDialog hideOnlineUpgradeDialog = new MessageDialog(this);
		hideOnlineUpgradeDialog.setTitle(R.string.secretary_hide_online_status);
		hideOnlineUpgradeDialog.setMessage(R.string.security_hide_online_status_buy);
		hideOnlineUpgradeDialog.setCancelable(false);
		hideOnlineUpgradeDialog.setPositiveButton(R.string.upgrade,
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(SecuritySettingsActivity.this,
								AdvancedVersionActivity.class);

						// The vault app goes to its own upgrade screen instead of the default one.
						if (AppPackageUtil.isVaultApp(SecuritySettingsActivity.this)) {
							intent = new Intent(SecuritySettingsActivity.this,
									VaultAdvancedVersionActivity.class);
						}

						startActivity(intent);
					}
				});
		hideOnlineUpgradeDialog.setNegativeButton(R.string.cancel,
				new View.OnClickListener() {
					public void onClick(View v) {
						// nothing to do on cancel
					}
				});
		hideOnlineUpgradeDialog.show();
	}

	protected void showSettingDialog(int id) {
		// The ids are fixed by callers: 2 is the auto-lock picker, 4 and 5 are hide-number on and
		// off tips, 6 asks for a master password, 10 asks to bind an email; other ids do nothing.
		switch (id) {
		case 5:
			UserProfile userProfile = accountManager.getOrCreateUserSettings();
			if (userProfile != null) {
				// The displayed number is the region phone code joined to the mobile and formatted
				// for display.
				String userJid = userProfile.region.phoneCode + userProfile.mobile;
				String myNumber = PhoneNumberUtils
						.formatDisplay(userJid);
				MessageDialog searchMeOffTipDialog = new MessageDialog(this);
				searchMeOffTipDialog.setTitle(R.string.warning);
				String infoString = getResources().getString(
						R.string.security_settings_hide_mynumber_off_tip,
						myNumber);
				searchMeOffTipDialog.setMessage(infoString);
				searchMeOffTipDialog.setSinglePositiveButton(R.string.ok, null);
				searchMeOffTipDialog.show();
			}
			break;
		case 4:
			MessageDialog searchMeOnTipDialog = new MessageDialog(this);
			searchMeOnTipDialog.setTitle(R.string.security_settings_hide_mynumber);
			searchMeOnTipDialog
					.setMessage(R.string.security_settings_hide_mynumber_tip);
			searchMeOnTipDialog.setSinglePositiveButton(R.string.ok, null);
			searchMeOnTipDialog.show();
			break;
		case 6:
			final MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.tip);
			dialog.setMessage(R.string.Key_5100_please_set_master_password_warning);

			dialog.setNegativeButton(R.string.cancel, null);
			dialog.setPositiveButton(
					R.string.secretary_button_enable_now,
					new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(
									SecuritySettingsActivity.this,
									SetSuperPasswordAlertActivity.class);
							startActivity(intent);
							dialog.dismiss();
						}
					});
			dialog.show();
			break;
		case 2:
			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.sexlist, null);

			// When the stored time matches no option, pos stays 0 and the first label is
			// preselected.
			int pos = 0;
			for (int i = 0; i < autoLockLabels.length; i++) {
				if (settings.autoLockTime == autoLockValues[i]) {
					pos = i;
					break;
				}
			}

			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(
									R.string.security_settings_autolock_dialog_title))
					.setSingleChoiceItems(autoLockLabels, pos,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									// The chosen index maps to minutes through autoLockValues; it
									// is saved at once, then the label is redrawn.
									settings.autoLockTime = autoLockValues[whichButton];
									saveAutoLock();
									updateAutoLockText();
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.cancel, null).show();
			// The custom layout is attached after show() has already built the dialog.
			alert.setView(layout, 0, 0, 0, 0);
			break;
		case 10:
			final MessageDialog bindEmailDialog = new MessageDialog(this);
			bindEmailDialog.setTitleText(getString(R.string.info));
			bindEmailDialog.setMessage(getString(R.string.Key_5112_account_recover_warning_1));
			bindEmailDialog.setPositiveButton(R.string.ok, new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SecuritySettingsActivity.this, GuidePageLinkEmailActivity.class);
					// Started for a result so onActivityResult can reload the bound email under
					// emailRequestCode.
					startActivityForResult(intent, emailRequestCode);
				}
			});
			bindEmailDialog.setNegativeButton(R.string.cancel, null);
			bindEmailDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case emailRequestCode:
			if (Activity.RESULT_OK == resultCode) {
				// Reloading the email on success lets the next email-intruder tap pass the
				// bound-email check without reopening the screen.
				emailAddress = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
			}
			break;
		}
	}
}
