/*
 * Builds a StreamResponse with streamID 10000 and a null cookie and returns it; each call replaces
 * rData with a new object.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;

public class StreamCreateResponseData {
    private StreamResponse rData;

    /**
     * set values into rData, then return it
     */
    public StreamResponse getResponseData() {
        rData = new StreamResponse();
        rData.streamID = 10000;
        rData.cookie = null;
        
        return rData;
    }
}
