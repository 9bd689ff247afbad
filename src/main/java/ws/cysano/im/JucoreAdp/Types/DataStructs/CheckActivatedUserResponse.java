/*
 * Serializable reply to a check for activated users: an error code and reason, a yes/no result,
 * and the matching users.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class CheckActivatedUserResponse implements Serializable{

    private static final long serialVersionUID = 9147166457568418744L;

    public int                errCode;

    public String             errReason;

    /**
     *         0, no 1 ,yes.
     */
    public int                result;

    /**
     * ActivatedUserInfo entries; this stays null unless it is set, so readers should check before
     * iterating.
     */
    public Vector<ActivatedUserInfo> userList;

}
