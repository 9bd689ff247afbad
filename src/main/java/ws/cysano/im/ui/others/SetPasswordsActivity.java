/*
 * Settings screen that opens the main password, decoy password and dot-lock screens and runs
 * account deactivation or reactivation. onResume reloads account state through refreshState, which
 * sets the button label and which rows show, and registers a Jucore instance callback that posts
 * to the shared handler; onPause removes that callback. Deactivation is a chain: startDeactivate
 * shows a confirmation dialog, and confirming posts message 9 to the handler. Case 9 clears
 * per-user delivery state and starts CMCoreService with a move type. AccountCleaner is given the
 * same handler, and messages 3, 4, 5, 8 and 16 on it update the progress dialog or end the
 * session.
 */
package ws.cysano.im.ui.others;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.ack.DeliverAckStore;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.AccountCleaner;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.graphical_psw.vault.VaultSetLockActivity;
import ws.cysano.im.ui.login_registe.ReActivateActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SetPasswordsActivity extends BaseActivity implements OnClickListener {
	private RelativeLayout mainPasswordLayout;
	private RelativeLayout decoyPasswordLayout;
	private RelativeLayout dotLockLayout;
	private Button deactivateButton;
	private Button backButton;
	private AppDataManager currentUser;
	/**
	 * User settings object from AppDataManager; it holds the deactivated flag and the ids passed
	 * on for reactivation. It is filled by refreshState, so it is null until the first onResume.
	 */
	private UserProfile deactivationState;
	private boolean deactivated;
	/**
	 * Password mode of the current account; mode 1 hides the decoy row, any other mode hides the
	 * deactivate button.
	 */
	private int passwordMode;
	private LoadingDialog progressDialog;
	private TextView deactivateTipText;
	/**
	 * Set only by the "yes" branch of dialog 4; getMoveType turns it and moveAlbums into the move
	 * type.
	 */
	private boolean moveContacts;
	private boolean moveAlbums;
	/**
	 * Albums of authority "1" and "4" for the current user, rebuilt by updateDeactivateButton and
	 * handed to AccountCleaner when the move service starts.
	 */
	private ArrayList<AlbumData> albums;
	private int albumCount;
	private Jucore jucore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_passwords);
		jucore = Jucore.getInstance();
		initViews();

		IntentFilter filter = new IntentFilter(BroadcastActions.actionBeDeactivated);
		// Registered here and unregistered in onDestroy, so deactivation broadcasts are still
		// received while the screen is paused.
		registerReceiver(deactivateReceiver, filter);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// State is reloaded on every resume so changes made in the password, lock or reactivation
		// screens show up when the user returns.
		refreshState();
		// The vault build and the regular build use different callback classes, but both deliver
		// to the same handler.
		if (AppPackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback mclient = new MyVaultClientInstCallback(this);
			mclient.registHandler(handler);
			jucore.registInstCallback(mclient);

		} else {
			MyClientInstCallback mclient = new MyClientInstCallback(this);
			mclient.registHandler(handler);
			jucore.registInstCallback(mclient);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so Jucore callbacks only reach this handler
		// while the screen is in the foreground.
		jucore.unRegistInstCallback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(deactivateReceiver);
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.set_passwords_top_back_button);
		backButton.setOnClickListener(this);

		mainPasswordLayout = (RelativeLayout) findViewById(R.id.set_passwords_mainpassword_relativelayout);
		mainPasswordLayout.setOnClickListener(this);

		decoyPasswordLayout = (RelativeLayout) findViewById(R.id.set_passwords_decoypassword_relativelayout);
		decoyPasswordLayout.setOnClickListener(this);

		dotLockLayout = (RelativeLayout) findViewById(R.id.set_dot_lock_relativelayout);
		dotLockLayout.setOnClickListener(this);

		deactivateButton = (Button) findViewById(R.id.setting_deactivate_button);
		deactivateButton.setOnClickListener(this);

		deactivateTipText = (TextView) findViewById(R.id.set_passwords_deactivate_tip_textview);

	}

	private BroadcastReceiver deactivateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastActions.actionBeDeactivated.equals(intent.getAction())) {
				Logger.log("SetPasswordsActivity", "---------------------be deactivate---------------");
				// Reads through deactivationState, which refreshState loads, then switches the
				// button label to the reactivation text.
				deactivated = deactivationState.loadHasDeactivate(SetPasswordsActivity.this);
				showDeactivatedState(0);
			}
		}
	};

	/**
	 * Later steps override earlier ones, so the final look depends on their order. Example: a
	 * deactivated user with 2 entries in the message list first gets the reactivation label, which
	 * is then replaced by the delete label.
	 */
	private void refreshState() {
		currentUser = AppDataManager.getInstance(this);
		deactivationState = currentUser.getOrCreateUserSettings();
		passwordMode = currentUser.getPasswordMode(currentUser.getCurrentAccount(), this);

		deactivated = deactivationState.loadHasDeactivate(this);

		if (deactivated) {
			deactivateButton.setText(R.string.friend_deactivated_activation);
		}

		// The size of the message list is used as the account count here: above 1 changes the
		// label, exactly 1 hides both the button and its tip.
		int accountNum = currentUser.getMessageList().size();
		if (accountNum > 1) {
			deactivateButton.setText(R.string.settings_delete_pw);
		}
		updateDeactivateButton();

		if (accountNum == 1) {
			deactivateButton.setVisibility(View.GONE);
			deactivateTipText.setVisibility(View.GONE);
		}

		// The Integer is unboxed, so this compares the values. Example: mode 1 hides the decoy row
		// and keeps the deactivate button; mode 2 keeps the decoy row and hides the button.
		if (passwordMode == new Integer(1)) {
			decoyPasswordLayout.setVisibility(View.GONE);
		} else {
			deactivateButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Disables the deactivate button while the account still holds data that blocks deactivation,
	 * and stores the album list needed by the move service.
	 */
	private void updateDeactivateButton() {
		int userId = currentUser.getCurrentUserId();
		int accountNum = currentUser.getMessageList().size();

		// Albums of authority "1" and "4" are merged into one list; albumCount is its size and is
		// also used by dialogs 4 and 4's follow-up.
		albums = AlbumDataDao.queryAlbumsByAuthority(userId + "", "1", this);
		List<AlbumData> type4Albums = AlbumDataDao.queryAlbumsByAuthority(userId + "", "4", this);
		albums.addAll(type4Albums);
		albumCount = albums.size();
		File docDir = new File(StoragePaths.docDir);
		int manifestCount = FileUtil.countFilesWithSuffix(docDir, ".manifest");
		int passwordCount = PasswordTableOperation.queryPasswordCount(String.valueOf(userId), this);
		boolean hasUsedPhoneNumber = PrivateNumberTableOperation.hasActivePhoneNumber(String.valueOf(userId));
		// Any single condition is enough: at least one album, a ".manifest" file in the document
		// directory, a stored password, an active private number, or a premium purchase on a
		// single-account install. This method only disables the button and never turns
		// clickability back on.
		if (albumCount > 0 || manifestCount > 0 || passwordCount > 0 || (PremiumFeatures.isAnyPurchasedExt() && accountNum == 1) || hasUsedPhoneNumber) {
			deactivateButton.setClickable(false);
			deactivateButton.setBackgroundResource(R.drawable.button_delete_no);
		}
	}

	/**
	 * Called from the deactivation broadcast. Only the label changes; visibility and clickability
	 * stay as refreshState left them.
	 */
	private void showDeactivatedState(long userId) {
		deactivateButton.setText(R.string.friend_deactivated_activation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_passwords_top_back_button:
			finish();
			break;
		case R.id.set_passwords_mainpassword_relativelayout:
			Intent intent = new Intent(this, PasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.set_passwords_decoypassword_relativelayout:
			// The decoy-password intro dialog appears only on the first tap, as tracked by
			// shouldShowDecoyIntro; later taps go straight to NewPasswordActivity.
			boolean firstClick = shouldShowDecoyIntro();
			if (firstClick) {
				MessageDialog messageDialog = new MessageDialog(this);
				messageDialog.setTitle(R.string.set_password_decoy_password_dialog);
				messageDialog.setMessage(R.string.set_password_decoy_password_dialog_content);
				// OK continues to the decoy-password setup; the help button opens WebViewActivity
				// with type "5".
				messageDialog.setPositiveButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SetPasswordsActivity.this, NewPasswordActivity.class);
						startActivity(intent);
					}
				});
				messageDialog.setNegativeButton(R.string.help_setting, new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("type", "5");
						intent.setClass(SetPasswordsActivity.this, WebViewActivity.class);
						startActivity(intent);
					}
				});
				messageDialog.show();
			} else {
				Intent intent2 = new Intent(this, NewPasswordActivity.class);
				startActivity(intent2);
			}

			break;
		case R.id.set_dot_lock_relativelayout:
			Intent dotLockIntent;
			// The vault build uses its own lock setup screen.
			if (AppPackageUtil.isVaultApp(this)){
				dotLockIntent = new Intent(this, VaultSetLockActivity.class);
			} else
				dotLockIntent = new Intent(this, SetLockActivity.class);
			startActivity(dotLockIntent);
			break;
		case R.id.setting_deactivate_button:
			// Ignores a second tap that arrives too soon, so the deactivate flow is not started
			// twice.
			if (!DoubleClickGuard.isFastDoubleClick()) {// Avoid double click error
				// A deactivated account gets reactivation with the stored deactivated user id;
				// otherwise deactivation starts.
				if (deactivated) {
					startReactivate(deactivationState.getDeactivateUserId(this));
				} else {
					startDeactivate();
				}
			}
		default:
			break;
		}
	}

	/**
	 * Returns true and writes "false" when the preference is empty, so only the first call sees
	 * true. Example: first call with no stored value returns true and stores "false"; the next
	 * call parses "false" and returns false.
	 */
	private boolean shouldShowDecoyIntro() {
		boolean firstClick = true;
		String isFirstClick = PreferenceKeys.getString2("first_click_set_decoy_password", this);
		if (!StringUtil.isEmpty(isFirstClick)) {
			firstClick = Boolean.valueOf(isFirstClick);
		} else {
			PreferenceKeys.putString2("first_click_set_decoy_password", "false", this);
		}
		return firstClick;
	}

	/**
	 * Opens ReActivateActivity with this user's id, the id of the deactivated user, and activate
	 * set to true.
	 */
	private void startReactivate(long deactivateUserId) {
		Intent intent = new Intent(this, ReActivateActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("myUserId", deactivationState.userId);
		bundle.putLong("beDeactivateUserId", deactivateUserId);
		bundle.putBoolean("activate", true);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Resets both move flags, which gives move type 0 unless dialogs 4 or 5 set them. It builds a
	 * non-cancelable progress dialog without showing it; startMoveService shows it.
	 */
	private void startDeactivate() {
		moveAlbums = false;
		moveContacts = false;
		progressDialog = new LoadingDialog(this);
		progressDialog.setCancelable(false);
		showDialogById(3);
	}

	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity. It is
	 * shared by the Jucore callbacks and AccountCleaner.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Closes the progress dialog if it is open, then tells the user the request timed out.
			case 16:// request timed out
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				MessageDialog messageDialog = new MessageDialog(SetPasswordsActivity.this);
				messageDialog.setTitle(R.string.timeout_title);
				messageDialog.setMessage(R.string.timeout_content);
				messageDialog.setSinglePositiveButton(R.string.ok, null);
				messageDialog.show();
				break;
			case 8:// deactivation finished
				finishDeactivation();
				break;
			case 3:// moving contacts
				progressDialog.setMessage(getString(R.string.more_activity_deactivate_move_contacts_msg));
				break;
			case 4:// moving albums
				progressDialog.setMessage(getString(R.string.more_activity_deactivate_move_album_msg));
				break;
			case 5:// deactivation started
				if (progressDialog != null) {
					progressDialog.setMessage(getString(R.string.more_activity_deactivateing));
				}
				break;
			// Clears dispatcher mode and delivery acks for the current user before the service
			// starts, then starts the move with the type chosen by the dialogs.
			case 9:// clear local data, then start the service
				MessageDispatcher.resetMode(currentUser.getCurrentUserId());
				DeliverAckStore.clearForUser(currentUser.getCurrentUserId());
				int type = getMoveType();
				startMoveService(type);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Builds one of the account dialogs by id; ids 3, 4 and 5 make up the deactivation question
	 * chain, 1 clears history and 7 is a warning.
	 */
	protected void showDialogById(int id) {
		MessageDialog messageDialog = null;
		switch (id) {
		// On confirm, removes the current user's login records, call log, chat groups and
		// private-number records, and deletes every type-2 album together with its file and
		// thumbnail.
		case 1:
			messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.loginfailedlist_activity_dialog_clean_title);
			messageDialog.setMessage(R.string.loginfailedlist_activity_dialog_clean_message);
			messageDialog.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_ok, new View.OnClickListener() {
				public void onClick(View v) {
					FailedLoginTable.clearFailedLogins(SetPasswordsActivity.this);
					SuccessLoginTable.deleteSuccessLoginsByAuthority(AppDataManager.peekInstance().getCurrentUserId(),
							SetPasswordsActivity.this);
					CallLogDb.deleteByAuthorityId(SetPasswordsActivity.this, AppDataManager.peekInstance().getCurrentUserId());
					ChatGroupDao.removeChatGroupsByAuthority(SetPasswordsActivity.this, AppDataManager.peekInstance().getCurrentUserId());
					PrivateNumberTableOperation.deleteHistory(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
					PrivateNumberTableOperation
							.deletePhoneNumbersByUser(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
					PrivateNumberTableOperation.deleteTrialCallsByUser(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
					PrivateNumberTableOperation.deleteTradeNosByUserId(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
					ArrayList<AlbumData> albumDatas = AlbumDataDao.queryType2Albums(SetPasswordsActivity.this);
					for (int i = 0; i < albumDatas.size(); i++) {
						AlbumData albumData = albumDatas.get(i);
						String path = albumData.title;
						// Every occurrence of "receive" in the path is replaced. Example:
						// ".../receive/a.jpg" becomes ".../receive/thumbnails/a.jpg".
						String thumbnailPath = path.replace("receive", "receive/thumbnails");
						File file = new File(path);
						File thumbnailFile = new File(thumbnailPath);
						FileUtil.deleteFile(file);
						FileUtil.deleteFile(thumbnailFile);
						AlbumDataDao.deleteAlbumById(String.valueOf(albumData.albumId), SetPasswordsActivity.this);
						AlbumDao.deleteAlbum(albumData.albumId, SetPasswordsActivity.this);
					}
				}
			});
			messageDialog.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_cancel, null);
			messageDialog.show();
			break;
		// The positive button carries the cancel label and does nothing. The negative button
		// carries OK and posts message 9, which starts the deactivation service.
		case 3:// deactivate
			messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.more_activity_rate_tip);
			messageDialog.setMessage(R.string.more_activity_deactivate_msg);
			messageDialog.setPositiveButton(R.string.cancel, null);
			messageDialog.setNegativeButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = 9;
					handler.sendMessage(msg);
				}
			});
			messageDialog.show();
			break;
		// Both answers continue to the album question when albumCount is above 0, and otherwise go
		// to the final confirmation. Only "yes" sets moveContacts.
		case 4:// contacts
			messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.more_activity_deactivate_move_visible_contacts_title);
			messageDialog.setMessage(R.string.more_activity_deactivate_move_visible_contacts_msg);
			messageDialog.setNegativeButton(R.string.no, new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (albumCount > 0) {
						showDialogById(5);
					} else {
						showDialogById(3);
					}
				}
			});
			messageDialog.setPositiveButton(R.string.yes, new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					moveContacts = true;
					if (albumCount > 0) {
						showDialogById(5);
					} else {
						showDialogById(3);
					}
				}
			});
			messageDialog.show();
			break;
		// Either button leads to the final confirmation; only OK sets moveAlbums.
		case 5:// album
			messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.more_activity_deactivate_move_visible_album_title);
			messageDialog.setMessage(R.string.more_activity_deactivate_move_visible_album_msg);
			messageDialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDialogById(3);
				}
			});
			messageDialog.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					moveAlbums = true;
					showDialogById(3);
				}
			});
			messageDialog.show();
			break;
		case 7:
			messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.warning);
			messageDialog.setMessage(R.string.more_activity_deactivate_private_msg);
			messageDialog.setSinglePositiveButton(R.string.ok, null);
			messageDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Deactivate over,change sign status
	 */
	private void finishDeactivation() {
		// Relies on progressDialog having been created by startDeactivate or startMoveService
		// before the service reports completion.
		progressDialog.dismiss();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels notification id 0, then stops CMCoreService.
		nm.cancel(0);
		Intent intent3 = new Intent();
		intent3.setClass(this, CMCoreService.class);
		stopService(intent3);

		// Read before the activity stack is cleared. A non-empty list means other accounts remain,
		// so the user goes to sign-in. An empty list deletes the backup directory, disconnects the
		// client and opens the welcome screen.
		int messageListSize = currentUser.getMessageList().size();
		currentUser.isLoggedIn = false;
		ActivityStack.getInstance().finishAll();
		Intent intent;
		if (messageListSize > 0) {
			currentUser.setFriendIdMap(false);
			Logger.log("devtest", "SetPasswordsActivity-deactivateOver");
			intent = new Intent(this, SignInActivity.class);
		} else {
			Logger.log("devtest", "SetPasswordsActivity-deactivateOver");
			FileUtil.deleteDirectory(StoragePaths.backupDir);
			currentUser.setFriendIdMap(true);
			Crashlytics.log("SetPasswordsActivity Disconnect");
			Jucore.getInstance().getClientInstance().Disconnect();
			intent = new Intent(this, WelcomeActivity.class);
		}
		startActivity(intent);
	}

	/**
	 * Encodes the two flags: both gives 3, contacts only gives 2, albums only gives 1, neither
	 * gives 0.
	 */
	private int getMoveType() {
		int type = 0;
		if (moveContacts && moveAlbums) {
			type = 3;
		} else if (moveContacts) {
			type = 2;
		} else if (moveAlbums) {
			type = 1;
		} else {
			type = 0;
		}
		return type;
	}

	/**
	 * Creates the progress dialog if needed and shows it, marks the account and session inactive,
	 * then starts the service.
	 */
	private void startMoveService(int type) {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		currentUser.accountActive = false;
		currentUser.sessionActive = false;
		// AccountCleaner reads these static fields, so they are set before the service starts; its
		// progress messages then reach this activity's handler.
		AccountCleaner.uiHandler = handler;
		AccountCleaner.albumList = albums;
		Intent intent = new Intent(this, CMCoreService.class);
		// The move type tells the service what to carry over, using the values from getMoveType.
		intent.putExtra("moveType", type);
		// service access type 2: deactivation
		intent.putExtra("service_access", 2);
		startService(intent);
	}
}
