/*
 * Serializable class with only a fixed serialVersionUID and no data fields.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class RenewTokenResponse implements Serializable {
	
	private static final long serialVersionUID = -8144979046753678655L;
}
