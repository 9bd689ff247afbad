/*
 * Implements session control as a thin bridge: each call except SendCallSignal fetches the adapter
 * API from the Jucore singleton and forwards its arguments, so no session state lives in this
 * class. Results are mostly returned as is. The exceptions are the statistics getters, which copy
 * fixed-position long arrays into typed objects, and SendMessage, which spreads a DtMessage over
 * separate arguments.
 */
package ws.cysano.im.JucoreAdp.Session;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuPacketStatistics;

public class SessionInstance implements ISessionInstance {

	/**
	 * The first argument is passed through unchanged; the interface calls it userID while this
	 * method calls it sessionID, and only its position reaches the adapter.
	 */
	@Override
	public boolean CreateSession(long sessionID, DtNodeInfo nodeInfo) {
		return Jucore.getInstance().getJucoreAdpApi()
				.CreateSession(sessionID, nodeInfo);
	}

	@Override
	public boolean JoineSession(long myUserID, DtNodeInfo nodeInfo) {

		return Jucore.getInstance().getJucoreAdpApi()
				.JoineSession(myUserID, nodeInfo);
	}

	@Override
	public boolean LeaveSession(ISessionInstance session) {
		return Jucore.getInstance().getJucoreAdpApi()
				.LeaveSession();
	}

	@Override
	public long GetSessionID() {
		return Jucore.getInstance().getJucoreAdpApi().GetSessionID();
	}

	@Override
	public long GetSelfUserID() {
		return Jucore.getInstance().getJucoreAdpApi().GetSelfUserID();
	}

	@Override
	public int GetSelfNodeID() {
		return Jucore.getInstance().getJucoreAdpApi().GetSelfNodeID();
	}

	@Override
	public boolean SetNodeInfo(DtNodeInfo nodeInfo) {
		return Jucore.getInstance().getJucoreAdpApi().SetNodeInfo(nodeInfo);
	}

	/**
	 * The two-argument overload uses the adapter's plain CreateVoiceStream; the three-argument one
	 * below goes to CreateVoiceStreamWithCodec.
	 */
	@Override
	public long CreateVoiceStream(Object villageVoiceStreamCallbacker,
			byte[] extension) {
		return Jucore
				.getInstance()
				.getJucoreAdpApi()
				.CreateVoiceStream(villageVoiceStreamCallbacker, extension);
	}

	/**
	 * Local and remote media sources correspond by position to the interface's localStreamId and
	 * peerStreamId.
	 */
	@Override
	public boolean SubscribeVoiceStream(long myUserID, long peerUserID,
			Object villageVoiceStreamCallbacker, byte[] extension,
			long localMediaSource, long remoteMediaSource, boolean UseVideo,
			boolean SubscribeVideo) {
		return Jucore
				.getInstance()
				.getJucoreAdpApi()
				.SubscribeVoiceStream(myUserID, peerUserID,
						villageVoiceStreamCallbacker, extension,
						localMediaSource, remoteMediaSource, UseVideo,
						SubscribeVideo);
	}

	@Override
	public boolean LeaveStream(long streamID) {
		return Jucore.getInstance().getJucoreAdpApi().LeaveStream(streamID);
	}

	// Not passed on to the native layer; always reports success.
	@Override
	public boolean SendCallSignal(long streamID, DtMessage msg) {

		return true;
	}

	@Override
	public boolean StartStream(long streamID, boolean startPlay) {
		return Jucore.getInstance().getJucoreAdpApi()
				.StartStream(streamID, startPlay);
	}

	@Override
	public boolean PauseStream(long streamID) {
		return Jucore.getInstance().getJucoreAdpApi().PauseStream(streamID);
	}

	@Override
	public boolean StopStream(long streamID) {
		return Jucore.getInstance().getJucoreAdpApi().StopStream(streamID);
	}

	@Override
	public int GetVoiceVolume(long streamID) {
		return Jucore.getInstance().getJucoreAdpApi().GetVoiceVolume(streamID);
	}

	@Override
	public boolean SetPlayoutMode(long streamID, boolean isSpeaker) {
		return Jucore.getInstance().getJucoreAdpApi()
				.SetPlayoutMode(streamID, isSpeaker);
	}

	/**
	 * pendingUsecs is passed in, and only the adapter's boolean success flag comes back; no
	 * estimate value is returned here.
	 */
	@Override
	public boolean GetPlayDelayEstimate(long streamID, int pendingUsecs) {
		return Jucore
				.getInstance()
				.getJucoreAdpApi()
				.GetPlayDelayEstimate(streamID, pendingUsecs);
	}

	/**
	 * The adapter's array must hold at least four entries, assigned in the order average jitter,
	 * max jitter, lost packets and loss rate. A null or shorter array throws before anything is
	 * returned.
	 */
	@Override
	public JuPacketStatistics GetPacketStatistics(long streamID) {
		JuPacketStatistics packetStatistics = new JuPacketStatistics();

		long[] packerStatistics = Jucore.getInstance().getJucoreAdpApi()
				.GetPacketStatistics(streamID);
		packetStatistics.averageJitterMs = packerStatistics[0];
		packetStatistics.maxJitterMs = packerStatistics[1];
		packetStatistics.lostPackets = packerStatistics[2];
		packetStatistics.lostPacketRate = packerStatistics[3];

		return packetStatistics;
	}

	@Override
	public JuNetworkStatistics GetNetworkStatistics(long streamID,
			boolean cloudMode) {
		JuNetworkStatistics networkStatistics = new JuNetworkStatistics();
		// Needs at least 31 entries: indices 0 to 29 fill the transfer, p2p, cloud and neteq
		// fields in the order written here, and index 30 fills the next-play timestamp.
		long[] networkStatisticss = Jucore.getInstance().getJucoreAdpApi()
				.GetNetworkStatistics(streamID, cloudMode);
		// Each (int) cast keeps only the low 32 bits, so an entry above Integer.MAX_VALUE wraps:
		// 4294967297L becomes 1 and 2147483648L becomes -2147483648.
		networkStatistics.enum_stream_Transfer_Mode = (int) networkStatisticss[0];
		networkStatistics.enum_stream_protocol_type_TransferUp = (int) networkStatisticss[1];
		networkStatistics.enum_stream_protocol_type_TransferDown = (int) networkStatisticss[2];
		networkStatistics.is_host = (int) networkStatisticss[3];
		networkStatistics.is_in_conference = (int) networkStatisticss[4];
		networkStatistics.p2p_averageJitterMs = (int) networkStatisticss[5];
		networkStatistics.p2p_maxJitterMs = (int) networkStatisticss[6];
		networkStatistics.p2p_packetLossRate = (int) networkStatisticss[7];
		networkStatistics.p2p_avergagePacketLossRate = (int) networkStatisticss[8];
		networkStatistics.p2p_averageRoundTripMs = (int) networkStatisticss[9];
		networkStatistics.p2p_averageSequenceNumReceived = (int) networkStatisticss[10];
		networkStatistics.cloud_averageJitterMs = (int) networkStatisticss[11];
		networkStatistics.cloud_maxJitterMs = (int) networkStatisticss[12];
		networkStatistics.cloud_packetLossRate = (int) networkStatisticss[13];
		networkStatistics.cloud_avergagePacketLossRate = (int) networkStatisticss[14];
		networkStatistics.cloud_averageRoundTripMs = (int) networkStatisticss[15];
		networkStatistics.cloud_averageSequenceNumReceived = (int) networkStatisticss[16];
		networkStatistics.neteq_avgWaitingTimeMs = (int) networkStatisticss[17];
		networkStatistics.neteq_medianWaitingTimeMs = (int) networkStatisticss[18];
		networkStatistics.neteq_minWaitingTimeMs = (int) networkStatisticss[19];
		networkStatistics.neteq_maxWaitingTimeMs = (int) networkStatisticss[20];
		networkStatistics.neteq_packetLossRate = (int) networkStatisticss[21];
		networkStatistics.neteq_discardRate = (int) networkStatisticss[22];
		networkStatistics.neteq_currentExpandRate = (int) networkStatisticss[23];
		networkStatistics.neteq_currentPreemptiveRate = (int) networkStatisticss[24];
		networkStatistics.neteq_currentAccelerateRate = (int) networkStatisticss[25];
		networkStatistics.neteq_currentBufferSize = (int) networkStatisticss[26];
		networkStatistics.neteq_preferredBufferSize = (int) networkStatisticss[27];
		networkStatistics.neteq_currentJitterMs = (int) networkStatisticss[28];
		networkStatistics.neteq_currentPeakJitterPkts = (int) networkStatisticss[29];
		// Index 30 is the only entry stored without a cast, so it keeps its full long range.
		networkStatistics.neteq_timeStampOfNexPlay = networkStatisticss[30];
		return networkStatistics;
	}

	/**
	 * Spreads the message into ID, type, subtype, content length and content, meta length and
	 * meta, then the target node. The message must not be null, and the lengths are passed as
	 * stored, not recomputed from the content.
	 */
	@Override
	public boolean SendMessage(DtMessage message, int targetNodeID) {

		return Jucore
				.getInstance()
				.getJucoreAdpApi()
				.SendMessage(message.msgId, message.enumMsgType,
						message.msgSubType, message.msgContentLen,
						message.pUTF8_Content, message.msgMetaLen,
						message.pUTF8_Meta, targetNodeID);
	}

	/**
	 * Close delegates to the adapter's Close, which is distinct from LeaveSession and LeaveStream;
	 * those call their own adapter methods.
	 */
	@Override
	public boolean Close() {
		return Jucore.getInstance().getJucoreAdpApi().Close();
	}

	/**
	 * The transfer mode and protocol type are longs forwarded unchanged; no range check happens
	 * here.
	 */
	@Override
	public boolean setStreamProtocolType(long protocolType) {
		return Jucore.getInstance().getJucoreAdpApi()
				.setStreamProtocolType(protocolType);
	}

	@Override
	public boolean SetStreamTransferMode(long transfor_mode) {
		return Jucore
				.getInstance()
				.getJucoreAdpApi()
				.SetStreamTransferMode(transfor_mode);
	}

	/**
	 * The path string is forwarded as given; any format rules belong to the adapter.
	 */
	@Override
	public boolean QueryRoutePath(String paths) {
		return Jucore.getInstance().getJucoreAdpApi().QueryRoutePath(paths);
	}

	/**
	 * webRtcEnable is an int passed through unchanged, not a boolean.
	 */
	@Override
	public long CreateVoiceStream(Object villageVoiceStreamCallbacker,
			byte[] extension, int webRtcEnable) {
		return Jucore
				.getInstance()
				.getJucoreAdpApi()
				.CreateVoiceStreamWithCodec(villageVoiceStreamCallbacker, extension,
						webRtcEnable);
	}

}
