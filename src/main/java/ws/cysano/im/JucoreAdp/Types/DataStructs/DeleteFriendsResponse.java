/*
 * Serializable result of deleting friends. It holds the confirmed deleted IDs with their count and
 * the new friend list version code.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DeleteFriendsResponse implements Serializable {

    private static final long serialVersionUID = -2746504434339217262L;
    public int errCode;
    public String errReason;
    public int numOfDeleted;
    public long []confirmDeletedIds;
    public int friendListVersionCode;

}
