/*
 * Lets the user turn a dot-pattern lock on or off, choose which vault areas it guards, change the
 * pattern and unlink the account handled by DropboxHelper. onCreate binds the views, loads the
 * stored lock info from AccountStore and registers a broadcast receiver for verification results.
 * When a master password exists, turning the lock on or changing the pattern first runs
 * sendVerifyRequest; the VERIFY.SUPER_PASSWORD broadcast then either continues to a pattern screen
 * or reports the failure, and startVerify records the failed attempt. Pattern screens report back
 * through onActivityResult, which calls turnOnLock or turnOffLock. The fields lockEnabled,
 * lockOptions, awaitingVerifyResult and resetAfterVerify carry state between these callbacks.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.contacts.EditHiddenContactsPopActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.my_account.SetupAccountActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper;
import ws.cysano.im.ui.vault.doc.DropboxHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.CameraCallbackHolder;
import ws.cysano.im.util.CameraHelper;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * lock individual module
 */
public class SetLockActivity extends BaseActivity implements OnClickListener {

	/**
	 * Last text typed into the master password box; startVerify and handler message 2 reuse it
	 * when recording a failed attempt.
	 */
	private String superPasswordInput;
	/**
	 * Read again on every onResume, so a master password saved on another screen is picked up when
	 * the user returns.
	 */
	private boolean hasSuperPassword;
	private AppDataManager currentUser;
	private Jucore jucore;
	private IClientInstance clientInstance;
	private SecuritySettings securitySettings;
	/**
	 * Filled from the String in handler message 2 and stored with the typed input in the
	 * failed-attempt record.
	 */
	private String newSuperPassword;

	/**
	 * Set only in bindViews when external storage reports MEDIA_MOUNTED; camera setup and intruder
	 * photos both require it.
	 */
	private boolean sdCardMounted;
	/**
	 * True once the stored info has a non-empty settings[4] or turnOnLock has run; onClick uses it
	 * to choose between the turn-off and turn-on paths.
	 */
	private boolean lockEnabled = false;

	/**
	 * Set from extra_left_time on error 80853: 3 or more shows dialogWrongPassword, 1 or 2 shows
	 * dialogResetPassword, and lower values show no dialog.
	 */
	private int leftTryTimes;// remaining master password attempts
	/**
	 * Arrives as seconds in extra_left_hour and is rounded up to whole hours before display.
	 */
	private int leftLockHours;

	/**
	 * Request codes shared by startActivityForResult and onActivityResult; requestRemoveDropbox is
	 * also the id showVerifyDialog uses for the password box.
	 */
	private final int requestCreateDotLock = 1;
	private final int requestTurnOff = 2;
	private final int requestDrawDotLock = 3;
	private final int requestSecurityQuestion = 4;
	private final int requestRemoveDropbox = 5;

	/**
	 * Set by sendVerifyRequest and cleared by the first VERIFY.SUPER_PASSWORD broadcast, so
	 * results this screen did not request are ignored.
	 */
	private boolean awaitingVerifyResult = false;

	/**
	 * Ids passed to MasterPasswordDialogs.showLoginError; dialogRecoverAccount is handled by
	 * showVerifyDialog instead.
	 */
	private final int dialogWrongPassword = 7;
	private final int dialogResetPassword = 8;
	private final int dialogLockedHours = 9;
	private final int dialogRecoverAccount = 10;
	private String accountEmail;
	/**
	 * True only after handler message 65312 has configured the preview; startVerify takes a
	 * picture and surfaceDestroyed releases the camera only when it is true.
	 */
	private boolean cameraOpened = false;

	/**
	 * Set by the change-pattern click and cleared on the next successful verification, so that
	 * success opens changeLockPattern instead of the turn-on path.
	 */
	private boolean resetAfterVerify = false;// is verify for reset pattern

	/**
	 * In-memory copy of the per-area flags; each change is encoded to an int and written back
	 * through AccountStore.writeDotLockOpenFlag.
	 */
	private DotLockHelper.DotLockState lockOptions = new DotLockHelper.DotLockState();

	private Button backButton;
	private CMCheckBox photoCheckBox;
	private CMCheckBox videoCheckBox;
	private CMCheckBox notepadCheckBox;
	private CMCheckBox docCheckBox;
	private CMCheckBox pwCheckBox;
	private CMCheckBox recCheckBox;
	private CMCheckBox appLockCheckBox;

	/**
	 * Its turn_on_tv label switches between the turn-off and turn-on strings as the lock state
	 * changes.
	 */
	private RelativeLayout turnOnLayout;
	/**
	 * Becomes clickable only while the option listeners are bound, which happens only while the
	 * lock is on.
	 */
	private RelativeLayout changeLayout;
	private RelativeLayout removeDropboxLayout;

	/**
	 * Shown while the lock is off and hidden whenever turnOnLock or initData finds it on.
	 */
	private ImageView coverImageView;

	// about take picture
	private CameraCallbackHolder cameraConfig;
	/**
	 * Preview surface that the front camera is attached to so a picture can be taken on a wrong
	 * password.
	 */
	private SurfaceView cameraPreview;

	/**
	 * Created in initData; onResume registers it with Jucore, so initData must run before
	 * onResume.
	 */
	private MyClientInstCallback clientCallback;
	private LoadingDialog progressDialog;

	/**
	 * Jucore callbacks are registered here and unregistered in onPause, so handler receives them
	 * only while the screen is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hasSuperPassword = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, this);

		// receive jucore callbacks
		clientCallback.registHandler(handler);
		Jucore.getInstance().registInstCallback(clientCallback);

		// prepare camera for taking picture
		if (sdCardMounted && CameraHelper.hasFrontCamera()) {
			SurfaceHolder holder = cameraPreview.getHolder();
			holder.addCallback(new CameraSurfaceCallback());
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Jucore.getInstance().unRegistInstCallback();

	}

	/**
	 * bindViews must run before initData, because initData sets checkbox states and visibility on
	 * the views it binds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vault_setting_layout);

		bindViews();
		initData();
		registerVerifyReceiver();

		DotLockHelper.checkDotLock(this, 255, 15);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on every start; the turn-on click uses it to decide whether the account recovery
		// dialog is shown.
		accountEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; the loading dialog is dismissed here if it is
		// still showing.
		unregisterReceiver(verifyReceiver);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Also creates progressDialog up front; handler may null it later, and the password OK button
	 * recreates it when needed.
	 */
	private void bindViews() {
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);

		photoCheckBox = (CMCheckBox) findViewById(R.id.photo_checkbox);
		videoCheckBox = (CMCheckBox) findViewById(R.id.video_checkbox);
		notepadCheckBox = (CMCheckBox) findViewById(R.id.notepad_checkbox);
		docCheckBox = (CMCheckBox) findViewById(R.id.doc_checkbox);
		pwCheckBox = (CMCheckBox) findViewById(R.id.pw_checkbox);
		recCheckBox = (CMCheckBox) findViewById(R.id.rec_checkbox);

		appLockCheckBox = (CMCheckBox) findViewById(R.id.applock_checkbox);
	
		progressDialog = new LoadingDialog(this);

		// remove dropbox frame
		removeDropboxLayout = (RelativeLayout) findViewById(R.id.remove_dropbox_layout);
		removeDropboxLayout.setOnClickListener(this);

		// turn on/ off frame
		turnOnLayout = (RelativeLayout) findViewById(R.id.turn_on_layout);
		turnOnLayout.setOnClickListener(this);

		// change pattern frame
		changeLayout = (RelativeLayout) findViewById(R.id.change_layout);

		// cover view
		coverImageView = (ImageView) findViewById(R.id.cover_imageview);

		// init camera variable
		cameraConfig = new CameraCallbackHolder();
		cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sdCardMounted = true;
		}
	}

	/**
	 * Option changes are saved only while these listeners are attached, that is, only while the
	 * lock is on.
	 */
	private void bindCheckListeners() {
		notepadCheckBox.setOnCheckedChangeListener(checkChangeListener);
		videoCheckBox.setOnCheckedChangeListener(checkChangeListener);
		photoCheckBox.setOnCheckedChangeListener(checkChangeListener);
		docCheckBox.setOnCheckedChangeListener(checkChangeListener);
		pwCheckBox.setOnCheckedChangeListener(checkChangeListener);
		recCheckBox.setOnCheckedChangeListener(checkChangeListener);

		// lock applock
		appLockCheckBox.setOnCheckedChangeListener(checkChangeListener);

		changeLayout.setOnClickListener(this);
	}

	/**
	 * Each listener is removed before setChecked(false), so the unchecking does not fire the
	 * listener and overwrite the stored flags.
	 */
	private void unbindCheckListeners() {	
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

		appLockCheckBox.setOnCheckedChangeListener(null);
		appLockCheckBox.setChecked(false);

		changeLayout.setOnClickListener(null);

	}

	/**
	 * settings[1] holds the encoded flags as a decimal string and a non-empty settings[4] marks
	 * the lock as set; a null array leaves the lock off and the listeners unbound.
	 */
	private void initData() {
		int dsc = 0;
		currentUser = AppDataManager.peekInstance();
		jucore = Jucore.getInstance();
		securitySettings = currentUser.getAppSettings();
		clientInstance = jucore.getClientInstance();

		// remove dropbox
		if (DropboxHelper.isLinked(this, AppDataManager.peekInstance().getCurrentUserId())) {
			// The unlink row stays hidden unless DropboxHelper reports a link for the current
			// user.
			removeDropboxLayout.setVisibility(View.VISIBLE);
		}

		// check pin pattern settings
		String[] settings = AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(), this);
		if (settings != null) {
			if (!StringUtil.isEmpty(settings[1])) {
				try {
					// A value that fails to parse is logged and dsc stays 0, which is still
					// decoded into lockOptions.
					dsc = Integer.valueOf(settings[1]);
				} catch (Throwable e) {
					Logger.error("initData", "setlockactivity error");
				}

				DotLockHelper.decodeState(dsc, lockOptions);
				// sync ui status
				photoCheckBox.setChecked(lockOptions.photoFlag);
				videoCheckBox.setChecked(lockOptions.videoFlag);
				notepadCheckBox.setChecked(lockOptions.notepadFlag);
				docCheckBox.setChecked(lockOptions.docFlag);
				pwCheckBox.setChecked(lockOptions.pwFlag);
				recCheckBox.setChecked(lockOptions.recFlag);
				appLockCheckBox.setChecked(lockOptions.applockFlag);

			}

			if (!StringUtil.isEmpty(settings[4])) {
				lockEnabled = true;

				((TextView) turnOnLayout.findViewById(R.id.turn_on_tv)).setText(R.string.shape_psw_off);
			}
			// lock is on, enable the options
			if (lockEnabled) {
				// With the lock on, the options become editable and the cover is removed.
				bindCheckListeners();

				coverImageView.setVisibility(View.GONE);
			}
		}
		clientCallback = new MyClientInstCallback(this);
		clientCallback.registHandler(handler);
	}

	/**
	 * DoubleClickGuard drops rapid repeat taps before any dialog or screen is opened twice.
	 */
	@Override
	public void onClick(View v) {
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.turn_on_layout:
			// With the lock on, the turn-off screen opens. With it off, a master password and
			// network are required to verify first; if SuperPassword reports it enabled and no
			// email is bound, the recovery dialog is shown instead. Without a master password, the
			// user is asked to set one.
			if (lockEnabled) {
				startTurnOff();
			} else {
				if (hasSuperPassword) {
					if (NetworkChecker.checkNetwork(this)) {
						if (SuperPassword.isSuperPasswordEnabled()) {// master
																		// password
							if (StringUtil.isEmpty(accountEmail)) {
								showVerifyDialog(dialogRecoverAccount);
							} else {
								showVerifyDialog(requestRemoveDropbox);
							}
						} else {// account
							showVerifyDialog(requestRemoveDropbox);
						}
					}
				} else {// not has superpassword set
					showEnableSuperPasswordDialog();
				}
			}
			break;
		case R.id.change_layout: {

			// With a master password, changing requires verification first and resetAfterVerify
			// routes the success to changeLockPattern; without one, changeLockPattern starts at
			// once.
			if (hasSuperPassword) {// has lock login
				if (NetworkChecker.checkNetwork(this)) {
					showVerifyDialog(requestRemoveDropbox);
					resetAfterVerify = true;
				}
			} else {// does not has superpassword
				changeLockPattern();
			}
			break;
		}
		case R.id.remove_dropbox_layout:
			// The type extra 3 is passed to the popup; a RESULT_OK reply for requestRemoveDropbox
			// unlinks in onActivityResult.
			Intent i = new Intent(this, EditHiddenContactsPopActivity.class);
			i.putExtra("type", 3);
			startActivityForResult(i, requestRemoveDropbox);

			break;
		default:
			break;
		}
	}

	/**
	 * Updates the single flag for the tapped box, then re-encodes all flags and saves them, so
	 * storage always holds the full set.
	 */
	private CMCheckBox.OnCheckedChangeListener checkChangeListener = new CMCheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CMCheckBox buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.photo_checkbox:
				lockOptions.photoFlag = isChecked;
				break;
			case R.id.video_checkbox:
				lockOptions.videoFlag = isChecked;
				break;
			case R.id.notepad_checkbox:
				lockOptions.notepadFlag = isChecked;
				break;
			case R.id.doc_checkbox:
				lockOptions.docFlag = isChecked;
				break;
			case R.id.pw_checkbox:
				lockOptions.pwFlag = isChecked;
				break;
			case R.id.rec_checkbox:
				lockOptions.recFlag = isChecked;
				break;

			case R.id.applock_checkbox:// app lock
				lockOptions.applockFlag = isChecked;
				break;
			default:
				break;
			}

			int netInt = DotLockHelper.encodeState(lockOptions);
			String save = "" + netInt;

			AccountStore.writeDotLockOpenFlag(AppDataManager.peekInstance().getCurrentUserId(), SetLockActivity.this, save);
		}
	};

	/**
	 * Receives Jucore callbacks through clientCallback and camera messages through
	 * CameraHelper.openCameraAsync.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// send newpin callback
			case 1: {
				// Ignored once the activity is finishing; arg1 of 0 turns the lock on and any
				// other value shows an error toast.
				Logger.debug("SetLockActivity", "WHAT_SEND_MAIL_BACK");
				if (SetLockActivity.this.isFinishing()) {
					return;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				if (msg.arg1 == 0) {
					turnOnLock();
				} else {
					Toast.makeText(SetLockActivity.this, R.string.shape_psw_set_error, Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case 2: {
				// The String in msg.obj is saved with the typed password, and an email is also
				// sent when emailIntruder is set.
				newSuperPassword = (String) msg.obj;

				SecureStorageHelper.saveRecord(false, superPasswordInput, "super",
						SetLockActivity.this, newSuperPassword);
				if (currentUser.getAppSettings().emailIntruder) {
					SecureStorageHelper.sendPasswordWrongEmail(SetLockActivity.this, superPasswordInput,
							newSuperPassword);
				}
			}

				break;

			case 65312: // prepare peeping
						// picture when login
						// error
			{
				// msg.obj is the SurfaceHolder; any exception while attaching the preview leaves
				// cameraOpened false, so no picture is attempted.
				if (CameraHelper.camera != null) {
					SurfaceHolder surfaceHolder = (SurfaceHolder) msg.obj;
					try {
						CameraHelper.camera.setPreviewDisplay(surfaceHolder);
						cameraOpened = CameraHelper.setCameraParameters(surfaceHolder);
					} catch (Exception e) {
						e.printStackTrace();
						cameraOpened = false;
					}
				}
				Logger.debug("SetLockActivity", "open camera resulst " + cameraOpened);
			}
				break;

			default:
				break;
			}

		};
	};

	/**
	 * On API 33 and later the receiver is registered as not exported; older versions require
	 * senders to hold the app's permission instead.
	 */
	private void registerVerifyReceiver() {

		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
		filter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(verifyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(verifyReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
	}

	private BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// verify email account

			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
				// A missing input_correct extra counts as false and also closes the screen.
				if (!intent.getBooleanExtra("input_correct", false)) {
					finish();
				}
			}
			if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {

				// The flag is cleared immediately, so a duplicate broadcast for the same request
				// does nothing.
				if (awaitingVerifyResult) {
					awaitingVerifyResult = false;
					Bundle bundle = new Bundle();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// A missing errCode reads as -1 and falls to default, so only the loading
					// dialog is dismissed.
					switch (intent.getIntExtra("errCode", -1)) {
					case 0: {
						if (resetAfterVerify) {
							resetAfterVerify = false;
							changeLockPattern();
						} else {
							// hasSuperPassword is true on this path, so
							// showEnableSuperPasswordDialog opens CreateDotLockActivity.
							showEnableSuperPasswordDialog();
						}
					}
						break;
					case 80853: {
						leftTryTimes = intent.getIntExtra("extra_left_time", -1);
						bundle.putInt("superpasswordTryLoginleftTimes", leftTryTimes);

						// For example, 5 tries left shows dialogWrongPassword, 2 shows
						// dialogResetPassword, and 0 or a missing extra (-1) shows nothing but
						// still records the attempt.
						if (leftTryTimes >= 3) {
							MasterPasswordDialogs.showLoginError(dialogWrongPassword, SetLockActivity.this, bundle);
						} else if (leftTryTimes >= 1) {
							MasterPasswordDialogs.showLoginError(dialogResetPassword, SetLockActivity.this, bundle);
						}
						// record the wrong attempt
						startVerify(superPasswordInput, "super");
					}
						break;
					case 80866: {
						leftLockHours = intent.getIntExtra("extra_left_hour", -1);// second
						// For example, 5400 seconds gives 1.5 and rounds up to 2 hours, and 3600
						// gives 1; a missing extra (-1) gives -0.0003, whose ceiling casts to 0.
						double doubleValue = (double) leftLockHours / 3600;
						leftLockHours = (int) Math.ceil(doubleValue);

						bundle.putInt("leftSuperpasswordLoginHours", leftLockHours);
						MasterPasswordDialogs.showLoginError(dialogLockedHours, SetLockActivity.this, bundle);

						// record the wrong attempt
						startVerify(superPasswordInput, "super");
					}
						break;

					default:
						break;
					}
				}

			}
		}
	};

	/**
	 * surfaceCreated resets cameraOpened and passes handler to CameraHelper.openCameraAsync, so
	 * the open result is handled on the UI thread.
	 */
	public class CameraSurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Logger.debug("SetLockActivity", "surfaceCallback====");
			cameraOpened = false;
			CameraHelper.openCameraAsync(holder, handler, sdCardMounted);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Logger.debug("Camera", "camera----------------surfaceChanged");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The camera is released only if this screen opened it.
			if (cameraOpened) {
				Logger.debug("Camera", "camera----------------surfaceDestroyed");
				holder.removeCallback(this);
				CameraHelper.releaseCamera();
				cameraOpened = false;
			}
		}
	}

	/**
	 * response the call back of activity
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Shared by the pattern screens, the turn-off screen, the password reset flow and the
		// unlink popup.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// create dot lock
		case requestCreateDotLock: {
			// A non-empty dot_lock_value is kept in newDotLock so that turnOnLock can write it;
			// any other result leaves the lock unchanged.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String newDotPattern = data.getStringExtra("dot_lock_value");
					if (!StringUtil.isEmpty(newDotPattern)) {
						newDotLock = newDotPattern;
						turnOnLock();

					}
				}
			}
			break;
		}

		case requestTurnOff:
			// Also reached from the forgot-password link in the verify dialog, which uses this
			// same request code.
			if (resultCode == RESULT_OK) {
				turnOffLock();
			}
			break;
		// check pin password
		case requestDrawDotLock:
			// A correct pattern with forget set turns the lock off. A correct pattern without
			// forget and without a master password opens SecurityQuestionActivity under
			// requestCreateDotLock, so its dot_lock_value result then turns the lock on. With a
			// master password and no forget, nothing happens.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					boolean check = data.getBooleanExtra("input_correct", false);
					boolean forget = data.getBooleanExtra("forget", false);
					if (check) {
						if (hasSuperPassword) {
							if (forget) {
								turnOffLock();
							}
						} else {
							if (forget) {
								turnOffLock();
							} else {
								Intent creatSecurityQuestion = new Intent(this, SecurityQuestionActivity.class);
								startActivityForResult(creatSecurityQuestion, requestCreateDotLock);
							}
						}

					}
				}
			}
			break;
		case requestRemoveDropbox:
			if (resultCode == RESULT_OK) {
				// The row is hidden once unlinked, because initData shows it only while a link
				// exists.
				DropboxHelper.unlink(this);
				removeDropboxLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * When the intruder photo setting, storage, front camera and an opened preview are all
	 * present, a picture is taken through cameraConfig's callbacks; otherwise the record is saved
	 * at once with a null extra. The email uses the field superPasswordInput, not the parameter.
	 */
	public void startVerify(String superPasswordInput, String passwordType) {
		if (securitySettings.photoIntruder && sdCardMounted && CameraHelper.hasFrontCamera() && cameraOpened) {
			CameraHelper.takePicture(cameraConfig.pictureCallback, cameraConfig.shutterCallback);
		} else {
			SecureStorageHelper.saveRecord(false, superPasswordInput, passwordType, this, null);

			if (securitySettings.emailIntruder) {
				SecureStorageHelper.sendPasswordWrongEmail(this, this.superPasswordInput, null);
			}
		}
	}

	private String oldDotLock = null;
	/**
	 * Set by onActivityResult and written, then cleared, by turnOnLock.
	 */
	private String newDotLock = null;

	/**
	 * Writes the pattern, switches the UI to the on state and makes the password lock on by
	 * default.
	 */
	public void turnOnLock() {
		AccountStore.saveOldDotLock(AppDataManager.peekInstance().getCurrentUserId(), this, oldDotLock);
		AccountStore.writeLockData(AppDataManager.peekInstance().getCurrentUserId(), this, newDotLock);
		TextView mt = ((TextView) turnOnLayout.findViewById(R.id.turn_on_tv));
		mt.setText(R.string.shape_psw_off);

		bindCheckListeners();
		coverImageView.setVisibility(View.GONE);

		// lock passwords by default
		pwCheckBox.setChecked(true);
		// The flag is set directly and then saved, so storage holds it whether or not setChecked
		// fires the listener.
		lockOptions.pwFlag = true;

		int netInt = DotLockHelper.encodeState(lockOptions);
		String save = "" + netInt;
		AccountStore.writeDotLockOpenFlag(AppDataManager.peekInstance().getCurrentUserId(), this, save);

		Toast.makeText(this, R.string.shape_psw_lock_set_ok, Toast.LENGTH_SHORT).show();

		lockEnabled = true;
		// Both values are cleared after writing so a later turn-on cannot reuse a stale pattern.
		newDotLock = null;
		oldDotLock = null;
	}

	/**
	 * Removes the stored lock data, clears every flag and resets the UI before closing the screen.
	 */
	private void turnOffLock() {
		AccountStore.removeLockData(AppDataManager.peekInstance().getCurrentUserId(), this);
		lockOptions.clear();

		TextView mt = ((TextView) turnOnLayout.findViewById(R.id.turn_on_tv));
		mt.setText(R.string.shape_psw_turn_on_lock);
		unbindCheckListeners();

		coverImageView.setVisibility(View.VISIBLE);
		lockEnabled = false;
		finish();
	}

	/**
	 * Without a master password the user is sent to set one; with one, the pattern creation screen
	 * opens under requestCreateDotLock.
	 */
	private void showEnableSuperPasswordDialog() {
		if (!hasSuperPassword) {
			final MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.tip);
			dialog.setMessage(R.string.Key_5100_please_set_master_password_warning);
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.setPositiveButton(R.string.secretary_button_enable_now, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SetLockActivity.this, SetSuperPasswordAlertActivity.class);
					SetLockActivity.this.startActivity(intent);
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			Intent createDotLockActivity = new Intent(this, CreateDotLockActivity.class);
			startActivityForResult(createDotLockActivity, requestCreateDotLock);
		}
	}

	private void startTurnOff() {
		Intent turnOffActivity = new Intent(this, TurnOffGraphicalPswActivity.class);
		startActivityForResult(turnOffActivity, requestTurnOff);
	}

	/** master password input or account recovery dialog */
	protected void showVerifyDialog(int id) {
		// Showing a dialog on a finishing activity can fail, so the request is dropped.
		if (isFinishing()) {
			return;
		}

		switch (id) {
		case requestRemoveDropbox: {
			final MessageDialog dialog = new MessageDialog(this);
			if (SuperPassword.isSuperPasswordActive()) {
				dialog.setTitleSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
				dialog.setUnderlinedMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
			} else {
				dialog.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
				dialog.setUnderlinedMessage(getString(R.string.Key_5216_forget_master_password));
			}
			final EditText text = dialog.showPasswordEditText();
			// Tapping the underlined message starts the reset flow under requestTurnOff, so a
			// successful reset turns the lock off.
			dialog.messageLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SetLockActivity.this, ReSetSuperPasswordFirstActivity.class);
					intent.putExtra("from", "resetpwd");
					SetLockActivity.this.startActivityForResult(intent, requestTurnOff);
					dialog.dismiss();
				}
			});
			dialog.setCancelable(false);
			dialog.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					String content = text.getText().toString();
					superPasswordInput = content;
					// Empty input is ignored and the dialog stays open; otherwise the loading
					// dialog stays up until the verify broadcast dismisses it.
					if (!StringUtil.isEmpty(superPasswordInput)) {
						if (progressDialog == null) {
							progressDialog = new LoadingDialog(SetLockActivity.this);
						}
						progressDialog.show();
						sendVerifyRequest(content);
						dialog.dismiss();
					}
				}
			});
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();

			break;
		}
		case dialogRecoverAccount: {
			final MessageDialog dialog = new MessageDialog(this);
			dialog.setTitleText(getString(R.string.info));
			dialog.setMessage(getString(R.string.Key_5112_account_recover_warning_1));

			dialog.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the user to bind an email, which the turn-on path requires when the
					// master password is enabled.
					Intent intent = new Intent(SetLockActivity.this, GuidePageLinkEmailActivity.class);
					SetLockActivity.this.startActivity(intent);
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);

			dialog.show();
		}
			break;

		}

	}

	/**
	 * The email is read fresh into a local variable. Without one, the user is sent to account
	 * setup and this screen closes. With a master password, a new pattern is created directly;
	 * otherwise DrawDotLockActivity must first confirm the current pattern.
	 */
	private void changeLockPattern() {
		String accountEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);

		if (StringUtil.isEmpty(accountEmail)) {// edit account
			final MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.tip);
			dialog.setMessage(R.string.my_account_setup_tip);
			dialog.setNegativeButton(R.string.cancel, null);

			dialog.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SetLockActivity.this, SetupAccountActivity.class);
					SetLockActivity.this.startActivity(intent);
					finish();
				}
			});
			dialog.show();
		} else {// input pwd
			Intent intent = null;
			if (hasSuperPassword) {
				intent = new Intent(this, CreateDotLockActivity.class);
			} else {
				intent = new Intent(this, DrawDotLockActivity.class);
			}
			
			intent.putExtra("need_open_door", false); // don't need to show the door opener
			startActivityForResult(intent, hasSuperPassword ? requestCreateDotLock : requestDrawDotLock);

		}
	}

	protected void sendVerifyRequest(final String superPassword) {
		// Set before the request so the resulting broadcast is accepted by verifyReceiver.
		awaitingVerifyResult = true;

		accountEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
		String account = accountEmail;
		// MD5
		String email = account;
		email = clientInstance.MD5Digest(email);
		// password needs MD5 2 times
		String md5pw = clientInstance.MD5Digest(superPassword);
		String serverMD5pw = clientInstance.MD5Digest(md5pw);
		String md5pwAddition = clientInstance.MD5Digest(md5pw);
		String serverMD5pwAddition = clientInstance.MD5Digest(md5pwAddition);
		currentUser.passwordHash = serverMD5pw;
		clientInstance.VeryfyEmailAccount(0L, 10, email, serverMD5pwAddition, 0L);
	}

}
