/*
 * Lets the user either pick their current position or view a position received in chat, on a
 * Google map. Without the "from" extra, onCreate starts network location updates, onMapReady calls
 * initLocation, and a loading dialog waits up to five seconds for a fix before uiHandler message 1
 * drops a pin. The top-right button then snapshots the map, crops and encrypts it to a file, and
 * message 2 returns the file path and coordinates to the caller. When "from" carries a
 * "longitude,latitude" string, that point is pinned at once and the snapshot button is hidden.
 * Leaving through onStop or the back button runs lockMessage, which may delete the shown message.
 */
package ws.cysano.im.ui.chat.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.view.BaseGoogleMapActivity;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * 获取地址、展示地址界面
 */
public class GoogleMapV2Activity extends BaseGoogleMapActivity implements View.OnClickListener, OnMapReadyCallback {

	private RelativeLayout title;
	private Button backBtn;
	private Button btn_return;
	private TextView mapTitle;
	private View mapViewLayout;
	private ImageView relocationImage;

	/**
	 * Assigned only in onMapReady, so showLocation and takeSnapshot need the map callback to have
	 * run first.
	 */
	GoogleMap map;
	private LocationManager locationManager;

	/**
	 * Holds the latest fix or the point parsed from "from"; stays null if no fix arrives, and then
	 * returnResult refuses to return a position.
	 */
	private Location location;
	
	private ProfileDetail account;
	private CameraPosition cameraPosition;
	private MarkerOptions markerOptions;
	private Intent intent;

	LoadingDialog progressDialog = null;
	// Intent来源
	private String from;
	// 调用该activity的上一个activity类型
	private String fromActivity;
	/**
	 * Falls back to -1 when the extra is absent; it is only handed to MsgDeleteBroadcastReceiver.
	 */
	private long msgId;

	public ChatGroupMessage chatGroupMessage;
	private MsgDeleteBroadcastReceiver deleteReceiver;

	// set when the user leaves via the back button, so onStop does not lock the message again
	boolean closedByUser = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.google_map);
		account = AppDataManager.peekInstance().getCurrentAccount();
		intent = this.getIntent();
		from = intent.getStringExtra("from");
		fromActivity = intent.getStringExtra("fromActivity");
		msgId = intent.getLongExtra("msgId", -1);
		chatGroupMessage = (ChatGroupMessage) intent.getSerializableExtra("cgm");
		initViews();
		// Updates start here, but the dialog and timeout only start later in onMapReady. A fix
		// that arrives before then is stored and drawn when the timeout message runs.
		if (from == null)
			requestLocation();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
		mapFragment.getMapAsync(this);
		
		deleteReceiver = new MsgDeleteBroadcastReceiver(this, msgId);
		deleteReceiver.registerReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		if (map == null) {
			Logger.log("GoogleMapV2Activity", "map null");
			finish();
			return;
		}
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL); 
		initLocation();
	}

	private void initLocation() {
		// google map
		if (from != null) {
			// Example: "10.5,20.25" gives dest[0] = 10.5 as longitude and dest[1] = 20.25 as
			// latitude. A string with one part throws ArrayIndexOutOfBoundsException, and a
			// non-numeric part throws NumberFormatException.
			String[] dest = from.split(",");
			location = new Location("gps");
			//经度longtitude，纬度latitude
			location.setLatitude(Double.parseDouble(dest[1]));
			location.setLongitude(Double.parseDouble(dest[0]));
			showLocation(location);
		} else {
			startLocating();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears only the timeout and the dialog; the location listener stays registered until the
		// first fix or onDestroy.
		stopLocating();
	}
	
	@Override
	protected void onStop() {
		// Back-button exits already ran lockMessage and set closedByUser, so this skips a second
		// deletion.
		if (!closedByUser) {
			lockMessage();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// locationManager is non-null only if requestLocation ran, which happens only in pick
		// mode.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		if (deleteReceiver != null) {
			unregisterReceiver(deleteReceiver);
		}
	}
	
	private void lockMessage() {
		// Acts only in view mode (from non-null) for a message with isSelf 0 and lockLevel 2. It
		// deletes the message locally, sends a delete for kexinId parsed as a long, and sets
		// result code 12.
		if (from != null && chatGroupMessage != null && chatGroupMessage.isSelf == 0 && chatGroupMessage.lockLevel == 2) {
			ChatGroupMessageTableOperation.deleteMessage(chatGroupMessage.jucoreMsgId, chatGroupMessage.kexinId, chatGroupMessage.isSelf, this,
					chatGroupMessage);
			MsgSendUtil.sendDeleteMsg(Long.parseLong(chatGroupMessage.kexinId), chatGroupMessage.jucoreMsgId);
			setResult(12);
		}
	}

	private void stopLocating() {
		if (uiHandler.hasMessages(1)) {
			uiHandler.removeMessages(1);
		}
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

	}

	private void startLocating() {

		// The dialog is cancelable; once cancelled, message 1 finds it hidden and draws nothing.
		progressDialog = new LoadingDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.show();
		// Five-second timeout. If no fix arrives by then, showLocation gets a null location and
		// shows the failure toast.
		uiHandler.sendEmptyMessageDelayed(1, 5 * 1000);
	}

	private void initViews() {
		title = (RelativeLayout) findViewById(R.id.top_menu);
		backBtn = (Button) findViewById(R.id.map_top_left_btn);
		btn_return = (Button) findViewById(R.id.map_top_right_btn);
		mapTitle = (TextView) findViewById(R.id.map_top_title_textview);
		mapViewLayout = findViewById(R.id.mapview_relativelayout);
		relocationImage = (ImageView) findViewById(R.id.relocation_imageview);
		backBtn.setOnClickListener(this);
		btn_return.setOnClickListener(this);
		relocationImage.setOnClickListener(this);
		if (from != null) {
			// In view mode there is nothing to send back, so the snapshot button is hidden.
			btn_return.setVisibility(View.GONE);
		}
		updateTitle();
	}

	private void updateTitle() {
		if (fromActivity != null && !"".equals(fromActivity)) {
			mapTitle.setVisibility(View.VISIBLE);
			mapTitle.setText(R.string.chat_clip_location);
		} else {
			mapTitle.setVisibility(View.GONE);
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

		// The chosen provider is only logged. Updates come from the network provider, at most
		// every 500 ms and with no minimum distance.
		String provider = locationManager.getBestProvider(buildCriteria(), true);
		Logger.log("requestLocationUpdates provider", "provider = " + provider);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);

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

	private void showLocation(Location location) {
		if (location == null) {
			Toast.makeText(this, "Location Failed",
			        Toast.LENGTH_SHORT).show();
		} else {
			// Clearing first keeps a single pin when relocate redraws.
			map.clear();
			markerOptions = new MarkerOptions();
			double longitude = 0;
			double latitude = 0;
			if (location != null) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
			}
			// A 0.5/0.5 anchor centres the pushpin icon on the point.
			markerOptions.position(new LatLng(latitude, longitude)).draggable(false).visible(true).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory
			        .fromResource(R.drawable.pushpin));
			map.addMarker(markerOptions);

			// cameraPosition is kept so returnResult can report its zoom.
			cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(13f).bearing(0.0f).tilt(30.0f).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	// 获取Location
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				GoogleMapV2Activity.this.location = location;
				Logger.log("log", "Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
				// Updates stop after the first fix; relocate registers them again.
				if (GoogleMapV2Activity.this.location != null && locationManager != null)
					locationManager.removeUpdates(locationListener);// 暂停定位，减少资源消耗
				// Replaces the pending five-second timeout with an immediate message so the pin
				// appears as soon as a fix arrives.
				if (progressDialog != null && progressDialog.isShowing()) {
					if (uiHandler.hasMessages(1)) {
						uiHandler.removeMessages(1);

					}
					uiHandler.sendEmptyMessage(1);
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
				// Shared by the timeout and the first fix. The dialog-showing check makes only the
				// first of the two draw.
				case 1:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						showLocation(location);
					}
					break;
				// Sent by the snapshot callback after the file write was attempted.
				case 2:
					returnResult();
				default:
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.map_top_left_btn:
				lockMessage();
				// Set after lockMessage so the onStop that follows finish does not repeat it.
				closedByUser = true;
				finish();
				break;
			case R.id.map_top_right_btn:
				this.takeSnapshot();
				break;
			case R.id.relocation_imageview:
				relocate();
				break;
			default:
				break;
		}
	}
	
	private void relocate() {
		if (from == null) {
			requestLocation();
		}
		// In view mode this just redraws the fixed point. In pick mode it restarts the dialog and
		// the timeout.
		initLocation();
	}

	/**
	 * Cleared when the snapshot file cannot be written, so returnResult then shows the invalid-map
	 * toast.
	 */
	boolean saveSucceeded = true;

	// 返回结果给调用者
	private void returnResult() {
		if (location != null && saveSucceeded) {
			intent = new Intent(this, ChatListViewActivity.class);
			intent.putExtra("mapPath", snapshotPath);
			// Example: longitude 10.5, latitude 20.25 and camera zoom 13.0f give "10.5,20.25,13".
			// The zoom is truncated to int, and 13 is used if the camera was never set.
			intent.putExtra("position", location.getLongitude() + "," + location.getLatitude() + "," + (cameraPosition != null ? (int)cameraPosition.zoom : 13));
			Logger.log("GoogleMapV2", location.getLongitude() + "," + location.getLatitude() + "," + (cameraPosition != null ? (int)cameraPosition.zoom : 13));
			setResult(RESULT_OK, intent);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.chat_map_invalidate), Toast.LENGTH_LONG).show();
		}
		// Finishes in both branches; on failure no result is set.
		finish();
	}
	
	private String snapshotPath;

	public String createSnapshotPath() {
		String dir = StoragePaths.chatLocationDir;
		// The name comes from the current time to the second, so two snapshots in the same second
		// share a path.
		String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()) + ".dat";
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(dir, fileName);
		
		// Stored in the field as well, because returnResult reads snapshotPath rather than a
		// return value.
		snapshotPath = dir + fileName;
		return snapshotPath;
	}



	public void takeSnapshot() {

		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				try {
					snapshotPath = createSnapshotPath();
					// Only the central 200x200 area is saved, not the whole map.
					Bitmap bitmapCropCenter = cropCenter(snapshot);

					try {
						File f = new File(snapshotPath);
						f.createNewFile();
						byte[] buffer = BitmapUtil.compressToJpeg(bitmapCropCenter);
						// The JPEG bytes are encrypted to the file with the current account's
						// groupId; the plain image is not written.
						new LocalCrypto().encryptToFile(buffer, snapshotPath, account.groupId);
					} catch (FileNotFoundException e) {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
						saveSucceeded = false;
					} catch (IOException e) {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
						saveSucceeded = false;
					}
					// Sent after success or an IO failure. Any other exception lands in the outer
					// catch, skips this message, and leaves the activity open.
					uiHandler.sendEmptyMessage(2);
					PhotoUtil.recycleBitmap(snapshot);
					PhotoUtil.recycleBitmap(bitmapCropCenter);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		map.snapshot(callback);
	}

	/**
	 * Example: a 1080x1920 bitmap yields a 200x200 crop starting at (440, 860). A side shorter
	 * than 200 pixels makes createBitmap throw.
	 */
	public static Bitmap cropCenter(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		return Bitmap.createBitmap(bitmap, w/2 - 100, h/2 - 100, 200, 200);
	}
}
