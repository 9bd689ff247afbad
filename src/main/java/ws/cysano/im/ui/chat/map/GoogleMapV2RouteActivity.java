/*
 * Shows a route between a sender's shared position and this device's position. onCreate parses the
 * "senderPosition" extra as "longitude,latitude,zoom". onMapReady then requests updates from the
 * best enabled provider, shows a loading dialog, and seeds the device position from the last known
 * fix or a fixed fallback. The first new fix, or a five-second timeout through uiHandler,
 * dismisses the dialog and calls drawRoute. drawRoute places both markers and draws the route
 * points returned by DirectionsFetcher. Leaving the screen runs a delete-and-notify step for a
 * qualifying message.
 */
package ws.cysano.im.ui.chat.map;

import android.content.Context;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.w3c.dom.Document;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * 地图路径
 */
public class GoogleMapV2RouteActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback {

	private Button backButton;
	private CameraPosition cameraPosition;
	GoogleMap map;
	private float zoomLevel;
	private String senderPosition;

	private Double longitude, latitude;

	/**
	 * senderLatLng comes from the extra; receiverLatLng is the device position, first seeded by
	 * resolveStartPoint and then replaced by each fix.
	 */
	private LatLng senderLatLng;
	private Location lastLocation;
	private LocationManager locationManager;
	/**
	 * Set by requestLocation; null means no enabled provider matched the criteria, and the
	 * activity finishes.
	 */
	String provider;
    private LatLng receiverLatLng;

	LoadingDialog progressDialog = null;

	boolean closedByUser = false;
	public ChatGroupMessage chatGroupMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.google_map_path);
		initViews();
		// On a malformed position the activity finishes before the map is requested, so onMapReady
		// never runs.
		if (!parseArguments()) {
			Logger.log("GoogleMapV2RouteActivity", "args error senderPos = " + senderPosition);
			finish();
			return;
		}
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		if (map == null) {
			Logger.log("GoogleMapV2RouteActivity", "map null");
			finish();
			return;
		}
		map.setMyLocationEnabled(true);
		setupMap();
		// requestLocation has already called finish for a null provider; this only logs the case
		// and finishes again.
		if (provider == null) {
			Logger.log("GoogleMapV2RouteActivity", "provider null");
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// dismissDialog also nulls the dialog, so a fix or timeout after a pause no longer draws
		// the route.
		dismissDialog();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unlike the picking screen, super.onStop runs before the deletion check here.
		if (!closedByUser) {
			lockMessage();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		// Runs the same delete-and-notify step as lockMessage, whatever closedByUser holds.
		if (chatGroupMessage != null && chatGroupMessage.isSelf == 0 && chatGroupMessage.lockLevel == 2) {
			ChatGroupMessageTableOperation.deleteMessage(chatGroupMessage.jucoreMsgId, chatGroupMessage.kexinId, chatGroupMessage.isSelf, this,
					chatGroupMessage);
			MsgSendUtil.sendDeleteMsg(Long.parseLong(chatGroupMessage.kexinId), chatGroupMessage.jucoreMsgId);
			setResult(12);
		}
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.map_top_left_btn);
		backButton.setOnClickListener(this);
	}

	private void dismissDialog() {
		if (uiHandler.hasMessages(1)) {
			uiHandler.removeMessages(1);

		}
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		progressDialog = null;
	}

   
	private boolean parseArguments() {

		// The "senderPosition" extra must be present; a null string fails on split.
		senderPosition = this.getIntent().getExtras().getString("senderPosition");
		chatGroupMessage = (ChatGroupMessage) getIntent().getSerializableExtra("cgm");
		String[] arr = senderPosition.split(",");

		// Example: "10.5,20.25,13" gives longitude 10.5, latitude 20.25 and zoom 13. Any other
		// part count returns false, and a zoom such as "13.5" makes parseInt throw.
		if (arr == null || arr.length != 3) {
			return false;
		}
		latitude = Double.parseDouble(arr[1]);
		longitude = Double.parseDouble(arr[0]);
		zoomLevel = Integer.parseInt(arr[2]);

		senderLatLng = new LatLng(latitude, longitude);
		return true;
	}

	private void setupMap() {
		showLoading();
		// provider was just set by requestLocation inside showLoading.
		if (provider != null) {
			// Resolved here first. Later fixes update lastLocation and this start point.
			receiverLatLng = resolveStartPoint();
		}

	}

	private void showLoading() {
		progressDialog = new LoadingDialog(this);
		// cancel when click backkey
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		// Called before the timeout is scheduled, so provider is known when the null check below
		// runs.
		requestLocation();
		
		if (provider != null) {
			uiHandler.sendEmptyMessageDelayed(1, 5 * 1000);
		}
	}

	// 定位
	private void requestLocation() {

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Logger.log("LocationManager.GPS_PROVIDER", "LocationManager.GPS_PROVIDER is not useful");
		}
		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Logger.log("LocationManager.NETWORK_PROVIDER", "LocationManager.NETWORK_PROVIDER is not useful");
		}

		// Only enabled providers are considered, chosen by the fine-accuracy, no-cost, low-power
		// criteria.
		provider = locationManager.getBestProvider(buildCriteria(), true);
		Logger.log("requestLocationUpdates provider", "provider = " + provider);
		if (provider == null) {
			finish();
		} else {
			// A 0 ms and 0 m threshold delivers every fix. The listener is never removed here, so
			// later fixes keep overwriting receiverLatLng.
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		}

	}

	private Criteria buildCriteria() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;

	}

	// 获取Location
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				lastLocation = location;
				receiverLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				Logger.log("log", "Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
				// Draws only while the dialog is still showing, so only the first fix or the
				// timeout draws; later fixes update the fields without redrawing.
				if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
					drawRoute();
				}

			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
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

			default:
				break;
			}

		}
	};

	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The timeout path draws from whatever receiverLatLng holds, which is the
				// resolveStartPoint value if no fix came.
				if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
					drawRoute();
				}
				break;

			default:
				break;
			}
		}
	};

	private void drawRoute() {
		// moveCamera clears the map, so it must run before the markers and the polyline are added.
		moveCamera(receiverLatLng);
		addMarker(receiverLatLng, false);
		addMarker(senderLatLng, true);
		DirectionsFetcher fetch = new DirectionsFetcher();
		// Passes the device position first and the sender second, in "driving" mode. A null
		// document leaves only the two markers.
		Document doc = fetch.fetchDirectionsXml(receiverLatLng, senderLatLng, "driving");
		if (doc != null) {
			ArrayList<LatLng> points = fetch.parseStepPoints(doc);
			PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.RED);

			for (int i = 0; i < points.size(); i++) {
				rectLine.add(points.get(i));
			}
			map.addPolyline(rectLine);
		}
	}

	private void moveCamera(LatLng latlng) {
		map.clear();

		// Uses a fixed zoom of 13, not the parsed zoomLevel.
		cameraPosition = new CameraPosition.Builder().target(latlng).zoom(13f).bearing(0.0f).tilt(30.0f).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	private void addMarker(LatLng destLatLng, boolean sender) {
		MarkerOptions marker = new MarkerOptions();
		marker.position(destLatLng);
		// Green marks the sender and red marks this device.
		if (sender) {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
		} else {
			marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
		}
		map.addMarker(marker);
	}

	// deal with cancel
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.map_top_left_btn:
			lockMessage();
			closedByUser = true;
			finish();
			break;

		default:
			break;
		}
	}
	
	private void lockMessage() {
		if (chatGroupMessage != null && chatGroupMessage.isSelf == 0 && chatGroupMessage.lockLevel == 2) {
			ChatGroupMessageTableOperation.deleteMessage(chatGroupMessage.jucoreMsgId, chatGroupMessage.kexinId, chatGroupMessage.isSelf, this,
					chatGroupMessage);
			MsgSendUtil.sendDeleteMsg(Long.parseLong(chatGroupMessage.kexinId), chatGroupMessage.jucoreMsgId);
			setResult(12);
		}
	}
	
	private Location getLastKnownLocation(Context context) {
		// GPS is tried first, then network. locationManager must already be set by
		// requestLocation.
		lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastLocation == null) {
			lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return lastLocation;
	}
	private LatLng resolveStartPoint() {
        
		if (lastLocation == null) {
			getLastKnownLocation(this);
		}

		if (lastLocation != null) {
			return new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
		} else {
			// fixed fallback position when no location is known
			lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
			lastLocation.setLatitude(31.9781161);
			lastLocation.setLongitude(118.7567787);
			return new LatLng(31.9781161, 118.7567787);
		}
	}
}
