/*
 * Declares the listener a session reports to: session and stream lifecycle, incoming messages,
 * stream recording results, node roster changes, call statistics and playback position. Every
 * event method returns a boolean, and registHandler and clearHandler attach and remove an Android
 * Handler.
 */
package ws.cysano.im.JucoreAdp.Session;

import android.os.Handler;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuCallStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;

public interface ISessionCallback {
	
	boolean OnSessionCreate(SessionResponse response);
	
	boolean OnSessionJoin(SessionResponse response);
	
	boolean OnSessionClose(int reason);
	
	boolean OnStreamCreate(StreamResponse response);
	
	boolean OnStreamJoin(StreamResponse response);

	boolean OnStreamClose(StreamCloseResponse response);
	
	boolean OnSessionMessageIn(long sessionID, int fromeNodeID, long sendTime, long fromUserID, DtMessage message);
	
	/**
	 * The recording's file path arrives as raw bytes, not a String, so the receiver must decode it
	 * before using it as a path.
	 */
	boolean OnStreamRecord(long streamID, int mediaType, int recordResult, byte[] filePath, int errCode);
	
	/**
	 * The three roster methods share one signature, so only the method called tells add, remove
	 * and update apart.
	 */
	boolean OnNodeRosterAdd(long userID, int nodeID, DtNodeInfo nodeinfo);

	boolean OnNodeRosterRemove(long userID, int nodeID, DtNodeInfo nodeinfo);

	boolean OnNodeRosterUpdate(long userID, int nodeID, DtNodeInfo nodeinfo);
	
	boolean OnStreamCallStatistics(long streamID, JuCallStatistics juCallStatistics);
	
	boolean OnWTPlayPositionChange(int position);
	
	void clearHandler();
	
	void registHandler(Handler handler);
}
