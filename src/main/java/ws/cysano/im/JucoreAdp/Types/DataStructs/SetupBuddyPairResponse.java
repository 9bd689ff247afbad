/*
 * Serializable result of pairing with a buddy: error code, error reason and the friend's user id.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class SetupBuddyPairResponse implements Serializable {
	
	private static final long serialVersionUID = 1910877298776547996L;
	
	public int errCode;
	
	public String errReason;
	
	public long friendUserID;
}
