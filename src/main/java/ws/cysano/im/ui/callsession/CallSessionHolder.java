package ws.cysano.im.ui.callsession;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.date.LocationHelper;
import ws.cysano.im.ui.my_account.helper.ChannelRegion;

public class CallSessionHolder {
    private boolean sessionActive;
    
    private LocationHelper pendingDialog;

    public CallSessionHolder() {
    }

    /**
     * Starts the call only when ChannelRegion allows the country and region. Otherwise it shows a
     * LocationHelper and keeps it so it can be dismissed later.
     */
    public void startCall(long conversationId, boolean shouldStartVideo,
                          String currentCountry, String region) {
        if (ChannelRegion.isRegionAllowed(currentCountry,
                region)) {
            sessionActive = true;
            KexinApp.getInstance().getUiManager().getBaiduLocationHelper().requestLocation(conversationId, shouldStartVideo);
        } else {
            pendingDialog = new LocationHelper(conversationId, shouldStartVideo);
            pendingDialog.startLocationUpdates();
        }
    }

    /**
     * sessionActive is only ever set to true, so once a call has started every resume goes to the
     * call coordinator.
     */
    public void resumeCall(){
        if(sessionActive) {
            KexinApp.getInstance().getUiManager().getBaiduLocationHelper().stopLocating();
        } else if(pendingDialog != null) {
            pendingDialog.stopLocationUpdates();
        }
    }
    
    public void pauseCall(){
        if(pendingDialog != null) {
            pendingDialog.stopLocationUpdates();
        }
    }
}
