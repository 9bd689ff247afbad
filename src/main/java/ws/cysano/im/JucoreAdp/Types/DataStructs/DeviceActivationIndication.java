/*
 * Serializable notice that a device was activated, giving its ID, name and activation timestamp.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DeviceActivationIndication implements Serializable {
	private static final long serialVersionUID = 3532493705924766302L;
	public String deviceID;
    public String deviceName;
	public long activationTimestamp;
}
