/*
 * Settings screen for the vault pattern lock. The top row starts setup when the lock is off and
 * turn-off when it is on; checkboxes choose which sections require the pattern. Setup takes the
 * new pattern from SecurityQuestionActivity, emails a six-digit reset code through the Jucore
 * client, and stores pattern, code and flags only when messageHandler reports a successful send.
 * Checkbox changes are written immediately, but only while the lock is enabled, because the
 * listeners are attached just then. On creation it also asks for the existing pattern through
 * checkDotLock, and a pin broadcast without a correct input closes the screen.
 */
package ws.cysano.im.ui.graphical_psw.vault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.contacts.EditHiddenContactsPopActivity;
import ws.cysano.im.ui.graphical_psw.DrawDotLockActivity;
import ws.cysano.im.ui.graphical_psw.SecurityQuestionActivity;
import ws.cysano.im.ui.graphical_psw.TurnOffGraphicalPswActivity;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper.DotLockState;
import ws.cysano.im.ui.others.EmailSetActivity;
import ws.cysano.im.ui.vault.doc.DropboxHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class VaultSetLockActivity extends BaseActivity implements View.OnClickListener {
	private Button backButton;
	private CMCheckBox photoCheckBox;
	private CMCheckBox videoCheckBox;
	private CMCheckBox notepadCheckBox;
	private CMCheckBox docCheckBox;
	private CMCheckBox pwCheckBox;
	private CMCheckBox recCheckBox;
	private CMCheckBox applockCheckBox;
	private RelativeLayout turnOnLayout;
	private RelativeLayout changeLayout;
	private RelativeLayout removeDropboxLayout;
	private ImageView coverImage;
	/**
	 * Decides whether the top row turns the lock off or starts setup. It is set from stored info
	 * in initData, or after a successful send.
	 */
	private boolean lockEnabled = false; // default to disabled
	/**
	 * Created in initData, which runs before the first onResume registers it.
	 */
	private MyVaultClientInstCallback instCallback;
	/**
	 * Non-cancelable dialog shown while the email is in flight, dismissed by the handler or in
	 * onDestroy.
	 */
	private LoadingDialog progressDialog;

	private final int requestDotLock = 1;
	private final int requestTurnOff = 2;
	private final int requestVerify = 3;
	private final int requestEmailSet = 4;
	private final int requestRemoveDropbox = 5;
	/**
	 * Created on the UI thread, so its messages run there and may touch views.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case 1: // WHAT_SEND_MAIL_BACK
				Logger.info("VaultSetLockActivity","WHAT_SEND_MAIL_BACK");
				// ignore the result once the activity is finishing
				if (VaultSetLockActivity.this.isFinishing())
					return;

				// The reference is cleared only after dismissing a dialog that is still showing.
				if (progressDialog != null){
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}

				// arg1 == 0 is treated as a successful send. Only then are the reset code and
				// pattern stored, so a failed send stores nothing.
				if (m.arg1 == 0) {
					// write the flag to enable lock
					AccountStore.writeResetCode(AppDataManager.peekInstance().getCurrentUserId(),
                            VaultSetLockActivity.this, resetCode);
					AccountStore.writeLockData(AppDataManager.peekInstance().getCurrentUserId(),
                            VaultSetLockActivity.this, lockValue);
					// enable UI
					TextView label = (TextView)turnOnLayout.findViewById(R.id.turn_on_tv);
					label.setText(R.string.shape_psw_off);
					enableCheckListeners();
					coverImage.setVisibility(View.GONE);
					pwCheckBox.setChecked(true);

					// enable flag
					lockState.pwFlag = true;
					// Written again with pwFlag forced on, so the password section starts locked.
					int val = DotLockHelper.encodeState(lockState);
					AccountStore.writeDotLockOpenFlag(AppDataManager.peekInstance().getCurrentUserId(),
                            VaultSetLockActivity.this, "" + val);

					Toast.makeText(VaultSetLockActivity.this, R.string.shape_psw_lock_set_ok, Toast.LENGTH_SHORT).show();
					lockEnabled = true;

					// Pending values are dropped once stored, so a later reply cannot write them
					// again.
					lockValue = null;
					resetCode = null;

				} else {
					Toast.makeText(VaultSetLockActivity.this, R.string.shape_psw_set_error, Toast.LENGTH_SHORT).show();
				}

				break;
				default:
					;
			}
		}
	};

	/**
	 * In-memory copy of the stored section flags, shared by initData, the checkbox listener, the
	 * send handler and resetLock.
	 */
	private DotLockState lockState = new DotLockState();

	/**
	 * Each change re-encodes all seven flags and overwrites the stored value. For example, photo
	 * and pw checked stores "17" (1|16).
	 */
	private CMCheckBox.OnCheckedChangeListener checkedListener = new CMCheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CMCheckBox cb, boolean checked) {

			switch(cb.getId()) {
			case R.id.photo_checkbox:
				lockState.photoFlag = checked;
				break;
			case R.id.video_checkbox:
				lockState.videoFlag = checked;
				break;
			case R.id.notepad_checkbox:
				lockState.notepadFlag = checked;
				break;
			case R.id.doc_checkbox:
				lockState.docFlag = checked;
				break;
			case R.id.pw_checkbox:
				lockState.pwFlag = checked;
				break;
			case R.id.rec_checkbox:
				lockState.recFlag = checked;
				break;
			case R.id.applock_checkbox:
				lockState.applockFlag = checked;
				break;
			}

			int state = DotLockHelper.encodeState(lockState);
			// write state
			AccountStore.writeDotLockOpenFlag(AppDataManager.peekInstance().getCurrentUserId(),
                    VaultSetLockActivity.this, "" + state);

		}
	};
	/**
	 * Pending values held between sendPinByEmail and the handler's reply; both are null when
	 * nothing is pending.
	 */
	private String resetCode = null;
	private String lockValue = null;

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so Jucore callbacks are registered only while
		// this screen is resumed.
		instCallback.registHandler(messageHandler);
		Jucore.getInstance().registInstCallback(instCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Jucore.getInstance().unRegistInstCallback();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView for the no-title feature to apply.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vault_setting_layout);

		// initViews must run first because initData reads and updates those views.
		initViews();
		initData();
		registerPinReceiver();

		// if there is dot lock, go to lock first
		DotLockHelper.checkDotLock(this, 255, 15);

	}

	@Override
	protected void onDestroy() {
		// Matches the registration made in onCreate.
		unregisterReceiver(pinReceiver);
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		super.onDestroy();
	}

	private void initViews() {
		backButton = (Button) this.findViewById(R.id.back_button);
		backButton.setOnClickListener(this);

		photoCheckBox = (CMCheckBox) this.findViewById(R.id.photo_checkbox);
		videoCheckBox = (CMCheckBox) this.findViewById(R.id.video_checkbox);
		notepadCheckBox = (CMCheckBox) this.findViewById(R.id.notepad_checkbox);
		docCheckBox = (CMCheckBox) this.findViewById(R.id.doc_checkbox);
		pwCheckBox = (CMCheckBox) this.findViewById(R.id.pw_checkbox);
		recCheckBox = (CMCheckBox) this.findViewById(R.id.rec_checkbox);
		applockCheckBox = (CMCheckBox) this.findViewById(R.id.applock_checkbox);

		removeDropboxLayout = (RelativeLayout) findViewById(R.id.remove_dropbox_layout);
		removeDropboxLayout.setOnClickListener(this);

		turnOnLayout = (RelativeLayout) this.findViewById(R.id.turn_on_layout);
		turnOnLayout.setOnClickListener(this);

		changeLayout = (RelativeLayout) this.findViewById(R.id.change_layout);

		coverImage = (ImageView) this.findViewById(R.id.cover_imageview);

	}

	/**
	 * Called only when the lock is enabled. It also makes the change-pattern row clickable.
	 */
	private void enableCheckListeners() {
		notepadCheckBox.setOnCheckedChangeListener(checkedListener);
		videoCheckBox.setOnCheckedChangeListener(checkedListener);
		photoCheckBox.setOnCheckedChangeListener(checkedListener);
		docCheckBox.setOnCheckedChangeListener(checkedListener);
		pwCheckBox.setOnCheckedChangeListener(checkedListener);
		recCheckBox.setOnCheckedChangeListener(checkedListener);
		applockCheckBox.setOnCheckedChangeListener(checkedListener);

		changeLayout.setOnClickListener(this);
	}

	/**
	 * Each listener is detached before its box is unchecked, so clearing the UI writes nothing to
	 * storage.
	 */
	private void clearCheckListeners() {
		notepadCheckBox.setOnCheckedChangeListener(null);
		notepadCheckBox.setChecked(false);

		videoCheckBox.setOnCheckedChangeListener(null);
		videoCheckBox.setChecked(false);

		photoCheckBox.setOnCheckedChangeListener(null);
		photoCheckBox.setChecked(false);

		docCheckBox.setOnCheckedChangeListener(null);
		docCheckBox.setChecked(false);

		pwCheckBox.setOnCheckedChangeListener(null);
		pwCheckBox.setChecked(false);

		recCheckBox.setOnCheckedChangeListener(null);
		recCheckBox.setChecked(false);

		applockCheckBox.setOnCheckedChangeListener(null);
		applockCheckBox.setChecked(false);

		changeLayout.setOnClickListener(null);
	}

	/**
	 * Shows the Dropbox unlink row when Dropbox is linked. It restores checkboxes from stored
	 * flags (a parse failure leaves all unchecked) and marks the lock enabled when state[4] is
	 * non-empty. The boxes are set before any listener is attached, so restoring them causes no
	 * writes.
	 */
	private void initData() {
		// dropbox
		if (DropboxHelper.isLinked(this, AppDataManager.peekInstance().getCurrentUserId())) {
			removeDropboxLayout.setVisibility(View.VISIBLE);
		}
		// read flag state
		String state[] = AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(), VaultSetLockActivity.this);
		if (state != null) {
			// set data and flag
			if (!StringUtil.isEmpty(state[1])) {
				int lockData = 0;

				try {
					lockData = Integer.valueOf(state[1]);
				} catch (Throwable e) {
					Logger.debug("initData" ,"setlockactivity error");
				}

				DotLockHelper.decodeState(lockData, lockState);
				photoCheckBox.setChecked(lockState.photoFlag);
				videoCheckBox.setChecked(lockState.videoFlag);
				notepadCheckBox.setChecked(lockState.notepadFlag);
				docCheckBox.setChecked(lockState.docFlag);
				pwCheckBox.setChecked(lockState.pwFlag);
				recCheckBox.setChecked(lockState.recFlag);
				applockCheckBox.setChecked(lockState.applockFlag);
			}

			// data and flag ready, update UI
			if (!StringUtil.isEmpty(state[4])) {
				lockEnabled = true;
				TextView label = (TextView)turnOnLayout.findViewById(R.id.turn_on_tv);
				label.setText(R.string.shape_psw_off);

			}
			// While the lock is off, the cover image stays visible and the boxes have no
			// listeners.
			if (lockEnabled) {
				enableCheckListeners();
				coverImage.setVisibility(View.GONE);
			}
		}
		instCallback = new MyVaultClientInstCallback(this);
		instCallback.registHandler(messageHandler);
	}

	@Override
	public void onClick(View v) {

		// Prevent multiple clicks
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.turn_on_layout:
			FileUtil.setFlag(true);

			if (lockEnabled) {
				startTurnOff();
			} else {
				startPinRecovery();
			}
			break;
		case R.id.change_layout:

			startChangeDotLock();
			break;
		case R.id.remove_dropbox_layout:
			// Type 3 opens the confirmation popup; a RESULT_OK reply unlinks Dropbox under
			// requestRemoveDropbox.
			Intent intent = new Intent(this, EditHiddenContactsPopActivity.class);
			intent.putExtra("type", 3);
			startActivityForResult(intent, requestRemoveDropbox);
			break;
		default:
			;
		}
	}

	/**
	 * Keeps the new pattern pending, generates the reset code and sends it in the email body to
	 * the user's stored address. The outcome arrives later as what 1 on messageHandler, which
	 * decides whether anything is saved.
	 */
	private void sendPinByEmail(String value) {
		Logger.info("VaultSetLockActivity", "sendPIN, send Email");

		lockValue = value;
		resetCode = DotLockHelper.generateRandomCode();

		String subject = getResources().getString(R.string.reset_pin_email_subject);

		String body = String.format(getResources().getString(R.string.reset_pin_content), resetCode);

		Jucore.getInstance().getClientInstance()
		.SendEmail(0L, 0, AppDataManager.peekInstance().userSettings.email, subject, body, null, null, null);

		progressDialog = new LoadingDialog(this);
		progressDialog.show();
		progressDialog.setCancelable(false);
	}

	// receiver:
	private void registerPinReceiver() {
		registerReceiver(pinReceiver,
                new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN"));
	}

	private BroadcastReceiver pinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context c, final Intent i) {
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(i.getAction())) {
				boolean correct = i.getBooleanExtra("input_correct", false);
				// Any ACTION_PIN broadcast without input_correct true closes this screen.
				if (correct != true) {
					finish();
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestDotLock:

			if (resultCode == RESULT_OK && data != null) {
				String value = data.getStringExtra("dot_lock_value");
				// check the value
				if (!StringUtil.isEmpty(value)) {
					// The reset code must be emailed before anything is stored, so setup is
					// refused when offline.
					if (AppDataManager.peekInstance().connected) {
						sendPinByEmail(value);
					} else {
						Toast.makeText(this, R.string.shape_psw_set_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case requestTurnOff:
			// The turn-off screen returns RESULT_OK only after a correct pattern.
			if (resultCode == RESULT_OK) {
				resetLock();
			}
			break;

		case requestVerify:
			// From the change row: a correct pattern without forget goes on to choose a new
			// pattern under requestDotLock. With forget set, the lock is reset instead.
			if (resultCode == RESULT_OK && data != null) {
				boolean correct = data.getBooleanExtra("input_correct", false);
				boolean forget = data.getBooleanExtra("forget", false);
				if (correct == true) {
					if (forget != true) {
						Intent intent = new Intent(this, SecurityQuestionActivity.class);
						startActivityForResult(intent, requestDotLock);
					} else {
						resetLock();
					}
				}
			}
			break;
		case requestEmailSet:
			// The result code is ignored; setup continues only if an email address is now present.
			UserProfile settings = AppDataManager.peekInstance().userSettings;
			if (settings != null) {
				if (!StringUtil.isEmpty(settings.email)) {
					Intent intent = new Intent(this, SecurityQuestionActivity.class);
					startActivityForResult(intent, requestDotLock);
				}
			}
			break;
		case requestRemoveDropbox:
			if (resultCode == RESULT_OK) {
				DropboxHelper.unlink(this);
				removeDropboxLayout.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Removes the stored lock data, clears the in-memory flags and the UI, then finishes the
	 * screen.
	 */
	private void resetLock() {
		// disable the flag
		AccountStore.removeLockData(AppDataManager.peekInstance().getCurrentUserId(), this);

		// disable the UI
		lockState.clear();
		TextView label = (TextView)turnOnLayout.findViewById(R.id.turn_on_tv);
		label.setText(R.string.shape_psw_turn_on_lock);
		clearCheckListeners();
		coverImage.setVisibility(View.VISIBLE);
		lockEnabled = false;

		finish();
	}

	private void startPinRecovery() {
		// Nothing happens when no user settings are loaded.
		UserProfile settings = AppDataManager.peekInstance().userSettings;
		if (settings != null) {
			if (StringUtil.isEmpty(settings.email)) {
				Intent intent = new Intent(this, EmailSetActivity.class);
				startActivityForResult(intent, requestEmailSet);
			} else {
				Intent intent = new Intent(this, SecurityQuestionActivity.class);
				startActivityForResult(intent, requestDotLock);
			}
		}
	}

	private void startTurnOff() {
		Intent intent = new Intent(this, TurnOffGraphicalPswActivity.class);
		startActivityForResult(intent, requestTurnOff);
	}

	private void startChangeDotLock() {
		Intent intent = new Intent(this, DrawDotLockActivity.class);
		// false makes the pattern screen only verify the current pattern, whose result comes back
		// as requestVerify.
		intent.putExtra("need_open_door", false);
		startActivityForResult(intent, requestVerify);
	}
}
