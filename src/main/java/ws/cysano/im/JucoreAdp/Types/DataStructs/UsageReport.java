/*
 * Usage report: device area, connected server address, and call, message, invite and walkie-talkie
 * usage.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class UsageReport {
	public String areaDevice;
	
	public String connedSvrAddr;

	public Vector<UsageCall> usageCalls;
	/**
	 * Package-private, unlike the other fields, so only classes in this package can read or set
	 * it.
	 */
	UsageWalkieTalkie usageWalkieTalkie;
	public Vector<UsageCommMessage> usageCommMessages;
	public Vector<UsageInvite> usageInvites;
}
