/*
 * Network quality snapshot for a media stream: the transfer mode and protocol codes, a block of
 * neteq jitter-buffer figures, matching loss, jitter and round-trip metrics for the p2p and cloud
 * paths, and host and conference indicators.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class JuNetworkStatistics {
	public int enum_stream_Transfer_Mode;
	public int enum_stream_protocol_type_TransferUp;
	public int enum_stream_protocol_type_TransferDown;
	public int neteq_minWaitingTimeMs;
	public int neteq_maxWaitingTimeMs;
	public int neteq_avgWaitingTimeMs;
	public int neteq_medianWaitingTimeMs;
	/**
	 * The only long field in the class; every other metric is an int.
	 */
	public long neteq_timeStampOfNexPlay;
	public int neteq_packetLossRate;
	public int neteq_discardRate;
	public int neteq_currentExpandRate;
	public int neteq_currentAccelerateRate;
	public int neteq_currentPreemptiveRate;
	public int neteq_currentBufferSize;
	public int neteq_preferredBufferSize;
	public int neteq_currentPeakJitterPkts;
	public int neteq_currentJitterMs;

	/**
	 * The same twelve p2p and cloud fields as in JuCallStatistics, so code that copies between the
	 * two can match them by name.
	 */
	public int p2p_avergagePacketLossRate;
	public int p2p_packetLossRate;
	public int p2p_maxJitterMs;
	public int p2p_averageJitterMs;
	public int p2p_averageRoundTripMs;
	public int p2p_averageSequenceNumReceived;
	public int cloud_avergagePacketLossRate;
	public int cloud_packetLossRate;
	public int cloud_maxJitterMs;
	public int cloud_averageJitterMs;
	public int cloud_averageRoundTripMs;
	public int cloud_averageSequenceNumReceived;

	/**
	 * Both indicators are ints rather than booleans, and nothing here limits them to 0 and 1.
	 */
	public int is_host;
	public int is_in_conference;
}
