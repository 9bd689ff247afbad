package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * Both ids are 64-bit; nothing in this class ties them together.
 */
public class GroupContact {
	public long userID;
	public String displayName;
	public long publicUserId;

}
