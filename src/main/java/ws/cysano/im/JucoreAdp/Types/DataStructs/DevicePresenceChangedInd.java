/*
 * Serializable notice of a change in a device's presence: the device, its online device count, the
 * friend involved and the status.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DevicePresenceChangedInd implements Serializable {
	private static final long serialVersionUID = -280627629344338860L;
	public String deviceID;
	public int nOnlineDeviceCount;
	public long Friend;
	public int nStatus;
}
