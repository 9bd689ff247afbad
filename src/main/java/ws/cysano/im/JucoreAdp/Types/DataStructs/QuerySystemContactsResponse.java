/*
 * Serializable result of a system-contact query: an error code and reason, a friend-list version
 * code, and a vector of matched contact entries.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class QuerySystemContactsResponse implements Serializable{

	private static final long serialVersionUID = -6359253253520939502L;

	public int errCode;

	public String errReason;
	
	public int friendListVersionCode;
	
	public Vector<SystemContactElemementResponse> queryResult;
}
