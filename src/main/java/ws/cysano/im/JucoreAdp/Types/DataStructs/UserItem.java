package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * Both IDs are kept because, per the field notes, the upper layer and commands use different ones.
 */
public class UserItem {
	/** upper layer do not know publicId, uses userId*/
	public long userId;
	/** upper layer should use publicId for commands*/
	public long publicUserID;
	public String displayName;
}
