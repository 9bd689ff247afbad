/*
 * Finds the device's position and turns it into a stored static-map image for a chat location
 * message. startLocating registers a network-provider listener, shows the progress dialog and
 * schedules handler message 18 for five seconds later. A fix that arrives while the dialog is
 * showing sends message 18 at once instead, so the handler gets one signal from whichever comes
 * first. The caller then uses ensureLocation to fill latitude and longitude, saveMapImage to build
 * the URL from them, download the image and write it encrypted to savePath, and stopLocating to
 * detach the listener.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;

public class LocationMapDownloader {
    /**
     * Must be non-null, because onLocationChanged calls isShowing on it without a check.
     */
    LoadingDialog progressDialog = null;
    public double latitude;
    public double longitude;
    public int zoomLevel = 13;

    private Handler handler;
    private LocationManager locationManager;
    /**
     * Holds the most recent fix. Both the listener and fetchLastKnownLocation write it, and
     * ensureLocation reads it.
     */
    private Location lastLocation;

    public String mapUrl;
    public String savePath;
    private Activity activity;

    /**
     * Location listener.
     */
    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            if (location != null) {
                lastLocation = location;
                Logger.debug("log", "Location changed : Lat: " + location.getLatitude()
                        + " Lng: " + location.getLongitude());
                // A fix cuts the five-second wait short only while the dialog is up. The pending
                // delayed message 18 is removed first, so the handler receives it once, not twice.
                if (progressDialog.isShowing()) {
                    if (handler.hasMessages(18)) {
                        handler.removeMessages(18);
                    }
                    handler.sendEmptyMessage(18);
                }
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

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
            }
        }
    };

    public LocationMapDownloader(Activity context, Handler handler, LoadingDialog progressDialog) {
        this.activity = context;
        this.handler = handler;
        this.progressDialog = progressDialog;
    }

    public void startLocating() {
        requestLocationUpdates();
        progressDialog.show();
        handler.sendEmptyMessageDelayed(18, 5000);
    }

    /**
     * Logs which providers are enabled and requests updates from the network provider.
     */
    private void requestLocationUpdates() {
        // locationManager is assigned only here, so startLocating must have run before
        // ensureLocation is called while no fix has arrived yet.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Logger.debug("LocationManager.GPS_PROVIDER", "LocationManager.GPS_PROVIDER is not useful");
        }

        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Logger.debug("LocationManager.NETWORK_PROVIDER", "LocationManager.NETWORK_PROVIDER is not useful");
        }

        // The best provider is computed only for the log line. Updates below always come from the
        // network provider, every 500 ms with a 0 m minimum distance.
        String provider = locationManager.getBestProvider(buildCriteria(), true);
        Logger.debug("requestLocationUpdates provider", "provider = " + provider);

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

    /**
     * Try and fetch the last know location, first from the gps provider, or second from the
     * network provider.
     *
     * @return location
     */
    private Location fetchLastKnownLocation(Context context) {
        // The GPS last-known position wins; the network one is used only when GPS has none.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return lastLocation;
    }

    public void ensureLocation() {
        if (lastLocation == null) {
            fetchLastKnownLocation(activity);
        }

        // With no known fix, the fixed fallback coordinates are used, so latitude and longitude
        // are always set after this call.
        if (lastLocation != null) {
            setLocation(lastLocation);
        } else {
            // fixed fallback coordinates when no location is known
            latitude = 31.9781161;
            longitude = 118.7567787;
        }
    }

    private void setLocation(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public void stopLocating() {
        // remove location listener.
        if (locationManager != null) {
            // Does nothing if startLocating never ran, since locationManager is then still null.
            locationManager.removeUpdates(locationListener);
        }
    }

    private void buildMapUrl() {
        // Example: latitude 1.5 and longitude 2.25 give center=1.5,2.25 and
        // markers=color:red%7C1.5,2.25, where %7C is the URL-encoded '|' separator. Zoom and image
        // size are literals in the string.
        StringBuffer buffer = new StringBuffer(latitude + ","
                + longitude);
        mapUrl = new StringBuffer("http://maps.googleapis.com/maps/api/staticmap?center=")
                .append(buffer).append("&zoom=13&size=180x100&markers=color:red%7C")
                .append(buffer).append("&sensor=false")
                .toString();
    }

    private void buildSavePath() {
        String rootPath = StoragePaths.chatLocationDir;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.ENGLISH);
        // Names have one-second resolution, a 14-digit stamp plus ".dat", so two saves within the
        // same second get the same path.
        String time = dateFormat.format(new Date());
        String name = time + ".dat";

        File file0 = new File(rootPath);
        if (!file0.exists()) {
            file0.mkdirs();
        }

        File thumbs = new File(rootPath, name);
        // savePath joins rootPath and name by plain concatenation, so the separator has to come
        // from the end of chatLocationDir.
        savePath = rootPath + name;
    }

    private void downloadMapImage(int tag) throws IOException {
        // Gives each call a fresh savePath. The method then fetches mapUrl, which saveMapImage
        // must already have built; the connect timeout is 5 s, and network errors propagate as
        // IOException.
        buildSavePath();

        URL url = new URL(mapUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5 * 1000);

        InputStream inStream = conn.getInputStream();
        byte[] data = readStream(inStream); // get byte array from inputStream

        LocalCrypto localCrypto = new LocalCrypto();
        // The downloaded bytes go to LocalCrypto together with tag; this class writes no plain
        // copy itself.
        localCrypto.saveEncryptedThumb(data, savePath, tag);
    }

    private byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        // Copies 1024-byte chunks until read returns -1 at end of stream, so the whole image is
        // held in memory.
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();

        return outStream.toByteArray();
    }

    public boolean saveMapImage(int tag) {
        // The URL uses the current latitude and longitude, so ensureLocation should run first;
        // otherwise both are still 0.0.
        buildMapUrl();

        boolean isSuccess;
        try {
            downloadMapImage(tag);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }
}
