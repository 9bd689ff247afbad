/*
 * Returns a new StreamResponse with no fields assigned here, replacing rData on each call.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;

public class StreamJoinResponseData {
    private StreamResponse rData;
    
    public StreamResponse getResponseData() {
        rData = new StreamResponse();
        
        return rData;
    }
}
