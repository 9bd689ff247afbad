/*
 * Opens a URL with ten-second connect and read timeouts and returns its body stream only when the
 * server answers 200; any other status returns null. The connection is kept in a static field that
 * each call overwrites.
 */
package ws.cysano.im.ui.cmn.misc;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Http utility class.
 * 
 */
public class HttpUtils {
    private static HttpURLConnection connection = null;

    public static InputStream openUrlStream(String urlString)
            throws IOException {
        InputStream is = null;
        URL url = new URL(urlString);
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() == 200) {
            Log.d("HttpUtils", "connected!");
            is = connection.getInputStream();
        }
        return is;
    }
}
