/*
 * Serializable result of adding friends: error code and reason, and the IDs confirmed as added
 * with their count. It also carries the friend list's resulting version code.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class AddToFriendListResponse implements Serializable{

	private static final long serialVersionUID = -5439197764027081004L;

    public int errCode;
    public String errReason;
    public int numOfAddedIds;
    /**
     * This array is a separate field from numOfAddedIds, and nothing here keeps the two in step.
     */
    public long []confirmAddedIds;
    public int friendListVersionCode;
}
