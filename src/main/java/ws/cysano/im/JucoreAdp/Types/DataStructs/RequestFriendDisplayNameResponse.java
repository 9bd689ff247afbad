/*
 * Serializable class with only a fixed serialVersionUID and no data fields.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class RequestFriendDisplayNameResponse implements Serializable {
	
	private static final long serialVersionUID = -155381041354324048L;
}
