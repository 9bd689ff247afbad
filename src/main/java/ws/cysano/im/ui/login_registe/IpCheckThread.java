/*
 * Runs a single plain-HTTP GET against a public IP-check service and logs the response body and
 * status code.
 */
package ws.cysano.im.ui.login_registe;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import ws.cysano.im.util.Logger;

public class IpCheckThread extends Thread {
    @Override
    public void run() {
        HttpGet getRequest = new HttpGet("http://checkip.dyndns.org");
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(getRequest);
            String responString = EntityUtils.toString(response.getEntity(), "utf-8");
            Logger.info("open http", "result = " + responString + "，"
                    + " resCode = " + response.getStatusLine().getStatusCode());
        } catch (Throwable e) {
            Logger.info("open http", "failed with exception! " + e.getMessage());
        }
    }
}
