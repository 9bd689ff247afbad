package ws.cysano.im.ui;

import ws.cysano.im.ui.chat.date.LocationHelperBaidu;

/**
 * App-wide holder that KexinApp creates once in the main process. It keeps the channel the app was
 * built for and the one Baidu location client, which login records and the super password
 * location screens share, so that only one client ever runs.
 */
public class ChatHolder {

    private String channel;

    private LocationHelperBaidu baiduLocationHelper;

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Created on first use, on the application context.
     */
    public synchronized LocationHelperBaidu getBaiduLocationHelper() {
        if (baiduLocationHelper == null) {
            baiduLocationHelper = new LocationHelperBaidu(KexinApp.getInstance().getApplicationContext());
        }
        return baiduLocationHelper;
    }
}
