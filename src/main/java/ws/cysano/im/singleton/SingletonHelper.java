/*
 * Lazily created singleton: getInstance builds the instance on its first call and returns that
 * same instance afterwards. Its init, campaign, channel and event methods have empty bodies, so
 * calling them has no effect.
 */
package ws.cysano.im.singleton;

import android.content.Context;

public class SingletonHelper {

    private static SingletonHelper instance;


    private SingletonHelper() {
        // do nothing
    }

    public static SingletonHelper getInstance() {
        if (instance == null) {
            instance = new SingletonHelper();
        }
        return instance;
    }

    public void init(Context context) {
        // do nothing
    }

    public void setCampaign(String campaign) {
        // do nothing
    }

    public void setChannel(String channel) {
        // do nothing
    }

    public void trackEvent(Context context, String eventName) {
    }
}
