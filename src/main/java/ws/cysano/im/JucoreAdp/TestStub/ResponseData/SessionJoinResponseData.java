/*
 * Returns a new SessionResponse with no fields assigned here; each call overwrites rData with a
 * fresh object.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;

public class SessionJoinResponseData {
    private SessionResponse rData;

    /**
     * create rData, then return it
     */
    public SessionResponse getResponseData() {
        rData = new SessionResponse();
        
        return rData;
    }
}
