/*
 * Per-call quality snapshot: the transfer mode and up and down protocol codes, a tracking time,
 * and six loss, jitter and round-trip metrics for the p2p path.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class JuCallStatistics {
	public int enum_stream_Transfer_Mode;
	public int enum_stream_protocol_type_TransferUp;
	public int enum_stream_protocol_type_TransferDown;
	public int trackingTime;

	public int p2p_avergagePacketLossRate;
	public int p2p_packetLossRate;
	public int p2p_maxJitterMs;
	public int p2p_averageJitterMs;
	public int p2p_averageRoundTripMs;
	public int p2p_averageSequenceNumReceived;

	/**
	 * The cloud fields mirror the p2p fields one to one, so a change to one group needs the
	 * matching change in the other.
	 */
	public int cloud_avergagePacketLossRate;
	public int cloud_packetLossRate;
	public int cloud_maxJitterMs;
	public int cloud_averageJitterMs;
	public int cloud_averageRoundTripMs;
	public int cloud_averageSequenceNumReceived;
}
