/*
 * Serializable reply carrying one downloaded group as a DTGroup, with an error code and reason.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DownloadGroupResponse implements Serializable{

	private static final long serialVersionUID = 2567041903639315616L;
	public int errCode;
	public String errReason;
	public DTGroup groupUser;
}
