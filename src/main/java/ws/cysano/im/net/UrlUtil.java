package ws.cysano.im.net;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads the parameters of an OAuth redirect URL.
 */
public class UrlUtil {

    /**
     * The name=value pairs of the query and of the fragment (where the implicit grant puts
     * access_token) of url, URL-decoded; fragment values win over query values of the same name.
     */
    public static Bundle parseUrl(String url) {
        Uri uri = Uri.parse(url);
        Bundle values = decodeUrl(uri.getEncodedQuery());
        values.putAll(decodeUrl(uri.getEncodedFragment()));
        return values;
    }

    private static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s == null) {
            return params;
        }
        for (String parameter : s.split("&")) {
            if (parameter.length() == 0) {
                continue;
            }
            int eq = parameter.indexOf('=');
            try {
                if (eq < 0) {
                    params.putString(URLDecoder.decode(parameter, "UTF-8"), "");
                } else {
                    params.putString(URLDecoder.decode(parameter.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(parameter.substring(eq + 1), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always there
            }
        }
        return params;
    }
}
