/*
 * Serializable reply to a friend presence query, holding an error code and reason plus the
 * friends' presence records in a Vector.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

/**
 * query friends' presence result
 * 
 * 
 */
public class QueryFriendPresenceResponse implements Serializable {
	private static final long serialVersionUID = 1200620035154104711L;
	public int errCode;
	public String errReason;
	public Vector<FriendPresence> frends;
}
