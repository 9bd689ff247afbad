/*
 * Declares session operations: creating or joining a session, querying one's own IDs, managing
 * voice streams, sending messages and reading stream statistics. SessionInstance implements them
 * through the native adapter, reached via the Jucore singleton.
 */
package ws.cysano.im.JucoreAdp.Session;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuPacketStatistics;

public interface ISessionInstance {
	
	public boolean CreateSession(long userID,  DtNodeInfo dtNodeInfo);
	
	public boolean JoineSession(long userID,  DtNodeInfo dtNodeInfo);

	public boolean	Close();
	
	public long GetSessionID();
	 
	public long GetSelfUserID();
	
	public int GetSelfNodeID();
	
    public boolean SetNodeInfo(DtNodeInfo nodeInfo);
    
    /**
     * Two overloads. With webRtcEnable, the shown implementation calls the adapter's
     * CreateVoiceStreamWithCodec instead of CreateVoiceStream; both overloads return a long.
     */
    public long CreateVoiceStream(Object villageVoiceStreamCallbacker, byte[] extension);
    
    public long CreateVoiceStream(Object villageVoiceStreamCallbacker, byte[] extension, int webRtcEnable);
    
    public boolean SubscribeVoiceStream(long myUserID, long peerUserID, Object villageVoiceStreamCallbacker, byte[] extension, long localStreamId, long peerStreamId, boolean UseVideo, boolean SubscribeVideo);
    
    public boolean LeaveStream(long streamID);
    
    public boolean SendCallSignal(long streamID, DtMessage msg);
    public boolean SendMessage(DtMessage msg, int toNodeID);
    public boolean StartStream(long streamID, boolean startPlay);
    public boolean PauseStream(long streamID);
    public boolean StopStream(long streamID); 
    public int GetVoiceVolume(long streamID);
    public boolean QueryRoutePath(String paths);
    public boolean SetStreamTransferMode(long transforMode);
    public boolean setStreamProtocolType(long protocolType);
    public boolean SetPlayoutMode(long streamID, boolean isSpeaker);
    public boolean GetPlayDelayEstimate(long streamID, int pendingUsecs);
    public boolean LeaveSession(ISessionInstance session);
    
    /**
     * Both statistics calls build their result objects from fixed-position long arrays returned by
     * the adapter; SessionInstance holds the index layout.
     */
    public JuPacketStatistics GetPacketStatistics(long streamID);
    
    public JuNetworkStatistics GetNetworkStatistics(long streamID,boolean cloudMode);
}
