/*
 * Serializable result of creating a group: error code and reason, the new group's IDs, its member
 * count and its version.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class AddGroupResponse implements Serializable{

	private static final long serialVersionUID = -129978490191822147L;
    public int errCode;
    public String errReason;
    public long groupUserID;
    public long publicUserID;
    public int groupUsersCount;
    public int groupVersion;
}
