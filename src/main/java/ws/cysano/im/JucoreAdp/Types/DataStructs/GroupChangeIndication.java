/*
 * Notice that a group changed, carrying the group ID and its version number.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class GroupChangeIndication {
	public long groupID;
	public int groupVersion;

}
