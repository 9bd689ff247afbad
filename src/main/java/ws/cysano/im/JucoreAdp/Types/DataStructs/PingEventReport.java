/*
 * Serializable event linked to a ping request through PingRequestID, with an event name and
 * description.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class PingEventReport implements Serializable {
	private static final long serialVersionUID = 4693390594548123476L;
	public int PingRequestID;
	public String eventname;
	public String eventDescription;
}
