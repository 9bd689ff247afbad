/*
 * Serializable result of a deactivation: an error code and reason, the count of devices still
 * active, and a flag.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DeActiveResponse implements Serializable {

    private static final long serialVersionUID = 4899342885835715095L;

    public int errCode;
    public String errReason;
    public int restDeviceCount;
    public int flag;
}
