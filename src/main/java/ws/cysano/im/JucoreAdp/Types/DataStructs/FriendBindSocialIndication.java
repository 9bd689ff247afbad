/*
 * Serializable notice that a friend bound or unbound a social account, as told by bDebind, with
 * the social ID and type.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class FriendBindSocialIndication implements Serializable {
	public long FriendUid;
	public boolean bDebind;
	public long FriendSocialId;
	public int type;
	public String displayName;
	private static final long serialVersionUID = -4017432498378221683L;
}
