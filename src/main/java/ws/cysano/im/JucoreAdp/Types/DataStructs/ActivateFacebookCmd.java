/*
 * Plain mutable holder for a Facebook-based activation request. It pairs the Facebook ID and app
 * user token with the country code and the activating device's name, OS, model and push settings.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ActivateFacebookCmd {
    public String facebookId;
    public String facebookAppUserToken;

    public int       countryCode;

    public String    deviceName;
    public int       osType;
    public String    deviceOSVer;
    public String    deviceModel;
    public int       enum_push_provider;
    public String    devicePushMsgToken;
}
