/*
 * Verifies the user's location as one step of resetting or changing the super password. A fix
 * comes from the Android network provider on the Google map path, or from a shared Baidu helper on
 * the other path. saveLocation quantizes it into integer cell indices on a 0.0018-degree grid,
 * kept in KexinApp.latitude/longitude, and the map shows the snapped cell. Tapping next either
 * sends those indices to the server through checkLocation, or first pings and connects when the
 * connection state is idle. Results arrive through connectReceiver and WeakActivityHandler;
 * success opens ReSetSuperPasswordSecondActivity, and a failure may retry once after a remote
 * coordinate conversion.
 */
package ws.cysano.im.ui.my_account;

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
import android.view.View;
import android.view.Window;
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

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.date.LocationHelperBaidu;
import ws.cysano.im.ui.chat.date.LocationHelperGps;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;
import ws.cysano.im.ui.my_account.view.MapRectView;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Implements OnMapReadyCallback so the map fragment found in initData can hand its map to
 * onMapReady.
 */
public class ReSetSuperPasswordVeryifyLocationActivity extends BaseGoogleMapActivity implements View.OnClickListener, OnMapReadyCallback {
    private Jucore jucore;
    private IClientInstance clientInstance;
    private TextView nextStepView, titleView;
    private RelativeLayout googleMapLayout, baiduMapLayout;
    private MapRectView squareView, googleSquareView;
    private CameraPosition cameraPosition;
    private String gpsHint, fromSource, questionIndex;
    private KexinApp app7;
    private LocationManager locationManager;
    /**
     * searchMode shows a point passed in through intent extras instead of following the device.
     * pendingConnect is set just before connectToServer, so only a connect indication that follows
     * a next-step tap leads to requestSecureInfo; it is cleared on first use.
     */
    private boolean searchMode, pendingConnect = false;
    /**
     * Guards the search-mode branch of locationListener so the next-step button is revealed on the
     * first fix only.
     */
    private boolean initialLocationPending = true;
    /**
     * Non-search counterpart: cleared on the first non-null fix, after which later fixes are
     * ignored even if updates resume through onStatusChanged.
     */
    boolean waitingFirstFix = true;
    private double searchLatitude, searchLongitude;
    private LoadingDialog loadingDialog = null;
    private AppDataManager accountSettings = null;
    private boolean ready = false;
    private String userEmail = "";
    /**
     * mapZoom is the zoom used when moveMapToLocation builds a camera; lastZoom is the last
     * accepted in-range zoom that the camera listener snaps back to. resetZoomDefaults sets both
     * to 14.
     */
    private float mapZoom = 15.0F, lastZoom = 15.0F;
    /**
     * Inclusive zoom bounds; camera changes outside 13..16 are animated back to lastZoom.
     */
    private static final int MIN_MAP_ZOOM = 13;
    private static final int MAX_MAP_ZOOM = 16;

    GoogleMap googleMap;
    LocationHelperGps locationCallback;
    private String[] securityQuestions;

    /**
     * Type codes passed to showMessageDialog, which also matches the literals 4, 5 and 6; both
     * dialogTypeWrongFenceDefault and dialogTypeLocationFailed carry the value 3.
     */
    private final int dialogTypeEmailNotFound = 0;
    private final int dialogTypeQaNotSet = 1;
    private final int dialogTypeWrongFence = 2;
    private final int dialogTypeWrongFenceDefault = 3;
    private final int dialogTypeLocationFailed = 3;
    private final int dialogTypeNetError = 4;
    private final int dialogTypeLocationDisabled = 9;
    private LocationHelperBaidu locationService;
    private boolean firstLocationPending = true;

    /**
     * dismissLoadingAndCheck runs first, so when no cell is saved the enable-location dialog
     * appears along with the verification-failed dialog.
     */
    private void onLocationCheckFailed() {

        dismissLoadingAndCheck();

        showMessageDialog(dialogTypeLocationFailed);
    }

    /**
     * Holds the activity only through a SoftReference and drops every message once that reference
     * is cleared or the activity is finishing. Delayed timeouts and results posted from worker
     * threads therefore never touch a dead screen.
     */
    private static class WeakActivityHandler extends Handler {
        private SoftReference<ReSetSuperPasswordVeryifyLocationActivity> activityRef;

        public WeakActivityHandler(ReSetSuperPasswordVeryifyLocationActivity activity) {
            activityRef = new SoftReference<ReSetSuperPasswordVeryifyLocationActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReSetSuperPasswordVeryifyLocationActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    // Connect indication: only a successful result (0) that follows a next-step
                    // tap continues to requestSecureInfo. The flag is cleared first so a repeated
                    // indication does not send the request twice.
                    case 100000: {
                        ClientConnectedIndication result = (ClientConnectedIndication) msg.getData().getSerializable("connect");

                        if (result.result == 0 && activity.pendingConnect) {

                            activity.pendingConnect = false;

                            activity.requestSecureInfo();
                        }

                    }
                    break;
                    // Code 8 ends the check as failed and stops the GPS helper's updates when one
                    // is set.
                    case 8:
                        activity.onLocationCheckFailed();
                        if (activity.locationCallback != null) {
                            activity.locationCallback.stopUpdates();
                        }
                        break;
                    // Code 5 is the loading timeout, posted 5000 ms after startLoadingTimeout or
                    // sent at once by locationListener after a first fix.
                    case 5:
                        activity.dismissLoadingAndCheck();
                        break;
                    // Code 6 carries the body fetched by fetchCoordinateConversion; its
                    // "locations" value is "longitude,latitude", so s[1] is latitude and s[0]
                    // longitude. A value without a comma is ignored, and any parse failure is only
                    // printed, so neither a second check nor a dialog follows.
                    case 6:
                        String data = (String) msg.obj;
                        String location;
                        try {
                            org.json.JSONObject json = new org.json.JSONObject(data);
                            location = (String) json.get("locations");
                            if (!StringUtil.isEmpty(location) && location.contains(",")) {
                                String[] s = location.split(",");

                                // Re-quantizes the converted degrees over the previous indices, as
                                // saveLocation does: a latitude of 30.0 gives ceil(120 / 0.0018) =
                                // ceil(66666.67) = 66667.
                                activity.app7.latitude = Math.ceil((Double.parseDouble(s[1]) + 90.0) / 0.0018);
                                activity.app7.longitude = Math.ceil((Double.parseDouble(s[0]) + 180.0) / 0.0018);

                                activity.checkLocation(activity.app7.latitude, activity.app7.longitude);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Created during field initialization on the main thread, so timeouts, worker-thread results
     * and connect callbacks all run on that thread.
     */
    private Handler handler = new WeakActivityHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView or Android throws. initViews runs
        // before initData because initData needs titleView, accountSettings and the map layouts
        // that initViews looks up.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reset_super_password_verify_geo_fence);
        initViews();
        initData();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Clearing retrying here allows connectReceiver one more coordinate-conversion retry after
        // the user returns to this screen.
        if (retrying) {
            retrying = false;
        }

        if (restartFlag) {
            restartFlag = false;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the check broadcast is received only while the
        // activity is in the foreground.
        registerConnectReceiver();
    }

    /**
     * Reads the launch extras and looks up views and the loading dialog; it must run before
     * initData.
     */
    private void initViews() {
        Intent intent = getIntent();
        accountSettings = AppDataManager.getInstance(this);
        titleView = (TextView) findViewById(R.id.reset_super_password_first_step_title_textview);
        fromSource = intent.getStringExtra("from");

        nextStepView = (TextView) findViewById(R.id.reset_super_password_seconde_step_next_step);
        nextStepView.setOnClickListener(this);

        // For the change-password entry, the title depends on whether a super password is already
        // active. initData runs later and may replace it for the login-warning entry.
        if ("modifypwd".equals(fromSource)) {
            if (SuperPassword.isSuperPasswordActive()) {
                titleView.setText(getString(R.string.rewrite_Key_5238_change_master_password));
            } else {
                titleView.setText(getString(R.string.Key_5238_change_master_password));
            }
        }

        gpsHint = intent.getStringExtra("gpshint");
        searchMode = intent.getBooleanExtra("search", false);
        // Search mode takes a fixed point from the extras; missing extras default to 0.0, and
        // showSavedLocation would then center the map on that point.
        if (searchMode) {
            searchLatitude = intent.getDoubleExtra("latitude", 0.0);
            searchLongitude = intent.getDoubleExtra("longitude", 0.0);
        }

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        googleMapLayout = (RelativeLayout) findViewById(R.id.google_map_rl);
        baiduMapLayout = (RelativeLayout) findViewById(R.id.baidu_map_rl);
        squareView = (MapRectView) findViewById(R.id.square_view);
        googleSquareView = (MapRectView) findViewById(R.id.google_square_view);
    }

    /**
     * Chooses the map provider and starts locating. With no network, nothing starts, so the
     * next-step tap shows the location dialog unless an earlier cell is still stored in KexinApp.
     */
    private void initData() {
        app7 = (KexinApp) getApplication();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        securityQuestions = getResources().getStringArray(R.array.security_question_array);
        userEmail = PhoneUtil.getLocalCountry(this).englishName;

        if (accountSettings.fromLoginWarning) {
            if (SuperPassword.isSuperPasswordActive()) {
                titleView.setText(getResources().getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
            } else {
                titleView.setText(getResources().getString(R.string.Key_5104_master_password_login_box_warning_2_link));
            }
        }
        if (FileUtil.isNetworkAvailable(this)) {

            String senderSourece = FileUtil.getChannel(this);
            // The Google map is used only for the GooglePlay or sanxing channel outside a CN
            // locale. Any other combination, such as GooglePlay with a CN locale, takes the Baidu
            // path. getMapAsync later calls onMapReady while the 5000 ms timeout runs alongside.
            if ((senderSourece.equals("GooglePlay") || senderSourece.equals("sanxing"))
                    && !"CN".equalsIgnoreCase(getResources().getConfiguration().locale.getCountry())) {
                googleMapLayout.setVisibility(View.VISIBLE);
                baiduMapLayout.setVisibility(View.GONE);
                final SupportMapFragment fragment = (SupportMapFragment) (getSupportFragmentManager()
                        .findFragmentById(R.id.mapView));
                fragment.getMapAsync(this);
                startLoadingTimeout();
            } else {
                showBaiduMap();
            }

            if (FileUtil.isNetworkAvailable(this)) {

            }
        }
    }

    /**
     * A null map falls back to the Baidu path. Otherwise the zoom resets to 14, network locating
     * starts, and in search mode the camera moves to the passed-in point at once.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (googleMap != null) {

            resetZoomDefaults();
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // 开始定位

            startNetworkLocation();
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                    // An out-of-range zoom is undone by animating back to lastZoom; for example,
                    // pinching to 12.5 returns to 14 after a reset. In range, and only while
                    // MapRectView.drawEnabled is set, the zoom is kept and the camera target
                    // becomes a new location, which is snapped to a cell and saved as the fix to
                    // verify.
                    if (cameraPosition.zoom < MIN_MAP_ZOOM || cameraPosition.zoom > MAX_MAP_ZOOM) {

                        googleMap.animateCamera(CameraUpdateFactory.zoomTo(lastZoom));

                    } else if (MapRectView.drawEnabled) {

                        lastZoom = cameraPosition.zoom;
                        mapZoom = cameraPosition.zoom;

                        LatLng latlng = cameraPosition.target;

                        Location location = new Location("gps");

                        location.setLatitude(latlng.latitude);
                        location.setLongitude(latlng.longitude);

                        handleLocation(location);
                    }

                }
            });

            if (searchMode) {
                showSavedLocation();
            }

        } else {
            showBaiduMap();
        }
    }

    private void prepareBaiduSearch() {}

    private void prepareBaiduMap() {}

    public void onBaiduInitDone() {}

    /**
     * Swaps the visible layout and attaches baiduListener to the shared helper from KexinApp's
     * chat holder. unregisterListener runs before addListener, and releaseLocationService undoes
     * the two in reverse order.
     */
    private void showBaiduMap() {

        baiduMapLayout.setVisibility(View.VISIBLE);
        googleMapLayout.setVisibility(View.GONE);

        onBaiduInitDone();

        prepareBaiduMap();

        prepareBaiduSearch();

        startLoadingTimeout();

        locationService = KexinApp.getInstance().getChatHolder().getBaiduLocationHelper();
        // 注册监听
        locationService.unregisterListener();
        locationService.addListener(baiduListener);
        locationService.startLocating();
    }

    /**
     * Replaces loadingDialog with a cancelable one without showing it, then schedules message 5
     * after 5000 ms. If no fix has been saved by then, dismissLoadingAndCheck shows the
     * enable-location dialog.
     */
    private void startLoadingTimeout() {

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("Loading...");
        handler.sendEmptyMessageDelayed(5, 5000);
    }

    /**
     * Only the network provider is requested, every 500 ms with no minimum distance, and only when
     * the device lists it and it is enabled; the best-provider result is only logged. If either
     * condition fails, no updates arrive and the 5000 ms timeout reports the missing location.
     */
    private void startNetworkLocation() {

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(createCriteria(), true);
        Logger.log("requestLocationUpdates provider", "provider = " + provider);

        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so broadcasts
     * from other apps are not delivered; older versions use the plain overload.
     */
    private void registerConnectReceiver() {
        IntentFilter iFilter;
        iFilter = new IntentFilter("ws.cysano.im.model.constant.CHECK.SUPER_PASSOWOD_LOCATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectReceiver, iFilter);
        }
    }

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("ws.cysano.im.model.constant.CHECK.SUPER_PASSOWOD_LOCATION".equals(action)) {
                // A missing errCode reads as -1 and is handled like any other failure.
                int errCode = intent.getIntExtra("errCode", -1);

                switch (errCode) {
                    // Success hides the loading dialog and opens the next step with request code
                    // 2; onActivityResult finishes this screen when that step returns RESULT_OK.
                    case 0:
                        dismissLoadingAndCheck();
                        Intent startIntent = new Intent(ReSetSuperPasswordVeryifyLocationActivity.this, ReSetSuperPasswordSecondActivity.class);
                        startActivityForResult(startIntent, 2);
                        break;

                    default:
                        // A failure gets one retry through fetchCoordinateConversion when
                        // ChannelRegion allows the region. retrying stays set until onRestart, so
                        // a second failure during the same visit shows the failed dialog.
                        if (ChannelRegion.isRegionAllowed(ReSetSuperPasswordVeryifyLocationActivity.this) && !retrying) {
                            retrying = true;
                            fetchCoordinateConversion();
                        } else {
                            onLocationCheckFailed();
                        }

                        break;
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Taps that arrive in quick succession are dropped by DoubleClickGuard.
        if (!DoubleClickGuard.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.reset_super_password_first_step_back_btn:// 返回按钮
                    finish();
                    break;
                case R.id.choose_layout:
                    Intent chooseQuestionIntent = new Intent(this, SelectSecurityQuestionActivity.class);
                    // An unset question index is sent as -1; a set one was stored by
                    // onActivityResult as an integer string, so valueOf can parse it.
                    int index = StringUtil.isEmpty(questionIndex) ? -1 : Integer.valueOf(questionIndex);
                    chooseQuestionIntent.putExtra("index", index);
                    startActivityForResult(chooseQuestionIntent, 3);
                    break;
                case R.id.reset_super_password_seconde_step_next_step:
                    Logger.log("ReSetSuperPasswordVeryifyLocationActivity", "On click reset super password verify location next step");

                    String senderSourece = FileUtil.getChannel(this);

                    if ((senderSourece.equals("GooglePlay") || senderSourece.equals("sanxing"))
                            && !"CN".equalsIgnoreCase(getResources().getConfiguration().locale.getCountry())) {
                    }

                    app7 = (KexinApp) getApplication();
                    // KexinApp.latitude stays 0 until saveLocation or message 6 stores a cell
                    // index, so 0 is read as "no location yet".
                    if (app7.latitude == 0) {
                        showMessageDialog(dialogTypeLocationDisabled);

                    } else {
                        Logger.log("ReSetSuperPasswordVeryifyLocationActivity",
                                "ResetSuperPasswordVerifyLocationActivity location latitude X:" + app7.latitude
                                        + "ResetSuperPasswordVerifyLocationActivity location longitude Y:" + app7.longitude);
                        // When connectState is 0, the client first pings and connects, and the
                        // connect indication (message 100000) sends requestSecureInfo. Otherwise
                        // the question index is stored and the cell is checked directly behind the
                        // loading dialog.
                        if (isPingIdle()) {
                            pendingConnect = true;
                            connectToServer();
                        } else {
                            accountSettings.securityQuestion = questionIndex;
                            loadingDialog.show();
                            checkLocation(app7.latitude, app7.longitude);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the cell indices, not degrees, as decimal strings, together with the MD5 of the stored
     * email and the user id; for example, index 66667.0 is sent as "66667.0". When the client
     * reports user id 0, the one stored in AppDataManager is used.
     */
    private void checkLocation(double latitude, double longitude) {
        AppDataManager adm = AppDataManager.peekInstance();

        String emailMd5 = clientInstance.MD5Digest(adm.email);

        String xString = String.valueOf(latitude);
        String yString = String.valueOf(longitude);
        long userId = clientInstance.GetUserID();
        if (userId == 0) {
            userId = adm.userId;
        }

        Logger.log("verifyLocation", "emailMd5:" + emailMd5 + " latitude:" + xString + " longitude:" + yString + " userId:" + userId);
        clientInstance.checkLocation(0, 18, emailMd5, xString, yString, userId);
    }

    /**
     * Limits connectReceiver to one coordinate-conversion retry per visit; onRestart clears it.
     */
    private boolean retrying = false;
    private boolean restartFlag = false;

    /**
     * Turns the saved indices back into degrees at the cell's upper edge, longitude first, and
     * asks a web service to convert them from the baidu coordinate system. For example, longitude
     * index 164667 becomes 164667 * 0.0018 - 180 = 116.4006. The request runs on a new thread; a
     * non-empty body reaches the handler as message 6, and an empty one ends the retry with no
     * dialog.
     */
    private void fetchCoordinateConversion() {
        StringBuffer urlBuffer = new StringBuffer();

        urlBuffer.append("https://restapi.amap.com/v3/assistant/coordinate/convert?locations=");

        urlBuffer.append(app7.longitude * 0.0018 - 180).append(",").append(app7.latitude * 0.0018 - 90);

        urlBuffer.append("&coordsys=baidu&output=json&key=YOUR_AMAP_KEY");

        final String url = urlBuffer.toString();

        new Thread(new Runnable() {

            @Override
            public void run() {
                String data = FileUtil.getUrlContent(url);

                if (!StringUtil.isEmpty(data)) {

                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.obj = data;
                        msg.what = 6;
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();

    }

    /**
     * Called after a successful connect. It sends the same email hash, cell indices and user-id
     * fallback as checkLocation, plus the question-and-answer JSON from buildSecureQaJson.
     */
    private void requestSecureInfo() {
        KexinApp app = (KexinApp) getApplication();
        AppDataManager adm = AppDataManager.peekInstance();

        String emailMd5 = clientInstance.MD5Digest(adm.email);

        String xString = String.valueOf(app.latitude);
        String yString = String.valueOf(app.longitude);

        String secureQasMd5 = buildSecureQaJson();
        long userId = clientInstance.GetUserID();
        if (userId == 0) {
            userId = adm.userId;
        }

        Logger.log("GetSecureteCookieInfo", "emailMd5:" + emailMd5 + " latitude:" + xString + " longitude:" + yString + " secureQAs:" + secureQasMd5
                + " userId:" + userId);
        clientInstance.GetSuperPasswordSecureInfo(0, 8, emailMd5, xString, yString, secureQasMd5, userId);
    }

    /**
     * Builds a one-element JSON array [{"q": ..., "a": ...}], where each value is the MD5 of the
     * MD5 of the stored question or answer. Any exception is printed and null is returned.
     */
    private String buildSecureQaJson() {
        AppDataManager adm = AppDataManager.peekInstance();
        String qasMd5Json = null;
        try {
            JSONObject secureQa = new JSONObject();
            secureQa.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(adm.securityQuestion)));
            secureQa.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(adm.securityAnswer)));

            List<JSONObject> secureQas;
            secureQas = new ArrayList<JSONObject>();
            secureQas.add(secureQa);
            JSONArray secureQasArray = new JSONArray();
            secureQasArray.addAll(secureQas);
            qasMd5Json = secureQasArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return qasMd5Json;
    }

    /**
     * Each case builds a new MessageDialog, and an unknown type shows nothing. Case 4 formats 24
     * into its message, and case 5 is the only one whose button acts, calling retryConnect.
     */
    protected void showMessageDialog(int type) {

        switch (type) {
            case dialogTypeEmailNotFound:
                MessageDialog emailNotFoundDialog = new MessageDialog(this);
                emailNotFoundDialog.setTitle(R.string.warning);
                emailNotFoundDialog.setMessage("Email not found");
                emailNotFoundDialog.setSinglePositiveButton(R.string.ok, null);
                emailNotFoundDialog.show();
                break;
            case dialogTypeQaNotSet:
                MessageDialog dialogQaNotSet = new MessageDialog(this);
                dialogQaNotSet.setTitle(R.string.warning);
                dialogQaNotSet.setMessage("supper password qas not set");
                dialogQaNotSet.setSinglePositiveButton(R.string.ok, null);
                dialogQaNotSet.show();
                break;
            case dialogTypeWrongFence:
                MessageDialog wrongFenceDialog = new MessageDialog(this);
                wrongFenceDialog.setTitle(R.string.Key_5253_verification_failed);
                wrongFenceDialog.setMessage(getString(R.string.Key_5252_wrong_fence));
                wrongFenceDialog.setSinglePositiveButton(R.string.ok, null);
                wrongFenceDialog.show();
                break;
            case dialogTypeLocationFailed:
                MessageDialog dialogLocationFailed = new MessageDialog(this);
                dialogLocationFailed.setTitle(R.string.Key_5253_verification_failed);
                dialogLocationFailed.setMessage(getString(R.string.Key_5293_wrong_fence));
                dialogLocationFailed.setSinglePositiveButton(R.string.ok, null);
                dialogLocationFailed.show();
                break;
            case 4:
                MessageDialog retryLaterDialog = new MessageDialog(this);
                retryLaterDialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                retryLaterDialog.setMessage(getString(R.string.Key_5106_master_password_login_box_warning_3_content, 24 + ""));
                retryLaterDialog.setSinglePositiveButton(R.string.cancel, null);
                retryLaterDialog.show();
                break;
            case 5:
                MessageDialog netErr = new MessageDialog(this);
                netErr.setTitle(R.string.net_error_title2);
                netErr.setMessage(R.string.net_error2);
                netErr.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        retryConnect();
                    }
                });
                netErr.show();
                break;
            case dialogTypeLocationDisabled:
                MessageDialog getLocation = new MessageDialog(this);
                getLocation.setTitle(R.string.warning);
                getLocation.setMessage(R.string.Key_5291_get_location);
                getLocation.setSinglePositiveButton(R.string.ok, null);
                getLocation.show();

                break;
            case 6:
                MessageDialog reportError = new MessageDialog(this);

                reportError.setTitle(R.string.net_error_title2);
                reportError.setMessage(R.string.net_error3);
                reportError.setNegativeButton(R.string.ok, null);

                reportError.setPositiveButton(R.string.report, null);
                reportError.show();

                break;

            default:
                break;
        }
    }

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // In search mode the map stays on the passed-in point, so a fix only reveals the
            // next-step button, and only once.
            if (searchMode) {
                if (initialLocationPending) {
                    initialLocationPending = false;

                    showNextStep();
                }
            } else {
                // On the first usable fix: reveal the button, stop further updates, end the
                // loading timeout at once, store the cell and move the map.
                if (location != null && waitingFirstFix) {
                    showNextStep();
                    waitingFirstFix = false;

                    if (location != null && locationManager != null) {
                        locationManager.removeUpdates(locationListener);

                    }

                    if (loadingDialog != null && loadingDialog.isShowing()) {

                        // Removing any pending message 5 before sending a fresh one keeps the
                        // delayed timeout and this immediate one from both firing.
                        if (handler.hasMessages(5)) {
                            handler.removeMessages(5);
                        }
                        handler.sendEmptyMessage(5);
                    }

                    saveLocation(location);

                    if (googleMap != null) {
                        handleLocation(location);
                    }
                }
            }

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        // Re-registers for network updates on every status change, even after a first fix removed
        // them; waitingFirstFix keeps those later fixes from being processed again outside search
        // mode.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);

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
    };

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;

        }

        releaseLocationService();

        // onPause has normally already unregistered the receiver, and a second unregister throws
        // IllegalArgumentException, which is ignored here.
        try {
            unregisterReceiver(connectReceiver);
        } catch (IllegalArgumentException e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (requestCode == 2) {

                    if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
            // When the next step (request 2) succeeds, this screen also finishes with RESULT_OK,
            // passing success back to its caller.
            case 2:
                if (resultCode == RESULT_OK) {

                    setResult(RESULT_OK);
                    finish();
                }
                break;
            // Request 3 is the question picker. The index is kept as a string, defaulting to "-1",
            // and only when a non-empty question came back.
            case 3:
                if (data != null && resultCode == RESULT_OK) {
                    String securityQuestion = data.getStringExtra("question");
                    if (!StringUtil.isEmpty(securityQuestion)) {
                        questionIndex = "" + data.getIntExtra("index", -1);
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Cancels any pending timeout, hides the loading dialog, and shows the enable-location dialog
     * when no cell is saved. Because onPause also calls this, leaving the screen before a fix
     * raises that dialog.
     */
    private void dismissLoadingAndCheck() {
        if (handler != null && handler.hasMessages(5)) {
            handler.removeMessages(5);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (((KexinApp) getApplication()).latitude == 0) {
            showMessageDialog(dialogTypeLocationDisabled);
        }
    }

    /**
     * Used only to choose the provider name that startNetworkLocation logs.
     */
    private Criteria createCriteria() {
        Criteria criteria = new Criteria();
        // 设置定位精确度 Criteria .ACCURACY_COARSE 比较粗略, Criteria.ACCURACY_FINE 则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        // 设置是否需要方位信息
        criteria.setBearingRequired(false);
        // 设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    /**
     * True only when connectState is 0, the value connectToServer and retryConnect store after
     * ping errors -1 or -2.
     */
    private boolean isPingIdle() {
        if (accountSettings.connectState == 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the state to 3, then pings off the main thread with a 12000 timeout. On success it
     * stores 1 and connects to the returned best server and port. On errors -1 or -2 it stores 0
     * and posts handleConnectError to the main thread.
     */
    private void connectToServer() {
        AppDataManager.peekInstance().connectState = 3;

        new Thread(new Runnable() {

            @Override
            public void run() {
                PingRespond pingResult = clientInstance.Ping(12000);
                if (pingResult.errorCode == 0) {
                    // Valid server was found
                    AppDataManager.peekInstance().connectState = 1;
                    clientInstance.Connect(pingResult.bestServerPing, pingResult.nPort);
                } else if (pingResult.errorCode == -1 || pingResult.errorCode == -2) {
                    AppDataManager.peekInstance().connectState = 0;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            handleConnectError();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Counts failed connects for the activity's lifetime; it is only ever incremented.
     */
    private int retryCount = 0;

    /**
     * For example, failures one and two show the network-error dialog (5), whose OK button
     * retries. The third and later failures store connectState 4 and show the report dialog (6).
     */
    private void handleConnectError() {

        if (isFinishing()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        retryCount++;

        if (retryCount > 2) {

            AppDataManager.peekInstance().connectState = 4;

            showMessageDialog(6);

        } else {

            showMessageDialog(5);
        }
    }

    /**
     * Repeats connectToServer's ping and connect on the calling thread with a 10000 timeout. Ping
     * errors -1 and -2 go back into handleConnectError, so retryCount keeps advancing.
     */
    private void retryConnect() {
        loadingDialog.show();
        AppDataManager.peekInstance().connectState = 3;
        PingRespond respond = clientInstance.Ping(10000);

        if (respond.errorCode == 0) {
            // Valid server was found, connect with it
            clientInstance.Connect(respond.bestServerPing, respond.nPort);
            AppDataManager.peekInstance().connectState = 1;
        } else if (respond.errorCode == -1 || respond.errorCode == -2) {
            AppDataManager.peekInstance().connectState = 0;
            handleConnectError();
        }
    }

    public BaiduLocationReceiver baiduListener = new BaiduLocationReceiver();

    /**
     * Attached to the shared Baidu helper in showBaiduMap and detached in releaseLocationService.
     */
    public class BaiduLocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            if (searchMode) {
            }

        }

        @Override
        public void onReceivePoi(BDLocation arg0) {

        }

    }

    /**
     * Stores cell indices, not degrees: ceil((lat + 90) / 0.0018) and ceil((lon + 180) / 0.0018),
     * so 30.0, 116.4 gives 66667 and 164667. These are the values checkLocation sends and onClick
     * tests against 0.
     */
    private void saveLocation(Location location) {
        KexinApp app = (KexinApp) getApplication();

        app.latitude = Math.ceil((location.getLatitude() + 90) / 0.0018);
        app.longitude = Math.ceil((location.getLongitude() + 180) / 0.0018);
    }

    /**
     * Does nothing on the Google path, where locationService stays null; it runs from both onPause
     * and onDestroy.
     */
    private void releaseLocationService() {
        if (locationService != null) {
            locationService.removeListener(baiduListener);
            locationService.registerListener();
            locationService.stopLocating();
        }
    }

    /**
     * Both zoom values start at MAX_MAP_ZOOM - 2 = 14.
     */
    private void resetZoomDefaults() {
        mapZoom = MAX_MAP_ZOOM - 2;
        lastZoom = MAX_MAP_ZOOM - 2;
    }

    private void handleLocation(Location location) {
        if (location == null) {
            Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
        } else {

            moveMapToLocation(location);
        }
    }

    /**
     * Snaps the location to its cell and frames it. ceil(index) * 0.0018 minus the offset gives
     * the cell's upper edge, and subtracting 0.0009 (half a step) centers the camera. For example,
     * latitude 30.0001 gives index 66667, edge 30.0006 and camera latitude 29.9997.
     */
    private void moveMapToLocation(Location location) {
        if (location == null) {
            Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
        } else {
            googleMap.clear();

            double geoLongitude = 0;
            double geoLatitude = 0;

            if (location != null) {
                geoLongitude = Math.ceil((location.getLongitude() + 180) / 0.0018) * 0.0018 - 180;
                geoLatitude = Math.ceil((location.getLatitude() + 90) / 0.0018) * 0.0018 - 90;
            }

            saveLocation(location);

            // While drawEnabled stays false, the camera listener ignores the resulting camera
            // changes, so this animation does not feed back into handleLocation.
            MapRectView.drawEnabled = false;
            cameraPosition = new CameraPosition.Builder().target(new LatLng(geoLatitude - 0.0009, geoLongitude - 0.0009)).zoom(mapZoom).bearing(0)
                    .tilt(30).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // The corners lie 0.0018 above and 0.0036 below the cell edge; drawFenceSquare uses
            // only the vertical pixel gap between northeast and southwest.
            LatLng northeast = new LatLng(geoLatitude + 0.0018, geoLongitude + 0.0018);
            LatLng southwest = new LatLng(geoLatitude - 0.0036, geoLongitude + 0.0018);
            LatLng southeast = new LatLng(geoLatitude - 0.0036, geoLongitude - 0.0036);
            LatLng northwest = new LatLng(geoLatitude + 0.0018, geoLongitude - 0.0036);

            drawFenceSquare(northeast, southwest, southeast, northwest);
        }

    }

    /**
     * Distances of 25 pixels or less are ignored, and the square is left as it was.
     */
    private void setDistanceOnView(int distance, MapRectView squareView2) {
        if (squareView2 != null && distance > 25) {
            squareView2.setDistance(distance);
            squareView2.invalidate();

        }

    }

    /**
     * Projects the corners to screen pixels and passes half the vertical gap between southwest and
     * northeast to googleSquareView; for example, y values 700 and 300 give 200.
     */
    private void drawFenceSquare(LatLng northeast, LatLng southwest, LatLng southeast, LatLng northwest) {
        Projection projection = googleMap.getProjection();
        if (projection != null) {
            Point northeastPoint = projection.toScreenLocation(northeast);
            Point southwestPoint = projection.toScreenLocation(southwest);
            Point southeastPoint = projection.toScreenLocation(southeast);
            Point northwestPoint = projection.toScreenLocation(northwest);

            int heightWith = (southwestPoint.y - northeastPoint.y) / 2;

            setDistanceOnView(heightWith, googleSquareView);

        } else {
            Logger.log("ReSetSuperPasswordVeryifyLocationActivity", "google projection null");
        }

    }

    /**
     * Mirrors onResume and stops the shared Baidu helper; dismissLoadingAndCheck may show the
     * enable-location dialog if no cell was saved.
     */
    @Override
    protected void onPause() {
        try {
            unregisterReceiver(connectReceiver);
        } catch (IllegalArgumentException e) {
        }

        releaseLocationService();
        KeyboardUtil.hideKeyboard(this);
        dismissLoadingAndCheck();
        super.onPause();
    }

    /**
     * Frames the point passed in search mode, which also saves it as the fix because
     * moveMapToLocation calls saveLocation.
     */
    private void showSavedLocation() {
        Location location = new Location("gps");
        location.setLatitude(searchLatitude);
        location.setLongitude(searchLongitude);

        moveMapToLocation(location);
    }

    private void showNextStep() {
        nextStepView.setVisibility(View.VISIBLE);
    }
}
