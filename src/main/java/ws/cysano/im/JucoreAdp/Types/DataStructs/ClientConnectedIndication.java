/*
 * Serializable notice sent when the client connects. It carries a redirect server IP and port, the
 * server and self user IDs, a local address ID split across the H32_ and L32_ fields, and a result
 * code.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class ClientConnectedIndication implements Serializable {

	private static final long serialVersionUID = 1410813528803350275L;
	public String redirectServerIP;
	public int nPort;
	public long serverID;
	public long selfUserID;
	public long H32_localAddrID;
	public long L32_localAddrID;
	public int result;
}
