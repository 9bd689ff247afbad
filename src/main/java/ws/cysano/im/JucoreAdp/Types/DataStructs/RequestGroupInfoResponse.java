/*
 * Serializable class with only a fixed serialVersionUID and no data fields.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class RequestGroupInfoResponse implements Serializable {
	
	private static final long serialVersionUID = 4586003504202629594L;
}
