/*
 * Count of invites sent for one invite type given as an int.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UsageInvite {
	public int enum_usageInviteType;
	public int inviteCount;
}
