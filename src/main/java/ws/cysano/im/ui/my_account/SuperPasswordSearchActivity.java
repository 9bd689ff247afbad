/*
 * Lets the user pick a place for the super-password geo-fence, either by typing an address or by
 * seeing the current network location on a map, and passes the chosen coordinates to the next
 * screen. setupContent reads the "from" extra. When ChannelRegion.isRegionAllowed returns false,
 * it shows the Google map layout, requests the map asynchronously and opens a loading dialog.
 * SearchHandler closes that dialog after 5000 ms, or at once when a location fix arrives.
 * onMapReady starts network location updates and wires the address suggestions, and picking one
 * calls openNextPage, which starts a follow-up screen for a result. A RESULT_OK from that screen
 * is handed back to this activity's caller, and this activity then finishes.
 */
package ws.cysano.im.ui.my_account;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.SoftReference;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.date.LocationHelperBaidu;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;
import ws.cysano.im.ui.my_account.view.AddressSuggestionAdapter;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SuperPasswordSearchActivity extends BaseGoogleMapActivity
		implements View.OnClickListener, OnMapReadyCallback {
	/**
	 * Assigned in requestNetworkLocation; onDestroy removes the listener's updates and sets it
	 * back to null.
	 */
	LocationManager locationManager;
	/**
	 * Only read in onDestroy, where its cleanup runs only if it is non-null.
	 */
	LocationHelperBaidu chatSessionManager;
	GoogleMap googleMap;
	MarkerOptions markerOptions;
	CameraPosition cameraPosition;
	/**
	 * Holds the last non-null fix that locationListener received.
	 */
	Location location;
	RelativeLayout googleMapLayout;
	RelativeLayout baiduMapLayout;
	private LoadingDialog loadingDialog;
	Intent intent;
	/**
	 * Launch extra that picks the title and the route in openNextPage: "resetpwd" goes to reset
	 * verification, while "modifypwd" or an empty value goes to the security-location screen.
	 */
	String from;
	private Button backButton;
	private RelativeLayout showLocationLayout;
	private String accountInfo = "";

	boolean autoLocate = true;
	private TextView titleTextView;

	/**
	 * Passed to removeListener in onDestroy; both of its callbacks ignore the location they
	 * receive.
	 */
	public NoOpBaiduLocationListener baiduLocationListener =
			new NoOpBaiduLocationListener();

	public class NoOpBaiduLocationListener implements BDLocationListener {
		@Override
		public void onReceivePoi(BDLocation location) {
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
		}
	}

	private final int stateIdle = 0;
	private final int stateVerifying = 2;
	private final int stateSearching = 3;
	private final int stateLocated = 4;
	private final int stateFailed = 5;
	private final int stateTimeout = 6;
	private final int stateDenied = 9;

	/**
	 * Request codes used by openNextPage; onActivityResult handles both the same way.
	 */
	private final int typeSecurity = 2;
	private final int typeReset = 3;

	/**
	 * Zoom applied to the camera in showLocationOnMap; zoom gestures and controls are turned off
	 * in onMapReady, so it stays at this value.
	 */
	private float zoomLevel = 15.0f;

	private AutoCompleteTextView addressEdit = null;

	private ArrayAdapter<String> addressAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_super_password_search_layout);

		accountInfo = PhoneUtil.getLocalCountry(this).domainName;

		// initViews must run first, because setupContent writes to the title view and to both map
		// layouts.
		initViews();
		setupContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The dialog closes on its own after 5000 ms. SearchHandler handles MSG_TIMEOUT by calling
	 * dismissLoadingDialog().
	 */
	private void showLoadingDialog() {
		// A new dialog is built on each call and the field keeps the latest one, which
		// dismissLoadingDialog closes; being cancelable, it can also be closed by the user while
		// the timeout message is still queued.
		loadingDialog = new LoadingDialog(SuperPasswordSearchActivity.this);
		loadingDialog.setCancelable(true);
		loadingDialog.show();
		handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 5000);
	}

	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.title_textview);
		googleMapLayout = (RelativeLayout) findViewById(R.id.google_map_rl);
		baiduMapLayout = (RelativeLayout) findViewById(R.id.baidu_map_rl);
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		showLocationLayout = (RelativeLayout) findViewById(R.id.set_super_password_show_location_rl);
		addressEdit =
				(AutoCompleteTextView) findViewById(R.id.set_super_password_search_edittext);
	}

	/**
	 * getBestProvider is only logged; updates are registered with the network provider alone, and
	 * only if the device lists that provider and it is enabled, otherwise the dialog closes only
	 * by timeout. The 500 ms interval and 0 m distance let the first fix reach the listener
	 * without a movement threshold.
	 */
	private void requestNetworkLocation() {
		locationManager =
				(LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Logger.debug("requestLocationUpdates provider",
				"provider = " + locationManager
						.getBestProvider(createCriteria(), true));

		if (locationManager.getAllProviders()
				.contains(LocationManager.NETWORK_PROVIDER) &&
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
		}
	}

	private void setupContent() {
		intent = getIntent();
		from = intent.getStringExtra("from");
		// The reset flow gets the geo verification title; other flows keep the layout's title.
		if ("resetpwd".equals(from)) {
			titleTextView.setText(R.string.Key_6422_verify_geo);
		}

		KexinApp app = (KexinApp) getApplication();
		// The Google map path runs only when the region check fails; otherwise neither layout's
		// visibility is changed here, no map is requested and no dialog is shown.
		if (!ChannelRegion.isRegionAllowed(this)) {
			googleMapLayout.setVisibility(View.VISIBLE);
			baiduMapLayout.setVisibility(View.GONE);

			SupportMapFragment supportMapFragment =
					(SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.mapView);
			// onMapReady is called later with the map, so location work waits until a map exists.
			supportMapFragment.getMapAsync(this);
			showLoadingDialog();
		}

		if (FileUtil.isNetworkAvailable(this)) {
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		if (googleMap != null) {
			// Zoom is fixed so that the camera set in showLocationOnMap keeps zoomLevel.
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setZoomGesturesEnabled(false);
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// Requested only after the map is stored, so the listener finds googleMap non-null
			// when a fix comes in.
			requestNetworkLocation();

			setupAddressSearch();
		} else {
			//如果google地图不可用,就显示百度布局
			baiduMapLayout.setVisibility(View.VISIBLE);
			googleMapLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps arriving too soon after a previous one are ignored.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.back_button:
				finish();
				break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity itself, outside any view that consumes it, hides the
		// soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 获得InputMethodManager的实例
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				// 如果输入法在窗口上已经显示，则隐藏
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Either request code from openNextPage with RESULT_OK forwards its data and finishes, so
		// the chain of screens closes back to this activity's caller; any other result leaves this
		// screen open.
		switch (requestCode) {
			case typeSecurity:
			case typeReset:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, data);
					finish();
				}
				break;
		}
	}

	/**
	 * The same code serves the 5000 ms timeout and the immediate close when a fix arrives.
	 */
	private static final int MSG_TIMEOUT = 1;

	/**
	 * Keeps the activity only through a SoftReference, and drops any message that arrives once the
	 * activity is gone or finishing.
	 */
	private static class SearchHandler extends Handler {
		private SoftReference<SuperPasswordSearchActivity> activityRef;

		public SearchHandler(SuperPasswordSearchActivity activity) {
			activityRef = new SoftReference<SuperPasswordSearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final SuperPasswordSearchActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {

				return;
			}
			switch (msg.what) {
				case MSG_TIMEOUT:
					activity.dismissLoadingDialog();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Created during construction, so it uses the looper of the thread that builds the activity.
	 */
	private SearchHandler handler = new SearchHandler(this);

	/**
	 * Removing the queued timeout first stops a later delayed message from acting again; the call
	 * is harmless when nothing is queued or shown.
	 */
	private void dismissLoadingDialog() {
		if (handler != null && handler.hasMessages(MSG_TIMEOUT)) {
			handler.removeMessages(MSG_TIMEOUT);
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Only feeds the getBestProvider value that requestNetworkLocation logs.
	 */
	private Criteria createCriteria() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	@Override
	protected void onPause() {
		super.onPause();
		KeyboardUtil.hideKeyboard(SuperPasswordSearchActivity.this);
		KexinApp app = ((KexinApp) getApplication());
		// The dialog closes on pause, but location updates stay registered until onDestroy.
		dismissLoadingDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		KexinApp app = ((KexinApp) getApplication());
		if (chatSessionManager != null) {
			chatSessionManager.removeListener(baiduLocationListener);
			chatSessionManager.registerListener();
			chatSessionManager.stopLocating();
		}

		// Unregistering stops the location service from calling back into a destroyed activity.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	/**
	 * A null location only shows a toast. Otherwise it clears the map, adds one centred pushpin
	 * marker and animates the camera to zoom 15, bearing 0, tilt 30; callers must have a non-null
	 * googleMap.
	 */
	private void showLocationOnMap(Location location) {
		if (location == null) {
			Toast.makeText(this, "Location Failed", Toast.LENGTH_SHORT).show();
		} else {
			googleMap.clear();
			double latitude = 0.0d;
			double longitude = 0.0d;
			markerOptions = new MarkerOptions();
			if (location != null) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
			}

			markerOptions.position(new LatLng(latitude, longitude));
			markerOptions.draggable(false);
			markerOptions.visible(true);
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pushpin));

			googleMap.addMarker(markerOptions);

			cameraPosition =
					new CameraPosition.Builder().target(new LatLng(latitude, longitude))
							.zoom(zoomLevel).bearing(0)
							.tilt(30).build();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
							cameraPosition));
		}
	}

	/**
	 * Each non-null fix is stored and updates are removed, a showing dialog is closed through the
	 * handler, and the point is drawn if the map is ready.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				SuperPasswordSearchActivity.this.location = location;
				Logger.debug("log", "Location changed : Lat: " + location.getLatitude() +
						" Lng: " + location.getLongitude());

				if (SuperPasswordSearchActivity.this.location != null &&
						locationManager != null) {
					locationManager.removeUpdates(locationListener);
				}

				if (loadingDialog != null && loadingDialog.isShowing()) {
					// Replacing the pending timeout with an immediate one closes the dialog now,
					// through the same path, instead of after 5000 ms.
					if (handler.hasMessages(MSG_TIMEOUT)) {
						handler.removeMessages(MSG_TIMEOUT);
					}
					handler.sendEmptyMessage(MSG_TIMEOUT);
				}

				if (googleMap != null) {
					showLocationOnMap(SuperPasswordSearchActivity.this.location);
				}
			}
		}

		@Override
		public void onProviderDisabled(String arg0) {
		}

		@Override
		public void onProviderEnabled(String arg0) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Every status change re-registers the same listener with the network provider, before
			// the status is printed.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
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

	/**
	 * The adapter supplies address suggestions; a click reads the Address at that position from
	 * the adapter's list and opens the next page with its coordinates.
	 */
	private void setupAddressSearch() {
		final AddressSuggestionAdapter adapter = new AddressSuggestionAdapter(this,
				R.layout.super_password_search_address_item);
		addressEdit.setAdapter(adapter);
		addressEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Address address = adapter.getAddresses().get(position);
				double latitude = address.getLatitude();
				double longitude = address.getLongitude();
				openNextPage(latitude, longitude);
			}
		});
	}

	/**
	 * With from null or "modifypwd", it starts SuperPasswordSecurityLocationActivity with
	 * search=true and the coordinates under typeSecurity. With "resetpwd", it starts
	 * ReSetSuperPasswordVeryifyLocationActivity under typeReset and also forwards gpshint and
	 * questionIndex. Any other value starts nothing.
	 */
	private void openNextPage(double latitude, double longitude) {
		Intent intent;
		if ("modifypwd".equals(from) || StringUtil.isEmpty(from)) {
			intent = new Intent(this, SuperPasswordSecurityLocationActivity.class);
			if ("modifypwd".equals(from)) {
				intent.putExtra("from", "modifypwd");
			}
			intent.putExtra("search", true);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			startActivityForResult(intent, typeSecurity);
			// Clearing the text means an empty field is shown when the user comes back to this
			// screen.
			clearSearchText();
		} else if ("resetpwd".equals(from)) {
			intent =
					new Intent(this, ReSetSuperPasswordVeryifyLocationActivity.class);
			intent.putExtra("from", "resetpwd");
			// this.intent is the intent that launched this activity, so gpshint and questionIndex
			// (0 if absent) come from the caller, not from the new local intent.
			intent.putExtra("gpshint", this.intent.getStringExtra("gpshint"));
			intent.putExtra("questionIndex", this.intent.getIntExtra("questionIndex", 0));
			intent.putExtra("search", true);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			startActivityForResult(intent, typeReset);
			clearSearchText();
		}
	}

	private void clearSearchText() {
		addressEdit.setText("");
	}

}
