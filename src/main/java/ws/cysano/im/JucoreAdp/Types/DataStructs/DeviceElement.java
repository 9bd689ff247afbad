/*
 * Plain record of one activated device: ID, name, OS type and version, model, activation time and
 * push token.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DeviceElement {
    public String    deviceId;
    public String    deviceName;
    
    public int       osType;
    public String    deviceOSVer;
    public String	 deviceModel;
    /**
     * The activation time is a String, not a numeric timestamp.
     */
    public String    activatedTime;
    public String    devicePushToken;
}
