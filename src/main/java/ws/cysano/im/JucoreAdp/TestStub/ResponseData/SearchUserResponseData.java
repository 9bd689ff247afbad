/*
 * Returns a newly built SearchUserResponse with no fields assigned here, overwriting rData on
 * every call, so callers never share one object.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;

public class SearchUserResponseData {
    private SearchUserResponse rData;
    
    /**
     * create rData, then return it
     */
    public SearchUserResponse getResponseData() {
        rData = new SearchUserResponse();
        
        return rData;
    }
}
