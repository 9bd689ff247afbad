/*
 * Send and receive counts and times for walkie-talkie use.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UsageWalkieTalkie {
	public int sendCount;
	public int recvCount;
	public int sendTime;
	public int recvTime;
}
