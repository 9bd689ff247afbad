/*
 * Shows a map where the user picks a location for the super password: it takes one network
 * location fix, snaps it to a 0.0018° grid cell, stores the cell indices on the application object
 * and draws the cell and its neighbours. When the done button is confirmed, it opens the
 * alert-content screen. The same screen also sends the super password change. A GET_SPACEURL
 * broadcast stores the cookie and calls changeSuperPassword, which builds a ChangeSuperPasswordCmd
 * from MD5 chains, the stored cell indices, an encrypted GPS hint and a new version2 cookie. The
 * MODIFY_SUPERPASSWORD result then runs setupSpaceUrl or finishSetup, depending on keysUploaded.
 * Handler message 1 is a 5-second location timeout that dismisses the loading dialog.
 */
package ws.cysano.im.ui.my_account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.constant.CookieConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.crypto2.AesKeyManager;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.date.LocationHelperBaidu;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.ui.my_account.view.MapRectView;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

/**
 * Lets the user pick the security fence location of the super password.
 * The selected location is snapped to a grid of 0.0018° in latitude and longitude.
 */
public class SuperPasswordSecurityLocationActivity
		extends BaseGoogleMapActivity implements OnClickListener,OnMapReadyCallback {
	private static final String TAG = "SuperPasswordSecurityLocationActivity";
	private Button backButton;
	private RelativeLayout setPasswordLocationRl;
	private TextView doneStepTv;
	private String accountName = "";
	private MapRectView squareView;

	private String fromPage;
	/**
	 * True until the first network fix in normal mode; the listener acts only on that first fix
	 * and ignores later ones.
	 */
	boolean waitingLocation = true;

	/**
	 * Added to the shared location helper in initBaiduMapMode and removed in onDestroy; its two
	 * callbacks have empty bodies.
	 */
	public BaiduLocationListener baiduListener = new BaiduLocationListener();
	private LocationHelperBaidu locationTracker;
	/**
	 * Counts failures in handleConnectFailure: the first two show the retry dialog (7), and the
	 * third switches to dialog 8.
	 */
	private int retryCount = 0;
	private AppDataManager userInfo;
	/**
	 * Raw bound-email setting. It is hashed with MD5Digest before being sent, but used raw inside
	 * the cookie salt string and as the cloud storage owner.
	 */
	private String emailMd5Source;
	private Jucore jucore;
	private IClientInstance clientInstance;
	/**
	 * Keys for showAlert; codes 7, 8 and 10 are passed as plain literals instead.
	 */
	private final int codeZero = 0;
	private final int codeTwo = 2;
	private final int codeThree = 3;
	private final int codeFour = 4;
	private final int codeFive = 5;
	private final int codeSix = 6;
	private final int codeNine = 9;

	private RelativeLayout baiduMapRl;
	private RelativeLayout googleMapRl;
	private LoadingDialog loadingDialog;
	/**
	 * Set only by encryptCookieV1 after it writes keys.txt; a successful change then goes through
	 * setupSpaceUrl instead of straight to finishSetup.
	 */
	private boolean keysUploaded = false;
	private boolean zoomLocked = true;
	/**
	 * Remaining attempts from the 80853 error broadcast; -1 when the extra is missing.
	 */
	private int leftTime;
	/**
	 * Hours derived from seconds by rounding up, shown in alert code 3.
	 */
	private int leftHours;
	/**
	 * Message 1 is the location-wait timeout; message 100000 carries a connection indication from
	 * the registered client callback.
	 */
	private Handler handler = new ActivityHandler(this);
	/**
	 * Filled by the cookie helpers while changeSuperPassword runs and joined into the new secure
	 * cookie; if no helper branch runs, they keep earlier values or null, which concatenation
	 * writes as "null".
	 */
	String cookieSalt1;
	String cookieSalt2;

	/**
	 * Handles three results from the client layer: password change, space URL set and space URL
	 * fetched.
	 */
	private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD".equals(intent.getAction())) {
				if ((loadingDialog != null) && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				// A missing errCode reads as -1, which matches no case, so nothing further
				// happens.
				switch (intent.getIntExtra("errCode", -1)) {
				case 0: //change successful
					// Stores the cookie that changeSuperPassword just placed in AppDataManager.
					SecureStorageHelper.saveSecureString(SuperPasswordSecurityLocationActivity.this, AppDataManager.peekInstance().secureCookie);
					if(keysUploaded){
						setupSpaceUrl(context);
					}else{
						finishSetup();

						emailMd5Source = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, SuperPasswordSecurityLocationActivity.this);
						// finish() inside finishSetup only schedules the close, so the upload
						// thread still starts, using the session token that changeSuperPassword
						// set.
						new KeysUploadThread(SuperPasswordSecurityLocationActivity.this, AppDataManager.peekInstance().sessionToken, emailMd5Source).start();
					}

					break;
				case 80853:
					leftTime = intent.getIntExtra("extra_left_time", -1);

					// Example: 3 or more left shows code 4; 1 or 2 shows code 5; 0 or the
					// missing-extra -1 also shows code 5. The toast for code 2 follows in every
					// case.
					if (leftTime >= 3) {
						showAlert(codeFour);
					} else if (leftTime >= 1) {
						showAlert(codeFive);
					} else if (leftTime <= 0) {
						showAlert(codeFive);
					}

					showAlert(codeTwo);

					break;

				case 80865:

					int leftSeconds = intent.getIntExtra("extra_left_hour", -1);
					// Example: 5400 seconds gives 1.5, rounded up to 2 hours; a missing extra (-1)
					// gives ceil of a tiny negative, which casts to 0.
					leftHours = (int) Math.ceil(leftSeconds / 3600.0);

					showAlert(codeThree);
					break;
				}
			} else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
				if ((loadingDialog != null) && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				switch (intent.getIntExtra("errCode", -1)) {
				case 0: //change successful
					finishSetup();
					break;
				default:
					break;
				}
			} else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(intent.getAction())) {

				switch (intent.getIntExtra("errCode", -1)) {
				case 0:
					// Kept in the field because changeSuperPassword parses it next to recover the
					// old random key.
					secureCookie = intent.getStringExtra("extra_user_secure_cookie");
					String spaceUrl = intent.getStringExtra("extra_user_space_url");
					if (spaceUrl != null) {
						// The URL is saved only when the broadcast carries one; the cookie is
						// saved either way.
						SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey,spaceUrl, context);
					}

					SecureStorageHelper.saveSecureString(SuperPasswordSecurityLocationActivity.this, secureCookie);

					// The change request is sent only after the space URL fetch succeeds; other
					// codes leave the loading dialog as it is.
					changeSuperPassword();

					break;
				default:
					break;
				}
			}
		}


	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_super_password_security_location_layout);
		accountName = PhoneUtil.getLocalCountry(this).englishName;
		bindViews();
		// Sets jucore, which onResume uses right after, and chooses between Google and Baidu map
		// mode.
		readIntentExtras();
	}

	/**
	 * When the launching intent has search=true, the map centres on the passed coordinates, and
	 * network fixes only reveal the done button.
	 */
	private boolean searchMode;

	private double searchLatitude;

	private double searchLongitude;

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so results broadcast while the screen is
		// paused are not received.
		registerSpaceReceiver();

		// registry client instance callback
		if (AppPackageUtil.isVaultApp(this)) {
			MyVaultClientInstCallback vaultClientInstCallback = new MyVaultClientInstCallback(this);
			vaultClientInstCallback.registHandler(handler);
			jucore.registInstCallback(vaultClientInstCallback);
		} else {
			MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
			clientInstCallback.registHandler(handler);
			jucore.registInstCallback(clientInstCallback);
		}
		clientInstance = jucore.getClientInstance();

	}

	@Override
	public void onMapReady(GoogleMap map) {
		// A null map falls back to Baidu mode below.
		googleMap=map;
		if (googleMap != null) {
			setDefaultZoom();
						googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// Network updates start only once a map exists, so the first fix can be drawn at once.
			startLocationUpdates();

			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// Zoom outside 13–16 is pulled back to the last accepted zoom (14 at first).
					// Example: pinching to 12 animates back to targetZoom.
					if(cameraPosition.zoom < 13.0f || cameraPosition.zoom > 16.0f){
								googleMap.animateCamera(CameraUpdateFactory.zoomTo(targetZoom));
					}else{
						// moveCameraToLocation clears this flag before animating, so the camera
						// changes its own animation causes do not re-snap the cell; this class
						// never sets it back.
						if(!MapRectView.drawEnabled){
							return;
						}
						targetZoom = cameraPosition.zoom;
						mapZoom = cameraPosition.zoom;
						LatLng center = cameraPosition.target;
						Location newCenterLocation = new Location(LocationManager.GPS_PROVIDER);
						newCenterLocation.setLatitude(center.latitude);
						newCenterLocation.setLongitude(center.longitude);
						// Panning the map re-snaps the new centre to a cell, stores it and
						// redraws.
						handleLocation(newCenterLocation);
					}

				}
			});


			// In search mode the passed coordinates are drawn right away instead of waiting for a
			// fix.
			if(searchMode){
				showLastLocation();
			}
		} else {
			initBaiduMapMode();
		}
	}

	private void registerSpaceReceiver() {
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_SPACEURL");
		filter.addAction("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
		filter.addAction("ws.cysano.im.model.constant.GET_SPACEURL");
		// Android 13 and later take the not-exported flag; older versions restrict senders with a
		// permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(settingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(settingsReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
	}

	private void showLoadingDialog() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.show();
		// After 5 s, message 1 runs cancelLocationWait, which dismisses this dialog and warns if
		// no cell was stored.
		handler.sendEmptyMessageDelayed(1, 5000);
	}

	/**
	 * Same steps as showLoadingDialog, used for the Baidu path.
	 */
	private void showLoadingDialogWithTimeout() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.show();
		handler.sendEmptyMessageDelayed(1, 5000);
	}

	/**
	 * bind the views
	 */
	private void bindViews() {
		this.googleMapRl = (RelativeLayout) findViewById(R.id.google_map_rl);
		this.baiduMapRl = (RelativeLayout) findViewById(R.id.baidu_map_rl);
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		setPasswordLocationRl = (RelativeLayout) findViewById(R.id.set_super_password_show_location_rl);

		doneStepTv = (TextView) findViewById(R.id.set_super_pwd_location_done_step_tv);
		doneStepTv.setOnClickListener(this);
		this.squareView = (MapRectView) findViewById(R.id.square_view);
		this.googleSquareView = (MapRectView) findViewById(R.id.google_square_view);
	}

	private LocationManager locationManager;
	/**
	 * The best-provider result is only logged. Updates come from the network provider alone, every
	 * 500 ms with no minimum distance, and only if that provider exists and is enabled; otherwise
	 * only the 5-second timeout ends the wait.
	 */
	private void startLocationUpdates(){
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String provider = locationManager.getBestProvider(createCriteria(), true);
		Logger.debug("requestLocationUpdates provider", "provider = " + provider);
		List<String> allProviders = locationManager.getAllProviders();
		if (allProviders.contains(LocationManager.NETWORK_PROVIDER)
				&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { // register provider listener
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, gpsListener);
		} else {
			Logger.debug(TAG, "no register");
		}

	}
	private float mapZoom = 15;
	/**
	 * Sets the zoom used for the first camera move and as the fallback when zoom leaves the
	 * allowed range.
	 */
	private void setDefaultZoom(){
		mapZoom = 14;
		targetZoom = mapZoom;
	}

	private float targetZoom = 15;
	GoogleMap googleMap;
	/**
	 * A distance of 25 px or less is ignored, and the view keeps its previous size.
	 */
	private void setRectViewDistance(int distance,MapRectView rectView) {
		if (rectView != null && distance > 25) {
			rectView.setDistance(distance);
			rectView.invalidate();
		}
	}

	private  MapRectView googleSquareView;


	private void readIntentExtras() {
		Intent intent = getIntent();
		fromPage = intent.getStringExtra("from");
		searchMode = intent.getBooleanExtra("search",false);
		if(searchMode){
			// Absent coordinates default to 0.
			searchLatitude = intent.getDoubleExtra("latitude",0);
			searchLongitude = intent.getDoubleExtra("longitude",0);
		}
		userInfo = AppDataManager.peekInstance();
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		emailMd5Source = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);

		// Allowed regions use the Baidu path; the others load the Google map fragment
		// asynchronously, which later calls onMapReady.
		if(ChannelRegion.isRegionAllowed(this)){
			initBaiduMapMode();
		}else{
			googleMapRl.setVisibility(View.VISIBLE);
			baiduMapRl.setVisibility(View.GONE);
			SupportMapFragment mapFragment =
					(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
			mapFragment.getMapAsync(this);
			showLoadingDialog();
		}
		if(FileUtil.isNetworkAvailable(this)){
		}
	}

	/**
	 * The listener set is cleared before ours is added; onDestroy removes ours and registers the
	 * set again.
	 */
	private void initBaiduMapMode(){
		final KexinApp application = (KexinApp) getApplication();
		baiduMapRl.setVisibility(View.VISIBLE);
		googleMapRl.setVisibility(View.GONE);
		onMapSetupDone();
		setupMapHelper();
		setupBaiduMapView();

		showLoadingDialogWithTimeout();

		locationTracker = KexinApp.getInstance().getChatHolder().getBaiduLocationHelper();
		locationTracker.unregisterListener(); //注销掉之前所有的 SDK  广播接收器
		locationTracker.addListener(baiduListener);
		locationTracker.startLocating();
	}

	private void setupBaiduMapView() {
	}

	private void setupMapHelper() {
	}

	public void onMapSetupDone() {

	}


	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.set_super_pwd_location_done_step_tv:
			// Without network the done tap does nothing.
			if(FileUtil.isNetworkAvailable(this)){
				KexinApp application = (KexinApp)getApplication();
				// Holds a grid index, not degrees, so 0 means no cell was stored:
				// ceil((lat+90)/0.0018) is 0 only at exactly -90°.
				if(application.latitude == 0){
					showAlert(codeNine);
				}else{
					showAlert(10);
				}
			}

			break;
		}
	}

	private String secureCookie;


	/**
	 * Builds and sends the change command. Cell indices must be on cmd before the cookie helpers
	 * run, because they are part of the second salt.
	 */
	private void changeSuperPassword() {
		KexinApp application = (KexinApp)getApplication();
		AppDataManager userInfo = AppDataManager.peekInstance();
		ChangeSuperPasswordCmd cmd = new ChangeSuperPasswordCmd();

		// Chain: s1 = MD5(super password), reset = MD5(s1), session = MD5(reset); the cookie key
		// is also one hash of s1.
		String superPasswordMd5 = clientInstance.MD5Digest(AppDataManager.superPassword);
		String newResetPasswordMd5 = clientInstance.MD5Digest(superPasswordMd5);
		String newSessionTokenMd5 = clientInstance.MD5Digest(newResetPasswordMd5);
		String newCookieKeyMd5 = clientInstance.MD5Digest(superPasswordMd5);

		cmd.deviceId = clientInstance.GetDeviceID(null, 0);
		cmd.userId = clientInstance.GetUserID();
		cmd.token = clientInstance.GetLoginToken();
		cmd.emailMd5 = clientInstance.MD5Digest(emailMd5Source);
		cmd.oldPasswordToken = clientInstance.MD5Digest(userInfo.oldPassword);
		// The stored values are already whole numbers, so the cast drops only ".0". Example:
		// latitude 39.9 gives 129.9/0.0018 = 72166.7, rounded up to "72167".
		cmd.latitude = String.valueOf((long) application.latitude);
		cmd.longitude = String.valueOf((long) application.longitude);
		cmd.radius = 1;

		byte[] gpsHintKey = KexinApp.encodedKeyData;
		AesCipher aes = new AesCipher();
		byte[] encryptedGpsHint = aes.encrypt(userInfo.gpsHintSource.getBytes(), gpsHintKey);
		// URL-safe, no-wrap Base64, as with the other cookie parts.
		String base64GpsHint = Base64.encodeToString(encryptedGpsHint, ENCODE_FLAG);
		cmd.gpsHint = base64GpsHint;
		// Replaced before the request is sent; the upload thread started on success reads this
		// value.
		AppDataManager.peekInstance().sessionToken = newSessionTokenMd5;
		if(secureCookie != null){
			// The cookie is split on dots and read by CookieConstants indices; a cookie with too
			// few parts throws here.
			String[] tmp = secureCookie.split("\\.");
			String algVersion = tmp[CookieConstants.versionIndex];
			String realCookie = tmp[CookieConstants.cookieIndex];
			LocalKeyManager localAesManager = new LocalKeyManager();

			//			算法版本二 cookie 解密
			if("version2".equals(algVersion)){
				encryptCookieFields(userInfo, tmp, localAesManager);
				encryptCookieFields(userInfo, cmd, localAesManager);
			}
			//			算法版本一 cookie 解密
			else if("version1".equals(algVersion)){
				if(tmp.length == 3){
					// A three-part version1 cookie gets a fresh random key, and encryptCookieV1
					// also writes keys.txt.
					encryptCookieV1(userInfo, cmd, localAesManager);
				}else if(tmp.length == 6){
					encryptCookieFields(userInfo, tmp, localAesManager);
					encryptCookieFields(userInfo, cmd, localAesManager);
				}
			}

		}
		try {
			ChangeSuperPasswordCmd newCmd = cmd;
			AesCipher aesCipher = new AesCipher();
			byte[] aesKey = KexinApp.encodedKeyData;
			byte[] secureCookieToBeEncrypted = newCookieKeyMd5.getBytes();
			byte[] encryptedSecureCookie = aesCipher.encrypt(secureCookieToBeEncrypted, aesKey);
			String cookieBase64 = Base64.encodeToString(encryptedSecureCookie, ENCODE_FLAG);
			// Seven dot-separated fields: version2, 200, encrypted cookie key, algver1,
			// algVersion, salt1, salt2. URL-safe Base64 contains no dots, so dots only separate
			// fields.
			newCmd.secureCookie = "version2.200." + cookieBase64 + ".algver1." + userInfo.algVersion + "." + cookieSalt1 + "." + cookieSalt2;
			Logger.debug(TAG, "change superpassword new secureCookie set");

			// Saved to secure storage by the receiver once the change succeeds.
			userInfo.secureCookie = newCmd.secureCookie;
		} catch (Exception e) {
			e.printStackTrace();
		}
		cmd.passwordToken = newSessionTokenMd5;

		String secureQAToJson = buildSecureQAsJson();

		cmd.secureQAs = secureQAToJson;

		clientInstance.ChangeSuperPassword(0, 7, cmd, 0);

	}

	/**
	 * Returns a one-element JSON array holding an object with "q" and "a", each double-MD5 hashed;
	 * returns null if building it throws.
	 */
	private String buildSecureQAsJson() {
		AppDataManager userInfo = AppDataManager.peekInstance();
		String secureQAsJson = null;
		try {
			JSONObject secureQAsJsonObject = new JSONObject();
			secureQAsJsonObject.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(userInfo.securityQuestion)));
			secureQAsJsonObject.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(userInfo.securityAnswer)));
			List<JSONObject> QAsList = new ArrayList<JSONObject>();
			QAsList.add(secureQAsJsonObject);
			JSONArray secureQAsJsonArray = new JSONArray();
			secureQAsJsonArray.addAll(QAsList);
			secureQAsJson = secureQAsJsonArray.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return secureQAsJson;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// A touch on empty screen area hides the soft keyboard when a focused view holds it.
		if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN) && (this.getCurrentFocus() != null)
				&& (this.getCurrentFocus().getWindowToken() != null)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		return super.onTouchEvent(motionEvent);
	}

	/**
	 * Maps a code to a dialog or toast. Code 7 retries the connection on OK; code 10 asks for
	 * confirmation and opens the alert-content screen with request code 1.
	 */
	protected void showAlert(int codeFlag) {
		switch (codeFlag) {
		case codeZero:
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.warning);
			messageDialog.setMessage(R.string.Key_5168_security_fences_warning_1);
			messageDialog.setSinglePositiveButton(R.string.ok, null);
			messageDialog.show();
			break;

		case codeTwo:
			ToastUtil.show(this, "password verify fail");

			break;

		case codeThree:		//还剩n个小时的提示

			MessageDialog messageDialog11 = new MessageDialog(this);
			messageDialog11.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
			String countHours = leftHours + "";
			String warningContent11 = getString(R.string.Key_5106_master_password_login_box_warning_3_content, countHours);
			messageDialog11.setMessage(warningContent11);
			messageDialog11.setSinglePositiveButton(R.string.cancel, null);
			messageDialog11.show();
			break;

		case codeFour:
			MessageDialog messageDialog1 = new MessageDialog(this);
			// The title changes when a super password is already active.
			if (SuperPassword.isSuperPasswordActive()) {
				messageDialog1.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
			} else {
				messageDialog1.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
			}
			messageDialog1.setMessage(R.string.Key_5174_login_password_box_warning);
			messageDialog1.setSinglePositiveButton(R.string.ok, null);
			messageDialog1.show();
			break;

		case codeFive:
			MessageDialog messageDialog2 = new MessageDialog(this);
			messageDialog2.setTitle(R.string.warning);
			messageDialog2.setMessage(R.string.Key_5174_login_password_box_warning);
			messageDialog2.setSinglePositiveButton(R.string.ok, null);
			messageDialog2.show();
			break;
		case codeSix:
			MessageDialog messageDialog3 = new MessageDialog(this);
			messageDialog3.setTitle(R.string.warning);
			messageDialog3.setMessage(R.string.Key_5174_login_password_box_warning);
			messageDialog3.setSinglePositiveButton(R.string.ok, null);
			messageDialog3.show();
			break;

		case 7:
			MessageDialog connectFailDialog = new MessageDialog(this);
			connectFailDialog.setTitle(R.string.net_error_title2);
			connectFailDialog.setMessage(R.string.net_error2);
			connectFailDialog.setSinglePositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					retryConnect();
				}
			});
			connectFailDialog.show();
			break;

		case 8:
			MessageDialog failDialog = new MessageDialog(this);
			failDialog.setTitle(R.string.net_error_title2);
			failDialog.setMessage(R.string.net_error3);
			failDialog.setNegativeButton(R.string.ok, null);
			failDialog.setPositiveButton(R.string.report, null);
			failDialog.show();
			break;
		case codeNine:
			MessageDialog messageDialog4 = new MessageDialog(this);
			messageDialog4.setTitle(R.string.warning);
			messageDialog4.setMessage(R.string.Key_5291_get_location);
			messageDialog4.setSinglePositiveButton(R.string.ok, null);
			messageDialog4.show();
			break;
		case 10:
			MessageDialog messageDialog5 = new MessageDialog(this);
			messageDialog5.setTitle(R.string.warning);
			messageDialog5.setMessage(R.string.Key_6421_2nd_make_sure_fence);
			messageDialog5.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View view) {

					// Passes from=modifypwd on only when this screen was opened with that value.
					if ("modifypwd".equals(SuperPasswordSecurityLocationActivity.this.fromPage)) {
						Intent intent = new Intent(SuperPasswordSecurityLocationActivity.this,
								SuperPasswordInputAlertContentActivity.class);
						intent.putExtra("from", "modifypwd");
						startActivityForResult(intent, 1);
					} else {
						Intent intent = new Intent(SuperPasswordSecurityLocationActivity.this,
								SuperPasswordInputAlertContentActivity.class);
						startActivityForResult(intent, 1);
					}
				}
			});
			messageDialog5.setNegativeButton(R.string.cancel, null);
			messageDialog5.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:     //从输入 邮件界面返回 result是 finsh这个界面
			// Only a RESULT_OK from request 1 closes this screen, passing its data up to the
			// caller.
			if (resultCode == RESULT_OK) {
				setResult(Activity.RESULT_OK,data);
				finish();
			}
			break;
		}
	}

	/**
	 * Runs from the timeout, the first network fix and onPause. It removes any pending timeout so
	 * it cannot fire again, and warns only when no cell index was stored.
	 */
	private void cancelLocationWait() {
		if(handler != null && handler.hasMessages(1)){
			handler.removeMessages(1);
		}

		if (loadingDialog != null && loadingDialog.isShowing() && !SuperPasswordSecurityLocationActivity.this.isFinishing()) {
			loadingDialog.dismiss();
		}

		KexinApp application = (KexinApp) getApplication();
		if(application.latitude == 0){
			if(!isFinishing()){
				showAlert(codeNine);
			}
		}
	}

	public class BaiduLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
		}

		@Override
		public void onReceivePoi(BDLocation arg0) {
		}
	}

	private boolean connected;

	private Location currentLocation;

	/**
	 * Holds the activity through a soft reference and ignores messages once it is gone or
	 * finishing.
	 */
	private static class ActivityHandler extends Handler{
		private SoftReference<SuperPasswordSecurityLocationActivity> activityRef;

		public ActivityHandler(SuperPasswordSecurityLocationActivity activity) {
			activityRef = new SoftReference<SuperPasswordSecurityLocationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SuperPasswordSecurityLocationActivity activity = activityRef.get();
			if(activity == null || activity.isFinishing()){
				return;
			}
			switch (msg.what) {
			case 1:
				activity.cancelLocationWait();
				break;

			case 100000: // connection completed
				Bundle bundle = msg.getData();
				ClientConnectedIndication indication = (ClientConnectedIndication) bundle.getSerializable("connect");
				// The change is sent only for result 0 while the connected flag is set.
				if ((indication.result == 0) && activity.connected) {
					activity.changeSuperPassword();
				}
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Undoes the callback and receiver registration from onResume.
		jucore.unRegistInstCallback();

		unregisterReceiver(settingsReceiver);
		KeyboardUtil.hideKeyboard(this);

		KexinApp application = (KexinApp) getApplication();
		// Also dismisses the loading dialog, so it does not stay up over a paused screen.
		cancelLocationWait();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Restores the helper's listener set that initBaiduMapMode cleared, then stops locating.
		if (locationTracker != null) {
			locationTracker.removeListener(baiduListener);
			locationTracker.registerListener();
			locationTracker.stopLocating();
		}
		if(locationManager != null) {
			locationManager.removeUpdates(gpsListener);
			locationManager = null;
		}
	}

	private void handleLocation(Location location){
		if (location == null) {
			Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
		} else {
			moveCameraToLocation(location);
		}
	}

	private CameraPosition cameraPosition;

	/**
	 * Snaps to the cell whose upper edges are at or above the point. Example: longitude 116.40
	 * gives 296.40/0.0018 = 164666.7, rounded up to 164667, so the edge is 164667*0.0018-180 =
	 * 116.4006.
	 */
	private void moveCameraToLocation(Location location) {
		if (location == null) {
			Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
			return;
		}

		// Removes earlier overlays; needs a ready map, which every caller here has.
		googleMap.clear();

		double leftLat = 0;
		double leftLng = 0;
		if(location != null){
			double tmplng = (location.getLongitude()+180) / 0.0018;
			long lng = (long) Math.ceil(tmplng);
			leftLng = lng * 0.0018 -180;
			double tmplat = (location.getLatitude() + 90) / 0.0018;
			long lat = (long) Math.ceil(tmplat);
			leftLat = lat * 0.0018 -90;
		}

		// Stored with the same rounding as above, so the saved indices match the drawn cell.
		saveLocationToApp(location);
		MapRectView.drawEnabled = false;
		cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(leftLat - 0.0009, leftLng - 0.0009)) // Sets the center of the map to the grid cell
				.zoom(mapZoom)                   // Sets the zoom
				.bearing(0)                // Sets the orientation of the camera to north
				.tilt(30)                   // Sets the tilt of the camera to 30 degrees
				.build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		// The corners span +0.0018 to -0.0036 from the edges: a 3×3 block of cells centred on the
		// snapped cell.
		LatLng topLeft = new LatLng(leftLat+0.0018,leftLng+0.0018);
		LatLng bottomLeft = new LatLng(leftLat- 0.0036,leftLng+0.0018);
		LatLng bottomRight = new LatLng(leftLat- 0.0036,leftLng-0.0036);
		LatLng topRight = new LatLng(leftLat+0.0018,leftLng-0.0036);

		drawMapRect(topLeft, bottomLeft, bottomRight, topRight);
	}


	/**
	 * Projects the corners with the current camera, which may still be mid-animation. Screen y
	 * grows downward, so the lower-latitude corner has the larger y and the distance is positive.
	 */
	private void drawMapRect(LatLng topLeft, LatLng bottomLeft, LatLng bottomRight, LatLng topRight) {
		Projection projection = googleMap.getProjection();
		if(projection != null){
			Point leftTop = projection.toScreenLocation(topLeft);
			Point leftBottom = projection.toScreenLocation(bottomLeft);
			Point rightBottom = projection.toScreenLocation(bottomRight);
			Point rightTop = projection.toScreenLocation(topRight);

			// Half the block's pixel height; setRectViewDistance ignores 25 px or less.
			int distance = (leftBottom.y - leftTop.y) / 2;
			setRectViewDistance(distance,googleSquareView);
			Logger.debug(TAG, "show google map rect y1 = "+leftBottom.y+" y2 = "+leftTop.y);
		}else{
			Logger.debug(TAG, "projection null");
		}
	}



	private void saveLocationToApp(Location location) {
		KexinApp application = (KexinApp) getApplication();
		double tmpLat = (location.getLatitude() + 90) / 0.0018;
		double tmpLng = (location.getLongitude() + 180) / 0.0018;
		// Example: latitude 39.9 stores 72167.0; the value is a cell index, read later by onClick
		// and changeSuperPassword.
		application.latitude = Math.ceil(tmpLat);
		application.longitude = Math.ceil(tmpLng);
	}

	private void handleConnectFailure() {
		if(!isFinishing()){
			if ((loadingDialog != null) && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

			retryCount++;
			// retryCount is never reset here, so every later failure also takes the code 8 path.
			if (retryCount > 2) {
				AppDataManager.peekInstance().connectState = 4;
				showAlert(8);
			} else {
				showAlert(7);
			}
		}

	}

	private void retryConnect() {
		loadingDialog.show();
		AppDataManager userInfo = AppDataManager.peekInstance();
		// Sets state 3 while pinging, 1 after Connect is called, and 0 on ping error -1 or -2;
		// other codes leave it at 3.
		userInfo.connectState = 3;

		// Blocking call made on the calling thread, which here is the dialog click handler.
		PingRespond ping = clientInstance.Ping(10 * 1000);
		if (ping.errorCode == 0) {
			clientInstance.Connect(ping.bestServerPing, ping.nPort);
			userInfo.connectState = 1;
		} else if ((ping.errorCode == -1 || ping.errorCode == -2)) {
			userInfo.connectState = 0;
			handleConnectFailure();
		}
	}

	/**
	 * URL-safe alphabet without line breaks; the version1 key file uses plain NO_WRAP instead.
	 */
	private static final int ENCODE_FLAG = Base64.URL_SAFE | Base64.NO_WRAP;

	/**
	 * Uses the saved space URL or asks the storage client to create one. It registers the URL with
	 * the MD5 email and the URL-encoded session token, then uploads keys.txt on a background
	 * thread; an empty URL only shows a toast.
	 */
	private void setupSpaceUrl(Context context) {
		String spaceUrl = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, context);
		if(StringUtil.isEmpty(spaceUrl)){
			spaceUrl = Jucore.getInstance().getS3StorageInstance().CreateStorageSpaceRootUrl(emailMd5Source);
		}
		if(!StringUtil.isEmpty(spaceUrl)){
			SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, spaceUrl, context);

			String userPasswordMd5 = clientInstance.MD5Digest(AppDataManager.superPassword);
			String resetPasswordMd5 = clientInstance.MD5Digest(userPasswordMd5);
			String sessionTokenMd5 = clientInstance.MD5Digest(resetPasswordMd5);
			String emailMd5 = clientInstance.MD5Digest(emailMd5Source);
			String encodePwdForm = null;
			try {
				encodePwdForm = URLEncoder.encode(sessionTokenMd5, "utf-8");

				// save s3 set storage space url
				Jucore.getInstance().getClientInstance().setSpaceUrl(0, 14, emailMd5, encodePwdForm, spaceUrl, 0);
				new Thread(new Runnable() {
					@Override
					public void run() {
						AesKeyManager keyManager = new AesKeyManager();
						keyManager.getSecretKey();
						String spaceUrl = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, SuperPasswordSecurityLocationActivity.this);
						// try the upload up to three times
						for(int i = 0; i < 3; i ++){
							if(Jucore.getInstance().getS3StorageInstance()
									.UploadSmallFileToCloud(StoragePaths.cloudDir + "keys.txt", "keys.txt",
											null, null,
											null, "text/plain",
											emailMd5Source,
											spaceUrl).completed){
								break;
							}
						}
						SettingDao.saveSetting("uploadCloud", true, SuperPasswordSecurityLocationActivity.this);
					}
				}).start();


			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}else{
			ToastUtil.show(this, "获取 spaceUrl失败");
		}
	}

	private void finishSetup() {

		if((loadingDialog != null) && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}

		// The stored protected key is decrypted with the old password, then used to re-encrypt the
		// double-MD5 super password.
		Base64AesCodec base64AesCodec = new Base64AesCodec();
		AppDataManager userInfo = AppDataManager.peekInstance();
		String keyBase64 = AccountStore.getProtectedPassword(this);
		byte[] key = base64AesCodec.decryptFromBase64(userInfo.oldPassword,keyBase64);
		String password = clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.superPassword));
		String newKeyBase64Value = base64AesCodec.encryptToBase64(password, key);
		AccountStore.saveEncryptedSuperPassword(this, newKeyBase64Value);

		if (userInfo.showSuccessPage) {
			Intent successIntent = new Intent(SuperPasswordSecurityLocationActivity.this, SetSuperPasswordSuccessActivity.class);
			startActivity(successIntent);
		}

		// RESULT_OK tells the caller the setup finished; finish() closes this screen even when the
		// success page was started.
		setResult(Activity.RESULT_OK);
		FileUtil.finishPasswordSetup(this);
		finish();
	}

	/**
	 * Wraps userInfo.aesKey twice. Key A comes from PBKDF2 over MD5(MD5(super password)); key B
	 * comes from PBKDF2 over the MD5 of email, cell indices, question and answer. Either secret
	 * then recovers the same random key.
	 */
	private void encryptCookieFields(AppDataManager userInfo, ChangeSuperPasswordCmd cmd, LocalKeyManager localAesManager) {
		byte[] aesKeyA = localAesManager.pbkdf2Bytes(clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.superPassword)), (userInfo.algVersion + userInfo.saltSuffixA).getBytes(), userInfo.iterationsA, 256);
		byte[] randomKeyA = userInfo.aesKey;
		AesCipher aesCipher = new AesCipher();
		byte[] encryptedRandomKey = aesCipher.encrypt(randomKeyA, aesKeyA);
		cookieSalt1 = Base64.encodeToString(encryptedRandomKey, ENCODE_FLAG);
		// Example: "<email>_72167_164667_<question>_<answer>", built from the cell indices already
		// set on cmd.
		String saltB = emailMd5Source + "_" + cmd.latitude + "_" + cmd.longitude + "_" + userInfo.securityQuestion + "_" + userInfo.securityAnswer;
		userInfo.cookieDigest = clientInstance.MD5Digest(saltB);
		byte[] aesKeyB = localAesManager.pbkdf2Bytes(userInfo.cookieDigest, (userInfo.algVersion + userInfo.saltSuffixB).getBytes(), userInfo.iterationsB, 256);
		byte[] encryptedRandomKey2 = aesCipher.encrypt(randomKeyA, aesKeyB);
		cookieSalt2 = Base64.encodeToString(encryptedRandomKey2, ENCODE_FLAG);

	}

	/**
	 * Reads algVersion from the old cookie and derives key A from the recovery password to decrypt
	 * the wrapped random key. If decryption returns null, a fresh random key replaces it, so a key
	 * always exists for the next wrap.
	 */
	private void encryptCookieFields(AppDataManager userInfo, String[] tmp, LocalKeyManager localAesManager) {
		userInfo.algVersion = tmp[CookieConstants.algVersionIndex];
		byte[] aesKeyA = localAesManager.pbkdf2Bytes(clientInstance.MD5Digest(clientInstance.MD5Digest(userInfo.recoverPassword)),
				(userInfo.algVersion + userInfo.saltSuffixA).getBytes(), userInfo.iterationsA,256 );
		byte[] encryptedRandomKey = Base64.decode(tmp[CookieConstants.randomKeyIndex], ENCODE_FLAG);
		AesCipher aesCipher = new AesCipher();
		byte[] randomKey = aesCipher.decrypt(encryptedRandomKey, aesKeyA);
		userInfo.aesKey = randomKey;
		Logger.info("randomkey", String.valueOf(userInfo.aesKey));
		if(randomKey == null){
			AesKeyManager keyManager = new AesKeyManager();
			userInfo.aesKey = keyManager.getRandomKey();
		}
	}

	// 兼容算法版本一
	private void encryptCookieV1(AppDataManager userInfo, ChangeSuperPasswordCmd cmd, LocalKeyManager localAesManager) {
		AesKeyManager keyManager = new AesKeyManager();
		byte[] aesKeyA = keyManager.getRandomKey();
		String saltA = StringUtil.randomString(16);
		byte[] aesKeyB = localAesManager.pbkdf2Bytes(clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.superPassword)),
				(saltA + userInfo.saltSuffixA).getBytes(), userInfo.iterationsA, 256);
		AesCipher aesCipher = new AesCipher();
		byte[] encryptedKeyB = aesCipher.encrypt(aesKeyA, aesKeyB);
		cookieSalt1 = Base64.encodeToString(encryptedKeyB, ENCODE_FLAG);
		String saltB = emailMd5Source + "_" + cmd.latitude + "_" + cmd.longitude + "_" + userInfo.securityQuestion + "_" + userInfo.securityAnswer;
		userInfo.cookieDigest = clientInstance.MD5Digest(saltB);
		byte[] aesKeyC = localAesManager.pbkdf2Bytes(userInfo.cookieDigest, (saltA + userInfo.saltSuffixB).getBytes(), userInfo.iterationsB, 256);
		byte[] encryptedRandomKey2 = aesCipher.encrypt(aesKeyA, aesKeyC);
		cookieSalt2 = Base64.encodeToString(encryptedRandomKey2, ENCODE_FLAG);
		byte[] aesKeyD = keyManager.getSecretKey();
		String base64Salt = Base64.encodeToString(aesKeyA,Base64.NO_WRAP);
		byte[] aesKeyE = localAesManager.pbkdf2Bytes(base64Salt, (saltA + userInfo.saltSuffixC).getBytes(), userInfo.iterationsC, 256);
		byte[] encryptSecretKey = aesCipher.encryptNoIv(aesKeyD, aesKeyE);
		String encryptSecretKeyBase64 =Base64.encodeToString(encryptSecretKey, Base64.NO_WRAP);
		KeyFileWriter writer = new KeyFileWriter();
		try {
			writer.writeFile(StoragePaths.cloudDir, "keys.txt", encryptSecretKeyBase64);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Makes the success branch of the receiver upload keys.txt through setupSpaceUrl.
		keysUploaded = true;
	}

	/**
	 * Builds a Location from the intent coordinates so it goes through the same snapping as a real
	 * fix.
	 */
	private void showLastLocation(){
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(searchLatitude);
		location.setLongitude(searchLongitude);
		moveCameraToLocation(location);
	}


	private void showDoneStep(){
		doneStepTv.setVisibility(View.VISIBLE);
	}

	private boolean firstLocation = true;

	private final LocationListener gpsListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Re-registers on each status change; Android replaces the earlier request made with
			// the same listener.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, gpsListener);
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				System.out.println("Network location out of service\n");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				System.out.println("Network location temporarily unavailable\n");
				break;
			case LocationProvider.AVAILABLE:
				System.out.println("Network location available again\n");
				break;
			}

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			// In search mode the fix never moves the cell; the first one only reveals the done
			// button, and updates keep running.
			if(searchMode){
				if(firstLocation){
					firstLocation = false;
					showDoneStep();
				}
			}else{
				if (location != null) {
					if(waitingLocation){
						showDoneStep();
						waitingLocation = false;
						currentLocation = location;
						Logger.debug("log","Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
						if (currentLocation != null) {
							if (locationManager != null) {
								// Updates stop after the first fix; onDestroy repeats the removal
								// when needed.
								locationManager.removeUpdates(gpsListener);
							}
						}


						if(loadingDialog != null && loadingDialog.isShowing()){
							if(handler.hasMessages(1)){
								handler.removeMessages(1);
							}
							// The message runs only after this callback returns, so
							// saveLocationToApp below has stored the cell before
							// cancelLocationWait checks it, and no location warning appears.
							handler.sendEmptyMessage(1);
						}
						saveLocationToApp(location);
						if (googleMap != null) {
							handleLocation(currentLocation);
						}

					}
				}

			}
		}

	};

	/**
	 * Used only for the logged best-provider lookup: fine accuracy, low power, no cost, altitude
	 * or bearing.
	 */
	private Criteria createCriteria(){
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

}
