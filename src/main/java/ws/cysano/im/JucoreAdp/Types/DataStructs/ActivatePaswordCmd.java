/*
 * Plain holder for a password-based activation request. It pairs a user ID, country code and
 * password with the activating device's name, OS, model, push token and push provider.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ActivatePaswordCmd {
    public long      userId;
    public int       countryCode;
    public String    password;

    public String    deviceName;
    public int       osType;
    public String    deviceOSVer;
    public String    deviceModel;
    public String    devicePushMsgToken;
    public int       enum_android_push_provider;
}
