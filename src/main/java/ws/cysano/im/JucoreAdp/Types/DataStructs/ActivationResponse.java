/*
 * Serializable result of an activation. It carries an error code and reason, the assigned user and
 * public user IDs, a remaining count, and the devices already activated as DeviceElement entries.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class ActivationResponse implements Serializable{

	/**
	 * A fixed serialVersionUID lets serialized instances still match this class after compatible
	 * field changes.
	 */
	private static final long serialVersionUID = -5191309454509542873L;
    public int errCode;
    public String errReason;
    public long userID;
    public long publicUserID;
    public int remainNum;
    public Vector<DeviceElement> aDevicesAlreadyActived;
    public int device_base_msg_id;
}
