/*
 * Serializable result of a group update: error code and reason, plus the group's id, version and
 * user count.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class UpdateGroupResponse implements Serializable {
	
	private static final long serialVersionUID = -3462096085057943034L;
	
	public int errCode;
	
	public String errReason;
    
	public long groupID;	
	public int groupVersion;
	public int groupUsersCount;
}
