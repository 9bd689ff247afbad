/*
 * Without setting any layout, shows a two-item menu: restore appearance, or cancel. Restore resets
 * lock-screen images, chat backgrounds, circle icons, friend data and the login-gesture flags,
 * then waits for OK on a notice before closing. Cancel, or dismissing the menu, closes the
 * activity.
 */
package ws.cysano.im.ui.others;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.privatecall.R;

public class AppearRestoreActivity extends BaseActivity {
	private final String tag = "AppearRestoreActivity";
	private MenuListDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		showRestoreMenu();
	}

	private void showRestoreMenu() {
		// The order of items fixes the indexes that RestoreClickListener checks: 0 restores and 1
		// cancels.
		String itemStr[] = { getString(R.string.appearance_restore), getString(R.string.cancel) };
		dialog = new MenuListDialog(this, new RestoreClickListener());
		// The activity has no content of its own, so dismissing the menu also has to finish it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.setItems(itemStr);
		dialog.show();
	}

	private class RestoreClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case 0:
					// The notice is shown first, but the reset below runs right away in this
					// handler; the OK button only finishes the activity.
					MessageDialog messageDialog = new MessageDialog(AppearRestoreActivity.this);
					messageDialog.setTitle(R.string.info);
					messageDialog.setMessage(getString(R.string.appear_settting_restore));
					messageDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
					messageDialog.show();
					// The defaults are inserted after the clear so that they are not wiped along
					// with the custom images.
					LockScreenTable.clearLockScreenImages(AppearRestoreActivity.this);
					LockScreenTable.insertDefaultLockScreenImages(AppearRestoreActivity.this);
					FileUtil.deleteDirectory(StoragePaths.lockScreenDir);
					FileUtil.deleteDirectory(StoragePaths.chatBackgroundDir);
					CircleDao.clearCircleIcons(AppearRestoreActivity.this);
					FriendDao.clearFriendData(AppearRestoreActivity.this);
					// Resets the background only for the user returned by AppDataManager as
					// current.
					ChatPersonalSetDao.resetBackground(AppearRestoreActivity.this, AppDataManager.peekInstance().getCurrentUserId());
					// These are the same keys AppearPSWShowActivity and AppearanceActivity read,
					// so both screens will show the login gestures as off.
					SettingDao.saveSetting("isShowLogin", false, AppearRestoreActivity.this);
					SettingDao.saveSetting("login_Pwd_pinch", false, AppearRestoreActivity.this);
					SettingDao.saveSetting("login_Pwd_corner", false, AppearRestoreActivity.this);
					SettingDao.saveSetting("login_Pwd_tap", false, AppearRestoreActivity.this);
					SettingDao.saveSetting("login_Pwd_hold", false, AppearRestoreActivity.this);
					break;
				case 1:
					finish();
					break;
			}
		}
	}
}
