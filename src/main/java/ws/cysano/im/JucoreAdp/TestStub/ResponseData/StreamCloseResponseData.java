/*
 * Creates a StreamCloseResponse without assigning any field, stores it in rData and returns it;
 * each call makes a new one.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;

public class StreamCloseResponseData {
    
    private StreamCloseResponse rData;
    
    public StreamCloseResponse getResponseData() {
        rData = new StreamCloseResponse();
        
        return rData;
    }
}
