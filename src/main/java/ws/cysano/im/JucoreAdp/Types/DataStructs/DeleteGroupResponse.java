/*
 * Serializable result of deleting a group: an error code and reason, and the ID of the deleted
 * group.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DeleteGroupResponse implements Serializable{
    private static final long serialVersionUID = 1109749097619870059L;
    public int errCode;
    public String errReason;
    public long DeletedGroupID;
}
