/*
 * Shows the lock-screen style and password-input setting stored for one package, and lets the user
 * change both. onResume reads the package's LockAppData into lockType and locked, sets the
 * checkbox, and renders a preview of the style's background through updatePreview. Choosing a new
 * style opens AppLockChoiceActivity for request 101, after which onActivityResult re-reads the
 * row. Toggling the checkbox writes showPwdInput straight back through AppLockManager unless the
 * trial has expired.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;

import ws.cysano.im.database3.LockAppTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * 
 * 修改解锁锁屏界面
 */
public class AppLockSettingActivity extends BaseActivity implements
		OnClickListener {
	CheckBox passwdCheckBox;
	ImageView currentImage;
	/**
	 * Style number as used in AppLockScreenActivity; 0 means not yet known and is replaced by
	 * TYPE_COLOR_3 in onResume.
	 */
	int lockType = 0;
	/**
	 * Mirrors the stored showPwdInput flag, where 1 means true.
	 */
	boolean locked = false;

	private String packageName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applock_setting);
		initViews();
		initData();
	}

	private void initViews() {
		passwdCheckBox = (CheckBox) findViewById(R.id.applock_passwd_checkbox);
		currentImage = (ImageView) findViewById(R.id.applock_setting_current_img);
	}

	private void initData() {
		packageName = getIntent().getStringExtra("packageName");
	}

	@Override
	protected void onResume() {
		super.onResume();
		LockAppData lad = LockAppTable.getLockAppData(packageName);
		if (lad != null) {
			// imgPath is read as a style number only when imageType is 1, and non-numeric text
			// would make parseInt throw. Without a stored row, lockType and locked keep their
			// earlier values.
			if (lad.getImageType() == 1) {
				if (!StringUtil.isEmpty(lad.getImgPath())) {
					lockType = Integer.parseInt(lad.getImgPath());
				}
			}

			int mp = lad.getShowPwdInput();
			if (mp == 1) {
				locked = true;
			} else {
				locked = false;
			}
		}
		if (lockType <= 0) {
			lockType = AppLockScreenActivity.TYPE_COLOR_3;
		}
		if (locked) {
			passwdCheckBox.setChecked(true);
			// Body and code styles always store showPwdInput as 1 when saved, so the checkbox is
			// held on and disabled for them.
			if (lockType == AppLockScreenActivity.TYPE_BODY_BLACK
					|| lockType == AppLockScreenActivity.TYPE_BODY_WHITE
					|| lockType == AppLockScreenActivity.TYPE_CODE_BLACK
					|| lockType == AppLockScreenActivity.TYPE_CODE_WHITE) {
				passwdCheckBox.setEnabled(false);
			} else {
				passwdCheckBox.setEnabled(true);
			}
		} else {
			passwdCheckBox.setChecked(false);
		}
		updatePreview();
	}

	/**
	 * Color styles crop the preview from the top of the image and the other styles from its
	 * vertical centre. A number outside 1..10 leaves the current preview unchanged.
	 */
	public void updatePreview() {
		if (lockType == AppLockScreenActivity.TYPE_COLOR_1
				|| lockType == AppLockScreenActivity.TYPE_COLOR_2
				|| lockType == AppLockScreenActivity.TYPE_COLOR_3) {
			setPreviewImage(false);
		} else if (lockType == AppLockScreenActivity.TYPE_PIC_1
				|| lockType == AppLockScreenActivity.TYPE_PIC_2
				|| lockType == AppLockScreenActivity.TYPE_PIC_3) {
			setPreviewImage(true);
		} else if (lockType == AppLockScreenActivity.TYPE_BODY_BLACK
				|| lockType == AppLockScreenActivity.TYPE_BODY_WHITE
				|| lockType == AppLockScreenActivity.TYPE_CODE_BLACK
				|| lockType == AppLockScreenActivity.TYPE_CODE_WHITE) {
			setPreviewImage(true);
		}
	}

	/**
	 * Crops the preview from the style background; loadBitmap must return a non-null bitmap here.
	 * For a 480x800 portrait source with mpenable, y = (800 - 480) / 2 = 160 and x = 480, giving
	 * the 480x480 block starting at row 160; without mpenable the block starts at row 0. For an
	 * 800x480 landscape source, y stays 0 and x = 480, so the whole image is used.
	 */
	public void setPreviewImage(boolean mpenable) {
		int id = AppLockScreenActivity.getTypeBackground(lockType);
		Bitmap source = AppLockManager.loadBitmap(this, id, 2);
		int x;
		int y = 0;
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		// center the square crop vertically for picture-style screens
		if (mpenable) {
			if (sourceHeight > sourceWidth) {
				y = (sourceHeight - sourceWidth) / 2;
				if (y < 0) {
					y = 0;
				}
			}
		}
		if (sourceHeight > sourceWidth) {
			x = sourceWidth;
		} else {
			x = sourceHeight;
		}
		Bitmap preImage = Bitmap.createBitmap(source, 0, y, sourceWidth, x);
		currentImage.setImageBitmap(preImage);
	}

	protected void showPromptDialog(int id, Bundle args) {
		// No dialog is shown once the activity is finishing, since its window is going away. Only
		// id 3, the premium upgrade prompt, sets a title, message and buttons.
		if (!isFinishing()) {
			final MessageDialog dialog = new MessageDialog(this);
			if (id == 3) {
				dialog.setTitle(R.string.applock_dialog_note_title);
				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(
						R.string.private_premium_tip));
				dialog.setMessage(sb.toString());
				dialog.setNegativeButton(R.string.more_activity_rate_cancel,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.setPositiveButton(R.string.applock_manager_more_dlgbtn,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								Intent intent = new Intent(
										AppLockSettingActivity.this,
										AdvancedVersionActivity.class);
								if (AppPackageUtil
										.isVaultApp(AppLockSettingActivity.this)) {
									intent = new Intent(
											AppLockSettingActivity.this,
											VaultAdvancedVersionActivity.class);
								}
								startActivity(intent);
							}
						});

			}
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 101 returning RESULT_OK is handled. An empty imgPath sets lockType to 0,
		// which updatePreview ignores; onResume, which runs after this callback, then falls back
		// to TYPE_COLOR_3.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 101:
				LockAppData lad = LockAppTable.getLockAppData(packageName);
				if (lad != null) {
					int imageType = lad.getImageType();
					if (imageType == 1) {
						String imgPath = lad.getImgPath();
						if (StringUtil.isEmpty(imgPath)) {
							lockType = 0;
						} else {
							lockType = Integer.parseInt(imgPath);
						}
						if (lockType == AppLockScreenActivity.TYPE_BODY_BLACK
								|| lockType == AppLockScreenActivity.TYPE_BODY_WHITE
								|| lockType == AppLockScreenActivity.TYPE_CODE_BLACK
								|| lockType == AppLockScreenActivity.TYPE_CODE_WHITE) {
							passwdCheckBox.setEnabled(false);
						} else {
							passwdCheckBox.setEnabled(true);
						}
					}
				}
				updatePreview();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.applock_setting_back_btn:
			finish();
			break;
		case R.id.applock_setting_choice_relativelayout:
			Intent intent = new Intent();
			intent.setClass(this, AppLockChoiceActivity.class);
			// Copies every extra of this intent, including packageName, to the chooser.
			intent.putExtras(getIntent());
			startActivityForResult(intent, 101);
			break;
		case R.id.applock_passwd_checkbox:
			CheckBox cb = (CheckBox) v;
			boolean isChecked = cb.isChecked();
			// By the time onClick runs, the CheckBox has already toggled itself, so with an
			// expired trial the change is undone before the premium prompt appears.
			if (AppLockManager.isTrialExpired(this)) {
				if (isChecked) {
					cb.setChecked(false);
				} else {
					cb.setChecked(true);
				}
				showPromptDialog(3, null);
				break;
			}

			// Persists the new checkbox state as 1 or 0; with no stored row for the package,
			// nothing is saved.
			LockAppData lad = LockAppTable.getLockAppData(packageName);
			if (lad != null) {
				lad.setShowPwdInput(isChecked ? 1 : 0);
				AppLockManager.getInstance(this).updateLockApp(
						AppDataManager.peekInstance().getCurrentUserId(),
						packageName, lad);
			}
			break;
		}
	}

}
