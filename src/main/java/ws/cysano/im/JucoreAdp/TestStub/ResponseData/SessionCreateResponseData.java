/*
 * Builds a SessionResponse with sessionId 1 and reason 0 and returns it, overwriting rData each
 * call, so every caller gets a distinct object.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;

public class SessionCreateResponseData {
    private SessionResponse rData;

    /**
     * set values into rData, then return it
     */
    public SessionResponse getResponseData() {
        rData = new SessionResponse();
        rData.sessionId = 1;
        rData.reason = 0;
        
        return rData;
    }
}
