/*
 * Returns a freshly created UpdateProfileResponse with no fields assigned here; each call
 * overwrites rData.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;

public class UpdateProfileResponseData {
    private UpdateProfileResponse rData;
    
    public UpdateProfileResponse getResponseData() {
        rData = new UpdateProfileResponse();
        
        return rData;
    }
}
