/*
 * Deletes the current account and returns to the welcome screen. The destroy button is guarded
 * against double clicks and a missing network, then posts message 9 to the handler. Handling
 * message 9 resets message dispatch and delivery acks for the user. It then starts CMCoreService
 * with a moveType and publishes the handler through AccountCleaner.uiHandler, so the cleanup can
 * report back. The handler treats message 5 as a progress-text update, 8 as the signal to wipe
 * local state and exit, and 16 as a timeout. Core callbacks are registered in onResume and removed
 * in onPause.
 */
package ws.cysano.im.ui.my_account;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.crashlytics.android.Crashlytics;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.consent.ConsentPrefs;
import ws.cysano.im.model.consent.RequestConsentManager;
import ws.cysano.im.model.ack.DeliverAckStore;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.AccountCleaner;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.privatecall.R;

public class DestroyAccountActivity extends BaseActivity implements android.view.View.OnClickListener {
	public static String tag = "SafeboxActivity";

	private boolean vaultOption;
	private boolean accountOption;
	private LoadingDialog progressDialog;
	private AppDataManager account;
	private UserProfile accountSettings;
	private Jucore core;// SDK instance

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!super.isAppInitialized()) {
			return;
		}

		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.destroy_account);
		initDialog();
	}

	/**
	 * Publishing the handler in AccountCleaner.uiHandler before the service starts lets messages
	 * 5, 8 and 16 reach this screen. The extras moveType and service_access 2 select the work in
	 * CMCoreService.
	 */
	protected void startDestroyService(int type) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		AccountCleaner.uiHandler = handler;
		Intent intent = new Intent(this, CMCoreService.class);
		intent.putExtra("moveType", type);
		intent.putExtra("service_access", 2);
		startService(intent);
	}

	private void initDialog() {
		progressDialog = new LoadingDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initModels assigns core, so it must run before the callback registration below.
		initModels();

		if (AppPackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback callBack = new MyVaultClientInstCallback(this);
			callBack.registHandler(handler);
			core.registInstCallback(callBack);
		} else {
			MyClientInstCallback callBack = new MyClientInstCallback(this);
			callBack.registHandler(handler);
			core.registInstCallback(callBack);
		}
	}

	private void initModels() {
		account = AppDataManager.getInstance(this);
		accountSettings = account.getOrCreateUserSettings();
		core = Jucore.getInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		core.unRegistInstCallback();
	}

	/*
	 * In order to prevent multiple click multiple send.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.destroy_account_back_btn:
				KeyboardUtil.hideKeyboard(this);
				finish();
				break;
			case R.id.destroy_account_btn:
				if (!DoubleClickGuard.isFastDoubleClick()) {
					if (NetworkChecker.checkNetwork(DestroyAccountActivity.this)) {
						destroyAccount();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Both options are reset to false here, and these fields are assigned nowhere else, so
	 * getDestroyType returns 0 on this path.
	 */
	public void destroyAccount() {
		vaultOption = false;
		accountOption = false;
		Message msg = handler.obtainMessage();
		msg.what = 9;
		handler.sendMessage(msg);

		// Message 9 is handled only after this method returns. By then the new non-cancelable
		// dialog is in place, and startDestroyService shows it instead of creating another.
		progressDialog = new LoadingDialog(this);
		progressDialog.setCancelable(false);
	}

	/**
	 * handler for death account
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 5: {
					if (progressDialog != null)
						progressDialog
								.setMessage(getString(R.string.more_activity_deactivateing));
				}
					break;
				case 8: {
					DestroyAccountActivity.this.clearAccountAndExit();
				}
					break;
				case 9: {
					// Message dispatch and delivery acks are reset for the user before the service
					// starts, while account still refers to the loaded data.
					MessageDispatcher.resetMode(account.getCurrentUserId());
					DeliverAckStore.clearForUser(account.getCurrentUserId());

					int moveType = getDestroyType();
					startDestroyService(moveType);
				}
					break;
				case 16:
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

					MessageDialog dialog = new MessageDialog(DestroyAccountActivity.this);
					dialog.setTitle(R.string.timeout_title);
					dialog.setMessage(R.string.timeout_content);
					dialog.setSinglePositiveButton(R.string.ok, null);
					dialog.show();

					break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {

					finish();
				}
				break;
		}
	}

	/**
	 * after death account
	 */
	private void clearAccountAndExit() {
		// The order matters: the service stops and the other activities finish before local data
		// is cleared, then account is nulled and the core disconnects. Finally the welcome screen
		// opens.
		progressDialog.dismiss();
		// cancel notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notification with id 0 is cancelled.
		notificationManager.cancel(0);

		// stop core service
		Intent intent = new Intent();
		intent.setClass(this, CMCoreService.class);
		stopService(intent);

		// clear memory data
		account.getMessageList().clear();

		// update online status for main tab button
		account.isLoggedIn = false;
		ActivityStack.getInstance().finishAll();

		// delete backup sets dir
		FileUtil.deleteDirectory(StoragePaths.backupDir);

		// reset add friend guide
		GuideManager.resetAddFriendGuides();

		account.clearAllData(true);
		account = null;
		Crashlytics.log("DestroyAccountActivity  Disconnect");
		Jucore.getInstance().getClientInstance().Disconnect();

		// If consent is still required, the manager is told to force it, and the stored request
		// flag is reset to false.
		if (RequestConsentManager.getInstance().needsConsent()) {
			RequestConsentManager.getInstance().forceConsent = true;
			ConsentPrefs.setRequestConsent(false);
		}

		// go to login view
		Intent openLoginView = new Intent(this, WelcomeActivity.class);
		startActivity(openLoginView);
	}

	/**
	 * calculate destroy type
	 */
	private int getDestroyType() {
		// Two options combine into one code: both give 3, account alone 2, vault alone 1, neither
		// 0. For example, accountOption true and vaultOption false yields 2.
		int moveType = 0; // Destroy none;

		if (accountOption && vaultOption) {
			moveType = 3; // Destroy account and vault;
		} else if (accountOption) {
			moveType = 2; // Destroy Only account;
		} else if (vaultOption) {
			moveType = 1; // Destroy only vault;
		}

		return moveType;
	}
}
