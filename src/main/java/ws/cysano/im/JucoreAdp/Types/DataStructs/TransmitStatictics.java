/*
 * Pair of long counters for bytes sent and bytes received.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class TransmitStatictics {
	public long sentBytes;
	public long receivedBytes;
}
