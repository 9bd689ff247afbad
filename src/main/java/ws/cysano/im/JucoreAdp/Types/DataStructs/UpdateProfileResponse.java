/*
 * Serializable result of a profile update with an error code, error reason and the latest profile
 * version code.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class UpdateProfileResponse implements Serializable {
	
	private static final long serialVersionUID = -6784040832404273226L;

	public int errCode;
	
	public String errReason;

	public int LatestProfileVerCode;
}
