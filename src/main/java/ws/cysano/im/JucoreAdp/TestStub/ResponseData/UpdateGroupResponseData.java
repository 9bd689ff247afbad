/*
 * Returns a freshly created UpdateGroupResponse with no fields assigned here, replacing rData each
 * call.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;

public class UpdateGroupResponseData {
    private UpdateGroupResponse rData;
    
    public UpdateGroupResponse getResponseData() {
        rData = new UpdateGroupResponse();
        
        return rData;
    }
}
