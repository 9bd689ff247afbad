/*
 * Serializable reply to a nearby search, listing the users found as NearbyUserInfo entries.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class FindNearbyResponse implements Serializable{

	private static final long serialVersionUID = 768970102800593080L;
    public int errCode;
    public String errReason;
    public Vector<NearbyUserInfo> aFoundFriends;
}
