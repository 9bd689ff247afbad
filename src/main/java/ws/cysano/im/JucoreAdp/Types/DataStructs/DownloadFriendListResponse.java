/*
 * Serializable reply carrying the downloaded friend list as Friend entries, with an error code and
 * reason.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class DownloadFriendListResponse implements Serializable{

	private static final long serialVersionUID = -6575969217261652144L;
	public int errCode;
    public String errReason;
    public Vector<Friend> frends;
}
