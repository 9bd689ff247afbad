/*
 * Serializable class with only a fixed serialVersionUID and no data fields.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class RequestFriendListResponse implements Serializable {
	
	private static final long serialVersionUID = -3073870824762160207L;
}
