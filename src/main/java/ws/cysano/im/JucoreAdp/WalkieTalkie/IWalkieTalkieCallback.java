/*
 * Declares boolean-returning callbacks for session creation, session closing by instance ID,
 * stream creation and closing, and changes in play position.
 */
package ws.cysano.im.JucoreAdp.WalkieTalkie;

import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;

public interface IWalkieTalkieCallback {

	public abstract boolean OnSessionCreate(SessionResponse response);

	public abstract boolean OnSessionClose(int instanceID);

	public abstract boolean OnStreamCreate(StreamResponse response);

	public abstract boolean OnStreamClose(StreamCloseResponse response);

	/**
	 * Receives the new play position as an int; this interface does not fix its unit.
	 */
	public abstract boolean OnPlayPositionChanged(int position);

}
