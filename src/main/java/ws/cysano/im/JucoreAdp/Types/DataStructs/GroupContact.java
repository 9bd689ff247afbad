/*
 * Serializable member entry for a group, holding the internal user ID, the public user ID and a
 * display name.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class GroupContact implements Serializable {

	private static final long serialVersionUID = 1L;
	public long userID;
	public String displayName;
	public long publicUserId;

}
