package ws.cysano.im.ui.callsession;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.date.LocationHelper;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;

public class CallSessionHolder {
    private boolean usingBaidu;
    
    private LocationHelper gpsHelper;

    public CallSessionHolder() {
    }

    /**
     * Uses the shared Baidu location helper only when ChannelRegion allows the channel and country
     * code. Otherwise it starts a GPS LocationHelper and keeps it so it can be stopped later.
     */
    public void startLocating(long logId, boolean loginSuccess,
                          String channel, String countryCode) {
        if (ChannelRegion.isRegionAllowed(channel,
                countryCode)) {
            usingBaidu = true;
            KexinApp.getInstance().getChatHolder().getBaiduLocationHelper().requestLocation(logId, loginSuccess);
        } else {
            gpsHelper = new LocationHelper(logId, loginSuccess);
            gpsHelper.startLocationUpdates();
        }
    }

    /**
     * usingBaidu is only ever set to true, so once the Baidu helper has been used every later call
     * stops the Baidu helper.
     */
    public void stopLocating(){
        if(usingBaidu) {
            KexinApp.getInstance().getChatHolder().getBaiduLocationHelper().stopLocating();
        } else if(gpsHelper != null) {
            gpsHelper.stopLocationUpdates();
        }
    }
    
    public void stopGpsUpdates(){
        if(gpsHelper != null) {
            gpsHelper.stopLocationUpdates();
        }
    }
}
