package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class DTGroup {
    public long         groupID;
    public long         groupOwner;
    public long         publicGroupId;
    public String       groupName;

    /**
     * Nothing here allocates childUsers, so it may be null.
     */
    public Vector<GroupContact> childUsers;
    public int verCode;
}
