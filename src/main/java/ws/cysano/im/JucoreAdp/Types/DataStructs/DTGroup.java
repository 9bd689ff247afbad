/*
 * Serializable group record holding the group's ID, owner, public ID, name and version, with its
 * members as GroupContact entries.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class DTGroup implements Serializable {

    /**
     * Uses 1L as its version ID, unlike the generated values in the other serializable types here.
     */
    private static final long serialVersionUID = 1L;
    public long         groupID;
    public long         groupOwner;
    public long         publicGroupId;
    public String       groupName;

    public Vector<GroupContact> childUsers;
    public int verCode;
}
