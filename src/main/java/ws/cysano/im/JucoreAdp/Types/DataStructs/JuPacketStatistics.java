/*
 * Packet loss and jitter summary, with every field held as a long.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class JuPacketStatistics {
	public long averageJitterMs;
	public long maxJitterMs;
	public long lostPackets;
	public long lostPacketRate;
}
