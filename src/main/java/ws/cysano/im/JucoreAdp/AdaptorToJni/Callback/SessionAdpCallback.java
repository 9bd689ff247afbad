/*
 * Routes session, stream, roster and in-session message events to handlers from the Jucore
 * singleton, building response objects from the raw arguments and returning the handler's boolean.
 * Create and close events for sessions and streams read the walkie-talkie object's
 * WTStatus_Recording flag at the moment of the event: while it is true they go to the
 * walkie-talkie handler, otherwise to the session handler. Join, record, statistics, roster,
 * message and play-position events always go to the session handler. A recording's events
 * therefore reach the walkie-talkie handler only if the flag is already set when its session is
 * created.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuCallStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;

public class SessionAdpCallback {

	public boolean OnSessionCreate(long sessionid, int nReason) {
		SessionResponse

		sessionResponse = new SessionResponse();
		sessionResponse.sessionId = sessionid;
		sessionResponse.reason = nReason;

		// The flag is read per event, so if it changes between a create and its close, those two
		// events can reach different handlers.
		return Jucore.getInstance().getWalkieTalkie().WTStatus_Recording ? Jucore
				.getInstance().getWalkieTalkieCallback()
				.OnSessionCreate(sessionResponse)
				: Jucore.getInstance().getSessionCallback()
						.OnSessionCreate(sessionResponse);
	}

	public boolean OnSessionJoin(long sessionid, int nReason) {
		SessionResponse sessionResponse = new SessionResponse();
		sessionResponse.sessionId = sessionid;
		sessionResponse.reason = nReason;

		return Jucore.getInstance().getSessionCallback()
				.OnSessionJoin(sessionResponse);
	}

	public boolean OnSessionClose(int nReason) {
		return Jucore.getInstance().getWalkieTalkie().WTStatus_Recording ? Jucore
				.getInstance().getWalkieTalkieCallback().OnSessionClose(nReason)
				: Jucore.getInstance().getSessionCallback()
						.OnSessionClose(nReason);
	}

	public boolean OnStreamCreate(int result, long streamID, Object cookie) {
		StreamResponse streamResponse = new StreamResponse();

		streamResponse.result = result;
		streamResponse.streamID = streamID;
		// The cookie is passed on as the same object reference, untouched here, just as
		// OnStreamJoin does below.
		streamResponse.cookie = cookie;

		return Jucore.getInstance().getWalkieTalkie().WTStatus_Recording ? Jucore
				.getInstance().getWalkieTalkieCallback()
				.OnStreamCreate(streamResponse) : Jucore.getInstance()
				.getSessionCallback().OnStreamCreate(streamResponse);
	}

	public boolean OnStreamJoin(int result, long streamID, Object cookie) {
		StreamResponse streamResponse = new StreamResponse();

		streamResponse.result = result;
		streamResponse.streamID = streamID;
		streamResponse.cookie = cookie;

		return Jucore.getInstance().getSessionCallback()
				.OnStreamJoin(streamResponse);
	}

	public boolean OnStreamClose(long streamID, int close_reason) {
		StreamCloseResponse streamCloseResponse = new StreamCloseResponse();

		streamCloseResponse.streamID = streamID;
		streamCloseResponse.reason = close_reason;

		return Jucore.getInstance().getWalkieTalkie().WTStatus_Recording ? Jucore
				.getInstance().getWalkieTalkieCallback()
				.OnStreamClose(streamCloseResponse) : Jucore.getInstance()
				.getSessionCallback().OnStreamClose(streamCloseResponse);
	}

	public boolean OnStreamRecord(long streamID, int msg_type,
			int stream_media_type, byte[] pbuffer, int nBufferSize) {
		// The raw buffer is not wrapped, and nBufferSize is forwarded beside it without being
		// checked against pbuffer.length.
		return Jucore.getInstance().getSessionCallback()
				.OnStreamRecord(streamID, msg_type, stream_media_type, pbuffer, nBufferSize);
	}

	public boolean OnStreamCallStatistics(long streamID,
			int stream_statistics[]) {
		JuCallStatistics juCallStatistics = new JuCallStatistics();

		// stream_statistics needs at least 16 entries read by fixed index: 0 to 2 hold the
		// transfer mode and the up and down protocols, 3 to 8 the peer-to-peer jitter, loss,
		// round-trip and sequence figures, 9 to 14 the same six for cloud, and 15 the tracking
		// time. A shorter array throws before the handler runs.
		juCallStatistics.enum_stream_Transfer_Mode = stream_statistics[0];
		juCallStatistics.enum_stream_protocol_type_TransferUp = stream_statistics[1];
		juCallStatistics.enum_stream_protocol_type_TransferDown = stream_statistics[2];
		juCallStatistics.p2p_averageJitterMs = stream_statistics[3];
		juCallStatistics.p2p_maxJitterMs = stream_statistics[4];
		juCallStatistics.p2p_packetLossRate = stream_statistics[5];
		juCallStatistics.p2p_avergagePacketLossRate = stream_statistics[6];
		juCallStatistics.p2p_averageRoundTripMs = stream_statistics[7];

		juCallStatistics.p2p_averageSequenceNumReceived = stream_statistics[8];
		juCallStatistics.cloud_averageJitterMs = stream_statistics[9];
		juCallStatistics.cloud_maxJitterMs = stream_statistics[10];
		juCallStatistics.cloud_packetLossRate = stream_statistics[11];

		juCallStatistics.cloud_avergagePacketLossRate = stream_statistics[12];
		juCallStatistics.cloud_averageRoundTripMs = stream_statistics[13];
		juCallStatistics.cloud_averageSequenceNumReceived = stream_statistics[14];
		juCallStatistics.trackingTime = stream_statistics[15];

		return Jucore.getInstance().getSessionCallback()
				.OnStreamCallStatistics(streamID, juCallStatistics);
	}

	// Conference Session - Session In Node Roster Update (via Server)
	public boolean OnNodeRosterAdd(long sessionID, int nErrorReason,
			DtNodeInfo memberInfo) {
		// All three roster events forward their arguments unchanged; nErrorReason is passed along,
		// not acted on here.
		return Jucore.getInstance().getSessionCallback()
				.OnNodeRosterAdd(sessionID, nErrorReason, memberInfo);
	}

	public boolean OnNodeRosterRemove(long sessionID, int nErrorReason,
			DtNodeInfo memberInfo) {
		return Jucore.getInstance().getSessionCallback()
				.OnNodeRosterRemove(sessionID, nErrorReason, memberInfo);
	}

	public boolean OnNodeRosterUpdate(long sessionID, int nErrorReason,
			DtNodeInfo memberInfo) {
		return Jucore.getInstance().getSessionCallback()
				.OnNodeRosterUpdate(sessionID, nErrorReason, memberInfo);
	}

	// Handle Session Message (within session) - Received Data.
	public boolean OnSessionMessageIn(long sessionID, int nTo_AddressType,
			long nTo_SessionOrFile_Id, long nFrom_UserID, long msgId,
			int nEnumMsg_Type, int nMsgSubType, long nPayloadLength,
			byte[] pPayload, long nMetaLeng, byte[] pMeta) {
		// Only the message body goes into DtMessage; session id, destination type and id, and
		// sender id stay separate handler arguments. Payload and meta lengths come from the
		// caller, not from the arrays.
		DtMessage dtMessage = new DtMessage();

		dtMessage.msgId = msgId;
		dtMessage.enumMsgType = nEnumMsg_Type;
		dtMessage.msgSubType = nMsgSubType;
		dtMessage.msgContentLen = nPayloadLength;
		dtMessage.pUTF8_Content = pPayload;
		dtMessage.msgMetaLen = nMetaLeng;
		dtMessage.pUTF8_Meta = pMeta;

		return Jucore.getInstance().getSessionCallback()
				.OnSessionMessageIn(sessionID, nTo_AddressType,
						nTo_SessionOrFile_Id, nFrom_UserID, dtMessage);
	}

	// Walkie-Talkie Message Playing Slider
	public boolean OnWTPlayPositionChange(int timestamp) {
		// The int timestamp is forwarded as is, with no conversion here.
		return Jucore.getInstance().getSessionCallback()
				.OnWTPlayPositionChange(timestamp);
	}
}
