/*
 * Builds a fresh RegisterResponse with errCode set to 0 and returns it, overwriting rData on every
 * call.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;

public class RegisterResponseData {
    private RegisterResponse rData;
    
    public RegisterResponse getResponseData() {
        rData = new RegisterResponse();
        rData.errCode = 0;
        
        return rData;
    }
}
