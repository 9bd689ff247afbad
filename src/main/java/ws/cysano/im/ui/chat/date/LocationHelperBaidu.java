/*
 * Drives a LocationClient to get a location for a login record. The constructor creates and
 * configures the client and registers BaiduLocationListener. requestLocation stores the login id
 * and outcome, then starts the client or asks a running one for a new fix. Each fix is kept in
 * lastBDLocation and, once a login id is set, written to the success or failed login table.
 * Callers may attach further listeners to the same client.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.geo.GeoPoint;
import ws.cysano.im.util.Logger;

public class LocationHelperBaidu{
	
	public LocationClient locationClient;
	/**
	 * Overwritten by every non-null fix, whether or not a login id is set.
	 */
	public BDLocation lastBDLocation;
	
	/**
	 * Serializes the constructor's setup with startLocating and stopLocating; requestLocation and
	 * the listener methods do not take it.
	 */
	private Object lock = new Object();
	/**
	 * When true, the next fix stops the client and clears the flag.
	 */
	private boolean stopAfterFirstFix;

	private long logId;
	private boolean loginSuccess;
	
	public BaiduLocationListener locationListener;
	
	public LocationHelperBaidu(Context context) {
		
		synchronized (lock) {
			if (locationClient == null) {
				locationClient = new LocationClient(context);
				locationClient.setLocOption(createLocationOption());
				locationListener = new BaiduLocationListener();
				locationClient.registerLocationListener(locationListener);
			}
			// -1 keeps fixes that arrive before requestLocation out of the database.
			logId = -1;
		}
	}
	
	public LocationClientOption createLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setScanSpan(0);
		option.setPriority(2);
		return option;
	}
	
	/**
	 * 监听函数，收到位置时保存，登录记录存在时写入数据库
	 */
	public class BaiduLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				lastBDLocation = location;
				if (stopAfterFirstFix) {
					stopAfterFirstFix = false;
					stopLocating();
				}
				
				// logId is not reset after a write, so later fixes update the same row until
				// requestLocation supplies another id.
				if(logId!=-1){
					Logger.log("location",location.getLatitude()+""+location.getLongitude());
					saveLocation(location.getLongitude(),location.getLatitude());
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			
		}
	}
	
	
	/**
	 * 接受地位回调
	 * @param listener
	 * @return
	 */
	public boolean addListener(BDLocationListener listener) {

		// Returns false only for null; a non-null listener is passed on without checking whether
		// it is already registered.
		boolean ret = false;
		if(listener!=null){
			locationClient.registerLocationListener( listener);;
			ret = true;
		}
		return ret;
	}
	
	public void removeListener(BDLocationListener listener) {
		if(listener!=null){
			locationClient.unRegisterLocationListener( listener);
		}
	}
	
	public void unregisterListener(){
		// Detaching the built-in listener stops lastBDLocation updates and database writes, while
		// listeners added through addListener keep receiving fixes.
		locationClient.unRegisterLocationListener( locationListener);;
	}
	
	public void registerListener(){
		locationClient.registerLocationListener( locationListener);;
	}
	
	
	public void startLocating() {
		
		synchronized (lock) {
			if (locationClient != null) {
				if (!locationClient.isStarted()) {
					locationClient.start();
				}
			}
		}
	}
	
	public void stopLocating() {
		
		synchronized (lock) {
			if (locationClient != null) {
				if (locationClient.isStarted()) {
					locationClient.stop();
				}
			}
		}
	}
	
	/**
	 * 登陆时启动服务，获取地理位置
	 */
	public void requestLocation(long logId,boolean loginSuccess) {
		
		// Both fields are set before the client is asked for a fix, so the callback writes to the
		// right row and table.
		this.logId = logId;
		this.loginSuccess = loginSuccess;
		
		if (locationClient.isStarted()) {
			locationClient.requestLocation();
		} else {
			locationClient.start();
		}
	}
	
	/**
	 * save LocationData
	 * 
	 * @param lng
	 * @param lat
	 */
	private void saveLocation(double lng,double lat) {
		
		GeoPoint lastLocation = new GeoPoint(lng,lat);
		if (loginSuccess) {
			Logger.log("LocationHelperBaidu", "update db LoginSuccessLogTable location id=" + logId);
			SuccessLoginTable.updateLoginLocation(lastLocation, logId);
		} else {
			Logger.log("LocationHelperBaidu", "update db LoginFailedLogTable location id=" + logId);
			FailedLoginTable.updateLoginLocation(lastLocation, logId);
		}
	}
}
