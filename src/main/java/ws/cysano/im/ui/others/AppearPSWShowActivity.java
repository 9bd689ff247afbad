package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

/**
 * Turns four gesture options for showing the login password on and off. Each option is a boolean
 * setting whose state is mirrored by the visibility of a marker image. The settings are read once
 * on create, written on every tap, and checked in finish(): if all four are off, "isShowLogin" is
 * cleared. The first tap ever also shows a one-time tip dialog.
 */
public class AppearPSWShowActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Marker visibility is the live state: VISIBLE means the option is on and GONE means it is
	 * off.
	 */
	private ImageView cornerImageView, holdImageView, tapImageView, pinchImageView;
	private TextView tipTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appear_psw_show);
		findViews();
		// applyVisibility() uses the views found by findViews(), so this order is fixed.
		applyVisibility();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void findViews() {
		cornerImageView = (ImageView) findViewById(R.id.appear_psw_show_corner_imageview);
		holdImageView = (ImageView) findViewById(R.id.appear_psw_show_hold_imageview);
		tapImageView = (ImageView) findViewById(R.id.appear_psw_show_tap_three_imageview);
		pinchImageView = (ImageView) findViewById(R.id.appear_psw_show_pinch_imageview);
		tipTextView = (TextView) findViewById(R.id.appear_psw_show_tip_textview);
	}

	private void applyVisibility() {
		// Only options that are on change visibility here; options that are off keep the layout's
		// initial visibility, which onClick and finish() compare against GONE.
		if (SettingDao.getBooleanSetting("login_Pwd_corner", this)) {
			cornerImageView.setVisibility(View.VISIBLE);
		}
		if (SettingDao.getBooleanSetting("login_Pwd_hold", this)) {
			holdImageView.setVisibility(View.VISIBLE);
		}

		if (SettingDao.getBooleanSetting("login_Pwd_tap", this)) {
			tapImageView.setVisibility(View.VISIBLE);
		}
		if (SettingDao.getBooleanSetting("login_Pwd_pinch", this)) {
			pinchImageView.setVisibility(View.VISIBLE);
		}
		// INVISIBLE hides the tip but keeps its space in the layout.
		if (AppPackageUtil.isCmnApp(this)) {
			tipTextView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Starts true, and each branch that hides a marker sets it to false, so the saved value
		// always matches the marker's new visibility.
		boolean flag = true;
		switch (v.getId()) {
			case R.id.appear_psw_show_back_btn:
				finish();
				break;
			case R.id.appear_psw_show_corner_relativelayout:
				// The tip comes before the toggle, and showTipDialog shows it only on the first
				// tap ever.
				showTipDialog();
				if (cornerImageView.getVisibility() == View.GONE) {
					cornerImageView.setVisibility(View.VISIBLE);
				} else {
					cornerImageView.setVisibility(View.GONE);
					flag = false;
				}
				SettingDao.saveSetting("login_Pwd_corner", flag, this);
				break;
			case R.id.appear_psw_show_hold_relativelayout:
				showTipDialog();
				if (holdImageView.getVisibility() == View.GONE) {
					holdImageView.setVisibility(View.VISIBLE);
				} else {
					holdImageView.setVisibility(View.GONE);
					flag = false;
				}
				SettingDao.saveSetting("login_Pwd_hold", flag, this);
				break;
			case R.id.appear_psw_show_tap_three_relativelayout:
				showTipDialog();
				if (tapImageView.getVisibility() == View.GONE) {
					tapImageView.setVisibility(View.VISIBLE);
				} else {
					tapImageView.setVisibility(View.GONE);
					flag = false;
				}
				SettingDao.saveSetting("login_Pwd_tap", flag, this);
				break;
			case R.id.appear_psw_show_pinch_relativelayout:
				showTipDialog();
				if (pinchImageView.getVisibility() == View.GONE) {
					pinchImageView.setVisibility(View.VISIBLE);
				} else {
					pinchImageView.setVisibility(View.GONE);
					flag = false;
				}
				SettingDao.saveSetting("login_Pwd_pinch", flag, this);
				break;
		}
	}

	@Override
	public void finish() {
		// With all four markers GONE, "isShowLogin" is cleared; AppearanceActivity reads that key
		// again in onResume and hides its entry.
		if (cornerImageView.getVisibility() == View.GONE && holdImageView.getVisibility() == View.GONE && tapImageView.getVisibility() == View.GONE
				&& pinchImageView.getVisibility() == View.GONE) {
			SettingDao.saveSetting("isShowLogin", false, this);
		}
		// The settings are written before super.finish(), so any way of closing the screen applies
		// them.
		super.finish();
	}

	private void showTipDialog() {
		// The guard key is stored as true before the dialog opens, so the tip appears only once
		// for as long as that setting is kept.
		if (!SettingDao.getBooleanSetting(GuideKeys.setLockScreenFirstAlert, this)) {
			SettingDao.saveSetting(GuideKeys.setLockScreenFirstAlert, true, this);
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.Key_6717);
			dialog.setMessage(getResources().getString(R.string.Key_6718));
			dialog.setSinglePositiveButton(R.string.ok, null);
			dialog.show();
		}
	}
}
