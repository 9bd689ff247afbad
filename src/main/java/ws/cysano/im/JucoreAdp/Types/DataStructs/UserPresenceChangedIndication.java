/*
 * Reports a friend's id together with a new int status and presence message.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UserPresenceChangedIndication {
	public long Friend;
	public int status;
	public String pszPresenceMsg;
}
