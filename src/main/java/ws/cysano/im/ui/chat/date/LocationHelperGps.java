/*
 * Turns location fixes into Handler messages. On the first fix, GpsLocationListener drops any
 * pending timeout message and records latitude, longitude and lastLocation. It then sends a
 * location message carrying the GeoPoint and removes itself. The class does not request updates or
 * assign locationManager and locationListener itself, so stopUpdates acts only once both fields
 * have been set.
 */
package ws.cysano.im.ui.chat.date;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ws.cysano.im.model.geo.GeoPoint;
import ws.cysano.im.util.Logger;

public class LocationHelperGps {

	public static String TAG = "LocationHelperGps";
	public GeoPoint lastLocation;
	public String latitude;
	public String longitude;
	GpsLocationListener locationListener;
	LocationManager locationManager;
	
	/**
	 * May be null, in which case timeouts are not cleared and no messages are sent.
	 */
	private Handler handler;
	
	public LocationHelperGps(Handler handler) {
		this.handler = handler;
	}
	
	// message 8: location timeout
	private void removeTimeoutMessage() {
		if(handler!=null){
			if (handler.hasMessages(8)) {
				handler.removeMessages(8);
			}
		}
	}
	
	private void saveLocation(Location loc) {
		lastLocation = new GeoPoint(loc.getLongitude(), loc.getLatitude());
		sendLocationMessage(true);
	}
	
	// message 7: location info
	private void sendLocationMessage(boolean foundLocation) {
		if (handler != null) {
			Message msg = new Message();
			// With foundLocation false the message still has what 7 but a null obj, so the
			// receiver must check obj.
			if (foundLocation) {
				msg.obj = lastLocation;
			}
			msg.what = 7;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 停止更新定位信息
	 */
	public void stopUpdates() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
	
	class GpsLocationListener implements LocationListener {
		
		/**
		 * The helper this listener belongs to; every fix dereferences it.
		 */
		LocationHelperGps helper = LocationHelperGps.this;
		
		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				// Clearing the timeout first keeps the handler from treating this run as timed out
				// once the location message is queued.
				helper.removeTimeoutMessage();
				helper.latitude = String.valueOf(loc.getLatitude());
				helper.longitude = String.valueOf(loc.getLongitude());
				Logger.log(TAG,
						"sign in Location changed : Lat: " + loc.getLatitude()
								+ " Lng: " + loc.getLongitude());
				
				helper.saveLocation(loc);
				helper.stopUpdates();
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
		}
	}
}
