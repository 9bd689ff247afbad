package ws.cysano.im.ui.others;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.callsession.CallSessionHolder;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.account.PushPromptPolicy;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.gesture.EasyTouchListener;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.hide_app.HideAppUtil;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.update.UpdateEntry;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.shake.ShakeCallback;
import ws.cysano.im.model.shake.ShakeListener;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.adapter.GalleryImageAdapter;
import ws.cysano.im.ui.adapter.NumberGridAdapter;
import ws.cysano.im.ui.chat.date.LocationHelper;
import ws.cysano.im.ui.chat.sms.ChatMessageMigrator;
import ws.cysano.im.ui.login_registe.ResizeLayout;
import ws.cysano.im.ui.login_registe.SignInFeedBackActivity;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.CMSurfaceView;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.NumberGridView;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.CameraCallbackHolder;
import ws.cysano.im.util.CameraHelper;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class LockoutActivity extends Activity implements OnClickListener {
    public CallSessionHolder locationStarter;    //NOPMD
    LocationHelper sendTask;
    public boolean pswLayoutShown;      //NOPMD
    private Gallery backgroundGallery;
    private View signInHelpView;
    private RelativeLayout unlockLayout;
    private AppDataManager appState;
    private Button switchButton;
    private EditText passwordEdit;
    private NumberGridView numberGrid;
    private GalleryImageAdapter galleryAdapter;
    private NumberGridAdapter numberAdapter;
    private String[] imagePaths;
    private int[] drawableIds;
    private boolean strongPassword;
    private TextView forgetPasswordView;
    private LoadingDialog progressDialog;
    private boolean tapEnabled = true;
    private ShakeListener shakeDetector;
    private SecuritySettings loginState;
    private boolean sdCardMounted = false;//NOPMD
    private CameraCallbackHolder cameraParams;
    private SurfaceView cameraPreview;
    private int counter = 0;
    private EasyTouchListener gestureListener;
    private boolean cameraOpened = false;
    private ArrayList<LockScreenData> lockScreenList;
    private boolean showLogin;
    private boolean loginDifferentAccount = false;
    private String passwordType;
    private boolean hasSuperPassword;
    private String inputPassword;
    private int initialIndex = 0;
    private CMSurfaceView cmSurfaceView;
    private boolean loginInProgress;
	// User id at the time the lock screen was opened
	private int userIndex;
	// Receiver for BroadcastActions
    private BroadcastReceiver receiver;
    // Seconds to keep the progress dialog shown
    private long waitSeconds;
    private Jucore jucore;
    private IClientInstance clientInstance;
    private String photoPath;

    @Override
    public void onBackPressed() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            AppDataManager.peekInstance().keepForeground = false;
        } catch (Throwable e) {
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("#### UI SWITCH #### onCreate", getLocalClassName() + "," + getPackageName());
		KexinApp app = (KexinApp) getApplication();
		if (!KexinApp.isStartupDone) {
			Logger.d("LockoutActivity", "onCreate - app not initialized, skip");
			finish();
			return;
		}

		// add into activity stack
		ActivityStack.getInstance().add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainActivity.startupFlag = 1;
		setContentView(R.layout.lockout);

		locationStarter = new CallSessionHolder();
		initViews();
		initData();
		registerReceivers();
		showFirstRunTip();
	}

	private void initViews() {
		passwordEdit = (EditText) findViewById(R.id.lockout_password_editview);
		switchButton = (Button) findViewById(R.id.switch_btn);
		forgetPasswordView = (TextView) findViewById(R.id.lockout_forget_password_tv);
		forgetPasswordView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forgetPasswordView.setOnClickListener(this);
		passwordEdit.setTypeface(Typeface.SANS_SERIF);
		forgetPasswordView.setTypeface(Typeface.SANS_SERIF);
		passwordEdit.requestFocus();
		passwordEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence sequence, int start, int before,
					int count) {
				if (passwordEdit.getText().toString().length() > 0) {
					passwordEdit.setGravity(Gravity.CENTER);
				} else {
					passwordEdit.setGravity(Gravity.LEFT);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager inm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inm.isActive()) {
					inm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				numberGrid.setVisibility(View.VISIBLE);
				SettingDao.saveSetting("StrongPassword", false,
						LockoutActivity.this);
				return false;
			}
		});

		// Setup background view, click areas and keyboard view
		unlockLayout = (RelativeLayout) findViewById(R.id.lockout_unlock_relativelayout);
		unlockLayout.setOnClickListener(this);
		signInHelpView = findViewById(R.id.rl_signin_help);

		backgroundGallery = (Gallery) findViewById(R.id.lockout_gallery);
		cmSurfaceView = new CMSurfaceView(this);
		cmSurfaceView.setVisibility(View.GONE);

		LinearLayout ll_surface = (LinearLayout) findViewById(R.id.ll_surface);
		ll_surface.addView(cmSurfaceView);
		numberGrid = (NumberGridView) findViewById(R.id.lockout_number_gridview);

		ResizeLayout rl = (ResizeLayout) findViewById(R.id.main_relativelayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				int change = h < oldh ? 12 : 11;
				handler.sendEmptyMessage(change);
			}
		});

		if (AppPackageUtil.isVaultApp(this)) {
			signInHelpView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void stopCameraPreview() {
		cmSurfaceView.startAnimation();
	}
	
	private String[] queryImagePaths(String folderId) {
		String[] paths = null;
		String pathId = "bucket_id = ?";
		String[] pathArgs = { String.valueOf(folderId) };
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, pathId, pathArgs,
				MediaStore.Images.ImageColumns._ID + " desc");
		if (cursor != null) {
			paths = new String[32];
			int i = 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				paths[i] = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				i++;
				if (i >= 32) {
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return paths;
	}
	
	private void loadDrawableIds() {
		drawableIds = new int[lockScreenList.size()];
		imagePaths = new String[lockScreenList.size()];
		for (int i = 0; i < lockScreenList.size(); i++) {
			if (lockScreenList.get(i).width == 1) {
				imagePaths[i] = lockScreenList.get(i).imagePath;
				if (imagePaths[i].equalsIgnoreCase("R.drawable.lockout_1")) {
					drawableIds[i] = R.drawable.lockout_1;
				} else if (imagePaths[i].equalsIgnoreCase("R.drawable.lockout_2")) {
					drawableIds[i] = R.drawable.lockout_2;
				} else if (imagePaths[i].equalsIgnoreCase("R.drawable.lockout_3")) {
					drawableIds[i] = R.drawable.lockout_3;
				} else if (imagePaths[i].equalsIgnoreCase("R.drawable.lockout_4")) {
					drawableIds[i] = R.drawable.lockout_4;
				} else if (imagePaths[i].equalsIgnoreCase("R.drawable.lockout_5")) {
					drawableIds[i] = R.drawable.lockout_5;
				} else if (imagePaths[i].equalsIgnoreCase("R.drawable.lockout_6")) {
					drawableIds[i] = R.drawable.lockout_6;
				}
			}
		}
	}
	
	private void initData() {
		appState = AppDataManager.getInstance(this);
		if (AppPackageUtil.isMainFamilyApp(this) && appState.isLoggedIn) {
			appState.isLoggedIn = true;// NOPMD
		} else {
			appState.isLoggedIn = false;// NOPMD
		}
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		userIndex = appState.getCurrentUserId();
		
		hasSuperPassword = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, this);
		if (getIntent() != null) {
			initialIndex = getIntent().getIntExtra("index", -1);
		}

		loginInProgress = false;

		appState.isLocked = true;
		int wrongLoginTime = SettingDao.getIntSetting("wrongLoginTime", this);
		if (hasSuperPassword) {
			if (wrongLoginTime >= 4 && !AccountStore.isLoginRestricted(this)) {
				forgetPasswordView.setVisibility(View.VISIBLE);
			} else {
				forgetPasswordView.setVisibility(View.GONE);
			}
		} else {
			forgetPasswordView.setVisibility(View.GONE);
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int windowWidth = dm.widthPixels;
		int windowHeight = dm.heightPixels;
		// Load background images
		lockScreenList = LockScreenTable.getLockScreenImages(this);
		if (lockScreenList != null && lockScreenList.size() > 0
				&& lockScreenList.get(0).width == 1) {
			if (lockScreenList.get(0).imagePath == null) {
				LockScreenTable.clearLockScreenImages(this);
				LockScreenTable.insertDefaultLockScreenImages(this);
				lockScreenList = LockScreenTable.getLockScreenImages(this);
			}
			loadDrawableIds();
		} else if (lockScreenList != null && lockScreenList.size() > 0
				&& (lockScreenList.get(0).width == 2 || lockScreenList.get(0).width == 4)) {
			imagePaths = new String[lockScreenList.size()];
			for (int i = 0; i < lockScreenList.size(); i++) {
				if (lockScreenList.get(i).width == 2 || lockScreenList.get(i).width == 4) {
					imagePaths[i] = lockScreenList.get(i).imagePath;
				}
			}
		} else {
			if (lockScreenList != null && lockScreenList.size() > 0) {
				imagePaths = queryImagePaths(lockScreenList.get(0).thumbPath);
			}
			if (imagePaths != null && imagePaths.length == 0) {
				LockScreenTable.clearLockScreenImages(this);
				LockScreenTable.insertDefaultLockScreenImages(this);
				lockScreenList = LockScreenTable.getLockScreenImages(this);
				loadDrawableIds();
			}
		}
		if (lockScreenList != null && lockScreenList.size() > 0) {
			galleryAdapter = new GalleryImageAdapter(drawableIds, imagePaths, this,
					lockScreenList.get(0).width, windowWidth, windowHeight);
		} else {
			drawableIds = new int[3];
			drawableIds[0] = R.drawable.lockout_2;
			drawableIds[1] = R.drawable.lockout_3;
			drawableIds[2] = R.drawable.lockout_6;
			galleryAdapter = new GalleryImageAdapter(drawableIds, null, this, 1,
					windowWidth, windowHeight);
		}
		backgroundGallery.setAdapter(galleryAdapter);
		if (galleryAdapter.getCount() > 1) {
			if (initialIndex >= 0) {
				backgroundGallery.setSelection(initialIndex);
			} else {
				backgroundGallery.setSelection(1);
			}
		}
		numberAdapter = new NumberGridAdapter(this, numberClickListener,
				numberLongClickListener);
		numberGrid.setAdapter(numberAdapter);
		progressDialog = new LoadingDialog(this);
		// Check sdcard status
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			sdCardMounted = true;
		}

		// Setup camera
		cameraParams = new CameraCallbackHolder();
		cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
		Logger.d("thread is", "" + Thread.currentThread().getId());

		showLogin = SettingDao.getBooleanSetting("isShowLogin",
				this);
		strongPassword = SettingDao.getBooleanSetting(
				"StrongPassword", this);
		if (!strongPassword) {
			KeyboardUtil.disableSoftInput(this, passwordEdit);
			switchButton.setVisibility(View.GONE);
		} else {
			numberGrid.setVisibility(View.GONE);
		}

		if (!showLogin) {
			backgroundGallery.setOnItemClickListener(itemClickListener);
		} else {
			gestureListener = new EasyTouchListener(handler, windowHeight,
					windowWidth, this);
			gestureListener.setLongPressDelay(5000L);
			backgroundGallery.setOnTouchListener(gestureListener);
		}
	}

	public void registerReceivers() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (BroadcastActions.actionCloseLockouter.equals(intent.getAction())) {
					finish();
				}
				if (BroadcastActions.actionOnlineMsg.equals(intent.getAction())) {
					if (!AppStateUtil.isAppRunningForeground(context, "LockoutActivity")) {
						stopCameraPreview();
					}
				}
			}
		};
		// Register broadcast
		IntentFilter closeLockouterFilter = new IntentFilter(BroadcastActions.actionCloseLockouter);
		IntentFilter onlineMsgFilter = new IntentFilter(BroadcastActions.actionOnlineMsg);
		registerReceiver(receiver, closeLockouterFilter);
		registerReceiver(receiver, onlineMsgFilter);
		// Set up shake detection after a delay
		if (showLogin || AppPackageUtil.isMainFamilyApp(this)) {
			handler.sendEmptyMessageDelayed(4, 3000);
		}

	}
	
	private void startLoginFlow() {
		progressDialog.setCancelable(false);
		progressDialog.show();
		if (appState.getCurrentUserId() == userIndex) {
			loginDifferentAccount = false;
		} else {
			PrivateDocUtils.resetDocumentStates(userIndex);
			loginDifferentAccount = true;
		}
		if (tryLocalLogin(HideAppUtil.getLaunchKey(this))) {
			finishLogin();
		}
		
		ChatMessageMigrator.migrate();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.switch_btn:
			// show number keyboard
			switchButton.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SettingDao.saveSetting("StrongPassword", false, LockoutActivity.this);
							numberGrid.setVisibility(View.VISIBLE);
						}
					});
				}
			}, 200);
			KeyboardUtil.disableSoftInput(this, passwordEdit);
			break;
		case R.id.lockout_unlock_relativelayout:
			// hide keyboard utility view and enable taps
			if (pswLayoutShown && tapEnabled) {
				Logger.d("LockoutActivity", "hidePswRelativeLayout----");
				KeyboardUtil.hideKeyboard(this);
				unlockLayout.setVisibility(View.INVISIBLE);
				pswLayoutShown = false;
				backgroundGallery.setEnabled(true);
				// Clear password input
				passwordEdit.setText("");
				if (!AppPackageUtil.isMainFamilyApp(this)) {
					if (showLogin && shakeDetector != null && !shakeDetector.active) {
							shakeDetector.register();
							shakeDetector.active = true;
					}
				}
			}
			break;
		case R.id.rl_signin_help:
			startActivityForResult(new Intent(this, SignInFeedBackActivity.class), 1);
			break;
		case R.id.lockout_ok_btn:
			if (!DoubleClickGuard.isFastClickWithin(3000L)) {
				String pwd = passwordEdit.getText().toString().trim();
				inputPassword = pwd;
				if (StringUtil.isEmpty(pwd)) {
					return;
				} else {
					//检查是否多次登陆失败
					int wrongCount = SettingDao.getIntSetting("wrongLoginTime", this);
					if (wrongCount <= 4) {
						login(pwd);
					} else {
						// locked: allow another try only after one hour
						long nowtime = System.currentTimeMillis();
						long lastLockTime = SettingDao.getLongSetting(PreferenceKeys.lockTimeKey, this);
						double duration = (double)(nowtime - lastLockTime) / (double)(3600  * 1000);
						if (duration > 1) {
							SettingDao.saveSetting("wrongLoginTime", 0, this);
							login(pwd);
						} else {
							MasterPasswordDialogs.showLoginWarning(this, hasSuperPassword, "LockoutActivity");
						}
					}
				}
			}
			
			break;
		case R.id.lockout_forget_password_tv:
			if (!DoubleClickGuard.isFastClickWithin(3000L)) {
				if (SuperPassword.isSuperPasswordEnabled()) {
					Intent s_intent = new Intent(this, ReSetSuperPasswordFirstActivity.class);
					startActivity(s_intent);
				} else {
					Intent intent = new Intent(this, ForgotMainPasswordActivity.class);
					intent.putExtra("from", "LockoutActivity");
					startActivityForResult(intent, 0);
				}
			}
		}
	}
	
	private void showPswLayout() {
		Logger.d("LockoutActivity", "showPswRelativeLayout----");
		unlockLayout.setVisibility(View.VISIBLE);
		strongPassword = SettingDao.getBooleanSetting("StrongPassword", LockoutActivity.this);
		// default keyboard or shwo custom number keyboard
		if (strongPassword) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					KeyboardUtil.showKeyboard(passwordEdit, LockoutActivity.this);
					handler.sendEmptyMessageDelayed(18, 100);
				}
			}, 100);
		} else {
			if (numberGrid.getVisibility() == View.GONE) {
				numberGrid.setVisibility(View.VISIBLE);
			}
		}
		pswLayoutShown = true;
	}
		
	public void login(String password) { // NOPMD
		if (tryLocalLogin(password)) {
			progressDialog.setCancelable(false);
			progressDialog.show();
			if (appState.getCurrentUserId() == userIndex) {
				loginDifferentAccount = false;
			} else {
				PrivateDocUtils.resetDocumentStates(userIndex);
				loginDifferentAccount = true;
			}
			finishLogin();
			ChatMessageMigrator.migrate();
		} else {
			onLoginFailed();
		}
	}
	
	private void reloadUserData() {
		
		new Thread () {
            @Override
            public void run() {
                Logger.d("LockoutActivity", "initKexinData");
                if (loginDifferentAccount) {
                	Logger.d("LockoutActivity", "Login different account");
                    appState.clearAllData(false);
                    appState.init();
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
	}

	private boolean tryLocalLogin(String password) {
		boolean result = true;
		CryptoIdentifier identifier = new CryptoIdentifier();
		ProfileDetail profile = identifier.resolveEntity(password);
		if (profile == null) {
			return false;
		}
		LocalKeyManager manager = new LocalKeyManager();
		if (!manager.verifyAndLoadSalt(password, profile.thumbnail)) {
			return false;
		}
		Logger.d("LockoutActivity", "localLogin success");
		manager.reloadKeys(profile.groupId);
		PreferenceKeys.putInt2("currentUserId", profile.groupId, this);
		appState.isLoggedIn = true;// NOPMD
		if (PrivateNumberUtils.isDigitsOnly(password)) {
			passwordType = "digit";
		} else {
			passwordType = "mix";
		}
		PreferenceKeys.putString2(PreferenceKeys.loginPasswordTypeKey, passwordType, this);
		return result;
	}
	
	private void finishLogin() {
		appState.needRelogin = false;
		loginInProgress = true;
		SettingDao.saveSetting("wrongLoginTime", 0, this);
		boolean needToTakePhoto = false;
		loginState = appState.getAppSettings();
		if (loginState.photoYou && sdCardMounted
				&& CameraHelper.hasFrontCamera() && cameraOpened) {
			Logger.d("LockoutActivity", "need take photo");
			needToTakePhoto = CameraHelper.takePicture(cameraParams.pictureCallback,
					cameraParams.shutterCallback);
		}
		// Take photo or send login status update
		if (!needToTakePhoto) {
			sendLoginRequest(true, inputPassword);
			reloadUserData();
		}
	}
	
	/** count a wrong password, warn the user and record the failed login */
	private void onLoginFailed() {
		passwordEdit.setText("");
		int wrongLoginCount = SettingDao.getIntSetting("wrongLoginTime", this);
		wrongLoginCount++;
		SettingDao.saveSetting("wrongLoginTime", wrongLoginCount, this);
		if (wrongLoginCount <= 4) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.Key_5207_login_page_warning_1_title);
			dialog.setMessage(getString(R.string.Key_5208_login_page_warning_1_content, "" + (5 - wrongLoginCount)));
			dialog.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
                    showPswLayout();
				}
			});
			dialog.show();
		} else if (wrongLoginCount > 4) {
			// remember when the lock started
			long now = System.currentTimeMillis();
			SettingDao.saveSetting(PreferenceKeys.lockTimeKey, now, this);
			MasterPasswordDialogs.showLoginWarning(this, hasSuperPassword, "LockoutActivity");
		}
		
		if (hasSuperPassword) {
			if (wrongLoginCount >= 4 && !AccountStore.isLoginRestricted(this)) {
				forgetPasswordView.setVisibility(View.VISIBLE);
			} else {
				forgetPasswordView.setVisibility(View.GONE);
			}
		} else {
			forgetPasswordView.setVisibility(View.GONE);
		}

		loginInProgress = false;

		boolean needToTakePhoto = false;
		loginState = appState.getAppSettings();
		if (loginState.photoIntruder && sdCardMounted
				&& CameraHelper.hasFrontCamera()) {
			needToTakePhoto = CameraHelper.takePicture(cameraParams.pictureCallback,
					cameraParams.shutterCallback);
		}
		if (!needToTakePhoto) {
			sendLoginRequest(false, inputPassword);
		}
	}

	
	/** send login status update */
	private void sendLoginRequest(boolean success, String input) {
		if (sendTask != null) {
			sendTask.stopLocationUpdates();
		}
		if (success) {
			//success
			UsageStats session = new UsageStats();
			session.deviceId = DateUtil.getCurrentDateTime();
			session.messageSendNum = 0;
			session.photoSendNum = 0;
			session.phoneCallTime = 0.0;
			session.accountName = photoPath;
			session.callCount = appState.getCurrentAccount().groupId;
			session.smsCount = appState.getCurrentUserId();
			// Save login session and add session id or user id
			long sessionId = SuccessLoginTable.saveSuccessLogin(session, this);
			
			if(!ChannelRegion.isRegionAllowed(this)){
				sendTask = new LocationHelper(sessionId, true);
				sendTask.startLocationUpdates();
			} else {
				locationStarter.startLocating(sessionId, true,
						ChannelRegion.getChannel(getApplicationContext()), ChannelRegion
								.getCountryCode(getApplicationContext()));
			}
			session.userId = sessionId;
			appState.setGroupSession(session);
		} else {
			//fail
			// Alarm if enabled
			if (loginState.emailIntruder) {
				// Send failed login alarm
				SecureStorageHelper.sendPasswordWrongEmail(this, inputPassword, photoPath);
			}
			//save log to db
			UpdateEntry entry = new UpdateEntry();
			entry.channel = DateUtil.getCurrentDateTime();
			entry.version = input;
			entry.url = photoPath;
			
			long eventId = FailedLoginTable.saveFailedLogin(entry, this);
			
			if (!ChannelRegion.isRegionAllowed(this)) {
				sendTask = new LocationHelper(eventId, false);
				sendTask.startLocationUpdates();
			} else {
				locationStarter.startLocating(eventId, true,
						ChannelRegion.getChannel(getApplicationContext()), ChannelRegion
								.getCountryCode(getApplicationContext()
								));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Logger.d("#### UI SWITCH #### onResume " , getLocalClassName() + "," + getPackageName());
		appState.inBackground = false;// NOPMD
		// Register ClientInstance callback
		if (AppPackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback myClientInstanceCallback = new MyVaultClientInstCallback(this);
			myClientInstanceCallback.registHandler(handler);
			jucore.registInstCallback(myClientInstanceCallback);
		} else {
			MyClientInstCallback myClientInstanceCallback = new MyClientInstCallback(this);
			myClientInstanceCallback.registHandler(handler);
			jucore.registInstCallback(myClientInstanceCallback);
		}
		
		ScreenLockouter.suppressLock = false;
		if (AppDataManager.peekInstance().lockRequested) {
			AppDataManager.peekInstance().lockRequested = false;// NOPMD
		}

		boolean directLogin = PreferenceKeys.getBooleanDefaultFalse("directLogin", this);
		if (directLogin) {
			PreferenceKeys.putBoolean2("directLogin", false, this);
			loginState = appState.getAppSettings();
			if (!loginState.autoLockInBackground) {
				startLoginFlow();
			}
		}
		
		// Open camera, might be also running simultaneously
		if (sdCardMounted && CameraHelper.hasFrontCamera()) {
			SurfaceHolder holder = cameraPreview.getHolder();
			holder.addCallback(new SurfaceCallback());
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	
	public class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Logger.d("LockoutActivity", "surfaceCallback====");
			cameraOpened = false;
			// Open camera
			CameraHelper.openCameraAsync(holder, handler, sdCardMounted);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Logger.d("LockoutActivity", "camera----------------surfaceChanged");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (cameraOpened) {
				Logger.d(" surfaceDestroyed thread is", ""
						+ Thread.currentThread().getId());
				Logger.d("LockoutActivity", "camera----------------surfaceDestroyed");
				holder.removeCallback(this);
				CameraHelper.releaseCamera();
				cameraOpened = false;
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d("#### UI SWITCH #### onNewIntent" , getLocalClassName() + "," + getPackageName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d("#### UI SWITCH #### onPause", getLocalClassName() + "," + getPackageName());
		// UnRegister ClientInstance callback
		if (jucore != null) {
			jucore.unRegistInstCallback();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.d("#### UI SWITCH #### onStop", getLocalClassName() + "," + getPackageName());
		if (cmSurfaceView != null) {
			cmSurfaceView.setVisibility(View.GONE);
		}
		if (AppStateUtil.isAppRunningForeground(this, "LockoutActivity")) {
			ScreenLockouter.suppressLock = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.d("#### UI SWITCH #### onDestroy", getLocalClassName() + "," + getPackageName());
		if (!KexinApp.isStartupDone) {
			Logger.d("LockoutActivity", "onDestroy - app not initialized, skip");
			return;
		}
		if (sendTask != null) {
			sendTask.stopLocationUpdates();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		appState = AppDataManager.getInstance(this);
		drawableIds = null;
		// unregister receiver
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		handler.removeMessages(1);
		appState.isLocked = false;
		ActivityStack.getInstance().remove(this);
		
		Logger.d("LockoutActivity", "LockoutActivity destroyed");
		
		AppDataManager.peekInstance().lockSource = "";
		if (!AppPackageUtil.isMainFamilyApp(this)) {
			Intent intent = new Intent("android.intent.action.SENSOR_START");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			int resultReason = data.getIntExtra("type", -1);
			if (resultReason == 1) {
				// Forget password, if super password enabled, go with
				// superpassword page, otherwise remind to send question and
				// answer.
				if (SuperPassword.isSuperPasswordEnabled()) {
					//super enabled
					Intent s_intent = new Intent(this, ReSetSuperPasswordFirstActivity.class);
					startActivity(s_intent);
				} else {
					//ask to send the security question
					Intent intent = new Intent(this, ForgotMainPasswordActivity.class);
					intent.putExtra("from", "LockoutActivity");
					startActivity(intent);
				}
			} else if (resultReason == 2) {
				Intent intent = new Intent(this, FeedbackActivity.class);
				intent.putExtra("feedback_issue_id", 0);
				startActivity(intent);
			}
		} else if (resultCode == RESULT_OK) {
			finish();
		}
	}
	
	/** show first run tip */
	private void showFirstRunTip() {
		boolean firstRunAlert = SettingDao.getBooleanSetting(
				GuideKeys.enterInLockScreenFirstAlert, this);
		if (!firstRunAlert) {
			SettingDao.saveSetting(GuideKeys.enterInLockScreenFirstAlert, true, this);
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.Key_6715);
			dialog.setMessage(getResources().getString(R.string.Key_6716));
			dialog.setPositiveButton(R.string.ok, null);
			dialog.show();
		}
	}

	/** Handler for UI updates */
	private Handler handler = new LockoutHandler(this);
	
	/** Handler for UI updates */
	private static class LockoutHandler extends Handler {
		private SoftReference<LockoutActivity> activityRef;
		
		//构造方法
		public LockoutHandler(LockoutActivity act) {
			activityRef = new SoftReference<LockoutActivity>(act);
		}
		
		@Override
		public void handleMessage(Message msg) {
			LockoutActivity act = activityRef.get();
			if (act == null) {
				return;
			}
			
			switch (msg.what) {
			// Close progress and enter landing
			case 0:
				if (act.progressDialog != null && act.progressDialog.isShowing()) {
					act.progressDialog.dismiss();
				}
				Logger.d("appStatus", "login from lockout success");
				AppPackageUtil.clearCmnCache(act);
				if (act.loginDifferentAccount) {
					CryptoKeyManager manager = new CryptoKeyManager();
					manager.prepare(act);
					manager.restore(act);
					ActivityStack.getInstance().finishAll();
					Intent intent = new Intent();
					if (PushPromptPolicy.shouldShowPrompt(act)) {
						if (AppPackageUtil.isVaultApp(act)) {
							intent.setClass(act, MainActivity.class);
						} else {
							intent.setClass(act, MainActivity.class);
						}
					} else {
						intent.setClass(act, MainActivity.class);
					}
					act.startActivity(intent);
				} else {
					act.finish();
				}
				break;
			case 1:
				act.stopCameraPreview();
				break;
			// Login method call back, send data to server and finish
			case 2:
				act.photoPath = (String) msg.obj;
				Logger.d("LockoutActivity", "take photo return back, skip");
				if (act.loginInProgress) {
					// reset and login success
					act.reloadUserData();
				}
				act.sendLoginRequest(act.loginInProgress, act.inputPassword);
				act.photoPath = null;
				break;
			// show the progress dialog for waitSeconds seconds
			case 3:
				if (act.progressDialog != null) {
					act.progressDialog.show();
					act.progressDialog.setCancelable(false);
				}
				new Thread() {
					public void run() {
						for (int i = 0; i < act.waitSeconds; i++) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if (act.progressDialog != null
								&& act.progressDialog.isShowing()) {
							act.progressDialog.dismiss();
						}
					}
				}.start();
				break;
			case 4:
				// shake screen will pop up the pasword layout View
				act.shakeDetector = new ShakeListener(act, new ShakeCallback() {
					@Override
					public void onShake() {
						if (!AppStateUtil.isAppRunningForeground(act, "Lockout_OnShake")) {
							if (!AppPackageUtil.isMainFamilyApp(act)) {
								act.unlockLayout.setVisibility(View.VISIBLE);
								if(act.strongPassword){
                                    new Timer().schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            KeyboardUtil.showKeyboard(act.passwordEdit, act);
                                        }
                                    }, 100);
                                }
								act.pswLayoutShown = true;
							}
							if (act.shakeDetector.active) {
								if (!AppPackageUtil.isMainFamilyApp(act)) {
									act.shakeDetector.unregister();
								}
							}
						}
					}
				});
				break;
			case 65312:
				if (CameraHelper.camera != null) {
					SurfaceHolder holder = (SurfaceHolder) msg.obj;
					try {
						CameraHelper.camera.setPreviewDisplay(holder);
						act.cameraOpened = CameraHelper.setCameraParameters(holder);
					} catch (Exception e) {
						e.printStackTrace();
						act.cameraOpened = false;
					}
				}
				Logger.d("LockoutActivity", "open camera resulst " + act.cameraOpened);
				break;
			// soft keyboard shown: hide the switch button
			case 11:
				if (act.switchButton != null) {
					act.switchButton.setVisibility(View.GONE);
				}
				break;
			// soft keyboard hidden: show the switch button if the number grid is gone
			case 12:
				if (act.switchButton != null
						&& act.numberGrid.getVisibility() == View.GONE) {
					act.switchButton.setVisibility(View.VISIBLE);
				}
				break;
			//cornner 点击事件
			case 20:
				boolean corner = SettingDao.getBooleanSetting("login_Pwd_corner", act);
				if (!act.pswLayoutShown && corner) {
					act.showPswLayout();
				}
				if (act.gestureListener != null) {
					act.gestureListener.setTapCount(0);
					act.gestureListener.resetRegions();
				}
				break;
			//三个手指捏合点击
			case 17:
				boolean pinch = SettingDao.getBooleanSetting("login_Pwd_pinch", act);
				if (!act.pswLayoutShown && pinch) {
					act.showPswLayout();
				}
				break;
			//长按点击事件
			case 16:
				boolean hold = SettingDao.getBooleanSetting("login_Pwd_hold", act);
				if (!act.pswLayoutShown && hold) {
					act.showPswLayout();
				}
				break;
			//单击事件
			case 15:
				boolean tap = SettingDao.getBooleanSetting("login_Pwd_tap", act);
				if (!act.pswLayoutShown && tap) {
					act.showPswLayout();
					act.gestureListener.setTapCount(0);
					act.tapEnabled = false;
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							act.tapEnabled = true;
						}
					}, 2000);
				}
				break;
			case 18:
				act.numberGrid.setVisibility(View.GONE);
				act.switchButton.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (!pswLayoutShown) { 
				if (!showLogin) {
					showPswLayout();
				}
			}
		}
	};
	
	private OnClickListener numberClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = (String) v.getTag();
			StringBuffer str = new StringBuffer();
			String rightString;
			int curPosition = passwordEdit.getSelectionEnd();
			int length = passwordEdit.getText().length();
			String leftString;

			leftString = passwordEdit.getText().toString()
					.substring(0, curPosition);
			if (length > curPosition) {
				rightString = passwordEdit.getText().toString()
						.substring(curPosition, length);
			} else {
				rightString = "";
			}
			str.append(leftString);

			if (text.equals("down")) {
				numberGrid.setVisibility(View.GONE);
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						KeyboardUtil.showKeyboard(passwordEdit, LockoutActivity.this);
						handler.sendEmptyMessageDelayed(18, 100);
					}
				}, 100);
				KeyboardUtil.enableSoftInput(LockoutActivity.this, passwordEdit);
				SettingDao.saveSetting("StrongPassword", true, LockoutActivity.this);
			} else if (text.equals("delete")) {
				if (leftString.length() > 0) {
					leftString = str.substring(0, str.length() - 1);
					str.setLength(0);
					str.append(leftString);

					if (curPosition > 0) {
						curPosition--;
					}
					str.append(rightString);
					passwordEdit.setText(str.toString());
				}
			} else {
				if (FileUtil.getMaxLength(passwordEdit) > leftString.length()
						+ rightString.length()) {
					str.append(text).append(rightString);
					curPosition++;
					passwordEdit.setText(str.toString());
				}
			}

			if (curPosition <= passwordEdit.getText().length()) {
				passwordEdit.setSelection(curPosition);
			}
		}

	};

	private OnLongClickListener numberLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (((String) v.getTag()).equals("delete")) {
				passwordEdit.setText("");
			}
			return false;
		}

	};
}
