/*
 * Serializable result of a system-contact update: friend version code, an array of deleted user
 * ids with a separate count, error fields, and a vector of added query results.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class UpdateSystemContactsResponse implements Serializable{

	
	private static final long serialVersionUID = -2090983538391328854L;
	
	public int friendVersionCode;
	
	public long userIDsBeDeleted[];
	public int numOfUserDeled;
	
	public int errCode;
	
	public String errReason;
	
	public Vector<SystemContactElemementResponse> addRueryResult;
}
