/*
 * Background thread that fetches this channel's update page, extracts a URL prefix from it and
 * queues the APK download. run sends a GET to the address from ChannelAddressReader. On status 200
 * it reads the body as UTF-8, finds "urlHeadString", and takes the text from the next quote up to
 * the character before the next semicolon. It appends the channel and ".apk" and passes the result
 * to ApkDownloader.enqueueDownload.
 */
package ws.cysano.im.ui.update;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import ws.cysano.im.util.ChannelAddressReader;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;

public class DownloadApkThread extends Thread {
    /**
     * 下载apk文件的线程类
     */
    private Context context;

    public DownloadApkThread(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void run() {

        // The same channel value picks the update address here and names the APK file below.
        String updateUrl = new ChannelAddressReader().getUpdateAddress(context, FileUtil.getChannel(context));
        HttpGet getRequest = new HttpGet(updateUrl);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        try {
            response = client.execute(getRequest);
            Logger.info("download", "download apk.....");
            // Any status other than 200 ends the thread without downloading.
            if (response.getStatusLine().getStatusCode() == 200) {
                Logger.info("download", "download apk.....1");
                String result = EntityUtils.toString(response.getEntity(), "utf-8");
                String keyString = "urlHeadString";
                int head = result.indexOf(keyString);
                if (head != -1) {
                    head = result.indexOf("\"", head);
                    if (head != -1) {
                        // Example: for the body urlHeadString="abc"; head is the quote index and
                        // end the semicolon index, so substring(head + 1, end - 1) gives abc, and
                        // channel x produces abcx.apk.
                        int end = result.indexOf(";", head);
                        if (end != -1) {
                            // Value between the opening quote and the character before ';'
                            String urlDown = result.substring(head + 1, end - 1);

                            ApkDownloader.enqueueDownload(context, urlDown + FileUtil.getChannel(context) + ".apk");
                            Logger.info("download", "download apk.....2");
                        }
                    }
                }

            }

        } catch (Throwable e) {
            // Catching Throwable means no failure, network or parsing, escapes run; errors are
            // only printed.
            e.printStackTrace();
        }
    }

}
