/*
 * A server node's address string paired with its numeric site ID.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class JuServerNodeInfo {
	public String serverAddr;
	public int siteID;

}
