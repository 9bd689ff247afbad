/*
 * Send and receive counts for one message type given as an int.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UsageCommMessage {

	public int enum_usageMsgType;

	public int sendCount;
	public int recvCount;
}
