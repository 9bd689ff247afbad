/*
 * Per-call send and receive counts and times, with a bad-quality count and a group-call flag.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UsageCall {
	public int sendCount;
	public int recvCount;
	public int sendTime;
	public int recvTime; 
	public int badQualityCount;
    public boolean isGroupCall;
}
