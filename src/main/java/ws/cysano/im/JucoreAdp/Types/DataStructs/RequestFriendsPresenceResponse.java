/*
 * Serializable class with only a fixed serialVersionUID and no data fields.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class RequestFriendsPresenceResponse implements Serializable {
	
	private static final long serialVersionUID = -8296862660901771717L;
}
