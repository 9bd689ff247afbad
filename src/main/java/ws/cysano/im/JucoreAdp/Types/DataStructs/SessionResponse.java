/*
 * Serializable result that pairs a session id with an int reason code.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class SessionResponse implements Serializable {

    private static final long serialVersionUID = -7223928964303579144L;
    
    public long sessionId;
    
    /**
     * refer to: enum_session_result_reason
     */
    public int reason; 

}
