package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * Event description: This object is used in delegate call notify
 * OnJucoreNetworkTrackReport.
 * 
 * 
 */
public class JuCallTrackEvent {
	public int enum_stream_transfer_mode; // p2p or cloud, refer to
											// enum_JUCORE_MEDIA_STREAM_TRANSFER_MODE.
	public int enum_stream_protocol_type; // udp or tcp, refer to
											// enum_JUCORE_MEDIA_STREAM_PROTOCOL_TYPE
	public int averagePacketLossRate; // calcule from latest packets, in
										// percentage. 0 means no lost, 1 means
										// one lost every 100 packets etc.
	public int averageJitterMs; // in ms.
	public int averageRoundTripMs; // in ms.
	/**
	 * eventTimeSeconds is an int count of seconds, so it cannot hold millisecond values.
	 */
	public int eventTimeSeconds;
}
