/*
 * Serializable notice that a device was deactivated, with its ID and name and the mode set by
 * nMode.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DeviceDeActiveResponse implements Serializable {

    private static final long serialVersionUID = -4376016782292368611L;
    public String deviceID;
    public String deviceName;
    public int nMode; //0, self active ,1: others active
}
