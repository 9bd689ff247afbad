/*
 * Acts as the hub of the appearance settings. It opens the screens for chat background, logo, font
 * size, lock screen, login gestures and restore. onResume refreshes the font-size label and the
 * login-password checkbox from stored settings, because the sub-screens can change them. The
 * checkbox works only with premium. hasLogout, returned by the change-logo screen, makes both the
 * back button and finish() clear every activity and open sign-in.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.RecordInfo;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

/**
 * Appearance settings screen.
 */
public class AppearanceActivity extends BaseActivity implements View.OnClickListener {

	private Button backButton;
	private Button restoreButton;

	private RelativeLayout chatFontSizeLayout;
	private RelativeLayout chatBackgroundLayout;
	private RelativeLayout lockScreenLayout;
	private RelativeLayout changeLogoLayout;
	/**
	 * bringUpPswLayout is visible only while the "isShowLogin" setting is true.
	 */
	private RelativeLayout bringUpPswLayout, chatFontLayout, restoreLayout;// 锁屏密码
	private TextView chatFontSizeText;
	private CMCheckBox passwordCheckBox;

	/**
	 * Set only from the change-logo result in onActivityResult.
	 */
	private boolean hasLogout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appearance);

		initViews();
	}

	private void initViews() {

		backButton = (Button) findViewById(R.id.appear_back_btn);
		backButton.setOnClickListener(this);

		restoreButton = (Button) findViewById(R.id.appear_restore_button);
		restoreButton.setOnClickListener(this);

		chatFontSizeLayout = (RelativeLayout) findViewById(R.id.appear_chat_font_size_relativelayout);
		chatFontSizeLayout.setOnClickListener(this);

		chatBackgroundLayout = (RelativeLayout) findViewById(R.id.appear_chat_background_relativelayout);
		chatBackgroundLayout.setOnClickListener(this);

		lockScreenLayout = (RelativeLayout) findViewById(R.id.appear_lockscreen_relativelayout);
		lockScreenLayout.setOnClickListener(this);

		changeLogoLayout = (RelativeLayout) findViewById(R.id.appear_changeLogo_relativelayout);
		changeLogoLayout.setOnClickListener(this);

		chatFontSizeText = (TextView) findViewById(R.id.appear_chat_font_size_option);

		passwordCheckBox = (CMCheckBox) findViewById(R.id.appearance_password_checkbox);
		passwordCheckBox.setOnClickListener(this);

		bringUpPswLayout = (RelativeLayout) findViewById(R.id.appearance_bringup_psw_relativelayout);
		bringUpPswLayout.setOnClickListener(this);

		chatFontLayout = (RelativeLayout) findViewById(R.id.appear_chat_font_relativelayout);
		restoreLayout = (RelativeLayout) findViewById(R.id.appear_restore_relativelayout);
		// Package variants decide which rows exist: Cmn and Sentry lose the logo row, and Vault
		// loses the font and restore rows.
		if (AppPackageUtil.isCmnApp(this) || AppPackageUtil.isSentryApp(this)) {
			changeLogoLayout.setVisibility(View.GONE);
		}

		if (AppPackageUtil.isVaultApp(this)) {
			chatFontLayout.setVisibility(View.GONE);
			restoreLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume, so a level changed in ChatFontSizeActivity shows up on
		// return. Level 0 is normal, 1 is middle, and any other value, such as 2, is large.
		RecordInfo personalSet = ChatPersonalSetDao.getChatPersonalSet(this, AppDataManager.peekInstance().getCurrentUserId());
		if (personalSet.level == 0) {
			chatFontSizeText.setText(getString(R.string.appearance_chatfont_normal));
		} else if (personalSet.level == 1) {
			chatFontSizeText.setText(getString(R.string.appearance_chatfont_middle));
		} else {
			chatFontSizeText.setText(getString(R.string.appearance_chatfont_large));
		}

		// 锁屏密码
		boolean checkBoxResult = SettingDao.getBooleanSetting("isShowLogin", this);
		passwordCheckBox.setChecked(checkBoxResult);
		if (checkBoxResult) {
			bringUpPswLayout.setVisibility(View.VISIBLE);
		} else {
			bringUpPswLayout.setVisibility(View.GONE);
		}

		// Only for the Cmn variant: when none of the four gestures is set, login is forced off and
		// saved, even if "isShowLogin" was stored as true.
		if (AppPackageUtil.isCmnApp(this)) {
			boolean appcorner = SettingDao.getBooleanSetting("login_Pwd_corner", this);
			boolean apphold = SettingDao.getBooleanSetting("login_Pwd_hold", this);
			boolean apptap = SettingDao.getBooleanSetting("login_Pwd_tap", this);
			boolean apppinch = SettingDao.getBooleanSetting("login_Pwd_pinch", this);
			if (appcorner || apphold || apptap || apppinch) {
			} else {
				// 只要是CMN 如果没有设置过该四种密码就将isShowLogin置为false
				bringUpPswLayout.setVisibility(View.GONE);
				passwordCheckBox.setChecked(false);
				SettingDao.saveSetting("isShowLogin", false, this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.appear_back_btn:
				// Without a logout this simply finishes; with one, the stack is cleared and
				// sign-in is started without calling finish().
				if (hasLogout) {
					ActivityStack.getInstance().finishAll();
					startActivity(new Intent(this, SignInActivity.class));
				} else {
					finish();
				}
				break;
			case R.id.appear_chat_background_relativelayout:
				Intent chatBgIntent = new Intent();
				chatBgIntent.setClass(this, ChatBgSetActivity.class);
				startActivity(chatBgIntent);
				break;
			case R.id.appear_changeLogo_relativelayout:
				Intent changeLogoIntent = new Intent();
				changeLogoIntent.setClass(this, ChangeLogoSetActivity.class);
				// 65283 is the request code onActivityResult matches.
				startActivityForResult(changeLogoIntent, 65283);
				break;
			case R.id.appear_chat_font_size_relativelayout:
				Intent chatFontIntent = new Intent();
				chatFontIntent.setClass(this, ChatFontSizeActivity.class);
				startActivity(chatFontIntent);
				break;
			case R.id.appear_lockscreen_relativelayout:
				Intent lockScreenIntent = new Intent();
				lockScreenIntent.setClass(this, LockScreenSetActivity.class);
				startActivity(lockScreenIntent);
				break;
			case R.id.appearance_password_checkbox:
				// Without premium the checkbox is not toggled; the premium guide opens with the
				// code "B3".
				if (!PremiumFeatures.isPremiumPurchased()) {
					GuideManager.startPremiumGuide("B3", this);
				} else {
					((CMCheckBox) v).toggle();

					boolean isChecked = passwordCheckBox.isChecked();
					SettingDao.saveSetting("isShowLogin", isChecked, this);
					// Turning login on opens the gesture screen at once so an option can be
					// chosen.
					if (isChecked) {
						bringUpPswLayout.setVisibility(View.VISIBLE);
						Intent bundleUpIntent = new Intent();
						bundleUpIntent.setClass(this, AppearPSWShowActivity.class);
						startActivity(bundleUpIntent);
					} else {
						bringUpPswLayout.setVisibility(View.GONE);
					}
				}

				break;
			case R.id.appearance_bringup_psw_relativelayout:
				Intent bundleUpIntent = new Intent();
				bundleUpIntent.setClass(this, AppearPSWShowActivity.class);
				startActivity(bundleUpIntent);
				break;
			case R.id.appear_restore_button:
				Intent restoreIntent = new Intent();
				restoreIntent.setClass(this, AppearRestoreActivity.class);
				startActivity(restoreIntent);
				break;
		}
	}

	@Override
	public void finish() {
		// With a logout, every activity is finished and sign-in is started before this one
		// finishes.
		if (hasLogout) {
			ActivityStack.getInstance().finishAll();
			startActivity(new Intent(this, SignInActivity.class));
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code is checked, and the result code is ignored; a null Intent leaves
		// hasLogout as it was.
		if (65283 == requestCode) {
			if (null != data) {
				hasLogout = data.getBooleanExtra("hasLogout", false);
			}
		}
	}
}
