/*
 * Looks up the device location through LocationManager and stores it on a login record, in the
 * success table or the failed table depending on loginSuccess. startLocationUpdates prefers the
 * network provider and uses GPS only when network is disabled. It registers LocationUpdateListener
 * and then checks that provider's last known fix. A cached fix is written at once and the listener
 * removed; otherwise the first fix delivered to the listener is written and the listener removed.
 * The latitude and longitude strings follow each fix, while lastLocation and the database write
 * need logId other than -1.
 */
package ws.cysano.im.ui.chat.date;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.geo.GeoPoint;
import ws.cysano.im.util.Logger;

public class LocationHelper {

    public static String TAG = "LocationHelper";
    /**
     * Set only by saveLocation, so it stays null when logId is -1 even though latitude and
     * longitude are filled in.
     */
    public GeoPoint lastLocation = null;
    public String latitude;
    public String longitude;
    LocationUpdateListener locationListener;
    LocationManager locationManager;
    /**
     * -1 means there is no login row: fixes then reach the string fields but are not written.
     */
    public long logId;
    public boolean loginSuccess;

    public LocationHelper(long logId, boolean loginSuccess) {
        this.logId = logId;
        this.loginSuccess = loginSuccess;
    }

    public void startLocationUpdates() {
        // With no data manager the method returns before creating the listener or manager, so a
        // later stopLocationUpdates does nothing.
        AppDataManager dataManager = AppDataManager.peekInstance();

        if (dataManager == null) {
            Logger.log(TAG, "kexinData null!");
            return;
        }

        Context context = dataManager.getContext();
        // Each call replaces the stored listener and manager, so stopLocationUpdates can remove
        // only the listener from the latest call.
        locationListener = new LocationUpdateListener();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location loc = null;
        try {
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Logger.log(TAG, "NETWORK_PROVIDER  enable");
                // Updates are requested before reading the cached fix so that, when none is
                // cached, the listener still delivers one; zero time and zero distance mean
                // updates are not throttled.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (loc != null) {
                    latitude = String.valueOf(loc.getLatitude());
                    longitude = String.valueOf(loc.getLongitude());
                    Logger.log(TAG, "NETWORK_PROVIDER LastKnown Location: Lat: " + loc.getLatitude() + " Lng: " + loc.getLongitude());
                    // A cached fix is enough, so the live request is withdrawn before the row is
                    // written.
                    stopLocationUpdates();
                    saveLocation(loc);
                }
            } else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger.log(TAG, "NETWORK_PROVIDER  unable,GPS_PROVIDER enable");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc != null) {
                    latitude = String.valueOf(loc.getLatitude());
                    longitude = String.valueOf(loc.getLongitude());
                    Logger.log(TAG, "GPS_PROVIDER LastKnown Location: Lat: " + loc.getLatitude() + " Lng: " + loc.getLongitude());
                    stopLocationUpdates();
                    saveLocation(loc);
                }
            } else {
                Logger.log(TAG, "NETWORK_PROVIDER  unable,GPS_PROVIDER  unable");
            }
        } catch (Throwable th) {
            Logger.log(TAG, "exception = " + th.getLocalizedMessage());
            if (loc != null) {
                stopLocationUpdates();
            }
        }
    }

    private void saveLocation(Location loc) {
        if (logId != -1) {
            // Arguments go longitude first: a fix at lat 31.2, lng 121.5 becomes new
            // GeoPoint(121.5, 31.2).
            lastLocation = new GeoPoint(loc.getLongitude(), loc.getLatitude());
            if (loginSuccess) {
                Logger.log(TAG, "update db LoginSuccessLogTable location id=" + logId);
                SuccessLoginTable.updateLoginLocation(lastLocation, logId);
            } else {
                Logger.log(TAG, "update db LoginFailedLogTable location id=" + logId);
                FailedLoginTable.updateLoginLocation(lastLocation, logId);
            }
        }
    }

    public void stopLocationUpdates() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                latitude = String.valueOf(loc.getLatitude());
                longitude = String.valueOf(loc.getLongitude());
                Logger.log(TAG, "sign in Location changed : Lat: " + loc.getLatitude() + " Lng: " + loc.getLongitude());
                // The fix is written before the listener is removed, the reverse of the cached-fix
                // path in startLocationUpdates.
                saveLocation(loc);
                stopLocationUpdates();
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
