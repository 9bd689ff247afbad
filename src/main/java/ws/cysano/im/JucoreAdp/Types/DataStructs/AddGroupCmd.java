/*
 * Holder for a create-group request: group name, type, public key, and the members to add as
 * GroupContact entries.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class AddGroupCmd {
    public String   groupName;
    public boolean  bAddtoFriendList;    // true add to friend list;
    public Vector<GroupContact> userToAdd;
    public int enum_group_type;
    public String publicKey;

    public AddGroupCmd() {
        // Starts as true, so a new group goes onto the friend list unless the caller clears the
        // flag.
        bAddtoFriendList = true;
    }
}
